/*
 * Builds and shows the app's main navigation menu in a dialog, either inside this activity
 * (onCreate) or over another BaseActivity (createMainMenuDialogForActivity). buildMenuItems turns
 * the login state, available updates, admin links, the user's organizations and communities and
 * the section list into MenuItem2 trees. Each item gets an id from nextItemId, and its click tag
 * goes into itemTags under the same id. createItemView inflates one row per top-level item, and
 * onItemClick then opens a popup of children, expands a row in place, or hands the tag to a
 * TagClickListener. All state is static and shared by both routes, so clearMenu must run when a
 * menu closes before another can open, and layoutHeader fits the logo and brand icon to the widths
 * that were measured.
 */
package ru.talvovan.app_288000054297;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.model.AccountManager;
import app.model.CatalogItem;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;

import app.contacts.FontSettingsPanel;
import display.StringUtils;

import app.sections.SectionSeeder;

import app.adapter.AlarmPanelHolder;
import app.adapter.CatalogUser;
import app.adapter.MainMenuAdapter;
import ru.talvovan.app_288000054297.MenuItem2;
import app.adapter.NotificationIcon;

import app.session.NetClient;
import app.session.SessionManager;

import app.text.TextUtils2;
import app.text.UrlParams;

import app.ui.AnimationHelper;
import app.ui.ApkUpdater;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.DialogFactory;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import core.GroupSource;
import app.ui.HomepageState;
import app.ui.HomepageState.HomepageLink;
import core.IconAnimTarget;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.PrefsCache;
import app.ui.ResourceHelper;
import app.ui.ScreenMetrics;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;

import ru.talvovan.app_288000054297.utils.AppUpdater;
import ru.talvovan.app_288000054297.utils.LinearLayoutAnimEnd;
import ru.talvovan.app_288000054297.utils.SwipeScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Nearly every member is static, so the activity route and the dialog route share one set of views
 * and lists. The activity itself only answers cancel of its own dialog, and its click callback
 * does nothing.
 */
