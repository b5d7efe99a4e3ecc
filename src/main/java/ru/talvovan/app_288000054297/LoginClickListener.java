/*
 * Handles a tap on the plain login button. If no login is running, it checks that the login and
 * password fields are not blank. It then starts BaseActivity.LoginTask with the talvovan id and
 * root info that were captured when the dialog was built.
 */
package ru.talvovan.app_288000054297;

import android.view.View;
import android.widget.Toast;

import app.text.TextUtils2;

import app.ui.AppLog;

class LoginClickListener implements View.OnClickListener {
    final LoginDialogTask task;
    final int talvovanId;
    final String rootInfo;

    LoginClickListener(LoginDialogTask loginDialogTask, int loginTalvovanId, String loginRootInfo) {
        this.task = loginDialogTask;
        this.talvovanId = loginTalvovanId;
        this.rootInfo = loginRootInfo;
    }

    public void onClick(View v) {
        // loginInProgress is shared with LoginWithOrgClickListener, so while it is true, taps on
        // either button do nothing. It is set below only after both fields pass their checks.
        if (!this.task.activity.loginInProgress) {
            String mLogin = BaseActivity.getEnteredLogin();
            if (TextUtils2.isBlank(mLogin)) {
                AppLog.logWarning("BA", "bLogin click no login!!!");
                // A blank field gets a short toast and focus moves back to that field. The login
                // is checked first, so a form with both fields blank only reports the login.
                Toast.makeText(this.task.activity, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043b\u043e\u0433\u0438\u043d", Toast.LENGTH_SHORT).show();
                BaseActivity.requestFieldFocus(BaseActivity.editLogin);
                return;
            }
            String mPwd = BaseActivity.getEnteredPassword();
            if (TextUtils2.isBlank(mPwd)) {
                AppLog.logWarning("BA", "bLogin click no pwd!!!");
                Toast.makeText(this.task.activity, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c", Toast.LENGTH_SHORT).show();
                BaseActivity.requestFieldFocus(BaseActivity.editPassword);
                return;
            }
            // The loading view and the flag are set before the task starts, so a second tap during
            // the request is ignored. This passes false where the organisation listener passes
            // true, and passes the root info fixed at dialog build time.
            BaseActivity.setLoginLoading(true);
            this.task.activity.loginInProgress = true;
            new BaseActivity.LoginTask(this.task.activity, mLogin, mPwd, this.talvovanId, this.rootInfo, false, this.task.orgInfo).execute(new Void[0]);
        }
    }
}
