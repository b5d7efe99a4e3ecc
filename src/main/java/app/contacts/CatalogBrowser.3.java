package app.contacts;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.CatalogAdapter;
import app.adapter.CatalogEntry;
import app.adapter.CatalogItemAdapter;
import app.adapter.ContactListAdapter;
import app.adapter.UserCatalogExpandableAdapter;
import app.model.AccountManager;
import app.model.CatalogItem;
import app.model.ContactActions;
import app.model.ContactGroups;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.session.ContactInfo;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AddToContactsDialog;
import app.ui.AppLog;
import app.ui.CatalogNodes;
import app.ui.EventBus;
import app.ui.ListenerRegistry;
import app.ui.PrefsCache;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class CatalogBrowser implements View.OnClickListener {

    // region Constants

    private static final String TAG_CB = "UCRC";

    // endregion

    // region Configuration

    private static boolean contactsMode = true;

    // endregion

    // region Variables

    private BaseActivity activity;

    // endregion

    // region UI references

    private LinearLayout optionsLayout;
    private HashMap<Integer, CheckBox> checkBoxes;
    private LinearLayout contentLayout = null;
    private TextView titleView = null;
    private ExpandableListView groupList = null;
    private ExpandableListView childList = null;
    private ImageView arrowView = null;
    private LinearLayout bottomBar = null;

    // endregion

    // region Adapter references

    private HashMap<String, android.graphics.drawable.Drawable> drawableCache = new HashMap<String, android.graphics.drawable.Drawable>();
    private ContactListAdapter baseAdapter = null;
    private ArrayList<CatalogItem> groupItems = new ArrayList<CatalogItem>();
    private CatalogItemAdapter groupAdapter = null;
    private ArrayList<CatalogNodes.CatalogGroup> expandableItems = new ArrayList<CatalogNodes.CatalogGroup>();
    private CatalogAdapter contactAdapter = null;
    private UserCatalogExpandableAdapter contactListAdapter = null;
    private HashMap<String, Drawable> avatarCache = new HashMap<String, Drawable>();

    // endregion

    // region Saved references

    private HashSet<String> visibleKeys = new HashSet<String>();
    private Element contactGroup = null;
    private HashSet<String> names = new HashSet<String>();
    private SubgroupUsersTask currentSubgroupTask = null;

    // endregion

    // region Cache

    private static SoftReference<ContactInfo> removeContactResult;
    private static SoftReference<ContactInfo> addContactResult;
    private static SoftReference<ContactInfo> pendingContactResult;

    // endregion

    // region CatalogItem addons

    private void addOrganization(HashSet<CatalogItem> catalogItems, Element element) {
        if (element == null) {
            return;
        }
        if (catalogItems != null && catalogItems.size() != 0) {
            CatalogItem catalogItem = CatalogItem.create(null, element);
            Iterator<CatalogItem> iterator = catalogItems.iterator();
            while (iterator.hasNext()) {
                CatalogItem next = iterator.next();
                boolean shouldRemove = true;
                if (next != null) {
                    Element group = next.getGroup();
                    if (group != null) {
                        if (group instanceof UserContact) {
                            // пользователь переносится внутрь элемента организации
                            catalogItem.addChild(next);
                        } else if (next.getKind() != 0) {
                            shouldRemove = false;
                        }
                    }
                }
                if (shouldRemove) {
                    iterator.remove();
                }
            }
            catalogItems.add(catalogItem);
        }
    }

    // endregion

    // region Permissions

    public static boolean hasAnyPermission() {
        return isAdminMode() || SectionSeeder.isInnerComType();
    }

    public static boolean isAdminMode() {
        return SectionSeeder.isRvsType();
    }

    private boolean hasAnyCatalogRights() {
        return SectionSeeder.isInnerComType() || SectionSeeder.isRvsType();
    }

    // endregion

    // region List visibility

    // Показывает список узлов, если он доступен, иначе обычный каталог
    private boolean switchCatalogView() {
        int nodeState = CatalogNodes.getGroupCount();
        boolean showNodes = nodeState >= 0;
        View nodesView = childList;
        if (nodesView != null) {
            nodesView.setVisibility(showNodes ? View.VISIBLE : View.GONE);
        }
        View catalogView = groupList;
        if (catalogView != null) {
            catalogView.setVisibility(showNodes ? View.GONE : View.VISIBLE);
        }
        if (showNodes) {
            final ArrayList<CatalogNodes.CatalogGroup> nodeGroups = CatalogNodes.getGroups();
            BaseActivity.runOnUi(activity, new Runnable() {
                @Override
                public void run() {
                    if (expandableItems != null) {
                        synchronized (expandableItems) {
                            expandableItems.clear();
                            expandableItems.addAll(nodeGroups);
                            if (contactAdapter != null) {
                                contactAdapter.notifyDataSetChanged();
                            }
                            restoreCollapsedGroups();
                        }
                    }
                }
            });
        }
        return showNodes;
    }

    // endregion

    // region Filter methods

    public static int removeInvalidOrgs(List<Element> elements) {
        if (elements == null) {
            return 0;
        }
        int count = 0;
        Iterator<Element> iterator = elements.iterator();
        while (iterator.hasNext()) {
            Element next = iterator.next();
            if (next == null || next.isStateDefault()) {
                iterator.remove();
                count++;
            }
        }
        return count;
    }

    private void removeEmptyEntries(HashSet<CatalogItem> items) {
        Element group;
        boolean emptyOrInvalid;
        if (items != null && items.size() != 0) {
            Iterator<CatalogItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                CatalogItem next = iterator.next();
                if (next != null) {
                    emptyOrInvalid = next.getKind() == 0;
                } else {
                    emptyOrInvalid = true;
                }
                if (!emptyOrInvalid) {
                    if (next == null) {
                        group = null;
                    } else {
                        group = next.getGroup();
                    }
                    emptyOrInvalid = group == null;
                }
                if (emptyOrInvalid) {
                    iterator.remove();
                }
            }
        }
    }

    // endregion

    // region ContactActions / user management

    private boolean confirmRemoveUser(UserContact userContact) {
        if (userContact == null) {
            return true;
        }
        if (userContact.getId() != NetClient.getSessionRvsId() && userContact.hasContactInGroup()) {
            ComplaintDialogButton dialog = new ComplaintDialogButton(
                    "Справочник",
                    "Удалить пользователя из контактов?",
                    2, -1);
            DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
                @Override
                public void onChoiceSelected(ComplaintDialogButton dialog, int choice) {
                    if (choice == 2) {
                        if (!NetClient.isOnline()) {
                            if (BaseActivity.isActivityAlive(activity)) {
                                Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                                AppLog.logWarning(TAG_CB, "remove user from contacts from menuitem nclient not online");
                            }
                            return;
                        }
                        ContactInfo result = ContactActions.removeContact(userContact, activity.getCurrentUserGroups(), null);
                        if (result != null) {
                            removeContactResult = new SoftReference<ContactInfo>(result);
                        }
                    }
                }
            }, false);
        }
        return true;
    }

    private boolean confirmRemoveUserById(int userId) {
        if (userId > 0) {
            if (userId != NetClient.getSessionRvsId() && UserContact.hasFriendInSection(userId)) {
                ComplaintDialogButton dialog = new ComplaintDialogButton(
                        "Справочник",
                        "Удалить пользователя из контактов?",
                        2, -1);
                DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(ComplaintDialogButton dialog, int choice) {
                        if (choice == 2) {
                            if (!NetClient.isOnline()) {
                                if (BaseActivity.isActivityAlive(activity)) {
                                    Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                                    AppLog.logWarning(TAG_CB, "remove user from contacts from menuitem nclient not online");
                                }
                                return;
                            }
                            ContactInfo result = ContactActions.removeContactById(userId, activity.getCurrentUserGroups(), null);
                            if (result != null) {
                                removeContactResult = new SoftReference<ContactInfo>(result);
                            }
                        }
                    }
                }, false);
            }
        }
        return true;
    }

    // endregion

    // region Load catalog

    private ArrayList<CatalogItem> reloadOwnCatalog(HashSet<Element> catalogSource) {
        final ArrayList<CatalogItem> tempResult = new ArrayList<CatalogItem>();
        try {
            if (NetClient.getUserObject() == null) {
                AppLog.logError(TAG_CB, "reloadOwnCatalog: !!!no current user!!!");
                return tempResult;
            }
            boolean canManage = hasAnyPermission();
            boolean hasCatalogSource = catalogSource != null;
            int catalogEntries;
            Element innerOrg;
            if (canManage) {
                boolean showCompany;
                boolean showDivision;
                boolean showDepartment;
                boolean showGroups;
                if (isAdminMode()) {
                    showCompany = isCheckboxChecked(0);
                    showDivision = isCheckboxChecked(1);
                    showDepartment = isCheckboxChecked(2);
                    showGroups = isCheckboxChecked(3);
                } else {
                    showCompany = true;
                    showDivision = true;
                    showDepartment = true;
                    showGroups = true;
                }

                // основная организация
                Element innerElement = AccountManager.getCurrent();
                innerOrg = innerElement;
                if (innerElement == null) {
                    AppLog.logError(TAG_CB, "reloadOwnCatalog: no inner org element");
                    catalogEntries = 0;
                } else {
                    if (innerElement.isLoading()) {
                        // организация ещё не готова, ждём события
                        ListenerRegistry.register(this);
                        EventBus.post(18, 1, 0, null);
                        return tempResult;
                    }
                    ListenerRegistry.unregister(this);
                    EventBus.post(18, ListenerRegistry.enabled ? 1 : 0, 0, null);
                    ArrayList<Element> goodSubgroups = new ArrayList<Element>();
                    HashSet<Element> childElements = new HashSet<Element>();
                    collectSections(innerElement, childElements);
                    goodSubgroups.addAll(childElements);
                    if (goodSubgroups.size() > 0) {
                        Iterator<Element> iterator = goodSubgroups.iterator();
                        while (iterator.hasNext()) {
                            Element elt = iterator.next();
                            if (elt != null && Element.isApp(elt)) {
                                iterator.remove();
                            }
                        }
                    }
                    // все пользователи
                    HashSet<Element> contacts = new HashSet<Element>();
                    ContactGroups currentUserContacts = ElementFactory.getGroups(2);
                    if (hasCatalogSource) {
                        contacts.addAll(catalogSource);
                    } else {
                        currentUserContacts.collectInto(contacts);
                    }
                    Iterator<Element> contactIter = contacts.iterator();
                    if (contactIter != null) {
                        while (contactIter.hasNext()) {
                            Element contact = contactIter.next();
                            boolean skipContact;
                            if (contact != null) {
                                skipContact = contact.isStateDefault();
                            } else {
                                skipContact = true;
                            }
                            if (!skipContact && !hasCatalogSource) {
                                skipContact = !innerElement.containsChild(contact);
                            }
                            if (skipContact) {
                                contactIter.remove();
                            }
                        }
                    }
                    catalogEntries = contacts.size();
                    HashSet<Element> overLinked = new HashSet<Element>();
                    collectFiredMembers(innerElement, overLinked);
                    if (overLinked.size() > 0 && !hasCatalogSource) {
                        catalogEntries += overLinked.size();
                    }
                    if (contacts.size() > 0) {
                        HashSet<Element> combinedGroupSet = new HashSet<Element>();
                        combinedGroupSet.addAll(contacts);
                        if (goodSubgroups.size() > 0) {
                            removeInvalidOrgs(goodSubgroups);
                            filterByGroupType(goodSubgroups, innerElement,
                                    showCompany, showDivision, showDepartment);
                        }
                        combinedGroupSet.addAll(goodSubgroups);

                        if (!hasCatalogSource) {
                            if (showGroups) {
                                combinedGroupSet.addAll(overLinked);
                            } else {
                                combinedGroupSet.removeAll(overLinked);
                            }
                        }

                        // основная организация исключается и добавляется ниже отдельным элементом
                        combinedGroupSet.remove(innerElement);
                        HashSet<CatalogItem> finalItems = CatalogItem.fromGroups(combinedGroupSet);
                        addOrganization(finalItems, innerElement);
                        removeEmptyEntries(finalItems);
                        tempResult.addAll(finalItems);
                    }
                }
            } else {
                final Element mainOrg = NetClient.getUserObject().primaryGroup();
                if (mainOrg != null && mainOrg != UserContact.unknownGroup) {
                    final ArrayList<Element> allContacts = new ArrayList<Element>();
                    ElementFactory.getGroups(2).collectInto(allContacts);
                    ArrayList<Element> companyContacts = null;
                    int i = 0;
                    while (i < allContacts.size()) {
                        Element element = allContacts.get(i);
                        if (element != null && !element.isStateDefault() && element instanceof UserContact && mainOrg.containsChild(element)) {
                            if (companyContacts == null) {
                                companyContacts = new ArrayList<Element>();
                            }
                            companyContacts.add(element);
                        }
                        i++;
                    }
                    Iterator<Element> iterator1 = mainOrg.getParentLinks().getChildren().iterator();
                    ArrayList<Element> disciplineGroups = null;

                    while (iterator1.hasNext()) {
                        Element nextChild = iterator1.next();
                        if (nextChild != null && !nextChild.isStateDefault() && nextChild.getType() == 10) {
                            if (disciplineGroups == null) {
                                disciplineGroups = new ArrayList<Element>();
                            }
                            disciplineGroups.add(nextChild);
                        }
                    }

                    if (companyContacts != null && companyContacts.size() > 0) {
                        HashSet<Element> combinedSet = new HashSet<Element>();
                        combinedSet.addAll(companyContacts);
                        if (disciplineGroups != null && disciplineGroups.size() > 0) {
                            combinedSet.addAll(disciplineGroups);
                        }
                        catalogEntries = combinedSet.size();
                        tempResult.addAll(CatalogItem.fromGroups(combinedSet));
                    } else {
                        catalogEntries = 0;
                    }
                } else {
                    AppLog.logInfo(TAG_CB, "reloadOwnCatalog: no main org");
                    catalogEntries = 0;
                }
                innerOrg = null;
            }

            if (catalogEntries == 0 && (!canManage || !hasCatalogSource)) {
                AppLog.logInfo(TAG_CB, "reloadOwnCatalog: get users with messages");
                Cursor cursor = null;
                try {
                    cursor = DatabaseHelper.query(DbQueries.ElementQueries.selectAll());
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            int userId;
                            userId = cursor.getInt(0);
                            if (userId != NetClient.getSessionRvsId()) {
                                // создаем элемент
                                tempResult.add(CatalogItem.create(null, ElementFactory.getElement(userId, 2)));
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // сортировка
            ItemComparator comparator = new ItemComparator();
            if (hasAnyPermission()) {
                comparator.preferredItem = innerOrg;
                comparator.sortByOrgType = true;
            }
            Collections.sort(tempResult, comparator);
        } finally {
            final ArrayList<CatalogItem> result = tempResult;
            BaseActivity.runOnUi(activity, new Runnable() {
                @Override
                public void run() {
                    groupItems.clear();
                    groupItems.addAll(result);
                    if (groupAdapter != null) {
                        groupAdapter.notifyDataSetChanged();
                        restoreCollapsedGroups();
                    }
                }
            });
        }
        return tempResult;
    }

    // endregion

    // region Restore collapsed groups

    private void restoreCollapsedGroups() {
        ExpandableListView view;
        if (contactsMode) {
            ExpandableListAdapter adapter;
            boolean showChildList;
            View listCandidate = childList;
            showChildList = listCandidate != null && listCandidate.getVisibility() == View.VISIBLE;
            if (showChildList) {
                view = childList;
            } else {
                view = groupList;
            }
            if (showChildList) {
                adapter = contactAdapter;
            } else {
                adapter = contactListAdapter;
            }
            if (view == null || adapter == null) {
                SessionManager.logEvent(TAG_CB, "restore:!!!no lv or adapter");
                return;
            }
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String collapsed = PrefsCache.readString(
                    "INI_SECTION_USER_CATALOG",
                    "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE",
                    "", true);
            int groupCount = adapter.getGroupCount();
            SessionManager.logEvent(TAG_CB, "restore:collapsed>count=" + groupCount);
            int i = 0;
            while (i < groupCount) {
                Object groupObj = adapter.getGroup(i);
                String groupTitle = null;
                if (showChildList) {
                    CatalogNodes.CatalogGroup node = (CatalogNodes.CatalogGroup) groupObj;
                    if (node != null) {
                        groupTitle = node.key;
                    }
                } else {
                    CatalogEntry entry = (CatalogEntry) groupObj;
                    if (entry != null) {
                        groupTitle = entry.getTitle();
                    }
                }
                if (groupTitle != null) {
                    // группа свёрнута, только если сохранена как "|ключ=false|"
                    boolean isExpanded = !(collapsed.length() > 0
                            && collapsed.contains(String.format("|%s=%s|", groupTitle, String.valueOf(false))));
                    if (isExpanded) {
                        SessionManager.logEvent(TAG_CB, "restore:expand>group_" + i);
                        view.expandGroup(i);
                    } else {
                        SessionManager.logEvent(TAG_CB, "restore:collapse>group_" + i);
                        view.collapseGroup(i);
                    }
                }
                i++;
            }
        } else {
            view = groupList;
            if (view == null || groupAdapter == null) {
                SessionManager.logEvent(TAG_CB, "restore:!!!no lv or adapter");
                return;
            }
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String collapsed = PrefsCache.readString(
                    "INI_SECTION_USER_CATALOG",
                    "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE",
                    "", true);
            int groupCount = groupAdapter.getGroupCount();
            SessionManager.logEvent(TAG_CB, "restore:collapsed>count=" + groupCount);
            int i = 0;
            while (i < groupCount) {
                CatalogItem item = (CatalogItem) groupAdapter.getGroup(i);
                Element element;
                if (item == null) {
                    element = null;
                } else {
                    element = item.getGroup();
                }
                if (element != null) {
                    int elementId = element.getId();
                    boolean ready = !(collapsed.length() > 0
                            && collapsed.contains(String.format("|%d=%s|", elementId, String.valueOf(false))));
                    if (ready) {
                        SessionManager.logEvent(TAG_CB, "restore:expand>group_" + i);
                        groupList.expandGroup(i);
                    } else {
                        SessionManager.logEvent(TAG_CB, "restore:collapse>group_" + i);
                        groupList.collapseGroup(i);
                    }
                }
                i++;
            }
        }
    }

    // endregion

    // region AddToContactsDialog

    private boolean showAddToContactsDialog(int userId) {
        if (userId > 0) {
            AddToContactsDialog.showAddToGroupDialog(activity, userId, null, contactGroup, new AddToContactsDialog.ResultListener() {
                @Override
                public void onResult(int resultCode, Element.BindingElement bindingElement, String str) {
                    if (resultCode == 0) {
                        if (!NetClient.isOnline()) {
                            if (BaseActivity.isActivityAlive(activity)) {
                                Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                                AppLog.logWarning(TAG_CB, "add user to contacts group from menuitem nclient not online");
                            }
                            return;
                        }
                        ContactInfo result = null;
                        if (bindingElement != null) {
                            result = ContactActions.addContactToGroup(userId, bindingElement, activity.getCurrentUserGroups(), null);
                        } else {
                            if (str != null && str.length() > 0) {
                                result = ContactActions.addContactToGroupNamed(userId, str, activity.getCurrentUserGroups(), null);
                            }
                        }
                        if (result != null) {
                            addContactResult = new SoftReference<ContactInfo>(result);
                        }
                    }
                }
            }, 0);
        }
        return true;
    }

    // endregion

}
