package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.adapter.ForumMessageItem;
import app.apps.ChannelUtils;
import app.contacts.MaterialComposer;
import app.model.ElementFactory;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.ContextMenuPopup;
import ru.talvovan.app_288000054297.AddTalvovanMaterialActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.OneElementActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.StandInTest;
import talvovan.server.Store;

/** Channels (jobs 5, 6): the forums tab, a channel's posts, subscribing, writing and editing a post (with a photo), its edit history, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsJobTest extends StandInTest {
    private Store.User anna;
    private Store.Channel news;

    @Before
    public void seedPosts() {
        anna = server.store.findUser("anna@example.org");
        for (Store.Channel c : server.store.channels()) {
            if (c.name.equals("Новости")) {
                news = c;
            }
        }
        server.store.addPost(news, server.store.findUser("boris@example.org"), "", "Второй пост");
        Store.Post first = server.store.addPost(news, anna, "", "Первый пост");
        first.time -= 60; // written earlier, though the server holds it later
        Store.Post answer = server.store.addPost(news, anna, "", "Ответ на второй");
        answer.replySer = news.posts.get(0).ser;
        answer.replyNum = news.posts.get(0).num;
    }

    /** What the login dialog's task does once the HTTP login issued the session password. */
    public static void login(Activity activity, Store.User user) throws Exception {
        NetClient.UserSession session = new NetClient.UserSession();
        session.rvsId = user.id;
        session.login = user.login;
        session.password = user.spwd;
        session.saveToPrefs();
        NetClient client = NetClient.getInstance();
        client.setSession(session);
        SessionManager.getInstance().initUserArea(activity);
        client.restart("login");
        await(() -> client.getStatus() == 9);
        idle(20);
        // the app's database outlives a test in this JVM: the channel posts start from a fresh device
        app.sections.DatabaseHelper.safeExec("DELETE FROM FORUM_MESSAGES");
    }

    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Idles until the condition holds; up to some 20 s, as a loaded build machine may need. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static View find(View root, int id, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((id == 0 || root.getId() == id)
                && (text == null || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The main screen on its forums tab, the user logged in. */
    private ContactsMainMenuActivity forumsTab() throws Exception {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        login(main, anna);
        main.selectTab("forums_fragment_code", null, false, false, "test");
        await(() -> find(find(main.getWindow().getDecorView(), R.id.forumsListView, null), R.id.applicationItemName, "Новости") != null);
        return main;
    }

    /** The row of the channel "Новости" in the forums list (the seed's organisation is listed too). */
    private static View forumRow(Activity main) {
        return forumRow(main, "Новости");
    }

    private static View forumRow(Activity main, String channel) {
        View row = find(find(main.getWindow().getDecorView(), R.id.forumsListView, null), R.id.applicationItemName, channel);
        while (row.findViewById(R.id.applicationItemStatusImage) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static void clickMenu(String caption) throws InterruptedException {
        for (PopupWindow popup : new ArrayList<>(ContextMenuPopup.openPopups.keySet())) {
            View item = find(popup.getContentView(), 0, caption);
            if (item != null) {
                assertTrue(item.performClick());
                idle(2);
                return;
            }
        }
        throw new AssertionError("no menu item " + caption);
    }

    /** The channel activity openNews opened. */
    private org.robolectric.android.controller.ActivityController<OneElementActivity> shown;

    /** The channel "Новости" opened from its row on the forums tab, its feed loaded. */
    private OneElementActivity openNews() throws Exception {
        ContactsMainMenuActivity main = forumsTab();
        find(forumRow(main), R.id.applicationItemClickLayout, null).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), open.getComponent().getClassName());
        shown = Robolectric.buildActivity(OneElementActivity.class, open).setup();
        OneElementActivity channel = shown.get();
        // all three posts stored and shown (the answer folded): posts come one by one, each reloads the feed
        await(() -> feed(channel) != null && feed(channel).dbMessages.size() == 3 && feed(channel).messages2.size() == 2);
        return channel;
    }

    @Test
    public void forumsTabListsChannelsAndOpensAChannelOnItsPostsInOrder() throws Exception {
        OneElementActivity channel = openNews();
        List<String> texts = new ArrayList<>();
        for (ForumMessageItem item : feed(channel).messages2) {
            texts.add(item.rawText);
        }
        // oldest first; the answer is folded under the post it answers
        assertTrue(texts.toString(), texts.get(0).contains("Первый пост") && texts.get(1).contains("Второй пост"));
        assertEquals(3, feed(channel).dbMessages.size());
    }

    /** History comes newest first: a post older than those shown still joins the feed when it is stored. */
    @Test
    public void olderPostsStoredAfterNewerOnesJoinTheFeed() throws Exception {
        OneElementActivity channel = openNews();
        Store.User boris = server.store.findUser("boris@example.org");
        Store.Post older = server.store.addPost(news, boris, "", "Более ранний");
        Store.Post newer = server.store.addPost(news, boris, "", "Более поздний");
        older.time -= 3600;
        server.sessions().pushRecord(anna.id, server.sessions().postRecord(news, newer));
        await(() -> feed(channel).dbMessages.size() == 4);
        server.sessions().pushRecord(anna.id, server.sessions().postRecord(news, older));
        await(() -> feed(channel).dbMessages.size() == 5);
    }

    private static ForumFragment feed(OneElementActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForumFragment && f.isResumed()) {
                return (ForumFragment) f;
            }
        }
        return null;
    }

    /** A followed channel's menu "Вступить": the join dialog's OK makes the user a member on the server. */
    @Test
    public void joinAFollowedChannelFromItsMenu() throws Exception {
        Store.Channel weather = server.store.createChannel(server.store.findUser("boris@example.org"), "Погода", "");
        weather.subscribers.add(anna.id);
        ContactsMainMenuActivity main = forumsTab();
        await(() -> find(find(laidOut(main), R.id.forumsListView, null), R.id.applicationItemName, "Погода") != null);
        find(forumRow(main, "Погода"), R.id.applicationItemStatusImage, null).performClick();
        idle(2);
        clickMenu("Вступить");
        ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        await(() -> weather.members.contains(anna.id));
        await(() -> "Вступление прошло успешно".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void findAChannelSubscribeFromItsCardThenUnsubscribe() throws Exception {
        Store.Channel weather = server.store.createChannel(server.store.findUser("boris@example.org"), "Погода", "");
        ContactsMainMenuActivity main = forumsTab();
        ru.talvovan.app_288000054297.ManageForumsActivity manage = Robolectric.buildActivity(
                ru.talvovan.app_288000054297.ManageForumsActivity.class, new Intent(main, ru.talvovan.app_288000054297.ManageForumsActivity.class)).setup().get();
        ((TextView) manage.findViewById(R.id.manageForumsSearchText)).setText("Погода");
        manage.findViewById(R.id.manageForumsBtnSearch).performClick();
        await(() -> ((android.widget.ListView) manage.findViewById(R.id.manageForumsCurrentSearchListView)).getCount() == 1);

        // the found channel's card (its icon in the results) subscribes; then the forums tab lists it and its menu unsubscribes
        find(laidOut(manage), R.id.applicationItemImage, null).performClick();
        OneElementActivity card = Robolectric.buildActivity(OneElementActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        await(() -> find(laidOut(card), 0, "Подписаться") != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the pager's scroll to the info tab ends
        assertTrue(card.isOptionTicked(app.contacts.ElementTabsController.ACTION_INFO)); // the card's menu ticks the info tab shown
        find(laidOut(card), 0, "Подписаться").performClick();
        await(() -> weather.subscribers.contains(anna.id) && find(laidOut(card), 0, "Отписаться") != null);

        main.selectTab("forums_fragment_code", null, false, false, "test");
        await(() -> find(find(laidOut(main), R.id.forumsListView, null), R.id.applicationItemName, "Погода") != null);
        find(forumRow(main, "Погода"), R.id.applicationItemStatusImage, null).performClick();
        idle(2);
        clickMenu(main.getString(R.string.action_forum_unsubscribe_channel));
        ShadowDialog.getLatestDialog().findViewById(2).performClick(); // "yes"
        await(() -> !weather.subscribers.contains(anna.id));
        ChannelUtils.refreshSubscriptions(); // as the forums list re-reads it: the state is kept
        assertTrue(ChannelUtils.getChannels().stream().noneMatch(e -> e.getId() == weather.id));
    }

    /** The post composer as its activity hosts it: new post (forum_action_type 0) or edit (1) of (ser, num). */
    private ru.talvovan.app_288000054297.OneForumMessageActivity composer(int action, int ser, int num) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ru.talvovan.app_288000054297.OneForumMessageActivity.class);
        intent.putExtra("bundle_param_element", Store.TYPE_COMMUNITY + ":" + news.id);
        intent.putExtra("forum_action_type", action);
        intent.putExtra("forum_msg_ser_id", ser);
        intent.putExtra("forum_msg_num_id", num);
        return Robolectric.buildActivity(ru.talvovan.app_288000054297.OneForumMessageActivity.class, intent).setup().get();
    }

    private static void write(Activity composer, String subject, String text) throws InterruptedException {
        ((TextView) composer.findViewById(R.id.oneForumMessageSubjectValue)).setText(subject);
        ((TextView) composer.findViewById(R.id.oneForumMessageText)).setText(text);
        composer.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        idle(2);
    }

    @Test
    public void writeAPostRefuseAnEmptyOneAndEditIt() throws Exception {
        OneElementActivity channel = openNews();
        int before = news.posts.size();
        find(laidOut(channel), 0, "Написать сообщение").performClick(); // the feed's new post
        Intent write = shadowOf(channel).getNextStartedActivity();
        shown.pause().stop(); // the composer in front: the feed is paused and misses what is stored meanwhile

        Activity empty = Robolectric.buildActivity(ru.talvovan.app_288000054297.OneForumMessageActivity.class, new Intent(write)).setup().get();
        write(empty, " ", "  ");
        assertEquals("Необходимо заполнить тему или тело сообщения", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        Activity post = Robolectric.buildActivity(ru.talvovan.app_288000054297.OneForumMessageActivity.class, write).setup().get();
        write(post, "Тема", "Текст поста");
        assertTrue(post.isFinishing());
        await(() -> news.posts.size() == before + 1);
        Store.Post sent = news.posts.get(before);
        assertEquals(anna.id, sent.authorId);
        assertTrue(sent.text, sent.text.contains("Тема") && sent.text.contains("Текст поста"));
        idle(10);
        shown.restart().resume(); // back in the feed: the post is shown, its subject as its title
        await(() -> feed(channel).messages2.stream().anyMatch(m -> "Тема".equals(m.textField) && m.rawText.equals("Текст поста")));

        // the editor gets the post's subject and body, not its author's name
        Activity edit = composer(1, sent.ser, sent.num);
        assertEquals("Тема", ((TextView) edit.findViewById(R.id.oneForumMessageSubjectValue)).getText().toString());
        assertEquals("Текст поста", ((TextView) edit.findViewById(R.id.oneForumMessageText)).getText().toString());
        ((TextView) edit.findViewById(R.id.oneForumMessageText)).setText("Исправленный текст");
        edit.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        assertTrue(edit.isFinishing());
        await(() -> sent.text.contains("Исправленный текст"));
        assertTrue(sent.text, sent.text.startsWith("[b]Тема[/b]"));
        assertEquals(before + 1, news.posts.size());
        assertEquals(2, sent.editions.size()); // as written, then as edited
    }

    /** Measures and lays the screen out, so that its lists hold their rows. */
    private static View laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2560);
        return root;
    }

    /** Opens the menu of the feed's post whose text holds the given text and clicks the item. */
    private static void postMenu(OneElementActivity channel, String postText, String item) throws InterruptedException {
        List<View> buttons = new ArrayList<>();
        collect(laidOut(channel), R.id.oneForumMsgContentMenuBtn, buttons);
        for (View button : buttons) {
            if (button.getTag() instanceof ForumMessageItem && ((ForumMessageItem) button.getTag()).rawText.contains(postText)) {
                button.performClick();
                clickMenu(item);
                return;
            }
        }
        throw new AssertionError("no post " + postText);
    }

    private static void collect(View root, int id, List<View> found) {
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
    }

    /** The form's add button, the system's permission grant, then the picker's answer with the file. */
    private static void choose(AddTalvovanMaterialActivity form, int button, int action, File file) {
        form.findViewById(button).performClick();
        form.onRequestPermissionsResult(action, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void addAMaterialWithAPhotoAndAFileFromTheFeedEditItAndSeeItsHistory() throws Exception {
        OneElementActivity channel = openNews();
        int before = news.posts.size();

        // the feed's "add a material": a photo and a file are chosen (storage permission, picker), each uploaded at once
        find(laidOut(channel), 0, "Добавить материал").performClick();
        AddTalvovanMaterialActivity form = Robolectric.buildActivity(AddTalvovanMaterialActivity.class, shadowOf(channel).getNextStartedActivity()).setup().get();
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        choose(form, R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout, MaterialComposer.ACTION_PICK_MAIN_PHOTO, photo);
        await(() -> form.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout).getVisibility() == View.VISIBLE);
        Store.Upload upload = new ArrayList<>(server.store.uploads()).get(0);
        assertEquals(photo.length(), upload.data.length);
        File program = File.createTempFile("program", ".txt");
        java.nio.file.Files.write(program.toPath(), "10:00 встреча".getBytes("UTF-8"));
        choose(form, R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout, MaterialComposer.ACTION_PICK_ATTACHMENT, program);
        await(() -> ((ViewGroup) form.findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout)).getChildCount() == 1);
        ((TextView) form.findViewById(R.id.activityAddTalvovanMaterialTitleEditText)).setText("Фото дня");
        ((TextView) form.findViewById(R.id.activityAddTalvovanMaterialMessageEditText)).setText("Чайная церемония");
        form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        await(() -> news.posts.size() == before + 1);
        Store.Post sent = news.posts.get(before);
        assertTrue(sent.text, sent.text.contains("[img]") && sent.text.contains(upload.path + "[/img]"));
        assertTrue(sent.text, sent.text.endsWith("[/files_json]") && sent.text.contains(program.getName()));

        // back in the feed, the post's menu edits it: the editor keeps the photo and the file
        await(() -> feed(channel).messages2.stream().anyMatch(m -> m.rawText.contains("Чайная церемония") && m.serverId > 0));
        postMenu(channel, "Чайная церемония", "Редактировать");
        Activity edit = Robolectric.buildActivity(ru.talvovan.app_288000054297.OneForumMessageActivity.class,
                shadowOf(channel).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.oneForumMessageAttachmentsScrollView).getVisibility());
        ((TextView) edit.findViewById(R.id.oneForumMessageText)).setText("Чайная церемония в саду");
        edit.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        await(() -> sent.text.contains("в саду") && sent.text.contains(upload.path) && sent.text.contains(program.getName()));
        await(() -> feed(channel).messages2.stream().anyMatch(m -> m.rawText.contains("в саду") && m.serverId > 0));

        // its history: the earlier version, then the post as it stands
        postMenu(channel, "в саду", "История изменений");
        Activity history = Robolectric.buildActivity(ru.talvovan.app_288000054297.ForumOneMsgChangesActivity.class,
                shadowOf(channel).getNextStartedActivity()).setup().get();
        android.widget.ListAdapter versions = ((android.widget.ListView) history.findViewById(R.id.forumMsgChangesListView)).getAdapter();
        await(() -> versions.getCount() == 2);
        assertFalse(((ForumMessageItem) versions.getItem(0)).rawText.contains("в саду"));
        assertTrue(((ForumMessageItem) versions.getItem(1)).rawText.contains("в саду"));
    }

    @Test
    public void postComposerRefusesWhatItChecks() throws Exception {
        StringBuilder longSubject = new StringBuilder();
        while (longSubject.length() <= 255) {
            longSubject.append("тема ");
        }
        Object[][] cases = {
                {0, longSubject.toString(), "текст", "Тема сообщения не может превышать\r\n255 символов."},
                {2, "", "   ", "Укажите текст сообщения"}, // an answer has no subject: its text is required
        };
        for (Object[] c : cases) {
            Activity composer = composer((Integer) c[0], 0, 0);
            write(composer, (String) c[1], (String) c[2]);
            assertEquals(c[3], org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertFalse(composer.isFinishing());
        }
        assertEquals(3, news.posts.size());
    }
}
