package contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import app.adapter.CatalogEntry;
import adapter.UserRow;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import app.model.CatalogItem;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import ru.talvovan.app_288000054297.BaseActivity;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import ui.JsonUtils;
import app.ui.ListenerRegistry;
import app.ui.UserAgentHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextMenu implements View.OnClickListener {
    private BaseActivity activity;
    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private ImageView backButton = null;
    private HashSet<Element> selectedGroups = null;
    private ArrayList<CatalogEntry> contactItems = contactsMode ? new ArrayList<CatalogEntry>() : null;

    public static final class ItemComparator implements Comparator<CatalogItem> {
        public Element preferredItem = null;
        public boolean sortByOrgType = false;

        @Override
        public int compare(CatalogItem item1, CatalogItem item2) {
            if (item1 == null && item2 == null) {
                return 0;
            }
            Element e1 = item1 != null ? item1.getElement() : null;
            Element e2 = item2 != null ? item2.getElement() : null;
            if (item2 == null && e1 != null) {
                return -1;
            }
            if (item1 == null && e2 != null) {
                return 1;
            }
            if (e1 == null && e2 == null) {
                return 0;
            }
            if (e1 != null && e2 == null) {
                return -1;
            }
            if (e1 == null && e2 != null) {
                return 1;
            }

            if (preferredItem != null) {
                if (preferredItem.equals(e1)) {
                    return -1;
                }
                if (preferredItem.equals(e2)) {
                    return 1;
                }
            }

            if (e1.getType() != e2.getType()) {
                // contact before other types
                if (e1 instanceof UserContact) {
                    return -1;
                }
                if (e2 instanceof UserContact) {
                    return 1;
                }
            }

            if (sortByOrgType && !(e1 instanceof UserContact)) {
                // group is companies, filial, department ?
                int t1 = e1.getType();
                int t2 = e2.getType();
                if (t1 != t2) {
                    if (t1 == 10) {
                        return -1;
                    }
                    if (t2 == 10) {
                        return 1;
                    }
                }

                String t1t = e1.getProperty("group_in_org_type", "").toLowerCase();
                String t2t = e2.getProperty("group_in_org_type", "").toLowerCase();
                if (!t1t.equals(t2t)) {
                    if (t1t.equals("отдел")) {
                        return -1;
                    }
                    if (t2t.equals("отдел")) {
                        return 1;
                    }
                    if (t1t.equals("филиал")) {
                        return -1;
                    }
                    if (t2t.equals("филиал")) {
                        return 1;
                    }
                }
            }
            return Element.getTitleOrEmpty(e1).compareTo(Element.getTitleOrEmpty(e2));
        }
    }

    int activeRequests = 0;

    private SubgroupUsersTask currentSubgroupTask = null;

    public static class SearchUsersTask extends BaseTask {
        private String errorMessage = "";
        private String servletUrl = "";
        private String requestName = "";
        private String searchText = "";
        private ArrayList<UserRow> users = new ArrayList<UserRow>();
        private String cacheKey = null;
        private String callbackKey = null;
        private BaseActivity activity = null;
        private int pageOffset;
        private ContextMenu owner = null;

        public SearchUsersTask (String servletUrl, String requestName, BaseActivity activity,
                                String searchText, int pageOffset, ContextMenu owner, String callbackKey)
        {
            this.servletUrl = servletUrl;
            this.requestName = requestName;
            this.activity = activity;
            this.searchText = searchText;
            this.pageOffset = pageOffset;
            this.owner = owner;
            if (owner != null && owner.activity != null) {
                cacheKey = owner.activity.getRequestTag();
            }
            this.callbackKey = callbackKey;
        }

        @Override
        public boolean isAttached() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isAttached())

                return null;

            String urlString = "";
            URL url = null;
            HttpURLConnection urlConnection = null;
            int responseCode = -1;

            ListenerRegistry.begin(cacheKey);
            try {
                urlString = AppConfig.getSearchUrl();
                urlString = SessionManager.addSessionParams(urlString);
                urlString += getSearchParams(searchText, pageOffset);
                url = new URL(urlString);
                urlConnection = (HttpURLConnection)url.openConnection();
                UserAgentHelper.applyUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                responseCode = urlConnection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный код ответа = " + responseCode;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = TextUtils2.readStreamAsString(urlConnection.getInputStream());
                    errorMessage = parseResponse(response);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppLog.warn("UCRC", String.format("search users url=%s, error=%s, response=%s", urlString, errorMessage, response));
                    }
                } else {
                    AppLog.warn("UCRC", String.format("responseCode error=%s, url=%s, info=%s", errorMessage, urlString, requestName));
                    AppLog.logResponseHeaders(urlConnection);
                }
            }
            catch (IOException e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", String.format("exception sending %s, url=%s", requestName, urlString), e);
                errorMessage = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
            }
            finally {
                ListenerRegistry.end(cacheKey);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (!isAttached())
                return;
            if (errorMessage.length() == 0) {
                if (owner != null) {
                    owner.updateResults(users, callbackKey);
                }
            }
            else {
                Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        public String parseResponse(String response) {
            try {
                users.clear();
                JSONObject jsonObject = new JSONObject(response);
                String error = JsonUtils.getString(jsonObject, "error", "");
                if (error.length() > 0) {
                    return error;
                }
                int numFound = JsonUtils.getInt(jsonObject, "numfound", 0);
                JSONArray jsonData = JsonUtils.getArray(jsonObject, "data", null);
                if (jsonData != null && numFound > 0) {
                    for (int i = 0; i < jsonData.length(); ++i) {
                        Object obj = jsonData.get(i);
                        if (obj instanceof JSONObject) {
                            JSONObject item = (JSONObject)obj;
                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");
                            String id = JsonUtils.getString(item, "id", "");
                            int number = JsonUtils.getInt(item, "numFound", 0);
                            String forum = JsonUtils.getString(item, "forum", "");
                            int forumNumber;
                            int type;

                            if (forum.length() > 0) {
                                forumNumber = TextUtils2.parseIntOrDefault(forum, -1);
                                type = 9;
                            }
                            else {
                                SessionManager.IntPair typeId = Element.parseTalvovanId(id);
                                forumNumber = typeId.second;
                                type = typeId.first;
                            }
                            if (forumNumber >= 0 && type >= 0) {
                                UserRow userRow = new UserRow(false, false, name, subname, avatar, forumNumber, type, -100, number, searchText);
                                users.add(userRow);
                            }
                        }
                    }

                    // add a row that loads the next page
                    int nextOffset = users.size() + pageOffset;
                    if (nextOffset < numFound) {
                        UserRow more = new UserRow(false, false, "", "", "", -1, -1, -100, -1, searchText);
                        more.more = true;
                        more.offset = nextOffset;
                        users.add(more);
                    }
                    return "";
                }
                else {
                    return "Нет данных";
                }
            }
            catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", "error parseResponse()=" + response, e);
                return "Неправильный формат ответа";
            }
        }

        @Override
        protected void onPreExecute () {
            errorMessage = "";
        }
    }

    public static class UserListLoadTask extends BaseTask {
        private String errorMessage = "";
        private String requestName = "";
        private String searchText = "";
        private String pageOffset = "";
        private ArrayList<UserRow> users = new ArrayList<UserRow>();
        private HashSet<Element> groups = new HashSet<Element>();
        private String cacheKey = null;
        private String servletUrl = "";
        private BaseActivity activity = null;
        private ContextMenu owner = null;

        public UserListLoadTask (String servletUrl, String requestName, String searchText, BaseActivity activity, String pageOffset, ContextMenu owner)
        {
            this.servletUrl = servletUrl;
            this.requestName = requestName;
            this.searchText = searchText;
            this.activity = activity;
            this.pageOffset = pageOffset;
            this.owner = owner;
            if (owner != null && owner.activity != null) {
                cacheKey = owner.activity.getRequestTag();
            }
        }

        @Override
        public boolean isAttached() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isAttached())

                return null;

            String urlString = "";
            URL url = null;
            HttpURLConnection urlConnection = null;
            int responseCode = -1;

            ListenerRegistry.begin(cacheKey);
            try {
                urlString = servletUrl;
                url = new URL(urlString);
                urlConnection = (HttpURLConnection)url.openConnection();
                UserAgentHelper.applyUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                responseCode = urlConnection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный код ответа = " + responseCode;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = TextUtils2.readStreamAsString(urlConnection.getInputStream());
                    errorMessage = parseResponse(response);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppLog.warn("UCRC", String.format("search users url=%s, error=%s, response=%s", urlString, errorMessage, response));
                    }
                } else {
                    AppLog.warn("UCRC", String.format("responseCode error=%s, url=%s, info=%s", errorMessage, urlString, searchText));
                    AppLog.logResponseHeaders(urlConnection);
                }
            }
            catch (IOException e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", String.format("exception sending %s, url=%s", searchText, servletUrl), e);
                errorMessage = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
            }
            finally {
                ListenerRegistry.end(cacheKey);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (!isAttached())
                return;
            if (errorMessage.length() == 0) {
                if (owner != null) {
                    owner.showSelectedContacts(users, groups);
                }
            }
            else {
                Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        public String parseResponse(String response) {
            try {
                users.clear();
                JSONObject jsonObject = new JSONObject(response);
                String error = JsonUtils.getString(jsonObject, "error", "");
                if (error.length() > 0) {
                    return error;
                }
                int numFound = JsonUtils.getInt(jsonObject, "numfound", 0);
                JSONArray jsonData = JsonUtils.getArray(jsonObject, "data", null);
                if (jsonData != null && numFound > 0) {
                    for (int i = 0; i < jsonData.length(); ++i) {
                        Object obj = jsonData.get(i);
                        if (obj instanceof JSONObject) {
                            JSONObject item = (JSONObject)obj;
                            String name = JsonUtils.getString(item, "name", "");
                            String subname = JsonUtils.getString(item, "subname", "");
                            String avatar = JsonUtils.getString(item, "avatar", "");
                            String id = JsonUtils.getString(item, "id", "");
                            int number = JsonUtils.getInt(item, "numFound", 0);
                            String forum = JsonUtils.getString(item, "forum", "");
                            int type;
                            int forumNumber;

                            if (forum.length() > 0) {
                                forumNumber = TextUtils2.parseIntOrDefault(forum, -1);
                                type = 9;
                            }
                            else {
                                SessionManager.IntPair typeId = Element.parseTalvovanId(id);
                                forumNumber = typeId.second;
                                type = typeId.first;
                            }
                            if (forumNumber >= 0 && type >= 0) {
                                UserRow userRow = new UserRow(false, false, name, subname, avatar, forumNumber, type, -100, number, pageOffset);
                                users.add(userRow);
                                // groups are also collected as elements
                                if (type == 2) {
                                    Element group = ElementFactory.create(forumNumber, type, name);
                                    group.setDefaultAvatar(avatar);
                                    groups.add(group);
                                }
                            }
                        }
                    }

                    // add a row that loads the next page
                    if (numFound > 30) {
                        UserRow more = new UserRow(false, false, "", "", "", -1, -1, -100, -1, pageOffset);
                        more.more = true;
                        more.offset = users.size();
                        users.add(more);
                    }
                    return "";
                }
                else {
                    return "Нет данных";
                }
            }
            catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("UCRC", "error parseResponse()=" + response, e);
                return "Неправильный формат ответа";
            }
        }

        @Override
        protected void onPreExecute () {
            errorMessage = "";
        }
    }
}
