/*
 * Shows one other user's mark card and reminder card, plus a list of past changes to both. Tapping
 * either card caption opens an editing activity. initViews runs once per inflated layout and works
 * in this order: it reads the user id from the arguments or saved state, opens the two settings
 * stores (mark code built from 3/37, reminder code from 3/36), creates the two controllers, then
 * fills both cards and the history. onResume, and any message with what 66, re-read the stores and
 * the history so edits made in the editors show up. onStart and onResume also dim the reminder
 * card while notifications cannot be shown.
 */
package app.forum;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AttentionHistoryAdapter;
import app.adapter.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

import app.apps.AttachmentHelper;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.MessageCodes;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.BundleUtils;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.ListViewStyler;
import app.ui.ReminderPicker;
import app.ui.StatusMarkerEditor;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.OneAttOnActivity;
import ru.talvovan.app_288000054297.OneReminderActivity;
import ru.talvovan.app_288000054297.R;

public class OtherUserMessagesFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout markLayout;
    /**
     * Settings store for marks, keyed by the user id as a string; each value holds the mark code
     * and its text.
     */
    private AttachmentHelper.AttachmentSettings attentionOnMarks;
    /**
     * Settings store for reminders: the time is kept under the plain user id and the message under
     * "xmsg" followed by the id.
     */
    private AttachmentHelper.AttachmentSettings reminderMarks;
    private LinearLayout attentionOnCaptionLayout;
    private ImageView attentionOnDropdown;
    private ImageView attentionOnImg;
    private TextView attentionOnText;
    private LinearLayout reminderCaptionLayout;
    private ImageView reminderDropdown;
    private ImageView reminderImg;
    private TextView reminderTimeText;
    private TextView reminderRealText;
    private TextView reminderDefText;
    private LinearLayout reminderRealLayout;
    private ImageView reminderCancelBtn;
    private LinearLayout historyLayout;

    /**
     * Both controllers are created lazily by the ensure methods and then kept for the life of the
     * fragment.
     */
    private ReminderPicker reminderController = null;
    private StatusMarkerEditor attentionOnController = null;

    private ListView historyListView;
    private List<HistoryEntry> historyItems;
    private AttentionHistoryAdapter historyAdapter;

    /**
     * -1 means no user: the arguments were absent or named an element that is not a user (major
     * part other than 2).
     */
    private int objectId = -1;
    private UserContact objectData = null;
    private boolean viewInitialized = false; // инициализирована ли разметка фрагмента (вызван ли метод initViews() для текущего представления)

    /** Reminders reach the user only while notifications may be shown (allowed and outside silent mode). */
    private boolean isNotificationsAllowed() {
        // Both conditions must hold, so any silent-mode status other than 0 dims the card even
        // when notifications are allowed.
        return app.session.SessionManager.canShowNotifications()
                && app.ui.NotificationDispatcher.getSilentModeStatus() == 0;
    }

    /** Dims the reminder controls while notifications cannot be shown. */
    private void setNotificationsActive(boolean active) {
        // Each view is checked for null, so a call made before initViews has found the views
        // changes nothing.
        if (reminderCaptionLayout != null) {
            reminderCaptionLayout.setAlpha(active ? 1.0f : 0.5f);
        }
        if (reminderTimeText != null) {
            reminderTimeText.setAlpha(active ? 1.0f : 0.5f);
        }
    }

    //region Private methods
    private void ensureAttentionOnController() {
        // Created once and reused afterwards; every view argument passed to bindViews is null, so
        // the card is drawn by this fragment's own views.
        if (attentionOnController == null) {
            attentionOnController = new StatusMarkerEditor(getBaseActivity());
            attentionOnController.bindViews(null, null, null, null, null, null, null);
        }
    }
    private void ensureReminderController() {
        if (reminderController == null) {
            reminderController = new ReminderPicker(getBaseActivity());
            reminderController.bindViews(null, null, null, null, null, null, null, null);
            // The controller is loaded only when it is created, so it keeps the objectId current
            // at that moment; initViews sets objectId before calling this. Category 2 matches the
            // user element major part and the objectCatID sent to the reminder activity.
            reminderController.load(objectId, 2); // Other User
        }
    }

    private void refreshAttentionOn() {
        // --- Загрузим из БД инфу о пометке
        String attentionOnString = attentionOnMarks.getValue(String.valueOf(objectId), "");
        TextUtils2.StringScanner reader = new TextUtils2.StringScanner(attentionOnString);
        String rawId = reader.readUntilChar(';');
        String markText = TextUtils2.unescapeHtml(reader.readRest());
        updateAttentionOnView(TextUtils2.parseIntOrDefault(rawId, 0), markText);

        // After the content changes, the caption is invalidated, marked for layout and given the
        // msg_bg_in background again; the cast assumes that resource is a nine-patch.
        if (null != attentionOnCaptionLayout) {
            attentionOnCaptionLayout.invalidate();
            attentionOnCaptionLayout.forceLayout();
            NinePatchDrawable npDrawable = (NinePatchDrawable) ImageUtils.loadDrawable(getContext(), R.drawable.msg_bg_in);
            DrawableUtils.setBackground(attentionOnCaptionLayout, npDrawable);
        }
    }
    private void refreshReminder() {
        // --- Загрузим из БД инфу о напоминании
        String timeReminderString = reminderMarks.getValue(String.valueOf(objectId), "");
        String messageReminderString = TextUtils2.unescapeHtml(reminderMarks.getValue("xmsg" + String.valueOf(objectId), ""));

        // настраиваем анимацию для иконки будильника
        if (objectData != null) {
            // The alarm icon is animated only when the user object reports a positive
            // countLinked(3) and updateTarget, called with true, returns a non-negative count.
            if (0 < objectData.countLinked(3)
                    && AnimationHelper.updateTarget(111, reminderImg, true, "userReminderAlarm", this) >= 0)
                BaseActivity.animateAlarmIcon(reminderImg);
        } else {
            // Only reached when no user object was found; the target is updated with false.
            int cnt = AnimationHelper.updateTarget(111, reminderImg, false, "userReminderAlarm", this);
            if (cnt == 0) { // ни одного напоминания нет, надо очистить анимацию
                reminderImg.setPivotX(0);
                reminderImg.setPivotY(0);
                reminderImg.setRotation(0.0f);
            }
        }

        // An absent or unparsable time becomes 0 before conversion. updateReminderView treats any
        // result above 0 as a set reminder.
        updateReminderView(SessionManager.toServerTime(TextUtils2.parseLongOrDefault(timeReminderString, 0)), messageReminderString);

        if (null != reminderCaptionLayout) {
            reminderCaptionLayout.invalidate();
            reminderCaptionLayout.forceLayout();
            NinePatchDrawable npDrawable = (NinePatchDrawable) ImageUtils.loadDrawable(getContext(), R.drawable.msg_bg_in);
            DrawableUtils.setBackground(reminderCaptionLayout, npDrawable);
        }
    }
    //endregion

    //region Layout
    // Установить картинку и название для пометки
    private void updateAttentionOnView(int attentionCode, String description) {
        // Needs attentionOnController and the card views to exist, so it can only run after
        // initViews. 37 is the mark subtype, also used by openAttentionOnActivity and
        // handleMessage.
        StatusMarkerEditor state = attentionOnController;
        int userID = objectId;

        // A positive code loads the controller with that code and text and shows its icon at 0.75
        // scale. Zero or a negative code loads an empty state, shows the "create mark" prompt and
        // hides the icon.
        if (attentionCode > 0) {
            state.load(37, userID, attentionCode, description, false);
            showView(attentionOnImg);
            String iconName = StatusMarkerEditor.statusIconName(attentionCode);
            state.loadIcon(attentionOnImg, iconName,  0.75f);
            attentionOnText.setText(description);
        } else {
            state.load(37, userID, 0, "", false);
            attentionOnText.setText("Создать пометку");
            attentionOnImg.setVisibility(View.GONE);
        }
    }

    // Установить данные на карточкe напоминания
    private void updateReminderView(long reminderTime, String reminderMessage) {
        // The controller is updated before the views so it holds the same time and message as the
        // card. The cancel button is only ever hidden here, never shown.
        reminderController.loadFromMillis(reminderTime, reminderMessage);
        if (reminderTime > 0) {
            reminderDefText.setVisibility(View.GONE);
            showView(reminderRealLayout);
            showView(reminderImg);
            reminderTimeText.setText(TextUtils2.formatTimeSeconds(reminderTime));
            showView(reminderRealText);
            reminderRealText.setText(reminderMessage);
        } else {
            reminderImg.setVisibility(View.GONE);
            reminderRealText.setVisibility(View.GONE);
            reminderRealLayout.setVisibility(View.GONE);
            reminderCancelBtn.setVisibility(View.GONE);
            reminderDefText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-safe; visibility is set only when it actually changes.
     */
    private void showView(View view) {
        if (view != null)
            if (view.getVisibility() != View.VISIBLE)
                view.setVisibility(View.VISIBLE);
    }
    //endregion

    /*
     * При нажатии на "Пометка про объект"
     */
    private void openAttentionOnActivity() {
        // Passes subtype 37 and the user id; the tag string identifies this launch in
        // BaseActivity.startActivityFromFragment.
        Intent intent = new Intent(getBaseActivity(), OneAttOnActivity.class);
        BundleUtils.putInt(intent,"oosubtype", 37);
        BundleUtils.putInt(intent,"objectID", objectId); //userID
        BaseActivity.startActivityFromFragment(this, intent, "ouraf:showAttOnActivity");
    }

    /*
     * При нажатии на "Напоминание про объект"
     */
    private void openReminderActivity() {
        // Category 2 marks the object as a user, matching ensureReminderController.
        Intent intent = new Intent(getBaseActivity(), OneReminderActivity.class);
        BundleUtils.putInt(intent,"objectCatID", 2);
        BundleUtils.putInt(intent,"objectID", objectId);
        BaseActivity.startActivityFromFragment(this, intent, "ouraf:showReminderActivity");
    }

    /*
     * История изменений про пользователя
     */
    private void loadHistory() {
        // Builds one entry per row that the history query returns for this user with either the
        // reminder code or the mark code. It reads column 1 (message code), 2 (time), 3
        // (serialized settings) and 4 (tag string).
        final List<HistoryEntry> entries = new ArrayList<>();
        int reminderCode = MessageCodes.makeCode(3, 36);
        int attentionCode = MessageCodes.makeCode(3, 37);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(DbQueries.HistoryQuery.build(objectId, reminderCode, attentionCode));
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    int historyType;
                    int messageCode = cursor.getInt(1);
                    // Any code other than the reminder code is treated as a mark event.
                    if (messageCode == reminderCode)
                        historyType = 0; // - событие с напоминанием
                    else
                        historyType = 1; // - событие с пометкой

                    long actionTime = SessionManager.keepLong(cursor.getLong(2));
                    String date = TextUtils2.formatTimeSeconds(actionTime);
                    String content = "";
                    int flag = -1; // код флага для события пометки
                    AttachmentHelper.AttachmentSettings metkaHistory = new AttachmentHelper.AttachmentSettings(0, 0);

                    String selected = cursor.getString(3);
                    // Parses the row's saved settings string; its keys are user ids, in the same
                    // form as the live stores.
                    metkaHistory.load(selected, null);

                    String tags = cursor.getString(4); // строка тэгов вида <id><id>...
                    boolean isNada = false;
                    TextUtils2.StringScanner reader = new TextUtils2.StringScanner(tags);
                    // Each segment is read up to ">" and the text after "<" is taken as a user id.
                    // For tags "<12><34>" and objectId 34, only "34" matches, and its value is
                    // looked up in the row settings.
                    while (!reader.isEnd()) {
                        String tag = reader.readUntilString(">");
                        if (tag.length() > 0) {
                            int idx = tag.indexOf("<");
                            if (idx >= 0) {
                                String meme = tag.substring(idx + 1);
                                if (meme.length() > 0) {
                                    int userID = TextUtils2.parseIntOrDefault(meme, -1);
                                    if (userID == objectId) {
                                        String stored = metkaHistory.getValue(meme, "");
                                        // An empty stored value for this user means the mark or
                                        // reminder was removed in this event.
                                        isNada = (stored.length() == 0);
                                        if (!isNada) {
                                            if (historyType == 0) {          // - событие с напоминанием
                                                // A reminder value of 0, or one that does not parse,
                                                // counts as removal. Otherwise the value is
                                                // converted with toServerTime and shown as the set
                                                // time.
                                                if (TextUtils2.parseIntOrDefault(stored, 0) == 0) {
                                                    isNada = true;
                                                } else {
                                                    String fmt = "Установлено напоминание на %s";
                                                    long mgt = SessionManager.toServerTime(Long.valueOf(stored));
                                                    content = String.format(fmt, TextUtils2.formatTimeSeconds(mgt));
                                                }
                                            } else {                         // - событие с пометкой
                                                TextUtils2.StringScanner readerMetka = new TextUtils2.StringScanner(stored);
                                                // The number before the first semicolon is the mark
                                                // flag. Flag 0 means removal, and the flag is reset
                                                // to -1 so no icon is tied to it.
                                                flag = readerMetka.readIntUntilString(";", 0);
                                                if (flag == 0) {
                                                    flag = -1;
                                                    isNada = true;
                                                } else
                                                    content = "Установлен флаг";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The removal text replaces whatever content was set. A row whose tags never
                    // name this user keeps empty content, flag -1 and isNada false.
                    if (isNada) {
                        if (historyType == 0)
                            content = "Снято напоминание";
                        else
                            content = "Снят флаг";
                    }
                    // Every row produces an entry, so the list follows the cursor order and count.
                    entries.add(new HistoryEntry(historyType, date, content, flag, isNada));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Заполняю список для карточки Истории изменений
        BaseActivity.postToFragment(this, new Runnable() {
            @Override
            public void run() {
                // The list backing the adapter is replaced inside the posted runnable. The final
                // local list is captured, so later calls cannot change what this runnable adds.
                historyItems.clear();
                historyItems.addAll(entries);
                if(historyAdapter != null)
                    historyAdapter.notifyDataSetChanged();
            }
        });

        // The history card is shown or hidden straight away from the entry count, without waiting
        // for the posted runnable.
        if (entries.size() == 0)
            historyLayout.setVisibility(View.GONE);
        else
            historyLayout.setVisibility(View.VISIBLE);
    }

    // --- Работа с интерфейсом
    private String getGroupIconName(boolean isOpened) {
        // false gives "@drawable;vmg_contact_group_down" and true gives the "_right" variant.
        String suffix;
        if (isOpened) suffix = "_right";
        else suffix = "_down";
        String res = String.format("@drawable;vmg_contact_group%s", suffix);
        return res;
    }

    //region Init
    public void initViews(View rootView, Bundle savedInstanceState) {
        // Runs once per inflated layout. Both early returns leave viewInitialized false, so a
        // later call can still initialize the views.
        if (viewInitialized) return;
        if (rootView == null) return;

        // initializing important data
        historyItems = new ArrayList<>();
        // The stores must exist before refreshAttentionOn and refreshReminder read them.
        attentionOnMarks = AttachmentHelper.createSettings(MessageCodes.makeCode(3, 37));
        reminderMarks = AttachmentHelper.createSettings(MessageCodes.makeCode(3, 36));

        // initializing layout's views
        markLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksLayout);
        attentionOnCaptionLayout = (LinearLayout) rootView.findViewById(R.id.otherUserAttentionOnLayoutCaption);
        reminderCaptionLayout = (LinearLayout) rootView.findViewById(R.id.otherUserReminderLayoutCaption);
        attentionOnDropdown = (ImageView) rootView.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
        reminderDropdown = (ImageView) rootView.findViewById(R.id.otherUserRemindersReminderDropdown);
        reminderCancelBtn = (ImageView) rootView.findViewById(R.id.otherUserRemindersCancelBtn);
        attentionOnImg = (ImageView) rootView.findViewById(R.id.otherUserRemindersAttentionOnImg);

        attentionOnText = (TextView) rootView.findViewById(R.id.otherUserRemindersAttentionOnText);
        TextScaler.setLargeTextSize(attentionOnText);
        reminderImg = (ImageView) rootView.findViewById(R.id.otherUserRemindersReminderImg);
        reminderTimeText = (TextView) rootView.findViewById(R.id.otherUserRemindersReminderTimeText);
        TextScaler.setLargeTextSize(reminderTimeText);
        reminderRealText = (TextView) rootView.findViewById(R.id.otherUserReminderLayoutRealReminderText);
        TextScaler.setLargeTextSize(reminderRealText);
        reminderDefText = (TextView) rootView.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
        TextScaler.setLargeTextSize(reminderDefText);
        reminderRealLayout = (LinearLayout) rootView.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);

        // Only these two captions get this fragment as their click listener here.
        attentionOnCaptionLayout.setOnClickListener(this);
        reminderCaptionLayout.setOnClickListener(this);

        historyLayout = (LinearLayout) rootView.findViewById(R.id.otherUserRemindersHistoryLayout);
        historyListView = (ListView) rootView.findViewById(R.id.otherUserRemindersHistoryListView);
        historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        historyAdapter = new AttentionHistoryAdapter(getBaseActivity(), historyItems);
        historyListView.setAdapter(historyAdapter);
        historyListView.setDivider(null);

        ListViewStyler.apply(historyListView, getBaseActivity(), true);

        // Reset before reading the arguments, so a bundle that names nothing leaves no stale user
        // behind.
        objectId = -1;
        objectData = null;
        Bundle bundle = resolveArguments(savedInstanceState);

        if (null != bundle) {
            String elementID = BundleUtils.getString(bundle, "bundle_param_element","");
            SessionManager.IntPair intPair = Element.parseElementId(elementID);
            // An element id whose pair has major 2 and minor 15 sets objectId to 15; any other
            // major part sets -1.
            objectId = (intPair.major == 2) ? intPair.minor : -1; // только для пользователей
        }
        // ищем объект клиента
        objectData = (UserContact) ElementFactory.getOrCreate(objectId, 2);

        // --- Инициализируем иконки
        reminderImg.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_alarm"));
        // Both group icons start in the closed state (the "_down" suffix).
        attentionOnDropdown.setImageDrawable(ImageUtils.getDrawableByRef(getGroupIconName(false)));
        reminderDropdown.setImageDrawable(ImageUtils.getDrawableByRef(getGroupIconName(false)));

        // --- Закончили создавать разметку ---

        ensureAttentionOnController();
        ensureReminderController();
        // The order matters: both controllers must exist before these refreshes, since the update
        // methods call into them without null checks.
        refreshAttentionOn();
        refreshReminder();
        loadHistory();

        // Set last, so an exception in any step above leaves the layout to be initialized again.
        viewInitialized = true;
    }

    //endregion

    //region Lifecycle
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads both stores and the history on every resume, picking up changes saved by the
        // editor activities.
        refreshAttentionOn();
        refreshReminder();

        loadHistory();

        // Notification permission or silent mode may have changed while paused, so the reminder
        // card is dimmed or restored here.
        setNotificationsActive(isNotificationsAllowed());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the same dimming on start, before onResume refreshes the cards.
        setNotificationsActive(isNotificationsAllowed());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle bundle) {
        if (null == bundle)
            return;

        try {
            // Writes the same key that initViews reads through resolveArguments. If formatting
            // fails, the exception is swallowed and the bundle keeps no user id.
            String elementID = Element.formatIdPair(2, objectId);
            BundleUtils.putString(bundle, "bundle_param_element", elementID);
        } catch (Exception ex) {
        }
    }

    @Override
    public String describe() {
        // Produces "OtherUserMessagesFragment>" followed by the formatted user element id.
        String elementID = Element.formatIdPair(2, objectId);
        return String.format("OtherUserMessagesFragment>%s", elementID);
    }
    //endregion

    //region Message/UI handling
    @Override
    public boolean handleMessage(Message msg) {
        // what 66 carries the edited subtype in arg1: 37 reloads the history and the mark card,
        // and 36 reloads the history and the reminder card. Other subtypes and message kinds are
        // ignored, and false is always returned.
        switch (msg.what) {
            case 66: {
                int oosubtype = msg.arg1;

                if (oosubtype == 37) { // пометка
                    loadHistory();
                    refreshAttentionOn();
                } else
                if (oosubtype == 36) { // напомнить
                    loadHistory();
                    refreshReminder();
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long startTime = SessionManager.getStoredLong("OURAF.onActivityCreated>", 0L);
        SessionManager.getStoredLong("OURAF.onActivityCreated<", startTime);
    }

    // --- обработчики кнопочек в заметках
    @Override
    public void onClick(View v) {
        // Caption taps open the editor activities; the other ids route to the matching controller
        // methods.
        switch (v.getId()) {
            case R.id.otherUserAttentionOnLayoutCaption:
                openAttentionOnActivity();
                break;
            case R.id.otherUserReminderLayoutCaption:
                openReminderActivity();
                break;
            case R.id.attentionOnBtnRemove:
                attentionOnController.resetObject();
                break;
            case R.id.attentionOnBtnSet:
                attentionOnController.save();
                break;
            case R.id.oneReminderBtnDelete:
                reminderController.deleteReminder();
                break;
            case R.id.oneReminderBtnSave:
                reminderController.saveReminder();
                break;
        }
    }
    //endregion

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // On first creation, viewInitialized is reset so initViews builds the new layout. Later
        // calls reuse the cached view and only detach it from its old parent, so it can be
        // attached again with its state intact.
        if (getCachedView() == null) {
            // cached view doesn't exist - create new
            viewInitialized = false;
            View layout = layoutInflater.inflate(R.layout.other_user_reminder_fragment_layout, viewGroup, false);
            setCachedView(layout);
            initViews(layout, savedInstanceState);
        } else {
            // cached view exists - detach it from the old parent to be able to attach it to some new parent later
            detachView();
        }
        return getCachedView();
    }

}
