/*
 * On choice 2, removes the user element from its parent group through ContactActions, passing the
 * fragment's handler, and keeps a non-null result in ContactListFragment.lastDeletedContactRef;
 * other choices do nothing.
 */
package app.forum;

import java.lang.ref.SoftReference;

import app.model.ContactActions;
import app.session.ContactInfo;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Коллбэк диалога удаления пользователя из контактов
 */
class DeleteUserDialogCallback implements ComplaintDialogButton.ChoiceListener
{
    final DeleteUserClickListener clickListener;

    DeleteUserDialogCallback(DeleteUserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton _dialog, int _id_of_selected) {
        switch (_id_of_selected) {
            case 2:
                // A null result keeps the earlier stored contact; the soft reference can be
                // cleared by the garbage collector, so readers must expect get() to return null.
                ContactInfo _contactInfo = ContactActions.removeUserFromGroup(clickListener.group, clickListener.parentGroup, clickListener.menu.fragment.getHandler(), null);
                if (_contactInfo != null) {
                    ContactListFragment.lastDeletedContactRef  = new SoftReference<>(_contactInfo);
                }
                break;
            default:
                break;

        }
    }

}
