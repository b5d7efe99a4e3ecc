package app.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Growable big-endian byte buffer: one frame's payload (type, cursor, optional numbered parts) or image bytes. */
public class ImageBuffer {

    private static final int PART_HEADER = 8;

    private byte[] data = new byte[256];
    private int length = 0;
    private int position = 0;
    private int type = 0;
    /** after begin(): every write cuts the content at the end of what it wrote */
    private boolean rewrite = false;
    private boolean modified = false;

    // parts: the flat content is a list of [int id][int length][bytes]
    private TreeMap<Integer, byte[]> parts = null;
    private boolean plainParts = false;
    private boolean partsDirty = false;
    private int selected = 0;
    private byte[] flatData = null;
    private int flatLength = 0;

    private InputStream pendingStream = null;
    private int quality = 0;

    public ImageBuffer() {
    }

    // ---- whole buffer ----

    /** Empties the buffer (content, parts, type, cursor). */
    public void reset() {
        length = 0;
        position = 0;
        type = 0;
        rewrite = false;
        modified = false;
        parts = null;
        plainParts = false;
        partsDirty = false;
        selected = 0;
        flatData = null;
        flatLength = 0;
        pendingStream = null;
    }

    /** Starts a new frame of the given type. */
    public void writeCommand(int frameType) {
        reset();
        type = frameType;
    }

    public void setType(int frameType) {
        type = frameType;
    }

    public int getType() {
        return type;
    }

    /** Moves to the start of the current content; the following writes replace it. */
    public void begin() {
        position = 0;
        rewrite = true;
    }

    public int length() {
        return length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        if (pos < 0 || pos > length) {
            throw new IndexOutOfBoundsException("position " + pos + " of " + length);
        }
        position = pos;
    }

    public void seek(int pos) {
        setPosition(pos);
    }

    /** The position that lies count bytes after the cursor. */
    public int positionAfter(int count) {
        return position + count;
    }

    public int remaining() {
        return length - position;
    }

    public int getRemaining() {
        return remaining();
    }

    /** Moves the cursor forward; past the end the content grows with zero bytes. */
    public void skip(int count) {
        int target = position + count;
        if (target > length) {
            ensureCapacity(target);
            Arrays.fill(data, length, target, (byte) 0);
            length = target;
            modified = true;
        }
        position = target;
    }

    // ---- writing ----

    private void ensureCapacity(int size) {
        if (size > data.length) {
            data = Arrays.copyOf(data, Math.max(size, data.length * 2));
        }
    }

    private void wrote() {
        if (rewrite || position > length) {
            length = position;
        }
        modified = true;
    }

    public void putByte(int value) {
        ensureCapacity(position + 1);
        data[position++] = (byte) value;
        wrote();
    }

    public void putBytes(byte[] bytes) {
        putBytes(bytes, 0, bytes.length);
    }

    public void putBytes(byte[] bytes, int offset, int count) {
        ensureCapacity(position + count);
        System.arraycopy(bytes, offset, data, position, count);
        position += count;
        wrote();
    }

    public void writeInt(int value) {
        ensureCapacity(position + 4);
        data[position++] = (byte) (value >>> 24);
        data[position++] = (byte) (value >>> 16);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
        wrote();
    }

    public void writeShort(int value) {
        ensureCapacity(position + 2);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
        wrote();
    }

    /** Four flag bytes, in the given order. */
    public void writeFlags(int f1, int f2, int f3, int f4) {
        putByte(f1);
        putByte(f2);
        putByte(f3);
        putByte(f4);
    }

    /** A control command: command code and two arguments. */
    public void putCommand(int command, int arg1, int arg2) {
        writeInt(command);
        writeInt(arg1);
        writeInt(arg2);
    }

    /** UTF-8 bytes of the text, without a length. */
    public void writeString(String text) {
        putBytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- reading ----

    private void need(int count) {
        if (position + count > length) {
            throw new BufferUnderflowException();
        }
    }

    public byte readByte() {
        need(1);
        return data[position++];
    }

    /** Unsigned 16-bit value. */
    public int readShort() {
        need(2);
        int v = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
        position += 2;
        return v;
    }

    public int readInt() {
        need(4);
        int v = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
                | ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
        position += 4;
        return v;
    }

    public byte[] readBytes(int count) {
        need(count);
        byte[] out = Arrays.copyOfRange(data, position, position + count);
        position += count;
        return out;
    }

    /** count bytes as UTF-8 text. */
    public String readString(int count) {
        if (count <= 0) {
            return "";
        }
        need(count);
        String s = new String(data, position, count, StandardCharsets.UTF_8);
        position += count;
        return s;
    }

    /** The rest of the content as UTF-8 text. */
    public String readRest() {
        return readString(remaining());
    }

    // ---- streams and images ----

    /** Appends everything the stream holds (the stream is not closed). */
    public void readFrom(InputStream in) throws IOException {
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            putBytes(chunk, 0, n);
        }
    }

