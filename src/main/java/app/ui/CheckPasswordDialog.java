/*
 * Shows a modal code-entry dialog, checks the typed text through a caller-supplied
 * PasswordVerifier and reports the outcome to an ActionCallback. The panel comes from an inflated
 * layout: its four sections get nine-patch backgrounds, and its texts get the app typeface and
 * sizes. Only one dialog is tracked at a time, in the static currentDialog, and each new call
 * dismisses the previous one before building its own. The callback receives 0 when the verifier
 * accepts and the dialog closes. It receives 1 on cancel or on any other dismissal. Typing in the
 * field hides any error shown.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class CheckPasswordDialog {

    /**
     * The single dialog this class manages. The button handlers dismiss it through this field, and
     * the dismiss listener clears it only when it still points at the dialog being dismissed.
     */
    private static Dialog currentDialog;

    /**
     * Reassigned from the font settings on every showCheckPasswordDialog call, so a size change
     * takes effect the next time the dialog opens. It sets the caption size and is the base for
     * the smaller sizes.
     */
    private static float textSize;

    /**
     * Does nothing if any argument is null; otherwise sets the caption, then the row visibility.
     * Callers that hide the row pass "", so the caption is emptied too. For example,
     * showError(true, row, caption, msg) shows the row with msg.
     */
    public static void showError(boolean isError,
            LinearLayout errorLayout,
            TextView errorCaptionTxt,
            String errorStr) {
        if ((errorLayout == null) || (errorCaptionTxt == null) || (errorStr == null)) {
            return;
        }
        errorCaptionTxt.setText(errorStr);
        errorLayout.setVisibility(isError ? View.VISIBLE : View.GONE);
    }

    public static void showCheckPasswordDialog(final BaseActivity activity,
            final PasswordVerifier verifier, final ActionCallback actionCallback) {
        // Closes a dialog left over from an earlier call, so that each call starts from one
        // tracked dialog.
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
        final View testPwdLayout = (RelativeLayout)BaseActivity.getInflater(activity).
                inflate(R.layout.check_pwd_dialog_layout, null);
        final Dialog dialog = DialogFactory.createDialog(activity, testPwdLayout);
        currentDialog = dialog;
        // The title bar is removed and the window background made transparent, so only the
        // nine-patch panels below are visible.
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = currentDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textSize = FontSettingsPanel.getContactOrgNameSize();
        LinearLayout topPart =
                (LinearLayout)testPwdLayout.findViewById(R.id.checkPwdDialogTopPart);
        NinePatchDrawable topPartBg = (NinePatchDrawable)
                ResourceUtils.loadDrawable(activity, R.mipmap.login_top);
        DrawableUtils.applyBackground(topPart, topPartBg);
        // The 15 dp bottom padding is converted to pixels for the current density before use.
        int captionLayoutBottomPadding = ViewUtils.dpToPx(15.0F, activity);
        LinearLayout captionLayout =
                (LinearLayout)testPwdLayout.findViewById(R.id.checkPwdDialogCaptionLayout);
        NinePatchDrawable captionLayoutBg = (NinePatchDrawable)
                ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content);
        DrawableUtils.applyBackground(captionLayout, captionLayoutBg);
        captionLayout.setPadding(0, 0, 0, captionLayoutBottomPadding);
        int middlePartLateralPadding = ViewUtils.dpToPx(10.0F, activity);
        LinearLayout middlePart =
                (LinearLayout)testPwdLayout.findViewById(R.id.checkPwdDialogMiddlePart);
        NinePatchDrawable middlePartBg = (NinePatchDrawable)
                ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
        DrawableUtils.applyBackground(middlePart, middlePartBg);
        middlePart.setPadding(middlePartLateralPadding, 0, middlePartLateralPadding, 0);
        LinearLayout bottomPart =
                (LinearLayout)testPwdLayout.findViewById(R.id.checkPwdDialogBottomPart);
        NinePatchDrawable bottomPartBg = (NinePatchDrawable)
                ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom);
        DrawableUtils.applyBackground(bottomPart, bottomPartBg);
        TextView captionText =
                (TextView)testPwdLayout.findViewById(R.id.checkPwdDialogCaptionText);
        ViewUtils.setTypefaceRecursive(captionText, activity);
        ViewUtils.setTextSize(captionText, textSize);
        captionText.setText("Проверка");
        ViewUtils.setMediumTextSize(testPwdLayout.findViewById(R.id.checkPwdDialogActionText));
        // The (int) cast truncates the float size, e.g. 17.6 becomes 17, before the small size is
        // derived from it.
        int smallTextSize = ViewUtils.getSmallTextSizeOr((int)textSize);
        final LinearLayout errorLayout =
                (LinearLayout)testPwdLayout.findViewById(R.id.checkPwdDialogErrorLayout);
        final TextView errorCaptionTxt =
                (TextView)testPwdLayout.findViewById(R.id.checkPwdDialogErrorCaption);
        ViewUtils.setTypefaceRecursive(errorCaptionTxt, activity);
        ViewUtils.setTextSize(errorCaptionTxt, smallTextSize);
        errorCaptionTxt.setText("Введите код");
        // The error row starts hidden; showError decides when it appears.
        errorLayout.setVisibility(View.GONE);
        final EditText passwordEdit =
                (EditText)testPwdLayout.findViewById(R.id.checkPwdDialogPwdEdit);
        ViewUtils.setTypefaceRecursive(passwordEdit, activity);
        ViewUtils.setTextSize(passwordEdit, smallTextSize);
        // Any edit hides the error row, so a wrong-code message disappears as soon as the user
        // types again.
        passwordEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                CheckPasswordDialog.showError(
                        false, errorLayout, errorCaptionTxt, "");
            }

            public void beforeTextChanged(CharSequence s,
                    int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        final ImageButton btnOk =
                (ImageButton)testPwdLayout.findViewById(R.id.checkPwdDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Without a verifier, OK does nothing and the dialog stays open.
                if (verifier == null) {
                    return;
                }
                // pwd stays null if reading the field throws, and that null is what the verifier
                // receives.
                String pwd = null;
                try {
                    pwd = passwordEdit.getText().toString();
                }
                catch (Exception exc) { }
                int verifyResult = verifier.verify(pwd);
                boolean needsExit = true;
                // only result 2 closes the dialog
                switch (verifyResult)
                {
                    // 0 hides any error and keeps the dialog open for another attempt.
                    case 0:
                        CheckPasswordDialog.showError(
                                false, errorLayout, errorCaptionTxt, "");
                        needsExit = false;
                        break;
                    case 2:
                        CheckPasswordDialog.showError(
                                false, errorLayout, errorCaptionTxt, "");
                        break;
                    // 1 shows the wrong-code message and keeps the dialog open.
                    case 1:
                        CheckPasswordDialog.showError(
                                true, errorLayout, errorCaptionTxt, "Неправильный код");
                        needsExit = false;
                        break;
                    // Any other value keeps the dialog open and leaves the error row as it was.
                    default:
                        needsExit = false;
                }
                if (needsExit)
                {
                    // The callback hears 0 before the dialog is dismissed.
                    if (actionCallback != null) {
                        actionCallback.onAction(0);
                    }
                    // The dismiss listener is removed first. Otherwise the dismissal just below
                    // would also report onAction(1) right after the 0.
                    dialog.setOnDismissListener(null);
                    BaseActivity.hideKeyboard(activity, passwordEdit);
                    BaseActivity.dismissDialog(currentDialog);
                    currentDialog = null;
                }
            }
        });
        final ImageButton btnCancel =
                (ImageButton)testPwdLayout.findViewById(R.id.checkPwdDialogBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Cancel clears the error, reports 1, hides the keyboard and closes the dialog.
                CheckPasswordDialog.showError(false, errorLayout, errorCaptionTxt, "");
                if (actionCallback != null) {
                    actionCallback.onAction(1);
                }
                BaseActivity.hideKeyboard(activity, passwordEdit);
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });
        // Handles dismissals that do not go through OK's path, which removes this listener first.
        // It reports 1 and hides the keyboard.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog)
            {
                if (actionCallback != null) {
                    actionCallback.onAction(1);
                }
                BaseActivity.hideKeyboard(activity, passwordEdit);
               // If a newer call replaced this dialog, currentDialog already holds the newer one;
               // the identity check keeps that reference from being wiped.
               if (CheckPasswordDialog.currentDialog == dialog) {
                   CheckPasswordDialog.currentDialog = null;
               }
            }
        });
        currentDialog.show();
        // The keyboard request is posted to the field's message queue, so it runs on a later pass
        // of the UI thread after show() has returned.
        passwordEdit.post(new Runnable() {
            @Override
            public void run() {
                BaseActivity.showKeyboard(activity, passwordEdit);
            }
        });
    }

    /**
     * Results are read by the OK handler: 0 retry with no error, 1 wrong code, 2 accepted,
     * anything else ignored. The argument may be null.
     */
    public interface PasswordVerifier {
        int verify(String paramString);
    }
    /**
     * Receives 0 after an accepted code and 1 after cancel or another dismissal.
     */
    public interface ActionCallback {
        void onAction(int paramInt);
    }
}
