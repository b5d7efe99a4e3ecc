package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.model.Element;
import app.model.UserContact;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * The contact list: contact groups with their users (ContactListFragment), or the same tree with check boxes
 * to pick recipients (FilesSendActivity, selection mode). Users are sorted by name; offline users can be hidden.
 * Tags: a user's menu button "userId;groupId" (contact menu), the group's menu button the group element, the
 * user's row and photo the user id (chat / card listeners, long press: public note), in selection mode the
 * UserContact or the group element (check boxes).
 */
public class ContactlistExpandableListAdapter extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final List<Element> groups;
    private final View.OnClickListener contactMenuListener;
    private final View.OnClickListener groupMenuListener;
    private final View.OnLongClickListener noteLongClickListener;
    private final View.OnClickListener chatClickListener;
    private final View.OnClickListener cardClickListener;
    private final boolean selectionMode;
    private final View.OnClickListener selectListener;
    private final HashSet<Element> selected;
    private final Object owner;
    private final LayoutInflater inflater;

    private boolean hideOffline;
    private final HashMap<Element, ArrayList<UserContact>> childCache = new HashMap<>();

    public ContactlistExpandableListAdapter(BaseActivity activity, List<Element> groups,
                                            View.OnClickListener contactMenuListener, View.OnClickListener groupMenuListener,
                                            View.OnLongClickListener noteLongClickListener,
                                            View.OnClickListener chatClickListener, View.OnClickListener cardClickListener,
                                            boolean selectionMode, View.OnClickListener selectListener,
                                            HashSet<Element> selected, Object owner) {
        this.activity = activity;
        this.groups = groups;
        this.contactMenuListener = contactMenuListener;
        this.groupMenuListener = groupMenuListener;
        this.noteLongClickListener = noteLongClickListener;
        this.chatClickListener = chatClickListener;
        this.cardClickListener = cardClickListener;
        this.selectionMode = selectionMode;
        this.selectListener = selectListener;
        this.selected = selected;
        this.owner = owner;
        this.inflater = LayoutInflater.from(activity);
    }

    /** shows the company line only when there is one; the name is then centred in the row */
    public static void alignRowTexts(LinearLayout infoLayout, TextView nameText, TextView companyText) {
        if (nameText == null)
            return;
        boolean hasCompany = companyText != null && companyText.getText() != null && companyText.getText().length() > 0;
        if (companyText != null)
            companyText.setVisibility(hasCompany ? View.VISIBLE : View.GONE);
        nameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        if (infoLayout != null) {
            infoLayout.setGravity(Gravity.CENTER_VERTICAL);
            infoLayout.requestLayout();
        }
    }

    /** hides (true) or shows (false) the users that are offline */
    public void setMultiSelect(boolean hideOffline) {
        if (this.hideOffline != hideOffline) {
            this.hideOffline = hideOffline;
            childCache.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * A user's status changed: the user lists are rebuilt (an offline user may have to be hidden or shown),
     * and a user that went hidden is dropped from the selection.
     */
    public void canSelect(Object changed) {
        childCache.clear();
        if (selected != null && hideOffline && changed instanceof UserContact) {
            UserContact user = (UserContact) changed;
            if (!user.isOnlineNow())
                selected.remove(user);
        }
    }

    private ArrayList<UserContact> usersOf(Element group) {
        ArrayList<UserContact> users = childCache.get(group);
        if (users != null)
            return users;
        users = new ArrayList<>();
        if (group != null) {
            Collection<Element> members = group.getParentLinks().getAll();
            if (members != null) {
                for (Element e : members) {
                    if (e instanceof UserContact) {
                        UserContact user = (UserContact) e;
                        if (!hideOffline || user.isOnlineNow())
                            users.add(user);
                    }
                }
            }
        }
        Collections.sort(users, new Comparator<UserContact>() {
            @Override
            public int compare(UserContact a, UserContact b) {
                String ta = a.getTitle() == null ? "" : a.getTitle();
                String tb = b.getTitle() == null ? "" : b.getTitle();
                return ta.compareToIgnoreCase(tb);
            }
        });
        childCache.put(group, users);
        return users;
    }

    @Override
    public void notifyDataSetChanged() {
        childCache.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return usersOf((Element) getGroup(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (groups != null && groupPosition >= 0 && groupPosition < groups.size()) ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<UserContact> users = usersOf((Element) getGroup(groupPosition));
        return (childPosition >= 0 && childPosition < users.size()) ? users.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        Element group = (Element) getGroup(groupPosition);
        return group == null ? groupPosition : group.getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        UserContact user = (UserContact) getChild(groupPosition, childPosition);
        return user == null ? childPosition : user.getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private static final class GroupHolder {
        CheckBox check;
        TextView caption;
        RelativeLayout menuLayout;
        ImageView menuButton;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    private View createGroupRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.parseColor("#D5DAE4"));
        row.setPadding(dp(10), dp(6), dp(6), dp(6));
        GroupHolder h = new GroupHolder();
        h.check = new CheckBox(activity);
        h.check.setFocusable(false);
        row.addView(h.check);
        h.caption = new TextView(activity);
        h.caption.setTypeface(Typeface.DEFAULT_BOLD);
        h.caption.setTextColor(Color.parseColor("#2A3A5C"));
        row.addView(h.caption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        h.menuLayout = new RelativeLayout(activity);
        h.menuLayout.setId(R.id.contactListGroupLayoutMenuImgBtnLayout);
        h.menuButton = new ImageView(activity);
        h.menuButton.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_menu_message_blue"));
        h.menuLayout.addView(h.menuButton, new RelativeLayout.LayoutParams(dp(32), dp(32)));
        row.addView(h.menuLayout);
        row.setTag(h);
        return row;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = (convertView != null && convertView.getTag() instanceof GroupHolder) ? convertView : createGroupRow();
        GroupHolder h = (GroupHolder) row.getTag();
        Element group = (Element) getGroup(groupPosition);
        ArrayList<UserContact> users = usersOf(group);
        String title = group != null && group.getTitle() != null ? group.getTitle() : "";
        h.caption.setText(String.format("%s (%d)", title, users.size()));
        h.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        if (selectionMode) {
            boolean all = !users.isEmpty();
            for (UserContact user : users) {
                if (selected == null || !selected.contains(user)) {
                    all = false;
                    break;
                }
            }
            h.check.setChecked(all);
            h.check.setTag(group);
            h.check.setOnClickListener(selectListener);
        }
        h.menuLayout.setVisibility(!selectionMode && groupMenuListener != null ? View.VISIBLE : View.GONE);
        h.menuLayout.setTag(group);
        h.menuLayout.setOnClickListener(groupMenuListener);
        h.menuButton.setTag(group);
        h.menuButton.setOnClickListener(groupMenuListener);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = CatalogAdapter2.inflateRow(inflater, convertView, parent);
        Element group = (Element) getGroup(groupPosition);
        UserContact user = (UserContact) getChild(groupPosition, childPosition);
        if (user == null) {
            row.setVisibility(View.GONE);
            return row;
        }
        row.setVisibility(View.VISIBLE);
        String status = user.isOnlineNow() ? "в сети" : "";
        if (selectionMode) {
            boolean checked = selected != null && selected.contains(user);
            CatalogAdapter2.bindRow(row, user.getTitle(), status, user, Boolean.valueOf(checked), false, false,
                    user, user, selectListener, selectListener, null, null);
        } else {
            int id = user.getId();
            CatalogAdapter2.bindRow(row, user.getTitle(), status, user, null, false, false,
                    Integer.valueOf(id), Integer.valueOf(id), chatClickListener, null, contactMenuListener, noteLongClickListener);
            CatalogAdapter2.RowHolder h = (CatalogAdapter2.RowHolder) row.getTag();
            String menuTag = id + ";" + (group != null ? group.getId() : -1);
            if (h.menuLayout != null)
                h.menuLayout.setTag(menuTag);
            if (h.menuButton != null)
                h.menuButton.setTag(menuTag);
            if (h.photo != null)
                h.photo.setOnClickListener(cardClickListener);
        }
        CatalogAdapter2.RowHolder h = (CatalogAdapter2.RowHolder) row.getTag();
        alignRowTexts((LinearLayout) h.infoLayout, h.name, h.company);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
