/*
 * Hosts the about-application screen. onCreate inflates the layout, hides the technical-info block
 * and hands the found views to an AboutAppView controller, which then fills and refreshes them.
 * Messages, activity results and resume events are forwarded to that controller after the base
 * class has had its turn. Whenever the controller is missing, the call is logged through
 * SessionManager instead.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.AboutAppView;
import app.model.Element;
import app.session.SessionManager;
import app.text.TextUtils2;

import app.listeners.ElementSelectListener;

import ru.talvovan.app_288000054297.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A static key lets other code refer to this screen without an instance; getScreenKey returns
     * the same value.
     */
    public static String screenKey() {
        return "about_application";
    }

    private AboutAppView controller;

    @Override
    public String getScreenKey() {
        return screenKey();
    }

    @Override
    public void setupTitle() {
        super.setupTitle();
        setTitleText(TextUtils2.getStringFromContext(this, R.string.action_about_application));
        updateTitleBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets first claim on each message; the controller sees only the messages
        // the base class did not consume.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleUiMessage(msg);
        }
        // Reached only while onCreate has not yet created the controller; the message is logged
        // and reported as unhandled.
        SessionManager.logNullReference("aboutApplicationRepresentationController", "handleMessage");
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            // Forwarded after the base class has handled the result; without a controller the
            // result is only logged.
            controller.handleActivityResult(requestCode, resultCode, data);
        } else {
            SessionManager.logNullReference("aboutApplicationRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before the lookups below; findViewById returns null for any id
        // missing from this layout.
        setContentView(R.layout.activity_about_application);

        TextViewWithCustomDraw appNameText = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
        ImageView appIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw buildDescText = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw buildInfoText = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
        ImageView upgradeImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView upgradeInfoText = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout upgradeLay = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView playMarketImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView playMarketUpgradeImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView playMarketUpgradeText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout playMarketUpgradeLay = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView appsScrollView = (ScrollView) findViewById(R.id.aboutAppScrollView);
        ImageView techImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
        LinearLayout techLay = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        // Hidden straight away when the layout contains it; the null check tolerates layouts
        // without this block.
        if (techLay != null) {
            techLay.setVisibility(View.GONE);
        }
        TextView techText = (TextView) findViewById(R.id.aboutAppInfoTechText);

        // Element selections from the controller are routed to this activity's onElementSelected.
        // The Host is an empty anonymous implementation, which compiles only because Host declares
        // no abstract methods.
        controller = new AboutAppView(this, new ElementSelectListener() {
            @Override
            public void onSelected(Element element, int pos) {
                onElementSelected(element, pos);
            }
        }, new AboutAppView.Host() {
        });
        // Views are passed by position, so their order must match the bindViews parameter list;
        // several share a type, and a swap would compile without error.
        controller.bindViews(appNameText, appIcon, buildDescText, buildInfoText, upgradeImg,
                upgradeInfoText, upgradeLay, appsScrollView, techImg, techText,
                playMarketImg, playMarketUpgradeImg, playMarketUpgradeText, playMarketUpgradeLay);
        // Both calls come after bindViews, so the controller already holds every view when it
        // first updates them.
        controller.notifyClosed();
        controller.refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after super.onResume(); a missing controller is logged rather than
        // dereferenced.
        if (controller != null) {
            controller.onResume();
        } else {
            SessionManager.logNullReference("aboutApplicationRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String getScreenName() {
        return "AboutApplicationActivity";
    }
}
