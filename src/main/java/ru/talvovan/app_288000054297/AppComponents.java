package ru.talvovan.app_288000054297;

/** Small component types shared by the app's screens. */
public final class AppComponents {
    private AppComponents() {
    }

    /** What a service item does when tapped instead of opening its start url. */
    public interface LaunchAction {
        void execute(BaseActivity activity);
    }
}
