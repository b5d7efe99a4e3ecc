/*
 * Asks for confirmation before removing a message from favorites: the click shows a dialog whose
 * answer goes to a RemoveFavDialogListener built from this object, which reads the favorite flag,
 * mark info and id pair kept here.
 */
package app.forum;

import android.view.View;

import app.apps.MarkManager.MarkInfo;
import app.session.SessionManager;

import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

class RemoveFavListener implements View.OnClickListener {
    final MessageMenuListener menuListener;
    final boolean favorite;
    final MarkInfo markInfo;
    final SessionManager.IntPair pair;

    RemoveFavListener(MessageMenuListener menuListener, boolean favorite, MarkInfo markInfo, SessionManager.IntPair pair) {
        this.menuListener = menuListener;
        this.favorite = favorite;
        this.markInfo = markInfo;
        this.pair = pair;
    }

    @Override
    public void onClick(View v) {
        // The dialog gets the values 2 and -1; the answer handler acts only on button value 2.
        ComplaintDialogButton dialog = new ComplaintDialogButton("Канал", "Убрать из избранного?", 2, -1);
        DialogActivity.showDialog(this.menuListener.forum.getMainActivity(), dialog, new RemoveFavDialogListener(this), false);
    }
}