    /** Sets a stream whose bytes become the content when they are first asked for. */
    public void setStream(InputStream in) {
        pendingStream = in;
    }

    /** JPEG quality (1-100) to re-encode image content with; 0 keeps the bytes as they are. */
    public void setQuality(int q) {
        quality = q;
    }

    private void loadPending() throws IOException {
        if (pendingStream != null) {
            InputStream in = pendingStream;
            pendingStream = null;
            reset();
            readFrom(in);
            position = 0;
        }
        if (quality > 0 && quality <= 100 && length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, length);
            if (bmp != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
                bmp.recycle();
                reset();
                putBytes(out.toByteArray());
                position = 0;
            }
            quality = 0;
        }
    }

    /** The content, after reading a pending stream and applying the quality. */
    public byte[] toBytes() throws IOException {
        loadPending();
        return toByteArray();
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }

    public byte[] getData() {
        return toByteArray();
    }

    // ---- parts ----

    private void parseParts() {
        parts = new TreeMap<Integer, byte[]>();
        plainParts = false;
        int p = 0;
        boolean ok = length > 0;
        while (ok && p < length) {
            if (p + PART_HEADER > length) {
                ok = false;
                break;
            }
            int id = readIntAt(p);
            int len = readIntAt(p + 4);
            if (id <= 0 || len < 0 || p + PART_HEADER + len > length) {
                ok = false;
                break;
            }
            parts.put(id, Arrays.copyOfRange(data, p + PART_HEADER, p + PART_HEADER + len));
            p += PART_HEADER + len;
        }
        if (!ok) {
            // not a part list: the whole content is one record, part 1
            parts.clear();
            parts.put(1, Arrays.copyOf(data, length));
            plainParts = true;
        }
        partsDirty = false;
    }

    private int readIntAt(int p) {
        return ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16) | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
    }

    private void storeView() {
        if (selected > 0 && modified) {
            parts.put(selected, Arrays.copyOf(data, length));
            partsDirty = true;
        }
        modified = false;
    }

    private void rebuildFlat() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (plainParts && parts.size() == 1 && parts.containsKey(1)) {
            byte[] b = parts.get(1);
            out.write(b, 0, b.length);
        } else {
            for (Map.Entry<Integer, byte[]> e : parts.entrySet()) {
                byte[] b = e.getValue();
                writeIntTo(out, e.getKey());
                writeIntTo(out, b.length);
                out.write(b, 0, b.length);
            }
        }
        byte[] flat = out.toByteArray();
        if (selected == 0) {
            data = Arrays.copyOf(flat, Math.max(flat.length, 16));
            length = flat.length;
            position = Math.min(position, length);
        } else {
            flatData = flat;
            flatLength = flat.length;
        }
        partsDirty = false;
    }

    private static void writeIntTo(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Makes part n (n > 0) or the whole content (n = 0) the one the cursor works on, at its start. */
    public void select(int n) {
        if (n == selected) {
            position = 0;
            rewrite = false;
            return;
        }
        if (n > 0 && parts == null) {
            if (selected != 0) {
                throw new IllegalStateException("parts not loaded");
            }
            parseParts();
        }
        storeView();
        if (selected == 0) {
            flatData = Arrays.copyOf(data, length);
            flatLength = length;
        }
        if (n == 0) {
            selected = 0;
            if (partsDirty) {
                rebuildFlat();
            } else {
                data = Arrays.copyOf(flatData, Math.max(flatLength, 16));
                length = flatLength;
            }
            flatData = null;
        } else {
            byte[] part = parts.get(n);
            if (part == null) {
                part = new byte[0];
            }
            selected = n;
            data = Arrays.copyOf(part, Math.max(part.length, 16));
            length = part.length;
        }
        position = 0;
        rewrite = false;
        modified = false;
    }

    /** Loads the part table from the content, or writes edited parts back into the content. */
    public void prepare() {
        if (parts == null) {
            if (selected == 0) {
                parseParts();
            }
            return;
        }
        storeView();
        if (partsDirty) {
            rebuildFlat();
        }
    }

    /** Replaces part n with the UTF-8 bytes of the text. */
    public void writeBits(int n, String text) {
        if (parts == null) {
            prepare();
        }
        storeView();
        byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        parts.put(n, b);
        if (plainParts && n != 1) {
            plainParts = false;
        }
        partsDirty = true;
        if (selected == n) {
            data = Arrays.copyOf(b, Math.max(b.length, 16));
            length = b.length;
            position = 0;
        }
    }

    /** Writes edited parts back into the content. */
    public void flush() {
        if (parts != null) {
            storeView();
            if (partsDirty) {
                rebuildFlat();
            }
        }
    }

    @Override
    public String toString() {
        return String.format("ImageBuffer{type=%d,len=%d,pos=%d,part=%d}", type, length, position, selected);
    }
}
