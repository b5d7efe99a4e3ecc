/*
 * Builds sets of app entries from three sources: database element rows whose content refers to an
 * app url, the groups held by SectionSeeder, and the static cachedApps map filtered through stored
 * preferences. Each row or group becomes an AppItem built from its is_app, app_name,
 * app_description, app_url, app_ownurls and parent-group values, and yields nothing when is_app is
 * empty. initPrefs must run first: until then prefs is null and every preference-based step is
 * skipped or falls back to defaults. Preferences hold per-element state strings, launch stamps and
 * a saved order that applyOrder turns into AppItem.order. AppItem equality depends only on element
 * id and type, so the sets merge the same app found in several sources.
 */
package app.apps;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.sections.DatabaseHelper;
import app.sections.QueryBuilder;
import app.sections.SectionSeeder;
import app.model.Element;
import app.model.ElementFactory;
import app.session.MessageCodes;
import app.session.SessionManager;
import app.session.NetClient;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AppLog;
import ru.talvovan.app_288000054297.AppComponents.LaunchAction;

public class AppListProvider {
    /**
     * Null until initPrefs runs; every method here checks it before reading or writing.
     */
    private static IntentExtras.Preferences prefs;
    /**
     * Not assigned in this class; every reader skips it while it is null, and entries are visited
     * in HashMap order.
     */
    public static HashMap<Element, AppItem> cachedApps;

    /**
     * Turns a url-style parameter string from a row's content column into an AppItem, or returns
     * null when is_app is missing or empty. Of the parsed parent groups only the first non-null
     * one met while iterating the HashSet is kept, and that order is unspecified, so with several
     * groups the chosen one is not fixed.
     */
    private static AppItem parseAppItem(int elementId, int elementType, String rawLine) {
        HashMap<String, String> params = UrlParams.parseParams(rawLine);
        if (TextUtils2.defaultIfNull(params.get("is_app"), "").length() > 0) {
            String groupsAttr = TextUtils2.defaultIfNull(params.get("talvovan_parent_group"), "");
            HashSet<Element> apps = new HashSet<Element>();
            if (groupsAttr.length() > 0) {
                ElementFactory.parseElements(apps, groupsAttr, 4);
            }
            Element group = null;
            for (Element el : apps) {
                if (el != null) {
                    group = el;
                    break;
                }
            }
            // The url gets a scheme through addHttpScheme, and the constructor copies it into
            // startUrl as well.
            return new AppItem(
                    TextUtils2.defaultIfNull(params.get("app_name"), ""),
                    TextUtils2.defaultIfNull(params.get("app_description"), ""),
                    TextUtils2.addHttpScheme(TextUtils2.defaultIfNull(params.get("app_url"), "")),
                    TextUtils2.defaultIfNull(params.get("app_ownurls"), ""),
                    elementId,
                    elementType,
                    group
            );
        }
        return null;
    }

    /**
     * Does the same job as parseAppItem but takes values already read from an element's
     * properties, so getAppList and getAppListFor can build items for SectionSeeder groups without
     * a parameter string.
     */
    private static AppItem buildAppItem(int elementId, int elementType, String isApp, String parentGroups,
                                        String appName, String description, String appUrl, String ownUrls) {
        if (TextUtils2.defaultIfNull(isApp, "").length() > 0) {
            String groupStr = TextUtils2.defaultIfNull(parentGroups, "");
            HashSet<Element> groupSet = new HashSet<Element>();
            if (groupStr.length() > 0) {
                ElementFactory.parseElements(groupSet, groupStr, 4);
            }
            Element parent = null;
            for (Element group : groupSet) {
                if (group != null) {
                    parent = group;
                    break;
                }
            }

            return new AppItem(
                    TextUtils2.defaultIfNull(appName, ""),
                    TextUtils2.defaultIfNull(description, ""),
                    TextUtils2.addHttpScheme(TextUtils2.defaultIfNull(appUrl, "")),
                    TextUtils2.defaultIfNull(ownUrls, ""),
                    elementId,
                    elementType,
                    parent
            );
        }
        return null;
    }


