/*
 * Decides what a tap on the active-reminders panel opens, and fills that panel with a counter, an
 * icon and a summary text. Each entry point first reads marks from the database. On Android 6.0
 * and later it then cross-checks the app's own posted notifications, whose tags carry element ids,
 * a mark reference and an object type after the markers minitel=, ,objid= and ,objtype=.
 * openActiveAlarms and openAlarmMarkEditor turn those two sources into one choice: the mark editor
 * for a single reminder, or a broader list. bindAlarmsPanel wires the views and animations and
 * calls buildAlarmSummary for the text. All methods are static and keep no state between calls.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.adapter.AlarmPanelHolder;
import db.Database;
import db.Queries;
import app.forum.BaseFragment;
import app.forum.OtherUserMarksFragment2;
import app.forum.AllMarksFragment;
import app.apps.MarkManager;
import app.model.Element;
import prefs.AppPreferences;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.MarkEditActivity;
import system.Platform;
import app.text.TextUtils2;
import text.TextFormatter;

/**
 * Only static helpers; each cursor opened here is closed in a finally block, so exceptions while
 * reading rows do not leak it.
 */
public class AlarmPanelHelper {

    /**
     * Picks the destination for a tap on the global reminders panel. The database pass leaves one
     * of four states: no rows (no = 0); one row (found and foundInTiles true); several rows on one
     * element (found false, foundInTiles true); or rows on different elements (both false).
     * Example: two active marks on sub 3, object 7 give found false and foundInTiles true, so the
     * mark list of object 7 opens; marks on two different elements end in the all-marks view.
     */
    public static void openActiveAlarms(final BaseFragment fragm) {
        if (fragm == null) {
            return;
        }
        // Set only when a single reminder is resolved, and started at the very end, after every
        // cursor is closed.
        Intent markEditIntent = null;
        boolean found = false;
        boolean foundInTiles = false;
        // Counts reminders seen so far across both the cursor and the notification tags; the first
        // one seen supplies all the mark fields below.
        int no = 0;
        // -1 means not loaded; these stay -1 when neither the cursor nor a tag yields a mark.
        int obj_id = -1;
        int sub_id = -1;
        int ser_id = -1;
        int num_id = -1;
        int increment_id = -1;
        int current_mark_flag = -1;
        int current_mark_reminder = -1;
        int current_mark_date_modify = -1;
        String current_mark_text = "";
        String current_mark_periodic_reminder = "";
        Cursor mark_cursor = null;
        try {
            mark_cursor = Database.query(Queries.Marks.active());

            if (mark_cursor != null && mark_cursor.getCount() > 0) {
                if (mark_cursor.moveToFirst()) {
                    do {
                        // The first row fills every field; columns 0, 1, 2, 4, 5, 8, 11, 12 and 13
                        // are the positions the Marks queries return, and the notification lookup
                        // below reads the same positions.
                        if (no == 0) {
                            obj_id = mark_cursor.getInt(5);
                            sub_id = mark_cursor.getInt(4);
                            ser_id = mark_cursor.getInt(0);
                            num_id = mark_cursor.getInt(1);
                            increment_id = mark_cursor.getInt(2);
                            current_mark_flag = mark_cursor.getInt(11);
                            current_mark_reminder = mark_cursor.getInt(12);
                            current_mark_date_modify = mark_cursor.getInt(8);
                            current_mark_text = mark_cursor.getString(13);
                            current_mark_periodic_reminder = MarkManager.getMarkPeriod(ser_id, num_id);
                            found = true;
                            foundInTiles = true;
                        } else {
                            // Any further row means more than one reminder, so the editor cannot
                            // open directly; scanning goes on only while rows share the first
                            // row's element, and the first mismatch clears foundInTiles and stops
                            // before no is incremented.
                            int other_obj_id = mark_cursor.getInt(5);
                            int other_sub_id = mark_cursor.getInt(4);
                            found = false;
                            if ((other_sub_id != sub_id) || (other_obj_id != obj_id)) {
                                foundInTiles = false;
                                break;
                            }
                        }
                        no++;
                    } while (mark_cursor.moveToNext());
                }
            }
        } finally {
            // Closed in finally so an exception while reading rows still releases the cursor.
            if (mark_cursor != null) {
                mark_cursor.close();
            }
        }

        // Notifications are consulted only when the database left nothing, one reminder or one
        // element; a result spanning several elements is already final.
        if (no == 0 || found || foundInTiles) {
            NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // getActiveNotifications exists from API 23, so older devices decide from the
                // database alone.
                if (Platform.isApiAtLeast(Build.VERSION_CODES.M)) {
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    if (notifications != null && notifications.length > 0) {
                        for (StatusBarNotification notification : notifications) {
                            if (notification != null) {
                                final String notificationTag = notification.getTag();
                                if (notificationTag != null) {
                                    // Only tags holding all three markers are parsed: the element
                                    // ids follow minitel=, the mark reference follows ,objid= and
                                    // the object type is the remainder.
                                    if (notificationTag.contains("minitel=") && notificationTag.contains(",objid=") && notificationTag.contains(",objtype=")) {
                                        TextUtils2.TokenParser parser = new TextUtils2.TokenParser(notificationTag);
                                        String minitel;
                                        String objId;
                                        parser.next("minitel=");
                                        minitel = parser.next(",objid=");
                                        objId = parser.next(",objtype=");
                                        String objTypeAlias = parser.rest();
                                        if (objTypeAlias.equals("mark")) {
                                            // With no reminder known yet, the mark named in the
                                            // tag is loaded by series and id and treated like a
                                            // first cursor row; the element ids then come from
                                            // that row's columns 4 and 5, not from the tag.
                                            if (no == 0) {
                                                // Берем напоминание по тегу уведомления
                                                Element.MarkRef objType2Mark = Element.parseMarkRef(objId.replace("mark=", ""));
                                                // A non-positive series or id skips the lookup, yet
                                                // no is still incremented below, so later tags are
                                                // compared against sub_id and obj_id still at -1.
                                                if (objType2Mark != null && objType2Mark.seriesId > 0 && objType2Mark.id > 0) {
                                                    // Теперь нужно получить запись
                                                    Cursor marks_cursor = null;
                                                    try {
                                                        marks_cursor = Database.query(Queries.Marks.byId(objType2Mark.seriesId, objType2Mark.id));
                                                        if (marks_cursor != null && marks_cursor.getCount() > 0) {
                                                            if (marks_cursor.moveToFirst()) {
                                                                ser_id = marks_cursor.getInt(0);
                                                                num_id = marks_cursor.getInt(1);
                                                                increment_id = marks_cursor.getInt(2);
                                                                current_mark_flag = marks_cursor.getInt(11);
                                                                current_mark_reminder = marks_cursor.getInt(12);
                                                                current_mark_date_modify = marks_cursor.getInt(8);
                                                                current_mark_text = marks_cursor.getString(13);
                                                                obj_id = marks_cursor.getInt(5);
                                                                sub_id = marks_cursor.getInt(4);
                                                                current_mark_periodic_reminder = MarkManager.getMarkPeriod(ser_id, num_id);
                                                                foundInTiles = true;
                                                                found = true;
                                                            }
                                                        }
                                                    } finally {
                                                        if (marks_cursor != null) {
                                                            marks_cursor.close();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Найдена инфа об активном напоминании в списке уведомлений
                                                Platform.IntPair ids = Element.parseIds(minitel);
                                                int notounUseSubId = ids.first;
                                                int notounUseId = ids.second;
                                                boolean loop = (notounUseSubId != sub_id) || (notounUseId != obj_id);
                                                foundInTiles = !loop;
                                                if (loop) {
                                                    found = false;
                                                    break;
                                                }
                                                found = false;
                                            }

                                            // Counted whether or not the lookup above found a row.
                                            no++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // One resolved reminder opens MarkEditActivity; the extras below carry every loaded field
        // under fixed keys.
        if (found) {
            markEditIntent = new Intent(fragm.getHostActivity(), MarkEditActivity.class);
            BundleUtils.putString(markEditIntent, "bundle_param_element", Element.toBundleParam(sub_id, obj_id));
            BundleUtils.putInt(markEditIntent, "mark_ser_id", ser_id);
            BundleUtils.putInt(markEditIntent, "mark_num_id", num_id);
            BundleUtils.putInt(markEditIntent, "mark_increment_id", increment_id);
            BundleUtils.putInt(markEditIntent, "mark_flag", current_mark_flag);
            BundleUtils.putInt(markEditIntent, "mark_reminder", current_mark_reminder);
            // An absent period from getMarkPeriod is sent as an empty string.
            BundleUtils.putString(markEditIntent, "mark_periodic_reminder", TextUtils2.orDefault(current_mark_periodic_reminder, ""));
            BundleUtils.putInt(markEditIntent, "mark_date_modify", current_mark_date_modify);
            BundleUtils.putString(markEditIntent, "mark_text", current_mark_text);
        } else {
            if (foundInTiles) {
                // Several reminders on one element open that element's mark list.
                BaseActivity.openElementMarks(fragm.getHostActivity(), obj_id, sub_id, true);
            } else {
                // Already on the all-marks screen, so only its presenter is released; otherwise
                // the host activity is cast to ContactsMainMenuActivity and switched to the
                // all-marks tab with a flag asking it to show active reminders.
                if (fragm instanceof AllMarksFragment) {
                    ((AllMarksFragment) fragm).releasePresenter();
                } else {
                    HashMap<String, String> forceIntentParams = new HashMap<>();
                    forceIntentParams.put("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
                    ((ContactsMainMenuActivity) fragm.getHostActivity()).selectTab(
                            "all_marks_fragment_code",
                            forceIntentParams,
                            false,
                            true,
                            "main_fragm:alarms_panel_click"
                    );
                }
            }
        }

        // Started last so both cursors above are already closed.
        if (markEditIntent != null) {
            BaseActivity.startActivityFrom(fragm, markEditIntent, "main_fragm:alarms_panel_click");
        }

    }

    /**
     * Tap handler for the reminders panel on one element's marks screen. Exactly one reminder for
     * that element, from the database or else from a notification tag, opens the editor; more than
     * one, counted across both sources, makes the fragment refresh its marks; none leaves the
     * screen unchanged. Example: one database row plus a tag for the same element gives no = 1 and
     * found false, so refreshMarks runs.
     */
    public static void openAlarmMarkEditor(final OtherUserMarksFragment2 fragm) {
        if (fragm == null) {
            return;
        }
        Intent markEditIntent = null;
        boolean found = false;
        int no = 0;
        int ser_id = -1;
        int num_id = -1;
        int increment_id = -1;
        // Start from the fragment's element; the notification lookup may overwrite them with the
        // loaded mark's columns 5 and 4.
        int current_object_id = fragm.getElementId();
        int current_sub_id = fragm.getElementSubId();
        int current_mark_flag = -1;
        int current_mark_reminder = -1;
        int current_mark_date_modify = -1;
        String current_mark_text = "";
        String current_mark_periodic_reminder = "";
        Cursor mark_cursor = null;
        try {
            mark_cursor = Database.query(Queries.Marks.forElement(current_sub_id, current_object_id));
            if (mark_cursor != null && mark_cursor.getCount() > 0) {
                if (mark_cursor.moveToFirst()) {
                    do {
                        // A second row breaks before no++, so no is 1 for one row and for several
                        // rows alike; only found tells them apart.
                        if (no != 0) {
                            // У элемента больше одного напоминания
                            found = false;
                            break;
                        }
                        ser_id = mark_cursor.getInt(0);
                        num_id = mark_cursor.getInt(1);
                        increment_id = mark_cursor.getInt(2);
                        current_mark_flag = mark_cursor.getInt(11);
                        current_mark_reminder = mark_cursor.getInt(12);
                        current_mark_date_modify = mark_cursor.getInt(8);
                        current_mark_text = mark_cursor.getString(13);
                        current_mark_periodic_reminder = MarkManager.getMarkPeriod(ser_id, num_id);
                        found = true;

                        no++;
                    } while (mark_cursor.moveToNext());
                }
            }
        } finally {
            if (mark_cursor != null) {
                mark_cursor.close();
            }
        }
        // With several rows (no = 1, found false) notifications are skipped entirely.
        if (no == 0 || found) {
            NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Platform.isApiAtLeast(Build.VERSION_CODES.M)) {
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    if (notifications != null && notifications.length > 0) {
                        for (StatusBarNotification notification : notifications) {
                            if (notification != null) {
                                final String notificationTag = notification.getTag();
                                if (notificationTag != null) {
                                    if (notificationTag.contains("minitel=") && notificationTag.contains(",objid=") && notificationTag.contains(",objtype=")) {
                                        TextUtils2.TokenParser parser = new TextUtils2.TokenParser(notificationTag);
                                        String objId;
                                        parser.next("minitel=");
                                        String minitel = parser.next(",objid=");
                                        objId = parser.next(",objtype=");
                                        String objTypeAlias = parser.rest();
                                        if (objTypeAlias.equals("mark")) {
                                            Platform.IntPair ids = Element.parseIds(minitel);
                                            // Tags for other elements are ignored, unlike
                                            // openActiveAlarms where they end the scan.
                                            if (ids.first != fragm.getElementSubId() || ids.second != fragm.getElementId()) {
                                                continue;
                                            }
                                            // A matching tag after a reminder is already known
                                            // makes at least two, so the editor must not open.
                                            if (no != 0) {
                                                found = false;
                                                break;
                                            }
                                            // Берем напоминание по тегу уведомления
                                            Element.MarkRef objType2Mark = Element.parseMarkRef(objId.replace("mark=", ""));
                                            // A non-positive series or id skips the lookup, but no
                                            // is still incremented, so a later matching tag still
                                            // counts as a second reminder.
                                            if (objType2Mark != null && objType2Mark.seriesId > 0 && objType2Mark.id > 0) {
                                                // Теперь нужно получить запись
                                                Cursor marks_cursor = null;
                                                try {
                                                    marks_cursor = Database.query(Queries.Marks.byId(objType2Mark.seriesId, objType2Mark.id));
                                                    if (marks_cursor != null && marks_cursor.getCount() > 0) {
                                                        if (marks_cursor.moveToFirst()) {
                                                            ser_id = marks_cursor.getInt(0);
                                                            num_id = marks_cursor.getInt(1);
                                                            increment_id = marks_cursor.getInt(2);
                                                            current_mark_flag = marks_cursor.getInt(11);
                                                            current_mark_reminder = marks_cursor.getInt(12);
                                                            current_mark_date_modify = marks_cursor.getInt(8);
                                                            current_mark_text = marks_cursor.getString(13);
                                                            current_object_id = marks_cursor.getInt(5);
                                                            current_sub_id = marks_cursor.getInt(4);
                                                            current_mark_periodic_reminder = MarkManager.getMarkPeriod(ser_id, num_id);
                                                            found = true;
                                                        }
                                                    }
                                                } finally {
                                                    if (marks_cursor != null) {
                                                        marks_cursor.close();
                                                    }
                                                }
                                            }

                                            no++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The extras use the same keys as openActiveAlarms, with the element taken from
        // current_sub_id and current_object_id.
        if (found) {
            markEditIntent = new Intent(fragm.getHostActivity(), MarkEditActivity.class);
            BundleUtils.putString(markEditIntent, "bundle_param_element", Element.toBundleParam(current_sub_id, current_object_id));
            BundleUtils.putInt(markEditIntent, "mark_ser_id", ser_id);
            BundleUtils.putInt(markEditIntent, "mark_num_id", num_id);
            BundleUtils.putInt(markEditIntent, "mark_increment_id", increment_id);
            BundleUtils.putInt(markEditIntent, "mark_flag", current_mark_flag);
            BundleUtils.putInt(markEditIntent, "mark_reminder", current_mark_reminder);
            BundleUtils.putString(markEditIntent, "mark_periodic_reminder", TextUtils2.orDefault(current_mark_periodic_reminder, ""));
            BundleUtils.putInt(markEditIntent, "mark_date_modify", current_mark_date_modify);
            BundleUtils.putString(markEditIntent, "mark_text", current_mark_text);
        } else {
            // no > 0 without found means several reminders, or a tag whose mark could not be
            // loaded, so the list is refreshed; with no = 0 nothing happens.
            if (no > 0) {
                fragm.refreshMarks();
            }
        }

        if (markEditIntent != null) {
            BaseActivity.startActivityFrom(fragm, markEditIntent, "elem_mark_fragment:alarms_panel_click");
        }

    }
    /**
     * Binds the panel views and returns the holder that AnimationHelper drives for the counter
     * dot; passing the returned holder back on the next bind reuses it instead of creating a new
     * one.
     */
    public static AlarmPanelHolder bindAlarmsPanel(
            final BaseFragment alarmPanelInitFragm,
            final Element element,
            LinearLayout panelBlock,
            ImageView panelIcon,
            TextView panelMessage,
            AlarmPanelHolder panelAnimateData,
            RelativeLayout dotRL,
            TextView countTV,
            View.OnClickListener activeAlarmsClickListener
    ) {
        // If any view is missing nothing is touched and the given holder, possibly null, comes
        // back as is.
        if (panelBlock == null) {
            return panelAnimateData;
        }
        if (panelIcon == null) {
            return panelAnimateData;
        }
        if (panelMessage == null) {
            return panelAnimateData;
        }
        if (dotRL == null) {
            return panelAnimateData;
        }
        if (countTV == null) {
            return panelAnimateData;
        }
        if (panelAnimateData == null) {
            panelAnimateData = new AlarmPanelHolder();
        }
        // Without an element the global count of active reminders is shown; with one, the
        // element's counter at index 3.
        int alarmCount = element == null ? Element.getActiveAlarmCount() : element.getCounter(3);
        panelAnimateData.animationLayout = dotRL;
        panelAnimateData.countText = countTV;

        // The tag separates panels per element: no element gives "ALARMS_NOTIFICATIONS_ICON_TAG",
        // an element keyed "abc" gives "ALARMS_NOTIFICATIONS_ICON_TAG>abc".
        panelAnimateData.tag = String.format("%s%s", "ALARMS_NOTIFICATIONS_ICON_TAG", element == null ? "" : String.format(">%s", element.getKey()));
        if (alarmCount > 0) {
            final String count = TextUtils2.formatCount(alarmCount);
            countTV.setText(count);
            // The dot blinks only when the formatted count is non-empty; an empty result stops the
            // blink and hides the dot like a zero count.
            if (count.length() != 0) {
                AnimationHelper.updateTarget(333, panelAnimateData, true, "contactsAlarmPanelBlink", alarmPanelInitFragm);
            } else {
                AnimationHelper.updateTarget(333, panelAnimateData, false, "contactsAlarmPanelBlink", alarmPanelInitFragm);
                dotRL.setVisibility(View.GONE);
            }
        } else {
            AnimationHelper.updateTarget(333, panelAnimateData, false, "contactsAlarmPanelBlink", alarmPanelInitFragm);
            dotRL.setVisibility(View.GONE);
        }

        // The text is built independently of alarmCount, from the marks table and notification
        // tags, so it can be empty even when the count is positive.
        final CharSequence alarmText = buildAlarmSummary(element, alarmPanelInitFragm);
        panelMessage.setText(alarmText);
        if (alarmCount > 0) {
            // With reminders, the alarm drawable is loaded, its animation started and the icon
            // shown and animated.
            panelIcon.setImageDrawable(FileExtensions.loadDrawable("@drawable;vmg_alarm"));
            AnimationHelper.updateTarget(111, panelIcon, true, "contactsAlarmPanelAlarm", alarmPanelInitFragm);
            panelIcon.setVisibility(View.VISIBLE);
            BaseActivity.animateAlarmIcon(panelIcon);
        } else {
            AnimationHelper.updateTarget(111, panelIcon, false, "contactsAlarmPanelAlarm", alarmPanelInitFragm);
            // Resetting pivot and rotation puts the icon back upright in case an earlier animation
            // left it rotated.
            panelIcon.setPivotX(0.0f);
            panelIcon.setPivotY(0.0f);
            panelIcon.setRotation(0.0f);
        }

        // The whole block is shown only while the count is positive.
        panelBlock.setVisibility(alarmCount > 0 ? View.VISIBLE : View.GONE);

        // The same listener goes on all five views, so a tap anywhere on the panel reaches it.
        panelBlock.setOnClickListener(activeAlarmsClickListener);
        panelIcon.setOnClickListener(activeAlarmsClickListener);
        panelMessage.setOnClickListener(activeAlarmsClickListener);
        dotRL.setOnClickListener(activeAlarmsClickListener);
        countTV.setOnClickListener(activeAlarmsClickListener);

        return panelAnimateData;
    }
    /**
     * Builds the panel text: empty for no reminders, the single reminder's text when exactly one
     * is known, and a fixed phrase for two or more. open_count only needs to tell 0, 1 and more
     * apart, so the cursor loop stops at 2 and the notification loop stops as soon as it passes 1.
     */
    public static CharSequence buildAlarmSummary(Element element, BaseFragment alarmPanelInitFragm) {
        String lastMarkName = null;
        Cursor mark_cursor = null;
        try {
            // With an element only its marks are read; without one, all active marks.
            mark_cursor = Database.query(element != null ? Queries.Marks.forElement(element.getSubId(), element.getObjectId()) : Queries.Marks.active());
            int open_count = 0;
            if (mark_cursor != null && mark_cursor.getCount() > 0) {
                if (mark_cursor.moveToFirst()) {
                    do {
                        // A second row lifts the count to 2 and stops; lastMarkName keeps the
                        // first row's text.
                        if (open_count != 0) {
                            open_count++;
                            break;
                        }
                        lastMarkName = mark_cursor.getString(13);

                        open_count++;
                    } while (mark_cursor.moveToNext());
                }
            }

            // Closed here so the variable can be reused for the object lookup below; the outer
            // finally closes whatever it last holds.
            if (mark_cursor != null) {
                mark_cursor.close();
            }
            NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Platform.isApiAtLeast(Build.VERSION_CODES.M)) {
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    if (notifications != null && notifications.length > 0) {
                        for (StatusBarNotification notification : notifications) {
                            if (notification != null) {
                                final String notificationTag = notification.getTag();
                                if (notificationTag != null) {
                                    if (notificationTag.contains("minitel=") && notificationTag.contains(",objid=") && notificationTag.contains(",objtype=")) {
                                        TextUtils2.TokenParser parser = new TextUtils2.TokenParser(notificationTag);
                                        String objId;
                                        String objType;
                                        parser.next("minitel=");
                                        String minitel = parser.next(",objid=");
                                        objId = parser.next(",objtype=");
                                        objType = parser.rest();
                                        // With an element, tags for other elements are skipped;
                                        // without one every tagged notification counts, and here
                                        // the object type is not limited to marks.
                                        if (element != null) {
                                            Platform.IntPair ids = Element.parseIds(minitel);
                                            if (ids.first != element.getSubId() || ids.second != element.getObjectId()) {
                                                continue;
                                            }
                                        }

                                        // No reminder known yet: the text comes from column 3 of
                                        // the object row named by the tag's id and type, and the
                                        // loop continues so a further tag can still raise the
                                        // count.
                                        if (open_count == 0) {
                                            // Берем текст напоминания по тегу уведомления
                                            try {
                                                mark_cursor = Database.query(Queries.Objects.find(objId, objType));
                                                if (mark_cursor != null && mark_cursor.getCount() > 0) {
                                                    if (mark_cursor.moveToFirst()) {
                                                        lastMarkName = mark_cursor.getString(3);
                                                    }
                                                }
                                            } finally {
                                                if (mark_cursor != null) {
                                                    mark_cursor.close();
                                                }
                                            }
                                            open_count++;
                                            continue;
                                        }

                                        // A reminder is already known, so this tag makes at least
                                        // two and the exact count no longer matters.
                                        open_count++;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (open_count > 0) {
                if (open_count == 1) {
                    // A missing text becomes the placeholder "<без текста>", meaning no text.
                    lastMarkName = TextUtils2.orDefault(lastMarkName, "<без текста>");
                    final TextUtils2.TokenParser markTextParser = new TextUtils2.TokenParser(lastMarkName);
                    // Text starting with an attachments block is cut to what follows the closing
                    // [/attachments] marker.
                    boolean txtAttachments = lastMarkName.startsWith("[attachments]");
                    if (txtAttachments) {
                        markTextParser.next("[/attachments]");
                    }
                    // Line breaks become spaces so the panel shows one line. Example:
                    // "Buy\r\nmilk" becomes "Buy milk" before normalizing.
                    lastMarkName = TextFormatter.normalize(markTextParser.rest().replace("\r\n", " ").replace("\r", " ").replace("\n", " "));

                    if (txtAttachments) {
                        // Two leading spaces: the icon span covers the first and the second
                        // separates icon from text.
                        lastMarkName = String.format("%s%s", "  ", lastMarkName);
                        // mutate gives this copy its own state, so setBounds does not resize other
                        // uses of the same drawable.
                        Drawable serviceMiscImageAttachmentIcon = FileExtensions.loadDrawable("@drawable;vmg_picture").getConstantState().newDrawable().mutate();
                        if (serviceMiscImageAttachmentIcon != null) {
                            // The icon is 80% of the text size in pixels. Example: a text size
                            // converting to 20 px gives a 16 px square.
                            int iconSize = (int) (Dimensions.toPixels(AppPreferences.getTextSize(), alarmPanelInitFragm.getHostActivity()) * 0.8F);
                            serviceMiscImageAttachmentIcon.setBounds(
                                    0,
                                    0,
                                    iconSize,
                                    iconSize
                            );
                            SpannableStringBuilder serviceMiscText = new SpannableStringBuilder(lastMarkName);
                            // The span covers only index 0, so the icon replaces the first space
                            // and the rest of the text renders normally.
                            serviceMiscText.setSpan(new DrawableSpan(serviceMiscImageAttachmentIcon, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            return serviceMiscText;
                        }
                    }
                } else {
                    // Two or more reminders show the fixed phrase "Есть активные напоминания",
                    // meaning there are active reminders.
                    lastMarkName = "Есть активные напоминания";
                }
            } else {
                // No reminders from either source yield empty text.
                lastMarkName = "";
            }

            return lastMarkName;
        } finally {
            // Closes the last cursor held, including when an exception leaves the object lookup
            // early.
            if (mark_cursor != null) {
                mark_cursor.close();
            }
        }
    }
}
