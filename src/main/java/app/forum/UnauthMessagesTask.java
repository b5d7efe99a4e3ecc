/*
 * Fetches one page of forum messages over plain HTTP, continuing from the oldest message already
 * shown, and hands the merged list back to the forum fragment. run() first scans initialMessages
 * for their saved indices and oldest timestamp, then builds the request URL and parses the JSON
 * reply through parseMessages, dropping entries already held. On success it sorts the combined
 * list with sortMessages. The fields query, largePage, messages, isEnd and errorText are reset at
 * the start of run and shared by these three methods. Whether or not an error occurred, a
 * ForumLoadRequest carrying errorText is built and sent to the fragment.
 */
package app.forum;

import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import app.adapter.ForumMessageItem;
import app.model.Element;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.DbHelper;
import app.ui.EventBus;
import app.ui.JsonUtils;
import app.ui.UserAgentHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054297.BaseActivity;

class UnauthMessagesTask implements Runnable {
    private String query;
    private boolean largePage;
    final ForumFragment outerFragment;
    ForumFragment forum;
    final String forumKey;
    final ForumFragment fragment;
    final boolean largePageArg;
    /**
     * Messages already on screen, possibly null; they seed both the dedupe set and the paging
     * position used in run.
     */
    final ArrayList initialMessages;
    private ArrayList<ForumMessageItem> messages;
    private ArrayList<ForumMessageItem> sortedMessages;
    private boolean isEnd;
    private String errorText;

    /**
     * The argument named messages is stored as forumKey, fragment as outerFragment and forum as
     * fragment; run later copies them into query and forum.
     */
    UnauthMessagesTask(ForumFragment fragment, String messages, ForumFragment forum, ArrayList initialMessages, boolean largePage) {
        this.outerFragment = fragment;
        this.forumKey = messages;
        this.fragment = forum;
        this.initialMessages = initialMessages;
        this.largePageArg = largePage;
        this.query = null;
        this.messages = new ArrayList();
        this.sortedMessages = new ArrayList();
        this.isEnd = false;
        this.errorText = null;
        this.largePage = false;
    }

    /**
     * Relies on run having already copied initialMessages into sortedMessages, so the new page is
     * appended after them and the whole list is sorted together.
     */
    private void sortMessages() {
        MessageOrderComparator cmp = new MessageOrderComparator(this);
        sortedMessages.addAll(messages);
        Collections.sort(sortedMessages, cmp);
    }

