/*
 * Runs a contacts catalog screen over caller-supplied views, with a tree of groups, a flat
 * search-hit list and add/remove-contact actions. The public bindViews must run first: it stores
 * the views and builds the adapters, picking one adapter set by the static newCatalogMode flag.
 * Data comes from local element stores (reloadOwnCatalog), from the CatalogNodes tree, or from
 * nested BaseTask subclasses that query the server and post a CatalogResult as event 180.
 * handleMessage accepts a result only if its progress tag is still in visibleKeys, then merges it
 * into contactItems and refreshes the adapters. Contact actions build a MemberSelection or
 * SelectedGroups by comparing a group's members with the contact group of the same title, confirm
 * in a dialog and call ContactActions. Collapsed groups are saved in PrefsCache as "|key=false|"
 * tokens and reapplied after each refresh.
 */
package app.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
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
import app.adapter.CatalogAdapter2;
import app.adapter.CatalogAdapter;
import app.adapter.CatalogEntry;
import app.adapter.CatalogRow;
import app.adapter.CatalogUser;
import app.adapter.ContactListAdapter;
import app.adapter.UserCatalogExpandableAdapter;
import app.cache.CachedResource;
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
import app.session.Job;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AddToContactsDialog;
import app.ui.AnimationHelper;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.CatalogNodes;
import app.ui.ContextMenuPopup;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.FeatureFlags;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import app.ui.ListenerRegistry;
import app.ui.PrefsCache;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.GlobalSearchActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;


/** Catalog browser for users and groups with search, tree and list views. */
public class CatalogBrowser implements View.OnClickListener
{
	/**
	 * Static soft-referenced cache slots shared by every instance; the garbage collector may clear
	 * them at any time.
	 */
	private static SoftReference<CachedResource> thirdCachedResource;
	private static SoftReference<CachedResource> fourthCachedResource;
	/**
	 * Read when each instance initialises contactItems: while true every new browser gets an empty
	 * list, otherwise contactItems starts as null.
	 */
	private static boolean treeMode = true;
	private static SoftReference<CachedResource> firstCachedResource;
	private static SoftReference<CachedResource> secondCachedResource;

	/**
	 * Declares no methods; the constructor only stores the instance it is given.
	 */
	public interface Callback
	{
	}

	/**
	 * Host activity, used as the context for views, toasts and dialogs, and for screen metrics
	 * when placing context menus; the nested tasks keep their own reference to it.
	 */
	private BaseActivity activity;
	/**
	 * Kept from the constructor; no method shown calls into it.
	 */
	private Callback callback;

	/**
	 * Outer container that the private bindViews hides as its first step.
	 */
	private LinearLayout rootLayout;
	/**
	 * Empty-state container; showMessage shows it together with the title text whenever a list has
	 * nothing to show.
	 */
	private LinearLayout contentLayout = null;
	/**
	 * Empty-state text; its text size also sets the header padding in bindViews.
	 */
	private TextView titleView = null;
	/**
	 * Expandable list of server-loaded groups (contactListAdapter) when newCatalogMode is set,
	 * otherwise of locally built catalog items (groupAdapter).
	 */
	private ExpandableListView groupList = null;
	/**
	 * Expandable list for the local CatalogNodes tree, backed by contactAdapter over
	 * expandableItems; switchCatalogView shows it only when CatalogNodes reports groups.
	 */
	private ExpandableListView childList = null;
	/**
	 * Flat list of search hits, backed by baseAdapter over items.
	 */
	private ListView hitList = null;
	private ImageView arrowView = null;
	/**
	 * Search input; its watcher only reacts when the text becomes blank, and a search starts from
	 * the search buttons in onClick.
	 */
	private EditText searchField = null;
	private ImageView clearIcon = null;
	private LinearLayout bottomBar = null;
	private ImageView backButton = null;

	private HorizontalScrollView breadcrumbScroll;

	/**
	 * Image cache handed to ContactListAdapter for the search-hit rows.
	 */
	private HashMap<String, Drawable> drawableCache = new HashMap();
	/**
	 * Rows of the hit list; updateResultsForQuery and the showResults methods change it, mostly
	 * from runnables posted to the UI thread.
	 */
	private ArrayList<CatalogRow> items = new ArrayList();
	/**
	 * Adapter of the hit list, built in bindViews over items and drawableCache.
	 */
	private ContactListAdapter baseAdapter = null;

	/**
	 * Groups taken from the last server search, set by showSelectedContacts; search() clears it,
	 * and showResultsList shows the tree in search mode only when it is non-null and empty.
	 */
	private HashSet<Element> selectedGroups = null;
	/**
	 * Filter checkboxes keyed by the integer id passed to addCheckBox; updateTabs fills it with
	 * ids 0 to 3 and isCheckboxChecked reads it.
	 */
	private HashMap<Integer, CheckBox> checkBoxes;
	/**
	 * True while search results are on screen; in contacts mode the checkbox listener skips the
	 * reload while it is set, and clearing the search text or receiving a catalog result resets
	 * it.
	 */
	private boolean filterActive = false;

	/**
	 * Loading indicator that setLoading shows or hides.
	 */
	private LinearLayout emptyStateLayout;
	/**
	 * Groups shown by CatalogAdapter2; reloadOwnCatalog and showResultsList replace the contents
	 * on the UI thread.
	 */
	private ArrayList<CatalogItem> groupItems = new ArrayList();
	/**
	 * Adapter for the old catalog mode; it stays null when newCatalogMode is set.
	 */
	private CatalogAdapter2 groupAdapter = null;

	/**
	 * Root nodes of the local tree; code that replaces them synchronizes on the list itself.
	 */
	private ArrayList<CatalogNodes.CatalogGroup> expandableItems = new ArrayList();
	/**
	 * Adapter of childList over expandableItems, built only in newCatalogMode.
	 */
	private CatalogAdapter contactAdapter = null;

	/**
	 * Groups loaded from the server for UserCatalogExpandableAdapter; writers synchronize on it,
	 * and it is null when treeMode was false at construction.
	 */
	private ArrayList<CatalogEntry> contactItems = (treeMode ? new ArrayList() : null);
	/**
	 * Set at the end of bindViews; refresh clears it and uses that first call to make the full
	 * request with the pending group and page.
	 */
	private boolean dirty;
	private ImageView filterIcon;
	private LinearLayout checkBoxContainer;
	/**
	 * Adapter of groupList in newCatalogMode, over contactItems and avatarCache.
	 */
	private UserCatalogExpandableAdapter contactListAdapter = null;
	/**
	 * Avatar cache shared with UserCatalogExpandableAdapter.
	 */
	private HashMap<String, Drawable> avatarCache = new HashMap();
	/**
	 * Progress tags of requests whose results are still wanted; newRequestKey adds them,
	 * handleMessage removes one per accepted result, and reset clears them so late results are
	 * dropped.
	 */
	private HashSet<String> visibleKeys = new HashSet<String>();
	/**
	 * Contact group passed to AddToContactsDialog as its preselected choice.
	 */
	private Element contactGroup = null;

	/**
	 * Group to select on the first refresh; refresh clears it after one use.
	 */
	private Element currentGroup = null;
	/**
	 * Page value used once by the first refresh; only a positive value is forwarded, otherwise -1
	 * is sent.
	 */
	private int pendingPage = -1;

	/** Поисковые запросы, ответы на которые ещё ожидаются. */
	private HashSet<String> names = new HashSet<String>();
	/**
	 * The checkbox listener in non-contacts mode ignores clicks while this is positive.
	 */
	int activeRequests = 0;
    /**
     * Member-page request currently running; click handlers refuse to start another until
     * handleMessage sees its result tag or reset clears it.
     */
    private SubgroupUsersTask2 currentUsersTask = null;
    /**
     * Subgroup-page request currently running, guarded the same way as currentUsersTask.
     */
    private SubgroupUsersTask currentSubgroupTask = null;

	/**
	 * Only stores state; no view exists yet, so bindViews must follow before any list method is
	 * used.
	 */
	public CatalogBrowser(BaseActivity activity, Callback callback, Element contactGroup, Element currentGroup, int pendingPage)
	{
		this.activity = activity;
		this.callback = callback;
		this.contactGroup = contactGroup;
		this.currentGroup = currentGroup;
		this.pendingPage = pendingPage;
	}

