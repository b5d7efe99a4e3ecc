package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.apps.AppsController;
import app.ui.AppConfig;
import app.ui.JobQueue;
import talvovan.server.Store;
import talvovan.server.TalvovanServer;

/** The session as NetClient's thread runs it against the stand-in server on the loopback (WIRE.md). */
@RunWith(RobolectricTestRunner.class)
public class SessionProtocolTest {

    /** A packet index no manager of the app uses, so only this test's receiver gets its records. */
    private static final int INDEX = 901;

    private TalvovanServer server;
    private Store.User user;

    private SessionManager.NetRecord received;
    private String receivedBody;
    private final CountDownLatch recordArrived = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting(); // talvovan.server=127.0.0.1:HTTP, session on HTTP+1
        user = server.registerUser("anna", "secret", "Anna");
        AppsController.registerReceiver(INDEX, new AppsController.RecordReceiver() {
            @Override
            public void onRecord(SessionManager.NetRecord record, ImageBuffer data) {
                received = record;
                receivedBody = data.readRest();
                recordArrived.countDown();
            }

            @Override
            public void onRecordsDone() {
            }
        });
    }

    @After
    public void stopAll() throws Exception {
        NetClient.getInstance().setSession(null); // stops the session thread
        // a reconnect queued after a dropped connection must not fire during a later test
        JobQueue.removeJob((Runnable) Class.forName(NetClient.class.getName() + "$ReconnectTask")
                .getMethod("getInstance").invoke(null));
        AppsController.unregisterReceiver(INDEX);
        server.stop();
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    /** Logs the user in with the session password the client holds and starts NetClient's thread. */
    private NetClient connect(String spwd) {
        NetClient.UserSession session = new NetClient.UserSession();
        session.rvsId = user.id;
        session.login = user.login;
        session.password = spwd;
        session.saveToPrefs();
        NetClient client = NetClient.getInstance();
        client.setSession(session);
        client.restart("test");
        return client;
    }

    private static void awaitStatus(NetClient client, int status) throws InterruptedException {
        for (int i = 0; i < 300 && client.getStatus() != status; i++) {
            Thread.sleep(50);
        }
        assertEquals("client status", status, client.getStatus());
    }

    @Test
    public void handshakeThenRecordRoundTrip() throws Exception {
        NetClient client = connect(user.spwd);
        awaitStatus(client, 9);
        assertTrue("web session id of the hello", server.sessions().ownsSession(user.id, client.getSessionId()));
        assertTrue(AppsController.isSubscribed(INDEX));

        // client -> server: a record job, answered 0x05 + 0 over the encrypted stream
        int code = MessageCodes.makeCode(4, INDEX);
        ContactInfo job = new ContactInfo(code, NetClient.getSessionRvsId());
        ImageBuffer b = job.getBuffer();
        b.writeCommand(Job.CMD_RECORD);
        b.begin();
        b.writeInt(3);
        b.writeInt(1);
        b.writeInt(user.id);
        b.writeInt(code);
        b.writeInt(1700000000);
        b.writeInt(5);
        b.writeString("привет");
        final CountDownLatch done = new CountDownLatch(1);
        job.onComplete(done::countDown);
        assertTrue(client.addJob(job));
        assertTrue(done.await(15, TimeUnit.SECONDS));
        assertEquals(0, job.errorCode);
        assertTrue("presence sent after the handshake", user.presence.endsWith(";mobile;"));
        List<Store.SessionRecord> kept = server.store.records(INDEX);
        assertEquals(1, kept.size());
        assertEquals(code, kept.get(0).code);

        // server -> client: the same record, read by NetRecord.readFrom and routed by its index
        assertEquals(1, server.sessions().pushRecord(user.id, kept.get(0).payload));
        assertTrue(recordArrived.await(15, TimeUnit.SECONDS));
        assertEquals(3, received.state);
        assertEquals(1, received.count);
        assertEquals(user.id, received.id);
        assertEquals(code, received.code);
        assertEquals(1700000000, received.dayCount);
        assertEquals(5, received.flags);
        assertEquals("привет", receivedBody);
    }

    @Test
    public void refusedKeyExchangeWipesStoredPassword() throws Exception {
        String issued = user.spwd;
        user.spwd = Store.randomHex(16); // the server no longer accepts the password it issued before
        NetClient client = connect(issued);
        awaitStatus(client, 0);
        assertEquals(MessageCodes.ERR_NEED_AUTHORIZATION, NetClient.lastError);
        assertTrue(SessionManager.isUserAuthFailed());
        assertEquals("", NetClient.getStoredPassword());
        assertFalse(server.sessions().isOnline(user.id));
    }

    @Test
    public void droppedConnectionKeepsPasswordAndSchedulesReconnect() throws Exception {
        NetClient client = connect(user.spwd);
        awaitStatus(client, 9);
        server.sessions().stop();
        assertTrue(NetClient.sendCurrentStatus("test"));
        awaitStatus(client, 3); // offline, reconnect queued
        assertEquals(MessageCodes.ERR_DROPPED, NetClient.lastError);
        assertFalse(SessionManager.isUserAuthFailed());
        assertEquals(user.spwd, NetClient.getStoredPassword());
    }
}
