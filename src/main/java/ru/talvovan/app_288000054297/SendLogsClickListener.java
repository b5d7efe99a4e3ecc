/*
 * Handles a tap on the send-report link. It builds a report text from the activity's debug info
 * and the dialog's log message, then opens SendReportDialog with two runnables that switch the
 * link between its progress and idle views.
 */
package ru.talvovan.app_288000054297;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.text.TextUtils2;

import app.ui.SendReportDialog;

class SendLogsClickListener implements View.OnClickListener {
    SendLogsClickListener(AppCompatActivity activity, String logMessage, TextView sendLogsText, RelativeLayout sendLogsImgLayout) {
        this.context = activity;
        this.logMessage = logMessage;
        this.sendLogsText = sendLogsText;
        this.sendLogsImgLayout = sendLogsImgLayout;
    }

    @Override
    public void onClick(View view) {
        String info;
        boolean displayContactFields = false;
        // The cast needs a BaseActivity; any failure ends in "no_info", and so does a null
        // activity, because the fallback calls toString on it.
        try {
            info = this.context != null ? ((BaseActivity) this.context).getDebugInfo() :
                    this.context.toString();
        } catch (Exception ignore) {
            info = "no_info";
        }
        // Example: debug info "dbg" with a null log message gives "dbg>error_dlg:(null)".
        final String msg = String.format("%s>error_dlg:%s",
                info, TextUtils2.defaultIfNull(this.logMessage, "(null)"));
        SendReportDialog.showSendReportDialog(context, msg, "отчета",
                displayContactFields,
            new ErrorStateRunnable(SendLogsClickListener.this),
            new ResetStateRunnable(SendLogsClickListener.this)
        );
    }

    final AppCompatActivity context;
    final String logMessage;
    final TextView sendLogsText;
    final RelativeLayout sendLogsImgLayout;
}
