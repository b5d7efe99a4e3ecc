package app.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** Null-safe typed access to Bundle and Intent extras. */
public class BundleUtils {

    /** A value read from a bundle: found/present tell whether the key was there, the value fields hold it or the default. */
    public static class BundleValue {
        public boolean found;
        public boolean present;
        public String value;
        public String stringValue;
        public int intValue;
        public boolean boolValue;
        public boolean booleanValue;

        BundleValue(boolean found) {
            this.found = found;
            this.present = found;
        }

        static BundleValue ofString(boolean found, String v) {
            BundleValue r = new BundleValue(found);
            r.value = v;
            r.stringValue = v;
            return r;
        }

        static BundleValue ofInt(boolean found, int v) {
            BundleValue r = new BundleValue(found);
            r.intValue = v;
            r.value = String.valueOf(v);
            r.stringValue = r.value;
            return r;
        }

        static BundleValue ofBoolean(boolean found, boolean v) {
            BundleValue r = new BundleValue(found);
            r.boolValue = v;
            r.booleanValue = v;
            r.value = String.valueOf(v);
            r.stringValue = r.value;
            return r;
        }
    }

    private static boolean has(Bundle b, String key) {
        return b != null && key != null && b.containsKey(key);
    }

    private static boolean has(Intent intent, String key) {
        return intent != null && key != null && intent.hasExtra(key);
    }

    // ---- Bundle readers

    public static String getString(Bundle b, String key, String def) {
        if (!has(b, key)) return def;
        Object v = b.get(key);
        return v == null ? def : String.valueOf(v);
    }

