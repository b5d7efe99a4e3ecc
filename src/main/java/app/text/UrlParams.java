package app.text;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reader/writer of the tagged parameter strings the server and the database use ("<name>value</name>..."). */
public class UrlParams {

    private final String text;
    private int pos;
    private String tagName;
    private String tagAttributes;
    private String tagText;

    public UrlParams(String text) {
        this.text = text != null ? text : "";
        this.pos = 0;
    }

    // ---------------------------------------------------------------- escaping

    /** Tagged text as a name -> value map (the form element properties are given in). */
    public static HashMap<String, String> encode(String content) {
        return parse(content);
    }

    /** Escapes the characters that would break the tag structure. */
    static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String decodeValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- static access

    /** Appends "<name>value</name>" (value escaped). */
    public static void append(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    /** Raw (still escaped) content of the first tag called name, attributes allowed; null when absent. */
    private static String rawTag(String content, String name) {
        if (content == null || name == null) {
            return null;
        }
        int from = 0;
        while (true) {
            int open = content.indexOf("<" + name, from);
            if (open < 0) {
                return null;
            }
            int after = open + name.length() + 1;
            if (after >= content.length()) {
                return null;
            }
            char c = content.charAt(after);
            if (c != '>' && c != ' ' && c != '\t' && c != '/') {
                from = after;
                continue;
            }
            int gt = content.indexOf('>', after);
            if (gt < 0) {
                return null;
            }
            if (content.charAt(gt - 1) == '/') {
                return "";
            }
            int close = content.indexOf("</" + name + ">", gt + 1);
            if (close < 0) {
                return null;
            }
            return content.substring(gt + 1, close);
        }
    }

    public static String getString(String content, String name, String def) {
        String raw = rawTag(content, name);
        return raw == null ? def : decodeValue(raw);
    }

    public static String getStringParam(String content, String name, String def) {
        return getString(content, name, def);
    }

    public static String getParam(String content, String name, String def) {
        return getString(content, name, def);
    }

    public static String extract(String content, String name, String def) {
        return getString(content, name, def);
    }

    /** Unescaped inner content of the tag name (used for whole wrapped sections such as <edit>). */
    public static String extractValue(String content, String name, String def) {
        String raw = rawTag(content, name);
        return raw == null ? def : raw;
    }

    /** Inner content of <name ...>...</name>, tag attributes allowed, unchanged. */
    public static String extractTagContent(String content, String name, String def) {
        return extractValue(content, name, def);
    }

    public static int getInt(String content, String name, int def) {
        return TextUtils2.parseIntOrDefault(getString(content, name, null), def);
    }

    public static int getIntParam(String content, String name, int def) {
        return getInt(content, name, def);
    }

    /** Integer between the start marker and the end marker (or the end of text), e.g. ";idlefd=123;". */
    public static int extractParam(String content, String startMarker, String endMarker, int def) {
        if (content == null) {
            return def;
        }
        int s = content.indexOf(startMarker);
        if (s < 0) {
            return def;
        }
        s += startMarker.length();
        int e = content.indexOf(endMarker, s);
        return TextUtils2.parseIntOrDefault(e < 0 ? content.substring(s) : content.substring(s, e), def);
    }

    /** Returns content with the tag name set to value (added at the end when absent). */
    public static String setParam(String content, String name, String value) {
        String c = content != null ? content : "";
        StringBuilder tag = new StringBuilder();
        append(tag, name, value);
        int open = c.indexOf("<" + name + ">");
        if (open >= 0) {
            String closeTag = "</" + name + ">";
            int close = c.indexOf(closeTag, open);
            if (close >= 0) {
                return c.substring(0, open) + tag + c.substring(close + closeTag.length());
            }
        }
        return c + tag;
    }

    /** Top-level tags of content as name -> value. */
    public static HashMap<String, String> parse(String content) {
        HashMap<String, String> map = new HashMap<>();
        UrlParams reader = new UrlParams(content);
        while (reader.nextTag()) {
            map.put(reader.tagName, reader.getText());
        }
        return map;
    }

    public static HashMap<String, String> parseParams(String content) {
        return parse(content);
    }

    public static Map<String, String> parseToMap(String content) {
        return parse(content);
    }

    // ---------------------------------------------------------------- iteration over tags

    public boolean hasNext() {
        return text.indexOf('<', pos) >= 0 && findNext(pos) != null;
    }

    /** Moves to the next top-level tag; false at the end. */
    public boolean nextTag() {
        int[] found = findNext(pos);
        if (found == null) {
            pos = text.length();
            tagName = null;
            tagAttributes = null;
            tagText = null;
            return false;
        }
        int open = found[0];
        int nameEnd = found[1];
        int gt = found[2];
        tagName = text.substring(open + 1, nameEnd);
        tagAttributes = text.substring(nameEnd, gt);
        if (tagAttributes.endsWith("/")) {
            tagAttributes = tagAttributes.substring(0, tagAttributes.length() - 1);
            tagText = "";
            pos = gt + 1;
            return true;
        }
        String closeTag = "</" + tagName + ">";
        int close = findClose(gt + 1, tagName);
        if (close < 0) {
            tagText = text.substring(gt + 1);
            pos = text.length();
        } else {
            tagText = text.substring(gt + 1, close);
            pos = close + closeTag.length();
        }
        return true;
    }

    private int[] findNext(int from) {
        int open = text.indexOf('<', from);
        while (open >= 0) {
            int nameEnd = open + 1;
            while (nameEnd < text.length()) {
                char c = text.charAt(nameEnd);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':' || c == '.') {
                    nameEnd++;
                } else {
                    break;
                }
            }
            int gt = text.indexOf('>', nameEnd);
            if (nameEnd > open + 1 && gt >= 0) {
                return new int[]{open, nameEnd, gt};
            }
            open = text.indexOf('<', open + 1);
        }
        return null;
    }

