/*
 * Settings screen that inflates its layout, looks up every settings widget and hands them all to a
 * SettingsFragment controller. The activity also passes three callbacks into the controller. The
 * about and tech callbacks open their own screens through BaseActivity.launchActivity, while the
 * account callback opens the account dialog for the current session id. Lifecycle events are
 * forwarded to the controller in a fixed order: onResume reloads its edit links, and onPause saves
 * everything before the base pause. Messages and activity results reach the controller only after
 * the base class has handled them, and a missing controller is only logged.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.SettingsFragment;

import app.session.NetClient;
import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.LinkPatterns;

/**
 * onClick is implemented with an empty body, so clicks routed to this activity as a listener have
 * no effect.
 */
public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener {
    // выставляем имя страницы
    public static String getSettingsPageKey() {
        // Static so the key can be read without an instance; getPageKey returns the same value.
        return "main:settings";
    }
    @Override
    public String getPageKey() {
        return getSettingsPageKey();
    };

    // имя экрана
    @Override
    public String getScreenName() {
        return "ApplicationSettingsActivity";
    };

    /**
     * Created once in onCreate and kept for the activity's lifetime; each forwarding method below
     * checks it for null and only logs if it is absent.
     */
    private SettingsFragment controller;


    @Override
    public void setupTitle() {
        super.setupTitle();
        // Base title setup runs first, then the text is replaced from a string resource and the
        // bar is updated, in that order.
        setTitleText(TextUtils2.getStringFromContext(this,R.string.action_application_settings));
        updateTitleBar();
    }

    // создание
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede every findViewById below, because the lookups search the view tree this
        // call inflates.
        setContentView(R.layout.activity_application_settings);

        //контейнер с содержимым настроек
        LinearLayout appSettingTotalLayout = (LinearLayout)this.findViewById(R.id.appSettingTotalLayout);

        //заголовок информации обо мне
        TextView settingsMyInformationCaption = (TextView)this.findViewById(R.id.appSettingsMyInformationCaption);
        // findViewById returns null for any id missing from this layout, and such nulls go to
        // bindViews unchecked.
        TextView appElementSettingsLinkCaption = (TextView)this.findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner startPageSpinner = (Spinner)this.findViewById(R.id.appSettingsStartPageSpinner);
        TextView startPageCaption = (TextView)this.findViewById(R.id.appSettingsStartPageCaption);
        LinearLayout homePageTotalLayout = (LinearLayout)this.findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox homePageCheckBox = (CheckBox)this.findViewById(R.id.appSettingsHomePageCheckBox);
        TextView homePageCaption = (TextView)this.findViewById(R.id.appSettingsHomePageCaption);


        //режим тишины
        CheckBox silentModeCheckBox = (CheckBox)this.findViewById(R.id.appSettingSilentModeCheckBox);
        TextView silentModeCaption = (TextView)this.findViewById(R.id.appSettingsSilentModeCaption);
        TextView silentModeTextAbout = (TextView)this.findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView silentModeTextBefore = (TextView)this.findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView silentModeStart = (TextView)this.findViewById(R.id.appSettingsSilentModeStart);
        TextView silentModeTextBetween = (TextView)this.findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView silentModeEnd = (TextView)this.findViewById(R.id.appSettingsSilentModeEnd);
        //заголовок времени начала работы
        TextView startTimeText = (TextView)this.findViewById(R.id.appSettingsStartTimeText);
        //спиннер выбора рабочего времени
        Spinner startTimeSpinner = (Spinner)this.findViewById(R.id.appSettingsStartTimeSpinner);
        //картинка спинера
        ImageView startTimeSpinnerImg = (ImageView)this.findViewById(R.id.appSettingsStartTimeSpinnerImg);

        //контейнеры техническая страница и аккаунт
        LinearLayout accountLayout = (LinearLayout)this.findViewById(R.id.appSettingsAccountLayout);
        LinearLayout techLayout = (LinearLayout)this.findViewById(R.id.appSettingsTechLayout);
        ImageView accountImg = (ImageView)this.findViewById(R.id.appSettingsAccountImg);
        ImageView techImg = (ImageView)this.findViewById(R.id.appSettingsTechImg);

        ImageView aboutImg = (ImageView)this.findViewById(R.id.appSettingsAboutImg);
        TextView accountText = (TextView)this.findViewById(R.id.appSettingsAccountText);
        TextView techText = (TextView)this.findViewById(R.id.appSettingsTechText);
        TextView aboutText = (TextView)this.findViewById(R.id.appSettingsAboutText);

        //блэк лист
        LinearLayout blackListLayout = (LinearLayout)this.findViewById(R.id.appSettingsBlackListLayout);
        ImageView blackListImg = (ImageView)this.findViewById(R.id.appSettingsBlackListImg);
        TextView blackListText = (TextView)this.findViewById(R.id.appSettingsBlackListText);

        ImageView startPageSpinnerImg = (ImageView)this.findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout startPageSpinnerLayout = (LinearLayout)this.findViewById(R.id.appSettingsStartPageSpinnerLayout);


        CheckBox showReportDialogCheckBox = (CheckBox)this.findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView showReportDialogText = (TextView)this.findViewById(R.id.appSettingsShowReportDialogText);

        //главная страница
        ScrollView scrollView = (ScrollView)this.findViewById(R.id.appSettingScrollView);
        Spinner homePageSpinner = (Spinner)this.findViewById(R.id.appSettingsHomePageSpinner);
        ImageView homePageSpinnerImg = (ImageView)this.findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout homePageSpinnerLayout = (LinearLayout)this.findViewById(R.id.appSettingsHomePageSpinnerLayout);




        // Each anonymous listener forwards to a method of this activity, so the controller
        // triggers navigation through these callbacks while the activity does the launching.
        controller = new SettingsFragment(this, new SettingsFragment.AboutListener() {
            @Override
            public void onAction() {
                openAboutScreen();
            }
        }, new SettingsFragment.TechListener() {
            @Override
            public void onAction() {
                openTechInfoScreen();
            }
        }, new SettingsFragment.AccountListener() {
            @Override
            public void onAction() {
                // The account callback runs showStartPageDialog, which opens the account dialog
                // rather than a separate start-page screen.
                showStartPageDialog();
            }
        });



        // Argument order must match the bindViews parameter list exactly; many arguments share a
        // type, such as TextView or ImageView, so a reordering would swap views without a compile
        // error.
        controller.bindViews(appSettingTotalLayout,
                settingsMyInformationCaption,
                appElementSettingsLinkCaption,
                startPageSpinner,
                startPageCaption,
                homePageTotalLayout,
                homePageCheckBox,
                homePageCaption,
                silentModeCheckBox,
                silentModeCaption,
                silentModeTextAbout,
                silentModeTextBefore,
                silentModeStart,
                silentModeTextBetween,
                silentModeEnd,
                startTimeText,
                startTimeSpinner,
                startTimeSpinnerImg,
                accountLayout,
                techLayout,
                accountImg,
                techImg,
                aboutImg,
                accountText,
                techText,
                aboutText,
                startPageSpinnerImg,
                startPageSpinnerLayout,
                showReportDialogCheckBox,
                showReportDialogText,
                scrollView,
                homePageSpinner,
                homePageSpinnerImg,
                homePageSpinnerLayout,
                blackListLayout,
                blackListImg,
                blackListText
        );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, including the return from the about or tech screen, so the edit
        // links are reloaded each time the screen becomes active.
        if(controller!=null){
            controller.reloadEditLinks();
        }
    }

    @Override
    public void onPause() {
        // Saving happens before super.onPause on every pause, so leaving the screen in any way
        // stores the settings; with no controller, only a null-reference log is written.
        if (controller != null) {
            controller.saveAll();
        } else {
            SessionManager.logNullReference("applicationSettingsRepresentationController", "onPause");
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // колбэк клика
    @Override
    public void onClick(View v) {
    }

    // получение сообщений
    @Override
    public boolean handleMessage(Message msg) {
        // The base class is given the message first, and only messages it does not consume reach
        // the controller; with no controller, false is returned after logging.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleEvent(msg);
        }
        SessionManager.logNullReference("applicationSettingsRepresentationController", "handleMessage");
        return false;
    }

    // получение результатов активити
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Base handling runs first, then the same request code, result code and intent are passed
        // to the controller unchanged.
        super.onActivityResult(requestCode, resultCode, intent);
        if (controller != null) {
            controller.handleActivityResult(requestCode, resultCode, intent);
        } else {
            SessionManager.logNullReference("applicationSettingsRepresentationController", "onActivityResult");
        }
    }

    // ПОМОЩЬ
    @Override
    public String getHelpTopic() {
        // The help topic comes from LinkPatterns rather than from this screen's own resources.
        return LinkPatterns.getSettingsHelp();
    }


    //-------------------------------------
    // вызов экрана информации по приложению
    //-------------------------------------
    public void openAboutScreen() {
        // The string is a launch tag passed to BaseActivity.launchActivity along with the explicit
        // intent.
        BaseActivity.launchActivity(this, new Intent(this, AboutApplicationActivity.class), "asa:about_act");
    }

    //-------------------------------------
    //вызов диалога начальной страницы
    //-------------------------------------
    public void showStartPageDialog(){
        // A session id of zero or less shows nothing; any positive id goes with the constant 2 to
        // showAccountDialog. Example: id 0 returns silently, while id 15 opens the dialog for 15.
        int z = NetClient.getSessionRvsId();
        if(z > 0){
            BaseActivity.showAccountDialog(this, z, 2);
        }
    }

    //-------------------------------------
    //вызов экрана технической информации
    //-------------------------------------
    public void openTechInfoScreen(){
        // Same launch path as openAboutScreen, with its own tag.
        BaseActivity.launchActivity(this, new Intent(this, TechInfoActivity.class), "asa:tech_info");

    }

}