    /**
     * Collects valid app rows from the database, then valid SectionSeeder groups, then cached apps
     * that count as active. The set is typed for Object, but only AppItems are added. Cached items
     * have usageCount and sortIndex rewritten from preferences as a side effect, whether or not
     * they end up in the result.
     */
    public static HashSet<Object> getAppList() {
        HashSet<Object> valid = new HashSet<Object>();
        QueryBuilder qb = new QueryBuilder("ELEMENTS");
        // The filter on EL_CONTENT against "<app_url>" and on EL_STATE 0 is built by QueryBuilder;
        // columns 0, 1 and 4 are read below as id, type and content.
        qb.where("EL_CONTENT", "<app_url>", true);
        qb.values.put("EL_STATE", 0);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(qb.build("*"));
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        int elementId = cursor.getInt(0);
                        int elementType = cursor.getInt(1);

                        Element ge = ElementFactory.findElement(elementId, elementType);
                        // Rows whose element is not found or fails isValidElement are skipped
                        // silently; only an element that is valid but lacks is_app is logged.
                        if (ParseUtils.isValidElement(ge)) {
                            AppItem ai = parseAppItem(elementId, elementType, cursor.getString(4));
                            if (ai != null) valid.add(ai);
                            else
                                AppLog.logError("AppInfo", "getAppList() invalid is_app for " + ge.toString());
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when parsing a row throws.
            if (cursor != null)
                cursor.close();
        }

        HashSet<Element> appGroups = new HashSet<Element>();
        // Iterates a copy, so the loop never walks SectionSeeder.groups itself.
        appGroups.addAll(SectionSeeder.groups);
        for (Element ge : appGroups) {
            if (ParseUtils.isValidElement(ge)) {
                AppItem ai = buildAppItem(
                        ge.getId(),
                        ge.getType(),
                        ge.getProperty("is_app", ""),
                        ge.getProperty("talvovan_parent_group", ""),
                        ge.getProperty("app_name", ""),
                        ge.getProperty("app_description", ""),
                        ge.getProperty("app_url", ""),
                        ge.getProperty("app_ownurls", "")
                );
                // An item already made from a database row wins, because equality is by id and
                // type, and the group version is not added.
                if (ai != null && !valid.contains(ai)) valid.add(ai);
            }
        }

        if (prefs != null && cachedApps != null) {
            for (Map.Entry<Element, AppListProvider.AppItem> e : cachedApps.entrySet()) {
                // Without a stored value of more than two characters, an entry's visibility falls
                // back to isSpecialBuild.
                boolean isActive = SessionManager.isSpecialBuild();
                String opt = prefs.getValue(e.getKey().getIdString());
                if (opt != null && opt.length() > 2) {
                    char usage = TextUtils2.charAtOrNul(opt);
                    isActive = (usage == '1');
                    // Only a state char of '1' makes the entry active. The text after the first
                    // two characters becomes usageCount, and 0 if it does not parse: for "0:5000",
                    // usageCount is 5000 and sortIndex is -5000.
                    e.getValue().usageCount = TextUtils2.parseIntOrDefault(opt.substring(2), 0);
                    // Negated so that an ascending sort on sortIndex puts the larger count first.
                    e.getValue().sortIndex = -e.getValue().usageCount;
                }
                if (isActive) valid.add(e.getValue());
            }
        }
        return valid;
    }

