package app.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import ru.talvovan.app_288000054297.BaseActivity;

/**
 * Choosing a reminder: quick choices (in an hour, this evening, tomorrow and in a week at the default time),
 * a date and time of one's own, optionally a daily repeat, and removal. The listener gets
 * onResult(0, unix seconds, null) for a one-time reminder, onResult(0, 0, schedule) for a repeat (see
 * AlarmTimes.buildScheduleString) and onResult(1, 0, null) for "no reminder". The default time of day is the
 * user's setting (reminder_start_hour / _minute, 9:00 by default).
 */
public class ReminderDialog {

    /** Receives the choice. */
    public interface ReminderListener {
        void onResult(int result, int seconds, String schedule);
    }

    public static final int RESULT_SET = 0;
    public static final int RESULT_REMOVE = 1;

    private static final String PREFS = "App_Settings_Prefs_File";

    /** Quick moves of a reminder: x = Calendar field, y = amount (negative: then at the default time). */
    public static final Point[] PROLONG_STEPS = {
            new Point(Calendar.MINUTE, 15),
            new Point(Calendar.HOUR_OF_DAY, 1),
            new Point(Calendar.HOUR_OF_DAY, 3),
            new Point(Calendar.DAY_OF_YEAR, -1),
            new Point(Calendar.DAY_OF_YEAR, -7),
    };

    public static final String[] PROLONG_TITLES = {
            "Через 15 минут",
            "Через час",
            "Через 3 часа",
            "Завтра",
            "Через неделю",
    };

    // ---- default time of day

    public static int getDefaultHour() {
        int h = PrefsCache.getInt(PREFS, "reminder_start_hour", 9, true);
        return h >= 0 && h < 24 ? h : 9;
    }

    public static int getDefaultMinute() {
        int m = PrefsCache.getInt(PREFS, "reminder_start_minute", 0, true);
        return m >= 0 && m < 60 ? m : 0;
    }

    public static int defaultStartHour() {
        return getDefaultHour();
    }

    public static int defaultStartMinute() {
        return getDefaultMinute();
    }

    /** Index of the half-hour slot (0 = 0:00, 1 = 0:30, ... 47 = 23:30) holding hour:minute; -1 if invalid. */
    public static int timeToSlotIndex(int hour, int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1;
        return hour * 2 + (minute >= 30 ? 1 : 0);
    }

    /** hour (x) and minute (y) of a half-hour slot; null for an index out of 0..47. */
    public static Point halfHourIndexToTime(int index) {
        if (index < 0 || index > 47) return null;
        return new Point(index / 2, (index % 2) * 30);
    }

    /** Whether exact alarms may be set (always before Android 12). */
    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = context != null ? (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) : null;
        return am == null || am.canScheduleExactAlarms();
    }

    // ---- dialogs

    /** The full choice, with a daily repeat when allowRepeat. */
    public static void show(BaseActivity activity, int currentSeconds, String currentSchedule, boolean allowRepeat,
                            ReminderListener listener) {
        open(activity, currentSeconds, currentSchedule, allowRepeat, listener);
    }

    /** The choice of a time (and of a daily repeat when allowRepeat). */
    public static void showSimpleReminderDialog(BaseActivity activity, int currentSeconds, String currentSchedule,
                                                boolean allowRepeat, ReminderListener listener) {
        open(activity, currentSeconds, currentSchedule, allowRepeat, listener);
    }

    private static long atDefaultTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, getDefaultHour());
        c.set(Calendar.MINUTE, getDefaultMinute());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /** Seconds of the quick choice i (0: in an hour, 1: this evening 19:00 or tomorrow, 2: tomorrow, 3: in a week). */
    static long quickChoice(int i, long nowMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMillis);
        switch (i) {
            case 0:
                c.add(Calendar.HOUR_OF_DAY, 1);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                return c.getTimeInMillis() / 1000L;
            case 1:
                if (c.get(Calendar.HOUR_OF_DAY) >= 19) c.add(Calendar.DAY_OF_YEAR, 1);
                c.set(Calendar.HOUR_OF_DAY, 19);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                return c.getTimeInMillis() / 1000L;
            case 2:
                c.add(Calendar.DAY_OF_YEAR, 1);
                return atDefaultTime(c);
            default:
                c.add(Calendar.DAY_OF_YEAR, 7);
                return atDefaultTime(c);
        }
    }

    private static void open(final BaseActivity activity, int currentSeconds, String currentSchedule,
                             final boolean allowRepeat, final ReminderListener listener) {
        if (!BaseActivity.isAlive(activity) || listener == null) return;
        final String time = String.format("%d:%02d", getDefaultHour(), getDefaultMinute());
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<Integer> actions = new ArrayList<Integer>();
        titles.add("Через час");
        actions.add(0);
        titles.add("Сегодня вечером");
        actions.add(1);
        titles.add("Завтра в " + time);
        actions.add(2);
        titles.add("Через неделю в " + time);
        actions.add(3);
        titles.add("Выбрать дату и время…");
        actions.add(4);
        if (allowRepeat) {
            titles.add("Каждый день в " + time);
            actions.add(5);
        }
        if (currentSeconds > 0 || (currentSchedule != null && currentSchedule.length() > 0)) {
            titles.add("Убрать напоминание");
            actions.add(6);
        }
        new AlertDialog.Builder(activity)
                .setTitle("Напоминание")
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int action = actions.get(which);
                        switch (action) {
                            case 4:
                                pickDateTime(activity, listener);
                                break;
                            case 5: {
                                HashMap<String, String> values = new HashMap<String, String>();
                                values.put("day", "1");
                                // from today if its time is still ahead, else from tomorrow
                                long first = atDefaultTime(Calendar.getInstance());
                                values.put("date_begin", String.valueOf(first * 1000L > System.currentTimeMillis() ? first : first + 86400L));
                                values.put("hours_start", String.valueOf(getDefaultHour()));
                                values.put("minutes_start", String.valueOf(getDefaultMinute()));
                                listener.onResult(RESULT_SET, 0, AlarmTimes.buildScheduleString(0, values));
                                break;
                            }
                            case 6:
                                listener.onResult(RESULT_REMOVE, 0, null);
                                break;
                            default:
                                listener.onResult(RESULT_SET, (int) quickChoice(action, System.currentTimeMillis()), null);
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private static void pickDateTime(final BaseActivity activity, final ReminderListener listener) {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 1);
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                c.set(year, month, day);
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        listener.onResult(RESULT_SET, (int) (c.getTimeInMillis() / 1000L), null);
                    }
                }, getDefaultHour(), getDefaultMinute(), true).show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
