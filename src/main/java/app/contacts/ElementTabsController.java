package app.contacts;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.ElementArgsHolder;
import app.adapter.MenuModel;
import app.apps.ChannelUtils;
import app.forum.BaseFragment;
import app.forum.ChatFragment;
import app.forum.ForumFragment;
import app.forum.MessagesFragment;
import app.forum.OneElementInfoFragment;
import app.forum.OtherUserInfoFragment;
import app.forum.OtherUserMarksFragment2;
import app.forum.OtherUserMessagesFragment;
import app.forum.OtherUserPublicFilesFragment;
import app.model.Element;
import app.text.TextUtils2;
import app.ui.AppLog;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/** The tabs of one element's or one user's card (feed, messages/chat, public files, marks, info) in a ViewPager2,
 *  the card's app bar (avatar, name, status) and the options that switch between the tabs. */
public class ElementTabsController implements View.OnClickListener {

    public static final String TAB_MESSAGES = "messages_tab";
    public static final String TAB_FEED = "feed_tab";
    public static final String TAB_FILES = "public_files_tab";
    public static final String TAB_MARKS = "marks_tab";
    public static final String TAB_INFO = "info_tab";
    public static final String TAB_REMINDERS = "reminders_tab";

    /** Option ids of the card's "more" menu that open a tab. */
    public static final int ACTION_INFO = 10027;
    public static final int ACTION_ELEMENT = 10028;
    public static final int ACTION_FILES = 10029;
    public static final int ACTION_MARKS = 10030;
    public static final int ACTION_MESSAGES = 10031;

    /** A yes/no question the controller asks its screen. */
    public static abstract class Condition {
        public abstract boolean isAvailable();
    }

    public static abstract class FragmentManagerProvider {
        public abstract FragmentManager provideFragmentManager();
    }

    public static abstract class WidthProvider {
        public abstract int getWidth();
    }

    public static abstract class ItemEnabledCheck {
        public abstract boolean isEnabled(int tabIndex);
    }

    /** Title and subtitle of an element's header. */
    public static class HeaderInfo {
        public String title;
        public String subtitle;

