/*
 * Builds and manages a list tab of forum elements: it gathers them from the session, channel
 * subscriptions and the current user's group links, sorts them, and offers a popup menu on each
 * row for pinning, reordering, marking read, joining, subscribing, files, marks and info. The
 * shared `items` list is filled with CachedItem wrappers by reloadForums and backs
 * ForumListAdapter. moveForum, showForumMenu, findFirstUnreadPosition and onResume also scan it,
 * and each accepts both raw Element entries and wrapped ones. setupViews builds the view once from
 * onCreateView, and reloadForums runs again on resume and on EventBus messages dispatched by
 * handleMessage. Two background jobs report back through EventBus: ChangePositionTask posts code
 * 154, which reopens a row's menu, and EntityEntryTask posts code 155, whose message is shown as a
 * toast.
 */
package app.forum;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.adapter.ForumListAdapter;
import app.apps.ChannelStorage;
import app.apps.ChannelUtils;
import app.apps.ElementCounter;
import app.apps.ForumSorter;
import app.model.AccountManager;
import app.model.Element;
import app.model.ElementFactory;
import app.model.Forum;
import app.ui.DbHelper;
import app.sections.DbQueries;
import app.sections.SectionSeeder;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.TextScaler;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AppConfig;
import app.ui.AppLog;
import ui.AppSession;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.ContextMenuPopup;
import app.ui.EventBus;
import app.ui.FeatureFlags;
import ui.ForumIdsStore;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import app.ui.PositionChecks;
import app.ui.PrefsCache;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import org.json.JSONObject;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;

/**
 * The fragment is its own click listener, which setupViews attaches to the top header and onClick
 * handles.
 */
public class ForumsFragment extends BaseFragment implements OnClickListener {
    private ListView forumList;
    private RelativeLayout noForumsLayout;
    /**
     * A value of 1 selects custom order, where ForumSorter.ForumSortComparator sorts and moveForum
     * may reorder entries; any other value uses ForumComparator. In notification mode both are
     * replaced by FolderComparator.
     */
    private int sortingMode = 0;
    private String tabName;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener2 = null;
    /**
     * Read from the fragment arguments or restored state, and consumed once by a forced reload,
     * which resets it to false after scrolling.
     */
    private boolean scrollToUnread = false;
    /**
     * Lets setupViews run its body once per inflated view; onCreateView clears it just before it
     * inflates a new layout.
     */
    private boolean viewCreated = false;
    ForumListAdapter adapter = null;
    /**
     * Shared by the adapter, reloads, moves and menus; mostly holds CachedItem wrappers, but every
     * scan also accepts plain Element entries.
     */
    ArrayList<Object> items = new ArrayList<>();

    static {
        // The singleton is created when the class loads, so ChangePositionTask.run can find an
        // instance to read its forum and version from.
        ChangePositionTask.getInstance();
    }

    /**
     * The host activity must be a ContactsMainMenuActivity; the cast throws for any other host.
     */
    private void openCreateForum() {
        ContactsMainMenuActivity host = (ContactsMainMenuActivity) this.getHostActivity();
        host.openCreateCommunity();
    }

    /**
     * Returns true only for a non-null element whose type is not 9 and which ChannelUtils does not
     * report as subscribed. ForumComparator uses it to sort such elements after the others.
     */
    public static boolean isForumShown(Element element) {
        if (element == null) {
            return false;
        } else if (element.getType() == 9) {
            return false;
        } else {
            return !ChannelUtils.isSubscribed(element);
        }
    }

    /**
     * A negative id or type yields null without calling ElementFactory, so callers only need a
     * null check.
     */
    private Element findForum(int id, int type) {
        return id >= 0 && type >= 0 ? ElementFactory.find(id, type) : null;
    }

    public static String defaultTabKey() {
        return "main:forums";
    }

    /**
     * Rebuilds the list contents inside runIfAttached, so nothing happens once the fragment is
     * detached. With forceRefresh false it only refills items, which setupViews relies on before
     * the adapter exists. With true it also notifies the adapter and restores or moves the scroll
     * position. When forceRefresh is true but the adapter is still null, items is left unchanged.
     */
    private void reloadForums(final boolean forceRefresh) {
        BaseActivity.runIfAttached(this, new Runnable() {
            public void run() {
                // The scroll position is captured before any change so it can be restored
                // afterwards; -1 marks an empty or missing list, and no restore happens then.
                int targetPosition = -1;
                int targetOffset = 0;
                View firstChild;
                if (forumList != null && (firstChild = forumList.getChildAt(0)) != null) {
                    targetPosition = forumList.getFirstVisiblePosition();
                    // The offset is taken relative to the list's top padding, which is the form
                    // setSelectionFromTop expects in scrollToPosition.
                    targetOffset = firstChild.getTop() - forumList.getPaddingTop();
                }

                // A HashSet removes duplicates when the same element arrives from more than one
                // source below.
                HashSet<Object> forumSet = new HashSet<>();
                boolean addOwnedDefaults;
                // In notification mode the list is only the session's Forum objects, sorted by
                // FolderComparator. Otherwise it is built from selected elements, channel entries
                // and user links.
                if (SessionManager.canShowNotifications()) {
                    ArrayList<Forum> forums = AppSession.getForums();
                    if (forums != null) {
                        forumSet.addAll(forums);
                    }
                    addOwnedDefaults = false;
                } else {
                    HashSet<Element> ownedElements = ElementCounter.selected;
                    if (ownedElements != null) {
                        forumSet.addAll(ownedElements);
                    }

                    // The subscriptions are refreshed before channelEntries is read, so the keys
                    // added below reflect the current state.
                    ChannelUtils.refreshSubscriptions();
                    HashMap<Element, ChannelUtils.ChannelEntry> entries = ChannelUtils.channelEntries;
                    if (entries != null) {
                        // An empty but non-null map falls back to SectionSeeder.groups. A null map
                        // adds neither.
                        if (entries.size() > 0) {
                            forumSet.addAll(ChannelUtils.channelEntries.keySet());
                        } else {
                            forumSet.addAll(SectionSeeder.groups);
                        }
                    }

                    Element user = NetClient.getUserObject();
                    if (user != null) {
                        HashSet<Element> links = user.getChildLinks().toSet();
                        // Only links of types 1, 4 and 10 survive the filter below.
                        List<Integer> validGroupTypes = new ArrayList<>(Arrays.asList(1, 4, 10));

                        // Entries are removed through the iterator, the only way to drop them from
                        // this set while looping over it without a
                        // ConcurrentModificationException.
                        for (Iterator<Element> iterator = links.iterator(); iterator.hasNext(); ) {
                            Element child = iterator.next();
                            boolean remove = child == null;
                            if (!remove) {
                                remove = !validGroupTypes.contains(child.getType());
                                if (!remove) {
                                    // A type-10 link is not kept itself: the type-4 element with
                                    // the same id is added in its place, and that lookup's result
                                    // goes in even when it is null.
                                    if (child.getType() == 10) {
                                        forumSet.add(ElementFactory.find(child.getId(), 4));
                                        remove = true;
                                    } else if (Element.isApp(child)) {
                                        remove = true;
                                    }
                                }
                            }

                            if (remove) {
                                iterator.remove();
                            }
                        }

                        forumSet.addAll(links);
                    }
                    addOwnedDefaults = true;
                }

                // Only the non-notification branch runs ForumSorter.prepare, before the comparator
                // chosen by sortingMode. The notification branch always uses FolderComparator.
                ArrayList<Object> sorted = new ArrayList<>();
                sorted.addAll(forumSet);
                Comparator comparator;
                if (addOwnedDefaults) {
                    ForumSorter.prepare(sorted);
                    if (sortingMode == 1) {
                        comparator = new ForumSorter.ForumSortComparator();
                    } else {
                        comparator = new ForumComparator();
                    }
                } else {
                    comparator = new FolderComparator();
                }

                Collections.sort(sorted, comparator);
                // The empty-state view is toggled from the sorted result before items is touched,
                // so an empty rebuild hides the list even when items is not replaced.
                updateEmptyState(sorted);
                ArrayList<ForumListAdapter.CachedItem> cachedItems = new ArrayList<>();

                for (int i = 0; i < sorted.size(); ++i) {
                    // Each element is wrapped with a null second argument; the scans elsewhere
                    // unwrap CachedItem.item to reach the element.
                    cachedItems.add(new ForumListAdapter.CachedItem(sorted.get(i), null));
                }

                if (forceRefresh) {
                    if (adapter != null) {
                        items.clear();
                        items.addAll(cachedItems);
                        adapter.notifyDataSetChanged();
                    }

                    // A pending scroll-to-unread request wins over restoring the old position, and
                    // it is cleared so later reloads restore the position instead.
                    if (scrollToUnread) {
                        scrollToUnread = false;
                        scrollToFirstUnread();
                    } else if (targetPosition >= 0) {
                        scrollToPosition(targetPosition, targetOffset);
                    }
                } else {
                    items.clear();
                    items.addAll(cachedItems);
                }

            }
        });
    }

