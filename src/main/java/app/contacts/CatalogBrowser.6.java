package app.contacts;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.adapter.CatalogAdapter;
import app.adapter.CatalogAdapter2;
import app.adapter.CatalogRow;
import app.adapter.ContactListAdapter;
import adapter.Group;
import adapter.Member;
import app.adapter.UserCatalogExpandableAdapter;
import app.model.CatalogItem;
import app.model.Element;
import app.session.ContactInfo;
import app.session.Job;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AnimatorRegistry;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.CatalogNodes;
import app.ui.EventBus;
import ui.JsonUtils;
import app.ui.ListenerRegistry;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;

import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.R;

public class CatalogBrowser implements View.OnClickListener {
    private static final String LOG_TAG = "UCRC";

    private static SoftReference<ContactInfo> cacheA;

    private static SoftReference<ContactInfo> cacheB;

    private static SoftReference<ContactInfo> cacheZ = null;

    private static SoftReference<ContactInfo> cacheY = null;

    private static boolean contactsMode = true;

    private BaseActivity activity;

    private LinearLayout emptyStateLayout;
    private ImageView filterIcon;

    private EditText searchField = null;

    private LinearLayout checkBoxContainer;

    private HashMap<Integer, CheckBox> checkBoxes;

    private ArrayList<CatalogRow> items = new ArrayList<CatalogRow>();
    private boolean dirty;

    private ContactListAdapter baseAdapter = null;

    private HorizontalScrollView breadcrumbScroll;

    private HashSet<Element> selectedGroups = null;

    private boolean filterActive = false;

    private ArrayList<CatalogItem> groupItems = new ArrayList<CatalogItem>();
    private CatalogAdapter2 groupAdapter = null;
    private ArrayList<CatalogNodes.CatalogGroup> expandableItems = new ArrayList<CatalogNodes.CatalogGroup>();
    private CatalogAdapter contactAdapter = null;
    private ArrayList<Group> contactItems = !contactsMode ? null : new ArrayList<Group>();
    private UserCatalogExpandableAdapter contactListAdapter = null;

    private HashSet<String> visibleKeys = new HashSet<String>();

    private Element currentGroup = null;
    private int pendingPage = -1;

    
    private Callback callback;
    
    int activeRequests = 0;
    private SubgroupUsersTask2 currentUsersTask = null;
    private SubgroupUsersTask currentSubgroupTask = null;

    public static class CatalogResult {
        public String progressTag;
        public String error;
        public String groupId;
        public ArrayList<Group> groupList;
        public ArrayList<Member> members;
        public boolean hasMore;
        public int offset;
        public String pageToken;
        public int position;

