package app.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.TimeZone;

import app.model.Element;
import app.session.SessionManager;
import ru.talvovan.app_288000054297.ApplicationCustom;

/** String, number, date and resource helpers shared by the whole app (also known as text.StringUtils / text.TextUtils). */
public class TextUtils2 {

    private static final String LINE_SEPARATOR = "\r\n";
    private static final String SEND_LOGS_TAG = "talvovan://send_logs";
    private static final String DEFAULT_SITE_PREFIX = "@site/";

    // ---------------------------------------------------------------- null / blank checks

    public static String defaultIfNull(String value, String def) {
        return value != null ? value : def;
    }

    public static String orDefault(String value, String def) {
        return isBlank(value) ? def : value;
    }

    public static String valueOrDefault(String value, String def) {
        return isNullOrEmpty(value) ? def : value;
    }

    public static String ifNull(String value, String def) {
        return defaultIfNull(value, def);
    }

    public static String identity(String value) {
        return value;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean objectsEqual(Element a, Element b) {
        return Objects.equals(a, b);
    }

    public static char charAtOrNul(String value) {
        return firstChar(value);
    }

    public static char firstChar(String value) {
        return isNullOrEmpty(value) ? '\0' : value.charAt(0);
    }

    public static char lastChar(String value) {
        return isNullOrEmpty(value) ? '\0' : value.charAt(value.length() - 1);
    }

    public static String trimWhitespace(String value) {
        return value == null ? "" : value.trim();
    }

    public static String lineSeparator() {
        return LINE_SEPARATOR;
    }

    public static String editableToString(Editable editable) {
        return editable == null ? "" : editable.toString();
    }

    // ---------------------------------------------------------------- numbers

    public static int parseIntOrDefault(String value, int def) {
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String value, int def) {
        return parseIntOrDefault(value, def);
    }

    public static int parseIntOrZero(String value) {
        return parseIntOrDefault(value, 0);
    }

    public static int toInt(String value) {
        return parseIntOrDefault(value, 0);
    }

    public static long parseLongOrDefault(String value, long def) {
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloatOrDefault(String value, float def) {
        if (value == null) {
            return def;
        }
        try {
            return Float.parseFloat(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String value, float def) {
        return parseFloatOrDefault(value, def);
    }

    /** "1", "true", "yes", "on" are true; "0", "false", "no", "off" are false; anything else gives def. */
    public static boolean parseBooleanFlag(String value, boolean def) {
        if (value == null) {
            return def;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on")) {
            return true;
        }
        if (v.equals("0") || v.equals("false") || v.equals("no") || v.equals("off")) {
            return false;
        }
        return def;
    }

    /** Index of value inside options (case-insensitive), or def when absent. */
    public static int indexOfAny(String value, int def, String[] options) {
        if (value == null || options == null) {
            return def;
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null && options[i].equalsIgnoreCase(value.trim())) {
                return i;
            }
        }
        return parseIntOrDefault(value, def) >= 0 && parseIntOrDefault(value, def) < options.length
                ? parseIntOrDefault(value, def) : def;
    }

    /** "major:minor" -> IntPair (missing parts are -1). */
    public static SessionManager.IntPair parseIntPair(String value) {
        StringScanner scanner = new StringScanner(defaultIfNull(value, ""));
        int major = scanner.readIntUntilChar(':', -1);
        int minor = parseIntOrDefault(scanner.readRest(), -1);
        return new SessionManager.IntPair(major, minor);
    }

    public static String formatCount(int count) {
        if (count <= 0) {
            return "";
        }
        return count > 99 ? "99+" : String.valueOf(count);
    }

    public static String formatCountOptional(int count, boolean withBrackets) {
        String text = formatCount(count);
        if (text.length() == 0) {
            return "";
        }
        return withBrackets ? "(" + text + ")" : text;
    }

    public static String formatCommentCount(int count) {
        int mod100 = count % 100;
        int mod10 = count % 10;
        String word;
        if (mod100 >= 11 && mod100 <= 14) {
            word = "комментариев";
        } else if (mod10 == 1) {
            word = "комментарий";
        } else if (mod10 >= 2 && mod10 <= 4) {
            word = "комментария";
        } else {
            word = "комментариев";
        }
        return count + " " + word;
    }

    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " Б";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1f КБ", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1f МБ", bytes / (1024.0 * 1024.0));
        }
        return String.format(Locale.getDefault(), "%.1f ГБ", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    // ---------------------------------------------------------------- dates (seconds since epoch unless noted)

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatDate(int seconds) {
        return seconds <= 0 ? "" : format("dd.MM.yyyy", seconds * 1000L);
    }

    public static String formatDateTime(long seconds, boolean withSeconds, boolean withYear) {
        if (seconds <= 0) {
            return "";
        }
        String pattern = (withYear ? "dd.MM.yyyy" : "dd.MM") + (withSeconds ? " HH:mm:ss" : " HH:mm");
        return format(pattern, seconds * 1000L);
    }

    public static String formatDateTimeSeconds(long seconds) {
        return format("dd.MM.yyyy HH:mm:ss", seconds * 1000L);
    }

    public static String formatDateTimeWithSpaces(int seconds) {
        return format("dd.MM.yyyy  HH:mm", seconds * 1000L);
    }

    public static String formatDateTimeWithZone(long millis) {
        return format("yyyy-MM-dd HH:mm:ss.SSS Z", millis);
    }

    public static String formatTime(long millis) {
        return format("HH:mm:ss.SSS", millis);
    }

    public static String formatIsoDateTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    public static String formatTimeHourMinute(int seconds) {
        return format("HH:mm", seconds * 1000L);
    }

    public static String formatTimeOfDay(int seconds) {
        return formatTimestampFlags(seconds, false, true);
    }

    public static String formatTimestampSeconds(int seconds) {
        return formatTimestampFlags(seconds, true, true);
    }

    /** Today -> time only, this year -> day and month, else the full date; withSeconds adds seconds. */
    public static String formatTimestampFlags(int seconds, boolean withSeconds, boolean withTime) {
        return formatTimeSecondsFlags(seconds, withSeconds, withTime);
    }

    public static String formatTimeSecondsFlags(long seconds, boolean withSeconds, boolean withTime) {
        if (seconds <= 0) {
            return "";
        }
        long millis = seconds * 1000L;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String time = withSeconds ? "HH:mm:ss" : "HH:mm";
        if (sameDay(now, then)) {
            return format(time, millis);
        }
        String date = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "dd.MM" : "dd.MM.yyyy";
        return format(withTime ? date + " " + time : date, millis);
    }

    public static String formatTimeSeconds(long seconds) {
        return formatTimeSecondsFlags(seconds, false, true);
    }

    public static String formatTimestampSecondsOptional(int seconds, boolean relative) {
        if (seconds <= 0) {
            return "";
        }
        return relative ? formatRelativeTimestamp(seconds, 0) : formatTimestampFlags(seconds, false, true);
    }

    /** "Сегодня в 10:15", "Вчера в 10:15" or "01.02.2024 в 10:15"; nowSeconds <= seconds means "now". */
    public static String formatRelativeTimestamp(int seconds, int nowSeconds) {
        if (seconds <= 0) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        if (nowSeconds > seconds) {
            now.setTimeInMillis(nowSeconds * 1000L);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(seconds * 1000L);
        String time = format("HH:mm", seconds * 1000L);
        if (sameDay(now, then)) {
            return "Сегодня в " + time;
        }
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(yesterday, then)) {
            return "Вчера в " + time;
        }
        return format("dd.MM.yyyy", seconds * 1000L) + " в " + time;
    }

    public static CharSequence formatTimeWithDefault(int seconds) {
        return seconds <= 0 ? "—" : formatRelativeTimestamp(seconds, 0);
    }

    public static String formatQuoteDate(int seconds, int quoteSeconds) {
        int value = quoteSeconds > 0 ? quoteSeconds : seconds;
        return value <= 0 ? "" : formatDateTime(value, false, true);
    }

    /** "5 мин. назад" style text of how long ago seconds was, lower case. */
    public static String formatTimeAgoLower(int seconds) {
        long diff = System.currentTimeMillis() / 1000L - seconds;
        if (diff < 60) {
            return "только что";
        }
        if (diff < 3600) {
            return (diff / 60) + " мин. назад";
        }
        if (diff < 86400) {
            return (diff / 3600) + " ч. назад";
        }
        return (diff / 86400) + " дн. назад";
    }

    /** Duration in seconds as [d ]hh:mm:ss. */
    public static String formatDuration(int seconds) {
        int s = Math.max(0, seconds);
        int days = s / 86400;
        s %= 86400;
        String hms = String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        return days > 0 ? days + "d " + hms : hms;
    }

    // ---------------------------------------------------------------- resources

    public static String getAppString(int resId) {
        return ApplicationCustom.getAppContext().getString(resId);
    }

    public static String getString(int resId) {
        return getAppString(resId);
    }

    public static String getResString(int resId) {
        return getAppString(resId);
    }

    public static String getString(Context context, int resId) {
        return getStringFromContext(context, resId);
    }

    public static String getResString(Context context, int resId) {
        return getStringFromContext(context, resId);
    }

    public static String getResStringFor(Context context, int resId) {
        return getStringFromContext(context, resId);
    }

    public static String getStringFromContext(Context context, int resId) {
        return ApplicationCustom.getContextOrDefault(context).getString(resId);
    }

    public static String getStringFromProvider(Fragment fragment, int resId) {
        Context context = fragment != null ? fragment.getContext() : null;
        return getStringFromContext(context, resId);
    }

    public static String getSendLogsTag() {
        return SEND_LOGS_TAG;
    }

    /** Integer held in a view's tag (Integer or numeric String), or def. */
    public static int readTagInt(View view, int def) {
        if (view == null) {
            return def;
        }
        Object tag = view.getTag();
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        if (tag instanceof String) {
            return parseIntOrDefault((String) tag, def);
        }
        return def;
    }

    public static int getIntTag(View view, int def) {
        return readTagInt(view, def);
    }

    /** Copies text to the clipboard; returns the text length, or -1 on failure. */
    public static int copyToClipboard(Context context, String text, String label) {
        try {
            ClipboardManager cm = (ClipboardManager) ApplicationCustom.getContextOrDefault(context)
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || text == null) {
                return -1;
            }
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            return text.length();
        } catch (Exception e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- streams and bytes

    public static String readStreamAsString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readStream(InputStream in) throws IOException {
        return readStreamAsString(in);
    }

    public static byte[] toUtf8Bytes(String value) {
        return defaultIfNull(value, "").getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String value) {
        return toUtf8Bytes(value);
    }

    /** Re-reads a string whose UTF-8 bytes were taken as ISO-8859-1 characters. */
    public static String toUtf8(String value) {
        if (value == null) {
            return "";
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0xFF) {
                return value;
            }
        }
        return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** Inverse of HexCodec.xorHex with the device key (stored passwords). */
    public static String xorDecode(String hex) {
        byte[] data = HexCodec.hexToBytes(hex);
        byte[] key = toUtf8Bytes(SessionManager.getSrk());
        if (key.length > 0) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ key[i % key.length]);
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- truncation

    public static String truncate(String value, int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(0, max));
    }

    public static String truncateWithSuffix(String value, String suffix, int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(0, max)) + defaultIfNull(suffix, "");
    }

    /** Cuts the text at the first line end or after 100 characters, adding the suffix when cut. */
    public static String truncateWithEllipsis(String value, String suffix) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        int cut = text.length();
        int nl = indexOfLineEnd(text);
        if (nl >= 0) {
            cut = nl;
        }
        if (cut > 100) {
            cut = 100;
        }
        if (cut >= text.length()) {
            return text;
        }
        return text.substring(0, cut) + " " + defaultIfNull(suffix, "");
    }

