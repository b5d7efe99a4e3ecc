package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.NoteEditor;
import app.listeners.ElementSelectListener;
import app.model.Element;

import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;

/** One note: its text (view and edit), flag and reminder; opened from the notes desktop and notifications. */
public class OneNoteActivity extends BaseActivity {
    private NoteEditor editor;
    private int noteId = -1;

    /** The key of a note in marks and notification bookkeeping. */
    public static String formatNoteKey(int noteId) {
        return Element.formatIdPair(-10, noteId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getBundleFromIntent(savedInstanceState);
        noteId = args.getInt("note_id", -1);
        if (noteId < 0) {
            finish();
            return;
        }
        // the note screen: flag and reminder rows, the alarm row, then the text (ids where NoteEditor's clicks use them)
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout flagLayout = row(root, R.id.oneNoteActivityFlagLayout);
        ImageView flagImage = image(flagLayout, R.id.oneNoteActivityFlagImage);
        TextView flagText = text(flagLayout, R.id.oneNoteActivityFlagText);
        ImageView flagDropdown = image(flagLayout, R.id.oneNoteActivityFlagDropdown);
        Spinner flagSpinner = new Spinner(this);
        flagLayout.addView(flagSpinner, new LinearLayout.LayoutParams(1, 1));
        LinearLayout reminderLayout = row(root, R.id.oneNoteActivityReminderLayout);
        ImageView reminderImage = image(reminderLayout, R.id.oneNoteActivityReminderImage);
        TextView reminderText = text(reminderLayout, R.id.oneNoteActivityReminderText);
        ImageView reminderDropdown = image(reminderLayout, R.id.oneNoteActivityReminderDropdown);
        Spinner reminderSpinner = new Spinner(this);
        reminderLayout.addView(reminderSpinner, new LinearLayout.LayoutParams(1, 1));
        LinearLayout alarmLayout = row(root, View.NO_ID);
        ImageView alarmIcon = image(alarmLayout, View.NO_ID);
        TextView cancelAlarm = text(alarmLayout, R.id.oneNoteActivityCancelAlarmBtn);
        cancelAlarm.setText("Отменить напоминание");
        alarmLayout.setVisibility(View.GONE);
        TextView hint = new TextView(this);
        root.addView(hint);
        RelativeLayout content = new RelativeLayout(this);
        ScrollView scroll = new ScrollView(this);
        EditTextWithKeyPrelistener noteText = new EditTextWithKeyPrelistener(this);
        scroll.addView(noteText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(scroll, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        editor = new NoteEditor(this, noteId, new ElementSelectListener() {
            @Override
            public void onElementSelected(Element element, int actionId) {
                invalidateActionBar();
            }
        });
        editor.bindViews(noteText, scroll, root, hint, flagLayout, flagImage, flagText, flagDropdown,
                reminderLayout, reminderImage, reminderText, reminderDropdown, alarmLayout, alarmIcon, cancelAlarm,
                content, reminderSpinner, flagSpinner);
        editor.reload(savedInstanceState == null);
        editor.updateTitle();
    }

    private LinearLayout row(LinearLayout parent, int id) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(android.view.Gravity.CENTER_VERTICAL);
        if (id != View.NO_ID) {
            l.setId(id);
        }
        parent.addView(l);
        return l;
    }

    private ImageView image(LinearLayout parent, int id) {
        ImageView v = new ImageView(this);
        if (id != View.NO_ID) {
            v.setId(id);
        }
        parent.addView(v);
        return v;
    }

    private TextView text(LinearLayout parent, int id) {
        TextView v = new TextView(this);
        if (id != View.NO_ID) {
            v.setId(id);
        }
        parent.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return v;
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt("note_id", noteId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        return editor != null && editor.handleMessage(msg);
    }

    @Override
    protected void onPause() {
        if (editor != null) {
            editor.saveOnPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (editor != null && editor.isEditing()) {
            editor.setEditMode(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public String getDebugInfo() {
        return String.format("OneNoteActivity note=%d", noteId);
    }
}
