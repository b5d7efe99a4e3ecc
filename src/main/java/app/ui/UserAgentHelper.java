/*
 * Sets the User-Agent header on an HttpURLConnection. It keeps a value already set; otherwise it
 * tries the JVM http.agent property, then the WebView default on API 17 and later. A client suffix
 * is then appended and written back.
 */
package app.ui;

import android.os.Build;
import android.webkit.WebSettings;

import java.net.HttpURLConnection;

import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;

public class UserAgentHelper {
    public static void apply(HttpURLConnection con) {
        applyUserAgent(con);
    }

    public static void applyUserAgent(HttpURLConnection con) {
        if (con == null) {
            return;
        }

        String userAgent = con.getRequestProperty("User-Agent");
        if (TextUtils2.isNullOrEmpty(userAgent)) {
            userAgent = null;
            try {
                userAgent = System.getProperty("http.agent");
            } catch (Exception e) {
                userAgent = null;
            }
        }

        if (TextUtils2.isNullOrEmpty(userAgent) && SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(ApplicationCustom.getAppContext());
            } catch (Exception e) {
                userAgent = null;
            }
        }

        // When every source fails, the header becomes just the suffix with its leading space.
        userAgent = TextUtils2.defaultIfNull(userAgent, "") + " TalvovanClient";
        con.setRequestProperty("User-Agent", userAgent);
    }
}
