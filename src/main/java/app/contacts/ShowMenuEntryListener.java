package app.contacts;

import app.adapter.MenuModel;

import ru.talvovan.app_288000054297.BaseActivity;

/** Closes the files menu's dropdown when one of its entries is chosen. */
class ShowMenuEntryListener implements MenuModel.MenuItemHandler {
    final ShowMenuClickListener owner;

    ShowMenuEntryListener(ShowMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onMenuEntryClicked(MenuModel.MenuEntry entry) {
        BaseActivity.dismissPopupSafely(owner.browser.dropdownPopup);
        owner.browser.dropdownPopup = null;
    }
}
