/*
 * Drives an application settings screen that the owning activity hosts as a plain object. The flow
 * starts with bindViews, which stores the views and calls setupViews. setupViews styles them,
 * wires click handlers, builds the tab, start-page and reminder spinner adapters, and last calls
 * loadSettings to restore stored values from PrefsCache. User changes come back through onClick,
 * the spinner selection listeners and onTimeSet, which write PrefsCache and push silent-mode state
 * to NotificationDispatcher. Edit-settings URLs for the user and the current element are fetched
 * by EditLinkTask and posted as event 167. handleEvent then stores them in the shared editLinks
 * map and re-enables or disables the link captions.
 */
package app.contacts;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import app.apps.AttachmentHelper;
import app.model.AccountManager;
import app.model.Element;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.ApiClient;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.ContactNameFormatter;
import app.ui.EditLinkHelper;
import app.ui.EventBus;
import app.ui.AppLog;
import app.ui.ReminderDialog;
import app.ui.TextScaler;
import app.ui.PrefsCache;
import app.ui.ImageUtils;
import app.ui.ResourceHelper;
import app.ui.NotificationDispatcher;
import app.ui.UserAgentHelper;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.BlacklistActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.WebAppUrlActivity;
import ru.talvovan.app_288000054297.utils.ComplaintBlacklist;

/**
 * One instance serves as the click listener for many settings views and as the TimePickerDialog
 * callback for both silent-mode pickers. onClick therefore branches on view id, and onTimeSet
 * relies on the pickingStart field to know which picker fired.
 */
