/*
 * Confirms removing a user from a contact group. It reaches the fragment through the context menu
 * listener, and DeleteUserDialogCallback later reads its group and parent group fields when choice
 * 2 is selected.
 */
package app.forum;

import android.view.View;

import app.model.Element;
import app.session.NetClient;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Обработчик клика удаления пользователя из контактов
 */
class DeleteUserClickListener implements View.OnClickListener
{
    final ContactContextMenuListener menu;
    final Element group;
    final Element parentGroup;
	
    DeleteUserClickListener(ContactContextMenuListener menu,  Element group, Element parentGroup) {
        this.menu = menu;
        this.group = group;
        this.parentGroup = parentGroup;
    }

    @Override
    public void onClick(View _clicked_view) {
        if (group == null)
            return;

        // When offline the click does nothing at all: no dialog and no message.
        if (!NetClient.isOnline())
            return;

        String _reason = "Удалить пользователя из группы контактов?";
        // Choice id 2 must match the case handled in DeleteUserDialogCallback.
        ComplaintDialogButton _dialog = new ComplaintDialogButton(
                "Контакты",
                _reason,
                2, -1);
        DialogActivity.showDialog(((BaseActivity) menu.fragment.getActivity()), _dialog, new DeleteUserDialogCallback(this), false);
    }
}