    public static int getInt(Bundle b, String key, int def) {
        if (!has(b, key)) return def;
        Object v = b.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static boolean getBoolean(Bundle b, String key, boolean def) {
        if (!has(b, key)) return def;
        Object v = b.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return "1".equals(v) || Boolean.parseBoolean((String) v);
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return def;
    }

    public static String stringParam(Bundle b, String key, String def) {
        return getString(b, key, def);
    }

    public static String getStringOrDefault(Bundle b, String key, String def) {
        return getString(b, key, def);
    }

    public static boolean boolParam(Bundle b, String key, boolean def) {
        return getBoolean(b, key, def);
    }

    public static int getIntOrDefault(Bundle b, String key, int def) {
        return getInt(b, key, def);
    }

    public static BundleValue readString(Bundle b, String key, String def) {
        return BundleValue.ofString(has(b, key), getString(b, key, def));
    }

    public static BundleValue readStringValue(Bundle b, String key, String def) {
        return readString(b, key, def);
    }

    public static BundleValue getStringValue(Bundle b, String key, String def) {
        return readString(b, key, def);
    }

    public static BundleValue getBundleValue(Bundle b, String key, String def) {
        return readString(b, key, def);
    }

    public static BundleValue getValue(Bundle b, String key, String def) {
        return readString(b, key, def);
    }

    public static BundleValue read(Bundle b, String key, String def) {
        return readString(b, key, def);
    }

    public static BundleValue readValue(Bundle b, String key, String def) {
        return readString(b, key, def);
    }

    public static BundleValue readInt(Bundle b, String key, int def) {
        return BundleValue.ofInt(has(b, key), getInt(b, key, def));
    }

    public static BundleValue readIntValue(Bundle b, String key, int def) {
        return readInt(b, key, def);
    }

    public static BundleValue getIntValue(Bundle b, String key, int def) {
        return readInt(b, key, def);
    }

    public static BundleValue readBoolean(Bundle b, String key, boolean def) {
        return BundleValue.ofBoolean(has(b, key), getBoolean(b, key, def));
    }

    public static BundleValue getBooleanValue(Bundle b, String key, boolean def) {
        return readBoolean(b, key, def);
    }

    // ---- Bundle writers

    public static void putString(Bundle b, String key, String value) {
        if (b != null && key != null) b.putString(key, value);
    }

    public static void putInt(Bundle b, String key, int value) {
        if (b != null && key != null) b.putInt(key, value);
    }

    public static void putBoolean(Bundle b, String key, boolean value) {
        if (b != null && key != null) b.putBoolean(key, value);
    }

    public static void putBool(Bundle b, String key, boolean value) {
        putBoolean(b, key, value);
    }

    public static void putFlag(Bundle b, String key, boolean value) {
        putBoolean(b, key, value);
    }

    // ---- Intent readers

    public static String getString(Intent intent, String key, String def) {
        if (!has(intent, key)) return def;
        return getString(intent.getExtras(), key, def);
    }

    public static int getInt(Intent intent, String key, int def) {
        if (!has(intent, key)) return def;
        return getInt(intent.getExtras(), key, def);
    }

    public static boolean getBoolean(Intent intent, String key, boolean def) {
        if (!has(intent, key)) return def;
        return getBoolean(intent.getExtras(), key, def);
    }

    public static String getStringExtra(Intent intent, String key, String def) {
        return getString(intent, key, def);
    }

    public static String getExtraString(Intent intent, String key, String def) {
        return getString(intent, key, def);
    }

    public static String getIntentString(Intent intent, String key, String def) {
        return getString(intent, key, def);
    }

    public static int getIntExtra(Intent intent, String key, int def) {
        return getInt(intent, key, def);
    }

    public static int getIntentInt(Intent intent, String key, int def) {
        return getInt(intent, key, def);
    }

    // ---- Intent writers

    public static void putString(Intent intent, String key, String value) {
        if (intent != null && key != null) intent.putExtra(key, value);
    }

    public static void putInt(Intent intent, String key, int value) {
        if (intent != null && key != null) intent.putExtra(key, value);
    }

    public static void putLong(Intent intent, String key, long value) {
        if (intent != null && key != null) intent.putExtra(key, value);
    }

    public static void putBoolean(Intent intent, String key, boolean value) {
        if (intent != null && key != null) intent.putExtra(key, value);
    }

    public static void putExtra(Intent intent, String key, String value) {
        putString(intent, key, value);
    }

    public static void putStringExtra(Intent intent, String key, String value) {
        putString(intent, key, value);
    }

    public static void putExtraString(Intent intent, String key, String value) {
        putString(intent, key, value);
    }

    public static void putIntExtra(Intent intent, String key, int value) {
        putInt(intent, key, value);
    }

    public static void putExtraInt(Intent intent, String key, int value) {
        putInt(intent, key, value);
    }

    public static void putBooleanExtra(Intent intent, String key, boolean value) {
        putBoolean(intent, key, value);
    }

    public static void putExtraBoolean(Intent intent, String key, boolean value) {
        putBoolean(intent, key, value);
    }

    // ---- copying and dumping

    /** Puts the intent extra key (as a string) into params when the intent has it. */
    public static void copyIntentParam(Intent intent, HashMap<String, String> params, String key) {
        if (!has(intent, key) || params == null) return;
        Object v = intent.getExtras().get(key);
        if (v != null) params.put(key, String.valueOf(v));
    }

    /** Puts the bundle value key (as a string) into params when the bundle has it. */
    public static void copyBundleParam(Bundle b, HashMap<String, String> params, String key) {
        if (!has(b, key) || params == null) return;
        Object v = b.get(key);
        if (v != null) params.put(key, String.valueOf(v));
    }

    /** "{key=value, ...}" with the keys sorted; "null" for no bundle. */
    public static String bundleToString(Bundle b) {
        if (b == null) return "null";
        ArrayList<String> keys = new ArrayList<String>(b.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) sb.append(", ");
            String k = keys.get(i);
            Object v = b.get(k);
            sb.append(k).append('=');
            if (v instanceof Bundle) sb.append(bundleToString((Bundle) v));
            else sb.append(v);
        }
        return sb.append('}').toString();
    }

    /** Action, data, type, flags and extras of an intent, for logs. */
    public static String dump(Intent intent) {
        if (intent == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append("action=").append(intent.getAction());
        sb.append(" data=").append(intent.getDataString());
        sb.append(" type=").append(intent.getType());
        sb.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
        sb.append(" extras=").append(bundleToString(intent.getExtras()));
        return sb.toString();
    }
}
