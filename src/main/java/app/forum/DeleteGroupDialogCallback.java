/*
 * Runs the group deletion through ContactActions with the fragment's handler when choice 2 is
 * picked. Any returned ContactInfo is stored in a static soft reference on ContactListFragment.
 */
package app.forum;

import java.lang.ref.SoftReference;

import app.model.ContactActions;
import app.session.ContactInfo;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Коллбэк диалога удаления группы
 */
class DeleteGroupDialogCallback implements ComplaintDialogButton.ChoiceListener
{
    final DeleteGroupClickListener clickListener;

    DeleteGroupDialogCallback(DeleteGroupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton _dialog, int _id_of_selected) {
        switch (_id_of_selected) {
            case 2:
                // A null result leaves the previous lastDeletedGroupRef untouched; a soft
                // reference can be cleared by the garbage collector under memory pressure, so
                // readers must expect get() to return null.
                ContactInfo _contactInfo = ContactActions.deleteGroup(clickListener.group, clickListener.fragment.getHandler(), null);
                if (_contactInfo != null) {
                    ContactListFragment.lastDeletedGroupRef = new SoftReference<>(_contactInfo);
                }
                break;
            default:
                break;

        }
    }

}
