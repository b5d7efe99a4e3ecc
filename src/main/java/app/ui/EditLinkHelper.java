package app.ui;

import org.json.JSONObject;

import java.util.HashMap;

import app.model.Element;
import app.session.SessionManager;
import app.text.TextUtils2;

/**
 * The web page where an element's (or the user's) settings are edited: the request for its address
 * (module element_settings, answer {"result":"true","settings_href":...}) and the address itself.
 */
public class EditLinkHelper {

    /** The request url for the settings page of element, or null without an element id. */
    public static String buildEditUrl(Element element) {
        if (element == null) return null;
        String id = element.getTalvovanId();
        if (id == null || id.length() == 0) return null;
        String template = AppConfig.ROOT + "?module=element_settings&minitel=" + id
                + "&user_id=__USER_ID__&session_id=__SESSION_ID__&auth_token=__AUTH_TOKEN__&area=__AREA__&app=__APP_NAME__";
        return SessionManager.fillTemplate(AppConfig.localize(template));
    }

    /** The answer as flat key/values ("result", "settings_href", ...); empty when it is not JSON. */
    public static HashMap<String, String> parseResponse(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject obj = JsonUtils.parseObject(json);
        if (obj != null) JsonUtils.flatten(null, obj, map);
        return map;
    }

    /** A settings page address ready to open (trimmed, with a scheme), "" for none. */
    public static String normalizeUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.length() == 0) return "";
        return TextUtils2.addHttpScheme(u);
    }
}
