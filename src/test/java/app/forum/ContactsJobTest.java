package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.ui.ContextMenuPopup;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.StandInTest;
import ru.talvovan.app_288000054297.StartAndLoginTest;
import ru.talvovan.app_288000054297.UsersCatalogActivity;
import talvovan.server.Store;

/** The contacts tab, the user directory and the user card, with the server stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest extends StandInTest {
    private Store.User anna;
    private Store.User boris;
    private Store.User dina;

    @Before
    public void findUsers() {
        // the seed: anna has boris in "Контакты"; all three in the organisation "Ромашка"
        anna = server.store.findUser("anna@example.org");
        boris = server.store.findUser("boris@example.org");
        dina = server.store.findUser("dina@example.org"); // in the organisation, not a contact
    }

    /** Idles the main looper until the condition holds (the stand-in answers and pushes the list back). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The shown text view whose text starts with the given text, or null. */
    private static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2560);
        return root;
    }

    /** Clicks the view with this id in the list row that shows the text. */
    private static void clickInRow(Activity activity, String rowText, int buttonId) {
        TextView name = findText(laidOut(activity), rowText);
        assertNotNull(rowText, name);
        View row = name;
        while (row.findViewById(buttonId) == null) row = (View) row.getParent();
        assertTrue(row.findViewById(buttonId).performClick());
    }

    /** Clicks the item of the open context menu. */
    private static void clickMenu(int caption) throws InterruptedException {
        String text = ApplicationCustom.getAppContext().getString(caption);
        for (PopupWindow popup : ContextMenuPopup.openPopups.keySet()) {
            TextView item = findText(popup.getContentView(), text);
            if (item != null) {
                assertTrue(item.performClick());
                idle(2);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static void typeAndOk(int editId, String text, int okId) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editId)).setText(text);
        dialog.findViewById(okId).performClick();
        idle(2);
    }

    @Test
    public void contactsInGroupsAddMoveRenameRemoveAndCard() throws Exception {
        ContactsMainMenuActivity main = StartAndLoginTest.start(); // the login dialog: the server answers anna's organisation
        StartAndLoginTest.logIn(main, "anna@example.org", "secret1");
        StartAndLoginTest.waitOnline(true);
        await(() -> findText(laidOut(main), "Контакты (1)") != null);
        assertNotNull(findText(laidOut(main), "Борис Петров"));

        // "add a contact to the group" opens the directory; Дина is added from it
        clickInRow(main, "Контакты (1)", R.id.contactListGroupLayoutMenuImgBtnLayout);
        clickMenu(R.string.action_add_user_contact_to_group_name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UsersCatalogActivity.class.getName(), intent.getComponent().getClassName());
        UsersCatalogActivity catalog = Robolectric.buildActivity(UsersCatalogActivity.class, intent).setup().get();
        await(() -> findText(laidOut(catalog), "Дина Соколова") != null);
        clickInRow(catalog, "Дина Соколова", R.id.ContactsUserMenuImgBtn);
        clickMenu(R.string.users_catalog_action_add_user_to_contacts_caption);
        Dialog add = ShadowDialog.getLatestDialog();
        ((Spinner) add.findViewById(R.id.addToContactsDialogGroupSpinner)).setSelection(1); // the one contact group
        add.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        await(() -> anna.contactGroups.get("Контакты").contains(dina.id));
        await(() -> findText(laidOut(main), "Контакты (2)") != null);

        // the directory's search: a typed name and "Найти" leave only the users found
        await(() -> findText(laidOut(catalog), "Борис Петров") != null);
        ((EditText) ((ViewGroup) catalog.findViewById(R.id.usersCatalogBtnSearch).getParent()).getChildAt(1)).setText("Дина");
        catalog.findViewById(R.id.usersCatalogBtnSearch).performClick();
        await(() -> findText(laidOut(catalog), "Борис Петров") == null && findText(laidOut(catalog), "Дина Соколова") != null);

        // Дина moves to a new group "Друзья"
        clickInRow(main, "Дина Соколова", R.id.ContactsUserMenuImgBtn);
        clickMenu(R.string.action_move_user_to_group_name);
        Dialog move = ShadowDialog.getLatestDialog();
        move.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        move.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
        typeAndOk(R.id.moveFromContactsDialogGroupNameEdit, "Друзья", R.id.moveFromContactsDialogBtnOk);
        await(() -> findText(laidOut(main), "Друзья (1)") != null && findText(laidOut(main), "Контакты (1)") != null);
        assertEquals(Arrays.asList(dina.id), Arrays.asList(anna.contactGroups.get("Друзья").toArray()));

        // "Друзья" is renamed on the server and comes back
        clickInRow(main, "Друзья (1)", R.id.contactListGroupLayoutMenuImgBtnLayout);
        clickMenu(R.string.action_rename_contact_group_name);
        typeAndOk(R.id.createFolderNameText, "Коллеги", R.id.createFolderBtnOk);
        await(() -> findText(laidOut(main), "Коллеги (1)") != null);
        assertTrue(anna.contactGroups.containsKey("Коллеги"));

        // Дина is removed from the contacts
        clickInRow(main, "Дина Соколова", R.id.ContactsUserMenuImgBtn);
        clickMenu(R.string.action_remove_user_from_contacts);
        ShadowDialog.getLatestDialog().findViewById(2).performClick(); // the confirmation's "delete" choice
        await(() -> !anna.allContacts().contains(dina.id));
        await(() -> findText(laidOut(main), "Дина Соколова") == null);

        // the user card opens from a contact's photo, on its info tab
        clickInRow(main, "Борис Петров", R.id.ContactsUserPhoto);
        Intent card = shadowOf(main).getNextStartedActivity();
        OtherUserActivity user = Robolectric.buildActivity(OtherUserActivity.class, card).setup().get();
        assertTrue(user.isCurrentUser(2, boris.id));
        await(() -> findText(laidOut(user), "Борис Петров") != null);
        assertNotNull(findText(laidOut(user), "Написать сообщение"));
    }
}
