/*
 * Registers a new user on one Android screen in two stages. CheckEmailTask first sends the typed
 * email with an md5 token; from the JSON reply the screen either offers sign-in with the existing
 * account or opens the full form prefilled with that email. Form inputs carry their POST keys as
 * view tags; collectForm gathers them, RegisterTask posts them to a time-signed URL, and the reply
 * either stores credentials and finishes with RESULT_OK or is mapped onto error rows by tag.
 * Country, region, province and city spinners cascade: each selection hides lower levels while
 * GeoItemsTask loads the next.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.area.AreaProvider;
import app.contacts.FontSettingsPanel;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AnimationHelper;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.DisplayUtils;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity owns every view reference and all cascade state; the task classes below report back
 * through their onPostExecute methods, which change these views directly, so the views must still
 * belong to a live activity when a reply arrives.
 */
public class RegisterUserActivity extends AppCompatActivity {

    /**
     * Text size passed to TextScaler by every style helper and adapter row below. It stays 0 until
     * onCreate computes it, so no styling may run before that assignment; captions styled as mini
     * get 70 percent of it.
     */
    public float scale = 0;

    /**
     * EmailScrollView and the Email* views make up the first stage. showEmailExists swaps
     * EmailFirstStepLayout and EmailSecondStepLayout, and showEmailStep hides the whole stage in
     * favour of the form.
     */
    private LinearLayout EmailTotalLayout;
    private ScrollView EmailScrollView;
    private LinearLayout EmailFirstStepLayout;
    private LinearLayout EmailNextBtnLayout;
    private LinearLayout EmailSecondStepBtnsLayout;
    private LinearLayout EmailSecondStepLayout;
    private TextView EmailEnterCaption;
    private TextView EmailSecondStepText;
    private EditText EmailEditText;
    private Button EmailNextBtn;
    private Button EmailSecondStepBtnEnter;
    private Button ContinueRegistrationBtn;

    /**
     * Root of the registration form, hidden until showEmailStep runs. collectForm and the scroll
     * helpers work only inside this tree, so a tagged view placed outside it is never submitted.
     * The field shares its name with the widget class; in casts and declarations Java still reads
     * ScrollView as the type.
     */
    private ScrollView ScrollView;

    private LinearLayout EmailLayout;
    private LinearLayout PasswordLayout;
    private LinearLayout PasswordRepeatLayout;
    private LinearLayout FirstNameLayout;
    private LinearLayout LastNameLayout;
    private LinearLayout PatronymicLayout;
    private LinearLayout GenderLayout;
    private LinearLayout CountryLayout;
    private LinearLayout RegionLayout;
    private LinearLayout ProvinceLayout;
    private LinearLayout CityLayout;
    private LinearLayout JobPhoneLayout;
    private LinearLayout PhoneLayout;
    private LinearLayout BirthdayLayout;
    /**
     * Label column cells that relayoutLeftColumn sets to one width, so all field rows start their
     * inputs at the same x position.
     */
    private ArrayList<LinearLayout> leftLayouts = new ArrayList<LinearLayout>();
    private ArrayList<LinearLayout> infoLeftLayouts = new ArrayList<LinearLayout>();

    private TextView EmailText;
    private TextView PasswordText;
    private TextView RepeatPasswordText;
    private TextView LastNameText;
    private TextView FirstNameText;
    private TextView PatronymicText;
    private TextView GenderText;
    private TextView CountryText;
    private TextView RegionText;
    private TextView ProvinceText;
    private TextView CityText;
    private TextView JobPhoneText;
    private TextView PhoneText;
    private TextView BirthdayText;
    private TextView PasswordInfoText;
    private TextView EmailInfoText;
    private TextView BirthdayInfoText;
    private TextView CaptionText;
    private TextView PhoneCountryCaptionText;
    private TextView PhoneOperatorCaptionText;
    private TextView PhoneNumberCaptionText;
    private TextView JobPhoneCountryCaptionText;
    private TextView JobPhoneOperatorCaptionText;
    private TextView JobPhoneNumberCaptionText;
    private TextView JobPhoneAddNumberCaptionText;

    private CheckBox EmailVisibleCheckBox;
    private CheckBox PhoneVisibleCheckBox;
    private CheckBox ConfidenceCheckBox;

    private EditText EmailValue;
    private EditText PasswordValue;
    private EditText RepeatPasswordValue;
    private EditText FirstNameValue;
    private EditText LastNameValue;
    private EditText PatronymicValue;
    private EditText PhoneCountryCodeValue;
    private EditText PhoneOperatorCodeValue;
    private EditText PhoneNumberValue;
    private EditText JobPhoneCountryCodeValue;
    private EditText JobPhoneOperatorCodeValue;
    private EditText JobPhoneNumberValue;
    private EditText JobPhoneAddNumberValue;
    private EditText BirthdayValue;

    private Spinner genderSpinner;
    private Spinner countrySpinner;
    private Spinner regionSpinner;
    private Spinner provinceSpinner;
    private Spinner citySpinner;

    /**
     * Labels for the gender spinner. collectField compares the selected label with two of these
     * strings to send M or F, so editing a label text changes what gets submitted.
     */
    private ArrayList<String> genderNames = new ArrayList<String>();

    /**
     * Country display names in list order. countryAdapter wraps this very list, so it is cleared
     * and refilled in place and never replaced by a new list.
     */
    private ArrayList<String> countryNames = new ArrayList<String>();
    /**
     * Id and phone prefix per country, keyed by display name rather than by position; two entries
     * with the same name would share the later entry's id and prefix.
     */
    private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
    private HashMap<String, String> countryCodes = new HashMap<String, String>();

    /**
     * Same name-list-plus-id-map pair for regions, and below for provinces and cities. The
     * populate methods refill these in place so that notifyDataSetChanged on the wrapping adapter
     * shows the new items.
     */
    private ArrayList<String> regionNames = new ArrayList<String>();
    private HashMap<String, Integer> regionIds = new HashMap<String, Integer>();

    private ArrayList<String> provinceNames = new ArrayList<String>();
    private HashMap<String, Integer> provinceIds = new HashMap<String, Integer>();

    private ArrayList<String> cityNames = new ArrayList<String>();
    private HashMap<String, Integer> cityIds = new HashMap<String, Integer>();

    /**
     * Stay null until onCreate builds them; the populate methods throw away incoming data while
     * the matching adapter is still null.
     */
    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;

    /**
     * Server error keys in the order addErrorView registered them. A key's position here ranks it
     * in showErrors, so among several failing fields the one registered earliest is scrolled to.
     */
    private ArrayList<String> errorTags = new ArrayList<String>();
    /**
     * Error text view per server error key. Several keys map to one view, all mobile phone parts
     * for instance, and setFieldError then appends their messages into that one view.
     */
    private Map<String, View> errorViews = new HashMap<String, View>();

    /**
     * Loading overlay currently shown or waiting to be shown; null when there is none.
     * showLoadingPopup dismisses it before doing anything else.
     */
    private PopupWindow popupWindow = null;

    /**
     * Gives a first-stage button the green rounded look. The drawable's constant state is copied
     * and mutated before recolouring so the shared resource keeps its colour for other views, and
     * the cast expects the resource to inflate as a GradientDrawable. Text size is set only when
     * the drawable loads, while the 20dp side padding and zero vertical padding are applied either
     * way.
     */
    private void styleButton(Button btn) {
        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable d = ImageUtils.loadDrawable(this, R.drawable.dialog_btn_rounded);
        if(d != null) {
            DrawableUtils.setBackground(btn, d);
            TextScaler.setTextSize(btn, scale);
            Drawable drm = btn.getBackground();
            drm = drm.getConstantState().newDrawable().mutate();
            GradientDrawable dr = (GradientDrawable) drm;
            final String color = "#00B955";
            dr.setColor(Color.parseColor(color));
            DrawableUtils.setBackground(btn, drm);

        }
        int padding = TextScaler.dpToPx(20, this);
        btn.setPadding(padding, 0, padding, 0);
    }

