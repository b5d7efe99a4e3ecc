package scheduling;

import android.content.Context;

import androidx.work.WorkManager;

import ru.talvovan.app_288000054297.ApplicationCustom;

/** Access to the app's background work (WorkManager). */
public class WorkScheduler {

    private static WorkScheduler instance;

    public static synchronized WorkScheduler getInstance() {
        if (instance == null) instance = new WorkScheduler();
        return instance;
    }

    private WorkManager manager() {
        Context c = ApplicationCustom.getAppContext();
        return c != null ? WorkManager.getInstance(c) : null;
    }

    /** Cancels the work enqueued under name (as unique work or as a tag). */
    public void cancelWork(String name) {
        WorkManager m = manager();
        if (m == null || name == null) return;
        m.cancelUniqueWork(name);
        m.cancelAllWorkByTag(name);
    }
}
