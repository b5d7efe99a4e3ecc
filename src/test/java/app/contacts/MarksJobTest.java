package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.List;

import app.adapter.SearchItem;
import app.forum.OtherUserMarksFragment2;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.ui.ContextMenuPopup;
import ru.talvovan.app_288000054297.AttentionOnActivity;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.MarkEditActivity;
import ru.talvovan.app_288000054297.OneReminderActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;

/** Jobs 8 and 9 through the user's marks tab (MarkListPanel), the marks list and the mark editor, offline. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.apps", "ru.talvovan.app_288000054297.utils"})
public class MarksJobTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setAutoSchedule(true);
        // the marks and alarm code runs on Robolectric's clock (instrumentedPackages): start it at today's time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private OtherUserActivity open(Intent intent) throws Exception {
        OtherUserActivity activity = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static OtherUserMarksFragment2 marksTab(OtherUserActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OtherUserMarksFragment2) {
                return (OtherUserMarksFragment2) f;
            }
        }
        throw new AssertionError("no marks tab");
    }

    /** Texts of the mark rows the tab's list shows. */
    private static List<String> shownMarks(BaseActivity activity) {
        ListView list = activity.findViewById(R.id.otherUserMarksListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchItem item = (SearchItem) list.getAdapter().getItem(i);
            if (!item.isOwned) {
                texts.add(item.text);
            }
        }
        return texts;
    }

    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private static int createFolder(OtherUserActivity user, String name) throws Exception {
        user.reloadMarks();   // the card's "create folder" (OneElementActivity drives the marks tab)
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.createFolderNameText)).setText(name);
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
        idle();
        int id = DatabaseHelper.getOneInt("SELECT EL_ID FROM ELEMENTS WHERE EL_CAT_ID=13 AND EL_NAME='" + name + "'", -1);
        assertTrue(id > 0);
        return id;
    }

    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks the list row (mark or folder) with this text. */
    private static void clickRow(BaseActivity activity, String text) throws Exception {
        ListView list = activity.findViewById(R.id.otherUserMarksListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchItem item = (SearchItem) list.getAdapter().getItem(i);
            if (text.equals(item.text)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types a mark into the tab's send panel with the flag at that picker position and sends it. */
    private static void sendMark(BaseActivity activity, String text, int flagPosition, Calendar reminder) throws Exception {
        activity.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        ((EditText) activity.findViewById(R.id.otherUserMarksMarkText)).setText(text);
        activity.findViewById(R.id.otherUserMarksBtnFlag).performClick();
        ((Spinner) activity.findViewById(R.id.otherUserMarksDummySpinner)).setSelection(flagPosition);
        idle();
        if (reminder != null) {
            activity.findViewById(R.id.otherUserMarksBtnReminder).performClick();
            idle();
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(choice.getListView()).performItemClick(4);   // "Выбрать дату и время…"
            idle();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(reminder.get(Calendar.YEAR), reminder.get(Calendar.MONTH), reminder.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(reminder.get(Calendar.HOUR_OF_DAY), reminder.get(Calendar.MINUTE));
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        activity.findViewById(R.id.otherUserMarksBtnSend).performClick();
        idle();
    }

    @Test
    public void markOnUserFromCreationToDeletion() throws Exception {
        OtherUserActivity user = open(BaseActivity.buildElementIntent(app, 5, 2, BaseActivity.TAB_MARKS));
        // two folders, through the tab's own dialog
        int work = createFolder(user, "Работа");
        int archive = createFolder(user, "Архив");

        // into the folder: its row in the list
        clickRow(user, "Работа");
        OtherUserActivity inFolder = user;
        assertEquals(0, shownMarks(inFolder).size());
        sendMark(inFolder, "Позвонить Анне", 4, null);
        sendMark(inFolder, "Отправить отчёт", 1, null);
        assertEquals(2, DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_FOLDER_ID=" + work + " AND MRK_EL_TYPE=2 AND MRK_EL_ID=5", 0));
        assertEquals(Arrays.asList("Отправить отчёт", "Позвонить Анне"), sorted(shownMarks(inFolder)));

        // the marks list of all marks shows them too
        AttentionOnActivity all = Robolectric.buildActivity(AttentionOnActivity.class, new Intent(app, AttentionOnActivity.class)).setup().get();
        idle();
        assertEquals(Arrays.asList("Отправить отчёт", "Позвонить Анне"), sorted(shownMarks(all)));

        // filter by flag 4 (red)
        ((Spinner) inFolder.findViewById(R.id.otherUserMarksColorFilter)).setSelection(4);
        idle();
        assertEquals(Arrays.asList("Позвонить Анне"), shownMarks(inFolder));
        ((Spinner) inFolder.findViewById(R.id.otherUserMarksColorFilter)).setSelection(0);
        idle();

        // edit: the row opens the mark editor
        clickRow(inFolder, "Позвонить Анне");
        MarkEditActivity edit = Robolectric.buildActivity(MarkEditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ((EditText) edit.findViewById(R.id.activityMarkEditMarkText)).setText("Позвонить Анне в 10");
        edit.findViewById(R.id.activityMarkEditBtnSave).performClick();
        idle();
        assertEquals("Позвонить Анне в 10", DatabaseHelper.getOneString("SELECT MRK_TEXT FROM MARKS WHERE MRK_FLAG=4", ""));
        assertTrue(shownMarks(inFolder).contains("Позвонить Анне в 10"));

        // delete the other one from its editor
        clickRow(inFolder, "Отправить отчёт");
        MarkEditActivity second = Robolectric.buildActivity(MarkEditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        second.findViewById(R.id.activityMarkEditBtnDelete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        idle();
        assertEquals(Arrays.asList("Позвонить Анне в 10"), shownMarks(inFolder));

        // move it to the other folder: "cut" from its row menu, then paste inside "Архив"
        ListView list = inFolder.findViewById(R.id.otherUserMarksListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        idle();
        clickText(ContextMenuPopup.openPopups.keySet().iterator().next().getContentView(), "Вырезать");
        marksTab(inFolder).canCloseOnBack();   // back up to the user's folders
        idle();
        clickRow(inFolder, "Архив");
        inFolder.findViewById(R.id.otherUserMarksListViewCopyCutLayout).findViewById(R.id.oneMarkActionTextLayout).performClick();
        idle();
        assertEquals(archive, DatabaseHelper.getOneInt("SELECT MRK_FOLDER_ID FROM MARKS WHERE MRK_FLAG=4", -1));
        assertEquals(Arrays.asList("Позвонить Анне в 10"), shownMarks(inFolder));

        // a reminder a minute ahead: Alarmer posts its notification when the clock passes it
        Calendar soon = Calendar.getInstance();
        soon.setTimeInMillis(ShadowSystem.currentTimeMillis() + 60_000L);
        sendMark(inFolder, "Совещание", 0, soon);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        idle();
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Совещание", shown.extras.getString(Notification.EXTRA_TEXT));

        // MarkEditView refuses to save a new mark with nothing set
        MarkListPanel.startMarkEditActivity(inFolder, null, 5, 2, "test", null);
        MarkEditActivity empty = Robolectric.buildActivity(MarkEditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        empty.findViewById(R.id.activityMarkEditBtnSave).performClick();
        assertEquals("Надо задать текст, цвет или дату напоминания", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_ORDER>=0", 0));
        // given a text, the same new mark is stored
        ((EditText) empty.findViewById(R.id.activityMarkEditMarkText)).setText("Купить хлеб");
        empty.findViewById(R.id.activityMarkEditBtnSave).performClick();
        idle();
        assertEquals(3, DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_ORDER>=0", 0));

        // a mark given another flag in its editor while the tab filters by flag: the card's result drops the filter
        ((Spinner) inFolder.findViewById(R.id.otherUserMarksColorFilter)).setSelection(4);
        idle();
        clickRow(inFolder, "Позвонить Анне в 10");
        Intent reflag = shadowOf(app).getNextStartedActivity();
        MarkEditActivity flagEdit = Robolectric.buildActivity(MarkEditActivity.class, reflag).setup().get();
        idle();
        flagEdit.findViewById(R.id.activityMarkEditMarkFlagLayout).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        flagEdit.findViewById(R.id.activityMarkEditBtnSave).performClick();
        idle();
        shadowOf(inFolder).receiveResult(reflag, shadowOf(flagEdit).getResultCode(), shadowOf(flagEdit).getResultIntent());
        idle();
        assertTrue(shownMarks(inFolder).contains("Позвонить Анне в 10"));

        // the card's reminders tab: its reminder panel opens the reminder, whose date reads dd.MM.yyyy
        TabLayout tabs = inFolder.findViewById(R.id.activityOneElementPagerTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Напоминания".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        idle();
        inFolder.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent reminder = shadowOf(app).getNextStartedActivity();
        assertEquals(OneReminderActivity.class.getName(), reminder.getComponent().getClassName());
        OneReminderActivity one = Robolectric.buildActivity(OneReminderActivity.class, reminder).setup().get();
        idle();
        assertTrue(clickText(one.getWindow().getDecorView(), "Дата: " + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date())));
    }
}