        public CatalogResult(String error, String groupId, String progressTag, ArrayList<Group> groupList, ArrayList<Member> members, int offset, String pageToken) {
            this.error = error;
            this.groupId = groupId;
            this.progressTag = progressTag;
            this.groupList = groupList;
            this.members = members;
            this.offset = offset;
            this.pageToken = pageToken;
            this.position = -1;
            this.hasMore = false;
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case 15:
                /* update contact info status */
                if (msg.obj != null) {
                    if (msg.obj instanceof Job) {
                        Job job = (Job) msg.obj;
                        if (job.getOwnerId() != this.activity.getCurrentUserId()) {
                            return false;
                        }

                        if (cacheY != null && cacheY.get() != null
                                && cacheY.get().equals(job)) {
                            String str = job.status == 0 ? "добавлен"
                                    : "не добавлен";
                            Toast.makeText(this.activity,
                                    String.format("Контакт %s", str), Toast.LENGTH_SHORT)
                                    .show();
                            return true;
                        } else if (cacheZ != null && cacheZ.get() != null && cacheZ.get().equals(job)) {
                            boolean flag = job.status == 0;
                            if (!flag) {
                                String str = flag ? "удален" : "не удален";
                                Toast.makeText(this.activity, String.format("Контакт %s", str), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else if (cacheA != null && cacheA.get() != null && cacheA.get().equals(job)) {
                            /* group added to contacts */
                            String str = job.status == 0 ? "добавлена" : "не добавлена";
                            Toast.makeText(this.activity, String.format("Группа %s в контакты", str), Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (cacheB != null && cacheB.get() != null && cacheB.get().equals(job)) {
                            /* group removal */
                            boolean flag = job.status == 0;
                            if (!flag) {
                                String str = flag ? "удалена" : "не удалена";
                                Toast.makeText(this.activity, String.format("Группа %s", str), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    }
                }
                break;

            case 21:
                /* catalog loading indicator */
                if (msg.obj != null && (msg.obj instanceof String) && this.visibleKeys.contains(msg.obj)) {
                    this.setLoading(msg.arg2 == 0);
                    return true;
                }
                break;

            case 56:
            case 3:
                if (this.isListVisible()) {
                    this.saveCollapsedGroups();
                    this.reloadOwnCatalog(this.selectedGroups);
                    break;
                }
                break;

            case 180:
                /* catalog data ready */
                if (msg.obj != null && (msg.obj instanceof CatalogResult)) {
                    CatalogResult result = (CatalogResult) msg.obj;
                    if (this.visibleKeys.remove(result.progressTag)) {
                        boolean needsRefresh = false;
                        this.filterActive = false;

                        try {
                            if (result.error != null) {
                                Toast.makeText(this.activity, result.error, Toast.LENGTH_SHORT).show();
                                return true;
                            }

                            if (result.groupId == null) {
                                /* top-level group list */
                                this.showResultsWithGroups(false, true, null, result.groupList, result.hasMore, result.position);
                                return true;
                            }

                            if (result.members != null && result.members.size() > 0) {
                                /* subgroup user list */
                                ArrayList<Group> snapshot = new ArrayList<Group>();
                                snapshot.addAll(contactItems);

                                Group target = null;
                                for (int i = 0; i < snapshot.size(); i++) {
                                    Group group = snapshot.get(i);
                                    if (group != null && result.groupId.equals(group.getId())) {
                                        target = group;
                                        break;
                                    }
                                }

                                if (target == null) {
                                    AppLog.logError(LOG_TAG, String.format("RM_WEB_GET_INFO_RESULT group %s not found", TextUtils2.defaultIfNull(result.groupId, "null")));
                                    Toast.makeText(this.activity, "Группа не найдена", Toast.LENGTH_SHORT).show();
                                    return true;
                                }

                                target.addMembers(result.members, result.offset >= 0, result.pageToken);
                                needsRefresh = true;
                            } else if (result.groupList != null && result.groupList.size() > 0) {
                                /* subgroup list (load more) */
                                ArrayList<Group> merged = new ArrayList<Group>();
                                if (contactItems != null) {
                                    merged.addAll(contactItems);
                                }

                                if (merged.size() > 0) {
                                    Group trailing = merged.get(merged.size() - 1);
                                    if (trailing != null && trailing.isLoadMore()) {
                                        merged.remove(merged.size() - 1);
                                    }
                                }

                                merged.addAll(result.groupList);

                                if (contactItems != null) {
                                    synchronized (contactItems) {
                                        contactItems.clear();
                                        contactItems.addAll(merged);
                                    }
                                }

                                needsRefresh = true;
                            }

                            if (needsRefresh && contactListAdapter != null) {
                                contactListAdapter.notifyDataSetChanged();
                                this.restoreCollapsedGroups();
                            }
                        } finally {
                            if (this.currentUsersTask != null && this.currentUsersTask.progressTag.equals(result.progressTag)) {
                                this.currentUsersTask = null;
                            }
                            if (this.currentSubgroupTask != null && this.currentSubgroupTask.progressTag.equals(result.progressTag)) {
                                this.currentSubgroupTask = null;
                            }
                        }
                        return true;
                    }
                }
                break;

            case 188:
                /* refresh user catalog data */
                if (this.contactAdapter != null) {
                    this.contactAdapter.notifyDataSetChanged();
                }
                break;

            case 86:
                this.notifyAdaptersChanged();
                break;

            case 187:
                this.refreshUserList();
                break;
        }
        return false;
    }

    /** Reset catalog requests. */
    public void reset() {
        this.saveCollapsedGroups();
        this.currentSubgroupTask = null;
        this.currentUsersTask = null;
        this.visibleKeys.clear();
    }

    /** Reload the catalog, using pending state if any. */
    public void refresh() {
        if (this.dirty) {
            this.dirty = false;
            if (contactsMode) {
                Element group = this.currentGroup;
                if (group != null) {
                    this.currentGroup = null;
                } else {
                    group = null;
                }

                int page = this.pendingPage;
                if (page > 0) {
                    this.pendingPage = -1;
                } else {
                    page = -1;
                }

                this.requestCatalog(group, page, true);
            } else {
                this.showResultsList(false, false, this.items, this.reloadOwnCatalog(this.selectedGroups), false);
            }
        } else if (this.isListVisible()) {
            if (contactsMode) {
                this.reloadCatalog();
            } else {
                this.showResultsList(false, false, this.items, this.reloadOwnCatalog(this.selectedGroups), false);
            }
        }
        this.restoreCollapsedGroups();
    }

    /** Show or hide the loading indicator. */
    public void setLoading(boolean loading) {
        if (this.emptyStateLayout != null && this.filterIcon != null) {
            if (loading) {
                AnimatorRegistry.updateTarget(444, this.filterIcon, true, "ucrc.load->show", this.activity);
            } else {
                AnimatorRegistry.updateTarget(444, this.filterIcon, false, "ucrc.load->hide", this.activity);
            }
            this.emptyStateLayout.setVisibility(loading ? 0 : 8);
        }
    }

    public void onPause() {
    }

    public void onStop() {
        this.saveCollapsedGroups();
    }

    /** Refresh tab checkboxes and breadcrumb visibility. */
    public void updateTabs() {
        final boolean isAdmin = isAdminMode();

        if (this.checkBoxContainer != null) {
            if (isAdmin) {
                this.checkBoxContainer.removeAllViews();

                if (this.checkBoxes == null) {
                    this.checkBoxes = new HashMap<Integer, CheckBox>();
                }
                this.checkBoxes.clear();

                int paddingPx = TextScaler.dpToPx(2.5f, this.activity);
                View.OnClickListener checkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CatalogBrowser.contactsMode) {
                            if (!CatalogBrowser.this.filterActive) {
                                CatalogBrowser.this.reloadCatalog();
                            }
                            return;
                        }
                        if (CatalogBrowser.this.activeRequests > 0 || v == null) {
                            return;
                        }
                        CatalogBrowser.this.saveCollapsedGroups();
                        CatalogBrowser.this.reloadOwnCatalog(CatalogBrowser.this.selectedGroups);
                    }
                };

                this.addCheckBox("Отделы", 0, paddingPx, checkListener, true);
                this.addCheckBox("Филиалы", 1, paddingPx, checkListener, true);
                this.addCheckBox("Группы", 2, paddingPx, checkListener, true);
                this.addCheckBox("Бывшие", 3, paddingPx, checkListener, false);
            }

            this.checkBoxContainer.setVisibility(isAdmin ? 0 : 8);
        }

        if (this.breadcrumbScroll != null) {
            this.breadcrumbScroll.setScrollbarFadingEnabled(false);
            this.breadcrumbScroll.setHorizontalScrollBarEnabled(true);
            this.breadcrumbScroll.setVisibility(isAdmin ? 0 : 8);
        }
    }

    /** Register a loading key and return it. */
    public String newRequestKey() {
        String key = String.format("%s_%s", this.toString(), String.valueOf(System.currentTimeMillis()));
        this.visibleKeys.add(key);
        return key;
    }

    @Override
    public void onClick(View view) {
        String query;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.usersCatalogBtnSearch:
            case R.id.usersCatalogImgSearch:
                query = null;
                try {
                    if (this.searchField != null) {
                        query = this.searchField.getText().toString();
                    }
                } catch (Exception e) {
                }
                this.search(query);
                break;
            case R.id.usersCatalogGlobalSearchBtn:
                if (this.searchField != null) {
                    Intent intent = new Intent(this.activity, GlobalSearchActivity.class);
                    BundleUtils.putInt(intent, "global_search_type", 0);
                    BundleUtils.putString(intent, "global_search_string", TextUtils2.defaultIfNull(this.searchField.getText().toString(), ""));
                    BundleUtils.putString(intent, "global_checkbox_string", isAdminMode() ? "1;0;1;" : "1;0;0;");
                    BaseActivity.startActivityWithTag(this.activity, intent, "ucrc:totalSearchBtn");
                }
                break;
        }
    }

    private static final int GROUPS_PER_PAGE = 15;
    private static final int MEMBERS_PER_PAGE = 8;

    /** Fetch a page of subgroups for a group id. */
    public static class SubgroupUsersTask extends BaseTask {
        private String groupId;
        private boolean includePrivate;
        private int offset;
        private String progressTag;
        private String requestUrl;
        private boolean includeFired;
        private String errorMessage;
        private String searchKey;

        private ArrayList<Group> entries = null;

        public SubgroupUsersTask(String groupId, boolean includeFired, boolean includePrivate, int offset, String searchKey, String progressTag) {
            this.groupId = groupId;
            this.includeFired = includeFired;
            this.includePrivate = includePrivate;
            this.offset = offset;
            this.searchKey = searchKey;
            this.progressTag = progressTag;
        }

        public static String buildUrl(String groupId, int offset, boolean includeFired, boolean includePrivate) {
            String url = SessionManager.fillTemplate(AppConfig.getBaseUrl());
            url = url.replace("__MINITEL__", groupId);
            url = TextUtils2.replaceQueryParam(url, "subgroups_only", "1");
            url = TextUtils2.replaceQueryParam(url, "offset", String.valueOf(offset));
            url = TextUtils2.replaceQueryParam(url, "items_on_page", String.valueOf(GROUPS_PER_PAGE));
            url = TextUtils2.replaceQueryParam(url, "subgroup_members_on_page", String.valueOf(MEMBERS_PER_PAGE));
            if (includeFired) {
                url = TextUtils2.replaceQueryParam(url, "fired_members", "1");
            }
            if (includePrivate) {
                url = TextUtils2.replaceQueryParam(url, "private_subgroups", "1");
            }
            return url;
        }

        private void parseResponse8(String body) {
            boolean lastPage;

            try {
                JSONObject root = new JSONObject(body);
                JSONObject subgroups = JsonUtils.getJsonObject(root, "subgroups", null);

                if (subgroups == null) {
                    AppLog.logError(
                            "UCRC",
                            String.format(
                                    "CatalogWebGetSubgroupsForSubgroupTask parseResponse no jsonobject \"subgroups\"",
                                    TextUtils2.defaultIfNull(body, "(null)")));
                    this.errorMessage = "Ошибка формата в ответе на запрос групп";
                    return;
                }

                ArrayList<Group> page = new ArrayList<Group>();
                JSONArray departments = JsonUtils.getJsonArray(subgroups, "departments", null);
                if (departments != null) {
                    for (int i = 0; i < departments.length(); ++i) {
                        JSONObject node = departments.getJSONObject(i);
                        if (node != null) {
                            Group entry = CatalogBrowser.parseGroup(node, this.includeFired, "отдел", this.groupId, this.searchKey, this.requestUrl);
                            if (entry != null) {
                                page.add(entry);
                            }
                        }
                    }
                }

                JSONArray branches = JsonUtils.getJsonArray(subgroups, "branches", null);
                if (branches != null) {
                    for (int i = 0; i < branches.length(); ++i) {
                        JSONObject node = branches.getJSONObject(i);
                        if (node != null) {
                            Group entry = CatalogBrowser.parseGroup(node, this.includeFired, "филиал", this.groupId, this.searchKey, this.requestUrl);
                            if (entry != null) {
                                page.add(entry);
                            }
                        }
                    }
                }

                JSONArray groups = JsonUtils.getJsonArray(subgroups, "groups", null);
                if (groups != null) {
                    for (int i = 0; i < groups.length(); ++i) {
                        JSONObject node = groups.getJSONObject(i);
                        if (node != null) {
                            Group entry = CatalogBrowser.parseGroup(node, this.includeFired, "группа", this.groupId, this.searchKey, this.requestUrl);
                            if (entry != null) {
                                page.add(entry);
                            }
                        }
                    }
                }

                this.entries = new ArrayList<Group>();
                this.entries.addAll(page);
                lastPage = JsonUtils.getBoolean(root, "subgroups_last_page", false);

                if (!lastPage) {
                    Group loadMore = new Group(this.includeFired, "", "", this.groupId, "еще", this.searchKey);
                    loadMore.setPosition(this.offset + this.entries.size());
                    loadMore.setHasMore(true);
                    this.entries.add(loadMore);
                }
            } catch (Exception ex) {
                this.errorMessage = "Ошибка формата в ответе на запрос каталога";
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable(
                        "UCRC",
                        String.format(
                                "CatalogWebGetUsersForSubgroupTask parseResponse except %s",
                                TextUtils2.defaultIfNull(body, "(null)")),
                        ex);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            String urlText = buildUrl(this.groupId, this.offset, this.includeFired, this.includePrivate);
            this.requestUrl = urlText;

            try {
                URL url = new URL(urlText);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    String body = TextUtils2.readStreamAsString(connection.getInputStream());
                    if (body != null && body.length() != 0) {
                        this.parseResponse8(body);
                        return null;
                    }
                    this.errorMessage = "Нет ответа на запрос каталога";
                    AppLog.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>no response, url=%s", urlText));
                } else {
                    this.errorMessage = "Ошибка запроса пользователей";
                    AppLog.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>responseCode not ok=%d url=%s", status, urlText));
                }

                AppLog.logResponseHeaders(connection);
            } catch (Exception ex) {
                this.errorMessage = "Ошибка во время запроса каталога";
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("UCRC", "CatalogWebGetUsersForSubgroupTask doInBg except", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (this.progressTag != null) {
                ListenerRegistry.stopProgress(this.progressTag);
            } else {
                ListenerRegistry.hideProgress();
            }
            EventBus.post(180, 0, 0, new CatalogResult(this.errorMessage, this.groupId, this.progressTag, this.entries, null, 0, this.requestUrl));
        }

        @Override
        protected void onPreExecute() {
            if (this.progressTag != null) {
                ListenerRegistry.startProgress(this.progressTag);
            } else {
                ListenerRegistry.showProgressMessage("Запрос групп...");
            }
            this.errorMessage = null;
        }
    }

}
