package app.ui;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Writes a multipart/form-data body: writeStart opens it with "--boundary", each part is written with its
 * headers and content (a part after the first passes separate=true to put "CRLF--boundary" before it),
 * writeEnd closes it with "CRLF--boundary--".
 */
public class MultipartWriter {

    private static final String CRLF = "\r\n";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static void ascii(DataOutputStream out, String s) throws IOException {
        out.write(s.getBytes(UTF8));
    }

    /** The opening delimiter. */
    public static void writeStart(DataOutputStream out, String boundary) throws IOException {
        ascii(out, "--" + boundary + CRLF);
    }

    public static void start(DataOutputStream out, String boundary) throws IOException {
        writeStart(out, boundary);
    }

    public static void writeBoundary(DataOutputStream out, String boundary) throws IOException {
        writeStart(out, boundary);
    }

    public static void writeBoundaryStart(DataOutputStream out, String boundary) throws IOException {
        writeStart(out, boundary);
    }

    public static void writeStartBoundary(DataOutputStream out, String boundary) throws IOException {
        writeStart(out, boundary);
    }

    /** The closing delimiter; flushes the stream. */
    public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
        ascii(out, CRLF + "--" + boundary + "--" + CRLF);
        out.flush();
    }

    public static void writeClosing(DataOutputStream out, String boundary) throws IOException {
        writeEnd(out, boundary);
    }

    public static void writeBoundaryEnd(DataOutputStream out, String boundary) throws IOException {
        writeEnd(out, boundary);
    }

    private static void partHeader(DataOutputStream out, String boundary, String disposition, String mimeType, boolean separate) throws IOException {
        if (separate) {
            ascii(out, CRLF + "--" + boundary + CRLF);
        }
        ascii(out, disposition + CRLF);
        if (mimeType != null && mimeType.length() > 0) {
            ascii(out, "Content-Type: " + mimeType + CRLF);
        }
        ascii(out, CRLF);
    }

    /** A part with the given Content-Disposition header line and content bytes. */
    public static void writePart(DataOutputStream out, String boundary, String disposition, String mimeType, byte[] data, boolean separate) throws IOException {
        partHeader(out, boundary, disposition, mimeType, separate);
        if (data != null) out.write(data);
    }

    /** A file part: the content is copied from in, which is closed. */
    public static void writeFilePart(DataOutputStream out, String boundary, String disposition, String mimeType, InputStream in, boolean separate) throws IOException {
        partHeader(out, boundary, disposition, mimeType, separate);
        if (in == null) return;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

    public static void writeFile(DataOutputStream out, String boundary, String disposition, String mimeType, InputStream in, boolean separate) throws IOException {
        writeFilePart(out, boundary, disposition, mimeType, in, separate);
    }

    /** A form field name=value (value already encoded, e.g. UTF-8 bytes). */
    public static void writeField(DataOutputStream out, String boundary, String name, byte[] value, boolean separate) throws IOException {
        writePart(out, boundary, "Content-Disposition: form-data; name=\"" + name + "\"", null, value, separate);
    }

    /** A form field name=value, the value written as UTF-8. */
    public static void writeFormField(DataOutputStream out, String boundary, String name, String value, boolean separate) throws IOException {
        writeField(out, boundary, name, value != null ? value.getBytes(UTF8) : new byte[0], separate);
    }
}
