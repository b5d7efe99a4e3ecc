package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.apps.MarkManager;
import app.contacts.GlobalSearchController;
import app.sections.SearchHistory;
import app.session.SessionManager;
import app.ui.BundleUtils;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.StandInTest;

/** Global search (elements over the stand-in, marks locally) as the app's screens start it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchJobTest extends StandInTest {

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
        login("anna@example.org");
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
        login("anna@example.org");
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
