package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.forum.ForumsFragment;
import app.model.Element;
import app.model.Forum;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * The forums (channels) tab list (ForumsFragment): one row per forum element or server forum, with its avatar,
 * title and unread count. Rows use one_application_item_layout; the row and its menu button carry the tag
 * "id;type;" read by the fragment's click and menu listeners.
 */
public class ForumListAdapter extends ArrayAdapter<Object> {

    /** a list entry: the forum (Element or Forum) and the avatar drawn for it last time */
    public static class CachedItem {
        public final Object item;
        public Drawable avatar;

        public CachedItem(Object item, Drawable avatar) {
            this.item = item;
            this.avatar = avatar;
        }
    }

    private static final class Holder {
        ImageView icon;
        ImageView menuIcon;
        TextView name;
        TextView secondLine;
        View clickLayout;
        View bottomLine;
    }

    private final BaseActivity activity;
    private final ArrayList<Object> items;
    private final View.OnClickListener forumClickListener;
    private final View.OnClickListener menuClickListener;
    private final ForumsFragment fragment;
    private final LayoutInflater inflater;

    public ForumListAdapter(BaseActivity activity, ArrayList<Object> items, View.OnClickListener forumClickListener,
                            View.OnClickListener menuClickListener, ForumsFragment fragment) {
        super(activity, R.layout.one_application_item_layout, items);
        this.activity = activity;
        this.items = items;
        this.forumClickListener = forumClickListener;
        this.menuClickListener = menuClickListener;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    private static Object unwrap(Object value) {
        return value instanceof CachedItem ? ((CachedItem) value).item : value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder h;
        if (row == null || !(row.getTag() instanceof Holder)) {
            row = inflater.inflate(R.layout.one_application_item_layout, parent, false);
            h = new Holder();
            h.icon = (ImageView) row.findViewById(R.id.applicationItemImage);
            h.menuIcon = (ImageView) row.findViewById(R.id.applicationItemStatusImage);
            h.name = (TextView) row.findViewById(R.id.applicationItemName);
            h.secondLine = (TextView) row.findViewById(R.id.applicationItemParentName);
            h.clickLayout = row.findViewById(R.id.applicationItemClickLayout);
            h.bottomLine = row.findViewById(R.id.applicationItemBottomLine);
            View more = row.findViewById(R.id.applicationItemMoreLayout);
            if (more != null)
                more.setVisibility(View.GONE);
            row.setTag(h);
        } else {
            h = (Holder) row.getTag();
        }

        Object entry = getItem(position);
        Object value = unwrap(entry);
        String title = "";
        int unread = 0;
        int id = -1;
        int type = -1;
        Drawable avatar = entry instanceof CachedItem ? ((CachedItem) entry).avatar : null;
        if (value instanceof Element) {
            Element e = (Element) value;
            title = e.getTitle();
            id = e.getId();
            type = e.getType();
            if (avatar == null) {
                Element.AvatarResult result = e.getAvatarWith(null);
                avatar = result != null ? result.avatarDrawable : null;
            }
        } else if (value instanceof Forum) {
            Forum f = (Forum) value;
            title = f.getTitle();
            id = f.getElementId();
            type = f.getElementType();
            unread = f.getUnreadCount();
            if (avatar == null && f.getPhoto() != null && f.getPhoto().length() > 0)
                avatar = ResourceUtils.getDrawableByRef(f.getPhoto());
        }
        if (entry instanceof CachedItem)
            ((CachedItem) entry).avatar = avatar;
        String tag = id + ";" + type + ";";

        if (h.icon != null)
            h.icon.setImageDrawable(avatar);
        if (h.name != null)
            h.name.setText(title == null ? "" : title);
        if (h.secondLine != null) {
            h.secondLine.setText(unread > 0 ? "Новых: " + unread : "");
            h.secondLine.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            h.secondLine.setTextColor(Color.parseColor("#A00000"));
        }
        if (h.clickLayout != null) {
            h.clickLayout.setTag(tag);
            h.clickLayout.setOnClickListener(forumClickListener);
        }
        if (h.menuIcon != null) {
            h.menuIcon.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_menu_message_blue"));
            h.menuIcon.setTag(tag);
            h.menuIcon.setOnClickListener(menuClickListener);
            h.menuIcon.setVisibility(menuClickListener != null ? View.VISIBLE : View.GONE);
        }
        if (h.bottomLine != null)
            h.bottomLine.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
