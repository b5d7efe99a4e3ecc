package app.ui;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.sections.DatabaseHelper;

/**
 * Local search in marks: the rows of a marks query whose text column contains the search text, mapped by a
 * CursorMapper and delivered in pages as messages what=15221 (more follow) / 15222 (last page), arg1 = request
 * id, arg2 = 0 for the first page and 1 for the next ones, obj = ArrayList of the mapped rows. The pages go to
 * the target handler when one is given, else to every EventBus handler. A new search text replaces the running
 * request (after a short pause for typing).
 */
public class MarkLoader {

    public static final int MSG_PAGE = 15221;
    public static final int MSG_LAST_PAGE = 15222;
    private static final long TYPING_DELAY_MS = 300L;

    private static final AtomicInteger ids = new AtomicInteger(1);
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static Handler main;

    private final String baseSql;
    private final String column;
    private final Object target;
    private final int pageSize;
    private final int maxResults;
    private final CursorMapper mapper;

    private volatile String query;
    private volatile int requestId = -1;
    private volatile boolean cancelled = false;
    private Runnable pending;

    /**
     * @param query      text to find
     * @param baseSql    the marks query (its column order is what mapper reads)
     * @param column     the text column searched
     * @param target     a Handler receiving the pages, or any other owner (pages go through EventBus)
     * @param pageSize   rows per message
     * @param maxResults at most so many rows (-1: all)
     */
    public MarkLoader(String query, String baseSql, String column, Object target, int pageSize, int maxResults, CursorMapper mapper) {
        this.query = query;
        this.baseSql = baseSql;
        this.column = column;
        this.target = target;
        this.pageSize = pageSize > 0 ? pageSize : 10;
        this.maxResults = maxResults;
        this.mapper = mapper;
        schedule();
    }

    private static synchronized Handler main() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    /** Id of the current request (the arg1 of its messages). */
    public int getRequestId() {
        return requestId;
    }

    /** Makes sure the current request runs; returns its id. */
    public synchronized int start() {
        if (requestId < 0 || cancelled) {
            cancelled = false;
            schedule();
        }
        return requestId;
    }

    public void search(String text) {
        setQuery(text);
    }

    public void updateQuery(String text) {
        setQuery(text);
    }

    /** Replaces the search text and starts a new request. */
    public synchronized void setQuery(String text) {
        query = text;
        cancelled = false;
        schedule();
    }

    /** Stops the request; no more pages are delivered. */
    public synchronized void cancel() {
        cancelled = true;
        if (pending != null) {
            main().removeCallbacks(pending);
            pending = null;
        }
    }

    private synchronized void schedule() {
        if (pending != null) main().removeCallbacks(pending);
        final int id = ids.getAndIncrement();
        requestId = id;
        final String text = query;
        pending = new Runnable() {
            @Override
            public void run() {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        runQuery(id, text);
                    }
                });
            }
        };
        main().postDelayed(pending, TYPING_DELAY_MS);
    }

    private boolean stale(int id) {
        return cancelled || id != requestId;
    }

    /** The base query filtered on the text column (LIKE, case-insensitive for ASCII). */
    String buildSql(String text) {
        String pattern = (text != null ? text : "")
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
        return "SELECT * FROM (" + baseSql + ") WHERE " + column + " LIKE '%" + pattern + "%' ESCAPE '\\'";
    }

    private void runQuery(int id, String text) {
        if (stale(id)) return;
        ArrayList<Object> page = new ArrayList<Object>();
        int pageNo = 0;
        int total = 0;
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery(buildSql(text));
            if (c != null && c.moveToFirst()) {
                do {
                    if (stale(id)) return;
                    Object row = mapper != null ? mapper.map(c) : null;
                    if (row != null) {
                        page.add(row);
                        total++;
                    }
                    if (page.size() >= pageSize) {
                        deliver(id, MSG_PAGE, pageNo++, page);
                        page = new ArrayList<Object>();
                    }
                } while ((maxResults < 0 || total < maxResults) && c.moveToNext());
            }
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("MARKSEARCH", "search failed: " + text, e);
        } finally {
            if (c != null) c.close();
        }
        if (!stale(id)) {
            deliver(id, MSG_LAST_PAGE, pageNo, page);
        }
    }

    private void deliver(int id, int what, int pageNo, ArrayList<Object> rows) {
        int append = pageNo > 0 ? 1 : 0;
        if (target instanceof Handler) {
            ((Handler) target).obtainMessage(what, id, append, rows).sendToTarget();
        } else {
            EventBus.post(what, id, append, rows);
        }
    }
}
