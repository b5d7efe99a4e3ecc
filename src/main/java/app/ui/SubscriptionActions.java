/*
 * Follows or unfollows a subject, or installs or removes a service for it, by sending a GET
 * request built from a URL template and reporting the outcome. Both entry points fill the
 * template's subject id, type and follow-value placeholders, pass it through
 * SessionManager.fillTemplate, and start a SubscribeTask with texts for each outcome. The task
 * makes the request in doInBackground and records any failure text in errorMessage. In
 * onPostExecute it then either shows that text or updates the local follow state and runs the
 * success callback.
 */
package app.ui;

import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

import app.apps.ChannelUtils;
import app.model.Element;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;

public class SubscriptionActions
{
    public static void subscribe(Element subject, BaseActivity activity, String urlTemplate, boolean isSubscribe, String cache, Runnable successCallback, boolean useToast)
    {
        // A null subject, or no usable template either passed in or from AppConfig, ends the call
        // without a request or a message.
        if (subject == null)
            return;

        if (urlTemplate == null || urlTemplate.length() == 0)
            urlTemplate = AppConfig.getSubscribeUrlTemplate();

        if (urlTemplate == null || urlTemplate.length() == 0)
            return;

        urlTemplate = urlTemplate.replace("__SUBJECT_ID__", String.valueOf(subject.getId()));

        int s = subject.getType();
        // Type code 2 maps to user, 1 to company, and any other value to group.
        String type = (s == 2 ? "user" : s == 1 ? "company" : "group");

        urlTemplate = urlTemplate.replace("__TYPE__", type);

        // isSubscribe true sends 1, false sends 0.
        urlTemplate = urlTemplate.replace("__FOLLOW_VALUE__", String.valueOf((isSubscribe) ? 1 : 0));

        urlTemplate = SessionManager.fillTemplate(urlTemplate);

        String errorTitle = (isSubscribe) ? "Не удалось подписаться" : "Не удалось отписаться";
        String strErrorChange = (isSubscribe) ? "Подписка уже есть" : "Подписка уже удалена";
        String subscribeSuccess = (isSubscribe) ? "Подписка добавлена" : "Подписка удалена";

        SubscribeTask st = new SubscribeTask(activity, urlTemplate,
                cache, "talvovan_id=" + subject.getExternalId(), cache, errorTitle,
                strErrorChange, subscribeSuccess, successCallback, useToast, subject, isSubscribe);

        st.execute();
    }

    /**
     * errorMessage stays empty on success; doInBackground fills it on failure, and onPostExecute
     * reads it to choose between showing an error and applying the change.
     */
    public static class SubscribeTask extends BaseTask
    {
        private BaseActivity activity;
        private String url;
        /**
         * Label passed to CrashMarker.markStart; a null or empty label skips that call.
         */
        private String cache;
        private String errorMessage = "";
        private String statusText = "";
        private String subjectQuery;
        private String errorTitle = "";
        private String strErrorChange = "";
        private String strNoChange = "";
        private String strDone = "";
        private Runnable successCallback = null;
        private boolean useToast = false;
        private Element subject;
        private boolean isSubscribe;

        public SubscribeTask(BaseActivity activity, String url, String cache, String subjectQuery,
                             String errorTitle, String strErrorChange, String strNoChange,
                             String strDone, Runnable successCallback, boolean useToast,
                             Element subject, boolean isSubscribe)
        {
            this.activity = activity;
            this.url = url;
            this.cache = cache;
            this.subjectQuery = subjectQuery;

            this.errorTitle = TextUtils2.valueOrDefault(errorTitle, "Ошибка");
            this.strErrorChange = TextUtils2.valueOrDefault(strErrorChange, "Не удалось выполнить действие");
            this.strNoChange = TextUtils2.valueOrDefault(strNoChange, "Состояние не изменилось");

            this.strDone = TextUtils2.valueOrDefault(strDone, "Действие выполнено");

            this.successCallback = successCallback;
            this.useToast = useToast;
            this.subject = subject;
            this.isSubscribe = isSubscribe;
        }

        @Override
        public boolean isActivityAlive()
        {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected void onPreExecute()
        {
            // Clears the outcome fields before the request runs, so onPostExecute reads only what
            // this run set.
            errorMessage = "";
            statusText = "";
        }

        @Override
        protected Void doInBackground(Void... unused)
        {
            // If the activity is gone, no request is made and errorMessage stays empty;
            // onPostExecute stops on the same check.
            if (!isActivityAlive())
                return null;

            if (cache != null && cache.length() > 0)
                CrashMarker.markStart(cache);

            try {
                URL req = new URL(url);

                HttpURLConnection conn = (HttpURLConnection) req.openConnection();

                UserAgentHelper.applyUserAgent(conn);

                conn.setRequestMethod("GET");
                conn.setUseCaches(false);

                int statusCode = conn.getResponseCode();
                // Any status other than 200 counts as failure, and the body is not read.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLog.logError("CBESC", String.format("error subscribing %s code=%d url=%s", subjectQuery, statusCode, url));
                    AppLog.logResponseHeaders(conn);
                    return null;
                }

                InputStream is = conn.getInputStream();
                String json = TextUtils2.readStreamAsString(is);

                if (json.length() == 0) {
                    errorMessage = "Не удалось получить ответ от сервера";
                    AppLog.logError("CBESC", String.format("error subscribing %s, empty response, url=%s", subjectQuery, url));
                    AppLog.logResponseHeaders(conn);
                    return null;
                }

                // A non-empty status other than false counts as success. false takes the server
                // error text, with strErrorChange as fallback through valueOrDefault. A parse
                // failure leaves no status, so it falls into the unknown-format branch.
                HashMap<String, String> map = parseResponse(json);

                String v = map.get("status");
                if (v == null || v.length() == 0) {
                    errorMessage = "Неизвестный формат ответа";
                    AppLog.logError("CBESC", String.format("error subscribing %s, url=%s, wrong json=%s", subjectQuery, url, json));
                } else if (v.equals("false")) {
                    String error = map.get("error");
                    errorMessage = TextUtils2.valueOrDefault(error, strErrorChange);
                    AppLog.logError("CBESC", String.format("error subscribing %s status false, url=%s, error=%s, json=%s", subjectQuery, url, errorMessage, json));
                }

            } catch (IOException e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("CBESC", String.format("exception subscribing %s, url=%s", subjectQuery, TextUtils2.valueOrDefault(url, "null")), e);
                String strErrorNoServer = " - не удалось сделать запрос на сервер";
                errorMessage = "Ошибка" + NetClient.getErrorOrDefault(strErrorNoServer);

            } finally {
                // markEnd runs in finally even when markStart was skipped because cache was empty.
                CrashMarker.markEnd();
            }

            return null;
        }

