/*
 * Asks whether to subscribe to or unsubscribe from a channel in the forums fragment. The
 * subscription state is read once per click, picks the prompt text, and is handed to
 * UnsubscribeDialogCallback. That callback then acts on this captured value rather than on the
 * state at the moment of choosing.
 */
package app.forum;

import android.view.View;

import app.model.Element;
import app.apps.ChannelUtils;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Обработчик клика подписки на канал или отписки от него
 */
class SubscribeClickListener implements View.OnClickListener
{
    final ForumsFragment fragment;
    final Element group;

    SubscribeClickListener(ForumsFragment fragment,  Element group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onClick(View _clicked_view) {
        boolean _already_subscribed = ChannelUtils.isSubscribed(group);

        String _reason = _already_subscribed ? "Отписаться от канала?" : "Подписаться на канал?";
        ComplaintDialogButton _dialog = new ComplaintDialogButton(
                "Каналы",
                _reason,
                2, -1);
        DialogActivity.showDialog(((BaseActivity) fragment.getActivity()), _dialog, new UnsubscribeDialogCallback(this, _already_subscribed), false);
    }
}
