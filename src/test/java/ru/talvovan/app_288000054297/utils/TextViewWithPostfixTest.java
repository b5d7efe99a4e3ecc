package ru.talvovan.app_288000054297.utils;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewWithPostfixTest {
    /** A message's time set as its postfix while the bubble is bound (layout suspended) widens the text once bound. */
    @Test
    public void postfixSetWhileSuspendedIsMeasuredOnResume() {
        TextViewWithPostfix view = new TextViewWithPostfix(RuntimeEnvironment.getApplication(), null);
        view.setText("Привет");
        view.setMaxAvailableWidth(700);
        int spec = View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        int before = view.getMeasuredWidth();

        view.suspendLayout();
        view.setPostfixTextSize(30);
        view.setPostfixText("12:00");
        view.resumeLayout();
        view.measure(spec, spec);
        assertTrue(before + " -> " + view.getMeasuredWidth(), view.getMeasuredWidth() > before);
    }
}
