/*
 * Handles clicks on the preset color tiles built by ColorPickerDialog.buildDefaultColors. Each
 * tile's tag holds a color string such as "#FF0080", which setCurrentColorFromHtml parses into the
 * shared channels. Only after that succeeds does refreshAllViews rewrite all three edits, all
 * three bars, the hex field and the preview. A null view or an empty tag is logged and ignored.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000054297.BaseActivity;

// Слушатель нажатий на tile контрола оттенка цвета, заранее задефайненый цвет (предопределенный в коде список)
class TileClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final SeekBar redBar;
    final SeekBar greenBar;
    final SeekBar blueBar;
    final EditText htmlColorEdit;
    final LinearLayout chosenColorLayout;

    TileClickListener(BaseActivity activity, EditText redEdit, EditText greenEdit, EditText blueEdit, SeekBar redBar, SeekBar greenBar, SeekBar blueBar, EditText htmlColorEdit, LinearLayout chosenColorLayout) {
        this.activity = activity;
        this.redEdit = redEdit;
        this.greenEdit = greenEdit;
        this.blueEdit = blueEdit;
        this.redBar = redBar;
        this.greenBar = greenBar;
        this.blueBar = blueBar;
        this.htmlColorEdit = htmlColorEdit;
        this.chosenColorLayout = chosenColorLayout;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            AppLog.logError("CPD", "color view is null");
            return;
        }
        // The tags that buildDefaultColors sets are Strings, and this cast depends on that.
        String colorHtmlString = (String)v.getTag();
        if (colorHtmlString == null || colorHtmlString.length() == 0) {
            AppLog.logError("CPD", "color view tag is null/empty");
            return;
        }
        ColorPickerDialog.setCurrentColorFromHtml(colorHtmlString, activity, new ColorPickerDialog.SimpleCallback() {
            @Override
            public void onChanged() {
                ColorPickerDialog.refreshAllViews(redEdit, greenEdit, blueEdit,
                        redBar, greenBar, blueBar, htmlColorEdit, chosenColorLayout);
            }
        });
    }
}
