/*
 * Reuses the web page activity for sign-up by supplying an AJAX listener that reads the
 * registration JSON. A response is accepted only if it has a non-negative error_code, an empty
 * error_text, a data object and a non-empty email. An accepted response stores the credentials and
 * closes the activity with RESULT_OK. Any response that fails a check, or throws while being
 * parsed, is logged and yields false without closing.
 */
package ru.talvovan.app_288000054297;

import android.app.Activity;
import android.content.Intent;

import app.contacts.WebAppView;

import app.text.TextUtils2;

import app.ui.AppLog;
import app.ui.JsonUtils;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity {
    @Override
    public WebAppView.AjaxListener createAuthHandler() {
        // The listener returns true only after credentials are stored and finish is called; each
        // rejection logs the raw response.
        return new WebAppView.AjaxListener() {
            @Override
            public boolean handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // A missing error_code reads as -1 and is rejected; any value of 0 or above
                    // passes this check.
                    int errorCode = JsonUtils.getInt(json, "error_code", -1);
                    if (errorCode < 0) {
                        AppLog.warn("WRUA", String.format("no error_code webReg.response = \"%s\"", TextUtils2.defaultIfNull(response, "(null)")));
                        return false;
                    }

                    String errorText = JsonUtils.getString(json, "error_text", "");
                    // Any non-empty error_text rejects the response, even when error_code passed.
                    if (errorText.length() > 0) {
                        AppLog.warn("WRUA", String.format("no error_text webReg.response = \"%s\"", TextUtils2.defaultIfNull(response, "(null)")));
                        return false;
                    }

                    JSONObject data = JsonUtils.getObject(json, "data", null);
                    if (data == null) {
                        AppLog.warn("WRUA", String.format("no data webReg.response = \"%s\"", TextUtils2.defaultIfNull(response, "(null)")));
                        return false;
                    }

                    // Both fields default to "", so an absent value and an empty one are treated
                    // alike.
                    String email = JsonUtils.getString(data, "email", "");
                    String pwd = JsonUtils.getString(data, "pwd", "");

                    if (email.length() == 0) {
                        AppLog.warn("WRUA", String.format("no email webReg.response = \"%s\"", TextUtils2.defaultIfNull(response, "(null)")));
                        return false;
                    }

                    // A non-empty pwd stores the email with the password; otherwise only the email
                    // is stored, with an empty password. Both paths pass region 0 and an empty
                    // port and prefix.
                    if (pwd.length() != 0) {
                        traceAction("webReg.storeLoginPasswordAndExit");

                        email = TextUtils2.trimWhitespace(email);
                        pwd = TextUtils2.trimWhitespace(pwd);

                        int emailStoreRegion = 0;
                        String emailStorePort = "";
                        String emailStorePrefix = "";
                        storeCredentials(true, email, pwd, emailStoreRegion, emailStorePort, emailStorePrefix);

                        // Only the password's length is logged.
                        AppLog.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d",
                                email, pwd.length()));

                        final Intent intent = new Intent();

                        // The returned Intent is empty, so the caller learns only that
                        // registration succeeded.
                        setResult(Activity.RESULT_OK, intent);
                        finish();

                        return true;
                    }

                    traceAction("webReg.storeEmailAndExit");

                    email = TextUtils2.trimWhitespace(email);
                    pwd = "";

                    int emailStoreRegion = 0;
                    String emailStorePort = "";
                    String emailStorePrefix = "";
                    storeCredentials(true, email, pwd, emailStoreRegion, emailStorePort, emailStorePrefix);

                    AppLog.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0",
                            email));

                    final Intent intent = new Intent();

                    setResult(Activity.RESULT_OK, intent);
                    finish();

                    return true;
                } catch (Exception ex) {
                    AppLog.logException(ex);
                    AppLog.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"", TextUtils2.defaultIfNull(response, "(null)")), ex);
                    return false;
                }
            }
        };
    }

    @Override
    public boolean isRegistrationFlow() {
        return true;
    }

    @Override
    public String describe() {
        // Prefixes the base description with this class name, e.g. "WebRegisterUserActivity>"
        // followed by the base text.
        return String.format("WebRegisterUserActivity>%s", super.describe());
    }
}
