package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;

import app.apps.MarkManager;
import app.contacts.GlobalSearchController;
import app.sections.SearchHistory;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppConfig;
import app.ui.BundleUtils;
import app.ui.JobQueue;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import talvovan.server.Store;
import talvovan.server.TalvovanServer;

/** Job 13: global search (elements over the stand-in, marks locally) as the app's screens start it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchJobTest {
    private TalvovanServer server;

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt"));
    }

    @After
    public void stopAll() throws Exception {
        NetClient.getInstance().setSession(null);
        java.lang.reflect.Method reconnect = Class.forName(NetClient.class.getName() + "$ReconnectTask").getMethod("getInstance");
        reconnect.setAccessible(true);
        JobQueue.removeJob((Runnable) reconnect.invoke(null));
        server.stop();
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    private void login(Store.User user) throws Exception {
        NetClient.UserSession session = new NetClient.UserSession();
        session.rvsId = user.id;
        session.login = user.login;
        session.password = user.spwd;
        session.saveToPrefs();
        NetClient client = NetClient.getInstance();
        client.setSession(session);
        SessionManager.getInstance().initUserArea(ApplicationCustom.getAppContext());
        idle(5);
        client.restart("test");
        for (int i = 0; i < 300 && client.getStatus() != 9; i++) {
            Thread.sleep(50);
        }
        assertEquals(9, client.getStatus());
    }

    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Opens the search screen the way the app's screens do (type and text as extras). */
    private static GlobalSearchActivity openSearch(int type, String text) {
        Intent intent = new Intent(ApplicationCustom.getAppContext(), GlobalSearchActivity.class);
        BundleUtils.putInt(intent, "global_search_type", type);
        BundleUtils.putString(intent, "global_search_string", text);
        return Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
    }

    /** The result list of the tab of the given search type, once it shows rows. */
    private static ListView results(GlobalSearchActivity a, int type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle(1);
            for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof GlobalSearchFragment && ((GlobalSearchFragment) f).searchType == type && f.getView() != null) {
                    ListView list = f.getView().findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
                    if (list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                        return list;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void userSearchFindsTheUserAndOpensTheCard() throws Exception {
        login(server.store.findUser("anna@example.org"));
        GlobalSearchActivity a = openSearch(0, "Борис");
        ListView list = results(a, 0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Борис Петров", ((TextView) row.findViewById(R.id.globalSearchItemResultCaption)).getText().toString());
        row.findViewById(R.id.globalSearchItemResultLayout).performClick();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("2:1002", card.getStringExtra("bundle_param_element"));
        ArrayList<String> history = new ArrayList<>();
        SearchHistory.load(GlobalSearchController.searchTypeName(0), history, 0);
        assertEquals("Борис", history.get(0));
    }

    @Test
    public void markSearchFindsAMarkOffline() throws Exception {
        SessionManager.getInstance().initUserArea(ApplicationCustom.getAppContext());
        MarkManager.createMark(null, "Купить молоко", 0, 0, null, "", false, null, null, null);
        MarkManager.createMark(null, "Позвонить Борису", 0, 0, null, "", false, null, null, null);
        ListView list = results(openSearch(3, "молоко"), 3);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Купить молоко", ((app.adapter.SearchItem) list.getAdapter().getItem(0)).text);
    }

    @Test
    public void searchWithoutHitsSaysThereIsNoData() throws Exception {
        login(server.store.findUser("anna@example.org"));
        openSearch(0, "Зюзя");
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle(1);
        }
        assertEquals("Нет данных", ShadowToast.getTextOfLatestToast());
    }

    /** Tab routing: each tab's tag and the query it sends (marks search passes the text to the local search). */
    @Test
    public void eachTabSearchesItsOwnWay() {
        for (int tab = 0; tab < 4; tab++) {
            assertEquals(tab, GlobalSearchController.searchTypeIndex(GlobalSearchController.searchTypeName(tab)));
        }
        assertEquals("молоко", GlobalSearchFragment.buildSearchParamsFull("молоко", 3, 0, "", false));
        assertTrue(GlobalSearchFragment.buildSearchParamsFull("a", 0, 0, "", false).contains("&mode=subjects"));
        assertTrue(GlobalSearchFragment.buildSearchParamsFull("a", 1, 0, "", false).contains("&mode=messages"));
        assertTrue(GlobalSearchFragment.buildSearchParamsFull("a", 2, 30, "", false).contains("&mode=walls&limit=30&offset=30"));
        assertEquals("", GlobalSearchFragment.buildSearchParamsFull("", 0, 0, "", false));
    }
}
