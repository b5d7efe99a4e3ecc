package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.apps.MarkManager;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import ru.talvovan.app_288000054297.AboutApplicationActivity;

/** AlarmTimes' schedule arithmetic on the daily repeat the reminder dialog makes, as the marks store and fire it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    private static long at(int dayOffset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The schedule the reminder dialog's "every day" choice gives, the default time set as the settings screen does. */
    private static String dailyFromTheDialog(int hour, int minute) {
        PrefsCache.putInt("App_Settings_Prefs_File", "reminder_start_hour", hour, true);
        PrefsCache.putInt("App_Settings_Prefs_File", "reminder_start_minute", minute, true);
        AboutApplicationActivity activity = Robolectric.buildActivity(AboutApplicationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutApplicationActivity.class)).setup().get();
        final String[] schedule = new String[1];
        ReminderDialog.show(activity, 0, null, true, new ReminderDialog.ReminderListener() {
            @Override
            public void onResult(int result, int seconds, String text) {
                schedule[0] = text;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format("Каждый день в %d:%02d", hour, minute), dialog.getListView().getAdapter().getItem(5));
        shadowOf(dialog.getListView()).performItemClick(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(schedule[0]);
        return schedule[0];
    }

    /** The daily repeat is a valid schedule falling each day at its time. */
    @Test
    public void dailyRepeatIsValidAndFallsOnItsTimeEachDay() {
        String schedule = dailyFromTheDialog(9, 0);
        assertTrue(schedule, AlarmTimes.isValidScheduleString(schedule));
        long first = AlarmTimes.computeNextTime(schedule, System.currentTimeMillis());
        long second = AlarmTimes.computeNextLaunchSeconds(AlarmTimes.parseSchedule(schedule), first);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(second * 1000L);
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(first * 1000L, c.getTimeInMillis());
    }

    /** A daily repeat with an end date falls on its time before that end. */
    @Test
    public void dailyRepeatWithAnEndDateFallsOnItsTime() {
        String schedule = String.format("type=daily|d=1|hs=9|ms=0|db=%d|de=%d|", at(0, 0, 0) / 1000L, at(7, 0, 0) / 1000L);
        assertEquals(at(0, 9, 0) / 1000L, AlarmTimes.computeNextTime(schedule, at(0, 8, 0)));
    }

    /**
     * A mark's daily reminder set after today's time is stored for tomorrow (one already past would fire at once);
     * when due it notifies and moves a day on.
     */
    @Test
    public void storedDailyReminderFiresAtItsTimeAndMovesToTheNextDay() {
        Calendar minuteAgo = Calendar.getInstance();
        minuteAgo.add(Calendar.MINUTE, -1);
        int hour = minuteAgo.get(Calendar.HOUR_OF_DAY);
        int minute = minuteAgo.get(Calendar.MINUTE);
        String schedule = dailyFromTheDialog(hour, minute);
        DatabaseHelper.safeExec("INSERT INTO MARKS (MRK_SER_ID, MRK_NUM_ID, MRK_TEXT) VALUES (7, 1, 'Позвонить Борису')");
        MarkManager.saveMarkLinkForElement(ElementFactory.get(5, 2), 7, 1, schedule);
        long due = at(0, hour, minute) > System.currentTimeMillis() ? at(0, hour, minute) : at(1, hour, minute);
        String next = "SELECT PR_NEXT_LAUNCH_TIME FROM PERIODIC_REMINDERS WHERE PR_OBJECT_ID='mark=7:1'";
        assertEquals(due / 1000L, DatabaseHelper.getOneInt(next, -1));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        AlarmTimes.processDueReminders(due + 60_000L);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(due / 1000L + 24 * 3600, DatabaseHelper.getOneInt(next, -1));
    }
}
