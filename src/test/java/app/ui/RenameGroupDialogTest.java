package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import app.model.Element;
import app.model.ElementFactory;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/** The contact group rename check: blank and taken names are refused (as RenameValidator does), others pass. */
@RunWith(RobolectricTestRunner.class)
public class RenameGroupDialogTest {

    private static String tryName(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.createFolderNameText)).setText(name);
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void blankAndTakenNamesRefused() {
        ElementFactory.forType(-1).clear(); // no contact groups of other tests
        ElementFactory.getElement(8301, -1).loadFields("Контакты", "<priority>0</priority>", 0);
        Element friends = ElementFactory.getElement(8302, -1);
        friends.loadFields("Друзья", "<priority>1</priority>", 0);
        ElementFactory.getElement(8303, -1).loadFields("Старые", "", 1); // deleted: its name is free again
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        AtomicInteger renamed = new AtomicInteger();

        RenameGroupDialog.show(activity, friends, renamed::incrementAndGet);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Друзья", ((EditText) dialog.findViewById(R.id.createFolderNameText)).getText().toString());
        assertEquals("Имя не может быть пустым", tryName(dialog, "  "));
        assertEquals("Данное имя уже занято", tryName(dialog, " Контакты "));
        assertEquals("Данное имя уже занято", tryName(dialog, "Друзья"));
        assertTrue(dialog.isShowing());
        assertEquals(0, renamed.get());

        tryName(dialog, "Старые");
        assertFalse(dialog.isShowing());
        assertEquals(1, renamed.get());
    }
}
