package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.util.AttributeSet;

/** A flow layout limited to a fixed number of rows (two unless set otherwise); used for attachment panels. */
public class FixedLineNumberLayout extends FlowLayout {
    public static final int DEFAULT_LINES = 2;

    public FixedLineNumberLayout(Context context) {
        super(context);
        setMaxLinesCount(DEFAULT_LINES);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLinesCount(DEFAULT_LINES);
    }
}
