/*
 * Composes or edits a forum message through PostComposer. onCreate sets medium text sizes and
 * resets every id to its default. It reads from the intent the action type, the element id pair
 * and, for action types 1 and 2, the message ser and num ids. It then builds the composer, which
 * finishes the activity when posting completes, and binds the views to it. The title and message
 * handling are delegated to the composer, and saveState writes the values back under the same
 * keys, keeping element and message ids only when they are positive.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.PostComposer;
import app.model.Element;
import app.session.SessionManager;
import app.ui.BundleUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity {

    private PostComposer messageController;

    private int elementNum;
    private int elementSer;
    private int actionType;
    private int tempModSerId;
    private int tempModNumId;
    private int tempModOwnerSer;
    private int tempModOwnerNum;
    private int tempModSubId;
    private int tempModSubNum;

    // --- from interface ---

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        //
        String title;
        if (messageController != null) {
            title = messageController.getTitle();
        } else {
            title = "";
            SessionManager.logNullReference("forumMessageRepresentationController", "invalidateActionBarForActivity");
        }
        //
        setTitleText(title);
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) return true;
        if (messageController != null) {
            return messageController.handleMessage(message);
        } else SessionManager.logNullReference("forumMessageRepresentationController", "handleMessage");
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //
        View mainView = getInflater(this).inflate(R.layout.activity_one_forum_message, null);
        setContentView(mainView);

        CheckBox checkBoxImportant = (CheckBox) mainView.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView caption = (TextView) mainView.findViewById(R.id.oneForumMessageCaption);
        EditText msgSubject = (EditText) mainView.findViewById(R.id.oneForumMessageSubjectValue);
        EditText msgText = (EditText) mainView.findViewById(R.id.oneForumMessageText);
        ScrollView ftscrollView = (ScrollView) mainView.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout ftFlowLayout = (FlowLayout) mainView.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView tvSaveBtn = (TextView) mainView.findViewById(R.id.oneForumMessageSaveBtnTxt);
        //
        ViewUtils.setMediumTextSize(checkBoxImportant);
        ViewUtils.setMediumTextSize(caption);
        ViewUtils.setMediumTextSize(msgSubject);
        ViewUtils.setMediumTextSize(msgText);
        ViewUtils.setMediumTextSize(tvSaveBtn);

        // These are the defaults used without an intent. The owner and sub fields are never read
        // from the intent, so they always reach the composer as 0.
        actionType = -1;
        elementNum = -2;
        elementSer = -1;
        tempModSerId = 0;
        tempModNumId = 0;
        tempModOwnerSer = 0;
        tempModOwnerNum = 0;
        tempModSubId = 0;
        tempModSubNum = 0;
        //
        Intent intent = getIntent();
        if (intent != null) {
            actionType = BundleUtils.getIntExtra(intent, "forum_action_type", -1);
            String key = BundleUtils.getStringExtra(intent, "bundle_param_element", "");
            // The parsed pair supplies major as the ser and minor as the num; the composer
            // receives num before ser.
            SessionManager.IntPair iPair = Element.parseElementId(key);
            elementNum = iPair.minor;
            elementSer = iPair.major;
            // Message ids are read only for action types 1 and 2; every other type keeps 0.
            if (actionType == 1 ||
                    actionType == 2) {
                tempModSerId = BundleUtils.getIntExtra(intent, "forum_msg_ser_id", 0);
                tempModNumId = BundleUtils.getIntExtra(intent, "forum_msg_num_id", 0);
            }
        }
        messageController = new PostComposer(
                this,
                new PostComposer.PostFinishedListener() {
                    @Override
                    public void onFinished() {
                        // The composer signals completion through this listener, which closes the
                        // activity.
                        finish();
                    }
                }, actionType,
                elementNum,
                elementSer,
                tempModSerId,
                tempModNumId,
                tempModOwnerSer,
                tempModOwnerNum,
                tempModSubId,
                tempModSubNum
        );
        //
        messageController.bindViews(
                checkBoxImportant,
                caption,
                msgSubject,
                msgText,
                ftscrollView,
                ftFlowLayout,
                tvSaveBtn
        );
    }

    @Override
    public void saveState(Bundle instanceState) {
    	if (instanceState == null) return;
    	try {
            BundleUtils.putInt(instanceState, "forum_action_type", actionType);
            // The element is written only when both parts are positive, so the defaults -2 and -1
            // are never saved.
            if (elementNum > 0 && elementSer > 0) {
                BundleUtils.putString(instanceState, "bundle_param_element", Element.formatIdPair(elementSer, elementNum));
            }
            // Zero ids are left out; the 0 default used when reading these extras gives the same
            // value back.
            if (tempModSerId > 0) {
                BundleUtils.putInt(instanceState, "forum_msg_ser_id", tempModSerId);
            }
            if (tempModNumId > 0) {
                BundleUtils.putInt(instanceState, "forum_msg_num_id", tempModNumId);
            }
    	} catch (Exception e) {
    	}
    }

    @Override
    public String getDebugInfo() {
        // The element is shown as ser:num, followed by the action type and the two message ids.
        return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d",
                elementSer,
                elementNum,
                actionType,
                tempModSerId,
                tempModNumId
        );
    }

}
