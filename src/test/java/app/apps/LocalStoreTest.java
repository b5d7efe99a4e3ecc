package app.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.SessionManager;

/** What the managers store (as the screens call them, offline) reads back through DbQueries as the lists read it. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private MessageSubscriber running;

    @Before
    public void freshDatabase() {
        DatabaseHelper.clearInstance(); // the helper is a singleton that outlives the test application
        running = MessageSubscriber.instance;
    }

    @After
    public void close() {
        MessageSubscriber.instance = running; // the subscribers made here are never started
        DatabaseHelper.clearInstance();
    }

    /** Values of one column of a query's rows. */
    private static List<String> column(String sql, int index) {
        List<String> values = new ArrayList<>();
        Cursor c = DatabaseHelper.rawQuery(sql);
        try {
            while (c.moveToNext()) {
                values.add(c.getString(index));
            }
        } finally {
            c.close();
        }
        return values;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    @Test
    public void marksAreFoundByTheListFiltersUntilDeleted() {
        Element user = ElementFactory.getElement(5, 2);
        // as the marks tab creates a folder and sends marks (flag, reminder, folder)
        Element.ParentedElement folder = MarkManager.createElementRecord("Работа", null);
        MarkManager.createMark(user, "в папке", 2, null, folder, "", false, null, null, null);
        int due = MarkManager.createMark(user, "уже пора", 0, now() - 60, null, "", false, null, null, null);
        MarkManager.createMark(user, "потом", 0, now() + 3600, null, "", false, null, null, null);

        // text column 6 of the filtered list: flag 2 / a reminder ahead (1) / a reminder due (2)
        assertEquals(List.of("в папке"), column(DbQueries.MarkQueryBuilder.filteredMarksQuery(user, -1, -1, 2, 0, true), 6));
        assertEquals(List.of("потом"), column(DbQueries.MarkQueryBuilder.filteredMarksQuery(user, -1, -1, 0, 1, true), 6));
        assertEquals(List.of("уже пора"), column(DbQueries.MarkQueryBuilder.filteredMarksQuery(user, -1, -1, 0, 2, true), 6));
        assertEquals(List.of("в папке"), column(DbQueries.MarkQueryBuilder.buildQuery(folder, -1, -1, true), 6));

        int before = DatabaseHelper.getOneInt("SELECT MAX(MRK_INCREMENT_ID) FROM MARKS", 0);
        MarkManager.deleteMarkByIncrement(user, due);
        assertEquals(2, DbQueries.getMarksCount(2, 5));
        assertFalse(column(DbQueries.MarkQueryBuilder.marksQuery(2, 5), 13).contains("уже пора"));
        // the list's update query still reports the deleted mark (order -1) so the list drops it
        Cursor changed = DatabaseHelper.rawQuery(DbQueries.getUpdatedMarksForElement(user, before, now() - 1, false));
        try {
            int order = 0;
            while (changed.moveToNext()) {
                if ("уже пора".equals(changed.getString(6))) {
                    order = changed.getInt(3);
                }
            }
            assertEquals(-1, order);
        } finally {
            changed.close();
        }
    }

    @Test
    public void favouriteMessageMarkIsFoundByItsLinkAndLeavesFavouritesWhenRemoved() {
        Element chat = ElementFactory.obtain(7, 2);
        SessionManager.IntPair message = new SessionManager.IntPair(7, 42);
        // as FavoriteClickListener adds a private message to favourites
        FavoriteStore.save(123, 7, 42, 1, "anna", "2:7", now(), 1, "Привет");
        MarkManager.createMark(chat, "Привет", null, null, null, "", true, "msgs_with_user", message, null);

        MarkManager.MarkInfo info = MarkManager.getMarkInfo(new MarkManager.MarkRecord(message, "msgs_with_user"));
        assertTrue(info.isMarked && info.isFavorite);
        assertFalse(MarkManager.getMarkInfo(new MarkManager.MarkRecord(message, "feed_msgs")).isMarked);
        assertTrue(FavoriteStore.hasFavoriteMark(123, 7, 42));
        // the mark opens from its key (MarkOpenClickListener) and leads back to the message
        assertEquals(List.of("msgs_with_user"),
                column(DbQueries.MarkQueryBuilder.build(info.markKey.major, info.markKey.minor), 18));
        assertEquals(42, MarkManager.getMsgRecForMark(info.markKey).markKey.minor);

        // as FavoriteRemoveCallback / RemoveMarkCallback take a favourite with a mark out of favourites
        MarkManager.updateMarkSendStatus(chat, info.markKey.major, info.markKey.minor, 7, 42, "msgs_with_user");
        assertFalse(MarkManager.getMarkInfo(new MarkManager.MarkRecord(message, "msgs_with_user")).isFavorite);
        assertFalse(FavoriteStore.isFavorite(123, 7, 42));
    }

    @Test
    public void messagesSentOfflineKeepDistinctLocalIdsAcrossRestarts() {
        // as ChatFragment sends; the subscriber made at start numbers the local messages below the stored ones
        new MessageSubscriber();
        MessageSubscriber.sendMessage(5, "первое", false, -1, true);
        new MessageSubscriber(); // the next start of the app
        MessageSubscriber.sendMessage(5, "второе", false, -1, true);

        assertTrue(MessageSubscriber.suspended);
        List<String> ids = column(DbQueries.ElementQueries.latestMessagesQuery(5, 10, 0), 1);
        List<String> texts = column(DbQueries.ElementQueries.latestMessagesQuery(5, 10, 0), 6);
        assertEquals(2, texts.size());
        assertTrue(texts.containsAll(List.of("первое", "второе")));
        assertTrue(!ids.get(0).equals(ids.get(1)) && Integer.parseInt(ids.get(0)) < 0 && Integer.parseInt(ids.get(1)) < 0);
        // the history tab lists the chat once (column 2: chat id)
        assertEquals(List.of("5"), column(DbQueries.ElementQueries.build(), 2));
    }

    /** A post's earlier text is kept only when a published post's text changes; deletion and unpublished drafts keep none. */
    @Test
    public void editedPostsKeepTheirEarlierVersions() {
        ChannelStorage.storePost(7, 4, 1001, 1, 0, 0, 0, 0, 0, 0, 1001, 2, 100, 1001, 0, 0, 1, 0, 0, 0, "", "черновик", 1);
        ChannelStorage.storePost(7, 4, 1001, 1, 0, 0, 0, 0, 0, 0, 1001, 2, 100, 1001, 0, 0, 1, 0, 0, 0, "", "не отправлен", 2);
        ChannelStorage.storePost(7, 4, 1001, 1, 55, 0, 0, 0, 0, 0, 1001, 2, 100, 1001, 0, 0, 0, 0, 0, 0, "Анна", "не отправлен", 3);
        assertEquals(0, DbQueries.MessageIds.getAuthorGroup(55)); // the draft was never published; the echo changes nothing

        ChannelStorage.storePost(7, 4, 1001, 1, 55, 0, 0, 0, 0, 0, 1001, 2, 100, 1001, 0, 0, 0, 200, 0, 0, "Анна", "исправлен", 4);
        ChannelStorage.storePost(7, 4, 1001, 1, 55, 0, 0, 0, 0, 0, 1001, 2, 100, 1001, 0, 0, 2, 300, 0, 0, "Анна", "", 5);
        assertEquals(55, DbQueries.ChannelQueries.findGroupIndex(1001, 1));
        assertEquals(Arrays.asList("не отправлен"), column(DbQueries.MessageIds.buildQuery(55), 10));
        assertEquals(-1, DbQueries.ChannelQueries.findGroupIndex(1001, 2));
    }
}
