package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.contacts.FontSettingsPanel;
import app.contacts.SettingsFragment;
import app.ui.NotificationDispatcher;
import app.ui.PrefsCache;

/** The rules the settings rest on: the silent window as notifications apply it, font sizes kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private static long minutesFromNow(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return SettingsFragment.timeToMillis(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void silentModeHoldsInsideItsWindowOnly() {
        NotificationDispatcher dispatcher = NotificationDispatcher.getInstance();
        dispatcher.setSilentMode(true, minutesFromNow(-60), minutesFromNow(60));
        assertEquals(0, NotificationDispatcher.getSilentModeStatus());
        dispatcher.setSilentMode(true, minutesFromNow(60), minutesFromNow(120));
        assertEquals(-1, NotificationDispatcher.getSilentModeStatus());
        dispatcher.setSilentMode(true, minutesFromNow(30), minutesFromNow(30));
        assertEquals(1, NotificationDispatcher.getSilentModeStatus()); // same start and end: the whole day
        dispatcher.setSilentMode(false, minutesFromNow(-60), minutesFromNow(60));
        assertEquals(-1, NotificationDispatcher.getSilentModeStatus());
    }

    @Test
    public void savedFontSizeOutlivesTheCache() {
        PrefsCache.putFloat("font_settings", "contacts_user_name_size", 23f, true);
        FontSettingsPanel.resetCache();
        assertEquals(23f, FontSettingsPanel.getContactUserNameSize(), 0f);
    }
}
