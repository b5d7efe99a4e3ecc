package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/** Images and display metrics for the views: drawables by reference ("@folder;name") or id, bitmaps, sizes; built on ResourceUtils. */
public class ImageUtils {

    /** Icon and base image sizes in pixels for the current display. */
    public static class Metrics {
        public int size;
        public int iconWidth;
        public int iconHeight;
        public int baseWidth;
        public int baseHeight;
    }

    private static final String THEME_PREFS = "App_Settings_Prefs_File";
    private static final String THEME_KEY = "night_mode";

    private static ImageUtils instance;

    public int baseWidth;
    public int baseHeight;

    private ImageUtils() {
        ResourceUtils r = ResourceUtils.getInstance();
        baseWidth = r.baseWidth;
        baseHeight = r.baseHeight;
    }

    public static synchronized ImageUtils getInstance() {
        if (instance == null) {
            instance = new ImageUtils();
        }
        return instance;
    }

    /** The saved day/night mode (an AppCompatDelegate MODE_NIGHT_* value), light by default. */
    public int getCurrentTheme() {
        Context c = getAppContext();
        if (c == null) return AppCompatDelegate.MODE_NIGHT_NO;
        SharedPreferences p = c.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE);
        return p.getInt(THEME_KEY, AppCompatDelegate.MODE_NIGHT_NO);
    }

    // ---- metrics

    public static Metrics getMetrics() {
        ResourceUtils r = ResourceUtils.getInstance();
        Metrics m = new Metrics();
        m.size = ResourceUtils.getIconSize(null);
        m.iconWidth = m.size;
        m.iconHeight = m.size;
        m.baseWidth = r.baseWidth;
        m.baseHeight = r.baseHeight;
        return m;
    }

    public static Metrics getIconMetrics() {
        return getMetrics();
    }

    public static Metrics getSizes() {
        return getMetrics();
    }

    public static float getDensity() {
        return ResourceUtils.getDefaultDensity();
    }

    public static float getDefaultDensity() {
        return ResourceUtils.getDefaultDensity();
    }

    public static float getScaledDensity() {
        return ResourceUtils.getScaledDensity();
    }

    public static int getDpi() {
        return ResourceUtils.getDpi(null);
    }

    public static int getDpi(Context context) {
        return ResourceUtils.getDpi(context);
    }

    /** Icon size in pixels for the context's display. */
    public static int getDpiValue(Context context) {
        return ResourceUtils.getIconSize(context);
    }

    /** factor of the base image width (byWidth) or height. */
    public static float scaleByBase(float factor, boolean byWidth) {
        return ResourceUtils.scaleToBaseSize(factor, byWidth);
    }

    public static float statusIconSize(float factor, boolean byWidth) {
        return ResourceUtils.scaleToBaseSize(factor, byWidth);
    }

    // ---- context and resources

    public static Context getAppContext() {
        return ResourceUtils.getAppContext();
    }

    public static Context getContext() {
        return ResourceUtils.getAppContext();
    }

    public static Resources getResources() {
        return ResourceUtils.getResources2();
    }

    public static Resources getResources2() {
        return ResourceUtils.getResources2();
    }

    public static int getColor(Context context, int resId) {
        return ResourceUtils.getColor(context, resId);
    }

    // ---- drawables

    /** Drawable by reference "@folder;name[_scale=..][#frame]" (cached). */
    public static Drawable getDrawableByRef(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }

    public static Drawable getDrawable(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }

    public static Drawable loadDrawable(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }

    public static Drawable drawableFromRef(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }

    public static Drawable parseDrawable(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }

    public static Drawable getNamedDrawable(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }

    public static Drawable getDrawableByName(String ref) {
        return ResourceUtils.getDrawableByRef(ref);
    }

    /** Drawable named name in the resource folder ("drawable", "mipmap"). */
    public static Drawable getDrawableByName(String folder, String name) {
        return ResourceUtils.getDrawableByName(folder, name);
    }

    public static Drawable getResourceDrawable(String folder, String name) {
        return ResourceUtils.getDrawableByName(folder, name);
    }

    public static Drawable getDrawable(int resId) {
        return ResourceUtils.loadDrawableDefault(resId);
    }

    public static Drawable fromResource(int resId) {
        return ResourceUtils.loadDrawableDefault(resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceUtils.loadDrawable(context, resId);
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return ResourceUtils.loadDrawable(context, resId);
    }

    public static Drawable getNinePatch(Context context, int resId) {
        return ResourceUtils.loadDrawable(context, resId);
    }

    /** fg drawn centred over bg; fg alone when there is no bg. */
    public static Drawable combineDrawables(Drawable bg, BitmapDrawable fg, String ownerBg, String ownerFg) {
        if (bg == null) return fg;
        Drawable d = ResourceUtils.overlayDrawable(bg, fg, ownerBg, ownerFg);
        return d != null ? d : fg;
    }

    public static Drawable overlay(BitmapDrawable bg, Drawable fg, String ownerBg, String ownerFg) {
        Drawable d = ResourceUtils.overlayDrawable(bg, fg, ownerBg, ownerFg);
        return d != null ? d : bg;
    }

    /** The drawable cut to a circle. */
    public static Drawable roundDrawable(Drawable source, String owner) {
        return ResourceUtils.toCircleDrawableNamed(source, owner);
    }

    public static Drawable constrainDrawableBySize(Drawable source, int maxWidth, int maxHeight) {
        return ResourceUtils.constrainDrawableBySize(source, maxWidth, maxHeight);
    }

    // ---- bitmaps

    public static Bitmap toBitmap(Drawable drawable, String owner, boolean restrictToViewSize) {
        return ResourceUtils.toBitmap(drawable, owner, restrictToViewSize);
    }

    /** The bitmap scaled to width x height (unchanged when a size is not positive). */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) return source;
        if (source.getWidth() == width && source.getHeight() == height) return source;
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /** An avatar bitmap made square (centre crop). */
    public static Bitmap prepareBitmap(Bitmap source) {
        return ResourceUtils.cropToSquare(source);
    }

    public static Bitmap padToSize(Bitmap source, int width, int height) {
        return ResourceUtils.padToSize(source, width, height);
    }

    public static Bitmap addDefaultPadding(Bitmap source, int width, int height) {
        return ResourceUtils.addDefaultPadding(source, width, height);
    }

    // ---- views

    public static void setViewSize(ImageView view, int width, int height) {
        ResourceUtils.setViewSize(view, width, height);
    }

    public static void setImageSize(ImageView view, int width, int height) {
        ResourceUtils.setViewSize(view, width, height);
    }

    public static void setSize(ImageView view, int width, int height) {
        ResourceUtils.setViewSize(view, width, height);
    }

    // ---- screenshots

    /** Saves a screenshot of the activity into the cache; returns its path or "". */
    public static String saveScreenshot(AppCompatActivity activity, long id) {
        return ResourceUtils.takeScreenshot(activity, id);
    }

    public static String screenshotZipName(long id) {
        return ResourceUtils.getScreenshotArchiveName(id);
    }
}
