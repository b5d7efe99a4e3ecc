package app.adapter;

import android.graphics.Color;

/** Colours used when drawing chat messages. */
public class MessageColors {
    /** text of a quoted message inside a bubble */
    public static int quoteTextColor = Color.parseColor("#5A6478");
}
