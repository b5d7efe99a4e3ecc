package app.forum;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.adapter.MessageGroup;
import app.adapter.MessageItem;
import app.contacts.DraftStore;
import app.sections.DatabaseHelper;
import app.session.NetClient;
import app.session.SessionManager;
import app.session.NetClient.UserSession;
import app.ui.ListenerRegistry;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.StandInTest;
import talvovan.server.SessionServer;
import talvovan.server.Store;
import talvovan.server.Store.Message;
import talvovan.server.Store.User;

@RunWith(RobolectricTestRunner.class)
public class ChatJobTest extends StandInTest {
    private User anna;
    private User boris;

    @Before
    public void findUsers() {
        this.anna = this.server.store.findUser("anna@example.org");
        this.boris = this.server.store.findUser("boris@example.org");
    }

    private void login(User user) throws Exception {
        UserSession session = new UserSession();
        session.rvsId = user.id;
        session.login = user.login;
        session.password = user.spwd;
        session.saveToPrefs();
        NetClient client = NetClient.getInstance();
        client.setSession(session);
        SessionManager.getInstance().initUserArea(ApplicationCustom.getAppContext());

        for (String table : new String[]{"MSGS", "PUSH_MSGS", "DRAFTS"}) {
            DatabaseHelper.safeExec("DELETE FROM " + table);
        }

        client.restart("test");
        await(() -> client.getStatus() == 9);
    }

