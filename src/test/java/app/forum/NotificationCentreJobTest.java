package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.adapter.EventRenderer;
import app.ui.NotificationChannels;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.StandInTest;
import ru.talvovan.app_288000054297.TalvovanNotificationsActivity;
import talvovan.server.Store;

/** The notification centre lists the server's events in its tabs and sends the user's answer. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCentreJobTest extends StandInTest {

    @Test
    public void centreListsEventsInTheirTabsAndSendsTheAnswer() throws Exception {
        Store.User anna = server.store.findUser("anna@example.org");
        Store.Notification request = server.store.notify(anna, "join_request", "Борис Петров просит принять в канал Новости", "");
        server.store.notify(anna, "follow", "Борис Петров подписался на ваши обновления", "");
        server.store.notify(anna, "password_reset", "Запрошено восстановление пароля", "");
        login(anna.login);
        idle(30); // the catalog with the events arrives
        TalvovanNotificationsActivity a = Robolectric.buildActivity(TalvovanNotificationsActivity.class,
                new Intent(ApplicationCustom.getAppContext(), TalvovanNotificationsActivity.class)).setup().get();
        idle(10);

        HashMap<Integer, ListView> tabs = new HashMap<>();
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationsFragment && f.getView() != null) {
                tabs.put(((NotificationsFragment) f).getMode(), (ListView) ((ViewGroup) f.getView()).getChildAt(0));
            }
        }
        assertEquals(3, tabs.get(NotificationsFragment.MODE_ALL).getAdapter().getCount());
        assertEquals(1, tabs.get(NotificationsFragment.MODE_IMPORTANT).getAdapter().getCount());
        ListView needAnswer = tabs.get(NotificationsFragment.MODE_NEED_ANSWER);
        assertEquals(1, needAnswer.getAdapter().getCount());

        View row = needAnswer.getAdapter().getView(0, null, needAnswer);
        TextView yes = row.findViewById(R.id.talvovanNotificationContentButtonYes);
        assertEquals("Принять", yes.getText().toString());
        yes.performClick();
        for (int i = 0; i < 100 && anna.eventAnswers.isEmpty(); i++) {
            idle(1);
        }
        assertEquals(request.id + ":2:", anna.eventAnswers.get(0));
        row = needAnswer.getAdapter().getView(0, null, needAnswer);
        assertEquals("Принято", ((TextView) row.findViewById(R.id.talvovanNotificationContentNotificationResultText)).getText().toString());
    }

    /**
     * Events arriving over the session while the centre is open: the open tab lists them, the tabs count the unseen
     * ones (all / important / needs an answer), and they become a system notification.
     */
    @Test
    public void eventsArrivingWhileOpenAreListedCountedAndNotified() throws Exception {
        Store.User anna = login("anna@example.org");
        idle(30);
        TalvovanNotificationsActivity a = Robolectric.buildActivity(TalvovanNotificationsActivity.class,
                new Intent(ApplicationCustom.getAppContext(), TalvovanNotificationsActivity.class)).setup().get();
        idle(10);
        ListView all = null;
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationsFragment && ((NotificationsFragment) f).getMode() == NotificationsFragment.MODE_ALL) {
                all = (ListView) ((ViewGroup) f.getView()).getChildAt(0);
            }
        }
        assertEquals(0, all.getAdapter().getCount());

        server.store.notify(anna, "password_reset", "Запрошено восстановление пароля", "");
        server.store.notify(anna, "invite", "Борис Петров приглашает вас в сообщество Ромашка", "");
        TabLayout tabs = a.findViewById(R.id.talvovanNotificationsTabLayout);
        String counts = "";
        for (int i = 0; i < 100 && !counts.equals("2 1 1"); i++) {
            idle(1);
            counts = "";
            for (int t = 0; t < 3; t++) {
                View tab = tabs.getTabAt(t).getCustomView();
                counts += (t > 0 ? " " : "") + (tab.findViewById(R.id.talvovanNotificationCircleLayout).getVisibility() == View.VISIBLE
                        ? ((TextView) tab.findViewById(R.id.talvovanNotificationTabCount)).getText().toString() : "-");
            }
        }
        assertEquals("2 1 1", counts);
        assertEquals(2, all.getAdapter().getCount());

        NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        for (int i = 0; i < 60 && posted == null; i++) {
            idle(1);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (NotificationChannels.getChannelId(4, false).equals(n.getChannelId())) {
                    posted = n;
                }
            }
        }
        assertNotNull(posted);
    }

    /** Grouping into tabs: importance 6 and up is important, 3 to 5 needs an answer, every event is in "all". */
    @Test
    public void tabsGroupEventsByImportance() {
        EventRenderer plain = new EventRenderer(0, "", "EVENT_HTMLTEXT", 1, 0, 0, 0, true, "s");
        EventRenderer answer = new EventRenderer(0, "", "EVENT_DIALOG_YESNO", 2, 0, 5, 0, true, "s");
        EventRenderer important = new EventRenderer(0, "", "EVENT_HTMLTEXT", 3, 0, 6, 0, true, "s");
        for (EventRenderer e : new EventRenderer[]{plain, answer, important}) {
            assertTrue(NotificationsFragment.matchesMode(e, NotificationsFragment.MODE_ALL));
        }
        assertFalse(NotificationsFragment.matchesMode(plain, NotificationsFragment.MODE_IMPORTANT));
        assertFalse(NotificationsFragment.matchesMode(plain, NotificationsFragment.MODE_NEED_ANSWER));
        assertTrue(NotificationsFragment.matchesMode(answer, NotificationsFragment.MODE_NEED_ANSWER));
        assertFalse(NotificationsFragment.matchesMode(answer, NotificationsFragment.MODE_IMPORTANT));
        assertTrue(NotificationsFragment.matchesMode(important, NotificationsFragment.MODE_IMPORTANT));
        assertFalse(NotificationsFragment.matchesMode(important, NotificationsFragment.MODE_NEED_ANSWER));
    }
}
