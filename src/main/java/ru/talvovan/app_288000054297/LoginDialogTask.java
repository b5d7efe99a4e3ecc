/*
 * Builds and shows the login dialog, or skips it and starts automatic login when saved credentials
 * allow. run inflates the layout, styles it and stores many of its views in static BaseActivity
 * fields, which both button listeners and BaseActivity helpers read later. Saved preferences
 * decide the pre-filled login, the talvovan id and root info fixed into LoginClickListener, and
 * whether auto-login runs. Closing the dialog, by the close button or by any dismissal, hides the
 * keyboard for both fields and calls onAuthDialogDismissed on the activity.
 */
package ru.talvovan.app_288000054297;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.AuthConfig;

import app.contacts.FontSettingsPanel;

import app.model.Element;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.DialogFactory;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.PrefsCache;
import app.ui.SendReportDialog;
import app.ui.TextScaler;

import java.util.ArrayList;

/**
 * All work happens in run. The two fields are read later by both login listeners.
 */
class LoginDialogTask implements Runnable {
    final BaseActivity activity;
    /**
     * When non-null, this switches the dialog into organisation mode, which changes the caption
     * and how the register link opens. It is passed unchanged to every LoginTask started from this
     * dialog.
     */
    final String orgInfo;

    LoginDialogTask(BaseActivity sourceActivity, String loginOrgInfo) {
        this.activity = sourceActivity;
        this.orgInfo = loginOrgInfo;
    }

