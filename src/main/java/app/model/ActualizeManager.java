package app.model;

import java.util.LinkedHashSet;

import app.session.NetClient;
import app.ui.AppLog;

/** Keeps the locally cached elements up to date: queues stale elements and re-reads them while running. */
public class ActualizeManager {

    private static final LinkedHashSet<Element> queue = new LinkedHashSet<>();
    private static boolean running = false;
    private static Thread worker = null;

    /** Marks an element as changed; with force it is re-read even while paused. */
    public static void actualize(Element element, boolean force) {
        if (element == null) {
            return;
        }
        synchronized (queue) {
            queue.add(element);
            if (force || running) {
                queue.notifyAll();
            }
        }
        if (force && !running) {
            drain();
        }
    }

    public static void start() {
        synchronized (queue) {
            running = true;
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loop();
                    }
                }, "ActualizeManager");
                worker.setDaemon(true);
                worker.start();
            }
            queue.notifyAll();
        }
    }

    public static void pause() {
        synchronized (queue) {
            running = false;
        }
    }

    private static void loop() {
        while (true) {
            synchronized (queue) {
                while (!running || queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            drain();
        }
    }

    private static void drain() {
        while (true) {
            Element next;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                next = queue.iterator().next();
                queue.remove(next);
            }
            try {
                next.loadFromDb();
            } catch (Exception e) {
                AppLog.logWarning("ACTUAL", "reload " + next + " failed: " + e.getMessage() + " online=" + NetClient.isOnline());
            }
        }
    }
}
