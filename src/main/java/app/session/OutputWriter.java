package app.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.ui.AppLog;
import app.ui.StreamCipher;

/** Writing side of the session socket: bytes are collected (encrypted once {@link #cipher} is set) and sent by flush(). */
public class OutputWriter {

    /** Set by the handshake; from then on every byte written is encrypted with it. */
    public StreamCipher cipher = null;

    private final OutputStream out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public OutputWriter(OutputStream out) {
        this.out = out;
    }

    public synchronized void writeByte(byte b) {
        pending.write(cipher != null ? cipher.encrypt(b) : b);
    }

    public synchronized void writeInt(int v) {
        writeByte((byte) (v >>> 24));
        writeByte((byte) (v >>> 16));
        writeByte((byte) (v >>> 8));
        writeByte((byte) v);
    }

    public synchronized void write(byte[] bytes) {
        byte[] copy = bytes.clone();
        if (cipher != null) {
            cipher.encrypt(copy, 0, copy.length);
        }
        pending.write(copy, 0, copy.length);
    }

    /** Queues a frame: type byte, payload size, payload. */
    public synchronized void sendBuffer(ImageBuffer buffer, String label) {
        byte[] payload = buffer.toByteArray();
        writeByte((byte) buffer.getType());
        writeInt(payload.length);
        write(payload);
        AppLog.logInfo(NetClient.LOG_TAG, String.format("send frame type=%d len=%d (%s)", buffer.getType(), payload.length, label));
    }

    public synchronized void flush() throws IOException {
        if (pending.size() > 0) {
            pending.writeTo(out);
            pending.reset();
        }
        out.flush();
    }
}
