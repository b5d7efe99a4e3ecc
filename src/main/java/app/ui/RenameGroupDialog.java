package app.ui;

import java.util.HashMap;

import app.model.Element;
import ru.talvovan.app_288000054297.BaseActivity;

/** Asks for a new short name of a contact group and keeps it in the group's properties (group_name_short). */
public class RenameGroupDialog {

    /** Event that makes the contact screens redraw. */
    public static final int EVENT_CONTACTS_CHANGED = 3;

    public static void show(final BaseActivity activity, final Element group, final Runnable onRenamed) {
        if (activity == null || group == null) return;
        String current = group.getProperty("group_name_short", null);
        if (current == null || current.length() == 0) current = group.getDefaultTitle();
        FolderDialogs.showRenameDialog(activity, "Переименовать группу", current,
                new FolderDialogs.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        return name != null && name.trim().length() > 0;
                    }
                },
                new FolderDialogs.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        HashMap<String, String> props = new HashMap<String, String>();
                        props.put("group_name_short", name.trim());
                        group.setGroupNameShort(props);
                        EventBus.post(EVENT_CONTACTS_CHANGED, 0, 0, group);
                        if (onRenamed != null) onRenamed.run();
                        return true;
                    }
                });
    }
}