public class MainMenuActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Set in onCreate and cleared by finishWithResult and onDestroy. finishWithResult does nothing
     * while it is null, so only the activity route can return a chosen fragment code to its
     * caller.
     */
    private static MainMenuActivity instance;
    /**
     * The single dialog that shows the menu on either route. clearMenu dismisses and nulls it, and
     * createMainMenuDialogForActivity refuses to open a second menu while it is still set.
     */
    public static Dialog menuDialog;
    /**
     * Root view inflated from activity_main_menu. Besides holding the header and item views, a
     * non-null value marks a menu as open, and onItemClick places child popups and measures
     * offsets against it.
     */
    private static View mainView;

    /**
     * Header views found in mainView. measureHeader sizes the header from whichever of them are
     * non-null, and refreshHeader writes the current user's avatar and name into them.
     */
    private static ImageView userImage;
    private static ImageView dropDownImage;
    private static ImageView brandIconImage;
    private static TextView userNameView;

    /**
     * Stack of child-item popups in the order onItemClick opened them, with the last entry on top.
     * dismissLastPopup removes from the end, while dismissPopups closes all of them without
     * emptying the list.
     */
    private static ArrayList<PopupWindow> popupWindows = new ArrayList<>();

    /**
     * Views of the current menu layout, looked up from mainView and nulled by clearMenu.
     * buildMenuItems adds row views only when itemsLayout is set, which the dialog route does and
     * onCreate does not.
     */
    private static ExpandableListView itemsList = null;
    private static LinearLayout itemsLayout = null;
    private static LinearLayout headerLayout = null;
    private static RelativeLayout headerRelay = null;
    private static LinearLayout logoLayout = null;
    private static ImageView logoImage = null;
    private static LinearLayout userLayout = null;
    private static SwipeScrollView itemsScrollView = null;

    /**
     * The logo drawable sized by layoutHeader, and the brand drawable whose bitmap bounds the
     * brand icon. Both are rebuilt for each menu and dropped by clearMenu.
     */
    private static BitmapDrawable logoD = null;
    private static BitmapDrawable brandD = null;

    /**
     * Adapter used only by the activity route, which shows the items in itemsList rather than in
     * itemsLayout.
     */
    private static MainMenuAdapter adapter = null;

    /**
     * Animation playing while the menu closes. While it is non-null, closeMenuDialog returns at
     * once, so repeated swipes start only one close.
     */
    private static Animation closeAnimation = null;

    /**
     * Receives EventBus messages while the dialog menu is open and rebuilds or refreshes the menu.
     * clearMenu unregisters it and drops it.
     */
    private static Handler eventHandler = null;

    /**
     * Top-level items currently shown. buildMenuItems replaces its contents while holding the
     * list's monitor, and clearMenu swaps in a fresh list.
     */
    private static List<MenuItem2> items = new ArrayList<>();
    /**
     * Top-level items as built by buildMenuItems. findItemById searches them and, recursively,
     * their children, and onItemClick removes an item from here when it expands that item in
     * place.
     */
    private static List<MenuItem2> visibleItems = new ArrayList<>();
    /**
     * Flat list of every built item, child rows included. findAllItemById scans it when the tree
     * search finds nothing.
     */
    private static List<MenuItem2> allItems = new ArrayList<>();
    /**
     * Maps an item id to the tag handed to TagClickListener. onItemClick returns false for an id
     * without an entry, so each item has its id put here right next to where it is created.
     */
    private static HashMap<Long, String> itemTags = new HashMap<>();
    /**
     * Keyed by the id of a toggling row. onClickDocParent makes every row listed under that id in
     * hideSetsById visible and every row listed in showSetsById gone.
     */
    private static HashMap<Long, HashSet<Long>> hideSetsById = new HashMap<>();
    private static HashMap<Long, HashSet<Long>> showSetsById = new HashMap<>();
    /**
     * Ids whose click opens a popup listing the item's children instead of passing the item's tag
     * on.
     */
    private static HashSet<Long> groupItemIds = new HashSet<>();
    /**
     * Ids that onItemClick expands in place on the first click. Once the item is expanded, the
     * mapped value replaces its click tag.
     */
    private static HashMap<Long, String> expandOnClickIds = new HashMap<>();

    /**
     * Widest measured item or header, in pixels, and -1 before the first measure. layoutHeader
     * caps the header width with it whenever it is positive.
     */
    private static int maxWidth = -1;
    /**
     * Lower bound applied whenever maxWidth is computed. buildMenuItems resets it to -1, so any
     * measured width wins.
     */
    private static int minWidth = -1;
    /**
     * Header width set by the most recent layoutHeader call.
     */
    private static int savedWidth = -1;
    /**
     * Header height from measureHeader. layoutHeader subtracts it from the height left over for
     * the brand icon.
     */
    private static int headerHeight = -1;
    /**
     * Id counter. Each created item takes the current value and the counter is then incremented,
     * so ids are unique within one build. buildMenuItems and clearMenu reset it to zero.
     */
    private static long nextItemId = 0L;

    /**
     * Avatar width plus its left margin and the dropdown margin, set when the dialog menu is
     * built. layoutHeader uses iconOffset - 5 as the logo's left margin when the logo is narrower
     * than the header.
     */
    private static int iconOffset = 0;
    /**
     * Half the difference between the tallest header element and the name text. measureHeader
     * computes it, and it is subtracted from the user row's bottom padding.
     */
    private static int captionOffset = 0;

    /**
     * Animation targets registered through BaseActivity.applyAnimation, grouped by animation code.
     * clearMenu removes them from AnimationHelper and clears each set.
     */
    private static HashMap<Integer, HashSet<Object>> attachedViews = new HashMap<>();

    /**
     * Sets the neighbour flags that control row spacing. Every non-null item except the first gets
     * hasPrevious, every one except the last gets hasNext, and nulls are skipped. For [A, null,
     * B], A ends with hasNext only and B with hasPrevious only. A null or empty list is left
     * alone.
     */
    public static void markFirstAndLast(ArrayList<MenuItem2> items) {
        if (items == null || items.size() == 0)
            return;

        int count = items.size();

        MenuItem2 last = null;

        for (int i = 0; i < count; i++) {
            MenuItem2 current = items.get(i);

            if (current != null) {
                current.hasPrevious = last != null;

                if (last != null)
                    last.hasNext = true;

                last = current;
            }
        }

        if (last != null) {
            last.hasNext = false;
        }
    }

    /**
     * True only when the element's is_inner_area property equals "true", ignoring case. Rows for
     * such entities get the inner-entity icon.
     */
    public static boolean isInnerArea(Element element) {
        if (element == null)
            return false;

        return element.getProperty("is_inner_area", "").toLowerCase().equals("true");
    }

    /**
     * Reports whether the list is scrolled to its end, which SwipeGestureListener requires before
     * an upward fling may close the menu. A null list gives false. An empty adapter, or a list
     * with no child views, counts as at the end. Otherwise the last adapter row must be visible
     * and its bottom must lie inside the list height.
     */
    public static boolean isListAtEnd(ExpandableListView listView) {
        boolean atEnd = false;

        if (listView == null)
            return false;

        Adapter listAdapter = listView.getAdapter();

        if (listAdapter == null || listAdapter.getCount() == 0)
            return true;

        if (listView.getChildCount() == 0)
            return true;

        int count = listAdapter.getCount();
        int firstVisible = listView.getFirstVisiblePosition();

        // lastVisible - first + 1 + first reduces to lastVisible + 1. With 10 rows, first 4 and
        // last 9, the test passes and child index 10 - 1 - 4 = 5 is the view of the last row.
        if (listView.getLastVisiblePosition() - firstVisible + 1 + firstVisible >= count) {
            View lastChild = listView.getChildAt(count - 1 - firstVisible);

            if (lastChild != null && lastChild.getBottom() - 0 <= listView.getHeight())
                atEnd = true;
        }

        return atEnd;
    }

    /**
     * Recomputes maxWidth from the widest current item, then widens it to the header width if that
     * is larger. refreshHeader calls it after the avatar or name changes, since the name width
     * feeds the header width.
     */
    public static void updateMenuSizes(BaseActivity activity) {
        int maxW = 0;

        for (int i = 0; i < items.size(); i++) {
            int w = measureItemWidth(items.get(i), activity);

            if (w > maxW)
                maxW = w;
        }

        int minW = minWidth;
        maxWidth = minW > maxW ? minW : maxW;

        // measureHeader must run before the padding below, because it sets captionOffset.
        Point offSize = measureHeader(activity, TextScaler.dpToPx(25.0F, activity));

        ScreenMetrics.update(activity);

        // For example, spacing 20 and captionOffset 5 give the user row a bottom padding of 5 px.
        int th = ScreenMetrics.spacing / 2 - captionOffset;

        View user = userLayout;

        if (user != null) {
            user.setPadding(user.getPaddingLeft(), userLayout.getPaddingTop(), userLayout.getPaddingRight(), th);
        }

        int wX = offSize.x;

        headerHeight = offSize.y;

        if (wX > maxWidth)
            maxWidth = wX;
    }

    /**
     * Rebuilds every menu list from nothing for the current login state. curId is the tag of the
     * section now open; its row is marked activated and repeated as a visible sub item. canAdd
     * adds the add-group row to the active group's list. At the end the top-level items are copied
     * into items and, when itemsLayout exists, inflated into rows.
     */
    public static void buildMenuItems(final BaseActivity activity, String curId, boolean isReopen, boolean canAdd) {
        visibleItems.clear();
        allItems.clear();
        itemTags.clear();
        groupItemIds.clear();
        expandOnClickIds.clear();
        hideSetsById.clear();
        showSetsById.clear();

        // Ids restart at zero here, so any id kept from an earlier build is stale.
        nextItemId = 0L;

        minWidth = -1;

        // toggles the hidden main items and the duplicated selected items of a section group
        final View.OnClickListener onClickDocParent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null)
                    return;

                if (itemsLayout == null || itemsLayout.getChildCount() == 0)
                    return;

                Object tag = v.getTag();

                if (tag == null || !(tag instanceof MenuItem2))
                    return;

                // The tag is the MenuItem2 placed on the clicked view. That is either the row
                // tagged below in this method or the dropdown icon tagged in createItemView, and
                // its id selects the show and hide sets.
                long id = ((MenuItem2) tag).id;

                HashSet<Long> ids = hideSetsById.get(id);
                HashSet<Long> idsv = showSetsById.get(id);

                boolean hasShown = ids != null && ids.size() > 0;
                boolean hasHidden = idsv != null && idsv.size() > 0;

                if (!hasShown && !hasHidden)
                    return;

                // Rows are matched through the MenuItem2 stored as their tag, so only rows built
                // by this method are affected.
                for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                    View vi = itemsLayout.getChildAt(i);

                    if (vi == null)
                        continue;

                    Object childTag = vi.getTag();

                    if (childTag == null || !(childTag instanceof MenuItem2))
                        continue;

                    MenuItem2 itm = (MenuItem2) childTag;

                    View img = vi.findViewById(R.id.mainMenuItemDropdownImage);

                    Rect r = new Rect();

                    // Rows listed under hideSetsById become visible and get a padded dropdown
                    // arrow.
                    if (hasShown && ids.contains(itm.id)) {
                        vi.setVisibility(View.VISIBLE);
                        img.setVisibility(View.GONE);

                        img.setVisibility(View.VISIBLE);
                        int pad = TextScaler.dpToPx(5.0F, activity);
                        img.setPadding(pad, pad, pad, pad);
                    }

                    // Rows listed under showSetsById are hidden. Because this runs after the show
                    // step, a row in both sets ends up hidden.
                    if (hasHidden && idsv.contains(itm.id)) {
                        vi.setVisibility(View.GONE);
                    }

                    vi.requestLayout();
                    vi.invalidate();
                }

                itemsLayout.requestLayout();
                itemsLayout.invalidate();
            }
        };

        // Logged-out menu: login and registration rows, an optional update row, admin links from
        // HomepageState, an optional collapsible section group, and the about row.
        if (!NetClient.isLoggedIn()) {

            // Every row follows the same pattern: create it with nextItemId, store its tag under
            // that id, then increment. This keeps the item's id and its itemTags key equal.
            visibleItems.add(createMenuItem("Вход", iconTag(""), "show_auth_dialog", false, false, true, nextItemId));
            itemTags.put(nextItemId, "show_auth_dialog");
            nextItemId++;

            visibleItems.add(createMenuItem("Регистрация", iconTag(""), "go_to_register", false, true, false, nextItemId));
            itemTags.put(nextItemId, "go_to_register");
            nextItemId++;

            // When AppUpdater already reports an update, ApkUpdater.checkUpdate is not called.
            boolean hasUpdate = AppUpdater.hasUpdate();
            boolean upgradeExists = hasUpdate || ApkUpdater.checkUpdate() > 0;

            if (upgradeExists) {
                String updateName;

                boolean isAvMandatory;

                // Three cases. A mandatory update gets the urgent caption and the yellow icon. No
                // AppUpdater update, or a postpone that has not expired, gets the plain caption
                // and the white icon. An expired postpone gets the plain caption with the yellow
                // icon.
                if (hasUpdate && AppUpdater.isMandatoryUpdate()) {
                    updateName = "Установить важное обновление!";
                    isAvMandatory = true;
                } else if (!hasUpdate || !AppUpdater.isPostponeExpired()) {
                    updateName = "Обновить приложение";
                    isAvMandatory = false;
                } else {
                    updateName = "Обновить приложение";
                    isAvMandatory = true;
                }

                MenuItem2 itemNewVersion = createMenuItemFull(updateName, iconTag(String.format("vmg_upgrade_%s", isAvMandatory ? "yellow" : "white")), "MMA.MAIN_MENU_NEW_VERSION_ITEM", true, false, false, false, nextItemId);
                itemTags.put(nextItemId, "MMA.MAIN_MENU_NEW_VERSION_ITEM");
                nextItemId++;
                visibleItems.add(itemNewVersion);
            }

            // Links are filtered first, so that i == 0 and the last index in the next loop refer
            // to shown links only.
            ArrayList<HomepageLink> extraLinks = HomepageState.getExtraLinks();

            if (extraLinks != null && extraLinks.size() > 0) {
                ArrayList<HomepageLink> shownLinks = new ArrayList<>();

                for (int i = 0; i < extraLinks.size(); i++) {
                    HomepageLink link = extraLinks.get(i);

                    if (link == null)
                        continue;

                    if (!link.isVisible(true))
                        continue;

                    shownLinks.add(link);
                }

                for (int i = 0; i < shownLinks.size(); i++) {
                    HomepageLink link = shownLinks.get(i);

                    String caption = link.title;

                    // Link data travels as JSON inside the tag "main_menu_admin_link=<json>". A
                    // failing put is ignored, which leaves the object partial.
                    JSONObject linkJson = new JSONObject();

                    try {
                        linkJson.put("open_in_app", String.valueOf(link.openInApp));
                        linkJson.put("caption", caption);
                        linkJson.put("url", link.href);
                    } catch (Exception ex) {

                    }

                    String s2 = String.format("main_menu_admin_link=%s", linkJson.toString());

                    // Only the first link is separated. With three links, the (hasPrevious,
                    // hasNext) flags are (false, true), (true, true) and (true, false).
                    MenuItem2 itemLink = createMenuItemFull(caption, iconTag(StringUtils.getIconForUrl(link.href)), s2, i == 0, i > 0, i < shownLinks.size() - 1, false, nextItemId);

                    itemTags.put(nextItemId, s2);
                    visibleItems.add(itemLink);

                    nextItemId++;
                }
            }

            // c counts the sections available among homepage, authorized channels and service
            // channels. The collapsible group is built only when at least two of them exist.
            int c = ContactsMainMenuActivity.canShowHomepage() ? 1 : 0;

            if (HomepageState.hasAuthorizedChannels()) c++;
            if (HomepageState.hasServiceChannels()) c++;

            // Every section row starts hidden. The first available one becomes the toggler, with
            // onClickDocParent as its click listener. The row matching curId is repeated as a
            // visible sub item that also toggles.
            if (c > 1) {
                HashSet<Long> chItems = new HashSet<>();
                HashSet<Long> hideSet = new HashSet<>();

                long helperItemId;
                long helperSubItemId;

                boolean hasHelper;

                if (ContactsMainMenuActivity.canShowHomepage()) {
                    String title = ContactsMainMenuActivity.getStartpageCode();

                    // curId comes from menuIdForFragment, so a match means that section's fragment
                    // is the one open.
                    boolean activated = "main_menu_brandhome".equals(curId);

                    MenuItem2 item = createMenuItemFull(title, iconTag("vmg_main_menu_item_brandhome_inverted"), "main_menu_brandhome", true, false, true, activated, nextItemId);
                    item.hidden = true;
                    item.clickListener = onClickDocParent;
                    itemTags.put(nextItemId, "main_menu_brandhome");
                    hideSet.add(nextItemId);

                    helperItemId = nextItemId;

                    visibleItems.add(item);

                    nextItemId++;

                    if (activated) {
                        MenuItem2 subItem = createMenuItemFull(title, iconTag("vmg_main_menu_item_brandhome_inverted"), "main_menu_brandhome", true, false, false, activated, nextItemId);
                        subItem.clickListener = onClickDocParent;
                        itemTags.put(nextItemId, "main_menu_brandhome");

                        visibleItems.add(subItem);

                        helperSubItemId = nextItemId;

                        chItems.add(helperSubItemId);

                        nextItemId++;
                    } else {
                        helperSubItemId = 0L;
                    }

                    hasHelper = true;
                } else {
                    helperSubItemId = 0L;
                    hasHelper = false;
                    helperItemId = 0L;
                }

                if (HomepageState.hasAuthorizedChannels()) {
                    String title = TextUtils2.getString(activity, R.string.action_forums_name);

                    boolean activated = "main_menu_forums".equals(curId);

                    // Forums start the block (separated) when no homepage row precedes them, and
                    // follow it (hasPrevious) otherwise.
                    MenuItem2 item = createMenuItemFull(title, iconTag("vmg_main_menu_item_forums_inverted"), "main_menu_forums", !hasHelper, hasHelper, true, activated, nextItemId);
                    item.hidden = true;
                    itemTags.put(nextItemId, "main_menu_forums");
                    hideSet.add(nextItemId);

                    // Zero means no toggler has been chosen yet. Id zero is taken by the login row
                    // in this branch, so no section row can have it.
                    if (helperItemId == 0L) {
                        item.clickListener = onClickDocParent;
                        helperItemId = nextItemId;
                    }

                    visibleItems.add(item);

                    nextItemId++;

                    if (activated) {
                        MenuItem2 subItem = createMenuItemFull(title, iconTag("vmg_main_menu_item_forums_inverted"), "main_menu_forums", true, false, false, activated, nextItemId);
                        subItem.clickListener = onClickDocParent;
                        itemTags.put(nextItemId, "main_menu_forums");

                        visibleItems.add(subItem);

                        helperSubItemId = nextItemId;

                        chItems.add(helperSubItemId);

                        nextItemId++;
                    }
                }

                if (HomepageState.hasServiceChannels()) {
                    String title = TextUtils2.getString(activity, R.string.action_services_name);

                    boolean activated = "main_menu_services".equals(curId);

                    MenuItem2 item = createMenuItemFull(title, iconTag("vmg_main_menu_item_apps_inverted"), "main_menu_services", false, true, true, activated, nextItemId);
                    item.hidden = true;
                    itemTags.put(nextItemId, "main_menu_services");
                    hideSet.add(nextItemId);

                    if (helperItemId == 0L) {
                        item.clickListener = onClickDocParent;
                        helperItemId = nextItemId;
                    }

                    visibleItems.add(item);

                    nextItemId++;

                    if (activated) {
                        MenuItem2 subItem = createMenuItemFull(title, iconTag("vmg_main_menu_item_apps_inverted"), "main_menu_services", true, false, false, activated, nextItemId);
                        subItem.clickListener = onClickDocParent;
                        itemTags.put(nextItemId, "main_menu_services");

                        visibleItems.add(subItem);

                        helperSubItemId = nextItemId;
                        chItems.add(helperSubItemId);

                        nextItemId++;
                    }
                }

                // The two maps are cross-wired. Clicking the sub item shows all section rows and
                // hides the sub item itself; clicking the toggler shows the sub item again and
                // hides the section rows. With no active section, the sub item id stays zero.
                hideSetsById.put(helperSubItemId, hideSet);
                showSetsById.put(helperSubItemId, chItems);

                hideSetsById.put(helperItemId, chItems);
                showSetsById.put(helperItemId, hideSet);
            }

            // The about row ends the logged-out menu.
            MenuItem2 itemAbout = createMenuItem("О приложении", iconTag("vmg_main_menu_item_about_white"), "app_about", true, false, false, nextItemId);
            visibleItems.add(itemAbout);
            itemTags.put(nextItemId, "app_about");
            nextItemId++;

        } else {
            // Logged-in menu: organization and community lists shaped by the active group,
            // notifications, an optional update row, links from the homepage JSON, the collapsible
            // section group, then settings, catalogue and search.
            long subItemId = 0L;

            UserContact currentUser = NetClient.getUserObject();

            Element activeElement = SectionSeeder.getActiveGroup();

            // Without an active group, two parent rows list the user's organizations and
            // communities, each opening as a popup.
            if (activeElement == null) {

                MenuItem2 organizationsItem = createMenuItemFull("Мои организации", iconTag("vmg_organization"), "main_menu_orgs", true, false, true, false, nextItemId);

                itemTags.put(nextItemId, "main_menu_orgs");

                // Putting the id in groupItemIds makes a click on this row open its children in a
                // popup.
                groupItemIds.add(nextItemId);

                nextItemId++;

                ArrayList<MenuItem2> orgItems = new ArrayList<>();

                int orgCount;

                if (currentUser != null) {
                    Element userOrg = currentUser.getOrganization();

                    if (userOrg != null) {
                        String entityIcon = isInnerArea(userOrg) ? "vmg_inner_entity" : "";

                        orgItems.add(createEntityMenuItem(userOrg.getDisplayName(), iconTag(entityIcon), "main_menu_element_info_" + userOrg.getCode(), false, true, true, false, nextItemId, userOrg));

                        itemTags.put(nextItemId, "main_menu_element_info_" + userOrg.getCode());

                        nextItemId++;

                        orgCount = 1;
                    } else {
                        orgCount = 0;
                    }

                    HashMap<Element, HashSet<Element>> groupsByContact = UserContact.groupsByContact;

                    if (groupsByContact != null) {
                        HashSet<Element> sharedGroups = groupsByContact.get(currentUser);
                        // The set is copied so that removing the user's own organization leaves
                        // the shared map untouched.
                        HashSet<Element> userGroups = sharedGroups != null ? new HashSet<>(sharedGroups) : null;

                        if (userGroups != null && userGroups.size() > 0) {
                            if (userOrg != null)
                                userGroups.remove(userOrg);

                            ArrayList<Element> listViaSet = new ArrayList<>();
                            listViaSet.addAll(userGroups);

                            // With a null pinned element, the comparator orders by display name
                            // only.
                            Collections.sort(listViaSet, new EntityFirstComparator(null));

                            for (int i = 0; i < listViaSet.size(); i++) {
                                Element org = listViaSet.get(i);

                                if (org == null)
                                    continue;

                                String entityIcon = isInnerArea(org) ? "vmg_inner_entity" : "";

                                orgItems.add(createEntityMenuItem(org.getDisplayName(), iconTag(entityIcon), "main_menu_element_info_" + org.getCode(), false, true, true, false, nextItemId, org));
                                itemTags.put(nextItemId, "main_menu_element_info_" + org.getCode());
                                nextItemId++;

                                orgCount++;
                            }
                        }
                    }
                } else {
                    orgCount = 0;
                }

                // Flags are set before the placeholder and add rows are appended, so those two
                // rows keep the flags they were created with.
                markFirstAndLast(orgItems);

                // A placeholder row with the noel tag stands in for an empty list.
                if (orgCount == 0) {
                    orgItems.add(createMenuItemFull("Нет организаций", iconTag(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                    itemTags.put(nextItemId, "main_menu_element_info_noel");

                    nextItemId++;
                }

                // The add row closes the list and is separated from the entries above it.
                orgItems.add(createMenuItemFull("Добавить организацию", iconTag("vmg_plus_white"), "main_menu_orgs_add_org", true, false, false, false, nextItemId));
                itemTags.put(nextItemId, "main_menu_orgs_add_org");
                nextItemId++;

                organizationsItem.setChildren(orgItems);
                organizationsItem.showArrowWhenExpanded = true;
                organizationsItem.showArrowWhenCollapsed = true;

                visibleItems.add(organizationsItem);
                // Children also go into allItems, so clicks coming from popups can be resolved by
                // id.
                allItems.addAll(orgItems);

                MenuItem2 communitiesItem = createMenuItemFull("Сообщества", iconTag("vmg_community"), "main_menu_communities", false, true, false, false, nextItemId);
                itemTags.put(nextItemId, "main_menu_communities");

                groupItemIds.add(nextItemId);

                nextItemId++;

                ArrayList<MenuItem2> communityItems = new ArrayList<>();

                int communityCount;

                if (currentUser != null) {
                    Element userCommunity = currentUser.getCommunity();

                    // The user's own community is listed first, but only when isSelectableGroup
                    // accepts it.
                    if (userCommunity != null && isSelectableGroup(userCommunity)) {
                        String entityIcon = isInnerArea(userCommunity) ? "vmg_inner_entity" : "";

                        communityItems.add(createEntityMenuItem(userCommunity.getDisplayName(), iconTag(entityIcon), "main_menu_element_info_" + userCommunity.getCode(), false, true, true, false, nextItemId, userCommunity));
                        itemTags.put(nextItemId, "main_menu_element_info_" + userCommunity.getCode());
                        nextItemId++;

                        communityCount = 1;
                    } else {
                        communityCount = 0;
                    }

                    HashSet<Element> communitiesUser = UserContact.communitiesByContact.get(currentUser);
                    HashSet<Element> communitiesUserCopy = new HashSet<>();

                    if (communitiesUser != null)
                        communitiesUserCopy.addAll(communitiesUser);

                    if (communitiesUserCopy.size() > 0) {
                        if (userCommunity != null)
                            communitiesUserCopy.remove(userCommunity);

                        // Communities rejected by isSelectableGroup are removed before the nodes
                        // are built.
                        Iterator<Element> iter = communitiesUserCopy.iterator();

                        while (iter.hasNext()) {
                            if (!isSelectableGroup(iter.next()))
                                iter.remove();
                        }

                        // The remaining communities become catalog nodes sorted by name.
                        // buildEntityItem assigns their ids and tags itself and may nest child
                        // nodes under a group row.
                        ArrayList<CatalogItem> listViaSet = sortedEntityNodes(CatalogItem.fromElements(communitiesUserCopy));

                        int count = listViaSet.size();

                        for (int i = 0; i < count; i++) {
                            MenuItem2 communityItem = buildEntityItem(listViaSet.get(i));

                            if (communityItem != null) {
                                communityItems.add(communityItem);
                                communityCount++;
                            }
                        }
                    }
                } else {
                    communityCount = 0;
                }

                markFirstAndLast(communityItems);

                if (communityCount == 0) {
                    communityItems.add(createMenuItemFull("Нет сообществ", iconTag(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                    itemTags.put(nextItemId, "main_menu_element_info_noel");
                    nextItemId++;
                }

                communityItems.add(createMenuItemFull("Добавить сообщество", iconTag("vmg_plus_white"), "main_menu_communities_add_community", true, false, false, false, nextItemId));
                itemTags.put(nextItemId, "main_menu_communities_add_community");
                nextItemId++;

                communitiesItem.setChildren(communityItems);
                communitiesItem.showArrowWhenExpanded = true;
                communitiesItem.showArrowWhenCollapsed = true;

                visibleItems.add(communitiesItem);
                allItems.addAll(communityItems);
            } else {
                // With an active group, the menu shows that group first, either as a plain row or
                // as the parent of its subgroups. fromOrganization selects the organization icon
                // and captions.
                boolean fromOrganization = SectionSeeder.isMainAppGroup() || SectionSeeder.isOrganizationGroup() || activeElement.isOrganization();

                boolean firmTyped = SectionSeeder.isFirmTyped();

                // collectGroups puts the active element first, so a size of 1 means it has no
                // listable subgroups.
                ArrayList<Element> groups = collectGroups(activeElement, fromOrganization, firmTyped);

                String icon = fromOrganization ? "vmg_organization" : "vmg_community";

                MenuItem2 activeItem;

                // Without add rights and without subgroups, the row opens the group's info
                // directly. Otherwise it becomes a popup parent.
                if (!canAdd && groups.size() == 1) {
                    String tag = String.format("main_menu_element_info_%s", activeElement.getCode());

                    activeItem = createMenuItemFull(activeElement.getDisplayName(), iconTag(icon), tag, false, true, false, false, nextItemId);
                    itemTags.put(nextItemId, tag);
                    nextItemId++;
                } else {
                    activeItem = createMenuItemFull(activeElement.getDisplayName(), iconTag(icon), "main_menu_app_item", false, true, false, false, nextItemId);

                    // onItemClick reads the click tag from itemTags, so this parent reports
                    // main_menu_main_app_element rather than the value of its own tag field.
                    itemTags.put(nextItemId, "main_menu_main_app_element");
                    groupItemIds.add(nextItemId);

                    nextItemId++;

                    ArrayList<MenuItem2> groupItems = new ArrayList<>();

                    for (int i = 0; i < groups.size(); i++) {
                        Element group = groups.get(i);

                        if (group == null)
                            continue;

                        String entityIcon = isInnerArea(group) ? "vmg_inner_entity" : "";

                        String tag = "main_menu_element_info_" + group.getCode();

                        // Group rows start without neighbour flags; markFirstAndLast sets them
                        // once the list is complete.
                        MenuItem2 groupItem = createMenuItemFull(group.getDisplayName(), iconTag(entityIcon), tag, false, false, false, false, nextItemId);
                        itemTags.put(nextItemId, tag);
                        groupItems.add(groupItem);

                        nextItemId++;
                    }

                    markFirstAndLast(groupItems);

                    // The add row's caption and tag depend on whether the active group is an
                    // organization.
                    if (canAdd) {
                        String title = fromOrganization ? "Добавить отдел" : "Добавить группу";
                        String tag = fromOrganization ? "main_menu_element_org_add_community" : "main_menu_element_community_add_community";

                        groupItems.add(createMenuItemFull(title, iconTag("vmg_plus_white"), tag, true, false, false, false, nextItemId));
                        itemTags.put(nextItemId, tag);
                        nextItemId++;
                    }

                    activeItem.setChildren(groupItems);
                    activeItem.showArrowWhenExpanded = true;
                    activeItem.showArrowWhenCollapsed = true;

                    allItems.addAll(groupItems);
                }

                visibleItems.add(activeItem);

                // Firm-typed groups get no organization or community lists.
                if (!firmTyped) {
                    ArrayList<Element> orgs = new ArrayList<>();

                    Element topOrg;

                    // Inside an organization, the list holds the user's other groups and own
                    // organization, minus the active one, with the active element pinned first.
                    if (fromOrganization) {
                        if (currentUser != null) {
                            HashMap<Element, HashSet<Element>> groupsByContact = UserContact.groupsByContact;

                            if (groupsByContact != null) {
                                HashSet<Element> sharedGroups = groupsByContact.get(currentUser);
                                HashSet<Element> userGroups = sharedGroups != null ? new HashSet<>(sharedGroups) : null;

                                if (userGroups != null) {
                                    Element userOrg = currentUser.getOrganization();

                                    if (userOrg != null)
                                        userGroups.add(userOrg);

                                    userGroups.remove(activeElement);

                                    orgs.addAll(userGroups);
                                }
                            }
                        }

                        topOrg = activeElement;
                    } else if (currentUser != null) {
                        topOrg = currentUser.getOrganization();

                        HashMap<Element, HashSet<Element>> groupsByContact = UserContact.groupsByContact;

                        if (groupsByContact != null) {
                            HashSet<Element> sharedGroups = groupsByContact.get(currentUser);
                            HashSet<Element> userGroups = sharedGroups != null ? new HashSet<>(sharedGroups) : null;

                            if (userGroups != null) {
                                if (topOrg != null)
                                    userGroups.remove(topOrg);

                                orgs.addAll(userGroups);
                            }
                        }
                    } else {
                        topOrg = null;
                    }

                    MenuItem2 organizationsItem = createMenuItemFull("Мои организации", iconTag("vmg_organization"), "main_menu_orgs", false, false, false, false, nextItemId);
                    itemTags.put(nextItemId, "main_menu_orgs");
                    groupItemIds.add(nextItemId);
                    nextItemId++;

                    ArrayList<MenuItem2> orgItems = new ArrayList<>();

                    int orgCount;

                    // The other organizations are sorted by name, and the pinned one is inserted
                    // at index 0.
                    if (topOrg == null && orgs.size() <= 0) {
                        orgCount = 0;
                    } else {
                        Collections.sort(orgs, new EntityFirstComparator(null));

                        if (topOrg != null)
                            orgs.add(0, topOrg);

                        orgCount = 0;

                        for (int i = 0; i < orgs.size(); i++) {
                            Element org = orgs.get(i);

                            if (org == null)
                                continue;

                            String entityIcon = isInnerArea(org) ? "vmg_inner_entity" : "";

                            orgItems.add(createEntityMenuItem(org.getDisplayName(), iconTag(entityIcon), "main_menu_element_info_" + org.getCode(), false, false, false, false, nextItemId, org));

                            itemTags.put(nextItemId, "main_menu_element_info_" + org.getCode());

                            nextItemId++;

                            orgCount++;
                        }
                    }

                    if (orgCount == 0) {
                        orgItems.add(createMenuItemFull("Нет организаций", iconTag(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                        itemTags.put(nextItemId, "main_menu_element_info_noel");
                        nextItemId++;
                    }

                    // Here the flags are set after the placeholder is added, so a lone placeholder
                    // gets neither neighbour flag.
                    markFirstAndLast(orgItems);

                    orgItems.add(createMenuItemFull("Добавить организацию", iconTag("vmg_plus_white"), "main_menu_orgs_add_org", true, false, false, false, nextItemId));
                    itemTags.put(nextItemId, "main_menu_orgs_add_org");
                    nextItemId++;

                    organizationsItem.setChildren(orgItems);
                    organizationsItem.showArrowWhenExpanded = true;
                    organizationsItem.showArrowWhenCollapsed = true;

                    allItems.addAll(orgItems);

                    visibleItems.add(organizationsItem);

                    ArrayList<Element> communities = new ArrayList<>();

                    // Inside a community the active element heads the community list; inside an
                    // organization the user's own community does.
                    Element topCommunity = activeElement;

                    if (fromOrganization) {
                        if (currentUser != null) {
                            topCommunity = currentUser.getCommunity();

                            HashSet<Element> communitiesUser = UserContact.communitiesByContact.get(currentUser);
                            HashSet<Element> communitiesUserCopy = new HashSet<>();

                            if (communitiesUser != null)
                                communitiesUserCopy.addAll(communitiesUser);

                            if (communitiesUserCopy.size() > 0) {
                                if (topCommunity != null)
                                    communitiesUserCopy.remove(topCommunity);

                                communities.addAll(communitiesUserCopy);
                            }
                        } else {
                            topCommunity = null;
                        }
                    } else if (currentUser != null) {
                        // The user's community is added and the active one removed, so the active
                        // one is not listed twice under the pinned head.
                        Element userCommunity = currentUser.getCommunity();

                        HashSet<Element> communitiesUser = UserContact.communitiesByContact.get(currentUser);
                        HashSet<Element> communitiesUserCopy = new HashSet<>();

                        if (communitiesUser != null)
                            communitiesUserCopy.addAll(communitiesUser);

                        if (communitiesUserCopy.size() > 0) {
                            if (userCommunity != null)
                                communitiesUserCopy.add(userCommunity);

                            communitiesUserCopy.remove(activeElement);

                            communities.addAll(communitiesUserCopy);
                        }
                    }

                    // The pinned head is not filtered; only the other communities must pass
                    // isSelectableGroup.
                    if (communities.size() > 0) {
                        Iterator<Element> iter = communities.iterator();

                        while (iter.hasNext()) {
                            if (!isSelectableGroup(iter.next()))
                                iter.remove();
                        }
                    }

                    MenuItem2 communitiesItem = createMenuItemFull("Мои сообщества", iconTag("vmg_community"), "main_menu_communities", false, false, false, false, nextItemId);
                    itemTags.put(nextItemId, "main_menu_communities");
                    groupItemIds.add(nextItemId);

                    nextItemId++;

                    ArrayList<MenuItem2> communityItems = new ArrayList<>();

                    int communityCount;

                    if (topCommunity == null && communities.size() <= 0) {
                        communityCount = 0;
                    } else {
                        ArrayList<CatalogItem> listViaSet = sortedEntityNodes(CatalogItem.fromElements(communities));

                        // The head is inserted after sorting, so it stays first.
                        if (topCommunity != null)
                            listViaSet.add(0, CatalogItem.ofElement(null, topCommunity));

                        int count = listViaSet.size();

                        communityCount = 0;

                        for (int i = 0; i < count; i++) {
                            MenuItem2 communityItem = buildEntityItem(listViaSet.get(i));

                            if (communityItem != null) {
                                communityItems.add(communityItem);
                                communityCount++;
                            }
                        }
                    }

                    if (communityCount == 0) {
                        communityItems.add(createMenuItemFull("Нет сообществ", iconTag(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                        itemTags.put(nextItemId, "main_menu_element_info_noel");
                        nextItemId++;
                    }

                    markFirstAndLast(communityItems);

                    communityItems.add(createMenuItemFull("Добавить сообщество", iconTag("vmg_plus_white"), "main_menu_communities_add_community", true, false, false, false, nextItemId));
                    itemTags.put(nextItemId, "main_menu_communities_add_community");
                    nextItemId++;

                    communitiesItem.setChildren(communityItems);
                    communitiesItem.showArrowWhenExpanded = true;
                    communitiesItem.showArrowWhenCollapsed = true;

                    visibleItems.add(communitiesItem);

                    allItems.addAll(communityItems);

                    // These assignments override the flags given at creation. The active row
                    // closes the first block, and the organization and community rows form their
                    // own separated pair.
                    if (activeItem != null) {
                        activeItem.hasNext = false;
                    }

                    organizationsItem.separated = true;
                    organizationsItem.hasPrevious = false;
                    organizationsItem.hasNext = true;

                    communitiesItem.separated = false;
                    communitiesItem.hasPrevious = true;
                    communitiesItem.hasNext = false;
                }
            }

            // createItemView gives this row a badge driven by the activity's pending counter.
            visibleItems.add(createMenuItem(TextUtils2.getString(activity, R.string.action_talvovan_notifications_name), iconTag("vmg_main_menu_item_alert_inverted"), "talvovan_notifications", true, false, false, nextItemId));

            itemTags.put(nextItemId, "talvovan_notifications");

            nextItemId++;

            boolean hasUpdate = AppUpdater.hasUpdate();

            // Same update-row rule as in the logged-out branch.
            if (hasUpdate || ApkUpdater.checkUpdate() > 0) {

                String title_upgrade;

                boolean isAvMandatory;

                if (hasUpdate && AppUpdater.isMandatoryUpdate()) {
                    title_upgrade = "Установить важное обновление!";
                    isAvMandatory = true;
                } else if (!hasUpdate || !AppUpdater.isPostponeExpired()) {
                    title_upgrade = "Обновить приложение";
                    isAvMandatory = false;
                } else {
                    title_upgrade = "Обновить приложение";
                    isAvMandatory = true;
                }

                MenuItem2 itemNewVersion = createMenuItemFull(title_upgrade, iconTag(String.format("vmg_upgrade_%s", isAvMandatory ? "yellow" : "white")), "MMA.MAIN_MENU_NEW_VERSION_ITEM", true, false, false, false, nextItemId);
                itemTags.put(nextItemId, "MMA.MAIN_MENU_NEW_VERSION_ITEM");

                nextItemId++;

                visibleItems.add(itemNewVersion);
            }

            // Admin links come from the homepage data, read as URL-style parameters. The
            // HOMEPAGE_JSON value is unescaped and parsed, and its menu_extra_links array lists
            // the links.
            String homepageContent = ElementFactory.getHomepageJson();

            if (homepageContent != null && homepageContent.length() >= 0) {
                ArrayList<HomepageLink> extraLinks = new ArrayList<>();

                HashMap<String, String> params = UrlParams.parse(homepageContent);

                if (params != null && params.size() > 0) {
                    String json = TextUtils2.unescape(TextUtils2.defaultIfNull(params.get("HOMEPAGE_JSON"), ""));

                    try {
                        JSONArray ar = JsonUtils.getArray(new JSONObject(json), "menu_extra_links", null);

                        if (ar != null && ar.length() > 0) {
                            for (int i = 0; i < ar.length(); i++) {
                                try {
                                    JSONObject linkJson = ar.getJSONObject(i);

                                    // An entry needs both href and name to become a link. A
                                    // failing entry is skipped, while a failure of the whole JSON
                                    // drops every link.
                                    if (linkJson == null)
                                        continue;

                                    String link = JsonUtils.getString(linkJson, "href", null);

                                    if (link == null)
                                        continue;

                                    String caption = JsonUtils.getString(linkJson, "name", null);

                                    // open_in_app counts only when it is the integer 1. A missing
                                    // value reads as -1, which means false.
                                    boolean open_in_app = JsonUtils.getInt(linkJson, "open_in_app", -1) == 1;

                                    int show_duration = HomepageLink.parseVisibility(JsonUtils.getString(linkJson, "show", ""));

                                    if (caption != null) {
                                        HomepageLink extraLink = new HomepageLink(String.valueOf(i), link, caption, open_in_app, show_duration);

                                        if (extraLink.isVisible(false))
                                            extraLinks.add(extraLink);
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                // These rows use the same tag format and flags as the logged-out links.
                for (int i = 0; i < extraLinks.size(); i++) {
                    HomepageLink link = extraLinks.get(i);

                    String caption = link.title;

                    JSONObject linkJson = new JSONObject();

                    try {
                        linkJson.put("open_in_app", String.valueOf(link.openInApp));
                        linkJson.put("caption", caption);
                        linkJson.put("url", link.href);
                    } catch (Exception ex) {

                    }

                    String s2 = String.format("main_menu_admin_link=%s", linkJson.toString());

                    MenuItem2 itemLink = createMenuItemFull(caption, iconTag(StringUtils.getIconForUrl(link.href)), s2, i == 0, i > 0, i < extraLinks.size() - 1, false, nextItemId);

                    itemTags.put(nextItemId, s2);
                    visibleItems.add(itemLink);

                    nextItemId++;
                }
            }

            // Section group for a logged-in user: an optional homepage, then contacts, messages,
            // forums, services and marks, all hidden. The first row is the toggler and the
            // activated one is repeated as a sub item. checkedIds holds the sub items and
            // hiddenIds the section rows.
            HashSet<Long> checkedIds = new HashSet<>();
            HashSet<Long> hiddenIds = new HashSet<>();

            long typeact_Id;

            boolean hasContacts;

            if (ContactsMainMenuActivity.canShowHomepage()) {
                String title = ContactsMainMenuActivity.getStartpageCode();

                boolean activated = "main_menu_brandhome".equals(curId);

                MenuItem2 item = createMenuItemFull(title, iconTag("vmg_main_menu_item_brandhome_inverted"), "main_menu_brandhome", true, false, true, activated, nextItemId);
                item.hidden = true;
                itemTags.put(nextItemId, "main_menu_brandhome");
                item.clickListener = onClickDocParent;

                visibleItems.add(item);
                hiddenIds.add(nextItemId);

                typeact_Id = nextItemId;

                // Same as incrementing the counter.
                nextItemId = typeact_Id + 1L;

                if (activated) {
                    MenuItem2 subItem = createMenuItemFull(title, iconTag("vmg_main_menu_item_brandhome_inverted"), "main_menu_brandhome", true, false, false, activated, nextItemId);
                    subItem.clickListener = onClickDocParent;
                    itemTags.put(nextItemId, "main_menu_brandhome");

                    visibleItems.add(subItem);
                    subItemId = nextItemId;

                    checkedIds.add(subItemId);

                    nextItemId++;
                }

                hasContacts = true;
            } else {
                typeact_Id = 0L;
                hasContacts = false;
            }

            String title = TextUtils2.getString(activity, R.string.action_contacts_name);

            boolean activated = "main_menu_contacts".equals(curId);

            // Contacts start the block, and become the toggler, when there is no homepage row.
            MenuItem2 it = createMenuItemFull(title, iconTag("vmg_main_menu_item_contact_inverted"), "main_menu_contacts", !hasContacts, hasContacts, true, activated, nextItemId);

            it.hidden = true;

            itemTags.put(nextItemId, "main_menu_contacts");

            hiddenIds.add(nextItemId);

            if (!hasContacts) {
                typeact_Id = nextItemId;
                it.clickListener = onClickDocParent;
            }

            visibleItems.add(it);

            nextItemId++;

            if (activated) {
                MenuItem2 subit = createMenuItemFull(title, iconTag("vmg_main_menu_item_contact_inverted"), "main_menu_contacts", true, false, false, activated, nextItemId);

                subit.clickListener = onClickDocParent;

                itemTags.put(nextItemId, "main_menu_contacts");

                visibleItems.add(subit);
                subItemId = nextItemId;

                checkedIds.add(subItemId);

                nextItemId++;
            }

            title = TextUtils2.getString(activity, R.string.action_messages_history_name);

            activated = "main_menu_messages".equals(curId);

            it = createMenuItemFull(title, iconTag("vmg_main_menu_item_messages_inverted"), "main_menu_messages", false, true, true, activated, nextItemId);

            it.hidden = true;

            itemTags.put(nextItemId, "main_menu_messages");

            hiddenIds.add(nextItemId);

            visibleItems.add(it);

            nextItemId++;

            if (activated) {
                MenuItem2 subit = createMenuItemFull(title, iconTag("vmg_main_menu_item_messages_inverted"), "main_menu_messages", true, false, false, activated, nextItemId);

                subit.clickListener = onClickDocParent;

                itemTags.put(nextItemId, "main_menu_messages");

                visibleItems.add(subit);
                subItemId = nextItemId;

                checkedIds.add(subItemId);

                nextItemId++;
            }

            title = TextUtils2.getString(activity, R.string.action_forums_name);

            activated = "main_menu_forums".equals(curId);

            it = createMenuItemFull(title, iconTag("vmg_main_menu_item_forums_inverted"), "main_menu_forums", false, true, true, activated, nextItemId);

            it.hidden = true;

            itemTags.put(nextItemId, "main_menu_forums");

            hiddenIds.add(nextItemId);

            visibleItems.add(it);

            nextItemId++;

            if (activated) {
                MenuItem2 subit = createMenuItemFull(title, iconTag("vmg_main_menu_item_forums_inverted"), "main_menu_forums", true, false, false, activated, nextItemId);

                subit.clickListener = onClickDocParent;

                itemTags.put(nextItemId, "main_menu_forums");

                visibleItems.add(subit);
                subItemId = nextItemId;

                checkedIds.add(subItemId);

                nextItemId++;
            }

            title = TextUtils2.getString(activity, R.string.action_services_name);

            activated = "main_menu_services".equals(curId);

            it = createMenuItemFull(title, iconTag("vmg_main_menu_item_apps_inverted"), "main_menu_services", false, true, true, activated, nextItemId);

            it.hidden = true;

            itemTags.put(nextItemId, "main_menu_services");

            hiddenIds.add(nextItemId);

            visibleItems.add(it);

            nextItemId++;

            if (activated) {
                MenuItem2 subit = createMenuItemFull(title, iconTag("vmg_main_menu_item_apps_inverted"), "main_menu_services", true, false, false, activated, nextItemId);

                subit.clickListener = onClickDocParent;

                itemTags.put(nextItemId, "main_menu_services");

                visibleItems.add(subit);
                subItemId = nextItemId;

                checkedIds.add(subItemId);

                nextItemId++;
            }

            title = TextUtils2.getString(activity, R.string.action_attention_on_name);

            activated = "main_menu_all_marks".equals(curId);

            // Marks end the block, so hasNext is false.
            it = createMenuItemFull(title, iconTag("vmg_main_menu_item_marks_group"), "main_menu_all_marks", false, true, false, activated, nextItemId);

            it.hidden = true;

            itemTags.put(nextItemId, "main_menu_all_marks");

            hiddenIds.add(nextItemId);

            visibleItems.add(it);

            nextItemId++;

            if (activated) {
                MenuItem2 subit = createMenuItemFull(title, iconTag("vmg_main_menu_item_marks_group"), "main_menu_all_marks", true, false, false, activated, nextItemId);

                subit.clickListener = onClickDocParent;

                itemTags.put(nextItemId, "main_menu_all_marks");

                visibleItems.add(subit);
                subItemId = nextItemId;

                checkedIds.add(subItemId);

                nextItemId++;
            }

            // Same cross-wiring as in the logged-out group: the sub item reveals the section rows,
            // and the toggler reveals the sub item.
            hideSetsById.put(subItemId, hiddenIds);
            showSetsById.put(subItemId, checkedIds);

            hideSetsById.put(typeact_Id, checkedIds);
            showSetsById.put(typeact_Id, hiddenIds);

            visibleItems.add(createMenuItem(TextUtils2.getString(activity, R.string.action_application_settings), iconTag("vmg_main_menu_item_settings_inverted"), "app_settings", true, false, true, nextItemId));
            itemTags.put(nextItemId, "app_settings");

            nextItemId++;

            // The catalogue row appears only in branded apps that have catalogs visible.
            if (SectionSeeder.isBrandedApp() && ContactsMainMenuActivity.isCatalogsVisible()) {
                visibleItems.add(createMenuItem(TextUtils2.getString(activity, R.string.action_catalog), iconTag("vmg_com_app_icon_inverted"), "app_catalogue", false, true, true, nextItemId));
                itemTags.put(nextItemId, "app_catalogue");

                nextItemId++;
            }

            visibleItems.add(createMenuItem(TextUtils2.getString(activity, R.string.action_global_search_name), iconTag("vmg_main_menu_item_search_inverted"), "global_search", false, true, false, nextItemId));
            itemTags.put(nextItemId, "global_search");

            nextItemId++;
        }

        // Top-level rows join allItems after the children, so findAllItemById finds them as well.
        allItems.addAll(visibleItems);

        List<MenuItem2> menuItems = items;

        if (menuItems != null) {
            // The shown list is replaced while its monitor is held.
            synchronized (menuItems) {
                items.clear();
                items.addAll(visibleItems);
            }
        }

        ViewGroup layout = itemsLayout;

        if (layout != null) {
            // Existing rows are discarded. Each new row carries its MenuItem2 as tag, which
            // onClickDocParent matches, and rows flagged hidden start out gone.
            layout.removeAllViews();

            for (int i = 0; i < items.size(); i++) {
                MenuItem2 m = items.get(i);

                View vi = createItemView(m, activity);

                if (vi != null) {
                    vi.setTag(m);
                    itemsLayout.addView(vi);
                    vi.requestLayout();

                    vi.setVisibility(m.hidden ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reloads the avatar and name of the logged-in user, then remeasures, because the name width
     * changes the header width.
     */
    public static void refreshHeader(BaseActivity act) {
        UserContact cr = NetClient.getUserObject();

        ImageView image = userImage;

        if (image != null) {
            image.setImageDrawable(cr.getAvatarFor(null, false, true).avatarDrawable);
        }

        TextView nameView = userNameView;

        if (nameView != null)
            nameView.setText(cr.getDisplayName());

        updateMenuSizes(act);
    }

    /**
     * Rebuilds the logo for the current group and refits the header. The event handler calls it
     * after each rebuild.
     */
    public static void refreshMenuView(BaseActivity act) {
        logoD = buildLogoDrawable(act);
        refreshHeader(act);
        layoutHeader(act);

        ImageView image = logoImage;

        if (image != null)
            DrawableUtils.setBackground(image, logoD);
    }

    /**
     * Stores whether the user may add groups to the active group, under a per-group key. Without
     * an active group the key is empty and nothing is stored.
     */
    public static void saveMenuParams(boolean save) {
        String key = getParamsKey(SectionSeeder.getActiveGroup());

        if (TextUtils2.isNullOrEmpty(key))
            return;

        PrefsCache.putBoolean("MAIN_MENU_PARAMS_INI_SECTION", key, save, true);
    }

    /**
     * Maps a menu tag to a fragment code and finishes the activity with it. Section tags map to
     * their contacts_main_menu codes, main_menu_tasks maps to an empty string, and any other tag
     * becomes base_activity_ plus the tag. main_menu_orgs returns without closing anything.
     */
    private static void openSection(String tag) {
        boolean validTag = tag != null && tag.length() > 0;

        if (tag.equals("main_menu_orgs")) {
            return;
        }

        String result;

        if (validTag) {
            switch (tag) {
                case "main_menu_all_marks":
                    result = "contacts_main_menuall_marks_fragment_code";
                    break;
                case "main_menu_services":
                    result = "contacts_main_menuservices_fragment_code";
                    break;
                case "main_menu_tasks":
                    result = "";
                    break;
                case "main_menu_contacts":
                    result = "contacts_main_menucontacts_fragment_code";
                    break;
                case "main_menu_messages":
                    result = "contacts_main_menumessages_history_fragment_code";
                    break;
                case "main_menu_forums":
                    result = "contacts_main_menuforums_fragment_code";
                    break;
                case "main_menu_brandhome":
                    result = "contacts_main_menustartpage_fragment_code";
                    break;
                default:
                    result = "base_activity_" + tag;
                    break;
            }
        } else {
            result = "";
        }

        finishWithResult(result);
    }

    /**
     * A null item counts as showing an arrow; otherwise the flag for the given state decides.
     */
    public static boolean isArrowVisible(MenuItem2 item, boolean expanded) {
        if (item == null)
            return true;

        if (expanded)
            return item.showArrowWhenExpanded;

        return item.showArrowWhenCollapsed;
    }

    /**
     * Accepts an element for the community lists only when it is not hidden, not legacy, and its
     * group_in_org_type is none of the three types that collectGroups files as departments,
     * branches and warehouses.
     */
    public static boolean isSelectableGroup(Element el) {
        if (el == null)
            return false;

        if (el.isHidden())
            return false;

        if (el.getProperty("is_legacy", "").toLowerCase().equals("true"))
            return false;

        String groupType = el.getProperty("group_in_org_type", "").toLowerCase();

        return !groupType.equals("отдел") && !groupType.equals("филиал") && !groupType.equals("склад");
    }

    /**
     * Tears down the menu on either route: popups first, then the dialog, the event handler, all
     * cached views, the animation targets, the item lists and the id counter. sender is only
     * logged. allItems and the toggle maps are left for the next buildMenuItems to clear.
     */
    public static void clearMenu(String sender) {
        AppLog.debug("MMA", "clearAll < " + TextUtils2.defaultIfNull(sender, "(null)"));

        dismissPopups();

        BaseActivity.dismissDialog(menuDialog);

        Handler handler = eventHandler;

        // Unregistering before the views are nulled keeps later events from rebuilding a menu
        // whose views are gone.
        if (handler != null)
            EventBus.unregister(handler);

        eventHandler = null;

        menuDialog = null;

        popupWindows.clear();

        mainView = null;

        userImage = null;

        dropDownImage = null;
        brandIconImage = null;

        userNameView = null;

        itemsList = null;

        itemsLayout = null;
        headerLayout = null;
        headerRelay = null;
        logoLayout = null;
        logoImage = null;
        itemsScrollView = null;
        userLayout = null;

        logoD = null;

        brandD = null;

        HashMap<Integer, HashSet<Object>> views = attachedViews;

        if (views != null && views.size() > 0) {
            // Under a lock on attachedViews, each target set is handed to
            // AnimationHelper.removeTargets and then cleared.
            synchronized (attachedViews) {
                for (Map.Entry<Integer, HashSet<Object>> e : attachedViews.entrySet()) {
                    HashSet<Object> targets = e.getValue();

                    AnimationHelper.removeTargets(e.getKey(), targets, "clearMainMenu");

                    if (targets != null)
                        targets.clear();
                }

                attachedViews.clear();
            }
        }

        adapter = null;
        closeAnimation = null;

        items = new ArrayList<>();
        visibleItems = new ArrayList<>();
        itemTags = new HashMap<>();
        groupItemIds = new HashSet<>();
        expandOnClickIds = new HashMap<>();
        nextItemId = 0L;
    }

    /**
     * Closes popups from the topmost down. The list itself is emptied only by clearMenu.
     */
    public static void dismissPopups() {
        for (int i = popupWindows.size() - 1; i >= 0; i--) {
            BaseActivity.dismissPopup(popupWindows.get(i));
        }
    }

    /**
     * Returns the fragment code in the chosen_item_fragment extra, with null becoming an empty
     * string. instance is nulled before clearMenu, so a repeated call does nothing.
     */
    private static void finishWithResult(String fragmentCode) {
        if (instance == null)
            return;

        Intent data = new Intent();
        BundleUtils.putStringExtra(data, "chosen_item_fragment", TextUtils2.defaultIfNull(fragmentCode, ""));
        instance.setResult(RESULT_OK, data);
        instance.finish();
        instance = null;
        clearMenu("closeMainMenu");
    }

    public static void closeMenu(String sender) {
        closeMenuDialog(false, sender);
    }

    /**
     * Plays the close animation, upward or to the left, and leaves the teardown to the animation's
     * end. While one close is running, further calls only log.
     */
    public static void closeMenuDialog(boolean upward, String sender) {
        AppLog.debug("MMA", "closeMenuDialog < " + TextUtils2.defaultIfNull(sender, "(null)"));

        if (closeAnimation != null) {
            SessionManager.logDebug("MMA", "closeMenuDialog animationExists from " + sender);

            return;
        }

        SessionManager.logDebug("MMA", "closeMenuDialog " + (upward ? "^^^" : "<<<"));

        Dialog dialog = menuDialog;

        if (dialog != null) {
            // The dim is removed at once, so the screen behind brightens while the menu slides
            // out.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            int animRes = upward ? R.anim.bottom_to_top_hide : R.anim.right_to_left_hide;

            closeAnimation = AnimationUtils.loadAnimation(menuDialog.getContext(), animRes);

            // Fill-after keeps the menu at the animation's end position until it is torn down.
            closeAnimation.setFillAfter(true);

            View view = mainView;

            // Only a LinearLayoutAnimEnd root reports the end of the animation, and that report is
            // what triggers clearMenu.
            if (view instanceof LinearLayoutAnimEnd) {
                ((LinearLayoutAnimEnd) view).setAnimationEndInterface(new LinearLayoutAnimEnd.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        SessionManager.logDebug("MMA", "doOnAnimationEnd");

                        clearMenu("animationEnd");
                    }
                });
            }

            mainView.startAnimation(closeAnimation);
        }
    }

    /**
     * Closes the topmost popup when more popups are open than level, and returns true so the
     * caller drops the click. With one popup open, a header click (level 0) closes it, while a
     * click inside that popup at level 1 passes through.
     */
    public static boolean dismissLastPopup(int level) {
        if (level < popupWindows.size()) {
            BaseActivity.dismissPopup(popupWindows.remove(popupWindows.size() - 1));

            return true;
        }

        return false;
    }

    /**
     * Builds and shows the menu as a dialog over another activity. It inflates the layout, fills
     * the user header, wires clicks and swipes, builds rows directly into itemsLayout, sizes the
     * header and registers for events, then starts a check of add rights for the active group.
     * tagClickListener receives the tags of clicked rows, and fragmentCode marks the section now
     * open.
     */
    public static void createMainMenuDialogForActivity(final BaseActivity activity, final View.OnClickListener headerClickListener, String fragmentCode, TagClickListener tagClickListener) {
        if (activity == null) {
            AppLog.info("MMA", "createMainMenuDialogForActivity act=null");
            return;
        }

        // A menu that is already open, or not yet cleared, blocks a second one.
        if (mainView != null || menuDialog != null) {
            AppLog.info("MMA", "createMainMenuDialogForActivity mainView=null || dlg");
            return;
        }

        // Stored globally because rows built later by createItemView read it when they are
        // clicked.
        BaseActivity.menuTagClickListener = tagClickListener;

        LayoutInflater inflater = BaseActivity.inflaterFor(activity);

        String headerTag = null;

        mainView = inflater.inflate(R.layout.activity_main_menu, null);

        int smp = TextScaler.dpToPx(10.0F, activity);
        int dropdownMargin = TextScaler.dpToPx(8.0F, activity);
        // For example, on density 2 this gives 40 + 20 - 5 = 55 px for the square avatar.
        int avatarSize = TextScaler.dpToPx(20.0F, activity) + smp - 5;

        headerLayout = mainView.findViewById(R.id.activityMainMenuHeader);

        // The user is looked up by id and user type; its avatar and display name fill the header.
        UserContact currentUser = (UserContact) ElementFactory.getElementByType(NetClient.getUserId(), CatalogUser.USER_TYPE);

        LinearLayout layout = mainView.findViewById(R.id.activityMainMenuUserLayout);
        userLayout = layout;

        if (layout != null)
            layout.setVisibility(NetClient.isLoggedIn() ? View.VISIBLE : View.GONE);

        // Avatar layout: 5 px to the left and the dropdown margin to the right, the same amounts
        // used for iconOffset.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        params.setMargins(5, 0, dropdownMargin, 0);

        userImage = mainView.findViewById(R.id.activityMainMenuUserImage);
        userImage.setImageDrawable(currentUser.getScaledAvatar(null, false, true, String.format("@drawable;vmg_empty_scale=%sf", String.valueOf(1.7F))).drawable);
        userImage.setLayoutParams(params);

        // With the example above, 55 + 5 + 16 = 76 px.
        iconOffset = avatarSize + 5 + dropdownMargin;

        Element activeElement = SectionSeeder.getActiveGroup();

        if (activeElement != null)
            headerTag = String.format("main_menu_element_info_%s", activeElement.getCode());

        // Header and brand-icon clicks pass this tag through the view: the active group's info
        // tag, or the about tag when there is no group.
        if (headerTag == null)
            headerTag = "base_activity_app_about";

        headerRelay = mainView.findViewById(R.id.activityMainMenuHeaderLay);
        headerRelay.setTag(headerTag);

        headerRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that closes a popup does nothing else.
                if (dismissLastPopup(0))
                    return;

                headerClickListener.onClick(v);
            }
        });

        // Shared by the user row, the name and the dropdown image. After closing any open popup,
        // it opens the account menu anchored on the dropdown image.
        View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissLastPopup(0))
                    return;

                if (dropDownImage != null) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);

                    PopupMenu popupMenu = new PopupMenu(ctw, dropDownImage, Gravity.RIGHT);

                    popupMenu.getMenuInflater().inflate(R.menu.main_menu_user_dropdown_menu, popupMenu.getMenu());

                    Menu menu = popupMenu.getMenu();

                    // The change-user entry is hidden.
                    MenuItem mi = menu.findItem(R.id.main_menu_user_change_user);

                    if (mi != null)
                        mi.setVisible(false);

                    // The menu font setting is applied to the popup entries.
                    TextScaler.applyMenuFont(menu, activity);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item == null)
                                return true;

                            // Both logout choices end in an activity restart; any other entry
                            // returns without one.
                            switch (item.getItemId()) {
                                case R.id.main_menu_user_exit_all_devices:
                                    AppLog.info("MMA", "main_menu_user_exit_all_devices");
                                    BaseActivity.requestLogout(5, false, null);
                                    break;
                                case R.id.main_menu_user_exit_this_device:
                                    AppLog.info("MMA", "main_menu_user_exit_this_device");
                                    BaseActivity.clearCredentials("main_menu_user_exit_this_device");
                                    SessionManager.resetSession(true);
                                    break;
                                default:
                                    return true;
                            }

                            BaseActivity.restart(activity, false);

                            return true;
                        }
                    });

                    popupMenu.show();
                }
            }
        };

        dropDownImage = mainView.findViewById(R.id.activityMainMenuDropDown);

        userNameView = mainView.findViewById(R.id.activityMainMenuUserName);
        userNameView.setTextColor(Color.parseColor("#FFFFFF"));
        TextScaler.applyFont(userNameView, activity);
        userNameView.setText(currentUser.getDisplayName());

        userNameView.setTypeface(userNameView.getTypeface(), Typeface.BOLD);

        userNameView.setIncludeFontPadding(false);
        userNameView.setSingleLine(true);
        TextScaler.setTextSize(userNameView, FontSettingsPanel.getMenuFontSize());

        logoLayout = mainView.findViewById(R.id.activityMainMenuLogoLayout);
        logoImage = mainView.findViewById(R.id.activityMainMenuLogoImage);

        // A brand icon is shown only when the section settings ask for one.
        boolean showBrandIcon = SectionSeeder.showsBrandIcon();

        brandIconImage = mainView.findViewById(R.id.activityMainMenuBrandIconImage);

        if (brandIconImage != null) {
            if (showBrandIcon) {
                String brandName;

                // The original icon is used only when its resource exists; otherwise the brand
                // icon is hidden.
                if (SectionSeeder.hasOriginalBrandIcon()) {
                    showBrandIcon = ResourceHelper.getDrawableId(activity, "branded_application_icon_original") > 0;
                    brandName = "branded_application_icon_original";
                } else {
                    brandName = "app_brand_logo";
                }

                if (showBrandIcon) {
                    brandD = (BitmapDrawable) ImageUtils.getResourceDrawable("drawable", brandName);
                    brandIconImage.setImageDrawable(brandD);
                }
            }

            brandIconImage.setVisibility(showBrandIcon ? View.VISIBLE : View.GONE);
            brandIconImage.setTag(headerTag);

            brandIconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissLastPopup(0))
                        return;

                    headerClickListener.onClick(v);
                }
            });
        }

        // The logo must exist before layoutHeader runs below, because its bitmap size drives the
        // layout.
        logoD = buildLogoDrawable(activity);

        userLayout.setOnClickListener(userClickListener);
        userNameView.setOnClickListener(userClickListener);
        dropDownImage.setOnClickListener(userClickListener);

        // Padding added around the measured header.
        int off = TextScaler.dpToPx(25.0F, activity);

        final String curId = menuIdForFragment(fragmentCode);

        // Swipes on the item list close the menu: up closes it upward, left closes it sideways,
        // and right and down are ignored.
        itemsScrollView = mainView.findViewById(R.id.activityMainMenuItemsScrollView);
        itemsScrollView.setScrollbarFadingEnabled(false);

        float density = ImageUtils.getDensity();

        // Fling thresholds are scaled by density. On density 2 they are 800 px/s and 50 px.
        int minVelocity = (int) (400.0F * density);
        int minDistance = (int) (25.0F * density);

        itemsScrollView.setLongClickable(true);

        itemsScrollView.setupSwipe(density, minVelocity, minDistance, new SwipeScrollView.SwipeListener() {
            @Override
            public void onSwipeUp() {
                closeMenuDialog(true, "swipeup sv");
            }

            @Override
            public void onSwipeLeft() {
                closeMenu("swipeleft sv");
            }

            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeDown() {
            }
        });

        // itemsLayout must be set before buildMenuWidth runs, because that call builds the rows
        // into it.
        itemsLayout = mainView.findViewById(R.id.activityMainMenuItemsLayout);

        maxWidth = buildMenuWidth(activity, curId);

        // Same sizing steps as updateMenuSizes; measureHeader sets the captionOffset used for the
        // padding.
        Point offSize = measureHeader(activity, off);

        ScreenMetrics.update(activity);

        int th = ScreenMetrics.spacing / 2 - captionOffset;

        View user = userLayout;

        if (user != null) {
            user.setPadding(user.getPaddingLeft(), userLayout.getPaddingTop(), userLayout.getPaddingRight(), th);
        }

        int wX = offSize.x;

        headerHeight = offSize.y;

        if (wX > maxWidth)
            maxWidth = wX;

        // layoutHeader needs maxWidth, headerHeight and logoD, all of which are set above.
        layoutHeader(activity);

        DrawableUtils.setBackground(logoImage, logoD);

        itemsList = mainView.findViewById(R.id.activityMainMenuItems);
        // This route shows rows in the scroll view, not in the expandable list.
        itemsList.setVisibility(View.GONE);

        itemsScrollView.setVisibility(View.VISIBLE);

        // Being long-clickable makes the header's own touch handling claim ACTION_DOWN, so the
        // swipe listener, whose onDown returns false, still receives the rest of the gesture.
        headerRelay.setLongClickable(true);

        headerRelay.setOnTouchListener(new SwipeGestureListener(activity, minDistance, minDistance, minVelocity, new SwipeCallback() {
            @Override
            public void onSwipeUp() {
                closeMenuDialog(true, "swipeup header");
            }

            @Override
            public void onSwipeLeft() {
                closeMenu("swipeleft header");
            }

            @Override
            public void onSwipeRight() {
            }
        }, null));

        // Codes 3, 60, 80, 181 and 185 dismiss popups and rebuild the items with the saved
        // add-rights flag before refreshing. Code 86 only refreshes, and other codes are left
        // unhandled. Only 181, which CanAddGroupTask sends after saving its result, is reported as
        // handled.
        eventHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                int what = message.what;

                boolean handled = what == 181;

                if (what == 3 || what == 60 || what == 80 || what == 181 || what == 185) {
                    dismissPopups();
                    buildMenuItems(activity, curId, true, shouldUseSavedParams());
                } else if (what != 86) {
                    return handled;
                }

                refreshMenuView(activity);

                return handled;
            }
        });

        EventBus.register(eventHandler, mainView);

        Element element = SectionSeeder.getActiveGroup();

        if (element != null) {
            // The configured URL gets the group id in place of __ENTITY_ID__.
            String url = SessionManager.prepareUrl(AppConfig.getCanAddGroupUrl().replace("__ENTITY_ID__", String.valueOf(element.getId())));

            new CanAddGroupTask(url).execute();
        }

        Dialog dialog = DialogFactory.create(activity, R.style.MenuDialogTheme, mainView);
        menuDialog = dialog;

        // Tapping outside cancels the dialog, and the cancel listener below tears down the menu.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();

        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.windowAnimations = R.style.MainMenuAnimation;
        // The window sits at the top-left corner.
        attributes.gravity = Gravity.TOP | Gravity.LEFT;
        attributes.x = 0;
        attributes.y = 0;

        window.setAttributes(attributes);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                clearMenu("cancel");
            }
        });

        dialog.show();
    }

    /**
     * Inflates one menu row for m and fills it in: badge, check tick, icon and alarm animations,
     * caption, dropdown arrow, spacing and click handling. Returns null for a null item or
     * activity. The row's main layout carries m as its tag.
     */
    public static View createItemView(final MenuItem2 m, final BaseActivity activity) {
        if (m == null || activity == null)
            return null;

        View vi = BaseActivity.inflaterFor(activity).inflate(R.layout.mainmenu_item_layout, null, false);

        MainMenuAdapter.ViewHolder holder = new MainMenuAdapter.ViewHolder();

        TextView tvCaption = vi.findViewById(R.id.mainMenuItemCaption);
        ImageView img = vi.findViewById(R.id.mainMenuItemIcon);
        ImageView alrm = vi.findViewById(R.id.mainMenuItemAlarmIcon);
        ImageView check = vi.findViewById(R.id.mainMenuItemCheckImg);
        LinearLayout dummy = vi.findViewById(R.id.mainMenuItemDummyCaptionLayout);
        final LinearLayout mainLayout = vi.findViewById(R.id.mainMenuItemMainLayout);
        LinearLayout top = vi.findViewById(R.id.mainMenuItemDividerLayout);
        LinearLayout bottom = vi.findViewById(R.id.mainMenuItemBottomDividerLayout);
        RelativeLayout nmt = vi.findViewById(R.id.mainMenuItemNewEventsLayout);
        TextView ntv = vi.findViewById(R.id.mainMenuItemNewEventsText);
        ImageView imgdd = vi.findViewById(R.id.mainMenuItemDropdownImage);

        holder.dividerLayout = top;
        holder.bottomDividerLayout = bottom;

        holder.mainLayout = mainLayout;
        holder.captionView = tvCaption;
        holder.iconView = img;
        holder.checkView = check;
        holder.dummyCaptionLayout = dummy;
        holder.alarmIcon = alrm;
        holder.newEventsLayout = nmt;
        holder.newEventsText = ntv;
        holder.dropdownIcon = imgdd;

        if (mainLayout != null) {
            mainLayout.setTag(m);
        }

        // A fresh holder has no target yet, so a new one is created on every call.
        if (holder.itemInfo == null)
            holder.itemInfo = new IconAnimTarget();

        IconAnimTarget iconTarget = holder.itemInfo;
        iconTarget.tag = m.tag;
        iconTarget.activity = activity;
        iconTarget.image = holder.iconView;

        // Badges and special icons depend on these four tags.
        boolean isNews = m.tag != null && m.tag.equals("talvovan_notifications");
        boolean isMarks = m.tag != null && m.tag.equals("my_attention_on");
        boolean isAttentionMarks = m.tag != null && m.tag.equals("attention_on");
        boolean isNewVersion = m.tag != null && m.tag.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM");

        if (holder.newEventsLayout != null && holder.newEventsText != null) {

            if (isNewVersion) {
                if (holder.notificationIcon == null)
                    holder.notificationIcon = new NotificationIcon();

                NotificationIcon indicator = holder.notificationIcon;

                indicator.layout = holder.mainLayout;

                if ((indicator.image = holder.iconView) != null) {
                    int padding = TextScaler.dpToPx(4.5F, activity);

                    holder.notificationIcon.image.setPadding(padding, padding, padding, padding);
                }

                holder.notificationIcon.caption = holder.captionView;
                holder.notificationIcon.tag = m.tag;
            } else {
                if (holder.eventState == null)
                    holder.eventState = new AlarmPanelHolder();

                AlarmPanelHolder panel = holder.eventState;

                panel.layout = holder.newEventsLayout;
                panel.text = holder.newEventsText;
                panel.tag = m.tag;
                panel.activity = activity;
            }

            boolean isInserter;
            boolean isUpdateItem;
            boolean isAvMandatory;

            if (isNews) {
                // The notifications badge shows when the activity's pending counter is positive.
                isInserter = activity.getPendingCounter() > 0;
                isUpdateItem = false;
                isAvMandatory = false;
            } else if (!isMarks && !isAttentionMarks) {
                if (isNewVersion) {
                    // The row shows unless checkUpdate is negative and AppUpdater has no update.
                    // For example, checkUpdate 0 with no AppUpdater update still counts as
                    // available here.
                    isInserter = !(ApkUpdater.checkUpdate() < 0 && !AppUpdater.hasUpdate());

                    // A mandatory update, or one postponed too long, uses the active caption
                    // color.
                    isAvMandatory = isInserter && (AppUpdater.isMandatoryUpdate() || AppUpdater.isPostponeExpired());

                    isUpdateItem = true;
                } else {
                    isUpdateItem = false;
                    isInserter = false;
                    isAvMandatory = false;
                }
            } else {
                // Marks rows show a badge when their count is positive; the own-marks row and the
                // attention row read different counters.
                isInserter = (isMarks ? Element.getMyMarksCount() : Element.getMarksCount()) > 0;
                isUpdateItem = false;
                isAvMandatory = false;
            }

            if (isUpdateItem) {
                if (!isInserter) {
                    // Without an update, the whole row is hidden and its animation is stopped.
                    AnimationHelper.updateTarget(333, holder.notificationIcon, false, "mainMenuItem", null);
                    BaseActivity.applyAnimation(333, holder.notificationIcon, false, attachedViews);
                    holder.mainLayout.setVisibility(View.GONE);
                } else {
                    int txtUpgColor = isAvMandatory ? BaseActivity.colorActive : BaseActivity.colorInactive;
                    holder.captionView.setTextColor(txtUpgColor);
                    AnimationHelper.updateTarget(333, holder.notificationIcon, true, "mainMenuItem", null);
                    BaseActivity.applyAnimation(333, holder.notificationIcon, true, attachedViews);
                }
            } else if (!isInserter) {
                // With no count, the badge animation stops and the badge is hidden.
                AnimationHelper.updateTarget(333, holder.eventState, false, "mainMenuItem", null);
                BaseActivity.applyAnimation(333, holder.eventState, false, attachedViews);
                holder.newEventsLayout.setVisibility(View.GONE);
            } else {
                // Badge styling is applied only when there is something to show.
                TextScaler.applyBadgeFont(holder.newEventsText, activity);

                holder.newEventsText.setIncludeFontPadding(false);

                // In this branch the badge text is five sixths of the badge font size; for
                // example, 12 gives 10.
                float adjustedSize = (isUpdateItem ? 3.5F : 5.0F) * FontSettingsPanel.getBadgeFontSize() / 6.0F;

                TextScaler.setTextSize(holder.newEventsText, adjustedSize);

                TextScaler.applyBadgeStyle(holder.newEventsText, activity);
                AnimationHelper.updateTarget(333, holder.eventState, true, "mainMenuItem", null);
                BaseActivity.applyAnimation(333, holder.eventState, true, attachedViews);
            }
        }

        ImageView checkImage = holder.checkView;

        if (checkImage != null) {
            boolean checked = m.checked;

            // The tick image is loaded only for checked items; unchecked ones just hide the view.
            if (checked)
                checkImage.setImageDrawable(ImageUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));

            holder.checkView.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        if (holder.iconView != null && holder.alarmIcon != null) {
            boolean hasIcon = m.icon != null && m.icon.length() > 0;

            // Items without an icon still load a blank scaled image, so the slot has a drawable.
            String icon = hasIcon ? m.icon : "@drawable;vmg_empty_scale=2f";

            boolean setIcon;

            if (isNews) {
                // For notifications with pending items, unread ones make the normal icon animate,
                // and none unread shows a warning icon. Without pending items, any animation on
                // the icon's tag is stopped and the normal icon is set.
                if (activity.getPendingCounter() > 0) {
                    if (activity.getUnreadCount() > 0) {
                        holder.iconView.setImageDrawable(ImageUtils.getDrawable(icon));
                        AnimationHelper.updateTarget(333, holder.itemInfo, true, "mainMenuItemTalvovanNotif", null);
                        BaseActivity.applyAnimation(333, holder.itemInfo, true, attachedViews);
                    } else {
                        AnimationHelper.updateTarget(333, holder.itemInfo, false, "mainMenuItemTalvovanNotif", null);
                        BaseActivity.applyAnimation(333, holder.itemInfo, false, attachedViews);

                        holder.iconView.setImageDrawable(ImageUtils.getDrawable("@drawable;vmg_menu_warning_yellow_scale=2f"));
                    }

                    setIcon = false;
                } else {
                    // The icon view's tag holds the animation target from an earlier setup, if
                    // any.
                    IconAnimTarget tag = (IconAnimTarget) holder.iconView.getTag();

                    if (tag != null) {
                        AnimationHelper.updateTarget(333, tag, false, "mainMenuItemTalvovanNotif", null);
                        BaseActivity.applyAnimation(333, tag, false, attachedViews);
                    }

                    setIcon = true;
                }

                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                AnimationHelper.updateTarget(333, holder.itemInfo, false, "mainMenuItem", null);
                BaseActivity.applyAnimation(333, holder.itemInfo, false, attachedViews);

                setIcon = true;
            }

            boolean alarmTouched;

            // Marks rows with a positive count get a flag icon and an animated alarm, and the
            // own-marks variant overlays a green mark. All other rows stop and hide the alarm.
            if ((!isMarks && !isAttentionMarks) || (isMarks ? Element.getMyMarksCount() : Element.getMarksCount()) <= 0) {
                alarmTouched = true;
            } else {
                String flagIcon = "@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock";

                if (isMarks)
                    flagIcon = String.format("$user_image;%s%s", "@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock", ";vmg_green_mark_my*scaleXY=1.87f|1.87f*ALIGN=BL|offsetx=25%|offsety=-10%");

                holder.alarmIcon.setImageDrawable(ImageUtils.getDrawable("@drawable;vmg_alarm_scale=2f"));

                // The alarm is shown only when its animation target is accepted with a
                // non-negative result.
                if (AnimationHelper.updateTarget(111, holder.alarmIcon, true, "mainMenuItemMarks", null) >= 0) {
                    BaseActivity.applyAnimation(111, holder.alarmIcon, true, attachedViews);

                    holder.alarmIcon.setVisibility(View.VISIBLE);
                }

                holder.iconView.setImageDrawable(ImageUtils.getDrawable(flagIcon));

                setIcon = false;
                alarmTouched = false;
            }

            if (alarmTouched) {
                // Rotation and pivot are reset only when updateTarget returns 0.
                if (AnimationHelper.updateTarget(111, holder.alarmIcon, false, "mainMenuItemDropAlarms", null) == 0) {
                    BaseActivity.applyAnimation(111, holder.alarmIcon, false, attachedViews);
                    holder.alarmIcon.setPivotX(0.0F);
                    holder.alarmIcon.setPivotY(0.0F);
                    holder.alarmIcon.setRotation(0.0F);
                }

                holder.alarmIcon.setVisibility(View.GONE);
            }

            if (setIcon) {
                holder.iconView.setImageDrawable(ImageUtils.getDrawable(icon));
                // INVISIBLE keeps the icon's space in the layout when there is no icon.
                holder.iconView.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
            }
        }

        if (holder.captionView != null) {
            // The caption comes from getCaption, the same text that the width and height measures
            // use.
            holder.captionView.setText(m.getCaption());
        }

        View bottomDivider = holder.bottomDividerLayout;

        // Bottom dividers are not used in the main menu.
        if (bottomDivider != null)
            bottomDivider.setVisibility(View.GONE);

        // An item counts as a parent only if its arrow is enabled for its current state.
        boolean hasChildren = m.children != null && isArrowVisible(m, m.expanded);

        boolean dropped = m.expanded;

        if (holder.dropdownIcon != null) {
            boolean vis_dd;

            if (!hasChildren && m.clickListener == null) {
                vis_dd = false;
            } else {
                // The arrow turns 180 degrees for an expanded parent or, on toggle rows, for a row
                // flagged hidden. For example, the section toggler is turned and its visible sub
                // item is not.
                boolean isAllExpanded = hasChildren ? dropped : m.hidden;

                // A mutated copy is used, so changes stay on this row's drawable.
                Drawable drImg = ImageUtils.getDrawable("@drawable;vmg_online_status_down").getConstantState().newDrawable().mutate();

                int padding = TextScaler.dpToPx(5.0F, activity);

                holder.dropdownIcon.setImageDrawable(drImg);

                holder.dropdownIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int sx = holder.dropdownIcon.getMeasuredWidth();
                int sy = holder.dropdownIcon.getMeasuredHeight();

                // The icon's box grows by the padding on each side, and it rotates around its
                // centre.
                int pXY = padding * 2;
                sx += pXY;
                sy += pXY;

                ImageUtils.setSize(holder.dropdownIcon, sx, sy);

                holder.dropdownIcon.setPivotX(sx * 0.5F);
                holder.dropdownIcon.setPivotY(sy * 0.5F);

                holder.dropdownIcon.setRotation(isAllExpanded ? 180.0F : 0.0F);

                vis_dd = true;
            }

            holder.dropdownIcon.setVisibility(vis_dd ? View.VISIBLE : View.GONE);

            // Toggle rows also react to taps on the arrow, and the tag lets onClickDocParent find
            // the item.
            if (m.clickListener != null) {
                int padding = TextScaler.dpToPx(5.0F, activity);
                holder.dropdownIcon.setPadding(padding, padding, padding, padding);
                holder.dropdownIcon.setTag(m);

                holder.dropdownIcon.setOnClickListener(m.clickListener);
            }
        }

        View dummyView = holder.dummyCaptionLayout;

        if (dummyView != null) {
            dummyView.setVisibility(View.GONE);
        }

        boolean checked = m.checked;

        // The dummy caption and the tick are laid out only for checked items.
        LinearLayout dummyCaption = checked ? holder.dummyCaptionLayout : null;
        ImageView checkTick = checked ? holder.checkView : null;

        // Spacing follows the separated, hasPrevious and hasNext flags, matching what
        // measureItemHeight adds.
        ScreenMetrics.layoutMenuItem(holder.dividerLayout, holder.mainLayout, holder.iconView, holder.alarmIcon, holder.captionView, dummyCaption, checkTick, holder.dropdownIcon, activity, m.separated, m.hasPrevious, m.hasNext, false, TextScaler.dpToPx(3.0F, activity), false, false);

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle rows run their own listener; other rows go to onItemClick with the row's
                // parent and position -1.
                View.OnClickListener um = m.clickListener;

                if (um != null) {
                    um.onClick(v);
                } else {
                    MainMenuActivity.onItemClick((LinearLayout) mainLayout.getParent(), mainLayout, m.id, -1, BaseActivity.menuTagClickListener, activity);
                }
            }
        });

        mainLayout.setLongClickable(true);

        return vi;
    }

    /**
     * Handles a click on a menu row by id. If a popup deeper than the item's level is open, the
     * click only closes it. Otherwise a group id opens a popup of its children, an id in
     * expandOnClickIds expands in place on the first click, and any other id passes its tag to
     * listener. Returns false only when the id has no tag or there is no listener.
     */
    public static boolean onItemClick(View v, View itemView, long id, int position, final TagClickListener listener, final BaseActivity activity) {
        // Ids of popup children are found through the tree search or in the flat allItems.
        MenuItem2 clickedMenuItem = findItemById(id);

        if (clickedMenuItem == null)
            clickedMenuItem = findAllItemById(id);

        String message;

        if (clickedMenuItem == null) {
            message = "clickedMenuItem=null! id = " + id;
        } else {
            int level = clickedMenuItem.getLevel();

            // The item's level decides whether an open popup lies deeper than the click.
            if (!dismissLastPopup(level)) {
                HashMap<Long, String> tags = itemTags;

                String tag = tags != null ? tags.get(id) : null;

                if (tag == null || listener == null) {
                    AppLog.debug("MAINCLICK", "tag null or no interface!");
                    return false;
                }

                HashSet<Long> groupIds = groupItemIds;

                if (groupIds != null && groupIds.contains(id)) {
                    // Children are looked up in the visible tree only; an empty result consumes
                    // the click.
                    final ArrayList<MenuItem2> curItems = getChildItems(id);

                    if (curItems == null || curItems.size() == 0) {
                        AppLog.debug("MAINCLICK", "noSubItems!");
                        return true;
                    }

                    // Sums the heights of all children at their own widths, tracks the widest one,
                    // and derives the average row height mh.
                    int totalH = 0;
                    int size = 0;
                    int maxW = -1;

                    for (int i = 0; i < curItems.size(); i++) {
                        int w = measureItemWidth(curItems.get(i), activity);

                        if (w > maxW)
                            maxW = w;

                        totalH += measureItemHeight(curItems.get(i), activity, w);

                        size++;
                    }

                    // The 2 px match the popup list's 1 px padding at top and bottom.
                    totalH += 2;

                    int mh = size > 0 ? totalH / size : 0;

                    // Positions are taken relative to the menu root's place on screen.
                    int hy = getScreenY(mainView);
                    int[] iXY = new int[2];
                    itemView.getLocationOnScreen(iXY);
                    int[] ixy = new int[2];
                    v.getLocationOnScreen(ixy);

                    // Each nesting level indents by 15 dp; level 0 on density 2 gives x = 30 px.
                    int x = TextScaler.dpToPx(15.0F, activity) * (level + 1);

                    Point screenSize = activity.getScreenSize();
                    float maxX = screenSize.x * 0.9F;

                    // The popup may not reach past 90% of the screen width.
                    if (x + maxW >= maxX) {
                        maxW = (int) (maxX - x);
                    }

                    // Margin kept from the bottom of the screen.
                    int off = TextScaler.dpToPx(5.0F, activity);

                    int itemY = iXY[1] - hy;
                    int y = ixy[1] - hy;

                    MenuItem2 clickedItem = findItemById(id);

                    if (clickedItem != null) {
                        // The anchor is the middle of the clicked row, or the parent's top when
                        // that is lower.
                        itemY += measureItemHeight(clickedItem, activity, -1) / 2;
                    }

                    int sh = screenSize.y;

                    if (itemY >= y)
                        y = itemY;

                    boolean needSetHeight;

                    // If the popup does not fit below, it goes above when it fits there, or
                    // otherwise into whichever area holds more average rows, clipped to that area.
                    // Example: screen 1000, hy 0, off 10, y 600, totalH 700, mh 70. spaceBelow is
                    // 390 and 700 does not fit in 600. Since 600 / 70 = 8 beats 390 / 70 + 1 = 6,
                    // the popup fills the top 600 px from y 0.
                    if (y + totalH + hy + off > sh) {
                        int spaceBelow = sh - off - y - hy;

                        if (totalH <= y) {
                            y -= totalH;
                            needSetHeight = true;
                        } else if (mh > 0 ? y / mh > spaceBelow / mh + 1 : y > spaceBelow) {
                            totalH = y;
                            needSetHeight = true;
                            y = 0;
                        } else {
                            // This leaves y where it was and cuts the height to the space below.
                            y = sh - spaceBelow - off - hy;
                            totalH = spaceBelow;
                            needSetHeight = true;
                        }
                    } else {
                        needSetHeight = false;
                    }

                    PopupWindow pop = new PopupWindow(activity);

                    // The popup is added before it is shown, so dismissLastPopup counts it on the
                    // next click.
                    popupWindows.add(pop);

                    // The popup content is a plain list: no group indicator, no dividers, and
                    // single choice.
                    ExpandableListView list = new ExpandableListView(activity);

                    list.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    list.setPadding(1, 1, 1, 1);
                    list.setScrollbarFadingEnabled(false);
                    list.setGroupIndicator(null);
                    list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    list.setDividerHeight(0);

                    list.setAdapter(new MainMenuAdapter(activity, curItems, null, null, null, null));

                    // Clicks inside the popup come back here, so nested groups open further
                    // popups.
                    list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long itemId) {
                            return onItemClick(parent, view, itemId, groupPosition, listener, activity);
                        }
                    });

                    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long itemId) {
                            return onItemClick(parent, view, itemId, groupPosition, listener, activity);
                        }
                    });

                    pop.setContentView(list);

                    pop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A3A6B7")));

                    // Width is the widest child, already capped to the screen.
                    pop.setWidth(maxW);

                    if (needSetHeight)
                        pop.setHeight(totalH);
                    else
                        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Placed at x, y in the menu window with no gravity.
                    pop.showAtLocation(mainView, Gravity.NO_GRAVITY, x, y);

                    // After showing, the popup is made non-focusable and unclipped, and update
                    // applies these flags.
                    pop.setOutsideTouchable(false);
                    pop.setFocusable(false);
                    pop.setClippingEnabled(false);
                    pop.update();

                    return true;
                }

                HashMap<Long, String> expandIds = expandOnClickIds;

                boolean needExpand;

                if (expandIds != null && expandIds.get(id) != null) {
                    // A second click on an expanded item sends the stored tag instead.
                    if (!clickedMenuItem.expanded) {
                        needExpand = true;
                    } else {
                        tag = expandOnClickIds.get(id);
                        needExpand = false;
                    }
                } else {
                    needExpand = false;
                }

                if (needExpand) {
                    AppLog.debug("MAINCLICK", "needDefaultExpand");
                    // The parent item and its row are replaced by rows for its children at the
                    // same position.
                    visibleItems.remove(clickedMenuItem);
                    allItems.remove(clickedMenuItem);
                    itemTags.remove(clickedMenuItem.id);
                    expandOnClickIds.remove(clickedMenuItem.id);

                    int idx = itemsLayout.indexOfChild(v);
                    itemsLayout.removeViewAt(idx);
                    ImageUtils.getDensity();

                    for (int i = 0; i < clickedMenuItem.children.size(); i++) {
                        MenuItem2 it = clickedMenuItem.children.get(i);

                        View vi = createItemView(it, activity);

                        if (vi != null) {
                            vi.setTag(it);
                            // Each child row is inserted at the running index, so the children
                            // keep their order.
                            itemsLayout.addView(vi, idx);
                        }

                        idx++;
                    }
                } else {
                    AppLog.debug("MAINCLICK", "processTagClickInterface tag>" + tag);

                    // Plain rows hand their tag to the listener, which opens the section.
                    listener.onTagClick(tag);
                }

                return true;
            }

            // Reached when the click only closed a popup.
            message = "dismissPopup!";
        }

        AppLog.debug("MAINCLICK", message);

        return true;
    }

    /**
     * Builds the items with the saved add-rights flag and returns the widest item in pixels, or
     * minWidth when that is larger.
     */
    public static int buildMenuWidth(BaseActivity activity, String curId) {
        boolean canAdd = shouldUseSavedParams();

        buildMenuItems(activity, curId, false, canAdd);

        int maxW = 0;

        for (int i = 0; i < items.size(); i++) {
            int w = measureItemWidth(items.get(i), activity);

            if (w > maxW)
                maxW = w;
        }

        int minW = minWidth;

        return minW > maxW ? minW : maxW;
    }

    /**
     * Key for the add-rights flag: storage key K gives K_can_add. Returns an empty string for no
     * element.
     */
    public static String getParamsKey(Element element) {
        if (element == null)
            return "";

        return String.format("%s_can_add", element.getStorageKey());
    }

    /**
     * Returns the header's natural size. Width sums a 38 dp avatar slot, the measured dropdown
     * with its paddings plus 5 dp, the name width and the padding. Height is the tallest of a 20
     * dp avatar, the dropdown and the name, plus the padding. Missing views add nothing, and
     * padding is added only to a non-zero side.
     */
    public static Point measureHeader(BaseActivity activity, int padding) {
        int nameHeight = 0;

        Point size = new Point(0, 0);

        int ch;

        if (userImage != null) {
            size.x += TextScaler.dpToPx(38.0F, activity);
            ch = TextScaler.dpToPx(20.0F, activity);

            if (ch <= 0)
                ch = 0;
        } else {
            ch = 0;
        }

        View dropDown = dropDownImage;

        if (dropDown != null) {
            dropDown.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The dropdown's own paddings are added on top of its measured width.
            size.x = size.x + dropDownImage.getMeasuredWidth() + dropDownImage.getPaddingLeft() + dropDownImage.getPaddingRight() + TextScaler.dpToPx(5.0F, activity);

            int mh = dropDownImage.getMeasuredHeight();

            if (mh > ch)
                ch = mh;
        }

        View nameView = userNameView;

        if (nameView != null) {
            nameView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            size.x += userNameView.getMeasuredWidth();

            nameHeight = userNameView.getMeasuredHeight();

            if (nameHeight > ch)
                ch = nameHeight;
        }

        if (ch > 0) {
            // Computed before the padding is added: a 40 px avatar over a 30 px name gives 5, and
            // with padding 50 the height becomes 90.
            captionOffset = (ch - nameHeight) / 2;
            ch += padding;
        }

        if (size.x > 0)
            size.x += padding;

        size.y = ch;

        return size;
    }

    /**
     * Reads the theme's backgroundDimAmount for the activity window. 0.6 is kept only when reading
     * throws, and an undefined attribute yields -1.
     */
    private float readDimAmount() {
        float dimAmount = 0.6F;

        try {
            TypedValue tv = new TypedValue();
            int[] attrs = new int[] { android.R.attr.backgroundDimAmount };
            TypedArray array = obtainStyledAttributes(tv.data, attrs);
            dimAmount = array.getFloat(0, -1.0F);
            array.recycle();
        } catch (Exception ex) {
            AppLog.exception(ex);
        }

        return dimAmount;
    }

    /**
     * Lists the active element followed by its subgroups, for the active-group popup. Candidates
     * come from the firm group source for firm-typed firm elements, and otherwise from the ids in
     * the subgroup property. Hidden, blocked and legacy candidates are dropped. The rest are
     * bucketed by group_in_org_type and appended as departments, branches, warehouses, then
     * subgroups, each bucket sorted by name. Returns null for a null element.
     */
    public static ArrayList<Element> collectGroups(Element top, boolean fromOrganization, boolean firmTyped) {
        if (top == null)
            return null;

        ArrayList<Element> result = new ArrayList<>();

        result.add(top);

        LinkedHashSet<Element> candidates = new LinkedHashSet<>();

        if (firmTyped) {
            if (AccountManager.isFirmElement(top)) {
                GroupSource source = AccountManager.groupSource;

                if (source != null)
                    candidates.addAll(source.getGroups());
            }
        } else {
            // The property holds ids that ElementFactory.fillFromIds resolves into elements; an
            // empty property adds nothing.
            String filteredIds = TextUtils2.defaultIfNull(top.getProperty("talvovan_subgroups", ""), "");

            ArrayList<Element> listedGroups = new ArrayList<>();

            if (filteredIds.length() > 0)
                ElementFactory.fillFromIds(listedGroups, filteredIds, 4);

            if (listedGroups.size() > 0)
                candidates.addAll(listedGroups);
        }

        // The element itself is removed, since it is already first.
        candidates.remove(top);

        if (candidates.size() > 0) {
            ArrayList<Element> departments = new ArrayList<>();
            ArrayList<Element> branches = new ArrayList<>();
            ArrayList<Element> warehouses = new ArrayList<>();
            ArrayList<Element> subgroups = new ArrayList<>();

            ArrayList<Element> candidateList = new ArrayList<>(candidates);

            for (int i = 0; i < candidateList.size(); i++) {
                Element candidate = candidateList.get(i);

                if (candidate == null || candidate.isHidden() || Element.isBlocked(candidate) || candidate.getProperty("is_legacy", "").toLowerCase().equals("true"))
                    continue;

                String groupType = candidate.getProperty("group_in_org_type", "").toLowerCase();

                // Subgroups are kept for any active group, but the organizational types only when
                // the active group is an organization; other types are dropped.
                if (groupType.equals("группа")) {
                    subgroups.add(candidate);
                } else if (fromOrganization) {
                    if (groupType.equals("отдел")) {
                        departments.add(candidate);
                    } else if (groupType.equals("филиал")) {
                        branches.add(candidate);
                    } else if (groupType.equals("склад")) {
                        warehouses.add(candidate);
                    }
                }
            }

            Collections.sort(departments, new EntityFirstComparator(null));
            Collections.sort(branches, new EntityFirstComparator(null));
            Collections.sort(warehouses, new EntityFirstComparator(null));
            Collections.sort(subgroups, new EntityFirstComparator(null));

            result.addAll(departments);
            result.addAll(branches);
            result.addAll(warehouses);
            result.addAll(subgroups);
        }

        return result;
    }

    /**
     * Picks the header logo. In a branded app with an active group it uses the group's cached
     * avatar, or else draws a screen-wide square in the primary color with a type icon laid over
     * it. Otherwise it loads app_brand_logo when the app has a brand logo or branded header, and
     * app_about when it has neither.
     */
    public static BitmapDrawable buildLogoDrawable(BaseActivity activity) {
        boolean branded = SectionSeeder.isBrandedApp();
        String logoTag = SectionSeeder.hasBrandLogo() || SectionSeeder.hasBrandedHeader() ? "app_brand_logo" : "app_about";

        Bitmap bitmap = null;

        Element activeGroup = branded ? SectionSeeder.getActiveGroup() : null;

        SessionManager.loadElement(activeGroup);

        if (branded && activeGroup != null) {
            String avatarUrl = activeGroup.getAvatarUrl();

            if (avatarUrl != null) {
                // A miss in the bitmap cache falls through to the generated image below.
                bitmap = BitmapLoader.loadCached(null, avatarUrl);
            }

            if (bitmap == null) {
                String tag = "@drawable;vmg_empty";

                // The overlay icon follows the active group's kind.
                if (SectionSeeder.isMainAppGroup() || SectionSeeder.isAppGroup() || SectionSeeder.isPlatformGroup()) {
                    tag += ";vmg_app_main";
                } else if (SectionSeeder.isOrganizationGroup()) {
                    tag += ";vmg_organization";
                } else {
                    tag += ";vmg_community";
                }

                Drawable drAvImage = ImageUtils.getDrawable(tag);

                int wi = activity.getScreenSize().x;

                // The square side is the screen width in pixels.
                Bitmap bm = Bitmap.createBitmap(wi, wi, Bitmap.Config.ARGB_8888);

                new Canvas(bm).drawColor(ImageUtils.getColor(ImageUtils.getContext(), R.color.colorPrimary));

                return (BitmapDrawable) ImageUtils.overlay(new BitmapDrawable(ImageUtils.getResources(), bm), drAvImage, "header", "temp");
            }

            return new BitmapDrawable(ImageUtils.getResources(), bitmap);
        }

        return (BitmapDrawable) ImageUtils.getResourceDrawable("drawable", logoTag);
    }

    /**
     * Thin factories over the MenuItem2 constructors. The Full variant passes the activation flag,
     * and the entity variant also passes the element.
     */
    public static MenuItem2 createMenuItem(String title, String icon, String tag, boolean separated, boolean hasPrevious, boolean hasNext, long itemId) {
        return new MenuItem2(title, icon, tag, separated, hasPrevious, hasNext, itemId);
    }

    public static MenuItem2 createMenuItemFull(String title, String icon, String tag, boolean separated, boolean hasPrevious, boolean hasNext, boolean selected, long itemId) {
        return new MenuItem2(title, icon, tag, separated, hasPrevious, hasNext, null, null, false, false, false, selected, itemId);
    }

    public static MenuItem2 createEntityMenuItem(String caption, String icon, String tag, boolean separated, boolean hasPrevious, boolean hasNext, boolean selected, long itemId, Element element) {
        return new MenuItem2(caption, icon, tag, separated, hasPrevious, hasNext, null, null, false, false, false, selected, itemId, element);
    }

    /**
     * Depth-first search of the visible items and their children; returns the first match or null.
     */
    public static MenuItem2 findItemById(long id) {
        List<MenuItem2> list = visibleItems;

        if (list != null && list.size() != 0) {
            for (int i = 0; i < visibleItems.size(); i++) {
                MenuItem2 mi = visibleItems.get(i);

                if (mi != null && mi.id == id)
                    return mi;

                MenuItem2 match = findChildItemById(id, mi);

                if (match != null)
                    return match;
            }
        }

        return null;
    }

    /**
     * Recurses through every level below parent; returns null for a parent without children.
     */
    public static MenuItem2 findChildItemById(long id, MenuItem2 parent) {
        if (parent != null && parent.children != null && parent.children.size() != 0) {
            for (int i = 0; i < parent.children.size(); i++) {
                MenuItem2 mi = parent.children.get(i);

                if (mi != null && mi.id == id)
                    return mi;

                MenuItem2 match = findChildItemById(id, mi);

                if (match != null)
                    return match;
            }
        }

        return null;
    }

    /**
     * Flat scan of allItems, used when the tree search misses.
     */
    public static MenuItem2 findAllItemById(long id) {
        List<MenuItem2> list = allItems;

        if (list != null && list.size() != 0) {
            for (int i = 0; i < allItems.size(); i++) {
                MenuItem2 mi = allItems.get(i);

                if (mi != null && mi.id == id)
                    return mi;
            }
        }

        return null;
    }

    /**
     * Turns a catalog node into a row. Level-zero nodes, and nodes without a child element, become
     * leaves tagged with the element's info tag. Other nodes become group rows tagged
     * main_menu_group_for_element_, whose popup lists the element itself and then its children by
     * name, built recursively. For example, a node with two leaf children gets id n for the group
     * row, n + 1 for its own info row, and n + 2 and n + 3 for the children. Returns null for a
     * missing node or element.
     */
    public static MenuItem2 buildEntityItem(CatalogItem cai) {
        if (cai == null || cai.getElement() == null)
            return null;

        int lev = cai.getLevel();
        Element el = cai.getElement();

        // The id is captured first, because the recursion below advances nextItemId before this
        // id's tag is stored.
        long itemId = nextItemId;

        boolean useChildren = false;

        boolean ok = lev == 0;

        if (!ok) {
            boolean hasChild = false;

            // One child node with a non-null element is enough to make this a group.
            Iterator<CatalogItem> iter = cai.getChildren().iterator();

            while (iter.hasNext()) {
                CatalogItem subNode = iter.next();

                if (subNode == null || subNode.getElement() == null)
                    continue;

                hasChild = true;
                break;
            }

            ok = !hasChild;
        }

        MenuItem2 finalMi;
        String finalTag;

        if (ok) {
            finalTag = String.format("main_menu_element_info_%s", el.getCode());

            String icon = isInnerArea(el) ? "vmg_inner_entity" : "";

            finalMi = createEntityMenuItem(el.getDisplayName(), iconTag(icon), finalTag, false, true, true, false, nextItemId, el);

            nextItemId++;
        } else {
            finalTag = String.format("main_menu_group_for_element_%s", el.getCode());

            String icon = isInnerArea(el) ? "vmg_inner_entity" : "";

            finalMi = createEntityMenuItem(el.getDisplayName(), iconTag(icon), finalTag, false, true, true, false, nextItemId, el);

            nextItemId++;

            ArrayList<MenuItem2> children = new ArrayList<>();

            // The first popup entry opens the element's own info.
            String tag1 = String.format("main_menu_element_info_%s", el.getCode());

            MenuItem2 mi1 = createEntityMenuItem(el.getDisplayName(), iconTag(icon), tag1, false, true, true, false, nextItemId, el);

            itemTags.put(nextItemId, tag1);

            nextItemId++;

            children.add(mi1);

            ArrayList<CatalogItem> nodes = sortedEntityNodes(cai.getChildren());

            int count = nodes.size();

            for (int j = 0; j < count; j++) {
                MenuItem2 mi2 = buildEntityItem(nodes.get(j));

                if (mi2 != null)
                    children.add(mi2);
            }

            count = children.size();

            // Flags follow position: the first child has no previous, and the last no next.
            for (int j = 0; j < count; j++) {
                MenuItem2 child = children.get(j);

                child.hasPrevious = j > 0;
                child.hasNext = j < count - 1;
            }

            useChildren = children.size() > 0;

            if (useChildren) {
                finalMi.setChildren(children);
                finalMi.showArrowWhenExpanded = true;
                finalMi.showArrowWhenCollapsed = true;
            }
        }

        // Stored after the recursion, under the id captured at the start.
        itemTags.put(itemId, finalTag);

        if (useChildren) {
            groupItemIds.add(itemId);
        }

        return finalMi;
    }

    /**
     * Height of a row in pixels: the wrapped caption height or the standard item height, whichever
     * is larger, plus spacing above and below. Full spacing goes at open ends and half at sides
     * shared with a neighbour. For example, spacing 20 adds 40 for a lone item and 20 for a middle
     * one, plus the separator height when separated. A width of 0 or less means measureItemWidth
     * is used.
     */
    public static int measureItemHeight(MenuItem2 item, BaseActivity activity, int width) {
        int textHeight = 0;

        if (item == null)
            return 0;

        ScreenMetrics.update(activity);

        int defaultY = ScreenMetrics.itemHeight;

        String title = item.getCaption();

        if (title != null && title.length() > 0) {
            TextPaint paint = new TextPaint();
            paint.setTypeface(Typeface.create(TextScaler.getFontFamily(activity), Typeface.BOLD));
            paint.setTextSize(TextScaler.scaleTextSize(FontSettingsPanel.getMenuFontSize(), activity));

            int width2 = width <= 0 ? measureItemWidth(item, activity) : width;

            // StaticLayout wraps the bold caption at width2, so long captions add lines.
            textHeight = new StaticLayout(title, paint, width2, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true).getHeight();
        }

        int y = Math.max(textHeight, defaultY);

        int labH = ScreenMetrics.spacing;
        int half = labH / 2;

        int topSpace = item.hasPrevious ? labH - half : labH;
        int bottomSpace = item.hasNext ? half : labH;

        return y + (item.separated ? topSpace + ScreenMetrics.separatorHeight : topSpace) + bottomSpace;
    }

    public static int measureItemWidth(MenuItem2 item, BaseActivity activity) {
        if (item == null)
            return 0;

        // 35 dp is reserved for the icon.
        int x = TextScaler.dpToPx(35.0F, activity);

        String title = item.getCaption();

        if (title != null && title.length() > 0) {
            Paint paint = new TextPaint();
            paint.setTypeface(Typeface.create(TextScaler.getFontFamily(activity), Typeface.BOLD));
            paint.setTextSize(TextScaler.scaleTextSize(TextScaler.getMenuTextSize(), activity));

            // Bold caption width plus 25 dp of margin; for example, density 2 and a 200 px caption
            // give 70 + 200 + 50 = 320.
            x = x + (int) paint.measureText(title, 0, title.length()) + TextScaler.dpToPx(25.0F, activity);
        }

        // Half an icon for the collapsed arrow, and below another half for an activated or checked
        // tick.
        if (item.children != null && item.showArrowWhenCollapsed)
            x += ImageUtils.getIconMetrics().size / 2;

        return item.activated || item.checked ? x + ImageUtils.getIconMetrics().size / 2 : x;
    }

    /**
     * Builds the drawable spec that ImageUtils.getDrawable reads: a fixed base followed by the
     * icon name.
     */
    public static String iconTag(String icon) {
        return String.format("@drawable;vmg_empty_scale=2f;%s", icon);
    }

    /**
     * Copies the nodes into a list sorted by element display name; null or empty input gives an
     * empty list.
     */
    public static ArrayList<CatalogItem> sortedEntityNodes(HashSet<CatalogItem> set) {
        ArrayList<CatalogItem> result = new ArrayList<>();

        if (set != null && set.size() != 0) {
            result.addAll(set);

            Collections.sort(result, new EntityNameComparator());
        }

        return result;
    }

    /**
     * Maps the code of the open fragment to the tag of its section row, so that row is marked
     * activated. Null stays null, and any other code gives an empty string.
     */
    public static String menuIdForFragment(String fragmentCode) {
        if (fragmentCode == null)
            return null;

        switch (fragmentCode) {
            case "startpage_fragment_code":
                return "main_menu_brandhome";
            case "forums_fragment_code":
                return "main_menu_forums";
            case "contacts_fragment_code":
                return "main_menu_contacts";
            case "services_fragment_code":
                return "main_menu_services";
            case "messages_history_fragment_code":
                return "main_menu_messages";
            case "all_marks_fragment_code":
                return "main_menu_all_marks";
            default:
                return "";
        }
    }

    /**
     * Top of the view on screen in pixels, or 0 for null.
     */
    public static int getScreenY(View v) {
        if (v == null)
            return 0;

        int[] xy = new int[2];
        v.getLocationOnScreen(xy);

        return xy[1];
    }

    /**
     * Children of an item found in the visible tree; null when the id is not there.
     */
    public static ArrayList<MenuItem2> getChildItems(long id) {
        MenuItem2 mi = findItemById(id);

        if (mi == null)
            return null;

        return mi.children;
    }

    /**
     * The saved add-rights flag for the active group. It is false when no user is logged in, when
     * there is no active group, or when nothing was stored.
     */
    public static boolean shouldUseSavedParams() {
        if (NetClient.getUserId() <= 0)
            return false;

        String key = getParamsKey(SectionSeeder.getActiveGroup());

        if (TextUtils2.isNullOrEmpty(key))
            return false;

        return PrefsCache.getBoolean("MAIN_MENU_PARAMS_INI_SECTION", key, false, true);
    }

    /**
     * Same mapping as openSection, but the result is returned: null stays null, and
     * main_menu_tasks is returned unchanged.
     */
    public static String fragmentCodeForMenuId(String tag, BaseActivity activity) {
        if (tag != null) {
            switch (tag) {
                case "main_menu_all_marks":
                    tag = "contacts_main_menuall_marks_fragment_code";
                    break;
                case "main_menu_services":
                    tag = "contacts_main_menuservices_fragment_code";
                    break;
                case "main_menu_tasks":
                    break;
                case "main_menu_contacts":
                    tag = "contacts_main_menucontacts_fragment_code";
                    break;
                case "main_menu_messages":
                    tag = "contacts_main_menumessages_history_fragment_code";
                    break;
                case "main_menu_forums":
                    tag = "contacts_main_menuforums_fragment_code";
                    break;
                case "main_menu_brandhome":
                    tag = "contacts_main_menustartpage_fragment_code";
                    break;
                default:
                    tag = "base_activity_" + tag;
                    break;
            }
        }

        return tag;
    }

    /**
     * Sizes the header and logo for the screen. The header takes 90% of the screen width, capped
     * by maxWidth. The logo fits inside that width minus 10 px and within 25% of the screen height
     * minus 5 px, keeping its aspect, and a logo narrower than the header is shifted right past
     * the avatar. The brand icon is then fitted into the right part of the logo. Without the
     * header views, the logo or the activity it only logs.
     */
    public static void layoutHeader(BaseActivity _act) {
        if (logoLayout == null || logoImage == null || brandIconImage == null || logoD == null || _act == null) {
            AppLog.warn("MMAIIH", "!!! hl|hd|a is null");
            return;
        }

        Point pS = _act.getScreenSize();

        float xScreen = pS.x;
        float yScreen = pS.y;

        AppLog.debug("MMAIIH", String.format("display x=%s y=%s", String.valueOf(xScreen), String.valueOf(yScreen)));

        float xPic = logoD.getBitmap().getWidth();
        float yPic = logoD.getBitmap().getHeight();

        AppLog.debug("MMAIIH", String.format("pic x=%s y=%s", String.valueOf(xPic), String.valueOf(yPic)));

        // Trace for a 1080 x 1920 screen, maxWidth 600 and a 1000 x 500 logo: x = 600, y = 480,
        // lWidth = 590, maxH = 475. The logo is first cut to 950 x 475 for height, then, still too
        // wide, to 590 x 295 with no offset.
        float x = (int) (xScreen * 0.9F);

        int maxW = maxWidth;

        if (maxW > 0)
            x = Math.min(x, maxW);

        float y = (int) (yScreen * 0.25F);

        float lWidth = x - 10;
        float maxH = y - 5;

        int loffset;

        if (xPic > 0.0F && yPic > 0.0F) {
            boolean calced;

            // A logo that is too tall is scaled to maxH first.
            if (yPic > maxH) {
                xPic = xPic * maxH / yPic;
                yPic = maxH;
                calced = true;
            } else {
                calced = false;
            }

            if (xPic > lWidth) {
                yPic = yPic * lWidth / xPic;
                loffset = 0;
            } else if (calced) {
                loffset = iconOffset - 5;

                float off = loffset;

                if (xPic + off >= lWidth) {
                    lWidth -= off;
                    yPic = yPic * lWidth / xPic;
                } else {
                    lWidth = xPic;
                }
            } else {
                // Neither too tall nor too wide: fitHeight is the height at full width. If that
                // fits, the logo stretches to full width; otherwise it is sized to maxH and
                // shifted as above.
                float fitHeight = lWidth * yPic / xPic;

                if (!(fitHeight <= maxH)) {
                    float fitWidth = xPic * maxH / yPic;

                    loffset = iconOffset - 5;

                    float off = loffset;

                    if (fitWidth + off >= lWidth) {
                        lWidth -= off;
                        maxH = maxH * lWidth / fitWidth;
                    } else {
                        lWidth = fitWidth;
                    }

                    yPic = maxH;
                } else {
                    yPic = fitHeight;
                    loffset = 0;
                }
            }
        } else {
            // A logo without a size gets no space.
            yPic = 0.0F;
            lWidth = 0.0F;
            loffset = 0;
        }

        AppLog.debug("MMAIIH", String.format("max x=%s y=%s", String.valueOf(x), String.valueOf(y)));

        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerRelay.getLayoutParams();

        headerParams.width = (int) x;

        AppLog.debug("MMAIIH", String.format("final w=%s h=%s", String.valueOf(headerParams.width), String.valueOf(headerParams.height)));

        // Only a generated brand icon is fitted, never an original brand icon or a branded header.
        if (!SectionSeeder.hasOriginalBrandIcon() && !SectionSeeder.hasBrandedHeader() && brandD != null) {
            View brandView = brandIconImage;

            if (brandView != null && brandView.getVisibility() == View.VISIBLE) {
                float lWidthB = brandD.getBitmap().getWidth();
                float lHeightB = brandD.getBitmap().getHeight();

                SessionManager.logDebug("BRAND", String.format("orig w=%f h=%f", lWidthB, lHeightB));

                // The limits are two thirds of the logo width and four fifths of its height minus
                // the header. A non-positive height limit falls back to 30% of the logo height.
                float maxBrandWidth = 2.0F * lWidth / 3.0F;

                float maxBrandHeight = 4.0F * yPic / 5.0F - headerHeight;

                if (maxBrandHeight <= 0.0F)
                    maxBrandHeight = yPic * 0.3F;

                if (lWidthB > maxBrandWidth) {
                    lHeightB = lHeightB * maxBrandWidth / lWidthB;
                    lWidthB = maxBrandWidth;
                }

                if (lHeightB > maxBrandHeight) {
                    lWidthB = lWidthB * maxBrandHeight / lHeightB;
                    lHeightB = maxBrandHeight;
                }

                SessionManager.logDebug("BRAND", String.format("final w=%f h=%f", lWidthB, lHeightB));

                RelativeLayout.LayoutParams lpIcon = (RelativeLayout.LayoutParams) brandIconImage.getLayoutParams();

                lpIcon.width = (int) lWidthB;
                lpIcon.height = (int) lHeightB;

                // The left margin puts the icon's right edge on the logo's right edge.
                lpIcon.setMargins((int) (loffset + lWidth - lWidthB), 0, 0, 0);

                brandIconImage.setLayoutParams(lpIcon);
            }
        }

        headerRelay.setLayoutParams(headerParams);

        LinearLayout.LayoutParams lc = (LinearLayout.LayoutParams) logoImage.getLayoutParams();

        lc.width = (int) lWidth;
        lc.height = (int) yPic;

        AppLog.debug("MMAIIH", String.format("img w=%s h=%s loffset=%d", String.valueOf(lc.width), String.valueOf(lc.height), loffset));

        // The same offset shifts the logo past the avatar.
        lc.setMargins(loffset, 0, 0, 0);

        logoImage.setLayoutParams(lc);

        logoImage.requestLayout();

        savedWidth = headerParams.width;
    }

    /**
     * Cancelling the activity's dialog finishes with an empty fragment code.
     */
    @Override
    public void onCancel(DialogInterface arg0) {
        finishWithResult("");
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Rotation changes the screen size, so the header is refitted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutHeader(this);
    }

    /**
     * Activity route: shows the menu in this activity's own dialog over a dimmed window, with the
     * about logo as header background and the items in an ExpandableListView whose clicks finish
     * the activity with the section's fragment code. Items are built with no open section, and
     * itemsLayout is not looked up here, so no row views are made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        this.setTitle("");

        // The dim amount comes from the theme.
        getWindow().getAttributes().dimAmount = readDimAmount();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        mainView = BaseActivity.inflaterFor(this).inflate(R.layout.activity_main_menu, null);
        headerLayout = mainView.findViewById(R.id.activityMainMenuHeader);

        UserContact currentUser = NetClient.getUserObject();

        dropDownImage = mainView.findViewById(R.id.activityMainMenuDropDown);

        userImage = mainView.findViewById(R.id.activityMainMenuUserImage);
        userImage.setImageDrawable(currentUser.getAvatarFor(null, false, true).avatarDrawable);

        userNameView = mainView.findViewById(R.id.activityMainMenuUserName);
        TextScaler.applyFont(userNameView, this);
        TextScaler.applyBold(userNameView);
        userNameView.setTextColor(Color.parseColor("#FFFFFF"));
        userNameView.setText(currentUser.getDisplayName());
        userNameView.setIncludeFontPadding(false);

        BitmapDrawable drawable = (BitmapDrawable) ImageUtils.getResourceDrawable("drawable", "app_about");
        logoD = drawable;

        // On this route the header background is fixed to the about logo.
        DrawableUtils.setBackground(headerLayout, drawable);

        int off = TextScaler.dpToPx(20.0F, this);

        // An empty curId marks no row as activated.
        maxWidth = buildMenuWidth(this, "");

        Point offSize = measureHeader(this, off);

        int wX = offSize.x;

        headerHeight = offSize.y;

        if (wX > maxWidth)
            maxWidth = wX;

        layoutHeader(this);

        adapter = new MainMenuAdapter(this, items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    // The clicked view's tag is turned into a string and mapped to a fragment
                    // code.
                    openSection(view.getTag().toString());
                }
            }
        }, null, null, null);

        itemsList = mainView.findViewById(R.id.activityMainMenuItems);
        itemsList.setGroupIndicator(null);
        itemsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        itemsList.setDividerHeight(0);
        itemsList.setScrollbarFadingEnabled(false);
        itemsList.setAdapter(adapter);

        Dialog dialog = DialogFactory.create(this, R.style.MenuDialogTheme, mainView);
        menuDialog = dialog;

        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();

        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.TOP | Gravity.LEFT;
        attributes.x = 0;
        attributes.y = 0;

        window.setAttributes(attributes);

        // Cancelling goes through onCancel, which returns an empty result.
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // instance is cleared first, so clearMenu runs with no activity left to finish.
        instance = null;
        clearMenu("destroy");
        super.onDestroy();
    }

    /**
     * Asks the server whether the user may add groups to the active group, saves the answer and
     * announces it. Any failure leaves canAdd false, and that false is saved as well.
     */
    public static class CanAddGroupTask extends BaseTask {
        public String url;
        private boolean canAdd;

        public CanAddGroupTask(String url) {
            this.url = url;
            canAdd = false;
        }

        /**
         * Sends a GET to url. A non-200 status, an empty body or bad JSON keep canAdd false;
         * otherwise it takes the boolean result field, which is false when absent. Exceptions are
         * swallowed.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (TextUtils2.isNullOrEmpty(url))
                    return null;

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.apply(connection);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    AppLog.warn("MMA", String.format("error checking can add group to main element response_code=%s url=%s", responseCode, url));
                    connection.disconnect();
                    return null;
                }

                String response = TextUtils2.readStream(connection.getInputStream());

                if (response.length() == 0) {
                    AppLog.warn("MMA", String.format("error checking can add group to main element empty response, url=%s", url));
                    connection.disconnect();
                    return null;
                }

                try {
                    canAdd = JsonUtils.getBoolean(new JSONObject(response), "result", false);
                } catch (JSONException ex) {
                    AppLog.error("MMA", "checking can add group to main element info parseResponse()=" + response, ex);
                }
            } catch (Exception ex) {

            }

            return null;
        }

        /**
         * Saves the flag for the active group and sends event 181, which the open menu's handler
         * turns into a rebuild.
         */
        @Override
        protected void onPostExecute(Void result) {
            saveMenuParams(canAdd);
            EventBus.send(181, 0, 0, null);
        }
    }

    /**
     * Receives the click tag of a plain menu row, as stored in itemTags.
     */
    public interface TagClickListener {
        void onTagClick(String tag);
    }

    /**
     * Orders catalog nodes by element display name, putting null nodes and nodes without an
     * element after the rest.
     */
    public static final class EntityNameComparator implements Comparator<CatalogItem> {

        @Override
        public int compare(CatalogItem left, CatalogItem right) {
            if (left == null && right == null)
                return 0;

            if (right == null)
                return -1;

            if (left == null)
                return 1;

            Element first = left.getElement();
            Element second = right.getElement();

            if (first == null && second == null)
                return 0;

            if (second == null)
                return -1;

            if (first == null)
                return 1;

            return first.getDisplayName().compareTo(second.getDisplayName());
        }
    }

    /**
     * Orders elements by display name, with an optional pinned element first. Every caller here
     * passes null, so only the name order applies, and nulls sort last.
     */
    public static final class EntityFirstComparator implements Comparator<Element> {

        Element first;

        public EntityFirstComparator(Element first) {
            this.first = first;
        }

        @Override
        public int compare(Element left, Element right) {
            if (left == null && right == null)
                return 0;

            if (first != null) {
                if (left.equals(first))
                    return -1;

                if (right.equals(first))
                    return 1;
            }

            if (right == null)
                return -1;

            if (left == null)
                return 1;

            return left.getDisplayName().compareTo(right.getDisplayName());
        }
    }

    /**
     * Turns touches on a view into swipe callbacks through a GestureDetector. A fling counts when
     * its larger axis distance passes that axis's minimum and the matching velocity passes
     * minVelocity. Distances are start minus end, so positive X is leftward and positive Y is
     * upward. An optional list blocks upward swipes unless it is scrolled to its end.
     */
    public static class SwipeGestureListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
        private int minDistanceX;
        private int minDistanceY;
        private int minVelocity;

        private SwipeCallback swipeCallback;

        private ExpandableListView listView;

        /**
         * The last ACTION_DOWN, used when onFling receives no start event.
         */
        protected MotionEvent lastDownEvent = null;

        /**
         * Whether the list was at its end when the gesture began.
         */
        private boolean listAtEnd = false;

        Context context;
        GestureDetector gestureDetector;

        public SwipeGestureListener(Context context, int minDistanceX, int minDistanceY, int minVelocity,
                                    SwipeCallback swipeCallback, ExpandableListView listView) {
            // Delegates to the two-argument constructor, which creates a detector that reports to
            // this listener.
            this(context, null);

            this.minDistanceX = minDistanceX;
            this.minDistanceY = minDistanceY;
            this.minVelocity = minVelocity;

            this.swipeCallback = swipeCallback;
            this.listView = listView;
        }

        public SwipeGestureListener(Context context, GestureDetector gestureDetector) {
            GestureDetector detector = gestureDetector == null ? new GestureDetector(context, this) : gestureDetector;

            this.context = context;
            this.gestureDetector = detector;
        }

        private void swipeLeft() {
            SessionManager.logDebug("MMA", "swipeLeft <<<");

            SwipeCallback callback = swipeCallback;

            if (callback != null)
                callback.onSwipeLeft();
        }

        private void swipeRight() {
            SessionManager.logDebug("MMA", "swipeRight >>>");

            SwipeCallback callback = swipeCallback;

            if (callback != null)
                callback.onSwipeRight();
        }

        private void swipeUp() {
            SessionManager.logDebug("MMA", "swipeUp ^^^");

            SwipeCallback callback = swipeCallback;

            if (callback != null)
                callback.onSwipeUp();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Records the gesture start and the list position at that moment; returning false
            // leaves it to the view to keep the gesture.
            lastDownEvent = e;

            listAtEnd = isListAtEnd(listView);

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null)
                e1 = lastDownEvent;

            if (e1 == null || e2 == null)
                return false;

            // For example, a fling from x 500 to x 300 gives distanceX 200, which is a left swipe.
            float distanceX = e1.getRawX() - e2.getRawX();
            float distanceY = e1.getRawY() - e2.getRawY();

            // Vertical wins when its distance is larger. Only an upward fling counts; a downward
            // one returns false.
            if (Math.abs(distanceX) < Math.abs(distanceY)) {
                if (Math.abs(distanceY) > minDistanceY && Math.abs(velocityY) > minVelocity && distanceY > 0.0F) {
                    // an upward swipe closes the menu only when the list is already scrolled to its end
                    ExpandableListView list = listView;

                    // The list must be at its end both when the gesture began and now, so a fling
                    // that scrolls the list to its end does not also close the menu.
                    if (list != null && (!listAtEnd || !isListAtEnd(list)))
                        return false;

                    swipeUp();
                    return true;
                }
            } else if (Math.abs(distanceX) > minDistanceX && Math.abs(velocityX) > minVelocity) {
                if (distanceX > 0.0F)
                    swipeLeft();
                else
                    swipeRight();

                return true;
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Every touch goes to the detector, and its result tells the view whether the event was
         * used.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Swipe directions reported by SwipeGestureListener; there is no downward callback.
     */
    public interface SwipeCallback {
        void onSwipeUp();

        void onSwipeLeft();

        void onSwipeRight();
    }
}
