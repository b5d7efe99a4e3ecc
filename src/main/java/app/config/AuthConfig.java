package app.config;

import app.sections.DatabaseHelper;
import app.sections.SectionSeeder;
import app.session.NetClient;

/** What the login form needs to know about the app's edition: its kind of root entity, name and options. */
public class AuthConfig {

    /** Inner organisation edition (users log in to one company). */
    public static boolean isInnerOrg() {
        return SectionSeeder.isRvsType();
    }

    public static boolean isOuterOrg() {
        return SectionSeeder.isOuterOrgType();
    }

    public static boolean isInnerCom() {
        return SectionSeeder.isInnerComType();
    }

    public static boolean isOuterCom() {
        return SectionSeeder.isOuterComType();
    }

    /** The app name as put into URLs (__APP_NAME__). */
    public static String getAppName() {
        return SectionSeeder.sanitizedName();
    }

    /** Minitel of the root entity users log in to (empty for the plain edition). */
    public static String getRootInfo() {
        return NetClient.getLastRootElement();
    }

    /** The login form offers "send logs" unless the server's options switch it off (speSendLogsOnLogin=0). */
    public static boolean isSendLogsEnabled() {
        String value = "1";
        try {
            value = DatabaseHelper.extractParam("RVS_OPTIONS", "speSendLogsOnLogin", "1");
        } catch (Throwable t) {
            // options not loaded yet
        }
        return !"0".equals(value == null ? "1" : value.trim());
    }
}
