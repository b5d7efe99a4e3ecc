/*
 * Keeps SharedPreferences values in memory as strings, keyed by file and key, so repeated reads
 * skip storage. On a miss, a read loads from storage and caches the result. A write updates the
 * cache and commits to storage only when the value differs from the cached one. Numbers travel
 * through the string path and are parsed on read with a fallback, while booleans use native
 * boolean storage but share the same string cache. With useRvs set, the file name is prefixed with
 * an id from NetClient, so each such id gets its own file and its own cache entries.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import app.session.NetClient;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class PrefsCache
{
    private static PrefsCache instance = null;

    /**
     * Keys come from buildCacheKey; typed and string accessors for the same file and key share one
     * entry, so after putBoolean the string getter returns true or false as text.
     */
    private HashMap<String, String> cache = new HashMap<String, String>();

    public static PrefsCache getInstance()
    {
        // Creates the single instance lazily on the first call.
        if (instance == null)
            instance = new PrefsCache();

        return instance;
    }

    private PrefsCache()
    {
    }

    public void init()
    {
    }

    public boolean getBooleanCached(String filename, String key, boolean defValue, boolean useRvs)
    {
        String checkValueMapKey = buildCacheKey(filename, key, useRvs);
        String v = cache.get(checkValueMapKey);

        boolean value;

        if (v == null) {
            // A miss reads storage and caches the result, default included, so a later call with a
            // different default still gets the first value.
            value = readBooleanPref(filename, key, defValue, useRvs);
            cache.put(checkValueMapKey, String.valueOf(value));
        } else {
            value = Boolean.valueOf(v);
        }

        return value;
    }

    public float getFloatCached(String filename, String key, float defValue, boolean useRvs)
    {
        // Numbers are stored as text, so a key missing from storage reaches the parser as an empty
        // string, along with the typed default.
        String tmp = getStringCached(filename, key, "", useRvs);
        return TextUtils2.parseFloatOrDefault(tmp, defValue);
    }

    public long getLongCached(String filename, String key, long defValue, boolean useRvs)
    {
        String tmp = getStringCached(filename, key, "", useRvs);
        return TextUtils2.parseLongOrDefault(tmp, defValue);
    }

    public int getIntCached(String filename, String key, int defValue, boolean useRvs)
    {
        String tmp = getStringCached(filename, key, "", useRvs);
        return TextUtils2.parseIntOrDefault(tmp, defValue);
    }

    public void putFloatCached(String filename, String key, float value, boolean useRvs)
    {
        String tmp = String.valueOf(value);
        putStringCached(filename, key, tmp, useRvs);
    }

    public void putLongCached(String filename, String key, long value, boolean useRvs)
    {
        String tmp = String.valueOf(value);
        putStringCached(filename, key, tmp, useRvs);
    }

    public void putIntCached(String filename, String key, int value, boolean useRvs)
    {
        String tmp = String.valueOf(value);
        putStringCached(filename, key, tmp, useRvs);
    }

    public void putBooleanCached(String filename, String key, boolean value, boolean useRvs)
    {
        String checkValueMapKey = buildCacheKey(filename, key, useRvs);

        String v = cache.get(checkValueMapKey);
        // Skips storage when the cached text already matches, so repeated puts of the same value
        // cost no commit.
        if (v != null && v.equals(String.valueOf(value)))
            return;

        cache.put(checkValueMapKey, String.valueOf(value));

        writeBooleanPref(filename, key, value, useRvs);
    }

    public String getStringCached(String filename, String key, String defValue, boolean useRvs)
    {
        String checkValueMapKey = buildCacheKey(filename, key, useRvs);
        String v = cache.get(checkValueMapKey);

        if (v == null) {
            // A null default becomes an empty string before the read, so an absent key caches an
            // empty string rather than null.
            defValue = TextUtils2.valueOrDefault(defValue, "");
            v = readStringPref(filename, key, defValue, useRvs);
            cache.put(checkValueMapKey, v);
        }

        return v;
    }

    public void putStringCached(String filename, String key, String value, boolean useRvs)
    {
        String checkValueMapKey = buildCacheKey(filename, key, useRvs);

        String v = cache.get(checkValueMapKey);

        // The equality check runs before null becomes empty, so a null put over a cached empty
        // string still writes, which removes the key from storage.
        if (v != null && v.equals(value))
            return;

        value = TextUtils2.valueOrDefault(value, "");
        cache.put(checkValueMapKey, value);

        writeStringPref(filename, key, value, useRvs);
    }

    //
    // static shortcuts
    //
    public static boolean getBoolean(String filename, String key, boolean defValue, boolean useRvs)
    {
        return getInstance().getBooleanCached(filename, key, defValue, useRvs);
    }

    public static float getFloat(String filename, String key, float defValue, boolean useRvs)
    {
        return getInstance().getFloatCached(filename, key, defValue, useRvs);
    }

    public static long getLong(String filename, String key, long defValue, boolean useRvs)
    {
        return getInstance().getLongCached(filename, key, defValue, useRvs);
    }

    public static int getInt(String filename, String key, int defValue, boolean useRvs)
    {
        return getInstance().getIntCached(filename, key, defValue, useRvs);
    }

    public static void putBoolean(String filename, String key, boolean value, boolean useRvs)
    {
        getInstance().putBooleanCached(filename, key, value, useRvs);
    }

    public static void setFlag(String filename, String key, boolean value, boolean useRvs)
    {
        putBoolean(filename, key, value, useRvs);
    }

    public static void putFloat(String filename, String key, float value, boolean useRvs)
    {
        getInstance().putFloatCached(filename, key, value, useRvs);
    }

    public static void putLong(String filename, String key, long value, boolean useRvs)
    {
        getInstance().putLongCached(filename, key, value, useRvs);
    }

    public static void putInt(String filename, String key, int value, boolean useRvs)
    {
        getInstance().putIntCached(filename, key, value, useRvs);
    }

    public static void putString(String filename, String key, String value, boolean useRvs)
    {
        getInstance().putStringCached(filename, key, value, useRvs);
    }

    public static String getString(String filename, String key, String defValue, boolean useRvs)
    {
        return getInstance().getStringCached(filename, key, defValue, useRvs);
    }

    // uncached read: returns defValue (null allowed) when the key is absent
    public String readString(String filename, String key, String defValue, boolean useRvs)
    {
        return readStringPref(filename, key, defValue, useRvs);
    }

    public void writeString(String filename, String key, String value, boolean useRvs)
    {
        putStringCached(filename, key, value, useRvs);
    }

    /**
     * Set to true only once a context exists, so a call made before the application context is
     * available tries again on a later call.
     */
    private boolean loaded = false;

    // reads the common settings file into the cache once
    public synchronized void ensureLoaded()
    {
        if (loaded)
            return;
        Context ctx = ApplicationCustom.getAppContext();
        if (ctx == null)
            return;
        loaded = true;
        String file = "App_Settings_Prefs_File";
        // Only the common file without the id prefix is loaded. Values already in the cache win,
        // and each stored value becomes text through String.valueOf, e.g. Boolean true becomes
        // true.
        for (java.util.Map.Entry<String, ?> e : ctx.getSharedPreferences(prefsName(file, false), Context.MODE_PRIVATE).getAll().entrySet()) {
            String cacheKey = buildCacheKey(file, e.getKey(), false);
            if (e.getValue() != null && !cache.containsKey(cacheKey))
                cache.put(cacheKey, String.valueOf(e.getValue()));
        }
    }

    public static void clear()
    {
        clearCache();
    }

    public static String fileName(String name, boolean useRvs)
    {
        return prefsName(name, useRvs);
    }

    public static String getPrefsName(String name, boolean useRvs)
    {
        return prefsName(name, useRvs);
    }

    public static void clearCache()
    {
        // Drops only the in-memory copies; storage is untouched, and loaded stays true, so
        // ensureLoaded does not reload the common file.
        PrefsCache inst = instance;

        if (inst == null)
            return;

        inst.cache.clear();
    }

    // filename
    public static String prefsName(String name, boolean useRvs)
    {
        // For example, with id 42 the name cfg becomes 42>cfg; without useRvs the name is returned
        // unchanged.
        String tmp = useRvs ? String.valueOf(NetClient.getRvsIdOrDefault()) + ">" : "";
        return tmp + name;
    }

    private boolean readBooleanPref(String name, String key, boolean defValue, boolean useRvs)
    {
        String filename = prefsName(name, useRvs);

        SharedPreferences settings = ApplicationCustom.getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);

        boolean value;

        try {
            // getBoolean throws when the key holds another type. The fallback reads the value as a
            // string and treats any non-empty text as true, e.g. 0 gives true. If that read also
            // fails, defValue is returned.
            value = settings.getBoolean(key, defValue);

        } catch (Exception e) {
            // the value may have been stored as a string
            try {
                String _value = settings.getString(key, (defValue) ? "true" : "");
                defValue = (_value.length() > 0);
            } catch (Exception ee) {
            }

            value = defValue;
        }

        return value;
    }

    private void writeBooleanPref(String name, String key, boolean value, boolean useRvs)
    {
        String filename = prefsName(name, useRvs);

        SharedPreferences.Editor editor = ApplicationCustom.getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    private String readStringPref(String name, String key, String defValue, boolean useRvs)
    {
        String filename = prefsName(name, useRvs);

        SharedPreferences settings = ApplicationCustom.getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
        String value = settings.getString(key, defValue);
        return value;
    }

    private String buildCacheKey(String filename, String key, boolean useRvs)
    {
        filename = TextUtils2.valueOrDefault(filename, "");
        key = TextUtils2.valueOrDefault(key, "");

        String f2 = prefsName(filename, useRvs);

        // For example, file cfg with id 42 and key k gives |42>cfg|_|k|; the bars keep the file
        // and key parts from running together.
        String checkValueMapKey = String.format("|%s|_|%s|", f2, key);
        return checkValueMapKey;
    }

    private void writeStringPref(String name, String key, String value, boolean useRvs)
    {
        String filename = prefsName(name, useRvs);

        SharedPreferences.Editor editor = ApplicationCustom.getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE).edit();
        // An empty or null value removes the key instead of storing empty text, so a later
        // uncached read returns its default.
        if (value != null && value.length() > 0)
            editor.putString(key, value);
        else
            editor.remove(key);
        editor.commit();
    }
}
