package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import app.session.NetClient;
import app.ui.AppConfig;
import talvovan.server.TalvovanServer;

/**
 * The way in from the start on a 360 x 740 dp phone, by touch only: the login dialog, each main tab, the side menu
 * and a contact group's menu with its rename dialog. On every screen each control and text is laid out with a size, lies on the screen and is the
 * view that a tap at its centre reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest {
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1480;
    private TalvovanServer server;

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt"));
    }

    @After
    public void stopAll() {
        NetClient.getInstance().setSession(new NetClient.UserSession());
        BaseActivity.dismissAuthDialog(null, "test end");
        MainMenuActivity.clearMenu("test end");
        server.stop();
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    @Test
    public void everyControlOnTheWayInHasASizeLiesOnTheScreenAndTakesItsTouch() throws Exception {
        ContactsMainMenuActivity activity = StartAndLoginTest.start();
        View login = BaseActivity.authDialog.getWindow().getDecorView();
        checkScreen("login", login);
        BaseActivity.editLogin.setText("anna@example.org");
        BaseActivity.editPassword.setText("secret1");
        tap(BaseActivity.loginButton);
        StartAndLoginTest.waitOnline(true);
        StartAndLoginTest.idle(500);
        assertFalse(BaseActivity.isAuthDialogShown(activity));

        TabLayout tabs = activity.findViewById(R.id.contactsMainMenuPagerTabLayout);
        for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
            tap(tabs.getTabAt(i).view);
            StartAndLoginTest.idle(500);
            assertEquals(i, tabs.getSelectedTabPosition());
            checkScreen("tab " + i, activity.getWindow().getDecorView());
        }

        // a contact group's menu, then its first item: the rename dialog
        tap(activity.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        checkScreen("group menu", menu.getContentView().getRootView());
        tap(menu.getContentView().findViewById(R.id.contextMenuItemLayoutCaption));
        Dialog rename = ShadowDialog.getLatestDialog();
        assertTrue(rename.isShowing());
        checkScreen("rename dialog", rename.getWindow().getDecorView());
        rename.dismiss();

        tap(activity.findViewById(R.id.contactsActionBarLayoutBtnBack));
        Dialog sideMenu = ShadowDialog.getLatestDialog();
        assertTrue(sideMenu.isShowing());
        checkScreen("side menu", sideMenu.getWindow().getDecorView());
    }

    /** A real tap at the view's centre, dispatched to its window. */
    private static void tap(View view) throws InterruptedException {
        Rect r = screenRect(view);
        View root = view.getRootView();
        Rect rootRect = screenRect(root);
        assertReaches(root, view, r.centerX(), r.centerY());
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX() - rootRect.left, r.centerY() - rootRect.top, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX() - rootRect.left, r.centerY() - rootRect.top, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        StartAndLoginTest.idle(300);
    }

    private static Rect screenRect(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static void checkScreen(String screen, View root) {
        check(screen, root, root, false);
    }

    private static void check(String screen, View root, View view, boolean scrolled) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect r = screenRect(view);
        boolean onScreen = r.left < WIDTH && r.right > 0;
        boolean control = view.isClickable() && !(view instanceof ViewGroup)
                || view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        if (control && onScreen) {
            String name = screen + ": " + describe(view) + " at " + r.toShortString();
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                fail(name + " is 0 px");
            }
            if (!scrolled && (r.left < 0 || r.top < 0 || r.right > WIDTH || r.bottom > HEIGHT)) {
                fail(name + " is off the screen");
            }
            if (view.isClickable() && r.centerY() >= 0 && r.centerY() < HEIGHT) {
                assertReaches(root, view, r.centerX(), r.centerY());
            }
        }
        if (view instanceof ViewGroup) {
            boolean scroller = view instanceof ScrollView || view instanceof AbsListView || view instanceof RecyclerView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(screen, root, ((ViewGroup) view).getChildAt(i), scrolled || scroller);
            }
        }
    }

    private static void assertReaches(View root, View view, int x, int y) {
        View hit = hit(root, x, y);
        if (hit == null || !(contains(hit, view) || contains(view, hit))) {
            fail(describe(view) + ": a tap at its centre reaches " + (hit == null ? "nothing" : describe(hit)));
        }
    }

    /** The view a tap reaches: children are asked last-drawn first, and the first clickable one takes it. */
    private static View hit(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || !screenRect(view).contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View hit = hit(((ViewGroup) view).getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static boolean contains(View ancestor, View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static String describe(View view) {
        String id = "";
        try {
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (android.content.res.Resources.NotFoundException e) {
            id = "#" + view.getId();
        }
        String text = view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "";
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : "/" + id) + text;
    }
}