    /**
     * Wires the two stages, styles and tags the views, registers the error rows and builds the
     * four geographic spinners. Order matters here: scale must be set before any styling, tags
     * must be set before collectForm can see a field, and the country selection is made only after
     * its listener is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds both stages and the full form; every findViewById below expects its id
        // in it and would return null otherwise.
        setContentView(R.layout.activity_user_registration_layout);

        float defFontSize = FontSettingsPanel.getDefaultFontSize();

        // Computed from the saved default font size before any view is styled, because every style
        // helper below reads it.
        scale = TextScaler.getMediumTextSizeOr((int) defFontSize);

        // Scrollbars on both scroll views stay visible instead of fading, so long forms show that
        // they scroll.
        EmailScrollView = (ScrollView)findViewById(R.id.registrationEmailScrollView);
        EmailScrollView.setScrollbarFadingEnabled(false);
        EmailTotalLayout = (LinearLayout)findViewById(R.id.registrationEmailTotalLayout);
        EmailFirstStepLayout = (LinearLayout)findViewById(R.id.registrationEmailFirstStepLayout);
        EmailEnterCaption = (TextView)findViewById(R.id.registrationEmailEnterCaption);
        EmailEditText = (EditText)findViewById(R.id.registrationEmailEditText);
        EmailNextBtnLayout = (LinearLayout)findViewById(R.id.registrationEmailNextBtnLayout);
        EmailNextBtn = (Button)findViewById(R.id.registrationEmailNextBtn);
        EmailSecondStepLayout = (LinearLayout)findViewById(R.id.registrationEmailSecondStepLayout);
        EmailSecondStepText = (TextView)findViewById(R.id.registrationEmailSecondStepText);
        EmailSecondStepBtnsLayout = (LinearLayout)findViewById(R.id.registrationEmailSecondStepBtnsLayout);
        EmailSecondStepBtnEnter = (Button)findViewById(R.id.registrationEmailSecondStepBtnEnter);
        ContinueRegistrationBtn = (Button)findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);
        // First-stage Next button: trims the typed email, refuses an empty one with a toast, and
        // otherwise starts CheckEmailTask on the signed check URL. buildEmailCheckUrl returns null
        // only when building the URL threw.
        EmailNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userEmail = TextUtils2.trimWhitespace(EmailEditText.getEditableText().toString());
                if(userEmail == null || userEmail.length() == 0) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо ввести email", Toast.LENGTH_LONG).show();
                    return;
                }
                // The second argument is the key that tokenQuery mixes into the md5 token together
                // with the email and the time.
                String url = buildEmailCheckUrl(userEmail, "YOUR_APP_SECRET");
                if(url == null) {
                    Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
                } else {
                    // The task shows the loading overlay itself and later either shows the exists
                    // message or opens the form.
                    new CheckEmailTask(RegisterUserActivity.this, url).execute();
                }
            }
        });
        // Starts on the first step with the second step hidden and no message text set.
        showEmailExists(false, "");

        // Sign-in choice after an existing account was found: stores only the checked email and
        // closes the screen with RESULT_OK.
        EmailSecondStepBtnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithEmail();
            }
        });
        // Register-anyway choice: empties the email box and returns to the first step so that a
        // different email can be checked.
        ContinueRegistrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(EmailEditText != null) EmailEditText.setText("");
                showEmailExists(false, "");
            }
        });

        // styleButton reads scale, which is why these calls come after scale was computed.
        styleButton(EmailNextBtn);
        styleButton(EmailSecondStepBtnEnter);
        styleButton(ContinueRegistrationBtn);

        TextScaler.setTypefaceRecursive(EmailEnterCaption, this);
        TextScaler.setMediumTextSize(EmailEnterCaption);
        EmailEnterCaption.setTextColor(Color.parseColor("#000000"));
        TextScaler.setTypefaceRecursive(EmailEditText, this);
        TextScaler.setMediumTextSize(EmailEditText);
        TextScaler.setTypefaceRecursive(EmailSecondStepText, this);
        TextScaler.setMediumTextSize(EmailSecondStepText);
        EmailSecondStepText.setTextColor(Color.parseColor("#000000"));

        // The form and the email stage are shown one at a time; the stage comes first and
        // showEmailStep later swaps them.
        ScrollView = (ScrollView) findViewById(R.id.registrationScrollView);
        ScrollView.setScrollbarFadingEnabled(false);

        EmailScrollView.setVisibility(View.VISIBLE);
        ScrollView.setVisibility(View.GONE);

        EmailText = (TextView) findViewById(R.id.registrationEmailText);
        PasswordText = (TextView) findViewById(R.id.registrationPasswordText);
        RepeatPasswordText = (TextView) findViewById(R.id.registrationRepeatPasswordText);
        LastNameText = (TextView) findViewById(R.id.registrationLastNameText);
        FirstNameText = (TextView) findViewById(R.id.registrationFirstNameText);
        PatronymicText = (TextView) findViewById(R.id.registrationPatronymicText);
        GenderText = (TextView) findViewById(R.id.registrationGenderText);
        CountryText = (TextView) findViewById(R.id.registrationCountryText);
        RegionText = (TextView) findViewById(R.id.registrationRegionText);
        ProvinceText = (TextView) findViewById(R.id.registrationProvinceText);
        CityText = (TextView) findViewById(R.id.registrationCityText);
        JobPhoneText = (TextView) findViewById(R.id.registationJobPhoneText);
        PhoneText = (TextView) findViewById(R.id.registrationPhoneText);
        BirthdayText = (TextView) findViewById(R.id.registrationBirthdayText);
        CaptionText = (TextView) findViewById(R.id.registrationCaption);
        ConfidenceCheckBox = (CheckBox) findViewById(R.id.registrationConfidenceCheckBox);
        PasswordInfoText = (TextView) findViewById(R.id.registrationPasswordInfoText);
        EmailInfoText = (TextView) findViewById(R.id.registrationEmailInfoText);
        PhoneCountryCaptionText = (TextView) findViewById(R.id.registrationPhoneCountryCaptionTxt);
        PhoneOperatorCaptionText = (TextView) findViewById(R.id.registrationPhoneOperatorCaptionTxt);
        PhoneNumberCaptionText = (TextView) findViewById(R.id.registrationPhoneNumberCaptionTxt);
        JobPhoneCountryCaptionText = (TextView) findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
        JobPhoneOperatorCaptionText = (TextView) findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        JobPhoneNumberCaptionText = (TextView) findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
        JobPhoneAddNumberCaptionText = (TextView) findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
        BirthdayInfoText = (TextView) findViewById(R.id.registrationBirthdayInfoText);

        // Field labels get the full scale size; the calls with true further down get the 70
        // percent caption size.
        styleTextView(EmailText);
        styleTextView(PasswordText);
        styleTextView(RepeatPasswordText);
        styleTextView(LastNameText);
        styleTextView(FirstNameText);
        styleTextView(PatronymicText);
        styleTextView(GenderText);
        styleTextView(CountryText);
        styleTextView(RegionText);
        styleTextView(ProvinceText);
        styleTextView(CityText);
        styleTextView(JobPhoneText);
        styleTextView(PhoneText);
        styleTextView(BirthdayText);

        // The plus-sign labels beside the phone code boxes are looked up only here; they are
        // styled but no field keeps them.
        styleTextView( (TextView)findViewById(R.id.registrationJobPhoneCountryCodePlusTxt) );
        styleTextView( (TextView)findViewById(R.id.registrationJobPhonePlusCaptionTxt) );
        styleTextView( (TextView)findViewById(R.id.registrationPhoneCodePlusTxt) );
        styleTextView( (TextView)findViewById(R.id.registrationPhoneCodePlusTxtCaption) );

        // Info texts and the small captions under the phone boxes use the reduced size, so with
        // scale 20 they show at 14.
        styleTextView(PasswordInfoText, true);
        styleTextView(EmailInfoText, true);
        styleTextView(BirthdayInfoText, true);
        styleTextView(PhoneCountryCaptionText, true);
        styleTextView(PhoneOperatorCaptionText, true);
        styleTextView(PhoneNumberCaptionText, true);
        styleTextView(JobPhoneCountryCaptionText, true);
        styleTextView(JobPhoneOperatorCaptionText, true);
        styleTextView(JobPhoneNumberCaptionText, true);
        styleTextView(JobPhoneAddNumberCaptionText, true);

        // The visibility boxes carry POST keys as tags; collectField sends "on" for a ticked box
        // and leaves an unticked one out of the request.
        EmailVisibleCheckBox = (CheckBox) findViewById(R.id.registrationEmailVisibleCheckBox);
        EmailVisibleCheckBox.setTag("reg[email_ispublic]");
        PhoneVisibleCheckBox = (CheckBox) findViewById(R.id.registrationPhoneVisibleCheckBox);
        PhoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");

        styleCheckBox(EmailVisibleCheckBox);
        styleCheckBox(PhoneVisibleCheckBox);

        EmailLayout = (LinearLayout) findViewById(R.id.registrationEmailLayout);

        PasswordLayout = (LinearLayout) findViewById(R.id.registrationPasswordLayout);
        PasswordRepeatLayout = (LinearLayout) findViewById(R.id.registrationPasswordRepeatLayout);

        FirstNameLayout = (LinearLayout) findViewById(R.id.registrationFirstNameLayout);
        LastNameLayout = (LinearLayout) findViewById(R.id.registrationLastNameLayout);
        PatronymicLayout = (LinearLayout) findViewById(R.id.registrationPatronymicLayout);

        GenderLayout = (LinearLayout) findViewById(R.id.registrationGenderLayout);
        PhoneLayout = (LinearLayout) findViewById(R.id.registrationPhoneLayout);
        JobPhoneLayout = (LinearLayout) findViewById(R.id.registrationJobPhoneLayout);
        BirthdayLayout = (LinearLayout) findViewById(R.id.registrationBirthdayLayout);

        CountryLayout = (LinearLayout) findViewById(R.id.registrationCountryLayout);
        RegionLayout = (LinearLayout) findViewById(R.id.registrationRegionLayout);
        ProvinceLayout = (LinearLayout) findViewById(R.id.registrationProvinceLayout);
        CityLayout = (LinearLayout) findViewById(R.id.registrationCityLayout);

        CaptionText.setLinkTextColor(Color.parseColor("#002880"));
        String caption = "Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://app.example/agreement\">пользовательского соглашения</a>";
        // Html.fromHtml turns the br tag into a line break and the anchor into a link span; the
        // link colour was set just above.
        CaptionText.setText(Html.fromHtml(caption));
        styleTextView(CaptionText, true);

        TextScaler.setMediumTextSize(ConfidenceCheckBox);
        ConfidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
        caption = "Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>";
        String confUrlRu = "https://publisher.example/privacy";
        // String.format places the privacy URL into the anchor before the markup is parsed.
        ConfidenceCheckBox.setText( Html.fromHtml( String.format(caption, confUrlRu) ));
        // Starts unticked. The consent box has no tag, so it is never submitted; it only gates the
        // Register click through isConfidenceUnchecked.
        ConfidenceCheckBox.setChecked(false);
        styleTextView(ConfidenceCheckBox, true);
        ConfidenceCheckBox.setVisibility(View.VISIBLE);
        // Without a movement method the link span inside the box text would not react to taps.
        ConfidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        PasswordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис," +
                "его длина должна быть от 8 до 20 символов.");

        EmailInfoText.setText("E-mail одновременно будет являться логином для входа." +
                " После регистрации вам придет проверочное письмо," +
                "необходимо будет пройти по ссылке в этом письме.");


        BirthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");

        // Tags from here on are POST keys read by collectForm. The part inside "reg[...]" matches
        // the bare keys given to addErrorView, for example "reg[familia]" here and "familia" in
        // the server's errors object.
        EmailValue = (EditText) findViewById(R.id.registrationEmailValue);
        EmailValue.setTag("reg[email]");
        PasswordValue = (EditText) findViewById(R.id.registrationPasswordlValue);
        PasswordValue.setTag("reg[password]");
        RepeatPasswordValue = (EditText) findViewById(R.id.registrationRepeatPasswordValue);
        RepeatPasswordValue.setTag("reg[password2]");

        FirstNameValue = (EditText) findViewById(R.id.registrationFirstNameValue);
        FirstNameValue.setTag("reg[name]");
        LastNameValue = (EditText) findViewById(R.id.registrationLastNameValue);
        LastNameValue.setTag("reg[familia]");
        PatronymicValue = (EditText) findViewById(R.id.registrationPatronymicValue);
        PatronymicValue.setTag("reg[otchestvo]");

        PhoneCountryCodeValue = (EditText) findViewById(R.id.registrationPhoneCountryCodeValue);
        PhoneCountryCodeValue.setTag("reg[mobile_phone_country]");
        PhoneOperatorCodeValue = (EditText) findViewById(R.id.registrationPhoneOperatorCodeValue);
        PhoneOperatorCodeValue.setTag("reg[mobile_phone_sity]");
        PhoneNumberValue = (EditText) findViewById(R.id.registrationPhoneNumberValue);
        PhoneNumberValue.setTag("reg[mobile_phone_phone]");

        BirthdayValue = (EditText) findViewById(R.id.registrationBirthdayValue);
        // Not a POST key: collectField recognises this tag and splits the parsed date into
        // reg[birth_day], reg[birth_month] and reg[birth_year].
        BirthdayValue.setTag("BIRTHDAY_VALUE");

        JobPhoneCountryCodeValue = (EditText) findViewById(R.id.registrationJobPhoneCountryCodeValue);
        JobPhoneCountryCodeValue.setTag("reg[work_phone_country]");
        JobPhoneOperatorCodeValue = (EditText) findViewById(R.id.registrationJobPhoneOperatorCodeValue);
        JobPhoneOperatorCodeValue.setTag("reg[work_phone_sity]");
        JobPhoneNumberValue = (EditText) findViewById(R.id.registrationJobPhoneNumberValue);
        JobPhoneNumberValue.setTag("reg[work_phone_phone]");
        JobPhoneAddNumberValue = (EditText) findViewById(R.id.registrationJobPhoneAddNumberValue);
        JobPhoneAddNumberValue.setTag("reg[work_phone_additional]");

        // Each box gets the app typeface, scale size, the field background and 5dp left padding.
        styleEditText(EmailValue);
        styleEditText(PasswordValue);
        styleEditText(RepeatPasswordValue);
        styleEditText(FirstNameValue);
        styleEditText(LastNameValue);
        styleEditText(PatronymicValue);
        styleEditText(PhoneCountryCodeValue);
        styleEditText(PhoneOperatorCodeValue);
        styleEditText(PhoneNumberValue);
        styleEditText(JobPhoneCountryCodeValue);
        styleEditText(JobPhoneOperatorCodeValue);
        styleEditText(JobPhoneNumberValue);
        styleEditText(JobPhoneAddNumberValue);
        styleEditText(BirthdayValue);

        // Registration order here sets scroll priority in showErrors: when several fields fail,
        // the earliest call below wins.
        addErrorView("email", (TextView) findViewById(R.id.registrationWrongEmailText));
        addErrorView("password", (TextView) findViewById(R.id.registrationWrongPasswordText));
        addErrorView("password2", (TextView) findViewById(R.id.registrationWrongPasswordRepeatText));

        addErrorView("name", (TextView) findViewById(R.id.registrationWrongFirstNameText));
        addErrorView("familia", (TextView) findViewById(R.id.registrationWrongLastNameText));
        addErrorView("otchestvo", (TextView) findViewById(R.id.registrationWrongPatronymicText));
        // The four mobile phone keys share one error row, so messages about several parts stack in
        // it, one per line.
        addErrorView("mobile_phone_country", (TextView) findViewById(R.id.registrationWrongPhoneText));
        addErrorView("mobile_phone_sity", (TextView) findViewById(R.id.registrationWrongPhoneText));
        addErrorView("mobile_phone_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
        addErrorView("mobile_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
        // Birthday errors may arrive under the whole-date key or under any part key; all of them
        // land in the same row.
        addErrorView("birthday", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        addErrorView("birth_day", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        addErrorView("birth_month", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        addErrorView("birth_year", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        addErrorView("work_phone_country", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        addErrorView("work_phone_sity", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        addErrorView("work_phone_phone", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        addErrorView("work_phone_additional", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        addErrorView("sex", (TextView) findViewById(R.id.registrationWrongGenderText));
        addErrorView("country", (TextView) findViewById(R.id.registrationWrongCountryText));
        addErrorView("region", (TextView) findViewById(R.id.registrationWrongRegionText));
        addErrorView("region_part", (TextView) findViewById(R.id.registrationWrongProvinceText));
        addErrorView("sity", (TextView) findViewById(R.id.registrationWrongCityText));

        // Sizes each phone box to fit a fixed count of digits and sets its caption to match; the
        // last box of a row gets no trailing gap.
        layoutFieldWithCaption(JobPhoneCountryCodeValue, JobPhoneCountryCaptionText, 4, false);
        layoutFieldWithCaption(JobPhoneOperatorCodeValue, JobPhoneOperatorCaptionText, 4, false);
        layoutFieldWithCaption(JobPhoneNumberValue, JobPhoneNumberCaptionText, 10, false);
        layoutFieldWithCaption(JobPhoneAddNumberValue, JobPhoneAddNumberCaptionText, 4, true);

        // Mobile row: four-digit code boxes and a ten-digit number box that ends the row.
        layoutFieldWithCaption(PhoneCountryCodeValue, PhoneCountryCaptionText, 4, false);
        layoutFieldWithCaption(PhoneOperatorCodeValue, PhoneOperatorCaptionText, 4, false);
        layoutFieldWithCaption(PhoneNumberValue, PhoneNumberCaptionText, 10, true);

        // Cells that relayoutLeftColumn resizes now and again on each handled configuration
        // change.
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));


        // The Register button gets the same colouring and padding steps as styleButton.
        Button registrationBtn = (Button) findViewById(R.id.registrationBtn);
        registrationBtn.setAllCaps(false);
        registrationBtn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable d = ImageUtils.loadDrawable(this, R.drawable.dialog_btn_rounded);
        if(d != null) {
            DrawableUtils.setBackground(registrationBtn, d);
            TextScaler.setTextSize(registrationBtn, scale);
            Drawable drm = registrationBtn.getBackground();
            drm = drm.getConstantState().newDrawable().mutate();
            GradientDrawable dr = (GradientDrawable) drm;
            String color = "#00B955";
            dr.setColor(Color.parseColor(color));
            DrawableUtils.setBackground(registrationBtn, drm);

        }

        int padding = TextScaler.dpToPx(20, this);
        registrationBtn.setPadding(padding, 0, padding, 0);

        // Register click: stops with a toast until the consent box is ticked, then signs the URL,
        // gathers the tagged form values and starts RegisterTask.
        registrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isConfidenceUnchecked()) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо принять условия конфиденциальности!", Toast.LENGTH_LONG).show();
                    return;
                }

                // The URL is built first, so an empty configured URL stops the click silently
                // before any form value is read.
                String url = buildRegistrationUrl();
                if(url == null || url.length() == 0) return;
                HashMap<String,String> params = collectForm();
                new RegisterTask(RegisterUserActivity.this, url, params).execute();
            }
        });

        // Index 0 is the unset entry; collectField sends an empty value for it because it matches
        // neither gender label.
        genderNames.clear();
        genderNames.add("Не выбрано");
        genderNames.add("Мужской");
        genderNames.add("Женский");

        // The overrides keep both the closed spinner and its dropdown rows white with the app
        // typeface and scale size. When super returns null, convertView is handed back unchanged.
        ArrayAdapter<String> genderAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderNames)
                {
                    @Override
                    public View getDropDownView(int position, View convertView,ViewGroup parent)
                    {
                        View view = super.getDropDownView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        // Dropdown rows get 5dp above and below, while their left padding is set
                        // to 0.
                        float textSize = 5;
                        int px5 = TextScaler.dpToPx(textSize, RegisterUserActivity.this);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        tv.setPadding(0, px5, tv.getPaddingRight(), px5);
                        TextScaler.setTextSize(tv, scale);
                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The closed spinner text gets the same typeface and size but no extra
                        // padding.
                        View view = super.getView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        TextScaler.setTextSize(tv, scale);
                        return tv;
                    }
                };
        genderSpinner = (Spinner) findViewById(R.id.registrationGenderSpinner);
        // POST key whose value collectField derives from the selected label: M, F or empty.
        genderSpinner.setTag("reg[sex]");
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setSelection(0);
        // Gender changes need no reaction; the value is read only when the form is collected.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Fills the country structures and returns the position of the entry marked selected, 0 if
        // none is marked.
        int firstCountry = loadCountries();

        // Region, province and city stay hidden and both phone code boxes empty until a country
        // with a positive id is picked.
        hideRegionLayout();

        // Country names may wrap: ellipsizing is off in both views and dropdown rows are
        // multi-line. isEnabled returning true keeps every row selectable, including the leading
        // entry.
        countryAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames)
                {
                    @Override
                    public View getDropDownView(int position, View convertView,ViewGroup parent)
                    {
                        View view = super.getDropDownView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        tv.setSingleLine(false);
                        float textSize = 5;
                        int px5 = TextScaler.dpToPx(textSize, RegisterUserActivity.this);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        tv.setPadding(0, px5, tv.getPaddingRight(), px5);
                        TextScaler.setTextSize(tv, scale);
                        return view;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return true;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        TextScaler.setTextSize(tv, scale);
                        return tv;
                    }
                };

        countrySpinner = (Spinner) findViewById(R.id.registrationCountrySpinner);
        // collectField sends countryIndex(), which is the selected country's id, under this key.
        countrySpinner.setTag("reg[country]");
        countrySpinner.setAdapter(countryAdapter);
        // A country pick drives the cascade through onCountrySelected.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(position >= 0) onCountrySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Done after the listener is attached so that the selection event reaches
        // onCountrySelected and the preselected country's regions are requested. regionAdapter is
        // still null at this point; the region list comes back later through GeoItemsTask.
        countrySpinner.setSelection(firstCountry);

        // Region adapter with the same wrapping and styling as the country adapter.
        regionAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames)
                {
                    @Override
                    public View getDropDownView(int position, View convertView,ViewGroup parent)
                    {
                        View view = super.getDropDownView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        tv.setSingleLine(false);
                        float textSize = 5;
                        int px5 = TextScaler.dpToPx(textSize, RegisterUserActivity.this);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        tv.setPadding(0, px5, tv.getPaddingRight(), px5);
                        TextScaler.setTextSize(tv, scale);
                        return view;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return true;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        TextScaler.setTextSize(tv, scale);
                        return tv;
                    }
                };

        // Its key reg[region] carries the selected region's id.
        regionSpinner = (Spinner) findViewById(R.id.registrationRegionSpinner);
        regionSpinner.setTag("reg[region]");
        regionSpinner.setAdapter(regionAdapter);
        // A region pick loads either provinces or cities through onRegionSelected.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(position >= 0) onRegionSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Province adapter with the same styling; its spinner feeds onProvinceSelected.
        provinceAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinceNames)
                {
                    @Override
                    public View getDropDownView(int position, View convertView,ViewGroup parent)
                    {
                        View view = super.getDropDownView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        tv.setSingleLine(false);
                        float textSize = 5;
                        int px5 = TextScaler.dpToPx(textSize, RegisterUserActivity.this);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        tv.setPadding(0, px5, tv.getPaddingRight(), px5);
                        TextScaler.setTextSize(tv, scale);
                        return view;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return true;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        TextScaler.setTextSize(tv, scale);
                        return tv;
                    }
                };

        // Its key reg[region_part] carries the selected province's id.
        provinceSpinner = (Spinner) findViewById(R.id.registrationProvinceSpinner);
        provinceSpinner.setTag("reg[region_part]");
        provinceSpinner.setAdapter(provinceAdapter);
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(position >= 0) onProvinceSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // City adapter with the same styling; the city spinner gets no listener because no level
        // depends on it.
        cityAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames)
                {
                    @Override
                    public View getDropDownView(int position, View convertView,ViewGroup parent)
                    {
                        View view = super.getDropDownView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        tv.setSingleLine(false);
                        float textSize = 5;
                        int px5 = TextScaler.dpToPx(textSize, RegisterUserActivity.this);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        tv.setPadding(0, px5, tv.getPaddingRight(), px5);
                        TextScaler.setTextSize(tv, scale);
                        return view;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return true;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        if(view == null) return convertView;
                        TextView tv = (TextView) view;
                        view.setBackgroundColor(Color.WHITE);
                        tv.setEllipsize(null);
                        TextScaler.setTypefaceRecursive(tv, RegisterUserActivity.this);
                        TextScaler.setTextSize(tv, scale);
                        return tv;
                    }
                };

        // Its key reg[sity] carries the selected city's id.
        citySpinner = (Spinner) findViewById(R.id.registrationCitySpinner);
        citySpinner.setTag("reg[sity]");
        citySpinner.setAdapter(cityAdapter);

        // Hides every error row before the form is first shown.
        clearErrors();

        // Sizes the label column once here; onConfigurationChanged repeats it.
        relayoutLeftColumn();

        setupActionBar();

    }

    /**
     * The up arrow closes the screen. Every item returns true, so none reaches the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Shows a titled bar with an up arrow and no shadow; nothing happens when there is no support
     * action bar.
     */
    public void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setElevation(0.0F);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle("Регистрация");
        }
    }

    /**
     * Called when the activity handles a configuration change itself; the width may have changed,
     * so the label column is recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        relayoutLeftColumn();
    }

    /**
     * Each label cell gets a third of the activity width less 10dp. With a 1080 px width and 5dp
     * equal to 15 px: 1080 / 3 = 360, minus 30 gives 330 px. Fresh LayoutParams replace any weight
     * or margins the cells had from the layout file.
     */
    public void relayoutLeftColumn() {
        int activityWidth = DisplayUtils.getActivityDisplaySize(this).x;
        int leftColumnWidth = activityWidth / 3;
        int leftColumnWidthReduction = TextScaler.dpToPx(5, this);
        leftColumnWidth -= 2 * leftColumnWidthReduction;
        for(int i = 0; i < leftLayouts.size(); i++) {
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(leftColumnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            leftLayouts.get(i).setLayoutParams(params);
        }
    }

    /**
     * Dismisses the loading overlay when the screen leaves the foreground so it is not left
     * attached; onStop repeats the same step.
     */
    @Override
    public void onPause() {
        showLoadingPopup(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        showLoadingPopup(false);
        super.onStop();
    }

    /**
     * Hiding cascades downward: hiding the region level also hides province and city, and hiding
     * province hides city. A hidden level reads as -1 in spinnerSelectedId, so collectField leaves
     * its key out of the request.
     */
    public void hideCityLayout() {
        if(CityLayout != null) CityLayout.setVisibility(View.GONE);
    }
    public void hideProvinceLayout() {
        if(ProvinceLayout != null) ProvinceLayout.setVisibility(View.GONE);
        hideCityLayout();
    }
    /**
     * Also empties both phone country code boxes, since their contents follow the chosen country.
     */
    public void hideRegionLayout() {
        if(RegionLayout != null) RegionLayout.setVisibility(View.GONE);
        hideProvinceLayout();
        setPhoneCodeLabel("");
    }

    /**
     * True only when the consent box exists, is visible and is unticked; a missing or hidden box
     * counts as accepted.
     */
    public boolean isConfidenceUnchecked() {
        if(ConfidenceCheckBox == null) return false;
        if(ConfidenceCheckBox.getVisibility() != View.VISIBLE) return false;
        return !ConfidenceCheckBox.isChecked();
    }

    // Fills the time, signature key and area placeholders of the registration url
    public String buildRegistrationUrl() {
        // An empty configured URL is returned unchanged and the Register click then stops.
        String url = AppConfig.getRegistrationUrl();
        if(url.length() > 0) {
            // One seconds value goes into both __TIME__ and the hashed key, so the two describe
            // the same moment.
            long seconds = System.currentTimeMillis() / 1000L;
            try {
                // The key is the lowercase hex of an md5 over a fixed string followed by the
                // decimal seconds. If anything in this block throws, the empty catch returns the
                // URL with whichever placeholders were already replaced.
                String key = TextUtils2.HexCodec.bytesToHex(md5("YOUR_APP_SECRET4YOUR_APP_SECRET" + String.valueOf(seconds))).toLowerCase();
                url = url.replace("__TIME__", String.valueOf(seconds));
                url = url.replace("__KEY__", String.valueOf(key));
                // The area placeholder takes whatever AreaProvider currently reports.
                url = url.replace("__AREA__", AreaProvider.getArea());
            } catch (Exception ex) {}
        }
        return url;
    }

    /**
     * MD5 over the UTF-8 bytes of the text; the digest is 16 bytes long. getInstance throws
     * NoSuchAlgorithmException when the platform has no MD5.
     */
    private byte[] md5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(TextUtils2.toUtf8Bytes(text));
        return digest.digest();
    }

    /**
     * Keeps the three country structures in step; callers must clear all three together, as
     * loadCountries does.
     */
    public void addCountry(String name, int id, String phoneCodePrefix) {
        countryNames.add(name);
        countryIds.put(name, id);
        countryCodes.put(name, phoneCodePrefix);
    }

    /**
     * Ignores an empty tag or a null view. Text views are restyled as centred red text. A repeated
     * tag adds a second entry to errorTags while the map keeps the newer view, and indexOf in
     * showErrors still finds the first position.
     */
    public void addErrorView(String tag, View view) {
        if(tag == null || tag.length() == 0 || view == null) return;
        if(view instanceof TextView) {
            TextView tv = (TextView) view;
            styleTextView(tv);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#ff0000"));
        }
        // The list keeps registration order for ranking; the map gives the lookup by key.
        errorTags.add(tag);
        errorViews.put(tag, view);
    }


    //Вычисляем смещение прокрутки, представление в текущем дереве представлений scrollView
    private int computeScrollOffset(ViewGroup scrollView, ViewParent curView, View ch, int offsetY) {
        // Sums getTop from the target up through each ancestor until the next parent is
        // scrollView, giving the target's y inside the scroll content. A view 40 px into a row
        // that sits 300 px into a content layout whose own top is 0 yields 40, then 340, then 340.
        // The target must lie inside scrollView.
        final ViewGroup parent = (ViewGroup) curView;
        offsetY += ch.getTop();

        if (parent != null && !parent.equals(scrollView)) {
            return computeScrollOffset(scrollView, parent.getParent(), parent, offsetY);// stops once the parent is the scrollView itself
        } else {
            return offsetY;
        }
    }

    /**
     * Takes an errorTags position, usually the smallest one found by showErrors; -1 or an
     * out-of-range value returns false. It scrolls to the LinearLayout row holding the error view
     * and returns true, which tells showErrors to skip its toast.
     */
    public boolean scrollToError(int detectFirstErrorOn) {
        if(ScrollView == null) return false;
        String errTag = null;
        if(detectFirstErrorOn >= 0 && detectFirstErrorOn < errorTags.size())
            errTag = errorTags.get(detectFirstErrorOn);
        if(errTag == null) return false;
        View wrongText = errorViews.get(errTag);
        if (wrongText == null) return false;
        // Only a LinearLayout parent is scrolled to; any other parent type makes the method return
        // false.
        ViewParent viewParent = wrongText.getParent();
        if( viewParent instanceof LinearLayout) {
            LinearLayout parentLayout = (LinearLayout)viewParent;
            scrollToView(parentLayout, null);
            return true;
        }
        return false;
    }

    /**
     * Runs on each country pick. Lower levels are hidden and the phone codes cleared first, so a
     * country whose id is missing or not positive leaves the cascade empty after the clearing. The
     * prefix is shown without its plus sign, "+375" becoming "375". Any exception, such as an
     * out-of-range position, is swallowed by the empty catch.
     */
    public void onCountrySelected(int pos) {
        try {
            hideRegionLayout();
            String countryName = countryNames.get(pos);
            if (countryName == null || countryName.length() == 0) return;
            Integer countryId = countryIds.get(countryName);
            String phoneCountryCodePrefix = countryCodes.get(countryName);
            if (phoneCountryCodePrefix != null) phoneCountryCodePrefix = phoneCountryCodePrefix.replace("+", "");
            if (countryId == null || countryId <= 0) return;
            setPhoneCodeLabel(phoneCountryCodePrefix);
            // The country id fills __COUNTRY_ID__ in the regions template, and the loaded list
            // goes to populateRegions.
            String url = AppConfig.getRegionsUrl().replace("__COUNTRY_ID__", String.valueOf(countryId));
            new GeoItemsTask(url, new ItemsLoadedListener() {
                @Override
                public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int firstSelectedItem) {
                    populateRegions(names, ids, firstSelectedItem);
                }
            }).execute();
        } catch (Exception ex) {}
    }

    /**
     * A region pick hides province and city, then asks for provinces when the selected country id
     * is 2 and for cities otherwise; id 2 is also the entry loadCountries marks selected. A region
     * whose id is missing or not positive, such as an empty-valued option that GeoItemsTask maps
     * to 0, loads nothing.
     */
    public void onRegionSelected(int pos) {
        try {
            hideProvinceLayout();
            String regionName = regionNames.get(pos);
            if (regionName == null || regionName.length() == 0) return;
            // countryIndex returns the selected country's id, not its spinner position.
            int countryIndex = countryIndex();
            Integer regionId = regionIds.get(regionName);
            if (regionId != null && regionId > 0) {
                // Captured by the listener below so the reply reaches the populate method matching
                // the URL that was requested.
                final boolean requestProvinces = countryIndex == 2;
                String url = AppConfig.getRegionItemsUrl(requestProvinces).replace("__REGION_ID__", String.valueOf(regionId));
                new GeoItemsTask(url, new ItemsLoadedListener() {
                    @Override
                    public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int firstSelectedItem) {
                        if (requestProvinces) populateProvinces(names, ids, firstSelectedItem);
                        else populateCities(names, ids, firstSelectedItem);
                    }
                }).execute();
            }
        } catch (Exception ex) {}
    }

    /**
     * Cities for a province are requested only while the selected country id is 2 and a region
     * with a positive id is selected; otherwise the city level just stays hidden.
     */
    public void onProvinceSelected(int pos) {
        try {
            hideCityLayout();
            // regionIndex returns the selected region's id, not its position, so this value is
            // what fills __REGION_ID__ below.
            int oblIndex = regionIndex();
            if (oblIndex <= 0) return;
            int countryIndex = countryIndex();
            if (countryIndex != 2) return;
            String regionPartName = provinceNames.get(pos);
            if (regionPartName == null || regionPartName.length() == 0) return;
            Integer regionPartId = provinceIds.get(regionPartName);
            if (regionPartId != null && regionPartId > 0) {
                // The region id fills __REGION_ID__ and the province id fills __REGION_PART_ID__
                // of the cities template.
                String url = AppConfig.getCitiesUrl().replace("__REGION_ID__", String.valueOf(oblIndex));
                url = url.replace("__REGION_PART_ID__", String.valueOf(regionPartId));
                new GeoItemsTask(url, new ItemsLoadedListener() {
                    @Override
                    public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int firstSelectedItem) {
                        populateCities(names, ids, firstSelectedItem);
                    }
                }).execute();
            }
        } catch (Exception ex) {}
    }

    /**
     * Applies typeface, scale size and the field background; padding then becomes 5dp on the left
     * and zero elsewhere, replacing any padding the background brought.
     */
    public void styleEditText(EditText edVal) {
        if(edVal == null) return;
        TextScaler.setTypefaceRecursive(edVal, this);
        TextScaler.setTextSize(edVal, scale);
        edVal.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        int left5 = TextScaler.dpToPx(5, this);
        edVal.setPadding(left5, 0, 0, 0);
    }

    /**
     * Typeface and scale size only; the box's tag and checked state are left as they are.
     */
    public void styleCheckBox(CheckBox cb) {
        if(cb == null) return;
        TextScaler.setTypefaceRecursive(cb, this);
        TextScaler.setTextSize(cb, scale);
    }

    public void styleTextView(TextView v) {
        styleTextView(v, false);
    }
    /**
     * mini picks 70 percent of scale, so with scale 20 a caption gets 14 while a label gets 20.
     */
    public void styleTextView(TextView v, boolean mini) {
        if(v == null) return;
        TextScaler.setTypefaceRecursive(v, this);
        TextScaler.setTextSize(v, mini ? scale * 0.7f : scale);
    }

    /**
     * Measures a run of nines, one per allowed digit, at the field's text size and uses that width
     * for the box. Non-last boxes get a 5dp right margin and their caption is widened by the same
     * 5dp, so the caption row advances as far as the box row. If one digit measures 12 px and 5dp
     * is 15 px, a four-digit box is 48 px wide and its caption 63 px. A negative digit count is
     * ignored.
     */
    public void layoutFieldWithCaption(EditText field, TextView lab, int maxNumberWidth, boolean isLastVal) {
        if(field == null || lab == null || maxNumberWidth < 0) return;
        Paint p = new TextPaint();
        p.setTextSize(field.getTextSize());
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < maxNumberWidth; i++) sb.append("9");
        float strWidth = p.measureText(sb.toString(), 0, sb.length());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) strWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        int px5 = TextScaler.dpToPx(5, this);
        if(!isLastVal) {
            lp.rightMargin = px5;
            strWidth += px5;
        }
        field.setLayoutParams(lp);
        lab.setLayoutParams(new LinearLayout.LayoutParams( (int) strWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only text views are handled. A null or empty error clears the text and hides the parent row;
     * otherwise the message is appended after any existing text, so keys sharing one view, like
     * the mobile phone parts, show all their messages.
     */
    public void setFieldError(View v, String error) {
        if(v == null) return;
        if(!(v instanceof TextView)) return;
        TextView tv = (TextView)v;
        ViewParent parent = v.getParent();
        boolean hasErrorToShow = true;
        if(error == null || error.length() == 0) {
            tv.setText("");
            hasErrorToShow = false;
        } else {
            String oldErr = tv.getText().toString();
            String newErr = error;
            // With "A" already shown and "B" arriving, the view reads "A", a CRLF, then "B".
            if (oldErr.length() > 0) newErr = oldErr + "\r\n" + newErr;
            tv.setText(newErr);
        }
        // The parent LinearLayout is the error row; its visibility follows whether any message is
        // shown.
        if(parent != null && parent instanceof LinearLayout) {
            LinearLayout pl = (LinearLayout)parent;
            pl.setVisibility(hasErrorToShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each call first dismisses and forgets the current overlay, so false hides it and true
     * replaces it. Nothing new is built once the activity is finishing. The overlay covers the
     * screen with a translucent white background, a preloader image at 1.5 times the base size and
     * a rounded caption below it.
     */
    public void showLoadingPopup(boolean show) {
        BaseActivity.dismissPopup(popupWindow);
        popupWindow = null;
        if(isFinishing()) return;
        if ( show ) {
            popupWindow = new PopupWindow(this);
            BaseActivity.preparePopup(this);

            LinearLayout vl = new LinearLayout(this);
            vl.setOrientation(LinearLayout.VERTICAL);
            vl.setGravity(Gravity.CENTER);
            vl.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView imageView = new ImageView(this);
            int baseWidth = (int) (ImageUtils.getInstance().baseWidth * 1.5f);
            int baseHeight = (int) (ImageUtils.getInstance().baseHeight * 1.5f);
            imageView.setLayoutParams(new LinearLayout.LayoutParams( baseWidth, baseHeight ));
            Drawable dr = ImageUtils.getDrawableByRef("@drawable;vmg_preloader");
            DrawableUtils.setBackground(imageView, dr.getConstantState().newDrawable().mutate());
            AnimationHelper.updateTarget( 444, imageView, true, "registerUserShowLoad", this );
            vl.addView(imageView);

            TextView tv = new TextView(this);
            Drawable d = ImageUtils.loadDrawable(this, R.drawable.rounded_bg_for_date_caption);
            if (d != null) {
                DrawableUtils.setBackground(tv, d);
                // Copied and mutated before recolouring, as in styleButton, so other users of the
                // resource keep their colour.
                GradientDrawable gd = (GradientDrawable) ((GradientDrawable) tv.getBackground()).getConstantState().newDrawable().mutate();
                String color = "#868BAB";
                gd.setColor(Color.parseColor(color));
                DrawableUtils.setBackground(tv, gd);
            }
            // The caption gets 5dp above and below and three times that, 15dp, at the sides.
            int padding = TextScaler.dpToPx(5, this);
            int spadding = padding * 3;
            tv.setPadding(spadding, padding, spadding, padding);
            new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setText("Отправка и проверка данных...");
            tv.setTextColor(Color.parseColor("#FFFFFF"));
            tv.setIncludeFontPadding(false);
            tv.setGravity(Gravity.CENTER);

            LinearLayout textLayout = new LinearLayout(this);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Top padding of five times 5dp keeps the caption 25dp below the preloader image.
            textLayout.setPadding(0, padding * 5, 0, 0);
            textLayout.addView(tv);

            vl.addView(textLayout);

            vl.invalidate();

            popupWindow.setContentView(vl);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);

            if(contentView != null) {
                // Showing is deferred by a post on the content view. The runnable shows whatever
                // popupWindow holds when it runs, so a dismiss that happens first leaves it null
                // and nothing appears.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow != null) {
                            RegisterUserActivity srv = RegisterUserActivity.this;
                            if (srv != null) {
                                View c = srv.findViewById(android.R.id.content);
                                if (c != null) {
                                    popupWindow.showAtLocation(c, Gravity.NO_GRAVITY, 0, 0);
                                }
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Empties and hides every registered error row. values() can return the same view more than
     * once because keys share views; clearing it again has no further effect.
     */
    public void clearErrors() {

        if(errorViews.size() == 0) return;

        Iterator<View> it = errorViews.values().iterator();

        while(it.hasNext()) {
            View v = it.next();
            if(v == null) continue;
            if(v instanceof TextView) ((TextView) v).setText("");
            ViewParent viewParent = v.getParent();
            if(viewParent != null && viewParent instanceof LinearLayout)
                ((LinearLayout)viewParent).setVisibility(View.GONE);
        }
    }

    /**
     * Expects day.month.year with three non-empty parts and nothing after the third. Day must be 1
     * to 31 and month 1 to 12, with no check against the month's length, so day 31 passes in any
     * month. ndm is cleared once the null checks pass and filled as day, month, year only on
     * success.
     */
    public boolean parseBirthday(String birthDay, ArrayList<Integer> ndm) {
        if(birthDay == null || birthDay.trim().length() == 0 || ndm == null) return false;
        ndm.clear();
        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(birthDay);
        String dayStr = scanner.readUntilString(".");
        String monthStr = scanner.readUntilString(".");
        String yearStr = scanner.readUntilString(".");
        if (dayStr.length() == 0 || monthStr.length() == 0 || yearStr.length() == 0) return false;
        // Anything left after the third part makes the date invalid.
        if (!scanner.isEnd()) return false;
        int day = TextUtils2.parseIntOrDefault(dayStr, -1);
        if (day <= 0 || day > 31) return false;
        int month = TextUtils2.parseIntOrDefault(monthStr, -1);
        if (month <= 0 || month > 12) return false;
        int year = TextUtils2.parseIntOrDefault(yearStr, -1);
        if (year < 0) return false;// wrong year
        // A one-digit year must be written with a leading zero: "5" is rejected, while "05" gives
        // 5, which is then normalized. So "7.3.05" yields day 7, month 3 and a normalized year.
        if (year < 10 && !yearStr.startsWith("0")) return false;
        // Years from 100 upward are kept as typed; three-digit years are therefore accepted
        // unchanged.
        if (year < 100) year = normalizeYear(year);
        ndm.add(day);
        ndm.add(month);
        ndm.add(year);
        return true;
    }

    /**
     * Puts at most one POST pair for a tagged view into map. Birthday writes day and month here
     * and leaves the year to the shared put at the end; an unparsable date adds nothing. Ticked
     * boxes send "on", unticked ones nothing, text boxes their trimmed text or an empty string for
     * null. Views of any other type are skipped.
     */
    public void collectField(View v, String tag, HashMap<String,String> map) {
        if(v == null || tag == null || map == null) return;
        String val = null;
        if(tag.equals("BIRTHDAY_VALUE") && (v instanceof EditText)) {
            EditText bdt = (EditText) v;
            String birthDay = textOf(bdt);
            ArrayList<Integer> ndm = new ArrayList<Integer>();
            if (!parseBirthday(birthDay, ndm)) return;
            val = String.valueOf(ndm.get(0));
            map.put("reg[birth_day]", val);
            val = String.valueOf(ndm.get(1));
            map.put("reg[birth_month]", val);
            val = String.valueOf(ndm.get(2));
            // Renaming the tag lets the single put at the end write the year.
            tag = "reg[birth_year]";
        } else if(v instanceof CheckBox) {
            CheckBox cb = (CheckBox) v;
            if(!cb.isChecked()) return;
            val = "on";
        } else {
            if(v instanceof EditText) {
                EditText tv = (EditText) v;
                val = TextUtils2.defaultIfNull(textOf(tv), "");
                val = TextUtils2.trimWhitespace(val);
            } else if(v instanceof Spinner) {
                Spinner spin = (Spinner) v;
                // Geographic spinners send the selected item's id, not its position: id 0 becomes
                // an empty value, and -1, meaning a hidden level or an unknown name, leaves the
                // key out. The "[region]" test does not match "reg[region_part]", since the
                // closing bracket must directly follow "region".
                if(tag.contains("[country]")) {
                    int ci = countryIndex();
                    if(ci >= 0) val = ci == 0 ? "" : String.valueOf(ci);
                } else if(tag.contains("[region]")) {
                    int regionIndex = regionIndex();
                    if(regionIndex >= 0) val = regionIndex == 0 ? "" : String.valueOf(regionIndex);
                } else if(tag.contains("[region_part]")) {
                    int provIndex = provinceIndex();
                    if(provIndex >= 0) val = provIndex == 0 ? "" : String.valueOf(provIndex);
                } else if(tag.contains("[sity]")) {
                    int cityIndex = cityIndex();
                    if(cityIndex >= 0) val = cityIndex == 0 ? "" : String.valueOf(cityIndex);
                } else if(tag.contains("[sex]")) {
                    String spinVal = spinnerSelectedText(spin);
                    if(spinVal != null) {
                        if(spinVal.equals("Мужской")) val = "M";
                        else if(spinVal.equals("Женский")) val = "F";
                        else val = "";
                    }
                }
                // A spinner with any other tag yields no value and is skipped.
                if(val == null) return;
                val = TextUtils2.trimWhitespace(val);
            } else return;
        }
        map.put(tag, val);
    }

    /**
     * Collects from the form tree only. collectViews adds only views that carry a tag, so getTag()
     * is non-null in the loop. The map's order is HashMap order, not form order.
     */
    public HashMap<String,String> collectForm() {
        HashMap<String,String> map = new HashMap<String,String>();
        ArrayList<View> arr = new ArrayList<View>();

        if(ScrollView != null) collectViews(ScrollView, arr);

        int objSize = arr.size();
        for(int i = 0; i < objSize; i++) {
            View v = arr.get(i);
            String tag = v.getTag().toString();
            collectField(v, tag, map);
        }
        return map;
    }

    /**
     * Receives one geographic level: names in display order, ids keyed by name, and the position
     * to preselect or -1.
     */
    public interface ItemsLoadedListener {
        public void onItemsLoaded(ArrayList<String> names, HashMap<String,Integer> ids, int firstSelectedIndex);
    }

    /**
     * Fetches one geographic level with a GET and reads the option tags inside its select element.
     * Redirects are not followed, so a redirect reply counts as a failed status code. On any
     * failure before the select content is found the listener is not called, and the level the
     * caller hid stays hidden.
     */
    public class GeoItemsTask extends BaseTask {
        private String url = null;
        // stays true until the response is parsed; the listener is only called once it is cleared
        private boolean ok = false;
        private ArrayList<String> gis_items_names = new ArrayList<String>();
        private HashMap<String, Integer> gis_items_ids = new HashMap<String, Integer>();
        /**
         * The last option marked selected wins; failing that, the first option with an empty
         * value; -1 when neither exists.
         */
        private int firstSelectedIndex = -1;
        private ItemsLoadedListener listener;

        public GeoItemsTask(String url, ItemsLoadedListener listener) {
            this.url = url;
            this.listener = listener;
        }

        /**
         * Resets the result fields before the request starts.
         */
        @Override
        protected void onPreExecute() {
            ok = true;
            gis_items_names.clear();
            gis_items_ids.clear();
            firstSelectedIndex = -1;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                UserAgentHelper.applyUserAgent(con);
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                int responseCode = con.getResponseCode();
                // A status other than 200 is logged with the response headers and no list is
                // delivered.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String err = "Неправильный код ответа = " + String.valueOf(responseCode);
                    AppLog.logError("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s", err, url));
                    AppLog.logResponseHeaders(con);
                    return null;
                }

                String resp = TextUtils2.readStreamAsString( con.getInputStream() );
                if(resp.length() == 0) {
                    AppLog.logError("RUA", String.format("empty server response url=%s", url));
                    return null;
                }

                // A reply without select content ends here and delivers nothing.
                String selectValues = UrlParams.extractTagContent(resp, "select", "");
                if(selectValues.length() == 0) return null;

                // Cleared before the loop, so a select with no usable option still reaches the
                // listener with empty lists, and the populate method then hides that level.
                ok = false;
                UrlParams up = new UrlParams(selectValues);
                int itemIndex = 0;
                // Per option: one without a value attribute is skipped and not counted; an empty
                // value becomes id 0; a value that is not an integer is left out of the lists but
                // still counted in itemIndex. Names key the id map, so a repeated name keeps the
                // later id.
                while(up.nextTag()) {
                    String itemIdStr = up.getAttribute("value", null);
                    int isSelected = up.getAttribute("selected", null) != null ? 1 : 0;
                    String itemName = up.getText();
                    if(itemIdStr == null) {
                        continue;
                    }
                    if(itemIdStr.length() == 0) {
                        if(firstSelectedIndex < 0) firstSelectedIndex = itemIndex;
                        itemIdStr = "0";
                    }

                    Integer id = null;
                    try {
                        id = Integer.parseInt(itemIdStr);
                    } catch (Exception ex) { id = null; }
                    if(id != null) {
                        gis_items_names.add(itemName);
                        gis_items_ids.put(itemName, id);
                        if(isSelected != 0) firstSelectedIndex = itemIndex;
                    }

                    itemIndex++;
                }

                return null;
            }catch (Exception ex){
                String errStr = "ошибка получения данных";
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", errStr, url), ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // ok still true means the request or the search for the select content stopped early.
            if (ok) return;

            if(listener != null)
                listener.onItemsLoaded(gis_items_names, gis_items_ids, firstSelectedIndex);
        }
    }

    /**
     * Falls back to the focused view; with nothing focused no call is made.
     */
    public void hideSoftKeyboard(View aView)
    {
        if(aView == null) aView = getCurrentFocus();
        if(aView != null)
            BaseActivity.hideSoftKeyboard(this, aView);
    }

    public void hideKeyboard() {
        hideSoftKeyboard(null);
    }

    /**
     * Posted so the offset is computed after pending layout passes, when the getTop values are
     * current. The runnable re-checks both views, and a non-empty debugText is also shown as a
     * toast.
     */
    public void scrollToView(final View destinationView, final String debugText)
    {
        if(ScrollView == null || destinationView == null) return;
        ScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (ScrollView == null || destinationView == null) return;
                int scrollOffset = computeScrollOffset(ScrollView, destinationView.getParent(), destinationView, 0);
                ScrollView.scrollTo(0, scrollOffset);
                if(debugText != null && debugText.length() > 0)
                    Toast.makeText(RegisterUserActivity.this, debugText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Depth-first, parent before children, adding every view that has any tag; it also descends
     * into tagged groups such as spinners.
     */
    public void collectViews(View v, ArrayList<View> fields) {
        if(v == null || fields == null) return;
        if(v.getTag() != null) fields.add(v);
        if(v instanceof ViewGroup) {
            ViewGroup lyp = (ViewGroup) v;
            for(int i = 0; i < lyp.getChildCount(); i++) {
                View v2 = lyp.getChildAt(i);
                collectViews(v2, fields);
            }
        }
    }

    /**
     * Clears old errors, then shows each server message under its registered row and keeps the
     * smallest errorTags position. Messages for keys without a row are logged and joined for one
     * toast, shown only if no row could be scrolled to. Errors {"email": ..., "x": ...} scroll to
     * the email row and leave the "x" message in the log only. An empty map leaves the form
     * cleared and shows nothing.
     */
    public void showErrors(HashMap<String,String> errors) {
        clearErrors();
        if(errors == null || errors.size() == 0) return;
        StringBuilder sb = new StringBuilder();
        int detectFirstErrorOn = -1;
        int notDetectedCount = 0;
        Iterator< Map.Entry<String, String> > it = errors.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            if(next == null) continue;
            String tag = next.getKey();
            String caption = next.getValue();
            if(tag == null || caption == null) continue;
            // indexOf gives the first registration of a key, which is its rank.
            int curViewIndex = errorTags.indexOf(tag);
            if(curViewIndex >= 0) {
                if(detectFirstErrorOn < 0 || curViewIndex < detectFirstErrorOn) detectFirstErrorOn = curViewIndex;
                View v = errorViews.get(tag);
                setFieldError(v, caption);
            } else {
                String logStr = String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", tag, caption);
                AppLog.logWarning("RUA", logStr);
                if(caption.length() > 0)
                {
                    if(sb.length() != 0) sb.append("\r\n");
                    sb.append(caption);
                    notDetectedCount++;
                }
            }
        }
        if(!scrollToError(detectFirstErrorOn)) {
            if(sb.length() > 0 && notDetectedCount > 0) {
                // The title switches to the plural form when two or more messages had no row.
                String title = notDetectedCount == 1 ? "Ошибка" : "Ошибки";
                String errStr = String.format("%s регистрации - %s", title, sb.toString());
                Toast.makeText(RegisterUserActivity.this, errStr, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Swaps the first step for the exists message or back again. A non-empty siteMode is named in
     * the message; CheckEmailTask has already emptied it for "mobile" and "desktop".
     */
    private void showEmailExists(boolean shouldShow, String siteMode) {
        if(EmailFirstStepLayout != null) EmailFirstStepLayout.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        if(EmailSecondStepLayout != null) EmailSecondStepLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        if(shouldShow) {
            AppLog.logWarning("RUA", "email exists");
            String siteStr = "";
            if(siteMode != null && siteMode.length() > 0) siteStr = String.format(" на площадке %s", siteMode);
            if(EmailSecondStepText != null) {
                EmailSecondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.", siteStr));
            }
        }
    }

    /**
     * Copies the checked email, trimmed, into the form's email field, or clears that field when
     * clear is true, then swaps the stage for the form.
     */
    private void showEmailStep(boolean clear) {
        if(EmailValue != null) EmailValue.setText(clear ? "" : TextUtils2.trimWhitespace(EmailEditText.getText().toString()));
        EmailScrollView.setVisibility(View.GONE);
        ScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the trimmed first-step email with the remaining credential arguments empty or zero,
     * then returns RESULT_OK to the caller.
     */
    private void finishWithEmail() {
        BaseActivity.trace("RUA.storeEmailAndExit");
        BaseActivity.storeCredentials(true, TextUtils2.trimWhitespace(textOf(EmailEditText)), "", 0, "", "");
        AppLog.logWarning("RUA", "email_store registration completed!");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Stores the submitted email and password after the server accepted the registration, then
     * returns RESULT_OK.
     */
    private void finishWithLogin() {
        BaseActivity.trace("RUA.storeLoginPasswordAndExit");
        BaseActivity.storeCredentials(true, TextUtils2.trimWhitespace(textOf(EmailValue)), TextUtils2.trimWhitespace(textOf(PasswordValue)), 0, "", "");
        AppLog.logWarning("RUA", "login/pwd_store registration completed!");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Two-digit years up to the current year's last two digits land in this century, larger ones
     * in the previous one. With a current year of C*100 + 24: 10 gives C*100 + 10, 24 gives C*100
     * + 24, and 30 gives (C-1)*100 + 30.
     */
    public int normalizeYear(int enteredYear) {
        if(enteredYear >= 100) return enteredYear;// no normalization need if 4 digits
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.YEAR);
        if(today < 100) return enteredYear;
        int todayCentury = (today / 100);
        int currentCenturyStart = todayCentury * 100;
        // Holds the current year's last two digits, despite its name.
        int enteredYearDifferenceWithToday = today % 100;
        if(enteredYear <= enteredYearDifferenceWithToday) {
            return currentCenturyStart + enteredYear;
        }
        return currentCenturyStart - 100 + enteredYear;// one century before today's
    }

    /**
     * Returns the selected country's id, not its spinner position; the three methods below behave
     * the same for their levels.
     */
    public int countryIndex() {
        return spinnerSelectedId(CountryLayout, countrySpinner, countryNames, countryIds);
    }

    public int regionIndex() {
        return spinnerSelectedId(RegionLayout, regionSpinner, regionNames, regionIds);
    }

    public int provinceIndex() {
        return spinnerSelectedId(ProvinceLayout, provinceSpinner, provinceNames, provinceIds);
    }

    public int cityIndex() {
        return spinnerSelectedId(CityLayout, citySpinner, cityNames, cityIds);
    }

    /**
     * Looks the selected item's text up in the id map. Returns -1 when the level is GONE, either
     * structure is empty, nothing is selected or the name is unknown; an INVISIBLE level still
     * reports its id.
     */
    public int spinnerSelectedId(LinearLayout parentLayout, Spinner sp, ArrayList<String> names, HashMap<String, Integer> ids) {
        if(parentLayout == null || parentLayout.getVisibility() == View.GONE) return -1;
        if(sp == null) return -1;
        if(names.size() == 0 || ids.size() == 0) return -1;
        Object itemObj = sp.getSelectedItem();
        if(itemObj == null) return -1;
        String pickedItemStr = itemObj.toString();
        Integer id = ids.get(pickedItemStr);
        return id == null ? -1 : id;
    }

    /**
     * The selected item's text, or null without a spinner or a selection.
     */
    public String spinnerSelectedText(Spinner sp) {
        if(sp == null) return null;
        Object itemObj = sp.getSelectedItem();
        if(itemObj == null) return null;
        String pickedItemStr = itemObj.toString();
        return pickedItemStr;
    }

    /**
     * Null for a missing field or missing text, so callers supply their own default.
     */
    public String textOf(EditText field) {
        if(field == null) return null;
        Editable text = field.getText();
        if(text == null) return null;
        return text.toString();
    }

    /**
     * Replaces the city list in place. Null or empty input hides the city level and clears the
     * structures; while cityAdapter is null the structures are cleared but visibility is left
     * alone. A non-negative index is preselected, and the city spinner has no listener that could
     * react.
     */
    public void populateCities(ArrayList<String> names, HashMap<String,Integer> ids, int firstSelectedIndex) {
        if(names == null || names.size() == 0 || ids == null || ids.size() == 0) {
            hideCityLayout();
            names = null;
            ids = null;
        }
        if(cityAdapter == null) {
            names = null;
            ids = null;
        }
        if(names != null) {
            cityNames.clear();
            cityNames.addAll(names);
            cityIds.clear(); cityIds.putAll(ids);
            cityAdapter.notifyDataSetChanged();
            if(CityLayout != null) CityLayout.setVisibility(View.VISIBLE);
            if(firstSelectedIndex >= 0 && citySpinner != null)
                citySpinner.setSelection(firstSelectedIndex);
        } else {
            cityNames.clear();
            cityIds.clear();
        }
    }

    /**
     * Same as populateCities for provinces. When the preset index equals the current position,
     * onProvinceSelected is called directly so cities still load.
     */
    public void populateProvinces(ArrayList<String> names, HashMap<String,Integer> ids, int firstSelectedIndex) {
        if(names == null || names.size() == 0 || ids == null || ids.size() == 0) {
            hideProvinceLayout();
            names = null;
            ids = null;
        }
        if(provinceAdapter == null) {
            names = null;
            ids = null;
        }
        if(names != null) {
            provinceNames.clear();
            provinceNames.addAll(names);
            provinceIds.clear(); provinceIds.putAll(ids);
            provinceAdapter.notifyDataSetChanged();
            if(ProvinceLayout != null) ProvinceLayout.setVisibility(View.VISIBLE);
            if(firstSelectedIndex >= 0 && provinceSpinner != null) {
                int prevIndex = provinceSpinner.getSelectedItemPosition();
                provinceSpinner.setSelection(firstSelectedIndex);
                // the spinner fires no selection event when the position does not change
                if(prevIndex == firstSelectedIndex)
                    onProvinceSelected(firstSelectedIndex);
            }
        } else {
            provinceNames.clear();
            provinceIds.clear();
        }
    }

    /**
     * Same pattern for regions, feeding onRegionSelected.
     */
    public void populateRegions(ArrayList<String> names, HashMap<String,Integer> ids, int firstSelectedIndex) {
        if(names == null || names.size() == 0 || ids == null || ids.size() == 0) {
            hideRegionLayout();
            names = null;
            ids = null;
        }
        if(regionAdapter == null) {
            names = null;
            ids = null;
        }
        if(names != null) {
            regionNames.clear();
            regionNames.addAll(names);
            regionIds.clear(); regionIds.putAll(ids);
            regionAdapter.notifyDataSetChanged();
            if(RegionLayout != null) RegionLayout.setVisibility(View.VISIBLE);
            if(firstSelectedIndex >= 0 && regionSpinner != null) {
                int prevIndex = regionSpinner.getSelectedItemPosition();
                regionSpinner.setSelection(firstSelectedIndex);
                // Same reason as in populateProvinces: an unchanged position raises no selection
                // event, so the region handler is called directly.
                if(prevIndex == firstSelectedIndex)
                    onRegionSelected(firstSelectedIndex);
            }
        } else {
            regionNames.clear();
            regionIds.clear();
        }
    }

    /**
     * Parses the built-in option list into the country structures. The leading entry has an empty
     * value and no code, so its id is whatever parseIntOrDefault gives for an empty string.
     * Returns the position of the entry with a selected attribute, or 0.
     */
    public int loadCountries() {

        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();

        int firstSelectedIndex = 0;

        // Option markup in the same form GeoItemsTask receives from the server, with a data-code
        // phone prefix on each country.
        String countriesListString = "    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Биссау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>";

        UrlParams up = new UrlParams(countriesListString);

        int itemIndex = 0;

        // One pass per option tag; every option is added, so itemIndex equals the country's
        // position in countryNames.
        while(up.nextTag()) {

            // A missing data-code or value falls back to an empty string.
            String CountryCodePhonePrefix = up.getAttribute("data-code", "");
            String itemId = up.getAttribute("value", "");
            int isSelected = up.getAttribute("selected", null) != null ? 1 : 0;
            String countryName = up.getText();

            if(isSelected != 0) firstSelectedIndex = itemIndex;

            // A value that does not parse becomes -1, which onCountrySelected treats as no
            // country.
            addCountry(countryName, TextUtils2.parseIntOrDefault(itemId, -1), CountryCodePhonePrefix);

            itemIndex++;

        }

        return firstSelectedIndex;

    }

    /**
     * Shows the code in both country code boxes; null shows nothing. Both boxes are tagged, so the
     * shown code is also submitted unless the user edits it.
     */
    public void setPhoneCodeLabel(String phoneCodePrefix) {
        String visibleCode = TextUtils2.defaultIfNull(phoneCodePrefix, "");
        if(PhoneCountryCodeValue != null) PhoneCountryCodeValue.setText(visibleCode);
        if(JobPhoneCountryCodeValue != null) JobPhoneCountryCodeValue.setText(visibleCode);
    }

    /**
     * Builds the check URL: the configured base, then the UTF-8 URL-encoded email ("a b" becomes
     * "a+b"), then the token query. Returns null if encoding or building throws, which the Next
     * button reports with a toast.
     */
    public static String buildEmailCheckUrl(String userEmail, String authKey) {
        try {
            String ret = AppConfig.getEmailCheckUrl() + URLEncoder.encode(userEmail, "utf8");
            ret = ret + tokenQuery(userEmail, authKey);
            return ret;
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("RUA", "getUrlForEmailCheck error ", ex);
        }
        return null;
    }

    // Appends an md5 token of the email, key and current time plus that time
    public static String tokenQuery(String email, String authKey) {
        StringBuilder sb = new StringBuilder();
        try {
            // Seconds come from NetClient.getSessionSeconds, not from System.currentTimeMillis as
            // in buildRegistrationUrl.
            int seconds = NetClient.getSessionSeconds();
            // Hashes "app", the key, the email, the key again and the seconds, joined without
            // separators: key "K", email "e" and 100 seconds hash "appKeK100".
            byte[] inUtf8Key = SessionManager.md5Bytes(String.format("%s%s%s%s%d", "app", authKey, email, authKey, seconds));
            String pwd = TextUtils2.HexCodec.bytesToHex(inUtf8Key);

            sb.append("&token=");
            sb.append(pwd.toLowerCase());
            sb.append("&time=");
            sb.append(String.valueOf(seconds));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            AppLog.logErrorWithThrowable("WAUA", "getTokenForApp()", ex);
        }
        return sb.toString();
    }

    /**
     * Static and holding its activity explicitly; each of the three task stages checks isActive,
     * so a closed screen is left alone. Outcomes: a non-empty errorMessage shows a toast,
     * userAlreadyExists shows the exists message, otherwise the form opens.
     */
    public static class CheckEmailTask extends BaseTask {
        private RegisterUserActivity activity;
        private String url = "";
        private String errorMessage = "";
        private String siteMode = "";
        /**
         * Set only when the reply has a non-empty site_online value.
         */
        private boolean siteIsOnline = false;
        private boolean userAlreadyExists = false;

        public CheckEmailTask(RegisterUserActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public boolean isActive() {
            return BaseActivity.isActivityAlive(activity);
        }

        /**
         * Resets every outcome field and shows the overlay while the request runs.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            siteMode = "";
            siteIsOnline = false;
            userAlreadyExists = false;
            if(isActive()) activity.showLoadingPopup(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the request when the screen has already closed.
            if(!isActive()) return null;
            HttpURLConnection con = null;
            String resp = null;
            try {
                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();
                UserAgentHelper.applyUserAgent(con);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка - неправильный код ответа = " + String.valueOf(responseCode);
                    AppLog.logError("RUA", String.format("checkemail responseCode error=%s url=%s", errorMessage, url));
                    AppLog.logResponseHeaders(con);
                    return null;
                }
                InputStream responseStream = con.getInputStream();
                resp = TextUtils2.readStreamAsString(responseStream);
                // parseResponse returns false without a message for a reply with an error field or
                // without a user object, so such replies still lead on to the form; only
                // unparsable JSON sets a message here.
                if (!parseResponse(resp)) {
                    String missingResponse = TextUtils2.defaultIfNull(resp, "(null)");
                    AppLog.logError("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s", url, errorMessage, missingResponse));
                    AppLog.logResponseHeaders(con);
                    return null;
                }
                // "mobile" and "desktop" in any letter case are emptied, so the message names no
                // site for them.
                if(siteIsOnline) {
                    String checkSiteMode = siteMode.toLowerCase();
                    if(checkSiteMode.equals("mobile")
                            || checkSiteMode.equals("desktop")
                            ) siteMode = "";
                }

            } catch (IOException ex) {
                AppLog.logException(ex);
                String missingResponse = TextUtils2.defaultIfNull(resp, "(null)");
                AppLog.logErrorWithThrowable("RUA", String.format("Error checkemail - url=%s resp=%s", url, missingResponse), ex);
                // NetClient supplies the error detail or falls back to the given default text.
                errorMessage = "Ошибка" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
            }

            return null;
        }

        /**
         * A non-empty "error" or a missing "user" returns false. A "user" object marks the email
         * as taken, and a non-empty "site_online" value is kept for the message. Unparsable JSON
         * sets the format error message.
         */
        private boolean parseResponse(String content) {
            try {
                JSONObject rv = new JSONObject(content);
                String errorVal = JsonUtils.getString(rv, "error", "");
                if (errorVal.length() > 0) return false;
                Object userObject = JsonUtils.getObject(rv, "user", null);
                if (userObject == null) return false;
                userAlreadyExists = true;
                errorMessage = "";
                siteMode = JsonUtils.getString(rv, "site_online", "");
                if(siteMode.length() > 0) siteIsOnline = true;
                return true;
            } catch (Exception ex) {
                AppLog.logException(ex);
                errorMessage = "Ошибка - неправильный формат ответа";
                return false;
            }
        }

        /**
         * Runs only while the activity is alive: hides the overlay and the keyboard, then takes
         * one of the three outcomes.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isActive() ) {
                activity.showLoadingPopup(false);
                activity.hideKeyboard();
                if(errorMessage.length() > 0) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    if (userAlreadyExists) {
                        activity.showEmailExists(true, siteMode);
                    } else {
                        activity.showEmailStep(false);
                    }
                }
            }
        }
    }

    /**
     * Posts the collected form. Success needs a JSON reply whose "result" is "true" in any letter
     * case and no field errors; then the credentials are stored and the screen closes. Field
     * errors go to showErrors, and transport or format failures become a toast.
     */
    public static class RegisterTask extends BaseTask {
        private RegisterUserActivity activity;
        private String url = "";
        private String errorMessage = "";
        /**
         * Parameter text for the log lines, built once in the constructor.
         */
        private String paramsText = "";
        private HashMap<String,String> params = null;
        private HashMap<String,String> errorFields = new HashMap<String,String>();
        /**
         * Set only by parseResponse, for a "result" equal to "true".
         */
        private boolean accepted = false;

        public RegisterTask(RegisterUserActivity activity, String url, HashMap<String,String> params) {
            this.activity = activity;
            this.url = url;
            this.params = params;
            // passwords are kept out of the text that goes to the logs
            HashMap<String,String> loggedParams = new HashMap<String,String>(params);
            loggedParams.remove("reg[password]");
            loggedParams.remove("reg[password2]");
            this.paramsText = loggedParams.toString();
        }

        @Override
        public boolean isActive() {
            return BaseActivity.isActivityAlive(activity);
        }

        /**
         * Resets the outcome fields and shows the overlay while the request runs.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            errorFields.clear();
            accepted = false;
            if(isActive()) activity.showLoadingPopup(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the request when the screen has already closed.
            if(!isActive()) return null;
            HttpURLConnection con = null;
            String resp = null;
            try {
                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();
                UserAgentHelper.applyUserAgent(con);
                con.setDoOutput(true);
                con.setRequestMethod("POST");

                // Builds an urlencoded body: keys go in as they are, brackets included, and values
                // are URL-encoded as UTF-8. {reg[name]="a b", reg[sex]="M"} gives
                // "reg[name]=a+b&reg[sex]=M", in HashMap order.
                StringBuilder sb = new StringBuilder();
                int counter = 0;
                Iterator<Map.Entry<String, String>> it = this.params.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    // counter only marks that the first pair was written, so "&" precedes each
                    // later pair.
                    if(counter == 0) counter = 1;
                    else sb.append("&");
                    sb.append(e.getKey());
                    sb.append("=");
                    String value = e.getValue();
                    sb.append(value == null ? null : URLEncoder.encode(value, "utf8"));
                }

                byte[] urlParametersChars = TextUtils2.toUtf8Bytes(sb.toString());
                int postDataLength = urlParametersChars.length;

                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("charset", "utf-8");
                // The length is the byte count of the UTF-8 body written below.
                con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                con.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParametersChars);
                wr.flush();
                wr.close();
                // For an error status getInputStream throws IOException, which the catch below
                // turns into a toast; responseCode appears only in the empty-reply log.
                int responseCode = con.getResponseCode();
                InputStream responseStream = con.getInputStream();
                resp = TextUtils2.readStreamAsString(responseStream);
                if(resp == null || resp.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    AppLog.logError("RUA", String.format("error no response, code=%s, url=%s, params=%s", responseCode, url, this.paramsText));
                    AppLog.logResponseHeaders(con);
                    return null;
                }
                // Only unparsable JSON fails here; a well-formed reply without result or errors
                // passes.
                if (!parseResponse(resp)) {
                    errorMessage = "Неправильный формат ответа";
                    AppLog.logError("RUA", String.format("error parsing response url=%s, params=%s, response=%s", url, this.paramsText, resp));
                    AppLog.logResponseHeaders(con);
                    return null;
                }
            } catch (IOException ex) {
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("RUA", String.format("exception sending register params url=%s params=%s", url, this.paramsText), ex);
                // NetClient supplies the detail text or the given default.
                errorMessage = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
            }

            return null;
        }

        /**
         * Resets the results, sets accepted for a "result" of "true" in any case, and otherwise
         * copies the "errors" entries keyed by field name, skipping keys for which
         * JsonUtils.getString returns null. Keys such as "email" must match addErrorView tags to
         * be shown beside a field.
         */
        private boolean parseResponse(String content) {
            try {
                accepted = false;
                errorFields.clear();
                JSONObject rv = new JSONObject(content);
                String resultVal = JsonUtils.getString(rv, "result", "");
                String test = resultVal.toLowerCase();
                if (test.equals("true")) accepted = true;
                else {
                    JSONObject errorsObject = JsonUtils.getJSONObject(rv, "errors", null);
                    if(errorsObject != null) {

                        Iterator<String> it = errorsObject.keys();

                        while(it.hasNext()) {
                            String key = it.next();
                            if(key == null) continue;
                            String errVal = JsonUtils.getString(errorsObject, key, null);
                            if(errVal == null) continue;
                            errorFields.put(key, errVal);
                        }

                    }
                }
                return true;
            } catch (Exception ex) {
                AppLog.logException(ex);
                return false;
            }
        }

        /**
         * Hides the overlay. Acceptance with no field errors finishes with the stored credentials;
         * otherwise showErrors handles the field map, which leaves the form quiet when that map is
         * empty.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isActive() ) {
                activity.showLoadingPopup(false);
                if (errorMessage.length() == 0) {
                    if (accepted && errorFields.size() == 0) {
                        activity.finishWithLogin();
                    } else {
                        activity.showErrors(errorFields);
                    }
                } else {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
