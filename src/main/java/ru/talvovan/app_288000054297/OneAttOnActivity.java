/*
 * Edits a status marker for one object. onCreate reads the subtype and object id from the intent,
 * looks up the AttachmentSettings for that subtype, and binds the text field, three radio buttons
 * and three images to a StatusMarkerEditor. It then loads the stored value and sets the radio
 * margins before setting the content view. A stored value is a number before ';' followed by text,
 * keyed by object id; loadSettings splits it and applyAttachment passes it to the editor. Set
 * saves and Cancel resets the object, and both then finish; a message 66 for the same subtype
 * reloads.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.apps.AttachmentHelper;
import app.session.MessageCodes;
import app.text.TextUtils2;
import app.ui.BundleUtils;
import app.ui.StatusMarkerEditor;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {
	private int attOnSubtype;
	private int objectId;

	private StatusMarkerEditor attOnController;

    private RadioButton simpleRadio, importantRadio, doNotForgetRadio;
    private ImageView simpleImage, importantImage;
	private ImageView doNotForgetImage;
	private LinearLayout imagesLayout;

  	private AttachmentHelper.AttachmentSettings attachmentSettings;

	//

	private void adjustMargins() {
    	// Spreads the three radios to match the height of the images column. The radio heights are
    	// subtracted from the layout height, and a sixth of the remainder becomes each radio's top
    	// margin, plus a bottom margin on the last radio. For example, 300 minus 3×60 leaves 120,
    	// so m is 20; a remainder of -60 gives m = 10 because of Math.abs.
    	if (imagesLayout != null) {
    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imagesLayout.getLayoutParams();
    		//
    		imagesLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		int height = imagesLayout.getMeasuredHeight();
    		//
    		height -= measureHeight(simpleRadio) + measureHeight(importantRadio) + measureHeight(doNotForgetRadio);
    		int m = Math.abs(height / 6);
    		//
    		LinearLayout.LayoutParams simpleRadioLp = (LinearLayout.LayoutParams)simpleRadio.getLayoutParams();
    		simpleRadioLp.setMargins(0, m, 0, 0);
    		simpleRadio.setLayoutParams(simpleRadioLp);
    		//
    		LinearLayout.LayoutParams importantRadioLp = (LinearLayout.LayoutParams)importantRadio.getLayoutParams();
    		importantRadioLp.setMargins(0, m, 0, 0);
    		importantRadio.setLayoutParams(importantRadioLp);
    		//
    		LinearLayout.LayoutParams doNotForgetRadioLp = (LinearLayout.LayoutParams)doNotForgetRadio.getLayoutParams();
    		doNotForgetRadioLp.setMargins(0, m, 0, m);
    		doNotForgetRadio.setLayoutParams(doNotForgetRadioLp);
    	}
	}

    /**
     * Returns 0 for a null view, so a missing radio adds nothing to the subtraction.
     */
    private int measureHeight(View view) {
    	if (view != null) {
    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
			//
    		view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    		return view.getMeasuredHeight();
    	}
    	return 0;
    }

	private void loadSettings() {
		// With no settings, for example when there was no intent, nothing is loaded and the editor
		// keeps its initial state.
		if (attachmentSettings == null) {
			return;
		}
		// Entries are keyed by the object id as a string, and a missing entry reads as "".
		String value = attachmentSettings.getValue(String.valueOf(objectId), "");
        //
        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(value);
		//
		String attachmentValueStr = scanner.readUntilChar(';');
		String text = TextUtils2.unescapeHtml(scanner.readRest());
		int attachmentValue = TextUtils2.parseIntOrDefault(attachmentValueStr, 0);
        //
		applyAttachment(attachmentValue, text);		
	}

    private void applyAttachment(int attachmentValue, String text) {
		// A positive value is loaded with its text. Zero or a negative value loads an empty marker
		// and drops the stored text.
		if (attachmentValue > 0) {
			attOnController.load(attOnSubtype, objectId, attachmentValue, text, false);
		} else {
			attOnController.load(attOnSubtype, objectId, 0, "", false);
		}		
	}

	//---

	private void bindClick(View activityLayout, int id) {
		// A missing view is skipped; the view found is cast to Button.
		Button element = (Button)activityLayout.findViewById(id);
		if (element != null) {
			element.setOnClickListener(this);
		}
	}

	//---

    @Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		//
		setTitleText("Пометка");
		refreshActionBar();
	}

    @Override
	public boolean handleMessage(Message message) {
    	switch (message.what) {
    	case 66: {
    		// Only what 66 with arg1 equal to this subtype reloads, and the method returns false
    		// in every case.
    		if (message.arg1 == attOnSubtype) {
    			loadSettings();
    		}
    		break;
    	}
    	}
        return false;
    }
    
    //---
    
    @Override
    public void onClick(View v) {
    	boolean finish = false;
    	// Clicks on any other id do nothing and do not finish.
    	switch (v.getId()) {
    	case R.id.oneAttOnActBtnCancel:
        	finish = true;
        	attOnController.resetObject();
    		break;
    	case R.id.oneAttOnActBtnSet:
        	finish = true;
        	attOnController.save();
    		break;
    	}
    	if (finish) {
    		finish();
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        View mainView = getInflater(this).inflate(R.layout.activity_one_atton, null);
        
        // создаём контроллер
        
        attOnController = new StatusMarkerEditor(this);
        
        imagesLayout =  (LinearLayout)mainView.findViewById(R.id.oneAttOnActImages);
        EditText attOnText = (EditText)mainView.findViewById(R.id.oneAttOnActText);
        //
        simpleRadio = (RadioButton)mainView.findViewById(R.id.oneAttOnActRadioBtnSimple);
        importantRadio = (RadioButton)mainView.findViewById(R.id.oneAttOnActRadioBtnImportant);
        doNotForgetRadio = (RadioButton)mainView.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
        //
        simpleImage = (ImageView)mainView.findViewById(R.id.oneAttOnActSimpleImg);
        importantImage = (ImageView)mainView.findViewById(R.id.oneAttOnActImportantImg);		
		doNotForgetImage = (ImageView)mainView.findViewById(R.id.oneAttOnActDoNotForgetImg4);
		//
		attOnController.bindViews(attOnText,simpleRadio, importantRadio, doNotForgetRadio, simpleImage, importantImage, doNotForgetImage);
        //
		bindClick(mainView, R.id.oneAttOnActBtnSet);
		bindClick(mainView, R.id.oneAttOnActBtnCancel);
        //
		attOnSubtype = 0;
		objectId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			attOnSubtype = BundleUtils.getIntExtra(intent, "oosubtype", 0);
			objectId = BundleUtils.getIntExtra(intent, "objectID", 0);
			//
	  		String key = MessageCodes.buildKey(3, attOnSubtype);
	 		attachmentSettings = AttachmentHelper.getSettings(key);
    	}
        // Runs after bindViews, so the editor already has its views when the values load.
        loadSettings();
        //
        adjustMargins();
        //
        setContentView(mainView);
    }
    
    @Override
    public String getDebugInfo() {
    	return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", attOnSubtype, objectId);
    }
}
