package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;

import app.session.NetClient;
import app.ui.ApiClient;
import app.ui.AppConfig;
import app.ui.JobQueue;
import talvovan.server.TalvovanServer;

/** Jobs 1 and 2: the start, the login dialog against the server stand-in, log out, registration, the tabs, the start page and the side menu. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    private TalvovanServer server;

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt"));
    }

    @After
    public void stopAll() throws Exception {
        // the app's singletons outlive a test: no session, no login dialog and no menu for the next one
        NetClient.getInstance().setSession(new NetClient.UserSession());
        BaseActivity.dismissAuthDialog(null, "test end");
        java.lang.reflect.Method reconnect = Class.forName(NetClient.class.getName() + "$ReconnectTask").getMethod("getInstance");
        reconnect.setAccessible(true);
        JobQueue.removeJob((Runnable) reconnect.invoke(null));
        MainMenuActivity.clearMenu("test end");
        server.stop();
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    /** Lets the main looper run for ms (its clock moves on) while the app's threads work. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    public static ContactsMainMenuActivity start() throws InterruptedException {
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        idle(300);
        return activity;
    }

    /** Types into the login dialog and presses its button; waits for the answer. */
    public static void logIn(ContactsMainMenuActivity activity, String login, String password) throws InterruptedException {
        BaseActivity.editLogin.setText(login);
        BaseActivity.editPassword.setText(password);
        BaseActivity.loginButton.performClick();
        for (int i = 0; i < 200 && activity.loginInProgress; i++) {
            idle(50);
        }
        assertFalse(activity.loginInProgress);
    }

    public static void waitOnline(boolean online) throws InterruptedException {
        for (int i = 0; i < 100 && NetClient.isOnline() != online; i++) {
            idle(50);
        }
        assertEquals(online, NetClient.isOnline());
    }

    /** The app bar's menu button opens the side menu dialog. */
    private static Dialog openMenu(ContactsMainMenuActivity activity) throws InterruptedException {
        activity.findViewById(R.id.contactsActionBarLayoutBtnBack).performClick();
        idle(100);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    /**
     * The chosen item closed the menu: its closing animation runs (Robolectric draws no frames, so the end of
     * the animation, which clears the menu, is played here).
     */
    private static void closed(Dialog menu) {
        View root = ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(root.getAnimation());
        MainMenuActivity.clearMenu("close animation ended");
        assertFalse(menu.isShowing());
    }

    private static View menuItem(Dialog menu, String caption) {
        LinearLayout items = menu.findViewById(R.id.activityMainMenuItemsLayout);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            TextView text = item.findViewById(R.id.mainMenuItemCaption);
            if (item.getVisibility() == View.VISIBLE && caption.contentEquals(text.getText())) {
                return item.findViewById(R.id.mainMenuItemMainLayout);
            }
        }
        throw new AssertionError("no menu item " + caption);
    }

    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newUserLogsInSeesTheTabsAndLogsOut() throws Exception {
        ContactsMainMenuActivity activity = start();
        assertTrue(BaseActivity.isAuthDialogShown(activity));
        assertFalse(NetClient.hasSession());

        logIn(activity, "anna@example.org", "wrong");
        assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
        assertTrue(BaseActivity.isAuthDialogShown(activity));
        assertFalse(NetClient.isOnline());

        logIn(activity, "anna@example.org", "secret1");
        assertFalse(BaseActivity.isAuthDialogShown(activity));
        waitOnline(true);
        idle(300);
        TabLayout tabs = activity.findViewById(R.id.contactsMainMenuPagerTabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(5, tabs.getTabCount());
        assertEquals("Контакты", activity.titleText.getText().toString());

        // log out (on every device) from the side menu's user drop-down
        Dialog menu = openMenu(activity);
        assertEquals("Анна Иванова", ((TextView) menu.findViewById(R.id.activityMainMenuUserName)).getText().toString());
        menu.findViewById(R.id.activityMainMenuUserName).performClick();
        idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findView(popup.getContentView(), ListView.class);
        int exitAll = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(activity.getString(R.string.menu_user_exit_all_devices))) {
                exitAll = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(exitAll, null, list), exitAll, list.getAdapter().getItemId(exitAll));
        waitOnline(false);
        idle(300);
        assertTrue(BaseActivity.isAuthDialogShown(activity));
        assertFalse(NetClient.hasSession());
    }

    @Test
    public void loginWithoutTheServerKeepsTheDialogAndSaysWhy() throws Exception {
        ContactsMainMenuActivity activity = start();
        server.stop();
        logIn(activity, "anna@example.org", "secret1");
        assertEquals("Не удалось сделать запрос на сервер", ShadowToast.getTextOfLatestToast());
        assertTrue(BaseActivity.isAuthDialogShown(activity));
        assertFalse(NetClient.hasSession());
    }

    @Test
    public void sideMenuItemsLeadWhereTheirCodeSays() throws Exception {
        ContactsMainMenuActivity activity = start();
        logIn(activity, "anna@example.org", "secret1");
        waitOnline(true);
        idle(300);

        Dialog menu = openMenu(activity);
        menuItem(menu, "Настройки").performClick();
        assertEquals(ApplicationSettingsActivity.class.getName(), startedClass(activity));
        closed(menu);

        // the tabs group opens under its selected item; a tab item selects that tab
        menu = openMenu(activity);
        menuItem(menu, "Контакты").performClick();
        menuItem(menu, "Форумы").performClick();
        idle(300);
        ViewPager2 pager = activity.findViewById(R.id.contactsMainMenuPagerViewPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Форумы", activity.titleText.getText().toString());
        closed(menu);

        menu = openMenu(activity);
        menuItem(menu, "Поиск").performClick();
        assertEquals(GlobalSearchActivity.class.getName(), startedClass(activity));
        closed(menu);

        // the header (anna's organisation from the seed): the organisation's card
        menu = openMenu(activity);
        menu.findViewById(R.id.activityMainMenuHeaderLay).performClick();
        assertEquals(OneElementActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void startPageIsShownAndItsEditorSavesIt() throws Exception {
        // boris's start page (seed): its tab comes first and shows its links
        ContactsMainMenuActivity activity = start();
        logIn(activity, "boris@example.org", "secret2");
        waitOnline(true);
        idle(300);
        TabLayout tabs = activity.findViewById(R.id.contactsMainMenuPagerTabLayout);
        assertEquals(6, tabs.getTabCount());
        tabs.getTabAt(0).select();
        idle(300);
        assertEquals("Главная", activity.titleText.getText().toString());
        assertNotNull(app.forum.ChannelsJobTest.find(activity.findViewById(R.id.contactsMainMenuPagerViewPager), 0, "Переписка"));

        // the editor: a title and a link, saved on leaving it; the app reads the start page back from the server
        ActivityEditAdminStartpage editor = Robolectric.buildActivity(ActivityEditAdminStartpage.class,
                new Intent(activity, ActivityEditAdminStartpage.class)).setup().get();
        ((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Старт");
        editor.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox).performClick();
        editor.findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout).performClick();
        View link = ((ViewGroup) editor.findViewById(R.id.activityEditAdminStartpageEditLinksLayout)).getChildAt(0);
        ((EditText) link.findViewById(R.id.startpageEditUrlUrlCaptionEdit)).setText("Сервисы");
        ((EditText) link.findViewById(R.id.startpageEditUrlUrlValueEdit)).setText("https://portal.example/services");
        editor.onBackPressed();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();   // "Сохранить изменения?"
        for (int i = 0; i < 100 && !"Старт".equals(ApiClient.getHomepageTitle()); i++) {
            idle(50);
        }
        assertEquals("Старт", ApiClient.getHomepageTitle());
        assertEquals("https://portal.example/services", ApiClient.getCachedLinks().get(0).href);
        idle(300);
        assertTrue(editor.isFinishing());

        // saved as a page of the site (a second later: the settings' date counts seconds): the start tab shows that page
        idle(1000);
        ActivityEditAdminStartpage page = Robolectric.buildActivity(ActivityEditAdminStartpage.class,
                new Intent(activity, ActivityEditAdminStartpage.class)).setup().get();
        page.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox).performClick();
        page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton).performClick();
        ((EditText) page.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("https://portal.example/start");
        page.onBackPressed();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        for (int i = 0; i < 100 && !ApiClient.isAppUrlHomepage(); i++) {
            idle(50);
        }
        tabs.getTabAt(1).select();
        idle(300);
        tabs.getTabAt(0).select();
        idle(300);
        WebView web = findView(activity.findViewById(R.id.contactsMainMenuPagerViewPager), WebView.class);
        String shown = shadowOf(web).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith("https://portal.example/start"));

        // saved again without "use the start page" (a second later again): the start tab goes
        idle(1000);
        ActivityEditAdminStartpage off = Robolectric.buildActivity(ActivityEditAdminStartpage.class,
                new Intent(activity, ActivityEditAdminStartpage.class)).setup().get();
        off.onBackPressed();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        for (int i = 0; i < 100 && tabs.getTabCount() != 5; i++) {
            idle(50);
        }
        assertEquals(5, tabs.getTabCount());
    }

    @Test
    public void registrationScreensSubmitToTheServer() throws Exception {
        ContactsMainMenuActivity activity = start();
        BaseActivity.authDialog.findViewById(R.id.registerLinkText).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebRegisterUserActivity.class.getName(), intent.getComponent().getClassName());
        WebRegisterUserActivity register = Robolectric.buildActivity(WebRegisterUserActivity.class, intent).setup().get();
        idle(200);
        WebView web = findView(register.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://" + server.getSetting() + "/registry/?module=register_page"));

        // the page's form posts to the server and hands its answer to the app's window.mobileAjax
        String answer = post(page, "email=vera%40example.org&name=Vera&pwd=secret3");
        Object mobileAjax = shadowOf(web).getJavascriptInterface("mobileAjax");
        mobileAjax.getClass().getMethod("response", String.class).invoke(mobileAjax, answer);
        idle(200);
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        // back on the main screen the new user is logged in with what the registration stored
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        waitOnline(true);
        assertEquals(server.store.findUser("vera@example.org").id, NetClient.getSessionRvsId());

        // the app's own registration form: the e-mail is checked, then the form is sent
        RegisterUserActivity form = Robolectric.buildActivity(RegisterUserActivity.class, new Intent()).setup().get();
        ((EditText) form.findViewById(R.id.registrationEmailEditText)).setText("gleb@example.org");
        form.findViewById(R.id.registrationEmailNextBtn).performClick();
        for (int i = 0; i < 100 && !form.findViewById(R.id.registrationPasswordlValue).isShown(); i++) {
            idle(50);
        }
        ((EditText) form.findViewById(R.id.registrationPasswordlValue)).setText("secret4");
        ((EditText) form.findViewById(R.id.registrationRepeatPasswordValue)).setText("secret4");
        ((EditText) form.findViewById(R.id.registrationFirstNameValue)).setText("Глеб");
        ((EditText) form.findViewById(R.id.registrationLastNameValue)).setText("Орлов");
        ((CheckBox) form.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        form.findViewById(R.id.registrationBtn).performClick();
        for (int i = 0; i < 100 && !form.isFinishing(); i++) {
            idle(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertNotNull(server.store.findUser("gleb@example.org"));
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
