package app.forum;

import android.view.View;
import android.widget.Toast;

import app.model.ContactActions;
import app.model.Element;
import app.session.ContactInfo;
import app.session.NetClient;
import app.ui.MoveFromContactsDialog;

import java.lang.ref.SoftReference;

import ru.talvovan.app_288000054297.BaseActivity;

/** Context-menu item "move to group": asks for the target group, then moves the contact there. */
class MoveUserClickListener implements View.OnClickListener {
    final ContactContextMenuListener menu;
    final Element user;
    final Element parentGroup;

    MoveUserClickListener(ContactContextMenuListener menu, Element user, Element parentGroup) {
        this.menu = menu;
        this.user = user;
        this.parentGroup = parentGroup;
    }

    @Override
    public void onClick(View v) {
        final BaseActivity activity = menu.fragment.getMainActivity();
        if (user == null || activity == null) {
            return;
        }
        MoveFromContactsDialog.show(activity, user.getId(), user, parentGroup, new MoveFromContactsDialog.GroupChooserListener() {
            @Override
            public void onGroupChosen(int resultCode, Element.BindingElement group, String newGroupName) {
                if (resultCode < 0) {
                    return;
                }
                if (!NetClient.isOnline()) {
                    Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                    return;
                }
                ContactInfo result = null;
                if (resultCode > 0) {
                    if (group != null) {
                        result = ContactActions.addContactToGroup(user.getId(), group, activity.getCurrentUserGroups(), null);
                    } else if (newGroupName != null && newGroupName.trim().length() > 0) {
                        result = ContactActions.addContactToGroupNamed(user.getId(), newGroupName.trim(), activity.getCurrentUserGroups(), null);
                    }
                    if (result == null) {
                        return;
                    }
                }
                ContactInfo removed = ContactActions.removeUserFromGroup(user, parentGroup, menu.fragment.getHandler(), null);
                if (removed != null) {
                    ContactListFragment.lastDeletedContactRef = new SoftReference<>(removed);
                }
            }
        });
    }
}