        public HeaderInfo(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private final BaseActivity activity;
    private final Element element;
    private final String tag;
    private final int contentId;
    private final LinearLayout openAppLayout;
    private final TextView openAppCaption;
    private final View.OnClickListener clickListener;
    private final FragmentManagerProvider fragmentManagerProvider;
    private final WidthProvider widthProvider;
    private final ItemEnabledCheck enabledCheck;
    private final Condition unreadCondition;
    private final ViewPager2 viewPager;
    private final TabLayout tabLayout;
    private int startTab;
    private final HashMap<Integer, ElementArgsHolder.ArgsBuilder> argsBuilders;
    private final ArrayList<String> tabs = new ArrayList<>();
    private final ArrayList<String> affectingTabs;
    private final String pagerStateTag;
    private final boolean publicFiles;
    private final boolean hasFeed;
    private final LinearLayout popupLayout;
    private final EditText popupEdit;
    private final LinearLayout popupBottomLayout;
    private final HashMap<String, HashMap<String, String>> pendingParams = new HashMap<>();
    private final HashMap<String, Integer> tabGenerations = new HashMap<>();
    private int publicFilesMode = 1;
    private boolean actionBarEnabled = false;
    private TabsAdapter adapter = null;
    private TabLayoutMediator mediator = null;

    // app bar views
    private ImageView photoView;
    private ImageView statusView;
    private ImageView draftView;
    private ImageView alarmView;
    private ImageView typingView;
    private LinearLayout clickableLayout;
    private TextView nameView;
    private TextView exStatusView;

    public ElementTabsController(BaseActivity activity, Object unused, Element element, String tag, int contentId,
                                 Object unused2, Object unused3, LinearLayout openAppLayout, TextView openAppCaption,
                                 View.OnClickListener clickListener, FragmentManagerProvider fragmentManagerProvider,
                                 WidthProvider widthProvider, Condition shownCondition, ItemEnabledCheck enabledCheck,
                                 Condition unreadCondition, Condition infoCondition, Condition marksCondition,
                                 Condition messagesCondition, BaseActivity host, ViewPager2 viewPager, TabLayout tabLayout,
                                 int startTab, HashMap<Integer, ElementArgsHolder.ArgsBuilder> argsBuilders,
                                 ArrayList<String> availableTabs, ArrayList<String> affectingTabs, String pagerStateTag,
                                 boolean publicFiles, boolean hasFeed, LinearLayout popupLayout, EditText popupEdit,
                                 LinearLayout popupBottomLayout) {
        this.activity = host != null ? host : activity;
        this.element = element;
        this.tag = tag;
        this.contentId = contentId;
        this.openAppLayout = openAppLayout;
        this.openAppCaption = openAppCaption;
        this.clickListener = clickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        this.enabledCheck = enabledCheck;
        this.unreadCondition = unreadCondition;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        this.startTab = startTab;
        this.argsBuilders = argsBuilders != null ? argsBuilders : new HashMap<Integer, ElementArgsHolder.ArgsBuilder>();
        this.affectingTabs = affectingTabs;
        this.pagerStateTag = pagerStateTag;
        this.publicFiles = publicFiles;
        this.hasFeed = hasFeed;
        this.popupLayout = popupLayout;
        this.popupEdit = popupEdit;
        this.popupBottomLayout = popupBottomLayout;
        if (availableTabs != null && !availableTabs.isEmpty()) {
            tabs.addAll(availableTabs);
        } else {
            tabs.addAll(defaultTabs());
        }
    }

    private boolean isUser() {
        return element != null && element.getType() == 2;
    }

    /** Tabs when the screen gave none: a user's card has chat, reminders, feed, files, marks and info; others feed, files, marks, info. */
    private ArrayList<String> defaultTabs() {
        ArrayList<String> result = new ArrayList<>();
        if (isUser()) {
            result.add(TAB_MESSAGES);
            result.add(TAB_REMINDERS);
            result.add(TAB_FEED);
            if (publicFiles) {
                result.add(TAB_FILES);
            }
            result.add(TAB_MARKS);
            result.add(TAB_INFO);
        } else {
            result.add(TAB_MESSAGES);
            if (hasFeed) {
                result.add(TAB_FEED);
            }
            if (publicFiles) {
                result.add(TAB_FILES);
            }
            result.add(TAB_MARKS);
            result.add(TAB_INFO);
        }
        return result;
    }

    // ------------------------------------------------------------------ static helpers

    /** The name shown for an element (its display name, or its title). */
    public static String getElementTitle(Element element) {
        if (element == null) {
            return "";
        }
        String name = element.getDisplayName();
        if (name == null || name.trim().length() == 0) {
            name = element.getTitle();
        }
        return TextUtils2.defaultIfNull(name, "");
    }

    /** Header texts of an element: its name and a subtitle (its description, or what kind of element it is). */
    public static HeaderInfo getHeaderInfo(Element element) {
        if (element == null) {
            return new HeaderInfo("", "");
        }
        String subtitle = element.getProperty("description", "");
        if (subtitle == null || subtitle.trim().length() == 0) {
            switch (element.getType()) {
                case 2:
                    subtitle = element.isCurrentUser() ? "Это вы" : "Пользователь";
                    break;
                case 1:
                    subtitle = "Организация";
                    break;
                case 4:
                    subtitle = "Сообщество";
                    break;
                default:
                    subtitle = element.isFeedEnabled() ? "Канал" : "";
                    break;
            }
        }
        return new HeaderInfo(getElementTitle(element), subtitle);
    }

    /** The files sections offered for an element's owner (0..5 = the browser's sections 2..7). */
    public static MenuModel.MenuEntry createMenuItem(int sectionIndex, Element owner) {
        if (owner == null) {
            return null;
        }
        String title = OtherUserPublicFilesFragment.describeElement(owner.getId(), owner.getType(), sectionIndex + 2);
        if (title == null || title.length() == 0) {
            return null;
        }
        MenuModel.MenuEntry entry = new MenuModel.MenuEntry(title, sectionIndex, true, owner, null);
        entry.element = owner;
        return entry;
    }

    /** Adds an entry's row to a popup list; returns the row's width. */
    public static int addPopupItem(BaseActivity activity, LinearLayout list, MenuModel.MenuEntry entry, View.OnClickListener listener) {
        if (activity == null || list == null || entry == null) {
            return 0;
        }
        View row = MenuModel.createView(activity, entry, listener, null, 0, entry.enabled, entry.data, entry.iconRef);
        if (row == null) {
            return 0;
        }
        list.addView(row);
        row.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return row.getMeasuredWidth();
    }

    /** Shows the element's avatar in the header (the other header images stay hidden); returns the header size. */
    public static Point layoutHeaderIcons(Element item, ImageView banner, ImageView avatar, ImageView thumb, ImageView logo,
                                          ImageView photo, int width, int height, Object owner) {
        ImageView[] hidden = {banner, thumb, photo};
        for (ImageView v : hidden) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        if (item == null || avatar == null) {
            return new Point(width, height);
        }
        Element.AvatarResult result = item.getAvatar(null);
        Drawable d = result != null ? result.avatarDrawable : null;
        if (d == null) {
            avatar.setVisibility(View.GONE);
            return new Point(width, height);
        }
        avatar.setImageDrawable(d);
        avatar.setVisibility(View.VISIBLE);
        int size = height > 0 ? height : d.getIntrinsicHeight();
        ViewGroup.LayoutParams lp = avatar.getLayoutParams();
        if (lp != null) {
            lp.width = size;
            lp.height = size;
            avatar.setLayoutParams(lp);
        }
        return new Point(width + size, Math.max(height, size));
    }

    // ------------------------------------------------------------------ tabs

    private String tabCaption(String code) {
        boolean user = isUser();
        switch (code) {
            case TAB_MESSAGES: // an element's posts (ForumFragment) are its forum, tab 0 (OneElementActivity.resolveStartTab)
                return TextUtils2.getStringFromContext(activity, user ? R.string.action_messages_with_user : R.string.action_element_forums);
            case TAB_FEED:
                return TextUtils2.getStringFromContext(activity, user ? R.string.action_forum_with_user : R.string.action_element_messages);
            case TAB_MARKS:
                return TextUtils2.getStringFromContext(activity, user ? R.string.action_marks_with_user : R.string.action_element_marks);
            case TAB_INFO:
                return TextUtils2.getStringFromContext(activity, user ? R.string.action_other_user_info : R.string.action_element_info);
            case TAB_FILES:
                return TextUtils2.getStringFromContext(activity, R.string.web_dav_public_files_caption);
            case TAB_REMINDERS:
                return TextUtils2.getStringFromContext(activity, R.string.action_reminders_with_user);
            default:
                return code;
        }
    }

    /** Index of the tab named by its code or by its caption (the reminders caption, on a card without that tab, means the marks tab). */
    public int indexOfTab(String nameOrCode) {
        if (nameOrCode == null || nameOrCode.length() == 0) {
            return -1;
        }
        int i = tabs.indexOf(nameOrCode);
        if (i >= 0) {
            return i;
        }
        for (int k = 0; k < tabs.size(); k++) {
            if (nameOrCode.equals(tabCaption(tabs.get(k)))) {
                return k;
            }
        }
        if (nameOrCode.equals(TextUtils2.getStringFromContext(activity, R.string.action_reminders_with_user))) {
            return tabs.indexOf(TAB_MARKS);
        }
        if (nameOrCode.equals(TextUtils2.getStringFromContext(activity, R.string.action_element_forums))
                || nameOrCode.equals(TextUtils2.getStringFromContext(activity, R.string.action_forum_with_user))) {
            int feed = tabs.indexOf(TAB_FEED);
            return feed >= 0 ? feed : tabs.indexOf(TAB_MESSAGES);
        }
        return -1;
    }

    private ElementArgsHolder.ArgsBuilder argsFor(String code) {
        int key;
        switch (code) {
            case TAB_MESSAGES:
            case TAB_FEED:
                key = 0;
                break;
            case TAB_FILES:
                key = 1;
                break;
            case TAB_MARKS:
                key = 2;
                break;
            default:
                key = 3;
                break;
        }
        ElementArgsHolder.ArgsBuilder args = argsBuilders.get(key);
        if (args == null && element != null) {
            args = new ElementArgsHolder.ArgsBuilder(false, Element.formatIdPair(element.getType(), element.getId()), "", "", "", -1, -1, -1, -1, -1, "");
            argsBuilders.put(key, args);
        }
        HashMap<String, String> params = pendingParams.remove(code);
        if (args != null && params != null) {
            applyParams(args, params);
        }
        return args;
    }

    private static void applyParams(ElementArgsHolder.ArgsBuilder args, HashMap<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String v = e.getValue();
            if (v == null) {
                continue;
            }
            switch (e.getKey()) {
                case "marks_try_open_reminder":
                    args.tryOpenReminder = v;
                    args.reminderText = v;
                    break;
                case "marks_search_string":
                    args.marksSearch = v;
                    args.searchString = v;
                    break;
                case "marks_folder_id":
                    args.folderId = TextUtils2.parseIntOrDefault(v, args.folderId);
                    break;
                case "forum_msg_ser_id":
                    args.msgSerId = TextUtils2.parseIntOrDefault(v, args.msgSerId);
                    break;
                case "forum_msg_num_id":
                    args.msgNumId = TextUtils2.parseIntOrDefault(v, args.msgNumId);
                    break;
                case "forum_msg_root_ser_id":
                    args.rootSerId = TextUtils2.parseIntOrDefault(v, args.rootSerId);
                    break;
                case "forum_msg_root_num_id":
                    args.rootNumId = TextUtils2.parseIntOrDefault(v, args.rootNumId);
                    break;
                case "forums_start_search_string":
                    args.searchText = v;
                    break;
                case "WEBDAV_USER_PUBLIC_FILES_START_URL":
                    args.startUrl = v;
                    break;
                case "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL":
                    args.currentUrl = v;
                    break;
                case "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL":
                    args.topParentUrl = v;
                    break;
                case "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE":
                    args.mode = TextUtils2.parseIntOrDefault(v, args.mode);
                    break;
                default:
                    break;
            }
        }
    }

