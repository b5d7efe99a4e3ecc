package app.session;

/** Record codes of the session protocol (type in the high 16 bits, index in the low 16), error codes and their texts. */
public class MessageCodes {

    /** Packet index of catalog records (CATALOGS / ELEMENTS / LINKS). */
    public static final int CATALOG_PACKET = 1006;
    /** Packet index of a channel history request. */
    public static final int HISTORY_REQUEST = 1020;

    /** Event argument: the application list must be reloaded. */
    public static final int RELOAD_CODE = makeCode(3, 333);
    /** Event argument: the application list was updated by the server. */
    public static final int APPS_UPDATED = RELOAD_CODE;
    /** Event argument: the set of channels changed. */
    public static final int CHANNELS_CHANGED = makeCode(5, 1);
    /** Event argument: the forum list finished a synchronisation. */
    public static final int FORUM_SYNC = makeCode(5, 2);
    /** Event argument: private messages of a user changed. */
    public static final int USER_MESSAGES_ARG = makeCode(4, 1);

    /** Error codes used by the session layer. */
    public static final int ERR_CONNECT_FAILED = -3;
    public static final int ERR_USER_CANCEL = -4;
    public static final int ERR_FAST_ONLINE = -5;
    public static final int ERR_NO_CONNECTION = -6;
    public static final int ERR_UNEXPECTED_COMMAND = -7;
    public static final int ERR_DROPPED = -8;
    public static final int ERR_NEED_AUTHORIZATION = -13;
    public static final int ERR_NO_INTERNET = -14;
    public static final int ERR_KEY_EXCHANGE = -15;
    public static final int ERR_BAD_FRAME = -16;
    public static final int ERR_READ_TIMEOUT = -33;
    public static final int ERR_DUPLICATE_JOB = -40;

    public static int makeCode(int type, int index) {
        return (type << 16) | (index & 0xFFFF);
    }

    public static int codeFor(int type, int index) {
        return makeCode(type, index);
    }

    public static int resolve(int type, int index) {
        return makeCode(type, index);
    }

    public static int combine(int type, int index) {
        return makeCode(type, index);
    }

    public static int settingsKey(int type, int index) {
        return makeCode(type, index);
    }

    /** The textual form of a code, as used for settings keys. */
    public static String getCode(int type, int index) {
        return String.valueOf(makeCode(type, index));
    }

    public static String buildKey(int type, int index) {
        return getCode(type, index);
    }

    public static int typeOf(int code) {
        return code >>> 16;
    }

    public static int subIndex(int code) {
        return code & 0xFFFF;
    }

    /** Stamp of the current moment in server seconds; recorded when the session goes online. */
    public static int currentCode() {
        return NetClient.getSessionSeconds();
    }

    public static boolean isAuthFailure(int errorCode) {
        return errorCode == ERR_NEED_AUTHORIZATION;
    }

    /** A reconnect is pointless after an authorization failure or a cancel by the user. */
    public static boolean isReconnectAllowed(int errorCode) {
        return errorCode != ERR_NEED_AUTHORIZATION && errorCode != ERR_USER_CANCEL;
    }

    public static String getText(int errorCode) {
        switch (errorCode) {
            case 0:
                return "ok";
            case ERR_CONNECT_FAILED:
                return "connect failed";
            case ERR_USER_CANCEL:
                return "cancelled";
            case ERR_FAST_ONLINE:
                return "fast online not possible";
            case ERR_NO_CONNECTION:
                return "no connection";
            case ERR_UNEXPECTED_COMMAND:
                return "unexpected command from server";
            case ERR_DROPPED:
                return "connection dropped";
            case ERR_NEED_AUTHORIZATION:
                return "authorization required";
            case ERR_NO_INTERNET:
                return "no internet";
            case ERR_KEY_EXCHANGE:
                return "key exchange failed";
            case ERR_BAD_FRAME:
                return "malformed frame";
            case ERR_READ_TIMEOUT:
                return "read timeout";
            case ERR_DUPLICATE_JOB:
                return "same job already queued";
            default:
                return String.format("error %d", errorCode);
        }
    }

    public static Integer orDefault(Integer value, int defaultValue) {
        return value != null ? value : Integer.valueOf(defaultValue);
    }

    public static Integer valueOrDefault(Integer value, int defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static long longOrDefault(Number value, long defaultValue) {
        return value != null ? value.longValue() : defaultValue;
    }

    public static long longValueOrDefault(Number value, long defaultValue) {
        return longOrDefault(value, defaultValue);
    }
}
