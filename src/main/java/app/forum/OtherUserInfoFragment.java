package app.forum;

import android.os.Bundle;
import android.view.View;

import app.model.Element;

import ru.talvovan.app_288000054297.BaseActivity;

/** The info tab of a user's card: the user's name, status and identifiers, and actions (write, marks). */
public class OtherUserInfoFragment extends OneElementInfoFragment {

    /** The key of a user's info page (last opened page bookkeeping). */
    public static String buildInfoTag(int userId) {
        return String.format("user_info=%d", userId);
    }

    public static OtherUserInfoFragment newInstance(int userId) {
        OtherUserInfoFragment f = new OtherUserInfoFragment();
        Bundle b = new Bundle();
        b.putString("bundle_param_element", Element.formatIdPair(2, userId));
        f.setArguments(b);
        return f;
    }

    @Override
    public String getFragmentKey() {
        return buildInfoTag(elementId);
    }

    @Override
    protected void addActions(final Element user) {
        final BaseActivity activity = getMainActivity();
        if (!user.isCurrentUser()) {
            addButton("Написать сообщение", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.openUserMessages(activity, user.getId());
                }
            });
        }
        addButton("Пометки", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openMarks(activity, user, false);
            }
        });
    }
}
