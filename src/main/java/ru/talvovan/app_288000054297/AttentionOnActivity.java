/*
 * Marks list screen. It reads a reminder flag from the launching intent, then looks up the list,
 * empty-state, filter, search and preloader views. It passes these, together with an
 * element-select callback, to a MarksListScreen controller. Selecting an element calls back into
 * openElement on this activity with the element and its index. Lifecycle events, messages,
 * activity results and new intents are each forwarded to one controller method, and a missing
 * controller is only logged through SessionManager.logNullReference. Search-bar visibility changes
 * become the controller's loading state.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.MarksListScreen;

import app.listeners.ElementSelectListener;

import app.model.Element;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.BundleUtils;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static so the key can be read without an instance; getPageKey returns the same value.
     */
    public static String getMarksPageKey() {
        return "all_marks";
    }
    @Override
    public String getPageKey() {
        return getMarksPageKey();
    };

    //наименование экрана
    @Override
    public String getScreenName() {
        return "AttentionOnActivity";
    };

    @Override
    public int getDefaultTab() {
        // Returns the constant tab index 3 for every instance.
        return 3;
    }

    @Override
    public void onSearchVisibilityChanged(boolean visible) {
        // Before onCreate builds the controller, this call does nothing; afterwards the visibility
        // flag is passed straight through, so showing search sets loading to true and hiding it
        // sets loading to false.
        if (controller != null) {
            controller.setLoading(visible);
        }
    }

    /**
     * Assigned once in onCreate; every forwarding method below checks it for null before use.
     */
    private MarksListScreen controller;
    @Override
    public void setupTitle() {
        super.setupTitle();
        // Base title setup runs first, then the title is loaded from a string resource and the bar
        // is updated.
        setTitleText(TextUtils2.getStringFromContext(this,R.string.action_attention_on_name));
        updateTitleBar();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, which search its view
        // tree.
        setContentView(R.layout.other_user_marks_fragment_layout);

        // Stays false when there is no intent or when the marks_try_open_reminder extra is absent.
        boolean tryOpenReminder = false;

        Intent intent = getIntent();
        if (intent!=null){
            // Read only once here; intents delivered later through onNewIntent go to the
            // controller's onOpenIntent instead.
            tryOpenReminder = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
        }

                //базовый контейнер примененных персон
                        LinearLayout otherUserMarksBaseLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksBaseLayout);
                        //контейнер с персонами
                        LinearLayout listViewLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksListViewLayout);
                        //список персон
                        ListView listView = (ListView)this.findViewById(R.id.otherUserMarksListView);
                //скроллер для обнов
                        ScrollView noMarksScrollView = (ScrollView)this.findViewById(R.id.otherUserMarksNoMarksScrollView);
                //блок с кнопкой напоминания
                        LinearLayout noMarksReminderLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
                        //текст напоминалки
                        TextView noMarksReminderMessage = (TextView)this.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
                        //текст со ссылкой на скрытие напоминания
                        TextView noMarksReminderButtonHide = (TextView)this.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
                //текст о том, что ни одной персоны нет
                        TextView noMarksCaptionText = (TextView)this.findViewById(R.id.otherUserMarksNoMarksCaptionText);
                //текст - невидимый
                        TextView noMarksCaptionTextInvisible = (TextView)this.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
                //блок с кнопкой добавления новой персоны
                        LinearLayout noMarksAddMarkLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
                //общий контейнер сообщения
                        LinearLayout noMarksTotalLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
                //контейнер сообщения для подмены блока выбора фильтра исключений для интерфейса
                        LinearLayout noMarksDummyBottomLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
                //блок выбора фильтра исключений
                        LinearLayout filterLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksFilterLayout);
                //кнопка добавления персоны
                        ImageView addMarkImg = (ImageView)this.findViewById(R.id.otherUserMarksAddMarkImg);
                //блок, который отправляет запросы на наблюдение за персоной
                        LinearLayout sendMarkPanel = (LinearLayout)this.findViewById(R.id.otherUserMarksSendMarkPanel);
                //блок меню фильтрации цветов
                        LinearLayout colorFilterLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksColorFilterLayout);
                        // Each filter block is a layout, a spinner and an image, which are passed
                        // together to bindViews.
                        Spinner colorFilter = (Spinner)this.findViewById(R.id.otherUserMarksColorFilter);
                        ImageView colorFilterImage = (ImageView)this.findViewById(R.id.otherUserMarksColorFilterImage);
                //блок меню фильтрации напоминалок
                        LinearLayout reminderFilterLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksReminderFilterLayout);
                        Spinner reminderFilter = (Spinner)this.findViewById(R.id.otherUserMarksReminderFilter);
                        ImageView reminderFilterImage = (ImageView)this.findViewById(R.id.otherUserMarksReminderFilterImage);
                        //контейнер параметров поиска
                        LinearLayout searchLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksSearchLayout);
                //контейнер навигации поиска при включенном режиме поиска - текущая позиция, ближайшие найденные и прочее
                        LinearLayout searchNavigationLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksSearchNavigationLayout);
                        //крестик закрытия
                        LinearLayout searchCloseLay = (LinearLayout)this.findViewById(R.id.otherUserMarksSearchCloseLay);
                        //кнопка закрытия контейнера с информацией по поиску
                        ImageView searchClose = (ImageView)this.findViewById(R.id.otherUserMarksSearchClose);
                //контейнер со строкой редактирования поиска
                        LinearLayout searchEditLayout = (LinearLayout)this.findViewById(R.id.otherUserMarksSearchEditLayout);
                        //строка поиска
                        EditText searchText = (EditText)this.findViewById(R.id.otherUserMarksSearchText);
                        // The search button is hidden right after the lookup; the null check
                        // covers a layout without this id, and the same reference, null or not, is
                        // still passed to the controller.
                        ImageView searchBtn = (ImageView)this.findViewById(R.id.otherUserMarksSearchBtn);
                        if (searchBtn != null) {
                            searchBtn.setVisibility(View.GONE);
                        }
                        ImageView searchProgress = (ImageView)this.findViewById(R.id.otherUserMarksSearchProgress);
                        //кнопка запуска поиска
                        ImageView searchBtnDefault = (ImageView)this.findViewById(R.id.otherUserMarksSearchBtnDefault);
                        LinearLayout searchBtnLay = (LinearLayout)this.findViewById(R.id.otherUserMarksSearchBtnLay);
                        //кнопка запуска поиска из фильтров
                        ImageView searchBtnFromFilters = (ImageView)this.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
                        //кнопка идти к предыдущему результату
                        ImageView searchNavigationPrevBtn = (ImageView)this.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
                        //кнопка идти к следующему результату
                        ImageView searchNavigationNextBtn = (ImageView)this.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
                        //надпись - текущая позиция
                        TextView searchNavigationText = (TextView)this.findViewById(R.id.otherUserMarksSearchNavigationText);
                        // Like every lookup here, a missing id yields null, which is passed on to
                        // the controller unchecked.
                        LinearLayout preloaderLayout = (LinearLayout)this.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
                        ImageView preloaderImageView = (ImageView)this.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);


        // tryOpenReminder goes into the constructor, so the controller has it before its views are
        // bound.
        controller = new MarksListScreen(this, new ElementSelectListener() {
            @Override
            public void onElementSelected(Element element, int index) {
                // The qualified this refers to the activity rather than the anonymous listener, so
                // the selected element and its index reach the activity's openElement.
                AttentionOnActivity.this.openElement(element, index);
            }
        }, tryOpenReminder);
        // Argument order must match the bindViews parameter list; the literal null fills the slot
        // after addMarkImg, so the controller receives no view there.
        controller.bindViews(
                otherUserMarksBaseLayout,
                listViewLayout,
                listView,
                noMarksScrollView,
                noMarksReminderLayout,
                noMarksReminderMessage,
                noMarksReminderButtonHide,
                noMarksCaptionText,
                noMarksCaptionTextInvisible,
                noMarksAddMarkLayout,
                noMarksTotalLayout,
                noMarksDummyBottomLayout,
                filterLayout,
                addMarkImg,
                null,
                sendMarkPanel,
                searchLayout,
                searchNavigationLayout,
                searchCloseLay,
                searchClose,
                searchEditLayout,
                searchText,
                searchBtn,
                searchProgress,
                searchBtnDefault,
                searchNavigationPrevBtn,
                searchNavigationNextBtn,
                searchNavigationText,
                colorFilterLayout,
                colorFilter,
                colorFilterImage,
                searchBtnLay,
                searchBtnFromFilters,
                reminderFilterLayout,
                reminderFilter,
                reminderFilterImage,
                preloaderLayout,
                preloaderImageView
        );

    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a controller, only a log entry carrying the controller label and the callback
        // name is written; the same pattern repeats in the methods below.
        if (controller != null) {
            controller.onShow();
        } else {
            SessionManager.logNullReference("attentionOnRepresentationController", "onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The base pause runs first, then the controller method is invoked.
        if (controller != null) {
            controller.onResume();
        } else {
            SessionManager.logNullReference("attentionOnRepresentationController", "onPause");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Across one visible period the controller receives onHide at start, onShow at resume,
        // onResume at pause and clearSearchFlag at stop, in that order.
        if (controller != null) {
            controller.onHide();
        } else {
            SessionManager.logNullReference("attentionOnRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            // Invoked after super.onStop has completed.
            controller.clearSearchFlag();
        } else {
            SessionManager.logNullReference("attentionOnRepresentationController", "onStop");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class is given the message first; the controller sees only messages the base
        // class does not consume, and false is returned when no controller exists.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        }
        SessionManager.logNullReference("attentionOnRepresentationController", "handleMessage");
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Forwarded after base handling, with the request code, result code and data unchanged.
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, resultData);
        } else {
            SessionManager.logNullReference("attentionOnRepresentationController", "onActivityResult");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super.onNewIntent does not replace what getIntent returns, so a new intent reaches the
        // controller only through this call, and the reminder flag read in onCreate is not read
        // again.
        if (controller != null) {
            controller.onOpenIntent(intent);
        } else {
            SessionManager.logNullReference("attentionOnRepresentationController", "onNewIntent");
        }
    }

    /**
     * Required by OnClickListener; clicks routed here do nothing.
     */
    @Override
    public void onClick(View v) {
    }

}
