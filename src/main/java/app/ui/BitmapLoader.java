package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.talvovan.app_288000054297.ApplicationCustom;

/**
 * Image loading with a memory cache and a disk cache (cacheDir/images): local files, content and data URIs,
 * drawable references, and http(s) images (downloaded off the UI thread; event 66 with arg1 -10 tells views to redraw).
 */
public class BitmapLoader {

    public static final int EVENT_IMAGE_LOADED = 66;
    public static final int IMAGE_LOADED_ARG = -10;

    private static Context appContext;
    private static LruCache<String, Bitmap> memory;
    private static final ExecutorService downloader = Executors.newFixedThreadPool(2);
    private static final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    /** Sets up the caches (memory: 1/8 of the heap). */
    public static synchronized void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (memory == null) {
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            memory = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount() / 1024);
                }
            };
        }
    }

    private static Context context() {
        if (appContext == null) {
            init(ApplicationCustom.getAppContext());
        }
        return appContext;
    }

    private static LruCache<String, Bitmap> mem() {
        if (memory == null) init(ApplicationCustom.getAppContext());
        return memory;
    }

    /** Access to the memory cache. */
    public static class ImageCacheAccess {
        public static void clear() {
            if (memory != null) memory.evictAll();
        }
    }

    /** Non-blocking lookup for list rows: cached or local images at once, remote ones fetched in the background. */
    public static class Cache {
        private static final Cache instance = new Cache();

        public static Cache getInstance() {
            return instance;
        }

        /** The bitmap for url, or null while it is being fetched (the owner view is redrawn on event 66). */
        public Bitmap getBitmap(Object owner, String url) {
            Bitmap b = findLocal(url);
            if (b == null && isRemote(url)) {
                fetchAsync(url);
            }
            return b;
        }
    }

    // ---- loading

    /** True if the image for url is available without the network. */
    public static boolean canLoad(Object owner, String url) {
        if (url == null || url.length() == 0) return false;
        if (mem().get(url) != null) return true;
        if (isRemote(url)) return diskFile(url).exists();
        return true;
    }

    public static Bitmap load(Object owner, String url) {
        return loadBitmap(owner, url);
    }

    public static Bitmap getBitmap(Object owner, String url) {
        return loadBitmap(owner, url);
    }

    /**
     * The bitmap for url: from the caches or a local source; a remote image is downloaded now when called off
     * the UI thread, else fetched in the background (null returned).
     */
    public static Bitmap loadBitmap(Object owner, String url) {
        Bitmap b = findLocal(url);
        if (b != null || !isRemote(url)) return b;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fetchAsync(url);
            return null;
        }
        return download(url);
    }

    /** Only what is already cached or local; never the network. */
    public static Bitmap loadCached(Object owner, String url) {
        return findLocal(url);
    }

    private static boolean isRemote(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private static Bitmap findLocal(String url) {
        if (url == null || url.length() == 0) return null;
        Bitmap b = mem().get(url);
        if (b != null) return b;
        try {
            if (isRemote(url)) {
                File f = diskFile(url);
                if (f.exists()) b = BitmapFactory.decodeFile(f.getAbsolutePath());
            } else if (url.startsWith("@")) {
                Drawable d = ResourceUtils.getDrawableByRef(url);
                b = ResourceUtils.toBitmap(d, url, false);
            } else if (url.startsWith("data:")) {
                int comma = url.indexOf(',');
                if (comma > 0) {
                    byte[] bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                    b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } else if (url.startsWith("content://") || url.startsWith("android.resource://")) {
                Context c = context();
                if (c != null) {
                    InputStream is = c.getContentResolver().openInputStream(Uri.parse(url));
                    try {
                        b = BitmapFactory.decodeStream(is);
                    } finally {
                        if (is != null) is.close();
                    }
                }
            } else {
                String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
                if (path != null && new File(path).exists()) {
                    b = BitmapFactory.decodeFile(path);
                }
            }
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("BMPL", "load failed " + url, e);
            b = null;
        }
        if (b != null) mem().put(url, b);
        return b;
    }

    private static void fetchAsync(final String url) {
        if (!pending.add(url)) return;
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap b = download(url);
                    if (b != null) {
                        EventBus.post(EVENT_IMAGE_LOADED, IMAGE_LOADED_ARG, 0, url);
                    }
                } finally {
                    pending.remove(url);
                }
            }
        });
    }

    /** Downloads url into the disk cache and decodes it; null on failure. */
    private static Bitmap download(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            UserAgentHelper.applyUserAgent(con);
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLog.logError("BMPL", "download code " + con.getResponseCode() + " " + url);
                return null;
            }
            byte[] bytes = readAll(con.getInputStream());
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (b == null) return null;
            File f = diskFile(url);
            File dir = f.getParentFile();
            if (dir != null) dir.mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            mem().put(url, b);
            return b;
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("BMPL", "download failed " + url, e);
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) bo.write(buf, 0, n);
            return bo.toByteArray();
        } finally {
            is.close();
        }
    }

    private static File diskFile(String url) {
        return new File(new File(CacheManager.getCacheDir(), "images"), sha1(url));
    }

    private static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    // ---- local images (attachments waiting to be sent)

    /**
     * Stores an attachment image of table/kind/ids/number in the local image folder and returns its file:// url.
     */
    public static String saveLocalImage(String table, int kind, int id, int incrementId, int number, String mimeType, byte[] data) {
        String ext = "jpg";
        if (mimeType != null) {
            String m = mimeType.toLowerCase();
            if (m.contains("png")) ext = "png";
            else if (m.contains("gif")) ext = "gif";
            else if (m.contains("webp")) ext = "webp";
        }
        String name = String.format("%s_%d_%d_%d_%d.%s", table, kind, id, incrementId, number, ext);
        File dir = new File(CacheManager.getCacheDir(), "local_images");
        dir.mkdirs();
        File f = new File(dir, name);
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                if (data != null) out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppLog.logErrorWithThrowable("BMPL", "saveLocalImage failed " + name, e);
            return "";
        }
        return Uri.fromFile(f).toString();
    }

    public static String storeLocalImage(String table, int kind, int id, int incrementId, int number, String mimeType, byte[] data) {
        return saveLocalImage(table, kind, id, incrementId, number, mimeType, data);
    }
}
