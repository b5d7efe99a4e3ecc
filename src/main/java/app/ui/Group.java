package app.ui;

import app.session.SessionManager;
import app.text.UrlParams;

/** Builds the data string of a mark set on a message (tagged params, see UrlParams). */
public class Group {

    /**
     * @param title      mark caption
     * @param comment    text of the mark
     * @param kind       what is marked ("msgs_with_user", ...)
     * @param extra      any further data of the caller
     * @param outgoing   the message was sent by the user
     * @param element    (type, id) of the chat / element
     * @param message    (user id, message id) of the message
     * @param link       a link to keep with the mark (may be null)
     * @param date       message time (seconds)
     * @param flags      mark flags
     */
    public static String buildMarkData(String title, String comment, String kind, String extra, boolean outgoing,
                                       SessionManager.IntPair element, SessionManager.IntPair message,
                                       String link, int date, int flags) {
        StringBuilder sb = new StringBuilder();
        UrlParams.append(sb, "title", title);
        UrlParams.append(sb, "comment", comment);
        UrlParams.append(sb, "kind", kind);
        UrlParams.append(sb, "extra", extra);
        UrlParams.append(sb, "outgoing", outgoing ? "1" : "0");
        if (element != null) {
            UrlParams.append(sb, "element", element.major + ":" + element.minor);
        }
        if (message != null) {
            UrlParams.append(sb, "message", message.major + ":" + message.minor);
        }
        if (link != null) {
            UrlParams.append(sb, "link", link);
        }
        UrlParams.append(sb, "date", String.valueOf(date));
        UrlParams.append(sb, "flags", String.valueOf(flags));
        return sb.toString();
    }
}
