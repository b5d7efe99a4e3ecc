/*
 * Checks a proposed new name in the rename dialog. A blank name, or one already in existingNames,
 * is rejected with a toast and false; any other name is accepted.
 */
package app.contacts;

import android.widget.Toast;

import app.text.TextUtils2;
import app.ui.FolderDialogs;

import java.util.ArrayList;

class RenameValidator implements FolderDialogs.NameValidator {

    final RenameClickListener owner;
    /**
     * Names are matched with contains, so for String entries the check is exact and
     * case-sensitive. An empty list accepts any non-blank name.
     */
    final ArrayList existingNames;

    RenameValidator(RenameClickListener owner, ArrayList list) {
        this.owner = owner;
        existingNames = list;
    }

    @Override
    public boolean validate(String name) {
        if(TextUtils2.isBlank(name)) {
            Toast.makeText(owner.owner.browser.activity, "Имя не может быть пустым", Toast.LENGTH_SHORT).show();
        } else if(existingNames.contains(name)) {
            Toast.makeText(owner.owner.browser.activity, "Данное имя уже занято", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }
}
