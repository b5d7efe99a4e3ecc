package ru.talvovan.app_288000054297;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import talvovan.server.TalvovanServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Android is not here, so Robolectric hosts it. The manifest's
 * Application is created, then the launcher activity (or the activity named by the first argument,
 * opened by an Intent carrying the key=value arguments as string extras) is created, started and
 * resumed. It prints the texts the screen shows and saves a picture of it to target/screen.png.
 * The app is pointed (setting talvovan.server) at the server stand-in, started here on 127.0.0.1 and
 * seeded from stubs/server/seed.txt.
 *
 * Usage: AppStart ["ActivityName key=value ..."]
 */
public class AppStart {
    public static void main(String[] args) throws Exception {
        TalvovanServer server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt"));
        // the files server (Debian's rclone serving WebDAV), named to the app in the WEBDAV settings
        talvovan.server.WebDavServer dav = null;
        try {
            dav = talvovan.server.WebDavServer.start("anna", "webdav1");
            server.store.webdav = new String[]{dav.url, dav.login, dav.password};
            System.out.println("WebDAV (rclone) at " + dav.url + " folder " + dav.root + ", login anna / webdav1");
        } catch (java.io.IOException e) {
            System.out.println("no WebDAV server: " + e.getMessage());
        }
        System.setProperty("app.start.args", String.join("\n", String.join(" ", args).trim().split("\\s+")));
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        if (dav != null) {
            dav.stop();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone whose screen is the 720x1280 picture (the app sizes by density)
    public static class Host {
        @Test
        public void boot() throws Exception {
            String[] args = System.getProperty("app.start.args", "").split("\n");
            String name = args[0].isEmpty() ? "ContactsMainMenuActivity" : args[0];
            if (!name.contains(".")) {
                name = AppStart.class.getPackage().getName() + "." + name;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(AppStart.class.getPackage().getName(), name);
            for (int i = 1; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq > 0) {
                    intent.putExtra(args[i].substring(0, eq), args[i].substring(eq + 1));
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // let the app's own background work (session, database) hand its results to the UI
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " ==");
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // dialogs the screen shows (the login) are windows of their own: their texts, drawn on top
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    View dialogRoot = dialog.getWindow().getDecorView();
                    System.out.println("== dialog ==");
                    printTexts(dialogRoot);
                    dialogRoot.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
                    dialogRoot.layout(0, 0, 640, dialogRoot.getMeasuredHeight());
                    canvas.drawColor(0x80000000);
                    canvas.save();
                    canvas.translate(40, (1280 - dialogRoot.getMeasuredHeight()) / 2f);
                    dialogRoot.draw(canvas);
                    canvas.restore();
                }
            }
            File png = new File("target/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to " + png.getPath());
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println(text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
