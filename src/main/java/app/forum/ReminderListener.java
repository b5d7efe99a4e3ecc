package app.forum;

import android.view.View;

import app.apps.MarkManager.MarkInfo;

/** Channel post menu item "set reminder": opens the post's mark in the mark editor, where its reminder is set. */
class ReminderListener implements View.OnClickListener {
    final MessageMenuListener menuListener;
    final MarkInfo markInfo;

    ReminderListener(MessageMenuListener menuListener, MarkInfo markInfo) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        FlagListener.openMarkEditor(this.menuListener.forum.getMainActivity(), this.markInfo, "forum_messages_favorite_reminder");
    }
}
