/*
 * Applies the choice from the subscribe dialog. On choice 2 it flips the subscription state
 * captured at click time. When that flip is an unsubscribe and the list adapter exists, the
 * channel's entry is first removed from the fragment's item list and the adapter is refreshed,
 * before SubscriptionActions is called.
 */
package app.forum;

import app.model.Element;
import app.adapter.ForumListAdapter;
import app.ui.SubscriptionActions;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Коллбэк диалога отписки от канала (или подписки на него)
 */
class UnsubscribeDialogCallback implements ComplaintDialogButton.ChoiceListener
{
    final SubscribeClickListener listener;
    final boolean wasSubscribed;
    UnsubscribeDialogCallback(SubscribeClickListener listener, boolean wasSubscribed) {
        this.listener = listener;
        this.wasSubscribed = wasSubscribed;
    }

    @Override
    public void onChoiceSelected(ComplaintDialogButton _dialog, int _id_of_selected) {
        switch (_id_of_selected) {
            case 2:

                // Only unsubscribing removes a row; subscribing leaves the list as it is.
                if(wasSubscribed && listener.fragment.adapter != null) {
                    Element _element = null;

                    for (int i = 0; i < listener.fragment.items.size(); i++) {
                        // Reset on every pass, so an entry that is neither an Element nor a
                        // wrapped Element cannot match through the previous pass's value.
                        _element = null;
                        Object _object = listener.fragment.items.get(i);

                        if (_object != null) {
                            if (_object instanceof Element) {
                                _element = (Element) _object;
                            } else if (_object instanceof ForumListAdapter.CachedItem) {
                                Object _item = ((ForumListAdapter.CachedItem) _object).item;
                                if(_item != null && _item instanceof Element) {
                                    _element = (Element) _item;
                                }
                            }

                            // Entries match by equals, whether stored directly or inside a
                            // CachedItem; only the first match is removed and the loop then stops,
                            // so removing during the indexed loop never skips an item.
                            if (_element != null && _element.equals(listener.group)) {
                                listener.fragment.items.remove(_object);
                                break;
                            }
                        }
                    }

                    listener.fragment.adapter.notifyDataSetChanged();
                }

                // The new state is the opposite of wasSubscribed: true subscribes and false
                // unsubscribes.
                SubscriptionActions.subscribe(
                            listener.group,
                            (BaseActivity) listener.fragment.getActivity(),
                            null,
                            !wasSubscribed,
                            "Каналы",
                            null,
                            true);
                break;
            default:
                break;

        }
    }
}
