package app.sections;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads an SQL script asset and hands out its statements one by one (split at ';', comments dropped). */
public class SqlScriptReader {

    private final String[] statements;
    private int index;

    /** Opens the asset script "name.sql". */
    public static InputStream open(Context context, String name) throws IOException {
        return context.getAssets().open(name + ".sql");
    }

    public SqlScriptReader(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = stream.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        StringBuilder clean = new StringBuilder(text.length());
        for (String line : text.split("\n")) {
            String t = line.trim();
            if (t.startsWith("--")) {
                continue;
            }
            clean.append(line).append('\n');
        }
        String[] parts = clean.toString().split(";");
        int count = 0;
        for (String p : parts) {
            if (p.trim().length() > 0) {
                count++;
            }
        }
        statements = new String[count];
        int i = 0;
        for (String p : parts) {
            if (p.trim().length() > 0) {
                statements[i++] = p.trim();
            }
        }
        index = 0;
    }

    public boolean hasNext() {
        return index < statements.length;
    }

    public String next() {
        return statements[index++];
    }
}
