package app.contacts;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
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
import app.adapter.ContactListAdapter;
import app.adapter.UserCatalogExpandableAdapter;
import app.model.CatalogItem;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.CatalogNodes;
import app.ui.ContextMenuPopup;
import app.ui.DrawableUtils;
import app.ui.FeatureFlags;
import app.ui.ListViewStyler;
import app.ui.TextScaler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/** Catalog browser for users and groups with search, tree and list views. */
public class CatalogBrowser implements View.OnClickListener {
	private static boolean newCatalogMode = true;
	private LinearLayout rootLayout;
	private LinearLayout contentLayout = null;
	private TextView titleView = null;
	private ExpandableListView groupList = null;
	private ExpandableListView childList = null;
	private ListView hitList = null;
	private ImageView filterIcon;
	private ImageView arrowView = null;
	private EditText searchField = null;
	private ImageView clearSearchButton = null;
	private LinearLayout headerLayout;
	private LinearLayout bottomBar = null;
	private ImageView backButton = null;
	private LinearLayout checkBoxContainer;
	private HorizontalScrollView breadcrumbScroll;
	private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	private ArrayList<CatalogRow> items = new ArrayList<CatalogRow>();
	private ContactListAdapter baseAdapter = null;
	private HashSet<Element> foundGroups = null;
	private boolean filterActive = false;
	private boolean dirty;

	private ArrayList<CatalogItem> groupItems = new ArrayList<CatalogItem>();
	private CatalogAdapter2 groupAdapter = null;

	private ArrayList<CatalogNodes.CatalogGroup> expandableItems = new ArrayList<CatalogNodes.CatalogGroup>();
	private CatalogAdapter contactAdapter = null;

	private ArrayList<CatalogEntry> contactItems = newCatalogMode ? new ArrayList<CatalogEntry>() : null;
	private UserCatalogExpandableAdapter contactListAdapter = null;
	private HashMap<String, Drawable> avatarCache = new HashMap<String, Drawable>();
	private HashSet<String> names = new HashSet<String>();

