package app.ui;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique tags of file transfer notifications ("download_N" / "upload_N"). */
public class NotificationIds {

    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000L % 100000L));

    /** A new tag for a download (true) or an upload (false). */
    public static String nextTag(boolean download) {
        return (download ? "download_" : "upload_") + counter.incrementAndGet();
    }
}
