package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Element;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000054297.R;

/** Entries of the files screen's drop-down menu and the rows built for them (context_menu_item_layout). */
public class MenuModel {

    /** told when an entry row was clicked (after the row's own click listener) */
    public interface MenuItemHandler {
        void onMenuEntryClicked(MenuEntry entry);
    }

    /** one menu entry; its sub-entries are shown indented below it */
    public static class MenuEntry {
        public String title;
        public int id;
        /** what the click does (MenuItemClickListener switches on it); the menu id */
        public int actionId;
        /** WebdavBrowser.buildMenuItem's flag; it does not block the entry: MenuItemClickListener handles every action */
        public boolean enabled;
        public Object data;
        public String iconRef;
        public Element element;
        public boolean checked;
        public boolean showTopDivider;
        public boolean showBottomDivider;
        public boolean submenuStart;
        public ArrayList<MenuEntry> subEntries;

        public MenuEntry(String title, int id, boolean enabled, Object data, String iconRef) {
            this.title = title;
            this.id = id;
            this.actionId = id;
            this.enabled = enabled;
            this.data = data;
            this.iconRef = iconRef;
        }
    }

    private static final int DIVIDER_COLOR = Color.parseColor("#D5DAE4");

    private static View createRow(Context context, final MenuEntry entry, final View.OnClickListener listener,
                                  final MenuItemHandler handler, int width, boolean enabled, Object data, String iconRef,
                                  boolean isSubEntry) {
        View row = LayoutInflater.from(context).inflate(R.layout.context_menu_item_layout, null);
        row.setTag(entry);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(v);
                if (handler != null)
                    handler.onMenuEntryClicked(entry);
            }
        };

        ImageView icon = (ImageView) row.findViewById(R.id.contextMenuItemLayoutIcon);
        if (icon != null) {
            if (iconRef != null && iconRef.length() > 0) {
                icon.setImageDrawable(ResourceUtils.getDrawableByRef(iconRef));
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        TextView caption = (TextView) row.findViewById(R.id.contextMenuItemLayoutCaption);
        if (caption != null) {
            caption.setText(entry.title);
            if (width > 0)
                caption.setMaxWidth(width * 3 / 4);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            caption.setPadding(isSubEntry ? pad * 3 : pad, pad, pad, pad);
        }
        CheckBox check = (CheckBox) row.findViewById(R.id.contextMenuItemLayoutCheckBox);
        if (check != null) {
            check.setChecked(entry.checked);
            check.setClickable(false);
            check.setVisibility(isSubEntry || entry.checked ? View.VISIBLE : View.GONE);
        }
        View divider = row.findViewById(R.id.contextMenuItemLayoutDividerLayout);
        if (divider != null) {
            divider.setVisibility(entry.showBottomDivider ? View.VISIBLE : View.GONE);
            divider.setBackgroundColor(DIVIDER_COLOR);
            divider.setMinimumHeight(1);
        }
        View submenuIcon = row.findViewById(R.id.contextMenuItemSubmenuIcon);
        if (submenuIcon != null)
            submenuIcon.setVisibility(entry.subEntries != null && entry.subEntries.size() > 0 ? View.VISIBLE : View.GONE);
        View total = row.findViewById(R.id.contextMenuItemLayoutTotalLayout);
        if (total != null) {
            total.setTag(entry);
            total.setOnClickListener(click);
        }
        row.setOnClickListener(click);
        return row;
    }

    /**
     * Builds the view of an entry: its row, and below it the rows of its sub-entries (each its own tag, so the
     * click listener sees which one was chosen). A top divider is drawn above entries that ask for it.
     */
    public static View createView(Context context, MenuEntry entry, View.OnClickListener listener, MenuItemHandler handler,
                                  int width, boolean enabled, Object data, String iconRef) {
        if (context == null || entry == null)
            return null;
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        if (entry.showTopDivider) {
            View top = new View(context);
            top.setBackgroundColor(DIVIDER_COLOR);
            block.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        block.addView(createRow(context, entry, listener, handler, width, enabled, data, iconRef, false));
        if (entry.subEntries != null) {
            for (MenuEntry sub : entry.subEntries) {
                if (sub == null)
                    continue;
                if (sub.showTopDivider) {
                    View top = new View(context);
                    top.setBackgroundColor(DIVIDER_COLOR);
                    block.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                }
                block.addView(createRow(context, sub, listener, handler, width, sub.enabled, sub.data, sub.iconRef, true));
            }
        }
        return block;
    }
}