    /** First line of text (max 50 chars); the fallback when the text is blank. */
    public static String truncateShort(String text, String fallback) {
        String t = trimWhitespace(text);
        if (t.length() == 0) {
            return defaultIfNull(fallback, "");
        }
        int nl = indexOfLineEnd(t);
        if (nl >= 0) {
            t = t.substring(0, nl).trim();
        }
        return truncateWithSuffix(t, "…", 50);
    }

    private static int indexOfLineEnd(String text) {
        int r = text.indexOf('\r');
        int n = text.indexOf('\n');
        if (r < 0) {
            return n;
        }
        if (n < 0) {
            return r;
        }
        return Math.min(r, n);
    }

    public static String substringBetween(String value, String start, String end, String def) {
        if (value == null) {
            return def;
        }
        int s = value.indexOf(start);
        if (s < 0) {
            return def;
        }
        s += start.length();
        int e = value.indexOf(end, s);
        if (e < 0) {
            return def;
        }
        return value.substring(s, e);
    }

    /** Separates a subject (a, the prefix) from a text (b): a text that starts with the whole subject loses that start. */
    public static PrefixSplit splitCommonPrefix(String a, String b) {
        PrefixSplit split = new PrefixSplit();
        String x = defaultIfNull(a, "");
        String y = defaultIfNull(b, "");
        split.prefix = x;
        split.rest = x.length() > 0 && y.startsWith(x) ? y.substring(x.length()) : y;
        return split;
    }

