package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import app.apps.CatalogStore;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppConfig;
import app.ui.ContextMenuPopup;
import app.ui.JobQueue;
import talvovan.server.Store;
import talvovan.server.TalvovanServer;

/** Base of the job tests: the server stand-in seeded from stubs/server/seed.txt, a login, looper idling. */
public abstract class StandInTest {
    protected TalvovanServer server;

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt"));
    }

    @After
    public void stopServer() throws Exception {
        ContextMenuPopup.dismissAll();
        NetClient.getInstance().setSession(null);
        java.lang.reflect.Method reconnect = Class.forName(NetClient.class.getName() + "$ReconnectTask").getMethod("getInstance");
        reconnect.setAccessible(true);
        JobQueue.removeJob((Runnable) reconnect.invoke(null));
        server.stop();
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    /** Logs the seed user in with the session password the stand-in issued, as the login task does. */
    protected Store.User login(String login) throws Exception {
        Store.User user = server.store.findUser(login);
        NetClient.UserSession session = new NetClient.UserSession();
        session.rvsId = user.id;
        session.login = user.login;
        session.password = user.spwd;
        session.saveToPrefs();
        NetClient client = NetClient.getInstance();
        client.setSession(session);
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && (CatalogStore.instance == null || CatalogStore.instance.getLevel() < 2); i++) {
            idle(1); // the managers start from the main looper and register their packet indexes
        }
        client.restart("test");
        for (int i = 0; i < 300 && client.getStatus() != 9; i++) {
            Thread.sleep(50);
        }
        assertEquals(9, client.getStatus());
        idle(10);
        return user;
    }

    protected static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
