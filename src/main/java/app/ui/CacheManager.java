package app.ui;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import ru.talvovan.app_288000054297.ApplicationCustom;

/** The app's cache folder and its cached images / attachment records. */
public class CacheManager {

    /** The app cache directory, or null before the application context exists. */
    public static File getCacheDir() {
        Context c = ApplicationCustom.getAppContext();
        return c != null ? c.getCacheDir() : null;
    }

    /** A cached or local image (see BitmapLoader.loadBitmap). */
    public static Bitmap getCachedBitmap(Object owner, String url) {
        return BitmapLoader.loadBitmap(owner, url);
    }

    /** Stores an attachment image waiting to be sent; returns the url it is kept under. */
    public static String buildCacheRecord(String table, int kind, int id, int incrementId, int number, String mimeType, byte[] data) {
        return BitmapLoader.saveLocalImage(table, kind, id, incrementId, number, mimeType, data);
    }
}
