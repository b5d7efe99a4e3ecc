/*
 * Runs Runnables one at a time on a single background thread, in list order, and can hold any of
 * them until a due time. Callers add work through enqueue, enqueueDelayed, executeNext or the
 * wake-lock path. Those that touch the list lock it, drop any earlier copy of the same job, set or
 * clear its due time in jobTimes, and notify the worker. The worker loop takes the first ready job
 * from pollReadyJob; otherwise it sleeps until the nearest due time or for a long idle wait. Jobs
 * added through addJobToWakeLock are tracked in activeJobs, and the partial wake lock is released
 * once that set empties after a job finishes.
 */
package app.ui;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import app.session.SessionManager;
import app.session.NetClient;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class JobQueue extends Thread
{
    /**
     * Set by pollReadyJob under the jobs lock and read straight after by run. It holds the
     * milliseconds until the earliest delayed job, or 0 when no job has a future due time.
     */
    private static long nextDelay;
    /**
     * The delayed job that nextDelay refers to; run uses it only in the wait log message.
     */
    private static Runnable earliestJob;

    /**
     * Holds the queue order, and is also the monitor that guards jobs, jobTimes, nextDelay and
     * earliestJob and that the worker waits on.
     */
    private static ArrayList<Runnable> jobs = new ArrayList<Runnable>();
    /**
     * Absolute due times in epoch milliseconds for delayed jobs; a job with no entry here is ready
     * at once.
     */
    private static HashMap<Runnable, Long> jobTimes = new HashMap<>();

    private static JobQueue instance;
    /**
     * Changed under the activeJobs lock and volatile, so the worker thread sees the current value
     * when it checks it outside that lock.
     */
    private static volatile PowerManager.WakeLock wakeLock;
    /**
     * Jobs queued through addJobToWakeLock that have not finished yet; the wake lock is kept while
     * this set is non-empty.
     */
    private static HashSet<Runnable> activeJobs = new HashSet<Runnable>();

    public static String LOG_TAG = "ONETHREAD";

    private JobQueue()
    {
    }

    public static void removeJob(Runnable job)
    {
        if (jobs == null)
            return;

        synchronized (jobs) {
            // Loops until remove finds nothing, so every occurrence of the job leaves the list
            // along with its due time.
            while (true) {
                boolean removed = jobs.remove(job);
                if (!removed)
                    break;
                jobTimes.remove(job);
            }
            // Wakes the worker so it recomputes its wait without the removed job.
            jobs.notify();
        }
    }


    public static void executeNext(Runnable job) {

        // Если очередь работ не создана, выходим, на всякий пожарный случай
        if (jobs == null) return;

        synchronized (jobs) {
            ensureThreadRunning();

            // Перемещаю новую работу в начало очереди, или просто добавляю, если ее нет
            jobs.remove(job);
            // Clearing the due time cancels any pending delay, and index 0 puts the job ahead of
            // all others because pollReadyJob scans from the front.
            jobTimes.remove(job);

            // нужно поместить на первое место, чтобы поток сразу заметил
            jobs.add(0, job);
            jobs.notify();
        }
    }

    /**
     * Acquires the partial wake lock on first use, registers job in activeJobs, then queues job
     * with the given delay. For example, with delay 3000 the device stays awake from this call
     * until the job has run about three seconds later and the set is empty.
     */
    public static void addJobToWakeLock(Runnable job, int delay, Context ctx) {

        ensureThreadRunning();

        try
        {
            if (activeJobs == null)
                return;

            synchronized (activeJobs)
            {
                activeJobs.add(job);

                if (wakeLock == null)
                {
                    if (ctx == null) {
                        // Falls back to the application context; if there is none, the job still
                        // runs but without a wake lock.
                        ctx = ApplicationCustom.getAppContext();
                    }

                    if (ctx != null) {
                        // Получаю WakeLock
                        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {

                            try
                            {
                                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SessionManager.makeWakeLockTag("1thread_wake_lock"));
                                wakeLock.acquire();
                            }
                            catch (Exception e)
                            {
                                // A failed acquire leaves wakeLock null, so the next call tries
                                // again.
                                wakeLock = null;
                            }
                        }
                    }
                    else {
                        AppLog.logError(LOG_TAG, "!!!! error no context for addJobToWakeLock job=" + (job != null ? job.toString() : "(null)"));
                    }
                }
            }   // synchronized (activeJobs)
        }
        finally
        {
            // the job is always queued, with the requested delay
            int safeDelay = delay;
            // Runs in finally, so the job is queued even when activeJobs is null or acquiring the
            // lock throws.
            JobQueue.enqueueDelayed(job, safeDelay);
        }
    }   // addJobToWakeLock()

    /**
     * Appends job at the tail with no due time; a job already present, delayed or not, loses its
     * old place and delay.
     */
    public static void enqueue(Runnable job)
    {
        if (jobs == null)
            return;

        synchronized (jobs) {
            ensureThreadRunning();

            // Удаляю работу, если такая случайно вдруг уже есть
            jobs.remove(job);
            jobTimes.remove(job);

            jobs.add(job);
            jobs.notify();
        }
    }

    public static void enqueueDelayed(Runnable job, int waitMs)
    {
        if (jobs == null)
            return;

        synchronized (jobs) {
            ensureThreadRunning();

            // Удаляю работу, если такая случайно вдруг уже есть
            jobs.remove(job);

            // put overwrites any earlier due time, e.g. waitMs 500 at now 10000 stores 10500. A
            // negative waitMs gives a time already past, so the job is ready at once.
            jobTimes.put(job, System.currentTimeMillis() + waitMs);
            jobs.add(job);
            jobs.notify();
        }
    }

    /** Runs job on the queue thread after delay ms, holding a wake lock meanwhile (push handling). */
    public static void schedule(Runnable job, int delay, Context ctx)
    {
        addJobToWakeLock(job, delay, ctx);
    }

    public static void postDelayed(Runnable job, int waitMs)
    {
        enqueueDelayed(job, waitMs);
    }

    public static void enqueueAtTime(Runnable job, int stamp, int sessionTime)
    {
        // stamp and sessionTime are seconds on the session clock; a sessionTime of 0 means the
        // current value is read from NetClient.
        int seconds = sessionTime == 0 ? NetClient.getSessionSeconds() : sessionTime;

        int deltaSeconds = stamp - seconds;

        // stamp <= stamp - seconds holds exactly when seconds is 0 or less, so the immediate
        // branch is taken only then. Otherwise the job waits deltaSeconds, e.g. stamp 100 at
        // second 90 gives 10000 ms, and a stamp already past gives a negative delay that
        // pollReadyJob treats as due.
        if (stamp <= deltaSeconds)
            enqueue(job);
        else
            enqueueDelayed(job, deltaSeconds * 1000);
    }

    public static void enqueueEarliest(Runnable job, Collection<Integer> stamps, int sessionTime)
    {
        if (stamps == null || stamps.isEmpty())
            return;

        // Zero is the unset marker, so a zero stamp is replaced by any later non-zero one. For
        // example, {0, 40, 25} yields 25; the result stays 0 only when every stamp is 0.
        int earliest = 0;

        for (Integer stamp : stamps)
            if (earliest == 0 || earliest > stamp)
                earliest = stamp;

        enqueueAtTime(job, earliest, sessionTime);
    }

    /**
     * Starts a fresh worker when none exists or the previous one has terminated; a Thread object
     * cannot be started twice, so a new instance is needed.
     */
    private static void ensureThreadRunning()
    {
        JobQueue t = getInstance();
        if (t == null)
            t = new JobQueue();
        else if (t.getState() == Thread.State.TERMINATED)
        {
            AppLog.logError(LOG_TAG, "Thread TERMINATED. so, run new");
            t = new JobQueue();
        }
        else
        {
            return;
        }

        instance = t;
        instance.start();
    }

    /**
     * Scans in list order and returns the first job with no due time or one at or before now,
     * without removing it. When none is ready, it leaves the nearest future job in earliestJob and
     * the milliseconds until it in nextDelay. For example, due times 1500 and 1300 at now 1000
     * give about 300. Callers must hold the jobs lock.
     */
    private static Runnable pollReadyJob()
    {
        earliestJob = null;
        long now = System.currentTimeMillis();
        nextDelay = 0;
        long earliestTime = 0;
        for (int i = 0; i < jobs.size(); i++)
        {
            Runnable job = jobs.get(i);
            Long time = jobTimes.get(job);
            if (time == null || time <= now)
            {
                return job;
            }

            if (earliestTime == 0 || time < earliestTime)
            {
                earliestTime = time;
                earliestJob = job;
            }
        }
        if (earliestJob != null)
        {
            // Uses a fresh clock reading, so the result can be 0 or negative if the due time
            // passed during the scan.
            nextDelay = earliestTime - System.currentTimeMillis();
        }
        return null;
    }

    @Override
    public void run()
    {
        // Thread.run with no Runnable target does nothing; the loop below is the worker.
        super.run();
        while (!isInterrupted())
        {
            try
            {
                // Достаю работу из начала очереди
                Runnable job = null;
                if (jobs != null)
                {
                    synchronized (jobs)
                    {
                        job = pollReadyJob();
                        if (job == null)
                        {
                            if (nextDelay > 0)
                            {

                                AppLog.logVerbose(LOG_TAG, "delay for task:" + earliestJob + " ms: " + nextDelay);
                                // wait releases the jobs lock, and any notify from an adder ends
                                // it early so a new or earlier job is considered.
                                jobs.wait(nextDelay);
                            }
                            else
                            {

                                // With nothing pending at all, a held wake lock is dropped and
                                // activeJobs is cleared, so the device is not kept awake while
                                // idle.
                                if (wakeLock != null) {
                                    AppLog.logError(LOG_TAG, "!!! wakelock error detected - no jobs");
                                    releaseWakeLock();
                                }
                                AppLog.logVerbose(LOG_TAG, "wait for tasks:");
                                // 2.5 min
                                jobs.wait(1000 * 150);
                            }
                        }
                        else
                        {
                            // The job leaves the list before it runs, so it can queue itself again
                            // from inside run.
                            jobs.remove(job);
                        }
                    }
                }

                // Если не удалось получить работу, жду следующей
                if (job == null)
                    continue;

                AppLog.logVerbose(LOG_TAG, "run task: " + job);

                CrashMarker.markJobStart(job);

                // Runs outside the jobs lock, so callers can queue work while the job executes; an
                // Exception is logged and the loop continues.
                try
                {
                    job.run();
                }
                catch (Exception ee)
                {
                    AppLog.logException(ee);
                    AppLog.logError(LOG_TAG, "!!! active job except = " + ee.getMessage());
                }
                finally
                {
                    CrashMarker.markJobEnd(job);
                }

                AppLog.logVerbose(LOG_TAG, "done task: " + job);

                if (activeJobs != null)
                {
                    synchronized (activeJobs)
                    {
                        // The lock is released only when the last tracked job finishes; jobs not
                        // queued through addJobToWakeLock are absent from the set and leave it
                        // unchanged.
                        activeJobs.remove(job);
                        if (wakeLock != null && activeJobs.size() == 0)
                        {
                            AppLog.logError(LOG_TAG, "take off WakeLock");
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }
                }

            }
            catch (InterruptedException ie)
            {
                // An interrupt during wait stops this worker for good; the next adder call starts
                // a new one through ensureThreadRunning.
                AppLog.logErrorWithThrowable(LOG_TAG, "STOPPED:", ie);
                releaseWakeLock();
                return;
            }
            catch (Exception e)
            {
                AppLog.logErrorWithThrowable(LOG_TAG, "run:", e);
            }
        }   // while
    }   // void run()

    /**
     * Clears activeJobs together with the lock; any exception is swallowed so the worker loop
     * keeps going.
     */
    private void releaseWakeLock() {
        AppLog.logError(LOG_TAG, "clearWakelocksIfNeeded");
        try {
            if (wakeLock != null && activeJobs != null) {
                synchronized (activeJobs) {
                    activeJobs.clear();
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean isQueued(Runnable r)
    {
        if (jobs == null)
            return false;

        synchronized (jobs)
        {
            // Checks list membership only, so a job that is currently running reports false.
            return jobs.contains(r);
        }
    }

    public static JobQueue getInstance() {
        return instance;
    }
}   // JobQueue
