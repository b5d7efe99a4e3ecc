package app.contacts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.CatalogAdapter;
import app.adapter.CatalogAdapter2;
import app.adapter.CatalogEntry;
import app.adapter.CatalogRow;
import app.adapter.CatalogUser;
import app.adapter.UserCatalogExpandableAdapter;
import app.model.AccountManager;
import app.model.CatalogItem;
import app.model.ContactActions;
import app.model.ContactGroups;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.session.ContactInfo;
import app.session.NetClient;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AddToContactsDialog;
import app.ui.AppLog;
import app.ui.CatalogNodes;
import app.ui.JsonUtils;
import app.ui.PrefsCache;

import ru.talvovan.app_288000054297.BaseActivity;

import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextMenu implements View.OnClickListener {
    private static SoftReference<ContactInfo> addContactToGroupRef = null;
    private static SoftReference<ContactInfo> putContactToGroupRef = null;
    private static SoftReference<ContactInfo> userContactActionRef = null;
    private static SoftReference<ContactInfo> friendContactActionRef = null;

    private static final String KEY_PREFIX = "UCRC";
    private static final int defaultMaxResults = 30;


    private BaseActivity activity = null;
    private boolean dirty = false;
    private Callback callback;
    private LinearLayout contentLayout = null;
    private TextView titleView = null;
    private ExpandableListView groupList = null;
    private ExpandableListView childList = null;
    private ListView hitList = null;
    private ImageView arrowView = null;
    private EditText searchField = null;
    private ImageView clearButton = null;
    private LinearLayout bottomBar = null;
    private ImageView backButton = null;
    private LinearLayout rootLayout = null;
    private HorizontalScrollView breadcrumbScroll = null;
    private LinearLayout emptyStateLayout = null;
    private LinearLayout checkBoxContainer = null;
    private ImageView filterIcon = null;
    private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
    private HashMap<Integer, CheckBox> checkBoxes;
    private ArrayList<CatalogRow> items = new ArrayList<CatalogRow>();
    private CatalogAdapter2 groupAdapter = null;
    private CatalogAdapter contactAdapter = null;
    private static boolean contactsMode   = true;

	private ArrayList<CatalogEntry> contactItems = contactsMode ? new ArrayList<CatalogEntry>() : null;
    private UserCatalogExpandableAdapter contactListAdapter = null;

    private HashMap<String, Drawable> avatarCache = new HashMap<String, Drawable>();
    private HashSet<String> visibleKeys = new HashSet<String>();

    private Element contactGroup = null;
    private Element currentGroup = null;

    private int pendingPage = -1;
    private HashSet<String> names = new HashSet<String>();
    int activeRequests = 0;

    private SubgroupUsersTask2 currentUsersTask = null;
    private SubgroupUsersTask currentSubgroupTask = null;

    private boolean loadContactMenu(final UserContact contact) {
        if (contact != null) {
            AddToContactsDialog.showAddToGroupDialog(
                    activity,
                    contact.getId(),
                    contact.mainSection,
                    contactGroup,
                    new AddToContactsDialog.ResultListener() {
                        @Override
                        public void onResult(int resultCode, Element.BindingElement selectedContactGroup, String selectedGroupName) {
                            if (resultCode != 0) {
                                return;
                            }
                            if (!NetClient.isOnline()) {
                                if (BaseActivity.isActivityValid(activity)) {
                                    Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                                    AppLog.logWarning(KEY_PREFIX, "add user to contacts group from menuitem nclient not online");
                                }
                                return;
                            }
                            ContactInfo cachedInfo = null;
                            if (selectedContactGroup != null) {
                                cachedInfo = ContactActions.addContactFromElement(contact, selectedContactGroup, activity.getActivityKey(), null);
                            } else if (selectedGroupName != null && selectedGroupName.length() > 0) {
                                cachedInfo = ContactActions.addContactByName(contact, selectedGroupName, activity.getActivityKey(), null);
                            }
                            if (cachedInfo != null) {
                                userContactActionRef = new SoftReference<ContactInfo>(cachedInfo);
                            }
                        }
                    }, 0);
        }
        return true;
    }
    // Contacts already in the contact group of the same title are marked removed, the others added.
    public static SelectedGroups splitMembersByContacts(CatalogItem item) {
        if (item == null) {
            return null;
        }
        Element element = item.getElement();
        if (null == element) {
            return null;
        }
        SelectedGroups result = new SelectedGroups();
        HashSet<Element> members = collectContacts(item);
        if (NetClient.getUserObject() != null) {
            members.remove(NetClient.getUserObject());
        }
        if (members.size() == 0) {
            return result;
        }
        result.addAllPending(members);
        ContactGroups currentGroups = ElementFactory.getGroups(-1);
        ArrayList<Element> allGroups = new ArrayList<Element>();
        currentGroups.fillInto(allGroups);
        Element targetGroup = null;
        Iterator<Element> it = allGroups.iterator();
        if (it != null) {
            while (it.hasNext()) {
                Element e = it.next();
                if (e == null || e.isStateDefault() || e.isStateEleven()) {
                    continue;
                }
                if (e instanceof Element.BindingElement) {
                    Element.BindingElement group = (Element.BindingElement) e;
                    if (group.getTitle().equals(element.getTitle())) {
                        targetGroup = group;
                        break;
                    }
                }
            }
        }
        if (targetGroup == null) {
            result.addAllAdded(members);
            return result;
        }
        result.dirty = true;
        HashSet<Element> groupSet= targetGroup.getParentLinks().asSet();
        if (groupSet.size() == 0) {
            result.addAllAdded(members);
            return result;
        }
        Iterator<Element> memberIt = members.iterator();
        while (memberIt.hasNext()) {
            Element e = memberIt.next();
            if (e != null) {
                if (groupSet.remove(e)) {
                    result.markRemoved(e);
                } else {
                    result.markAdded(e);
                }
            }
        }
        return result;
    }
    public static MemberSelection splitSelectedMembers(int groupSection, int importGroupId, String importGroupTitle, boolean isOfflineMode, boolean childrenSetted, ArrayList<String> selectedMembers) {
        if (groupSection <= 0 || importGroupId <= 0 || isOfflineMode || !childrenSetted) {
            return null;
        }
        MemberSelection result = new MemberSelection();
        HashSet<String> members = new HashSet<String>();
        if (selectedMembers != null) {
            members.addAll(selectedMembers);
        }
        Element loggedStudent = NetClient.getUserObject();
        if (loggedStudent != null) {
            members.remove(loggedStudent.getTalvovanId());
        }
        if (members.size() == 0) {
            return result;
        }
        result.addPendingIds(selectedMembers);
        ContactGroups currentGroups = ElementFactory.getGroups(-1);
        ArrayList<Element> allGroups = new ArrayList<Element>();
        currentGroups.fillInto(allGroups);
        Element targetGroup = null;
        Iterator<Element> it = allGroups.iterator();
        if (it != null) {
            while (it.hasNext()) {
                Element e = it.next();
                if (e == null || e.isStateDefault() || e.isStateEleven()) {
                    continue;
                }
                if (e instanceof Element.BindingElement) {
                    Element.BindingElement group = (Element.BindingElement) e;
                    if (group.getTitle().equals(importGroupTitle)) {
                        targetGroup = group;
                        break;
                    }
                }
            }
        }
        if (targetGroup == null) {
            result.addIds(selectedMembers);
            return result;
        }
        result.changed = true;
        HashSet<Element> groupSet= targetGroup.getParentLinks().asSet();
        if (groupSet.size() == 0) {
            result.addIds(selectedMembers);
            return result;
        }
        Iterator<Element> memberIt = groupSet.iterator();
        while (memberIt.hasNext()) {
            Element e = memberIt.next();
            if (e != null) {
                String studentId = e.getTalvovanId();
                if (studentId == null) {
                    continue;
                }
                if (members.remove(studentId)) {
                    result.removeId(studentId);
                } else {
                    result.addId(studentId);
                }
            }
        }
        return result;
    }
    public static MemberSelection splitGroupMembers(CatalogEntry group) {
        if (group == null || group.isLoading() || group.isHidden() || !group.hasData()) {
            return null;
        }
        int count = group.getCount();
        int limit = group.getLimit();
        if (count <= 0 || limit <= 0) {
            return null;
        }
        MemberSelection result = new MemberSelection();
        HashSet<String> studentIds = collectNames(group);
        Element loggedStudent = NetClient.getUserObject();
        if (loggedStudent != null) {
            studentIds.remove(loggedStudent.getTalvovanId());
        }
        if (studentIds.size() == 0) {
            return result;
        }
        result.addPendingMembers(group.getMembers());
        ContactGroups currentGroups = ElementFactory.getGroups(-1);
        ArrayList<Element> allGroups = new ArrayList<Element>();
        currentGroups.fillInto(allGroups);
        Element targetGroup = null;
        Iterator<Element> it = allGroups.iterator();
        if (it != null) {
            while (it.hasNext()) {
                Element e = it.next();
                if (e == null || e.isStateDefault() || e.isStateEleven()) {
                    continue;
                }
                if (e instanceof Element.BindingElement) {
                    Element.BindingElement group1 = (Element.BindingElement) e;
                    if (group1.getTitle().equals(group.getGroupName())) {
                        targetGroup = group1;
                        break;
                    }
                }
            }
        }
        if (targetGroup == null) {
            result.addMembers(group.getMembers());
            return result;
        }
        result.changed = true;
        HashSet<Element> groupSet= targetGroup.getParentLinks().asSet();
        if (groupSet.size() == 0) {
            result.addMembers(group.getMembers());
            return result;
        }
        Iterator<Element> memberIt = groupSet.iterator();
        while (memberIt.hasNext()) {
            Element e = memberIt.next();
            if (e != null) {
                String studentId = e.getTalvovanId();
                if (studentId == null) {
                    continue;
                }
                CatalogUser user = new CatalogUser(false, studentId, null, null, null, null, false, group.getKey(), -1);
                if (studentIds.remove(studentId)) {
                    result.addMember(user);
                } else {
                    result.removeMember(user);
                }
            }
        }
        return result;
    }

    // Collapsed groups are stored as "|key=false|" tokens.
    private void saveCollapsedGroups() {
        ExpandableListView view = null;
        ExpandableListAdapter adapter = null;
        boolean useChild = false;
        if (contactsMode) {
            useChild = (childList != null && childList.getVisibility() == View.VISIBLE);
            view = useChild ? childList : groupList;
            adapter = useChild ? contactAdapter : contactListAdapter;
            if (view == null || adapter == null) {
                return;
            }
        } else if (groupList == null || groupAdapter == null) {
            return;
        }
        String ini = PrefsCache.getString2("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
        int count = 0;
        if (contactsMode) {
            count = adapter.getGroupCount();
        } else {
            count = groupAdapter.getGroupCount();
        }
        for (int i = 0; i < count; i++) {
            String token = null;
            boolean expanded = false;
            if (contactsMode) {
                String groupId = null;
                if (useChild) {
                    CatalogNodes.CatalogGroup group = (CatalogNodes.CatalogGroup) adapter.getGroup(i);
                    groupId = group != null ? group.key : null;
                } else {
                    CatalogEntry group = (CatalogEntry) adapter.getGroup(i);
                    groupId = group != null ? group.getKey() : null;
                }
                if (groupId == null) {
                    continue;
                }
                expanded = view.isGroupExpanded(i);
                token = String.format("|%s=%s|", groupId, String.valueOf(false));
            } else {
                CatalogItem item = (CatalogItem) groupAdapter.getGroup(i);
                Element e = item == null ? null : item.getElement();
                if (e == null) {
                    continue;
                }
                int groupId = e.getId();
                expanded = groupList.isGroupExpanded(i);
                token = String.format("|%d=%s|", Integer.valueOf(groupId), String.valueOf(false));
            }
            ini = ini.replace(token, "");
            if (!expanded) {
                ini = String.format("%s%s", ini, token);
            }
        }
        SessionManager.logEvent(KEY_PREFIX, "catalogStore:collapsed>" +  ini);
        PrefsCache.putString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", ini, true);
    }
    private void clearCollapsedGroups() {
        PrefsCache.putString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
    }
    private boolean isFeedEnabled(int section, int elementId) {
        String el_content = DatabaseHelper.getOneString(DbQueries.RequestBuilder.forElement(elementId, section).getColumn("EL_CONTENT"), "null");
        HashMap<String, String> map = UrlParams.parseParams(el_content);
        boolean defValueIsZero = (section == 2);
        String defValue = defValueIsZero ? "0" : "1";
        String s = TextUtils2.defaultIfNull(map.get("feed_enabled"), defValue);
        return s.equals("1");
    }
    private void collectFiredMembers(Element rootGroup, HashSet<Element> allSelected) {
        if (null == rootGroup || allSelected == null) {
            return;
        }
        String firedMembers = rootGroup.getProperty("fired_members", null);
        if (firedMembers == null) {
            return;
        }
        try {
            JSONArray  array = JsonUtils.parseArray(firedMembers);
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    if (null != jo) {
                        int userId = JsonUtils.getInt(jo, "user_guid", -1000);
                        if (userId > 0) {
                            Element user = ElementFactory.getElement(userId, 2);
                            if (user != null) {
                                allSelected.add(user);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
    private void collectSections(Element rootGroup, HashSet<Element> allSelected) {
        if (null == rootGroup || allSelected == null) {
            return;
        }
        if (SectionSeeder.isOuterOrgType() || SectionSeeder.isOuterComType()) {
            ContactGroups currentGroups = ElementFactory.getGroups(10);
            HashSet<Element> groups = new HashSet<Element>();
            currentGroups.fillInto(groups);
            Iterator<Element> it = groups.iterator();
            while (it.hasNext()) {
                Element n = it.next();
                if (n != null && !n.isStateDefault()) {
                    if (n.hasDescendant(rootGroup, false)) {
                        continue;
                    }
                }
                it.remove();
            }
            allSelected.addAll(groups);
        }
        String allSectionsVal = rootGroup.getProperty("all_sections", null);
        if (allSectionsVal == null) {
            return;
        }
        ElementFactory.parseInto(allSelected, allSectionsVal, 4);
    }
    private void filterByGroupType(ArrayList<Element> temp, Element rootGroup, boolean depFlag, boolean branchFlag, boolean groupFlag) {
        if (temp == null || temp.size() == 0) {
            return;
        }
        if (depFlag && branchFlag && groupFlag) {
            return;
        }
        if (!depFlag && !branchFlag && !groupFlag) {
            return;
        }
        Iterator<Element> it = temp.iterator();
        if (it == null) {
            return;
        }
        while (it.hasNext()) {
            boolean remove = false;
            Element n = it.next();
            if (n == null) {
                remove = true;
            }
            if (!remove) {
                if (n.getType() == 10) {
                    remove = !depFlag;
                } else {
                    String type = getGroupOrgType(n);
                    if (type.equals("отдел")) {
                        remove = !depFlag;
                    } else if (type.equals("филиал")) {
                        remove = !branchFlag;
                    } else {
                        remove = !groupFlag;
                    }
                }
            }
            if (remove) {
                it.remove();
            }
        }
    }

    private void reloadCatalog() {
        requestCatalog(null, -1, false);
    }
    private void requestCatalog(Element parentGroupParam, int pageNumber, boolean refresh) {
        if (contactsMode) {
            if (refreshUserList()) {
                return;
            }
            Element rootGroup = getRootGroup();
            if (null == rootGroup) {
                AppLog.logError("UCPC", "sendRequestForCatalog no parent!");
                return;
            }
            boolean classesOnly = SectionSeeder.isBranchType() || SectionSeeder.isRvsType();
            boolean all = isCheckboxChecked(3);
            String types = getSelectedTypes();
            String parentGroupId = parentGroupParam != null ? parentGroupParam.getTalvovanId() : null;
            RootInfoTask getInfoTask = new RootInfoTask(
                    rootGroup.getTalvovanId(), parentGroupId, pageNumber, refresh, all, classesOnly, types, newRequestKey());
            getInfoTask.execute(new Void[0]);
        }
    }
    private String getGroupOrgType(Element g) {
        if (null == g) {
            return "";
        }
        String str = g.getProperty("group_in_org_type", "");
        return str.toLowerCase();
    }

    private static CatalogUser parseMember(JSONObject obj, boolean isHidden, String parentId) {
        if (null == obj) {
            return null;
        }
        CatalogUser result = null;
        String minitel = JsonUtils.getString(obj, "minitel", null);
        if (minitel != null) {
            String name1 = JsonUtils.getString(obj, "name_1", null);
            String name2 = JsonUtils.getString(obj, "name_2", null);
            String photoUrl = JsonUtils.getString(obj, "photo_url", null);
            String name = JsonUtils.getString(obj, "name", null);
            result = new CatalogUser(isHidden, minitel, photoUrl, name, name1, name2, false, parentId, -1);
        }
        return result;
    }
    private static CatalogEntry parseGroup(JSONObject obj, boolean isHidden, String key, String parentId, String byOrgId, String requestKey) {
        if (null == obj) {
            return null;
        }
        CatalogEntry result = null;
        JSONObject info = JsonUtils.getObject(obj, "info", null);
        if (info != null) {
            String minitel = JsonUtils.getString(info, "minitel", "");
            String name = JsonUtils.getString(info, "name", "");
            result = new CatalogEntry(isHidden, name, minitel, parentId, key, byOrgId);
            JsonUtils.getInt(obj, "offset", 0);
            boolean lastPage = JsonUtils.getBoolean(obj, "members_last_page", false);
            ArrayList<CatalogUser> members = new ArrayList<CatalogUser>();
            JSONArray arr = JsonUtils.getArray(obj, "members", null);
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jo = null;
                    try { jo = arr.getJSONObject(i); } catch (Exception ignored) {}
                    if (jo != null) {
                        CatalogUser member = parseMember(jo, isHidden, minitel);
                        members.add(member);
                    }
                }
            }
            if (members.size() > 0) {
                result.setMembers(members, !lastPage, requestKey);
            }
        }
        return result;
    }
    private String newUniqueKey() {
        String cls = toString();
        long now = System.currentTimeMillis();
        String baseKey = String.format("%s_%d", cls, now);
        String key = baseKey;
        while (names.contains(key)) {
            key = String.format("%s%s", key, baseKey);
        }
        names.add(key);
        return key;
    }
    private Element getRootGroup() {
        Element rootElement = AccountManager.getCurrent();
        if (rootElement == null) {
            rootElement = SectionSeeder.getRootGroup();
        }
        return rootElement;
    }
    private String getRootGroupId() {
        Element rootElement = getRootGroup();
        return rootElement == null ? null : rootElement.getTalvovanId();
    }
    public static String getSearchParams(String query, int offset) {
        return buildSearchQuery(query, offset, true);
    }
    public static String buildSearchQuery(String query, int offset, boolean withRoot) {
        if (query == null || query.length() == 0) {
            return "";
        }
        String searchParams = "";
        try {
            searchParams = String.format("&word=%s&limit=%d&offset=%d", URLEncoder.encode(query, "utf-8"), defaultMaxResults, offset);
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logError(KEY_PREFIX, "getSearchParams error " + ex.getMessage());
            return "";
        }
        String companyPart = "";
        if (isAdminMode()) {
            Element item = AccountManager.getCurrent();
            if (item != null) {
                int id = item.getId();
                if (id > 0) {
                    companyPart = String.format("&company_id=%d&is_solr_search_wildcard=1", id);
                }
            }
        }
        String result = String.format("%s&mode=subjects&types=user%s", searchParams, companyPart);
        if (withRoot) {
            Element root = SectionSeeder.getActiveGroup();
            if (root != null) {
                return String.format("%s&root_group=%s", result, root.getTalvovanId());
            }
        }
        return result;
    }

    private String getSelectedTypes() {
        String types = "";
        ArrayList<String> arr = new ArrayList<String>();
        if (isCheckboxChecked(0)) {
            arr.add("department");
        }
        if (isCheckboxChecked(1)) {
            arr.add("branch");
        }
        if (isCheckboxChecked(2)) {
            arr.add("group");
        }
        if (arr.size() == 0 || arr.size() == 3) {
            return types;
        }
        for (int i = 0; i < arr.size(); i++) {
            types = String.format("%s%s%s", types, i > 0 ? "," : "", arr.get(i));
        }
        return types;
    }
    private static HashSet<Element> collectContacts(CatalogItem item) {
        HashSet<Element> result = new HashSet<Element>();
        if (item != null) {
            Iterator<CatalogItem> it = item.getChildren();
            while (it.hasNext()) {
                CatalogItem c = it.next();
                if (c == null || c.getElement() == null) {
                    continue;
                }
                Element n = c.getElement();
                if (n != null) {
                    if (n instanceof UserContact) {
                        result.add(n);
                    }
                }
            }
        }
        return result;
    }

    public boolean isCheckboxChecked(int index) {
        if (checkBoxes == null || checkBoxes.size() == 0) {
            return false;
        }
        CheckBox checkBox = checkBoxes.get(index);
        if (checkBox != null) {
            return checkBox.isChecked();
        }
        return false;
    }

    public void bindViews(
            LinearLayout layout,
            TextView titleTV,
            ExpandableListView groupList,
            ExpandableListView childList,
            ListView hits,
            ImageView arrow,
            EditText searchField,
            ImageView clearButton,
            LinearLayout footerContainer,
            ImageView backButton,
            LinearLayout rootLayout,
            HorizontalScrollView breadcrumbsScroll,
            LinearLayout checkBoxContainer,
            LinearLayout emptyStateLayout,
            ImageView filterIcon
    ) {
        this.contentLayout = layout;
        this.titleView = titleTV;
        this.groupList = groupList;
        this.childList = childList;
        this.hitList = hits;
        this.arrowView = arrow;
        this.searchField = searchField;
        this.clearButton = clearButton;
        this.bottomBar = footerContainer;
        this.backButton = backButton;
        this.rootLayout = rootLayout;
        this.breadcrumbScroll  = breadcrumbsScroll;
        this.checkBoxContainer = checkBoxContainer;
        this.emptyStateLayout = emptyStateLayout;
        this.filterIcon = filterIcon;
        bindViews();
    }

}
