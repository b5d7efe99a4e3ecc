/*
 * Shows a dialog that lets the user add an optional comment before a report is sent through
 * AppLog.sendLogsFull. The dialog is kept in a static field. Each call dismisses any earlier
 * dialog first, and OK, Cancel and the caption close button each dismiss it and clear the field.
 * The layout is inflated, and each section gets a nine-patch background and text styling. The OK
 * handler then builds an extra text block from the origin and the trimmed comment. Any exception
 * during setup is logged rather than thrown. showReportDialog and showScreenshotDialog are
 * shortcuts with fixed report names and no callbacks.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class SendReportDialog {
    /**
     * Shared by all calls, so at most one dialog created here is tracked at a time. Every close
     * path sets it back to null.
     */
    private static Dialog dialog = null;
    /**
     * Recomputed on each show from the contact org-name font size and used to style the comment
     * field. Being public and static, it keeps the value from the most recent show.
     */
    public static float scale = 0;

    public static void showSendReportDialog(final androidx.appcompat.app.AppCompatActivity activity, final String origin, String reportName, final boolean attachLog, final Runnable onSuccess, final Runnable onFail) {
        try {
            // Dismissing first makes repeated calls replace the old dialog instead of stacking a
            // new one on top. Clearing the field means an early return below leaves no stale
            // reference.
            BaseActivity.dismissDialog(dialog);
            dialog = null;

            final androidx.appcompat.app.AppCompatActivity context = activity;
            if (context == null) {
                AppLog.logError("SRFUD", "showDialogForSendReportFromUser no context");
                return;
            }
            LayoutInflater inflater = BaseActivity.getInflater(context);
            final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.send_report_dialog_layout, null);
            dialog = DialogFactory.createDialog(context, view);

            // Requested before show() so the dialog appears without a title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            scale = TextScaler.getMediumTextSizeOr((int) FontSettingsPanel.getContactOrgNameSize());

            {	// top part
                final LinearLayout topPart = (LinearLayout) view.findViewById(R.id.sendReportDialogTopPart);
                DrawableUtils.applyBackground(topPart, (NinePatchDrawable) ImageUtils.loadDrawable(context, R.mipmap.login_top));
            }
            {	// caption part
                final int margin = TextScaler.dpToPx(15.0f, context);
                final LinearLayout caption = (LinearLayout) view.findViewById(R.id.sendReportDialogCaptionLayout);
                DrawableUtils.applyBackground(caption, (NinePatchDrawable) ImageUtils.loadDrawable(context, R.mipmap.login_top_content));
                caption.setPadding(0, 0, 0, margin);
            }
            final EditText edit;
            {	// middle part
                final int min = TextScaler.dpToPx(10.0f, context);
                final LinearLayout middle = (LinearLayout) view.findViewById(R.id.sendReportDialogMiddlePart);
               DrawableUtils.applyBackground((View) middle, (NinePatchDrawable) ImageUtils.loadDrawable(context, R.mipmap.login_bottom_content));
                middle.setPadding(min, 0, min, 0);

                // A null or blank name falls back to the generic report name, which is used in
                // both the caption and the hint.
                if (TextUtils2.isBlank(reportName)) {
                    reportName = "отчета";
                }

                TextView caption = (TextView) view.findViewById(R.id.sendReportDialogCaptionText);
                TextScaler.applyDefaultStyle(caption, context);
                caption.setText(String.format("Отправка %s", reportName));

                TextView info = (TextView) view.findViewById(R.id.sendReportDialogTextInfo);
                TextScaler.setMediumTextSize(info);
                info.setVisibility(View.GONE);

                edit = (EditText) view.findViewById(R.id.sendReportDialogEditText);
                TextScaler.applyStyle(edit, context, scale);
                DrawableUtils.applyBackground(edit, null);
                edit.setText("");
                DrawableUtils.applyBackground(edit, (NinePatchDrawable) ImageUtils.loadDrawable(context, R.drawable.msg_bg_in));

                // The single %s is filled with reportName. For example, showScreenshotDialog's
                // name ends up inside the hint.
                final String helpText = "Опишите, пожалуйста, причину отправки %s для разработчиков (необязательно)";
                edit.setHint(String.format(helpText, reportName));
            }
            {	// bottom part
                final LinearLayout bottom = (LinearLayout) view.findViewById(R.id.sendReportDialogBottomPart);
                DrawableUtils.applyBackground((View) bottom, (NinePatchDrawable) ImageUtils.loadDrawable(context, R.mipmap.login_bottom));
            }

            	{	// buttons
	                final ImageButton ok = (ImageButton) view.findViewById(R.id.sendReportDialogBtnOk);
	                ok.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        // The extra block starts with CRLF and "user_report>origin=", followed
	                        // by the origin or "(null)" when origin is null.
	                        String extra = "";
	                        extra +=("\r\n"+"user_report>origin="+TextUtils2.defaultIfNull(origin, "(null)"));
	                        String reason = null;
	                        // Any failure while reading or trimming the comment is swallowed.
	                        // reason then stays null and is sent as "(empty)".
	                        try { 
	                            reason = (edit != null) ? edit.getText().toString() : null;
	                            if (reason != null) {
	                                reason = TextUtils2.trimWhitespace(reason);
	                                // A trimmed comment over 1000 characters keeps only its first
	                                // 1000, preceded by an 18-character marker. A 1500-character
	                                // comment therefore becomes 1018 characters.
	                                if (reason.length() > 1000) {
	                                    final String prefix = "(cut first 1000)>>";
	                                    reason = prefix + reason.substring(0, 1000);
	                                }
	                            }
	                        }
	                        catch (Exception ignored) { 
	                        }
	                        // Only a null reason becomes "(empty)". A comment that is empty after
	                        // trimming is sent as an empty line.
	                        extra +=("\r\n"+"user_report>user_text="+ "\r\n" +TextUtils2.defaultIfNull(reason, "(empty)")+ "\r\n");

	                        // The first argument is "report," followed by the collected config
	                        // names. attachLog and both callbacks pass through unchanged. Sending
	                        // is started before the dialog closes, so the callbacks may run while
	                        // it is still dismissing.
	                        AppLog.sendLogsFull(context,
	                                String.format("report,%s", AppLog.collectConfigNames()),
	                                "report",
	                                attachLog,
	                                0, onSuccess, onFail, extra);

	                        // The keyboard is hidden while the edit field is still attached,
	                        // before the dialog goes away.
	                        BaseActivity.hideKeyboard(context, edit);
	                        BaseActivity.dismissDialog(dialog);
	                        dialog = null;
	                    }
	                });

		            // Shared by the Cancel button and the caption close button. It only closes the
		            // dialog and never calls onFail.
		            final View.OnClickListener cancel = new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    BaseActivity.hideKeyboard(context, edit);
		                    BaseActivity.dismissDialog(dialog);
		                    dialog = null;
		                }
		            };

	                ((ImageButton) view.findViewById(R.id.sendReportDialogBtnCancel)).setOnClickListener(cancel);
	                ((ImageButton) view.findViewById(R.id.sendReportDialogCaptionBtnClose)).setOnClickListener(cancel);
            	}


            // A transparent window background leaves only the nine-patch sections visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            dialog.show();
        } catch (Exception e) {
            // Any exception is logged here, including cast failures if the layout's views have
            // other types. In that case dialog may still reference a created but unshown dialog.
            AppLog.logException(e);
            AppLog.logError("SRFUD", "showDialogForSendReportFromUser exception");
        }
    }
    
    public static void showReportDialog(final androidx.appcompat.app.AppCompatActivity activity, final String origin, final boolean attachLog) {
        showSendReportDialog(activity, origin, "отчета", attachLog, null, null);
    }

    public static void showScreenshotDialog(final androidx.appcompat.app.AppCompatActivity activity, final String origin, final boolean attachLog) {
        showSendReportDialog(activity, origin, "снимка экрана", attachLog, null, null);
    }
}
