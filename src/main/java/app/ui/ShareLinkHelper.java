package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.talvovan.app_288000054297.ApplicationCustom;

/** Links in messages that are not app pages: text to copy for shared links, mail/phone links, attachment info urls. */
public class ShareLinkHelper {

    /** The value of a "repost_text" parameter of the link (the text to copy), or null. */
    public static String getRepostText(String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q < 0) return null;
        try {
            Uri uri = Uri.parse(url);
            String text = uri.getQueryParameter("repost_text");
            return text != null && text.length() > 0 ? text : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens mailto:, tel: and sms: links with the system apps; true if the link was one of them. */
    public static boolean handleLink(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase();
        String action;
        if (lower.startsWith("mailto:") || lower.startsWith("sms:") || lower.startsWith("smsto:")) {
            action = Intent.ACTION_SENDTO;
        } else if (lower.startsWith("tel:")) {
            action = Intent.ACTION_DIAL;
        } else {
            return false;
        }
        Context c = ApplicationCustom.getAppContext();
        if (c == null) return false;
        try {
            Intent i = new Intent(action, Uri.parse(url.trim()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("SHARELINK", "cannot open " + url, e);
            return false;
        }
    }

    /** An attachment info url made absolute: "/path" and "path" are resolved against the server base url. */
    public static String parseLink(String infoUrl) {
        if (infoUrl == null) return null;
        String u = infoUrl.trim();
        if (u.length() == 0 || u.contains("://") || u.startsWith("mailto:") || u.startsWith("tel:")) return u;
        String base = AppConfig.getBaseUrl();
        if (base == null || base.length() == 0) return u;
        if (base.endsWith("/") && u.startsWith("/")) return base + u.substring(1);
        if (!base.endsWith("/") && !u.startsWith("/")) return base + "/" + u;
        return base + u;
    }
}
