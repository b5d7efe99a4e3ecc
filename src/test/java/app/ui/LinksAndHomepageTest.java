package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000054297.AboutApplicationActivity;
import ru.talvovan.app_288000054297.ApplicationSettingsActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.OneElementActivity;
import ru.talvovan.app_288000054297.WebAppUrlActivity;
import talvovan.server.TalvovanServer;

/** InnerLinkRouter's routing of the app's links to its screens, and HomepageState's reading of the homepage answer. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndHomepageTest {
    private static final String SITE = "https://" + AppConfig.OWN_DOMAIN;
    private TalvovanServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            System.clearProperty(AppConfig.SERVER_PROPERTY);
        }
    }

    private static AboutApplicationActivity opener() {
        return Robolectric.buildActivity(AboutApplicationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutApplicationActivity.class)).setup().get();
    }

    /** Section links open their main screen (a tab of the main menu), element links the element's screen at the named tab. */
    @Test
    public void sectionAndElementLinksOpenTheirScreens() {
        AboutApplicationActivity activity = opener();
        assertEquals(1, InnerLinkRouter.openInnerLink(SITE + "/settings", activity, false));
        assertEquals(ApplicationSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals(1, InnerLinkRouter.openInnerLink(SITE + "/dialogs", activity, false));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsMainMenuActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("messages_history_fragment_code", tab.getStringExtra("start_tab_activity"));

        assertEquals(2, InnerLinkRouter.openInnerLink(SITE + "/288000000003/info", activity, true));
        Intent element = shadowOf(activity).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), element.getComponent().getClassName());
        assertEquals("4:3", element.getStringExtra("bundle_param_element"));
        assertEquals("Информация", element.getStringExtra("one_element_start_fragment"));
        assertEquals("true", element.getStringExtra("bundle_param_from_push"));
    }

    /** Other pages of the site open in the app's web view with the user's token; foreign links are not the router's. */
    @Test
    public void sitePagesOpenInTheWebViewAndForeignLinksAreLeft() {
        AboutApplicationActivity activity = opener();
        assertEquals(3, InnerLinkRouter.openInnerLink(SITE + "/help/faq?x=1", activity, false));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), web.getComponent().getClassName());
        String start = web.getStringExtra("web_app_start_url_param");
        assertTrue(start, start.startsWith(SITE + "/help/faq?") && start.contains("x=1") && start.contains("auth_token="));

        assertEquals(-100, InnerLinkRouter.openInnerLink("https://other.example.com/281000001002/dialog", activity, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The homepage answer: links in their order with their flags, title and start page, the channels of the element. */
    @Test
    public void homepageAnswerIsReadIntoTheState() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(java.nio.file.Paths.get("stubs/server/seed.txt"));
        String anna = server.store.findUser("anna@example.org").minitel();
        Map<String, String> saved = new LinkedHashMap<String, String>();
        saved.put("application_name", "Портал");
        saved.put("homepage_type", "links");
        saved.put("homepage_title", "Добро пожаловать");
        saved.put("start_page", "home");
        saved.put("link_href_0", SITE + "/feeds");
        saved.put("link_name_0", "Каналы");
        saved.put("link_href_1", SITE + "/help");
        saved.put("link_name_1", "Помощь");
        server.store.saveHomepage(anna, saved);

        HomepageState.UnauthorizedContentTask task = new HomepageState.UnauthorizedContentTask(anna);
        task.execute();
        for (int i = 0; i < 100 && !task.isFinished(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(task.isFinished());
        assertEquals("Портал", HomepageState.getAppName());
        HomepageState.Homepage homepage = HomepageState.getHomepage();
        assertEquals("Добро пожаловать", homepage.getTitle());
        assertEquals("home", homepage.getStartPage());
        List<String> links = new ArrayList<String>();
        for (HomepageState.HomepageLink link : homepage.getLinks()) {
            links.add(link.title + " " + link.href + " " + link.openInApp + " " + link.isVisible(true));
        }
        assertEquals(Arrays.asList("Каналы " + SITE + "/feeds true true", "Помощь " + SITE + "/help true true"), links);
        assertEquals(1, HomepageState.getAuthorizedChannels().size());
        assertEquals("Новости", HomepageState.getAuthorizedChannels().get(0).getTitle());
        assertTrue(HomepageState.isAvailable());
    }
}
