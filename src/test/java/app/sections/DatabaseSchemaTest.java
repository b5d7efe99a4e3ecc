package app.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import app.apps.FavoriteStore;
import app.model.Element;
import app.model.ElementFactory;
import ru.talvovan.app_288000054297.ApplicationCustom;

/** The local database: created from the schema scripts as the app opens it at start, and its upgrade path. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {
    private Context context;

    @Before
    public void openFresh() {
        context = ApplicationCustom.getAppContext();
        DatabaseHelper.clearInstance(); // the helper is a singleton that outlives the test application
    }

    @After
    public void close() {
        DatabaseHelper.clearInstance();
    }

    /** Opens the database as ApplicationCustom.onCreate does. */
    private SQLiteDatabase openAsApp() {
        SectionSeeder.initDatabase(context, "app_start");
        return DatabaseHelper.getWritableDb();
    }

    /** Replaces the database file by one of an older app version, built by the given statements. */
    private void installOldDatabase(int version, String... statements) {
        File file = new File(openAsApp().getPath());
        DatabaseHelper.clearInstance();
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            old.execSQL(sql);
        }
        old.setVersion(version);
        old.close();
    }

    @Test
    public void everyStatementOfDbQueriesCompilesOnTheTablesTheScriptsCreate() throws Exception {
        SQLiteDatabase db = openAsApp();
        // every statement the screens get from DbQueries (both forms of boolean switches); a String argument is
        // "ROWID", which is valid both as a quoted value and as a column name
        Element user = ElementFactory.getElement(5, 2);
        List<Object> receivers = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        classes.add(DbQueries.class);
        for (Class<?> c : DbQueries.class.getDeclaredClasses()) {
            classes.add(c);
        }
        for (Class<?> c : classes) {
            receivers.add(c);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && Modifier.isPublic(f.getModifiers()) && classes.contains(f.getType())) {
                    receivers.add(f.get(null));
                }
            }
        }
        int compiled = 0;
        for (int r = 0; r < receivers.size(); r++) {
            Object receiver = receivers.get(r);
            Class<?> type = receiver instanceof Class ? (Class<?>) receiver : receiver.getClass();
            for (Method m : type.getDeclaredMethods()) {
                if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) != (receiver instanceof Class)
                        || (m.getReturnType() != String.class && !classes.contains(m.getReturnType()))) {
                    continue; // only what gives a statement or a builder; nothing is written
                }
                for (boolean flag : new boolean[]{false, true}) {
                    Object[] args = new Object[m.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> p = m.getParameterTypes()[i];
                        args[i] = p == int.class ? (Object) 1 : p == long.class ? (Object) 1L : p == boolean.class ? (Object) flag
                                : p == String.class ? "ROWID" : p == Element.class ? user : null;
                    }
                    Object result = m.invoke(receiver instanceof Class ? null : receiver, args);
                    if (classes.contains(m.getReturnType()) && result != null && !receivers.contains(result)) {
                        receivers.add(result); // builders (RequestBuilder, UpdateQuery) give their statements next
                    }
                    if (m.getReturnType() == String.class && result != null) {
                        String sql = (String) result;
                        try {
                            db.compileStatement(sql).close();
                            compiled++;
                        } catch (Exception e) {
                            fail(type.getSimpleName() + "." + m.getName() + ": " + sql + " -> " + e.getMessage());
                        }
                    }
                }
            }
        }
        assertTrue("statements compiled: " + compiled, compiled > 100);
    }

    @Test
    public void upgradeFromVersion53DropsMsgsWithTheOperationColumnElsewhere() {
        installOldDatabase(53,
                "CREATE TABLE MSGS (MSG_USER_ID INTEGER, MSG_NUM_ID INTEGER, MSG_TEXT TEXT, OPERATION_INCREMENT_ID INTEGER)",
                "INSERT INTO MSGS VALUES (7, 1, 'old layout', 1)");
        openAsApp();
        SQLiteDatabase db = DatabaseHelper.getWritableDb();
        assertEquals(61, db.getVersion());
        assertEquals(9, DatabaseHelper.columnIndex(db, "MSGS", "OPERATION_INCREMENT_ID"));
        assertEquals(0, DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS", -1));
        // the favourites table (added in 57, widened in 61) and the other script tables exist now
        FavoriteStore.save(123, 7, 1, 1, "anna", "2:7", 100, 2, "preview");
        assertTrue(FavoriteStore.contains(123, 7, 1));
        assertTrue(DatabaseHelper.tableExists("MARKS"));
    }

    @Test
    public void upgradeKeepsMatchingMsgsAndWidensTheOldFavoritesTable() {
        installOldDatabase(53,
                "CREATE TABLE MSGS (MSG_USER_ID INTEGER NOT NULL, MSG_NUM_ID INTEGER NOT NULL, MSG_CHAT_ID INTEGER NOT NULL,"
                        + " MSG_ADDRESSEE_ID INTEGER, MSG_DIRECTION INTEGER, MSG_DATE INTEGER, MSG_TEXT TEXT, MSG_STATUS INTEGER DEFAULT 0,"
                        + " MSG_TYPE INTEGER NOT NULL DEFAULT 0, OPERATION_INCREMENT_ID INTEGER NULL,"
                        + " CONSTRAINT MSGS_KEY PRIMARY KEY (MSG_NUM_ID, MSG_TYPE))",
                "INSERT INTO MSGS VALUES (7, 1, 7, 5, 1, 100, 'kept', 0, 0, 1)",
                TableSchema.Upgrade.createStatement(),
                "INSERT INTO FAVORITES VALUES (123, 7, 1, 1, 'anna', '2:7', 100)");
        openAsApp();
        assertEquals(1, DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_TEXT='kept'", -1));
        assertTrue(DatabaseHelper.columnExists("FAVORITES", "FAV_DIRECTION"));
        assertTrue(DatabaseHelper.columnExists("FAVORITES", "FAV_PREVIEW"));
        assertTrue(FavoriteStore.contains(123, 7, 1));
    }
}
