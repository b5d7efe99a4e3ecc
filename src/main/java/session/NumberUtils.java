package session;

/** Null-safe unboxing helper for counters kept in maps. */
public class NumberUtils {

    public static Integer orDefault(Integer value, int defaultValue) {
        return value != null ? value : Integer.valueOf(defaultValue);
    }
}