    /** The fragment of one tab. */
    Fragment createFragment(String code) {
        ElementArgsHolder.ArgsBuilder args = argsFor(code);
        String key = element != null ? Element.formatIdPair(element.getType(), element.getId()) : "";
        switch (code) {
            case TAB_MESSAGES:
                if (isUser()) {
                    return ChatFragment.newInstance(element.getId(), args);
                }
                return ForumFragment.newInstance(tabCaption(code), key);
            case TAB_FEED:
                if (isUser()) {
                    return ForumFragment.newInstance(tabCaption(code), key);
                }
                MessagesFragment feed = new MessagesFragment();
                Bundle feedArgs = new Bundle();
                feedArgs.putString("bundle_param_element", key);
                feed.setArguments(feedArgs);
                return feed;
            case TAB_FILES:
                return OtherUserPublicFilesFragment.newInstance(args, args != null && args.mode > 0 ? args.mode : publicFilesMode);
            case TAB_MARKS:
                return OtherUserMarksFragment2.newInstance(args);
            case TAB_REMINDERS:
                OtherUserMessagesFragment reminders = new OtherUserMessagesFragment();
                Bundle remindersArgs = new Bundle();
                remindersArgs.putString("bundle_param_element", key);
                reminders.setArguments(remindersArgs);
                return reminders;
            default:
                if (isUser()) {
                    return OtherUserInfoFragment.newInstance(element.getId());
                }
                return OneElementInfoFragment.newInstance(element != null ? element.getType() : -1, element != null ? element.getId() : -1);
        }
    }