    /** Position of the closing tag that matches an opening one, nested same-name tags counted. */
    private int findClose(int from, String name) {
        String openTag = "<" + name;
        String closeTag = "</" + name + ">";
        int depth = 1;
        int p = from;
        while (true) {
            int close = text.indexOf(closeTag, p);
            if (close < 0) {
                return -1;
            }
            int nested = text.indexOf(openTag, p);
            while (nested >= 0 && nested < close) {
                int after = nested + openTag.length();
                char c = after < text.length() ? text.charAt(after) : '>';
                if (c == '>' || c == ' ' || c == '\t') {
                    depth++;
                }
                nested = text.indexOf(openTag, after);
            }
            depth--;
            if (depth == 0) {
                return close;
            }
            p = close + closeTag.length();
        }
    }

    /** Attribute of the current tag (name="value" or name='value' or bare name, which gives ""). */
    public String getAttribute(String name, String def) {
        if (tagAttributes == null) {
            return def;
        }
        String a = tagAttributes;
        int i = 0;
        while (i < a.length()) {
            while (i < a.length() && Character.isWhitespace(a.charAt(i))) {
                i++;
            }
            int ns = i;
            while (i < a.length() && !Character.isWhitespace(a.charAt(i)) && a.charAt(i) != '=') {
                i++;
            }
            String key = a.substring(ns, i);
            String value = "";
            if (i < a.length() && a.charAt(i) == '=') {
                i++;
                if (i < a.length() && (a.charAt(i) == '"' || a.charAt(i) == '\'')) {
                    char q = a.charAt(i++);
                    int end = a.indexOf(q, i);
                    if (end < 0) {
                        end = a.length();
                    }
                    value = a.substring(i, end);
                    i = Math.min(a.length(), end + 1);
                } else {
                    int vs = i;
                    while (i < a.length() && !Character.isWhitespace(a.charAt(i))) {
                        i++;
                    }
                    value = a.substring(vs, i);
                }
            }
            if (key.length() > 0 && key.equals(name)) {
                return decodeValue(value);
            }
            if (key.length() == 0) {
                i++;
            }
        }
        return def;
    }

    /** Name of the current tag. */
    public String getTagName() {
        return tagName;
    }

    /** Text of the current tag, unescaped. */
    public String getText() {
        return tagText == null ? "" : decodeValue(tagText);
    }

    /** All remaining top-level tags as name -> value. */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        while (nextTag()) {
            map.put(tagName, getText());
        }
        return map;
    }
}
