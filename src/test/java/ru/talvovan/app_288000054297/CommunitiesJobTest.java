package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import app.forum.ChannelsJobTest;
import app.session.NetClient;
import app.ui.AppConfig;
import app.ui.JobQueue;
import talvovan.server.Store;
import talvovan.server.TalvovanServer;

/** Communities (job 7): create one, then change its name, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunitiesJobTest {
    private TalvovanServer server;
    private Store.User anna;

    @Before
    public void startServer() throws Exception {
        server = TalvovanServer.start(0).applySetting();
        server.seed(Paths.get("stubs/server/seed.txt"));
        anna = server.store.findUser("anna@example.org");
    }

    @After
    public void stopAll() throws Exception {
        NetClient.getInstance().setSession(null);
        Method reconnect = Class.forName(NetClient.class.getName() + "$ReconnectTask").getMethod("getInstance");
        reconnect.setAccessible(true);
        JobQueue.removeJob((Runnable) reconnect.invoke(null));
        server.stop();
        System.clearProperty(AppConfig.SERVER_PROPERTY);
    }

    private Store.Community community(String name) {
        for (Store.Community c : server.store.communities()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void createACommunityThenChangeItsName() throws Exception {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ChannelsJobTest.login(main, anna);
        CreateTalvovanCommunityActivity create = Robolectric.buildActivity(CreateTalvovanCommunityActivity.class,
                new Intent(main, CreateTalvovanCommunityActivity.class)).setup().get();
        create.findViewById(R.id.talvovanCreateCommnunityNewTypeText).performClick();
        ((TextView) create.findViewById(R.id.talvovanCreateCommunityNameEditText)).setText("Книжный клуб");
        ((TextView) create.findViewById(R.id.talvovanCreateCommunityDescriptionEditText)).setText("Читаем вместе");
        create.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        ChannelsJobTest.await(() -> community("Книжный клуб") != null);
        Store.Community created = community("Книжный клуб");
        assertEquals(anna.id, created.ownerId);

        ChannelsJobTest.await(() -> create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).isShown());
        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        Intent rename = shadowOf(create).getNextStartedActivity();
        assertEquals(ChangeTalvovanCommunityNameActivity.class.getName(), rename.getComponent().getClassName());
        ChangeTalvovanCommunityNameActivity change = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, rename).setup().get();
        ((TextView) change.findViewById(R.id.talvovanChangeCommunityNameEditText)).setText("knizhny-klub");
        change.findViewById(R.id.talvovanChangeCommunityNameBtnChange).performClick();
        ChannelsJobTest.await(() -> created.uniqueName.equals("knizhny-klub"));
        assertEquals("Книжный клуб", created.name); // the address changes, the name stays
        ChannelsJobTest.await(() -> "Изменить уникальное имя".contentEquals(((TextView) change.findViewById(R.id.talvovanChangeCommunityNameBtnChange)).getText()));
    }

    @Test
    public void ownersSideMenuListsHisCommunity() throws Exception {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ChannelsJobTest.login(main, server.store.findUser("boris@example.org"));
        main.findViewById(R.id.contactsActionBarLayoutBtnBack).performClick();
        ChannelsJobTest.idle(10);
        View row = ChannelsJobTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.mainMenuItemCaption, "Сообщества");
        while (!(row.getTag() instanceof MenuItem2)) {
            row = (View) row.getParent();
        }
        row.performClick();
        ChannelsJobTest.idle(10);
        View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
        assertNotNull(ChannelsJobTest.find(list, R.id.mainMenuItemCaption, "Клуб любителей чая"));
    }
}
