/*
 * Turns typing in one RGB channel edit into a channel update: onTextChanged keeps the latest text,
 * and afterTextChanged parses it and passes it to ColorPickerDialog.setCurrentColorComponent. When
 * the value is accepted, the callback moves the matching bar and refreshes the hex field and the
 * preview through updateBarForMode. Changes made while ColorPickerDialog.updating is set are
 * ignored, which keeps programmatic setText calls from looping back.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;

// Слушатель смены значения текста для контрола оттенка цвета
class ColorTextWatcher implements TextWatcher {
    private String lastValue;
    final int component;
    final BaseActivity activity;
    final SeekBar bar;
    final EditText htmlColor;
    final LinearLayout topColorLayout;

    ColorTextWatcher(int component, BaseActivity activity, SeekBar bar, EditText htmlColor, LinearLayout topColorLayout) {
        this.component = component;
        this.activity = activity;
        this.bar = bar;
        this.htmlColor = htmlColor;
        this.topColorLayout = topColorLayout;
        lastValue = "";
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (ColorPickerDialog.updating)
            return;

        // A result of the -1 default, or any number above 255, is rejected with a toast, and the
        // channel keeps its old value.
        int value = TextUtils2.parseIntOrDefault(lastValue, -1);
        ColorPickerDialog.setCurrentColorComponent(value, component, activity, new ColorPickerDialog.SimpleCallback() {
            @Override
            public void onChanged() {
                ColorPickerDialog.updateBarForMode(component, bar, htmlColor, topColorLayout);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastValue = s.toString();
    }
}