    /** ViewPager2 pages: one fragment per tab code. */
    private final class TabsAdapter extends FragmentStateAdapter {
        TabsAdapter() {
            super(fragmentManager(), activity.getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return ElementTabsController.this.createFragment(tabs.get(position));
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @Override
        public long getItemId(int position) {
            return itemIdOf(tabs.get(position));
        }

        @Override
        public boolean containsItem(long itemId) {
            for (String t : tabs) {
                if (itemIdOf(t) == itemId) {
                    return true;
                }
            }
            return false;
        }
    }

    private long itemIdOf(String code) {
        Integer gen = tabGenerations.get(code);
        return code.hashCode() + ((long) (gen != null ? gen : 0) << 32);
    }

    private FragmentManager fragmentManager() {
        FragmentManager fm = fragmentManagerProvider != null ? fragmentManagerProvider.provideFragmentManager() : null;
        return fm != null ? fm : activity.getSupportFragmentManager();
    }

    /** Builds the pager and its tab strip; the start tab is shown (or the given one when >= 0). */
    public void setupPager(Object unused, int position) {
        if (viewPager == null) {
            return;
        }
        adapter = new TabsAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(1);
        if (tabLayout != null) {
            if (mediator != null) {
                mediator.detach();
            }
            mediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int pos) {
                    tab.setText(tabCaption(tabs.get(pos)));
                }
            });
            mediator.attach();
        }
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pos) {
                refreshActionBar();
                activity.invalidateActionBar();
            }
        });
        int start = position >= 0 ? position : startTab;
        if (start >= 0 && start < tabs.size()) {
            viewPager.setCurrentItem(start, false);
        }
        updateTabWidths();
    }

    /** Shows the tab named by its code or caption, with the given start parameters for its fragment. */
    public void launchFragment(String nameOrCode, HashMap<String, String> params, boolean firstLaunch) {
        int index = indexOfTab(nameOrCode);
        if (index < 0) {
            index = indexOfTab(TAB_INFO);
        }
        if (index < 0) {
            return;
        }
        String code = tabs.get(index);
        if (params != null && !params.isEmpty()) {
            pendingParams.put(code, new HashMap<>(params));
            if (!firstLaunch && adapter != null) {
                Integer gen = tabGenerations.get(code);
                tabGenerations.put(code, (gen != null ? gen : 0) + 1);
                adapter.notifyItemChanged(index);
            }
        }
        if (viewPager != null) {
            viewPager.setCurrentItem(index, !firstLaunch);
        }
        AppLog.logInfo("ETC", String.format("%s launch %s", TextUtils2.defaultIfNull(tag, ""), code));
    }

    public void openFragment(String nameOrCode, HashMap<String, String> params, boolean firstLaunch) {
        launchFragment(nameOrCode, params, firstLaunch);
    }

    public void selectAction(String nameOrCode, HashMap<String, String> params, boolean firstLaunch) {
        launchFragment(nameOrCode, params, firstLaunch);
    }

    public void showPanel(String nameOrCode, HashMap<String, String> params, boolean firstLaunch) {
        launchFragment(nameOrCode, params, firstLaunch);
    }

    public Fragment getCurrentFragment() {
        if (viewPager == null || adapter == null || tabs.isEmpty()) {
            return null;
        }
        int pos = viewPager.getCurrentItem();
        if (pos < 0 || pos >= tabs.size()) {
            return null;
        }
        return fragmentManager().findFragmentByTag("f" + adapter.getItemId(pos));
    }

    public String getCurrentTabCode() {
        if (viewPager == null || tabs.isEmpty()) {
            return null;
        }
        int pos = viewPager.getCurrentItem();
        return pos >= 0 && pos < tabs.size() ? tabs.get(pos) : null;
    }

    /** A link to the element as shown (element id and current tab). */
    public String getCurrentLink() {
        if (element == null) {
            return null;
        }
        String code = getCurrentTabCode();
        return String.format("%s/%s", Element.formatIdPair(element.getType(), element.getId()), TextUtils2.defaultIfNull(code, TAB_INFO));
    }

    public void refreshTabs() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount() && i < tabs.size(); i++) {
                TabLayout.Tab t = tabLayout.getTabAt(i);
                if (t != null) {
                    t.setText(tabCaption(tabs.get(i)));
                    if (t.view != null) {
                        t.view.setEnabled(enabledCheck == null || enabledCheck.isEnabled(i));
                    }
                }
            }
        }
    }

    /** Tabs share the width when they fit, otherwise the strip scrolls. */
    public void updateTabWidths() {
        if (tabLayout == null) {
            return;
        }
        int width = widthProvider != null ? widthProvider.getWidth() : activity.getScreenWidth();
        float density = activity.getResources().getDisplayMetrics().density;
        boolean fits = tabs.size() * 90 * density <= width;
        tabLayout.setTabMode(fits ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
    }

    /** The "open the web application" strip is shown for services the user installed (they have their page). */
    public void updateMoreButton() {
        if (openAppLayout == null) {
            return;
        }
        boolean isApp = ChannelUtils.hasOpenableApp(element);
        openAppLayout.setVisibility(isApp ? View.VISIBLE : View.GONE);
        if (isApp && openAppCaption != null) {
            openAppCaption.setText(String.format("Открыть \"%s\"", getElementTitle(element)));
            openAppLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.openApplication(element, activity);
                }
            });
        }
    }

    public void setPublicFilesFolderMode(int mode) {
        publicFilesMode = mode;
        activity.invalidateActionBar();
    }

    public void saveState(Bundle outState, boolean full) {
        if (outState == null) {
            return;
        }
        String code = getCurrentTabCode();
        if (code != null) {
            outState.putString("one_element_start_fragment", code);
        }
        outState.putString("ONE_ELEMENT_PAGER_HISTORY_TAG", TextUtils2.defaultIfNull(pagerStateTag, ""));
        outState.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(publicFilesMode));
    }

    // ------------------------------------------------------------------ app bar

    public void bindActionBarViews(Object unused, ImageView photo, ImageView status, ImageView draft, ImageView alarm,
                                   ImageView typing, LinearLayout clickable, LinearLayout left, LinearLayout right,
                                   TextView name, TextView exStatus) {
        this.photoView = photo;
        this.statusView = status;
        this.draftView = draft;
        this.alarmView = alarm;
        this.typingView = typing;
        this.clickableLayout = clickable;
        this.nameView = name;
        this.exStatusView = exStatus;
        View[] clickables = {clickable, left, right, name};
        for (View v : clickables) {
            if (v != null) {
                v.setOnClickListener(clickListener != null ? clickListener : this);
            }
        }
    }

    public void setActionBarEnabled(boolean enabled) {
        actionBarEnabled = enabled;
    }

    public void refreshActionBar() {
        if (!actionBarEnabled || element == null) {
            return;
        }
        HeaderInfo info = getHeaderInfo(element);
        if (nameView != null) {
            nameView.setText(info.title);
        }
        if (exStatusView != null) {
            exStatusView.setText(info.subtitle);
            exStatusView.setVisibility(info.subtitle.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (photoView != null) {
            Element.AvatarResult avatar = element.getAvatar(null);
            if (avatar != null && avatar.avatarDrawable != null) {
                photoView.setImageDrawable(avatar.avatarDrawable);
            }
        }
        if (statusView != null) {
            statusView.setVisibility(isUser() ? View.VISIBLE : View.GONE);
        }
        if (alarmView != null) {
            boolean unread = unreadCondition != null && unreadCondition.isAvailable();
            alarmView.setVisibility(unread ? View.VISIBLE : View.GONE);
        }
    }

    /** Tapping the name shows the info tab. */
    @Override
    public void onClick(View v) {
        launchFragment(TAB_INFO, null, false);
    }

    // ------------------------------------------------------------------ options

    private String tabOfAction(int action) {
        switch (action) {
            case ACTION_INFO:
                return TAB_INFO;
            case ACTION_ELEMENT:
                return tabs.contains(TAB_FEED) ? TAB_FEED : TAB_MESSAGES;
            case ACTION_FILES:
                return TAB_FILES;
            case ACTION_MARKS:
                return TAB_MARKS;
            case ACTION_MESSAGES:
                return TAB_MESSAGES;
            default:
                return null;
        }
    }

    /** The option is offered when its tab exists and is not the one shown. */
    public boolean isActionEnabled(int action) {
        String code = tabOfAction(action);
        return code != null && tabs.contains(code) && !code.equals(getCurrentTabCode());
    }

    public String getActionTitle(int action) {
        String code = tabOfAction(action);
        return code != null ? tabCaption(code) : null;
    }

    public boolean onActionClick(int action) {
        String code = tabOfAction(action);
        if (code == null || !tabs.contains(code)) {
            return false;
        }
        launchFragment(code, null, false);
        return true;
    }

    public void onPanelStateChanged(boolean opened) {
        if (!opened) {
            hidePopup(null, false, null, null);
        }
        activity.invalidateActionBar();
    }

    // ------------------------------------------------------------------ edit popup

    public boolean isPopupShown() {
        return popupLayout != null && popupLayout.getVisibility() == View.VISIBLE;
    }

    public Rect getPopupRect() {
        if (!isPopupShown()) {
            return null;
        }
        Rect r = new Rect();
        popupLayout.getGlobalVisibleRect(r);
        if (popupBottomLayout != null && popupBottomLayout.getVisibility() == View.VISIBLE) {
            Rect b = new Rect();
            popupBottomLayout.getGlobalVisibleRect(b);
            r.union(b);
        }
        return r;
    }

    public void hidePopup(Object unused, boolean keep, Object unused2, Object unused3) {
        if (popupEdit != null) {
            BaseActivity.hideKeyboard(activity, popupEdit);
            if (!keep) {
                popupEdit.setText("");
            }
        }
        if (popupLayout != null) {
            popupLayout.setVisibility(View.GONE);
        }
        if (popupBottomLayout != null) {
            popupBottomLayout.setVisibility(View.GONE);
        }
    }

    /** Back closes the edit popup, then lets the current tab go back, then leaves the card. */
    public boolean handleBack() {
        if (isPopupShown()) {
            hidePopup(null, false, null, null);
            return true;
        }
        Fragment f = getCurrentFragment();
        if (f instanceof BaseFragment && ((BaseFragment) f).canCloseOnBack()) {
            return true;
        }
        return false;
    }

    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        if (msg.what == 181) {
            refreshTabs();
            refreshActionBar();
        }
        return false;
    }
}
