/*
 * Asks the server whether a forum's history may be viewed and, when allowed, starts a history page
 * load, then reports the outcome to the UI. run builds the request URL from the configured
 * template, performs a GET and lets parseResponse turn a bad or refused answer into errorMessage;
 * any thrown failure also ends there. With no error it calls PageLoader.loadHistory with defaulted
 * start, limit and offset. After the null check, it always posts MSG_HISTORY_FETCHED carrying the
 * forum and errorMessage, where a null message means success.
 */
package app.forum;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import app.apps.ChannelStorage;
import app.model.Element;
import app.session.PageLoader;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.UserAgentHelper;
import ru.talvovan.app_288000054297.BaseActivity;

import org.json.JSONObject;

class HistoryRequest implements Runnable {
    ForumFragment owner;
    final ForumFragment forumFragment;
    final ForumFragment ownerArg;
    private Element forum;
    final Element forumArg;
    final int countArg;
    final int offsetArg;
    final int startArg;
    private String errorMessage;
    final SessionManager.IntPair pairsArg;

    HistoryRequest(final ForumFragment forumIn,
                   final ForumFragment ownerIn,
                   final Element forumRef,
                   final int minIn,
                   final int countIn,
                   final int offsetIn,
                   final SessionManager.IntPair pairsIn) {
        this.forumFragment = forumIn;
        this.ownerArg = ownerIn;
        this.forumArg = forumRef;
        this.startArg = minIn;
        this.countArg = countIn;
        this.offsetArg = offsetIn;
        this.pairsArg = pairsIn;
    }

    /**
     * Leaves errorMessage untouched on success; sets it when the text is not a JSON object, when
     * can_view is false or missing, or when parsing throws.
     */
    private void parseResponse(String input) {
        try {
            HashSet<String> missing = new HashSet();
            JSONObject root = JsonUtils.parseObject(input);
            if (root != null) {
                // A missing can_view reads as false, so only an explicit true allows viewing.
                if (!JsonUtils.getBoolean(root, "can_view", false)) {
                    this.errorMessage = "Просмотр недоступен";
                    AppLog.logWarning("OFF", String.format("RequestForumHistoryAsyncTask parseResponse can_view=false %s", input));
                }
            } else {
                this.errorMessage = "Ошибка выполнения запроса";
            }
        } catch (Exception inner) {
            AppLog.logError("OFF", String.format("RequestForumHistoryAsyncTask parseResponse except %s > %s", input, inner.getMessage()));
            this.errorMessage = "Ошибка выполнения запроса";
        }
    }

    @Override
    public void run() {
        String url;
        this.owner = this.ownerArg;
        Element elem = this.forumArg;
        this.forum = elem;
        this.errorMessage = null;
        // A null forum ends the task without posting any result.
        if (elem == null) {
            return;
        }
        // url starts empty so the log lines after a failure have a value even when the URL was
        // never built.
        url = "";
        this.errorMessage = null;
        try {
            // These accounts are refused locally, with their type and id in the message, without
            // any request.
            if (ForumFragment.isSpecialAccount(this.forum)) {
                this.errorMessage = String.format("Старые форумы не поддерживаются, %d:%d", this.forum.getType(), this.forum.getId());
            } else {
                url = AppConfig.getForumHistoryUrl();
                url = url.replace("__CHANNEL_MINITEL__", this.forum.getChannelCode());
                // The channel code replaces its placeholder first; SessionManager then fills the
                // rest of the template.
                url = SessionManager.fillTemplate(url);
                URL endpoint = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
                UserAgentHelper.applyUserAgent(conn);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    AppLog.logError("OFF", String.format("RequestForumHistoryAsyncTask>responseCode not ok=%d url=%s", code, url));
                    AppLog.logResponseHeaders(conn);
                    this.errorMessage = "Ошибка выполнения запроса";
                } else {
                    String response = TextUtils2.readStreamAsString(conn.getInputStream());
                    if (response == null || response.length() == 0) {
                        AppLog.logError("OFF", String.format("RequestForumHistoryAsyncTask>no response, url=%s", url));
                        AppLog.logResponseHeaders(conn);
                        this.errorMessage = "Ошибка выполнения запроса";
                    } else {
                        this.parseResponse(response);
                    }
                }
            }
        } catch (Exception inner) {
            AppLog.logException(inner);
            AppLog.logError("OFF", String.format("RequestForumHistoryAsyncTask doInBg except %s > %s", url, inner.getMessage()));
            this.errorMessage = "Ошибка выполнения запроса";
        }
        String error = this.errorMessage;
        if (error == null) {
            // Only an error-free check reaches the page load.
            PageLoader loader = new PageLoader();
            int start = this.startArg;
            // Non-positive start falls back to the forum's stored history start, non-positive
            // limit to 40, and a negative offset to 0; for example (0, 0, -3) becomes (stored
            // start, 40, 0).
            if (start <= 0) {
                start = ChannelStorage.getHistoryStart(this.forum);
            }
            int limit = this.countArg;
            if (limit <= 0) {
                limit = 40;
            }
            int offset = this.offsetArg;
            if (offset <= 0) {
                offset = 0;
            }
            loader.loadHistory(this.forum.getId(), this.forum.getType(), start, limit, 0, this.pairsArg, offset);
        } else {
            AppLog.logWarning("OFF", String.format("RequestForumHistoryAsyncTask doInBg no request error=\"%s\" url=%s", error, url));
        }
        // The result goes through ForumResultPoster on the UI thread of a live activity; otherwise
        // forumFragment is notified with the same code.
        if (this.owner != null && BaseActivity.isAlive(this.owner.getMainActivity())) {
            Message msg = new Message();
            EventBus.fill(msg, ForumFragment.MSG_HISTORY_FETCHED, 0, 0, new ForumFragment.ChannelTarget(this.forum, this.errorMessage));
            BaseActivity.runOnUi(this.owner.getMainActivity(), new ForumResultPoster(this, msg));
        } else {
            this.forumFragment.notifyResult(ForumFragment.MSG_HISTORY_FETCHED);
        }
    }
}
