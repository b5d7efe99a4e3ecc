/*
 * Handles a tap on the login-with-organisation button. It reads the organisation chosen in the
 * spinner, derives its talvovan number and checks that the login and password fields are not
 * blank. It then starts BaseActivity.LoginTask with true and the chosen organisation in place of
 * root info.
 */
package ru.talvovan.app_288000054297;

import android.view.View;
import android.widget.Toast;

import app.model.Element;

import app.text.TextUtils2;

import app.ui.AppLog;

class LoginWithOrgClickListener implements View.OnClickListener {
    final LoginDialogTask task;

    LoginWithOrgClickListener(LoginDialogTask loginDialogTask) {
        this.task = loginDialogTask;
    }

    public void onClick(View v) {
        if (!this.task.activity.loginInProgress) {
            // The organisation is read and converted before the field checks, so this work runs
            // even when the tap is rejected because a field is blank.
            String mGroup = BaseActivity.getSelectedOrg();
            int talvovanId = Element.getTalvovanNumber(mGroup);
            String mLogin = BaseActivity.getEnteredLogin();
            if (TextUtils2.isBlank(mLogin)) {
                AppLog.logWarning("BA", "bLoginWithOrg click no login!!!");
                Toast.makeText(this.task.activity, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043b\u043e\u0433\u0438\u043d", Toast.LENGTH_SHORT).show();
                BaseActivity.requestFieldFocus(BaseActivity.editLogin);
                return;
            }
            String mPwd = BaseActivity.getEnteredPassword();
            if (TextUtils2.isBlank(mPwd)) {
                AppLog.logWarning("BA", "bLoginWithOrg click no pwd!!!");
                Toast.makeText(this.task.activity, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c", Toast.LENGTH_SHORT).show();
                BaseActivity.requestFieldFocus(BaseActivity.editPassword);
                return;
            }
            // This uses the with-group loading view rather than the plain one, then sets the
            // shared flag that makes both login listeners ignore further taps.
            BaseActivity.setLoginWithGroupLoading(true);
            this.task.activity.loginInProgress = true;
            new BaseActivity.LoginTask(this.task.activity, mLogin, mPwd, talvovanId, mGroup, true, this.task.orgInfo).execute(new Void[0]);
        }
    }
}