    /**
     * Same three sources as getAppList, but membership in groups replaces the validity test, and
     * preferences are never read. Cached entries also need SectionSeeder.isDefaultType() and
     * NetClient.getGroupId() equal to 5789. Because groups.contains is called for each row, group
     * and cached entry, groups must be non-null whenever any of them exist.
     */
    public static HashSet<AppItem> getAppListFor(Collection<Element> groups) {
        HashSet<AppItem> valid = new HashSet<AppItem>();
        QueryBuilder qb = new QueryBuilder("ELEMENTS");
        qb.where("EL_CONTENT", "<app_url>", true);
        qb.values.put("EL_STATE", 0);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.rawQuery(qb.build("*"));
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        int elementId = cursor.getInt(0);
                        int elementType = cursor.getInt(1);

                        Element ge = ElementFactory.findElement(elementId, elementType);
                        // Rows whose element is not found are skipped, which also keeps ge
                        // non-null for the log call below.
                        boolean visible = (ge != null && groups.contains(ge));

                        if (visible) {
                            AppItem ai = parseAppItem(elementId, elementType, cursor.getString(4));
                            if (ai != null) valid.add(ai);
                            else
                                AppLog.logError("AppInfo", "getAppList() invalid is_app for " + ge.toString());
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        HashSet<Element> appGroups = new HashSet<Element>();
        appGroups.addAll(SectionSeeder.groups);
        for (Element ge : appGroups) {
            boolean visible = (ge != null && groups.contains(ge));
            if (visible) {
                AppItem ai = buildAppItem(
                        ge.getId(),
                        ge.getType(),
                        ge.getProperty("is_app", ""),
                        ge.getProperty("talvovan_parent_group", ""),
                        ge.getProperty("app_name", ""),
                        ge.getProperty("app_description", ""),
                        ge.getProperty("app_url", ""),
                        ge.getProperty("app_ownurls", "")
                );
                if (ai != null && !valid.contains(ai)) valid.add(ai);
            }
        }

        if (cachedApps != null) {
            for (Map.Entry<Element, AppListProvider.AppItem> e : cachedApps.entrySet()) {
                // No usageCount or sortIndex update happens here, so cached items keep whatever
                // values were set last.
                boolean visible = (groups.contains(e.getKey()) && (SectionSeeder.isDefaultType() && NetClient.getGroupId() == 5789));

                if (visible) {
                    valid.add(e.getValue());
                }
            }
        }
        return valid;
    }

    /**
     * Returns elements to hide: owners listed in Element.appsByElement under a valid key that are
     * themselves invalid, and cached apps whose stored state is not active. The cached pass
     * applies the same state rules as getAppList and rewrites usageCount and sortIndex the same
     * way.
     */
    public static HashSet<Element> getHiddenAppGroups() {
        HashSet<Element> hidden = new HashSet<Element>();
        // komuFoto starts empty and nothing is added to it here, so only the validity test adds
        // owners in this loop.
        HashSet<Element> komuFoto = new HashSet<Element>();
        for (Map.Entry<Element, HashSet<Element>> e : Element.appsByElement.entrySet()) {
            if (!ParseUtils.isValidElement(e.getKey())) continue;
            for (Element owner : e.getValue())
                if (!ParseUtils.isValidElement(owner) || komuFoto.contains(owner))
                    hidden.add(owner);
        }
        if (prefs != null && cachedApps != null) {
            for (Map.Entry<Element, AppItem> e : cachedApps.entrySet()) {
                boolean isActive = SessionManager.isSpecialBuild();
                String opt = prefs.getValue(e.getKey().getIdString());
                if (opt != null && opt.length() > 2) {
                    char usage = TextUtils2.charAtOrNul(opt);
                    isActive = (usage == '1');
                    e.getValue().usageCount = TextUtils2.parseIntOrDefault(opt.substring(2), 0);
                    e.getValue().sortIndex = -e.getValue().usageCount;
                }
                // The element key, not the AppItem, is added, which matches the Element type of
                // the returned set.
                if (!isActive) hidden.add(e.getKey());
            }
        }
        return hidden;
    }

    /**
     * Must run before the preference-based methods; until it does they skip their stored-state and
     * order steps.
     */
    public static void initPrefs() {
        prefs = IntentExtras.openPreferences(MessageCodes.codeFor(3, 333));
        IntentExtras.resetSlot(333);
    }

    /**
     * An Element is returned as it is, an AppItem is rebuilt from its elementId and elementType
     * fields, and anything else, null included, gives null.
     */
    public static Element toGroup(Object p) {
        if (p instanceof Element) {
            return (Element) p;
        } else if (p instanceof AppItem) {
            AppItem ai = (AppItem) p;
            return ElementFactory.fromTypeAndId(ai.elementId, ai.elementType);
        }
        return null;
    }

    /**
     * Stores "0:" followed by the current seconds under the element's id string. Since its first
     * char is '0', getAppList and getHiddenAppGroups then treat that cached entry as inactive and
     * read the seconds as its usageCount. Does nothing without prefs or a resolvable element.
     */
    public static void saveLaunchTime(Object launched) {
        Element group = toGroup(launched);
        if (group != null && prefs != null) {
            String ts = String.format("0:%d", SessionManager.nowSeconds());
            prefs.putValue(group.getIdString(), ts);
        }
    }

    /**
     * Saves the order of the entries that resolve through toGroup under x_app_order. A null or
     * empty list, or one where nothing resolves, leaves the stored order unchanged.
     */
    public static void saveOrder(List<?> order) {
        if (order == null || order.size() == 0) return;

        List<Element> groups = new ArrayList<Element>();
        for (Object p : order) {
            Element group = toGroup(p);
            if (group != null) groups.add(group);
        }

        if (groups.size() == 0)
            return;

        String orderStr = ElementFactory.serializeOrder(groups);
        if (prefs != null)
            prefs.putValue("x_app_order", orderStr);
    }

    /**
     * Gives each AppItem an order equal to n minus its index in the saved list, so earlier entries
     * score higher. With three saved entries the first gets 3 and the third gets 1, while an item
     * missing from the list gets 0. Plain Elements in the list are skipped. Without prefs every
     * AppItem is reset to 0.
     */
    public static void applyOrder(List<Object> items) {
        if (items == null || items.size() == 0) return;

        if (prefs != null) {
            List<Element> groupOrder = new ArrayList<Element>();
            String prefsOrder = prefs.getValue("x_app_order");
            // A missing x_app_order leaves groupOrder empty, so n is 0 and every item gets order
            // 0.
            if (prefsOrder != null)
                ElementFactory.parseElements(groupOrder, prefsOrder, 4);
            int n = groupOrder.size();
            for (Object p : items) {
                Element group = toGroup(p);
                if (group == null || !(p instanceof AppItem)) continue;

                int k = groupOrder.indexOf(group);
                AppItem item = (AppItem) p;
                if (k >= 0) {
                    item.order = n - k;
                } else {
                    item.order = 0;
                }
                item.customPosition = item.order;
            }
        } else {
            for (Object p : items) {
                if (p instanceof AppItem) {
                    AppItem item = (AppItem) p;
                    item.order = 0;
                    item.customPosition = 0;
                }
            }
        }
    }

    /**
     * One app entry. Its identity is only elementId and elementType, so two items with different
     * names or urls but the same element are equal.
     */
    public static class AppItem {
        public String name;
        public String description;
        public String url;
        public String ownUrls;
        public int elementId;
        public int elementType;
        public int usageCount = 0;
        /**
         * Written by applyOrder, where a higher value means earlier in the saved order and 0 means
         * unplaced.
         */
        public int order;
        /** The user's position of the item (same value as order). */
        public int customPosition;
        /** Url the web app starts with. */
        public String startUrl;
        /** Secondary order: the most recently launched first. */
        public int sortIndex;
        public LaunchAction icon;
        /**
         * First non-null parent group parsed from the parent-group value, or null when that value
         * is empty or yields none.
         */
        public Element group;

        public AppItem(String name, String description, String url, String ownUrls, int elementId, int elementType, Element group) {
            this.name = name;
            this.description = description;
            this.url = url;
            this.ownUrls = ownUrls;
            this.elementId = elementId;
            this.elementType = elementType;
            this.group = group;
            this.order = 0;
            this.startUrl = url;
        }

        public String getName() {
            return TextUtils2.defaultIfNull(name, "");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AppItem appItem = (AppItem) o;

            // True only when both elementId and elementType match.
            return !(elementId != appItem.elementId || elementType != appItem.elementType);
        }

        @Override
        public int hashCode() {
            // Consistent with equals because it uses the same two fields. For example, id 10 with
            // type 2 gives 74, and id 42 with type 1 also gives 74, so equals is what separates
            // them.
            return elementId + 32 * elementType;
        }

        @Override
        public String toString() {
            return String.format("appItem:n=%s,url=%s,el=%d:%d",
                    TextUtils2.defaultIfNull(name, "(empty)"),
                    TextUtils2.defaultIfNull(url, "(no_url)"),
                    elementType,
                    elementId);
        }
    }

}
