package app.text;

import android.util.Base64;

import java.nio.charset.Charset;

/** Decodes note text as the server stores it: Base64 of windows-1251 text (plain text is returned as is). */
public class TextCodec {

    public static String decode(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        String t = text.trim();
        if (!t.matches("[A-Za-z0-9+/=\\r\\n]+") || t.replaceAll("[\\r\\n]", "").length() % 4 != 0) {
            return text;
        }
        try {
            byte[] bytes = Base64.decode(t, Base64.DEFAULT);
            return new String(bytes, Charset.forName("windows-1251"));
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
