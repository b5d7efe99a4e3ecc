package app.forum;

import android.view.View;

import app.apps.MarkManager;

/** Chat message menu item "set reminder": opens the message's mark in the mark editor, where its reminder is set. */
class ReminderClickListener implements View.OnClickListener {
    final MessageMenuClickListener2 menuListener;
    final MarkManager.MarkInfo markInfo;

    ReminderClickListener(MessageMenuClickListener2 menuListener, MarkManager.MarkInfo markInfo) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        FlagListener.openMarkEditor(this.menuListener.chatFragment.getMainActivity(), this.markInfo, "user_messages_favorite_reminder");
    }
}
