package app.forum;

import android.view.View;

import app.session.SessionManager;

/** Channel favourites menu item: moves the post one place higher in the favourites list. */
class MoveUpListener implements View.OnClickListener {
    final MessageMenuListener menuListener;
    final SessionManager.IntPair pair;

    MoveUpListener(MessageMenuListener menuListener, SessionManager.IntPair pair) {
        this.menuListener = menuListener;
        this.pair = pair;
    }

    @Override
    public void onClick(View v) {
        if (this.pair != null) {
            this.menuListener.forum.moveFavorite(this.pair, -1);
        }
    }
}
