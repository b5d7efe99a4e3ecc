package ru.talvovan.app_288000054297;

import android.app.Activity;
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
import org.robolectric.annotation.GraphicsMode;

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
        System.setProperty("app.start.args", String.join("\n", String.join(" ", args).trim().split("\\s+")));
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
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
            root.draw(new Canvas(bitmap));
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
