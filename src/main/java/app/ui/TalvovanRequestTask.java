/*
 * Fetches an element identifier from a server with an HTTP GET to a configured base URL plus a
 * postfix, and turns it into an Element. doInBackground makes the request and fills the shared
 * fields error, talvovanId and element, calling parseResponse to read the JSON body. onPostExecute
 * then passes error and element to a callback, or, without one, shows a toast or opens the topic
 * in the activity. onPreExecute clears all three fields before a run.
 */
package app.ui;

import android.widget.Toast;

import app.model.Element;
import app.model.ElementFactory;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TalvovanRequestTask extends BaseTask {


    private BaseActivity activity;
    private String postfix;
    /**
     * When non-null, onPostExecute hands the outcome to it and skips all toasts and navigation;
     * the two-argument constructor leaves it null.
     */
    private ResultCallback callback;

    public TalvovanRequestTask(BaseActivity activity, String postfix) {
        this.activity = activity;
        this.postfix = postfix;
        this.callback = null;
    }

    public TalvovanRequestTask(BaseActivity activity, String postfix, ResultCallback callback) {
        this.activity = activity;
        this.postfix = postfix;
        this.callback = callback;
    }

    /**
     * An empty string means success; every failure path sets a non-empty message, so the code
     * tests length rather than null.
     */
    private String error = "";
    private String talvovanId = "";
    /**
     * Set only at the very end of a fully successful request and stays null after any failure.
     */
    private Element element;

    @Override
    public boolean isActivityValid() {
        return BaseActivity.isAlive(activity);
    }


    @Override
    protected Void doInBackground(Void... params) {
        String baseUrl = AppConfig.getBaseUrl();
        // An empty configured base URL stops the task before any connection is opened.
        if (baseUrl.length() ==0) {
            error = "no base url in DB";
            return null;
        }
        // Only the base URL goes through fillTemplate; the postfix is appended afterwards
        // unchanged.
        baseUrl = SessionManager.fillTemplate(baseUrl);
        String url = baseUrl + postfix;
        try {
            URL httpRequest = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) httpRequest.openConnection();

            UserAgentHelper.applyUserAgent(httpURLConnection);

            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("charset", "utf-8");
            httpURLConnection.setUseCaches(false);
            // Any status other than 200 counts as failure, including other 2xx codes, and the
            // response headers are logged.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                error = "Неправильный код ответа = " + responseCode;
                AppLog.logError("BIRT", String.format("responseCode error=%s url=%s for %s", error, url, postfix));
                AppLog.logResponseHeaders(httpURLConnection);
                return null;
            }

            // Cleared before parsing so that a value left from an earlier response cannot pass the
            // empty check below.
            talvovanId = "";
            InputStream is = httpURLConnection.getInputStream();
            String json = TextUtils2.readStreamAsString(is);
            error = this.parseResponse(json);
            if (error.length() > 0) {
                AppLog.logError("BIRT", String.format("error_from_server=%s url=%s for %s", error, url, postfix));
                return null;
            }
            // A successful status without a talvovan_id is still treated as a failure.
            if (talvovanId.length() == 0) {
                error = "no talvovan_id in response " + json;
                AppLog.logError("BIRT", String.format("error url=%s for %s error_text=%s ", url, postfix, error));
                return null;
            }
            SessionManager.IntPair pair = Element.parseTalvovanId(talvovanId);
            // A negative major or minor part means the id could not be parsed into a usable pair.
            if (pair.major < 0 || pair.minor < 0) {
                error = "wrong minitel " + talvovanId;
                AppLog.logError("BIRT", String.format("error=%s url=%s for %s", error, url, postfix));
                return null;
            }
            // The factory takes minor first, then major.
            element = ElementFactory.createElement(pair.minor, pair.major);

        } catch (Exception e) {
            // Any exception, such as a malformed URL or a failed read, ends in a generic
            // send-error message plus NetClient's error text or the given default suffix.
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("BIRT", String.format("exception url=%s for %s", url, postfix), e);
            error = "Ошибка отправки";
            error += NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
        }
        return null;
    }

    // Returns the error text, or an empty string on success (talvovanId is set then).
    public String parseResponse(String json) {
        // A non-empty "error" field wins. Otherwise any status other than "false" in any letter
        // case, including a missing one, is success and stores talvovan_id. For example,
        // {"status":"False"} with no error yields "unknown error", and text that is not JSON
        // yields the format message.
        try {
            JSONObject response = new JSONObject(json);
            String status = JsonUtils.getStringOrDefault(response, "status", "");
            String errorInJson = JsonUtils.getStringOrDefault(response, "error", "");
            if (errorInJson.length()> 0) {
                return errorInJson;
            }
            if (status.length() == 0 || !status.toLowerCase().equals("false")) {
                String result = JsonUtils.getStringOrDefault(response, "result", "");
                String name = JsonUtils.getStringOrDefault(response, "name", "");
                this.talvovanId = JsonUtils.getStringOrDefault(response, "talvovan_id", "");
                String talvovanUniqName = JsonUtils.getStringOrDefault(response, "talvovan_uniqname", "");
                return "";
            }
            return errorInJson.length() > 0 ? errorInJson : "unknown error";
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("BIRT", "error parseResponse()=" + json, e);
            return "Неправильный формат ответа";
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // With a callback the result is always delivered there, even if the activity is no longer
        // alive, and its boolean return is ignored.
        if (callback != null) {
            callback.onResult(error, element);
            return;
        }
        if (error.length() > 0) {
            AppLog.logError("BIRT", String.format("error %s postfix=%s", error, postfix));
            if (!isActivityValid()) {
                return;
            }
            Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
            return;
        }
        if (isActivityValid() && element != null) {
            BaseActivity.openTopic(activity, element.getId(), element.getType());
            return;
        }
        // Reached only with an empty error, so either the activity is no longer alive or no
        // element was created.
        if (!isActivityValid()) {
            AppLog.logError("BIRT", "!!! no activity postfix=" + postfix);
            return;
        }
        AppLog.logError("BIRT", "!!! no element postfix=" + postfix);
        if (!isActivityValid()) {
            return;
        }
        Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPreExecute() {
        error="";
        talvovanId="";
        element=null;
    }


    /**
     * On success the error is empty and the element is non-null; otherwise the error holds a
     * message and the element is null.
     */
    public interface ResultCallback {
        boolean onResult(String error, Element element);
    }

}
