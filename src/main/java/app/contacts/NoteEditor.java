/*
 * Runs a single-note screen. It shows the note's stored text as formatted, link-clickable,
 * read-only text, switches to editing on a tap, and queues a database update followed by a sync
 * request when the text has changed. A per-note flag index and a reminder time are kept in two
 * AttachmentHelper settings stores keyed by the note id. They are restored into their spinners on
 * every reload and written back each time setFlag or setReminder runs, and a reminder whose time
 * has passed shows an alarm strip. The owner constructs it with a note id and must then call
 * bindViews, because setupViews wires every listener and ends with reload(true). handleMessage
 * reacts to session messages by reloading, scheduling image-span refreshes, or toasting the result
 * of a save job posted to the activity's handler.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapter.FilterItem;
import app.adapter.MarkFilterAdapter;
import app.adapter.Note;
import app.adapter.SearchItem;
import app.apps.AttachmentHelper;
import app.apps.NoteRepository;
import app.listeners.ElementSelectListener;
import app.model.Element;
import app.model.ElementFactory;
import app.session.Job;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.text.TextCodec;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.JobQueue;
import app.ui.LongPressMovementMethod;
import app.ui.ReminderDialog;
import app.ui.TextScaler;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import app.ui.CenteredImageSpan;

/**
 * Implements OnClickListener so the alarm cancel button and the flag and reminder views can share
 * one click handler that switches on the view id.
 */
public class NoteEditor implements View.OnClickListener {
    private EditTextWithKeyPrelistener noteText;
    private ScrollView scrollView;
    private LinearLayout rootLayout;
    private TextView hintView;
    private LinearLayout flagLayout;
    private ImageView flagImage;
    private TextView flagText;
    private ImageView flagDropdown;
    private LinearLayout reminderLayout;
    private ImageView reminderImage;
    private TextView reminderText;
    private ImageView reminderDropdown;
    private LinearLayout alarmLayout;
    private ImageView alarmIcon;
    private TextView cancelAlarmButton;
    private ElementSelectListener listener;
    private RelativeLayout contentLayout;
    private Spinner reminderSpinner;
    private Spinner flagSpinner;
    private ArrayList<FilterItem> flagItems;
    private ArrayList<FilterItem> reminderItems;
    private MarkFilterAdapter flagAdapter;
    private MarkFilterAdapter reminderAdapter;
    private AttachmentHelper.AttachmentSettings flagStore;
    private AttachmentHelper.AttachmentSettings reminderStore;

    /**
     * Id of the note shown. loadNote only looks it up when it is above zero, and its string form
     * is the key for the flag and reminder stores.
     */
    private int noteId = 0;
    /**
     * Cached once found. While it is null, updateView shows a placeholder message and
     * saveIfChanged writes nothing.
     */
    private Element.LinkElement note = null;
    private boolean pendingEdit = false;
    private boolean updating = false;
    private PopupWindow filterPopup = null;
    /**
     * Counts touches on the flag spinner. onItemSelected only applies a selection when this is
     * above zero, so the setSelection calls made by setFlag itself do not loop back into setFlag.
     */
    private int tapCount = 0;
    private int selectionCount = 0;
    /**
     * Passed to TextUtils2.parseFormattedText each time the text is formatted.
     */
    private HashSet<String> linkIds = new HashSet<>();
    /**
     * Set after the first scroll to the top, so scrollToTop acts only once.
     */
    private boolean scrollReset = false;
    /**
     * Cursor offsets applied when edit mode starts. They are -1 until a tap, touch or reload sets
     * them, and are clamped to the text length before use.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Text offset of the last ACTION_DOWN on the note, or -1 once setEditable(false) consumes it
     * or entering edit mode clears it.
     */
    private int touchOffset = -1;
    /**
     * Filled on each ACTION_DOWN with the raw x, the raw y, the text view's scroll y, and the
     * character offset under the finger, stored as a float.
     */
    private float[] touchPoint = new float[]{-1.0f, -1.0f, 0.0f, 0.0f};
    /**
     * True while in edit mode; isEditing reports it. setEditMode changes it at once, even though
     * the view changes are posted.
     */
    private boolean inSelection = false;

