/*
 * Opens a files view for the session user's own element by calling BaseActivity.openFiles with 7,
 * where the other file listeners pass 2 and 3; the context menu adds this item only when the row
 * is the session user.
 */
package app.forum;

import android.view.View;

import app.model.Element;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;

/**
 * Обработчик клика открытия моих файлов
 */
class ShowMyFilesClickListener implements View.OnClickListener
{
    final ContactContextMenuListener menu;
    final Element group;

    ShowMyFilesClickListener(ContactContextMenuListener menu,  Element group) {
        this.menu = menu;
        this.group = group;
    }

    @Override
    public void onClick(View _clicked_view) {
        if (group == null)
            return;
        BaseActivity.openFiles(((ContactsMainMenuActivity) menu.fragment.getActivity()), group, 7, null, null);
    }
}
