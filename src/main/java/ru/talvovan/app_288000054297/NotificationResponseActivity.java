/*
 * Turns a notification click into the screen it points at, or shows the pending notifications when
 * there is no single target. Intent extras reach processNotificationTag, which splits a
 * colon-separated tag into a category, a type and an id; processNotificationObject then picks the
 * target screen from the category, fills its extras, sets launch flags, starts it and finishes the
 * instance held in currentInstance. The static flags and the two last-info keys are shared by
 * every caller: a target whose key equals a stored key is brought forward with CLEAR_TOP and
 * SINGLE_TOP instead of being stacked again. onStart and onResume first consume any start request;
 * otherwise loadNotifications fills a flat list for one active category, grouped lists for
 * several, or jumps straight to a lone item.
 */
package ru.talvovan.app_288000054297;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import adapter.NotificationGroupAdapter;
import app.adapter.NotificationResponseAdapter;
import app.apps.MarkManager;
import app.contacts.TabsController;
import app.forum.AllMarksFragment;
import app.forum.ChatFragment;
import app.forum.ForumFragment;
import app.forum.ForumsFragment;
import app.forum.MessagesHistoryFragment;
import app.forum.NotificationsFragment;
import app.forum.OtherUserMarksFragment;
import app.forum.OtherUserMarksFragment2;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.InnerLinkRouter;
import app.ui.LinkPatterns;
import app.ui.ListViewStyler;
import app.ui.NotificationDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as a screen and as a click listener, so the list adapters can pass this instance back
 * in and have row taps reach onClick.
 */
