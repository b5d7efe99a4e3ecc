package app.apps;

import app.session.MessageCodes;

/** Per-slot preference sets of the app list (usage and order of the web apps), kept as settings objects. */
public class IntentExtras {

    /** A slot's key/value preferences. */
    public static class Preferences {
        private final AttachmentHelper.AttachmentSettings settings;

        Preferences(AttachmentHelper.AttachmentSettings settings) {
            this.settings = settings;
        }

        public String getValue(String key) {
            return settings.getString(key, null);
        }

        public void putValue(String key, String value) {
            settings.saveValue(key, value);
        }
    }

    public static Preferences openPreferences(int code) {
        return new Preferences(AttachmentHelper.getSettings(code));
    }

    /** Re-reads the slot's stored values (type 3 settings). */
    public static void resetSlot(int index) {
        AttachmentHelper.initSettings(MessageCodes.codeFor(3, index), 0);
    }
}
