// Stand-in for the app's backend (test/start-command code, never part of the app): the session wire
// format as the server side sees it -- big-endian ints, frames (type byte + int size + payload), the
// per-direction AES-CTR stream cipher, record building (6-int header) and catalog (1006) entries.
package talvovan.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The session's byte-level format, written from the server's side. */
public final class Wire {

    /** Command and frame bytes (the same values the client's Job uses). */
    public static final int CMD_OK = 0x01;
    public static final int CMD_CONTROL = 0x02;
    public static final int CMD_LOGOUT_DONE = 0x03;
    public static final int CMD_ERROR = 0x04;
    public static final int CMD_ACK = 0x05;
    public static final int CMD_PUBLIC_KEY = 0x06;
    public static final int CMD_KEY_ACCEPTED = 0x08;
    public static final int CMD_USER_INFO = 0x0A;
    public static final int CMD_FAST_ONLINE = 0x19;
    public static final int CMD_RECORD = 0x1F;
    public static final int CMD_KEEP_ALIVE = 0x20;
    public static final int CMD_PARTS = 0x21;

    /** Control commands (int command, int arg1, int arg2 in a 0x02 frame). */
    public static final int CTL_LOGOUT = 44;
    public static final int CTL_SUBSCRIBE = 45;

    /** Error codes the client knows (MessageCodes). */
    public static final int ERR_UNEXPECTED_COMMAND = -7;
    public static final int ERR_NEED_AUTHORIZATION = -13;
    public static final int ERR_KEY_EXCHANGE = -15;
    public static final int ERR_BAD_FRAME = -16;

    public static final int MAX_FRAME = 16 * 1024 * 1024;

    /** Packet index of catalog records and of channel history requests. */
    public static final int CATALOG_PACKET = 1006;
    public static final int HISTORY_REQUEST = 1020;
    /** Packet indexes of channel posts and private messages (ChannelStorage, MessageSubscriber). */
    public static final int POSTS_PACKET = 1011;
    public static final int MESSAGES_PACKET = 1013;

    private Wire() {
    }

    public static int makeCode(int type, int index) {
        return (type << 16) | (index & 0xFFFF);
    }

    public static int typeOf(int code) {
        return code >>> 16;
    }

    public static int subIndex(int code) {
        return code & 0xFFFF;
    }

    /**
     * AES-128 in counter mode, one byte at a time. The client-to-server direction starts its counter at all
     * zeroes, the server-to-client direction at 0x80 00..00; the counter is a 128-bit big-endian number.
     */
    public static final class StreamCipher {
        private final Cipher aes;
        private final byte[] counter = new byte[16];
        private final byte[] keystream = new byte[16];
        private int used = 16;

        public StreamCipher(byte[] key, boolean serverToClient) {
            if (key == null || key.length != 16) {
                throw new IllegalArgumentException("session key must be 16 bytes");
            }
            try {
                aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES not available", e);
            }
            counter[0] = (byte) (serverToClient ? 0x80 : 0x00);
        }

        public byte apply(byte b) {
            if (used == 16) {
                try {
                    aes.doFinal(counter, 0, 16, keystream, 0);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("AES failure", e);
                }
                for (int i = 15; i >= 0; i--) {
                    if (++counter[i] != 0) {
                        break;
                    }
                }
                used = 0;
            }
            return (byte) (b ^ keystream[used++]);
        }

        public void apply(byte[] buf, int off, int len) {
            for (int i = off; i < off + len; i++) {
                buf[i] = apply(buf[i]);
            }
        }
    }

    /** Reading side of one connection (decrypts once a cipher is set). */
    public static final class In {
        private final InputStream in;
        public StreamCipher cipher;

        public In(InputStream in) {
            this.in = in;
        }

