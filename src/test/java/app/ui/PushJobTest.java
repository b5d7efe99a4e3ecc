package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.NotificationResponseActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.PushFcmListenerService;
import ru.talvovan.app_288000054297.utils.UpdateTokenWorker;
import ru.talvovan.app_288000054297.StandInTest;
import talvovan.server.Store;

/** Pushes become system notifications on the right channel, and the FCM token is registered on the server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest extends StandInTest {
    private Store.User anna;

    @Before
    public void findAnna() {
        anna = server.store.findUser("anna@example.org");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushPostsANotificationWhoseTapOpensTheLinkedScreen() throws Exception {
        login(anna.login);
        PushFcmListenerService service = Robolectric.setupService(PushFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("notif_center", "1").addData("operation", "notify").addData("action", "notify")
                .addData("title", "Новое сообщение").addData("message", "Борис Петров написал вам")
                .addData("url_to", "https://" + AppConfig.OWN_DOMAIN + "/281000001002/dialog").build());
        Notification posted = null;
        for (int i = 0; i < 60 && posted == null; i++) {
            idle(1);
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                posted = n;
            }
        }
        assertNotNull(posted);
        assertEquals(NotificationChannels.getChannelId(1013, false), posted.getChannelId());
        assertEquals("Борис Петров написал вам", shadowOf(posted).getContentText().toString());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationResponseActivity.class.getName(), tap.getComponent().getClassName());
        NotificationResponseActivity response = Robolectric.buildActivity(NotificationResponseActivity.class, tap).setup().get();
        Intent opened = shadowOf(response).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2:1002", opened.getStringExtra("bundle_param_element"));
    }

    @Test
    public void tokenWorkerRegistersTheTokenOnTheServer() throws Exception {
        login(anna.login);
        Robolectric.setupService(PushFcmListenerService.class).onNewToken("fcm-token-1");
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        ListenableWorker.Result result = new UpdateTokenWorker(ApplicationCustom.getAppContext(), params).doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals(Collections.singletonList("fcm-token-1"), anna.pushTokens);

        // a new token replaces the last one on the server
        Robolectric.setupService(PushFcmListenerService.class).onNewToken("fcm-token-2");
        assertEquals(ListenableWorker.Result.success(), new UpdateTokenWorker(ApplicationCustom.getAppContext(), params).doWork());
        assertEquals(Collections.singletonList("fcm-token-2"), anna.pushTokens);
    }

    /** A message push: the sender's new-message notification (type 1) whose tap opens the chat; the badge counts it. */
    @Test
    public void messagePushNotifiesAndCountsOnTheBadge() throws Exception {
        login(anna.login);
        idle(10);
        int before = NotificationDispatcher.getBadgeCount();
        Robolectric.setupService(PushFcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "4").addData("action", "notify").addData("senderid", "1002").addData("sendername", "Борис Петров")
                .addData("msg_id", "77").addData("msg_type", "1").addData("timerecv", String.valueOf(System.currentTimeMillis() / 1000))
                .addData("message", "Привет").addData("next_action", "push-77").build());
        assertEquals(before + 1, NotificationDispatcher.getBadgeCount());
        Notification posted = null;
        for (int i = 0; i < 60 && posted == null; i++) {
            idle(1);
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                posted = n;
            }
        }
        assertNotNull(posted);
        assertEquals(NotificationChannels.getChannelId(1, false), posted.getChannelId());
        assertEquals("Привет", shadowOf(posted).getContentText().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, tap).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2:1002", opened.getStringExtra("bundle_param_element"));

        NotificationDispatcher.updateBadgeCount("test");
        Intent badge = null;
        for (int i = 0; i < 40 && badge == null; i++) {
            idle(1);
            for (Intent sent : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (app.badge.BadgeCounter.ACTION.equals(sent.getAction()) && sent.getIntExtra("badge_count", -1) == before + 1) {
                    badge = sent;
                }
            }
        }
        assertNotNull(badge);
    }

    /**
     * Home pressed on the main screen: a message push shows its notification although the messages tab, a page off
     * screen that was never visited, postponed message notifications while started.
     */
    @Test
    public void messagePushAfterHomeNotifiesWithoutVisitingTheTabs() throws Exception {
        login(anna.login);
        idle(10);
        ActivityController<ContactsMainMenuActivity> main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(ApplicationCustom.getAppContext(), ContactsMainMenuActivity.class)).setup();
        idle(20);
        boolean started = false;
        for (androidx.fragment.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            started |= f instanceof app.forum.MessagesHistoryFragment && f.isAdded() && !f.isResumed();
        }
        assertTrue(started);
        main.pause().stop();
        idle(5);
        Robolectric.setupService(PushFcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "4").addData("action", "notify").addData("senderid", "1002").addData("sendername", "Борис Петров")
                .addData("msg_id", "78").addData("msg_type", "1").addData("timerecv", String.valueOf(System.currentTimeMillis() / 1000))
                .addData("message", "Вы здесь?").addData("next_action", "push-78").build());
        Notification posted = null;
        for (int i = 0; i < 60 && posted == null; i++) {
            idle(1);
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                if (NotificationChannels.getChannelId(1, false).equals(n.getChannelId())) {
                    posted = n;
                }
            }
        }
        assertNotNull(posted);
        assertEquals("Вы здесь?", shadowOf(posted).getContentText().toString());
    }

    /** Message pushes from two senders without a stored chat: the messages history lists both conversations. */
    @Test
    public void pushesFromTwoSendersAreBothListedInTheHistory() throws Exception {
        login(anna.login);
        idle(10);
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        for (Store.User sender : new Store.User[]{server.store.findUser("boris@example.org"), server.store.findUser("dina@example.org")}) {
            Robolectric.setupService(PushFcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("type", "4").addData("action", "notify").addData("senderid", String.valueOf(sender.id))
                    .addData("sendername", sender.login).addData("msg_id", String.valueOf(sender.id)).addData("msg_type", "1")
                    .addData("timerecv", now).addData("message", "Привет").addData("next_action", "push-" + sender.id).build());
        }
        idle(5);
        ActivityController<ContactsMainMenuActivity> main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(ApplicationCustom.getAppContext(), ContactsMainMenuActivity.class)
                        .putExtra("start_tab_activity", "messages_history_fragment_code")).setup();
        idle(5);
        ExpandableListAdapter history = ((ExpandableListView) main.get().findViewById(R.id.messagesHistoryList)).getExpandableListAdapter();
        assertEquals(1, history.getGroupCount());
        assertEquals(2, history.getChildrenCount(0));
        main.pause().stop().destroy();   // a shown messages tab would hold back the next tests' notifications
    }

    /**
     * Channel choice: the channel each notifier posts on (NotificationDispatcher by type, sounding or silent;
     * PushNotifier, UrlPushNotifier, AlarmTimes) is one the app registered at start.
     */
    @Test
    public void notifiersPostOnRegisteredChannels() {
        NotificationManager nm = notifications();
        for (int type : new int[]{1, 2, 3, 4, 7, 8, 1013, -200, -400}) {
            assertNotNull("type " + type, nm.getNotificationChannel(NotificationChannels.getChannelId(type, false)));
        }
        for (int type : new int[]{1, 4, 8, -300}) {
            assertNotNull("silent type " + type, nm.getNotificationChannel(NotificationChannels.getChannelId(type, true)));
        }
    }

    /** Silent mode: whole day when start equals end, quiet inside the window (also across midnight), else allowed. */
    @Test
    public void silentModeFollowsItsWindow() {
        long now = Calendar.getInstance().getTimeInMillis();
        long hour = 3600_000L;
        NotificationDispatcher d = NotificationDispatcher.getInstance();
        d.setSilentMode(false, now - hour, now + hour);
        assertEquals(-1, NotificationDispatcher.getSilentModeStatus());
        d.setSilentMode(true, now, now);
        assertEquals(1, NotificationDispatcher.getSilentModeStatus());
        d.setSilentMode(true, now - hour, now + hour);
        assertEquals(0, NotificationDispatcher.getSilentModeStatus());
        d.setSilentMode(true, now + hour, now + 2 * hour);
        assertEquals(-1, NotificationDispatcher.getSilentModeStatus());
        d.setSilentMode(false, 0, 0);
    }
}
