package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.ContactsCache;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import ru.talvovan.app_288000054297.BaseActivity;

/** Grouping and sorting of the contact list: groups in list order with their users by name (ContactsCache + adapter). */
@RunWith(RobolectricTestRunner.class)
public class ContactlistExpandableListAdapterTest {

    @Before
    public void clearGroups() {
        ElementFactory.forType(-1).clear(); // no contact groups of other tests
    }

    /** An element loaded as the catalog loads it (name, content, state). */
    private static Element load(int id, int type, String name, String content, int state) {
        Element e = ElementFactory.getElement(id, type);
        e.loadFields(name, content, state);
        return e;
    }

    private static List<String> titles(List<?> elements) {
        List<String> out = new ArrayList<>();
        for (Object e : elements) out.add(((Element) e).getTitle());
        return out;
    }

    @Test
    public void groupsByPriorityWithTheirUsersByNameOfflineHidden() {
        UserContact boris = (UserContact) load(8101, 2, "Борис", "", 0);
        load(8102, 2, "Анна", "", 0);
        load(8103, 2, "алла", "", 0);
        UserContact vera = (UserContact) load(8104, 2, "Вера", "", 0);
        load(8201, -1, "Работа", "<priority>1</priority><childs>8101,8103</childs>", 0);
        load(8202, -1, "Друзья", "<priority>0</priority><childs>8102</childs>", 0);
        load(8203, -1, "Пустая", "<priority>1</priority>", 0); // same priority as "Работа": by name
        load(8204, -1, "Удалённая", "<priority>0</priority><childs>8104</childs>", 1); // deleted by the server

        ContactsCache cache = new ContactsCache();
        cache.invalidate("test");
        assertEquals(Arrays.asList("Друзья", "Пустая", "Работа"), titles(cache.getAll()));
        assertEquals(Arrays.asList("Друзья", "Работа"), titles(cache.getContacts()));
        assertTrue(boris.isInContacts());
        assertFalse(vera.isInContacts()); // only in the deleted group

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).get();
        ContactlistExpandableListAdapter adapter = new ContactlistExpandableListAdapter(activity, cache.getAll(),
                null, null, null, null, null, false, null, null, null);
        assertEquals(3, adapter.getGroupCount());
        assertEquals("алла", ((Element) adapter.getChild(2, 0)).getTitle()); // case-insensitive order
        assertEquals("Борис", ((Element) adapter.getChild(2, 1)).getTitle());
        adapter.setMultiSelect(true); // hide the offline users: nobody is online
        assertEquals(0, adapter.getChildrenCount(2));
    }

    /** A user online and not away is shown when the offline are hidden; the group counts him among its members. */
    @Test
    public void onlineUserIsShownWhenOfflineHiddenAndCountedInHisGroup() {
        UserContact gleb = (UserContact) load(8105, 2, "Глеб", "", 0);
        Element group = load(8205, -1, "Проект", "<priority>0</priority><childs>8105</childs>", 0);
        assertEquals(1, group.getUserCount());
        assertEquals(Arrays.asList("Глеб"), titles(group.getMembers().items()));

        gleb.status.updateFromServer("online", 0, "test");
        assertTrue(gleb.isOnlineNow());
        ContactsCache cache = new ContactsCache();
        cache.invalidate("test");
        ContactlistExpandableListAdapter adapter = new ContactlistExpandableListAdapter(Robolectric.buildActivity(BaseActivity.class).get(),
                cache.getAll(), null, null, null, null, null, false, null, null, null);
        adapter.setMultiSelect(true);
        assertEquals(1, adapter.getChildrenCount(0));
    }
}
