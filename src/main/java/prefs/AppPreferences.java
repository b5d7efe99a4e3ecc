package prefs;

import app.contacts.FontSettingsPanel;

/** User preferences read by the panels: the message text size (sp). */
public class AppPreferences {

    public static float getTextSize() {
        return FontSettingsPanel.getMessagesTextSize();
    }
}
