package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppConfig;
import app.ui.JobQueue;
import talvovan.server.Store;
import talvovan.server.TalvovanServer;

/** Share into the app: an image sent with ACTION_SEND is uploaded and reaches the chosen contact's chat. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private TalvovanServer server;
    private Store.User anna;
    private Store.User boris;

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt")); // anna has boris in her contacts
        anna = server.store.findUser("anna@example.org");
        boris = server.store.findUser("boris@example.org");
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
        await(() -> client.getStatus() == 9);
        idle(20);
    }

    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    private static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View root, String text) throws InterruptedException {
        View v = findText(root, text);
        assertNotNull("no " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(3);
    }

    private File image;

    /** Shares an image to boris: the contact chosen, "Поделиться" confirmed; the upload starts. */
    private Activity shareImageToBoris() throws Exception {
        login(anna);
        image = new File(ApplicationCustom.getAppContext().getCacheDir(), "photo.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        share.setClassName(ApplicationCustom.getAppContext(), FilesSendActivity.class.getName());
        Activity a = Robolectric.buildActivity(FilesSendActivity.class, share).setup().get();
        idle(10);

        // choose the contact, share, confirm
        click(layout(a), "Борис Петров");
        click(layout(a), "Поделиться");
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        return a;
    }

    @Test
    public void sharedImageReachesContactsChat() throws Exception {
        shareImageToBoris();
        await(() -> !server.store.messagesOf(boris.id).isEmpty());

        // boris's chat holds anna's message with the image, which the stand-in serves as uploaded
        Store.Message m = server.store.messagesOf(boris.id).get(0);
        assertEquals(anna.id, m.from);
        java.util.regex.Matcher img = java.util.regex.Pattern.compile("\\[img\\](.+?)\\[/img\\]").matcher(m.text);
        assertTrue(m.text, img.find());
        try (java.io.InputStream in = new java.net.URL(img.group(1)).openStream()) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
    }

    /** Back during the upload cancels the share: nothing reaches boris. */
    @Test
    public void backDuringTheUploadSendsNothing() throws Exception {
        Activity a = shareImageToBoris();
        a.onBackPressed();
        idle(40);
        assertTrue(server.store.messagesOf(boris.id).isEmpty());
    }
}