    /**
     * Any failure sets errorText rather than throwing. A false or missing status, a missing items
     * array, a non-object item or any exception each leave errorText set, and run then skips
     * sorting. Messages added before a bad item or an exception stay in the list.
     */
    private void parseMessages(String json, ArrayList<ForumMessageItem> messages, HashSet<Integer> existingManual, boolean setIsEnd) {
        try {
            JSONObject root = new JSONObject(json);
            boolean isError = !JsonUtils.getBoolean(root, "status", false);
            if (isError) {
                errorText = "Ошибка запроса на сервер";
                AppLog.logWarning("OFF", "GetUnauthForumMessagesAsyncTask error parsing json > " + JsonUtils.getString(root, "error_text", "(empty_value)"));
            } else {
                if (setIsEnd) {
                    isEnd = JsonUtils.getBoolean(root, "is_end", false);
                }

                JSONArray jsMessages = JsonUtils.getArray(root, "items", null);
                if (jsMessages == null) {
                    errorText = "Сервер не вернул ни одного сообщения";
                } else {
                    for (int i = 0; i < jsMessages.length(); i++) {
                        Object jsMsgItem = jsMessages.get(i);
                        if (jsMsgItem != null) {
                            boolean isJsObject = jsMsgItem instanceof JSONObject;
                            if (!isJsObject) {
                                errorText = "Неправильный формат данных";
                                break;
                            }

                            JSONObject jsMsgObj = (JSONObject) jsMsgItem;
                            ForumMessageItem msg = DbHelper.parseMessage(jsMsgObj, forumKey);
                            if (msg != null) {
                                boolean hasUnsaved = false;
                                // A message whose savedIndex is already present among the shown
                                // messages is dropped, so a page that overlaps the loaded list
                                // adds no duplicates; negative indices are never deduplicated.
                                if (existingManual != null && msg.savedIndex >= 0) {
                                    hasUnsaved = existingManual.contains(msg.savedIndex);
                                }

                                if (!hasUnsaved) {
                                    messages.add(msg);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logWarning("OFF", "GetUnauthForumMessagesAsyncTask exception parsing json > " + TextUtils2.defaultIfNull(json, "(empty)"));
            errorText = "Неправильный формат данных";
        }

    }

    @Override
    public void run() {
        this.forum = this.fragment;
        this.query = this.forumKey;
        HashSet<Integer> existingManual = new HashSet();
        long minDateMs = 0L;
        int nativeSkip = 0;
        if (this.initialMessages != null) {
            sortedMessages.addAll(initialMessages);
            Iterator iterator = initialMessages.iterator();

            // Find the oldest loaded message time and count the messages sharing it
            while (iterator.hasNext()) {
                ForumMessageItem msg = (ForumMessageItem) iterator.next();
                if (msg == null) {
                    continue;
                }

                // Only messages with a non-negative savedIndex count toward dedupe and paging.
                // Example with times 500, 300, 300, 400: the minimum goes 500→300, the second 300
                // raises nativeSkip to 1, and 400 changes nothing, so the request starts at 300
                // and skips 1.
                if (msg.savedIndex >= 0) {
                    existingManual.add(msg.savedIndex);
                    if (msg.timeValue > 0) {
                        if (minDateMs == 0L || msg.timeValue < minDateMs) {
                            minDateMs = msg.timeValue;
                            nativeSkip = 0;
                        } else if (msg.timeValue == minDateMs) {
                            ++nativeSkip;
                        }
                    }
                }
            }
        }

        // With no timed messages, paging starts from the current Unix time in seconds.
        if (minDateMs == 0L) {
            minDateMs = System.currentTimeMillis() / 1000L;
        }

        // These are reset on every run so a reused task does not carry over the previous outcome.
        this.largePage = this.largePageArg;
        this.messages.clear();
        this.isEnd = false;
        this.errorText = null;
        HttpURLConnection conn = null;

        try {
            // largePage asks for 20 messages instead of 10.
            String url = DbHelper.buildForumUrl(this.query, this.largePage ? 20 : 10, nativeSkip, minDateMs);
            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            UserAgentHelper.applyUserAgent(conn);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                AppLog.logError("OFF", String.format("GetUnauthForumMessagesTaskResult>responseCode not ok=%d url=%s", responseCode, url));
                errorText = "Ошибка выполнения запроса на сервер";
                AppLog.logResponseHeaders(conn);
            } else {
                InputStream in = conn.getInputStream();
                String json = TextUtils2.readStreamAsString(in);
                // An empty body is treated as a failed request rather than passed to the JSON
                // parser.
                boolean success = json != null && json.length() != 0;
                if (!success) {
                    AppLog.logError("OFF", String.format("GetUnauthForumMessagesTaskResult>no response, url=%s", url));
                    errorText = "Ошибка выполнения запроса на сервер";
                    AppLog.logResponseHeaders(conn);
                } else {
                    // Passing true lets this response decide whether the end of the forum was
                    // reached.
                    parseMessages(json, this.messages, existingManual, true);
                }
            }
        } catch (Exception ex) {
            // Discards any partially parsed page so the result holds only the initial messages
            // plus the error.
            this.messages.clear();
            this.isEnd = false;
            AppLog.logError("OFF", String.format("GetUnauthForumMessagesAsyncTask except %s > %s", TextUtils2.defaultIfNull(this.query, "(empty)"), ex.getMessage()));
            errorText = "Ошибка выполнения запроса на сервер";
        }

        // On error, sortedMessages keeps just the initial messages in their given order.
        if (this.errorText == null) {
            sortMessages();
        }
        // an error goes to the fragment too, which shows it
        ForumFragment.ForumLoadRequest result = new ForumFragment.ForumLoadRequest(this.query, sortedMessages, isEnd, errorText);
        // The forum ids parsed from query become the two integer arguments of the posted message.
        SessionManager.IntPair forumIds = Element.parseTalvovanId(query);
        // The result is delivered only while the fragment and its activity are usable; otherwise
        // outerFragment is told to run its pending task for this message type.
        if (this.forum != null && BaseActivity.isUsable(forum.getMainActivity())) {
            Message msg = new Message();
            EventBus.post(msg, ForumFragment.MSG_UNAUTH_LOADED, forumIds.major, forumIds.minor, result);
            BaseActivity.runOnActivity(forum.getMainActivity(), new ShowResultRunnable(this, msg));
        } else {
            outerFragment.runPendingTask(ForumFragment.MSG_UNAUTH_LOADED);
        }

    }
}
