/*
 * Builds and shows popup context menus with two levels, a root popup and submenu popups. show
 * closes the popups of its level, sets dividers with markDividers and inflates each item through
 * createItemView. It measures the items for the widest width and the total height, wraps them in a
 * ScrollView and sizes the popup with the frame padding, kept inside the screen. Every shown popup
 * is recorded in openPopups with a PopupInfo, and the show itself is posted to the anchor view.
 * Item clicks and dismiss listeners route back through dismissSubmenu and dismissRoot. These
 * remove popups from openPopups and reset the cached size fields of their level.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class ContextMenuPopup
{
    // отступы пунктов и размеры открытых попапов
    public static int iconPadding = -1;
    /**
     * marginX and marginY are computed once from 15 dp on the first createItemView call. show
     * keeps that gap to the right and bottom screen edges.
     */
    public static int marginX = -1;
    public static int marginY = -1;
    /**
     * rootWidth and rootHeight, and submenuWidth and submenuHeight, hold the content size of the
     * last shown popup of each level. -1 means none, and dismissPopups resets a level to -1. A
     * root show therefore builds its layout params with -1, which equals MATCH_PARENT. A submenu
     * show reuses the root's measured width.
     */
    public static int rootWidth = -1;
    public static int rootHeight = -1;
    public static int submenuWidth = -1;
    public static int submenuHeight = -1;
    /**
     * width and height hold the content size without the frame padding.
     */
    public static class PopupInfo
    {
        public int width;
        public int height;
        public View anchor;
        public boolean isSubmenu;

        public PopupInfo(int width, int height, View anchor, boolean isSubmenu) {
            this.width = width;
            this.height = height;
            this.anchor = anchor;
            this.isSubmenu = isSubmenu;
        }
    }

    /**
     * Registry of popups shown by show, keyed by window. The isSubmenu flag decides which dismiss
     * calls reach an entry.
     */
    public static HashMap<PopupWindow, PopupInfo> openPopups = new HashMap<>();
    /**
     * A non-null viewPopup is closed only when its recorded level matches isSubmenu. A null
     * viewPopup closes every popup of that level. Entries are first copied into a separate set so
     * the map is not changed while its entry set is iterated. Exceptions are swallowed, so callers
     * never see a failure here.
     */
    public static void dismissPopups(PopupWindow viewPopup, boolean isSubmenu)
    {
        try {
            if (viewPopup != null){
                if ((openPopups != null) && (openPopups.size() > 0)){
                    PopupInfo popupInfo = openPopups.get(viewPopup);
                    if ((popupInfo != null) && (popupInfo.isSubmenu == isSubmenu)){
                        openPopups.remove(viewPopup);
                        // Only windows still showing get dismiss(). A popup whose own dismiss
                        // listener calls back in has already been removed from the map, so the
                        // second call matches nothing and does not recurse.
                        if (viewPopup.isShowing())
                            viewPopup.dismiss();
                    }
                }
            } else {
                if ((openPopups != null) && (openPopups.size() > 0)){
                    synchronized (openPopups){
                        // закрываем все попапы этого уровня
                        HashSet<PopupWindow> hashPopups = new HashSet<>();
                        for(Map.Entry<PopupWindow, PopupInfo> entry : openPopups.entrySet()){
                            if (entry != null) {
                                PopupWindow viewPopupEntry = entry.getKey();
                                if (viewPopupEntry != null) {
                                    PopupInfo popupInfo = entry.getValue();
                                    if ((popupInfo != null) && (popupInfo.isSubmenu == isSubmenu)) {
                                        hashPopups.add(viewPopupEntry);
                                    }
                                }
                            }
                        }
                        if (hashPopups.size() > 0){
                            Iterator<PopupWindow> for_in_Iterator = hashPopups.iterator();
                            if (for_in_Iterator != null){
                                while(for_in_Iterator.hasNext()){
                                    PopupWindow viewPopupEntry = for_in_Iterator.next();
                                    if (viewPopupEntry != null) {
                                        openPopups.remove(viewPopupEntry);
                                        if (viewPopupEntry.isShowing())
                                            viewPopupEntry.dismiss();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The level's cached size is reset even when no popup matched.
            if (isSubmenu){
                submenuWidth = -1;
                submenuHeight = -1;
            } else {
                rootWidth = -1;
                rootHeight = -1;
            }
        } catch (Exception exc)
        {
        }
    }

    public static void dismissAll()
    {
        dismissRoot(null);
    }

    /**
     * Always closes all submenus first. viewPopup is then closed only if it is a root popup; a
     * submenu passed here is not matched by the root-level search.
     */
    public static void dismissRoot(PopupWindow viewPopup){
        try {
            dismissSubmenus();
            dismissPopups(viewPopup, false);
        } catch (Exception exc){

        }
    }

    public static void dismissSubmenus(){
        try {
            dismissSubmenu(null);
        } catch (Exception exc){
        }
    }

    public static void dismissSubmenu(PopupWindow viewPopup){
        try {
            dismissPopups(viewPopup, true);
        } catch (Exception exc){
        }
    }

    /**
     * Inflates one item row and gives every clickable part the same inner listener. The margins
     * are computed before the inflater check, so they are set even when the method returns null.
     * show skips a null view.
     */
    public static View createItemView(String icon, String caption,
                                       boolean hasCheckBox, boolean checked, boolean hasSubmenu,
                                       boolean hasTopDivider, boolean hasBottomDivider,
                                       boolean startsGroup,
                                       boolean enabled, boolean dimmed,
                                       Context context,
                                       View.OnClickListener onClickListener,
                                       PopupWindow popupWindow)
    {
        if (iconPadding < 0)
            iconPadding = ViewUtils.dpToPx(5.0F, context);
        if (marginX < 0)
            marginX = ViewUtils.dpToPx(15.0F, context);
        if (marginY < 0)
            marginY = ViewUtils.dpToPx(15.0F, context);


        LayoutInflater li = BaseActivity.inflaterFor(context);

        if (li == null) return null;

        float alpha;
        // Disabled or dimmed items are drawn at half opacity.
        if (enabled && !dimmed) {
            alpha = 1;
        } else {
            alpha = 0.5f;
        }


        View ret = li.inflate(R.layout.context_menu_item_layout, null);
        ret.setEnabled(enabled);

        ImageView ivIcon = (ImageView) ret.findViewById(R.id.contextMenuItemLayoutIcon);

        View.OnClickListener innerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled items ignore clicks. A dimmed item runs its listener but leaves all
                // popups open. A submenu item closes only its own popup, and only when that popup
                // is itself a submenu. Any other item closes all submenus and its own popup if
                // that is a root. The listener runs first, so a submenu it opens is registered
                // before this dismissal.
                if (enabled){
                    if (onClickListener != null)
                        onClickListener.onClick(v);
                    if (!dimmed){
                        if (hasSubmenu)
                            dismissSubmenu(popupWindow);
                        else
                            dismissRoot(popupWindow);
                    }
                }
            }
        };

        if (ivIcon != null) {
            // A failing icon lookup leaves the icon empty, but the click listener below is still
            // attached.
            try {
                ivIcon.setImageDrawable(ResourceUtils.getDrawableByRef(icon));
                ivIcon.setEnabled(enabled);
                ivIcon.setAlpha(alpha);
            } catch (Exception exc) {}
            ivIcon.setOnClickListener(innerOnClickListener);
        }
        TextView tvCaption = (TextView) ret.findViewById(R.id.contextMenuItemLayoutCaption);
        if ((tvCaption != null) && (caption != null)) {
            tvCaption.setText(caption);
            tvCaption.setOnClickListener(innerOnClickListener);
            tvCaption.setEnabled(enabled);
            tvCaption.setAlpha(alpha);
        }

        CheckBox chbCheckBox = null;
        if (hasCheckBox) {
            chbCheckBox = (CheckBox) ret.findViewById(R.id.contextMenuItemLayoutCheckBox);
            if (chbCheckBox != null) {
                chbCheckBox.setChecked(checked);
                chbCheckBox.setVisibility(View.VISIBLE);
                chbCheckBox.setOnClickListener(innerOnClickListener);
                chbCheckBox.setEnabled(enabled);
            }
        }

        ImageView ivSubmenuIcon = null;
        if (hasSubmenu){
            ivSubmenuIcon = (ImageView) ret.findViewById(R.id.contextMenuItemSubmenuIcon);
            if (ivSubmenuIcon != null) {
                // The arrow gets its own mutated copy of the drawable, so changes to this icon
                // don't reach other drawables loaded from the same resource.
                ivSubmenuIcon.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_submenu_arrow").getConstantState().newDrawable().mutate());
                ivSubmenuIcon.setVisibility(View.VISIBLE);
                ivSubmenuIcon.setOnClickListener(innerOnClickListener);
            }
        }

        LinearLayout llGroup = (LinearLayout) ret.findViewById(R.id.contextMenuItemLayoutDividerLayout);
        LinearLayout llItem = (LinearLayout) ret.findViewById(R.id.contextMenuItemLayoutTotalLayout);

        if (llGroup != null)
            llGroup.setOnClickListener(innerOnClickListener);
        if (llItem != null) {
            llItem.setOnClickListener(innerOnClickListener);
            llItem.setEnabled(enabled);
            // устанавливаем свой фон
            DrawableUtils.setBackground(llItem, ResourceUtils.loadDrawable(context, R.color.colorPrimary));
         }
        ScreenMetrics.applyItemViews(llGroup, llItem, ivIcon, null, tvCaption, null, null, ivSubmenuIcon, context, startsGroup, hasTopDivider, hasBottomDivider, false, iconPadding, false, false, chbCheckBox);

        return ret;

    }

    public static View createItemViewFor(ContextMenuItem item, Context context, PopupWindow popupWindow){
        return createItemView(item.icon, item.caption,
                    item.hasCheckBox, item.checked, item.hasSubmenu,
                    item.hasTopDivider, item.hasBottomDivider,
                    item.startsGroup,
                    item.enabled, item.dimmed,
                    context,
                    item.onClickListener,
                    popupWindow
                );
    }

    /**
     * enabled defaults to true and dimmed to false. Neither of the two longer constructors sets
     * dimmed, so it is changed only through the field.
     */
    public static class ContextMenuItem{
        public String icon;
        public String caption;
        public boolean hasCheckBox;
        public boolean checked;
        public boolean hasSubmenu;
        public boolean hasTopDivider;
        public boolean hasBottomDivider;
        public boolean startsGroup;
        public boolean enabled = true;
        public boolean dimmed = false;
        public View.OnClickListener onClickListener;

        // обычный пункт меню
        public ContextMenuItem(String icon, String caption, View.OnClickListener onClickListener){
            this.icon = icon;
            this.caption = caption;
            hasCheckBox = false;
            checked = false;
            hasSubmenu = false;
            hasTopDivider = false;
            hasBottomDivider = false;
            startsGroup = false;
            this.onClickListener = onClickListener;
        }

        public ContextMenuItem(String icon, String caption, boolean enabled, View.OnClickListener onClickListener){
            this.icon = icon;
            this.caption = caption;
            hasCheckBox = false;
            checked = false;
            hasSubmenu = false;
            hasTopDivider = false;
            hasBottomDivider = false;
            startsGroup = false;
            this.enabled = enabled;
            this.onClickListener = onClickListener;
        }

        // пункт меню со всеми опциями
        public ContextMenuItem(String icon, String caption,
                               boolean hasCheckBox, boolean checked, boolean hasSubmenu,
                               boolean hasTopDivider, boolean hasBottomDivider,
                               boolean startsGroup, View.OnClickListener onClickListener)
        {
            this.icon = icon;
            this.caption = caption;
            this.hasCheckBox = hasCheckBox;
            this.checked = checked;
            this.hasSubmenu = hasSubmenu;
            this.hasTopDivider = hasTopDivider;
            this.hasBottomDivider = hasBottomDivider;
            this.startsGroup = startsGroup;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Sets the divider flags from list positions: startsGroup clears the top divider of the item
     * and the bottom divider of the item before it. Example [A, B(startsGroup), C]: A has none, B
     * has a bottom divider only and C has a top divider only. A's bottom flag is cleared from B's
     * turn, after A's own turn set it.
     */
    public static void markDividers(ArrayList<ContextMenuItem> listItem){
        if ((listItem == null) || (listItem.size() == 0))
            return;

        // правильно расставляем разделители
        // у начала группы и у пункта перед ним обычные разделители убираем
        // строка в начале и в конце не имеет границы

        for(int i = 0; i < listItem.size(); i++){
            ContextMenuItem item = listItem.get(i);
            if (item == null)
                continue;
            if (item.startsGroup){
                if (i > 0){
                    ContextMenuItem itemBefore = listItem.get(i - 1);
                    if (itemBefore != null)
                        itemBefore.hasBottomDivider = false;
                }
                item.hasTopDivider = false;
            } else {
                item.hasTopDivider = (i > 0);
            }
            // Every item except the last gets a bottom divider here; the group start can clear it
            // again on the next turn.
            item.hasBottomDivider = i < (listItem.size() - 1);
        }
    }

    /**
     * Without a position callback the popup is shown as a drop-down under the anchor.
     */
    public static void show(ArrayList<ContextMenuItem> items, Context context, View viewAnchor, int screenWidth, int screenHeight, int offsetX, int offsetY, boolean isSubmenu){
        show(
                items,
                context,
                viewAnchor,
                screenWidth,
                screenHeight,
                offsetX,
                offsetY,
                isSubmenu,
                null,
                null
        );
    }

    public static void show(ArrayList<ContextMenuItem> items, Context context, View viewAnchor, int screenWidth, int screenHeight, int offsetX, int offsetY, boolean isSubmenu, PopupWindow.OnDismissListener onDismissListener, PositionCallback positionCallback)
    {
        // Opening a submenu closes only the other submenus, while opening a root menu closes
        // everything. This runs before the empty and null checks, so an empty item list just
        // closes menus.
        if (isSubmenu)
            dismissSubmenus();
        else
            dismissAll();

        if ((items == null) || (items.size() == 0))
            return;

        if (viewAnchor == null)
            return;

        // markDividers changes the caller's items in place.
        markDividers(items);

        // формируем вью контекстного меню
        LinearLayout llLayout = new LinearLayout(context);
        llLayout.setOrientation(LinearLayout.VERTICAL);
        int maxWidth = 0;

        PopupWindow popup = new PopupWindow(context);
        PopupInfo pi = new PopupInfo(-1, -1, null, isSubmenu);

        androidx.appcompat.widget.LinearLayoutCompat.LayoutParams layoutParams = new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(rootWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        for(int i = 0; i < items.size(); i++){
            ContextMenuItem item = items.get(i);
            View view = createItemViewFor(item, context, popup);
            if (view != null){
                view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // maxWidth becomes the widest measured item and sets the popup's content width.
                int currentWidth = view.getMeasuredWidth();
                if (currentWidth > maxWidth)
                    maxWidth = currentWidth;

                llLayout.addView(view);
            }
        }
        llLayout.setLayoutParams(layoutParams);

        // организуем скроллинг окна
        ScrollView svScroll = new ScrollView(context);
        svScroll.setScrollbarFadingEnabled(false);

        LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(rootWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        svScroll.setLayoutParams(scrollLayoutParams);
        svScroll.setFillViewport(true);
        svScroll.addView(llLayout);

        llLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int contentHeight = llLayout.getMeasuredHeight();
        // The content height without frame padding is cached for the level and stored in
        // PopupInfo.
        int realHeight = contentHeight;

        if (isSubmenu)
            submenuHeight = realHeight;
        else
            rootHeight = realHeight;

        int realWidth = maxWidth;

        // The frame drawable's padding is added to the content size, so the items are not covered
        // by the frame.
        Drawable bg = ResourceUtils.loadDrawable(context, android.R.drawable.dialog_holo_light_frame);
        int hAddition = 0;
        int wAddition = 0;
        if (bg != null) {
            Rect rect = new Rect();
            if (bg.getPadding(rect)) {
                hAddition = Math.abs(rect.top) + Math.abs(rect.bottom);
                wAddition = Math.abs(rect.left) + Math.abs(rect.right);
            }
        }
        realHeight += hAddition;
        // не выходим за нижний край экрана
        if (realHeight + offsetY + marginY > screenHeight)
            realHeight = screenHeight - offsetY - marginY;

        // The cached width is taken before the frame padding is added.
        if (isSubmenu)
            submenuWidth = realWidth;
        else
            rootWidth = realWidth;

        realWidth += wAddition;
        // не выходим за правый край экрана
        if (realWidth + offsetX + marginX > screenWidth)
            realWidth = screenWidth - offsetX - marginX;

        popup.setContentView(svScroll);
        popup.setBackgroundDrawable(bg);
        // A size clamped to zero or below falls back to WRAP_CONTENT.
        popup.setWidth(realWidth > 0 ? realWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(realHeight > 0 ? realHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setClippingEnabled(false);
        // The caller's listener runs first, and then the popup is removed from openPopups. The
        // remove step also covers popups closed outside the dismiss helpers.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (onDismissListener != null)
                    onDismissListener.onDismiss();
                if (isSubmenu)
                    dismissSubmenu(popup);
                else
                    dismissRoot(popup);
            }
        });
        svScroll.forceLayout();
        // A callback returning null falls back to the default drop-down below. The size passed to
        // it includes padding and clamping.
        if (positionCallback != null) {
            // позиция отличается от стандартной - показываем в заданном месте
            PopupPosition position = positionCallback.computePosition(viewAnchor, realWidth, realHeight, screenWidth, screenHeight);
            if (position != null) {
                final PopupWindow finalPopup = popup;
                final View finalViewAnchor = viewAnchor;
                final PopupPosition finalPosition = position;
                pi.width = maxWidth;
                pi.height = contentHeight;
                if (openPopups != null){
                    synchronized (openPopups){
                        // The popup is registered before it is shown, so a dismiss call made
                        // before the posted show runs can already find it.
                        openPopups.put(popup, pi);
                    }
                }
                // Showing is posted to the anchor's message queue instead of done at once, so the
                // window is not shown from the middle of the current call.
                viewAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((finalPopup != null) && (finalViewAnchor != null)) {
                            finalPopup.showAtLocation(finalViewAnchor, finalPosition.gravity, finalPosition.offsetX, finalPosition.offsetY);
                        }

                    }
                });
                return;
            }
        }

        pi.width = maxWidth;
        pi.height = contentHeight;
        if (openPopups != null){
            synchronized (openPopups){
                openPopups.put(popup, pi);
            }
        }

        final PopupWindow finalPopup = popup;
        final View finalViewAnchor = viewAnchor;
        viewAnchor.post(new Runnable() {
            @Override
            public void run() {
                if ((finalPopup != null) && (finalViewAnchor != null)) {
                    finalPopup.showAsDropDown(finalViewAnchor);
                }
            }
        });
    }

    public static class PopupPosition{
        public int offsetX;
        public int offsetY;
        public int gravity;
    }

    /**
     * Gets the popup's final size and the screen size, and returns the gravity and offsets for
     * showAtLocation. Returning null selects the drop-down position.
     */
    public interface PositionCallback{
        PopupPosition computePosition(View viewAnchor, int width, int height, int screenWidth, int screenHeight);
    }
}
