/*
 * Shows the users held in ComplaintBlacklist as a list, with per-row actions and a footer button
 * that clears the whole list. bindViews stores the views and calls setupViews, which loads the
 * items, builds the adapter with three row click handlers, styles the button, title and header,
 * and then decides which of the empty view, list and footer are shown. items is one list shared
 * with the adapter, so a reload clears and refills it rather than replacing it. onResume and
 * message 153 reload on the UI thread, while messages 3 and 86 only redraw the existing rows.
 */
package app.contacts;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.adapter.BlacklistAdapter;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.text.TextUtils2;
import app.ui.ContextMenuPopup;
import app.ui.ContextMenuPopup.ContextMenuItem;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.ListViewStyler;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintBlacklist;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton.ChoiceListener;

import app.session.NetClient;

public class UserListPanel {
    private BaseActivity activity;
    private BlacklistAdapter adapter;
    private LinearLayout emptyView;
    private LinearLayout footerView;
    private LinearLayout headerContainer;
    private LinearLayout listContainer;
    private ListView listView;
    private TextView moreButton;
    private TextView titleView;
    /**
     * Passed to the adapter and never reassigned; every change goes through clear and addAll so
     * the adapter sees it.
     */
    private ArrayList<Element> items = new ArrayList();

    public UserListPanel(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * reloadItems runs first, without notifying, so the adapter is created over a list that is
     * already filled.
     */
    private void setupViews() {
        reloadItems(false);
        this.adapter = new BlacklistAdapter(this.activity, this.items, new OnClickListener() {
            // Opens user info only when the row tag is an Element and BaseActivity.canModerate
            // allows it.
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                Object data = v.getTag();
                if (data != null && (data instanceof Element) && BaseActivity.canModerate(UserListPanel.this.activity)) {
                    BaseActivity.openUserInfo(UserListPanel.this.activity, (Element) data);
                }
            }
        }, new OnClickListener() {
            // Opens the user's messages only for a UserContact tag and only when
            // BaseActivity.canModerate allows it.
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                Object tag = v.getTag();
                if (tag != null && (tag instanceof UserContact) && BaseActivity.canModerate(UserListPanel.this.activity)) {
                    BaseActivity.openUserMessages(UserListPanel.this.activity, ((UserContact) tag).getId());
                }
            }
        }, new OnClickListener() {
            // Builds a context menu for the tapped UserContact and shows it at the view; the item
            // list changes with the contact's blacklist status, feed setting and id.
            public void onClick(final View v) {
                if (v == null) {
                    return;
                }
                Object tag = v.getTag();
                if (tag != null && (tag instanceof UserContact)) {
                    final UserContact contact = (UserContact) tag;
                    int rvsId = contact.getId();
                    ArrayList<ContextMenuItem> tagObtainer = new ArrayList();
                    // The removal item appears only while the user is in the blacklist, and its
                    // click checks the status again, because it may change between showing the
                    // menu and the tap.
                    if (ComplaintBlacklist.getBlacklistStatus(contact.getId()) > 0) {
                        tagObtainer.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_black_list", "\u0423\u0431\u0440\u0430\u0442\u044c \u0438\u0437 \u0447\u0435\u0440\u043d\u043e\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430", new OnClickListener() {
                            public void onClick(View v) {
                                if (ComplaintBlacklist.getBlacklistStatus(contact.getId()) > 0) {
                                    DialogActivity.showDialog(UserListPanel.this.activity, new ComplaintDialogButton("\"\u0427\u0435\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a\"", "\u0423\u0431\u0440\u0430\u0442\u044c \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u0438\u0437 \u0447\u0435\u0440\u043d\u043e\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430?", 2, -3), new ChoiceListener() {
                                        public void onChoiceSelected(ComplaintDialogButton selectedButton, int result) {
                                            // Only result 2 acts, calling
                                            // ComplaintBlacklist.alterBlacklistUser with false for
                                            // this contact; any other choice leaves the list
                                            // unchanged.
                                            if (result == 2) {
                                                ComplaintBlacklist.alterBlacklistUser(contact.getId(), false);
                                            }
                                        }
                                    }, false);
                                }
                            }
                        }));
                    }
                    tagObtainer.add(new ContextMenuItem("@drawable;vmg_empty;vmg_new_messages", TextUtils2.getAppString(R.string.action_messages_name), new OnClickListener() {
                        public void onClick(View v) {
                            BaseActivity.openUserMessages(UserListPanel.this.activity, contact.getId());
                        }
                    }));
                    // The forum item is offered only when the contact has its feed enabled.
                    if (contact.isFeedEnabled()) {
                        tagObtainer.add(new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", TextUtils2.getAppString(R.string.action_show_user_forum), new OnClickListener() {
                            public void onClick(View v) {
                                BaseActivity.openUserForum(UserListPanel.this.activity, contact);
                            }
                        }));
                    }
                    tagObtainer.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", TextUtils2.getAppString(R.string.action_show_user_marks), new OnClickListener() {
                        public void onClick(View v) {
                            BaseActivity.openUserMarks(UserListPanel.this.activity, contact, false);
                        }
                    }));
                    tagObtainer.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", TextUtils2.getAppString(R.string.action_show_user_info), new OnClickListener() {
                        public void onClick(View v) {
                            BaseActivity.openUserInfo(UserListPanel.this.activity, contact);
                        }
                    }));
                    // Users cannot complain about themselves
                    if (rvsId > 0 && rvsId != NetClient.getCurrentUserId()) {
                        tagObtainer.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_complaint", TextUtils2.getAppString(R.string.action_user_complain), new OnClickListener() {
                            public void onClick(View v) {
                                // The same check is made again at tap time, against the current
                                // user id at that moment.
                                if (rvsId > 0 && rvsId != NetClient.getCurrentUserId()) {
                                    ComplaintBlacklist.showComplaintDialog(UserListPanel.this.activity, contact, true, null, "ms_user");
                                }
                            }
                        }));
                    }
                    // The screen size and the activity's menu offsets are passed to the popup to
                    // place it.
                    Point point = UserListPanel.this.activity.getScreenSize();
                    ContextMenuPopup.show(tagObtainer, UserListPanel.this.activity, v, point.x, point.y, UserListPanel.this.activity.getMenuOffsetX(), UserListPanel.this.activity.getMenuOffsetY(), false);
                }
            }
        });
        // Skipped when no ListView was bound, leaving the adapter created but not attached.
        if (this.listView != null) {
            this.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            this.listView.setScrollbarFadingEnabled(false);
            this.listView.setDivider(null);
            ListViewStyler.apply(this.listView, this.activity, true);
            this.listView.setAdapter(this.adapter);
        }
        if (this.moreButton != null) {
            Drawable bg = ImageUtils.loadDrawable(this.activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (bg != null) {
                // The drawable is copied through its constant state and mutated so the color set
                // below changes only this button's background and not other users of the same
                // resource. The cast assumes the resource is a GradientDrawable.
                bg = bg.getConstantState().newDrawable().mutate();
                DrawableUtils.applyBackground(this.moreButton, bg);
                bg = this.moreButton.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) bg).setColor(ImageUtils.getColor(this.activity, R.color.talvovanNavigationColor));
                DrawableUtils.applyBackground(this.moreButton, bg);
            }
            TextScaler.setTypefaceRecursive(this.moreButton, this.activity);
            this.moreButton.setTextColor(Color.parseColor("#FFFFFF"));
            TextScaler.setTextSize(this.moreButton, DisplayUtils.getBaseTextSize());
            this.moreButton.setTypeface(this.moreButton.getTypeface(), Typeface.BOLD);
            // One listener is shared by the button and the footer, so tapping either opens the
            // same dialog; only result 2 calls ComplaintBlacklist.clearBlacklist.
            OnClickListener listener = new OnClickListener() {
                public void onClick(View v) {
                    DialogActivity.showDialog(UserListPanel.this.activity, new ComplaintDialogButton("\"\u0427\u0435\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a\"", "\u0423\u0431\u0440\u0430\u0442\u044c \u0432\u0441\u0435\u0445 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u0439 \u0438\u0437 \u0447\u0435\u0440\u043d\u043e\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430?", 2, -3), new ChoiceListener() {
                        public void onChoiceSelected(ComplaintDialogButton selectedButton, int result) {
                            if (result == 2) {
                                ComplaintBlacklist.clearBlacklist();
                            }
                        }
                    }, false);
                }
            };
            this.moreButton.setOnClickListener(listener);
            if (this.footerView != null) {
                this.footerView.setOnClickListener(listener);
            }
            // 5 dp vertical padding and four times that, 20 dp, on the sides.
            int pad = TextScaler.dpToPx(5.0f, this.activity);
            this.moreButton.setPadding(pad * 4, pad, pad * 4, pad);
        }
        // The header padding equals the title's text size in pixels, and stays 0 when no title
        // view is bound.
        int dTitleSize = 0;
        if (this.titleView != null) {
            TextScaler.setTypefaceRecursive(this.titleView, this.activity);
            float baseTextSize = DisplayUtils.getBaseTextSize();
            TextScaler.setTextSize(this.titleView, baseTextSize);
            this.titleView.setIncludeFontPadding(false);
            TextScaler.setDefaultPadding(this.titleView, this.activity);
            dTitleSize = (int) this.titleView.getTextSize();
        }
        if (this.headerContainer != null) {
            this.headerContainer.setPadding(dTitleSize, dTitleSize, dTitleSize, dTitleSize);
            this.headerContainer.setBackground(null);
        }
        updateVisibility();
    }

    /**
     * The empty view shows when there are no items and the list when there is at least one. The
     * footer needs more than one item: with a single entry the list shows but the clear-all footer
     * stays hidden.
     */
    private void updateVisibility() {
        boolean isNotEmpty = this.items.size() > 0;
        boolean dataLoaded = this.items.size() > 1;
        if (this.emptyView != null) {
            this.emptyView.setVisibility(isNotEmpty ? View.GONE : View.VISIBLE);
        }
        if (this.footerView != null) {
            this.footerView.setVisibility(dataLoaded ? View.VISIBLE : View.GONE);
        }
        if (this.listContainer != null) {
            this.listContainer.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Iterates over a copy of ComplaintBlacklist.blacklistUserIds, skipping null ids, and builds a
     * fresh contact element for each one.
     */
    private void reloadItems(final boolean notifyAdapter) {
        final ArrayList<Element> freshItems = new ArrayList();
        ArrayList<Integer> list = new ArrayList();
        if (ComplaintBlacklist.blacklistUserIds != null) {
            list.addAll(ComplaintBlacklist.blacklistUserIds);
        }
        if (list.size() > 0) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Integer item = (Integer) it.next();
                if (item != null) {
                    freshItems.add(ElementFactory.createContact(item.intValue(), 2));
                }
            }
        }
        // The fresh list is built on the calling thread, but the swap into items, the adapter
        // refresh and the visibility update are posted to the UI thread together.
        if (notifyAdapter) {
            BaseActivity.runOnUi(this.activity, new Runnable() {
                public void run() {
                    UserListPanel.this.items.clear();
                    UserListPanel.this.items.addAll(freshItems);
                    if (UserListPanel.this.adapter != null) {
                        UserListPanel.this.adapter.notifyDataSetChanged();
                    }
                    UserListPanel.this.updateVisibility();
                }
            });
        } else {
            // Used from setupViews, before the adapter exists, so there is nothing to notify.
            this.items.clear();
            this.items.addAll(freshItems);
            updateVisibility();
        }
    }

    /**
     * Always returns false, whichever message it handles.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
            case 86:
                if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                    return false;
                }
                return false;
            case 153:
                reloadItems(true);
                break;
        }
        return false;
    }

    /**
     * No-op lifecycle hook; the panel keeps no resources to release.
     */
    public void onPause() {
    }

    /**
     * Reloads so the list reflects blacklist changes made while the panel was not in front.
     */
    public void onResume() {
        reloadItems(true);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Any view may be null; setupViews skips the styling for views that are missing. Each call
     * builds a new adapter over the same items list.
     */
    public void bindViews(LinearLayout listContainer, LinearLayout footerView, TextView moreButton, ListView listView, LinearLayout emptyView, LinearLayout headerContainer, TextView titleView) {
        this.listView = listView;
        this.listContainer = listContainer;
        this.footerView = footerView;
        this.moreButton = moreButton;
        this.emptyView = emptyView;
        this.headerContainer = headerContainer;
        this.titleView = titleView;
        setupViews();
    }
}
