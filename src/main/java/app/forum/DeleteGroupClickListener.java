/*
 * Asks the user to confirm deleting a contact group. The prompt mentions users only when the group
 * still has any, and a confirmed choice is handled by DeleteGroupDialogCallback, which reads this
 * listener's fields.
 */
package app.forum;

import android.view.View;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

import app.model.Element;

/**
 * Обработчик клика удаления группы
 */
class DeleteGroupClickListener implements View.OnClickListener
{
    final ContactListFragment fragment;
    final Element group;

    DeleteGroupClickListener(ContactListFragment fragment,  Element group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onClick(View _clicked_view) {
        // Without a group there is nothing to delete, so no dialog is shown.
        if (group == null)
            return;

        String _reason = group.getUserCount() == 0 ? "Удалить группу из контактов?"
                : "Удалить группу вместе с пользователями из контактов?";
        // Choice id 2 is the one DeleteGroupDialogCallback acts on; it ignores any other id.
        ComplaintDialogButton _dialog = new ComplaintDialogButton(
                "Контакты",
                _reason,
                2, -1);
        DialogActivity.showDialog(((BaseActivity) fragment.getActivity()), _dialog, new DeleteGroupDialogCallback(this), false);
    }
}
