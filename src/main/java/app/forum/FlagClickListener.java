package app.forum;

import android.view.View;

import app.apps.MarkManager;

/** Chat message menu item "set flag": opens the message's mark in the mark editor, where its flag is chosen. */
class FlagClickListener implements View.OnClickListener {
    final MessageMenuClickListener2 menuListener;
    final MarkManager.MarkInfo markInfo;
    final View anchor;

    FlagClickListener(MessageMenuClickListener2 menuListener, MarkManager.MarkInfo markInfo, View anchor) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View v) {
        FlagListener.openMarkEditor(this.menuListener.chatFragment.getMainActivity(), this.markInfo, "user_messages_favorite_flag");
    }
}