	private GroupLoadTask currentUsersTask = null;
	private ForumLoadTask currentSubgroupTask = null;
	private BaseActivity activity;
	private void bindViews() {
		if(rootLayout != null) {
			rootLayout.setVisibility(View.GONE);
		}
		BaseActivity.applyIconStyle(filterIcon);
		arrowView.setOnClickListener(this);
		bottomBar.setOnClickListener(this);
		backButton.setOnClickListener(this);

		if(clearSearchButton != null) {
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
		CatalogNodes.rootGroupId = getRootGroupId();
		DrawableUtils.applyEditTextStyle(searchField, null);
		String hint = isAdminMode()
			? (isReadOnly() ? "Поиск сотрудника" : "Поиск участника")
			: "Поиск";
		searchField.setHint(hint);
		searchField.setSingleLine(true);
		
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				boolean hasText = !TextUtils2.isBlank(s != null ? s.toString() : null);
				if (!hasText) {
					foundGroups = null;
					filterActive = false;
					if (newCatalogMode) reloadCatalog();
					else showResultsList(false, true, items, reloadOwnCatalog(foundGroups), true);
				}
				if (clearSearchButton != null) clearSearchButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		final View.OnClickListener menuListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(v == null || v.getTag() == null) return;
				Object tag = v.getTag();
				ArrayList<ContextMenuPopup.ContextMenuItem> menu;
				if(tag instanceof UserContact) {
					final UserContact contact = (UserContact)tag;
					final boolean isSelf = contact.getId() == NetClient.getCurrentUserId();
					menu = new ArrayList<ContextMenuPopup.ContextMenuItem>();
					boolean canRemove = !isSelf && contact.isInContacts();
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
					if(contact.hasForum()) {
						menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", TextUtils2.getString(R.string.users_catalog_action_user_forum_caption), new View.OnClickListener() {
							@Override public void onClick(View v) {
								BaseActivity.openForum(activity, contact);
							}
						}));
					}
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
					final GroupContactsState UniPar = splitMembersByContacts(item);
					boolean canRemove = UniPar != null && UniPar.canRemove();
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
					boolean sender = UniPar != null && UniPar.canAdd();
					boolean canAdd = (!SessionManager.isReadOnlySession() && sender);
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
								addCatalogItemToContacts(item, null);
							}
						}));
					}
					final Element groupElement = item.getElement();
					if(groupElement != null && groupElement.hasForum()) {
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

		if(newCatalogMode) {
			contactAdapter = new CatalogAdapter(activity, expandableItems,
				new View.OnClickListener() { // adapterClickListener
					@Override
					public void onClick(View v) {
						if (v == null) return;
						Object tag = v.getTag();
						if (tag == null) return;

						if (tag instanceof CatalogNodes.CatalogGroup) {
							CatalogNodes.CatalogGroup item = (CatalogNodes.CatalogGroup) tag;

							if (item.isUser) {
								boolean isSelf = item.getId() == NetClient.getCurrentUserId();
								ArrayList<ContextMenuPopup.ContextMenuItem> menu =
									new ArrayList<ContextMenuPopup.ContextMenuItem>();

								final CatalogNodes.CatalogGroup finalItem = item;
								final boolean isSelfFinal = isSelf;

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

								SelectedGroups UniPar = splitSelectedMembers(item.getType(), item.getId(),
									item.name, item.isMore, canAdd, members);

								ArrayList<ContextMenuPopup.ContextMenuItem> menu =
									new ArrayList<ContextMenuPopup.ContextMenuItem>();

								boolean canRemove = UniPar != null && UniPar.canRemove();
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
												removeMembersFromGroup(finalItem, null);
											}
										}
									));
								}

								boolean sender = UniPar != null && UniPar.canAdd();
								if (!SessionManager.isReadOnlySession() && sender) {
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
					@Override
					public void onClick(View v) {
						if (v == null || v.getTag() == null) return;
						Object tag = v.getTag();
						if (tag instanceof CatalogNodes.CatalogGroup) {
							CatalogNodes.CatalogGroup item = (CatalogNodes.CatalogGroup) tag;
							if (item.isMore) {
								if(item.isUser) {
									if(item.parent != null) {
										ArrayList<CatalogNodes.CatalogGroup> list1 = new ArrayList<>();
										if (expandableItems != null) {
											synchronized (expandableItems) {
												list1.addAll(expandableItems);
											}
										}
										boolean have_obs = item.parent.key.equals(getRootGroupId());
										ArrayList<CatalogNodes.CatalogGroup> listOld = CatalogNodes.loadChildren(item.offset, 50,-1, have_obs, false, item.parent);
										CatalogNodes.CatalogGroup group = null;
										if(listOld == null || listOld.size() <= 0) return;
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
										group.children.remove(group.children.size() - 1);
										group.children.addAll(listOld);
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
					@Override
					public void onClick(View v) {
						if (v == null || v.getTag() == null) return;
						Object tag = v.getTag();

						if (tag instanceof CatalogNodes.CatalogGroup) {
							CatalogNodes.CatalogGroup item = (CatalogNodes.CatalogGroup) tag;
							if(item.isMore) return;
							if (item.isUser) {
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
								SelectedGroups UniPar = splitSelectedMembers(item.getType(),
									item.getId(), item.name, item.isMore, canAdd, members);
								if (UniPar == null) return;
								boolean sender = UniPar.canAdd();
								boolean canRemove = UniPar.canRemove();
								if (canRemove) {
									removeMembersFromGroup(item, UniPar);
								} else if (sender) {
									addGroupEntryToContacts(item, UniPar);
								}
							}
						}
					}
				},
				new View.OnLongClickListener() { // longClickListener
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				}
			);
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
							CatalogEntry item = (CatalogEntry) tag;
							SelectedGroups UniPar = splitGroupMembers(item);
							menu = new ArrayList<ContextMenuPopup.ContextMenuItem>();

							final CatalogEntry finalGroup = item;

							boolean canRemove = UniPar != null && UniPar.canRemove();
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
							boolean sender = UniPar != null && UniPar.canAdd();
							boolean canAdd = (!SessionManager.isReadOnlySession() && sender);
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
					@Override
					public void onClick(View v) {
						if (v == null || v.getTag() == null) return;
						Object tag = v.getTag();

						if (tag instanceof CatalogEntry) {
							CatalogEntry item = (CatalogEntry) tag;
							if(!item.isLoadMore()) return; // уже все загружено.
							if(currentSubgroupTask != null) return;
							currentSubgroupTask = new ForumLoadTask(item.getParentKey(), item.getKey(),
								getCatalogKey(), item.getDepth(), item.getOffset(), newRequestKey());
							currentSubgroupTask.execute();
						} else if (tag instanceof CatalogUser) {
							CatalogUser item = (CatalogUser) tag;
							if (item.isLoadMore()) {
								if(currentUsersTask != null) return;
								currentUsersTask =
									new GroupLoadTask(item.getKey(),
										newUniqueKey(),
										getCatalogKey(),
										item.getOffset(), newRequestKey());
								currentUsersTask.execute();
							} else {
								BaseActivity.openInfo(activity, item.getId(), item.getType());
							}
						}
					}
				},
				new UserCatalogExpandableAdapter.ItemClickListener() {
					@Override
					public void onGroupClick(int groupPosition) {
						if (groupList != null) {
							if (groupList.isGroupExpanded(groupPosition)) {
								groupList.collapseGroup(groupPosition);
							} else {
								groupList.expandGroup(groupPosition);
							}
						}
					}
				}, new View.OnClickListener() { // btnClickListener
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
							SelectedGroups UniPar = splitGroupMembers(item);
							if(UniPar == null) return;
							boolean sender = UniPar.canAdd();
							boolean canRemove = UniPar.canRemove();
							if (canRemove) {
								removeUsersFromGroup(item, UniPar);
							} else if(sender){
								addGroupToContacts(item, UniPar);
							}
						}
					}
				},
				new View.OnLongClickListener() { // longClickListener of group/user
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
			groupAdapter = new CatalogAdapter2(activity, groupItems,
				groupList, menuListener,
				new View.OnClickListener() { // groupClickListener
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
						if(tag instanceof UserContact) {
							final UserContact item = (UserContact)tag;
							if(item.getId() != NetClient.getCurrentUserId()) {
								if (item.isInContacts()) {
									confirmRemoveUser(item);
								} else {
									loadContactMenu(item);
								}
							}
						}
						else if(tag instanceof CatalogItem) {
							final CatalogItem item = (CatalogItem)tag;
							final GroupContactsState UniPar = splitMembersByContacts(item);
							if(UniPar == null) return;
							boolean sender = UniPar.canAdd();
							boolean canRemove = UniPar.canRemove();
							if(canRemove) {
								removeGroupFromContacts(item, UniPar);
							} else if(sender){
								addCatalogItemToContacts(item, UniPar);
							}
						}
					}
				},
				new View.OnLongClickListener() { // longClickListener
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

		groupList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		groupList.setDivider(null);
		groupList.setScrollbarFadingEnabled(false);
		ListViewStyler.apply(groupList, activity, false);
		groupList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		groupList.setGroupIndicator(null);
		groupList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		groupList.setAdapter(newCatalogMode ? contactListAdapter : groupAdapter);
		groupList.setDividerHeight(0);

		childList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		childList.setDivider(null);
		childList.setScrollbarFadingEnabled(false);
		ListViewStyler.apply(childList, activity, false);
		childList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		childList.setGroupIndicator(null);
		childList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		if(newCatalogMode) childList.setAdapter(contactAdapter);
		childList.setDividerHeight(0);

		hitList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		hitList.setDivider(null);
		hitList.setScrollbarFadingEnabled(false);
		hitList.setBackgroundColor(Color.parseColor("#F3F4F7"));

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
				boolean canRemove = (contact.getId() != NetClient.getCurrentUserId()) ? contact.isInContacts() : false;
				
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
				if(contact.hasForum()) {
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

		 baseAdapter = new ContactListAdapter(activity, items, drawableCache, contactClickListener, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v == null || v.getTag() == null) return;
					Object tag = v.getTag();
					if(!(tag instanceof CatalogRow)) return;
					final CatalogRow item = (CatalogRow)tag;
					if(item.isMore) {
						if(item.isLocal) {
							ArrayList<CatalogRow> list = CatalogNodes.searchLocal(item.word, item.offset,
								30);
							if(list != null && list.size() > 0) {
								updateResultsForQuery(list, null, false);
							}
						} else {
							if(names.size() > 0) return;
							SearchUsersTask task = new SearchUsersTask("Поиск",
								String.format("word=%s,offset=%d", item.word, item.offset),
								activity, item.word, item.offset, CatalogBrowser.this,
								getSearchKey());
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

		float d = DisplayUtils.getScale();
		TextScaler.applyTypeface(titleView, activity);
		TextScaler.applyScale(titleView, d);
		int titlePadding = (int) titleView.getTextSize();
		headerLayout.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
		
		contentLayout.setVisibility(View.GONE);

		updateTabs();
		dirty = true;
	}

}
