package app.session;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.apps.AppsController;
import app.ui.AppLog;

/** One exchange with the server run by NetClient's thread; a plain Job dispatches what the server sends unasked. */
public class Job {

    /** Frame and command bytes of the session protocol (WIRE.md). */
    public static final byte CMD_OK = 0x01;
    public static final byte CMD_CONTROL = 0x02;
    public static final byte CMD_LOGOUT_DONE = 0x03;
    public static final byte CMD_ERROR = 0x04;
    public static final byte CMD_ACK = 0x05;
    public static final byte CMD_USER_INFO = 0x0A;
    public static final byte CMD_RECORD = 0x1F;
    public static final byte CMD_KEEP_ALIVE = 0x20;
    public static final byte CMD_PARTS = 0x21;

    /** Jobs that declare the same {@link #getKey()} never wait in the queue twice. */
    public interface SingleInstance {
        boolean conflictsWith(Job other);
    }

    public static volatile Job activeJob = null;
    public static final Map<Object, Job> jobsByKey = new HashMap<Object, Job>();

    public int attempts = 0;
    public int errorCode = 0;
    public int result = 0;
    public int status = 0;
    /** who created the job (NetClient, a screen controller, ...) */
    public Object owner = null;
    /** id of the user the job acts for */
    public int ownerId = 0;
    public ImageBuffer buffer = new ImageBuffer();

    protected Handler handler = null;
    private final ArrayList<Runnable> completions = new ArrayList<Runnable>();
    private boolean released = false;

    public Job() {
    }

    /** Forgets the keys of queued jobs (the queue is being dropped). */
    public static void clearActive() {
        synchronized (jobsByKey) {
            jobsByKey.clear();
        }
    }

    /** Handler that receives the job's result as message what=15, arg1=error code, obj=job. */
    public Job setHandler(Handler target) {
        handler = target;
        return this;
    }

    public Handler getHandler() {
        return handler;
    }

    public Handler getOwnerHandler() {
        return handler;
    }

    public Handler getTargetHandler() {
        return handler;
    }

    public int getOwnerId() {
        return ownerId;
    }

    /** Jobs with a key run one at a time per key; null means no such limit. */
    public Object getKey() {
        return null;
    }

    public boolean needsListener() {
        return false;
    }

    public boolean needsSubscriber() {
        return false;
    }

    /** Runs when the job is released (done, failed or dropped). */
    public void onComplete(Runnable r) {
        if (r != null) {
            synchronized (completions) {
                completions.add(r);
            }
        }
    }

    public String getErrorText() {
        return errorCode == 0 ? "" : MessageCodes.getText(errorCode);
    }

    public String getErrorMessage() {
        return getErrorText();
    }

    public void fail(int code) {
        errorCode = code;
        result = code;
        status = code;
    }

    public void reset() {
        attempts = 0;
        errorCode = 0;
        result = 0;
        status = 0;
        released = false;
    }

    public void dispatchEvent(int what, int arg1, int arg2, Job job) {
        Handler h = getHandler();
        if (h != null) {
            h.obtainMessage(what, arg1, arg2, job).sendToTarget();
        }
    }

    /** Reports the result once, runs the completions and frees the job's key. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        Object key = getKey();
        if (key != null) {
            synchronized (jobsByKey) {
                if (jobsByKey.get(key) == this) {
                    jobsByKey.remove(key);
                }
            }
        }
        if (activeJob == this) {
            activeJob = null;
        }
        dispatchEvent(15, errorCode, 0, this);
        ArrayList<Runnable> todo;
        synchronized (completions) {
            todo = new ArrayList<Runnable>(completions);
            completions.clear();
        }
        for (Runnable r : todo) {
            try {
                r.run();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /** Base part of every job: marks it active. Subclasses send their request after calling it. */
    public void execute(NetClient client) throws NetException, IOException, InterruptedException {
        activeJob = this;
        if (owner == null) {
            owner = client;
        }
    }

    /**
     * Checks a command byte read from the server against the one expected. Packets the server sends on
     * its own (records, keep-alive probes) are handled on the way; a waiting job then reads the next byte.
     * An error packet (0x04 + int code) sets errorCode; any other byte sets ERR_UNEXPECTED_COMMAND.
     */
    public boolean checkCommand(NetClient client, byte cmd, byte expected) throws NetException, IOException {
        final boolean passive = getClass() == Job.class;
        while (true) {
            if (cmd == expected) {
                return true;
            }
            if (cmd == CMD_RECORD) {
                receiveRecord(client);
            } else if (cmd == CMD_KEEP_ALIVE) {
                new KeepAliveJob(true).execute(client);
            } else if (cmd == CMD_ERROR) {
                int code = client.getReader().readInt();
                errorCode = code != 0 ? code : MessageCodes.ERR_UNEXPECTED_COMMAND;
                result = errorCode;
                status = errorCode;
                AppLog.logWarning(NetClient.LOG_TAG, String.format("server error %d for %s", errorCode, this));
                if (passive) {
                    throw new NetException(errorCode, "session closed by server");
                }
                return false;
            } else {
                errorCode = MessageCodes.ERR_UNEXPECTED_COMMAND;
                result = errorCode;
                status = errorCode;
                AppLog.logError(NetClient.LOG_TAG, String.format("unexpected command %d (expected %d) in %s", cmd, expected, this));
                return false;
            }
            if (passive) {
                return true;
            }
            cmd = client.getReader().readByte(0);
        }
    }

    private void receiveRecord(NetClient client) throws IOException {
        ImageBuffer frame = new ImageBuffer();
        client.getReader().readFrame(CMD_RECORD, frame);
        SessionManager.NetRecord record = new SessionManager.NetRecord();
        try {
            record.readFrom(frame);
        } catch (RuntimeException e) {
            throw new NetException(MessageCodes.ERR_BAD_FRAME, "record shorter than its header");
        }
        AppsController.dispatchRecord(record, frame);
    }

    @Override
    public String toString() {
        return String.format("%s{err=%d,owner=%d}", getClass().getSimpleName(), errorCode, ownerId);
    }
}