    private static void idle() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50L);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
        }

        Assert.assertTrue(condition.getAsBoolean());
    }

    private static <T extends View> List<T> findAll(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                findAll(((ViewGroup)view).getChildAt(i), type, out);
            }
        }

        return out;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return findAll(view, type, new ArrayList<>()).get(0);
    }

    private static ChatFragment chatOf(OtherUserActivity card) {
        for (Fragment f : card.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatFragment) {
                return (ChatFragment)f;
            }
        }

        throw new AssertionError("no chat tab");
    }

    private static String shown(ChatFragment chat) {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < chat.adapter.getCount(); i++) {
            b.append(((MessageItem)chat.adapter.getItem(i)).text).append('|');
        }

        return b.toString();
    }

    private ActivityController<OtherUserActivity> openChat(int userId) {
        Intent intent = BaseActivity.buildElementIntent(ApplicationCustom.getAppContext(), userId, 2, 2);
        return Robolectric.buildActivity(OtherUserActivity.class, intent).setup();
    }

    private Message deliver(User from, User to, String text, int time) {
        Message m = this.server.store.addMessage(from.id, to.id, text);
        m.time = time;
        this.server.sessions().pushRecord(to.id, SessionServer.messageRecord(m, to.id));
        return m;
    }

    private static int stored(String text) {
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_TEXT='" + text + "'", 0);
    }

    @Test
    public void historyOpensChatWhereMessagesAreSentAndReceived() throws Exception {
        this.server.store.addMessage(this.boris.id, this.anna.id, "Привет, Анна");
        this.login(this.anna);
        await(() -> stored("Привет, Анна") == 1);
        Intent start = new Intent(ApplicationCustom.getAppContext(), ContactsMainMenuActivity.class);
        start.putExtra("start_tab_activity", "messages_history_fragment_code");
        ContactsMainMenuActivity main = (ContactsMainMenuActivity)Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
        idle();
        ExpandableListView history = (ExpandableListView)main.findViewById(R.id.messagesHistoryList);
        View row = null;

        for (TextView t : findAll(history, TextView.class, new ArrayList<TextView>())) {
            if ("Привет, Анна".equals(t.getText().toString())) {
                row = t;
            }
        }

        Assert.assertNotNull("conversation listed", row);
        Assert.assertEquals("Сегодня", ((MessageGroup)history.getExpandableListAdapter().getGroup(0)).getTitle());

        while (!row.hasOnClickListeners()) {
            row = (View)row.getParent();
        }

        row.performClick();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        OtherUserActivity card = (OtherUserActivity)Robolectric.buildActivity(OtherUserActivity.class, opened).setup().get();
        ChatFragment chat = chatOf(card);
        await(() -> shown(chat).equals("Привет, Анна|"));
        ru.talvovan.app_288000054297.utils.TextViewWithPostfix bubble = find(chat.getView(), ru.talvovan.app_288000054297.utils.TextViewWithPostfix.class);
        Assert.assertTrue(bubble.getWidth() >= bubble.getLayout().getLineWidth(0) + bubble.getPostfixSize().x); // the time stands beside the text
        EditText input = find(chat.getView(), EditText.class);
        Button send = find(chat.getView(), Button.class);
        input.setText("Здравствуй, Борис");
        Assert.assertEquals("Здравствуй, Борис", DraftStore.getInstance().getDraftText(this.boris.id));
        send.performClick();
        Assert.assertEquals(1L, stored("Здравствуй, Борис"));
        Assert.assertNull(DraftStore.getInstance().getDraftText(this.boris.id));
        await(() -> this.server.store.messagesOf(this.boris.id).size() == 2);
        Assert.assertEquals("Здравствуй, Борис", ((Message)this.server.store.messagesOf(this.boris.id).get(1)).text);
        await(() -> shown(chat).equals("Привет, Анна|Здравствуй, Борис|") && DatabaseHelper.getOneInt("SELECT MIN(MSG_NUM_ID) FROM MSGS", 0) > 0);
        Assert.assertEquals(1L, stored("Здравствуй, Борис"));
        this.deliver(this.boris, this.anna, "Как дела?", Store.now());
        await(() -> shown(chat).equals("Привет, Анна|Здравствуй, Борис|Как дела?|"));
        input.setText("   ");
        send.performClick();
        Assert.assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
        Assert.assertEquals(3L, DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS", 0));
    }

    @Test
    public void historyGroupsConversationsByDayNewestFirst() throws Exception {
        User carol = this.server.registerUser("carol@example.org", "secret3", "Карина");
        User dan = this.server.registerUser("dan@example.org", "secret4", "Данила");
        int now = Store.now();
        this.server.store.addMessage(this.boris.id, this.anna.id, "сегодня").time = now;
        this.server.store.addMessage(carol.id, this.anna.id, "вчера").time = now - 86400;
        this.server.store.addMessage(this.anna.id, dan.id, "давно").time = now - 432000;
        this.server.store.addMessage(carol.id, this.anna.id, "позавчера от Карины").time = now - 172800;
        this.login(this.anna);
        await(() -> DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS", 0) == 4);
        DraftStore.getInstance().saveDraft(dan.id, "набросок", now);
        Intent start = new Intent(ApplicationCustom.getAppContext(), ContactsMainMenuActivity.class);
        start.putExtra("start_tab_activity", "messages_history_fragment_code");
        ContactsMainMenuActivity main = (ContactsMainMenuActivity)Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup().get();
        idle();
        ExpandableListView history = (ExpandableListView)main.findViewById(R.id.messagesHistoryList);
        ExpandableListAdapter groups = history.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();

        for (int g = 0; g < groups.getGroupCount(); g++) {
            titles.add(((MessageGroup)groups.getGroup(g)).getTitle());
            sizes.add(groups.getChildrenCount(g));
        }

        String older = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date((now - 432000) * 1000L));
        Assert.assertEquals(List.of("Сегодня", "Вчера", older), titles);
        Assert.assertEquals(List.of(2, 1, 1), sizes);
        String yesterday = ((app.adapter.MessageGroup.MessageItem)groups.getChild(1, 0)).text;
        Assert.assertTrue(yesterday, yesterday.contains("вчера") && !yesterday.contains("позавчера"));
    }

    @Test
    public void chatKeepsOrderWithoutDuplicatesAndKeepsDraft() throws Exception {
        this.login(this.anna);
        int now = Store.now();
        Message later = this.deliver(this.boris, this.anna, "второе", now - 60);
        this.deliver(this.boris, this.anna, "первое", now - 120);
        this.server.sessions().pushRecord(this.anna.id, SessionServer.messageRecord(later, this.anna.id));
        await(() -> DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MSGS", 0) == 2);
        ActivityController<OtherUserActivity> first = this.openChat(this.boris.id);
        ChatFragment chat = chatOf((OtherUserActivity)first.get());
        await(() -> shown(chat).equals("первое|второе|"));
        this.server.sessions().pushRecord(this.anna.id, SessionServer.messageRecord(later, this.anna.id));
        this.deliver(this.boris, this.anna, "третье", now);
        await(() -> shown(chat).contains("третье"));
        Assert.assertEquals("первое|второе|третье|", shown(chat));
        this.deliver(this.boris, this.anna, "[quote date=1700000000]hi[/quote]answer", now); // a quote without msgid
        await(() -> shown(chat).contains("answer|"));
        idle();
        Assert.assertTrue(findAll(chat.getView(), TextView.class, new ArrayList<>()).stream().anyMatch(t -> "answer".equals(t.getText().toString())));
        ((EditText)find(chat.getView(), EditText.class)).setText("недописанное");
        first.pause().stop().destroy();
        ChatFragment again = chatOf((OtherUserActivity)this.openChat(this.boris.id).get());
        EditText input = find(again.getView(), EditText.class);
        Assert.assertEquals("недописанное", input.getText().toString());
        input.setText(" ");
        Assert.assertNull(DraftStore.getInstance().getDraftText(this.boris.id));
    }

    @Test
    public void emptyChatLeavesNoLoadRegistered() throws Exception {
        this.login(this.anna);
        ChatFragment chat = chatOf((OtherUserActivity)this.openChat(this.boris.id).get());
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "chat-task".equals(t.getName()))); // its loads ran
        Assert.assertFalse(ListenerRegistry.isRegistered(chat.getFragmentKey()));
    }
}
