package app.contacts;

import android.graphics.Bitmap;

import app.ui.TextScaler;

import java.io.InputStream;

/** Text sizes of the contacts-side screens, derived from the user's font settings (FontSettingsPanel). */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Base text size (sp) the screens scale from: the contact name size the user chose. */
    static float getTextScale() {
        return FontSettingsPanel.getContactUserNameSize();
    }

    /** The user's text size relative to the default title size. */
    static float getScale() {
        float def = TextScaler.titleTextSize;
        return def > 0 ? FontSettingsPanel.getContactUserNameSize() / def : 1.0f;
    }

    static float getTitleTextSize() {
        return FontSettingsPanel.getContactUserNameSize();
    }

    static float getBaseTextSize() {
        return FontSettingsPanel.getContactOrgNameSize();
    }

    static float getActionTextSize() {
        return FontSettingsPanel.getContactOrgNameSize();
    }

    static float getDescriptionTextSize() {
        return FontSettingsPanel.getContactOrgNameSize();
    }

    static float getCounterTextSize() {
        return FontSettingsPanel.getContactGroupNameSize();
    }

    static InputStream scaleImageStream(InputStream input, int maxWidth, Bitmap.CompressFormat format) {
        return app.ui.DisplayUtils.scaleImageStream(input, maxWidth, format);
    }
}
