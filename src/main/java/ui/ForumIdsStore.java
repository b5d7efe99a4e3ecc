package ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import ru.talvovan.app_288000054297.ApplicationCustom;

/** The keys of the channels shown in the forums list, in list order (kept in the preferences). */
public class ForumIdsStore {

    private static final String PREFS = "forum_ids";
    private static final String KEY = "ids";

    public static void saveForumIds(ArrayList<String> ids) {
        Context c = ApplicationCustom.getAppContext();
        if (c == null || ids == null) return;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putString(KEY, android.text.TextUtils.join(",", ids)).apply();
    }

    public static ArrayList<String> loadForumIds() {
        ArrayList<String> ids = new ArrayList<String>();
        Context c = ApplicationCustom.getAppContext();
        if (c == null) return ids;
        String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        for (String id : s.split(",")) {
            if (id.length() > 0) ids.add(id);
        }
        return ids;
    }
}
