/*
 * Builds and shows the browser's dropdown menu each time the menu button is tapped. A vertical
 * LinearLayout inside a ScrollView receives the fixed entries (storage access, new folder,
 * downloads, the date-and-size toggle and a sort submenu) and, for some owners, element entries.
 * Each entry is added by browser.addMenuItem, whose returned widths set the popup width through
 * their maximum. The layout is then measured to size the popup, which is anchored below the right
 * edge of browser.menuButton. Taps go to MenuItemClickListener, which dismisses the popup held in
 * browser.dropdownPopup.
 */
package app.contacts;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapter.MenuModel;
import app.model.Element;
import app.session.NetClient;
import app.ui.PrefsCache;
import app.ui.ResourceUtils;
import app.ui.ScreenMetrics;

import java.util.ArrayList;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

class ShowMenuClickListener implements View.OnClickListener {

    final WebdavBrowser browser;
    final BaseActivity activity;

    ShowMenuClickListener(WebdavBrowser browser, BaseActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Any popup still open from an earlier tap is dismissed and cleared before a new one is
        // built, so taps do not stack dropdowns.
        BaseActivity.dismissPopupSafely(browser.dropdownPopup);
        browser.dropdownPopup = null;
        ScrollView scroll = new ScrollView(browser.activity);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setFillViewport(true);
        LinearLayout helper = new LinearLayout(browser.activity);
        helper.setOrientation(LinearLayout.VERTICAL);
        // Both listeners are shared by every entry added below. The click listener picks the
        // action from the entry it reads back from each view's tag.
        ShowMenuEntryListener entryListener = new ShowMenuEntryListener(this);
        MenuItemClickListener itemClickListener = new MenuItemClickListener(this);
        // Metrics are refreshed before screenWidth is read, and every addMenuItem call receives
        // that width.
        ScreenMetrics.refresh(browser.activity);
        int screenWidth = ScreenMetrics.screenWidth;
        // Largest width reported by addMenuItem. It stays 0 if no entry is added, and the popup
        // then falls back to WRAP_CONTENT.
        int maxWidth = 0;
        { // storageAccessMenuEntry
            // buildMenuItem may return null; the entry is then left out and its divider flags are
            // never applied.
            MenuModel.MenuEntry entry = browser.buildMenuItem(0);
            if(entry != null) {
                entry.showTopDivider = false;
                entry.showBottomDivider = true;
                entry.submenuStart = false;
                int mw = browser.addMenuItem(browser.activity, helper, entry, itemClickListener, entryListener, screenWidth);
                if(mw > maxWidth) {
                    maxWidth = mw;
                }
            }
        }
        { // createNewFolderMenuEntry
            MenuModel.MenuEntry entry = browser.buildMenuItem(1);
            if(entry != null) {
                entry.showTopDivider = true;
                entry.showBottomDivider = false;
                entry.submenuStart = false;
                int mw = browser.addMenuItem(browser.activity, helper, entry, itemClickListener, entryListener, screenWidth);
                if(mw > maxWidth) {
                    maxWidth = mw;
                }
            }
        }
        { // showDownloadsMenuEntry
            MenuModel.MenuEntry entry = browser.buildMenuItem(2);
            if(entry != null) {
                entry.showTopDivider = false;
                entry.showBottomDivider = false;
                entry.submenuStart = false;
                int mw = browser.addMenuItem(browser.activity, helper, entry, itemClickListener, entryListener, screenWidth);
                if(mw > maxWidth) {
                    maxWidth = mw;
                }
            }
        }
        { // showMetadataEntry
            MenuModel.MenuEntry entry = browser.buildMenuItem(9);
            if(entry != null) {
                entry.showTopDivider = false;
                entry.showBottomDivider = true;
                entry.submenuStart = false;
                // The check mark reflects the stored setting with the same section, key and
                // default that MenuItemClickListener inverts when this entry is tapped.
                entry.checked = PrefsCache.getBoolean(
                        "WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
                        "SHOW_DATE_AND_SIZE_TAG", false, true);
                int mw = browser.addMenuItem(browser.activity, helper, entry, itemClickListener, entryListener, screenWidth);
                if(mw > maxWidth) {
                    maxWidth = mw;
                }
            }
        }
        { // sortByTag
            MenuModel.MenuEntry entry = browser.buildMenuItem(16);
            if(entry != null) {
                entry.showTopDivider = true;
                entry.showBottomDivider = false;
                entry.submenuStart = false;
                // Children are collected here and attached to the parent entry, and only the
                // parent is passed to addMenuItem.
                ArrayList<MenuModel.MenuEntry> subentries = new ArrayList<MenuModel.MenuEntry>();
                { // sortMode 0
                    MenuModel.MenuEntry sentry = browser.buildMenuItem(10);
                    if(sentry != null) {
                        sentry.showTopDivider = false;
                        sentry.showBottomDivider = true;
                        // Only the first sort child is flagged as the submenu start. The check
                        // mark goes to whichever child matches browser.sortMode; for example,
                        // sortMode 2 checks the entry built for id 12.
                        sentry.submenuStart = true;
                        sentry.checked = browser.sortMode == 0;
                        subentries.add(sentry);
                    }
                }
                { // sortMode 1
                    MenuModel.MenuEntry sentry = browser.buildMenuItem(11);
                    if(sentry != null) {
                        sentry.showTopDivider = true;
                        sentry.showBottomDivider = true;
                        sentry.submenuStart = false;
                        sentry.checked = browser.sortMode == 1;
                        subentries.add(sentry);
                    }
                }
                { // sortMode 2
                    MenuModel.MenuEntry sentry = browser.buildMenuItem(12);
                    if(sentry != null) {
                        sentry.showTopDivider = true;
                        sentry.showBottomDivider = true;
                        sentry.submenuStart = false;
                        sentry.checked = browser.sortMode == 2;
                        subentries.add(sentry);
                    }
                }
                { // sortMode 3
                    MenuModel.MenuEntry sentry = browser.buildMenuItem(13);
                    if(sentry != null) {
                        sentry.showTopDivider = true;
                        sentry.showBottomDivider = true;
                        sentry.submenuStart = false;
                        sentry.checked = browser.sortMode == 3;
                        subentries.add(sentry);
                    }
                }
                { // sortMode 4
                    MenuModel.MenuEntry sentry = browser.buildMenuItem(14);
                    if(sentry != null) {
                        sentry.showTopDivider = true;
                        sentry.showBottomDivider = true;
                        sentry.submenuStart = false;
                        sentry.checked = browser.sortMode == 4;
                        subentries.add(sentry);
                    }
                }
                { // sortMode 5
                    MenuModel.MenuEntry sentry = browser.buildMenuItem(15);
                    if(sentry != null) {
                        sentry.showTopDivider = true;
                        sentry.showBottomDivider = false;
                        sentry.submenuStart = false;
                        sentry.checked = browser.sortMode == 5;
                        subentries.add(sentry);
                    }
                }
                // If every child build returned null, the parent still gets an empty list.
                entry.subEntries = subentries;
                int mw = browser.addMenuItem(browser.activity, helper, entry, itemClickListener, entryListener, screenWidth);
                if(mw > maxWidth) {
                    maxWidth = mw;
                }
            }
        }
        // Element entries appear only when ownerType is 2 and ownerId is positive; otherwise the
        // menu ends with the sort entry.
        if(browser.ownerType == 2 && browser.ownerId > 0) {
            ArrayList<MenuModel.MenuEntry> entries = new ArrayList<MenuModel.MenuEntry>();
            // entry 8 goes first when the owner is the current session's one, otherwise last
            boolean rvsFirst = (browser.ownerId == NetClient.getSessionRvsId());
            if(rvsFirst) {
                MenuModel.MenuEntry entry = browser.buildMenuItem(8);
                if(entry != null) {
                    entries.add(entry);
                } else {
                    // If entry 8 cannot be built up front, clearing the flag makes the attempt at
                    // the end run, which calls buildMenuItem(8) a second time.
                    rvsFirst = false;
                }
            }
            MenuModel.MenuEntry entry3 = browser.buildMenuItem(3);
            if(entry3 != null) {
                entries.add(entry3);
            }
            MenuModel.MenuEntry entry4 = browser.buildMenuItem(4);
            if(entry4 != null) {
                entries.add(entry4);
            }
            MenuModel.MenuEntry entry5 = browser.buildMenuItem(5);
            // el remembers entry 5's element so that entry 6 can be compared against it.
            Element el = null;
            if(entry5 != null) {
                el = entry5.element;
                entries.add(entry5);
            }
            MenuModel.MenuEntry entry6 = browser.buildMenuItem(6);
            if(entry6 != null) {
                // skip when it points to the same element as entry 5
                if(el == null || !el.equals(entry6.element)) {
                    entries.add(entry6);
                }
            }
            MenuModel.MenuEntry entry7 = browser.buildMenuItem(7);
            if(entry7 != null) {
                entries.add(entry7);
            }
            if(!rvsFirst) {
                MenuModel.MenuEntry rvs = browser.buildMenuItem(8);
                if(rvs != null) {
                    entries.add(rvs);
                }
            }
            // Dividers are set by position. With three entries, the first gets only a bottom
            // divider, the middle gets both and the last gets only a top divider.
            for(int i = 0; i < entries.size(); i++) {
                MenuModel.MenuEntry ei = entries.get(i);
                ei.showTopDivider = i > 0;
                ei.showBottomDivider = i < entries.size() - 1;
                ei.submenuStart = false;
                int mw = browser.addMenuItem(browser.activity, helper, ei, itemClickListener, entryListener, screenWidth);
                if(mw > maxWidth) {
                    maxWidth = mw;
                }
            }
        }
        // The measured height and width of all rows drive the popup height and the horizontal
        // anchor offset below.
        helper.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int popupHeight = helper.getMeasuredHeight();
        // popupGap, popupYOffset and popupXOffset are stored on the browser. Within this method
        // popupGap sets the height, and the measured width shifts the popup's x position.
        browser.popupGap = popupHeight;
        browser.popupYOffset = popupHeight;
        int popupWidth = helper.getMeasuredWidth();
        browser.popupXOffset = popupWidth;
        // The scroll view and its content both get maxWidth, so every row spans the widest entry's
        // width.
        LinearLayout.LayoutParams scrolllp = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        scroll.setLayoutParams(scrolllp);
        LinearLayoutCompat.LayoutParams layoutp = new LinearLayoutCompat.LayoutParams(maxWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        helper.setLayoutParams(layoutp);
        scroll.addView(helper);
        Point screen = browser.activity.getScreenSize();
        int screenW = screen.x;
        int screenH = screen.y;
        Rect rect = new Rect();
        // rect receives the menu button's visible bounds in global coordinates, and the popup is
        // placed just below its bottom edge.
        browser.menuButton.getGlobalVisibleRect(rect);
        int rbh = rect.bottom + browser.popupGap;
        // If the full menu would run past the screen bottom, the popup is cut to the space left
        // below the button and the ScrollView scrolls the rest. For example, a screen height of
        // 1920, a button bottom of 200 and content of 2000 give a height of 1720.
        if(rbh > screenH) {
            popupHeight = screenH - rect.bottom;
        } else {
            popupHeight = browser.popupGap;
        }
        browser.dropdownPopup = new PopupWindow(browser.activity);
        browser.dropdownPopup.setContentView(scroll);
        browser.dropdownPopup.setBackgroundDrawable(ResourceUtils.loadDrawable(browser.activity, R.color.colorPrimary));
        browser.dropdownPopup.setWidth(maxWidth <= 0 ? WindowManager.LayoutParams.WRAP_CONTENT : maxWidth);
        browser.dropdownPopup.setHeight(popupHeight);
        browser.dropdownPopup.setFocusable(true);
        // With clipping disabled the window may extend past the screen edges instead of being
        // pushed inside them.
        browser.dropdownPopup.setClippingEnabled(false);
        // PopupDismissListener is told whenever the popup closes, whether a tapped entry closed it
        // or something else did.
        browser.dropdownPopup.setOnDismissListener(new PopupDismissListener(this));
        scroll.forceLayout();
        // x = rect.right - popupWidth lines the popup's right side up with the button's right
        // edge. A button ending at 1080 with 400-wide content puts the popup at x 680.
        browser.dropdownPopup.showAtLocation(browser.menuButton, Gravity.TOP | Gravity.LEFT, rect.right - popupWidth, rect.bottom);
    }
}
