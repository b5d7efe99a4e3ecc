/*
 * Opens the selected contact's forum by passing its id and forum id to the hosting
 * ContactsMainMenuActivity; the activity is cast to that type, and a null element makes the click
 * do nothing.
 */
package app.forum;

import android.view.View;

import app.model.Element;

import ru.talvovan.app_288000054297.ContactsMainMenuActivity;

/**
 * Обработчик клика открытия форума пользователя
 */
class OpenUserForumClickListener implements View.OnClickListener
{
    final ContactContextMenuListener menu;
    final Element group;

    OpenUserForumClickListener(ContactContextMenuListener menu, Element group) {
        this.menu = menu;
        this.group = group;
    }

    @Override
    public void onClick(View _clicked_view) {
        if (group == null)
            return;
        ((ContactsMainMenuActivity) menu.fragment.getActivity()).openForum(group.getRvsId(), group.getForumId(), true);
    }
}
