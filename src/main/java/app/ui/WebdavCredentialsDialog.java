/*
 * Shows a dialog asking for a WebDAV login and password and reports the outcome through
 * CredentialsCallback. Code 0 comes with both strings when OK passes validation; code 1 comes with
 * nulls after cancel or any other dismissal. One dialog is tracked in the static currentDialog,
 * and showing a new one or calling dismiss closes the old one. OK and Cancel share one click
 * listener that tells them apart by the "ok" tag. A one-element flag shared with the dismiss
 * listener keeps a cancel report from following a result already delivered. The keyboard opens for
 * the login field once the dialog appears.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class WebdavCredentialsDialog {

    private static Dialog currentDialog;

    public static void showWebdavCredentialsDialog(final BaseActivity activity,
            final CredentialsCallback callback) {
        // The previous dialog is closed even when activity is null. In that case no new dialog is
        // built and no callback runs.
        dismiss();
        if (activity == null) {
            return;
        }
        final View loginLayout = BaseActivity.getInflater(activity).inflate(R.layout.
                webdav_enter_credentials_dialog_layout, null);
        Dialog dialog = DialogFactory.createDialog(activity, loginLayout);
        currentDialog = dialog;
        // Touching outside closes the dialog, which the dismiss listener reports as code 1.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout topLay = (LinearLayout) loginLayout.findViewById(R.id.
                webdavEnterCredentialsDialogTopLay);
        NinePatchDrawable background_top = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top);
        DrawableUtils.applyBackground(topLay, background_top);
        int captionLayoutBottomPadding = ViewUtils.dpToPx(15.0F, activity);
        LinearLayout capLay =
                (LinearLayout)loginLayout.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
        NinePatchDrawable background_top2 = (NinePatchDrawable)
                ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content);
        DrawableUtils.applyBackground(capLay, background_top2);
        capLay.setPadding(0, 0, 0, captionLayoutBottomPadding);
        TextView tvCaption =
                (TextView)loginLayout.findViewById(R.id.webdavEnterCredentialsDialogCaptionText);
        ViewUtils.setMediumTextSize(tvCaption);
        final EditText etLogin =
                (EditText)loginLayout.findViewById(R.id.webdavEnterCredentialsLoginText);
        etLogin.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.setMediumTextSize(etLogin);
        final EditText etPassword =
                (EditText)loginLayout.findViewById(R.id.webdavEnterCredentialsPasswordText);
        etPassword.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.setMediumTextSize(etPassword);
        int lateralOffset = ViewUtils.dpToPx(10.0F, activity);
        LinearLayout microLay =
                (LinearLayout)loginLayout.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
        NinePatchDrawable background_bottom2 = (NinePatchDrawable)
                ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
        DrawableUtils.applyBackground(microLay, background_bottom2);
        microLay.setPadding(lateralOffset, 0, lateralOffset, 0);
        LinearLayout bottomLay =
                (LinearLayout)loginLayout.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
        NinePatchDrawable background_bottom = (NinePatchDrawable)
                ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom);
        DrawableUtils.applyBackground(bottomLay, background_bottom);
        final ImageView btnOk =
                (ImageView)loginLayout.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // Only OK carries the tag. Cancel's tag stays null, so the shared listener treats it as
        // code 1.
        btnOk.setTag("ok");
        ImageView btnCancel =
                (ImageView)loginLayout.findViewById(R.id.webdavEnterCredentialsBtnCancel);
        // Final one-element array, so both anonymous listeners can read and set the same flag.
        final boolean[] resultDelivered = new boolean[1];
        View.OnClickListener onClick = new View.OnClickListener()
        {
            public void onClick(View oView)
            {
                String loginStr = null;
                String passwordStr = null;
                if (oView == null) {
                    return;
                }
                String sTag = (String)oView.getTag();
                int result;
                if ((sTag != null) && (sTag.equals("ok")))
                {
                    loginStr = etLogin.getText().toString();
                    // A blank login or password shows a toast and returns with the dialog still
                    // open and no callback made.
                    if (TextUtils2.isBlank(loginStr))
                    {
                        Toast.makeText(activity, "Логин не может быть пустым", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    passwordStr = etPassword.getText().toString();
                    if (TextUtils2.isBlank(passwordStr))
                    {
                        Toast.makeText(activity, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    result = 0;
                }
                else {
                    result = 1;
                }
                // The flag is set before the callback and the dismissal, so the dismiss listener
                // sees it and does not add a code 1 report.
                resultDelivered[0] = true;
                if (callback != null) {
                    callback.onResult(result, loginStr, passwordStr);
                }
                BaseActivity.hideKeyboard(activity, etLogin);
                BaseActivity.hideKeyboard(activity, etPassword);
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        };
        btnOk.setOnClickListener(onClick);
        btnCancel.setOnClickListener(onClick);
        // Opens the keyboard for the login field about 300 ms after the dialog is shown.
        dialog.setOnShowListener(new DialogShowListener(etLogin, activity));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog)
            {
                // The identity check stops an older dialog, dismissed because a newer one was
                // shown, from clearing the newer reference.
                if (currentDialog == dialog) {
                    currentDialog = null;
                }
                activity.onDialogDismissed();
                // Runs only for closings that did not come through a button, such as a touch
                // outside; these report code 1 with null strings.
                if (callback != null && !resultDelivered[0]) {
                    resultDelivered[0] = true;
                    callback.onResult(1, null, null);
                }
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Closes the tracked dialog and clears the reference. Its dismiss listener then reports code 1
     * if no result was delivered yet.
     */
    public static void dismiss() {
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }

    public interface CredentialsCallback {
        void onResult(int resultCode, String login, String password);
    }
}
