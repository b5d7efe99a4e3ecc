/*
 * Runs each submitted Runnable on a new thread and keeps one job object from running twice at
 * once. startJob records the job in pendingJobs, and a job already there is flagged in restartJobs
 * instead of getting a second thread. After each run, JobRunner either clears that flag and runs
 * the job again, or removes the job from pendingJobs and calls finishJob. startJobWithWakeLock
 * adds the job to wakeLockJobs and creates one shared partial wake lock if none is held. finishJob
 * releases that lock once the last wake-lock job has ended.
 */
package app.ui;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;

import app.session.SessionManager;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class BackgroundJobs {

    // список работ, запущенных в данный момент
    private static HashSet<Runnable> pendingJobs = new HashSet<>();

    // список работ, которых нужно перезапустить
    private static HashSet<Runnable> restartJobs = new HashSet<>();


    /**
     * Runs one job on its own thread until no rerun is flagged. The job stays in pendingJobs the
     * whole time, so startJob calls for it meanwhile only add a rerun flag.
     */
    public static class JobRunner implements Runnable{

        public JobRunner(Runnable job) {
            this.job = job;
        }

        private Thread thread;

        private Runnable job;

        @Override
        public void run() {
            try {
                // Example: startJob(A) is called twice while A runs, so A is in restartJobs once.
                // After the run the flag is cleared, the thread sleeps 100 ms and runs A again. It
                // then removes A from pendingJobs and finishes it.
                do {
                    job.run();

                    if (restartJobs != null) {
                        // pendingJobs is locked before restartJobs, the same order startJob uses.
                        // This keeps the check and removal from interleaving with a new startJob
                        // that flags this job.
                        synchronized (pendingJobs) {
                        synchronized (restartJobs) {
                            if (restartJobs.contains(job)) {
                                AppLog.logInfo("IndvThrd:", "restarting job " + job);
                                restartJobs.remove(job);
                            } else if (pendingJobs != null) {
                                synchronized (pendingJobs) {
                                    pendingJobs.remove(job);
                                    finishJob(job);
                                }
                                return;
                            }
                        }
                        }
                    }
                    Thread.sleep(100L);
                } while (true);
            }
            catch (Exception exc)
            {
                // An exception ends the job for good: any pending rerun flag is dropped and the
                // job's share of the wake lock is released.
                AppLog.logErrorWithThrowable("IndvThrd:", "failed job " + job, exc);
                if (pendingJobs != null)
                    synchronized (pendingJobs) {
                        pendingJobs.remove(job);
                        if (restartJobs != null)
                        {
                            synchronized (restartJobs) {
                                restartJobs.remove(job);
                            }
                        }
                        finishJob(job);
                    }
            }
            finally {
                activeRunners.remove(this);
            }
        }
    }
    private static HashSet<JobRunner> activeRunners = new HashSet<>();

    private static HashSet<Runnable> wakeLockJobs = new HashSet<>();

    /**
     * Removes the job from wakeLockJobs and releases and clears the shared lock once that set is
     * empty. A job started without a wake lock is not in the set, but it still triggers the empty
     * check.
     */
    private static void finishJob(Runnable job)
    {
        if (wakeLockJobs != null)
            synchronized (wakeLockJobs)
            {
                wakeLockJobs.remove(job);
                if (wakeLock != null)
                    if (wakeLockJobs.size() <= 0)
                    {
                        AppLog.logInfo("IndvThrd:", "remove wakeLock!");
                        wakeLock.release();
                        wakeLock = null;
                    }
            }
    }

    /**
     * Created in startJobWithWakeLock and released in finishJob, both under the wakeLockJobs lock.
     * null means no lock is held.
     */
    private static volatile PowerManager.WakeLock wakeLock;

    // запускает работу в отдельном треде; если она уже идет - помечает на перезапуск
    public static void startJob(Runnable job)
    {
        if (pendingJobs != null)
            synchronized (pendingJobs)
            {
                // A job already pending is not started again; its running thread reruns it once.
                // Several flags set before that rerun collapse into one, because restartJobs is a
                // set.
                if (pendingJobs.contains(job))
                    if (restartJobs != null)
                    {
                        synchronized (restartJobs)
                        {
                            restartJobs.add(job);
                        }
                        return;
                    }
                pendingJobs.add(job);
            }
        JobRunner jobRunner = new JobRunner(job);
        activeRunners.add(jobRunner);
        jobRunner.thread = new Thread(jobRunner);

        jobRunner.thread.start();
    }

    /**
     * Keeps the CPU awake while the job runs. All such jobs share one partial wake lock, which the
     * first of them acquires. It is held until finishJob sees no wake-lock job left.
     */
    public static void startJobWithWakeLock(Runnable job, Context context)
    {
        if (wakeLockJobs != null)
            synchronized (wakeLockJobs) {
                wakeLockJobs.add(job);
                // wakeLock берется один на все работы
                if (wakeLock == null) {
                    if (context == null)
                        context = ApplicationCustom.getAppContext();
                    // With no context even from the application, the method returns here and the
                    // job is not started.
                    if (context == null) {
                        AppLog.logError("IndvThrd:", "!!!! error no context for addJobToWakeLock job=" + (job != null ? job.toString() : "(null)"));
                        return;
                    }
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // If the power service is unavailable, the job still starts, only without a
                    // wake lock.
                    if (pm != null) {
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                SessionManager.makeWakeLockTag("IndThread_wake_lock"));
                        wakeLock.acquire();
                    }
                }
            }
        startJob(job);
    }
}
