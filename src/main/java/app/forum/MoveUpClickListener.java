package app.forum;

import android.view.View;

import app.session.SessionManager;

/** Chat favourites menu item: moves the message one place higher in the favourites list. */
class MoveUpClickListener implements View.OnClickListener {
    final MessageMenuClickListener2 menuListener;
    final SessionManager.TimedEntry entry;

    MoveUpClickListener(MessageMenuClickListener2 menuListener, SessionManager.TimedEntry entry) {
        this.menuListener = menuListener;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        if (this.entry != null) {
            this.menuListener.chatFragment.moveFavorite(this.entry.major, this.entry.minor, -1);
        }
    }
}
