/*
 * Keeps an in-memory list of blacklisted user ids and handles complaints about elements.
 * initBlacklist binds the settings store for one slot and registers reloadTask. reloadTask parses
 * the store's semicolon-separated "content" string into blacklistUserIds, then posts event 153.
 * alterBlacklistUser and clearBlacklist rebuild that string and write it through saveBlacklist
 * without touching the in-memory list. showComplaintDialog builds a dialog whose OK button goes to
 * ComplaintSubmitListener, and sendComplaint starts a ComplaintSender task that posts the
 * complaint as a multipart form. Only one dialog is tracked at a time, in the static
 * complaintDialog.
 */
package ru.talvovan.app_288000054297.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.apps.AttachmentHelper;

import app.contacts.FontSettingsPanel;

import app.model.Element;

import app.sections.DatabaseHelper;

import app.sections.DbQueries;

import app.session.MessageCodes;

import app.session.NetClient;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.text.UrlParams;

import app.ui.AppConfig;

import app.ui.AppLog;

import app.ui.BaseTask;

import app.ui.DialogFactory;

import app.ui.DrawableUtils;

import app.ui.EventBus;

import app.ui.ImageUtils;

import app.ui.JobQueue;

import app.ui.ListenerRegistry;

import app.ui.MultipartWriter;

import app.ui.TextScaler;

import app.ui.UserAgentHelper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000054297.BaseActivity;

import ru.talvovan.app_288000054297.R;

public class ComplaintBlacklist {
    /**
     * Stays null until a reload first parses at least one id. Later reloads clear and refill this
     * same instance under its own lock instead of replacing it. isUserBlacklisted and
     * isBlacklistLoaded read it without locking.
     */
    public static ArrayList<Integer> blacklistUserIds;
    private static final String TAG = "BLCOMPLAINT";
    /**
     * Runs once from JobQueue at init and again whenever the slot's reload callback fires. After
     * re-parsing it posts event 153 so that observers can refresh.
     */
    public static Runnable reloadTask = new Runnable() { // from class: ru.talvovan.app_288000054297.utils.ComplaintBlacklist.1
        @Override // java.lang.Runnable
        public void run() {
            ComplaintBlacklist.reloadBlacklist();
            EventBus.postEvent(153);
        }
    };
    /**
     * Settings for the blacklist slot, assigned in initBlacklist. saveBlacklist returns without
     * writing while it is null.
     */
    private static AttachmentHelper.AttachmentSettings storage = null;
    /**
     * The single open complaint dialog. Each showComplaintDialog call dismisses the previous one,
     * and cancel or a successful sendComplaint dismisses it and resets it to null.
     */
    private static Dialog complaintDialog = null;
    /**
     * Set on every showComplaintDialog call. It sizes the edit text and is the fallback for the
     * smaller label size.
     */
    private static float captionTextSize = 0.0f;
    /**
     * Display names of complaint types in parse order, refilled in place by loadComplaintTypes.
     */
    static ArrayList<String> complaintTypes = null;
    /**
     * Maps each display name to its value attribute. A duplicate name keeps the last value seen.
     */
    static HashMap<String, String> complaintTypeValues = null;

    /**
     * Joins two texts with CRLF only when both are non-blank. For example ("a","b") gives
     * "a\r\nb", ("","b") gives "b", and ("a","") returns "a" unchanged.
     */
    public static String joinLines(String s, String s1) {
        if (TextUtils2.isBlank(s1)) {
            return s;
        }
        if (!TextUtils2.isBlank(s)) {
            s = String.format("%s\r\n", s);
        }
        return String.format("%s%s", s, s1);
    }

    /**
     * An existing but empty list counts as not loaded, so after a reload that finds no ids this
     * returns false.
     */
    public static boolean isBlacklistLoaded() {
        return blacklistUserIds != null && blacklistUserIds.size() > 0;
    }