    /**
     * A null or empty list shows the no-forums layout and hides the list; otherwise the reverse.
     * Either view may still be null before setupViews, and is skipped then.
     */
    private void updateEmptyState(ArrayList<Object> items) {
        boolean isEmpty = items == null || items.size() == 0;
        if (forumList != null) {
            forumList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        if (noForumsLayout != null) {
            noForumsLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Creates the fragment with its tab name and scroll flag stored as string arguments, and reads
     * the sorting mode from PrefsCache. onCreate2 reads the same preference again, so a recreated
     * fragment gets it too.
     */
    public static ForumsFragment newInstance(String tabName, boolean scrollToUnread) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        args.putString("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", String.valueOf(scrollToUnread));

        ForumsFragment fragment = new ForumsFragment();
        fragment.sortingMode = PrefsCache.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expects the view tag to be "id;type". Both numbers must be non-negative, and the element's
     * EL_CONTENT, parsed as URL parameters, must have feed_enabled equal to "1". Only then does it
     * open the forum; otherwise it shows a toast. A view or tag that is null does nothing.
     */
    private void onForumClicked(View v) {
        if (v != null && v.getTag() != null) {
            final String tagStr = v.getTag().toString();
            TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(tagStr);
            int id = scanner.readIntUntilString(";", -1);
            int type = scanner.readIntUntilString(";", -1);
            if (id >= 0 && type >= 0) {
                String el_content = DbHelper.getOneString(
                        DbQueries.RequestBuilder.of(id, type).param("EL_CONTENT"), "null");
                HashMap<String, String> params = UrlParams.parse(el_content);
                // The default depends on the type. A type-2 element with no feed_enabled parameter
                // gets "0" and so shows the toast, while any other type without it gets "1" and
                // opens.
                String feedEnabledDefault = type == 2 ? "0" : "1";
                String enabledStr = TextUtils2.defaultIfNull(params.get("feed_enabled"), feedEnabledDefault);
                if (enabledStr.equals("1")) {
                    ((ContactsMainMenuActivity) getHostActivity()).openForum(id, type, true);
                    return;
                }
            }
            // Reached both for unparsable or negative tags and for a feed_enabled value other than
            // "1".
            Toast.makeText(this.getHostActivity(), "Канал не доступен", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Notifies the adapter only when a visible row is the given element or is contained in it, so
     * changes to off-screen elements do not redraw the list.
     */
    private void repaintItem(Object element) {
        try {
            int firstVisiblePosition = this.forumList.getFirstVisiblePosition();
            int lastVisiblePosition = this.forumList.getLastVisiblePosition();
            boolean shouldUpdate = false;

            // The scan covers only the visible range reported by the ListView and stops at the
            // first match.
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
                Element itemElement = (Element) this.forumList.getItemAtPosition(i);
                shouldUpdate = element != null && Element.containsOrEquals(element, itemElement);
                if (shouldUpdate) {
                    break;
                }
            }

            if (shouldUpdate && this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("FA", "ForumsActivity repaintAll error");
        }
    }

    /**
     * Posts a plain notifyDataSetChanged through runIfAttached. The list is not rebuilt, so it
     * redraws rows from the current items only.
     */
    private void refreshAdapter(boolean resetView, Object element) {
        BaseActivity.runIfAttached(this, new Runnable() {
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Moves one element a step up or down, or to either end, when custom sorting is on. Every
     * rejection shows a toast and returns early. The actual move is posted through runIfAttached
     * after ForumSorter.reorder has run on items.
     */
    private void moveForum(Element forum, boolean up, boolean toExtreme) {
        String message = "Перемещение невозможно - не задан канал!";

        try {
            // The mode check comes first, so outside custom sorting even a null element gets the
            // sorting message.
            if (sortingMode != 1) {
                message = "Нельзя перемещать каналы при данной сортировке!";
                AppLog.logError("FA", String.format("tryToChangeForumOrder wrong sortingMode=%d", sortingMode));
                Toast.makeText(this.getHostActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }

            if (forum == null) {
                AppLog.logError("FA", "tryToChangeForumOrder forum=null");
                Toast.makeText(this.getHostActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }

            // an unexpected error from here on shows a message only once a specific failure is known
            message = null;
            // Finds the element's first index in items by equals, whether it is stored raw or
            // wrapped in a CachedItem.
            int fromIndex = -1;
            Object found = null;

            for (int i = 0; i < items.size(); ++i) {
                Object obj = items.get(i);
                if (obj != null) {
                    Element element = null;
                    if (obj instanceof Element) {
                        element = (Element) obj;
                    } else if (obj instanceof ForumListAdapter.CachedItem) {
                        Object wrapped = ((ForumListAdapter.CachedItem) obj).item;
                        if (wrapped != null && wrapped instanceof Element) {
                            element = (Element) wrapped;
                        }
                    }

                    if (element != null && element.equals(forum)) {
                        fromIndex = i;
                        found = obj;
                        break;
                    }
                }
            }

            if (fromIndex < 0) {
                message = "Перемещение невозможно - не задан канал!";
                AppLog.logError("FA", String.format("tryToChangeForumOrder no forum in list, forum=%s", forum.toString()));
                Toast.makeText(this.getHostActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }

            // For example, with 5 items and the element at index 2, a step up targets 1 and a step
            // down targets 3. With toExtreme the target is 0 or 4 instead.
            int toIndex;
            if (up) {
                toIndex = fromIndex - 1;
            } else {
                toIndex = fromIndex + 1;
            }

            if (toExtreme) {
                if (up) {
                    toIndex = 0;
                } else {
                    toIndex = items.size() - 1;
                }
            }

            // The first item cannot move up and the last cannot move down, because the step lands
            // at -1 or at size.
            if (toIndex < 0 || toIndex > items.size() - 1) {
                message = "Перемещение невозможно - позиция за пределами списка!";
                AppLog.logError("FA", String.format("tryToChangeForumOrder wrong move %d->%d, forum=%s", fromIndex, toIndex, forum.toString()));
                Toast.makeText(this.getHostActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }

            // The target slot has to hold an Element too, unwrapped the same way, so its pinned
            // state can be compared.
            Object toItem = items.get(toIndex);
            Element toForum = null;
            if (toItem != null) {
                if (toItem instanceof Element) {
                    toForum = (Element) toItem;
                } else if (toItem instanceof ForumListAdapter.CachedItem) {
                    toItem = ((ForumListAdapter.CachedItem) toItem).item;
                    if (toItem != null && toItem instanceof Element) {
                        toForum = (Element) toItem;
                    }
                }
            }

            if (toForum == null) {
                message = "Перемещение невозможно - не задана новая позиция!";
                AppLog.logError("FA", String.format("tryToChangeForumOrder forum at %d is null", toIndex));
                Toast.makeText(this.getHostActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }

            // Pinned and unpinned elements cannot swap, which keeps pinned entries grouped however
            // the list is sorted.
            boolean forumPinned = ElementCounter.isPinned(forum);
            boolean forum2Pinned = ElementCounter.isPinned(toForum);
            if (forumPinned != forum2Pinned) {
                message = "Нельзя перемещать каналы с разной закрепленностью!";
                AppLog.logError("FA", String.format("tryToChangeForumOrder mixed states - %s", String.format("%d:%d pinned=%s -> %d:%d pinned=%s", forum.getType(), forum.getId(), forumPinned, toForum.getType(), toForum.getId(), forum2Pinned)));
                Toast.makeText(this.getHostActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }

            boolean atEnd = false;
            final Object movedItem = found;
            // Moving to the last index appends rather than inserting; removing the item first
            // shortens the list by one.
            if (toIndex == items.size() - 1) {
                atEnd = true;
            }

            final int insertAt = toIndex;
            final boolean atEnd1 = atEnd;
            // ForumSorter.reorder is given items before the removal and insertion below take
            // effect.
            ForumSorter.reorder(items);
            BaseActivity.runIfAttached(this, new Runnable() {
                public void run() {
                    // Removing first and then inserting at the target index leaves the item
                    // exactly there. For example, from 2 to 3 in 5 items: after removal there are
                    // 4, and inserting at 3 puts it at index 3.
                    items.remove(movedItem);
                    if (atEnd1) {
                        items.add(movedItem);
                    } else {
                        items.add(insertAt, movedItem);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Throwable t) {
            // An unexpected throwable shows a toast only if a message is set at that point, then
            // is rethrown unchanged through sneakyThrow.
            if (message != null && message.length() > 0) {
                Toast.makeText(this.getHostActivity(), message, Toast.LENGTH_LONG).show();
            }
            throw sneakyThrow(t);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the row's popup-menu button whose tag is "id;type" for the element, looking only at
     * rows currently on screen; anything off screen or not yet laid out gives null. handleMessage
     * uses it to anchor a reopened menu.
     */
    public View findForumView(Element forum) {
        if (forum == null) {
            return null;
        } else if (items.size() == 0) {
            return null;
        } else if (adapter != null && forumList != null) {
            int firstPos = forumList.getFirstVisiblePosition();
            int lastPos = forumList.getLastVisiblePosition();
            if (firstPos >= 0 && lastPos >= 0) {
                String tag = String.format("%d;%d", forum.getId(), forum.getType());

                for (int i = firstPos; i <= lastPos; ++i) {
                    // getChildAt indexes only visible children, so the adapter position is shifted
                    // by the first visible one. For example, position 12 with the first visible at
                    // 10 is child 2.
                    View v = forumList.getChildAt(i - firstPos);
                    if (v != null) {
                        try {
                            View btn = v.findViewById(R.id.forumOneItemPopupMenuBtn);
                            if (btn != null) {
                                Object btnTag = btn.getTag();
                                if (btnTag != null && btnTag instanceof String && ((String) btnTag).equals(tag)) {
                                    return btn;
                                }
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * On resume it refreshes the tab, forces a reload, and in notification mode flags the session
     * as refreshing and stores the keys of the listed entries.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity) this.getHostActivity()).invalidateTab(this.tabName, "forumsActivity_resume");
        reloadForums(true);
        if (SessionManager.canShowNotifications()) {
            AppSession.setRefreshing(true);
            ArrayList<String> idTypes = new ArrayList<>();

            // A Forum contributes getKey and any other Element contributes getMinitel. Entries
            // that give no key are left out of the saved list.
            for (int i = 0; i < items.size(); ++i) {
                Object item = items.get(i);
                String key = null;
                if (item != null) {
                    if (item instanceof ForumListAdapter.CachedItem) {
                        item = ((ForumListAdapter.CachedItem) item).item;
                    }

                    if (item instanceof Forum) {
                        Forum forum = (Forum) item;
                        key = forum.getKey();
                    } else if (item instanceof Element) {
                        key = ((Element) item).getMinitel();
                    }
                }

                if (key != null) {
                    idTypes.add(key);
                }
            }

            ForumIdsStore.saveForumIds(idTypes);
        }

    }

    /**
     * Returns the index of the first entry with important unread messages, or 0 when there is none
     * or the list is empty, so a scroll always has a valid target.
     */
    public int findFirstUnreadPosition() {
        if (this.items != null && this.items.size() != 0) {
            for (int pos = 0; pos < this.items.size(); ++pos) {
                Object obj = this.items.get(pos);
                if (obj != null) {
                    Element element = null;
                    if (obj instanceof Element) {
                        element = (Element) obj;
                    } else if (obj instanceof ForumListAdapter.CachedItem) {
                        obj = ((ForumListAdapter.CachedItem) obj).item;
                        if (obj != null && obj instanceof Element) {
                            element = (Element) obj;
                        }
                    }

                    if (element != null) {
                        int unread = ElementCounter.countImportantUnread(element);
                        if (unread > 0) {
                            return pos;
                        }
                    }
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Builds the view once per inflated layout: it fills items first, then creates the adapter
     * over that same list, styles the empty-state views, configures the ListView and reads the
     * arguments. A null view or a second call does nothing.
     */
    public void setupViews(View v, Bundle savedInstanceState) {
        if (!this.viewCreated) {
            if (v != null) {
                // The non-forced reload only fills items, so the adapter created next starts with
                // data and is not yet notified.
                this.reloadForums(false);
                this.adapter = new ForumListAdapter(this.getHostActivity(), this.items, new OnClickListener() {
                    public void onClick(View v) {
                        onForumClicked(v);
                    }
                }, new OnClickListener() {
                    // Menu button clicks parse the same "id;type" tag, but here both numbers must
                    // be positive. An element that cannot be found shows no menu.
                    public void onClick(View v) {
                        if (v != null && v.getTag() != null) {
                            String tagStr = v.getTag().toString();
                            TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(tagStr);
                            int id = scanner.readIntUntilString(";", -1);
                            int type = scanner.readIntUntilString(";", -1);
                            if (id > 0 && type > 0) {
                                Element topic = findForum(id, type);
                                if (topic == null) {
                                    return;
                                }

                                showForumMenu(v, topic, false, null, false);
                            }
                        }
                    }
                }, this);
                RelativeLayout bgLayout = (RelativeLayout) v.findViewById(R.id.forumsListBgLayout);
                bgLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Toast.makeText(getHostActivity(), "bg clicked", Toast.LENGTH_LONG).show();
                    }
                });

                this.noForumsLayout = (RelativeLayout) v.findViewById(R.id.forumsNoForumsLayout);
                this.noForumsLayout.setVisibility(View.GONE);
                LinearLayout captionLayout = (LinearLayout) v.findViewById(R.id.forumsNoForumsCaptionViewLayout);
                TextView captionView = (TextView) v.findViewById(R.id.forumsNoForumsCaptionView);
                float baseSize = TextScaler.getMessagesLineSpacingSize();
                ViewUtils.applyDefaultStyle(captionView, this.getBaseActivity());
                ViewUtils.setTextSize(captionView, baseSize);
                // The caption padding equals the caption's text size in pixels, so it scales with
                // the applied text size.
                int capPadding = (int) captionView.getTextSize();
                captionLayout.setPadding(capPadding, capPadding, capPadding, capPadding);
                captionLayout.setBackground(null);
                LinearLayout addForumLayout = (LinearLayout) v.findViewById(R.id.forumsNoForumsAddForumLayout);
                TextView addForumView = (TextView) v.findViewById(R.id.forumsNoForumsAddForumText);
                ViewUtils.applyDefaultStyle(addForumView, this.getBaseActivity());
                ViewUtils.setTextSize(addForumView, baseSize);
                addForumView.setIncludeFontPadding(false);
                // The add-forum button gets half the text size as vertical padding and the full
                // text size horizontally. For example, a 32px text size gives 16px top and bottom
                // and 32px left and right.
                int hPadding = (int) (addForumView.getTextSize() * 0.5F);
                int vPadding = (int) (addForumView.getTextSize() * 0.5F);
                addForumLayout.setPadding(hPadding * 2, vPadding, hPadding * 2, vPadding);
                OnClickListener addForumClick = new OnClickListener() {
                    public void onClick(View v) {
                        ForumsFragment.this.openCreateForum();
                    }
                };
                addForumLayout.setOnClickListener(addForumClick);
                addForumView.setOnClickListener(addForumClick);
                this.forumList = (ListView) v.findViewById(R.id.forumsListView);
                this.forumList.setDivider(null);
                this.forumList.setDividerHeight(0);
                this.forumList.setScrollbarFadingEnabled(false);
                this.forumList.setBackgroundColor(Color.parseColor("#F3F4F7"));
                // Transcript mode is disabled so new data does not scroll the list on its own;
                // scrolling is left to the explicit restore and scroll-to-unread calls in
                // reloadForums.
                this.forumList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                ListViewStyler.apply(this.forumList, this.getBaseActivity(), true);
                this.forumList.setAdapter(this.adapter);
                LinearLayout topHeader = (LinearLayout) v.findViewById(R.id.forumsListTopHeader);
                if (topHeader != null) {
                    topHeader.setOnClickListener(this);
                }

                topHeader.setVisibility(View.GONE);
                // The arguments come from resolveArguments with the saved state, and they set the
                // scroll flag and the tab name used just below and by the lifecycle callbacks.
                Bundle args = this.resolveArguments(savedInstanceState);
                if (args != null) {
                    String scrollStatus = BundleUtils.getString(args, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", "");
                    this.scrollToUnread = scrollStatus.length() > 0;
                    this.tabName = BundleUtils.getString(args, "tab_name", "");
                }
                ((ContactsMainMenuActivity) this.getHostActivity()).invalidateTab(this.tabName, "forumsActivity_create");
                this.viewCreated = true;
            }
        }
    }

    /**
     * Each start asks the host to refresh this tab; the host must be a ContactsMainMenuActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) this.getHostActivity()).invalidateTab(this.tabName, "forumsActivity_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean isCustomSorting() {
        return this.sortingMode == 1;
    }

    /**
     * Only the tab name is saved, as an empty string when null. A failure while writing it is
     * ignored.
     */
    @Override
    public void saveState(Bundle dest) {
        if (dest != null) {
            try {
                BundleUtils.putString(dest, "tab_name", TextUtils2.defaultIfNull(this.tabName, ""));
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Each value is overwritten only when its key is present in the bundle, so missing keys keep
     * the values already set from the arguments.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            BundleUtils.BundleValue scrollValue = BundleUtils.getBundleValue(savedInstanceState, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", this.scrollToUnread ? String.valueOf(true) : "");
            if (scrollValue != null && scrollValue.found) {
                this.scrollToUnread = scrollValue.value.length() > 0;
            }

            BundleUtils.BundleValue tabValue = BundleUtils.getBundleValue(savedInstanceState, "tab_name", this.tabName);
            if (tabValue != null && tabValue.found) {
                this.tabName = tabValue.value;
            }
        }

    }

    /**
     * Scrolls so the first entry with important unread messages sits at the top; with none it goes
     * to position 0.
     */
    public void scrollToFirstUnread() {
        AppLog.logInfo("FA", "scrollToFirstForumWithImportantUnread");
        int radarIndex = this.findFirstUnreadPosition();
        AppLog.logInfo("FA", "scrollToFirstForumWithImportantUnread pos=" + radarIndex);
        this.scrollToPosition(radarIndex, 0);
    }

    /**
     * On Lollipop and later the pixel offset is kept; on older versions only the position is
     * selected and the offset is ignored.
     */
    public void scrollToPosition(int position, int offset) {
        if (this.forumList != null) {
            if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                this.forumList.setSelectionFromTop(position, offset);
            } else {
                this.forumList.setSelection(position);
            }
        }

    }

    /**
     * Returns the fixed key from defaultTabKey, not the tabName field taken from the arguments.
     */
    @Override
    public String getTabName() {
        return defaultTabKey();
    }

    /**
     * Ignored in notification mode, where FolderComparator always applies. Otherwise it only acts
     * when the mode actually changes.
     */
    public void setSortingMode(boolean custom) {
        if (SessionManager.canShowNotifications()) {
            return;
        }

        int prevSortingMode = this.sortingMode;
        this.sortingMode = custom ? 1 : 0;
        // For example, a switch from 0 to custom gives true: the preference is stored and the list
        // re-sorted. Asking for the current mode again gives false and does nothing.
        boolean pinnedSelected = prevSortingMode != (custom ? 1 : 0);
        if (pinnedSelected) {
            PrefsCache.putInt("forums_list", "forums_sorting_mode_ini_value", custom ? 1 : 0, true);
            updateEmptyState(items);
            // The list is re-sorted in place instead of being rebuilt, so the same entries stay
            // and only their order changes before the adapter is notified.
            BaseActivity.runIfAttached(this, new Runnable() {
                public void run() {
                    ForumSorter.prepare(items);
                    Comparator comparator;
                    if (sortingMode == 1) {
                        comparator = new ForumSorter.ForumSortComparator();
                    } else {
                        comparator = new ForumComparator();
                    }

                    Collections.sort(items, comparator);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            });
        }

    }

    /**
     * Builds and shows the context menu for one element anchored at the given view. Entries depend
     * on pinned state, custom sorting and position, unread count, type, subscription, app, forum
     * and files availability. A null element or view shows nothing, and any exception while
     * building the menu is swallowed.
     */
    public void showForumMenu(View v, final Element forum, boolean alwaysShow, String menuLabel, boolean asModal) {
        if (forum != null && v != null) {
            try {
                final int id = forum.getId();
                final int type = forum.getType();
                int adapterIndex = -1;

                // The element's index in items is needed to decide which move entries make sense;
                // -1 means it is not listed, and then no move entry is offered.
                for (int i = 0; i < items.size(); ++i) {
                    Object item = items.get(i);
                    if (item != null) {
                        Element element = null;
                        if (item instanceof Element) {
                            element = (Element) item;
                        } else if (item instanceof ForumListAdapter.CachedItem) {
                            item = ((ForumListAdapter.CachedItem) item).item;
                            if (item != null && item instanceof Element) {
                                element = (Element) item;
                            }
                        }

                        if (element != null && element.equals(forum)) {
                            adapterIndex = i;
                            break;
                        }
                    }
                }

                // Moves are offered only under custom sorting, matching the check moveForum makes
                // again when an entry is chosen.
                boolean canMove = sortingMode == 1 && items.size() > 0 && adapterIndex >= 0;
                boolean movable;
                boolean canMoveToFirst = false;
                boolean canMoveUp = false;
                boolean canMoveDown = false;
                boolean canMoveToLast = false;
                if (canMove) {
                    int totalItems = items.size();
                    canMoveToFirst = PositionChecks.canMoveToStart(adapterIndex, totalItems);
                    canMoveUp = PositionChecks.canMoveUp(adapterIndex, totalItems);
                    canMoveDown = PositionChecks.canMoveDown(adapterIndex, totalItems);
                    canMoveToLast = PositionChecks.canMoveToEnd(adapterIndex, totalItems);
                    // The submenu entry appears only if PositionChecks allows at least one of the
                    // four moves for this index and list size.
                    movable = canMoveToFirst || canMoveUp || canMoveDown || canMoveToLast;
                } else {
                    movable = false;
                }

                // This local list of menu entries hides the items field for the rest of the
                // method; the click listeners below that call moveForum still use the field.
                ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<>();
                String pinTitle;
                if (ElementCounter.isPinned(forum)) {
                    pinTitle = TextUtils2.getStringFromProvider(this, R.string.action_forum_set_pinned_false);
                } else {
                    pinTitle = TextUtils2.getStringFromProvider(this, R.string.action_forum_set_pinned_true);
                }

                // The entry's title follows the pinned state at build time, but the click reads
                // the state again, so it always toggles the current value and then redraws the row
                // if visible.
                items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_pin_white",
                        pinTitle, new OnClickListener() {
                    public void onClick(View v) {
                        boolean pinned = ElementCounter.isPinned(forum);
                        ElementCounter.setPinned(forum, !pinned);
                        repaintItem(forum);
                    }
                }));
                if (movable) {
                    final ArrayList<ContextMenuPopup.ContextMenuItem> submenuItems = new ArrayList<>();
                    if (canMoveToFirst) {
                        submenuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
                                TextUtils2.getAppString(R.string.action_move_item_to_list_start), new OnClickListener() {
                            public void onClick(View v) {
                                moveForum(forum, true, true);
                            }
                        }));
                    }

                    if (canMoveUp) {
                        submenuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
                                TextUtils2.getAppString(R.string.action_move_item_in_list_higher), new OnClickListener() {
                            public void onClick(View v) {
                                moveForum(forum, true, false);
                            }
                        }));
                    }

                    if (canMoveDown) {
                        submenuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
                                TextUtils2.getAppString(R.string.action_move_item_in_list_lower), new OnClickListener() {
                            public void onClick(View v) {
                                moveForum(forum, false, false);
                            }
                        }));
                    }

                    if (canMoveToLast) {
                        submenuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
                                TextUtils2.getAppString(R.string.action_move_item_to_list_end), new OnClickListener() {
                            public void onClick(View v) {
                                moveForum(forum, false, true);
                            }
                        }));
                    }

                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
                            TextUtils2.getAppString(R.string.action_forum_move_in_list), false, false, true, false, false, false, new OnClickListener() {
                        public void onClick(View v) {
                            View targetView = v;
                            if (v == null) {
                                return;
                            }

                            // A click may come from a child of the menu row, so when it does not
                            // come from the whole-row layout, its parent is used to anchor the
                            // submenu.
                            if (v.getId() != R.id.contextMenuItemLayoutTotalLayout) {
                                targetView = (LinearLayout) v.getParent();
                            }

                            BaseActivity host = getBaseActivity();
                            Point pos = host.getDisplayPoint();
                            ContextMenuPopup.show(submenuItems, host, (LinearLayout) targetView,
                                    pos.x, pos.y, host.getMenuMaxWidth(), host.getMenuMaxHeight(), true);
                        }
                    }));
                }

                // The mark-read entry appears only when the element has unread messages.
                if (ElementCounter.countUnreadAll(forum) > 0) {
                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty",
                            TextUtils2.getAppString(R.string.action_forum_mark_all_readed), new OnClickListener() {
                        public void onClick(View v) {
                            ChannelStorage.markAllRead(forum);
                            repaintItem(forum);
                        }
                    }));
                }

                int joinType = forum.getType();
                // Only type-4 elements get a join or leave entry. It reads "Leave" when the user's
                // object reports membership and "Join" otherwise; with no user object it counts as
                // not a member.
                boolean isChannel = joinType == 4;
                if (isChannel) {
                    Element user = NetClient.getUserObject();
                    boolean subscribed = user != null ? user.isMemberOf(type, id) : false;
                    boolean needJoin = !subscribed;
                    String joinTitle;
                    if (subscribed) {
                        joinTitle = "Покинуть";
                    } else {
                        joinTitle = "Вступить";
                    }

                    String entryTitle = joinTitle;
                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", entryTitle,
                            new JoinClickListener(this, forum, entryTitle, needJoin)));
                }

                String subscribeTitle;
                if (ChannelUtils.isSubscribed(forum)) {
                    subscribeTitle = TextUtils2.getStringFromProvider(this, R.string.action_forum_unsubscribe_channel);
                } else {
                    subscribeTitle = TextUtils2.getStringFromProvider(this, R.string.action_forum_subscribe_channel);
                }

                items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", subscribeTitle,
                        new SubscribeClickListener(this, forum)));
                if (ChannelUtils.hasOpenableApp(forum)) {
                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted",
                            TextUtils2.getAppString(R.string.action_forum_open_application), new OnClickListener() {
                        public void onClick(View v) {
                            if (!ChannelUtils.hasOpenableApp(forum)) {
                                return;
                            }

                            BaseActivity.openApplication(forum, getHostActivity());
                        }
                    }));
                }

                // Message and common-files entries need a type-2 element with a positive id. The
                // common-files one also needs the feature flag and an id other than the session's
                // own.
                boolean canOpenMessages = id > 0 && type == 2;
                if (canOpenMessages) {
                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_new_messages",
                            TextUtils2.getAppString(R.string.action_forum_open_messages), new OnClickListener() {
                        public void onClick(View v) {
                            if (id > 0 && type == 2) {
                                ((ContactsMainMenuActivity) getHostActivity()).openUserMessages(id, true);
                            }
                        }
                    }));
                }

                // The forum and marks entries check id and type again on click, and skip the call
                // when either is negative.
                if (forum.hasForum()) {
                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white",
                            TextUtils2.getAppString(R.string.action_forum_open_forum), new OnClickListener() {
                        public void onClick(View v) {
                            if (id >= 0 && type >= 0) {
                                ((ContactsMainMenuActivity) getHostActivity()).openForum(id, type, true);
                            }
                        }
                    }));
                }

                boolean canOpenUserFiles = FeatureFlags.isCommonFilesEnabled()
                        && id > 0 && type == 2;
                if (canOpenUserFiles) {
                    canOpenUserFiles = id != NetClient.getSessionRvsId();
                }

                if (canOpenUserFiles) {
                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                            "Общие файлы с пользователем", new OnClickListener() {
                        public void onClick(View v) {
                            if (BaseActivity.canOpenFiles(id, type)
                                    && type == 2
                                    && id != NetClient.getSessionRvsId()) {
                                BaseActivity.openFiles((ContactsMainMenuActivity) getHostActivity(),
                                        id, type, 2, null, null);
                            }
                        }
                    }));
                }

                // for a user entry, only the own files are offered
                boolean showFilesEntry = BaseActivity.canOpenFiles(id, type);
                if (showFilesEntry && type == 2) {
                    showFilesEntry = id == NetClient.getSessionRvsId();
                }

                if (showFilesEntry) {
                    // The title falls back to the department wording. Type 2 uses the personal
                    // wording, and an owned entry uses the community wording in community or
                    // society mode and the organization wording otherwise.
                    String filesTitle = "Файлы отдела";
                    if (type == 2) {
                        filesTitle = "Мои файлы";
                    } else if (AccountManager.isOwnerOf(type, id)) {
                        if (SectionSeeder.isCommunityMode() || SectionSeeder.isSocietyMode()) {
                            filesTitle = "Файлы сообщества";
                        } else {
                            filesTitle = "Файлы организации";
                        }
                    }

                    items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", filesTitle,
                            new OnClickListener() {
                        public void onClick(View v) {
                            if (BaseActivity.canOpenFiles(id, type)) {
                                // The file kind passed to openFiles is 7 for type-2 entries and 1
                                // for all others.
                                int fileType = 1;
                                if (type == 2) {
                                    fileType = 7;
                                }

                                BaseActivity.openFiles((ContactsMainMenuActivity) getHostActivity(), id, type, fileType, null, null);
                            }
                        }
                    }));
                }

                items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                        TextUtils2.getAppString(R.string.action_forum_open_marks), new OnClickListener() {
                    public void onClick(View v) {
                        if (id >= 0 && type >= 0) {
                            BaseActivity.openMarks(getBaseActivity(), id, type, false);
                        }
                    }
                }));
                items.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info",
                        TextUtils2.getAppString(R.string.action_forum_open_info), new OnClickListener() {
                    public void onClick(View v) {
                        if (id >= 0 && type >= 0) {
                            BaseActivity.openTopicInfo(getBaseActivity(), id, type);
                        }
                    }
                }));
                // The popup is placed at the host's display point and limited by the host's
                // maximum menu size, the same way as the move submenu.
                BaseActivity host = getBaseActivity();
                Point pos = host.getDisplayPoint();
                ContextMenuPopup.show(items, host, v, pos.x, pos.y, host.getMenuMaxWidth(), host.getMenuMaxHeight(), false);
            } catch (Exception ex) {
            }

        }
    }

    @Override
    public String describe() {
        return "ForumsActivity";
    }

    /**
     * Lets the base class handle the message first. Otherwise it reloads the list or refreshes the
     * adapter by message code. It returns true only for codes 76, 141 and 191, and for 155 when it
     * carries an EntityEntryResult; every other code returns false.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }

        switch (message.what) {
            // When the message object is the user's object or contains it, a full reload runs
            // instead of the plain adapter refresh, since the user's links feed the list.
            case 3:
                boolean skipRefresh = false;
                if (message.obj != null && Element.containsOrEquals(message.obj, NetClient.getUserObject())) {
                    reloadForums(true);
                    skipRefresh = true;
                }

                if (!skipRefresh) {
                    refreshAdapter(true, message.obj);
                }

                return false;
            case 64:
            case 65:
            case 67:
            case 192:
                refreshAdapter(false, null);
                return false;
            // The reload happens when arg1 equals MessageCodes.FORUM_SYNC, or when arg1 is 337 and
            // custom sorting is on; any other arg1 is ignored.
            case 66:
                boolean done = false;
                if (message.arg1 == MessageCodes.FORUM_SYNC) {
                    done = true;
                } else if (message.arg1 == 337 && sortingMode == 1) {
                    done = true;
                }

                if (done) {
                    reloadForums(true);
                    return false;
                }

                return false;
            case 76:
                reloadForums(true);
                return true;
            case 86:
                refreshAdapter(true, message.obj);
                return false;
            case 96:
            case 99:
                reloadForums(true);
                return false;
            case 141:
            case 191:
                reloadForums(true);
                return true;
            // This code reloads only in notification mode, which lists session Forums.
            case 185:
                if (SessionManager.canShowNotifications()) {
                    reloadForums(true);
                }

                return false;
            // ChangePositionTask posts this code. The menu is reopened anchored to the row's popup
            // button, using the result's expanded flag, label and sticky flag.
            case 154:
                if (message.obj != null && message.obj instanceof ChangePositionResult) {
                    ChangePositionResult result = (ChangePositionResult) message.obj;
                    if (result.forum == null) {
                        return false;
                    }

                    // findForumView returns null for an element not on screen, and showForumMenu
                    // then shows nothing.
                    View pinnedImg = findForumView(result.forum);
                    showForumMenu(pinnedImg, result.forum, result.expanded, result.label, result.sticky);
                }
                break;
            // EntityEntryTask posts this code. A result with no element or a blank message is
            // consumed without a toast.
            case 155:
                if (message.obj != null && message.obj instanceof EntityEntryResult) {
                    EntityEntryResult postResult = (EntityEntryResult) message.obj;
                    if (postResult.forum == null) {
                        return true;
                    }

                    if (TextUtils2.isBlank(postResult.message)) {
                        return true;
                    }

                    Toast.makeText(this.getHostActivity(), postResult.message, Toast.LENGTH_LONG).show();
                    return true;
                }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.getStoredLong("FA.onActivityCreated<", SessionManager.getStoredLong("FA.onActivityCreated>", 0L));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forumsListTopHeader) {
            ((ContactsMainMenuActivity) this.getHostActivity()).openForum(-1, 0, true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        this.sortingMode = PrefsCache.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
    }

    /**
     * Inflates and sets up the layout only when no view is cached. Otherwise it calls detachView
     * and returns the cached view, so setupViews does not run a second time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.activity_forums_list, container, false);
            // The flag is cleared before setupViews so the newly inflated layout gets its
            // listeners, adapter and styling.
            viewCreated = false;
            setCachedView(view);
            setupViews(view, savedInstanceState);
        } else {
            this.detachView();
        }

        return this.getCachedView();
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it. The generic cast is
     * unchecked, so the original throwable reaches the caller unchanged.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * A Runnable with one shared instance. run reads the element and version under the instance's
     * lock, asks the server which join or leave actions are available, and posts code 154 unless a
     * newer version has appeared meanwhile.
     */
    private static class ChangePositionTask implements Runnable {
        private static ChangePositionTask instance;
        public Element forum;
        /**
         * A request stamp: run keeps the value it read at the start and compares it with the
         * current one before posting.
         */
        public int version = 0;

        public static ChangePositionTask getInstance() {
            if (instance == null) {
                instance = new ChangePositionTask();
            }

            return instance;
        }

        @Override
        public void run() {
            ChangePositionTask task = ChangePositionTask.instance;
            int version = 0;
            Element forum = null;
            if (task != null) {
                // The forum and version are read together under the same lock used for the final
                // check, so they belong to the same request.
                synchronized (task) {
                    version = ChangePositionTask.instance.version;
                    forum = ChangePositionTask.instance.forum;
                }
            }

            if (forum != null) {
                // The element's minitel replaces __MINITEL__ before the session fills the rest of
                // the template; a blank result sends no request and posts nothing.
                String requestUrl = SessionManager.fillTemplate(AppConfig.changePositionUrlTemplate().replace("__MINITEL__", forum.getMinitel()));
                if (!TextUtils2.isBlank(requestUrl)) {
                    boolean canLeave = false;
                    boolean canJoin = false;
                    String joinText = null;
                    String leaveText = null;

                    try {
                        URL url = new URL(requestUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        UserAgentHelper.apply(urlConnection);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("charset", "utf-8");
                        urlConnection.setUseCaches(false);
                        // A status other than 200 is only logged. The job still reaches the
                        // posting step, with neither action available.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            String message = String.format("GetChangePositionInEntityAsyncTask>responseCode not ok=%d url=%s", responseCode, requestUrl);
                            AppLog.logError("FA", message);
                            AppLog.logResponseHeaders(urlConnection);
                        } else {
                            InputStream iStream = urlConnection.getInputStream();
                            String jsonString = TextUtils2.readStreamAsString(iStream);
                            if (jsonString != null && jsonString.length() != 0) {
                                try {
                                    JSONObject respObj = JsonUtils.parseObject(jsonString);
                                    if (respObj != null) {
                                        // Only non-empty action texts count. For example,
                                        // {"actions":{"leave":"Quit"}} gives canLeave true with
                                        // label "Quit", while an empty "join" value leaves canJoin
                                        // false.
                                        JSONObject actionsObj = JsonUtils.getObject(respObj, "actions", null);
                                        if (actionsObj != null) {
                                            leaveText = JsonUtils.getString(actionsObj, "leave", null);
                                            if (leaveText != null && leaveText.length() > 0) {
                                                canLeave = true;
                                            } else {
                                                leaveText = null;
                                            }

                                            joinText = JsonUtils.getString(actionsObj, "join", null);
                                            if (joinText != null && joinText.length() > 0) {
                                                canJoin = true;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    try {
                                        AppLog.logException(ex);
                                        AppLog.logError("FA", String.format("GetChangePositionInEntityAsyncTask parseResponse response=%s e=%s", TextUtils2.defaultIfNull(jsonString, "(empty)"), ex.getMessage()));
                                    } catch (Exception ex2) {
                                    }
                                }
                            } else {
                                String message = String.format("GetChangePositionInEntityAsyncTask>no response, url=%s", requestUrl);
                                AppLog.logError("FA", message);
                                AppLog.logResponseHeaders(urlConnection);
                            }
                        }
                    } catch (Exception ex2) {
                    }

                    // Network and stream errors are ignored above, so the result is still posted,
                    // with both flags false unless parsing had set them.
                    task = ChangePositionTask.instance;
                    if (task != null) {
                        synchronized (task) {
                            // A version that grew while the request ran means a newer request
                            // superseded this one, so this result is dropped rather than reopening
                            // a menu with old data.
                            if (version < ChangePositionTask.instance.version) {
                                return;
                            }

                            // a join action takes precedence over a leave action
                            EventBus.send(154, 0, 0, new ChangePositionResult(forum, canLeave || canJoin,
                                    canJoin ? joinText : leaveText, canJoin));
                        }
                    }

                }
            }
        }
    }

    /**
     * Orders session Forum objects, whether raw or wrapped in a CachedItem: Forums with unread
     * messages first, more unread before fewer, then by name among those with none. Anything that
     * is not a Forum sorts after all Forums.
     */
    public static final class FolderComparator implements Comparator<Object> {
        @Override
        public int compare(Object o, Object o1) {
            if (o != null) {
                if (o instanceof Forum) {
                    o = (Forum) o;
                } else if (o instanceof ForumListAdapter.CachedItem) {
                    o = ((ForumListAdapter.CachedItem) o).item;
                    if (o != null && o instanceof Forum) {
                        o = (Forum) o;
                    } else {
                        o = null;
                    }
                } else {
                    o = null;
                }
            } else {
                o = null;
            }

            if (o1 != null) {
                if (o1 instanceof Forum) {
                    o1 = (Forum) o1;
                } else if (o1 instanceof ForumListAdapter.CachedItem) {
                    o1 = ((ForumListAdapter.CachedItem) o1).item;
                    if (o1 != null && o1 instanceof Forum) {
                        o1 = (Forum) o1;
                    } else {
                        o1 = null;
                    }
                } else {
                    o1 = null;
                }
            } else {
                o1 = null;
            }

            // Non-Forum and null entries compare as equal to each other and after any Forum, so
            // they collect at the end.
            if (o == null && o1 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o == null) {
                return 1;
            } else {
                Forum forum1 = (Forum) o;
                Forum forum2 = (Forum) o1;
                int p1 = forum1.getUnreadCount();
                int p2 = forum2.getUnreadCount();
                // For example, unread counts 3 and 5 give 5 - 3 = 2, so the one with 5 comes
                // first. Two zero counts fall back to comparing names; two non-zero counts never
                // compare names.
                if (p1 > 0 && p2 <= 0) {
                    return -1;
                } else if (p1 <= 0 && p2 > 0) {
                    return 1;
                } else {
                    return p1 == 0 && p2 == 0 ? forum1.getName().compareTo(forum2.getName()) : p2 - p1;
                }
            }
        }
    }

    /**
     * Orders Element entries, raw or wrapped, by owner priority in owner-priority or community
     * mode, then pinned first, then elements isForumShown rejects, then important unread, then
     * descending counter order. Non-elements sort last.
     */
    public static final class ForumComparator implements Comparator<Object> {
        @Override
        public int compare(Object o, Object o1) {
            if (o != null) {
                if (o instanceof Element) {
                    o = (Element) o;
                } else if (o instanceof ForumListAdapter.CachedItem) {
                    o = ((ForumListAdapter.CachedItem) o).item;
                    if (o != null && o instanceof Element) {
                        o = (Element) o;
                    } else {
                        o = null;
                    }
                } else {
                    o = null;
                }
            } else {
                o = null;
            }

            if (o1 != null) {
                if (o1 instanceof Element) {
                    o1 = (Element) o1;
                } else if (o1 instanceof ForumListAdapter.CachedItem) {
                    o1 = ((ForumListAdapter.CachedItem) o1).item;
                    if (o1 != null && o1 instanceof Element) {
                        o1 = (Element) o1;
                    } else {
                        o1 = null;
                    }
                } else {
                    o1 = null;
                }
            } else {
                o1 = null;
            }

            if (o == null && o1 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o == null) {
                return 1;
            } else {
                // The owner check applies only in these two modes; an owned element then comes
                // before every element that is not owned, ahead of the pinned rule.
                boolean isOwner = SectionSeeder.isOwnerPriorityMode();
                if (isOwner || SectionSeeder.isCommunityMode()) {
                    boolean ownerFirst = AccountManager.isOwner((Element) o);
                    boolean ownerSecond = AccountManager.isOwner((Element) o1);
                    if (ownerFirst && !ownerSecond) {
                        return -1;
                    }

                    if (ownerSecond && !ownerFirst) {
                        return 1;
                    }
                }

                boolean forum1Pinned = ElementCounter.isPinned((Element) o);
                boolean forum2Pinned = ElementCounter.isPinned((Element) o1);
                if (forum1Pinned != forum2Pinned) {
                    // Pinned entries come before unpinned ones.
                    return forum1Pinned == false ? 1 : -1;
                } else {
                    boolean isForum1Shown = isForumShown((Element) o);
                    boolean isForum2Shown = isForumShown((Element) o1);
                    if (isForum1Shown != isForum2Shown) {
                        // Entries isForumShown accepts sort after those it rejects: a shown one
                        // returns 1 against one that is not shown.
                        return isForum1Shown ? 1 : -1;
                    } else {
                        int unread1 = ElementCounter.countImportantUnread((Element) o);
                        int unread2 = ElementCounter.countImportantUnread((Element) o1);
                        // Only the zero versus non-zero case decides here. Two elements that both
                        // have unread messages fall through to the counter order, like two that
                        // have none.
                        if (unread1 > 0 && unread2 == 0) {
                            return -1;
                        } else if (unread2 > 0 && unread1 == 0) {
                            return 1;
                        } else {
                            // The order values are compared in reverse, so a higher value comes
                            // first. For example, orders 2 and 7 give 7 - 2 = 5, which puts the
                            // element with 7 first.
                            return ElementCounter.countOf((Element) o1).order - ElementCounter.countOf((Element) o).order;
                        }
                    }
                }
            }
        }
    }

    /**
     * The payload EntityEntryTask posts with code 155; handleMessage shows its message as a toast.
     */
    public static class EntityEntryResult {
        public Element forum;
        public boolean success;
        public String message;

        public EntityEntryResult(Element forum, boolean success, String message) {
            this.forum = forum;
            this.success = success;
            this.message = message;
        }
    }

    /**
     * An inner task that asks the server to join, leave, subscribe or unsubscribe an element and
     * posts an EntityEntryResult with code 155 from onPostExecute. onPreExecute clears success and
     * message, which are then filled only by parseResponse.
     */
    public class EntityEntryTask extends BaseTask {
        private Element forum = null;
        private boolean join = false;
        private boolean subscribe = false;
        private boolean success;
        private String message;

        public EntityEntryTask(Element forum, boolean join, boolean subscribe) {
            this.forum = forum;
            this.join = join;
            this.subscribe = subscribe;
        }

        /**
         * Maps the server's lowercased notice to a user message. A recognized notice keeps the
         * server's result flag; a blank or unknown notice, or an unparsable object, ends with
         * success false and an error in the log.
         */
        private void parseResponse(String response) {
            try {
                JSONObject respObj = JsonUtils.parseObject(response);
                if (respObj != null) {
                    // The result flag is read before the notice is checked, but every path except
                    // a recognized notice or an exception resets it to false below.
                    this.success = JsonUtils.getBoolean(respObj, "result", false);
                    String notice = JsonUtils.getString(respObj, "notice", null);
                    if (TextUtils2.isBlank(notice)) {
                        this.message = "Неизвестный формат ответа";
                    } else {
                        boolean recognized = false;
                        // The notice is lowercased before matching, so "Joined Successfully"
                        // matches the same entry as "joined successfully".
                        notice = notice.toLowerCase();
                        if (notice.equals("already member")) {
                            recognized = true;
                            this.message = "Вы уже там состоите";
                        } else if (notice.equals("request already sent")) {
                            recognized = true;
                            this.message = "Запрос уже отправлен на рассмотрение";
                        } else if (notice.equals("request sent")) {
                            recognized = true;
                            this.message = "Запрос успешно отправлен";
                        } else if (notice.equals("joined successfully")) {
                            recognized = true;
                            this.message = "Вступление прошло успешно";
                        } else if (notice.equals("left successfully")) {
                            recognized = true;
                            this.message = "Выход прошел успешно";
                        } else if (notice.equals("subscribed successfully")) {
                            recognized = true;
                            this.message = "Подписка на канал прошла успешно";
                        } else if (notice.equals("unsubscribed successfully")) {
                            recognized = true;
                            this.message = "Отписка от канала прошла успешно";
                        } else if (notice.equals("user not found")) {
                            recognized = true;
                            this.message = "Пользователь не найден";
                        } else if (notice.equals("group not found")) {
                            recognized = true;
                            this.message = "Группа не найдена";
                        } else if (notice.equals("parent group not found")) {
                            recognized = true;
                            this.message = "Родительская группа не найдена";
                        } else if (notice.equals("group invitation required")) {
                            recognized = true;
                            this.message = "Необходимо приглашение в группу";
                        } else if (notice.equals("parent group invitation required")) {
                            recognized = true;
                            this.message = "Необходимо приглашение в родительскую группу";
                        } else if (notice.equals("event not found")) {
                            recognized = true;
                            this.message = "Мероприятие не найдено";
                        } else if (notice.equals("channel not found")) {
                            recognized = true;
                            this.message = "Канал не найден";
                        } else if (notice.equals("access denied")) {
                            recognized = true;
                            this.message = "Действие запрещено";
                        } else {
                            // An unknown notice keeps this message but still falls through to the
                            // failure handling below.
                            this.message = "Неизвестный типа ответа от сервера";
                        }

                        if (recognized) {
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // On a parse exception it returns right after logging, so success keeps any value
                // already read and message stays as it was.
                AppLog.logException(e);
                AppLog.logError("FA", String.format("DoEntityEntryActionAsyncTask parseResponse response=%s e=%s", TextUtils2.defaultIfNull(response, "(empty)"), e.getMessage()));
                return;
            }

            this.success = false;
            String message = String.format("DoEntityEntryActionAsyncTask parseResponse unknownFormatResponse=%s", TextUtils2.defaultIfNull(response, "(empty)"));
            AppLog.logError("FA", message);
        }

        /**
         * Builds the request from the template by filling the element's minitel and the join and
         * subscribe flags as "1" or "0", completes it through the session, and sends a GET. Only a
         * 200 response with a body reaches parseResponse.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (this.forum == null) {
                return null;
            } else {
                String urlTemplate = AppConfig.entryActionUrlTemplate();
                // For example, join true and subscribe false put "1" in place of __JOIN_VALUE__
                // and "0" in place of __SUBSCRIBE_VALUE__.
                String requestUrl = urlTemplate.replace("__MINITEL__", this.forum.getMinitel()).replace("__JOIN_VALUE__", this.join ? "1" : "0").replace("__SUBSCRIBE_VALUE__", this.subscribe ? "1" : "0");
                requestUrl = SessionManager.fillTemplate(requestUrl);
                if (TextUtils2.isBlank(requestUrl)) {
                    return null;
                } else {
                    try {
                        URL url = new URL(requestUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        UserAgentHelper.apply(urlConnection);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("charset", "utf-8");
                        urlConnection.setUseCaches(false);
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            String message = String.format("DoEntityEntryActionAsyncTask>responseCode not ok=%d url=%s", responseCode, requestUrl);
                            AppLog.logError("FA", message);
                            AppLog.logResponseHeaders(urlConnection);
                        } else {
                            InputStream iStream = urlConnection.getInputStream();
                            String jsonOptions = TextUtils2.readStreamAsString(iStream);
                            if (jsonOptions != null && jsonOptions.length() != 0) {
                                this.parseResponse(jsonOptions);
                            } else {
                                String message = String.format("DoEntityEntryActionAsyncTask>no response, url=%s", requestUrl);
                                AppLog.logError("FA", message);
                                AppLog.logResponseHeaders(urlConnection);
                            }
                        }
                    } catch (Exception e) {
                    }

                    return null;
                }
            }
        }

        /**
         * Clearing the fields here means a failed or skipped request posts success false and a
         * null message, which handleMessage then shows no toast for.
         */
        @Override
        protected void onPreExecute() {
            this.success = false;
            this.message = null;
        }

        /**
         * The result is posted even when the element was null or the request failed; handleMessage
         * skips results without an element or with a blank message.
         */
        @Override
        protected void onPostExecute(Void res) {
            EventBus.send(155, 0, 0, new EntityEntryResult(this.forum, this.success, this.message));
        }
    }

    /**
     * The payload ChangePositionTask posts with code 154. Its flags and label go straight into
     * showForumMenu's alwaysShow, menuLabel and asModal parameters.
     */
    public static class ChangePositionResult {
        public Element forum;
        public boolean expanded;
        public String label;
        public boolean sticky;

        public ChangePositionResult(Element forum, boolean expanded, String label, boolean sticky) {
            this.forum = forum;
            this.expanded = expanded;
            this.label = label;
            this.sticky = sticky;
        }
    }
}
