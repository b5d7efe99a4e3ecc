package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import app.model.ElementFactory;
import app.ui.PrefsCache;
import ru.talvovan.app_288000054297.utils.ComplaintBlacklist;
import talvovan.server.Store;

/** Settings kept; the user's settings page; a complaint sent, its user blacklisted and taken off the blacklist again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends StandInTest {

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void silentModeAndStartTabAreKept() throws Exception {
        ActivityController<ApplicationSettingsActivity> first = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplicationSettingsActivity.class)).setup();
        ApplicationSettingsActivity settings = first.get();
        CheckBox silent = settings.findViewById(R.id.appSettingSilentModeCheckBox);
        assertFalse(silent.isChecked());
        silent.performClick();
        Spinner tabs = settings.findViewById(R.id.appSettingsStartPageSpinner);
        int forums = -1;
        for (int i = 0; i < tabs.getCount(); i++) {
            if ("forums_fragment_code".equals(tabs.getItemAtPosition(i))) forums = i;
        }
        tabs.setSelection(forums);
        first.pause().stop().destroy();

        ApplicationSettingsActivity again = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplicationSettingsActivity.class)).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        assertEquals("forums_fragment_code", ((Spinner) again.findViewById(R.id.appSettingsStartPageSpinner)).getSelectedItem());
        // kept where the main menu reads its start tab
        assertEquals("forums_fragment_code", ContactsMainMenuActivity.resolveTabCode(PrefsCache.getString(
                "App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true)));
    }

    @Test
    public void aLargerUserNameFontEnlargesTheListText() throws Exception {
        login("anna@example.org");
        AddApplicationActivity add = Robolectric.buildActivity(AddApplicationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddApplicationActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.addApplicationSearchText)).setText("валют");
        add.findViewById(R.id.addApplicationBtnSearch).performClick();
        ListView found = add.findViewById(R.id.addApplicationCurrentSearchListView);
        for (int i = 0; i < 100 && found.getChildCount() == 0; i++) idle(1);
        float before = ((TextView) found.getChildAt(0).findViewById(R.id.applicationItemName)).getTextSize();

        ActivityController<FontAdjustmentActivity> fonts = Robolectric.buildActivity(FontAdjustmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FontAdjustmentActivity.class).putExtra("font_adjustment_type", 0)).setup();
        fonts.get().findViewById(R.id.fontAdjustContactUserSizeIncBtn).performClick();
        fonts.get().findViewById(R.id.fontAdjustContactUserSizeIncBtn).performClick();
        fonts.get().findViewById(R.id.fontAdjustContactSave).performClick();
        assertTrue(fonts.get().isFinishing());

        ((BaseAdapter) found.getAdapter()).notifyDataSetChanged();
        idle(2);
        float after = ((TextView) found.getChildAt(0).findViewById(R.id.applicationItemName)).getTextSize();
        float density = add.getResources().getDisplayMetrics().density;
        assertEquals(before + 2 * density, after, 0.01f);
    }

    @Test
    public void complaintBlacklistsTheUserWhoIsThenRemovedAgain() throws Exception {
        login("anna@example.org");
        Store.User boris = server.store.findUser("boris@example.org");
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplicationSettingsActivity.class)).setup().get();
        idle(2);
        assertEquals(View.GONE, settings.findViewById(R.id.appSettingsBlackListLayout).getVisibility());

        // "Мои настройки": the server names the user's settings page, opened in the web view
        View mine = settings.findViewById(R.id.appSettingsMyInformationCaption);
        for (int i = 0; i < 100 && !mine.isEnabled(); i++) idle(1);
        mine.performClick();
        assertEquals("http://" + server.getSetting() + "/settings/" + server.store.findUser("anna@example.org").minitel(),
                shadowOf(settings).getNextStartedActivity().getStringExtra("web_app_start_url_param"));

        // the complaint about boris, answered "yes" to blacklisting him
        ComplaintBlacklist.showComplaintDialog(settings, ElementFactory.createContact(boris.id, 2), true, null, "ms_user");
        idle(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.addComplaintToUserDialogBtnOk).performClick();
        idle(2);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        List<Map<String, String>> complaints = server.store.complaints();
        for (int i = 0; i < 100 && (complaints = server.store.complaints()).isEmpty(); i++) idle(1);
        assertEquals(String.valueOf(boris.id), complaints.get(0).get("subject_id"));
        assertEquals("ms_user", complaints.get(0).get("subject_type"));
        idle(2);
        assertTrue(ComplaintBlacklist.isUserBlacklisted(boris.id));

        // the settings now offer the blacklist; it lists him and its menu takes him off again
        assertEquals(View.VISIBLE, settings.findViewById(R.id.appSettingsBlackListLayout).getVisibility());
        settings.findViewById(R.id.appSettingsBlackListText).performClick();
        BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        idle(5);
        ListView list = blacklist.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.blacklistUserMenuImgBtn).performClick();
        idle(1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((View) findText(popup.getContentView(), "Убрать из черного списка").getParent()).performClick();
        idle(2);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        idle(2);
        assertFalse(ComplaintBlacklist.isUserBlacklisted(boris.id));
        assertEquals(0, list.getAdapter().getCount());
    }
}
