package app.apps;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import app.sections.DatabaseHelper;
import app.session.BaseJob;
import app.session.ImageBuffer;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.AppLog;

/**
 * Base of the data managers ("areas"): a worker thread that receives the session records of one packet
 * index (through AppsController), stores them in the local database and tells its screens when done.
 * Levels: 0 stopped, 1 tables ready, 2 waiting for records, 4 processing records.
 */
public class BaseManager extends Thread implements AppsController.RecordReceiver {

    /** Queue the manager's outgoing jobs belong to. */
    protected int queueType = 0;
    /** Packet index of the records the manager receives. */
    protected int packetType = 0;
    /** Last local operation number written to the database. */
    protected int operationIncrement = 0;
    /** Records processed since the last reset. */
    protected int itemCount = 0;

    private volatile int level = 0;
    private volatile boolean running = false;
    private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    private static final Object BURST_END = new Object();

    public BaseManager() {
        super("BaseManager");
        setDaemon(true);
        Runnable starter = new Runnable() {
            @Override
            public void run() {
                startManager();
            }
        };
        Looper looper = Looper.getMainLooper();
        if (looper != null) {
            new Handler(looper).post(starter);
        } else {
            starter.run();
        }
    }

    /** Starts the worker once the subclass is fully constructed. */
    private synchronized void startManager() {
        if (!isAlive() && !running) {
            setName(getClass().getSimpleName());
            running = true;
            start();
        }
    }

    /** Creates/checks the manager's tables; false stops the manager. */
    public boolean initTables() {
        return DatabaseHelper.isWritable();
    }

    public int getLevel() {
        return level;
    }

    public boolean isRunning() {
        return running && level > 0;
    }

    private void setLevel(int newLevel) {
        if (level != newLevel) {
            level = newLevel;
            onStateChanged();
        }
    }

    public synchronized int nextOperationId() {
        return ++operationIncrement;
    }

    // ---------------------------------------------------------------- AppsController.RecordReceiver

    @Override
    public void onRecord(SessionManager.NetRecord record, ImageBuffer data) throws IOException {
        queue.offer(new Object[]{record, data});
    }

    @Override
    public void onRecordsDone() {
        queue.offer(new Object[]{BURST_END, null});
    }

    // ---------------------------------------------------------------- worker

    @Override
    public void run() {
        try {
            if (!initTables()) {
                AppLog.logError("MANAGER", getName() + ": tables not ready");
                running = false;
                return;
            }
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("MANAGER", getName() + " initTables", e);
            running = false;
            return;
        }
        setLevel(1);
        if (packetType > 0) {
            AppsController.registerReceiver(packetType, this);
        }
        setLevel(2);
        while (running) {
            Object[] item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            if (item[0] == BURST_END) {
                processingDone();
                notifyDone();
                setLevel(2);
                continue;
            }
            setLevel(4);
            try {
                processPacket((SessionManager.NetRecord) item[0], (ImageBuffer) item[1]);
                itemCount++;
            } catch (Exception e) {
                AppLog.logErrorWithThrowable("MANAGER", getName() + " record", e);
            }
            if (queue.isEmpty()) {
                setLevel(2);
            }
        }
        setLevel(0);
    }

    /** Stores one record; subclasses read their payload from buffer. */
    protected void processPacket(SessionManager.NetRecord record, ImageBuffer buffer) throws IOException {
        AppLog.logVerbose("MANAGER", getName() + " record " + record.describe());
    }

    /** A burst of records was stored. */
    protected void processingDone() {
    }

    /** A burst of records was stored (after processingDone). */
    protected void notifyDone() {
        AppLog.logInfo("MANAGER", getName() + " records done, count=" + itemCount);
    }

    protected void onStateChanged() {
    }

    /** Forgets what was counted/cached (after an owner change). */
    public void resetCache() {
        itemCount = 0;
    }

    // ---------------------------------------------------------------- outgoing records

    /**
     * Sends a record of packet index packetIndex on the session: the 6-int record header, then command, int
     * fields and the UTF-8 text with its byte length. Returns false when there is no session to take it.
     */
    public static boolean sendRecord(int packetIndex, int command, int[] fields, String text) {
        NetClient client = NetClient.getInstance();
        if (client == null) {
            return false;
        }
        int code = MessageCodes.makeCode(2, packetIndex);
        BaseJob job = new BaseJob(code, NetClient.getSessionRvsId());
        // record header (state, count, id, code, date, flags): the server routes the record by its code
        int[] header = {0, 1, NetClient.getSessionRvsId(), code, (int) (System.currentTimeMillis() / 1000L), 0};
        for (int h : header) {
            job.buffer.writeInt(h);
        }
        job.buffer.writeInt(command);
        if (fields != null) {
            for (int f : fields) {
                job.buffer.writeInt(f);
            }
        }
        byte[] bytes = text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        job.buffer.writeInt(bytes.length);
        job.buffer.putBytes(bytes);
        return client.addJob(job);
    }

    /** Reads a length-prefixed UTF-8 text written by sendRecord's format. */
    protected static String readText(ImageBuffer buffer) {
        int len = buffer.readInt();
        return buffer.readString(len);
    }
}
