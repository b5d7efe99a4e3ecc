package app.contacts;

import android.view.View;

/** The clipboard row's "paste": copies or moves the kept item into the folder shown, then clears the row. */
class ClipboardRowListener implements View.OnClickListener {
    final WebdavBrowser browser;
    final WebdavBrowser.ClipboardEntry entry;

    ClipboardRowListener(WebdavBrowser browser, WebdavBrowser.ClipboardEntry entry) {
        this.browser = browser;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        if (entry == null || browser.currentUrl == null) {
            return;
        }
        browser.startCopyOrMove(entry.path, browser.currentUrl, null, entry.isCopy);
        browser.clipboardEntry = null;
        browser.updateClipboardRow(null);
    }
}
