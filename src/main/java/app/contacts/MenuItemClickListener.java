/*
 * Runs the action of an entry tapped in the browser's dropdown menu. The MenuEntry is read from
 * the view's tag, and its actionId picks the work: storage access, a create-folder dialog, the
 * downloaded-files screen, element actions forwarded to the browser, toggling the date-and-size
 * display, or re-sorting. After any tagged entry, unknown ids included, the dropdown is dismissed.
 */
package app.contacts;

import android.content.Intent;
import android.view.View;

import app.adapter.MenuModel;
import app.model.Element;
import app.ui.FolderDialogs;
import app.ui.PrefsCache;
import app.ui.WebDavActions;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.WebDavDownloadedFilesActivity;

class MenuItemClickListener implements View.OnClickListener {

    /**
     * Gives access to the browser and activity shared with the menu that built these entries.
     */
    final ShowMenuClickListener owner;

    MenuItemClickListener(ShowMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            Object tag = view.getTag();
            // Taps on views without a MenuEntry tag leave the dropdown open.
            if(tag != null && (tag instanceof MenuModel.MenuEntry)) {
                MenuModel.MenuEntry entry = (MenuModel.MenuEntry)tag;
                Element e = entry.element;
                int action = entry.actionId;
                switch (action) {
                    case 0: {
                        WebDavActions.ensureStorageAccess(owner.activity);
                        break;
                    }
                    case 1: {
                        // The browser's current file names are passed to the dialog, and
                        // CreateFolderListener receives the result through this object.
                        FolderDialogs.showCreateFolderDialog(owner.activity, owner.browser.getFileNameSet(), new CreateFolderListener(this), null);
                        break;
                    }
                    case 2: {
                        showDownloadsClick();
                        break;
                    }
                    // Ids 3 to 8 map to browser actions one lower, 2 to 7; for example actionId 5
                    // calls performAction(4, ...). Each is skipped when the entry carries no
                    // element, but the menu still closes.
                    case 3: {
                        if (e != null) {
                            owner.browser.performAction(2, null, null, null, e);
                        }
                        break;
                    }
                    case 4: {
                        if (e != null) {
                            owner.browser.performAction(3, null, null, null, e);
                        }
                        break;
                    }
                    case 5: {
                        if (e != null) {
                            owner.browser.performAction(4, null, null, null, e);
                        }
                        break;
                    }
                    case 6: {
                        if (e != null) {
                            owner.browser.performAction(5, null, null, null, e);
                        }
                        break;
                    }
                    case 7: {
                        if (e != null) {
                            owner.browser.performAction(6, null, null, null, e);
                        }
                        break;
                    }
                    case 8: {
                        if (e != null) {
                            owner.browser.performAction(7, null, null, null, e);
                        }
                        break;
                    }
                    case 9: {
                        // The stored flag defaults to false and is inverted, so with nothing saved
                        // yet the first tap turns the display on.
                        boolean newShowMetadata = !PrefsCache.getBoolean(
                                "WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
                                "SHOW_DATE_AND_SIZE_TAG", false, true);
                        // The new value is saved only when an adapter exists. A tap before the
                        // adapter is set changes neither the view nor the stored setting.
                        if (owner.browser.fileAdapter != null) {
                            owner.browser.fileAdapter.setShowDateAndSize(newShowMetadata);
                            PrefsCache.putBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
                                    "SHOW_DATE_AND_SIZE_TAG", newShowMetadata, true);
                        }
                        break;
                    }
                    // Ids 10 to 15 map to sort modes 0 to 5. This matches the check marks
                    // ShowMenuClickListener gives the sort submenu from browser.sortMode.
                    case 10: {
                        owner.browser.resortItems(0, true);
                        break;
                    }
                    case 11: {
                        owner.browser.resortItems(1, true);
                        break;
                    }
                    case 12: {
                        owner.browser.resortItems(2, true);
                        break;
                    }
                    case 13: {
                        owner.browser.resortItems(3, true);
                        break;
                    }
                    case 14: {
                        owner.browser.resortItems(4, true);
                        break;
                    }
                    case 15: {
                        owner.browser.resortItems(5, true);
                        break;
                    }
                    default:
                        break;
                }
                // ShowMenuClickListener assigns dropdownPopup before its entries can be tapped, so
                // this closes the popup holding the tapped entry.
                owner.browser.dropdownPopup.dismiss();
            }
        }
    }

    private void showDownloadsClick() {
        // startActivitySafely receives a label naming this call site along with the intent.
        final Intent intent = new Intent(owner.activity, WebDavDownloadedFilesActivity.class);
        BaseActivity.startActivitySafely(owner.activity, intent, "wdpfc:showDownloadsClick");
    }

}