    public static boolean hasBlacklist() {
        return isBlacklistLoaded();
    }

    /**
     * Three-way result: -1 for a non-positive id or the current session's own id, 1 if the id is
     * on the list, otherwise 0. For example, id 42 present in the list gives 1.
     */
    public static int getBlacklistStatus(int id) {
        int status = -1;
        if (id > 0 && id != NetClient.getSessionRvsId()) {
            status = isUserBlacklisted(id) ? 1 : 0;
        }
        return status;
    }

    /**
     * Overwrites the whole serialized list under the "content" key. The finally block makes
     * endEdit run even if putString throws.
     */
    private static void saveBlacklist(StringBuilder buffer) {
        if (storage == null) {
            return;
        }
        storage.beginEdit();
        try {
            storage.putString("content", buffer.toString());
        } finally {
            storage.endEdit();
        }
    }

    /**
     * Background sender for one complaint. onPreExecute shows progress, doInBackground posts the
     * form and records any failure in errorMessage, and onPostExecute turns an empty errorMessage
     * into a success toast. It always hides progress.
     */
    public static class ComplaintSender extends BaseTask {
        private AppCompatActivity activity;
        private String url;
        private int senderId;
        private int badId;
        private String subject;
        private String complainType;
        private String complainText;
        private String techInfo;
        private String errorMessage;
        private String toastText;

        /**
         * senderId appears only in the log text built in doInBackground, never in the posted form
         * fields.
         */
        public ComplaintSender(AppCompatActivity activityVal, String urlVal, int sender, int bad, String subjectVal, String type, String text, String tech, String toastTextVal) {
            this.errorMessage = "";
            this.activity = activityVal;
            this.url = urlVal;
            this.senderId = sender;
            this.badId = bad;
            this.subject = subjectVal;
            this.complainType = type;
            this.complainText = text;
            this.techInfo = tech;
            this.toastText = toastTextVal;
        }

        @Override
        public boolean isActivityValid() {
            return BaseActivity.isValidActivity(this.activity);
        }