public class SettingsFragment implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Static, so every instance shares it. It maps an Element to its edit-settings URL, and
     * handleEvent replaces it wholesale rather than merging into it. A lookup for an element with
     * no entry yields null, which leaves the matching caption disabled.
     */
    private static HashMap<Element, String> editLinks = new HashMap<Element, String>();

    private BaseActivity activity;

    private TextView userSettingsView;
    private TextView elementSettingsView;
    private Spinner startTabSpinner;
    private TextView startTabCaption;
    private LinearLayout homePageLayout;
    private CheckBox homePageCheckBox;
    private TextView homePageCaption;
    private CheckBox silentModeCheckBox;
    private TextView silentModeCaption;
    private TextView silentModeDescription;
    private TextView silentModeStartLabel;
    private TextView silentModeStartView;
    private TextView silentModeEndLabel;
    private TextView silentModeEndView;
    /**
     * Both bounds are epoch milliseconds produced by timeToMillis, so they carry the date on which
     * they were set. Only their hour and minute are read back, through toHourMinute and
     * formatTime.
     */
    private long silentModeStartMillis;
    private long silentModeEndMillis;
    /**
     * onClick sets this just before showing a picker, and onTimeSet reads it to decide which bound
     * to overwrite. Both dialogs share the single listener, this object.
     */
    private boolean pickingStart;
    private TextView tabHintView;
    private Spinner reminderSpinner;
    private ImageView reminderIcon;
    private CheckBox reminderCheckBox;
    private TextView reminderCaption;

    private LinearLayout userRow;
    private LinearLayout elementRow;
    private ImageView userIcon;
    private ImageView elementIcon;
    private ImageView aboutIcon;
    private TextView aboutText;
    private TextView elementCaption;
    private TextView userCaption;
    private ImageView userArrow;
    private LinearLayout userTextRow;
    private ScrollView settingsScroll;
    private Spinner startPageSpinner;
    private ImageView startPageIcon;
    private LinearLayout startPageRow;
    private LinearLayout blacklistRow;
    private ImageView techIcon;
    private TextView techText;
    private LinearLayout mainLayout;

    private AboutListener aboutListener;
    private TechListener techListener;
    private AccountListener accountListener;

    /**
     * tabAdapter is built over this exact list, so populateTabs clears and refills it in place. A
     * spinner position is an index into this list, and each entry is a tab code rather than
     * display text.
     */
    private ArrayList<String> tabKeys = new ArrayList<String>();
    private ArrayAdapter<String> tabAdapter = null;

    /**
     * Backs startPageAdapter. Each position's text comes from ApiClient.getStartPageCaption
     * applied to the key at that index.
     */
    private ArrayList<String> startPageKeys = new ArrayList<String>();
    private ArrayAdapter<String> startPageAdapter = null;

    /**
     * This is non-null while a fetch is outstanding, and loadEditLinks returns early in that state
     * so only one task runs at a time. handleEvent clears it when event 167 arrives with a
     * non-null map.
     */
    private EditLinkTask editLinkTask = null;

    /**
     * The owner supplies this callback; onAboutClick invokes it if it is not null.
     */
    public interface AboutListener {
        void onAction();
    }

    /**
     * Invoked through onTechClick when the tech icon or text is tapped; null is tolerated.
     */
    public interface TechListener {
        void onAction();
    }

    /**
     * Invoked through onAccountClick for the account image and text ids handled in onClick; null
     * is tolerated.
     */
    public interface AccountListener {
        void onAction();
    }

    /**
     * Only stores collaborators; no view exists yet, so bindViews must run before anything that
     * touches the UI.
     */
    public SettingsFragment(BaseActivity activity, AboutListener aboutListener, TechListener techListener,
                            AccountListener accountListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techListener = techListener;
        this.accountListener = accountListener;
    }

    /**
     * Converts an instant to minutes since local midnight using the default time zone. For
     * example, 23:30 gives 23 * 60 + 30 = 1410, and the result always lies in 0..1439.
     */
    public static int minutesOfDay(long millis) {
        HourMinute hm = toHourMinute(millis);
        return hm.hour * 60 + hm.minute;
    }

    /**
     * Configures every bound view, and the order of steps matters. populateTabs runs before
     * tabAdapter exists, so its notifyDataSetChanged is skipped and the adapter is then built over
     * the already-filled list. loadSettings runs last, once all adapters are attached, so its
     * setSelection calls land on populated spinners. The views it touches without null checks must
     * have been supplied to bindViews.
     */
    private void setupViews() {
        userRow.setVisibility(View.GONE);
        userIcon.setVisibility(View.GONE);
        aboutText.setVisibility(View.GONE);
        elementRow.setVisibility(View.GONE);
        elementIcon.setVisibility(View.GONE);
        elementCaption.setVisibility(View.GONE);

        TextScaler.setMediumTextSize(elementCaption);
        // Enabled captions use the theme menu text colour and disabled ones turn grey. A caption
        // with a blank link is disabled, so the grey shows the user that no edit page is available
        // yet.
        ColorStateList csl = createTextColors();

        userSettingsView.setOnClickListener(this);
        TextScaler.setMediumTextSize(userSettingsView);
        // Underlining the whole span makes the caption read as a link; the flag 0 is an ordinary
        // span flag.
        SpannableString userSettings = new SpannableString("Мои настройки");
        userSettings.setSpan(new UnderlineSpan(), 0, userSettings.length(), 0);
        userSettingsView.setText(userSettings);
        // Before the first event 167 the shared map may hold nothing for the user, which leaves
        // this caption disabled until refreshEditLinks runs. The tag holds the URL that onClick
        // later reads.
        String userLink = editLinks.get(NetClient.getUserObject());
        userSettingsView.setTag(userLink);
        userSettingsView.setEnabled(!TextUtils2.isBlank(userLink));
        userSettingsView.setSingleLine(true);
        userSettingsView.setEllipsize(TextUtils.TruncateAt.END);
        userSettingsView.setTextColor(csl);

        elementSettingsView.setOnClickListener(this);
        TextScaler.setMediumTextSize(elementSettingsView);
        elementSettingsView.setSingleLine(true);
        elementSettingsView.setEllipsize(TextUtils.TruncateAt.END);
        elementSettingsView.setTextColor(csl);

        // The element caption appears only for the special section type and only when a current
        // element exists. A null element leaves its visibility as the layout defined it.
        if (SectionSeeder.isSpecialType()) {
            Element element = currentElement();
            if (element != null) {
                String elementLink = editLinks.get(element);
                elementSettingsView.setTag(elementLink);
                elementSettingsView.setEnabled(!TextUtils2.isBlank(elementLink));
                SpannableString elementSettings = new SpannableString(buildTitle(element));
                elementSettings.setSpan(new UnderlineSpan(), 0, elementSettings.length(), 0);
                elementSettingsView.setText(elementSettings);
                elementSettingsView.setVisibility(View.VISIBLE);
            }
        } else {
            elementSettingsView.setVisibility(View.GONE);
        }

        userIcon.setOnClickListener(this);
        aboutIcon.setOnClickListener(this);
        aboutText.setOnClickListener(this);

        TextScaler.setMediumTextSize(aboutText);

        userCaption.setOnClickListener(this);
        TextScaler.setMediumTextSize(userCaption);

        techIcon.setOnClickListener(this);
        techText.setOnClickListener(this);
        TextScaler.setMediumTextSize(techText);

        blacklistRow.setVisibility(ComplaintBlacklist.hasBlacklist() ? View.VISIBLE : View.GONE);

        // Records whether a branded drawable was applied; if not, the default about icon is set
        // after the try block.
        boolean iconSet = false;
        if (SectionSeeder.isUnassignedType()) {
            try {
                // The branded icon is sized to 24dp. One path uses the branded resource directly
                // when it exists; the other pads the original bitmap into a px by px box and wraps
                // it in a BitmapDrawable.
                int px = TextScaler.dpToPx(24, activity);
                int redId = ResourceHelper.getDrawableId(activity, "vmg_branded_application_icon");
                Drawable brandedDrawable = null;
                if (redId > 0) {
                    brandedDrawable = ImageUtils.getDrawableByRef("@drawable;vmg_empty;vmg_branded_application_icon");
                } else {
                    int originalId = ResourceHelper.getDrawableId(activity, "branded_application_icon_original");
                    if (originalId > 0) {
                        Drawable originalDrawable = ImageUtils.getDrawableByRef("@drawable;branded_application_icon_original");
                        Bitmap padded = ImageUtils.padToSize(
                                ImageUtils.toBitmap(originalDrawable, "branded_application_icon_original", false),
                                px, px);
                        if (padded != null) {
                            brandedDrawable = new BitmapDrawable(ImageUtils.getResources2(), padded);
                        }
                    }
                }
                if (brandedDrawable != null) {
                    // The width adds the view's left padding so that the full 24dp of image
                    // remains visible inside the padded view, while the height stays at px.
                    int lp = px + aboutIcon.getPaddingLeft();
                    aboutIcon.setImageDrawable(brandedDrawable);
                    ImageUtils.setViewSize(aboutIcon, lp, px);
                    iconSet = true;
                }
            } catch (Exception ignored) {
            }
        }
        if (!iconSet) {
            aboutIcon.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_main_menu_item_about"));
        }

        populateTabs();

        // The contact user-name font size, widened to float, drives all spinner text. Labels later
        // use 0.9 of it; for example, 20 gives 18.
        final float spinnerTextSize = FontSettingsPanel.getContactUserNameSize() * 1.0f;
        // Tapping the arrow or its text row opens the start-tab spinner as if the spinner itself
        // were tapped.
        View.OnClickListener openSpinnerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startTabSpinner != null) {
                    startTabSpinner.performClick();
                }
            }
        };
        userArrow.setOnClickListener(openSpinnerListener);
        userTextRow.setOnClickListener(openSpinnerListener);

        // Both the closed view and the dropdown rows are restyled the same way: black single-line
        // text with ellipsis, a transparent background, and a left padding twice the 5dp vertical
        // padding. The raw tab code that ArrayAdapter would print is replaced with the title from
        // getTabTitle.
        tabAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, tabKeys) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // If the superclass returns no view, the recycled view is handed back unchanged
                // rather than cast and styled.
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.TRANSPARENT);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);
                int padding = TextScaler.dpToPx(5, activity);
                TextScaler.setTypefaceRecursive(tv, activity);
                tv.setPadding(padding * 2, padding, tv.getPaddingRight(), padding);
                TextScaler.setTextSize(tv, spinnerTextSize);
                tv.setTextColor(Color.BLACK);
                // The bounds check keeps a stale position from indexing past tabKeys after
                // populateTabs shrinks the list.
                if (position >= 0 && position < tabKeys.size()) {
                    tv.setText(ContactsMainMenuActivity.getTabTitle(tabKeys.get(position)));
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.TRANSPARENT);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);
                TextScaler.setTypefaceRecursive(tv, activity);
                TextScaler.setTextSize(tv, spinnerTextSize);
                int padding = TextScaler.dpToPx(5, activity);
                tv.setPadding(padding * 2, padding, tv.getPaddingRight(), padding);
                tv.setTextColor(Color.BLACK);
                if (position >= 0 && position < tabKeys.size()) {
                    tv.setText(ContactsMainMenuActivity.getTabTitle(tabKeys.get(position)));
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        startTabSpinner.setAdapter(tabAdapter);
        // Every selection, including one caused by setSelection, is written to prefs at once by
        // saveStartTab.
        startTabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveStartTab();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextScaler.applyStyle(mainLayout, ApplicationCustom.getInstance(), spinnerTextSize);
        // Row visibility follows ApiClient.isHomePageEnabled, and the checkbox always starts
        // unchecked regardless of any stored value.
        boolean pageForView = ApiClient.isHomePageEnabled();
        homePageLayout.setVisibility(pageForView ? View.VISIBLE : View.GONE);
        homePageLayout.setEnabled(pageForView);
        homePageCheckBox.setChecked(false);
        homePageCheckBox.setOnClickListener(this);

        // A tap on the caption is forwarded through performClick, so the checkbox toggles and its
        // own onClick case runs just as for a direct tap.
        homePageCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (homePageCheckBox != null) {
                    homePageCheckBox.performClick();
                }
            }
        });

        View.OnClickListener openStartPageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startPageSpinner != null) {
                    startPageSpinner.performClick();
                }
            }
        };
        startPageIcon.setOnClickListener(openStartPageListener);
        startPageRow.setOnClickListener(openStartPageListener);

        onDataChanged();

        // Styled identically to the tab adapter; only the caption source differs, which here is
        // ApiClient.getStartPageCaption.
        startPageAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, startPageKeys) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.TRANSPARENT);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);
                int padding = TextScaler.dpToPx(5, activity);
                TextScaler.setTypefaceRecursive(tv, activity);
                tv.setPadding(padding * 2, padding, tv.getPaddingRight(), padding);
                TextScaler.setTextSize(tv, spinnerTextSize);
                tv.setTextColor(Color.BLACK);
                if (position >= 0 && position < startPageKeys.size()) {
                    tv.setText(ApiClient.getStartPageCaption(startPageKeys.get(position)));
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.TRANSPARENT);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);
                TextScaler.setTypefaceRecursive(tv, activity);
                TextScaler.setTextSize(tv, spinnerTextSize);
                int padding = TextScaler.dpToPx(5, activity);
                tv.setPadding(padding * 2, padding, tv.getPaddingRight(), padding);
                tv.setTextColor(Color.BLACK);
                if (position >= 0 && position < startPageKeys.size()) {
                    tv.setText(ApiClient.getStartPageCaption(startPageKeys.get(position)));
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        startPageSpinner.setAdapter(startPageAdapter);
        startPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyHomePage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Labels are slightly smaller than spinner text; settingsScroll keeps its scrollbar
        // visible instead of fading it.
        float labelSize = 0.9f * spinnerTextSize;
        settingsScroll.setScrollbarFadingEnabled(false);
        TextScaler.applyStyle(startTabCaption, ApplicationCustom.getInstance(), labelSize);
        startTabCaption.setTextColor(Color.BLACK);
        TextScaler.applyStyle(homePageCaption, ApplicationCustom.getInstance(), labelSize);
        homePageCaption.setTextColor(Color.BLACK);

        TextScaler.setTypefaceRecursive(silentModeCaption, ApplicationCustom.getInstance());
        TextScaler.setMediumTextSize(silentModeCaption);
        silentModeCaption.setTextColor(Color.BLACK);
        silentModeCaption.setText("Режим тишины:");
        TextScaler.applyStyle(silentModeDescription, ApplicationCustom.getInstance(), labelSize);
        silentModeDescription.setTextColor(Color.BLACK);
        silentModeDescription.setText("отключение всех уведомлений");
        // The checkbox's own click listener is attached in loadSettings. A caption tap therefore
        // reaches saveSilentMode only after loadSettings has run.
        silentModeCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (silentModeCheckBox != null) {
                    silentModeCheckBox.performClick();
                }
            }
        });

        if (tabHintView != null) {
            TextScaler.setMediumTextSize(tabHintView);
            tabHintView.setTextColor(Color.BLACK);
        }

        TextScaler.applyStyle(silentModeStartLabel, ApplicationCustom.getInstance(), labelSize);
        silentModeStartLabel.setTextColor(Color.BLACK);
        TextScaler.applyStyle(silentModeStartView, ApplicationCustom.getInstance(), labelSize);
        // Adding the paint flag underlines the start and end times so they look tappable; their
        // click listeners are set in loadSettings.
        silentModeStartView.setPaintFlags(silentModeStartView.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        TextScaler.applyStyle(silentModeEndLabel, ApplicationCustom.getInstance(), labelSize);
        silentModeEndLabel.setTextColor(Color.BLACK);
        TextScaler.applyStyle(silentModeEndView, ApplicationCustom.getInstance(), labelSize);
        silentModeEndView.setPaintFlags(silentModeEndView.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);

        if (reminderIcon != null) {
            reminderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reminderSpinner != null) {
                        reminderSpinner.performClick();
                    }
                }
            });
        }

        if (reminderSpinner != null) {
            // Builds 48 half-hour slots from "00:00" to "23:30". The slot index is 2 * hour, plus
            // 1 for :30; for example, 09:30 sits at index 19.
            ArrayList<String> halfHourItems = new ArrayList<String>();
            for (int h = 0; h < 24; h++) {
                halfHourItems.add(String.format("%02d:%02d", h, 0));
                halfHourItems.add(String.format("%02d:%02d", h, 30));
            }
            // Unlike the other adapters, this one keeps the slot strings as the text, uses a white
            // background, allows dropdown rows to wrap, and removes left padding.
            ArrayAdapter<String> reminderAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, halfHourItems) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    if (view == null) return convertView;
                    TextView tv = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    tv.setEllipsize(null);
                    tv.setSingleLine(false);
                    int padding = TextScaler.dpToPx(5, activity);
                    TextScaler.setTypefaceRecursive(tv, activity);
                    tv.setPadding(0, padding, tv.getPaddingRight(), padding);
                    TextScaler.setTextSize(tv, spinnerTextSize);
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (view == null) return convertView;
                    TextView tv = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    tv.setEllipsize(null);
                    TextScaler.setTypefaceRecursive(tv, activity);
                    TextScaler.setTextSize(tv, spinnerTextSize);
                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
            reminderSpinner.setAdapter(reminderAdapter);
            // Each selection writes the chosen slot's hour and minute through saveReminderTime.
            reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saveReminderTime();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        loadSettings();
    }

    /**
     * Restores saved state into the widgets and pushes the silent-mode state to
     * NotificationDispatcher. Spinner selections set here can trigger their listeners, which write
     * the same values straight back to prefs.
     */
    private void loadSettings() {
        if (silentModeCheckBox != null) {
            silentModeCheckBox.setChecked(
                    PrefsCache.getBoolean("App_Settings_Prefs_File", "silent_mode", false, true));
            silentModeCheckBox.setOnClickListener(this);
        }

        // An unknown start-tab code selects position 0 here without being resaved, unlike
        // populateTabs; the selection listener may still persist it.
        if (tabKeys != null && startTabSpinner != null) {
            String contactsFromIni = PrefsCache.getString(
                    "App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name",
                    "contacts_fragment_code", true);
            String total = ContactsMainMenuActivity.resolveTabCode(contactsFromIni);
            int idx = tabKeys.indexOf(total);
            int pos;
            if (idx < 0) {
                pos = 0;
            } else {
                pos = idx;
            }
            startTabSpinner.setSelection(pos);
        }

        // The bound is stored as a decimal string. The fallback given to parseLongOrDefault is
        // 23:00 today, built by timeToMillis, and the value passes through keepLong before use.
        silentModeStartMillis = SessionManager.keepLong(TextUtils2.parseLongOrDefault(
                PrefsCache.getString("App_Settings_Prefs_File", "silent_mode_start",
                        "", true),
                SessionManager.identityLong(timeToMillis(23, 0))));

        // Same scheme as the start bound, with 08:00 today as the fallback.
        silentModeEndMillis = SessionManager.keepLong(TextUtils2.parseLongOrDefault(
                PrefsCache.getString("App_Settings_Prefs_File", "silent_mode_end",
                        "", true),
                SessionManager.identityLong(timeToMillis(8, 0))));

        if (silentModeStartView != null) {
            silentModeStartView.setText(formatTime(silentModeStartMillis));
        }
        if (silentModeEndView != null) {
            silentModeEndView.setText(formatTime(silentModeEndMillis));
        }
        if (silentModeStartView != null) {
            silentModeStartView.setOnClickListener(this);
        }
        if (silentModeEndView != null) {
            silentModeEndView.setOnClickListener(this);
        }
        // Applying the restored state here lets silent mode take effect even if the user never
        // touches the screen.
        if (silentModeCheckBox != null) {
            NotificationDispatcher.getInstance().setSilentMode(
                    silentModeCheckBox.isChecked(), silentModeStartMillis, silentModeEndMillis);
        }

        if (reminderSpinner != null) {
            // The reminder defaults to 9:00. A negative slot index from timeToSlotIndex leaves the
            // spinner where it was, and exceptions from setSelection are ignored.
            int hour = PrefsCache.getInt("App_Settings_Prefs_File", "reminder_start_hour", 9, true);
            int minute = PrefsCache.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
            int idx = ReminderDialog.timeToSlotIndex(hour, minute);
            if (idx >= 0) {
                try {
                    reminderSpinner.setSelection(idx);
                } catch (Exception ignored) {
                }
            }
        }

        if (homePageLayout != null) {
            homePageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads both links from the shared map after it has been replaced. Each lookup is wrapped
     * so a failure leaves that link null, which disables its caption. The element title is rebuilt
     * only while its caption is visible, so a hidden caption stays hidden, and buildTitle accepts
     * a null element.
     */
    private void refreshEditLinks() {
        String userLink = null;
        try {
            userLink = editLinks.get(NetClient.getUserObject());
        } catch (Exception ignored) {
        }

        Element element = currentElement();
        String elementLink = null;
        try {
            elementLink = editLinks.get(element);
        } catch (Exception ignored) {
        }

        if (userSettingsView != null) {
            userSettingsView.setTag(userLink);
            userSettingsView.setEnabled(!TextUtils2.isBlank(userLink));
        }

        if (elementSettingsView != null && elementSettingsView.getVisibility() == View.VISIBLE) {
            elementSettingsView.setTag(elementLink);
            elementSettingsView.setEnabled(!TextUtils2.isBlank(elementLink));
            SpannableString title = new SpannableString(buildTitle(element));
            title.setSpan(new UnderlineSpan(), 0, title.length(), 0);
            elementSettingsView.setText(title);
        }
    }

    private void onDataChanged() {
    }

    /**
     * The start-page code is placed first only when canShowHomepage allows it, so every other
     * tab's position shifts by one. If the resolved stored code is absent, position 0 is selected
     * and written back, so prefs always end up holding a listed code. For example, with no start
     * page and "startpage_fragment_code" stored, indexOf gives -1, position 0 is chosen, and
     * "contacts_fragment_code" is saved.
     */
    private void populateTabs() {
        ArrayList<String> keys = new ArrayList<String>();
        if (ContactsMainMenuActivity.canShowHomepage()) {
            keys.add("startpage_fragment_code");
        }
        keys.add("contacts_fragment_code");
        keys.add("messages_history_fragment_code");
        keys.add("forums_fragment_code");
        keys.add("services_fragment_code");

        tabKeys.clear();
        tabKeys.addAll(keys);
        if (tabAdapter != null) {
            tabAdapter.notifyDataSetChanged();
        }

        String contactsFromIni = PrefsCache.getString(
                "App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name",
                "contacts_fragment_code", true);
        String total = ContactsMainMenuActivity.resolveTabCode(contactsFromIni);
        int idx = tabKeys.indexOf(total);
        int pos;
        boolean resaved = false;
        if (idx < 0) {
            pos = 0;
            resaved = true;
        } else {
            pos = idx;
        }
        // startTabSpinner is used without a null check, so setupViews must be given a non-null
        // spinner.
        startTabSpinner.setSelection(pos);
        if (resaved) {
            saveStartTab();
        }
    }

    /**
     * Writes every setting from the current widget state. Each step reads its own widgets and
     * skips itself when they are unbound.
     */
    private void save() {
        saveSilentMode();
        applyStartPage();
        saveStartTab();
        saveReminderTime();
        applyHomePage();
    }

    private void applyHomePage() {
    }

    private void applyStartPage() {
    }

    /**
     * Writes the flag and both bounds, then updates NotificationDispatcher with the same values.
     * The bounds are stored as decimal strings of identityLong(millis), the form loadSettings
     * parses back. Nothing happens when the checkbox is unbound.
     */
    private void saveSilentMode() {
        if (silentModeCheckBox != null) {
            PrefsCache.putBoolean("App_Settings_Prefs_File", "silent_mode",
                    silentModeCheckBox.isChecked(), true);
            PrefsCache.putString("App_Settings_Prefs_File", "silent_mode_start",
                    String.valueOf(SessionManager.identityLong(silentModeStartMillis)), true);
            PrefsCache.putString("App_Settings_Prefs_File", "silent_mode_end",
                    String.valueOf(SessionManager.identityLong(silentModeEndMillis)), true);
            NotificationDispatcher.getInstance().setSilentMode(
                    silentModeCheckBox.isChecked(), silentModeStartMillis, silentModeEndMillis);
        }
    }

    /**
     * When nothing is selected, Spinner reports -1; that or any other out-of-range position falls
     * back to "contacts_fragment_code", so a tab code is always written.
     */
    private void saveStartTab() {
        if (startTabSpinner != null && tabKeys != null) {
            int position = startTabSpinner.getSelectedItemPosition();
            String code = "contacts_fragment_code";
            if (position >= 0 && position <= tabKeys.size() - 1) {
                code = tabKeys.get(position);
            }
            PrefsCache.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name",
                    code, true);
        }
    }

    /**
     * The Point carries hour in x and minute in y. Only a pair within 0..23 and 0..59 is written,
     * so a null or out-of-range result leaves the stored reminder time unchanged.
     */
    private void saveReminderTime() {
        if (reminderSpinner != null) {
            Point hm = ReminderDialog.halfHourIndexToTime(reminderSpinner.getSelectedItemPosition());
            if (hm != null && hm.x >= 0 && hm.x < 24 && hm.y >= 0 && hm.y < 60) {
                PrefsCache.putInt("App_Settings_Prefs_File", "reminder_start_hour",
                        hm.x, true);
                PrefsCache.putInt("App_Settings_Prefs_File", "reminder_start_minute",
                        hm.y, true);
            }
        }
    }

    private void refreshBlacklistVisibility() {
        if (blacklistRow != null) {
            blacklistRow.setVisibility(ComplaintBlacklist.hasBlacklist() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts at most one fetch for the user and the current element. Results arrive later as event
     * 167 in handleEvent, and exceptions thrown while starting the task are only logged.
     */
    private void loadEditLinks() {
        try {
            if (editLinkTask != null) {
                return;
            }
            editLinkTask = new EditLinkTask(NetClient.getUserObject(), currentElement());
            final BaseTask task = editLinkTask;
            task.execute();
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("ASRC", "checkEditLinks except", ex);
        }
    }

    /**
     * Starts with the fixed settings word and appends the formatted name when there is one.
     * Otherwise it adds an organisation or community suffix based on section type. For example, a
     * null element with isRvsType true yields the base word followed by " организации"; other
     * section types get no suffix.
     */
    private String buildTitle(Element element) {
        StringBuilder title = new StringBuilder();
        title.append("Настройки");

        boolean empty = true;
        // The formatter is consulted only for a non-blank default title; otherwise empty stays
        // true and the type suffix decides.
        if (element != null && !TextUtils2.isBlank(element.getDefaultTitle())) {
            ContactNameFormatter.NameResult name = ContactNameFormatter.format(element);
            empty = name.empty;
            if (!empty) {
                title.append(" ");
                title.append(name.text);
            }
        }

        if (empty) {
            if (SectionSeeder.isRvsType() || SectionSeeder.isOuterOrgType()) {
                title.append(" организации");
            } else if (SectionSeeder.isInnerComType() || SectionSeeder.isOuterComType()) {
                title.append(" сообщества");
            }
        }
        return title.toString();
    }

    /**
     * ColorStateList uses the first matching state set, so the enabled entry comes first. Any view
     * that is not enabled falls through to #808080.
     */
    private ColorStateList createTextColors() {
        int colorEnabled = ImageUtils.getColor(null, R.color.colorMainMenuItemText);
        int colorDisabled = Color.parseColor("#808080");
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };
        int[] colors = new int[]{colorEnabled, colorDisabled};
        ColorStateList csl = new ColorStateList(states, colors);
        return csl;
    }

    private Element currentElement() {
        return AccountManager.getCurrentElement();
    }

    /**
     * A mutable holder for the hour (0..23) and minute (0..59) read from a Calendar.
     */
    private static class HourMinute {
        int hour;
        int minute;
    }

    /**
     * Reads hour and minute in the default time zone, so the same millis can give a different hour
     * if the zone changes.
     */
    public static HourMinute toHourMinute(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        HourMinute hm = new HourMinute();
        hm.hour = cal.get(Calendar.HOUR_OF_DAY);
        hm.minute = cal.get(Calendar.MINUTE);
        return hm;
    }

    /**
     * Keeps today's date and replaces only hour and minute, zeroing seconds and millis. For
     * example, (8, 0) gives today at 08:00:00.000 local time, so only the time of day carries
     * meaning across days.
     */
    public static long timeToMillis(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Formats with a new formatter on each call, in 24-hour form with the default zone; 23:05 is
     * shown as "23:05".
     */
    public static String formatTime(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(date);
    }

    /**
     * Stores every supplied view and then runs setupViews, which wires listeners and restores
     * settings. Calling it again repeats the full setup with the new views.
     */
    public void bindViews(LinearLayout mainLayout, TextView userSettingsView, TextView elementSettingsView,
                          Spinner startTabSpinner, TextView startTabCaption, LinearLayout homePageLayout,
                          CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox,
                          TextView silentModeCaption, TextView silentModeDescription, TextView silentModeStartLabel,
                          TextView silentModeStartView, TextView silentModeEndLabel, TextView silentModeEndView,
                          TextView tabHintView, Spinner reminderSpinner, ImageView reminderIcon,
                          LinearLayout userRow, LinearLayout elementRow, ImageView userIcon, ImageView elementIcon,
                          ImageView aboutIcon, TextView aboutText, TextView elementCaption, TextView userCaption,
                          ImageView userArrow, LinearLayout userTextRow, CheckBox reminderCheckBox,
                          TextView reminderCaption, ScrollView settingsScroll, Spinner startPageSpinner,
                          ImageView startPageIcon, LinearLayout startPageRow, LinearLayout blacklistRow,
                          ImageView techIcon, TextView techText) {
        this.mainLayout = mainLayout;
        this.userSettingsView = userSettingsView;
        this.elementSettingsView = elementSettingsView;
        this.startTabSpinner = startTabSpinner;
        this.startTabCaption = startTabCaption;
        this.homePageLayout = homePageLayout;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageCaption = homePageCaption;
        this.silentModeCheckBox = silentModeCheckBox;
        this.silentModeCaption = silentModeCaption;
        this.silentModeDescription = silentModeDescription;
        this.silentModeStartLabel = silentModeStartLabel;
        this.silentModeStartView = silentModeStartView;
        this.silentModeEndLabel = silentModeEndLabel;
        this.silentModeEndView = silentModeEndView;
        this.tabHintView = tabHintView;
        this.reminderSpinner = reminderSpinner;
        this.reminderIcon = reminderIcon;
        this.userRow = userRow;
        this.elementRow = elementRow;
        this.userIcon = userIcon;
        this.elementIcon = elementIcon;
        this.aboutIcon = aboutIcon;
        this.aboutText = aboutText;
        this.elementCaption = elementCaption;
        this.userCaption = userCaption;
        this.userArrow = userArrow;
        this.userTextRow = userTextRow;
        this.reminderCheckBox = reminderCheckBox;
        this.reminderCaption = reminderCaption;
        this.settingsScroll = settingsScroll;
        this.startPageSpinner = startPageSpinner;
        this.startPageIcon = startPageIcon;
        this.startPageRow = startPageRow;
        this.blacklistRow = blacklistRow;
        this.techIcon = techIcon;
        this.techText = techText;
        this.setupViews();
    }

    /**
     * Returns true only for event 167. Events 66 and 3 are acted on but return false, as does any
     * other code.
     */
    public boolean handleEvent(Message msg) {
        switch (msg.what) {
            case 167:
                // Adopts the map posted by EditLinkTask, refreshes the captions and clears the
                // guard so a later loadEditLinks can fetch again. A null object changes nothing.
                if (msg.obj != null) {
                    @SuppressWarnings("unchecked")
                    HashMap<Element, String> links = (HashMap<Element, String>) msg.obj;
                    editLinks = links;
                    refreshEditLinks();
                    editLinkTask = null;
                }
                return true;
            case 66: {
                if (msg.obj != null && msg.obj instanceof AttachmentHelper.AttachmentSettings) {
                    AttachmentHelper.AttachmentSettings settings = (AttachmentHelper.AttachmentSettings) msg.obj;
                    // Blacklist visibility is re-evaluated only when the settings' owner id
                    // matches the blacklist slot.
                    if (settings.getOwnerId() == ComplaintBlacklist.getBlacklistSlot()) {
                        refreshBlacklistVisibility();
                    }
                }
                return false;
            }
            case 3: {
                Object obj = msg.obj;
                // onDataChanged runs only when the object contains or equals the current user id,
                // but refreshEditLinks runs for every event 3.
                if (obj != null && Element.containsOrEquals(obj, ApiClient.getCurrentUserId())) {
                    onDataChanged();
                }
                refreshEditLinks();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true for null data. Otherwise it returns true only for request 10 with RESULT_OK
     * whose chosen item, after removing "base_activity_", equals "app_settings"; for example,
     * "base_activity_app_settings" becomes "app_settings". Everything else returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return true;
        }
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            String item = BundleUtils.getString(data, "chosen_item_fragment", "");
            if (item.startsWith("base_activity_")) {
                item = item.replace("base_activity_", "");
                final String code = "app_settings";
                if (item.equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches on view id. Captions, icons and the checkbox all share this object as their
     * listener, and unknown ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.appSettingSilentModeCheckBox:
                saveSilentMode();
                return;
            case R.id.appSettingsAboutImg:
            case R.id.appSettingsAboutText:
                onAboutClick();
                return;
            case R.id.appSettingsAccountImg:
            case R.id.appSettingsAccountText:
                onAccountClick();
                return;
            case R.id.appSettingsAppElementSettingsLinkCaption:
            // One handler serves both caption ids, selecting the user or element caption and
            // reading the URL stored in its tag. A blank URL logs a warning and shows a toast when
            // allowed; otherwise WebAppUrlActivity opens on that URL.
            case R.id.appSettingsMyInformationCaption: {
                boolean myUser = view.getId() == R.id.appSettingsMyInformationCaption;
                View sourceView = myUser ? userSettingsView : elementSettingsView;
                if (sourceView != null) {
                    String href = EditLinkHelper.normalizeUrl((String) sourceView.getTag());
                    Element ref = myUser ? NetClient.getUserObject() : currentElement();
                    if (TextUtils2.isBlank(href)) {
                        AppLog.logWarning("ASRC",
                                String.format("click on %s - no url!", myUser ? "userSettings" : "elementSettings"));
                        if (BaseActivity.canShowToast(activity)) {
                            Toast.makeText(activity,
                                    "Нет ссылки на редактирование настроек", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent intent = new Intent(activity, WebAppUrlActivity.class);
                        BundleUtils.putString(intent, "web_app_title_param",
                                "Настройки");
                        BundleUtils.putString(intent, "web_app_start_url_param", href);
                        BundleUtils.putString(intent, "web_app_tag_for_log_param",
                                "WEBEDITSETTINGS");
                        BundleUtils.putString(intent, "web_app_own_urls_param", "");
                        BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
                        BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
                        BundleUtils.putString(intent, "web_app_back_is_arrow_param",
                                "true");
                        if (ref != null) {
                            // The element is passed as "type:id"; for example, type 2 with id 15
                            // becomes "2:15".
                            BundleUtils.putString(intent, "web_app_element_ids_param",
                                    String.format("%d:%d", ref.getType(), ref.getId()));
                            BundleUtils.putBoolean(intent, "web_app_element_captions_like_in_activity", true);
                            BundleUtils.putBoolean(intent, "web_app_element_status_like_in_activity", true);
                        }
                        BaseActivity.startActivityForAction(activity, intent, "asrc:edit_settings");
                    }
                }
                return;
            }
            case R.id.appSettingsBlackListImg:
            case R.id.appSettingsBlackListText: {
                if (ComplaintBlacklist.hasBlacklist()) {
                    Intent intent = new Intent(activity, BlacklistActivity.class);
                    BaseActivity.startActivityForAction(activity, intent,
                            "appsettings:BLACKLIST");
                }
                return;
            }
            case R.id.appSettingsHomePageCheckBox:
                applyHomePage();
                return;
            // The flag must be set before the dialog is shown, because onTimeSet reads it. The
            // picker opens at the current end time in 24-hour mode.
            case R.id.appSettingsSilentModeEnd: {
                pickingStart = false;
                HourMinute hm = toHourMinute(silentModeEndMillis);
                TimePickerDialog dialog = new TimePickerDialog(activity,
                        android.R.style.Theme_Holo_Light_Panel, this, hm.hour, hm.minute, true);
                dialog.show();
                return;
            }
            case R.id.appSettingsSilentModeStart: {
                pickingStart = true;
                HourMinute hm = toHourMinute(silentModeStartMillis);
                TimePickerDialog dialog = new TimePickerDialog(activity,
                        android.R.style.Theme_Holo_Light_Panel, this, hm.hour, hm.minute, true);
                dialog.show();
                return;
            }
            case R.id.appSettingsTechImg:
            case R.id.appSettingsTechText:
                onTechClick();
                return;
            default:
                return;
        }
    }

    /**
     * Stores the picked time as today's millis in whichever bound pickingStart selects, shows it,
     * and persists immediately through saveSilentMode.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        TextView target;
        long value;
        if (pickingStart) {
            silentModeStartMillis = timeToMillis(hour, minute);
            target = silentModeStartView;
            value = silentModeStartMillis;
        } else {
            silentModeEndMillis = timeToMillis(hour, minute);
            target = silentModeEndView;
            value = silentModeEndMillis;
        }
        target.setText(formatTime(value));
        saveSilentMode();
    }

    /**
     * Delegates to save_All and then to save; no other work is done here.
     */
    public void saveAll() {
        save_All();
    }

    public void save_All() {
        save();
    }

    /**
     * Public entry point that starts a fetch unless one is already pending.
     */
    public void reloadEditLinks() {
        loadEditLinks();
    }

    public void onAboutClick() {
        if (aboutListener != null) {
            aboutListener.onAction();
        }
    }

    public void onAccountClick() {
        if (accountListener != null) {
            accountListener.onAction();
        }
    }

    public void onTechClick() {
        if (techListener != null) {
            techListener.onAction();
        }
    }

    /**
     * Fetches the edit URLs in doInBackground, the user first and then the element, and then posts
     * the whole map as event 167 from onPostExecute.
     */
    public static class EditLinkTask extends BaseTask {

        private Element userRef;
        private Element elementRef;
        /**
         * Holds one entry per non-null reference, with a null value when that fetch failed. If the
         * two references are equal under Element.equals, the element's result replaces the user's.
         */
        private HashMap<Element, String> editUrls;

        public EditLinkTask(Element user, Element element) {
            super();
            userRef = user;
            elementRef = element;
            editUrls = new HashMap<Element, String>();
        }

        /**
         * Returns a URL only when every step succeeds: a non-blank request URL, HTTP 200, a
         * non-empty body, "result" equal to "true" and a non-blank "settings_href". Every other
         * path logs and returns null. IOException is caught and logged, while other exceptions
         * propagate to the caller.
         */
        private String fetchEditUrl(Element owner) {
            if (owner == null) {
                return null;
            }
            String getSettingsUrl = "";
            String myJsonStr = "";
            String href = null;
            try {
                getSettingsUrl = EditLinkHelper.buildEditUrl(owner);
                if (TextUtils2.isBlank(getSettingsUrl)) {
                    return null;
                }
                URL url = new URL(getSettingsUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(false);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    AppLog.logError("ASRC",
                            String.format("error getting edit setting info response_code=%s url=%s"
                                    , responseCode, getSettingsUrl));
                    AppLog.logResponseHeaders(urlConnection);
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    myJsonStr = TextUtils2.readStreamAsString(inputStream);

                    // A 200 response with an empty body is logged along with the response headers
                    // and yields null.
                    if (myJsonStr.length() == 0) {
                        AppLog.logError("ASRC",
                                String.format("error getting edit setting info empty response, url=%s"
                                        , getSettingsUrl));
                        AppLog.logResponseHeaders(urlConnection);
                    } else {
                        HashMap<String, String> response = EditLinkHelper.parseResponse(myJsonStr);
                        String result = response.get("result");
                        // A missing or empty "result" field is logged along with the raw JSON; any
                        // value other than "true" is treated as a refusal.
                        if (result == null || result.length() == 0) {
                            AppLog.logError("OUIF",
                                    String.format("error getting edit setting info - url=%s wrong json=%s",
                                            getSettingsUrl, myJsonStr));
                        } else if (result.equals("true")) {
                            href = response.get("settings_href");
                            if (TextUtils2.isBlank(href)) {
                                AppLog.logError("ASRC",
                                        String.format("getting edit setting info no href - url=%s json=%s",
                                                getSettingsUrl, myJsonStr));
                                href = null;
                            } else {
                                AppLog.logInfo("ASRC",
                                        String.format("edit_url=%s - get_url=%s json=%s",
                                                TextUtils2.defaultIfNull(href, "(empty)"), getSettingsUrl, myJsonStr));
                            }
                        } else {
                            AppLog.logWarning("ASRC",
                                    String.format("getting edit setting info result=false - url=%s json=%s",
                                            getSettingsUrl, myJsonStr));
                        }
                    }
                }
            } catch (IOException e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("ASRC", String.format("exception getting edit setting info url=%s",
                        TextUtils2.defaultIfNull(getSettingsUrl, "null")), e);
            }
            return href;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Null references are skipped entirely, so the posted map may hold zero, one or two
            // entries.
            if (userRef != null) {
                editUrls.put(userRef, fetchEditUrl(userRef));
            }
            if (elementRef != null) {
                editUrls.put(elementRef, fetchEditUrl(elementRef));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Posts with code 167 and zeros for both integer arguments; handleEvent reads only the
            // object.
            EventBus.postEvent(167, 0, 0, editUrls);
        }
    }
}
