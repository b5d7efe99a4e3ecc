package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.model.CatalogItem;
import app.model.Element;
import app.model.UserContact;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * The user directory as a tree (CatalogBrowser, classic mode): each group is a CatalogItem of a group or
 * organisation, its children the users under it. Rows use contactlist_user_layout. Tags handed to the
 * listeners: the element (name, photo: groupClickListener / a user's row), the CatalogItem of a group or
 * the UserContact of a user (in-contacts button: clickListener), the element (menu button and long press).
 */
public class CatalogAdapter2 extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final ArrayList<CatalogItem> items;
    private final View.OnClickListener menuListener;
    private final View.OnClickListener groupClickListener;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    private final LayoutInflater inflater;

    public CatalogAdapter2(BaseActivity activity, ArrayList<CatalogItem> items, ExpandableListView listView,
                           View.OnClickListener menuListener, View.OnClickListener groupClickListener,
                           View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.activity = activity;
        this.items = items;
        this.menuListener = menuListener;
        this.groupClickListener = groupClickListener;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.inflater = LayoutInflater.from(activity);
    }

    /** views of one contactlist_user_layout row */
    static final class RowHolder {
        TextView name;
        TextView company;
        ImageView photo;
        ImageView inContactsImage;
        View inContactsLayout;
        View menuLayout;
        ImageView menuButton;
        View dropDown;
        View infoLayout;
    }

    static View inflateRow(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getTag() instanceof RowHolder)
            return convertView;
        View row = inflater.inflate(R.layout.contactlist_user_layout, parent, false);
        RowHolder h = new RowHolder();
        h.name = (TextView) row.findViewById(R.id.ContactsUserName);
        h.company = (TextView) row.findViewById(R.id.ContactsUserCompany);
        h.photo = (ImageView) row.findViewById(R.id.ContactsUserPhoto);
        h.inContactsImage = (ImageView) row.findViewById(R.id.ContactsUserInContactsStatusImage);
        h.inContactsLayout = row.findViewById(R.id.ContactsUserInContactsStatusLayout);
        h.menuLayout = row.findViewById(R.id.ContactsUserMenuImgBtnLayout);
        h.menuButton = (ImageView) row.findViewById(R.id.ContactsUserMenuImgBtn);
        h.dropDown = row.findViewById(R.id.contactListUserDropDownImageView);
        h.infoLayout = row.findViewById(R.id.contactListUserInfoLayout);
        for (int id : new int[] {R.id.ContactsUserStatus, R.id.ContactsUserAlarmAnimationImg,
                R.id.ContactsUserTypingAnimationImg, R.id.ContactsUserUnreadMsgsAnimationLayout}) {
            View v = row.findViewById(id);
            if (v != null)
                v.setVisibility(View.GONE);
        }
        row.setTag(h);
        return row;
    }

    /**
     * Fills a row: name, second line, avatar, in-contacts button (icon chosen by inContacts, hidden when
     * inContacts is null) and menu button; each clickable part carries its tag.
     */
    static void bindRow(View row, String name, String secondLine, Element element, Boolean inContacts, boolean isGroup,
                        boolean expanded, Object itemTag, Object actionTag,
                        View.OnClickListener itemClick, View.OnClickListener actionClick,
                        View.OnClickListener menuClick, View.OnLongClickListener longClick) {
        RowHolder h = (RowHolder) row.getTag();
        if (h.name != null) {
            h.name.setText(name == null ? "" : name);
            h.name.setTextColor(Color.parseColor(isGroup ? "#2A3A5C" : "#000000"));
            h.name.setTag(itemTag);
            h.name.setOnClickListener(itemClick);
            h.name.setOnLongClickListener(longClick);
        }
        if (h.company != null) {
            boolean has = secondLine != null && secondLine.length() > 0;
            h.company.setText(has ? secondLine : "");
            h.company.setVisibility(has ? View.VISIBLE : View.GONE);
        }
        if (h.photo != null) {
            Drawable avatar = null;
            if (element != null) {
                Element.AvatarResult result = element.getAvatarWith(null);
                avatar = result != null ? result.avatarDrawable : null;
            }
            h.photo.setImageDrawable(avatar);
            h.photo.setVisibility(avatar != null ? View.VISIBLE : View.INVISIBLE);
            h.photo.setTag(itemTag);
            h.photo.setOnClickListener(itemClick);
        }
        if (h.inContactsLayout != null) {
            h.inContactsLayout.setVisibility(inContacts != null ? View.VISIBLE : View.GONE);
            h.inContactsLayout.setTag(actionTag);
            h.inContactsLayout.setOnClickListener(actionClick);
        }
        if (h.inContactsImage != null && inContacts != null) {
            h.inContactsImage.setImageDrawable(ResourceUtils.getDrawableByRef(inContacts
                    ? "@drawable;vmg_check_in_contacts" : "@drawable;vmg_check_not_in_contacts"));
            h.inContactsImage.setTag(actionTag);
            h.inContactsImage.setOnClickListener(actionClick);
        }
        if (h.menuLayout != null) {
            h.menuLayout.setVisibility(menuClick != null ? View.VISIBLE : View.GONE);
            h.menuLayout.setTag(itemTag);
            h.menuLayout.setOnClickListener(menuClick);
        }
        if (h.menuButton != null) {
            h.menuButton.setTag(itemTag);
            h.menuButton.setOnClickListener(menuClick);
        }
        if (h.dropDown != null) {
            h.dropDown.setVisibility(isGroup ? View.VISIBLE : View.GONE);
            h.dropDown.setRotation(expanded ? 180f : 0f);
        }
        row.setBackgroundColor(Color.parseColor(isGroup ? "#D5DAE4" : "#F3F4F7"));
        final View.OnLongClickListener rowLongClick = longClick;
        final View nameView = h.name;
        row.setOnLongClickListener(longClick == null || nameView == null ? longClick : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return rowLongClick.onLongClick(nameView);
            }
        });
    }

    private ArrayList<CatalogItem> childrenOf(int groupPosition) {
        ArrayList<CatalogItem> result = new ArrayList<>();
        CatalogItem group = (CatalogItem) getGroup(groupPosition);
        if (group != null) {
            Iterator<CatalogItem> it = group.getChildren().iterator();
            while (it.hasNext()) {
                CatalogItem child = it.next();
                if (child != null && child.getElement() != null)
                    result.add(child);
            }
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (items != null && groupPosition >= 0 && groupPosition < items.size()) ? items.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<CatalogItem> children = childrenOf(groupPosition);
        return (childPosition >= 0 && childPosition < children.size()) ? children.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        CatalogItem item = (CatalogItem) getGroup(groupPosition);
        Element e = item != null ? item.getElement() : null;
        return e == null ? groupPosition : (((long) e.getType()) << 32) | (e.getId() & 0xffffffffL);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        CatalogItem item = (CatalogItem) getChild(groupPosition, childPosition);
        Element e = item != null ? item.getElement() : null;
        return e == null ? childPosition : (((long) e.getType()) << 32) | (e.getId() & 0xffffffffL);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = inflateRow(inflater, convertView, parent);
        CatalogItem item = (CatalogItem) getGroup(groupPosition);
        Element e = item != null ? item.getElement() : null;
        int count = getChildrenCount(groupPosition);
        bindRow(row, e != null ? e.getTitle() : "", count > 0 ? String.valueOf(count) : null, e, count > 0 ? Boolean.valueOf(allInContacts(groupPosition)) : null,
                true, isExpanded, e, item, groupClickListener, clickListener, menuListener, longClickListener);
        return row;
    }

    /** every user of the group is a contact already (the group's button then removes them) */
    private boolean allInContacts(int groupPosition) {
        for (CatalogItem child : childrenOf(groupPosition)) {
            Element e = child.getElement();
            if (e instanceof UserContact && !((UserContact) e).isInContacts())
                return false;
        }
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = inflateRow(inflater, convertView, parent);
        CatalogItem item = (CatalogItem) getChild(groupPosition, childPosition);
        Element e = item != null ? item.getElement() : null;
        Boolean inContacts = e instanceof UserContact ? Boolean.valueOf(((UserContact) e).isInContacts()) : null;
        bindRow(row, e != null ? e.getTitle() : "", null, e, inContacts, false, false, e, e,
                groupClickListener, clickListener, menuListener, longClickListener);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
