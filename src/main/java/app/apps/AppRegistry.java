package app.apps;

/** Registers the app list's preferences and subscriptions after the user area is set up. */
public class AppRegistry {

    private static boolean initialized = false;

    public static synchronized void init() {
        AppListProvider.initPrefs();
        ChannelUtils.refreshSubscriptions();
        ElementCounter.refresh();
        initialized = true;
    }
}
