package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.sections.DbQueries;
import ru.talvovan.app_288000054297.ApplicationCustom;

/**
 * Which WebDAV file each downloaded file came from (remote path -> local file name, folder, server), kept in
 * the preferences, so that clicking a file already downloaded opens it and a different file of the same name
 * is saved under a free name.
 */
public class ReplaceChecker {

    /** The decision for one file. */
    public static class ReplaceCheck {
        /** the file downloaded from this remote path is there */
        public boolean fileExists;
        /** it is there but broken (empty) and must be downloaded again */
        public boolean needsReplace;
        /** local file name to open or to download into */
        public String localName;
        /** the name to register the download under */
        public String registeredName;
    }

    private static final String PREFS = "replace_checker";
    private static final HashMap<String, String[]> entries = new HashMap<String, String[]>();
    private static boolean loaded = false;

    private static SharedPreferences prefs() {
        Context c = ApplicationCustom.getAppContext();
        return c != null ? c.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    /** Loads the stored downloads. */
    public static synchronized void init() {
        entries.clear();
        SharedPreferences p = prefs();
        if (p != null) {
            for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
                if (e.getValue() instanceof String) {
                    entries.put(e.getKey(), ((String) e.getValue()).split("\n", -1));
                }
            }
        }
        loaded = true;
    }

    private static void ensure() {
        if (!loaded) init();
    }

    /** Local names given by check() to downloads not yet registered: remote path -> "key_name". */
    private static final HashMap<String, String> pending = new HashMap<String, String>();
    private static long lastKey = 0;

    /** A new key for a downloaded file (base 36 of the time, never "_"). */
    private static String newKey() {
        lastKey = Math.max(lastKey + 1, System.currentTimeMillis());
        return Long.toString(lastKey, 36);
    }

    /** Remembers that remotePath (on server, in remoteFolder) was downloaded as the local name check() gave it (else localName). */
    public static synchronized void register(String remotePath, String localName, String remoteFolder, String server) {
        if (remotePath == null || localName == null) return;
        ensure();
        String given = pending.remove(remotePath);
        if (given != null) {
            localName = given;
            DbQueries.queries.insert(given.substring(0, given.indexOf('_')), remotePath, remoteFolder, server);
        }
        String[] v = new String[]{localName, remoteFolder != null ? remoteFolder : "", server != null ? server : ""};
        entries.put(remotePath, v);
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString(remotePath, v[0] + "\n" + v[1] + "\n" + v[2]).apply();
    }

    /** Forgets the downloads stored as localName. */
    public static synchronized void remove(String localName) {
        if (localName == null) return;
        ensure();
        SharedPreferences p = prefs();
        SharedPreferences.Editor ed = p != null ? p.edit() : null;
        Iterator<Map.Entry<String, String[]>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String[]> e = it.next();
            if (localName.equals(e.getValue()[0])) {
                it.remove();
                if (ed != null) ed.remove(e.getKey());
            }
        }
        if (ed != null) ed.apply();
    }

    /** Forgets all downloads. */
    public static synchronized void reset() {
        entries.clear();
        SharedPreferences p = prefs();
        if (p != null) p.edit().clear().apply();
        loaded = true;
    }

    /** What to do with fileName from remotePath; null when there is no download folder. */
    public static synchronized ReplaceCheck check(String fileName, String remotePath, String remoteFolder) {
        ensure();
        File dir = WebDavActions.getDownloadDir();
        if (dir == null || fileName == null) return null;
        ReplaceCheck r = new ReplaceCheck();
        r.registeredName = fileName;
        String[] known = remotePath != null ? entries.get(remotePath) : null;
        if (known != null) {
            File f = new File(dir, known[0]);
            if (f.exists()) {
                r.fileExists = true;
                r.needsReplace = f.length() == 0;
                r.localName = known[0];
                return r;
            }
        }
        r.fileExists = false;
        r.needsReplace = false;
        r.localName = freeName(dir, newKey() + "_" + fileName);
        if (remotePath != null) pending.put(remotePath, r.localName);
        return r;
    }

    /** fileName, or "name (n).ext" when a file of that name is already there. */
    static String freeName(File dir, String fileName) {
        if (!new File(dir, fileName).exists()) return fileName;
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int n = 1; n < 1000; n++) {
            String candidate = stem + " (" + n + ")" + ext;
            if (!new File(dir, candidate).exists()) return candidate;
        }
        return stem + " (" + System.currentTimeMillis() + ")" + ext;
    }
}