    public static class PrefixSplit {
        public String prefix;
        public String rest;
    }

    // ---------------------------------------------------------------- html / escaping

    public static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case ';': sb.append("&#59;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&#59;", ";").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** Undoes backslash escapes: n, r, t, u plus four hex digits, and any other escaped character. */
    public static String unescape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) {
                sb.append(c);
                continue;
            }
            char n = value.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 < value.length()) {
                        try {
                            sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException e) {
                            // not an escape: keep as is
                        }
                    }
                    sb.append('\\').append(n);
                    break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    public static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    }

    public static String getFileExtension(String name) {
        if (name == null) {
            return "";
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot <= slash || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- urls

    public static String urlDecode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static String decode(String value) {
        return urlDecode(value);
    }

    public static String addHttpScheme(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.length() == 0 || u.contains("://") || u.startsWith("mailto:") || u.startsWith("tel:")) {
            return u;
        }
        if (u.startsWith("//")) {
            return "https:" + u;
        }
        return "https://" + u;
    }

    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if ((u.startsWith("\"") && u.endsWith("\"")) || (u.startsWith("'") && u.endsWith("'"))) {
            u = u.length() >= 2 ? u.substring(1, u.length() - 1) : "";
        }
        return addHttpScheme(u.replace(" ", "%20"));
    }

    public static String prepareUrl(String url) {
        return normalizeUrl(url);
    }

    /** Strips bb-code url wrappers ([url=..]text[/url]) and the site-local prefix from a link. */
    public static String convertLink(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.startsWith("[url=")) {
            u = substringBetween(u, "[url=", "]", u);
        } else if (u.startsWith("[url]")) {
            u = substringBetween(u, "[url]", "[/url]", u);
        }
        return stripDefaultSite(u);
    }

    /** Replaces the "@site/" prefix with the primary host of this edition. */
    public static String stripDefaultSite(String value) {
        if (value == null || !value.startsWith(DEFAULT_SITE_PREFIX)) {
            return value;
        }
        return "https://" + app.sections.SectionSeeder.getPrimaryHost() + "/" + value.substring(DEFAULT_SITE_PREFIX.length());
    }

    public static boolean isMinitelId(String value) {
        if (value == null || value.length() < 2 || value.charAt(0) != '#') {
            return false;
        }
        for (int i = 1; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTalvovanId(String value) {
        return value != null && value.length() > 1 && value.charAt(0) == '@'
                && value.substring(1).matches("[A-Za-z0-9_.\\-]+");
    }

    public static String addUrlParam(String url, String name, String value) {
        if (url == null) {
            return null;
        }
        String encoded = urlEncode(defaultIfNull(value, ""));
        int hash = url.indexOf('#');
        String fragment = hash >= 0 ? url.substring(hash) : "";
        String base = hash >= 0 ? url.substring(0, hash) : url;
        String sep = base.indexOf('?') >= 0 ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?";
        return base + sep + name + "=" + encoded + fragment;
    }

    /** Sets (or adds) the query parameter name to value. */
    public static String replaceQueryParam(String url, String name, String value) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return addUrlParam(url, name, value);
        }
        int hash = url.indexOf('#', q);
        String fragment = hash >= 0 ? url.substring(hash) : "";
        String query = url.substring(q + 1, hash >= 0 ? hash : url.length());
        StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
        boolean replaced = false;
        boolean first = true;
        for (String part : query.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq >= 0 ? part.substring(0, eq) : part;
            if (!first) {
                sb.append('&');
            }
            first = false;
            if (key.equals(name)) {
                sb.append(name).append('=').append(urlEncode(defaultIfNull(value, "")));
                replaced = true;
            } else {
                sb.append(part);
            }
        }
        if (!replaced) {
            if (!first) {
                sb.append('&');
            }
            sb.append(name).append('=').append(urlEncode(defaultIfNull(value, "")));
        }
        return sb.append(fragment).toString();
    }

    /** Same scheme/host/path and the same query parameters, ignoring the names in ignoredParams. */
    public static boolean isSameUri(String a, String b, HashSet<String> ignoredParams) {
        if (a == null || b == null) {
            return a == b;
        }
        String pa = a.split("[?#]", 2)[0];
        String pb = b.split("[?#]", 2)[0];
        if (!pa.equalsIgnoreCase(pb)) {
            return false;
        }
        Map<String, String> qa = queryOf(a);
        Map<String, String> qb = queryOf(b);
        if (ignoredParams != null) {
            qa.keySet().removeAll(ignoredParams);
            qb.keySet().removeAll(ignoredParams);
        }
        return qa.equals(qb);
    }

    private static Map<String, String> queryOf(String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return new LinkedHashMap<>();
        }
        int hash = url.indexOf('#', q);
        return parseKeyValueMap(url.substring(q + 1, hash >= 0 ? hash : url.length()).replace(';', '&'));
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    // ---------------------------------------------------------------- key/value and stacks

    /** "k1=v1&k2=v2" (also ';' or new lines between pairs) -> ordered map; values url-decoded. */
    public static Map<String, String> parseKeyValueMap(String value) {
        Map<String, String> map = new LinkedHashMap<>();
        if (value == null) {
            return map;
        }
        for (String part : value.split("[&;\\r\\n]")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq < 0) {
                map.put(part, "");
            } else {
                map.put(part.substring(0, eq), urlDecode(part.substring(eq + 1)));
            }
        }
        return map;
    }

    public static String joinIntStack(Stack<Integer> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack != null) {
            for (Integer v : stack) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(v);
            }
        }
        return sb.toString();
    }

    public static Stack<Integer> parseIntStack(String value) {
        Stack<Integer> stack = new Stack<>();
        if (!isBlank(value)) {
            for (String part : value.split(",")) {
                int v = parseIntOrDefault(part, Integer.MIN_VALUE);
                if (v != Integer.MIN_VALUE) {
                    stack.push(v);
                }
            }
        }
        return stack;
    }

    /** Joins with '\n'; each item url-encoded so it may hold any character. */
    public static String joinStringStack(Stack<String> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack != null) {
            for (String v : stack) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(urlEncode(defaultIfNull(v, "")));
            }
        }
        return sb.toString();
    }

    public static Stack<String> parseStringStack(String value) {
        Stack<String> stack = new Stack<>();
        if (!isNullOrEmpty(value)) {
            for (String part : value.split("\n")) {
                stack.push(urlDecode(part.replace("+", "%20")));
            }
        }
        return stack;
    }

    // ---------------------------------------------------------------- formatted (bb-code) text

    public static CharSequence parseFormattedText(String text, float textSize, HashSet<String> dataUrls) {
        return parseFormattedTextSimple(text, textSize, dataUrls, 0, null);
    }

    public static CharSequence parseFormattedTextSimple(CharSequence text, float textSize, HashSet<String> dataUrls, int width, ArrayList<String> forceLoadUrls) {
        if (text == null) {
            return new SpannableStringBuilder();
        }
        int height = Math.round(textSize);
        return new SpannableStringBuilder(BbCodeParser.parseWithOptions(text, dataUrls, width, width > 0 ? 0 : height,
                forceLoadUrls, null, -1, null, false, false));
    }

    public static CharSequence parseFormattedTextWithOptions(String text, float textSize, HashSet<String> dataUrls, int width, int height,
                                                             ArrayList<String> forceLoadUrls, String imageUrl, int previewLinks,
                                                             TextPaint paint, boolean compactMode) {
        if (text == null) {
            return new SpannableStringBuilder();
        }
        int h = height > 0 ? height : Math.round(textSize);
        return new SpannableStringBuilder(BbCodeParser.parseWithOptions(text, dataUrls, width, h, forceLoadUrls, imageUrl,
                previewLinks, paint, compactMode, false));
    }

    /** Adds web/e-mail/phone link spans to text that has none yet. */
    public static void linkify(SpannableStringBuilder text) {
        if (text == null) {
            return;
        }
        URLSpan[] existing = text.getSpans(0, text.length(), URLSpan.class);
        if (existing.length == 0) {
            Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        }
    }

    /** Linkifies an editable in place; when keepExisting is false old link spans are removed first. */
    public static void linkifyEditableOptional(Editable text, boolean keepExisting) {
        if (text == null) {
            return;
        }
        if (!keepExisting) {
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                text.removeSpan(span);
            }
        }
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    }

    // ---------------------------------------------------------------- nested scanners and codecs

    /** Sequential reader over a string, used to split "a:b:c"-style values. */
    public static class StringScanner {
        private final String text;
        private int pos;

        public StringScanner(String text) {
            this.text = text != null ? text : "";
            this.pos = 0;
        }

        public boolean isEnd() {
            return pos >= text.length();
        }

        public String remaining() {
            return isEnd() ? "" : text.substring(pos);
        }

        public String readRest() {
            String rest = remaining();
            pos = text.length();
            return rest;
        }

        /** Text up to sep (sep consumed); the rest of the text when sep is absent. */
        public String readUntilString(String sep) {
            if (isEnd()) {
                return "";
            }
            int idx = text.indexOf(sep, pos);
            if (idx < 0) {
                return readRest();
            }
            String part = text.substring(pos, idx);
            pos = idx + sep.length();
            return part;
        }

        public String readUntil(String sep) {
            return readUntilString(sep);
        }

        public String readUntilChar(char sep) {
            return readUntilString(String.valueOf(sep));
        }

        public String nextToken(String sep) {
            return readUntilString(sep);
        }

        public int readIntUntilChar(char sep, int def) {
            return parseIntOrDefault(readUntilChar(sep), def);
        }

        public int readIntUntilString(String sep, int def) {
            return parseIntOrDefault(readUntilString(sep), def);
        }

        public int nextInt(String sep, int def) {
            return readIntUntilString(sep, def);
        }

        public String readLine() {
            if (isEnd()) {
                return "";
            }
            int end = pos;
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            String line = text.substring(pos, end);
            if (end < text.length() && text.charAt(end) == '\r') {
                end++;
            }
            if (end < text.length() && text.charAt(end) == '\n') {
                end++;
            }
            pos = end;
            return line;
        }

        /** Reads the digits (with an optional leading '-') at the current position. */
        public int readNumber(int def) {
            int start = pos;
            int end = pos;
            if (end < text.length() && text.charAt(end) == '-') {
                end++;
            }
            while (end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            pos = end;
            return parseIntOrDefault(text.substring(start, end), def);
        }
    }

    /** Scanner for "Prefix:a:b->c:d" link payloads. */
    public static class BbCodeStringScanner {
        private final StringScanner scanner;
        private String text;

        public BbCodeStringScanner(String text) {
            this.text = text != null ? text : "";
            this.scanner = new StringScanner(this.text);
        }

        public void skipPrefix(String prefix) {
            String rest = scanner.remaining();
            if (prefix != null && rest.startsWith(prefix)) {
                scanner.readUntilString(prefix);
            }
        }

        public int readIntUntil(String sep, int def) {
            return scanner.readIntUntilString(sep, def);
        }

        public int readInt(int def) {
            return parseIntOrDefault(scanner.readRest(), def);
        }
    }

    /** Splits a string at successive markers: next(marker) returns the text before it. */
    public static class TokenParser {
        private final StringScanner scanner;

        public TokenParser(String text) {
            this.scanner = new StringScanner(text);
        }

        public String next(String marker) {
            return scanner.readUntilString(marker);
        }

        public String rest() {
            return scanner.readRest();
        }
    }

    /** Hex conversions and the xor-with-key obfuscation of logins and passwords. */
    public static class HexCodec {
        private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

        public static String bytesToHex(byte[] data) {
            if (data == null) {
                return "";
            }
            char[] out = new char[data.length * 2];
            for (int i = 0; i < data.length; i++) {
                out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
                out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
            }
            return new String(out);
        }

        public static byte[] hexToBytes(String hex) {
            if (hex == null) {
                return new byte[0];
            }
            String h = hex.trim();
            int len = h.length() / 2;
            byte[] out = new byte[len];
            for (int i = 0; i < len; i++) {
                int hi = Character.digit(h.charAt(i * 2), 16);
                int lo = Character.digit(h.charAt(i * 2 + 1), 16);
                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("not a hex string");
                }
                out[i] = (byte) ((hi << 4) | lo);
            }
            return out;
        }

        public static String stringToHex(String value) {
            return bytesToHex(toUtf8Bytes(value));
        }

        /** UTF-8 bytes of value xor-ed with the UTF-8 bytes of key (repeated), as hex. */
        public static String xorHex(String value, String key) {
            byte[] data = toUtf8Bytes(value);
            byte[] k = toUtf8Bytes(key);
            if (k.length > 0) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ k[i % k.length]);
                }
            }
            return bytesToHex(data);
        }
    }
}
