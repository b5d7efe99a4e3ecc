package app.adapter;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.apps.AppListProvider;
import app.model.Element;
import app.model.ElementFactory;
import app.model.Forum;
import app.ui.ContextMenuPopup;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.ServicesFragment;

/**
 * The services tab list (ServicesFragment): the user's web apps (AppListProvider.AppItem) and web forums (Forum).
 * Row (one_application_item_layout): the name and description open the service (clickListener), the icon opens
 * the service's element (infoClickListener), the menu button offers move up / move down / remove for apps.
 */
public class ServiceAdapter extends ArrayAdapter<Object> {

    /** moves an app one place up (direction 0) or down (direction 1) */
    public static abstract class MoveListener {
        public abstract void onMove(AppListProvider.AppItem item, int direction);
    }

    /** removes an app (reason 0: the user asked for it) */
    public static abstract class RemoveListener {
        public abstract void onRemove(AppListProvider.AppItem item, int reason);
    }

    private static final class Holder {
        ImageView icon;
        ImageView menuIcon;
        TextView name;
        TextView description;
        View clickLayout;
        View bottomLine;
    }

    private final BaseActivity activity;
    private final List<Object> items;
    private final View.OnClickListener clickListener;
    private final MoveListener moveListener;
    private final RemoveListener removeListener;
    private final View.OnClickListener infoClickListener;
    private final ServicesFragment fragment;
    private final LayoutInflater inflater;

    public ServiceAdapter(BaseActivity activity, List<Object> items, View.OnClickListener clickListener,
                          MoveListener moveListener, RemoveListener removeListener, View.OnClickListener infoClickListener,
                          ServicesFragment fragment) {
        super(activity, R.layout.one_application_item_layout, items);
        this.activity = activity;
        this.items = items;
        this.clickListener = clickListener;
        this.moveListener = moveListener;
        this.removeListener = removeListener;
        this.infoClickListener = infoClickListener;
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

    private void showItemMenu(View anchor, final AppListProvider.AppItem item, int position) {
        ArrayList<ContextMenuPopup.ContextMenuItem> menu = new ArrayList<>();
        if (moveListener != null && position > 0) {
            menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_search_round_up", "Переместить выше",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveListener.onMove(item, 0);
                        }
                    }));
        }
        if (moveListener != null && position < getCount() - 1) {
            menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_search_round_down", "Переместить ниже",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveListener.onMove(item, 1);
                        }
                    }));
        }
        if (removeListener != null) {
            menu.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", "Удалить",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeListener.onRemove(item, 0);
                        }
                    }));
        }
        if (menu.isEmpty())
            return;
        Point size = activity.getScreenSize();
        ContextMenuPopup.show(menu, activity, anchor, size.x, size.y, activity.getMainWidth(), activity.getMainX(), false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder h;
        if (row == null || !(row.getTag() instanceof Holder)) {
            row = inflater.inflate(R.layout.one_application_item_layout, parent, false);
            h = new Holder();
            h.icon = (ImageView) row.findViewById(R.id.applicationItemImage);
            h.menuIcon = (ImageView) row.findViewById(R.id.applicationItemStatusImage);
            h.name = (TextView) row.findViewById(R.id.applicationItemName);
            h.description = (TextView) row.findViewById(R.id.applicationItemParentName);
            h.clickLayout = row.findViewById(R.id.applicationItemClickLayout);
            h.bottomLine = row.findViewById(R.id.applicationItemBottomLine);
            View more = row.findViewById(R.id.applicationItemMoreLayout);
            if (more != null)
                more.setVisibility(View.GONE);
            row.setTag(h);
        } else {
            h = (Holder) row.getTag();
        }

        final Object item = getItem(position);
        String name = "";
        String description = "";
        Drawable icon = null;
        if (item instanceof AppListProvider.AppItem) {
            AppListProvider.AppItem app = (AppListProvider.AppItem) item;
            name = app.name;
            description = app.description;
            icon = Element.getAvatarDrawable(ElementFactory.createElement(app.elementId, app.elementType, app.name));
        } else if (item instanceof Forum) {
            Forum forum = (Forum) item;
            name = forum.getTitle();
            description = forum.getName();
            if (forum.getPhoto() != null && forum.getPhoto().length() > 0)
                icon = ResourceUtils.getDrawableByRef(forum.getPhoto());
        }

        if (h.name != null)
            h.name.setText(name == null ? "" : name);
        if (h.description != null) {
            boolean has = description != null && description.length() > 0 && !description.equals(name);
            h.description.setText(has ? description : "");
            h.description.setVisibility(has ? View.VISIBLE : View.GONE);
        }
        if (h.icon != null) {
            h.icon.setImageDrawable(icon);
            h.icon.setTag(item);
            h.icon.setOnClickListener(infoClickListener);
        }
        if (h.clickLayout != null) {
            h.clickLayout.setTag(item);
            h.clickLayout.setOnClickListener(clickListener);
        }
        if (h.menuIcon != null) {
            boolean editable = item instanceof AppListProvider.AppItem;
            h.menuIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
            h.menuIcon.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_menu_message_blue"));
            h.menuIcon.setOnClickListener(editable ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, (AppListProvider.AppItem) item, position);
                }
            } : null);
        }
        if (h.bottomLine != null)
            h.bottomLine.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
