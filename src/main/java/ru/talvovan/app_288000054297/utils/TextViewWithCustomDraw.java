/*
 * TextView that draws its text line by line itself instead of calling the superclass drawing. Each
 * layout line is trimmed, centred across the measured width and printed to standard output.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.text.TextUtils2;

public class TextViewWithCustomDraw extends AppCompatTextView {
	public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getMeasuredWidth();
		System.out.println("Drawing text info:");
		Layout layout = getLayout();
		String text = getText().toString();
		for (int line_counter = 0; line_counter < layout.getLineCount(); line_counter++) {
			String line = text.substring(layout.getLineStart(line_counter), layout.getLineEnd(line_counter));
			line = TextUtils2.trimWhitespace(line);
			System.out.println("Line:\t" + line);
			float lineLeft = layout.getLineLeft(line_counter);
			int lineBaseline = layout.getLineBaseline(line_counter);

			TextPaint paint = getPaint();

			float startX = lineLeft + getTotalPaddingLeft();
			// Non-empty lines are centred in the full width without padding, so a 200-pixel line
			// in a 400-pixel view starts at x=100. Empty lines keep the layout's left edge plus
			// the left padding.
			if (line != null && line.length() > 0) {
				StaticLayout staticLayout = new StaticLayout(line, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				// строка центрируется по ширине view
				startX = (width - (int)Layout.getDesiredWidth(line, 0, line.length(), paint)) * 0.5f;
			}
			// The layout baseline is shifted down by the top padding.
			canvas.drawText(line, startX, lineBaseline + getTotalPaddingTop(), getPaint());
		}
	}
}
