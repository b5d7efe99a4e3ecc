package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.ui.BundleUtils;
import app.ui.PrefsCache;
import app.ui.WebDavActions;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.WebDavDownloadedFilesActivity;
import ru.talvovan.app_288000054297.WebDavPublicFilesActivity;
import ru.talvovan.app_288000054297.StandInTest;
import talvovan.server.WebDavServer;

/**
 * Files: against Debian's rclone serving WebDAV, a wrong password asks for the credentials, the right
 * one lists the folder; a file uploads, downloads (and shows in the downloads list), is renamed and deleted; the
 * folder menu creates a folder and shows dates and sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavFilesJobTest extends StandInTest {
    private WebDavServer dav;

    @Before
    public void startWebDav() throws Exception {
        // the download folder is cached in a static field; each test has its own app folders
        java.lang.reflect.Field downloadDir = WebDavActions.class.getDeclaredField("downloadDir");
        downloadDir.setAccessible(true);
        downloadDir.set(null, null);
        dav = WebDavServer.start("anna", "dav-secret");
        Files.createDirectories(dav.root.resolve("docs"));
        Files.write(dav.root.resolve("docs/plan.txt"), "plan".getBytes("UTF-8"));
    }

    @After
    public void stopWebDav() throws Exception {
        dav.stop();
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

    /** The shown view with this text. */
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

    /** Waits until the screen (laid out) shows the text. */
    private static void awaitText(Activity a, String text) throws InterruptedException {
        await(() -> findText(layout(a), text) != null);
    }

    /** Clicks the view with this text, or its nearest ancestor that takes clicks. */
    private static void click(View root, String text) throws InterruptedException {
        View v = findText(root, text);
        assertNotNull("no " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(3);
    }

    private static View popupRoot() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Opens the item menu of the row showing this name. */
    private static void rowMenu(View root, String name) throws InterruptedException {
        View row = findText(root, name);
        while (row.findViewById(R.id.oneWebdavResMenuBtn) == null) row = (View) row.getParent();
        row.findViewById(R.id.oneWebdavResMenuBtn).performClick();
        idle(3);
    }

    @Test
    public void folderListsAndFileUploadsDownloadsRenamesDeletes() throws Exception {
        server.store.webdav = new String[]{dav.url, "anna", "wrong"}; // the settings hold a wrong password
        login("anna@example.org");
        Intent intent = new Intent(ApplicationCustom.getAppContext(), WebDavPublicFilesActivity.class);
        BundleUtils.putString(intent, "WEBDAV_PUBLIC_FILES_START_URL", dav.url + "docs/");
        BundleUtils.putInt(intent, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        Activity a = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();

        // refused: the credentials dialog; the right password lists the folder
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog credentials = ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("anna");
        ((EditText) credentials.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("dav-secret");
        credentials.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        awaitText(a, "plan.txt");
        View root = a.getWindow().getDecorView();

        // upload: the upload button, a file picked in the chooser
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        root.findViewById(R.id.webdavPublicFilesUploadFileImg).performClick();
        idle(3);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        File local = new File(a.getCacheDir(), "report.txt");
        Files.write(local.toPath(), "quarterly".getBytes("UTF-8"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        await(() -> Files.exists(dav.root.resolve("docs/report.txt")));
        awaitText(a, "report.txt");

        // download: a click on the file saves it to the download folder
        ShadowStatFs.registerStats(WebDavActions.getDownloadDir(), 100000, 100000, 100000); // free space, unknown to Robolectric
        click(root, "plan.txt");
        File[] saved = new File[1];
        await(() -> {
            File[] files = WebDavActions.getDownloadDir().listFiles((dir, name) -> name.endsWith("_plan.txt"));
            saved[0] = files.length == 1 ? files[0] : null;
            return saved[0] != null && saved[0].length() == 4;
        });
        idle(10);

        // the downloads list (menu, "all downloads") shows it
        root.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        idle(3);
        click(popupRoot(), "Все загрузки");
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(WebDavDownloadedFilesActivity.class.getName(), shown.getComponent().getClassName());
        Activity downloads = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class, shown).setup().get();
        awaitText(downloads, "plan.txt");
        assertTrue(saved[0].exists());

        // a new folder from the same menu
        root.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        idle(3);
        click(popupRoot(), "Создать папку");
        Dialog folder = ShadowDialog.getLatestDialog();
        ((EditText) folder.findViewById(R.id.createFolderNameText)).setText("reports");
        folder.findViewById(R.id.createFolderBtnOk).performClick();
        await(() -> Files.isDirectory(dav.root.resolve("docs/reports")));

        // rename: the row's menu, "rename", the new name
        rowMenu(root, "plan.txt");
        click(popupRoot(), "Переименовать");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.createFolderNameText)).setText("plan-2027.txt");
        rename.findViewById(R.id.createFolderBtnOk).performClick();
        await(() -> Files.exists(dav.root.resolve("docs/plan-2027.txt")) && !Files.exists(dav.root.resolve("docs/plan.txt")));
        awaitText(a, "plan-2027.txt");

        // delete: the row's menu, "delete", confirmed
        rowMenu(root, "plan-2027.txt");
        click(popupRoot(), "Удалить файл");
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        await(() -> !Files.exists(dav.root.resolve("docs/plan-2027.txt")));

        // the list shows dates and sizes once the menu says so
        root.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        idle(3);
        click(popupRoot(), "Показывать дату и размер");
        assertTrue(PrefsCache.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", false, true));
    }
}
