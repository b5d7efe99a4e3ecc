/*
 * Opens the message view for the selected contact's id through ContactsMainMenuActivity; the
 * fragment's activity is cast to that type, so any other host throws ClassCastException, and a
 * null element makes the click do nothing.
 */
package app.forum;

import android.view.View;

import app.model.Element;

import ru.talvovan.app_288000054297.ContactsMainMenuActivity;

/**
 * Обработчик клика открытия сообщений пользователя
 */
class OpenUserMessagesClickListener implements View.OnClickListener
{
    final ContactContextMenuListener menu;
    final Element group;

    OpenUserMessagesClickListener(ContactContextMenuListener menu,  Element group) {
        this.menu = menu;
        this.group = group;
    }

    @Override
    public void onClick(View _clicked_view) {
        if (group == null)
            return;
        ((ContactsMainMenuActivity) menu.fragment.getActivity()).openUserMessages(group.getRvsId(), true);
    }
}
