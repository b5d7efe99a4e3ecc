package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.ui.FeatureFlags;
import app.ui.WebDavActions;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.WebDavDownloadedFilesActivity;

/** WebDAV paths (server settings, renames) and the states the downloads list gives its files. */
@RunWith(RobolectricTestRunner.class)
public class WebDavRulesTest {

    @Before
    public void freshDownloadFolder() throws Exception {
        // the download folder is cached in a static field; each test has its own app folders
        java.lang.reflect.Field downloadDir = WebDavActions.class.getDeclaredField("downloadDir");
        downloadDir.setAccessible(true);
        downloadDir.set(null, null);
    }

    @Test
    public void pathsResolveAgainstTheConfiguredServer() {
        ContentValues v = new ContentValues();
        v.put("EL_ID", 2);
        v.put("EL_CAT_ID", 7);
        v.put("EL_NAME", "WEBDAV");
        v.put("EL_CONTENT", "<name>WEBDAV</name><url_0>http://files.example/dav</url_0><login_0>anna</login_0><password_0>pw</password_0>");
        v.put("EL_STATE", 0);
        DatabaseHelper.replaceToDb("ELEMENTS", null, v);

        assertEquals("http://files.example/dav/", FeatureFlags.getServerConfig(0).getUrl());
        assertEquals("/dav/a%20b/", FeatureFlags.resolvePath("http://files.example/dav/a%20b/", 0));
        assertEquals("/dav/x.txt", FeatureFlags.resolvePath("/dav/x.txt", 0));        // a path stays a path
        assertNull(FeatureFlags.resolvePath("http://other.example/dav/x.txt", 0));     // another server
        assertEquals("http://files.example/dav/docs/x.txt", FeatureFlags.resolveUrl("docs/x.txt", 0));
        assertEquals("http://files.example/x.txt", FeatureFlags.resolveUrl("/x.txt", 0));
        assertEquals(0, FeatureFlags.parseLink("webdav://files.example/dav/docs/").settingIndex);
        assertEquals("a b", FeatureFlags.getDisplayName("/dav/a%20b/"));

        assertEquals("/dav/docs/new%20name.txt", RenameClickListener.renamedPath("/dav/docs/old.txt", "new name.txt"));
        assertEquals("/dav/new/", RenameClickListener.renamedPath("/dav/old/", "new"));
    }

    @Test
    public void downloadsListShowsFilesOnDeviceInterruptedOnesAndDropsStrayFiles() throws Exception {
        File dir = WebDavActions.getDownloadDir();
        File done = new File(dir, "k1_plan.txt");                 // a finished download, recorded under its key
        Files.write(done.toPath(), "plan".getBytes("UTF-8"));
        DbQueries.queries.insert("k1", "/docs/plan.txt", "/docs/", "http://files.example/");
        File stray = new File(dir, "notes.txt");                  // no record: removed
        Files.write(stray.toPath(), "x".getBytes("UTF-8"));
        // a download that was running when the app stopped (its task is gone)
        DbQueries.downloadsTable.insert("/docs/big.iso", 1, "big.iso", 0, new File(dir, "k2_big.iso").getPath(),
                "/docs/big.iso", 1L);

        WebDavDownloadedFilesActivity a = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ListAdapter items = ((ListView) a.findViewById(R.id.webdavDownloadedFilesListView)).getAdapter();
        assertEquals(2, items.getCount());
        DownloadsController.DownloadItem onDevice = null;
        DownloadsController.DownloadItem interrupted = null;
        for (int i = 0; i < items.getCount(); i++) {
            DownloadsController.DownloadItem item = (DownloadsController.DownloadItem) items.getItem(i);
            if (item.file != null) onDevice = item; else interrupted = item;
        }
        assertTrue(onDevice.isOnDevice());
        assertEquals("plan.txt", onDevice.isStreamed);
        assertEquals(-1, interrupted.state);
        assertFalse(interrupted.isPending());
        assertFalse(stray.exists());
    }
}