public class NotificationResponseActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Set in onCreate and cleared in onDestroy; processNotificationObject finishes this instance
     * when asked to close the previous screen, so the list disappears behind the target it opens.
     */
    private static NotificationResponseActivity currentInstance;
    /**
     * Set to true by processNotificationObject once a logged-in request is handled, and reset in
     * onCreate, onStart and onResume; while it is true, loadNotifications and message 60 skip
     * rebuilding the lists.
     */
    public static boolean notificationHandled;
    /**
     * Screen keys kept by setLastInfo in two slots; isLastInfo compares a target's key against
     * both to choose reuse flags, and hasMainLastInfo checks whether either slot starts with
     * "main:".
     */
    public static String mainLastInfo;
    public static String secondaryLastInfo;
    private NotificationResponseAdapter oneGroupAdapter;
    private NotificationGroupAdapter groupAdapter;
    /**
     * Category requested at start; -1000000 means no pending request, which is what onStart and
     * onResume reset it to once they have consumed it.
     */
    private int startObjType;
    private ListView oneGroupListView;
    private ExpandableListView expandableListView;
    /**
     * Backing lists handed to the two adapters in onCreate; they are replaced in place from posted
     * runnables, followed by notifyDataSetChanged so the adapters see the new contents.
     */
    private List<Object> oneGroupItems = new ArrayList<>();
    private List<Object> groupItems = new ArrayList<>();
    /**
     * Start request read from the launch intent in onCreate and passed on once by onStart or
     * onResume; startElement is the fallback target for category 8 when no mark row exists.
     */
    private Element.IdPair startElement = null;
    private String startNotification = null;
    private String additionalData = null;
    private boolean fromPush = false;

    /**
     * Joins both last-info slots, with a null slot counted as empty: main null and secondary "b"
     * give "b".
     */
    public static String getCombinedLastInfo()
    {
        return TextUtils2.valueOrDefault(mainLastInfo, "") + TextUtils2.valueOrDefault(secondaryLastInfo, "");
    }

    /**
     * Hides the home and up affordances and titles the bar after a category; loadNotifications
     * passes -1 when several categories are shown together.
     */
    private void setupActionBar(int mode)
    {
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(NotificationDispatcher.getTypeTitle(mode));
        }
    }

    /**
     * True when the key matches either slot, so a screen stored in the secondary slot is reused
     * just like the main one.
     */
    public static boolean isLastInfo(final String currentInfo)
    {
        return isLastInfoFor(currentInfo, true) || isLastInfoFor(currentInfo, false);
    }

    /**
     * Always logs the comparison first, with null written as "(null)", before checking the key.
     */
    public static boolean isLastInfoFor(final String currentInfo, boolean getCurrent)
    {
        String last;
        if (getCurrent)
        {
            last = mainLastInfo;
        }
        else
        {
            last = secondaryLastInfo;
        }
        AppLog.logInfo("NRA", String.format("last info check: last=\"%s\" now=\"%s\"", TextUtils2.valueOrDefault(last, "(null)"), TextUtils2.valueOrDefault(currentInfo, "(null)")));
        // A null or empty key never matches, even when the chosen slot is also empty, so a target
        // with no key is never opened with reuse flags.
        if (currentInfo != null && currentInfo.length() != 0)
        {
            return currentInfo.equals(last);
        }
        return false;
    }

    /**
     * Checks both slots: with secondaryLastInfo set to "main:x" and mainLastInfo null this still
     * returns true.
     */
    public static boolean hasMainLastInfo()
    {
        return isMainLastInfoFor(true) || isMainLastInfoFor(false);
    }

    /**
     * Same slot choice as isLastInfoFor, but tests the stored value's prefix instead of comparing
     * it with a given key.
     */
    public static boolean isMainLastInfoFor(boolean getCurrent)
    {
        String last;
        if (getCurrent)
        {
            last = mainLastInfo;
        }
        else
        {
            last = secondaryLastInfo;
        }
        if (last != null && last.length() != 0)
        {
            return last.startsWith("main:");
        }
        return false;
    }

    /**
     * Lets another screen handle a launch intent carrying this screen's extras without opening
     * this screen; the caller supplies fromPush instead of reading it from the extras.
     */
    public static boolean handleIntent(Intent intent, BaseActivity activity, boolean fromPush)
    {
        if (intent == null)
        {
            return false;
        }
        // Here a missing category defaults to -1 rather than the -1000000 sentinel used in
        // onCreate; both values fail the category >= 0 checks further on.
        int startObjType = BundleUtils.getIntExtra(intent, "npa_start_obj_type", -1);
        String startNotification = BundleUtils.getStringExtra(intent, "npa_start_notification", "");
        String additionalData = BundleUtils.getStringExtra(intent, "npa_additional_data", null);
        Element.IdPair startElement = Element.parseIdPair(BundleUtils.getStringExtra(intent, "npa_element", ""));
        // Returns false without logging when the intent has neither a tag nor a category, so the
        // caller can go on with its own handling.
        if ((startNotification == null || startNotification.length() <= 0) && startObjType < 0)
        {
            return false;
        }
        return processNotificationTag(startNotification, startObjType, activity, additionalData, startElement, fromPush);
    }

    /**
     * Opens one item when both id and category are non-negative, or the overview screen of a
     * category when id is negative. Returns true once a screen has been started, and in the few
     * cases where the request is treated as done anyway; returns false when logged out, for an
     * unknown category or when no target could be built, so loadNotifications can fall back to
     * showing its list.
     */
    public static boolean processNotificationObject(int id, int type, int objType, boolean closePrevious, BaseActivity activity, String tag, String additionalData, Element.IdPair elementIdPair, boolean fromPush)
    {
        // Checked before the handled flag is set, so a logged-out request leaves
        // notificationHandled untouched.
        if (SessionManager.isLoggedOut())
        {
            return false;
        }
        notificationHandled = true;
        String logMessage = String.format("processNotificationObject for id=%d cat_id=%d type=%d last=%s", id, type, objType, String.valueOf(closePrevious));
        AppLog.logInfo("NRA", logMessage);
        AppLog.logService("NRA:" + logMessage);
        // Without an activity, the application context is used; Android then requires
        // FLAG_ACTIVITY_NEW_TASK, and that is why every branch below tests useAppContext before
        // choosing flags.
        Context context;
        boolean useAppContext;
        if (activity == null)
        {
            context = ApplicationCustom.getAppContext();
            useAppContext = true;
        }
        else
        {
            context = activity;
            useAppContext = false;
        }
        // A tag such as "2:5:17" gives id 17, type 5 and category 2, which lands here; a tag
        // without an id leaves id at -1 and goes to the overview branch below.
        if (id >= 0 && objType >= 0)
        {
            // Both branches reset the category's pending events before opening anything, with a
            // different reason text for each.
            NotificationDispatcher.resetLastEvents(objType, "click notification1");
            Intent intent;
            String startTag;
            switch (objType)
            {
                // A single conversation with a user; the element passed on is always built with
                // type 2 and the given id.
                case 1:
                {
                    AppLog.logInfo("NRA", "processNotificationObject messages for " + String.valueOf(id));
                    intent = new Intent(context, OtherUserActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatIdPair(2, id));
                    BundleUtils.putStringExtra(intent, "user_activity", TextUtils2.getStringFromContext(context, R.string.action_messages_with_user));
                    BundleUtils.putBooleanExtra(intent, "need_to_scroll_to_first_unread", true);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    // Type -13 adds a second push marker alongside the string form of fromPush
                    // that every branch sets.
                    if (type == -13)
                    {
                        BundleUtils.putBooleanExtra(intent, "from_push", true);
                    }
                    // From an activity, the conversation is reused with CLEAR_TOP and SINGLE_TOP
                    // only when its cache key is one of the stored last-info keys; otherwise a new
                    // copy is stacked.
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String bIn1 = ChatFragment.messagesCacheKey(id);
                        if (NotificationResponseActivity.isLastInfo(bIn1))
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject messages for %d lastInfo=%s", id, bIn1));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    // The same close step repeats in every branch: the list screen is finished
                    // before the target starts, and the static is cleared so it is not finished
                    // twice.
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:one_user_msg";
                    break;
                }
                // Opens a forum at its important message; here type is the forum category and id
                // the forum.
                case 2:
                {
                    AppLog.logInfo("NRA", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d", id, type));
                    // Stay at -1 when the query returns no row, and are passed on as -1 in that
                    // case.
                    int forum_msg_ser_id = -1, forum_msg_num_id = -1;
                    Cursor cursor1 = null;
                    try
                    {
                        // Only the first row is read: column 0 gives the ser id and column 1 the
                        // num id.
                        cursor1 = DatabaseHelper.rawQuery(DbQueries.ChannelQueries.forumImportant(id, type));
                        if (cursor1 != null && cursor1.moveToFirst())
                        {
                            forum_msg_ser_id = cursor1.getInt(0);
                            forum_msg_num_id = cursor1.getInt(1);
                        }
                    }
                    finally
                    {
                        if (cursor1 != null)
                        {
                            cursor1.close();
                        }
                    }
                    // The same ids are also written as extras below, after the null check.
                    intent = BaseActivity.createForumIntent(context, id, type, false, "", forum_msg_ser_id, forum_msg_num_id);

                    // A forum that cannot be opened still reports the request as handled, so
                    // loadNotifications does not show its list for it.
                    if (intent == null)
                    {
                        return true;
                    }
                    BundleUtils.putIntExtra(intent, "forum_msg_ser_id", forum_msg_ser_id);
                    BundleUtils.putIntExtra(intent, "forum_msg_num_id", forum_msg_num_id);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String fIn = ForumFragment.forumKey(type, id);
                        if (NotificationResponseActivity.isLastInfo(fIn))
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d lastInfo=%s", id, type, fIn));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:one_forum";
                    break;
                }
                // Reminders for categories 3 and 7 share this branch; type -10 means a note, while
                // other types are looked up among the stored reminders.
                case 3:
                case 7:
                {
                    String markKey;
                    boolean openForResult;
                    // markKey becomes the reuse key for the flag test and openForResult decides
                    // whether the target is started for a result.
                    if (type != -10)
                    {
                        AppLog.logInfo("NRA", String.format("processNotificationObject reminders for %d:%d", type, id));
                        Cursor cursor = null;
                        int mark_reminder = -1;
                        int idx = -1;
                        int markId = -1;
                        int markCatId = -1;
                        int markFlag = -1;
                        int markDateModify = -1;
                        String markText = "";
                        int markFolderId = -1;
                        String remindersIn = "";
                        try
                        {
                            // Scans every reminder row for one whose column 5 equals the id and
                            // whose column 4 equals the type.
                            cursor = DatabaseHelper.rawQuery(DbQueries.MarkBuilder.allReminders());
                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                            {
                                boolean bFound = false;
                                boolean hasNext = true;
                                // Each pass copies the current row's fields before advancing, so
                                // after a match they hold the matching row; without a match they
                                // hold the last row and only idx is reset to mark the miss.
                                while (!bFound)
                                {
                                    markId = cursor.getInt(0);
                                    markCatId = cursor.getInt(1);
                                    int remObjType = cursor.getInt(4);
                                    bFound = cursor.getInt(5) == id && remObjType == type;
                                    idx = cursor.getInt(2);
                                    markFlag = cursor.getInt(11);
                                    mark_reminder = cursor.getInt(12);
                                    markDateModify = cursor.getInt(8);
                                    markText = cursor.getString(13);
                                    remindersIn = MarkManager.getMarkPeriod(markId, markCatId);
                                    markFolderId = cursor.getInt(14);
                                    // Exits when there are no more rows; when the match was on the
                                    // last row bFound is already true, so the check below leaves
                                    // idx alone.
                                    hasNext = cursor.moveToNext();
                                    if (!hasNext)
                                    {
                                        break;
                                    }
                                }
                                // no matching row leaves no increment id
                                if (!bFound)
                                {
                                    idx = -1;
                                }
                            }
                        }
                        finally
                        {
                            if (cursor != null)
                            {
                                cursor.close();
                            }
                        }
                        // A matching reminder opens the mark editor with every copied field, and
                        // its increment id also builds the reuse key.
                        if (idx >= 0)
                        {
                            intent = new Intent(context, MarkEditActivity.class);
                            BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatIdPair(type, id));
                            BundleUtils.putIntExtra(intent, "mark_ser_id", markId);
                            BundleUtils.putIntExtra(intent, "mark_num_id", markCatId);
                            BundleUtils.putIntExtra(intent, "mark_increment_id", idx);
                            BundleUtils.putIntExtra(intent, "mark_flag", markFlag);
                            BundleUtils.putIntExtra(intent, "mark_reminder", mark_reminder);
                            BundleUtils.putStringExtra(intent, "mark_periodic_reminder", TextUtils2.valueOrDefault(remindersIn, ""));
                            BundleUtils.putIntExtra(intent, "mark_date_modify", markDateModify);
                            BundleUtils.putStringExtra(intent, "mark_text", markText);
                            BundleUtils.putIntExtra(intent, "mark_folder_id", markFolderId);
                            BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                            // Only this path opens for a result, with request code 3113, when an
                            // activity is available.
                            markKey = MarkEditActivity.markTag(idx);
                            openForResult = true;
                        }
                        else
                        {
                            // No matching reminder: a user element, type 2, opens the user screen
                            // on its marks tab; any other type opens the element screen on its
                            // marks fragment, and both are asked to try opening a reminder.
                            if (type == 2)
                            {
                                intent = new Intent(context, OtherUserActivity.class);
                                BundleUtils.putStringExtra(intent, "user_activity", TextUtils2.getStringFromContext(context, R.string.action_marks_with_user));
                                BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                                markKey = OtherUserMarksFragment2.formatMarksKey(2, id);
                            }
                            else
                            {
                                intent = new Intent(context, OneElementActivity.class);
                                BundleUtils.putStringExtra(intent, "one_element_start_fragment", TextUtils2.getStringFromContext(context, R.string.action_element_marks));
                                BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                                markKey = OtherUserMarksFragment.buildMarksKey(type, id);
                            }
                            BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatIdPair(type, id));
                            BundleUtils.putBooleanExtra(intent, "marks_try_open_reminder", true);
                            openForResult = false;
                        }
                    }
                    else
                    {
                        // Type -10 opens the note screen directly with the id as the note id,
                        // never for a result.
                        AppLog.logInfo("NRA", String.format("processNotificationObject reminders for note_id=%d", id));
                        intent = new Intent(context, OneNoteActivity.class);
                        BundleUtils.putIntExtra(intent, "note_id", id);
                        BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                        markKey = OneNoteActivity.formatNoteKey(id);
                        openForResult = false;
                    }
                    // Flag choice as in the other branches: NEW_TASK from the application context,
                    // otherwise reuse flags only when markKey matches a stored key.
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else if (NotificationResponseActivity.isLastInfo(markKey))
                    {
                        AppLog.logInfo("NRA", String.format("processNotificationObject reminders for %d:%d lastInfo=%s", type, id, markKey));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    // Without an activity there is nothing to return a result to, so even a
                    // matched reminder falls through to a plain tagged start.
                    if (openForResult && activity != null)
                    {
                        BaseActivity.startActivityForResultTagged(activity, intent, 3113, "nra:one_reminder");
                        return true;
                    }
                    startTag = "nra:one_reminder";
                    break;
                }
                // A single app notification; it opens only when the element exists and its status
                // is 0, and otherwise false is returned so the caller can fall back.
                case 4:
                {
                    AppLog.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d", id, type));
                    // The element fetched for this id and type is treated as a task element, which
                    // supplies the status and the important and needAnswer flags.
                    Element.TaskElement taskElement = (Element.TaskElement)ElementFactory.getElement(id, type);
                    String bIn = null;
                    intent = null;
                    if (taskElement != null && taskElement.status == 0)
                    {
                        Intent pushIntent = new Intent(context, TalvovanNotificationsActivity.class);
                        BundleUtils.putIntExtra(pushIntent, "talvovan_notification_id", id);
                        // Picks the notifications tab: important wins over needAnswer, otherwise
                        // the general tab; the same label gives the tab index for the reuse key.
                        String bn_type = "Все";
                        if (taskElement.important)
                        {
                            bn_type = "Важные";
                        }
                        else if (taskElement.needAnswer)
                        {
                            bn_type = "Нужен ответ";
                        }
                        BundleUtils.putStringExtra(pushIntent, "talvovan_notification_type", bn_type);
                        BundleUtils.putStringExtra(pushIntent, "bundle_param_from_push", String.valueOf(fromPush));
                        bIn = NotificationsFragment.tagForMode(TabsController.indexOfTab(bn_type));
                        intent = pushIntent;
                    }
                    // Also true when the element was missing or its status was not 0.
                    if (intent == null)
                    {
                        return false;
                    }
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else if (NotificationResponseActivity.isLastInfo(bIn))
                    {
                        AppLog.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d lastInfo=%s", id, type, bIn));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    // Starts here and returns at once instead of using the shared start after the
                    // switch.
                    BaseActivity.startActivityTagged(context, intent, "nra:one_talvovan_notif");
                    return true;
                }
                // Opens the about screen, but only for a settings element whose settingsType
                // equals "BIM_VERSION"; any other settings element returns false.
                case 5:
                {
                    Element.SettingsElement settingsElement = (Element.SettingsElement)ElementFactory.getElement(id, type);

                    // A missing element and a different settings type both return false before any
                    // intent is made.
                    if (settingsElement == null || !settingsElement.settingsType.equals("BIM_VERSION"))
                    {
                        return false;
                    }
                    intent = new Intent(context, AboutApplicationActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));

                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String bIn = AboutApplicationActivity.screenKey();
                        if (NotificationResponseActivity.isLastInfo(bIn))
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d lastInfo=%s", id, type, bIn));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:app_event";
                    break;
                }
                // Periodic reminder: opens the mark editor for the element's first mark row, or,
                // when there is none, the marks screen of the element given in elementIdPair.
                case 8:
                {
                    Cursor markCursor = null;
                    int markId = -1;
                    int markCatId = -1;
                    int serId = -1;
                    int markFlag = -1;
                    int mark_reminder = -1;
                    int markDateModify = -1;
                    String markText = "";
                    int markFolderId = -1;
                    String remindersIn = "";
                    boolean markReminder = false;
                    try
                    {
                        // Only the first row is used; column 2 gives the increment id that keys
                        // the editor, as idx does in the reminder branch.
                        markCursor = DatabaseHelper.rawQuery(DbQueries.MarkBuilder.forElement(type, id));
                        if (markCursor != null && markCursor.getCount() > 0 && markCursor.moveToFirst())
                        {
                            markId = markCursor.getInt(0);
                            markCatId = markCursor.getInt(1);
                            markCursor.getInt(4);
                            markCursor.getInt(5);
                            serId = markCursor.getInt(2);
                            markFlag = markCursor.getInt(11);
                            mark_reminder = markCursor.getInt(12);
                            markDateModify = markCursor.getInt(8);
                            markText = markCursor.getString(13);
                            remindersIn = MarkManager.getMarkPeriod(markId, markCatId);
                            markFolderId = markCursor.getInt(14);
                            markReminder = true;
                        }
                    }
                    finally
                    {
                        if (markCursor != null)
                        {
                            markCursor.close();
                        }
                    }
                    String bIn;
                    // markReminder is true only when a mark row was read, and that also decides
                    // below whether the editor opens for a result.
                    if (markReminder)
                    {
                        intent = new Intent(context, MarkEditActivity.class);
                        BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatIdPair(type, id));
                        BundleUtils.putIntExtra(intent, "mark_ser_id", markId);
                        BundleUtils.putIntExtra(intent, "mark_num_id", markCatId);
                        BundleUtils.putIntExtra(intent, "mark_increment_id", serId);
                        BundleUtils.putIntExtra(intent, "mark_flag", markFlag);
                        BundleUtils.putIntExtra(intent, "mark_reminder", mark_reminder);
                        BundleUtils.putStringExtra(intent, "mark_periodic_reminder", TextUtils2.valueOrDefault(remindersIn, ""));
                        BundleUtils.putIntExtra(intent, "mark_date_modify", markDateModify);
                        BundleUtils.putStringExtra(intent, "mark_text", markText);
                        BundleUtils.putIntExtra(intent, "mark_folder_id", markFolderId);
                        BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                        bIn = MarkEditActivity.markTag(serId);
                    }
                    else if (elementIdPair != null)
                    {
                        // The fallback element needs a positive type and a positive id; a pair
                        // such as 2 and 40 opens the user screen, while 5 and 40 opens the element
                        // screen.
                        int pairType = elementIdPair.type;
                        if (pairType > 0 && elementIdPair.id > 0)
                        {
                            if (pairType == 2)
                            {
                                intent = new Intent(context, OtherUserActivity.class);
                                BundleUtils.putStringExtra(intent, "user_activity", TextUtils2.getStringFromContext(context, R.string.action_marks_with_user));
                                bIn = OtherUserMarksFragment2.formatMarksKey(2, elementIdPair.id);
                            }
                            else
                            {
                                intent = new Intent(context, OneElementActivity.class);
                                BundleUtils.putStringExtra(intent, "one_element_start_fragment", TextUtils2.getStringFromContext(context, R.string.action_element_marks));
                                bIn = OtherUserMarksFragment.buildMarksKey(elementIdPair.type, elementIdPair.id);
                            }
                            BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatIdPair(elementIdPair.type, elementIdPair.id));
                            BundleUtils.putBooleanExtra(intent, "marks_try_open_reminder", true);
                            BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                        }
                        else
                        {
                            intent = null;
                            bIn = null;
                        }
                    }
                    else
                    {
                        intent = null;
                        bIn = null;
                    }
                    // No mark row and no usable fallback element: nothing is opened and false lets
                    // the caller show its list.
                    if (intent == null)
                    {
                        return false;
                    }
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else if (NotificationResponseActivity.isLastInfo(bIn))
                    {
                        AppLog.logInfo("NRA", String.format("processNotificationObject periodic reminder for %d:%d lastInfo=%s", type, id, bIn));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    // Like the reminder branch, request code 3113, and only when an activity can
                    // receive the result.
                    if (markReminder && activity != null)
                    {
                        BaseActivity.startActivityForResultTagged(activity, intent, 3113, "nra:periodic_reminder");
                        return true;
                    }
                    startTag = "nra:periodic_reminder";
                    break;
                }
                // Any other category with an id, such as 5 handled above or 6 not handled at all,
                // falls here when unlisted and returns false.
                default:
                    return false;
            }
            BaseActivity.startActivityTagged(context, intent, startTag);
        }
        else
        {
            // Reached with a negative id, for example a tag holding only a category; a negative
            // category too means there is nothing to open.
            if (objType < 0)
            {
                return false;
            }
            NotificationDispatcher.resetLastEvents(objType, "click notification2");
            Intent intent;
            String startTag;
            // Overview screens: categories 1, 2 and 3 open the main contacts menu on a given tab,
            // 4 the app notification list, 7 the notes list, and 1013 a URL.
            switch (objType)
            {
                case 1:
                {
                    AppLog.logInfo("NRA", "processNotificationObject show messages history");
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    BundleUtils.putStringExtra(intent, "start_tab_activity", "messages_history_fragment_code");
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String bIn = MessagesHistoryFragment.getTabTag();
                        // For the history and forum tabs, any stored key with the "main:" prefix
                        // is also enough to reuse the menu screen, since both tabs live in that
                        // screen.
                        if (NotificationResponseActivity.isLastInfo(bIn) || NotificationResponseActivity.hasMainLastInfo())
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject show messages history lastInfo=%s main=%s", bIn, String.valueOf(NotificationResponseActivity.hasMainLastInfo())));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:messages_history";
                    break;
                }
                case 2:
                {
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    BundleUtils.putStringExtra(intent, "start_tab_activity", "forums_fragment_code");
                    AppLog.logInfo("NRA", "processNotificationObject show forums");
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String bIn = ForumsFragment.defaultTabKey();
                        if (NotificationResponseActivity.isLastInfo(bIn) || NotificationResponseActivity.hasMainLastInfo())
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject show forums lastInfo=%s main=%s", bIn, String.valueOf(NotificationResponseActivity.hasMainLastInfo())));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:forums";
                    break;
                }
                case 3:
                {
                    AppLog.logInfo("NRA", "processNotificationObject show marks history");
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    BundleUtils.putStringExtra(intent, "start_tab_activity", "all_marks_fragment_code");
                    // Passed as the string "true", not as a boolean extra.
                    BundleUtils.putStringExtra(intent, "NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String bIn = AllMarksFragment.getTabId();
                        if (NotificationResponseActivity.isLastInfo(bIn))
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject show marks history lastInfo=%s", bIn));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:marks_reminders";
                    break;
                }
                // The general notifications tab is always chosen here, whatever was pending.
                case 4:
                {
                    AppLog.logInfo("NRA", "processNotificationObject show all talvovan notifications");
                    intent = new Intent(context, TalvovanNotificationsActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    BundleUtils.putStringExtra(intent, "talvovan_notification_type", "Все");
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String bIn = NotificationsFragment.tagForMode(TabsController.indexOfTab("Все"));
                        if (NotificationResponseActivity.isLastInfo(bIn))
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject show all talvovan notifications lastInfo=%s", bIn));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }

                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:talvovan_notifications";
                    break;
                }
                case 7:
                {
                    AppLog.logInfo("NRA", "processNotificationObject show all notes");
                    intent = new Intent(context, NotesActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else
                    {
                        String bIn = NotesActivity.getAllNotesTag();
                        if (NotificationResponseActivity.isLastInfo(bIn))
                        {
                            AppLog.logInfo("NRA", String.format("processNotificationObject show all notes lastInfo=%s", bIn));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:old_notes_reminders";
                    break;
                }
                // tag holds the URL in this case, not a colon-separated notification tag.
                case 1013:
                {
                    AppLog.logInfo("NRA", "processNotificationObject navigate to url");
                    // The tag carries the URL; an empty or unrecognized URL opens the main screen
                    boolean emptyUrl = TextUtils2.isBlank(tag);
                    // Becomes the return value whenever the URL matched a known pattern.
                    boolean launched;
                    if (!emptyUrl)
                    {
                        String url2 = TextUtils2.identity(tag);
                        // A null match means the URL fits no known pattern; it is then treated
                        // like an empty URL and the main menu opens.
                        LinkPatterns.LinkMatch m = LinkPatterns.match(tag);
                        if (m != null)
                        {
                            Intent pushIntent;
                            // Three kinds of link: a section link and an element link are routed
                            // inside the app, and anything else opens as a web address.
                            if (m.isSectionLink())
                            {
                                InnerLinkRouter.SectionIntentInfo sii = InnerLinkRouter.parseSectionIntentInfo(m.sectionKey);
                                pushIntent = (sii != null) ? InnerLinkRouter.buildSectionIntent(sii, context) : null;
                                launched = false;
                            }
                            else if (m.isElementLink())
                            {
                                // Element links get the forum ids from the match and fromPush in
                                // their intent info.
                                InnerLinkRouter.ElementIntentInfo eii = InnerLinkRouter.buildElementIntentInfo(url2, m.minitelSection, m.elementId, m.typeId, context, m.forumSerId, m.forumNumId, fromPush);
                                pushIntent = (eii != null) ? InnerLinkRouter.buildElementIntent(eii, context) : null;
                                launched = true;
                            }
                            else
                            {
                                // Any scheme is added first; an auth link then has its auth_token
                                // query parameter set to the session token and opens in the in-app
                                // web screen, while other links go to ACTION_VIEW.
                                boolean authLink = m.isAuthLink();
                                String schemedUrl = TextUtils2.addHttpScheme(url2);
                                if (authLink)
                                {
                                    url2 = TextUtils2.replaceQueryParam(schemedUrl, "auth_token", SessionManager.getAuthToken());
                                    pushIntent = InnerLinkRouter.buildWebAppIntent(context, url2);
                                }
                                else
                                {
                                    url2 = schemedUrl;
                                    pushIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                                }
                                launched = false;
                            }
                            // When no intent was built, launched keeps the value set above and
                            // nothing starts.
                            if (pushIntent != null)
                            {
                                BundleUtils.putStringExtra(pushIntent, "bundle_param_from_push", String.valueOf(fromPush));
                                if (useAppContext)
                                {
                                    pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                else
                                {
                                    // The built intent may carry its own reuse key in the
                                    // "NPA_INTENT_LAST_INFO" extra; a missing key never matches,
                                    // so no reuse flags are set.
                                    String pushLastInfo = BundleUtils.getStringExtra(pushIntent, "NPA_INTENT_LAST_INFO", null);
                                    if (NotificationResponseActivity.isLastInfo(pushLastInfo))
                                    {
                                        AppLog.logInfo("NRA", String.format("processNotificationObject navigate to url lastInfo=%s", pushLastInfo));
                                        pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    }
                                }
                                // The log tag for this start includes the final URL, with the auth
                                // token already inserted for auth links.
                                BaseActivity.startActivityTagged(context, pushIntent, String.format("processNotificationObject navigate to url -> %s", url2));
                                launched = true;
                            }
                        }
                        else
                        {
                            // Switches to the main-menu fallback below instead of returning.
                            emptyUrl = true;
                            launched = false;
                        }
                    }
                    else
                    {
                        launched = false;
                    }
                    // A URL that matched a pattern ends here and returns launched, so the list
                    // screen is not closed in that case.
                    if (!emptyUrl)
                    {
                        return launched;
                    }
                    // Empty or unmatched URL: the main menu opens, reused when any stored key
                    // starts with "main:".
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleUtils.putStringExtra(intent, "bundle_param_from_push", String.valueOf(fromPush));
                    if (useAppContext)
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else if (hasMainLastInfo())
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    if (closePrevious && currentInstance != null)
                    {
                        currentInstance.finish();
                        currentInstance = null;
                    }
                    startTag = "nra:push_with_url_empty_url";
                    break;
                }
                default:
                    return false;
            }
            // One tagged start for every overview branch that reached break; branches that had to
            // return early did so above.
            BaseActivity.startActivityTagged(context, intent, startTag);
        }
        return true;
    }

    /**
     * Splits a tag of the form category:type:id and forwards it with closePrevious always true;
     * startObjType is used when the tag is empty or as the default for its first field.
     */
    public static boolean processNotificationTag(String notificationTag, int startObjType, BaseActivity activity, String additionalData, Element.IdPair searchId, boolean fromPush)
    {
        // Nothing to do when there is neither a tag nor a non-negative category; this check
        // repeats the one in handleIntent for callers that come here directly.
        if ((notificationTag == null || notificationTag.length() == 0) && startObjType < 0)
        {
            return false;
        }
        AppLog.logInfo("NRA", String.format("processNotificationObject for tag=\"%s\" type=%d", TextUtils2.valueOrDefault(notificationTag, "(null)"), startObjType));
        // A null tag becomes empty so the length test below and the tag passed on are never null.
        notificationTag = TextUtils2.valueOrDefault(notificationTag, "");
        int type = -1;
        int id = -1;
        int objType;
        // The three reads take the fields in order, with startObjType as the default for the
        // category and -1 for type and id, so a short tag such as "4" leaves id at -1 and goes to
        // the overview of category 4.
        if (notificationTag.length() > 0)
        {
            TextUtils2.StringScanner ss = new TextUtils2.StringScanner(notificationTag);
            objType = ss.readIntUntilChar(':', startObjType);
            type = ss.readIntUntilChar(':', -1);
            id = ss.readIntUntilChar(':', -1);
        }
        else if (startObjType >= 0)
        {
            objType = startObjType;
        }
        else
        {
            objType = -1;
        }
        // When the tag was empty, type and id stay -1, so a pending category opens its overview
        // screen.
        return processNotificationObject(id, type, objType, true, activity, notificationTag, additionalData, searchId, fromPush);
    }

    /**
     * Rebuilds the screen from NotificationDispatcher's active categories: none closes it, one
     * fills the flat list or opens its only item, and several fill the grouped list unless the
     * start category has exactly one item to open.
     */
    private void loadNotifications()
    {
        // A logged-out session has nothing to show, so the screen closes.
        if (SessionManager.isLoggedOut())
        {
            finish();
            return;
        }
        // A notification was already routed during this start or resume; rebuilding the lists now
        // would only flash them before this screen closes.
        if (notificationHandled)
        {
            return;
        }
        // Both lists start hidden; only the one that fits the number of categories is shown below.
        expandableListView.setVisibility(View.GONE);
        oneGroupListView.setVisibility(View.GONE);
        // A copy is taken so the posted runnable below works on a fixed list.
        final ArrayList<Integer> activeTypes = new ArrayList<>();
        activeTypes.addAll(NotificationDispatcher.getActiveTypes());
        if (activeTypes.size() == 0)
        {
            finish();
            currentInstance = null;
            return;
        }
        // One category: its items are copied into a fresh list for the flat adapter.
        if (activeTypes.size() == 1)
        {
            oneGroupListView.setVisibility(View.VISIBLE);
            final int objType = activeTypes.get(0);
            ArrayList<NotificationDispatcher.TypeState> itemsCopy = NotificationDispatcher.getSortedItems(objType);
            final ArrayList<Object> itemsCopy2 = new ArrayList<>();
            itemsCopy2.addAll(itemsCopy);
            setupActionBar(objType);
            int count = itemsCopy2.size();
            // Several items of one category first try that category's overview screen; only when
            // that returns false, as for category 8, which has no overview branch, is the flat
            // list filled on the UI thread.
            if (count > 1)
            {
                // closePrevious is true, so a successful start also finishes this screen.
                if (NotificationResponseActivity.processNotificationObject(-1, -1, objType, true, this, "", null, null, false))
                {
                    return;
                }
                BaseActivity.postToUi(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        oneGroupItems.clear();
                        oneGroupItems.addAll(itemsCopy2);
                        if (oneGroupAdapter != null)
                        {
                            oneGroupAdapter.notifyDataSetChanged();
                        }
                    }
                });
                return;
            }
            else if (count == 1)
            {
                // A single item opens directly; when it or its element is missing, the method
                // returns without filling the list or closing the screen.
                NotificationDispatcher.TypeState firstState = (NotificationDispatcher.TypeState)itemsCopy2.get(0);
                boolean bGoNext = firstState != null && firstState.element != null;
                if (bGoNext)
                {
                    NotificationResponseActivity.processNotificationObject(firstState.element.getId(), firstState.element.getType(), objType, true, this, "", null, null, false);
                }
                return;
            }
            // The category was active but had no items, so the screen closes.
            finish();
            currentInstance = null;
            return;
        }
        // Several categories: a -1 title, then the grouped list is filled on the UI thread.
        setupActionBar(-1);
        expandableListView.setVisibility(View.VISIBLE);
        BaseActivity.postToUi(this, new Runnable()
        {
            @Override
            public void run()
            {
                groupItems.clear();
                groupItems.addAll(activeTypes);
                if (groupAdapter != null)
                {
                    groupAdapter.notifyDataSetChanged();
                }
            }
        });
        // A pending start category from the launch intent with exactly one item skips the grouped
        // view and opens that item; -1000000 means no start category.
        if (startObjType != -1000000)
        {
            List<NotificationDispatcher.TypeState> items = NotificationDispatcher.getSortedItems(startObjType);
            boolean bPrepared = items != null && items.size() == 1;
            if (bPrepared)
            {
                NotificationDispatcher.TypeState firstState = items.get(0);
                int elementId = 0, elementType = 0;
                // bPrepared is reassigned here, so a lone entry with no element falls through to
                // expanding the groups.
                if (bPrepared = firstState != null && firstState.element != null)
                {
                    elementId = firstState.element.getId();
                    elementType = firstState.element.getType();
                }
                if (bPrepared)
                {
                    processNotificationObject(elementId, elementType, startObjType, true, this, "", null, null, false);
                    return;
                }
            }
        }
        // Every group the adapter reports at this point is expanded, and the group click listener
        // set in onCreate keeps taps from collapsing them.
        for (int i = 0, count = groupAdapter.getGroupCount(); i < count; i++)
        {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * Fills one of the two slots read by isLastInfo and hasMainLastInfo; a null value empties that
     * slot, so nothing matches it until it is set again.
     */
    public static void setLastInfo(String lastInfo, boolean isMain)
    {
        if (isMain)
        {
            mainLastInfo = lastInfo;
        }
        else
        {
            secondaryLastInfo = lastInfo;
        }
    }

    /**
     * The base class sets its own title first, then it is replaced with the fixed notifications
     * name and the bar is redrawn.
     */
    @Override
    public void updateTitle()
    {
        super.updateTitle();
        setActionBarTitle(TextUtils2.getStringFromContext(this, R.string.action_talvovan_notifications_name));
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        if (super.handleMessage(msg))
        {
            return true;
        }
        // Only message 60 is handled; it rebuilds the lists unless a notification was already
        // routed, and still returns false so the message is not reported as consumed.
        switch (msg.what)
        {
            case 60:
                if (!notificationHandled)
                {
                    // A rebuild triggered by the message uses -1 as the start category, so the
                    // single-item shortcut in loadNotifications runs for -1 and not for the launch
                    // category.
                    startObjType = -1;
                    loadNotifications();
                }
                return false;
        }
        return false;
    }

    /**
     * The clicked row's view tag is read as a notification tag, with no fallback category and this
     * screen as the activity to close.
     */
    @Override
    public void onClick(View view)
    {
        processNotificationTag(view.getTag().toString(), -1, this, null, null, false);
    }

    /**
     * Reads the launch request into fields, builds both lists with their adapters and shows the
     * layout; the request itself is acted on later in onStart or onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered as the instance that processNotificationObject may finish, and the handled
        // flag is reset for the new screen.
        currentInstance = this;
        notificationHandled = false;
        skipResume = false;
        View view = BaseActivity.getInflater(this).inflate(R.layout.activity_notification_response, null);
        Intent intent = getIntent();

        // Defaults used when there is no intent; with an intent the same sentinel is the default
        // category, so a missing extra still means no pending request.
        startObjType = -1000000;
        startElement = null;
        fromPush = false;
        if (intent != null)
        {
            startObjType = BundleUtils.getIntExtra(intent, "npa_start_obj_type", -1000000);
            startNotification = BundleUtils.getStringExtra(intent, "npa_start_notification", "");
            additionalData = BundleUtils.getStringExtra(intent, "npa_additional_data", null);
            String elementString = BundleUtils.getStringExtra(intent, "npa_element", "");
            // Only the string "true", in any letter case, counts as coming from a push; the extra
            // defaults to empty, so a missing value gives false.
            fromPush = BundleUtils.getStringExtra(intent, "npa_from_push", "").toLowerCase().equals("true");
            startElement = Element.parseIdPair(elementString);
        }
        // Both adapters get this screen as their click listener, which routes row taps to onClick.
        oneGroupAdapter = new NotificationResponseAdapter(this, oneGroupItems, this);

        oneGroupListView = (ListView)view.findViewById(R.id.notificationResponseOneGroupListView);
        // The flat list neither scrolls to new rows on its own nor fades its scrollbar, and draws
        // no dividers.
        oneGroupListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        oneGroupListView.setScrollbarFadingEnabled(false);
        oneGroupListView.setDivider(null);
        ListViewStyler.apply(oneGroupListView, this, true);

        oneGroupListView.setAdapter(oneGroupAdapter);
        groupAdapter = new NotificationGroupAdapter(this, groupItems, this);
        expandableListView = (ExpandableListView)view.findViewById(R.id.notificationResponseExpandableListView);
        expandableListView.setGroupIndicator(null);
        // Returning true marks each group click as handled, so the list does not expand or
        // collapse groups itself and they stay as expanded by loadNotifications.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                return true;
            }
        });
        expandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        expandableListView.setAdapter(groupAdapter);
        setContentView(view);
    }

    /**
     * The static reference is cleared before teardown so processNotificationObject never finishes
     * a destroyed screen.
     */
    @Override
    protected void onDestroy()
    {
        currentInstance = null;
        super.onDestroy();
    }

    /**
     * Acts on the start request at most once, then clears it; later resumes fall through to
     * loadNotifications.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Reset on each resume so loadNotifications and message 60 can rebuild the lists again.
        notificationHandled = false;
        // Unlike onStart, an empty tag also counts here: after onStart has shown the list for an
        // intent without a request, the empty tag left by onCreate is consumed here,
        // processNotificationTag returns false, and the lists are not rebuilt a second time.
        if (startNotification != null || startObjType != -1000000)
        {
            processNotificationTag(startNotification, startObjType, this, additionalData, startElement, fromPush);
            // Clearing the request keeps it from being acted on again on a later resume.
            startNotification = null;
            startObjType = -1000000;
            additionalData = null;
            fromPush = false;
            return;
        }
        loadNotifications();
    }

    /**
     * Runs before onResume, so a real request from the launch intent is routed here and onResume
     * then finds it cleared.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        notificationHandled = false;
        // Requires a non-empty tag or a pending category, so an intent without a request goes
        // straight to loadNotifications.
        if ((startNotification != null && startNotification.length() > 0) || startObjType != -1000000)
        {
            processNotificationTag(startNotification, startObjType, this, additionalData, startElement, fromPush);
            // additionalData is not cleared here, unlike in onResume; the other three fields are
            // reset so onResume does not route the request again.
            startNotification = null;
            startObjType = -1000000;
            fromPush = false;
            return;
        }
        loadNotifications();
    }
}
