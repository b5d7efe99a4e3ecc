/*
 * Runs a three-screen wizard that creates a community. The first screen offers a choice of type,
 * the second is a form, and the third is a confirmation screen with follow-up actions.
 * switchScreen decides which one of the three scroll views is visible. It also clears or checks
 * the shared communityId and communityName. Pressing OK gathers the form fields into a map and
 * starts CreateCommunityTask. That task posts the map, plus an optional logo picked through the
 * camera or the gallery, as a multipart request. It then parses the JSON reply and, on success,
 * writes the new id and name back into the activity and moves it to the confirmation screen. The
 * confirmation screen links to the community and offers renaming, inviting and finishing.
 */
package ru.talvovan.app_288000054297;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.contacts.FontSettingsPanel;

import app.text.TextUtils2;

import app.model.Element;

import app.apps.ChannelUtils;

import app.sections.SectionSeeder;

import app.session.NetClient;

import app.session.SessionManager;

import app.ui.AppConfig;

import app.ui.AppLog;

import app.ui.BaseTask;

import app.ui.BundleUtils;

import app.ui.DisplayUtils;

import app.ui.DrawableUtils;

import app.ui.ImageResults;

import app.ui.ImageUtils;

import app.ui.JsonUtils;

import app.ui.ListenerRegistry;

import app.ui.LongPressMovementMethod;

import app.ui.MultipartWriter;

import app.ui.UserAgentHelper;

import app.ui.ViewUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054297.utils.CameraUtils;

