/*
 * Shared by the three channel seek bars. The bar's tag gives the channel index, the progress
 * becomes that channel's value through setCurrentColorComponent, and the callback rewrites the
 * matching edit, the hex field and the preview through updateTextsForMode. Events fired while
 * ColorPickerDialog.updating is set, such as those caused by updateBarForMode or refreshAllViews,
 * are skipped, so a typed value does not bounce back into its edit.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;

// Слушатель положения ползунка полоски seek bar для контрола оттенка цвета
class SeekBarColorListener implements SeekBar.OnSeekBarChangeListener {
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final BaseActivity activity;
    final EditText htmlColorEdit;
    final LinearLayout topColorLayout;

    SeekBarColorListener(EditText redEdit, EditText greenEdit, EditText blueEdit, BaseActivity activity, EditText htmlColor, LinearLayout topColorLayout) {
        this.redEdit = redEdit;
        this.greenEdit = greenEdit;
        this.blueEdit = blueEdit;
        this.activity = activity;
        this.htmlColorEdit = htmlColor;
        this.topColorLayout = topColorLayout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        if (ColorPickerDialog.updating)
            return;
        if (seekBar == null) return;
        // A bar without a numeric tag yields -1 and is ignored.
        int component = TextUtils2.readTagInt(seekBar, -1);
        if (component < 0) return;
        EditText edit = null;
        switch(component) {
            case 0:
                edit = redEdit; break;
            case 1:
                edit = greenEdit; break;
            case 2:
                edit = blueEdit; break;
        }
        final EditText editFinal = edit;

        final int componentFinal = component;
        ColorPickerDialog.setCurrentColorComponent(progress, component, activity, new ColorPickerDialog.SimpleCallback() {
            @Override
            public void onChanged() {
                ColorPickerDialog.updateTextsForMode(componentFinal, editFinal, htmlColorEdit, topColorLayout);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
