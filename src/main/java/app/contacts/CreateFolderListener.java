package app.contacts;

import app.text.TextUtils2;
import app.ui.FolderDialogs;
import app.ui.FolderLinkHelper;
import app.ui.WebDavActions;

/** The files menu's "new folder": creates the named folder inside the folder shown. */
class CreateFolderListener implements FolderDialogs.NameConsumer {
    final MenuItemClickListener owner;

    CreateFolderListener(MenuItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(String name) {
        WebdavBrowser browser = owner.owner.browser;
        String folder = TextUtils2.trimWhitespace(TextUtils2.defaultIfNull(name, ""));
        if (folder.length() == 0 || browser.currentUrl == null) {
            return;
        }
        FolderLinkHelper.FolderLinkBuilder target = new FolderLinkHelper.FolderLinkBuilder();
        target.parse(browser.currentUrl);
        target.append(folder);
        new WebDavActions.CreateDirectoryTask(target.toUrl(), browser.sessionId, browser.newTaskId()).execute();
    }
}
