/*
 * Shows one of three font-adjustment screens, picked by an integer read from the launching Intent:
 * 0 for contacts, 1 for messages, 2 for marks. onCreate inflates the matching layout and creates a
 * FontSettingsPanel whose callback finishes the activity. It then looks up only the views that
 * belong to the chosen layout and hands all of them to the panel in a single setViews call,
 * passing null for the views of the other two screens. The lifecycle hooks after onCreate defer to
 * the panel: onStart refreshes it, invalidateActionBar takes its title, and the back key asks it
 * whether to hold the exit for unsaved changes.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;

import app.session.SessionManager;

import app.ui.BundleUtils;
import app.ui.TextScaler;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the inflated layout, and every view lookup in onCreate goes through it; it is set
     * before setContentView so the same tree is both shown and searched.
     */
    private View rootView = null;
    /**
     * Created once in onCreate, after the content view is set; the later hooks guard against null
     * and only log when it is missing.
     */
    private FontSettingsPanel controller;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Defaults to 0, so a missing Intent or a missing extra opens the contacts screen.
        int type = 0;
        Intent intent = getIntent();
        if (intent != null) {
            type = BundleUtils.getInt(intent, "font_adjustment_type", 0);
        }

        // layoutForType must agree with the switch below; both read the same type value.
        rootView = inflaterFor(this).inflate(layoutForType(type), null);
        setContentView(rootView);

        // Closing is routed through this callback, so the panel can end the screen, for example
        // after saving, by calling onClose, which finishes the activity.
        controller = new FontSettingsPanel(this, type, new FontSettingsPanel.Callback() {
            @Override
            public void onClose() {
                FontAdjustmentActivity.this.finish();
            }
        });

        // Every reference starts as null, and each case fills only the ones its own layout holds.
        // The rest reach setViews as null, so for type 1 all contacts and marks arguments are
        // null.
        LinearLayout contactsMainLayout = null;
        TextView contactUserName = null;
        TextView contactOrgName = null;
        TextView contactGroupName = null;
        ImageView contactGroupImg = null;
        Button contactUserSizeDec = null;
        Button contactUserSizeInc = null;
        Button contactOrgSizeDec = null;
        Button contactOrgSizeInc = null;
        Button contactGroupSizeDec = null;
        Button contactGroupSizeInc = null;

        LinearLayout messagesMainLayout = null;
        LinearLayout msgLayout = null;
        TextView messagesText = null;
        TextView messagesDate = null;
        Button messagesTextSizeDec = null;
        Button messagesTextSizeInc = null;
        Button messagesDateSizeDec = null;
        Button messagesDateSizeInc = null;
        Button messagesLineSpacingSizeDec = null;
        Button messagesLineSpacingSizeInc = null;

        LinearLayout marksMainLayout = null;
        TextView marksText = null;
        Button saveButton = null;

        EditText contactUserSizeValue = null;
        EditText contactOrgSizeValue = null;
        EditText contactGroupSizeValue = null;

        EditText messagesTextSizeValue = null;
        EditText messagesDateSizeValue = null;
        EditText messagesLineSpacingSizeValue = null;

        EditText marksTextSizeValue = null;
        EditText marksLineSpacingValue = null;

        // There is no default branch: for a type outside 0 to 2, the contacts layout is inflated
        // but no views are looked up, and setViews receives only nulls.
        switch (type) {

            case 0:
                // The captions get the large text size through TextScaler and are not kept,
                // because setViews has no parameter for them.
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.fontAdjustContactUserSizeCaption));
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.fontAdjustContactOrgSizeCaption));

                contactsMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustContactsMainLayout);
                contactUserName = (TextView) rootView.findViewById(R.id.fontAdjustContactUserName);
                contactOrgName = (TextView) rootView.findViewById(R.id.fontAdjustContactOrgName);
                contactGroupName = (TextView) rootView.findViewById(R.id.fontAdjustContactGroupName);
                contactGroupImg = (ImageView) rootView.findViewById(R.id.fontAdjustContactGroupImg);

                contactUserSizeDec = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
                contactUserSizeInc = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
                contactUserSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactUserSizeValue);

                contactOrgSizeDec = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
                contactOrgSizeInc = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
                contactOrgSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactOrgSizeValue);

                contactGroupSizeDec = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
                contactGroupSizeInc = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
                contactGroupSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactGroupSizeValue);

                saveButton = (Button) rootView.findViewById(R.id.fontAdjustContactSave);
                break;

            case 1:
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));

                messagesMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMainLayout);
                msgLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMsgLayout);
                messagesText = (TextView) rootView.findViewById(R.id.fontAdjustMessagesText);
                // Only the sample message text is set to the medium size here; the date keeps the
                // size given in its layout.
                TextScaler.setMediumTextSize(messagesText);
                messagesDate = (TextView) rootView.findViewById(R.id.fontAdjustMessagesDate);

                messagesTextSizeDec = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
                messagesTextSizeInc = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
                messagesTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);

                messagesDateSizeDec = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
                messagesDateSizeInc = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
                messagesDateSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);

                messagesLineSpacingSizeDec = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
                messagesLineSpacingSizeInc = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
                messagesLineSpacingSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);

                saveButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesSave);
                break;

            // The marks screen stores its size and line-spacing buttons in the messages button
            // variables, and its sample container in msgLayout. For type 2, the messages slots in
            // setViews therefore carry the marks controls, while the date buttons stay null.
            case 2:
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.marksTextSizeCaptionText));
                TextScaler.setLargeTextSize(rootView.findViewById(R.id.marksLineSpacingCaptionText));

                marksMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMainLayout);
                msgLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMsgLayout);
                marksText = (TextView) rootView.findViewById(R.id.fontAdjustMarksText);

                messagesTextSizeDec = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
                messagesTextSizeInc = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
                marksTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksTextSizeValue);

                messagesLineSpacingSizeDec = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
                messagesLineSpacingSizeInc = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
                marksLineSpacingValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);

                saveButton = (Button) rootView.findViewById(R.id.fontAdjustMarksSave);
                break;
        }

        // The arguments are matched by position, so their order must follow the parameter list of
        // setViews exactly. The null after saveButton fills a slot that this activity never
        // supplies on any screen.
        controller.setViews(contactsMainLayout, contactUserName,
                    contactOrgName, contactGroupName, contactGroupImg,
                    contactUserSizeDec, contactUserSizeInc, contactOrgSizeDec, contactOrgSizeInc,
                    contactGroupSizeDec, contactGroupSizeInc,
                    messagesMainLayout, msgLayout, messagesText, messagesDate,
                    messagesTextSizeDec, messagesTextSizeInc, messagesDateSizeDec, messagesDateSizeInc,
                    messagesLineSpacingSizeDec, messagesLineSpacingSizeInc,
                    marksMainLayout, marksText, saveButton, null,
                    contactUserSizeValue, contactOrgSizeValue, contactGroupSizeValue,
                    messagesTextSizeValue, messagesDateSizeValue, messagesLineSpacingSizeValue,
                    marksTextSizeValue, marksLineSpacingValue);
    }

    /**
     * Maps the screen type to a layout: 1 gives messages, 2 gives marks, and every other value,
     * including 0 and negatives, gives contacts.
     */
    private int layoutForType(int type) {
        if (type == 1) {
            return R.layout.font_adjustment_messages;
        } else if (type == 2) {
            return R.layout.font_adjustment_marks;
        }
        return R.layout.font_adjustment_contacts;
    }

    @Override
    public void invalidateActionBar() {
        // The superclass step runs first; the title is then taken from the panel, or is an empty
        // string when the panel is null, and updateActionBar pushes it to the bar.
        super.invalidateActionBar();
        String title = "";
        if (controller != null) {
            title = controller.getTitle();
        } else {
            SessionManager.logNullReference("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
        }
        setActionBarTitle(title);
        updateActionBar();
    }

    @Override
    public void onStart() {
        // This runs on every start, including a return from another activity, so the panel is
        // refreshed each time the screen becomes visible again, not only after onCreate.
        super.onStart();

        if (controller != null) {
            controller.refresh();
        } else {
            SessionManager.logNullReference("fontAdjustmentRepresentationController", "onStart");
        }
    }

    @Override
    public void onBackPressed() {
        // A true result from promptSaveChanges means the panel has taken over the exit, so the
        // back press is consumed. A false result, or a missing panel, falls through to the default
        // back behaviour, which closes the activity.
        if (controller != null) {
            if (controller.promptSaveChanges()) {
                return;
            }
        } else {
            SessionManager.logNullReference("fontAdjustmentRepresentationController", "onBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public String getScreenName() {
        return "ForumOneMsgChangesActivity";
    }
}
