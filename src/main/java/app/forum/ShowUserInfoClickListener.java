/*
 * Opens the user info screen through ContactsMainMenuActivity using the numeric id parsed from the
 * row tag, not an id read from the element; the element serves only as a null check that makes the
 * click do nothing.
 */
package app.forum;

import android.view.View;

import app.model.Element;

import ru.talvovan.app_288000054297.ContactsMainMenuActivity;

/**
 * Обработчик клика открытия информации о пользователе
 */
class ShowUserInfoClickListener implements View.OnClickListener
{
    final ContactContextMenuListener menu;
    final Element group;
    final int userId;

    ShowUserInfoClickListener(ContactContextMenuListener menu,  Element group, int userId) {
        this.menu = menu;
        this.group = group;
        this.userId = userId;
    }

    @Override
    public void onClick(View _clicked_view) {
        if (group == null)
            return;
        ((ContactsMainMenuActivity) menu.fragment.getActivity()).openUserInfo(userId, true);
    }
}
