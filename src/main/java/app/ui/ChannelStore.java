package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.text.UrlParams;
import ru.talvovan.app_288000054297.ApplicationCustom;

/**
 * Archive marks of messages by talvovan id: when each was archived and how many times, as tagged params
 * ("<archived>seconds</archived><count>n</count>"), kept in the preferences.
 */
public class ChannelStore {

    private static final String PREFS = "channel_store";
    private static final HashMap<String, String> cache = new HashMap<String, String>();
    private static boolean loaded = false;

    private static SharedPreferences prefs() {
        Context c = ApplicationCustom.getAppContext();
        return c != null ? c.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    /** Loads the stored marks. */
    public static synchronized void init() {
        cache.clear();
        SharedPreferences p = prefs();
        if (p != null) {
            for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
                if (e.getValue() instanceof String) cache.put(e.getKey(), (String) e.getValue());
            }
        }
        loaded = true;
    }

    /** The archive mark of id, or null if it was never archived. */
    public static synchronized String lookup(String id) {
        if (!loaded) init();
        return id != null ? cache.get(id) : null;
    }

    /** Records the archiving of the ids now. */
    public static synchronized void save(ArrayList<String> ids) {
        if (ids == null) return;
        if (!loaded) init();
        SharedPreferences p = prefs();
        SharedPreferences.Editor ed = p != null ? p.edit() : null;
        long now = System.currentTimeMillis() / 1000L;
        for (String id : ids) {
            if (id == null) continue;
            int count = UrlParams.getInt(cache.get(id), "count", 0) + 1;
            StringBuilder sb = new StringBuilder();
            UrlParams.append(sb, "archived", String.valueOf(now));
            UrlParams.append(sb, "count", String.valueOf(count));
            cache.put(id, sb.toString());
            if (ed != null) ed.putString(id, sb.toString());
        }
        if (ed != null) ed.apply();
    }
}
