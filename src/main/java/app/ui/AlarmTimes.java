/*
 * Computes when periodic reminders fire from pipe-separated schedule text, keeps their launch
 * times in a reminders table, and shows, counts and cancels the status-bar notifications they
 * raise. parseSchedule turns the text into a map with long key names, and buildScheduleString
 * writes such a map back as text. computeNextTime finds the first occurrence from a begin date,
 * while computeNextLaunchSeconds and nextOccurrenceMillis step from one launch to the next.
 * processDueReminders reads every reminder row, moves due ones past the given moment, and posts a
 * notification for each through showNotification. It then writes the new launch times back and
 * refills the shared per-element counts in pendingCounts, which findNotificationCount later reads.
 * Notifications are keyed by a tag from buildTag with id 0, and the counting and cancelling
 * methods find them by parsing that tag back; schedule and table times are Unix seconds, and clock
 * and Calendar values are milliseconds.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import app.model.Element;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;

public class AlarmTimes {
    // February is given 29 days so that a leap-day date is always accepted
    public static int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Per element id, the number of reminder rows still scheduled, as left by the last
     * processDueReminders run. That method refills this map in place under its own lock, and
     * findNotificationCount reads it.
     */
    public static HashMap<SessionManager.IntPair, Integer> pendingCounts = new HashMap<>();

    /**
     * Returns, in Unix seconds, the first occurrence at or after the later of time (milliseconds)
     * and the schedule's begin date. It returns 0 when the schedule is blank or unparseable, has
     * no begin date, is past its end, or names no reachable day. Unlike nextOccurrenceMillis, it
     * can return an occurrence on the starting day itself when the start time has not yet passed.
     */
    public static long computeNextTime(String schedule, long time) {
        // A time of 0 counts as no reference moment and yields 0, not a date in 1970.
        if (TextUtils2.isBlank(schedule) || time == 0L) {
            return 0L;
        }
        HashMap<String, String> values = parseSchedule(schedule);
        if (values == null || values.size() == 0) {
            return 0L;
        }
        // date_begin is required, because without it there is no anchor for the search.
        long dateBegin = TextUtils2.parseLongOrDefault(values.get("date_begin"), 0L);
        if (dateBegin == 0L) {
            return 0L;
        }
        // A missing or unparseable start hour or minute falls back to the dialog defaults.
        // computeNextLaunchSeconds uses the same defaults, so both paths agree on the time of day.
        int startHour = TextUtils2.parseIntOrDefault(values.get("hours_start"), ReminderDialog.defaultStartHour());
        int startMinute = TextUtils2.parseIntOrDefault(values.get("minutes_start"), ReminderDialog.defaultStartMinute());
        long dateEnd = TextUtils2.parseLongOrDefault(values.get("date_end"), 0L);
        // The begin and end dates are moved to the start time on their own local days. For
        // example, with hs=9 and ms=30, an end date at midnight becomes 09:30 of that day, so an
        // occurrence on the end day itself still qualifies.
        long begin = toTimeAtHourMinute(dateBegin, startHour, startMinute);
        if (dateEnd > 0L) {
            dateEnd = toTimeAtHourMinute(dateEnd, startHour, startMinute);
        }
        // time is in milliseconds while dateEnd is in seconds, hence the scaling. A reference
        // moment at or past the end leaves no further occurrence.
        if (dateEnd > 0L && time >= dateEnd * 1000L) {
            return 0L;
        }
        // An end that is not after the begin leaves an empty window, so nothing can fire.
        if (dateEnd > 0L && dateEnd <= begin) {
            return 0L;
        }
        Calendar calendar = Calendar.getInstance();
        // The search starts from whichever is later, the caller's moment or the begin date at its
        // start time, so nothing before the schedule begins is produced.
        calendar.setTimeInMillis(Math.max(time, begin * 1000L));
        // Seconds and milliseconds are cleared, so a candidate built at the exact start minute
        // compares equal to a reference moment in that same minute, not earlier than it.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // hour and minute hold the starting time of day. The daily and monthly branches compare
        // them with the start time to decide whether today's occurrence has passed.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int type = TextUtils2.parseIntOrDefault(values.get("type"), -1);
        long next = 0L;
        // Each branch either sets the calendar to the occurrence and reaches the conversion at the
        // end of this block, or breaks out of it, leaving next at 0.
        compute:
        if (isPeriodType(type)) {
            if (type == 0) {
                String day = values.get("day");
                if (day == null) {
                    break compute;
                }
                // With day=workday only Monday to Friday qualify, and addDays is how many days to
                // move from the starting date. For example, Friday after the start time gives 3
                // (Monday) and Saturday gives 2 (Monday).
                int addDays = 1;
                if (day.equals("workday")) {
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    switch (dayOfWeek) {
                        // Sunday keeps the initial addDays of 1, which moves to Monday whatever
                        // the time of day.
                        case Calendar.SUNDAY:
                            break;
                        case Calendar.MONDAY:
                        case Calendar.TUESDAY:
                        case Calendar.WEDNESDAY:
                        case Calendar.THURSDAY:
                        case Calendar.FRIDAY:
                            // On a weekday, before or exactly at the start time, the occurrence is
                            // today. The comparison is in minutes since midnight: for a 09:00
                            // start, 08:59 is 539 against 540.
                            if (hour * 60 + minute <= startHour * 60 + startMinute) {
                                addDays = 0;
                                break;
                            }
                            // Past the start time on Friday the next weekday is three days ahead;
                            // for Monday to Thursday the initial 1 stands.
                            if (dayOfWeek == Calendar.FRIDAY) {
                                addDays = 3;
                            }
                            break;
                        case Calendar.SATURDAY:
                            addDays = 2;
                            break;
                        // Calendar only yields 1 to 7, so this fallback and the check below act as
                        // a guard.
                        default:
                            addDays = -1;
                            break;
                    }
                } else {
                    // For any other day value, the occurrence is today at the start time, whether
                    // or not that time has already passed.
                    addDays = 0;
                }
                if (addDays < 0) {
                    return 0L;
                }
                calendar.set(Calendar.HOUR_OF_DAY, startHour);
                calendar.set(Calendar.MINUTE, startMinute);
                // Whole days, converted to seconds, are added after the calendar is set to the
                // start time. For example, addDays 3 adds 259200 seconds to Friday's start time to
                // reach Monday's.
                next = addDays * 24 * 60 * 60 + calendar.getTimeInMillis() / 1000L;
                break compute;
            }
            if (type == 1) {
                // days is a ';'-separated list of day codes, such as m;w;f; or all;.
                String days = values.get("days");
                if (days == null) {
                    break compute;
                }
                // At least one recognised code (all, m, tu, w, th, f, sa, su) must appear.
                // Otherwise no day could ever match, and 0 is returned.
                String[] parts = days.split(";");
                boolean hasDays = true;
                if (parts != null && parts.length > 0) {
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(parts));
                    if (!list.contains("all") && !list.contains("m") && !list.contains("tu")
                            && !list.contains("w") && !list.contains("th") && !list.contains("f")
                            && !list.contains("sa") && !list.contains("su")) {
                        hasDays = false;
                    }
                } else {
                    hasDays = false;
                }
                if (!hasDays) {
                    return 0L;
                }
                // Step one day at a time to the first listed weekday. Once the date leaves the
                // starting day, hour and minute become 0, so the start time on that later day
                // counts as still ahead.
                while (!isDayIncluded(calendar.get(Calendar.DAY_OF_WEEK), days)) {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);
                    hour = 0;
                    minute = 0;
                }
                calendar.set(Calendar.HOUR_OF_DAY, startHour);
                calendar.set(Calendar.MINUTE, startMinute);
                // If the starting day is listed but its start time has passed, move on to the next
                // listed day. For example, days m;th; at Monday 10:00 with a 09:00 start skips
                // Tuesday and Wednesday and gives Thursday 09:00.
                if (hour * 60 + minute > startHour * 60 + startMinute) {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);
                    while (!isDayIncluded(calendar.get(Calendar.DAY_OF_WEEK), days)) {
                        calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);
                    }
                }
            } else if (type == 2) {
                // month_index must be a positive number of months. Here it is only checked; the
                // step itself is applied by nextOccurrenceMillis when moving to later launches.
                if (TextUtils2.parseIntOrDefault(values.get("month_index"), -1) <= 0) {
                    break compute;
                }
                // A month_day_index from 1 to 31 picks a fixed day of the month. Otherwise the
                // weekday_index and weekday pair picks an nth or last kind of day.
                int monthDay = TextUtils2.parseIntOrDefault(values.get("month_day_index"), -1);
                int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (monthDay > 0 && monthDay <= 31) {
                    // A day beyond this month's length is clamped, e.g. day 31 in April uses the
                    // 30th.
                    if (monthDay <= lastDay) {
                        lastDay = monthDay;
                    }
                    int today = calendar.get(Calendar.DAY_OF_MONTH);
                    // If the chosen day is already behind, or is today with the start time passed,
                    // the occurrence moves to the next month, clamped to that month's length. For
                    // example, day 31 after 30 April's start time gives 31 May.
                    if (today > lastDay
                            || today == lastDay && hour * 60 + minute > startHour * 60 + startMinute) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MONTH, 1);
                        int nextLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        calendar.set(Calendar.DAY_OF_MONTH, monthDay > nextLastDay ? nextLastDay : monthDay);
                    } else {
                        calendar.set(Calendar.DAY_OF_MONTH, lastDay);
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, startHour);
                    calendar.set(Calendar.MINUTE, startMinute);
                } else {
                    // weekday_index 0 to 3 picks the first to fourth matching day of the month,
                    // and 4 picks the last one.
                    int weekIndex = TextUtils2.parseIntOrDefault(values.get("weekday_index"), -1);
                    if (weekIndex < 0 || weekIndex > 4) {
                        break compute;
                    }
                    // weekdayIndex maps the code to 0 (any day), 1 (Monday to Friday), 2 (Saturday
                    // or Sunday) or 3 to 9 (a single day of the week).
                    int weekday = weekdayIndex(values.get("weekday"));
                    if (weekday < 0) {
                        break compute;
                    }
                    switch (weekday) {
                        case 0: {
                            // For any day, the nth day is just the date weekIndex + 1, e.g. index
                            // 2 is the 3rd. For the last day, lastDay already holds this month's
                            // length.
                            if (weekIndex != 4) {
                                lastDay = weekIndex + 1;
                            }
                            int today = calendar.get(Calendar.DAY_OF_MONTH);
                            if (today > lastDay
                                    || today == lastDay && hour * 60 + minute > startHour * 60 + startMinute) {
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.add(Calendar.MONTH, 1);
                                // After rolling over, the last day must be read again for the new
                                // month, e.g. 31 in January becomes 28 or 29 in February.
                                if (weekIndex == 4) {
                                    lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                }
                            }
                            calendar.set(Calendar.DAY_OF_MONTH, lastDay);
                            calendar.set(Calendar.HOUR_OF_DAY, startHour);
                            calendar.set(Calendar.MINUTE, startMinute);
                            break;
                        }
                        case 1:
                        case 2: {
                            // workdays selects Monday to Friday; otherwise Saturday and Sunday are
                            // matched.
                            boolean last = weekIndex == 4;
                            boolean workdays = weekday == 1;
                            // before keeps the reference moment so the candidate found in this
                            // month can be compared with it after the search.
                            long before = calendar.getTimeInMillis();
                            calendar.set(Calendar.HOUR_OF_DAY, startHour);
                            calendar.set(Calendar.MINUTE, startMinute);
                            // For an nth match the search starts on the 1st and walks forward; for
                            // the last match it starts on the month's final day and walks
                            // backward.
                            calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                            boolean match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                            if (!last) {
                                int remaining = weekIndex + 1;
                                // remaining counts the matches still needed, and the short-circuit
                                // means it drops only on matching days. For example, index 1
                                // (second) with weekends in a month starting on Saturday counts
                                // Saturday the 1st, then stops on Sunday the 2nd.
                                while (!match || --remaining != 0) {
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                    match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                }
                            } else {
                                // Walk back from the month's final day until a day of the wanted
                                // kind is met.
                                while (!match) {
                                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                    match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                }
                            }
                            // A candidate earlier than the reference moment has passed, so the
                            // same search runs again in the next month. A candidate equal to the
                            // reference moment is kept.
                            if (calendar.getTimeInMillis() < before) {
                                calendar.set(Calendar.HOUR_OF_DAY, startHour);
                                calendar.set(Calendar.MINUTE, startMinute);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                if (last) {
                                    while (!match) {
                                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                                        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                    }
                                } else {
                                    int remaining = weekIndex + 1;
                                    // Stopping on remaining > 0 here and on != 0 above gives the
                                    // same day, because remaining starts at 1 or more and drops by
                                    // one per match.
                                    while (!match || --remaining > 0) {
                                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                                        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                    }
                                }
                            }
                            break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9: {
                            // last marks weekIndex 4, the final such weekday of the month.
                            boolean last = weekIndex == 4;
                            // weekday codes 3..8 are Monday..Saturday, 9 is Sunday
                            int target = weekday == 9 ? Calendar.SUNDAY : weekday - 3 + Calendar.MONDAY;
                            // before keeps the reference moment for the check that the candidate
                            // has not passed.
                            long before = calendar.getTimeInMillis();
                            calendar.set(Calendar.HOUR_OF_DAY, startHour);
                            calendar.set(Calendar.MINUTE, startMinute);
                            calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                            if (!last) {
                                int remaining = weekIndex + 1;
                                // Walk forward to the (weekIndex + 1)th target weekday. For
                                // example, index 0 with a Monday target in a month starting on
                                // Wednesday passes Thursday to Sunday and stops on the 6th.
                                while (dayOfWeek != target || --remaining > 0) {
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                }
                            } else {
                                // For the last one, walk back from the month's final day to the
                                // target weekday; at most six steps are needed.
                                while (dayOfWeek != target) {
                                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                }
                            }
                            // A passed candidate repeats the search from the 1st or the final day
                            // of the next month.
                            if (calendar.getTimeInMillis() < before) {
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.HOUR_OF_DAY, startHour);
                                calendar.set(Calendar.MINUTE, startMinute);
                                calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                if (last) {
                                    while (dayOfWeek != target) {
                                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                                        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                    }
                                } else {
                                    int remaining = weekIndex + 1;
                                    while (dayOfWeek != target || --remaining > 0) {
                                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                                        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break compute;
                    }
                }
            } else if (type == 3) {
                // Yearly by date: month_day 1 to 31 in month_index 0 (January) to 11 (December),
                // matching Calendar's zero-based months.
                int monthDay = TextUtils2.parseIntOrDefault(values.get("month_day"), -1);
                if (monthDay >= 1 && monthDay <= 31) {
                    int month = TextUtils2.parseIntOrDefault(values.get("month_index"), -1);
                    if (month < 0 || month > 11) {
                        break compute;
                    }
                    // Clamp against the fixed table, where February allows 29; the real length of
                    // the chosen year is applied below.
                    int maxDay = daysInMonth[month];
                    if (monthDay > maxDay) {
                        monthDay = maxDay;
                    }
                    long before = calendar.getTimeInMillis();
                    // The day is set to 1 before the month changes, so a current day such as the
                    // 31st cannot spill a short month into the next. Only then is the wanted day
                    // applied, clamped to the month's actual length.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.HOUR_OF_DAY, startHour);
                    calendar.set(Calendar.MINUTE, startMinute);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    // If this year's date has passed, use next year and clamp again. For example,
                    // 29 February becomes the 28th in a year that is not a leap year.
                    if (calendar.getTimeInMillis() < before) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.YEAR, 1);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    }
                } else {
                    // Yearly by weekday: the same nth-or-last search as the monthly branch,
                    // rolling to the following month when the candidate has passed.
                    int weekIndex = TextUtils2.parseIntOrDefault(values.get("weekday_index"), -1);
                    if (weekIndex < 0 || weekIndex > 4) {
                        break compute;
                    }
                    int weekday = weekdayIndex(values.get("weekday"));
                    if (weekday < 0) {
                        break compute;
                    }
                    boolean last = weekIndex == 4;
                    switch (weekday) {
                        case 0: {
                            long before = calendar.getTimeInMillis();
                            calendar.set(Calendar.HOUR_OF_DAY, startHour);
                            calendar.set(Calendar.MINUTE, startMinute);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            // For any day, the nth day is the date weekIndex + 1 and the last day
                            // is the month's length; seconds are cleared again so the comparison
                            // below is on whole minutes.
                            calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : weekIndex + 1);
                            if (calendar.getTimeInMillis() < before) {
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : weekIndex + 1);
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            boolean workdays = weekday == 1;
                            long before = calendar.getTimeInMillis();
                            calendar.set(Calendar.HOUR_OF_DAY, startHour);
                            calendar.set(Calendar.MINUTE, startMinute);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            // For the nth workday or weekend day the search starts on the 1st; for
                            // the last one it starts on the month's final day.
                            calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                            boolean match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                            if (!last) {
                                int remaining = weekIndex + 1;
                                while (!match || --remaining > 0) {
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                    match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                }
                            } else {
                                while (!match) {
                                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                                    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                    match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                }
                            }
                            // A passed candidate repeats the search in the following month.
                            if (calendar.getTimeInMillis() < before) {
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                if (last) {
                                    while (!match) {
                                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                                        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                    }
                                } else {
                                    int remaining = weekIndex + 1;
                                    while (!match || --remaining > 0) {
                                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                                        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                    }
                                }
                            }
                            break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9: {
                            int target = weekday == 9 ? Calendar.SUNDAY : weekday - 3 + Calendar.MONDAY;
                            long before = calendar.getTimeInMillis();
                            calendar.set(Calendar.HOUR_OF_DAY, startHour);
                            calendar.set(Calendar.MINUTE, startMinute);
                            calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                            // found tracks whether the current day is the target weekday. Forward
                            // searches decrement remaining only on found days.
                            boolean found = calendar.get(Calendar.DAY_OF_WEEK) == target;
                            if (!last) {
                                int remaining = weekIndex + 1;
                                while (!found || --remaining > 0) {
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    found = calendar.get(Calendar.DAY_OF_WEEK) == target;
                                }
                            } else {
                                while (!found) {
                                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                                    found = calendar.get(Calendar.DAY_OF_WEEK) == target;
                                }
                            }
                            // A candidate before the reference moment moves the search to the next
                            // month's first or final day.
                            if (calendar.getTimeInMillis() < before) {
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                found = calendar.get(Calendar.DAY_OF_WEEK) == target;
                                if (last) {
                                    while (!found) {
                                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                                        found = calendar.get(Calendar.DAY_OF_WEEK) == target;
                                    }
                                } else {
                                    int remaining = weekIndex + 1;
                                    while (!found || --remaining > 0) {
                                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                                        found = calendar.get(Calendar.DAY_OF_WEEK) == target;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break compute;
                    }
                }
            } else {
                break compute;
            }
            // Reached only when a branch has set the calendar to the occurrence; the result is
            // converted to seconds.
            next = calendar.getTimeInMillis() / 1000L;
        }
        // An occurrence after the end date's start time is dropped, while one exactly at it is
        // kept.
        return next > 0L && dateEnd > 0L && next > dateEnd ? 0L : next;
    }

    /**
     * Turns a period type (0 daily, 1 weekly, 2 monthly, 3 yearly) and a map keyed as
     * parseSchedule produces into pipe-separated key=value text; any other type gives null. For
     * example, type 1 with week_index 1 and days m;w; gives
     * type=weekly|wi=1|days=m;w;|hs=6|ms=0|db=<today's midnight in seconds>| when no times or
     * dates are set.
     */
    public static String buildScheduleString(int type, HashMap<String, String> values) {
        StringBuilder sb = new StringBuilder();
        String typeName = "daily";
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    typeName = "monthly";
                    String monthDayIndex = values.get("month_day_index");
                    if (monthDayIndex != null) {
                        sb.append(String.format("md=%s|", monthDayIndex));
                    }
                    String monthIndex = values.get("month_index");
                    if (monthIndex != null) {
                        sb.append(String.format("m=%s|", monthIndex));
                    }
                    String weekdayIndex = values.get("weekday_index");
                    if (weekdayIndex != null) {
                        sb.append(String.format("di=%s|", weekdayIndex));
                    }
                    String weekday = values.get("weekday");
                    if (weekday != null) {
                        sb.append(String.format("wd=%s|", weekday));
                    }
                } else if (type != 3) {
                    // Any type other than 0 to 3 has no text form, so null is returned.
                    return null;
                } else {
                    typeName = "yearly";
                    String monthDay = values.get("month_day");
                    if (monthDay != null) {
                        sb.append(String.format("d=%s|", monthDay));
                    }
                    String monthIndex = values.get("month_index");
                    if (monthIndex != null) {
                        sb.append(String.format("m=%s|", monthIndex));
                    }
                    String weekdayIndex = values.get("weekday_index");
                    if (weekdayIndex != null) {
                        sb.append(String.format("di=%s|", weekdayIndex));
                    }
                    String weekday = values.get("weekday");
                    if (weekday != null) {
                        sb.append(String.format("wd=%s|", weekday));
                    }
                }
            } else {
                typeName = "weekly";
                String weekIndex = values.get("week_index");
                if (weekIndex != null) {
                    sb.append(String.format("wi=%s|", weekIndex));
                }
                String days = values.get("days");
                if (days != null) {
                    sb.append(String.format("days=%s|", days));
                }
            }
        } else {
            String day = values.get("day");
            if (day != null) {
                sb.append(String.format("d=%s|", day));
            }
        }
        // A missing start time defaults to 06:00, written as hs=6 and ms=0.
        String hoursStart = values.get("hours_start");
        if (hoursStart == null) {
            hoursStart = String.valueOf(6);
        }
        String minutesStart = values.get("minutes_start");
        if (minutesStart == null) {
            minutesStart = String.valueOf(0);
        }
        sb.append(String.format("hs=%s|ms=%s|", hoursStart, minutesStart));
        // A missing begin date defaults to the start of the current local day, in seconds.
        String dateBegin = values.get("date_begin");
        if (dateBegin == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dateBegin = String.valueOf(calendar.getTimeInMillis() / 1000L);
        }
        String format = String.format("db=%s|", dateBegin);
        String dateEnd = values.get("date_end");
        // The end date is written only when present; otherwise nothing is added for it.
        if (dateEnd == null) {
            dateEnd = "";
        } else {
            dateEnd = String.format("de=%s|", dateEnd);
        }
        sb.append(String.format("%s%s", format, dateEnd));
        // The type entry is inserted at the front after everything else is built. parseSchedule
        // ignores type-specific entries such as d= or m= that come before the type.
        sb.insert(0, String.format("type=%s|", typeName));
        return sb.toString();
    }

    /**
     * Day-of-week test for Monday to Friday, shared by the workday searches.
     */
    public static boolean isWeekday(int dayOfWeek) {
        return dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.TUESDAY || dayOfWeek == Calendar.WEDNESDAY || dayOfWeek == Calendar.THURSDAY || dayOfWeek == Calendar.FRIDAY;
    }

    /**
     * Day-of-week test for Saturday and Sunday, shared by the weekend searches.
     */
    public static boolean isWeekend(int dayOfWeek) {
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    /**
     * Fires every reminder whose next launch (seconds) is at or before now (milliseconds, where 0
     * means the current clock). Each such reminder gets a notification, and its row gets its next
     * launch and a last launch of now. Returns the earliest launch, in milliseconds, among rows
     * not yet due, or 0 if there were none; launch times newly computed for due rows are not
     * included.
     */
    public static long processDueReminders(long now) {
        if (now == 0L) {
            now = System.currentTimeMillis();
        }
        // counts gathers how many reminder rows exist per parsed element id; it ends up in
        // pendingCounts.
        HashMap<SessionManager.IntPair, Integer> counts = new HashMap<>();
        String sql = DbQueries.MarkEntrySql.selectRemindersSql();
        // A set, so rows equal under Reminder.equals fire only once; the next launch time is not
        // part of that equality.
        HashSet<Reminder> dueReminders = new HashSet<>();
        Cursor cursor = null;
        long earliest;
        try {
            cursor = DatabaseHelper.rawQuery(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                earliest = 0L;
                do {
                    // As read here, columns 0 to 4 and 6 hold object id, object type, element,
                    // caption, next launch in seconds and schedule text; column 5 is not read.
                    String objectId = cursor.getString(0);
                    String objectType = cursor.getString(1);
                    String element = cursor.getString(2);
                    String caption = cursor.getString(3);
                    long nextLaunch = cursor.getLong(4);
                    String periodicValue = cursor.getString(6);
                    // Every row counts toward its element, due or not. The count is reduced later
                    // only for reminders whose schedule has ended.
                    SessionManager.IntPair id = Element.parseElementId(element);
                    Integer count = counts.get(id);
                    if (count == null) {
                        count = 0;
                    }
                    counts.put(id, count + 1);
                    long nextLaunchMillis = nextLaunch * 1000L;
                    if (nextLaunchMillis <= now) {
                        HashMap<String, String> values = parseSchedule(periodicValue);
                        // Advance through occurrences until one lies after now, so a reminder
                        // missed for several periods fires once and lands on its next future time.
                        // For example, a d=1 reminder at 09:00 last due three days ago, checked
                        // after today's 09:00, moves to tomorrow 09:00. A 0 ends the loop and
                        // marks the schedule as finished.
                        while (nextLaunch * 1000L <= now) {
                            nextLaunch = computeNextLaunchSeconds(values, nextLaunch);
                            if (nextLaunch == 0L) {
                                break;
                            }
                        }
                        dueReminders.add(new Reminder(objectId, objectType, element, caption, periodicValue, nextLaunch));
                    } else if (earliest == 0L) {
                        earliest = nextLaunchMillis;
                    } else {
                        earliest = Math.min(earliest, nextLaunchMillis);
                    }
                } while (cursor.moveToNext());
            } else {
                earliest = 0L;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The notification service is fetched lazily, only once there is something to show.
        NotificationManager notificationManager = null;
        int shown = 0;
        // HashSet iteration order is unspecified, so which due reminder is treated as first, and
        // may sound, does not follow row order.
        for (Reminder reminder : dueReminders) {
            if (reminder != null) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (notificationManager != null) {
                    showNotification(notificationManager, reminder.objectId, reminder.objectType, reminder.element, reminder.caption, shown == 0);
                    long nextLaunch = reminder.nextLaunchTime;
                    SessionManager.IntPair id = Element.parseElementId(reminder.element);
                    Integer count = counts.get(id);
                    if (count == null) {
                        count = 0;
                    }
                    // A next launch of 0 means the schedule has no further occurrence, so the
                    // element's pending count drops by one and is removed at zero. For example, an
                    // element with 2 rows whose one due reminder just ended is left with 1.
                    if (nextLaunch == 0L) {
                        int remaining = count - 1;
                        if (remaining < 0) {
                            remaining = 0;
                        }
                        if (remaining == 0) {
                            counts.remove(id);
                        } else {
                            counts.put(id, remaining);
                        }
                    }
                    // Both times go back to the row: the new next launch (0 when finished) and
                    // now, in seconds, as the last launch.
                    DatabaseHelper.exec(DbQueries.MarkEntrySql.updateLaunchTimesSql(reminder.objectId, reminder.objectType, nextLaunch, now / 1000L));
                    shown++;
                }
            }
        }
        // The badge is recalculated only when at least one notification was posted.
        if (shown > 0) {
            NotificationDispatcher.updateBadgeCount("periodic_recalculate");
        }
        // The shared map is refilled in place under its own lock, not replaced, so code holding
        // the same instance sees the new counts.
        HashMap<SessionManager.IntPair, Integer> pending = pendingCounts;
        if (pending != null) {
            synchronized (pending) {
                pendingCounts.clear();
                pendingCounts.putAll(counts);
            }
        }
        return earliest;
    }

    /**
     * Snapshot of one due reminder row, carrying the next launch already computed for it.
     */
    public static class Reminder {
        public String objectId;
        public String objectType;
        public String element;
        public String caption;
        public String periodicValue;
        public long nextLaunchTime;

        public Reminder(String objectId, String objectType, String element, String caption, String periodicValue, long nextLaunchTime) {
            this.objectId = objectId;
            this.objectType = objectType;
            this.element = element;
            this.caption = caption;
            this.periodicValue = periodicValue;
            this.nextLaunchTime = nextLaunchTime;
        }

        /**
         * Two reminders are equal when their object id, object type, element, caption and schedule
         * text match; nextLaunchTime is ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Reminder reminder = (Reminder) obj;
            return TextUtils2.stringsEqual(this.objectId, reminder.objectId) && TextUtils2.stringsEqual(this.objectType, reminder.objectType) && TextUtils2.stringsEqual(this.element, reminder.element) && TextUtils2.stringsEqual(this.caption, reminder.caption) && TextUtils2.stringsEqual(this.periodicValue, reminder.periodicValue);
        }

        /**
         * Hash over the same five fields as equals, using 31 as the multiplier and starting from
         * 217 (7 × 31); a null field contributes 0.
         */
        @Override
        public int hashCode() {
            String objectId = this.objectId;
            int hash = (217 + (objectId == null ? 0 : objectId.hashCode())) * 31;
            String objectType = this.objectType;
            hash = (hash + (objectType == null ? 0 : objectType.hashCode())) * 31;
            String element = this.element;
            hash = (hash + (element == null ? 0 : element.hashCode())) * 31;
            String caption = this.caption;
            hash = (hash + (caption == null ? 0 : caption.hashCode())) * 31;
            String periodicValue = this.periodicValue;
            return hash + (periodicValue != null ? periodicValue.hashCode() : 0);
        }
    }

    /**
     * Steps a schedule map from one launch (seconds) to the next, returning seconds or 0. The
     * start time comes from the map with the dialog defaults, and nextOccurrenceMillis does the
     * step. A result past date_end, taken at the start time on its day, becomes 0.
     */
    public static long computeNextLaunchSeconds(HashMap<String, String> values, long seconds) {
        long result = 0L;
        if (seconds != 0L && values != null && values.size() != 0) {
            int startHour = TextUtils2.parseIntOrDefault(values.get("hours_start"), ReminderDialog.defaultStartHour());
            int startMinute = TextUtils2.parseIntOrDefault(values.get("minutes_start"), ReminderDialog.defaultStartMinute());
            long next = nextOccurrenceMillis(values, seconds * 1000L, startHour, startMinute) / 1000L;
            if (next > 0L) {
                long dateEnd = TextUtils2.parseLongOrDefault(values.get("date_end"), 0L);
                if (dateEnd > 0L && next > toTimeAtHourMinute(dateEnd, startHour, startMinute)) {
                    return result;
                }
            }
            result = next;
        }
        return result;
    }

    // Notification tag: "minitel=<element>,objid=<object id>,objtype=<object type>"
    public static String buildTag(String objectId, String objectType, String element) {
        // Null parts are replaced by fixed placeholder words, so the tag always has the three
        // markers the counting methods search for.
        return String.format("minitel=%s,objid=%s,objtype=%s", TextUtils2.defaultIfNull(element, "object_id"), TextUtils2.defaultIfNull(objectId, "object_id"), TextUtils2.defaultIfNull(objectType, "object_type"));
    }

    /**
     * Tests a Calendar day of week against a days list in which each code, or all, is followed by
     * ';'. For example, m;w;f; includes Wednesday, but a list written as m;w without the final ';'
     * does not.
     */
    public static boolean isDayIncluded(int dayOfWeek, String days) {
        if (TextUtils2.isBlank(days)) {
            return false;
        }
        // all; matches every day.
        if (days.contains("all;")) {
            return true;
        }
        String code;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                code = "su;";
                break;
            case Calendar.MONDAY:
                code = "m;";
                break;
            case Calendar.TUESDAY:
                code = "tu;";
                break;
            case Calendar.WEDNESDAY:
                code = "w;";
                break;
            case Calendar.THURSDAY:
                code = "th;";
                break;
            case Calendar.FRIDAY:
                code = "f;";
                break;
            case Calendar.SATURDAY:
                code = "sa;";
                break;
            default:
                code = "";
                break;
        }
        if (code.length() == 0) {
            return false;
        }
        return days.contains(code);
    }

    /**
     * Only types 0 to 3 describe a period; -1 and any other value come from a missing or unknown
     * type.
     */
    public static boolean isPeriodType(int type) {
        return type == 0 || type == 1 || type == 2 || type == 3;
    }

    /**
     * Finds the occurrence after a previous launch at time (milliseconds), with the time of day
     * set to hour:minute, and returns milliseconds or 0. Daily adds whole days, weekly finds the
     * next listed day strictly after time, monthly moves month_index months ahead, and yearly
     * moves one year ahead. The day is then placed as the schedule says.
     */
    public static long nextOccurrenceMillis(HashMap<String, String> values, long time, int hour, int minute) {
        if (time == 0L) {
            return 0L;
        }
        if (values != null && values.size() != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // dayOffset stays -1 unless a daily rule sets it; a negative offset means there is no
            // occurrence.
            int dayOffset = -1;
            int type = TextUtils2.parseIntOrDefault(values.get("type"), -1);
            if (isPeriodType(type)) {
                if (type == 0) {
                    String day = values.get("day");
                    if (day != null) {
                        // Workdays: Sunday and Monday to Thursday step one day, Friday three and
                        // Saturday two, so the result falls on Monday to Friday.
                        if (day.equals("workday")) {
                            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                            switch (dayOfWeek) {
                                case Calendar.SUNDAY:
                                    dayOffset = 1;
                                    break;
                                case Calendar.MONDAY:
                                case Calendar.TUESDAY:
                                case Calendar.WEDNESDAY:
                                case Calendar.THURSDAY:
                                case Calendar.FRIDAY:
                                    if (dayOfWeek == Calendar.FRIDAY) {
                                        dayOffset = 3;
                                        break;
                                    }
                                    dayOffset = 1;
                                    break;
                                case Calendar.SATURDAY:
                                    dayOffset = 2;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Otherwise day is an interval in days, e.g. d=2 turns a Monday 09:00
                            // launch into Wednesday 09:00. A value of 0, or one that does not
                            // parse, yields 0.
                            dayOffset = TextUtils2.parseIntOrDefault(day, -1);
                            if (dayOffset == 0) {
                                return 0L;
                            }
                        }
                        if (dayOffset < 0) {
                            return 0L;
                        }
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // The offset is added in milliseconds after the time of day is set, giving
                        // dayOffset times 24 hours after hour:minute on the launch day.
                        return calendar.getTimeInMillis() + dayOffset * 24 * 60 * 60 * 1000L;
                    }
                } else if (type == 1) {
                    String weekIndex = values.get("week_index");
                    // A weekly schedule needs a positive week_index, but only the listed days
                    // decide the result.
                    if (weekIndex != null && TextUtils2.parseIntOrDefault(weekIndex, -1) > 0) {
                        String days = values.get("days");
                        if (days != null) {
                            String[] parts = days.split(";");
                            boolean hasDays;
                            if (parts != null && parts.length > 0) {
                                ArrayList<String> list = new ArrayList<>(Arrays.asList(parts));
                                hasDays = list.contains("all") || list.contains("m") || list.contains("tu")
                                        || list.contains("w") || list.contains("th") || list.contains("f")
                                        || list.contains("sa") || list.contains("su");
                            } else {
                                hasDays = false;
                            }
                            if (!hasDays) {
                                return 0L;
                            }
                            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                            long start = calendar.getTimeInMillis();
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            // From the launch day at hour:minute, step one day at a time until a
                            // day is both listed and strictly after the launch. For example, days
                            // m;th; from Monday 09:00 skips Monday itself and gives Thursday
                            // 09:00.
                            while (!isDayIncluded(dayOfWeek, days) || calendar.getTimeInMillis() <= start) {
                                calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);
                                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                            }
                            return calendar.getTimeInMillis();
                        }
                    }
                } else if (type == 2) {
                    int monthOffset = TextUtils2.parseIntOrDefault(values.get("month_index"), -1);
                    // Here month_index is the step in months. The calendar moves to the 1st before
                    // adding, so the target day is placed fresh in the new month.
                    if (monthOffset > 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MONTH, monthOffset);
                        int monthDay = TextUtils2.parseIntOrDefault(values.get("month_day_index"), -1);
                        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if (monthDay > 0 && monthDay <= 31) {
                            // Clamp to the new month's length, e.g. m=3 and md=31 from a January
                            // launch gives 30 April.
                            calendar.set(Calendar.DAY_OF_MONTH, monthDay > lastDay ? lastDay : monthDay);
                            return calendar.getTimeInMillis();
                        }
                        int weekIndex = TextUtils2.parseIntOrDefault(values.get("weekday_index"), -1);
                        if (weekIndex >= 0 && weekIndex <= 4) {
                            int weekday = weekdayIndex(values.get("weekday"));
                            if (weekday >= 0) {
                                switch (weekday) {
                                    case 0:
                                        // Any day: the nth day is the date weekIndex + 1, and the
                                        // last is the month's length.
                                        calendar.set(Calendar.DAY_OF_MONTH, weekIndex < 4 ? weekIndex + 1 : calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        return calendar.getTimeInMillis();
                                    case 1:
                                    case 2: {
                                        boolean last = weekIndex == 4;
                                        boolean workdays = weekday == 1;
                                        calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        boolean match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                        // remaining counts the matches still needed and drops only
                                        // on matching days. For example, for the second workday in
                                        // a month starting on Saturday, Saturday and Sunday are
                                        // skipped, Monday the 3rd leaves 1, and Tuesday the 4th
                                        // reaches 0 and is returned.
                                        int remaining = weekIndex + 1;
                                        while (true) {
                                            if (last) {
                                                if (match) {
                                                    return calendar.getTimeInMillis();
                                                }
                                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                            } else {
                                                if (match && --remaining <= 0) {
                                                    return calendar.getTimeInMillis();
                                                }
                                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                            }
                                            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                            match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                        }
                                    }
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        // Same weekday mapping as in computeNextTime, written as
                                        // weekday + MONDAY - 3.
                                        int target = weekday < 9 ? weekday + Calendar.MONDAY - 3 : Calendar.SUNDAY;
                                        boolean last = weekIndex == 4;
                                        calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        if (last) {
                                            while (dayOfWeek != target) {
                                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                            }
                                        } else {
                                            int remaining = weekIndex + 1;
                                            while (dayOfWeek != target || --remaining > 0) {
                                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                            }
                                        }
                                        return calendar.getTimeInMillis();
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else if (type == 3) {
                    int month = TextUtils2.parseIntOrDefault(values.get("month_index"), -1);
                    // Yearly by date: one year after the launch, in month_index, on month_day
                    // clamped to that month's length.
                    if (month >= 0 && month <= 11) {
                        int monthDay = TextUtils2.parseIntOrDefault(values.get("month_day"), -1);
                        if (monthDay >= 1 && monthDay <= 31) {
                            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            return calendar.getTimeInMillis();
                        }
                        int weekIndex = TextUtils2.parseIntOrDefault(values.get("weekday_index"), -1);
                        if (weekIndex >= 0 && weekIndex <= 4) {
                            int weekday = weekdayIndex(values.get("weekday"));
                            if (weekday >= 0) {
                                // Yearly by weekday: start from the 1st of month_index in the
                                // following year, then run the same nth-or-last search as the
                                // monthly step.
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.add(Calendar.YEAR, 1);
                                switch (weekday) {
                                    case 0:
                                        calendar.set(Calendar.DAY_OF_MONTH, weekIndex == 4 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : weekIndex + 1);
                                        return calendar.getTimeInMillis();
                                    case 1:
                                    case 2: {
                                        boolean last = weekIndex == 4;
                                        boolean workdays = weekday == 1;
                                        calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        boolean match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                        int remaining = weekIndex + 1;
                                        while (true) {
                                            if (last) {
                                                if (match) {
                                                    return calendar.getTimeInMillis();
                                                }
                                                calendar.add(Calendar.DAY_OF_MONTH, -1);
                                            } else {
                                                if (match && --remaining <= 0) {
                                                    return calendar.getTimeInMillis();
                                                }
                                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                            }
                                            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                            match = workdays ? isWeekday(dayOfWeek) : isWeekend(dayOfWeek);
                                        }
                                    }
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        int target = weekday < 9 ? weekday + Calendar.MONDAY - 3 : Calendar.SUNDAY;
                                        boolean last = weekIndex == 4;
                                        calendar.set(Calendar.DAY_OF_MONTH, last ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                        // One loop serves both directions. For the last match,
                                        // remaining starts at 1, so the first target day met
                                        // walking back from the month's end ends the loop; for the
                                        // nth match it starts at weekIndex + 1.
                                        int remaining = last ? 1 : weekIndex + 1;
                                        while (calendar.get(Calendar.DAY_OF_WEEK) != target || --remaining > 0) {
                                            calendar.add(Calendar.DAY_OF_MONTH, last ? -1 : 1);
                                        }
                                        return calendar.getTimeInMillis();
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            // An incomplete or unrecognised map falls through to 0.
            return 0L;
        }
        return 0L;
    }

    /**
     * Keeps the local date of a Unix-seconds value but sets its time of day to hour:minute:00,
     * returning seconds. For example, a midnight date with 9 and 30 gives 09:30 of that day.
     */
    public static long toTimeAtHourMinute(long seconds, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * Maps a weekday code from the schedule text to the numbers the monthly and yearly searches
     * use; blank or unknown codes give -1.
     */
    public static int weekdayIndex(String value) {
        if (TextUtils2.isBlank(value)) {
            return -1;
        }
        switch (value) {
            case "f":
                return 7;
            case "m":
                return 3;
            case "w":
                return 5;
            case "sa":
                return 8;
            case "su":
                return 9;
            case "th":
                return 6;
            case "tu":
                return 4;
            case "everyday":
                return 0;
            case "weekend":
                return 2;
            case "workday":
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Maps the type names used in the text, in any letter case, to 0 to 3; anything else gives -1.
     */
    public static int parsePeriodType(String value) {
        if (TextUtils2.isBlank(value)) {
            return -1;
        }
        switch (value.toLowerCase()) {
            case "weekly":
                return 1;
            case "yearly":
                return 3;
            case "daily":
                return 0;
            case "monthly":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Schedule text is valid when it parses and the resulting map passes isValidSchedule.
     */
    public static boolean isValidScheduleString(String schedule) {
        return isValidSchedule(parseSchedule(schedule));
    }

    /**
     * Splits schedule text into a map with the long key names the rest of this class reads,
     * storing type as its number. Returns null for blank text or an unknown type name, and skips
     * unrecognised entries.
     */
    public static HashMap<String, String> parseSchedule(String schedule) {
        if (TextUtils2.isBlank(schedule)) {
            return null;
        }
        String prefix = "period=";
        // When the text carries a period= marker, only what follows it is parsed, so the schedule
        // can sit at the end of a longer string.
        if (schedule.contains(prefix)) {
            TextUtils2.StringScanner stringScanner = new TextUtils2.StringScanner(schedule);
            stringScanner.readUntilString(prefix);
            schedule = stringScanner.readRest();
        }
        // Entries are separated by '|'; the bar is escaped because split takes a regular
        // expression.
        String[] split = schedule.split("\\|");
        if (split == null || split.length == 0) {
            return null;
        }
        // type must come before the entries that depend on it: d=, wi=, days=, md=, m=, di= and
        // wd= are kept only for the type already seen. d= means day for daily but month_day for
        // yearly, while times and dates are kept for any type.
        int type = -1;
        HashMap<String, String> values = new HashMap<>();
        for (int index = 0; index < split.length; index++) {
            String part = split[index];
            if (!TextUtils2.isBlank(part)) {
                if (part.startsWith("type=")) {
                    // An unknown type name aborts the whole parse with null.
                    type = parsePeriodType(part.replace("type=", ""));
                    if (type < 0 || type > 3) {
                        return null;
                    }
                    values.put("type", String.valueOf(type));
                } else if (part.startsWith("d=")) {
                    if (type == 0) {
                        values.put("day", part.replace("d=", ""));
                    } else if (type == 3) {
                        values.put("month_day", part.replace("d=", ""));
                    }
                } else if (part.startsWith("wi=")) {
                    if (type == 1) {
                        values.put("week_index", part.replace("wi=", ""));
                    }
                } else if (part.startsWith("days=")) {
                    if (type == 1) {
                        values.put("days", part.replace("days=", ""));
                    }
                } else if (part.startsWith("md=")) {
                    if (type == 2) {
                        values.put("month_day_index", part.replace("md=", ""));
                    }
                } else if (part.startsWith("m=")) {
                    if (type == 2 || type == 3) {
                        values.put("month_index", part.replace("m=", ""));
                    }
                } else if (part.startsWith("di=")) {
                    if (type == 2 || type == 3) {
                        values.put("weekday_index", part.replace("di=", ""));
                    }
                } else if (part.startsWith("wd=")) {
                    if (type == 2 || type == 3) {
                        values.put("weekday", part.replace("wd=", ""));
                    }
                } else if (part.startsWith("hs=")) {
                    values.put("hours_start", part.replace("hs=", ""));
                } else if (part.startsWith("ms=")) {
                    values.put("minutes_start", part.replace("ms=", ""));
                } else if (part.startsWith("db=")) {
                    values.put("date_begin", part.replace("db=", ""));
                } else if (part.startsWith("de=")) {
                    values.put("date_end", part.replace("de=", ""));
                }
            }
        }
        return values;
    }

    /**
     * Creates the reminders table if it is missing. Its primary key on object id and object type
     * allows one reminder row per object.
     */
    public static void ensureTable() {
        if (!DatabaseHelper.tableExists("PERIODIC_REMINDERS")) {
            DatabaseHelper.exec("CREATE TABLE IF NOT EXISTS [PERIODIC_REMINDERS]\n(\n  [PR_OBJECT_ID] TEXT,\n  [PR_OBJECT_TYPE] VARCHAR(255),\n  [PR_ELEMENT_MINITEL] VARCHAR(255),\n  [PR_CAPTION] VARCHAR(255),\n  [PR_NEXT_LAUNCH_TIME] INTEGER,\n  [PR_LAST_LAUNCH_TIME] INTEGER,\n  [PR_PERIODIC_VALUE] TEXT,\n  [PR_PERIODIC_ENABLED] int,\n       CONSTRAINT PERIODIC_REMINDERS_KEY PRIMARY KEY (PR_OBJECT_ID, PR_OBJECT_TYPE)\n)");
        }
    }

    /**
     * Checks that a parsed map describes a usable schedule: a known type plus the fields that type
     * needs, with values in range. A null or empty map gives false.
     */
    public static boolean isValidSchedule(HashMap<String, String> values) {
        String weekIndex;
        if (values == null || values.size() == 0) {
            return false;
        }
        int type = TextUtils2.parseIntOrDefault(values.get("type"), -1);
        if (!isPeriodType(type)) {
            return false;
        }
        if (type == 0) {
            String day = values.get("day");
            if (day == null) {
                return false;
            }
            // Daily: workday, or a positive day interval.
            if (day.equals("workday")) {
                return true;
            }
            if (TextUtils2.parseIntOrDefault(day, -1) > 0) {
                return true;
            }
        } else if (type == 1 && (weekIndex = values.get("week_index")) != null && TextUtils2.parseIntOrDefault(weekIndex, -1) > 0) {
            String days = values.get("days");
            if (days == null) {
                return false;
            }
            boolean valid = false;
            if (days.equals("all;")) {
                return true;
            }
            int count = 0;
            String[] split = days.split(";");
            if (split != null && split.length > 0) {
                ArrayList<String> list = new ArrayList<>(Arrays.asList(split));
                if (list.contains("m")) {
                    count = 0 + 1;
                }
                if (list.contains("tu")) {
                    count++;
                }
                if (list.contains("w")) {
                    count++;
                }
                if (list.contains("th")) {
                    count++;
                }
                if (list.contains("f")) {
                    count++;
                }
                if (list.contains("sa")) {
                    count++;
                }
                if (list.contains("su")) {
                    count++;
                }
            }
            if (count > 0) {
                valid = true;
            }
            return valid;
        } else if (type == 2) {
            // Monthly: a positive month step, and either a day from 1 to 31 or a week index 0 to 4
            // with a known weekday code.
            if (TextUtils2.parseIntOrDefault(values.get("month_index"), -1) > 0) {
                int monthDayIndex = TextUtils2.parseIntOrDefault(values.get("month_day_index"), -1);
                if (monthDayIndex > 0 && monthDayIndex <= 31) {
                    return true;
                }
                int weekdayIndex = TextUtils2.parseIntOrDefault(values.get("weekday_index"), -1);
                if (weekdayIndex >= 0 && weekdayIndex <= 4 && weekdayIndex(values.get("weekday")) >= 0) {
                    return true;
                }
            }
        } else if (type == 3) {
            int monthIndex = TextUtils2.parseIntOrDefault(values.get("month_index"), -1);
            if (monthIndex >= 0 && monthIndex <= 11) {
                int monthDay = TextUtils2.parseIntOrDefault(values.get("month_day"), -1);
                // Yearly: a month from 0 to 11, and either a day within that month's table length
                // (31 is rejected for April) or, when no day from 1 to 31 is given, a week index
                // with a weekday code.
                if (monthDay < 1 || monthDay > 31) {
                    int weekdayIndex = TextUtils2.parseIntOrDefault(values.get("weekday_index"), -1);
                    if (weekdayIndex >= 0 && weekdayIndex <= 4 && weekdayIndex(values.get("weekday")) >= 0) {
                        return true;
                    }
                } else if (monthDay <= daysInMonth[monthIndex]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts one reminder notification keyed by the reminder's tag and id 0, so a later call for
     * the same object replaces the earlier one. isFirst marks the first notification of a batch;
     * later ones get the quieter settings chosen below. Tapping the notification opens the main
     * menu activity with the object and element in the extras.
     */
    public static void showNotification(NotificationManager notificationManager, String objectId, String objectType, String element, String caption, boolean isFirst) {
        if (notificationManager == null || TextUtils2.isBlank(objectId) || TextUtils2.isBlank(objectType)) {
            return;
        }
        String tag = buildTag(objectId, objectType, element);
        // Silent mode counts as on when the dispatcher reports a status of 0 or more.
        boolean silent = NotificationDispatcher.getSilentModeStatus() >= 0;
        Context appContext = ApplicationCustom.getAppContext();
        int sdk = Build.VERSION.SDK_INT;
        // From Android 8 the channel decides the sound, and the flag passed to the channel lookup
        // is true when silent mode is on or this is not the first notification. Older versions set
        // sound, vibration and lights directly, further down.
        androidx.core.app.NotificationCompat.Builder builder = sdk >= Build.VERSION_CODES.O
                ? new androidx.core.app.NotificationCompat.Builder(appContext, NotificationChannels.getChannelId(8, silent || !isFirst))
                : new androidx.core.app.NotificationCompat.Builder(appContext);
        int parseColor = Color.parseColor((SectionSeeder.isRvsType() || SectionSeeder.isInnerComType()) ? "#000000" : "#6C7496");
        builder.setLargeIcon(NotificationDispatcher.getNotificationIcon(8)).setSmallIcon(NotificationDispatcher.getNotificationIconRes(8, false)).setColor(parseColor).setContentTitle("Напоминание").setContentText(caption);
        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);
        String elementKey = "";
        // The element key is added only when the element parses to two non-negative parts;
        // otherwise the extra stays empty.
        SessionManager.IntPair idx = Element.parseElementId(element);
        if (idx != null && idx.major >= 0 && idx.minor >= 0) {
            elementKey = idx.toString();
        }
        // The start-notification extra joins object type 8 and the object id, e.g. 8:123.
        String format = String.format("%d:%s", 8, objectId);
        Intent intent = new Intent(appContext, ContactsMainMenuActivity.class);
        BundleUtils.putInt(intent, "npa_start_obj_type", 8);
        BundleUtils.putString(intent, "npa_start_notification", format);
        BundleUtils.putString(intent, "npa_element", elementKey);
        // The action carries the current time so each Intent differs under Intent.filterEquals.
        // With the same request code 8 and FLAG_UPDATE_CURRENT, equal intents would share one
        // PendingIntent, and the newest extras would replace those of notifications already shown.
        intent.setAction(String.format("%s_periodic_%d", "ru.talvovan.app_288000054297", Long.valueOf(System.currentTimeMillis())));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require a mutability flag; this pending intent is immutable.
        PendingIntent activity = PendingIntent.getActivity(appContext, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setAutoCancel(true);
        builder.setContentIntent(activity);
        // Before Android 8, sound, vibration and lights are set only for the first notification of
        // a batch and only outside silent mode.
        if (sdk < Build.VERSION_CODES.O && !silent && isFirst) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }
        Notification notification = builder.build();
        NotificationDispatcher.decorateNotification(appContext, notification.contentView, NotificationDispatcher.getNotificationIconRes(8, true), NotificationDispatcher.getNotificationIconRes(8, false));
        // The fixed id 0 means the tag alone identifies the notification, which is how
        // cancelNotification and cancelAll address it.
        notificationManager.notify(tag, 0, notification);
    }

    /**
     * Cancels one reminder notification by tag. A null manager is replaced by the system service,
     * and a null tag does nothing.
     */
    public static void cancelNotification(String tag, NotificationManager notificationManager) {
        if (tag == null) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager != null) {
            notificationManager.cancel(tag, 0);
        }
    }

    /**
     * Cancels each tag through one shared manager; a null or empty collection does nothing.
     */
    public static void cancelNotifications(Collection<String> collection) {
        if (collection == null || collection.size() == 0) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String tag : collection) {
            cancelNotification(tag, notificationManager);
        }
    }

    /**
     * Returns how many reminder rows for the session's element (major part 2) have no matching
     * notification on screen, never below 0. Active notifications can only be listed from Android
     * 6, so on older versions the full row count is returned.
     */
    public static int countPending() {
        String elementId = Element.buildElementId(2, NetClient.getSessionRvsId());
        int total = DbQueries.MarkEntrySql.countByElement(elementId);
        int shown = 0;
        NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    if (statusBarNotification != null) {
                        String tag = statusBarNotification.getTag();
                        if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                            // The scanner reads the tag in the order buildTag wrote it: past
                            // minitel=, then the element up to ,objid=, then the object id up to
                            // ,objtype=, then the type as the rest.
                            TextUtils2.StringScanner stringScanner = new TextUtils2.StringScanner(tag);
                            stringScanner.readUntilString("minitel=");
                            String tagElement = stringScanner.readUntilString(",objid=");
                            // A notification counts only if its object still has a reminder row
                            // and its element equals the session's. Java evaluates the arguments
                            // left to right, so the object id is read before the type.
                            if (DbQueries.MarkEntrySql.hasReminder(stringScanner.readUntilString(",objtype="), stringScanner.readRest()) && tagElement.equals(elementId)) {
                                shown++;
                            }
                        }
                    }
                }
            }
        }
        return Math.max(0, total - shown);
    }

    /**
     * Counts active reminder notifications whose element part equals key. Blank keys give 0, and
     * so do versions before Android 6, where active notifications cannot be listed.
     */
    public static int countNotificationsForKey(String key) {
        if (TextUtils2.isBlank(key)) {
            return 0;
        }
        int count = 0;
        NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    if (statusBarNotification != null) {
                        String tag = statusBarNotification.getTag();
                        if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                            TextUtils2.StringScanner stringScanner = new TextUtils2.StringScanner(tag);
                            stringScanner.readUntilString("minitel=");
                            if (stringScanner.readUntilString(",objid=").equals(key)) {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Active reminder notifications for the session's element, with major part 2.
     */
    public static int countActiveNotifications() {
        return countNotificationsForKey(Element.buildElementId(2, NetClient.getSessionRvsId()));
    }

    /**
     * Total reminder rows minus active reminder notifications whose object still has a row,
     * floored at 0. The tag's element part is skipped, so notifications of every element are
     * subtracted.
     */
    public static int countNotShown() {
        int total = DbQueries.MarkEntrySql.countAll();
        int result = 0;
        NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    if (statusBarNotification != null) {
                        String tag = statusBarNotification.getTag();
                        if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                            TextUtils2.StringScanner stringScanner = new TextUtils2.StringScanner(tag);
                            // Reading up to ,objid= passes minitel= and the element together,
                            // leaving the object id next.
                            stringScanner.readUntilString(",objid=");
                            if (DbQueries.MarkEntrySql.hasReminder(stringScanner.readUntilString(",objtype="), stringScanner.readRest())) {
                                total--;
                            }
                        }
                    }
                }
            }
        }
        if (total >= 0) {
            result = total;
        }
        return result;
    }

    /**
     * Counts every active notification whose tag has the three reminder markers, whatever its
     * object; before Android 6 the count is 0.
     */
    public static int countActive() {
        int count = 0;
        NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    if (statusBarNotification != null) {
                        String tag = statusBarNotification.getTag();
                        if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Total reminder rows minus shown notifications whose objects still have rows, never below 0;
     * on versions before Android 6 nothing is subtracted.
     */
    public static int countUnfiredPeriodic() {
        int total = DbQueries.MarkEntrySql.countAll();
        int shown = 0;
        NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    if (statusBarNotification != null) {
                        String tag = statusBarNotification.getTag();
                        if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                            TextUtils2.StringScanner stringScanner = new TextUtils2.StringScanner(tag);
                            stringScanner.readUntilString(",objid=");
                            if (DbQueries.MarkEntrySql.hasReminder(stringScanner.readUntilString(",objtype="), stringScanner.readRest())) {
                                shown++;
                            }
                        }
                    }
                }
            }
        }
        return Math.max(0, total - shown);
    }

    /**
     * Reports on one element. It returns the number of its reminder notifications now shown, or
     * else 0 when pendingCounts holds a positive count for it. It returns -1 when there is no such
     * count, when major or minor is not positive, or when no element id can be built.
     */
    public static int findNotificationCount(int major, int minor) {
        if (major > 0 && minor > 0) {
            String elementId = Element.buildElementId(major, minor);
            if (elementId.length() == 0) {
                return -1;
            }
            HashSet<String> tags = new HashSet<>();
            Cursor cursor = null;
            try {
                // Tags are rebuilt from the element's rows with buildTag so they can be compared
                // exactly with the tags of shown notifications.
                cursor = DatabaseHelper.rawQuery(DbQueries.MarkEntrySql.selectByElementSql(elementId));
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        tags.add(buildTag(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (tags.size() > 0) {
                int shown = 0;
                NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
                    StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                    if (activeNotifications != null && activeNotifications.length > 0) {
                        for (StatusBarNotification statusBarNotification : activeNotifications) {
                            if (statusBarNotification != null) {
                                String tag = statusBarNotification.getTag();
                                if (tag != null && tags.contains(tag)) {
                                    shown++;
                                }
                            }
                        }
                    }
                }
                // A positive match count wins. With none shown, the answer falls back to the
                // counts left by the last processDueReminders run.
                if (shown > 0) {
                    return shown;
                }
            }
            Integer count = pendingCounts.get(new SessionManager.IntPair(major, minor));
            return count != null && count > 0 ? 0 : -1;
        }
        return -1;
    }

    /**
     * Cancels reminder notifications in two passes: first by the tags built from the table's keys,
     * then, from Android 6, any still-active notification with the reminder markers. The second
     * pass also catches notifications whose rows no longer exist.
     */
    public static void cancelAll(NotificationManager notificationManager) {
        if (notificationManager == null) {
            return;
        }
        String sql = DbQueries.MarkEntrySql.selectNotificationKeysSql();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    notificationManager.cancel(buildTag(cursor.getString(0), cursor.getString(1), cursor.getString(2)), 0);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    if (statusBarNotification != null) {
                        String tag = statusBarNotification.getTag();
                        if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                            notificationManager.cancel(tag, 0);
                        }
                    }
                }
            }
        }
    }
}
