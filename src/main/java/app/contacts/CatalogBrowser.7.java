package app.contacts;

import android.view.View;

import app.adapter.CatalogEntry;
import app.adapter.CatalogUser;
import app.model.Element;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;
import app.ui.UserAgentHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogBrowser implements View.OnClickListener {

    public static class MemberSelection {
        public HashSet<CatalogUser> addedMembers = null;
        public HashSet<CatalogUser> removedMembers = null;
        public HashSet<CatalogUser> pendingMembers = null;
        public HashSet<String> addedIds = null;
        public HashSet<String> removedIds = null;
        public HashSet<String> pendingIds = null;
        public boolean changed = false;

        public void removeMember(CatalogUser member) {
            if (member == null) return;
            if (removedMembers == null) removedMembers = new HashSet<>();
            removedMembers.add(member);
        }

        public void removeId(String id) {
            if (id == null) return;
            if (removedIds == null) removedIds = new HashSet<>();
            removedIds.add(id);
        }

        public void addMember(CatalogUser member) {
            if (member == null) return;
            if (addedMembers == null) addedMembers = new HashSet<>();
            addedMembers.add(member);
        }

        public void addMembers(Collection<CatalogUser> lst) {
            if (lst != null && lst.size() != 0) {
                if (addedMembers == null) addedMembers = new HashSet<>();
                addedMembers.addAll(lst);
            }
        }

        public void addId(String id) {
            if (id == null) return;
            if (addedIds == null) addedIds = new HashSet<>();
            addedIds.add(id);
        }

        public void addIds(Collection<String> lst) {
            if (lst != null && lst.size() != 0) {
                if (addedIds == null) addedIds = new HashSet<>();
                addedIds.addAll(lst);
            }
        }

        public void addPendingMembers(Collection<CatalogUser> lst) {
            if (lst != null && lst.size() != 0) {
                if (pendingMembers == null) pendingMembers = new HashSet<>();
                pendingMembers.addAll(lst);
            }
        }

        public void addPendingIds(Collection<String> lst) {
            if (lst != null && lst.size() != 0) {
                if (pendingIds == null) pendingIds = new HashSet<>();
                pendingIds.addAll(lst);
            }
        }

        public boolean hasAnyAdded() {
            return hasAddedMembers();
        }

        public boolean hasAddedOfMode(boolean fIds) {
            return hasAddedOf(fIds);
        }

        public boolean isDirtyAdded() {
            return this.changed && hasMembers();
        }

        public boolean isDirtyAddedOfMode(boolean fIds) {
            return this.changed && hasMembersOfMode(true);
        }

        public boolean hasMembers() {
            return hasMembersOfMode(false);
        }

        public boolean hasMembersOfMode(boolean fIds) {
            if (fIds) {
                return removedIds != null && removedIds.size() > 0;
            } else {
                return removedMembers != null && removedMembers.size() > 0;
            }
        }

        public boolean hasPendingMembers() {
            return hasPendingOfMode(false);
        }

        public boolean hasPendingOfMode(boolean fIds) {
            if (fIds) {
                return pendingIds != null && pendingIds.size() > 0;
            } else {
                return pendingMembers != null && pendingMembers.size() > 0;
            }
        }

        public boolean hasAddedMembers() {
            return hasAddedOf(false);
        }

        public boolean hasAddedOf(boolean fIds) {
            if (fIds) {
                return addedIds != null && addedIds.size() > 0;
            } else {
                return addedMembers != null && addedMembers.size() > 0;
            }
        }
    }

    public static class SelectedGroups {
        public HashSet<Element> addedGroups = null;
        public HashSet<Element> removedGroups = null;
        public HashSet<Element> pendingGroups = null;
        public boolean dirty = false;

        public void markRemoved(Element gr) {
            if (gr == null) return;
            if (removedGroups == null) removedGroups = new HashSet<>();
            removedGroups.add(gr);
        }

        public void markAdded(Element gr) {
            if (gr == null) return;
            if (addedGroups == null) addedGroups = new HashSet<>();
            addedGroups.add(gr);
        }

        public void addAllAdded(Collection<Element> lst) {
            if (lst == null || lst.size() == 0) return;
            if (addedGroups == null) addedGroups = new HashSet<>();
            addedGroups.addAll(lst);
        }

        public void addAllPending(HashSet<Element> lst) {
            if (lst == null || lst.size() == 0) return;
            if (pendingGroups == null) pendingGroups = new HashSet<>();
            pendingGroups.addAll(lst);
        }

        public boolean hasAdded() {
            return hasAddedGroups();
        }

        public boolean isDirtyRemoved() {
            return this.dirty && hasRemovedGroups();
        }

        public boolean hasRemovedGroups() {
            return removedGroups != null && removedGroups.size() > 0;
        }

        public boolean hasPendingGroups() {
            return pendingGroups != null && pendingGroups.size() > 0;
        }

        public boolean hasAddedGroups() {
            return addedGroups != null && addedGroups.size() > 0;
        }
    }

    public static class CatalogResult {
        public String error;
        public String groupId;
        public String progressTag;
        public ArrayList<CatalogEntry> groupList;
        public ArrayList<CatalogUser> members;
        public int position;
        public int offset;
        public boolean hasMore;
        public String pageToken;

        public CatalogResult(String error, String groupId, String progressTag, ArrayList<CatalogEntry> groupsList,
                             ArrayList<CatalogUser> membersList, int m_offset, String pageToken) {
            this.error = error;
            this.groupId = groupId;
            this.progressTag = progressTag;
            this.groupList = groupsList;
            this.members = membersList;
            this.offset = m_offset;
            this.pageToken = pageToken;
            position = -1;
            hasMore = false;
        }
    }

    public interface Callback {
    }

    // Loads the root group together with its members and its subgroups
    public static class RootInfoTask extends BaseTask {
        private String rootId;
        private String minitel;
        private String progressTag;
        private String requestUrl;
        private String errorMessage;
        private int itemCount;
        private String subgroupType;
        private ArrayList<CatalogEntry> resultGroups;
        private boolean privateSubgroups;
        private boolean firedMembers;
        public int pageSize;
        public int selectedIndex;
        public boolean showAll;

        public RootInfoTask(final String rootId, final String groupId, int pageSize, boolean showAll,
                            boolean firedMembers, boolean private_subgroups, String itemsType, final String progressTag) {
            this.resultGroups = null;
            this.rootId = rootId;
            this.minitel = groupId;
            this.showAll = showAll;
            this.firedMembers = firedMembers;
            this.privateSubgroups = private_subgroups;
            this.itemCount = -1;
            this.subgroupType = itemsType;
            this.progressTag = progressTag;
            this.selectedIndex = -1;
            this.pageSize = pageSize;
        }

        private boolean isCurrentGroup(CatalogEntry obj) {
            if (this.minitel == null) return false;
            if (obj == null || obj.getMinitel() == null) return false;
            return obj.getMinitel().equals(this.minitel);
        }

        private void parseInfo(String input) {
            String minitel;
            String name;
            CatalogEntry catalogEntry;
            ArrayList<CatalogUser> catalogUsersList;
            try {
                JSONObject obj = new JSONObject(input);
                JSONObject infoObj = JsonUtils.getJsonObject(obj, "info", null);
                if (infoObj == null) {
                    AppLog.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"info\"", new Object[]{TextUtils2.defaultIfNull(input, "(null)")}));
                    this.errorMessage = "Нет данных";
                    return;
                }
                minitel = JsonUtils.getString(infoObj, "minitel", null);
                if (minitel == null) {
                    AppLog.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"minitel\"", new Object[]{TextUtils2.defaultIfNull(input, "(null)")}));
                    this.errorMessage = "Нет данных о корневой группе";
                    return;
                }
                name = JsonUtils.getString(infoObj, "name", null);
                catalogEntry = new CatalogEntry(this.firedMembers, name, minitel, null, "корень", this.subgroupType);
                this.itemCount = 0;
                JSONArray jsonArray = JsonUtils.getJsonArray(obj, "members", null);
                catalogUsersList = new ArrayList();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject memberObj = jsonArray.getJSONObject(i);
                        if (memberObj != null) {
                            CatalogUser member = CatalogBrowser.parseMember(memberObj, this.firedMembers, minitel);
                            if (member != null) {
                                catalogUsersList.add(member);
                            }
                        }
                    }
                }
                boolean fullCount = !JsonUtils.getBoolean(obj, "members_last_page", false);
                catalogEntry.setMembers(catalogUsersList, fullCount, this.requestUrl);
                this.itemCount += catalogEntry.getTotalCount();
                JSONObject subgroupsObj = JsonUtils.getJsonObject(obj, "subgroups", null);
                boolean potentialMore = JsonUtils.getBoolean(obj, "subgroups_last_page", false);
                ArrayList<CatalogEntry> tempGroupList = new ArrayList();
                int filledCount = 0;
                if (subgroupsObj != null) {
                    JSONArray jsonArray2 = JsonUtils.getJsonArray(subgroupsObj, "departments", null);
                    if (jsonArray2 != null) {
                        for (int i2 = 0; i2 < jsonArray2.length(); i2++) {
                            JSONObject subgroupsObj2 = jsonArray2.getJSONObject(i2);
                            if (subgroupsObj2 != null) {
                                CatalogEntry catalogEntry2 = CatalogBrowser.parseGroup(subgroupsObj2, this.firedMembers, "отдел", minitel, this.subgroupType, this.requestUrl);
                                if (catalogEntry2 != null) {
                                    this.itemCount++;
                                    if (isCurrentGroup(catalogEntry2)) {
                                        this.selectedIndex = this.itemCount;
                                    }
                                    this.itemCount += catalogEntry2.getTotalCount();
                                    tempGroupList.add(catalogEntry2);
                                    filledCount++;
                                }
                            }
                        }
                    }
                    JSONArray jsonArray3 = JsonUtils.getJsonArray(subgroupsObj, "branches", null);
                    if (jsonArray3 != null) {
                        for (int i3 = 0; i3 < jsonArray3.length(); i3++) {
                            JSONObject subgroupsObj3 = jsonArray3.getJSONObject(i3);
                            if (subgroupsObj3 != null) {
                                CatalogEntry catalogEntry3 = CatalogBrowser.parseGroup(subgroupsObj3, this.firedMembers, "филиал", minitel, this.subgroupType, this.requestUrl);
                                if (catalogEntry3 != null) {
                                    this.itemCount++;
                                    if (isCurrentGroup(catalogEntry3)) {
                                        this.selectedIndex = this.itemCount;
                                    }
                                    this.itemCount += catalogEntry3.getTotalCount();
                                    tempGroupList.add(catalogEntry3);
                                    filledCount++;
                                }
                            }
                        }
                    }
                    JSONArray jsonArray4 = JsonUtils.getJsonArray(subgroupsObj, "groups", null);
                    if (jsonArray4 != null) {
                        for (int i4 = 0; i4 < jsonArray4.length(); i4++) {
                            JSONObject subgroupsObj4 = jsonArray4.getJSONObject(i4);
                            if (subgroupsObj4 != null) {
                                CatalogEntry catalogEntry4 = CatalogBrowser.parseGroup(subgroupsObj4, this.firedMembers, "группа", minitel, this.subgroupType, this.requestUrl);
                                if (catalogEntry4 != null) {
                                    this.itemCount++;
                                    if (isCurrentGroup(catalogEntry4)) {
                                        this.selectedIndex = this.itemCount;
                                    }
                                    tempGroupList.add(catalogEntry4);
                                    filledCount++;
                                }
                            }
                        }
                    }
                }
                this.resultGroups = new ArrayList();
                this.resultGroups.add(catalogEntry);
                this.resultGroups.addAll(tempGroupList);
                if (!potentialMore) {
                    // Trailing entry that lets the user load further subgroups
                    CatalogEntry moreGroup = new CatalogEntry(this.firedMembers, "", "", minitel, "еще", this.subgroupType);
                    moreGroup.setItemCount(filledCount);
                    moreGroup.setShowMore(true);
                    moreGroup.setDescription(String.format("%s\r\n%s", this.requestUrl, MembersPageTask.buildUrl(minitel, filledCount, this.firedMembers, false)));
                    this.resultGroups.add(moreGroup);
                }
            } catch (Exception e) {
                this.errorMessage = "Сервер вернул неправильные данные";
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse except %s", TextUtils2.defaultIfNull(input, "(null)")), e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String requestStr = SessionManager.fillTemplate(AppConfig.getServerHost()).replace("__MINITEL__", this.rootId);
            if (this.firedMembers) requestStr = TextUtils2.replaceQueryParam(requestStr, "fired_members", "1");
            if (this.privateSubgroups)
                requestStr = TextUtils2.replaceQueryParam(requestStr, "private_subgroups", "1");
            if (!TextUtils2.isBlank(this.subgroupType))
                requestStr = TextUtils2.replaceQueryParam(requestStr, "subgroup_type", this.subgroupType);
            int pageSizeTemp = this.pageSize > 0 ? this.pageSize : 15;
            requestStr = TextUtils2.replaceQueryParam(requestStr, "items_on_page", String.valueOf(pageSizeTemp));
            requestStr = TextUtils2.replaceQueryParam(requestStr, "members_on_page", String.valueOf(8));
            requestStr = TextUtils2.replaceQueryParam(requestStr, "subgroup_members_on_page", String.valueOf(8));
            this.requestUrl = requestStr;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(this.requestUrl).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    this.errorMessage = "Ошибка запроса каталога";
                    AppLog.logError("UCRC", String.format("CatalogWebGetInfoForRootTask>responseCode not ok=%d url=%s", new Object[]{Integer.valueOf(responseCode), this.requestUrl}));
                    AppLog.logResponseHeaders(connection);
                } else {
                    String responseBody = TextUtils2.readStreamAsString(connection.getInputStream());
                    if (responseBody == null || responseBody.length() == 0) {
                        this.errorMessage = "Нет ответа на запрос каталога";
                        AppLog.logError("UCRC", String.format("CatalogWebGetInfoForRootTask>no response, url=%s", new Object[]{this.requestUrl}));
                        AppLog.logResponseHeaders(connection);
                    } else {
                        parseInfo(responseBody);
                    }
                }
            } catch (Exception e) {
                this.errorMessage = "Ошибка во время запроса каталога";
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", "CatalogWebGetInfoForRootTask doInBg except", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String str = this.progressTag;
            if (str != null) {
                ListenerRegistry.hideProgress(str);
            } else {
                ListenerRegistry.hideAllProgress();
            }
            CatalogResult res = new CatalogResult(this.errorMessage, null, this.progressTag, this.resultGroups, null, 0, this.requestUrl);
            res.position = this.selectedIndex;
            res.hasMore = this.showAll;
            EventBus.post(180, 0, 0, res);
        }

        @Override
        protected void onPreExecute() {
            String str = this.progressTag;
            if (str != null) {
                ListenerRegistry.showProgress(str);
            } else {
                ListenerRegistry.showProgressMessage("Запрос каталога...");
            }
            this.errorMessage = null;
        }
    }

    // Loads one page of members of a subgroup
    public static class SubgroupUsersTask extends BaseTask {
        private boolean privateSubgroups;
        private boolean firedMembers;
        private int offset;
        private String minitel;
        private String progressTag;
        private String requestUrl;
        private String errorMessage;
        private ArrayList<CatalogUser> members = null;

        public SubgroupUsersTask(String downMinitel, boolean firedMembers, boolean includePrivate, int offset, final String progressTag) {
            this.minitel = downMinitel;
            this.firedMembers = firedMembers;
            this.privateSubgroups = includePrivate;
            this.offset = offset;
            this.progressTag = progressTag;
        }

        public static String buildUrl(String minitel, int offset, boolean firedMembers, boolean privateSubgroups) {
            String requestStr = SessionManager.fillTemplate(AppConfig.getServerHost()).replace("__MINITEL__", minitel);
            requestStr = TextUtils2.replaceQueryParam(requestStr, "members_only", "1");
            requestStr = TextUtils2.replaceQueryParam(requestStr, "offset", String.valueOf(offset));
            requestStr = TextUtils2.replaceQueryParam(requestStr, "items_on_page", String.valueOf(50));
            if (firedMembers) requestStr = TextUtils2.replaceQueryParam(requestStr, "fired_members", "1");
            if (privateSubgroups) requestStr = TextUtils2.replaceQueryParam(requestStr, "private_subgroups", "1");
            return requestStr;
        }

        private void parseMembers(String input) {
            try {
                JSONObject obj = new JSONObject(input);
                ArrayList<CatalogUser> entries = new ArrayList();
                JSONArray jsonArray = JsonUtils.getJsonArray(obj, "members", null);
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject memberObj = jsonArray.getJSONObject(i);
                        if (memberObj != null) {
                            CatalogUser member = CatalogBrowser.parseMember(memberObj, this.firedMembers, this.minitel);
                            if (member != null) {
                                entries.add(member);
                            }
                        }
                    }
                }
                this.members = new ArrayList();
                this.members.addAll(entries);
                if (JsonUtils.getBoolean(obj, "members_last_page", false)) {
                    this.offset = -1;
                } else {
                    this.offset += entries.size();
                }
            } catch (Exception e) {
                this.errorMessage = "Ошибка формата в ответе на запрос пользователей";
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", String.format("CatalogWebGetUsersForSubgroupTask parseResponse except %s", TextUtils2.defaultIfNull(input, "(null)")), e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.requestUrl = buildUrl(this.minitel, this.offset, this.firedMembers, this.privateSubgroups);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(this.requestUrl).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    this.errorMessage = "Ошибка запроса пользователей";
                    AppLog.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>responseCode not ok=%d url=%s", new Object[]{Integer.valueOf(responseCode), this.requestUrl}));
                    AppLog.logResponseHeaders(connection);
                } else {
                    String responseBody = TextUtils2.readStreamAsString(connection.getInputStream());
                    if (responseBody == null || responseBody.length() == 0) {
                        this.errorMessage = "Нет ответа на запрос каталога";
                        AppLog.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>no response, url=%s", new Object[]{this.requestUrl}));
                        AppLog.logResponseHeaders(connection);
                    } else {
                        parseMembers(responseBody);
                    }
                }
            } catch (Exception e) {
                this.errorMessage = "Ошибка во время запроса пользователей";
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", "CatalogWebGetUsersForSubgroupTask doInBg except", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String str = this.progressTag;
            if (str != null) {
                ListenerRegistry.hideProgress(str);
            } else {
                ListenerRegistry.hideAllProgress();
            }
            EventBus.post(180, 0, 0, new CatalogResult(this.errorMessage, this.minitel, this.progressTag, null, this.members, this.offset, this.requestUrl));
        }

        @Override
        protected void onPreExecute() {
            String str = this.progressTag;
            if (str != null) {
                ListenerRegistry.showProgress(str);
            } else {
                ListenerRegistry.showProgressMessage("Запрос пользователей...");
            }
            this.errorMessage = null;
        }
    }

    private ArrayList<CatalogEntry> contactItems = contactsMode ? new ArrayList<>() : null;
    private Element currentGroup = null;
    private int pendingPage = -1;
}
