/*
 * Opens the app screen that a tapped or dismissed notification refers to. onReceive accepts only
 * intents whose action carries the prefix built by createResponseAction. It reads the extras and
 * splits the notification tag into type, category and id, then either records a dismissal through
 * NotificationDispatcher or passes the numbers to processNotification. processNotification builds
 * an activity intent with extras for the object type and starts it through
 * BaseActivity.startWithTag: a list screen when the id is negative, a single object otherwise. A
 * null context means the application context plus FLAG_ACTIVITY_NEW_TASK; otherwise
 * FLAG_ACTIVITY_SINGLE_TOP is set when NotificationResponseActivity reports the target key as the
 * last info shown.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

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

import app.session.SessionManager;

import app.apps.MarkManager;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;

import app.text.TextUtils2;

import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.NotificationDispatcher;

import ru.talvovan.app_288000054297.AboutApplicationActivity;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.TalvovanNotificationsActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.MarkEditActivity;
import ru.talvovan.app_288000054297.NotesActivity;
import ru.talvovan.app_288000054297.NotificationResponseActivity;
import ru.talvovan.app_288000054297.OneElementActivity;
import ru.talvovan.app_288000054297.OneNoteActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;

public class NotificationResponseReceiver extends BroadcastReceiver {
    /**
     * Joins the package prefix, the action constant, "true" or "false" and the current time in
     * milliseconds with dots, so actions built in different milliseconds differ. For example,
     * x=true at 1000 ms gives
     * "ru.talvovan.app_288000054297.NOTIFICATION_RESPONSE_ACTION.true.1000".
     */
    public static String createResponseAction(boolean x)
    {
        return String.format("%s.%s.%s.%d","ru.talvovan.app_288000054297","NOTIFICATION_RESPONSE_ACTION",x?"true":"false",System.currentTimeMillis());
    }
    /**
     * Returns false for a null intent or a null action. Otherwise it returns true whenever the
     * action starts with the prefix up to and including the dot after the constant, so both the
     * true and false variants match whatever their timestamp.
     */
    public static boolean isResponseIntent(Intent x)
    {
        if(x==null)
            return false;
        String action=x.getAction();
        if(action==null)
            return false;
        String action2=String.format("%s.%s.","ru.talvovan.app_288000054297","NOTIFICATION_RESPONSE_ACTION");
        return action.startsWith(action2);
    }

    /**
     * Returns true once an activity start has been requested. It also returns true when case 2
     * gets no forum intent back. It returns false when authentication has failed, the type is
     * unsupported, or no target can be found. context may be null; start_elem is used only by type
     * 8.
     */
    public static boolean processNotification(int start_id,int start_cat_id,final int start_obj_type,Element.IdPair start_elem,Context context)
    {
        // When authentication has failed, nothing is opened for any notification.
        if(SessionManager.isUserAuthFailed())
            return false;
        AppLog.logInfo("NRR",String.format("processNotificationObject for id=%d cat_id=%d %s",start_id,start_cat_id,NotificationDispatcher.getTypeLabel(start_obj_type)));
        boolean bNewTask=false;
        // A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so bNewTask forces
        // that flag on every branch below.
        if(context==null)
        {
            bNewTask=true;
            context=ApplicationCustom.getAppContext();
        }
        // List branch. It is entered for a negative id, or for a negative type, which is rejected
        // on the next check.
        if(start_id<0||start_obj_type<0)
        {
            Intent intent=null;
            if(start_obj_type<0)
                return false;
            final String tag;
            // Type 1 opens the main menu on the messages-history tab. SINGLE_TOP is used when that
            // tab or the main screen was last shown, so an existing instance on top receives the
            // intent instead of a new one being stacked. setFlags replaces any earlier flags.
            if(start_obj_type==1)
            {
                AppLog.logInfo("NRR","processNotificationObject show messages history");
                intent = new Intent(context, ContactsMainMenuActivity.class);
                BundleUtils.putString(intent, "start_tab_activity", "messages_history_fragment_code");
                if(bNewTask)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                if(NotificationResponseActivity.isLastInfo(MessagesHistoryFragment.getTabTag())|| NotificationResponseActivity.hasMainLastInfo())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                tag="nrr:message_history";
            }else if(start_obj_type==2) {
                // Type 2 opens the main menu on the forums tab, using the same flag rule as type 1
                // with the forums tab key.
                intent=new Intent(context,ContactsMainMenuActivity.class);
                BundleUtils.putString(intent, "start_tab_activity", "forums_fragment_code");
                AppLog.logInfo("NRA","processNotificationObject show forums");
                if(bNewTask)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                if(NotificationResponseActivity.isLastInfo(ForumsFragment.defaultTabKey())|| NotificationResponseActivity.hasMainLastInfo())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                tag="nrr:forums";
            }else if(start_obj_type==3){
                AppLog.logInfo("NRR","processNotificationObject show marks history");
                intent = new Intent(context, ContactsMainMenuActivity.class);
                BundleUtils.putString(intent, "start_tab_activity", "all_marks_fragment_code");
                // The value stored here is the string "true", not a boolean extra.
                BundleUtils.putString(intent, "NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
                if(bNewTask)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                if(NotificationResponseActivity.isLastInfo(AllMarksFragment.getTabId()))
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                tag="nrr:marks_reminders";
            }
            else if(start_obj_type==4){
                AppLog.logInfo("NRR","processNotificationObject show all talvovan notifications");
                intent=new Intent(context,TalvovanNotificationsActivity.class);
                // The same label is stored as the filter and used on the next lines to look up the
                // tab index, which yields the last-info key for this list.
                BundleUtils.putString(intent, "talvovan_notification_type", "\u0412\u0441\u0435");
                if(bNewTask)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                if(NotificationResponseActivity.isLastInfo(NotificationsFragment.tagForMode(TabsController.indexOfTab(
                        "\u0412\u0441\u0435"))))
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                tag="nrr:talvovan_notifications";
            }else if(start_obj_type==7){
                AppLog.logInfo("NRR","processNotificationObject show all notes");
                // Type 7 opens the notes list with no extras.
                intent=new Intent(context,NotesActivity.class);
                if(bNewTask)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    if(NotificationResponseActivity.isLastInfo(NotesActivity.getAllNotesTag()))
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                tag="nrr:old_notes";
            }else
                return false;
            // The tag labels this start for BaseActivity.startWithTag.
            BaseActivity.startWithTag(context, intent,tag);
            return true;
        }else{
            Intent intent;
            String tag;
            String notification_tag=null;
            String start_activity;
            String bundle_key;
            Element.TaskElement telement;
            Element.SettingsElement selement;
            // Single-object branch. Cases 4 and 5 start their own intent and return. Cases 1, 2,
            // 3, 7 and 8 leave intent and tag set and fall through to the shared start after the
            // switch.
            switch(start_obj_type)
            {
            case 1:
                {
                    AppLog.logInfo("NRR","processNotificationObject messages for "+String.valueOf(start_id));
                    Intent userIntent = new Intent(context, OtherUserActivity.class);
                    // The user is addressed as an id pair with type 2 and start_id.
                    BundleUtils.putString(userIntent, "bundle_param_element",
                            Element.formatIdPair(2, start_id));
                    start_activity = TextUtils2.getStringFromContext(context, R.string.action_messages_with_user);
                    BundleUtils.putString(userIntent, "user_activity", start_activity);
                    BundleUtils.putBoolean(userIntent,"need_to_scroll_to_first_unread",true);
                    // Only category -13 adds the from_push flag.
                    if(start_cat_id==-13)
                        BundleUtils.putBoolean(userIntent,"from_push",true);
                    if(bNewTask)
                        userIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else
                    if(NotificationResponseActivity.isLastInfo(ChatFragment.messagesCacheKey(start_id)))
                        userIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    tag="nrr:user_msgs";
                    intent=userIntent;
                }
                break;
            case 2:
                {
                    AppLog.logInfo("NRR",String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d",start_id,start_cat_id));
                    // Reads only the first row of the important-messages query: column 0 becomes
                    // unreadTo and column 1 becomes unreadCount. Both stay -1 when there is no
                    // row.
                    String sqlQuery=DbQueries.ChannelQueries.importantQuery(start_id,start_cat_id);
                    int unreadTo=-1,unreadCount=-1;
                    Cursor cur=null;
                    try{
                    cur=DatabaseHelper.rawQuery(sqlQuery);
                    if(cur!=null&&cur.moveToFirst())
                    {
                        unreadTo=cur.getInt(0);
                        unreadCount=cur.getInt(1);
                    }
                    }finally {
                        // The finally block closes the cursor even if reading a column throws.
                        if(cur!=null)
                            cur.close();
                    }
                    Intent forumIntent = BaseActivity.buildOneForumIntent(context, start_id, start_cat_id, false, "", unreadTo, unreadCount);
                    // When no forum intent can be built, the method returns without starting
                    // anything.
                    if(forumIntent==null)
                        return true;
                    if(bNewTask)
                        forumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else
                        if(NotificationResponseActivity.isLastInfo(ForumFragment.forumKey(start_cat_id,start_id)))
                            forumIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    tag="nrr:one_forum";
                    intent=forumIntent;
                }
                break;
            // Types 3 and 7 share the reminder handling, which is chosen by category.
            case 3:
            case 7:
                 // Category -10 opens one note by id, and the note key becomes the last-info key.
                 if(start_cat_id==-10)
                 {
                     AppLog.logInfo("NRR",String.format("processNotificationObject reminders for note_id=%d",start_id));
                     intent = new Intent(context, OneNoteActivity.class);
                     BundleUtils.putInt(intent, "note_id", start_id);
                     notification_tag= OneNoteActivity.formatNoteKey(start_id);
                 }
                 else
                 if((start_cat_id==4)||(start_cat_id==1)||(start_cat_id==2)) {
                     AppLog.logInfo("NRR",String.format("processNotificationObject reminders for el=%d:%d", start_cat_id, start_id));
                     final String sqlQuery=DbQueries.MarkQueryBuilder.remindersQuery();
                     int markNum=-1,markIncrement=-1,markSer=-1,flag=-1,reminder=-1,dateModif=-1,folderId=-1;
                     String periodicReminder="",markText;
                     Cursor cur=null;
                     try{
                         cur=DatabaseHelper.rawQuery(sqlQuery);
                         // The fields come from fixed columns: 0 ser, 1 num, 2 increment, 8 date,
                         // 11 flag, 12 reminder, 13 text, 14 folder.
                         if(cur!=null&&cur.getCount()>0&&cur.moveToFirst())
                         {
                             markText="";
                             markSer=cur.getInt(0);
                             markNum=cur.getInt(1);
                             markIncrement=cur.getInt(2);
                             flag=cur.getInt(11);
                             reminder=cur.getInt(12);
                             dateModif=cur.getInt(8);
                             markText=cur.getString(13);
                             periodicReminder= MarkManager.getMarkPeriod(markSer,markNum);
                             folderId=cur.getInt(14);
                             // several reminders: open the marks list instead of a single mark
                             if(cur.moveToNext())
                                 markIncrement=-1;
                         }else{
                             // With no rows, every field resets to -1, which also selects the
                             // marks-list path.
                             markIncrement=markNum=markSer=flag=reminder=dateModif=folderId=-1;
                             periodicReminder=markText="";
                         }
                     } finally {
                         if(cur!=null)
                             cur.close();
                     }
                     if(markIncrement<0)
                     {
                        //start marks of element
                        boolean bUserMarks=start_cat_id==2;
                        if(bUserMarks)
                            intent=new Intent(context, OtherUserActivity.class);
                        else
                            intent=new Intent(context, OneElementActivity.class);
                        BundleUtils.putString(intent, "bundle_param_element",
                                Element.formatIdPair(start_cat_id,start_id));
                        if(bUserMarks) {
                            start_activity = TextUtils2.getStringFromContext(context, R.string.action_marks_with_user);
                            bundle_key= "user_activity";
                        } else {
                            start_activity = TextUtils2.getStringFromContext(context, R.string.action_element_marks);
                            bundle_key="one_element_start_fragment";
                        }
                        BundleUtils.putString(intent, bundle_key, start_activity);
                        BundleUtils.putBoolean(intent, "marks_try_open_reminder", true);
                        if(bUserMarks)
                            notification_tag= OtherUserMarksFragment2.formatMarksKey(start_cat_id,start_id);
                        else
                            notification_tag = OtherUserMarksFragment.buildMarksKey(start_cat_id,start_id);
                     }else{
                         //go into mark
                         intent=new Intent(context, MarkEditActivity.class);
                         BundleUtils.putString(intent,"bundle_param_element",
                                 Element.formatIdPair(start_cat_id,start_id));
                         BundleUtils.putInt(intent,"mark_ser_id",markSer);
                         BundleUtils.putInt(intent,"mark_num_id",markNum);
                         BundleUtils.putInt(intent,"mark_increment_id",markIncrement);
                         BundleUtils.putInt(intent,"mark_flag",flag);
                         BundleUtils.putInt(intent,"mark_reminder",reminder);
                         BundleUtils.putString(intent,"mark_periodic_reminder", TextUtils2.defaultIfNull(periodicReminder,""));
                         BundleUtils.putInt(intent,"mark_date_modify",dateModif);
                         BundleUtils.putString(intent,"mark_text",markText);
                         BundleUtils.putInt(intent,"mark_folder_id",folderId);
                         notification_tag=MarkEditActivity.markTag(markIncrement);
                     }
                 }else
                     intent=null;
                 if(intent==null)
                     return false;
                 if(bNewTask)
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 else if(NotificationResponseActivity.isLastInfo(notification_tag))
                     intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                 // notification_tag has been set on every path that reaches this point with an
                 // intent.
                 tag="nrr:one_reminder";
                break;
            case 4:
                {
                    AppLog.logInfo("NRR",String.format("processNotificationObject talvovan notification for id=%d cat_id=%d",start_id,start_cat_id));
                    // Looks up the element by id and category and casts it to a task element. Only
                    // a task with status 0 is opened.
                    telement=(Element.TaskElement)ElementFactory.getElement(start_id,start_cat_id);
                    if(telement!=null&&telement.status==0) {
                        intent = new Intent(context, TalvovanNotificationsActivity.class);
                        BundleUtils.putInt(intent, "talvovan_notification_id", start_id);
                        // Picks the tab label: the first fixed label if the task is important,
                        // otherwise the second if it needs an answer, otherwise the same label
                        // that type 4 uses for its list.
                        String notification_type = telement.important? "\u0412\u0430\u0436\u043d\u044b\u0435":(
                                telement.needAnswer?"\u041d\u0443\u0436\u0435\u043d \u043e\u0442\u0432\u0435\u0442":"\u0412\u0441\u0435");
                        BundleUtils.putString(intent, "talvovan_notification_type", notification_type);

                        String tab_tag=NotificationsFragment.tagForMode(TabsController.indexOfTab(notification_type));

                        if(bNewTask)
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        else
                        if(NotificationResponseActivity.isLastInfo(tab_tag))
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        BaseActivity.startWithTag(context, intent,"nrr:one_talvovan_notification");
                        return true;
                    }
                    // A missing task or a non-zero status opens nothing.
                    return false;
                }
            case 5:
                {
                    // Type 5 opens the about screen only for a settings element whose settingsType
                    // is "BIM_VERSION"; any other element returns false.
                    selement=(Element.SettingsElement)ElementFactory.getElement(start_id,start_cat_id);
                    if(selement!=null&&selement.settingsType.equals("BIM_VERSION"))
                        intent=new Intent(context, AboutApplicationActivity.class);
                    else
                        intent=null;
                    if(intent!=null)
                    {

                        if(bNewTask)
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        else
                            if(NotificationResponseActivity.isLastInfo(AboutApplicationActivity.screenKey()))
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        tag="nrr:app_event";
                        BaseActivity.startWithTag(context, intent,tag);
                        return true;
                    }
                    return false;
                }
            case 8:
                {
                    // Type 8 looks up one mark by category and id. The mark editor is filled from
                    // the same column layout as the reminder case.
                    final String sqlQuery=DbQueries.MarkQueryBuilder.markQuery(start_cat_id,start_id);
                    boolean found=false;
                    int markNum=-1,markIncrement=-1,markSer=-1,flag=-1,reminder=-1,dateModif=-1,folderId=-1;
                    String periodicReminder="",markText="";
                    Cursor cur=null;
                    try{
                        cur=DatabaseHelper.rawQuery(sqlQuery);
                        if(cur!=null&&cur.getCount()>0&&cur.moveToFirst())
                        {
                            markSer=cur.getInt(0);
                            markNum=cur.getInt(1);
                            markIncrement=cur.getInt(2);
                            flag=cur.getInt(11);
                            reminder=cur.getInt(12);
                            dateModif=cur.getInt(8);
                            markText=cur.getString(13);
                            periodicReminder= MarkManager.getMarkPeriod(markSer,markNum);
                            folderId=cur.getInt(14);
                            found=true;
                        }
                    } finally {
                        if(cur!=null)
                            cur.close();
                    }
                    if(found) {
                        // mark with citation and reminder
                        intent = new Intent(context, MarkEditActivity.class);
                        BundleUtils.putString(intent, "bundle_param_element",
                                Element.formatIdPair(start_cat_id, start_id));
                        BundleUtils.putInt(intent, "mark_ser_id", markSer);
                        BundleUtils.putInt(intent, "mark_num_id", markNum);
                        BundleUtils.putInt(intent, "mark_increment_id", markIncrement);
                        BundleUtils.putInt(intent, "mark_flag", flag);
                        BundleUtils.putInt(intent, "mark_reminder", reminder);
                        BundleUtils.putString(intent, "mark_periodic_reminder", TextUtils2.defaultIfNull(periodicReminder, ""));
                        BundleUtils.putInt(intent, "mark_date_modify", dateModif);
                        BundleUtils.putString(intent, "mark_text", markText);
                        BundleUtils.putInt(intent, "mark_folder_id", folderId);
                        notification_tag=MarkEditActivity.markTag(markIncrement);
                    }else{
                        // When the mark is not found, this falls back to the marks list of
                        // start_elem, using its type and id rather than start_cat_id and start_id.
                        // Both must be positive, otherwise the method returns false.
                        if((start_elem!=null)&&(start_elem.type>0)&&(start_elem.id>0)) {
                            boolean bUserMarks = start_elem.type== 2;
                            if (bUserMarks)
                                intent = new Intent(context, OtherUserActivity.class);
                            else
                                intent = new Intent(context, OneElementActivity.class);
                            BundleUtils.putString(intent, "bundle_param_element",
                                    Element.formatIdPair(start_elem.type, start_elem.id));
                            if (bUserMarks) {
                                start_activity = TextUtils2.getStringFromContext(context, R.string.action_marks_with_user);
                                bundle_key = "user_activity";
                            } else {
                                start_activity = TextUtils2.getStringFromContext(context, R.string.action_element_marks);
                                bundle_key = "one_element_start_fragment";
                            }
                            BundleUtils.putString(intent, bundle_key, start_activity);
                            BundleUtils.putBoolean(intent, "marks_try_open_reminder", true);
                            if (bUserMarks)
                                notification_tag = OtherUserMarksFragment2.formatMarksKey(start_elem.type, start_elem.id);
                            else
                                notification_tag = OtherUserMarksFragment.buildMarksKey(start_elem.type, start_elem.id);
                        }else
                            intent=null;

                    }
                    if(intent==null)
                        return false;
                    if(bNewTask)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else if(NotificationResponseActivity.isLastInfo(notification_tag))
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    tag="nrr:mark_periodic_reminder";
                }
                break;
            default:
                return false;
            }
            // This is the shared start for cases 1, 2, 3, 7 and 8, using the intent and tag that
            // each case prepared.
            BaseActivity.startWithTag(context, intent,tag);
            return true;
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent without the response action prefix, including null, is ignored.
        if(!isResponseIntent(intent))
            return;

        final int start_obj_type;
        final String start_obj_notification;
        final Element.IdPair start_elem;
        final long max_date;
        final boolean user_deleted_notification;

        if(intent!=null)
        {
            start_obj_type=BundleUtils.getInt(intent,"nrr_start_obj_type",-1);
            start_obj_notification=BundleUtils.getString(intent,"nrr_start_notification","");
            user_deleted_notification=BundleUtils.getBoolean(intent,"nrr_user_deleted_notification",false);
            // The max date is read as an int extra with a default of 0 and then widened to long.
            max_date=BundleUtils.getInt(intent,"nrr_notification_type_max_date",0);
            start_elem=Element.parseIdPair(BundleUtils.getString(intent,"nrr_element",""));
        }else {
            start_obj_notification=null;
            start_obj_type=-1;
            user_deleted_notification=false;
            max_date=0;
            start_elem=null;
        }

        // Work goes ahead only when there is a non-empty notification tag or a positive type.
        if( ((start_obj_notification!=null)&&(start_obj_notification.length()>0)) || (start_obj_type>0))
        {
            // beginNotificationsUpdate is paired with endNotificationsUpdate in finally, so the
            // pair is balanced on the deletion return too.
            NotificationDispatcher.beginNotificationsUpdate();
            try {
                String tag=String.format("processIntent %s tag=%s",NotificationDispatcher.getTypeLabel(start_obj_type),TextUtils2.defaultIfNull(start_obj_notification,"(null)"));
                AppLog.logInfo("NRR",tag);
                AppLog.logService("NRR:"+tag);

                //extract data from tag
                String tag_str=TextUtils2.defaultIfNull(start_obj_notification,"");
                int start_id=-1;
                int start_cat_id=-1;
                int start_obj_type_from_str=-1;
                // The tag has the form "type:category:id", and each part is read up to ':' with -1
                // as the default. For example, "8:4:17" gives type 8, category 4 and id 17, and
                // that type replaces the extra's type.
                if(tag_str.length()>0)
                {
                    final TextUtils2.StringScanner scanner=new TextUtils2.StringScanner(tag_str);
                    start_obj_type_from_str=scanner.readIntUntilChar(':',-1); //object type
                    start_cat_id=scanner.readIntUntilChar(':',-1); //category id
                    start_id=scanner.readIntUntilChar(':',-1); //object id
                }else{
                    // Without a tag, the id stays -1, so processNotification takes the list branch
                    // for the extra's type. For example, type 2 opens the forums tab.
                    start_obj_type_from_str=start_obj_type<0?-1:start_obj_type;
                }
                // A dismissed notification only records the last event date for its type with
                // max_date, logs the event, and opens nothing.
                if(user_deleted_notification)
                {
                    NotificationDispatcher.setLastEventDate(start_obj_type_from_str,"delete notification",max_date,true);

                    final String tag2=String.format("deleteIntent for %s tag=%s",NotificationDispatcher.getTypeLabel(start_obj_type_from_str),TextUtils2.defaultIfNull(start_obj_notification,"(null)"));
                    AppLog.logWarning("NRR",tag2);
                    AppLog.logService("NRR:"+tag2);

                    return;
                }
                // The result of processNotification is ignored here.
                processNotification(start_id,start_cat_id,start_obj_type_from_str,start_elem,context);
            }finally {
                NotificationDispatcher.endNotificationsUpdate();
            }
        }
    }
}
