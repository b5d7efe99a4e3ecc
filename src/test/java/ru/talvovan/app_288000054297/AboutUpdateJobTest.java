package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import app.ui.ApkUpdater;
import app.ui.CacheManager;

/** About shows the version; the update check offers the stand-in's newer version and downloads it. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateJobTest extends StandInTest {

    @Test
    public void aboutOffersTheNewerVersionAndDownloadsIt() throws Exception {
        login("anna@example.org");
        byte[] apk = {'P', 'K', 3, 4, 1, 2};
        server.setAppVersion(ApkUpdater.getInstalledVersion() + 1, "1.11.78", apk);
        idle(20);
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutApplicationActivity.class)).setup().get();
        idle(2);
        String version = ((TextView) about.findViewById(R.id.aboutAppInfoVersion)).getText().toString();
        assertTrue(version, version.endsWith("1.11.77.2"));
        View upgrade = about.findViewById(R.id.aboutAppInfoUpgradeLayout);
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        // room for the download and the install (Robolectric's file systems report none)
        ShadowStatFs.registerStats(CacheManager.getCacheDir(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        upgrade.performClick();
        idle(2);
        ShadowDialog.getLatestDialog().findViewById(2).performClick(); // "install?" - yes
        Intent install = null;
        for (int i = 0; i < 100 && install == null; i++) {
            idle(1);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertArrayEquals(apk, Files.readAllBytes(new File(CacheManager.getCacheDir(), "Talvovan.apk").toPath()));
    }

    /** The rule of the check: newer than installed offers it (1 when the installed one is below min_ver), else none. */
    @Test
    public void updateVersionComparison() throws Exception {
        login("anna@example.org");
        int installed = ApkUpdater.getInstalledVersion();
        server.setAppVersion(installed, "same", null);
        idle(20);
        assertEquals(-1, ApkUpdater.checkUpdate());
        server.setAppVersion(installed + 1, "newer", null);
        idle(20);
        assertEquals(0, ApkUpdater.checkUpdate());
        server.store.minVersionCode = installed + 1;
        server.setAppVersion(installed + 1, "required", null);
        idle(20);
        assertEquals(1, ApkUpdater.checkUpdate());
    }
}
