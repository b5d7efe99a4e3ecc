package app.ui;

import android.widget.Toast;

import java.util.ArrayList;

import app.model.ContactActions;
import app.model.Element;
import app.model.ElementFactory;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;

/** Asks for a new name of a contact group (blank and taken names refused) and has the server rename it. */
public class RenameGroupDialog {

    public static void show(final BaseActivity activity, final Element group, final Runnable onRenamed) {
        if (activity == null || group == null) return;
        final ArrayList<String> taken = new ArrayList<String>();
        for (Element g : ElementFactory.forType(-1).getMap().values()) {
            if (g != null && !g.isStateDefault() && g.getTitle() != null) taken.add(g.getTitle());
        }
        FolderDialogs.showRenameDialog(activity, "Переименовать группу", TextUtils2.defaultIfNull(group.getTitle(), ""),
                new FolderDialogs.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        if (TextUtils2.isBlank(name)) {
                            Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_SHORT).show();
                        } else if (taken.contains(name.trim())) {
                            Toast.makeText(activity, "Данное имя уже занято", Toast.LENGTH_SHORT).show();
                        } else {
                            return true;
                        }
                        return false;
                    }
                },
                new FolderDialogs.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        ContactActions.renameGroup(group, name.trim(), activity.getCurrentUserGroups(), null);
                        if (onRenamed != null) onRenamed.run();
                        return true;
                    }
                });
    }
}
