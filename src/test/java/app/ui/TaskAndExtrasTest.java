package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.model.ElementFactory;
import ru.talvovan.app_288000054297.AboutApplicationActivity;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.StandInTest;
import ru.talvovan.app_288000054297.utils.ComplaintBlacklist;
import talvovan.server.Store;

/**
 * A background post as the app makes it (the complaint dialog's ComplaintSender: a BaseTask writing a
 * MultipartWriter body), and BundleUtils' typed reads of the extras the app's own writers put.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskAndExtrasTest extends StandInTest {

    private static AboutApplicationActivity screen() {
        return Robolectric.buildActivity(AboutApplicationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutApplicationActivity.class)).setup().get();
    }

    /** Every field of the complaint reaches the server intact (Cyrillic too); the result is shown on the UI thread. */
    @Test
    public void complaintPostsEveryFieldAndReportsOnTheScreen() throws Exception {
        Store.User anna = login("anna@example.org");
        Store.User boris = server.store.findUser("boris@example.org");
        AboutApplicationActivity activity = screen();
        // as the contacts list opens it for a contact
        ComplaintBlacklist.showComplaintDialog(activity, ElementFactory.create(boris.id, 2), true, null, "ms_user");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner types = dialog.findViewById(R.id.addComplaintToUserDialogTypesSpinner);
        assertEquals("Мошенничество", types.getItemAtPosition(3));
        types.setSelection(3);
        ((EditText) dialog.findViewById(R.id.addComplaintToUserDialogOwnMessageEditText)).setText("Продаёт поддельные билеты");
        dialog.findViewById(R.id.addComplaintToUserDialogBtnOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(-3).performClick();   // "add to the blacklist?" - no

        List<Map<String, String>> complaints = server.store.complaints();
        for (int i = 0; i < 100 && (complaints = server.store.complaints()).isEmpty(); i++) {
            Thread.sleep(30);
        }
        assertEquals(1, complaints.size());
        Map<String, String> c = complaints.get(0);
        assertEquals(String.valueOf(boris.id), c.get("subject_id"));
        assertEquals("ms_user", c.get("subject_type"));
        assertEquals("fraud", c.get("complain_type"));
        assertEquals("Продаёт поддельные билеты", c.get("complain_text"));
        assertTrue(c.get("techinfo_json"), c.get("techinfo_json").contains("\"sent_from_user\":\"" + anna.id + "\""));
        idle(3);
        assertEquals("Отправка жалобы прошла успешно", ShadowToast.getTextOfLatestToast());
    }

    /** The marks-folder link writes its folder and reminder flag as strings; the typed reads take them as number and flag. */
    @Test
    public void typedReadsTakeTheFormsTheWritersPut() {
        AboutApplicationActivity activity = screen();
        BaseActivity.openMarksFolder(activity, ElementFactory.create(5, 2), 7, true);
        Bundle extras = shadowOf(activity).getNextStartedActivity().getExtras();
        assertEquals(7, BundleUtils.getInt(extras, "marks_folder_id", -1));
        assertTrue(BundleUtils.getBoolean(extras, "marks_try_open_reminder", false));
        BundleUtils.BundleValue search = BundleUtils.readString(extras, "marks_search_string", "");
        assertFalse(search.found);
        assertEquals("", search.stringValue);

        BaseActivity.openMarksFolder(activity, ElementFactory.create(5, 2), 7, false);
        extras = shadowOf(activity).getNextStartedActivity().getExtras();
        assertFalse(BundleUtils.getBoolean(extras, "marks_try_open_reminder", false));
        assertNull(BundleUtils.getString(extras, "marks_try_open_reminder", null));
    }

    /** A progress ends with its own key: stopProgress takes its message along, endProgress from another thread ends it. */
    @Test
    public void progressEndsWithItsOwnKey() throws Exception {
        ListenerRegistry.reset();
        ListenerRegistry.startProgress("k", "m");
        ListenerRegistry.stopProgress("k");
        assertFalse(ListenerRegistry.isBusy());
        assertNull(ListenerRegistry.getStatusText());

        ListenerRegistry.startProgress("k", null);
        Thread worker = new Thread(ListenerRegistry::endProgress);   // as a background task ends it
        worker.start();
        worker.join();
        assertFalse(ListenerRegistry.isBusy());
    }
}