    /**
     * Built by TextUtils2.truncateShort from the raw editor string and the note title.
     * saveIfChanged stores it in note.rawString and sends it with the update, so note must not be
     * null here.
     */
    private String getEncodedText() {
        return TextUtils2.truncateShort(noteText.getText().toString(), note.getTitle());
    }

    /**
     * Current editor content via TextUtils2.editableToString. saveIfChanged compares it with
     * getSavedText and sends it, with its length, as the new text.
     */
    private String getNoteText() {
        return TextUtils2.editableToString(noteText.getText());
    }

    /**
     * Called once from bindViews after every view field is set. It must end with reload(true),
     * because restoreSpinners needs the stores, spinners, item lists and adapters that are created
     * above it.
     */
    private void setupViews() {
        // Settings stores for the flag and the reminder, each keyed by the note id as a string.
        flagStore = AttachmentHelper.getSettings(MessageCodes.combine(3, 65));
        reminderStore = AttachmentHelper.getSettings(MessageCodes.combine(3, 67));
        int padding = TextScaler.dpToPx(5.0f, activity);
        contentLayout.setPadding(padding, 0, padding - 5, padding);
        loadNote();
        TextScaler.setMediumTextSize(noteText);
        // The field starts read-only; a tap switches it to edit mode.
        setEditable(noteText, false);
        DrawableUtils.apply(noteText, null);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        noteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while read-only places the cursor at the offset recorded by the touch
                // listener on ACTION_DOWN, then enters edit mode. Taps made while editing are left
                // to the EditText.
                if (NoteEditor.this.isEditing()) {
                    return;
                }
                int pos = (int) NoteEditor.this.touchPoint[3];
                if (pos >= 0) {
                    NoteEditor.this.selectionStart = pos;
                    NoteEditor.this.selectionEnd = pos;
                }
                NoteEditor.this.setEditMode(true);
                NoteEditor.this.noteText.requestFocus();
                BaseActivity.showSoftKeyboard(NoteEditor.this.activity, NoteEditor.this.noteText);
            }
        });

        // Records where each press lands. Returning false lets the EditText and the click listener
        // still handle the event.
        noteText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    NoteEditor.this.touchPoint[0] = event.getRawX();
                    NoteEditor.this.touchPoint[1] = event.getRawY();
                    NoteEditor.this.touchPoint[2] = NoteEditor.this.noteText.getScrollY();
                    NoteEditor.this.touchOffset = NoteEditor.this.noteText.getOffsetForPosition(event.getX(), event.getY());
                    NoteEditor.this.touchPoint[3] = NoteEditor.this.touchOffset;
                }
                return false;
            }
        });

        noteText.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
            @Override
            public boolean onKeyPre(EditText edit, int keyCode, KeyEvent event) {
                // Back pressed on this field leaves edit mode and returns true, marking the key as
                // handled here.
                if (edit != null && edit == NoteEditor.this.noteText &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    NoteEditor.this.setEditMode(false);
                    return true;
                }
                return false;
            }
        });

        // Image spans touched by an edit are removed together with the text they cover.
        noteText.addTextChangedListener(new TextWatcher() {
            // Spans collected in beforeTextChanged and processed in afterTextChanged of the same
            // edit.
            private final ArrayList<ImageSpan> spans = new ArrayList<>();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only edits that remove or replace characters (count above zero) can cut into an
                // image span.
                if (count <= 0) {
                    return;
                }
                int end = start + count;
                Spanned spanned = noteText.getEditableText();
                ImageSpan[] imageSpans = spanned.getSpans(start, end, ImageSpan.class);
                for (ImageSpan span : imageSpans) {
                    int spanStart = spanned.getSpanStart(span);
                    int spanEnd = spanned.getSpanEnd(span);
                    // getSpans also returns spans that only touch the range; this check keeps
                    // those that truly overlap it. With start 5 and count 2 (end 7), a span over
                    // 7..8 is skipped, while one over 6..8 is kept.
                    if (spanStart < end && spanEnd > start) {
                        spans.add(span);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable editable = noteText.getEditableText();
                // The list is copied and cleared before deleting, because editable.delete fires
                // this watcher again, and its beforeTextChanged would otherwise add to the list
                // being iterated.
                ImageSpan[] pending = spans.toArray(new ImageSpan[0]);
                spans.clear();
                for (ImageSpan span : pending) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    // The span is removed before its text is deleted, so the nested edit does not
                    // collect it again. A span over 10..13 hit by deleting 12..13 then covers
                    // 10..12, and those two characters are deleted too. A span whose text is
                    // already gone has equal ends and is only removed.
                    editable.removeSpan(span);
                    if (spanStart != spanEnd) {
                        editable.delete(spanStart, spanEnd);
                    }
                }
            }
        });

        TextScaler.applyStyle(flagText, activity, TextScaler.captionTextSize * 1.5f);
        flagDropdown.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_arrow_drop_down_scale=4f"));
        TextScaler.applyStyle(reminderText, activity, TextScaler.captionTextSize * 1.5f);
        reminderDropdown.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_arrow_drop_down_scale=4f"));
        // All three strips start hidden. Within this class only the alarm strip is shown again, by
        // setAlarmVisible.
        flagLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);
        alarmLayout.setVisibility(View.GONE);
        flagLayout.setOnClickListener(this);
        flagImage.setOnClickListener(this);
        flagText.setOnClickListener(this);
        flagDropdown.setOnClickListener(this);
        reminderLayout.setOnClickListener(this);
        reminderImage.setOnClickListener(this);
        reminderText.setOnClickListener(this);
        reminderDropdown.setOnClickListener(this);
        cancelAlarmButton.setOnClickListener(this);
        TextScaler.setSmallTextSize(cancelAlarmButton);
        // Five flag entries, indexes 0 to 4, the same indexes that showFlagPopup offers and
        // setFlag stores.
        flagItems = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            FilterItem item = new FilterItem(
                    MarkListPanel.getFlagName(i),
                    MarkListPanel.buildFilterImageUrl(i, false),
                    false,
                    MarkListPanel.buildFilterImageUrl(i, false),
                    false
            );
            flagItems.add(item);
        }
        flagAdapter = new MarkFilterAdapter(activity, flagItems, activity);
        flagSpinner.setAdapter(flagAdapter);
        flagSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                NoteEditor.this.tapCount = NoteEditor.this.tapCount + 1;
                return false;
            }
        });
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores selections with no touch before them, such as those caused by setFlag's
                // own setSelection. A touched selection resets the counter and stores the new
                // flag.
                if (NoteEditor.this.tapCount <= 0) {
                    return;
                }
                NoteEditor.this.tapCount = 0;
                NoteEditor.this.setFlag(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        flagSpinner.setVisibility(View.VISIBLE);
        // Three fixed reminder entries are built here. setReminder replaces the whole list with a
        // single entry each time it runs, so after the reload at the end of setup only one
        // remains.
        reminderItems = new ArrayList<>();
        reminderItems.add(new FilterItem(
                "Не установлен",
                MarkListPanel.getClockImageUrl(false, true),
                false,
                MarkListPanel.getClockImageUrl(false, true),
                false
        ));
        reminderItems.add(new FilterItem(
                "Установлен",
                MarkListPanel.getClockImageUrl(true, true),
                false,
                MarkListPanel.getClockImageUrl(true, true),
                false
        ));
        reminderItems.add(new FilterItem(
                "Активен",
                MarkListPanel.getClockImageUrl(true, true),
                true,
                MarkListPanel.getClockImageUrl(true, true),
                true
        ));
        reminderAdapter = new MarkFilterAdapter(activity, reminderItems, activity);
        reminderSpinner.setAdapter(reminderAdapter);
        reminderSpinner.setVisibility(View.VISIBLE);
        // The spinner never opens its own list: the touch listener below returns true for every
        // event and opens the reminder dialog on ACTION_UP instead.
        reminderSpinner.setClickable(false);
        reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The dialog starts from the time held in the spinner tag. Result type 0 sets
                    // the chosen value, type 1 clears the reminder, and any other type changes
                    // nothing.
                    ReminderDialog.showSimpleReminderDialog(
                            NoteEditor.this.activity,
                            NoteEditor.this.getReminderPosition(),
                            null,
                            false,
                            new ReminderDialog.ReminderListener() {
                                @Override
                                public void onResult(int type, int value, String label) {
                                    switch (type) {
                                        case 0:
                                            NoteEditor.this.setReminder(value);
                                            break;
                                        case 1:
                                            NoteEditor.this.setReminder(-1);
                                            break;
                                    }
                                }
                            }
                    );
                }
                return true;
            }
        });
        // Both spinners get the height of the taller measured entry, so the two rows line up.
        Point flagSize = MarkFilterAdapter.measureMaxSize(flagItems, activity, true, activity);
        Point reminderSize = MarkFilterAdapter.measureMaxSize(reminderItems, activity, true, activity);
        int height = Math.max(flagSize.y, reminderSize.y);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) flagSpinner.getLayoutParams();
        params.height = height;
        flagSpinner.setLayoutParams(params);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) reminderSpinner.getLayoutParams();
        params2.height = height;
        reminderSpinner.setLayoutParams(params2);
        // Restores the stored flag and reminder and fills the text, moving the cursor to the end.
        reload(true);
    }

    /**
     * Refills the field from the stored note text, not from the editor, so any unsaved edits are
     * replaced. Links are clickable only outside edit mode, matching setEditMode. With
     * updateCursor set, the pending cursor moves to the end of the new text.
     */
    private void updateView(boolean updateCursor) {
        View view = hintView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        loadNote();
        if (rootLayout != null && note != null) {
            String color = note.getColor();
            // An empty color string leaves the background unchanged.
            if (color.length() > 0) {
                rootLayout.setBackgroundColor(Color.parseColor(color));
            }
        }
        if (note != null) {
            noteText.setText(formatText(noteText));
            if (!isEditing()) {
                noteText.setLinksClickable(true);
                noteText.setMovementMethod(LongPressMovementMethod.getInstance(activity));
            } else {
                noteText.setLinksClickable(false);
                noteText.setMovementMethod(null);
            }
            noteText.setLinkTextColor(Color.parseColor("#002880"));
            if (updateCursor) {
                selectionStart = noteText.getText().length();
                selectionEnd = selectionStart;
            }
        } else {
            // Without a note, only a fixed message is shown and the link settings are left as they
            // were.
            noteText.setText("Не задан id заметки");
        }
    }

    /**
     * Reads this note's reminder and flag from their stores and applies them through setReminder
     * and setFlag, which also write them back. A missing or unparsable reminder gives 0 and a
     * missing flag gives -1, both meaning none.
     */
    private void restoreSpinners() {
        int reminderValue = -1;
        if (reminderStore != null) {
            String stored = reminderStore.getString(String.valueOf(noteId), "");
            reminderValue = TextUtils2.parseIntOrDefault(stored, 0);
            if (reminderValue > 0) {
                // Positive stored values pass through SessionManager.toServerTime. setReminder
                // writes SessionManager.toLocalTime of its argument back, so the stored form and
                // the in-memory form differ by these two conversions.
                reminderValue = (int) SessionManager.toServerTime(reminderValue);
            }
        }
        setReminder(reminderValue);
        int flagValue = -1;
        if (flagStore != null) {
            String stored = flagStore.getString(String.valueOf(noteId), "");
            TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(stored);
            // Only the first ';'-separated token is parsed; an empty or non-numeric token gives
            // -1.
            flagValue = TextUtils2.parseIntOrDefault(scanner.nextToken(";"), -1);
        }
        setFlag(flagValue);
    }

    /**
     * Queues a database update when the editor text differs from the saved text, and returns
     * whether it did. Nothing is written when note is null.
     */
    private boolean saveIfChanged() {
        boolean changed = false;
        if (note != null) {
            String prevText = getSavedText();
            String newText = getNoteText();
            changed = !prevText.equals(newText);
            if (changed) {
                String encodedText = getEncodedText();
                int id = note.getId();
                // seconds since 2010-01-01 UTC
                int now = NetClient.getSessionSeconds() - 1262304000;
                // Note state 13 is sent as 1, and every other state as 3.
                int state = note.getState() == 13 ? 1 : 3;
                // With editState set to 1, getSavedText no longer decodes with TextCodec and
                // returns Note.getText unchanged.
                note.editState = 1;
                note.rawString = encodedText;
                // The update is only queued here; save sends the sync request when this returns
                // true.
                DatabaseHelper.enqueue(DbQueries.NoteQueries.update(id, now, state, 1, newText.length(), encodedText, newText));
            }
        }
        return changed;
    }

    /**
     * Shows and stores a flag index. Any negative value means no flag, selects entry 0 and stores
     * an empty string: -1 selects 0 and stores "", while 3 selects 3 and stores "3". The tag keeps
     * the raw value, -1 included. Nothing happens if the flag spinner is not bound.
     */
    private void setFlag(int flagValue) {
        if (flagSpinner != null) {
            boolean hasFlag = flagValue >= 0;
            int position = hasFlag ? flagValue : 0;
            String storedFlag = hasFlag ? String.valueOf(flagValue) : "";
            flagSpinner.setTag(String.valueOf(flagValue));
            flagSpinner.setSelection(position);
            if (flagStore != null) {
                flagStore.beginEdit();
                flagStore.putString(String.valueOf(noteId), storedFlag);
                flagStore.commit();
            }
        }
    }

    /**
     * Shows and stores a reminder in seconds since the Unix epoch; 0 or any negative value clears
     * it. The list becomes one entry, either the formatted date or the not-set label. The tag
     * keeps the time, or 0, for getReminderPosition. Nothing happens if the reminder spinner is
     * not bound.
     */
    private void setReminder(int unixTime) {
        if (reminderSpinner != null) {
            boolean hasReminder = unixTime > 0;
            String stored = hasReminder ? String.valueOf(SessionManager.toLocalTime(unixTime)) : "";
            reminderItems.clear();
            if (hasReminder) {
                reminderItems.add(new FilterItem(
                        SearchItem.formatDate(unixTime, true),
                        MarkListPanel.getClockImageUrl(true, true),
                        false,
                        MarkListPanel.getClockImageUrl(true, true),
                        false
                ));
            } else {
                reminderItems.add(new FilterItem(
                        "Не установлен",
                        MarkListPanel.getClockImageUrl(false, false),
                        false,
                        MarkListPanel.getClockImageUrl(false, false),
                        false
                ));
            }
            if (reminderAdapter != null) {
                reminderAdapter.notifyDataSetChanged();
            }
            reminderSpinner.setTag(String.valueOf(hasReminder ? unixTime : 0));
            if (reminderStore != null) {
                reminderStore.beginEdit();
                reminderStore.putString(String.valueOf(noteId), stored);
                reminderStore.commit();
            }
            // A reminder at or before the current time counts as due and shows the alarm strip; a
            // time 60 seconds ago gives true. A cleared reminder always hides the strip.
            boolean expired = hasReminder && unixTime <= (int) (System.currentTimeMillis() / 1000L);
            setAlarmVisible(expired);
        }
    }

    /**
     * AnimationHelper.updateTarget returns a state for the alarm icon. When showing, a negative
     * state leaves the icon as it is, zero or above starts the alarm and shows the icon, and a
     * positive state also swaps its drawable. When hiding, state 0 also resets pivot and rotation.
     * The strip itself follows the argument in every case where both views exist.
     */
    private void setAlarmVisible(boolean visible) {
        int alarmState;
        if (alarmLayout == null || alarmIcon == null) {
            return;
        }
        if (visible) {
            alarmState = AnimationHelper.updateTarget(111, alarmIcon, true, "oneNoteAlarm", activity);
            if (alarmState >= 0) {
                if (alarmState > 0) {
                    alarmIcon.setImageDrawable(ImageUtils.getDrawableByRef(
                            "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                BaseActivity.showAlarm(alarmIcon);
                alarmIcon.setVisibility(View.VISIBLE);
            }
        } else {
            alarmState = AnimationHelper.updateTarget(111, alarmIcon, false, "oneNoteAlarm", activity);
            if (alarmState == 0) {
                alarmIcon.setPivotX(0.0f);
                alarmIcon.setPivotY(0.0f);
                alarmIcon.setRotation(0.0f);
            }
            alarmIcon.setVisibility(View.GONE);
        }
        alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any open flag popup is dismissed first, so this field holds at most one; false only closes
     * it. The popup lists flags 0 to 4, is anchored below the flag image and closes on outside
     * touches.
     */
    private void showFlagPopup(boolean show) {
        BaseActivity.dismissPopup(filterPopup);
        filterPopup = null;
        if (!show) {
            return;
        }
        if (flagImage != null) {
            BaseActivity act = activity;
            LinearLayout list = new LinearLayout(act);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            addFlagItem(act, list, 0);
            addFlagItem(act, list, 1);
            addFlagItem(act, list, 2);
            addFlagItem(act, list, 3);
            addFlagItem(act, list, 4);

            int[] location = new int[2];
            flagImage.getLocationOnScreen(location);
            flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            filterPopup = new PopupWindow(act);
            filterPopup.setContentView(list);
            filterPopup.setBackgroundDrawable(ImageUtils.fromResource(android.R.color.white));
            // -2 is WRAP_CONTENT, so the popup sizes to its rows.
            filterPopup.setWidth(-2);
            filterPopup.setHeight(-2);
            filterPopup.setOutsideTouchable(true);
            filterPopup.showAsDropDown(flagImage);
        }
    }

    /**
     * Inflates one row for flag flagIndex and adds its total layout to the container, keeping the
     * index as that layout's tag. A null container or context adds nothing.
     */
    private void addFlagItem(Context context, LinearLayout container, int flagIndex) {
        if (container == null || context == null) {
            return;
        }

        View content = BaseActivity.inflaterFor(context).inflate(R.layout.mark_filter_item_layout, null, false);
        ImageView imagePreview = (ImageView) content.findViewById(R.id.markFilterImg);
        ImageView imageAnimated = (ImageView) content.findViewById(R.id.markFilterAnimatedImg);
        TextView itemText = (TextView) content.findViewById(R.id.markFilterText);
        LinearLayout totalLayout = (LinearLayout) content.findViewById(R.id.markFilterTotalLayout);

        imagePreview.setImageDrawable(ImageUtils.getDrawableByRef(MarkListPanel.buildFilterImageUrl(flagIndex, false)));
        imageAnimated.setVisibility(View.GONE);
        TextScaler.applyStyle(itemText, context, TextScaler.captionTextSize * 1.5f);
        itemText.setText(MarkListPanel.getFlagName(flagIndex));
        itemText.setPadding(0, 0, TextScaler.dpToPx(5.0f, context), 0);
        totalLayout.setTag(String.valueOf(flagIndex));
        totalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                // A missing tag, or one that does not parse, falls back to flag 0.
                int parsed = tag != null ? TextUtils2.parseIntOrDefault(tag, 0) : 0;
                NoteEditor.this.setFlag(parsed);
                NoteEditor.this.showFlagPopup(false);
            }
        });
        container.addView(totalLayout);
    }

    /**
     * Returns the reminder time that setReminder keeps in the spinner tag. It returns 0 when the
     * time is unset or negative, or the spinner is absent. Callers pass it to the reminder dialog
     * as its starting value.
     */
    private int getReminderPosition() {
        int position = 0;
        if (reminderSpinner != null) {
            position = TextUtils2.readTagInt(reminderSpinner, 0);
        }
        return position >= 0 ? position : 0;
    }

    /**
     * Stored note text from Note.getText. While the note's editState is 0 it is first decoded with
     * TextCodec; after saveIfChanged sets editState to 1, it is returned as is.
     */
    public String getSavedText() {
        String text = Note.getText(noteId);
        if (note != null && note.editState == 0) {
            return TextCodec.decode(text);
        }
        return text;
    }

    public CharSequence formatText(TextView view) {
        // Formats the saved text at the given view's text size, so it matches the field it is
        // shown in.
        return TextUtils2.parseFormattedText(getSavedText(), view.getTextSize(), linkIds);
    }

    /**
     * Must be called once after construction, before any method that touches the views. It stores
     * every view and then runs setupViews.
     */
    public void bindViews(EditTextWithKeyPrelistener editText, ScrollView scrollView,
                          LinearLayout rootLayout, TextView hintView, LinearLayout flagLayout,
                          ImageView flagImage, TextView flagText, ImageView flagDropdown,
                          LinearLayout reminderLayout, ImageView reminderImage,
                          TextView reminderText, ImageView reminderDropdown,
                          LinearLayout alarmLayout, ImageView alarmIcon,
                          TextView cancelAlarmButton, RelativeLayout contentLayout,
                          Spinner reminderSpinner, Spinner flagSpinner) {
        this.noteText = editText;
        this.scrollView = scrollView;
        this.rootLayout = rootLayout;
        this.hintView = hintView;
        this.flagLayout = flagLayout;
        this.flagImage = flagImage;
        this.flagText = flagText;
        this.flagDropdown = flagDropdown;
        this.reminderLayout = reminderLayout;
        this.reminderImage = reminderImage;
        this.reminderText = reminderText;
        this.reminderDropdown = reminderDropdown;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon;
        this.cancelAlarmButton = cancelAlarmButton;
        this.contentLayout = contentLayout;
        this.reminderSpinner = reminderSpinner;
        this.flagSpinner = flagSpinner;
        setupViews();
    }

    /**
     * Looks the note up only while it is still null and the id is positive; a found note stays
     * cached.
     */
    public void loadNote() {
        if (note == null && noteId > 0) {
            note = (Element.LinkElement) ElementFactory.find(noteId, -10);
        }
    }

    public void reload(boolean resetCursor) {
        loadNote();
        // A note in its default state makes the activity finish, yet the spinners and text are
        // still refreshed in this call.
        if (note != null && note.isStateDefault() && activity != null) {
            activity.finish();
        }
        restoreSpinners();
        updateView(resetCursor);
    }

    /**
     * Keeps an offset inside the current text: with a length of 20, 25 becomes 20 and -3 becomes
     * 0.
     */
    public int clampOffset(int offset) {
        if (offset < 0) {
            return 0;
        }
        int length = noteText.getText().toString().length();
        return offset > length ? length : offset;
    }

    public boolean isEditing() {
        return inSelection;
    }

    /**
     * Toggles cursor, focus and click handling together. It returns at once for a null field.
     */
    public void setEditable(EditText editText, boolean editable) {
        if (editText == null) {
            return;
        }
        editText.setCursorVisible(editable);
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setClickable(editable);
        if (editable) {
            // The selection is posted, so it is applied after the code that made the field
            // editable has run. Any range is collapsed to a cursor at selectionStart.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    if (editText != null) {
                        NoteEditor.this.selectionStart = NoteEditor.this.clampOffset(NoteEditor.this.selectionStart);
                        NoteEditor.this.selectionEnd = NoteEditor.this.selectionStart;
                        editText.setSelection(NoteEditor.this.selectionStart, NoteEditor.this.selectionEnd);
                    }
                }
            });
        } else if (touchOffset >= 0) {
            // When leaving edit mode, the last recorded touch becomes the cursor for the next edit
            // and is consumed.
            selectionStart = clampOffset(touchOffset);
            selectionEnd = selectionStart;
            touchOffset = -1;
        }
    }

    public void save() {
        // A sync is requested only when saveIfChanged queued an update.
        if (saveIfChanged()) {
            NoteRepository.requestSync();
        }
    }

    /**
     * Switches between read-only link mode and editing. The view work is posted to the text view,
     * while inSelection is set at once, so isEditing changes before the view does. Nothing is
     * posted if noteText is not bound.
     */
    public void setEditMode(boolean editing) {
        if (noteText != null) {
            if (editing) {
                noteText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (NoteEditor.this.noteText != null) {
                            // Clearing touchOffset here means only a touch made during editing is
                            // carried over when editing ends.
                            NoteEditor.this.touchOffset = -1;
                            NoteEditor.this.noteText.setLinksClickable(false);
                            NoteEditor.this.noteText.setMovementMethod(null);
                            NoteEditor.this.noteText.setLinkTextColor(Color.parseColor("#002880"));
                            NoteEditor.this.noteText.setTextIsSelectable(true);
                            NoteEditor.this.setEditable(NoteEditor.this.noteText, true);
                            NoteEditor.this.noteText.requestFocus();
                            BaseActivity.showSoftKeyboard(NoteEditor.this.activity, NoteEditor.this.noteText);
                        }
                    }
                });
            } else {
                noteText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (NoteEditor.this.noteText != null) {
                            NoteEditor.this.noteText.setLinksClickable(true);
                            NoteEditor.this.noteText.setMovementMethod(LongPressMovementMethod.getInstance(NoteEditor.this.activity));
                            NoteEditor.this.noteText.setLinkTextColor(Color.parseColor("#002880"));
                            NoteEditor.this.setEditable(NoteEditor.this.noteText, false);
                            NoteEditor.this.noteText.setTextIsSelectable(false);
                            NoteEditor.this.activity.hideSoftKeyboard(NoteEditor.this.noteText);
                        }
                    }
                });
            }
        }
        inSelection = editing;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.oneNoteActivityCancelAlarmBtn:
                setReminder(-1);
                break;
            case R.id.oneNoteActivityFlagText:
            case R.id.oneNoteActivityFlagDropdown:
            case R.id.oneNoteActivityFlagImage:
            case R.id.oneNoteActivityFlagLayout:
                showFlagPopup(true);
                break;
            case R.id.oneNoteActivityReminderText:
            case R.id.oneNoteActivityReminderDropdown:
            case R.id.oneNoteActivityReminderImage:
            case R.id.oneNoteActivityReminderLayout:
                ReminderDialog.showSimpleReminderDialog(
                        activity, getReminderPosition(), null, false,
                        new ReminderDialog.ReminderListener() {
                            @Override
                            public void onResult(int type, int value, String label) {
                                switch (type) {
                                    case 0:
                                        NoteEditor.this.setReminder(value);
                                        break;
                                    case 1:
                                        NoteEditor.this.setReminder(-1);
                                        break;
                                }
                            }
                        }
                );
                break;
        }
    }

    /**
     * Reports the current note, possibly null, to the listener given in the constructor, with -1
     * as the second argument.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onElementSelected(note, -1);
        }
    }

    /**
     * Returns true only after showing a save-job toast, so every other message stays available to
     * other handlers.
     */
    public boolean handleMessage(Message msg) {
        int code = msg.what;

        switch (code) {
            // Code 3 only reaches the shared arg1 == -10 check below.
            case 3:
                break;
            case 15:
                // Only jobs whose handler is this editor's activity handler are reported. Result 0
                // gives the success toast, and any other result the job's error text. Other
                // code-15 messages fall through to the -10 check.
                if ((msg.obj instanceof Job) && ((Job) msg.obj).getHandler() == handler) {
                    Job job = (Job) msg.obj;
                    Toast.makeText(activity,
                            job.result == 0 ? "заметка сохранена на сервере" : "ошибка. " + job.getErrorText(),
                            0).show();
                    return true;
                }
                break;
            case 66:
                // Schedules CenteredImageSpan.refreshTask with a delay of 400 for arg1 values 65,
                // 66 or 67.
                if (msg.arg1 == 66 || msg.arg1 == 67 || msg.arg1 == 65) {
                    JobQueue.enqueueDelayed(CenteredImageSpan.refreshTask, 400);
                }
                return false;
            // These codes reload the note without moving the cursor.
            case 67:
            case 68:
                reload(false);
                return false;
            case 95:
                reload(false);
                return false;
            default:
                return false;
        }

        // Reached only by code 3, or by code 15 messages that are not this editor's jobs.
        if (msg.arg1 == -10) {
            JobQueue.enqueueDelayed(CenteredImageSpan.refreshTask, 400);
        }

        return false;
    }

    public void updateTitle() {
        // Sets a fixed title and refreshes the action bar only when both the activity and the note
        // are present.
        if (activity != null && note != null) {
            activity.setScreenTitle("Заметка");
            activity.refreshActionBar();
        }
    }

    public void saveOnPause() {
        // Pausing saves in the same way as save, including the sync request when something
        // changed.
        save();
    }

    public void reset() {
        // Clears the flag-spinner touch count, so an earlier touch cannot turn the next
        // programmatic selection into a flag change, then reloads with the cursor at the end.
        tapCount = 0;
        reload(true);
    }

    public void scrollToTop(boolean enable) {
        // A false argument or an earlier completed scroll does nothing.
        if (!enable || scrollReset) {
            return;
        }
        // The scroll runs only after BaseActivity.postWhenReady and then the text view's post
        // queue have run it. The flag is set only once the scroll happens.
        BaseActivity.postWhenReady(activity, new Runnable() {
            @Override
            public void run() {
                if (NoteEditor.this.noteText != null && NoteEditor.this.scrollView != null) {
                    NoteEditor.this.noteText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (NoteEditor.this.scrollView != null) {
                                NoteEditor.this.scrollView.scrollTo(0, 0);
                                NoteEditor.this.scrollReset = true;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps the activity's handler so handleMessage can recognise its own save jobs, and tries to
     * load the note at once. Views are bound later through bindViews.
     */
    public NoteEditor(BaseActivity activity, int id, ElementSelectListener listener) {
        this.activity = activity;
        this.noteId = id;
        handler = activity.getHandler();
        this.listener = listener;
        loadNote();
    }

    /**
     * Set only by the constructor. It is the context for views, popups and dialogs, and reload may
     * finish it.
     */
    private BaseActivity activity;
    private Handler handler;
}
