package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model.Element;
import app.model.ElementFactory;

/** Paging of the user directory: pages of subgroups and of users, each closed by a "more" row while entries remain. */
@RunWith(RobolectricTestRunner.class)
public class CatalogNodesTest {

    @Test
    public void subgroupsAndUsersComeInPagesWithMoreRows() {
        Element org = ElementFactory.getElement(8400, 1);
        org.loadFields("Ромашка", "", 0);
        for (int i = 0; i < 17; i++) {
            Element sub = ElementFactory.getElement(8500 + i, 1);
            sub.loadFields(String.format("Отдел %02d", i), "", 0);
            sub.addChild(org, false);
        }
        for (int i = 0; i < 55; i++) { // users join the organisation as the catalog sends them
            ElementFactory.getElement(8600 + i, 2).loadFields(String.format("Сотрудник %02d", i), "<gr_id>8400</gr_id><inner_orgs>8400</inner_orgs>", 0);
        }
        CatalogNodes.rootGroupId = org.getTalvovanId();

        ArrayList<CatalogNodes.CatalogGroup> top = CatalogNodes.getGroups(); // root, first 15 subgroups, "more"
        assertEquals(17, top.size());
        assertTrue(top.get(0).isOrganization);
        assertEquals("Отдел 00", top.get(1).name);
        CatalogNodes.CatalogGroup more = top.get(16);
        assertTrue(more.isMore && !more.isUser);
        assertEquals(15, more.offset);

        ArrayList<CatalogNodes.CatalogGroup> rest = CatalogNodes.loadChildren(more.offset, 15, -1, false, true, top.get(0));
        assertEquals(2, rest.size());
        assertEquals("Отдел 16", rest.get(1).name);
        assertFalse(rest.get(1).isMore);

        ArrayList<CatalogNodes.CatalogGroup> users = CatalogNodes.loadChildren(0, 50, -1, false, false, top.get(0));
        assertEquals(51, users.size());
        assertTrue(users.get(50).isMore && users.get(50).isUser);
        assertEquals(50, users.get(50).offset);
        ArrayList<CatalogNodes.CatalogGroup> last = CatalogNodes.loadChildren(50, 50, -1, false, false, top.get(0));
        assertEquals(5, last.size());
        assertEquals("Сотрудник 54", last.get(4).name);
    }
}