        /**
         * Always returns a map; after a JSON failure only error is set, so status reads as null in
         * the caller.
         */
        public HashMap<String, String> parseResponse(String json)
        {
            HashMap<String, String> res = new HashMap<String, String>();

            try {
                JSONObject o = new JSONObject(json);

                res.put("status", JsonUtils.optString(o, "status", ""));
                res.put("error", JsonUtils.optString(o, "error", ""));

            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("CBESC", "subscribe error parseResponse()=" + json, e);
                res.put("error", "Неправильный формат ответа");
            }

            return res;
        }

        /**
         * Matches on lowercase text: an invalid-user error and an already-following error get set
         * texts. Any other non-empty text, including this task's own connection messages, is
         * logged and replaced by a generic unknown-error text. Null or empty input passes through
         * unchanged.
         */
        public String invalidateErrorText(String value)
        {
            if (value != null && value.length() != 0) {
                String tmp = value.toLowerCase();

                if (tmp.contains("invalid user")) {
                    value = "Неверно задан пользователь";
                } else if (tmp.contains("you already following")) {
                    value = strNoChange;
                } else {
                    AppLog.logError("CBESC", String.format("invalidateErrorText > %s", tmp));
                    value = "Неизвестная ошибка";
                }
            }

            return value;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            if (!isActivityAlive())
                return;

            // A toast shows errorMessage as it is, while the dialog shows it after
            // invalidateErrorText.
            if (errorMessage.length() > 0) {
                if (useToast) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    activity.showMessage(errorTitle, invalidateErrorText(errorMessage));
                }

            } else {
                // The new follow state is applied locally only after the server accepted the
                // request.
                ChannelUtils.updateFollowState(subject, isSubscribe);

                if (successCallback != null)
                    successCallback.run();
            }
        }
    }

    /**
     * Only a null template is rejected with a message; an empty one still goes ahead to the
     * request.
     */
    public static void toggleServiceFollow(Element subject, BaseActivity activity, boolean isSubscribe, String cache, boolean useToast)
    {
        if (subject == null)
            return;

        String serviceUrlTemplate = AppConfig.getServiceUrlTemplate();
        if (serviceUrlTemplate == null) {
            BaseActivity.showMessageSafe(activity, "Установить сервис", "Нет ссылки");
            return;
        }

        serviceUrlTemplate = serviceUrlTemplate.replace("__SUBJECT_ID__", String.valueOf(subject.getId()));

        int s = subject.getType();
        String type = (s == 2 ? "user" : s == 1 ? "company" : "group");

        serviceUrlTemplate = serviceUrlTemplate.replace("__TYPE__", type);

        serviceUrlTemplate = serviceUrlTemplate.replace("__FOLLOW_VALUE__", String.valueOf((isSubscribe) ? 1 : 0));

        serviceUrlTemplate = SessionManager.fillTemplate(serviceUrlTemplate);

        String subscribe = "Установка сервиса";
        String unsubscribe = "Удаление сервиса";

        String title = (isSubscribe) ? subscribe : unsubscribe;

        // A non-null cache replaces the error dialog title; otherwise the title names the action.
        String errorTitle = (cache == null) ? (isSubscribe) ? subscribe : unsubscribe : cache;
        String strErrorChange = (isSubscribe) ? "Не удалось установить сервис" : "Не удалось удалить сервис";
        String subscribeSuccess = (isSubscribe) ? "Сервис уже установлен" : "Сервис уже удален";
        String okButton = (isSubscribe) ? "Сервис установлен" : "Сервис удален";

        final BaseActivity activity2 = activity;
        final String okButton2 = okButton;

        // Shows the confirmation toast only while the activity is still alive.
        Runnable successCallback = new Runnable() {
            @Override
            public void run() {
                if (!BaseActivity.isAlive(activity2)) {
                    return;
                }

                Toast.makeText(activity2, okButton2, Toast.LENGTH_LONG).show();
            }
        };

        // title fills the cache slot, so it also serves as the CrashMarker label for the request.
        SubscribeTask st = new SubscribeTask(activity, serviceUrlTemplate,
                title, "talvovan_id=" + subject.toString(), errorTitle, strErrorChange,
                subscribeSuccess, okButton, successCallback, useToast, subject, isSubscribe);

        st.execute();
    }
}
