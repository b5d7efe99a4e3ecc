package app.session;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import app.ui.StreamCipher;

/** Reading side of the session socket: big-endian ints, sized blocks and frames, decrypted once {@link #cipher} is set. */
public class InputReader {

    /** Largest frame or block the client accepts. */
    public static final int MAX_SIZE = 16 * 1024 * 1024;

    /** Set by the handshake; from then on every byte read is decrypted with it. */
    public StreamCipher cipher = null;

    private final Socket socket;
    private final InputStream in;
    private final int defaultTimeoutMs;
    private int currentTimeoutMs = -1;

    public InputReader(Socket socket, InputStream in, int defaultTimeoutMs) {
        this.socket = socket;
        this.in = in;
        this.defaultTimeoutMs = defaultTimeoutMs;
    }

    public int available() throws IOException {
        return in.available();
    }

    private void setTimeout(int timeoutMs) throws IOException {
        int t = timeoutMs > 0 ? timeoutMs : defaultTimeoutMs;
        if (socket != null && t != currentTimeoutMs) {
            socket.setSoTimeout(t);
            currentTimeoutMs = t;
        }
    }

    private int readRaw() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new NetException(MessageCodes.ERR_DROPPED, "connection closed by server");
        }
        byte v = (byte) b;
        return cipher != null ? cipher.decrypt(v) : v;
    }

    /** One command byte; waits at most timeoutMs (0: the default read timeout). */
    public byte readByte(int timeoutMs) throws IOException {
        setTimeout(timeoutMs);
        return (byte) readRaw();
    }

    public int readInt() throws IOException {
        setTimeout(0);
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (readRaw() & 0xFF);
        }
        return v;
    }

    /** A block size; values above MAX_SIZE end the session. */
    public int readSize() throws IOException {
        int size = readInt();
        if (size > MAX_SIZE) {
            throw new NetException(MessageCodes.ERR_BAD_FRAME, "block size " + size);
        }
        return size;
    }

    /** Fills the whole array. */
    public void read(byte[] target) throws IOException {
        setTimeout(0);
        int off = 0;
        while (off < target.length) {
            int n = in.read(target, off, target.length - off);
            if (n < 0) {
                throw new NetException(MessageCodes.ERR_DROPPED, "connection closed by server");
            }
            off += n;
        }
        if (cipher != null) {
            cipher.decrypt(target, 0, target.length);
        }
    }

    /** The size and payload of a frame whose type byte was already read; the buffer is left at position 0. */
    public void readFrame(int frameType, ImageBuffer into) throws IOException {
        int size = readSize();
        if (size < 0) {
            throw new NetException(MessageCodes.ERR_BAD_FRAME, "negative frame size");
        }
        byte[] payload = new byte[size];
        read(payload);
        into.reset();
        into.setType(frameType);
        into.putBytes(payload);
        into.setPosition(0);
    }
}