    public void run() {
        // A fresh activity_main layout is inflated on each run, with no parent, and used as the
        // dialog's content view.
        View dxlView = BaseActivity.getInflater(this.activity).inflate(R.layout.activity_main, null);
        LinearLayout loginDialogTopPart = (LinearLayout) dxlView.findViewById(R.id.loginDialogTopPart);
        LinearLayout loginDialogTopCaptionPart = (LinearLayout) dxlView.findViewById(R.id.loginDialogTopCaptionPart);
        LinearLayout loginDialogMiddlePart = (LinearLayout) dxlView.findViewById(R.id.loginDialogMiddlePart);
        LinearLayout loginDialogBottomPart = (LinearLayout) dxlView.findViewById(R.id.loginDialogBottomPart);
        TextScaler.applyTextScale(dxlView.findViewById(R.id.loginDialogTopCaptionText));
        TextScaler.applyTextScale(dxlView.findViewById(R.id.textViewLogin));
        TextScaler.applyTextScale(dxlView.findViewById(R.id.textPasswd));
        TextScaler.applyTextScale(dxlView.findViewById(R.id.bLogin));
        TextScaler.applyTextScale(dxlView.findViewById(R.id.bLoginWithGroup));
        TextScaler.applyTextScale(dxlView.findViewById(R.id.loginDialogChooseOrgText));
        // buttonMinimalHeight is 15dp and becomes the caption part's bottom padding. sidePadding
        // is 26dp and insets the middle part on the left and right.
        int buttonMinimalHeight = TextScaler.dpToPx(15.0f, this.activity);
        int sidePadding = TextScaler.dpToPx(26.0f, this.activity);
        // Each part gets a nine-patch background. The casts throw ClassCastException if a mipmap
        // does not load as a NinePatchDrawable.
        DrawableUtils.setBackgroundNinePatch(loginDialogTopPart, (NinePatchDrawable) ImageUtils.getDrawable(this.activity, R.mipmap.login_top));
        DrawableUtils.setBackgroundNinePatch(loginDialogTopCaptionPart, (NinePatchDrawable) ImageUtils.getDrawable(this.activity, R.mipmap.login_top_content));
        loginDialogTopCaptionPart.setPadding(0, 0, 0, buttonMinimalHeight);
        DrawableUtils.setBackgroundNinePatch(loginDialogMiddlePart, (NinePatchDrawable) ImageUtils.getDrawable(this.activity, R.mipmap.login_bottom_content));
        loginDialogMiddlePart.setPadding(sidePadding, 0, sidePadding, 0);
        DrawableUtils.setBackgroundNinePatch(loginDialogBottomPart, (NinePatchDrawable) ImageUtils.getDrawable(this.activity, R.mipmap.login_bottom));
        // The field is stored statically so click handlers and helpers such as
        // requestFieldFocus(BaseActivity.editLogin) can reach it after run returns.
        BaseActivity.editLogin = (EditText) dxlView.findViewById(R.id.editLogin);
        TextScaler.applyTextScale(BaseActivity.editLogin);
        EditText editLogin = BaseActivity.editLogin;
        // The keyboard is shown on a click and on gaining focus, because tapping a field that
        // already has focus raises no focus change.
        editLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                BaseActivity.showKeyboard(LoginDialogTask.this.activity, BaseActivity.editLogin);
            }
        });
        editLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    BaseActivity.showKeyboard(LoginDialogTask.this.activity, BaseActivity.editLogin);
                }
            }
        });
        ImageButton btnClose = (ImageButton) dxlView.findViewById(R.id.loginDialogTopCaptionBtnClose);
        if (btnClose != null) {
            // The close button is visible only when SessionManager reports a session. The same
            // check runs again at click time, so if there is no session by then the tap does
            // nothing.
            btnClose.setVisibility(SessionManager.hasSession() ? View.VISIBLE : View.GONE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (SessionManager.hasSession()) {
                        // Keyboards for both fields are hidden before the activity is told and the
                        // dialog is dismissed.
                        BaseActivity.hideKeyboard(LoginDialogTask.this.activity, BaseActivity.editLogin);
                        BaseActivity.hideKeyboard(LoginDialogTask.this.activity, BaseActivity.editPassword);
                        BaseActivity mainActivity = LoginDialogTask.this.activity;
                        if (mainActivity != null) {
                            mainActivity.onAuthDialogDismissed();
                        }
                        BaseActivity.dismissAuthDialog(LoginDialogTask.this.activity, "authDialog.btnClose");
                    }
                }
            });
        }
        EditText editPasswd = (EditText) dxlView.findViewById(R.id.editPasswd);
        BaseActivity.editPassword = editPasswd;
        TextScaler.applyTextScale(editPasswd);
        // visible-password input without suggestions; masking is done by the transformation method
        editPasswd.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Making the text selectable lets the selection action mode appear; the callback set below
        // filters its menu.
        editPasswd.setTextIsSelectable(true);
        editPasswd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                BaseActivity.showKeyboard(LoginDialogTask.this.activity, BaseActivity.editPassword);
            }
        });
        editPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    BaseActivity.showKeyboard(LoginDialogTask.this.activity, BaseActivity.editPassword);
                }
            }
        });
        editPasswd.setTransformationMethod(new PasswordTransformationMethod());
        // only "paste" is offered in the password field's selection menu
        editPasswd.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if (menu != null) {
                    // The same filter runs in onCreateActionMode and onPrepareActionMode. This
                    // keeps items hidden when the system rebuilds the menu for an open mode.
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem mi = menu.getItem(i);
                        if (mi != null) {
                            mi.setVisible(mi.getItemId() == android.R.id.paste);
                        }
                    }
                }
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (menu != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem mi = menu.getItem(i);
                        if (mi != null) {
                            mi.setVisible(mi.getItemId() == android.R.id.paste);
                        }
                    }
                }
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Returning false leaves the paste action to the text view's default handling.
                return false;
            }
        });
        BaseActivity.showPasswordImage = (ImageView) dxlView.findViewById(R.id.editPasswdShowPwdImg);
        BaseActivity.showPasswordImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (BaseActivity.editPassword != null) {
                    // XOR with true flips the current state. If the field is masked, mShow is true
                    // and masking is removed; if it is visible, mShow is false and a new
                    // PasswordTransformationMethod masks it again.
                    boolean mShow = true ^ BaseActivity.isPasswordVisible(BaseActivity.editPassword);
                    BaseActivity.updateShowPasswordIcon(BaseActivity.showPasswordImage, BaseActivity.editPassword, mShow);
                    // Changing the transformation method may move the cursor, so the selection
                    // start is saved before the swap and restored after it.
                    int nPos = BaseActivity.editPassword.getSelectionStart();
                    TextView textView = BaseActivity.editPassword;
                    PasswordTransformationMethod passwordTransformationMethod = mShow ? null : new PasswordTransformationMethod();
                    textView.setTransformationMethod(passwordTransformationMethod);
                    BaseActivity.editPassword.setSelection(nPos);
                }
            }
        });
        // The eye icon starts out matching the masked state set by the transformation method
        // above.
        BaseActivity.updateShowPasswordIcon(BaseActivity.showPasswordImage, BaseActivity.editPassword, BaseActivity.isPasswordVisible(BaseActivity.editPassword));
        CheckBox autoLoginCheckBox = (CheckBox) dxlView.findViewById(R.id.autoLoginCheckBox);
        LinearLayout sendLogsLayout = (LinearLayout) dxlView.findViewById(R.id.loginDialogSendLogsLayout);
        TextView textSendLogs = (TextView) dxlView.findViewById(R.id.textSendLogs);
        TextScaler.applyTextScale(textSendLogs);
        // Whether the send-logs row shows depends on AuthConfig. The auto-login checkbox is always
        // hidden, so the saved auto preference read later is the only switch for auto-login here.
        sendLogsLayout.setVisibility(AuthConfig.isSendLogsEnabled() ? View.VISIBLE : View.GONE);
        autoLoginCheckBox.setVisibility(View.GONE);
        // The font is applied to the whole dialog layout tree, using the application context.
        TextScaler.applyFont((LinearLayout) dxlView.findViewById(R.id.loginDialogTotalLayout), ApplicationCustom.getAppContext());
        final TextView forgetPasswordText = (TextView) dxlView.findViewById(R.id.forgetPasswordLinkText);
        final TextView registerText = (TextView) dxlView.findViewById(R.id.registerLinkText);
        forgetPasswordText.setTextColor(Color.parseColor("#283C54"));
        TextScaler.applyLinkTextScale(forgetPasswordText);
        registerText.setTextColor(Color.parseColor("#283C54"));
        TextScaler.applyLinkTextScale(registerText);
        // Underlining is added to the existing paint flags with OR, so other flags already set are
        // kept.
        forgetPasswordText.setPaintFlags(forgetPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        registerText.setPaintFlags(registerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The forgot-password URL is stored in the view's tag and read back in the click handler.
        // A null URL makes the click do nothing.
        forgetPasswordText.setTag(AppConfig.getForgotPasswordUrl());
        // orgMode is fixed when run starts. When true, it replaces the caption text and makes the
        // register link open in an external viewer instead of WebRegisterUserActivity.
        final boolean orgMode = this.orgInfo != null;
        if (orgMode) {
            TextView tvCaption = (TextView) dxlView.findViewById(R.id.loginDialogTopCaptionText);
            if (tvCaption != null) {
                tvCaption.setText("Авторизация");
            }
        }
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (view != null) {
                    String forgetPasswordAddress = (String) view.getTag();
                    if (forgetPasswordAddress != null) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgetPasswordAddress));
                        BaseActivity mainActivity = LoginDialogTask.this.activity;
                        BaseActivity.startActivitySafe(mainActivity, mIntent, "ba:login_link");
                    }
                }
            }
        });
        registerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The URL is built at click time. SessionManager resolves it, then the
                // __APP_NAME__ placeholder is replaced with AuthConfig.getAppName().
                String registerLink = SessionManager.resolveUrl(AppConfig.getRegisterUrl()).replace("__APP_NAME__", AuthConfig.getAppName());
                if (orgMode) {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(registerLink));
                    BaseActivity mainActivity = LoginDialogTask.this.activity;
                    BaseActivity.startActivitySafe(mainActivity, mIntent, "ba:register_link");
                    return;
                }
                // Outside org mode, registration runs in WebRegisterUserActivity, started for a
                // result under REQUEST_REGISTER_USER. The extras give it no token and an empty
                // own-URLs value, and flag it as user registration.
                Intent i = new Intent(LoginDialogTask.this.activity, WebRegisterUserActivity.class);
                BundleUtils.putString(i, "web_app_title_param", "Регистрация");
                BundleUtils.putString(i, "web_app_start_url_param", registerLink);
                BundleUtils.putString(i, "web_app_tag_for_log_param", "WEBREGUSER");
                BundleUtils.putString(i, "web_app_own_urls_param", "");
                BundleUtils.putBoolean(i, "web_app_need_token_param", false);
                BundleUtils.putBoolean(i, "web_app_show_error_as_dialog_param", false);
                BundleUtils.putBoolean(i, "web_app_back_is_arrow_param", false);
                BundleUtils.putBoolean(i, "web_app_register_user_param", true);
                BaseActivity mainActivity2 = LoginDialogTask.this.activity;
                BaseActivity.startActivityForResultSafe(mainActivity2, i, BaseActivity.REQUEST_REGISTER_USER, "ba:register_link");
            }
        });
        BaseActivity.loginButton = (Button) dxlView.findViewById(R.id.bLogin);
        BaseActivity.loginPasswordPart = (LinearLayout) dxlView.findViewById(R.id.loginDialogLoginPasswordPart);
        BaseActivity.chooseOrgPart = (LinearLayout) dxlView.findViewById(R.id.loginDialogChooseOrgPart);
        BaseActivity.loginWithGroupButton = (Button) dxlView.findViewById(R.id.bLoginWithGroup);
        // The dialog opens on the login and password part. The choose-org part stays hidden until
        // it is shown elsewhere, and the Back key handler hides it again.
        BaseActivity.loginPasswordPart.setVisibility(View.VISIBLE);
        BaseActivity.chooseOrgPart.setVisibility(View.GONE);
        BaseActivity.loginButton.measure(-2, -2);
        // The login button's measured height is the base size passed to both loading views set up
        // below.
        float baseHeight = (float) BaseActivity.loginButton.getMeasuredHeight();
        BaseActivity.loginButton.setVisibility(View.VISIBLE);
        BaseActivity.authLoadingLayout = (RelativeLayout) dxlView.findViewById(R.id.authLoadingLayout);
        ImageView authLoadingImg = (ImageView) dxlView.findViewById(R.id.authImg);
        BaseActivity.setupLoadingView(BaseActivity.authLoadingLayout, authLoadingImg, baseHeight);
        BaseActivity.authLoadingWithGroupLayout = (RelativeLayout) dxlView.findViewById(R.id.authLoadingWithGroupLayout);
        ImageView authLoadingWithGroupImg = (ImageView) dxlView.findViewById(R.id.authImgWithGroup);
        BaseActivity.setupLoadingView(BaseActivity.authLoadingWithGroupLayout, authLoadingWithGroupImg, baseHeight);
        BaseActivity.orgSpinner = (Spinner) dxlView.findViewById(R.id.loginDialogChooseOrgSpinner);
        BaseActivity.orgSpinnerImage = (ImageView) dxlView.findViewById(R.id.loginDialogChooseOrgSpinnerImg);
        BaseActivity.orgSpinnerLayout = (LinearLayout) dxlView.findViewById(R.id.loginDialogChooseOrgSpinnerLayout);
        BaseActivity.chooseOrgText = (TextView) dxlView.findViewById(R.id.loginDialogChooseOrgText);
        // The prompt text depends on which AuthConfig mode is active, tested in this order, and
        // the first match wins. If none match, the layout's own text stays.
        if (AuthConfig.isInnerOrg()) {
            BaseActivity.chooseOrgText.setText(R.string.choose_inner_org);
        } else if (AuthConfig.isOuterOrg()) {
            BaseActivity.chooseOrgText.setText(R.string.choose_outer_org);
        } else if (AuthConfig.isInnerCom()) {
            BaseActivity.chooseOrgText.setText(R.string.choose_inner_com);
        } else if (AuthConfig.isOuterCom()) {
            BaseActivity.chooseOrgText.setText(R.string.choose_outer_com);
        }
        // The prompt's current colour is saved statically in BaseActivity.chooseOrgTextColor.
        BaseActivity.chooseOrgTextColor = BaseActivity.chooseOrgText.getCurrentTextColor();
        // The font size is read once here, so spinner rows keep this size for the life of this
        // dialog.
        final float spinnerFontSize = FontSettingsPanel.getFontSize();
        // The arrow image and its surrounding layout forward taps to the spinner, so tapping
        // either opens the drop-down.
        View.OnClickListener spinnerOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (BaseActivity.orgSpinner != null) {
                    BaseActivity.orgSpinner.performClick();
                }
            }
        };
        BaseActivity.orgSpinnerImage.setOnClickListener(spinnerOnClickListener);
        BaseActivity.orgSpinnerLayout.setOnClickListener(spinnerOnClickListener);
        // orgNames is the adapter's backing list and is stored statically. Entries added to it
        // show in the spinner once the adapter is notified.
        BaseActivity.orgNames = new ArrayList<>();
        BaseActivity.orgAdapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item, BaseActivity.orgNames) {
            // Open and closed rows are styled the same way: transparent background, one line
            // ellipsized at the end, black text, 5dp top and bottom padding, 10dp left padding
            // (5dp times 2), and the right padding kept. The text is set again from orgNames only
            // when position is within its bounds.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View rView = super.getDropDownView(position, convertView, parent);
                // If the superclass returns null, the recycled view is returned as it is, without
                // styling.
                if (rView == null) {
                    return convertView;
                }
                TextView textView = (TextView) rView;
                rView.setBackgroundColor(Color.TRANSPARENT);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                int cellPadding = TextScaler.dpToPx(5.0f, LoginDialogTask.this.activity);
                TextScaler.applyFont(textView, LoginDialogTask.this.activity);
                textView.setPadding(cellPadding * 2, cellPadding, textView.getPaddingRight(), cellPadding);
                TextScaler.setScaledTextSize(textView, spinnerFontSize);
                textView.setTextColor(Color.BLACK);
                if (position >= 0 && position < BaseActivity.orgNames.size()) {
                    textView.setText((CharSequence) BaseActivity.orgNames.get(position));
                }
                return rView;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View rView = super.getView(position, convertView, parent);
                if (rView == null) {
                    return convertView;
                }
                TextView tvCell = (TextView) rView;
                rView.setBackgroundColor(Color.TRANSPARENT);
                tvCell.setEllipsize(TextUtils.TruncateAt.END);
                tvCell.setSingleLine(true);
                TextScaler.applyFont(tvCell, LoginDialogTask.this.activity);
                TextScaler.setScaledTextSize(tvCell, spinnerFontSize);
                int cellPadding = TextScaler.dpToPx(5.0f, LoginDialogTask.this.activity);
                tvCell.setPadding(cellPadding * 2, cellPadding, tvCell.getPaddingRight(), cellPadding);
                tvCell.setTextColor(Color.BLACK);
                if (position >= 0 && position < BaseActivity.orgNames.size()) {
                    tvCell.setText((CharSequence) BaseActivity.orgNames.get(position));
                }
                return tvCell;
            }

            // Every position is reported as enabled, so any entry can be picked.
            public boolean isEnabled(int position) {
                return true;
            }
        };
        BaseActivity.orgSpinner.setAdapter(BaseActivity.orgAdapter);
        // Last-login data comes from a private preferences file whose name PrefsCache builds. Each
        // string key defaults to an empty string and the auto flag defaults to false.
        SharedPreferences mPrefs = ApplicationCustom.getAppContext().getSharedPreferences(PrefsCache.getPrefsName("Last_Login_Info", false), 0);
        String lastLogin = TextUtils2.trimWhitespace(mPrefs.getString("login", ""));
        String lastPwd = mPrefs.getString("pwd", "");
        // The saved inner_org value is resolved with 1 as the second argument, then converted to
        // the talvovan number that LoginClickListener sends with each plain login.
        int talvovanId = Element.getTalvovanNumber(Element.resolveTalvovanId(mPrefs.getString("inner_org", ""), 1));
        String rootInfo = AuthConfig.getRootInfo();
        String stRootElementMinitel = mPrefs.getString("root_element_minitel", "");
        boolean autoLogin = mPrefs.getBoolean("auto", false);
        // The listener captures rootInfo now, before the auto-login branch below may replace that
        // local with the saved root_element_minitel value.
        BaseActivity.loginButton.setOnClickListener(new LoginClickListener(this, talvovanId, rootInfo));
        final boolean z = autoLogin;
        // If reading the activity's class info throws, the report uses no_info instead. The report
        // tag is that text followed by >login_form.
        View.OnClickListener sendLogsOnClickListener = new View.OnClickListener() {
            public void onClick(View arg0) {
                String curClass;
                try {
                    curClass = LoginDialogTask.this.activity.getCurrentClassInfo();
                } catch (Exception e) {
                    curClass = "no_info";
                }
                SendReportDialog.showReportDialog(LoginDialogTask.this.activity, String.format("%s>login_form", new Object[]{curClass}), false);
            }
        };
        sendLogsLayout.setOnClickListener(sendLogsOnClickListener);
        textSendLogs.setOnClickListener(sendLogsOnClickListener);
        BaseActivity.loginWithGroupButton.setOnClickListener(new LoginWithOrgClickListener(this));
        // The saved login is filled in. Focus goes to the password field when a login was saved
        // and to the login field otherwise; for example, a saved "ann" puts focus on the password.
        BaseActivity.editLogin.setText(lastLogin);
        EditText focusedEdit = null;
        if (lastLogin.length() > 0) {
            focusedEdit = BaseActivity.editPassword;
        } else {
            focusedEdit = BaseActivity.editLogin;
        }
        // Auto-login needs a non-empty saved login, a non-empty saved password and the auto flag.
        // The stored password is decoded with xorDecode before use.
        if (lastLogin.length() > 0 && lastPwd.length() > 0 && z) {
            try {
                String pwd = TextUtils2.xorDecode(lastPwd);
                AppLog.logInfo("BA", "showAuthDialog start_auto_login");
                // An auth dialog that is already showing is dismissed, because this branch returns
                // without building a new one.
                if (BaseActivity.isAuthDialogShown(this.activity)) {
                    BaseActivity.dismissAuthDialog(this.activity, "showAuthDialog auto_login");
                }
                // A null or empty configured rootInfo is replaced by the saved root element. For
                // example, null with a saved value of r gives r, while a non-empty config value is
                // kept.
                rootInfo = (rootInfo == null || rootInfo.length() <= 0) ? stRootElementMinitel : rootInfo;
                BaseActivity.startAutoLogin(this.activity, lastLogin, pwd, talvovanId, rootInfo);
                return;
            } catch (Exception ex) {
            }
        }
        // This point is reached when auto-login is off, saved data is missing, or decoding or
        // starting auto-login threw, since the catch swallows that exception.
        AppLog.logInfo("BA", "showAuthDialog show dialog");
        BaseActivity.authDialog = DialogFactory.createDialog(this.activity, dxlView);
        BaseActivity.authDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent e) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back, when released and not cancelled while the choose-org part is
                        // visible, returns to the login part instead of closing. Any other key, or
                        // Back at another time, returns false and gets default handling.
                        if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled() && BaseActivity.chooseOrgPart != null && BaseActivity.chooseOrgPart.getVisibility() == View.VISIBLE) {
                            BaseActivity.hideChooseOrgPart();
                            return true;
                        }
                }
                return false;
            }
        });
        // The transparent window background lets the nine-patch edges of the layout show without a
        // default frame behind them.
        BaseActivity.authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Cancelling with Back or an outside touch is allowed only when a session exists, checked
        // once when the dialog is built.
        BaseActivity.authDialog.setCancelable(SessionManager.hasSession());
        BaseActivity.authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Every dismissal, whether by cancel or by code, hides both keyboards and notifies the
            // activity.
            public void onDismiss(DialogInterface arg0) {
                BaseActivity.hideKeyboard(LoginDialogTask.this.activity, BaseActivity.editLogin);
                BaseActivity.hideKeyboard(LoginDialogTask.this.activity, BaseActivity.editPassword);
                BaseActivity mainActivity = LoginDialogTask.this.activity;
                if (mainActivity != null) {
                    mainActivity.onAuthDialogDismissed();
                }
            }
        });
        BaseActivity.authDialog.show();
        if (focusedEdit != null) {
            final EditText focusForFinal = focusedEdit;
            // The keyboard request is posted to the field so it runs after show() has attached the
            // dialog window, rather than during this call.
            focusedEdit.post(new Runnable() {
                public void run() {
                    BaseActivity.showKeyboard(LoginDialogTask.this.activity, focusForFinal);
                }
            });
        }
    }
}