        public int readByte() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("client closed the connection");
            }
            byte v = (byte) b;
            return (cipher != null ? cipher.apply(v) : v) & 0xFF;
        }

        public int readInt() throws IOException {
            int v = 0;
            for (int i = 0; i < 4; i++) {
                v = (v << 8) | readByte();
            }
            return v;
        }

        public byte[] readBytes(int n) throws IOException {
            byte[] out = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(out, off, n - off);
                if (r < 0) {
                    throw new EOFException("client closed the connection");
                }
                off += r;
            }
            if (cipher != null) {
                cipher.apply(out, 0, n);
            }
            return out;
        }

        /** A sized block (int size + bytes). */
        public byte[] readBlock() throws IOException {
            int size = readInt();
            if (size < 0 || size > MAX_FRAME) {
                throw new IOException("bad block size " + size);
            }
            return readBytes(size);
        }
    }

    /** Writing side of one connection: collects bytes (encrypted once a cipher is set) until flush. */
    public static final class Out {
        private final OutputStream out;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        public StreamCipher cipher;

        public Out(OutputStream out) {
            this.out = out;
        }

        public void writeByte(int b) {
            byte v = (byte) b;
            pending.write(cipher != null ? cipher.apply(v) : v);
        }

        public void writeInt(int v) {
            writeByte(v >>> 24);
            writeByte(v >>> 16);
            writeByte(v >>> 8);
            writeByte(v);
        }

        public void write(byte[] bytes) {
            byte[] copy = bytes.clone();
            if (cipher != null) {
                cipher.apply(copy, 0, copy.length);
            }
            pending.write(copy, 0, copy.length);
        }

        /** A frame: type byte, payload size, payload. */
        public void frame(int type, byte[] payload) {
            writeByte(type);
            writeInt(payload.length);
            write(payload);
        }

        public void flush() throws IOException {
            pending.writeTo(out);
            pending.reset();
            out.flush();
        }
    }

    /** Reads big-endian values out of a received payload. */
    public static final class Reader {
        private final byte[] data;
        private int pos;

        public Reader(byte[] data) {
            this.data = data;
        }

        public int remaining() {
            return data.length - pos;
        }

        public int readInt() throws IOException {
            if (remaining() < 4) {
                throw new IOException("payload too short");
            }
            int v = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                    | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            pos += 4;
            return v;
        }

        public byte[] readBytes(int n) throws IOException {
            if (n < 0 || remaining() < n) {
                throw new IOException("payload too short");
            }
            byte[] out = new byte[n];
            System.arraycopy(data, pos, out, 0, n);
            pos += n;
            return out;
        }

        public byte[] rest() throws IOException {
            return readBytes(remaining());
        }
    }

    /** Builds a payload: big-endian ints and shorts, bytes, UTF-8 text. */
    public static final class Builder {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        public Builder putByte(int b) {
            buf.write(b);
            return this;
        }

        public Builder putShort(int v) {
            buf.write(v >>> 8);
            buf.write(v);
            return this;
        }

        public Builder putInt(int v) {
            buf.write(v >>> 24);
            buf.write(v >>> 16);
            buf.write(v >>> 8);
            buf.write(v);
            return this;
        }

        public Builder putBytes(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        public int size() {
            return buf.size();
        }

        public byte[] toBytes() {
            return buf.toByteArray();
        }
    }

    public static byte[] utf8(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A record payload: the 6-int header (state, count, id, code, day, flags) as the client's
     * SessionManager.NetRecord.readFrom reads it, then the body.
     */
    public static byte[] record(int state, int count, int id, int code, int day, int flags, byte[] body) {
        Builder b = new Builder().putInt(state).putInt(count).putInt(id).putInt(code).putInt(day).putInt(flags);
        if (body != null) {
            b.putBytes(body);
        }
        return b.toBytes();
    }

    /**
     * Builds the body of a catalog (1006) record as CatalogStore.processPacket reads it: 4 + 16 bytes
     * (operation id, four reserved ints), then entries of command byte, table byte, short size and fields.
     */
    public static final class CatalogPacket {
        private final Builder entries = new Builder();
        private int count = 0;

        private CatalogPacket entry(int command, int table, Builder fields) {
            byte[] f = fields.toBytes();
            entries.putByte(command).putByte(table).putShort(f.length).putBytes(f);
            count++;
            return this;
        }

        /** Adds or replaces a catalog (table 1): id, reserved int, sizes, name, content. */
        public CatalogPacket catalog(int catalogId, String name, String content) {
            byte[] n = utf8(name);
            byte[] c = utf8(content);
            return entry(1, 1, new Builder().putInt(catalogId).putInt(0).putInt(n.length).putInt(c.length).putBytes(n).putBytes(c));
        }

        /** Adds or replaces an element (table 2) of a catalog type. */
        public CatalogPacket element(int elementId, int catalogId, String name, String content) {
            byte[] n = utf8(name);
            byte[] c = utf8(content);
            return entry(1, 2, new Builder().putInt(elementId).putInt(catalogId).putInt(n.length).putInt(c.length).putBytes(n).putBytes(c));
        }

        /** Adds a link (table 3) between two elements. */
        public CatalogPacket link(int id1, int cat1, int id2, int cat2, int tag) {
            return entry(1, 3, new Builder().putInt(id1).putInt(cat1).putInt(id2).putInt(cat2).putInt(tag));
        }

        public CatalogPacket deleteElement(int elementId, int catalogId) {
            return entry(3, 2, new Builder().putInt(elementId).putInt(catalogId));
        }

        public CatalogPacket deleteLink(int id1, int cat1, int id2, int cat2) {
            return entry(3, 3, new Builder().putInt(id1).putInt(cat1).putInt(id2).putInt(cat2));
        }

        public int size() {
            return count;
        }

        /** The record payload (header + body) with the given operation id and date. */
        public byte[] toRecord(int operationId, int date) {
            Builder body = new Builder().putInt(operationId).putInt(0).putInt(0).putInt(0).putInt(0);
            body.putBytes(entries.toBytes());
            return record(0, count, operationId, makeCode(0, CATALOG_PACKET), date, 0, body.toBytes());
        }
    }
}
