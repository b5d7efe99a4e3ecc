package app.contacts;

import android.widget.PopupWindow;

/** Forgets the files menu's dropdown once it closes. */
class PopupDismissListener implements PopupWindow.OnDismissListener {
    final ShowMenuClickListener owner;

    PopupDismissListener(ShowMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        owner.browser.dropdownPopup = null;
    }
}