        @Override
        protected void onPreExecute() {
            // Resets the error so that only this run's outcome is reported. Progress is shown only
            // for non-empty toastText, but onPostExecute hides it in every case.
            this.errorMessage = "";
            if (this.toastText != null && this.toastText.length() > 0) {
                ListenerRegistry.showProgress(this.toastText);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the activity is gone, no request is made and errorMessage stays empty.
            if (!isActivityValid()) {
                return null;
            }
            // Used only in log lines for the failure paths below.
            String msginfo = String.format("sender=%d,bad_id=%d,type=%s,subject=%s", Integer.valueOf(this.senderId), Integer.valueOf(this.badId), this.complainType, this.subject);
            try {
                URL url = new URL(this.url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(con);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                // The millisecond timestamp makes the boundary differ between requests. The
                // surrounding text is constant.
                String boundary = String.format("----bimv%sblccc%d", "1.11.77.2", Long.valueOf(System.currentTimeMillis()));
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(con.getOutputStream());
                // HashMap does not keep insertion order, so the form parts go out in no fixed
                // order. techinfo_json is added only when techInfo is non-blank.
                HashMap<String, String> map = new HashMap<>();
                map.put("subject_id", String.valueOf(this.badId));
                map.put("subject_type", this.subject);
                map.put("complain_type", this.complainType);
                map.put("complain_text", this.complainText);
                if (!TextUtils2.isBlank(this.techInfo)) {
                    map.put("techinfo_json", this.techInfo);
                }
                MultipartWriter.writeStart(request, boundary);
                Map<String, String> data = map;
                // False only for the first part actually written, so MultipartWriter can tell the
                // first field from later ones. Entries with a null key or value are skipped and do
                // not flip the flag.
                boolean appended = false;
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        MultipartWriter.writeField(request, boundary, key, TextUtils2.toUtf8Bytes(value), appended);
                        appended = true;
                    }
                }
                MultipartWriter.writeEnd(request, boundary);
                // Reading the response code completes the request. Only 200 counts as success; any
                // other code, such as 201 or 500, sets the connection error text and logs the
                // response headers.
                int res_code = con.getResponseCode();
                if (res_code == HttpURLConnection.HTTP_OK) {
                    return null;
                }
                this.errorMessage = "Ошибка соединения с сервером";
                AppLog.logError(ComplaintBlacklist.TAG, String.format("error code=%d info=%s url=%s", Integer.valueOf(res_code), msginfo, this.url));
                AppLog.logResponseHeaders(con);
                return null;
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable(ComplaintBlacklist.TAG, String.format("exception sending %s url=%s", msginfo, this.url), e);
                this.errorMessage = String.format("Ошибка отправки жалобы%s", NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер"));
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            // The finally block hides the progress indicator even when the activity is gone or the
            // toast throws.
            try {
                if (isActivityValid()) {
                    String message = this.errorMessage;
                    if (message == null || message.length() == 0) {
                        message = "Отправка жалобы прошла успешно";
                    }
                    Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
                }
            } finally {
                ListenerRegistry.hideProgress();
            }
        }
    }

    /**
     * Builds the post URL from the complaint template filled with session values. When it is
     * blank, an error toast is shown instead. Otherwise the sender task starts, and the dialog is
     * closed right away without waiting for the server's answer.
     */
    public static void sendComplaint(EditText edit, int elementId, String type, String text, String subject, String tech, AppCompatActivity activity) {
        String error = null;
        try {
            String url = SessionManager.fillTemplate(AppConfig.getComplaintTemplate());
            if (TextUtils2.isBlank(url)) {
                error = "Нет ссылки для отправки жалобы";
            } else {
                // The session's own id goes in as sender and elementId as the complained-about id.
                // A null text becomes an empty string so the field is still posted.
                new ComplaintSender(activity, url, NetClient.getSessionRvsId(), elementId, subject, type, TextUtils2.defaultIfNull(text, ""), tech, "Идет отправка жалобы...").execute(new Void[0]);
            }
        } finally {
            // The dialog stays open on error so the user can retry
            if (!TextUtils2.isBlank(error)) {
                AppLog.logError(TAG, String.format("showAddComplaintToUserDialog error=%s", error));
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                BaseActivity.hideKeyboard(activity, edit);
                BaseActivity.dismissDialog(complaintDialog);
                complaintDialog = null;
            }
        }
    }

    /**
     * Reads the stored list straight from the database. The key is built from "SO_SERCNT", the
     * blacklist slot and the session id, and the value's "content" parameter is returned, or an
     * empty string when it is missing. alterBlacklistUser edits this copy rather than
     * blacklistUserIds.
     */
    public static String loadBlacklistRaw() {
        String key = DbQueries.SettingsSql.buildKey("SO_SERCNT", getBlacklistSlot(), NetClient.getSessionRvsId());
        return UrlParams.extract(DatabaseHelper.getOneString(key, ""), "content", "");
    }

    /**
     * The same slot number keys the settings store, the reload callback and the database key, so
     * all of them must come from this method.
     */
    public static int getBlacklistSlot() {
        return MessageCodes.codeFor(14, 1);
    }

    public static void initBlacklist() {
        try {
            int slot = getBlacklistSlot();
            // Settings for the slot are initialised before getSettings fetches them, and the
            // reload callback is registered before the first reload is queued. On an exception
            // this only logs, so storage may remain null.
            AttachmentHelper.initSettings(slot, 0);
            storage = AttachmentHelper.getSettings(slot);
            AttachmentHelper.setReloadCallback(slot, reloadTask);
            JobQueue.enqueue(reloadTask);
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable(TAG, "!!!init except", e);
        }
    }

    public static boolean isUserBlacklisted(int id) {
        // Ids of zero or below are never reported as blacklisted, even though a reload can store
        // 0.
        return !(id <= 0) && isBlacklistLoaded() && blacklistUserIds.contains(Integer.valueOf(id));
    }

    /**
     * Parses "content" as ids separated by ";". Segments that do not parse become -1 and are
     * dropped. For example "12;abc;7;" loads [12, 7]. Any exception is logged and leaves the list
     * as it was.
     */
    public static void reloadBlacklist() {
        boolean somethingLoaded = false;
        ArrayList<Integer> loaded = null;
        try {
            String content = storage.getString("content", "");
            if (!TextUtils2.isBlank(content)) {
                TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(content);
                while (!scanner.isEnd()) {
                    String s = scanner.readUntilString(";");
                    int elementId = TextUtils2.parseIntOrDefault(s, -1);
                    if (elementId >= 0) {
                        if (loaded == null) {
                            loaded = new ArrayList<>();
                        }
                        loaded.add(Integer.valueOf(elementId));
                    }
                }
            }
            if (loaded != null && loaded.size() > 0) {
                somethingLoaded = true;
            }
            // The existing list object is refilled under its lock rather than swapped, so anyone
            // holding the reference sees the new ids.
            if (somethingLoaded) {
                if (blacklistUserIds == null) {
                    blacklistUserIds = new ArrayList<>();
                }
                synchronized (blacklistUserIds) {
                    blacklistUserIds.clear();
                    blacklistUserIds.addAll(loaded);
                }
                return;
            }
            // With nothing parsed, an existing list is emptied but not set to null, and
            // isBlacklistLoaded then returns false.
            if (blacklistUserIds != null) {
                synchronized (blacklistUserIds) {
                    blacklistUserIds.clear();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable(TAG, "!!!reloadBlacklist except", e);
        }
    }

    public static void loadComplaintTypes() {
        // The built-in string is used only when the REALTY_URLS setting has no complaint_types
        // value. Each complaint tag supplies a display name and a value.
        String xml = DatabaseHelper.extractParam("REALTY_URLS", "complaint_types", "<complaint name=\"Спам\" value=\"spam\" /><complaint name=\"Злоупотребление\" value=\"abuse\" /><complaint name=\"Нарушение авторского права\" value=\"inappropriate\" /><complaint name=\"Мошенничество\" value=\"fraud\" /><complaint name=\"Нецензурная лексика\" value=\"obscene\" /><complaint name=\"Торговля запрещёнными товарами УК РФ\" value=\"drugs\" /><complaint name=\"Другое\" value=\"other\" />");
        UrlParams arr = new UrlParams(xml);
        ArrayList<String> loadedTypes = null;
        HashMap<String, String> loadedMap = null;
        while (arr.hasNext()) {
            String tag = arr.nextTag() ? arr.getTagName() : null;
            // Only complaint tags with both a non-blank value and a non-blank name are used. A
            // repeated name is added to the list twice, while the map keeps the later value.
            if (tag != null && tag.equals("complaint")) {
                String value = arr.getAttribute("value", "");
                String name = arr.getAttribute("name", "");
                if (!TextUtils2.isBlank(value) && !TextUtils2.isBlank(name)) {
                    if (loadedTypes == null) {
                        loadedTypes = new ArrayList<>();
                    }
                    loadedTypes.add(name);
                    if (loadedMap == null) {
                        loadedMap = new HashMap<>();
                    }
                    loadedMap.put(name, value);
                }
            }
        }
        // If nothing valid was parsed, a single "Другое" to "other" entry is used, so the type
        // spinner always has at least one item.
        if (loadedTypes == null || loadedTypes.size() == 0) {
            loadedTypes = new ArrayList<>();
            loadedMap = new HashMap<>();
            loadedTypes.add("Другое");
            loadedMap.put("Другое", "other");
        }
        // The existing collections are updated in place, keeping references held elsewhere valid.
        if (complaintTypes == null) {
            complaintTypes = new ArrayList<>();
        }
        complaintTypes.clear();
        complaintTypes.addAll(loadedTypes);
        if (complaintTypeValues == null) {
            complaintTypeValues = new HashMap<>();
        }
        complaintTypeValues.clear();
        complaintTypeValues.putAll(loadedMap);
    }

    /**
     * Any previous dialog is closed first, even when this call then returns early because activity
     * or element is null. The dialog is inflated, styled, filled with complaint types and wired to
     * its buttons. Any exception is logged and the dialog is not shown.
     */
    public static void showComplaintDialog(final AppCompatActivity activity, Element element, boolean canAddLastMessage, HashMap<String, String> techdata, String subject) {
        try {
            BaseActivity.dismissDialog(complaintDialog);
            complaintDialog = null;
            if (activity == null || element == null) {
                AppLog.logError(TAG, "showAddComplaintToUserDialog no context or bad element");
                return;
            }
            RelativeLayout layout = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.add_complaint_to_user_dialog_layout, null);
            Dialog dialog = DialogFactory.createDialog(activity, layout);
            complaintDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The caption size prefers TextScaler's medium size and falls back to the contact
            // org-name size. The label size is then derived from it the same way.
            captionTextSize = TextScaler.getMediumTextSizeOr((int) FontSettingsPanel.getContactOrgNameSize());
            int textSize = TextScaler.getSmallTextSizeOr((int) captionTextSize);
            LinearLayout layoutTop = (LinearLayout) layout.findViewById(R.id.addComplaintToUserDialogTopPart);
            DrawableUtils.setBackgroundDrawable(layoutTop, (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_top));
            int captionPadding = TextScaler.dpToPx(15.0f, activity);
            LinearLayout layoutCaption = (LinearLayout) layout.findViewById(R.id.addComplaintToUserDialogCaptionLayout);
            DrawableUtils.setBackgroundDrawable(layoutCaption, (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_top_content));
            layoutCaption.setPadding(0, 0, 0, captionPadding);
            int textPadding = TextScaler.dpToPx(10.0f, activity);
            LinearLayout layoutMiddle = (LinearLayout) layout.findViewById(R.id.addComplaintToUserDialogMiddlePart);
            DrawableUtils.setBackgroundDrawable(layoutMiddle, (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_bottom_content));
            layoutMiddle.setPadding(textPadding, 0, textPadding, 0);
            LinearLayout layoutBottom = (LinearLayout) layout.findViewById(R.id.addComplaintToUserDialogBottomPart);
            DrawableUtils.setBackgroundDrawable(layoutBottom, (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_bottom));
            // Complaint types are re-read from settings on every open, then copied into typesList
            // so the adapter keeps its own snapshot.
            loadComplaintTypes();
            final ArrayList<String> typesList = new ArrayList<>();
            if (complaintTypes != null) {
                typesList.addAll(complaintTypes);
            }
            final int padding = TextScaler.dpToPx(5.0f, activity);
            final int textSizeFinal = textSize;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, typesList) { // from class: ru.talvovan.app_288000054297.utils.ComplaintBlacklist.2
                @Override // android.widget.ArrayAdapter, android.widget.SpinnerAdapter
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, null, parent);
                    if (v == null) {
                        return convertView;
                    }
                    TextView tv = (TextView) v;
                    tv.setBackgroundColor(Color.WHITE);
                    TextScaler.setTypefaceRecursive(tv, activity);
                    tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
                    TextScaler.setTextSize(tv, textSizeFinal);
                    if (position >= 0 && position < typesList.size()) {
                        String displayValue = typesList.get(position);
                        tv.setText(displayValue);
                    }
                    tv.setTextColor(Color.parseColor("#000000"));
                    return v;
                }

                @Override // android.widget.ArrayAdapter, android.widget.Adapter
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Unlike the drop-down rows, this reuses convertView. The styling is
                    // re-applied every time because a reused view may still carry earlier
                    // settings.
                    View v = super.getView(position, convertView, parent);
                    if (v == null) {
                        return convertView;
                    }
                    TextView tv = (TextView) v;
                    tv.setBackgroundColor(Color.WHITE);
                    TextScaler.setTypefaceRecursive(tv, activity);
                    tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
                    TextScaler.setTextSize(tv, textSizeFinal);
                    if (position >= 0 && position < typesList.size()) {
                        String displayValue = typesList.get(position);
                        tv.setText(displayValue);
                    }
                    tv.setTextColor(Color.parseColor("#000000"));
                    return tv;
                }
            };
            LinearLayout layoutSpinner = (LinearLayout) layout.findViewById(R.id.addComplaintToUserDialogSpinnerLayout);
            final Spinner spinner = (Spinner) layout.findViewById(R.id.addComplaintToUserDialogTypesSpinner);
            spinner.setAdapter(adapter);
            spinner.setSelection(0);
            // Lets taps on the surrounding layout or the arrow icon open the spinner, as if the
            // spinner itself had been tapped.
            View.OnClickListener selectListener = new View.OnClickListener() { // from class: ru.talvovan.app_288000054297.utils.ComplaintBlacklist.3
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    Spinner spinner2 = spinner;
                    if (spinner2 != null) {
                        spinner2.performClick();
                    }
                }
            };
            ImageView spinnerDropIcon = (ImageView) layout.findViewById(R.id.addComplaintToUserDialogGroupSpinnerDropdownImage);
            if (spinnerDropIcon != null) {
                spinnerDropIcon.setOnClickListener(selectListener);
            }
            if (layoutSpinner != null) {
                layoutSpinner.setOnClickListener(selectListener);
            }
            TextView captionText = (TextView) layout.findViewById(R.id.addComplaintToUserDialogCaptionText);
            TextScaler.applyDefaultStyle(captionText, activity);
            captionText.setSingleLine(true);
            captionText.setEllipsize(TextUtils.TruncateAt.END);
            captionText.setText("Жалоба");
            TextView tvType = (TextView) layout.findViewById(R.id.addComplaintToUserDialogTypeCaptionText);
            TextScaler.applyStyle(tvType, activity, textSize);
            TextView tvOwn = (TextView) layout.findViewById(R.id.addComplaintToUserDialogOwnMessageCaptionText);
            TextScaler.applyStyle(tvOwn, activity, textSize);
            final EditText edit = (EditText) layout.findViewById(R.id.addComplaintToUserDialogOwnMessageEditText);
            TextScaler.applyStyle(edit, activity, captionTextSize);
            DrawableUtils.setBackgroundDrawable(edit, null);
            edit.setText("");
            DrawableUtils.setBackgroundDrawable(edit, (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.drawable.msg_bg_in));
            edit.setHint("Дополнительная информация о причине отправки жалобы (необязательно)");
            CheckBox checkAdd = (CheckBox) layout.findViewById(R.id.addComplaintToUserAddLastMessageCheckBox);
            TextScaler.setTypefaceRecursive(checkAdd, activity);
            TextScaler.setTextSize(checkAdd, textSize);
            // Checked by default. It is unchecked only when the wrapping layout is found and
            // canAddLastMessage is false; that layout is then hidden.
            checkAdd.setChecked(true);
            // Whether the element has type 2. The flag is handed to the submit listener as is.
            boolean userMessage = element.getType() == 2;
            LinearLayout layoutAdd = (LinearLayout) layout.findViewById(R.id.addComplaintToUserAddLastMessageLayout);
            if (layoutAdd != null) {
                layoutAdd.setVisibility(canAddLastMessage ? View.VISIBLE : View.GONE);
                if (!canAddLastMessage) {
                    checkAdd.setChecked(false);
                }
            }
            ImageButton btnOK = (ImageButton) layout.findViewById(R.id.addComplaintToUserDialogBtnOk);
            // On OK, the submit listener reads the spinner, edit text and checkbox together with
            // the element, techdata and subject.
            ComplaintSubmitListener complaintSubmitListener = new ComplaintSubmitListener(element, activity, spinner, canAddLastMessage, userMessage, edit, checkAdd, techdata, subject);
            btnOK.setOnClickListener(complaintSubmitListener);
            // Cancel and the caption close button share this listener. It hides the keyboard
            // before dismissing the dialog and clears complaintDialog.
            View.OnClickListener cancelListener = new View.OnClickListener() { // from class: ru.talvovan.app_288000054297.utils.ComplaintBlacklist.4
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    BaseActivity.hideKeyboard(activity, edit);
                    BaseActivity.dismissDialog(ComplaintBlacklist.complaintDialog);
                    ComplaintBlacklist.complaintDialog = null;
                }
            };
            ImageButton btnCancel = (ImageButton) layout.findViewById(R.id.addComplaintToUserDialogBtnCancel);
            btnCancel.setOnClickListener(cancelListener);
            ImageButton btnClose = (ImageButton) layout.findViewById(R.id.addComplaintToUserDialogCaptionBtnClose);
            btnClose.setOnClickListener(cancelListener);
            Window window = complaintDialog.getWindow();
            // A transparent window background lets the nine-patch frame define the visible edges,
            // and the width fills the screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            complaintDialog.show();
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError(TAG, "showAddComplaintToUserDialog exception");
        }
    }

    /**
     * Rebuilds the stored string from loadBlacklistRaw. With add set, every existing entry is kept
     * and the id is appended, so count ends at 1. Otherwise entries equal to the id are dropped
     * and counted; for example, removing 3 from "3;5;3;" gives "5;" with count 2.
     */
    public static void alterBlacklistUser(int userVal, boolean add) {
        if (userVal <= 0) {
            AppLog.logWarning(TAG, String.format("uiAlterUserInBlacklist wrong userid=%d add=%s", Integer.valueOf(userVal), Boolean.valueOf(add)));
            return;
        }
        String strUser = String.valueOf(userVal);
        String raw = loadBlacklistRaw();
        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(raw);
        StringBuilder buffer = new StringBuilder();
        int count = 0;
        while (!scanner.isEnd()) {
            String s = scanner.readUntilString(";");
            // Empty segments, for example from ";;", are dropped from the rebuilt string.
            if (s.length() > 0) {
                if (add || !s.equals(strUser)) {
                    buffer.append(String.format("%s;", s));
                } else {
                    // the user is removed from the stored list
                    count++;
                }
            }
        }
        if (count == 0 && add) {
            buffer.append(String.format("%s;", strUser));
            count++;
        }
        // When removing an id that is not present, count stays 0, so nothing is written and only a
        // warning is logged.
        if (count <= 0) {
            AppLog.logWarning(TAG, String.format("!!! uiAlterUserInBlacklist user=%d add=%s not changed", Integer.valueOf(userVal), String.valueOf(add)));
            return;
        }
        AppLog.logInfo(TAG, String.format("uiAlterUserInBlacklist user=%d add=%s count=%d", Integer.valueOf(userVal), String.valueOf(add), Integer.valueOf(count)));
        // Only the store is written here; blacklistUserIds is not changed by this method.
        saveBlacklist(buffer);
    }

    /**
     * Checks the in-memory list, not the stored one, and returns when it is null or empty.
     * Otherwise it writes an empty "content" value, leaving blacklistUserIds itself untouched.
     */
    public static void clearBlacklist() {
        if (blacklistUserIds == null || blacklistUserIds.size() == 0) {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        AppLog.logInfo(TAG, "uiClearBlacklist");
        saveBlacklist(buffer);
    }
}
