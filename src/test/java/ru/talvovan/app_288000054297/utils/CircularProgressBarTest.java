package ru.talvovan.app_288000054297.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircularProgressBarTest {
    @Test
    public void measuresToTheSquareOfTheShorterSide() {
        CircularProgressBar bar = new CircularProgressBar(RuntimeEnvironment.getApplication(), null);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        assertEquals(120, bar.getMeasuredWidth());
        assertEquals(120, bar.getMeasuredHeight());
    }
}
