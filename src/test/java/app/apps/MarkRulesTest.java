package app.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.adapter.SearchItem;
import app.contacts.MarkListPanel;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.ImageBuffer;
import app.ui.AlarmTimes;
import ru.talvovan.app_288000054297.utils.AfterDeviceBootService;

/**
 * The rules the marks rest on: folder moves, the list's filters and order, a periodic reminder's next alarm, the
 * alarms rebuilt after a reboot. The marks and alarm code runs on Robolectric's clock (instrumentedPackages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.apps", "ru.talvovan.app_288000054297.utils"})
public class MarkRulesTest {
    private Application app;
    private Element user;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        user = ElementFactory.get(5, 2);
        DatabaseHelper.safeExec("DELETE FROM MARKS");   // the database outlives a test
        DatabaseHelper.safeExec("DELETE FROM PERIODIC_REMINDERS");
    }

    private static int alive() {
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_ORDER>=0", 0);
    }

    @Test
    public void foldersMoveAndGoWithTheirMarks() {
        Element.ParentedElement a = MarkManager.createElementRecord("A", user);
        Element.ParentedElement b = MarkManager.createElementRecord("B", user);
        int mark = MarkManager.createMark(user, "x", 1, 0, a, "", false, null, null, null);
        MarkManager.setMarkFolder(user, mark, b.getId());
        assertEquals(new Point(0, 0), MarkManager.computeFolderSize(a));
        assertEquals(new Point(0, 1), MarkManager.computeFolderSize(b));
        List<SearchItem> rows = new ArrayList<>();
        MarkManager.appendMarks(user, rows);
        assertEquals(2, rows.size());                  // the element shows both folders as rows

        MarkManager.moveFolder(b, a);                   // B, with its mark, into A
        assertEquals(1, MarkManager.countNestedDepth(b));
        assertEquals(new Point(1, 1), MarkManager.computeFolderSize(a));
        rows.clear();
        MarkManager.appendMarks(user, rows);
        assertEquals(1, rows.size());

        MarkManager.deleteFolder(user, a);              // deleting A takes B and the mark too
        assertEquals(0, alive());
    }

    @Test
    public void listFiltersByFlagAndReminderAndShowsNewestFirst() throws Exception {
        long now = ShadowSystem.currentTimeMillis() / 1000L;
        MarkManager.createMark(user, "red, due", 4, (int) now - 60, null, "", false, null, null, null);
        MarkManager.createMark(user, "red, ahead", 4, (int) now + 3600, null, "", false, null, null, null);
        MarkManager.createMark(user, "blue", 1, 0, null, "", false, null, null, null);
        MarkManager.createMark(ElementFactory.get(6, 2), "other user", 4, 0, null, "", false, null, null, null);

        assertEquals(list("red, ahead", "red, due"), texts(DbQueries.getAllMarksForElement(user, -1, -1, 4, 0, true)));
        assertEquals(list("red, ahead"), texts(DbQueries.getAllMarksForElement(user, -1, -1, 0, 1, true)));
        assertEquals(list("red, due"), texts(DbQueries.getAllMarksForElement(user, -1, -1, 0, 2, true)));

        // the list's order: folders first, then the marks changed last
        DatabaseHelper.safeExec("UPDATE MARKS SET MRK_DATE_MODIFY=MRK_DATE_MODIFY+10 WHERE MRK_TEXT='blue'");
        List<SearchItem> items = new ArrayList<>();
        Cursor c = DatabaseHelper.rawQuery(DbQueries.getAllMarksForElement(user, -1, -1, 0, 0, true));
        while (c.moveToNext()) {
            items.add(new SearchItem(user, c.getInt(0), c.getString(6), c.getInt(4), c.getInt(5), c.getInt(3), c.getInt(1), c.getInt(2),
                    c.getInt(7), c.getInt(7), false, false, c.getInt(8), c.getInt(9)));
        }
        c.close();
        MarkManager.appendMarks(user, items);
        MarkManager.createElementRecord("F", user);
        MarkManager.appendMarks(user, items);
        Collections.sort(items, new MarkListPanel.MarkComparator());
        assertEquals("F", items.get(0).text);
        assertEquals("blue", items.get(1).text);
    }

    @Test
    public void bootRebuildsTheAlarmOfTheNextReminder() {
        long at = ShadowSystem.currentTimeMillis() / 1000L + 600;
        MarkManager.createMark(user, "later", 0, (int) at, null, "", false, null, null, null);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        am.cancel(ru.talvovan.app_288000054297.utils.Alarmer.createPendingIntent());   // a reboot loses the alarms
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AfterDeviceBootService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AfterDeviceBootService.class, started).create().startCommand(0, 1);

        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        long trigger = shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() / 1000L;
        assertTrue(Math.abs(trigger - at) <= 1);
    }

    @Test
    public void periodicReminderFiresAndSetsTheAlarmForItsNextDay() {
        ShadowAlarmManager.setAutoSchedule(true);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ShadowSystem.currentTimeMillis() + 120_000L);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        long first = at.getTimeInMillis() / 1000L;
        HashMap<String, String> daily = new HashMap<>();   // as the reminder dialog's "every day" builds it
        daily.put("day", "1");
        daily.put("date_begin", String.valueOf(first));
        daily.put("hours_start", String.valueOf(at.get(Calendar.HOUR_OF_DAY)));
        daily.put("minutes_start", String.valueOf(at.get(Calendar.MINUTE)));
        MarkManager.createMarkInternal(user, "Планёрка", 0, AlarmTimes.buildScheduleString(0, daily), 0, null, "", false, null, null, null);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(Math.abs(shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() / 1000L - first) <= 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Планёрка", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(first + 86400, DatabaseHelper.getOneInt("SELECT PR_NEXT_LAUNCH_TIME FROM PERIODIC_REMINDERS", 0));
        assertTrue(Math.abs(shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() / 1000L - (first + 86400)) <= 1);
    }

    /** The server's copy of a mark (command 1, same ser and num) changes its fields and keeps what only the device has. */
    @Test
    public void serverCopyOfAMarkKeepsItsLocalDataAndSchedule() throws Exception {
        String schedule = AlarmTimes.buildScheduleString(0, new HashMap<>(Collections.singletonMap("day", "1")));
        int id = MarkManager.createMarkInternal(user, "x", 0, schedule, 0, null, "данные", false, null, null, null);
        int ser = DatabaseHelper.getOneInt("SELECT MRK_SER_ID FROM MARKS WHERE MRK_INCREMENT_ID=" + id, 0);
        ImageBuffer b = new ImageBuffer();
        // command; ser, num, owner, element type and id, kind, created, modified, order, flag, reminder, folder, link, favourite
        for (int f : new int[]{1, ser, id, ser, user.getType(), user.getId(), 0, 0, 0, id, 2, 0, 0, 0, 0, 0}) {
            b.writeInt(f);
        }
        b.writeInt(1);
        b.writeString("y");
        b.writeInt(0);
        b.setPosition(0);
        new MarkManager().processPacket(null, b);
        assertEquals(1, DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_TEXT='y' AND MRK_FLAG=2"
                + " AND MRK_DATA='данные' AND MRK_SCHEDULE='" + schedule + "'", 0));
    }

    private static List<String> list(String... texts) {
        List<String> l = new ArrayList<>();
        Collections.addAll(l, texts);
        Collections.sort(l);
        return l;
    }

    private static List<String> texts(String sql) {
        List<String> l = new ArrayList<>();
        Cursor c = DatabaseHelper.rawQuery(sql);
        while (c.moveToNext()) {
            l.add(c.getString(6));
        }
        c.close();
        Collections.sort(l);
        return l;
    }
}
