// Stand-in for the app's backend (test/start-command code, never part of the app): the small JSON
// writer its HTTP answers are built with, and a reader for the flat JSON documents the client posts.
package talvovan.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON text from maps, lists, strings, numbers and booleans; flat objects read back into a map. */
public final class Json {

    private Json() {
    }

    /** An ordered JSON object under construction. */
    public static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return m;
    }

    public static List<Object> list() {
        return new ArrayList<Object>();
    }

    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<Object>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, String.valueOf(v));
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** The top-level string/number/boolean members of a flat JSON object (nested values are skipped). */
    public static Map<String, String> readFlat(String text) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (text == null) {
            return out;
        }
        int i = text.indexOf('{');
        if (i < 0) {
            return out;
        }
        i++;
        int n = text.length();
        while (i < n) {
            i = skipWs(text, i);
            if (i >= n || text.charAt(i) == '}') {
                break;
            }
            if (text.charAt(i) == ',') {
                i++;
                continue;
            }
            if (text.charAt(i) != '"') {
                break;
            }
            StringBuilder key = new StringBuilder();
            i = readString(text, i, key);
            i = skipWs(text, i);
            if (i >= n || text.charAt(i) != ':') {
                break;
            }
            i = skipWs(text, i + 1);
            if (i >= n) {
                break;
            }
            char c = text.charAt(i);
            if (c == '"') {
                StringBuilder val = new StringBuilder();
                i = readString(text, i, val);
                out.put(key.toString(), val.toString());
            } else if (c == '{' || c == '[') {
                int depth = 0;
                boolean inStr = false;
                for (; i < n; i++) {
                    char d = text.charAt(i);
                    if (inStr) {
                        if (d == '\\') {
                            i++;
                        } else if (d == '"') {
                            inStr = false;
                        }
                    } else if (d == '"') {
                        inStr = true;
                    } else if (d == '{' || d == '[') {
                        depth++;
                    } else if (d == '}' || d == ']') {
                        depth--;
                        if (depth == 0) {
                            i++;
                            break;
                        }
                    }
                }
            } else {
                int s = i;
                while (i < n && ",}".indexOf(text.charAt(i)) < 0 && !Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                out.put(key.toString(), text.substring(s, i));
            }
        }
        return out;
    }

    private static int skipWs(String t, int i) {
        while (i < t.length() && Character.isWhitespace(t.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int readString(String t, int i, StringBuilder into) {
        i++;
        while (i < t.length()) {
            char c = t.charAt(i);
            if (c == '"') {
                return i + 1;
            }
            if (c == '\\' && i + 1 < t.length()) {
                char e = t.charAt(++i);
                switch (e) {
                    case 'n':
                        into.append('\n');
                        break;
                    case 'r':
                        into.append('\r');
                        break;
                    case 't':
                        into.append('\t');
                        break;
                    case 'u':
                        if (i + 4 < t.length()) {
                            into.append((char) Integer.parseInt(t.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        break;
                    default:
                        into.append(e);
                }
            } else {
                into.append(c);
            }
            i++;
        }
        return i;
    }
}
