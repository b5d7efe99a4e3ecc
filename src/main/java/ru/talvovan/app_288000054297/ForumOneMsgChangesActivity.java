/*
 * Screen listing the change history of one forum message through a MessageListController attached
 * to the list view. The element id pair and the message serial and number ids are read from the
 * params bundle on create, and saveState writes them back under the same keys. The toolbar title
 * and messages the parent does not handle are delegated to the controller.
 */
package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import app.contacts.MessageListController;

import app.ui.BundleUtils;

import app.model.Element;

import app.session.SessionManager;

/*
*
* Активити для показа данных по истории (журналу) изменения сообщений форума (топиков вообще).
*
* */
public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener {

    private MessageListController controller;
    /**
     * Each id stays -1 when not supplied; extraId is never read from the bundle.
     */
    private int elementSubId = -1;
    private int elementId = -1;
    private int serId = -1;
    private int numId = -1;
    private int extraId = -1;

    @Override
    public void initToolbar() {
        super.initToolbar();
        setToolbarTitle(controller.getTitle());
        refreshToolbar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1st try the parent:
        if (super.handleMessage(msg))
            return true;

        // A null controller is logged and the message is reported as unhandled.
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            SessionManager.logNullReference("forumOneMsgChangesRepresentationController", "handleMessage");
        } // if

        return false;
    }

    @Override
    public void onClick(View v) {
    } // onClick

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View baseLayout = BaseActivity.getInflater(this).inflate(R.layout.activity_one_forum_msg_changes_history, null);
        setContentView(baseLayout);

        ListView msgsListView = (ListView) baseLayout.findViewById(R.id.forumMsgChangesListView);

        elementSubId = -1;
        elementId = -1;
        serId = -1;
        numId = -1;
        extraId = -1;

        // Извлекаем параметры
        final Bundle locBundle = getParamsBundle(savedInstanceState);
        if (locBundle != null) {
            // The element string is split into a major part, used as elementId, and a minor part,
            // used as elementSubId.
            final SessionManager.IntPair longParsed = Element.parseElementId(BundleUtils.getString(locBundle, "bundle_param_element", ""));
            elementId = longParsed.major;
            elementSubId = longParsed.minor;

            serId = BundleUtils.getInt(locBundle, "forum_msg_ser_id", -1);
            numId = BundleUtils.getInt(locBundle, "forum_msg_num_id", -1);
        } // if

        // Created even without a bundle, in which case all ids are -1.
        controller = new MessageListController(this, elementSubId, elementId, serId, numId, extraId);
        controller.attach(msgsListView);
    } // OnCreate

    @Override
    public void saveState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        try {
            // Uses the keys onCreate reads, so the ids survive recreation; any failure here is
            // ignored.
            BundleUtils.putString(savedInstanceState, "bundle_param_element", Element.formatIdPair(elementId, elementSubId));
            BundleUtils.putInt(savedInstanceState, "forum_msg_ser_id", serId);
            BundleUtils.putInt(savedInstanceState, "forum_msg_num_id", numId);
        } catch (Exception e) {
        }
    } // saveState

    @Override
    public String getScreenName() {
        return String.format("FontAdjustmentActivity:element=%d:%d;msg=%d:%d", elementId, elementSubId, serId, numId);
    }
} // ForumOneMsgChangesActivity