public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "CBCA";

    /**
     * Maps an index to one of the three configured URLs: 0 gives the primary, 1 the secondary and
     * 2 the tertiary. Any other index leaves url null. The OK handler in this class asks for index
     * 0 and rejects a null or empty result before it sends anything.
     */
    public static String getUrlForIndex(int currentIndex) {
        String url = null;
        switch(currentIndex) {
            case 0:
                url = AppConfig.getPrimaryUrl();
                break;
            case 1:
                url = AppConfig.getSecondaryUrl();
                break;
            case 2:
                url = AppConfig.getTertiaryUrl();
                break;
        }
        return url;
    }

    /**
     * Turns a server error string into a Russian message for the user. Null or empty input, and
     * any text that matches none of the known phrases, give the generic unknown-error message;
     * unmatched text is also logged. Phrases are tested in order by substring, so the first match
     * wins. For example, "Empty Title" becomes "empty title" and yields the no-title message.
     */
    public static String translateError(String errorText) {
        if (errorText == null || errorText.length() == 0) {
            return "Неизвестная ошибка";
        }
        // Lowercasing first lets the phrase checks below ignore case, so "Invalid User" still
        // matches "invalid user".
        errorText = errorText.toLowerCase();
        if (errorText.contains("invalid user")) {
            return "Неверно задан пользователь";
        }
        if (errorText.contains("empty title")) {
            return "Не задано название";
        }
        if (errorText.contains("failed to create community or organization")) {
            return "Не удалось создать сообщество";
        }
        AppLog.logError(LOG_TAG, String.format("invalidateErrorText > %s", errorText));
        return "Неизвестная ошибка";
    }

    /**
     * Spinner adapter for the list of possible parent elements. It shows each Element's title,
     * applies the app typeface and scales the text by the textScale given at construction. The
     * activity passes getScaledTextSize() as that scale, and it fills parentItems, the list this
     * adapter reads.
     */
    public static class CommunityParentAdapter extends ArrayAdapter {

        private float textScale;

        private Context context;

        public CommunityParentAdapter(Context context, int resource, ArrayList<Element> items, float textScale) {
            super(context, resource, items);
            this.textScale = textScale;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A null item returns convertView unchanged, and that view may itself be null.
            Element item = (Element)getItem(position);
            if (item == null) {
                return convertView;
            }
            View v;
            // convertView is reused when given. Otherwise the platform simple_spinner_item layout
            // is inflated; its root is a TextView, which is what makes the cast below valid.
            if (convertView == null) {
                LayoutInflater vi = BaseActivity.inflaterFor(context);
                v = vi.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                v = convertView;
            }
            TextView text1 = (TextView) v;
            v.setBackgroundColor(Color.WHITE);
            // Unlike the collapsed view, dropdown rows are multi-line and not ellipsized, so long
            // titles wrap in the list. They also get 5dp of top and bottom padding, no left
            // padding, and keep whatever right padding they already had.
            text1.setEllipsize(null);
            text1.setSingleLine(false);
            text1.setText(item.getTitle());
            int hiddenPadding = ViewUtils.dpToPx(5, getContext());
            ViewUtils.setTypefaceRecursive(text1, getContext());
            text1.setPadding(0, hiddenPadding, text1.getPaddingRight(), hiddenPadding);
            ViewUtils.setTextSize(text1, textScale);
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Element item = (Element)getItem(position);
            if (item == null) {
                return convertView;
            }
            View v;
            if (convertView == null) {
                LayoutInflater vi = BaseActivity.inflaterFor(context);
                v = vi.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                v = convertView;
            }
            TextView text1 = (TextView) v;
            // The collapsed view turns off ellipsizing, but it keeps the single-line setting the
            // layout gives it.
            text1.setText(item.getTitle());
            v.setBackgroundColor(Color.WHITE);
            text1.setEllipsize(null);
            ViewUtils.setTypefaceRecursive(text1, getContext());
            ViewUtils.setTextSize(text1, textScale);
            return v;
        }

        /**
         * Every row, including each title, can be selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }

    /**
     * Background task that sends the community form and reports back to the activity. errorText,
     * resultId and resultMinitel are filled on the worker thread and read in onPostExecute. An
     * empty errorText means success.
     */
    public static class CreateCommunityTask extends BaseTask {

        private CreateTalvovanCommunityActivity activity;
        private String url;
        private HashMap<String, String> params;
        private String taskName;
        private String description;
        /**
         * Empty means no error. Every failure path sets a non-empty message before it returns.
         */
        private String errorText = "";
        /**
         * -1 means no id received. A success requires the parsed id to be 0 or above.
         */
        private int resultId = -1;
        private String resultMinitel = null;
        private Uri logoUri;
        private String mimeType;

        public CreateCommunityTask(CreateTalvovanCommunityActivity activity, String url, Uri logoUri, String mimeType, HashMap<String, String> params, String taskName, String description) {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.mimeType = mimeType;
            this.params = params;
            this.taskName = taskName;
            this.description = description;
        }

        /**
         * The result is delivered only while the owning activity is still alive. onPostExecute
         * checks this before it touches any views.
         */
        @Override
        public boolean isActive() {
            return BaseActivity.isActivityAlive(activity);
        }

        /**
         * Clears the result fields before each run, so a failure is never masked by stale values.
         */
        @Override
        protected void onPreExecute() {
            errorText = "";
            resultId = -1;
            resultMinitel = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The start mark is set only for a non-empty task name, but the finally block below
            // always calls markEnd.
            if (taskName != null && taskName.length() > 0) {
                ListenerRegistry.markStart(taskName);
            }
            try {
                URL streamUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) streamUrl.openConnection();
                UserAgentHelper.applyUserAgent(conn);

                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                // The multipart boundary is fixed text followed by the current time in
                // milliseconds, so consecutive requests use different boundaries. For example, at
                // time 1700 the boundary ends in "cbca1700".
                String delimiter = String.format("----bimv%scbca%d", "1.11.77.2", System.currentTimeMillis());
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimiter);

                DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                int count = 0;
                boolean withLeadingCRLF = false;
                boolean hasBody;
                // A null or empty map aborts with an error before any part is written.
                if (this.params != null && this.params.size() > 0) {
                    MultipartWriter.start(request, delimiter);
                    // Entries with a null key or value are skipped. withLeadingCRLF is false for
                    // the first field actually written and true for every part after it, the photo
                    // part included.
                    for (Map.Entry<String, String> entry : this.params.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (key != null && value != null) {
                            MultipartWriter.writeField(request, delimiter, key, TextUtils2.toUtf8Bytes(value), withLeadingCRLF);
                            count++;
                            withLeadingCRLF = true;
                        }
                    }
                    // Every entry was skipped because of nulls, so no field was written and the
                    // send is cancelled.
                    if (count == 0) {
                        errorText = "Пустые значения в информационных полях - отмена отправки";
                        return null;
                    } else {
                        // hasBody records whether the photo part was written. It decides below
                        // whether photo_id in the reply is checked.
                        hasBody = false;
                        // A logo is attached only when both the URI and the type string are
                        // present. Any failure while reading or scaling it is logged and
                        // swallowed, and the request goes on without the photo.
                        if (logoUri != null && mimeType != null) {
                            try {
                                ContentResolver contentResolver = activity.getContentResolver();
                                if (contentResolver != null) {
                                    InputStream imageInputStream = contentResolver.openInputStream(logoUri);
                                    String imageExtension;
                                    Bitmap.CompressFormat format;
                                    // The format is chosen by finding "png" in the lowercased type
                                    // string, so "image/PNG" gives png. Every other value is sent
                                    // as JPEG with the jpg extension.
                                    if (mimeType.toLowerCase().contains("png")) {
                                        imageExtension = "png";
                                        format = Bitmap.CompressFormat.PNG;
                                    } else {
                                        imageExtension = "jpg";
                                        format = Bitmap.CompressFormat.JPEG;
                                    }
                                    // The size limit passed is 1280 + 320 = 1600. A null result
                                    // from scaling skips the photo part but keeps the text fields.
                                    InputStream scaledImage = DisplayUtils.scaleImageStream(imageInputStream, 1280 + 320, format);
                                    if (scaledImage != null) {
                                        // The form field is named "photo", and the file name sent
                                        // is "avatar.png" or "avatar.jpg" depending on the format
                                        // chosen above.
                                        String attachName = String.format("photo"); //plain name without extension !
                                        String attachDesc = String.format("avatar.%s", imageExtension);
                                        String fieldParams = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", attachName, attachDesc);
                                        MultipartWriter.writeFile(request, delimiter, fieldParams, mimeType, scaledImage, withLeadingCRLF);
                                        hasBody = true;
                                    }
                                }
                            } catch (Exception ex) {
                                AppLog.logException(ex);
                                AppLog.logError(LOG_TAG, "!!! error when adding logo to post request -> " + ex.getMessage());
                            }
                        }
                        // The closing boundary follows the last part, whether or not a photo was
                        // added.
                        MultipartWriter.writeEnd(request, delimiter);
                    }
                } else {
                    errorText = "Не задано ни одно из информационных полей";
                    return null;
                }
                // Reading the response code completes the request. Any status other than 200 is a
                // connection error, and the response headers are logged.
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorText = "Ошибка соединения с сервером";
                    AppLog.logError(LOG_TAG, String.format("error code=%d url=%s", responseCode, url));
                    AppLog.logResponseHeaders(conn);
                    return null;
                }
                String result = TextUtils2.readStreamAsString(conn.getInputStream());
                if (result == null || result.length() == 0) {
                    errorText = "Не удалось получить ответ";
                    AppLog.logError(LOG_TAG, String.format("error %s, empty response, url=%s", description, url));
                    AppLog.logResponseHeaders(conn);
                    return null;
                }
                // parseResponse returns a map, and from the keys below map.get returns null for
                // any key the parser did not set.
                HashMap<String, String> map = parseResponse(result);
                String errorInResponse = map.get("error");
                // A non-empty server error is translated for the user, and the full response is
                // logged.
                if (errorInResponse != null && errorInResponse.length() > 0) {
                    errorText = translateError(errorInResponse);
                    AppLog.logError(LOG_TAG, String.format("error %s, url=%s, error in response=%s, response=%s", description, url, errorInResponse, result));
                    return null;
                } else {
                    String id = map.get("id");
                    resultMinitel = map.get("minitel");
                    // A missing or non-numeric id falls back to -1, which then fails the format
                    // check below.
                    resultId = TextUtils2.parseIntOrDefault(id, -1);
                    // photo_id is checked only when a photo was sent. A missing or non-positive
                    // value is only logged; the community still counts as created.
                    if (hasBody) {
                        String idInPhoto = map.get("photo_id");
                        int resultPhotoId = TextUtils2.parseIntOrDefault(idInPhoto, -1);
                        if (resultPhotoId <= 0) {
                            AppLog.logError(LOG_TAG, String.format("error %s, photo for id=%d < 0, not loaded, url=%s", description, resultId, url));
                        }
                    }
                    // Success needs an id of 0 or above and a non-empty name. Otherwise the reply
                    // is reported as an unknown format.
                    if (resultId < 0 || resultMinitel.length() <= 0) {
                        errorText = "Неизвестный формат ответа";
                        AppLog.logError(LOG_TAG, String.format("error %s, url=%s, wrong response format=%s", description, url, result));
                        return null;
                    }
                }
            } catch (IOException e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable(LOG_TAG, String.format("exception sending %s url=%s", description, url), e);
                errorText = "Ошибка отправки";
                String exceptionMonitorText = NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
                errorText += exceptionMonitorText;
            } finally {
                ListenerRegistry.markEnd();
            }
            // The task always returns null. Results travel only through the fields above.
            return null;
        }

        /**
         * On success the activity receives the name and id before switchScreen(2) is called.
         * switchScreen checks exactly these two values, and the checks in doInBackground have
         * already guaranteed them. On failure the error is shown as a long toast.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isActive()) {
                return;
            }
            if (errorText.length() == 0) {
                activity.communityName = this.resultMinitel;
                activity.communityId = this.resultId;
                activity.switchScreen(2, -1);
            } else {
                Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Reads "error", falling back to "errors" when "error" is absent. A string is used as it is, a
     * non-empty array or any object becomes its JSON text, and an empty array or any other type
     * becomes "". The "company" object then supplies id, minitel and photo_id, each defaulting to
     * "". For example, {"error":"Empty title"} gives error "Empty title" and empty id, minitel and
     * photo_id. If parsing throws, the failure is logged and the map comes back without some or
     * all of these keys.
     */
    public static HashMap<String, String> parseResponse(String result) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject content = new JSONObject(result);
            Object errorObject = JsonUtils.optValue(content, "error", null);
            if (errorObject == null) {
                errorObject = JsonUtils.optValue(content, "errors", null);
            }
            String errorText = "";
            if (errorObject != null) {
                if (errorObject instanceof String) {
                    errorText = TextUtils2.defaultIfNull((String) errorObject, "");
                } else if (errorObject instanceof JSONArray) {
                    errorText = (((JSONArray) errorObject).length() > 0) ? ((JSONArray) errorObject).toString() : "";
                } else if (errorObject instanceof JSONObject) {
                    errorText = ((JSONObject) errorObject).toString();
                }
            }
            // "error" is always stored once the JSON has parsed, as "" when there is no error, so
            // callers test its length rather than null.
            map.put("error", errorText);
            JSONObject resultCommunity = JsonUtils.optJsonObject(content, "company", null);
            if (resultCommunity != null) {
                String id = JsonUtils.optStringValue(resultCommunity, "id", "");
                String minitelName = JsonUtils.optStringValue(resultCommunity, "minitel", "");
                String photoId = JsonUtils.optStringValue(resultCommunity, "photo_id", "");
                map.put("id", id);
                map.put("minitel", minitelName);
                map.put("photo_id", photoId);
            } else {
                map.put("id", "");
                map.put("minitel", "");
                map.put("photo_id", "");
            }
        } catch (Exception ex) {
            AppLog.logErrorWithThrowable(LOG_TAG, "error parseResponse()=" + result, ex);
        }
        return map;
    }

    /**
     * These are the three screens: chooseTypeScroll is screen 0, mainScroll is the form (screen 1)
     * and doneScroll is the confirmation (screen 2). switchScreen keeps exactly one of them
     * visible.
     */
    private ScrollView mainScroll, doneScroll, chooseTypeScroll;

    private TextView parentTextView, nameTextView, descriptionTextView, phoneTextView;
    private TextView emailTextView, siteTextView, logoTextView, participantsTextView, participantsEmptyTextView;
    /**
     * Shown only in the Rvs section type, in place of the parent spinner.
     */
    private TextView innerOrgTitleView;

    private TextView inOrgTypeText, communityTypeText, newTypeText;
    private LinearLayout inOrgTypeLayout, communityTypeLayout, newTypeLayout;

    private LinearLayout parentLayout, phoneLayout, emailLayout, siteLayout, innerOrgLayout;
    private Spinner parentSpinner;
    /**
     * Created on the first loadParentOptions call and reused afterwards. It reads parentItems
     * directly.
     */
    private CommunityParentAdapter parentAdapter;

    private EditText nameEditText, descriptionEditText, phoneEditText, emailEditText, siteEditText;
    private TextView logoLoadText;
    private TextView okText, cancelText;

    private CheckBox participantsClosedCheckBox;
    private RadioButton participantsFreeRadio, participantsConfirmRadio;
    private RadioGroup participantsRadioGroup;

    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImage;
    private TextView logoPreviewDeleteText;

    private TextView doneUrlText;
    private TextView doneChangeNameCaption;
    private TextView doneInviteCaption;

    private Button doneChangeNameButton;
    private Button doneInviteButton;
    private Button doneEndButton;

    /**
     * Public because CreateCommunityTask writes both fields on success. Leaving the form or the
     * choice screen resets them, and switchScreen(2) requires both to be set.
     */
    public String communityName = "";
    public int communityId = -1;

    /**
     * A negative value means not computed yet. getScaledTextSize fills it on first use.
     */
    private float baseTextSize = -1;
    private ArrayList<Element> parentItems = new ArrayList<>();

    /**
     * Caption views that share one column width. updateLayoutWidths and computeNameWidth measure
     * and size exactly this list.
     */
    private ArrayList<TextView> textViews = new ArrayList<>();
    /**
     * baseScale is the user's message text size. textScale is that size times 1.0, and it is used
     * for the form, while baseScale is used for the type buttons and the confirmation screen.
     */
    private float textScale = 0, baseScale = 0;

    //logo
    private String logoPath = null;
    private Uri logoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up and styled first. The caption list must be filled before
        // updateLayoutWidths, and switchScreen must come last, once every view it touches exists.
        setContentView(R.layout.activity_create_talvovan_community);
        //scale
        baseScale = FontSettingsPanel.getMessagesTextSize();
        textScale = baseScale * 1.0f;
        chooseTypeScroll = (ScrollView)findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        mainScroll = (ScrollView)findViewById(R.id.talvovanCreateCommunityScrollView);
        mainScroll.setScrollbarFadingEnabled(false);
        doneScroll = (ScrollView)findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        doneScroll.setScrollbarFadingEnabled(false);
        doneUrlText = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewUtils.setMediumTextSize(doneUrlText);
        doneChangeNameCaption = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewUtils.setMediumTextSize(doneChangeNameCaption);
        doneInviteCaption = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewUtils.setMediumTextSize(doneInviteCaption);
        doneChangeNameButton = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewUtils.setMediumTextSize(doneChangeNameButton);
        doneInviteButton = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewUtils.setMediumTextSize(doneInviteButton);
        doneEndButton = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewUtils.setMediumTextSize(doneEndButton);
        doneChangeNameButton.setOnClickListener(this);
        doneInviteButton.setOnClickListener(this);
        doneEndButton.setOnClickListener(this);
        // All three screens start hidden, and the switchScreen call at the end of onCreate shows
        // one of them.
        chooseTypeScroll.setVisibility(View.GONE);
        mainScroll.setVisibility(View.GONE);
        doneScroll.setVisibility(View.GONE);
        inOrgTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityNewType);
        styleTypeLayout(inOrgTypeLayout);
        styleTypeLayout(communityTypeLayout);
        styleTypeLayout(newTypeLayout);
        inOrgTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewUtils.setMediumTextSize(inOrgTypeText);
        communityTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewUtils.setMediumTextSize(communityTypeText);
        newTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewUtils.setMediumTextSize(newTypeText);
        inOrgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);
        parentLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityParentLayout);
        parentLayout.setVisibility(View.GONE);
        innerOrgLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);
        phoneLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunitSitelLayout);
        parentSpinner = (Spinner)findViewById(R.id.talvovanCreateCommunityParentSpinner);
        parentTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParentTextView);
        ViewUtils.setMediumTextSize(parentTextView);
        innerOrgTitleView = (TextView)findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        ViewUtils.setMediumTextSize(innerOrgTitleView);
        nameTextView = (TextView)findViewById(R.id.talvovanCreateCommunityNameTextView);
        ViewUtils.setMediumTextSize(nameTextView);
        descriptionTextView = (TextView)findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        ViewUtils.setMediumTextSize(descriptionTextView);
        phoneTextView = (TextView)findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        ViewUtils.setMediumTextSize(phoneTextView);
        emailTextView = (TextView)findViewById(R.id.talvovanCreateCommunityEmailTextView);
        ViewUtils.setMediumTextSize(emailTextView);
        siteTextView = (TextView)findViewById(R.id.talvovanCreateCommunitSiteTextView);
        ViewUtils.setMediumTextSize(siteTextView);
        logoTextView = (TextView)findViewById(R.id.talvovanCreateCommunityLogoTextView);
        participantsTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);
        innerOrgTitleView.setText(TextUtils2.getStringFromContext(this, R.string.create_community_inner_org_description));
        textViews.add(parentTextView);
        textViews.add(nameTextView);
        textViews.add(descriptionTextView);
        textViews.add(phoneTextView);
        textViews.add(emailTextView);
        textViews.add(siteTextView);
        textViews.add(logoTextView);
        textViews.add(participantsTextView);
        textViews.add(participantsEmptyTextView);
        // Captions are styled before their widths are measured, so the measurement reflects the
        // final font and size.
        for (int i = 0; i < textViews.size(); i++) {
            styleCaption(textViews.get(i), textScale);
        }
        styleCaption(innerOrgTitleView, textScale);
        // The type buttons use white text on a background recolored to the primary color by
        // styleTypeLayout.
        styleColoredText(inOrgTypeText, baseScale, "#FFFFFF");
        styleColoredText(communityTypeText, baseScale, "#FFFFFF");
        styleColoredText(newTypeText, baseScale, "#FFFFFF");
        parentTextView.setTextColor(Color.parseColor("#20A648"));
        nameTextView.setTextColor(Color.parseColor("#20A648"));
        nameEditText = (EditText)findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = (EditText)findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);
        ViewUtils.applyStyle(nameEditText, this, textScale);
        ViewUtils.applyStyle(descriptionEditText, this, textScale);
        ViewUtils.applyStyle(phoneEditText, this, textScale);
        ViewUtils.applyStyle(emailEditText, this, textScale);
        ViewUtils.applyStyle(siteEditText, this, textScale);
        logoLoadText = (TextView)findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);
        styleCaption(logoLoadText, textScale);
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));
        okText = (TextView)findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = (TextView)findViewById(R.id.talvovanCreateCommunityCancelText);
        styleActionButton(okText, "#00B300");
        styleActionButton(cancelText, "#BFBFBF");
        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        logoPreviewLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage = (ImageView)findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        logoPreviewDeleteText = (TextView)findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        styleCaption(logoPreviewDeleteText, textScale);
        participantsClosedCheckBox = (CheckBox)findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // In the Rvs and inner-community section types, the checkbox and the free-access radio
        // take the inner-organization captions instead of the default ones.
        if(!SectionSeeder.isRvsType() && !SectionSeeder.isInnerComType()) {
            participantsClosedCheckBox.setText(TextUtils2.getStringFromContext(this, R.string.create_community_participants_caption));
        }
        else
            participantsClosedCheckBox.setText(TextUtils2.getStringFromContext(this, R.string.create_community_inner_org_participants_caption));
        participantsFreeRadio = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if(!SectionSeeder.isRvsType() && !SectionSeeder.isInnerComType()) {
            participantsFreeRadio.setText(TextUtils2.getStringFromContext(this, R.string.create_community_participants_free_caption));
        }
        else
            participantsFreeRadio.setText(TextUtils2.getStringFromContext(this, R.string.create_community_inner_org_participants_free_caption));
        participantsConfirmRadio = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        participantsRadioGroup = (RadioGroup)findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        // The form starts open, not closed, with the access radios usable.
        participantsClosedCheckBox.setChecked(false);
        participantsRadioGroup.setEnabled(true);
        ViewUtils.setTypefaceRecursive(participantsClosedCheckBox, this);
        ViewUtils.setTextSize(participantsClosedCheckBox, textScale);
        ViewUtils.setTypefaceRecursive(participantsFreeRadio, this);
        ViewUtils.setTextSize(participantsFreeRadio, textScale);
        ViewUtils.setTypefaceRecursive(participantsConfirmRadio, this);
        ViewUtils.setTextSize(participantsConfirmRadio, textScale);
        // Checking "closed" disables the access radios and forces the confirmation option.
        // Unchecking re-enables them but keeps whichever radio is selected. buildCommunityParams
        // ignores the radios while closed is checked.
        participantsClosedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setParticipantsEnabled(!isChecked);
                if (isChecked) {
                    if (participantsConfirmRadio != null) {
                        participantsConfirmRadio.setChecked(true);
                    }
                }
            }
        });
        // Widths are computed only after the captions have their final text and style. applyStyles
        // then styles the confirmation screen.
        updateLayoutWidths();
        applyStyles();
        // In the Rvs section type there is no choice screen, so the form opens at once. Its type
        // argument is not used in that branch of switchScreen.
        if (SectionSeeder.isRvsType()) {
            switchScreen(1, 0);
        } else {
            switchScreen(0, -1);
        }
    }

    /**
     * Cached at 0.85 of the message text size on first call; for example, a size of 20 gives 17.
     * Later font changes are not picked up by this activity instance.
     */
    public float getScaledTextSize() {
        if (baseTextSize < 0) {
            baseTextSize = FontSettingsPanel.getMessagesTextSize() * 0.85f;
        }
        return baseTextSize;
    }

    @Override
    public void setupTitleBar() {
        super.setupTitleBar();
        setScreenTitle("Создать новый канал");
        // initLayout runs after the title is set, every time the title bar is set up.
        initLayout();
    }

    @Override
    public String getLogDescription() {
        String description = String.format(
            "CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s",
            this.communityId,
            TextUtils2.defaultIfNull(this.communityName, "(null)")
        );
        return description;
    }

    /**
     * Returns the view's natural measured width, or 0 for a null view. computeNameWidth uses it to
     * find the widest caption.
     */
    public int measureTextWidth(TextView text) {
        if (text == null) {
            return 0;
        }
        text.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int res = text.getMeasuredWidth();
        return res;
    }

    /**
     * Maps a type button id to a form type. The in-organization button gives 0 (parents are loaded
     * from the root element), the in-community button gives 1 (parents are loaded from the channel
     * map), and anything else, the new-type button included, gives -1, so no parents are loaded.
     */
    public int communityTypeForId(int id) {
        switch (id) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
                return 0;
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * A cancelled or failed result gives -1. Otherwise 50 (gallery) maps to 1 and 5556 (camera)
     * maps to 2, which match the request constants below. onActivityResult treats source 2 as the
     * camera case.
     */
    public int requestCodeToSource(int requestCode, int resultCode) {
        if (resultCode != RESULT_OK) {
            return -1;
        }
        switch (requestCode) {
            case 50:
                return 1;
            case 5556:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Shows or hides the phone, email and site rows together. They are hidden in the Rvs section
     * type, where buildCommunityParams also leaves those fields out.
     */
    public void setFieldsVisible(boolean isVisible) {
        if (phoneLayout != null) {
            phoneLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (emailLayout != null) {
            emailLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (siteLayout != null) {
            siteLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private static final int REQUEST_GALLERY_IMAGES = 50, REQUEST_CAMERA_IMAGE = 5556;

    /**
     * Styles the confirmation screen at baseScale and sets its fixed Russian captions and button
     * labels. The finish button also gets the green rounded background through styleButton. Each
     * view is null-checked, so a layout without one of them is tolerated.
     */
    public void applyStyles() {
        if (doneUrlText != null) {
            styleCaption(doneUrlText, baseScale);
        }
        if (doneChangeNameCaption != null) {
            styleCaption(doneChangeNameCaption, baseScale);
        }
        if (doneInviteCaption != null) {
            styleCaption(doneInviteCaption, baseScale);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }
        if (doneChangeNameButton != null) {
            ViewUtils.applyStyle(doneChangeNameButton, this, baseScale);
            doneChangeNameButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneChangeNameButton.setText("Выбрать");
            doneChangeNameButton.setAllCaps(false);
        }
        if (doneInviteButton != null) {
            ViewUtils.applyStyle(doneInviteButton, this, baseScale);
            doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneInviteButton.setText("Пригласить");
            doneInviteButton.setAllCaps(false);
        }
        if (doneEndButton != null) {
            ViewUtils.applyStyle(doneEndButton, this, baseScale);
            styleButton(doneEndButton, "#00B300", false, false);
            doneEndButton.setText("Завершить создание сообщества");
        }
    }

    /**
     * Loads a rounded background, the taller shape when isTall is set, and then recolors a mutated
     * copy of it. mutate() keeps setColor from changing the shared drawable state that other views
     * using the same resource would see. The cast assumes the resource is a shape, that is, a
     * GradientDrawable. equalizeWidth gives the button weight 1 in a LinearLayout so that siblings
     * share the space. Tall buttons get -30px of vertical padding.
     */
    public void styleButton(Button button, String backgroundColor, boolean equalizeWidth, boolean isTall) {
        if (button == null || backgroundColor == null) {
            return;
        }
        ViewUtils.setTypefaceRecursive(button, this);
        ViewUtils.setTextSize(button, textScale);
        button.setAllCaps(false);
        Drawable buttonBackground;
        if (!isTall) {
            buttonBackground = ImageUtils.loadDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        } else {
            buttonBackground = ImageUtils.loadDrawable(this, R.drawable.create_talvovan_community_btn_rounded);
        }
        if (buttonBackground != null) {
            DrawableUtils.applyBackground(button, buttonBackground);
            Drawable newBackground = button.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable)newBackground;
            gradientDrawable.setColor(Color.parseColor(backgroundColor));
            DrawableUtils.applyBackground(button, newBackground);
        }
        if (isTall) {
            button.setPadding(0, -30, 0, -30);
        }
        button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if (equalizeWidth) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            button.setLayoutParams(params);
        }
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
    }

    /**
     * The caption column width is 9/24 of the display width minus 10dp on each side, capped at the
     * widest caption. For example, a 1080px display at density 2 gives an offset of 20, a base of
     * 405 and a cap of 365. If the widest caption measures 300, every caption is set to 300; if
     * any caption reaches 365, they are all set to 365.
     */
    public void updateLayoutWidths() {
        Point applicationSize = getDisplaySize();
        int displayWidth = applicationSize.x;
        int offset = ViewUtils.dpToPx(10.0f, this);
        int baseWidth = displayWidth * 9 / 24;
        int initialWidth = baseWidth - offset * 2;
        int newWidth = computeNameWidth(initialWidth);
        for (int i = 0; i < textViews.size(); i++) {
            setViewWidth(textViews.get(i), newWidth);
        }
    }

    /**
     * Only a view that already has layout params is resized. Before it is attached, a view may
     * have none, and then it is left unchanged.
     */
    public void setViewWidth(TextView view, int newWidth) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = newWidth;
            view.setLayoutParams(params);
        }
    }

    /**
     * Returns the widest measured caption, but stops as soon as one reaches initialWidth and
     * returns the cap instead. If every caption measures 0, the cap itself is returned, so the
     * result is never 0 as long as the cap is not.
     */
    public int computeNameWidth(int initialWidth) {
        int maxWidth = 0;
        for (int i = 0; i < textViews.size(); i++) {
            int currentWidth = measureTextWidth(textViews.get(i));
            if (currentWidth > maxWidth) {
                maxWidth = currentWidth;
            }
            if (maxWidth >= initialWidth) {
                return initialWidth;
            }
        }
        return maxWidth > 0 ? maxWidth : initialWidth;
    }

    /**
     * Calls styleCaption, which turns the text black, and then overrides the color, so the order
     * here matters.
     */
    public void styleColoredText(TextView view, float textScale, String colorString) {
        styleCaption(view, textScale);
        view.setTextColor(Color.parseColor(colorString));
    }

    /**
     * Recolors the layout's own background with the primary color on a mutated copy, and sets
     * 11.5dp of top and bottom padding. Any exception, such as a missing or non-shape background,
     * is ignored, and the layout keeps its current look.
     */
    public void styleTypeLayout(LinearLayout view) {
        if (view == null) {
            return;
        }
        try {
            Drawable newBackground = view.getBackground().getConstantState().newDrawable().mutate();
            int colorPrimary = ImageUtils.getColor(this, R.color.colorPrimary);
            GradientDrawable gradientDrawable = (GradientDrawable)newBackground;
            gradientDrawable.setColor(colorPrimary);
            DrawableUtils.applyBackground(view, newBackground);
            int paddingInDp = ViewUtils.dpToPx(11.5f, this);
            view.setPadding(view.getPaddingLeft(), paddingInDp, view.getPaddingRight(), paddingInDp);
        } catch (Exception ex) {
        }
    }

    /**
     * Gives an action label a rounded background in the given color, white centered text and 10dp
     * of vertical padding. Weight 1 lets OK and Cancel split a LinearLayout row evenly.
     */
    public void styleActionButton(TextView view, String backgroundColor) {
        if (view == null || backgroundColor == null) {
            return;
        }
        styleCaption(view, textScale);
        Drawable buttonBackground = ImageUtils.loadDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (buttonBackground != null) {
            DrawableUtils.applyBackground(view, buttonBackground);
            Drawable newBackground = view.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable)newBackground;
            gradientDrawable.setColor(Color.parseColor(backgroundColor));
            DrawableUtils.applyBackground(view, newBackground);
        }
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        int paddingInDp = ViewUtils.dpToPx(10.0f, this);
        view.setPadding(0, paddingInDp, 0, paddingInDp);
        view.setLayoutParams(params);
        view.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Applies the shared style and then black text. Callers that want another color must set it
     * after this call.
     */
    public void styleCaption(TextView view, float textScale) {
        if (view == null) {
            return;
        }
        ViewUtils.applyStyle(view, this, textScale);
        view.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Type passed when going back to the choice screen, where switchScreen ignores the type.
     */
    final static int CHOOSE_NEW = -1;

    /**
     * place 1 shows the form, 2 shows the confirmation, and any other value shows the choice
     * screen. Places 0 and 1 clear communityId and communityName, and both fall through to hide
     * the confirmation screen. Place 2 returns without changing anything unless a created
     * community is recorded: for example, an id of -1 or an empty name leaves the current screen
     * as it is.
     */
    public void switchScreen(int place, int type) {
        switch (place) {
            default:
                communityId = -1;
                communityName = null;
                chooseTypeScroll.setVisibility(View.VISIBLE);
                mainScroll.setVisibility(View.GONE);
                break;
            case 1:
                // The form is always reset before it is shown: fields blanked, logo removed,
                // parent row hidden. Only loadParentOptions shows the parent row again, and only
                // when it has options.
                resetForm();
                if (SectionSeeder.isRvsType()) {
                    if (parentLayout != null) {
                        parentLayout.setVisibility(View.GONE);
                    }
                    if (innerOrgLayout != null) {
                        innerOrgLayout.setVisibility(View.VISIBLE);
                    }
                    setFieldsVisible(false);
                } else {
                    if (innerOrgLayout != null) {
                        innerOrgLayout.setVisibility(View.GONE);
                    }
                    setFieldsVisible(true);
                    // Any type other than 0 or 1, such as -1 from the new-type button, loads no
                    // parents. The parent row then stays hidden, getParentId returns -1 and no
                    // parent_id is sent.
                    switch (type) {
                        case 0:
                            loadParentOptions(true);
                            break;
                        case 1:
                            loadParentOptions(false);
                            break;
                    }
                }
                communityId = -1;
                communityName = null;
                chooseTypeScroll.setVisibility(View.GONE);
                mainScroll.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (communityId < 0 || communityName == null || communityName.length() <= 0) {
                    return;
                }
                chooseTypeScroll.setVisibility(View.GONE);
                mainScroll.setVisibility(View.GONE);
                // The link and caption texts are filled before the screen becomes visible.
                showCreatedCommunity(communityName);
                doneScroll.setVisibility(View.VISIBLE);
                return;
        }
        // Reached only for the choice screen and the form, because place 2 returns early.
        doneScroll.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The caption column width depends on the display width, so it is recomputed whenever the
        // configuration changes.
        updateLayoutWidths();
    }

    @Override
    public void onClick(View src) {
        if (src == null) {
            return;
        }
        switch (src.getId()) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            case R.id.talvovanCreateCommnunityNewTypeText:
                // All three type buttons open the form, each with the type mapped from its id.
                switchScreen(1, communityTypeForId(src.getId()));
                break;
            case R.id.talvovanCreateCommunityLogoLoadText:
                PopupMenu popup = new PopupMenu(this, src, Gravity.TOP);
                // force the popup menu to show item icons
                try {
                    Field[] fields = PopupMenu.class.getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                ViewUtils.scaleMenuTitles(popup.getMenu(), this);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null) {
                            return true;
                        }
                        switch (item.getItemId()) {
                            case R.id.action_camera_attach:
                                openCamera();
                                break;
                            case R.id.action_gallery_attach:
                                // The gallery opens only on Jelly Bean or later. If read access is
                                // missing, it is requested first, and onRequestPermissionsResult
                                // opens the gallery once access is granted. Below Jelly Bean this
                                // menu item does nothing.
                                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                    if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        AppLog.logInfo("OUMF", "need get permissions");
                                        ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_FILES);
                                    } else {
                                        openGallery();
                                    }
                                }
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            case R.id.talvovanCreateCommunityCancelText:
                finish();
                break;
            case R.id.talvovanCreateCommunityOkText:
                // Creation always uses the first configured URL after SessionManager fills its
                // template. With no URL, a toast is shown and nothing is sent.
                String url = getUrlForIndex(0);
                if (url == null || url.length() == 0) {
                    Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                    return;
                }
                url = SessionManager.fillTemplate(url);
                HashMap<String, String> params = buildCommunityParams();
                // The logo URI and path are handed to the task, so the photo part is attached only
                // while a logo is set. The result comes back asynchronously through the task's
                // onPostExecute.
                CreateCommunityTask task = new CreateCommunityTask(this, url, logoUri, logoPath, params, "Создание сообщества", "create community");
                task.execute();
                break;
            // Removes the chosen logo the same way resetForm does: hides and clears the preview,
            // shows the load link again and drops both logo fields.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                if (logoPreviewLayout != null) {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if (logoPreviewImage != null) {
                        logoPreviewImage.setImageDrawable(null);
                    }
                }
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(View.VISIBLE);
                }
                logoPath = null;
                logoUri = null;
                break;
            case R.id.bizonbizonCreateCommunityDoneBtnInvite:
                Intent intent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                BundleUtils.putIntExtra(intent, "community_id_param", communityId);
                BaseActivity.startWithTag(this, intent, "cbca:btn_invite");
                break;
            // Opened for a result with request code 51. onActivityResult reads the new name back
            // and refreshes the confirmation screen.
            case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
                intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleUtils.putStringExtra(intent, "community_initial_name", communityName);
                BundleUtils.putIntExtra(intent, "community_id", communityId);
                BaseActivity.startActivityForResultTagged(this, intent, REQUEST_CHANGE_COMMUNITY, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                break;
            case R.id.bizonbizonCreateCommunityDoneBtnEnd:
                // The community screen opens only for a positive id. The activity finishes either
                // way.
                if (communityId > 0) {
                    intent = BaseActivity.buildCommunityIntent(this, communityId, 4, false, "");
                    if (intent != null) {
                        BaseActivity.startWithTag(this, intent, "cbca:created>" + communityId);
                    }
                }
                finish();
                break;
        }
    }

    /**
     * Codes 51 and 20 are kept apart from the image codes 50 and 5556, so onActivityResult and
     * onRequestPermissionsResult can tell the requests apart.
     */
    private static final int REQUEST_CHANGE_COMMUNITY = 51, PERMISSION_READ_FILES = 20;

    @Override
    public void onBackPressed() {
        // On the form, Back returns to the choice screen, except in the Rvs section type, which
        // has no choice screen. From the choice or confirmation screen, Back leaves the activity.
        if (mainScroll.getVisibility() == View.VISIBLE && !SectionSeeder.isRvsType()) {
            switchScreen(0, CHOOSE_NEW);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Name-change results are handled first and never reach the image code. Only an OK result
        // with a non-empty new name updates the screen.
        if (requestCode == REQUEST_CHANGE_COMMUNITY) {
            if (data != null && resultCode == RESULT_OK) {
                String newCommunityName = BundleUtils.getStringExtra(data, "new_community_name", "");
                if (newCommunityName.length() > 0) {
                    showCreatedCommunity(newCommunityName);
                }
            }
            return;
        }
        // A source of 0 or less covers cancelled results and unknown request codes alike.
        int source = requestCodeToSource(requestCode, resultCode);
        if (source <= 0) {
            return;
        }
        HashMap<Object, String> uriList = new HashMap<>();
        // Fills uriList with URI-to-path entries; a negative return means no image could be read.
        // The last argument tells the loader which request code belongs to the camera.
        int res = ImageResults.loadImageUris(this, uriList, data, source == 2, REQUEST_CAMERA_IMAGE);
        if (res < 0) {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first key the map yields is used, so at most one logo is taken.
        Uri uri = (Uri) uriList.keySet().iterator().next();
        String path = uriList.get(uri);
        if (uri == null || path == null) {
            return;
        }
        try {
            // The image is scaled down, keeping its aspect ratio, so that its longer side fits the
            // larger of the ImageUtils base sizes, using integer division. For example, 4000x3000
            // with a limit of 1280 gives 1280x960. Smaller images are kept as they are.
            Bitmap originBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            int maxSide = Math.max(ImageUtils.getInstance().baseWidth, ImageUtils.getInstance().baseHeight);
            int sourceHeight = originBitmap.getHeight();
            int sourceWidth = originBitmap.getWidth();
            int max = Math.max(sourceHeight, sourceWidth);
            if (max > maxSide) {
                if (sourceWidth > sourceHeight) {
                    sourceHeight = sourceHeight * maxSide / sourceWidth;
                    sourceWidth = maxSide;
                } else {
                    sourceWidth = sourceWidth * maxSide / sourceHeight;
                    sourceHeight = maxSide;
                }
                originBitmap = Bitmap.createScaledBitmap(originBitmap, sourceWidth, sourceHeight, true);
            }
            // The bitmap serves only as the preview. The upload re-reads the file from logoUri in
            // the task. Any exception while decoding leaves the previous logo state untouched,
            // without telling the user.
            if (originBitmap != null) {
                BitmapDrawable mediaDrawable = new BitmapDrawable(getResources(), originBitmap);
                logoPath = path;
                logoUri = uri;
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(View.GONE);
                }
                if (logoPreviewLayout != null) {
                    if (logoPreviewImage != null) {
                        logoPreviewImage.setImageDrawable(mediaDrawable);
                    }
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the target file and its URI and starts the camera for result code 5556. A missing
     * file or URI gives a toast. On Android 11 and later the resolveActivity check is skipped and
     * the intent is started directly. An exception while starting it is swallowed.
     */
    private void openCamera() {
        AppLog.logInfo(LOG_TAG, "before openCamera");
        File photoFile = CameraUtils.createImageFileForRequest(REQUEST_CAMERA_IMAGE);
        if (photoFile == null) {
            AppLog.logWarning(LOG_TAG, "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Uri photoUri = CameraUtils.getUriForFile(photoFile);
        if (photoUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            boolean foundActivity = SessionManager.isSdkAtLeast(Build.VERSION_CODES.R); //Android 11+
            if (!foundActivity) {
                foundActivity = (intent.resolveActivity(getPackageManager()) != null);
            }
            try {
                if (foundActivity) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    BaseActivity.startActivityForResultTagged(this, intent, REQUEST_CAMERA_IMAGE, "cbca:openCamera");
                } else {
                    AppLog.logWarning(LOG_TAG, "! openCamera failed !");
                    Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            }
        } else {
            AppLog.logWarning(LOG_TAG, "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a chooser built on GET_CONTENT for images, with PICK from external media offered as an
     * extra choice. The result arrives with code 50.
     */
    private void openGallery() {
        AppLog.logInfo(LOG_TAG, "before openGallery");
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(getContentIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ pickIntent });
        BaseActivity.startActivityForResultTagged(this, chooserIntent, REQUEST_GALLERY_IMAGES, "cbca:openGallery");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the read-files request on Jelly Bean or later is handled here; everything else goes
        // to the superclass. The current permission state is checked again instead of reading
        // grantResults.
        if (requestCode != PERMISSION_READ_FILES || !SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With byRootElement, the options are the children of the session's root element whose type is
     * 1. Otherwise they are the channel map's keys whose type is neither 1 nor 2. contains() skips
     * duplicates. A missing session, root element or channel map gives an empty list, and the
     * parent row then stays hidden.
     */
    public void loadParentOptions(boolean byRootElement) {
        ArrayList<Element> sources = new ArrayList<>();
        if (byRootElement) {
            if (NetClient.getSession() != null && NetClient.getSession().rootElement != null) {
                List<Element> communities = NetClient.getSession().rootElement.getChildLinks().toList();
                for (Element element : communities) {
                    if (element != null && element.getType() == 1 && !sources.contains(element)) {
                        sources.add(element);
                    }
                }
            }
        } else {
            if (ChannelUtils.channelMap != null) {
                // The keys are copied into a HashSet before iterating, so the map is not iterated
                // directly. The spinner order then follows the set's hash order.
                HashSet<Element> elements = new HashSet<>(ChannelUtils.channelMap.keySet());
                for (Element element : elements) {
                    if (element != null && element.getType() != 1 && element.getType() != 2 && !sources.contains(element)) {
                        sources.add(element);
                    }
                }
            }
        }
        // The adapter wraps parentItems itself. On later calls the same list is refilled and
        // notifyDataSetChanged redraws the spinner, so the list instance must not be replaced.
        if (parentAdapter == null) {
            parentItems.clear();
            parentItems.addAll(sources);
            parentAdapter = new CommunityParentAdapter(this, android.R.layout.simple_spinner_item, parentItems, getScaledTextSize());
            parentSpinner.setAdapter(parentAdapter);
        } else {
            parentItems.clear();
            parentItems.addAll(sources);
            parentAdapter.notifyDataSetChanged();
        }
        // The row is shown, with the first option preselected, only when at least one option
        // exists.
        if (parentItems != null && parentItems.size() > 0) {
            if (parentLayout != null) {
                parentLayout.setVisibility(View.VISIBLE);
            }
            if (parentSpinner != null) {
                parentSpinner.setSelection(0);
            }
        }
    }

    /**
     * The name is sent as both title and full_name. Phone, email and site are sent only outside
     * the Rvs and inner-community types, and is_company is always "0". For example, an open
     * community with free access and parent 7 adds parent_id=7, closed_community=0 and
     * free_access=1. A closed one sends closed_community=1 and no free_access.
     */
    public HashMap<String, String> buildCommunityParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, "title", getTrimmedText(nameEditText));
        putIfNotNull(params, "full_name", getTrimmedText(nameEditText));
        putIfNotNull(params, "description", getTrimmedText(descriptionEditText));
        if (!SectionSeeder.isRvsType() && !SectionSeeder.isInnerComType()) {
            putIfNotNull(params, "phones", getTrimmedText(phoneEditText));
            putIfNotNull(params, "emails", getTrimmedText(emailEditText));
            putIfNotNull(params, "website", getTrimmedText(siteEditText));
        }
        putIfNotNull(params, "is_company", "0");
        final int parentId = getParentId();
        if (parentId >= 0) {
            putIfNotNull(params, "parent_id", String.valueOf(parentId));
        }
        if (isClosedCommunity()) {
            putIfNotNull(params, "closed_community", "1");
        } else {
            putIfNotNull(params, "closed_community", "0");
            putIfNotNull(params, "free_access", isFreeAccess() ? "1" : "0");
        }
        return params;
    }

    /**
     * Null keys or values are dropped, so a field whose text cannot be read is left out of the
     * request rather than sent empty.
     */
    public void putIfNotNull(HashMap<String, String> target, String name, String value) {
        if (target == null) {
            return;
        }
        if (name != null && value != null) {
            target.put(name, value);
        }
    }

    /**
     * In ordinary sections, the parent is the element selected in the spinner, and only while the
     * parent row is visible; otherwise it is -1. In the Rvs and inner-community types, the current
     * id from NetClient is used instead.
     */
    public int getParentId() {
        int parentId = -1;
        if (!SectionSeeder.isRvsType() && !SectionSeeder.isInnerComType()) {
            if (parentLayout != null && parentLayout.getVisibility() == View.VISIBLE) {
                Element parentElement = null;
                if (parentSpinner != null && parentSpinner.getSelectedItem() != null) {
                    parentElement = (Element)parentSpinner.getSelectedItem();
                }
                if (parentElement != null) {
                    parentId = parentElement.getId();
                }
            }
        } else
            parentId = NetClient.getCurrentRvsId();
        return parentId;
    }

    /**
     * Returns null for a missing view, a missing editable or any exception while reading.
     * Otherwise it returns the text with whitespace trimmed.
     */
    public String getTrimmedText(EditText view) {
        if (view == null) {
            return null;
        }
        try {
            Editable editable = view.getEditableText();
            if (editable == null) {
                return null;
            }
            return TextUtils2.trimWhitespace(editable.toString());
        } catch (Exception ex) {
            return null;
        }

    }

    public boolean isClosedCommunity() {
        if (participantsClosedCheckBox != null) {
            return participantsClosedCheckBox.isChecked();
        } else {
            return false;
        }
    }

    public boolean isFreeAccess() {
        if (participantsFreeRadio != null) {
            return participantsFreeRadio.isChecked();
        } else {
            return false;
        }
    }

    /**
     * Each radio button is enabled or disabled one by one, because changing the RadioGroup's own
     * enabled state is not passed on to its children.
     */
    public void setParticipantsEnabled(boolean isEnabled) {
        if (participantsRadioGroup == null) {
            return;
        }
        for (int i = 0; i < participantsRadioGroup.getChildCount(); i++) {
            View child = participantsRadioGroup.getChildAt(i);
            child.setEnabled(isEnabled);
        }
    }

    /**
     * Restores the form defaults: parent row hidden, texts empty, not closed, free access selected
     * and no logo. Unchecking "closed" runs its listener only when it was checked, and that
     * listener re-enables the radios.
     */
    public void resetForm() {
        if (parentLayout != null) {
            parentLayout.setVisibility(View.GONE);
        }
        if (nameEditText != null) {
            nameEditText.setText("");
        }
        if (descriptionEditText != null) {
            descriptionEditText.setText("");
        }
        if (phoneEditText != null) {
            phoneEditText.setText("");
        }
        if (emailEditText != null) {
            emailEditText.setText("");
        }
        if (siteEditText != null) {
            siteEditText.setText("");
        }
        if (participantsClosedCheckBox != null) {
            participantsClosedCheckBox.setChecked(false);
        }
        if (participantsFreeRadio != null) {
            participantsFreeRadio.setChecked(true);
        }
        if (logoPreviewLayout != null) {
            logoPreviewLayout.setVisibility(View.GONE);
            if (logoPreviewImage != null) {
                logoPreviewImage.setImageDrawable(null);
            }
        }
        if (logoLoadText != null) {
            logoLoadText.setVisibility(View.VISIBLE);
        }
        logoPath = null;
        logoUri = null;
    }

    /**
     * Stores the name and shows a link built from it, opened by the long-press movement method.
     * The change-name caption repeats the name in bold. An empty or null name leaves both texts
     * and communityName unchanged.
     */
    public void showCreatedCommunity(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        communityName = name;
        if (doneUrlText != null) {
            final String url = String.format("https://%s/%s", "community.example", name);
            final String textUrl = String.format("%s/%s", "community.example", communityName);
            String urlText = String.format("Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>", url, textUrl);
            doneUrlText.setText(Html.fromHtml(urlText));
            doneUrlText.setMovementMethod(LongPressMovementMethod.getInstance(this));
            doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            doneUrlText.setLinksClickable(true);
        }
        if (doneChangeNameCaption != null) {
            String newCommunityName = String.format("Вы можете вместо <b>%s</b> выбрать другое уникальное имя:", communityName);
            doneChangeNameCaption.setText(Html.fromHtml(newCommunityName));
        }
    }

}
