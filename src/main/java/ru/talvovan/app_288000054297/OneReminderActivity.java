package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ReminderPicker;

/** The reminder about an object (a user or a note): its time, date, preset and text; save or delete. */
public class OneReminderActivity extends BaseActivity {
    private ReminderPicker picker;
    private int objectId = -1;
    private int catId = -1;

    private LinearLayout row(LinearLayout root, TextView text, ImageButton button) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (button != null) {
            row.addView(button);
        }
        root.addView(row);
        return row;
    }

    private ImageButton dropButton() {
        ImageButton b = new ImageButton(this);
        int id = app.ui.ResourceHelper.getDrawableId(this, "vmg_arrow_drop_down");
        if (id != 0) {
            b.setImageResource(id);
        }
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getBundleFromIntent(savedInstanceState);
        objectId = args.getInt("objectID", -1);
        catId = args.getInt("objectCatID", -1);
        if (objectId < 0 || catId < 0) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        root.addView(title);
        TextView time = new TextView(this);
        ImageButton timeButton = dropButton();
        row(root, time, timeButton);
        TextView date = new TextView(this);
        ImageButton dateButton = dropButton();
        row(root, date, dateButton);
        TextView preset = new TextView(this);
        ImageButton presetButton = dropButton();
        row(root, preset, presetButton);
        EditText message = new EditText(this);
        message.setHint("Текст напоминания");
        root.addView(message);
        LinearLayout buttons = new LinearLayout(this);
        Button save = new Button(this);
        save.setId(R.id.oneReminderBtnSave);
        save.setText("Сохранить");
        Button delete = new Button(this);
        delete.setId(R.id.oneReminderBtnDelete);
        delete.setText("Удалить");
        buttons.addView(save);
        buttons.addView(delete);
        root.addView(buttons);
        setContentView(root);
        setScreenTitle("Напоминание");

        picker = new ReminderPicker(this);
        picker.bindViews(title, time, timeButton, date, dateButton, preset, presetButton, message);
        picker.load(objectId, catId);
        delete.setVisibility(picker.hasReminder() ? View.VISIBLE : View.GONE);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picker.saveReminder()) {
                    Toast.makeText(OneReminderActivity.this, "Напоминание сохранено", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.deleteReminder();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt("objectID", objectId);
        outState.putInt("objectCatID", catId);
    }
}