	// Collects the names of the entry's users of kind 2 that have a positive id.
	private static HashSet<String> collectNames(CatalogEntry contactGroup)
	{
		HashSet<String> names = new HashSet<String>();
		if (contactGroup != null)
		{
			// An entry whose getType() is 0 contributes no names, even if it has users.
			boolean isEmptyType = contactGroup.getType() == 0;
			if (isEmptyType) return names;

			Iterator<CatalogUser> ite = contactGroup.userIterator();
			while (ite.hasNext())
			{
				CatalogUser user = ite.next();
				if (user != null)
				{
					// Only users of kind 2 with a positive id count; a duplicate name collapses
					// into one set entry.
					boolean isContact = user.getKind() == 2 && user.getId() > 0;
					if (isContact) names.add(user.getName());
				}
			}
		}
		return names;
	}
	/**
	 * Chooses the adapter set in bindViews: the node tree and server group adapters when true,
	 * CatalogAdapter2 when false; it also decides how clearing the search text reloads.
	 */
	private static boolean newCatalogMode = true;
	/**
	 * Same view as clearButton; the public bindViews assigns both, and it is shown only while the
	 * search field holds non-blank text.
	 */
	private ImageView clearSearchButton = null;
	/**
	 * Parent row of the title view; bindViews pads it by the title text size.
	 */
	private LinearLayout headerLayout;
	/**
	 * Cleared when the search text becomes blank; it is then passed to reloadOwnCatalog, where
	 * null means all contacts.
	 */
	private HashSet<Element> foundGroups = null;
	/**
	 * Wires click listeners, builds the adapters for the current mode and styles the three lists.
	 * It dereferences arrowView, bottomBar, backButton, searchField, groupList, childList,
	 * hitList, titleView, headerLayout and contentLayout without checks, so the public bindViews
	 * must have set them all.
	 */
	private void bindViews() {
		if(rootLayout != null) {
			rootLayout.setVisibility(View.GONE);
		}
		BaseActivity.applyIconStyle(filterIcon);
		// These three views send clicks to this.onClick, which acts only on the search and
		// global-search ids.
		arrowView.setOnClickListener(this);
		bottomBar.setOnClickListener(this);
		backButton.setOnClickListener(this);

		if(clearSearchButton != null) {
			// Clearing the field lets the text watcher below reset filters and reload, so this
			// listener only empties the text.
			clearSearchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(searchField != null) {
						searchField.setText(""); // TextWatcher вызовется
					}
				}
			});
			clearSearchButton.setVisibility(View.GONE);
		}
		// Stores the root id in a static CatalogNodes field that is shared with code outside this
		// class.
		CatalogNodes.rootGroupId = getRootGroupId();
		DrawableUtils.applyEditTextStyle(searchField, null);
		// In admin mode isReadOnly picks the hint; it returns false in this class, so the
		// participant hint is the one shown.
		String hint = isAdminMode()
			? (isReadOnly() ? "Поиск сотрудника" : "Поиск участника")
			: "Поиск";
		searchField.setHint(hint);
		searchField.setSingleLine(true);
		
		// Reacts only when the text becomes blank; typing alone starts no search.
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// A null or blank Editable counts as empty.
				boolean hasText = !TextUtils2.isBlank(s != null ? s.toString() : null);
				if (!hasText) {
					foundGroups = null;
					filterActive = false;
					// Reloads from the server in newCatalogMode; otherwise it rebuilds the local
					// catalog with a null source, meaning all contacts.
					if (newCatalogMode) reloadCatalog();
					else showResultsList(false, true, items, reloadOwnCatalog(foundGroups), true);
				}
				// The clear button tracks whether there is text to clear.
				if (clearSearchButton != null) clearSearchButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Context menu for CatalogAdapter2 rows, shared by its menu button and its long press.
		// Items depend on the tag type (UserContact or CatalogItem), on whether the session is
		// read-only and on feature flags; any other tag shows nothing.
		final View.OnClickListener menuListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(v == null || v.getTag() == null) return;
				Object tag = v.getTag();
				ArrayList<ContextMenuPopup.ContextMenuItem> menu;
				if(tag instanceof UserContact) {
					final UserContact contact = (UserContact)tag;
					// Self is matched by NetClient.getCurrentUserId; self gets no add or remove
					// items.
					final boolean isSelf = contact.getId() == NetClient.getCurrentUserId();
					menu = new ArrayList<ContextMenuPopup.ContextMenuItem>();
					// Removal needs a contact that hasContactInGroup() reports, plus a writable
					// session.
					boolean canRemove = !isSelf && contact.hasContactInGroup();
					if(!SessionManager.isReadOnlySession() && canRemove) {
						menu.add(new ContextMenuPopup.ContextMenuItem(
								"@drawable;vmg_empty;vmg_context_menu_delete",
								TextUtils2.getString(R.string.users_catalog_action_delete_user_from_contacts),
								new View.OnClickListener() {
									@Override public void onClick(View v) {
										if(isSelf) return;
										confirmRemoveUser(contact);
									}
								}
						));
					}
					// The add item appears whether or not the user is already a contact, letting
					// them be put into another group.
					boolean canAdd = (!SessionManager.isReadOnlySession() && !isSelf);
					if(canAdd) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getString(R.string.users_catalog_action_add_user_to_contacts_caption), new View.OnClickListener() {
							@Override public void onClick(View v) {
								if(isSelf) return;
								loadContactMenu(contact);
							}
						}));
					}
					menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_new_messages", TextUtils2.getString(R.string.users_catalog_action_user_messages_caption), new View.OnClickListener() {
						@Override public void onClick(View v) {
							BaseActivity.openUserMessages(activity, contact.getId());
						}
					}));
					if(contact.isFeedEnabled()) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", TextUtils2.getString(R.string.users_catalog_action_user_forum_caption), new View.OnClickListener() {
							@Override public void onClick(View v) {
								BaseActivity.openForum(activity, contact);
							}
						}));
					}
					// The shared-files and own-files items exclude each other on isSelf; each
					// listener reads the flag again at click time and does nothing if it is now
					// off.
					boolean FdocsFile = FeatureFlags.isFilesEnabled();
					if (FdocsFile && !isSelf) {
						menu.add(new ContextMenuPopup.ContextMenuItem(
							"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
							"Общие файлы с пользователем",
							new View.OnClickListener() {
								@Override public void onClick(View v) {
									if(FeatureFlags.isFilesEnabled()) {
										BaseActivity.openFiles(activity,contact, 2, null, null);
									}
								}
							}
						));
					}
					if (FdocsFile && isSelf) {
						menu.add(new ContextMenuPopup.ContextMenuItem(
							"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
							"Мои файлы",
							new View.OnClickListener() {
								@Override public void onClick(View v) {
									if(FeatureFlags.isFilesEnabled()) {
										BaseActivity.openFiles(activity,contact, 7, null, null);
									}
								}
							}
						));
					}
					// The marks item is hidden for read-only sessions.
					boolean canUserMarks = !SessionManager.isReadOnlySession();
					if(canUserMarks) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", TextUtils2.getString(R.string.users_catalog_action_user_marks_caption), new View.OnClickListener() {
							@Override public void onClick(View v) {
								BaseActivity.openMarks(activity, contact, false);
							}
						}));
					}

					menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", TextUtils2.getString(R.string.users_catalog_action_user_info_caption), new View.OnClickListener() {
						@Override public void onClick(View v) {
							BaseActivity.openElementInfo(activity, contact);
						}
					}));
				} else if(tag instanceof CatalogItem) {
					final CatalogItem item = (CatalogItem)tag;
					menu = new ArrayList<ContextMenuPopup.ContextMenuItem>();
					// The selection is computed once when the menu opens and decides which items
					// appear; the handlers pass null, so the action recomputes the selection at
					// click time.
					final SelectedGroups selection = splitMembersByContacts(item);
					boolean canRemove = selection != null && selection.canRemove();
					if(!SessionManager.isReadOnlySession() && canRemove) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", TextUtils2.getString(R.string.users_catalog_group_remove_group_from_contacts_caption), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (item == null) {
									if(BaseActivity.isActive(activity)) {
										Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
										AppLog.log("UCRC", "addGroup no groupeleme");
									}
									return;
								}
								removeGroupFromContacts(item, null);
							}
						}));
					}
					// Add needs members collected and at least one of them missing from the
					// same-title contact group.
					boolean selectionCanAdd = selection != null && selection.canAdd();
					boolean canAdd = (!SessionManager.isReadOnlySession() && selectionCanAdd);
					if(canAdd) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", TextUtils2.getString(R.string.users_catalog_group_add_group_to_contacts_caption), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (item == null) {
									if(BaseActivity.isActive(activity)) {
										Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
										AppLog.log("UCRC", "addGroup no groupeleme");
									}
									return;
								}
								addGroupToContacts(item, null);
							}
						}));
					}
					// The forum item appears only when the group's element exists and has its feed
					// enabled.
					final Element groupElement = item.getElement();
					if(groupElement != null && groupElement.isFeedEnabled()) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", TextUtils2.getString(R.string.users_catalog_action_group_open_forum_caption), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (item == null) {
									if(BaseActivity.isActive(activity)) {
										Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
										AppLog.log("UCRC", "addGroup no groupeleme");
									}
									return;
								}
								Element element = item.getElement();
								if(element == null) {
									if(BaseActivity.isActive(activity)) {
										Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
										AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
									}
									return;
								}
								BaseActivity.openForum(activity, element);
							}
						}));
					}
					boolean canGroupMarks = !SessionManager.isReadOnlySession();
					if(canGroupMarks) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", TextUtils2.getString(R.string.users_catalog_action_group_open_marks_caption), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (item == null) {
									if(BaseActivity.isActive(activity)) {
										Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
										AppLog.log("UCRC", "addGroup no groupeleme");
									}
									return;
								}
								Element element = item.getElement();
								if(element == null) {
									if(BaseActivity.isActive(activity)) {
										Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
										AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
									}
									return;
								}
								BaseActivity.openMarks(activity, element, false);
							}
						}));
					}
					menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", TextUtils2.getString(R.string.users_catalog_action_group_open_info_caption), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (item == null) {
								if(BaseActivity.isActive(activity)) {
									Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
									AppLog.log("UCRC", "addGroup no groupeleme");
								}
								return;
							}
							Element element = item.getElement();
							if(element == null) {
								if(BaseActivity.isActive(activity)) {
									Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
									AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
								}
								return;
							}
							BaseActivity.openElementInfo(activity, element);
						}
					}));
				} else return;
				// ContextMenuPopup places the menu from the full screen size and the main area's
				// width and x offset.
				Point point = activity.getScreenSize();
				int screenWidth = point.x;
				int screenHeight = point.y;
				final int mainActivityWidth = activity.getMainWidth();
				final int mainActivityX = activity.getMainX();
				ContextMenuPopup.show(menu, activity, v,
					screenWidth, screenHeight,
					mainActivityWidth, mainActivityX, false);
			}
		};

		// newCatalogMode builds two adapters: CatalogAdapter for the CatalogNodes tree in
		// childList, and UserCatalogExpandableAdapter for server groups in groupList.
		if(newCatalogMode) {
			// CatalogAdapter takes four listeners in order: menu button, row click, add/remove
			// button and long click.
			contactAdapter = new CatalogAdapter(activity, expandableItems,
				new View.OnClickListener() { // adapterClickListener
					@Override
					public void onClick(View v) {
						if (v == null) return;
						Object tag = v.getTag();
						if (tag == null) return;

						if (tag instanceof CatalogNodes.CatalogGroup) {
							CatalogNodes.CatalogGroup item = (CatalogNodes.CatalogGroup) tag;

							// User node: menu built from its numeric id and type, with contact
							// state looked up through UserContact.isContact.
							if (item.isUser) {
								boolean isSelf = item.getId() == NetClient.getCurrentUserId();
								ArrayList<ContextMenuPopup.ContextMenuItem> menu =
									new ArrayList<ContextMenuPopup.ContextMenuItem>();

								final CatalogNodes.CatalogGroup finalItem = item;
								final boolean isSelfFinal = isSelf;

								// Remove is offered only to non-self users already in contacts and
								// only in writable sessions.
								boolean canRemove = !isSelf && UserContact.isContact(item.getId());
								if (!SessionManager.isReadOnlySession() && canRemove) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_context_menu_delete",
										TextUtils2.getString(R.string.users_catalog_action_delete_user_from_contacts),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (isSelfFinal) return;
												confirmRemoveUserById(finalItem.getId());
											}
										}
									));
								}

								if (!SessionManager.isReadOnlySession() && !isSelf) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty",
										TextUtils2.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (isSelfFinal) return;
												showAddToContactsDialog(finalItem.getId());
											}
										}
									));
								}

								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_new_messages",
									TextUtils2.getString(R.string.users_catalog_action_user_messages_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											BaseActivity.openUserMessages(activity, finalItem.getId());
										}
									}
								));

								// isFeedEnabled reads the stored element content, so users and
								// groups default differently when the flag is missing.
								if (isFeedEnabled(finalItem.getType(), finalItem.getId())) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_forums_white",
										TextUtils2.getString(R.string.users_catalog_action_user_forum_caption),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												BaseActivity.openForumById(activity, finalItem.getId(), finalItem.getType());
											}
										}
									));
								}
								// Same shared-files versus own-files split as the UserContact
								// menu, here opened by id and type.
								boolean FdocsFile = FeatureFlags.isFilesEnabled();
								if (FdocsFile && !isSelf) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
										"Общие файлы с пользователем",
										new View.OnClickListener() {
											@Override public void onClick(View v) {
												if(FeatureFlags.isFilesEnabled()) {
													BaseActivity.openFilesById(activity, finalItem.getId(),finalItem.getType(), 2, null, null);
												}
											}
										}
									));
								}
								if (FdocsFile && isSelf) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
										"Мои файлы",
										new View.OnClickListener() {
											@Override public void onClick(View v) {
												if(FeatureFlags.isFilesEnabled()) {
													BaseActivity.openFilesById(activity, finalItem.getId(),finalItem.getType(), 7, null, null);
												}
											}
										}
									));
								}
								if (!SessionManager.isReadOnlySession()) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_main_menu_item_marks_group",
										TextUtils2.getString(R.string.users_catalog_action_user_marks_caption),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												BaseActivity.openMarksById(activity,
													finalItem.getId(), finalItem.getType(), false);
											}
										}
									));
								}

								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_context_menu_info",
									TextUtils2.getString(R.string.users_catalog_action_user_info_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											BaseActivity.openInfo(activity,
												finalItem.getId(), finalItem.getType());
										}
									}
								));

								Point point = activity.getScreenSize();
								ContextMenuPopup.show(menu, activity, v,
									point.x, point.y, activity.getMainWidth(), activity.getMainX(), false);

							} else if (item.isGroup || item.isDepartment || item.isOrganization) {
								// Разворачиваем группу со всеми дочерними пользователями
								ArrayList<String> members = new ArrayList<>();
								boolean canAdd = true;
								for (int i = 0; i < item.children.size(); ++i) {
									CatalogNodes.CatalogGroup child = item.children.get(i);
									if (child == null) continue;
									if (child.isMore) { canAdd = false; }
									else members.add(child.key);
								}

								final CatalogNodes.CatalogGroup finalItem = item;

								// The node's own isMore flag goes into the parameter that makes
								// splitSelectedMembers return null when set.
								MemberSelection selection = splitSelectedMembers(item.getType(), item.getId(),
									item.name, item.isMore, canAdd, members);

								ArrayList<ContextMenuPopup.ContextMenuItem> menu =
									new ArrayList<ContextMenuPopup.ContextMenuItem>();

								boolean canRemove = selection != null && selection.canRemove();
								if (!SessionManager.isReadOnlySession() && canRemove) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_context_menu_delete",
										TextUtils2.getString(R.string.users_catalog_group_remove_group_from_contacts_caption),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (finalItem == null) {
													if (BaseActivity.isActive(activity)) {
														Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
														AppLog.log("UCRC", "addGroup no groupeleme");
													}
													return;
												}
												// Passing null makes removeMembersFromGroup rebuild
												// the selection from the children's id and locked
												// fields.
												removeMembersFromGroup(finalItem, null);
											}
										}
									));
								}

								boolean selectionCanAdd = selection != null && selection.canAdd();
								if (!SessionManager.isReadOnlySession() && selectionCanAdd) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty",
										TextUtils2.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (finalItem == null) {
													if (BaseActivity.isActive(activity)) {
														Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
														AppLog.log("UCRC", "addGroup no groupeleme");
													}
													return;
												}
												addGroupEntryToContacts(finalItem, null);
											}
										}
									));
								}

								if (isFeedEnabled(item.getType(), item.getId())) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_forums_white",
										TextUtils2.getString(R.string.users_catalog_action_group_open_forum_caption),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (finalItem == null) {
													if (BaseActivity.isActive(activity)) {
														Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
														AppLog.log("UCRC", "addGroup no groupeleme");
													}
													return;
												}
												// The forum opens only for a positive id and type;
												// otherwise the "group not set" toast appears.
												if (finalItem.getId() > 0 && finalItem.getType() > 0) {
													BaseActivity.openForumById(activity, finalItem.getId(), finalItem.getType());
												} else if (BaseActivity.isActive(activity)) {
													Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
													AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
												}
											}
										}
									));
								}

								if (!SessionManager.isReadOnlySession()) {
									menu.add(new ContextMenuPopup.ContextMenuItem(
										"@drawable;vmg_empty;vmg_main_menu_item_marks_group",
										TextUtils2.getString(R.string.users_catalog_action_group_open_marks_caption),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (finalItem == null) {
													if (BaseActivity.isActive(activity)) {
														Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
														AppLog.log("UCRC", "addGroup no groupeleme");
													}
													return;
												}
												if (finalItem.getId() > 0 && finalItem.getType() > 0) {
													BaseActivity.openMarksById(activity, finalItem.getId(), finalItem.getType(), false);
												} else if (BaseActivity.isActive(activity)) {
													Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
													AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
												}
											}
										}
									));
								}

								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_context_menu_info",
									TextUtils2.getString(R.string.users_catalog_action_group_open_info_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (finalItem == null) {
												if (BaseActivity.isActive(activity)) {
													Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
													AppLog.log("UCRC", "addGroup no groupeleme");
												}
												return;
											}
											if (finalItem.getId() > 0 && finalItem.getType() > 0) {
												BaseActivity.openInfo(activity, finalItem.getId(), finalItem.getType());
											} else if (BaseActivity.isActive(activity)) {
												Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
												AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
											}
										}
									}
								));

								Point point = activity.getScreenSize();
								int screenWidth = point.x;
								int screenHeight = point.y;
								ContextMenuPopup.show(menu, activity, v,
									screenWidth, screenHeight,
									activity.getMainWidth(), activity.getMainX(), false);
							}
						}
					}
				},
				new View.OnClickListener() { // clickListener of group/user
					// Row click on a tree node: "more" rows page in more nodes, users open their
					// info, and groups toggle expansion.
					@Override
					public void onClick(View v) {
						if (v == null || v.getTag() == null) return;
						Object tag = v.getTag();
						if (tag instanceof CatalogNodes.CatalogGroup) {
							CatalogNodes.CatalogGroup item = (CatalogNodes.CatalogGroup) tag;
							if (item.isMore) {
								// User "more" row: loads the next 50 users for its parent from
								// item.offset and splices them into a copy of the root list.
								if(item.isUser) {
									if(item.parent != null) {
										ArrayList<CatalogNodes.CatalogGroup> list1 = new ArrayList<>();
										if (expandableItems != null) {
											synchronized (expandableItems) {
												list1.addAll(expandableItems);
											}
										}
										// Loading for the root group passes true as the fourth
										// loadChildren argument; any other parent passes false.
										boolean have_obs = item.parent.key.equals(getRootGroupId());
										ArrayList<CatalogNodes.CatalogGroup> listOld = CatalogNodes.loadChildren(item.offset, 50,-1, have_obs, false, item.parent);
										CatalogNodes.CatalogGroup group = null;
										// An empty page leaves the placeholder in place and
										// changes nothing.
										if(listOld == null || listOld.size() <= 0) return;
										// Finds the parent among the copied roots by key; the copy
										// holds the same node objects, so the children edited
										// below belong to the live tree.
										for(int i = 0; i < list1.size(); ++i) {
											CatalogNodes.CatalogGroup parent = list1.get(i);
											if(parent == null) continue;
											if(parent.key == null) continue;
											if(parent.key.equals(item.parent.key)) {
												group = parent;
												break;
											}
										}
										if(group == null)
											return;
										// Assumes the clicked "more" row is the parent's last
										// child and replaces it with the loaded page.
										group.children.remove(group.children.size() - 1);
										group.children.addAll(listOld);
										// The root list is swapped back and the adapter notified
										// on the UI thread, then the saved collapsed state is
										// reapplied.
										BaseActivity.postToUi(activity, new Runnable() {
											@Override
											public void run() {
												if(expandableItems != null) {
													synchronized (expandableItems) {
														expandableItems.clear();
														expandableItems.addAll(list1);
													}
												}
												if(contactAdapter != null) {
													contactAdapter.notifyDataSetChanged();
													restoreCollapsedGroups();
												}
											}
										});
									}
								}
								else {
									// Group "more" row: loads up to 15 more root-level groups
									// after item.offset.
									ArrayList<CatalogNodes.CatalogGroup> list1 =
										CatalogNodes.loadChildren(item.offset, 15,
											-1, false, true, item.parent);
									if (list1 != null && list1.size() > 0) {
										BaseActivity.postToUi(activity, new Runnable() {
											@Override
											public void run() {
												if (expandableItems != null) {
													synchronized (expandableItems) {
														// Удаляем фиктивный потомок "Еще.." и добавляем грппы извне.
														expandableItems.remove(expandableItems.size() - 1);
														expandableItems.addAll(list1);
													}
												}
												if (contactAdapter != null) {
													contactAdapter.notifyDataSetChanged();
													restoreCollapsedGroups();
												}
											}
										});
									}
								}
							}
							else if (item.isUser) { // пользователь, открываем инфо
								BaseActivity.openInfo(activity, item.getId(), item.getType());
							} else {
								// Сворачиваем/разворачиваем группу
								int groupIndex = expandableItems.indexOf(item);
								if (childList != null) {
									if (childList.isGroupExpanded(groupIndex)) {
										childList.collapseGroup(groupIndex);
									} else {
										childList.expandGroup(groupIndex);
									}
								}
							}
						}
					}
				},
				new View.OnClickListener() { // addClickListener
					// The add/remove button toggles membership: users flip their contact state,
					// and groups remove if any member is already in the same-title contact group,
					// otherwise add.
					@Override
					public void onClick(View v) {
						if (v == null || v.getTag() == null) return;
						Object tag = v.getTag();

						if (tag instanceof CatalogNodes.CatalogGroup) {
							CatalogNodes.CatalogGroup item = (CatalogNodes.CatalogGroup) tag;
							// "More" placeholders have no button action.
							if(item.isMore) return;
							if (item.isUser) {
								int userId = item.getId();
								// Clicks on the current user's own row do nothing.
								if (userId != NetClient.getCurrentUserId()) {
									UserContact contact =
										(UserContact)ElementFactory.get(userId, 2);
									if (UserContact.isContact(userId)) {
										confirmRemoveUser(contact);
									} else {
										loadContactMenu(contact);
									}
								}
							} else {
								ArrayList<String> members = new ArrayList<>();
								boolean canAdd = true;
								for (int i = 0; i < item.children.size(); ++i) {
									CatalogNodes.CatalogGroup child = item.children.get(i);
									if (child == null) continue;
									if (child.isMore) {
										canAdd = false;
									} else {
										members.add(child.key);
									}
								}
								MemberSelection selection = splitSelectedMembers(item.getType(),
									item.getId(), item.name, item.isMore, canAdd, members);
								// A null selection (incomplete children, bad id or type) leaves
								// the click with no effect.
								if (selection == null) return;
								boolean selectionCanAdd = selection.canAdd();
								boolean canRemove = selection.canRemove();
								// Remove takes precedence: add runs only when no member is already
								// in the contact group.
								if (canRemove) {
									removeMembersFromGroup(item, selection);
								} else if (selectionCanAdd) {
									addGroupEntryToContacts(item, selection);
								}
							}
						}
					}
				},
				new View.OnLongClickListener() { // longClickListener
					// Returns false, so long presses on tree rows are not consumed.
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				}
			);
			// Server-group adapter over contactItems; its listeners in order: row menu,
			// subgroup/"more" click, group header toggle, add/remove button and long press.
			contactListAdapter = new UserCatalogExpandableAdapter(activity,
				contactItems,
				avatarCache,
				new View.OnClickListener() { // contactClickListener
					@Override
					public void onClick(View v) {
						if (v == null) return;
						Object tag = v.getTag();
						if (tag == null) return;

						ArrayList<ContextMenuPopup.ContextMenuItem> menu;
						// CatalogUser rows get the same menu items as tree user nodes, keyed by
						// the row's id and type.
						if (tag instanceof CatalogUser) {
							CatalogUser item = (CatalogUser) tag;
							final boolean isSelf = item.getId() == NetClient.getCurrentUserId();
							menu = new ArrayList<ContextMenuPopup.ContextMenuItem>();

							boolean canRemove = !isSelf && UserContact.isContact(item.getId());
							if (!SessionManager.isReadOnlySession() && canRemove) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_context_menu_delete",
									TextUtils2.getString(R.string.users_catalog_action_delete_user_from_contacts),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (isSelf) return;
											confirmRemoveUserById(item.getId());
										}
									}
								));
							}

							if (!SessionManager.isReadOnlySession() && !isSelf) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty",
									TextUtils2.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (isSelf) return;
											showAddToContactsDialog(item.getId());
										}
									}
								));
							}

							menu.add(new ContextMenuPopup.ContextMenuItem(
								"@drawable;vmg_empty;vmg_new_messages",
								TextUtils2.getString(R.string.users_catalog_action_user_messages_caption),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										BaseActivity.openUserMessages(activity, item.getId());
									}
								}
							));

							if (isFeedEnabled(item.getType(), item.getId())) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_forums_white",
									TextUtils2.getString(R.string.users_catalog_action_user_forum_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											BaseActivity.openForumById(activity, item.getId(),item.getType());
										}
									}
								));
							}
							boolean FdocsFile = FeatureFlags.isFilesEnabled();
							if (FdocsFile && !isSelf) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
									"Общие файлы с пользователем",
									new View.OnClickListener() {
										@Override public void onClick(View v) {
											if(FeatureFlags.isFilesEnabled()) {
												BaseActivity.openFilesById(activity, item.getId(),item.getType(), 2, null, null);
											}
										}
									}
								));
							}
							if (FdocsFile && isSelf) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
									"Мои файлы",
									new View.OnClickListener() {
										@Override public void onClick(View v) {
											if(FeatureFlags.isFilesEnabled()) {
												BaseActivity.openFilesById(activity, item.getId(),item.getType(), 7, null, null);
											}
										}
									}
								));
							}
							if (!SessionManager.isReadOnlySession()) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_main_menu_item_marks_group",
									TextUtils2.getString(R.string.users_catalog_action_user_marks_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											BaseActivity.openMarksById(activity,
												item.getId(),item.getType(), false);
										}
									}
								));
							}

							menu.add(new ContextMenuPopup.ContextMenuItem(
								"@drawable;vmg_empty;vmg_context_menu_info",
								TextUtils2.getString(R.string.users_catalog_action_user_info_caption),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										BaseActivity.openInfo(activity,
											item.getId(),item.getType());
									}
								}
							));

						} else if (tag instanceof CatalogEntry) {
							// Group entries use splitGroupMembers, which returns null while the
							// entry is loading, hidden or has no data, leaving only the forum,
							// marks and info items.
							CatalogEntry item = (CatalogEntry) tag;
							MemberSelection selection = splitGroupMembers(item);
							menu = new ArrayList<ContextMenuPopup.ContextMenuItem>();

							final CatalogEntry finalGroup = item;

							boolean canRemove = selection != null && selection.canRemove();
							if(!SessionManager.isReadOnlySession() && canRemove) {
								menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", TextUtils2.getString(R.string.users_catalog_group_remove_group_from_contacts_caption), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (finalGroup == null) {
											if (BaseActivity.isActive(activity)) {
												Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
												AppLog.log("UCRC", "addGroup no groupeleme");
											}
											return;
										}
										removeUsersFromGroup(finalGroup, null);
									}
								}));
							}
							boolean selectionCanAdd = selection != null && selection.canAdd();
							boolean canAdd = (!SessionManager.isReadOnlySession() && selectionCanAdd);
							if (canAdd) {
								menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
									TextUtils2.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (finalGroup == null) {
												if (BaseActivity.isActive(activity)) {
													Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
													AppLog.log("UCRC", "addGroup no groupeleme");
												}
												return;
											}
											addGroupToContacts(finalGroup, null);
										}
									}));
							}

							if (isFeedEnabled(item.getType(), item.getId())) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_forums_white",
									TextUtils2.getString(R.string.users_catalog_action_group_open_forum_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (finalGroup == null) {
												if (BaseActivity.isActive(activity)) {
													Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
													AppLog.log("UCRC", "addGroup no groupeleme");
												}
												return;
											}
											// Forum, marks and info open only for a positive id
											// and type; otherwise the "group not set" toast
											// appears.
											if (finalGroup.getId() > 0
												&& item.getType() > 0) {
												BaseActivity.openForumById(activity, item.getId(), item.getType());
											} else if (BaseActivity.isActive(activity)) {
												Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
												AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
											}
										}
									}
								));
							}

							if(!SessionManager.isReadOnlySession()) {
								menu.add(new ContextMenuPopup.ContextMenuItem(
									"@drawable;vmg_empty;vmg_main_menu_item_marks_group",
									TextUtils2.getString(R.string.users_catalog_action_group_open_marks_caption),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (finalGroup == null) {
												if (BaseActivity.isActive(activity)) {
													Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
													AppLog.log("UCRC", "addGroup no groupeleme");
												}
												return;
											}
											if (finalGroup.getId() > 0
												&& item.getType() > 0) {
												BaseActivity.openMarksById(activity, item.getId(), item.getType(), false);
											} else if (BaseActivity.isActive(activity)) {
												Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
												AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
											}
										}
									}
								));
							}

							menu.add(new ContextMenuPopup.ContextMenuItem(
								"@drawable;vmg_empty;vmg_context_menu_info",
								TextUtils2.getString(R.string.users_catalog_action_group_open_info_caption),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (finalGroup == null) {
											if (BaseActivity.isActive(activity)) {
												Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
												AppLog.log("UCRC", "addGroup no groupeleme");
											}
											return;
										}
										if (finalGroup.getId() > 0
											&& item.getType() > 0) {
											BaseActivity.openInfo(activity, item.getId(), item.getType());
										} else if (BaseActivity.isActive(activity)) {
											Toast.makeText(activity, "Группа не задана", Toast.LENGTH_LONG).show();
											AppLog.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
										}
									}
								}
							));
						} else return;

						Point point = activity.getScreenSize();
						ContextMenuPopup.show(menu, activity, v,
							point.x, point.y, activity.getMainWidth(), activity.getMainX(), false);
					}
				},
				new View.OnClickListener() { // subgroupClickListener
					// Handles "more" rows of the server tree by starting the next-page task; plain
					// user rows open their info.
					@Override
					public void onClick(View v) {
						if (v == null || v.getTag() == null) return;
						Object tag = v.getTag();

						if (tag instanceof CatalogEntry) {
							CatalogEntry item = (CatalogEntry) tag;
							// Entries that are not "more" rows need nothing loaded.
							if(!item.isLoadMore()) return; // уже все загружено.
							// Only one subgroup page loads at a time; handleMessage clears this
							// field when the result with the same tag arrives.
							if(currentSubgroupTask != null) return;
							// newRequestKey registers the tag in visibleKeys, so the matching
							// event 180 is accepted.
							currentSubgroupTask = new ForumLoadTask(item.getParentKey(), item.getKey(),
								getSelectedTypes(), item.isHidden(), item.getOffset(), newRequestKey());
							currentSubgroupTask.execute();
						} else if (tag instanceof CatalogUser) {
							CatalogUser item = (CatalogUser) tag;
							if (item.isLoadMore()) {
								// Only one member page loads at a time, cleared the same way as
								// the subgroup task.
								if(currentUsersTask != null) return;
								currentUsersTask =
									new GroupLoadTask(item.getKey(),
										item.isHidden(),
										item.getOffset(), newRequestKey());
								currentUsersTask.execute();
							} else {
								BaseActivity.openInfo(activity, item.getId(), item.getType());
							}
						}
					}
				},
				new UserCatalogExpandableAdapter.ItemClickListener() {
					// Header taps toggle the group at that position in groupList.
					@Override
					public void onItemClick(int groupPosition) {
						if (groupList != null) {
							if (groupList.isGroupExpanded(groupPosition)) {
								groupList.collapseGroup(groupPosition);
							} else {
								groupList.expandGroup(groupPosition);
							}
						}
					}
				}, new View.OnClickListener() { // btnClickListener
					// Same add/remove toggle as the tree button, but for CatalogUser and
					// CatalogEntry tags using the member-based selection.
					@Override
					public void onClick(View v) {
						if (v == null) return;
						Object tag = v.getTag();
						if (tag == null) return;

						if (tag instanceof CatalogUser) {
							CatalogUser item = (CatalogUser) tag;
							int userId = item.getId();
							if (userId != NetClient.getCurrentUserId()) {
								UserContact contact =
									(UserContact)ElementFactory.get(userId, 2);
								if (UserContact.isContact(userId)) {
									confirmRemoveUser(contact);
								} else {
									loadContactMenu(contact);
								}
							}
						} else if (tag instanceof CatalogEntry) {
							CatalogEntry item = (CatalogEntry) tag;
							MemberSelection selection = splitGroupMembers(item);
							if(selection == null) return;
							boolean selectionCanAdd = selection.canAdd();
							boolean canRemove = selection.canRemove();
							// Remove takes precedence over add, as in the tree button.
							if (canRemove) {
								removeUsersFromGroup(item, selection);
							} else if(selectionCanAdd){
								addGroupToContacts(item, selection);
							}
						}
					}
				},
				new View.OnLongClickListener() { // longClickListener of group/user
					// Long press on a "more" row calls its onLongPress; every long press with a
					// tag returns true and is consumed.
					@Override
					public boolean onLongClick(View v) {
						if(v == null || v.getTag() == null) return false;
						Object tag = v.getTag();
						if(tag instanceof CatalogEntry) {
							CatalogEntry item = (CatalogEntry)tag;
							if(item.isLoadMore()) {
								item.onLongPress();
							}
						}
						else if(tag instanceof CatalogUser) {
							CatalogUser item = (CatalogUser)tag;
							if(item.isLoadMore()) {
								item.onLongPress();
							}
						}
						return true;
					}
				});
		} else {
			// Old catalog mode: one CatalogAdapter2 over groupItems, given groupList itself and
			// the shared menu listener.
			groupAdapter = new CatalogAdapter2(activity, groupItems,
				groupList, menuListener,
				new View.OnClickListener() { // groupClickListener
					// Group rows with an Element tag open that element's info.
					@Override public void onClick(View v) {
						if(v == null || v.getTag() == null) return;
						Object tag = v.getTag();
						if(tag instanceof Element) {
							Element element = (Element)tag;
							BaseActivity.openInfo(activity, element.getId(), element.getType());
						}
					}
				},
				new View.OnClickListener() { // clickListener
					@Override
					public void onClick(View v) {
						if(v == null || v.getTag() == null) return;
						final Object tag = v.getTag();
						// Toggles a user's contact state unless it is the current user.
						if(tag instanceof UserContact) {
							final UserContact item = (UserContact)tag;
							if(item.getId() != NetClient.getCurrentUserId()) {
								if (item.hasContactInGroup()) {
									confirmRemoveUser(item);
								} else {
									loadContactMenu(item);
								}
							}
						}
						else if(tag instanceof CatalogItem) {
							final CatalogItem item = (CatalogItem)tag;
							// Group rows toggle the whole group: remove when some members are
							// already in the same-title contact group, otherwise add.
							final SelectedGroups selection = splitMembersByContacts(item);
							if(selection == null) return;
							boolean selectionCanAdd = selection.canAdd();
							boolean canRemove = selection.canRemove();
							if(canRemove) {
								removeGroupFromContacts(item, selection);
							} else if(selectionCanAdd){
								addGroupToContacts(item, selection);
							}
						}
					}
				},
				new View.OnLongClickListener() { // longClickListener
					// Long press opens the same context menu as the menu button.
					@Override
					public boolean onLongClick(View v) {
						if(v != null) {
							menuListener.onClick(v);
							return true;
						}
						return false;
					}
				}
			);
		}

		// Both expandable lists get the same styling: no dividers or group indicator, fixed
		// scrollbars, a flat background and single choice.
		groupList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		groupList.setDivider(null);
		groupList.setScrollbarFadingEnabled(false);
		ListViewStyler.apply(groupList, activity, false);
		groupList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		groupList.setGroupIndicator(null);
		groupList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// groupList shows server groups in newCatalogMode and local catalog items otherwise.
		groupList.setAdapter(newCatalogMode ? contactListAdapter : groupAdapter);
		groupList.setDividerHeight(0);

		childList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		childList.setDivider(null);
		childList.setScrollbarFadingEnabled(false);
		ListViewStyler.apply(childList, activity, false);
		childList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		childList.setGroupIndicator(null);
		childList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// childList gets an adapter only in newCatalogMode; in the old mode it stays empty.
		if(newCatalogMode) childList.setAdapter(contactAdapter);
		childList.setDividerHeight(0);

		hitList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		hitList.setDivider(null);
		hitList.setScrollbarFadingEnabled(false);
		hitList.setBackgroundColor(Color.parseColor("#F3F4F7"));

		// Context menu for hit-list rows; it acts only on rows of type 2 and gets or creates their
		// element from the row's id, type and name.
		final View.OnClickListener contactClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(v == null || v.getTag() == null) return;
				Object tag = v.getTag();
				if(!(tag instanceof CatalogRow)) return;
				final CatalogRow item = (CatalogRow)tag;
				if(item.type != 2) return;
				final UserContact contact = (UserContact)ElementFactory.getOrCreate(item.id, item.type, item.name);
				
				// Get contact by ID and show context menu based on status
				ArrayList<ContextMenuPopup.ContextMenuItem> menu = new ArrayList<ContextMenuPopup.ContextMenuItem>();
				
				// Check if user is already in contacts
				boolean canRemove = (contact.getId() != NetClient.getCurrentUserId()) ? contact.hasContactInGroup() : false;
				
				if (!SessionManager.isReadOnlySession() && canRemove) {
					menu.add(new ContextMenuPopup.ContextMenuItem(
						"@drawable;vmg_empty;vmg_context_menu_delete",
						TextUtils2.getString(R.string.users_catalog_action_delete_user_from_contacts),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (contact == null) return;
								confirmRemoveUser(contact);
							}
						}
					));
				}
				
				// Add is offered in any writable session, even for existing contacts.
				if(!SessionManager.isReadOnlySession()) {
					menu.add(new ContextMenuPopup.ContextMenuItem(
						"@drawable;vmg_empty",
						TextUtils2.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (contact == null) return;
								loadContactMenu(contact);
							}
						}
					));
				}
				
				menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_new_messages",
					TextUtils2.getString(R.string.users_catalog_action_user_messages_caption), new View.OnClickListener() {
						@Override public void onClick(View v) {
							if(contact == null) return;
							BaseActivity.openUserMessages(activity, contact.getId());
						}
					}));
				if(contact.isFeedEnabled()) {
					menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white",
						TextUtils2.getString(R.string.users_catalog_action_user_forum_caption), new View.OnClickListener() {
							@Override public void onClick(View v) {
								if(contact == null) return;
								BaseActivity.openForum(activity, contact);
							}
						}));
				}
				if(!SessionManager.isReadOnlySession()) {
					menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
						TextUtils2.getString(R.string.users_catalog_action_user_marks_caption), new View.OnClickListener() {
							@Override public void onClick(View v) {
								if(contact == null) return;
								BaseActivity.openMarks(activity, contact, false);
							}
						}));
				}
				menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info",
					TextUtils2.getString(R.string.users_catalog_action_user_info_caption), new View.OnClickListener() {
						@Override public void onClick(View v) {
							if(contact == null) return;
							BaseActivity.openElementInfo(activity, contact);
						}
					}));

				// Same menu placement as the catalog menus.
				Point point = activity.getScreenSize();
				int screenWidth = point.x;
				int screenHeight = point.y;
				final int mainActivityWidth = activity.getMainWidth();
				final int mainActivityX = activity.getMainX();
				ContextMenuPopup.show(menu, activity, v,
					screenWidth, screenHeight,
							mainActivityWidth, mainActivityX, false);
			}
		 };

		 // Hit-list adapter; the listeners after contactClickListener are row click, add/remove
		 // button and long press.
		 baseAdapter = new ContactListAdapter(activity, items, drawableCache, contactClickListener, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v == null || v.getTag() == null) return;
					Object tag = v.getTag();
					if(!(tag instanceof CatalogRow)) return;
					final CatalogRow item = (CatalogRow)tag;
					// A "more" row fetches the next page: rows found locally page through
					// CatalogNodes.searchLocal, 30 at a time, and are appended without a pending
					// key; server rows start a SearchUsersTask.
					if(item.isMore) {
						if(item.isLocal) {
							ArrayList<CatalogRow> list = CatalogNodes.searchLocal(item.word, item.offset,
								30);
							if(list != null && list.size() > 0) {
								updateResultsForQuery(list, null, false);
							}
						} else {
							// A server page starts only when no other page is pending, since names
							// holds keys still awaiting a response.
							if(names.size() > 0) return;
							// newUniqueKey records the key in names; updateResults later consumes
							// it and drops a response whose key is missing. The task builds its
							// URL from the row's word and offset, and the first two strings serve
							// only as labels.
							SearchUsersTask task = new SearchUsersTask("Поиск",
								String.format("word=%s,offset=%d", item.word, item.offset),
								activity, item.word, item.offset, CatalogBrowser.this,
								newUniqueKey());
							task.execute();
						}
					}
					else BaseActivity.openInfo(activity, item.id, item.type);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v == null || v.getTag() == null) return;
					Object tag = v.getTag();
					if(!(tag instanceof CatalogRow)) return;
					final CatalogRow item = (CatalogRow)tag;
					if(item.isMore) return;
					// Only rows of type 2 have a contact button action.
					if(item.type != 2) return;
					// Check if user is already in contacts
					boolean canRemove = (item.id != NetClient.getCurrentUserId()) ? UserContact.isContact(item.id) : false;
					if (canRemove) {
						confirmRemoveUserById(item.id);
					} else {
						showAddToContactsDialog(item.id);
					}
				}
			}, new View.OnLongClickListener() {
				// A long press finds the row's menu button and sends it to contactClickListener as
				// if tapped; if the lookup fails the press is not consumed.
				@Override
				public boolean onLongClick(View v) {
					if(v != null) {
						ImageView button = null;
						try {
							button = (ImageView)v.findViewById(R.id.ContactsUserMenuImgBtn);
						} catch(Exception ex) {
						}
						if(button != null) {
							contactClickListener.onClick(button);
							return  true;
						}
					}

					return false;
				}
			});
		hitList.setAdapter(baseAdapter);

		// Styles the title; the header padding equals the title text size in pixels, so a 42 px
		// title gives 42 px padding on each side.
		float d = DisplayUtils.getScale();
		TextScaler.applyTypeface(titleView, activity);
		TextScaler.applyScale(titleView, d);
		int titlePadding = (int) titleView.getTextSize();
		headerLayout.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
		
		// The empty-state view starts hidden until showMessage decides.
		contentLayout.setVisibility(View.GONE);

		// Creates the filter checkboxes before the first request reads them, then marks the
		// browser dirty so the next refresh makes the full initial request.
		updateTabs();
		dirty = true;
	}


    // region Constants

    private static final String TAG_CB = "UCRC";

    // endregion

    // region Configuration

    private static boolean contactsMode = true;

    // endregion

    // region UI references

    private LinearLayout optionsLayout;

    // endregion

    // region Cache

    private static SoftReference<ContactInfo> removeContactResult;
    /**
     * Soft-referenced result of the last add made by showAddToContactsDialog; it is lost whenever
     * memory runs low.
     */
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
                        } else if (next.getKind() != CatalogItem.KIND_EMPTY) {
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
        // True in admin mode or for the inner company section type.
        return isAdminMode() || SectionSeeder.isInnerComType();
    }

    /**
     * Admin mode is decided only by the section type reported by SectionSeeder.
     */
    public static boolean isAdminMode() {
        return SectionSeeder.isRvsType();
    }

    /**
     * Same test as hasAnyPermission, written as an instance method.
     */
    private boolean hasAnyCatalogRights() {
        return SectionSeeder.isInnerComType() || SectionSeeder.isRvsType();
    }

    // endregion

    // region List visibility

    // Показывает список узлов, если он доступен, иначе обычный каталог
    private boolean switchCatalogView() {
        // A count of zero or more means node data exists, so the node tree is shown; a negative
        // count shows groupList instead.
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
            // The roots are swapped on the UI thread under the list lock, then the saved collapse
            // state is reapplied.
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
        // A true result tells requestCatalog that no server request is needed.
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

    /**
     * Drops null items, items of KIND_EMPTY kind and items whose group is null; a null or empty
     * set is left alone.
     */
    private void removeEmptyEntries(HashSet<CatalogItem> items) {
        Element group;
        boolean emptyOrInvalid;
        if (items != null && items.size() != 0) {
            Iterator<CatalogItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                CatalogItem next = iterator.next();
                if (next != null) {
                    emptyOrInvalid = next.getKind() == CatalogItem.KIND_EMPTY;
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
                    // Only dialog choice 2 proceeds, the same value given to the dialog as its
                    // third argument; the network is checked at confirm time, not when the dialog
                    // opens.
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
                            // The result is kept only through a soft reference.
                            removeContactResult = new SoftReference<ContactInfo>(result);
                        }
                    }
                }
            }, false);
        }
        return true;
    }

    /**
     * Id-based variant of confirmRemoveUser; ids of zero or less do nothing, and contact state
     * comes from UserContact.hasFriendInSection.
     */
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
            // Without a current user the empty list is returned, and the finally block still
            // publishes it.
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
                // Admins filter by checkbox ids 0 to 3 as created in updateTabs; other users see
                // every kind.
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
                    // A state-default organisation is not ready yet: this registers with
                    // ListenerRegistry, posts event 18 and returns an empty list.
                    if (innerElement.isStateDefault()) {
                        // организация ещё не готова, ждём события
                        ListenerRegistry.register(this);
                        EventBus.post(18, 1, 0, null);
                        return tempResult;
                    }
                    ListenerRegistry.unregister(this);
                    EventBus.post(18, ListenerRegistry.enabled ? 1 : 0, 0, null);
                    ArrayList<Element> goodSubgroups = new ArrayList<Element>();
                    HashSet<Element> childElements = new HashSet<Element>();
                    // Candidate subgroups come from collectSections; app elements are then removed
                    // from the list.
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
                    // A search source replaces the full kind-2 contact set; without one, every
                    // contact from ElementFactory.getGroups(2) is a candidate.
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
                            // Without a source, contacts must also be children of the
                            // organisation; with one, any non-default element stays.
                            if (!skipContact && !hasCatalogSource) {
                                skipContact = !innerElement.containsChild(contact);
                            }
                            if (skipContact) {
                                contactIter.remove();
                            }
                        }
                    }
                    // catalogEntries counts contacts plus fired members (only without a source);
                    // it decides whether the message-user fallback below runs.
                    catalogEntries = contacts.size();
                    HashSet<Element> overLinked = new HashSet<Element>();
                    collectFiredMembers(innerElement, overLinked);
                    if (overLinked.size() > 0 && !hasCatalogSource) {
                        catalogEntries += overLinked.size();
                    }
                    // Subgroups and fired members are added only when at least one contact
                    // survived; with no contacts the result stays empty even if subgroups exist.
                    if (contacts.size() > 0) {
                        HashSet<Element> combinedGroupSet = new HashSet<Element>();
                        combinedGroupSet.addAll(contacts);
                        if (goodSubgroups.size() > 0) {
                            removeInvalidOrgs(goodSubgroups);
                            filterByGroupType(goodSubgroups, innerElement,
                                    showCompany, showDivision, showDepartment);
                        }
                        combinedGroupSet.addAll(goodSubgroups);

                        // The fourth checkbox (showGroups) adds fired members or removes them
                        // again from the set.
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
                // Without rights: UserContacts that are children of the primary group, plus
                // non-default parent links of type 10.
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
                    Iterator<Element> iterator1 = mainOrg.getParentLinks().getAll().iterator();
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

            // Fallback when nothing was found (and there are no rights or no search source): every
            // row of the local element query, read by its first column as a user id, becomes an
            // item, except the session user.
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
            // A hidden list keeps its current state.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String collapsed = PrefsCache.getString(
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
            String collapsed = PrefsCache.getString(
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


	// Most recent add / remove requests, kept only while memory allows
	private static SoftReference<ContactInfo> lastAddResult;
	/**
	 * Soft-referenced result of the last group removal started here.
	 */
	private static SoftReference<ContactInfo> lastRemoveResult;

	int counter = 0;

	/**
	 * Returns false in this class; it only picks the search hint.
	 */
	public boolean isReadOnly() {
		return false;
	}

	public boolean isListVisible() {
		// An INVISIBLE list still counts as visible; only GONE counts as hidden.
		return groupList != null && groupList.getVisibility() != View.GONE;
	}

	/**
	 * Notifies the adapters of the active mode plus the hit-list adapter.
	 */
	public void notifyAdaptersChanged() {
		if (contactsMode) {
			if (contactListAdapter != null) {
				contactListAdapter.notifyDataSetChanged();
			}
			if (contactAdapter != null) {
				contactAdapter.notifyDataSetChanged();
			}
		} else {
			if (groupAdapter != null) {
				groupAdapter.notifyDataSetChanged();
			}
		}
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes the group's users from the same-title contact group after a confirm. The order of
	 * checks is network, then selection (recomputed when null), then a reason toast when the group
	 * is not in contacts or nothing can be removed. The confirmed call passes pendingGroups, which
	 * holds every member collected from the item.
	 */
	public void removeGroupFromContacts(final CatalogItem item, SelectedGroups selected) {
		if (!NetClient.isOnline()) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "addGroup nclient not online");
			}
			return;
		}
		if (selected == null) {
			selected = splitMembersByContacts(item);
		}
		if (selected == null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "deleteGroupFromContacts no state");
			}
			return;
		}
		String reason = null;
		if (!selected.inContacts) {
			reason = "Нельзя выполнить действие, группа не в контактах";
		} else if (!selected.hasUsersToRemove()) {
			reason = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
		}
		if (reason != null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", String.format("removeGroup no remove reason=\"%s\"", reason));
			}
			return;
		}
		String message = String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?",
				item.getElement().getTitle());
		final SelectedGroups selected2 = selected;
		ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник", message, 2, -1);
		DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
			@Override
			public void onChoiceSelected(ComplaintDialogButton dialog, int result) {
				if (result == 2) {
					ContactInfo contact = ContactActions.removeGroups(item.getElement(), selected2.pendingGroups,
							activity.getSession(), null);
					if (contact != null) {
						lastRemoveResult = new SoftReference<ContactInfo>(contact);
					}
				}
			}
		}, false);
	}

	/**
	 * Member-based counterpart of removeGroupFromContacts for server-loaded entries; the user ids
	 * come from pendingMembers and the group from getGroupPair.
	 */
	public void removeUsersFromGroup(final CatalogEntry group, MemberSelection selected) {
		if (!NetClient.isOnline()) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "addGroup nclient not online");
			}
			return;
		}
		if (selected == null) {
			selected = splitGroupMembers(group);
		}
		if (selected == null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "deleteGroupFromContacts no state");
			}
			return;
		}
		String reason = null;
		if (!selected.inContacts) {
			reason = "Нельзя выполнить действие, группа не в контактах";
		} else if (!selected.hasUsersToRemove()) {
			reason = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
		}
		if (reason != null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", String.format("removeGroup no remove reason=\"%s\"", reason));
			}
			return;
		}
		String message = String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?",
				group.getGroupId());
		final MemberSelection selected2 = selected;
		ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник", message, 2, -1);
		DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
			@Override
			public void onChoiceSelected(ComplaintDialogButton dialog, int result) {
				if (result == 2) {
					ArrayList<Integer> userIds = new ArrayList<>();
					HashSet<CatalogUser> pending = selected2.pendingMembers;
					if (pending != null) {
						for (CatalogUser member : pending) {
							if (member != null) {
								userIds.add(member.getUserId());
							}
						}
					}
					SessionManager.IntPair npr = group.getGroupPair();
					ContactInfo contact = ContactActions.removeUsers(group.getGroupId(), npr, userIds,
							activity.getSession(), null);
					if (contact != null) {
						lastRemoveResult = new SoftReference<ContactInfo>(contact);
					}
				}
			}
		}, false);
	}

	/**
	 * Adds a styled checkbox whose tag and map key are the id; blank names, a missing container or
	 * a dead activity add nothing. A repeated id replaces the map entry, while the older view
	 * stays in the container.
	 */
	public void addCheckBox(String name, int id, int dpPadding, View.OnClickListener listener, boolean checked) {
		if (checkBoxContainer == null) {
			return;
		}
		if (name == null || TextUtils2.isBlank(name)) {
			return;
		}
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		CheckBox checkBox = new CheckBox(activity);
		checkBox.setText(name);
		checkBox.setTag(Integer.valueOf(id));
		checkBox.setTextColor(Color.parseColor("#FFFFFF"));
		TextScaler.setTypefaceRecursive(checkBox, activity);
		TextScaler.setSmallTextSize(checkBox);
		checkBox.setButtonDrawable(ru.talvovan.app_288000054297.R.drawable.checkbox_custom_selector);

		checkBox.setPadding(dpPadding, 0, dpPadding, 0);
		checkBox.setChecked(checked);
		checkBox.setOnClickListener(listener);

		checkBoxContainer.addView(checkBox);
		if (checkBoxes != null) {
			checkBoxes.put(Integer.valueOf(id), checkBox);
		}
	}

	/**
	 * Node-tree removal; with no selection it is rebuilt from the children's id field, and a
	 * locked child makes splitSelectedMembers return null, which leads to the unknown-error toast.
	 */
	public void removeMembersFromGroup(final CatalogNodes.CatalogGroup group, MemberSelection selection) {
		if (!NetClient.isOnline()) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "addGroup nclient not online");
			}
			return;
		}
		if (selection == null) {
			ArrayList<String> userIds = new ArrayList<>();
			boolean allAdded = true;
			for (int i = 0; i < group.children.size(); i++) {
				CatalogNodes.CatalogGroup child = group.children.get(i);
				if (child != null) {
					if (!child.locked) {
						userIds.add(child.id);
					} else {
						allAdded = false;
					}
				}
			}
			selection = splitSelectedMembers(group.getType(), group.getId(), group.name,
					group.locked, allAdded, userIds);
		}
		if (selection == null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "deleteGroupFromContacts no state");
			}
			return;
		}
		String reason = null;
		if (!selection.inContacts) {
			reason = "Нельзя выполнить действие, группа не в контактах";
		} else if (!selection.hasUsersToRemove()) {
			reason = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
		}
		if (reason != null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", String.format("removeGroup no remove reason=\"%s\"", reason));
			}
			return;
		}
		String message = String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?",
				group.name);
		final MemberSelection selection2 = selection;
		ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник", message, 2, -1);
		DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
			@Override
			public void onChoiceSelected(ComplaintDialogButton dialog, int result) {
				// Pending ids are parsed into a major/minor pair; only pairs with both parts
				// non-negative contribute their minor part, as a string.
				if (result == 2) {
					HashSet<String> userIds = new HashSet<>();
					HashSet<String> pending = selection2.pendingIds;
					if (pending != null) {
						Iterator<String> iter = pending.iterator();
						if (iter != null) {
							while (iter.hasNext()) {
								String s = iter.next();
								SessionManager.IntPair npr = Element.parseTalvovanId(s);
								if (npr.major >= 0 && npr.minor >= 0) {
									userIds.add(String.valueOf(npr.minor));
								}
							}
						}
					}
					ContactInfo contact = ContactActions.removeMembers(group, userIds, activity.getSession(), null);
					if (contact != null) {
						lastRemoveResult = new SoftReference<ContactInfo>(contact);
					}
				}
			}
		}, false);
	}

	/**
	 * Adds a local catalog group's users to the same-title contact group; the toasts distinguish
	 * "no users" (nothing pending) from "all already added" (nothing marked added).
	 */
	public void addGroupToContacts(final CatalogItem item, SelectedGroups selected) {
		if (!NetClient.isOnline()) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "addGroup nclient not online");
			}
			return;
		}
		if (selected == null) {
			selected = splitMembersByContacts(item);
		}
		if (selected == null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", "addGroupToContacts no state");
			}
			return;
		}
		String reason = null;
		if (!selected.hasUsers()) {
			reason = "Нельзя выполнить действие, в группе нет пользователей";
		} else if (!selected.hasUsersToAdd()) {
			reason = "Нельзя выполнить действие, все пользователи уже добавлены";
		}
		if (reason != null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
				AppLog.logWarning("UCRC", String.format("addGroup no add reason=\"%s\"", reason));
			}
			return;
		}
		String message = String.format("Добавить пользователей группы \"%s\" в соответствующую группу контактов?",
				item.getElement().getTitle());
		final SelectedGroups selected2 = selected;
		ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник", message, 2, -1);
		DialogActivity.showDialog(activity, dialog, new ComplaintDialogButton.ChoiceListener() {
			@Override
			public void onChoiceSelected(ComplaintDialogButton dialog, int result) {
				if (result == 2) {
					ContactInfo contact = ContactActions.addGroups(item.getElement(), selected2.pendingGroups,
							activity.getSession(), null);
					if (contact != null) {
						lastAddResult = new SoftReference<ContactInfo>(contact);
					}
				}
			}
		}, false);
	}

    /**
     * Soft-referenced result of the last contact group created from the catalog.
     */
    private static SoftReference<ContactInfo> sessionCache = null;

    /**
     * Server-entry add: recomputes the member selection if needed, checks pending and to-add
     * members, then after a confirm creates or fills the contact group named after the entry, with
     * the user ids of every pending member.
     */
    public void addGroupToContacts(CatalogEntry group, MemberSelection state)
    {
    	if (!NetClient.isOnline())
    	{
    		if (BaseActivity.isActive(activity))
    		{
                Toast.makeText(activity,
                               "Нельзя выполнить действие, нет связи с сетью",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroup nclient not online");
    		}
    		return;
    	}

    	if (state == null)
    		state = splitGroupMembers(group);

        String reason = null;

	    // Невозможно вычислить участников группы.
	    if (state == null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity,
                               "Нельзя выполнить действие, неизвестная ошибка",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroupToContacts no state");
    	    }
            return;
        }

    	// В группе нет пользователей.
        if (!state.hasPendingMembers())
        {
        	reason = "Нельзя выполнить действие, в группе нет пользователей";
        }
        else
        // В группе все пользователи уже имеются в контактах.
	    if (!state.hasAddedMembers())
        {
        	reason = "Нельзя выполнить действие, все пользователи уже добавлены";
        }

        if (reason != null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", String.format("addGroup no add reason=\"%s\"", reason));
            }
            return;
        }

        ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник",
			String.format("Добавить пользователей группы" +
					      " \"%s\" в соответствующую группу контактов?",
					      group.getName()),
			2,
			-1);

        final CatalogEntry selectedGroup = group;
        final MemberSelection selectionCopy = state;
        DialogActivity.showDialog(activity,
                                  dialog,
                                  new ComplaintDialogButton.ChoiceListener()
        {
            @Override
            public void onChoiceSelected(ComplaintDialogButton sender,int button_id)
            {
            	if (button_id == 2)
            	{
                    ArrayList<Integer> groupMembers = new ArrayList<Integer>();
                    if (selectionCopy.pendingMembers != null)
                    {
                    	for (CatalogUser user : selectionCopy.pendingMembers)
                    		if (user != null)
                    			groupMembers.add(user.getUserId());
                    }

                    // Добавление группы в контакты.
                    SessionManager.IntPair groupId = selectedGroup.getGroupId();
                    ContactInfo contact = ContactActions.createContactGroup(selectedGroup.getName(),
                                                                            groupId,
                                                                            groupMembers,
                                                                            activity.getAccountInfo(),
                                                                            null);
                    if (contact != null)
                        sessionCache = new SoftReference<ContactInfo>(contact);
            	}
            }
        },
        false);
    }

    /**
     * Помещает в контакты пользователей группы/подгруппы.
     */
    public void addGroupEntryToContacts(CatalogNodes.CatalogGroup group, MemberSelection state)
    {
    	if (!NetClient.isOnline())
    	{
    		if (BaseActivity.isActive(activity))
    		{
                Toast.makeText(activity,
                               "Нельзя выполнить действие, нет связи с сетью",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroup nclient not online");
    		}
    		return;
    	}

    	if (state == null)
    	{
    		ArrayList<String> unknownSubgroups = new ArrayList<String>();
    		boolean includeSubgroups = true;

    		// Собираем идентификаторы подгрупп; скрытая подгруппа сбрасывает флаг включения.
    		for (int i = 0; i < group.children.size(); i++)
    		{
    			CatalogNodes.CatalogGroup subgroup = group.children.get(i);
                if (subgroup == null)
                    continue;

                if (subgroup.hidden)
                {
                    includeSubgroups = false;
                    continue;
                }

                unknownSubgroups.add(subgroup.id);
    		}

            state = splitSelectedMembers(group.getType(),
                                         group.getId(),
                                         group.name,
                                         group.hidden,
    		                             includeSubgroups,
    		                             unknownSubgroups);
    	}

        String reason = null;

	    // Невозможно вычислить участников группы.
	    if (state == null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity,
                               "Нельзя выполнить действие, неизвестная ошибка",
                               Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", "addGroupToContacts no state");
    	    }
            return;
        }

    	// В группе нет пользователей.
        if (!state.hasPendingOfMode(true))
        {
        	reason = "Нельзя выполнить действие, в группе нет пользователей";
        }
        else
        // В группе все пользователи уже имеются в контактах.
	    if (!state.hasAddedOf(true))
        {
        	reason = "Нельзя выполнить действие, все пользователи уже добавлены";
        }

        if (reason != null)
        {
    	    if (BaseActivity.isActive(activity))
    	    {
                Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                AppLog.warn("UCRC", String.format("addGroup no add reason=\"%s\"", reason));
            }
            return;
        }

        ComplaintDialogButton dialog = new ComplaintDialogButton("Справочник",
			String.format("Добавить пользователей группы" +
					      " \"%s\" в соответствующую группу контактов?",
					      group.name),
			2,
			-1);

        final CatalogNodes.CatalogGroup selectedGroup = group;
        final MemberSelection selectionCopy = state;
        DialogActivity.showDialog(activity,
                                  dialog,
                                  new ComplaintDialogButton.ChoiceListener()
        {
            @Override
            public void onChoiceSelected(ComplaintDialogButton sender,int button_id)
            {
            	if (button_id == 2)
            	{
                    ArrayList<Integer> groupMembers = new ArrayList<Integer>();
                    if (selectionCopy.pendingIds != null)
                    {
                    	for (String memberId : selectionCopy.pendingIds)
                    	{
                            if (memberId == null)
                                continue;

                            // Only ids whose parsed minor part is positive become member ids; the
                            // group id is parsed the same way from the node id.
                            SessionManager.IntPair pair = Element.parseTalvovanId(memberId);
                    		if (pair != null && pair.minor > 0)
                    			groupMembers.add(pair.minor);
                    	}
                    }

                    // Добавление группы в контакты.
                    SessionManager.IntPair groupId = Element.parseTalvovanId(selectedGroup.id);
                    ContactInfo contact = ContactActions.createContactGroup(selectedGroup.name,
                                                                            groupId,
                                                                            groupMembers,
                                                                            activity.getAccountInfo(),
                                                                            null);
                    if (contact != null)
                        sessionCache = new SoftReference<ContactInfo>(contact);
            	}
            }
        },
        false);
    }
    
    /**
     * Entry point for SearchUsersTask results; pruning drops pages whose key is no longer pending.
     */
    public void updateResults(ArrayList<CatalogRow> items, String query)
    {
        updateResultsForQuery(items, query, true);
    }

    /**
     * Добавляет пришедшие записи поиска к списку результатов.
     * 
     * @param newItems список записей соответствующих поисковому запросу.
     * @param query поисковый запрос.
     * @param pruneList принимать ли записи только для ожидаемого запроса.
     */
    public void updateResultsForQuery(ArrayList<CatalogRow> newItems,
                                      String query,
                                      boolean pruneList)
    {
    	// Результат запроса, которого нет среди ожидаемых, отбрасывается.
    	if (pruneList)
    	{
	    	if (!names.remove(query))
	            return;
    	}

        // Нет своего представления результатов - выходим.
        if (hitList == null)
            return;
        
        BaseActivity.runOnUi(activity, new Runnable()
        {
            public void run() 
            {
                int max = items.size();
                if (max > 0)
                {
                	// Последняя строка-заглушка заменяется новыми записями.
                	CatalogRow last = items.get(max - 1);
                	if (last != null && last.placeholder)
                		items.remove(max - 1);
                }
                if (newItems != null)
                	items.addAll(newItems);
                
                if (baseAdapter != null)
                {
                	baseAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Ищет запрос по указанной строке запроса.
     * 
     * @param searchString строка поискового запроса.
     */
    public void search(String searchString)
    {
    	// Очищается список ожидающих ответов на отправленные запросы.
    	names.clear();
    	
        // Blank or null text yields an empty parameter string, and so does an encoding failure.
        final String solrQuery = getSearchParams(searchString, 0);
        
        // Пустой запрос: сбрасываем выделение и возвращаемся к исходному списку.
        if (solrQuery.length() == 0)
        {
        	// Empty search resets: contacts mode reloads only if the hit list is on screen; the
        	// old mode rebuilds the full local catalog.
        	selectedGroups = null;
        	
        	if (contactsMode)
            {
        		final View view = hitList;
        		if (view != null && view.getVisibility() == View.VISIBLE)
        		{
	                reloadCatalog();
        		}
        		return;
            }

        	showResultsList(false, false, this.items, reloadOwnCatalog(null), true);
        	return;
        }

        // With local nodes, the first 30 local matches go straight to the hit list; otherwise the
        // server search runs.
        if (CatalogNodes.getNodeCount() > 0)
        {
            ArrayList<CatalogRow> newItems = new ArrayList<CatalogRow>();
            ArrayList<CatalogRow> foundItems = CatalogNodes.findUsers(searchString, 0, 30);
            if (foundItems != null)
                newItems.addAll(foundItems);

            showResultsWithGroups(true, true, newItems, null, false, -1);
        }
        else
        {
            // The URL is the filled search template plus the parameters; a server search sets
            // filterActive until a catalog result clears it.
            final String url = SessionManager.fillTemplate(AppConfig.getSearchUrl()) + solrQuery;
            AppLog.debug("UCRC", "solr=" + url);
            filterActive = true;

	        // Запуск поиска на сервере.
	        BaseTask task = new UserListLoadTask(url,
	                                             "Поиск",
	                                             "search params=" + solrQuery,
	                                             activity,
	                                             searchString, this);
	        task.execute();
        }
    }

    /**
     * Shows the title message when enable is true and hides all three lists; when false it hides
     * only the message and leaves the lists as they are. Missing title or content views make it a
     * no-op.
     */
    public void showMessage(boolean enable, String message)
    {
        if (contentLayout == null)
            return;

        if (titleView == null)
            return;

        // Изменение заголовка.
        titleView.setText(message);

        // Переключение между представлениями.
        contentLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable)
            return;

        if (groupList != null)
            groupList.setVisibility(View.GONE);

        if (childList != null)
            childList.setVisibility(View.GONE);

        if (hitList != null)
            hitList.setVisibility(View.GONE);
    }

    /**
     * Задает список пришедших записей соответствующих поисковому запросу
     * и отображает его в списке или дереве в зависимости от текущего режима.
     *
     * @param searchMode показывать ли результаты поиска.
     * @param postpone обновлять ли списки через основной поток.
     * @param items список записей соответствующих поисковому запросу.
     * @param groups список групп для дерева.
     * @param collapseNodes сбросить ли свернутые группы вместо их сохранения.
     */
    public void showResultsList(boolean searchMode,
                                boolean postpone,
                                final ArrayList<CatalogRow> items,
                                final ArrayList<CatalogItem> groups,
                                boolean collapseNodes)
    {
        // Представление не создано.
        if (groupList == null || this.childList == null || this.hitList == null)
        {
            return;
        }

        // Either clears all stored collapse state or saves the current state before the lists
        // change.
        if (collapseNodes)
        {
            clearCollapsedGroups();
        }
        else
        {
            saveCollapsedGroups();
        }

        boolean contentAvailable = false;

        String text = "Не найдено ни одного пользователя";
        if (searchMode)
        {
        	if (items != null && items.size() > 0)
        		contentAvailable = true;

            // With rights the hits are ignored: the tree shows only when selectedGroups is
            // non-null and empty. Example: selectedGroups {g} hides groupList and shows "not
            // found".
            if (hasAnyPermission())
            {
                // Дерево групп показывается только при пустом выделении.
                if (selectedGroups != null && selectedGroups.size() == 0)
                	contentAvailable = true;
                else
                	contentAvailable = false;

                hitList.setVisibility(View.GONE);
		        groupList.setVisibility(contentAvailable ? View.VISIBLE : View.GONE);

		        if (postpone)
		        {
	                BaseActivity.runOnUi(activity, new Runnable()
                    {
                        public void run() 
                        {
                            // Обновление списка групп дерева.
                            groupItems.clear();
                            groupItems.addAll(groups);
                            if (groupAdapter != null)
                            {
                            	groupAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }
                        }
                    });
                }
            }
            else
            {
                groupList.setVisibility(View.GONE);
                childList.setVisibility(View.GONE);
                hitList.setVisibility(View.VISIBLE);

                if (postpone)
                {
                    BaseActivity.runOnUi(activity, new Runnable()
                    {
                        public void run() 
                        {
                            // Обновление списка пользователей.
                            CatalogBrowser.this.items.clear();
                            if (items != null)
                            	CatalogBrowser.this.items.addAll(items);
                            if (baseAdapter != null)
                            {
                            	baseAdapter.notifyDataSetChanged();
                            }
                            CatalogBrowser.this.hitList.setSelection(0);
                        }
                    });
                }
                else
                {
                	this.items.clear();
                    if (items != null)
                    	this.items.addAll(items);
                }
            }
        }
        else
        {
        	// Browse mode counts the node tree as content even when groups is empty.
        	boolean treeMode = expandableItems != null && expandableItems.size() > 0;
            if (groups != null && groups.size() > 0 || treeMode)
            {
                contentAvailable = true;
            }

            hitList.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);

            if (postpone)
            {
                BaseActivity.runOnUi(activity, new Runnable()
                {
                    public void run()
                    {
                        // Обновление списка групп дерева.
                        groupItems.clear();
                        groupItems.addAll(groups);
                        if (groupAdapter != null)
                        {
                            groupAdapter.notifyDataSetChanged();
                            restoreCollapsedGroups();
                        }
                    }
                });
            }
            text = "Нет пользователей";
        }
        
        showMessage(!contentAvailable, text);
    }

    /**
     * Задает список пришедших записей соответствующих поисковому запросу
     * и отображает его в списке или дереве в зависимости от текущего режима.
     * 
     * @param search показывать ли результаты поиска.
     * @param update обновлять ли списки через основной поток.
     * @param items список записей соответствующих поисковому запросу.
     * @param groups список групп отображаемых в дереве (или {@code null}).
     * @param collapse сбросить ли свернутые группы вместо их сохранения.
     * @param expandNodePosition позиция, к которой прокручивается дерево (отрицательная - без прокрутки).
     */
    public void showResultsWithGroups(boolean search,
                                      boolean update,
                                      final ArrayList<CatalogRow> items,
                                      final ArrayList<CatalogEntry> groups,
                                      boolean collapse,
                                      final int expandNodePosition)
    {
        // Представление не создано.
        if (this.groupList == null || this.childList == null || this.hitList == null)
        {
            return;
        }

        if (collapse)
        {
            clearCollapsedGroups();
        }
        else
        {
            saveCollapsedGroups();
        }

        boolean contentVisible = false;
        String contentText = "Не найдено ни одного пользователя";

        if (search)
        {
            // Showing hits marks a filter as active, which blocks checkbox reloads until a catalog
            // result clears it.
            this.filterActive = true;
            contentVisible = (items != null && items.size() > 0);

            this.groupList.setVisibility(View.GONE);
            this.childList.setVisibility(View.GONE);
            this.hitList.setVisibility(View.VISIBLE);
                
            if (update)
            {
                BaseActivity.runOnUi(activity, new Runnable()
                {
                    public void run() 
                    {
                        // Обновление списка пользователей.
                        CatalogBrowser.this.items.clear();
                        if (items != null)
                        	CatalogBrowser.this.items.addAll(items);
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                        CatalogBrowser.this.hitList.setSelection(0);
                    }
                });
            }
            else
            {
                this.items.clear();
                if (items != null)
                	this.items.addAll(items);
            }
        }
        else
        {
            // A non-empty node tree takes priority over server groups.
            boolean treeMode = (expandableItems != null && expandableItems.size() > 0);
            contentVisible = treeMode || (groups != null && groups.size() > 0);

            this.hitList.setVisibility(View.GONE);
            this.groupList.setVisibility(treeMode ? View.GONE : View.VISIBLE);
            this.childList.setVisibility(treeMode ? View.VISIBLE : View.GONE);
		        
            if (update)
            {
            	final boolean treeItems = treeMode;
                BaseActivity.runOnUi(activity, new Runnable()
                {
                    public void run()
                    {
                        final AbsListView list;
                        if (treeItems)
                        {
                            // Обновление дерева.
                            if (contactAdapter != null)
                            {
                                contactAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }

                            // A negative position means no scroll.
                            if (expandNodePosition < 0)
                                return;

                            list = childList;
                        }
                        else
                        {
                            // Обновление списка групп.
                            if (contactItems != null)
                            {
                                synchronized (contactItems)
                                {
                                    contactItems.clear();

                                    if (groups != null)
                                        contactItems.addAll(groups);
                                }
                            }

                            if (contactListAdapter != null)
                            {
                                contactListAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }

                            if (expandNodePosition < 0)
                                return;

                            list = groupList;
                        }

                        // Прокрутка к заданной позиции.
                        list.smoothScrollToPositionFromTop(expandNodePosition, 0);
                    }
                });
            }
            else
            {
                contactItems.clear();
                if (groups != null)
            	    contactItems.addAll(groups);
            }
            contentText = "Нет пользователей";
        }
        
        showMessage(!contentVisible, contentText);
    }

    /**
     * Shows a server search result: contacts mode lists the rows as hits; with rights the old mode
     * rebuilds the local catalog from the found groups; otherwise it shows the rows with the
     * current groupItems.
     */
    public void showSelectedContacts(List<CatalogRow> items, HashSet<Element> groups)
    {
        ArrayList<CatalogRow> newItems = new ArrayList<CatalogRow>(); 
        if (items != null)
        	newItems.addAll(items);
        selectedGroups = groups;

        if (contactsMode)
        {
            showResultsWithGroups(true, true, newItems, null, false, -1);
        }
        else
        if (hasAnyPermission())
        {
            ArrayList<CatalogItem> catalogItems = reloadOwnCatalog(groups);
            showResultsList(true, true, null, catalogItems, false);
        }
        else
        {
		    showResultsList(true, true, newItems, this.groupItems, false);
        }
    }

    private static final String LOG_TAG = "UCRC";

    private static SoftReference<ContactInfo> cacheA;

    private static SoftReference<ContactInfo> cacheB;

    private static SoftReference<ContactInfo> cacheZ = null;

    private static SoftReference<ContactInfo> cacheY = null;

    /**
     * Payload of event 180 posted by the catalog tasks. A null groupId marks a root result;
     * members marks a member page of groupId; groupList otherwise holds a subgroup page. position
     * is a scroll target, and hasMore is used as the collapse-reset flag.
     */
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

    /**
     * Returns true when the message was consumed here, false otherwise.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            // Only Job objects of the current user that equal one of the cached results are
            // handled; status 0 reads as success. Removals are toasted only when they failed.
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

            // The loading indicator follows arg2 (0 shows it) only for tags this instance still
            // awaits.
            case 21:
                /* catalog loading indicator */
                if (msg.obj != null && (msg.obj instanceof String) && this.visibleKeys.contains(msg.obj)) {
                    this.setLoading(msg.arg2 == 0);
                    return true;
                }
                break;

            // When the list is visible, codes 56 and 3 save the collapse state and rebuild the
            // local catalog with the current selection.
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
                    // Removing the tag accepts each result at most once; results after reset or
                    // from other instances are ignored.
                    if (this.visibleKeys.remove(result.progressTag)) {
                        boolean needsRefresh = false;
                        this.filterActive = false;

                        try {
                            if (result.error != null) {
                                Toast.makeText(this.activity, result.error, Toast.LENGTH_SHORT).show();
                                return true;
                            }

                            // A root result replaces the whole tree; its hasMore carries the
                            // task's showAll, so a refresh clears the collapse state.
                            if (result.groupId == null) {
                                /* top-level group list */
                                this.showResultsWithGroups(false, true, null, result.groupList, result.hasMore, result.position);
                                return true;
                            }

                            // A member page is merged into the entry whose minitel matches
                            // groupId; an offset of 0 or more means further pages exist, since the
                            // member task sets -1 on the last page.
                            if (result.members != null && result.members.size() > 0) {
                                /* subgroup user list */
                                ArrayList<CatalogEntry> snapshot = new ArrayList<CatalogEntry>();
                                snapshot.addAll(contactItems);

                                CatalogEntry target = null;
                                for (int i = 0; i < snapshot.size(); i++) {
                                    CatalogEntry group = snapshot.get(i);
                                    if (group != null && result.groupId.equals(group.getMinitel())) {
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
                                ArrayList<CatalogEntry> merged = new ArrayList<CatalogEntry>();
                                if (contactItems != null) {
                                    merged.addAll(contactItems);
                                }

                                if (merged.size() > 0) {
                                    CatalogEntry trailing = merged.get(merged.size() - 1);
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

            // Code 188 only redraws the node tree adapter.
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
                this.switchCatalogView();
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
                // Only a positive pending page is forwarded; otherwise -1 is sent, which
                // RootInfoTask turns into its default page size.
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
                AnimationHelper.updateTarget(444, this.filterIcon, true, "ucrc.load->show", this.activity);
            } else {
                AnimationHelper.updateTarget(444, this.filterIcon, false, "ucrc.load->hide", this.activity);
            }
            this.emptyStateLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void onPause() {
    }

    /**
     * Saving on stop keeps the collapse state for the next session.
     */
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
                        // In contacts mode a checkbox change reloads from the server unless search
                        // results are showing; the old mode rebuilds the local catalog when no
                        // request is active.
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

            this.checkBoxContainer.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        }

        if (this.breadcrumbScroll != null) {
            this.breadcrumbScroll.setScrollbarFadingEnabled(false);
            this.breadcrumbScroll.setHorizontalScrollBarEnabled(true);
            this.breadcrumbScroll.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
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
                // A failure reading the text leaves the query null, which search treats as empty.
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
                    // Admins pass a different checkbox string to the global search screen.
                    BundleUtils.putString(intent, "global_checkbox_string", isAdminMode() ? "1;0;1;" : "1;0;0;");
                    BaseActivity.startActivityWithTag(this.activity, intent, "ucrc:totalSearchBtn");
                }
                break;
        }
    }

    /**
     * Subgroups per page in SubgroupUsersTask requests.
     */
    private static final int GROUPS_PER_PAGE = 15;
    /**
     * Members listed per subgroup in those requests.
     */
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

        private ArrayList<CatalogEntry> entries = null;

        public SubgroupUsersTask(String groupId, boolean includeFired, boolean includePrivate, int offset, String searchKey, String progressTag) {
            this.groupId = groupId;
            this.includeFired = includeFired;
            this.includePrivate = includePrivate;
            this.offset = offset;
            this.searchKey = searchKey;
            this.progressTag = progressTag;
        }

        /**
         * Fills the base URL, substitutes the group id and sets the paging parameters; the fired
         * and private flags are added only when true.
         */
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

        private void parseResponse(String body) {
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

                ArrayList<CatalogEntry> page = new ArrayList<CatalogEntry>();
                JSONArray departments = JsonUtils.getJsonArray(subgroups, "departments", null);
                if (departments != null) {
                    for (int i = 0; i < departments.length(); ++i) {
                        JSONObject node = departments.getJSONObject(i);
                        if (node != null) {
                            CatalogEntry entry = CatalogBrowser.parseGroup(node, this.includeFired, "отдел", this.groupId, this.searchKey, this.requestUrl);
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
                            CatalogEntry entry = CatalogBrowser.parseGroup(node, this.includeFired, "филиал", this.groupId, this.searchKey, this.requestUrl);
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
                            CatalogEntry entry = CatalogBrowser.parseGroup(node, this.includeFired, "группа", this.groupId, this.searchKey, this.requestUrl);
                            if (entry != null) {
                                page.add(entry);
                            }
                        }
                    }
                }

                this.entries = new ArrayList<CatalogEntry>();
                this.entries.addAll(page);
                lastPage = JsonUtils.getBoolean(root, "subgroups_last_page", false);

                // The "more" entry's position is the offset of the next page. Example: offset 15
                // with 15 entries gives position 30.
                if (!lastPage) {
                    CatalogEntry loadMore = new CatalogEntry(this.includeFired, "", "", this.groupId, "еще", this.searchKey);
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

                // Non-200 replies and empty bodies set an error message and log the response
                // headers.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    String body = TextUtils2.readStreamAsString(connection.getInputStream());
                    if (body != null && body.length() != 0) {
                        this.parseResponse(body);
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
            // The request URL travels as the result's pageToken.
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


    /**
     * Splits a group's members into ones to add (missing from the same-title contact group) and
     * ones to remove (already in it), either as CatalogUser objects or as string ids. pending
     * holds every candidate, and inContacts is set once a matching contact group exists.
     */
    public static class MemberSelection {
        public HashSet<CatalogUser> addedMembers = null;
        public HashSet<CatalogUser> removedMembers = null;
        public HashSet<CatalogUser> pendingMembers = null;
        public HashSet<String> addedIds = null;
        public HashSet<String> removedIds = null;
        public HashSet<String> pendingIds = null;
        public boolean changed = false;
        // true when the contacts already hold a group of the same title
        public boolean inContacts = false;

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

        /**
         * True when changed is set and removedMembers is non-empty.
         */
        public boolean isDirtyAdded() {
            return this.changed && hasMembers();
        }

        public boolean isDirtyAddedOfMode(boolean fIds) {
            return this.changed && hasMembersOfMode(true);
        }

        public boolean hasMembers() {
            return hasMembersOfMode(false);
        }

        /**
         * The "members" checks read the removed sets: removedIds when fIds is true, removedMembers
         * otherwise.
         */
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

        // Members (or ids) that already stand in the contact group and can be taken out of it.
        public boolean hasUsersToRemove() {
            // Either mode counts.
            return hasMembersOfMode(false) || hasMembersOfMode(true);
        }

        public boolean canAdd() {
            // Needs candidates and at least one member to add, each checked across both modes.
            return (hasPendingMembers() || hasPendingOfMode(true)) && (hasAddedMembers() || hasAddedOf(true));
        }

        public boolean canRemove() {
            return inContacts && hasUsersToRemove();
        }

        public boolean isInContacts() {
            return inContacts;
        }

        // Some members of the group are not in the contact group yet (they would be added).
        public boolean hasNotInContacts() {
            return hasAddedMembers() || hasAddedOf(true);
        }
    }

    /**
     * Element-based counterpart of MemberSelection for local catalog items: pending is every
     * member, added are missing from the same-title contact group, and removed are already in it.
     */
    public static class SelectedGroups {
        public HashSet<Element> addedGroups = null;
        public HashSet<Element> removedGroups = null;
        public HashSet<Element> pendingGroups = null;
        public boolean dirty = false;
        // true when the contacts already hold a group of the same title
        public boolean inContacts = false;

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

        public boolean hasUsers() {
            return hasPendingGroups();
        }

        public boolean hasUsersToAdd() {
            return hasAddedGroups();
        }

        public boolean hasUsersToRemove() {
            return hasRemovedGroups();
        }

        public boolean canAdd() {
            return hasUsers() && hasUsersToAdd();
        }

        public boolean canRemove() {
            return inContacts && hasUsersToRemove();
        }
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

        /**
         * Matches an entry's minitel against the group requested for selection; a null on either
         * side never matches.
         */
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
                // The root entry always comes first, followed by the subgroups in department,
                // branch and group order.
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
                // A missing members_last_page flag counts as "more members exist".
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
                                    // Each subgroup header adds one row before its members.
                                    // Example: root total 3 gives 3, then a department header
                                    // makes 4 (the selectedIndex if it matches) and its 2 members
                                    // make 6.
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
                                    // Entries from the "groups" array add only their header row,
                                    // not their member count.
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
                // When subgroups_last_page is false or absent, a "еще" entry is added; its
                // description holds this URL and the URL for the next subgroup page at offset
                // filledCount.
                if (!potentialMore) {
                    // Trailing entry that lets the user load further subgroups
                    CatalogEntry moreGroup = new CatalogEntry(this.firedMembers, "", "", minitel, "еще", this.subgroupType);
                    moreGroup.setItemCount(filledCount);
                    moreGroup.setShowMore(true);
                    moreGroup.setDescription(String.format("%s\r\n%s", this.requestUrl, SubgroupUsersTask.buildUrl(minitel, filledCount, this.firedMembers, false)));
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
            // A page size of zero or less falls back to 15; members per group are fixed at 8.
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
                if (responseCode != HttpURLConnection.HTTP_OK) {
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
            // showAll becomes hasMore, which showResultsWithGroups takes as the collapse-reset
            // flag.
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
    public static class SubgroupUsersTask2 extends BaseTask {
        private boolean privateSubgroups;
        private boolean firedMembers;
        private int offset;
        private String minitel;
        private String progressTag;
        private String requestUrl;
        private String errorMessage;
        private ArrayList<CatalogUser> members = null;

        public SubgroupUsersTask2(String downMinitel, boolean firedMembers, boolean includePrivate, int offset, final String progressTag) {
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
                // On the last page offset becomes -1; otherwise it moves past this page. Example:
                // offset 0 with 50 members gives 50.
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
                if (responseCode != HttpURLConnection.HTTP_OK) {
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
                // A network failure leaves members null, and handleMessage shows the error
                // message.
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
    private static SoftReference<ContactInfo> addContactToGroupRef = null;
    private static SoftReference<ContactInfo> putContactToGroupRef = null;
    private static SoftReference<ContactInfo> userContactActionRef = null;
    private static SoftReference<ContactInfo> friendContactActionRef = null;

    private static final String KEY_PREFIX = "UCRC";
    /**
     * Result limit put into every search query.
     */
    private static final int defaultMaxResults = 30;
    private ImageView clearButton = null;

    /**
     * Opens the add-to-group dialog preset with the contact's main section; only result 0
     * continues, and the network is checked at that point. An existing group element wins over a
     * typed name, and an empty name does nothing. Returns true even for a null contact.
     */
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
        // Candidates are the UserContact children, without the current user; when none remain the
        // selection is empty and offers neither add nor remove.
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
            // The target is the first non-default, non-state-eleven BindingElement whose title
            // equals the item's title; titles must match exactly.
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
        // With no such contact group, every member is to be added.
        if (targetGroup == null) {
            result.addAllAdded(members);
            return result;
        }
        result.dirty = true;
        result.inContacts = true;
        HashSet<Element> groupSet= targetGroup.getParentLinks().getAll();
        if (groupSet.size() == 0) {
            result.addAllAdded(members);
            return result;
        }
        // Example: members {A, B} and contact group links {B, C} give removed {B} and added {A},
        // so click handlers choose remove.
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
    /**
     * Id-based split for tree nodes. It returns null for a non-positive section or id, an offline
     * flag or incomplete children. The current user's id is dropped only from the local copy;
     * pending and added ids come from the original list.
     */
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
        result.inContacts = true;
        HashSet<Element> groupSet= targetGroup.getParentLinks().getAll();
        if (groupSet.size() == 0) {
            result.addIds(selectedMembers);
            return result;
        }
        HashSet<String> groupIds = new HashSet<String>();
        Iterator<Element> memberIt = groupSet.iterator();
        while (memberIt.hasNext()) {
            Element e = memberIt.next();
            if (e != null) {
                String studentId = e.getTalvovanId();
                if (studentId == null) {
                    continue;
                }
                groupIds.add(studentId);
            }
        }
        // Members already linked to the contact group are marked for removal, the rest for adding.
        for (String studentId : members) {
            if (groupIds.contains(studentId)) {
                result.removeId(studentId);
            } else {
                result.addId(studentId);
            }
        }
        return result;
    }
    /**
     * Member-based split for server entries. It returns null while the entry is loading, hidden,
     * without data, or with a non-positive count or limit. Names from collectNames are compared
     * with the string ids of the contact group's links.
     */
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
        result.inContacts = true;
        HashSet<Element> groupSet= targetGroup.getParentLinks().getAll();
        if (groupSet.size() == 0) {
            result.addMembers(group.getMembers());
            return result;
        }
        HashSet<String> groupIds = new HashSet<String>();
        Iterator<Element> memberIt = groupSet.iterator();
        while (memberIt.hasNext()) {
            Element e = memberIt.next();
            if (e != null && e.getTalvovanId() != null) {
                groupIds.add(e.getTalvovanId());
            }
        }
        for (String studentId : studentIds) {
            // Split entries are fresh CatalogUser objects carrying only the name-derived id and
            // the group key.
            CatalogUser user = new CatalogUser(false, studentId, null, null, null, null, false, group.getKey(), -1);
            if (groupIds.contains(studentId)) {
                result.removeMember(user);
            } else {
                result.addMember(user);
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
        String ini = PrefsCache.getString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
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
    /**
     * Forgets every saved collapse token, so all groups open expanded on the next restore.
     */
    private void clearCollapsedGroups() {
        PrefsCache.putString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
    }
    /**
     * Reads the element's stored content as URL parameters. A missing feed_enabled defaults to off
     * for section 2 and on otherwise; only "1" enables.
     */
    private boolean isFeedEnabled(int section, int elementId) {
        String el_content = DatabaseHelper.getOneString(DbQueries.RequestBuilder.forElement(elementId, section).getColumn("EL_CONTENT"), "null");
        HashMap<String, String> map = UrlParams.parseParams(el_content);
        boolean defValueIsZero = (section == 2);
        String defValue = defValueIsZero ? "0" : "1";
        String s = TextUtils2.defaultIfNull(map.get("feed_enabled"), defValue);
        return s.equals("1");
    }
    /**
     * Adds users listed in the group's fired_members JSON property; entries without a positive
     * user_guid are skipped. A parse error is logged, and users added before it stay.
     */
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
    /**
     * For the outer org and outer company section types, it adds non-default type-10 groups that
     * have the root as a descendant. Then it parses the root's all_sections property into the set.
     */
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
    /**
     * Does nothing when all three flags or none are set. Type-10 elements follow depFlag; others
     * follow their organisation type, with unknown types following groupFlag.
     */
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
    /**
     * Works only in contacts mode, and skips the server when the local node tree is shown. The
     * fired flag comes from checkbox 3, private subgroups are requested for branch or admin
     * section types, and the type list comes from checkboxes 0 to 2.
     */
    private void requestCatalog(Element parentGroupParam, int pageNumber, boolean refresh) {
        if (contactsMode) {
            if (switchCatalogView()) {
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
    /**
     * Lower-cased so comparisons with the Russian type names ignore case.
     */
    private String getGroupOrgType(Element g) {
        if (null == g) {
            return "";
        }
        String str = g.getProperty("group_in_org_type", "");
        return str.toLowerCase();
    }

    /**
     * Returns null unless the object carries a minitel; the other fields may be null.
     */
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
    /**
     * Returns null without an "info" object. Members are attached only when the array is
     * non-empty, with the more flag set unless members_last_page is true.
     */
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
    /**
     * Extends the key until it is unique within names and registers it there. Example: with
     * "X_100" taken, the key becomes "X_100X_100".
     */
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
    /**
     * Falls back to the section's root group when no current account element exists.
     */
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
    /**
     * Example: "ivan" at offset 30 gives "&word=ivan&limit=30&offset=30&mode=subjects&types=user",
     * with the encoded word. Admins with a positive company id also get company_id and the
     * wildcard flag. withRoot appends the active group's id when one exists.
     */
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

    /**
     * Example: only checkboxes 0 and 2 checked gives "department,group"; all three or none gives
     * an empty string, meaning no type filter.
     */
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
    /**
     * Returns only the UserContact children of the item; others and null elements are skipped.
     */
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

    /**
     * False when there are no checkboxes, as for non-admins, so their requests use the defaults.
     */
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
        // The title's parent must be a LinearLayout or the cast throws.
        this.headerLayout = (LinearLayout) titleTV.getParent(); // the title's row
        this.groupList = groupList;
        this.childList = childList;
        this.hitList = hits;
        this.arrowView = arrow;
        this.searchField = searchField;
        this.clearButton = clearButton;
        this.clearSearchButton = clearButton;
        this.bottomBar = footerContainer;
        this.backButton = backButton;
        this.rootLayout = rootLayout;
        this.breadcrumbScroll  = breadcrumbsScroll;
        this.checkBoxContainer = checkBoxContainer;
        this.emptyStateLayout = emptyStateLayout;
        this.filterIcon = filterIcon;
        // All view fields are set before the private bindViews dereferences them.
        bindViews();
    }


    /**
     * Orders catalog items: null items and elements last, the preferred element first, contacts
     * before other types, then (with sortByOrgType) type 10, "отдел" and "филиал" ahead of other
     * groups, and finally by title.
     */
    public static final class ItemComparator implements Comparator<CatalogItem> {
        public Element preferredItem = null;
        public boolean sortByOrgType = false;

        @Override
        public int compare(CatalogItem item1, CatalogItem item2) {
            if (item1 == null && item2 == null) {
                return 0;
            }
            Element e1 = item1 != null ? item1.getElement() : null;
            Element e2 = item2 != null ? item2.getElement() : null;
            if (item2 == null && e1 != null) {
                return -1;
            }
            if (item1 == null && e2 != null) {
                return 1;
            }
            if (e1 == null && e2 == null) {
                return 0;
            }
            if (e1 != null && e2 == null) {
                return -1;
            }
            if (e1 == null && e2 != null) {
                return 1;
            }

            if (preferredItem != null) {
                if (preferredItem.equals(e1)) {
                    return -1;
                }
                if (preferredItem.equals(e2)) {
                    return 1;
                }
            }

            // When the types differ, a UserContact sorts before the other element.
            if (e1.getType() != e2.getType()) {
                // contact before other types
                if (e1 instanceof UserContact) {
                    return -1;
                }
                if (e2 instanceof UserContact) {
                    return 1;
                }
            }

            if (sortByOrgType && !(e1 instanceof UserContact)) {
                // group is companies, filial, department ?
                int t1 = e1.getType();
                int t2 = e2.getType();
                if (t1 != t2) {
                    if (t1 == 10) {
                        return -1;
                    }
                    if (t2 == 10) {
                        return 1;
                    }
                }

                String t1t = e1.getProperty("group_in_org_type", "").toLowerCase();
                String t2t = e2.getProperty("group_in_org_type", "").toLowerCase();
                if (!t1t.equals(t2t)) {
                    if (t1t.equals("отдел")) {
                        return -1;
                    }
                    if (t2t.equals("отдел")) {
                        return 1;
                    }
                    if (t1t.equals("филиал")) {
                        return -1;
                    }
                    if (t2t.equals("филиал")) {
                        return 1;
                    }
                }
            }
            return Element.getTitleOrEmpty(e1).compareTo(Element.getTitleOrEmpty(e2));
        }
    }

    /**
     * Fetches one further page of server search hits and hands them to owner.updateResults with
     * its callback key, which decides whether the page is still wanted. The request runs between
     * ListenerRegistry.begin and end, keyed by the activity's request tag.
     */
    public static class SearchUsersTask extends BaseTask {
        private String errorMessage = "";
        private String servletUrl = "";
        private String requestName = "";
        private String searchText = "";
        private ArrayList<CatalogRow> users = new ArrayList<CatalogRow>();
        private String cacheKey = null;
        private String callbackKey = null;
        private BaseActivity activity = null;
        private int pageOffset;
        private CatalogBrowser owner = null;

        public SearchUsersTask (String servletUrl, String requestName, BaseActivity activity,
                                String searchText, int pageOffset, CatalogBrowser owner, String callbackKey)
        {
            this.servletUrl = servletUrl;
            this.requestName = requestName;
            this.activity = activity;
            this.searchText = searchText;
            this.pageOffset = pageOffset;
            this.owner = owner;
            if (owner != null && owner.activity != null) {
                cacheKey = owner.activity.getRequestTag();
            }
            this.callbackKey = callbackKey;
        }

        @Override
        public boolean isAttached() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Skips the request entirely when the activity is no longer alive.
            if (!isAttached())

                return null;

            String urlString = "";
            URL url = null;
            HttpURLConnection urlConnection = null;
            int responseCode = -1;

            ListenerRegistry.begin(cacheKey);
            try {
                urlString = AppConfig.getSearchUrl();
                urlString = SessionManager.addSessionParams(urlString);
                urlString += getSearchParams(searchText, pageOffset);
                url = new URL(urlString);
                urlConnection = (HttpURLConnection)url.openConnection();
                UserAgentHelper.applyUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                responseCode = urlConnection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный код ответа = " + responseCode;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = TextUtils2.readStreamAsString(urlConnection.getInputStream());
                    errorMessage = parseResponse(response);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppLog.warn("UCRC", String.format("search users url=%s, error=%s, response=%s", urlString, errorMessage, response));
                    }
                } else {
                    AppLog.warn("UCRC", String.format("responseCode error=%s, url=%s, info=%s", errorMessage, urlString, requestName));
                    AppLog.logResponseHeaders(urlConnection);
                }
            }
            catch (IOException e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", String.format("exception sending %s, url=%s", requestName, urlString), e);
                errorMessage = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
            }
            finally {
                ListenerRegistry.end(cacheKey);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (!isAttached())
                return;
            // An empty error string means success; any other text is shown as a toast.
            if (errorMessage.length() == 0) {
                if (owner != null) {
                    owner.updateResults(users, callbackKey);
                }
            }
            else {
                Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        public String parseResponse(String response) {
            try {
                users.clear();
                JSONObject jsonObject = new JSONObject(response);
                String error = JsonUtils.getString(jsonObject, "error", "");
                if (error.length() > 0) {
                    return error;
                }
                int numFound = JsonUtils.getInt(jsonObject, "numfound", 0);
                JSONArray jsonData = JsonUtils.getArray(jsonObject, "data", null);
                if (jsonData != null && numFound > 0) {
                    for (int i = 0; i < jsonData.length(); ++i) {
                        Object obj = jsonData.get(i);
                        if (obj instanceof JSONObject) {
                            JSONObject item = (JSONObject)obj;
                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");
                            String id = JsonUtils.getString(item, "id", "");
                            int number = JsonUtils.getInt(item, "numFound", 0);
                            String forum = JsonUtils.getString(item, "forum", "");
                            int forumNumber;
                            int type;

                            // A forum field makes the row type 9 with the forum number; otherwise
                            // id and type come from the parsed id pair, and rows with a negative
                            // part are dropped.
                            if (forum.length() > 0) {
                                forumNumber = TextUtils2.parseIntOrDefault(forum, -1);
                                type = 9;
                            }
                            else {
                                SessionManager.IntPair typeId = Element.parseTalvovanId(id);
                                forumNumber = typeId.minor;
                                type = typeId.major;
                            }
                            if (forumNumber >= 0 && type >= 0) {
                                CatalogRow userRow = new CatalogRow(false, false, name, subname, avatar, forumNumber, type, -100, number, searchText);
                                users.add(userRow);
                            }
                        }
                    }

                    // add a row that loads the next page
                    int nextOffset = users.size() + pageOffset;
                    if (nextOffset < numFound) {
                        CatalogRow more = new CatalogRow(false, false, "", "", "", -1, -1, -100, -1, searchText);
                        more.isMore = true;
                        more.offset = nextOffset;
                        users.add(more);
                    }
                    return "";
                }
                else {
                    return "Нет данных";
                }
            }
            catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", "error parseResponse()=" + response, e);
                return "Неправильный формат ответа";
            }
        }

        @Override
        protected void onPreExecute () {
            errorMessage = "";
        }
    }

    /**
     * Runs the first server search page from a prepared URL and passes the rows, plus elements for
     * type-2 hits, to owner.showSelectedContacts.
     */
    public static class UserListLoadTask extends BaseTask {
        private String errorMessage = "";
        private String requestName = "";
        private String searchText = "";
        private String pageOffset = "";
        private ArrayList<CatalogRow> users = new ArrayList<CatalogRow>();
        private HashSet<Element> groups = new HashSet<Element>();
        private String cacheKey = null;
        private String servletUrl = "";
        private BaseActivity activity = null;
        private CatalogBrowser owner = null;

        public UserListLoadTask (String servletUrl, String requestName, String searchText, BaseActivity activity, String pageOffset, CatalogBrowser owner)
        {
            this.servletUrl = servletUrl;
            this.requestName = requestName;
            this.searchText = searchText;
            this.activity = activity;
            this.pageOffset = pageOffset;
            this.owner = owner;
            if (owner != null && owner.activity != null) {
                cacheKey = owner.activity.getRequestTag();
            }
        }

        @Override
        public boolean isAttached() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isAttached())

                return null;

            String urlString = "";
            URL url = null;
            HttpURLConnection urlConnection = null;
            int responseCode = -1;

            ListenerRegistry.begin(cacheKey);
            try {
                urlString = servletUrl;
                url = new URL(urlString);
                urlConnection = (HttpURLConnection)url.openConnection();
                UserAgentHelper.applyUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                responseCode = urlConnection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный код ответа = " + responseCode;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = TextUtils2.readStreamAsString(urlConnection.getInputStream());
                    errorMessage = parseResponse(response);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppLog.warn("UCRC", String.format("search users url=%s, error=%s, response=%s", urlString, errorMessage, response));
                    }
                } else {
                    AppLog.warn("UCRC", String.format("responseCode error=%s, url=%s, info=%s", errorMessage, urlString, searchText));
                    AppLog.logResponseHeaders(urlConnection);
                }
            }
            catch (IOException e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", String.format("exception sending %s, url=%s", searchText, servletUrl), e);
                errorMessage = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
            }
            finally {
                ListenerRegistry.end(cacheKey);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (!isAttached())
                return;
            if (errorMessage.length() == 0) {
                if (owner != null) {
                    owner.showSelectedContacts(users, groups);
                }
            }
            else {
                Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        public String parseResponse(String response) {
            try {
                users.clear();
                JSONObject jsonObject = new JSONObject(response);
                String error = JsonUtils.getString(jsonObject, "error", "");
                if (error.length() > 0) {
                    return error;
                }
                int numFound = JsonUtils.getInt(jsonObject, "numfound", 0);
                JSONArray jsonData = JsonUtils.getArray(jsonObject, "data", null);
                if (jsonData != null && numFound > 0) {
                    for (int i = 0; i < jsonData.length(); ++i) {
                        Object obj = jsonData.get(i);
                        if (obj instanceof JSONObject) {
                            JSONObject item = (JSONObject)obj;
                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");
                            String id = JsonUtils.getString(item, "id", "");
                            int number = JsonUtils.getInt(item, "numFound", 0);
                            String forum = JsonUtils.getString(item, "forum", "");
                            int type;
                            int forumNumber;

                            if (forum.length() > 0) {
                                forumNumber = TextUtils2.parseIntOrDefault(forum, -1);
                                type = 9;
                            }
                            else {
                                SessionManager.IntPair typeId = Element.parseTalvovanId(id);
                                forumNumber = typeId.minor;
                                type = typeId.major;
                            }
                            if (forumNumber >= 0 && type >= 0) {
                                CatalogRow userRow = new CatalogRow(false, false, name, subname, avatar, forumNumber, type, -100, number, pageOffset);
                                users.add(userRow);
                                // groups are also collected as elements
                                if (type == 2) {
                                    Element group = ElementFactory.create(forumNumber, type, name);
                                    group.setDefaultAvatar(avatar);
                                    groups.add(group);
                                }
                            }
                        }
                    }

                    // add a row that loads the next page
                    if (numFound > 30) {
                        CatalogRow more = new CatalogRow(false, false, "", "", "", -1, -1, -100, -1, pageOffset);
                        more.isMore = true;
                        more.offset = users.size();
                        users.add(more);
                    }
                    return "";
                }
                else {
                    return "Нет данных";
                }
            }
            catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", "error parseResponse()=" + response, e);
                return "Неправильный формат ответа";
            }
        }

        @Override
        protected void onPreExecute () {
            errorMessage = "";
        }
    }
}
