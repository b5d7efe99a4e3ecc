package app.forum;

import android.view.View;

import app.apps.ChannelUtils;
import app.model.Element;
import app.ui.SubscriptionActions;
import app.ui.TalvovanEntityJoinDialog;

import ru.talvovan.app_288000054297.BaseActivity;

/** Channel menu item "join"/"leave": confirms in the join dialog, then joins / leaves and changes the channel subscription as chosen there. */
class JoinClickListener implements View.OnClickListener {
    final ForumsFragment fragment;
    final Element forum;
    final String title;
    final boolean join;

    JoinClickListener(ForumsFragment fragment, Element forum, String title, boolean join) {
        this.fragment = fragment;
        this.forum = forum;
        this.title = title;
        this.join = join;
    }

    @Override
    public void onClick(View v) {
        final BaseActivity activity = (BaseActivity) fragment.getActivity();
        if (activity == null || forum == null) {
            return;
        }
        final boolean subscribed = ChannelUtils.isSubscribed(forum);
        TalvovanEntityJoinDialog.show(activity, forum.getTitle(), join, subscribed, new TalvovanEntityJoinDialog.JoinActionListener() {
            @Override
            public void onConfirm(boolean subscription) {
                fragment.new EntityEntryTask(forum, join, subscription).execute(); // channel_join: joins / leaves
                if (subscription != subscribed) {
                    SubscriptionActions.subscribe(forum, activity, null, subscription, title, null, true);
                }
            }
        });
    }
}
