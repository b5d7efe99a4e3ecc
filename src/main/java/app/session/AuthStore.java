package app.session;

/** The current user's authorization token, as put into URLs (__AUTH_TOKEN__). */
public class AuthStore {

    public static String getToken() {
        if (NetClient.getSessionRvsId() <= 0) {
            return "";
        }
        return SessionManager.getAuthToken();
    }
}
