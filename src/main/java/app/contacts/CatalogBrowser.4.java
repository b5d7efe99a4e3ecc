package app.contacts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.adapter.CatalogAdapter;
import app.adapter.CatalogAdapter2;
import app.adapter.CatalogEntry;
import app.adapter.CatalogRow;
import app.adapter.ContactListAdapter;
import app.adapter.Member;
import app.adapter.UserCatalogExpandableAdapter;
import app.model.CatalogItem;
import app.model.ContactActions;
import app.model.Element;
import app.session.ContactInfo;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.CatalogNodes;
import app.ui.TextScaler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class CatalogBrowser implements View.OnClickListener {

	// Most recent add / remove requests, kept only while memory allows
	private static SoftReference<ContactInfo> lastAddResult;
	private static SoftReference<ContactInfo> lastRemoveResult;

	private static boolean contactsMode = true;

	private ExpandableListView groupList = null;
	private ImageView arrowView = null;
	private EditText searchField = null;
	private ImageView clearIcon = null;
	private ImageView filterIcon;
	private LinearLayout checkBoxContainer;

	private HashMap<String, Drawable> drawableCache = new HashMap<>();

	private ArrayList<CatalogRow> items = new ArrayList<>();
	private HashMap<Integer, CheckBox> checkBoxes;

	private ContactListAdapter baseAdapter = null;
	private CatalogAdapter2 groupAdapter = null;
	private CatalogAdapter contactAdapter = null;
	private UserCatalogExpandableAdapter contactListAdapter = null;

	int counter = 0;

	private BaseActivity activity;

	public boolean isReadOnly() {
		return false;
	}

	public boolean isListVisible() {
		return groupList != null && groupList.getVisibility() != View.GONE;
	}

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
					HashSet<Member> pending = selected2.pendingMembers;
					if (pending != null) {
						for (Member member : pending) {
							if (member != null) {
								userIds.add(member.getMemberId());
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
			selection = splitSelectedMembers(group.getGroupId(), group.getParentId(), group.name,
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
				if (result == 2) {
					HashSet<String> userIds = new HashSet<>();
					HashSet<String> pending = selection2.pendingIds;
					if (pending != null) {
						Iterator<String> iter = pending.iterator();
						if (iter != null) {
							while (iter.hasNext()) {
								String s = iter.next();
								SessionManager.IntPair npr = Element.parseIdPair(s);
								if (npr.a >= 0 && npr.b >= 0) {
									userIds.add(String.valueOf(npr.b));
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

}
