package ui;

import java.util.ArrayList;

import app.model.Forum;
import app.ui.HomepageState;

/** Channels shown without a logged-in user: the homepage's authorized channels, refreshed on demand. */
public class AppSession {

    /** The channels loaded with the homepage content (never null). */
    public static ArrayList<Forum> getForums() {
        ArrayList<Forum> list = HomepageState.getAuthorizedChannels();
        return list != null ? new ArrayList<Forum>(list) : new ArrayList<Forum>();
    }

    /** Starts loading the homepage content again when refresh is asked and the loaded content is stale. */
    public static void setRefreshing(boolean refresh) {
        if (refresh && !HomepageState.isLoading() && HomepageState.needsRefresh()) {
            HomepageState.loadContent(false);
        }
    }
}
