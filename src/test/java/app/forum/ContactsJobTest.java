package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppConfig;
import app.ui.ContextMenuPopup;
import app.ui.JobQueue;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.UsersCatalogActivity;
import talvovan.server.Store;
import talvovan.server.TalvovanServer;

/** Job 3: the contacts tab, the user directory and the user card, with the server stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {
    private TalvovanServer server;
    private Store.User anna;
    private Store.User boris;
    private Store.User vera;

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt")); // anna has boris in "Контакты"
        anna = server.store.findUser("anna@example.org");
        boris = server.store.findUser("boris@example.org");
        vera = server.registerUser("vera@example.org", "secret3", "Вера Смирнова");
        Store.Community org = server.store.createCommunity(anna, "Ромашка", Store.TYPE_ORG); // the directory
        org.members.addAll(Arrays.asList(boris.id, vera.id));
        anna.groupId = boris.groupId = vera.groupId = org.id;
    }

    @After
    public void stopAll() throws Exception {
        ContextMenuPopup.dismissAll();
        NetClient.getInstance().setSession(null);
        java.lang.reflect.Method reconnect = Class.forName(NetClient.class.getName() + "$ReconnectTask").getMethod("getInstance");
        reconnect.setAccessible(true);
        JobQueue.removeJob((Runnable) reconnect.invoke(null));
        server.stop();
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    /** Logs the user into the organisation the way the login leaves the session, and waits for the session. */
    private void login(Store.User user) throws Exception {
        NetClient.UserSession session = new NetClient.UserSession();
        session.rvsId = user.id;
        session.login = user.login;
        session.password = user.spwd;
        session.groupId = user.groupId;
        session.saveToPrefs();
        NetClient client = NetClient.getInstance();
        client.setSession(session);
        SessionManager.getInstance().initUserArea(ApplicationCustom.getAppContext());
        idle(5);
        client.restart("test");
        await(() -> client.getStatus() == 9);
    }

    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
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
        login(anna);
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        await(() -> findText(laidOut(main), "Контакты (1)") != null);
        assertNotNull(findText(laidOut(main), "Борис Петров"));

        // "add a contact to the group" opens the directory; Вера is added from it
        clickInRow(main, "Контакты (1)", R.id.contactListGroupLayoutMenuImgBtnLayout);
        clickMenu(R.string.action_add_user_contact_to_group_name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UsersCatalogActivity.class.getName(), intent.getComponent().getClassName());
        UsersCatalogActivity catalog = Robolectric.buildActivity(UsersCatalogActivity.class, intent).setup().get();
        await(() -> findText(laidOut(catalog), "Вера Смирнова") != null);
        clickInRow(catalog, "Вера Смирнова", R.id.ContactsUserMenuImgBtn);
        clickMenu(R.string.users_catalog_action_add_user_to_contacts_caption);
        Dialog add = ShadowDialog.getLatestDialog();
        ((Spinner) add.findViewById(R.id.addToContactsDialogGroupSpinner)).setSelection(1); // the one contact group
        add.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        await(() -> anna.contactGroups.get("Контакты").contains(vera.id));
        await(() -> findText(laidOut(main), "Контакты (2)") != null);

        // Вера moves to a new group "Друзья"
        clickInRow(main, "Вера Смирнова", R.id.ContactsUserMenuImgBtn);
        clickMenu(R.string.action_move_user_to_group_name);
        Dialog move = ShadowDialog.getLatestDialog();
        move.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        move.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
        typeAndOk(R.id.moveFromContactsDialogGroupNameEdit, "Друзья", R.id.moveFromContactsDialogBtnOk);
        await(() -> findText(laidOut(main), "Друзья (1)") != null && findText(laidOut(main), "Контакты (1)") != null);
        assertEquals(Arrays.asList(vera.id), Arrays.asList(anna.contactGroups.get("Друзья").toArray()));

        // "Друзья" is renamed on the server and comes back
        clickInRow(main, "Друзья (1)", R.id.contactListGroupLayoutMenuImgBtnLayout);
        clickMenu(R.string.action_rename_contact_group_name);
        typeAndOk(R.id.createFolderNameText, "Коллеги", R.id.createFolderBtnOk);
        await(() -> findText(laidOut(main), "Коллеги (1)") != null);
        assertTrue(anna.contactGroups.containsKey("Коллеги"));

        // Вера is removed from the contacts
        clickInRow(main, "Вера Смирнова", R.id.ContactsUserMenuImgBtn);
        clickMenu(R.string.action_remove_user_from_contacts);
        ShadowDialog.getLatestDialog().findViewById(2).performClick(); // the confirmation's "delete" choice
        await(() -> !anna.allContacts().contains(vera.id));
        await(() -> findText(laidOut(main), "Вера Смирнова") == null);

        // the user card opens from a contact's photo, on its info tab
        clickInRow(main, "Борис Петров", R.id.ContactsUserPhoto);
        Intent card = shadowOf(main).getNextStartedActivity();
        OtherUserActivity user = Robolectric.buildActivity(OtherUserActivity.class, card).setup().get();
        assertTrue(user.isCurrentUser(2, boris.id));
        await(() -> findText(laidOut(user), "Борис Петров") != null);
        assertNotNull(findText(laidOut(user), "Написать сообщение"));
    }
}
