package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.android.material.tabs.TabLayout;

import app.adapter.ApplicationItem;
import talvovan.server.Store;

/** A service found through "add a service" is installed from its card, listed on the services tab and opens its page. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobTest extends StandInTest {

    private static boolean clickButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aServiceIsAddedAndOpens() throws Exception {
        Store.User anna = login("anna@example.org");
        Store.Service rates = server.store.services().get(0);
        ActivityController<ContactsMainMenuActivity> main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        idle(10);
        main.get().selectTab("services_fragment_code", null, false, false, "test");
        idle(10);
        main.get().findViewById(R.id.servicesNoServicesAddServiceLayout).performClick();
        AddApplicationActivity add = Robolectric.buildActivity(AddApplicationActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.addApplicationSearchText)).setText("валют");
        add.findViewById(R.id.addApplicationBtnSearch).performClick();
        ListView found = add.findViewById(R.id.addApplicationCurrentSearchListView);
        for (int i = 0; i < 100 && found.getAdapter().getCount() == 0; i++) idle(1);
        ApplicationItem item = (ApplicationItem) found.getAdapter().getItem(0);
        assertEquals(rates.name, item.getAppItem().name);

        // the found service's card: its info tab installs it
        found.getAdapter().getView(0, null, found).findViewById(R.id.applicationItemClickLayout).performClick();
        OneElementActivity card = Robolectric.buildActivity(OneElementActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        idle(5);
        TabLayout tabs = card.findViewById(R.id.activityOneElementPagerTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Информация".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        idle(5);
        ViewGroup info = (ViewGroup) card.getWindow().getDecorView();
        clickButton(info, "Установить сервис");
        for (int i = 0; i < 100 && !anna.services.contains("group:" + rates.id); i++) idle(1);
        idle(20);
        main.pause().resume();
        idle(5);
        ListView services = main.get().findViewById(R.id.servicesView);
        assertEquals(1, services.getAdapter().getCount());
        services.getChildAt(0).findViewById(R.id.applicationItemClickLayout).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        WebAppUrlActivity web = Robolectric.buildActivity(WebAppUrlActivity.class, open).setup().get();
        idle(5);
        WebView view = web.findViewById(R.id.webAppUrlWebView);
        // the page the stand-in serves for the service, opened with the user's token
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://" + server.getSetting() + "/app/" + rates.id + "?auth_token="));
    }
}
