/*
 * Drives a post editor in one of three modes: 0 for a new post, 1 to edit an existing post, 2 to
 * reply to one. For modes 1 and 2, the constructor stores the ids and reads the source post's row
 * into draft fields. bindViews must be called next: it receives the widgets, then runs setupViews
 * and updateReplyHeader. These fill the fields and split trailing [files_json] and [attachment]
 * blocks off the draft body into attachment previews. On submit, input is validated, subject,
 * body, attachment markup and files JSON are put back together in sendPost and saved through
 * ChannelStorage, and the finish listener is called.
 */
package app.contacts;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.apps.ChannelStorage;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.Job;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BitmapLoader;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.FlowLayout;

/**
 * Owns post composition state and save/publish behavior.
 */
public class PostComposer {
	/**
	 * Called by finish(), which runs after sendPost returns true on submit or when a job message
	 * with status 0 arrives.
	 */
	public interface PostFinishedListener {
		void onFinished();
	}

	private BaseActivity activity;
	private Handler handler;
	private PostFinishedListener listener;

	private TextView replyLabel;
	private EditText subjectField;
	private EditText bodyField;
	private CheckBox subscribeCheckBox;
	private ScrollView attachmentScroll;
	private FlowLayout attachmentsLayout;
	private TextView submitButton;

	/**
	 * Selects behaviour in the constructor, sendPost, setupViews, updateReplyHeader,
	 * buildAttachmentsText and getTitle; sendPost saves only for the values 0, 1 and 2.
	 */
	private int mode;
	private int forumId;
	private int topicId;
	/**
	 * Source post ids as passed in. In modes 1 and 2, loadDraft overwrites the author id, forum id
	 * and both flags with the database row, and the constructor then falls back to sourceId and
	 * sourceTopicId when author and forum both come out as 0.
	 */
	private int sourceId;
	private int sourceTopicId;
	private int sourceTopicFlag;
	private int sourceFlag;
	private int sourceAuthorId;
	private int sourceForumId;
	private int authorId;
	private int postId;
	private boolean subscribed;
	private String subject;
	private String messageText;
	/**
	 * Filled by loadDraft. setupViews strips the trailing files JSON and attachment blocks from
	 * draftBody before showing it in the body field.
	 */
	private String draftSubject;
	private String draftBody;
	/**
	 * Whole [attachment]...[/attachment] block found in the draft. buildAttachmentsText returns it
	 * unchanged in every mode except 1, where the block is rebuilt from the preview rows still
	 * shown.
	 */
	private String attachmentBlock;
	/**
	 * Trailing [files_json]...[/files_json] section cut from the draft body, kept with its markers
	 * so sendPost can append it after the attachment markup.
	 */
	private String filesJson;
	/**
	 * Body text as it stands at the end of setupViews; in mode 2, validateInput rejects a submit
	 * whose trimmed body still equals it.
	 */
	private String originalBody;
	private Element targetForum;

	/**
	 * Maps each attachment row to the link wrapped around its image, or an empty string.
	 * buildAttachmentsText reads the links, and refreshAttachment walks the keys to find rows that
	 * are still waiting for a bitmap.
	 */
	private HashMap<LinearLayout, String> attachmentLinks;

	public PostComposer(BaseActivity activity,PostFinishedListener listener,
			int mode,
			int forumId,
			int topicId,
			int channelPostId,
			int channelPostTopicId,
			int channelPostTopicFlag,
			int channelPostFlag,
			int channelPostAuthorId,
			int channelPostForumId) {

		this.targetForum = null;
		this.attachmentLinks = new HashMap<LinearLayout, String>();

		this.activity = activity;
		this.handler = activity.getHandler();
		this.listener = listener;

		this.draftSubject = "";
		this.draftBody = "";
		this.attachmentBlock = "";
		this.filesJson = "";
		this.originalBody = "";
		this.subscribed = false;

		this.mode = mode;
		this.forumId = forumId;
		this.topicId = topicId;
		this.sourceId = channelPostId;
		this.sourceTopicId = channelPostTopicId;
		this.sourceTopicFlag = channelPostTopicFlag;
		this.sourceFlag = channelPostFlag;
		this.sourceAuthorId = channelPostAuthorId;
		this.sourceForumId = channelPostForumId;

		// With either id negative there is no target forum: getTitle omits the quoted name and
		// savePost receives null.
		if (forumId >= 0 && topicId >= 0) {
			this.targetForum = ElementFactory.getElement(forumId, topicId);
		}

		switch (mode) {
		case 0:
			break;

		case 1:
			loadDraft(this.sourceId, this.sourceTopicId);
			// When the row leaves author and forum ids both at 0 (or no row was found and both
			// were passed as 0), the source post's own ids are used for them in the save.
			if (this.sourceAuthorId == 0 && this.sourceForumId == 0) {
				this.sourceAuthorId = this.sourceId;
				this.sourceForumId = this.sourceTopicId;
			}
			break;

		case 2:
			loadDraft(this.sourceId, this.sourceTopicId);
			if (this.sourceAuthorId == 0 && this.sourceForumId == 0) {
				this.sourceAuthorId = this.sourceId;
				this.sourceForumId = this.sourceTopicId;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Добавить вложения
	 */
	private int addAttachments(String fileString) {
		// Parses [img] entries from the inner attachment text and adds a preview row for each,
		// returning how many rows were added. The text read before each [img] supplies the link.
		// For "[img]A[/img][img]B[/img]", both chunks before [img] are empty, so A and B get link
		// "". The loop stops when the scanner reaches the end while looking for [img].
		int result = 0; //addedCount

		// Clears the link map even for null input; setupViews empties the flow layout before this
		// call, so stale rows are not left without links.
		attachmentLinks.clear();

		if (fileString == null) { return result; }

		ArrayList<String> attachmentURLs = new ArrayList<String>(),
	    	              attachmentImgs =new ArrayList<String>();
	    String file = fileString;
	    if (file.length()>0) {
	    	TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(file);
		    while (true) {
		    	String urlString = scanner.readUntilString("[img]");

		    	if (scanner.isEnd()) { break; };

		    	String urlLink = urlString.length()>0 ? TextUtils2.substringBetween(urlString,"[url=","]","") : "";
		    	String urlImg  = scanner.readUntilString("[/img]") ;

		    	// Entries with an empty image URL are dropped from both lists together, so index i
		    	// always pairs an image with its own link.
		    	if (urlImg.length()>0) {
		    		attachmentImgs.add(   urlImg);
		    		attachmentURLs.add(   urlLink);
		    	}
		    }
	    }

	    if (attachmentImgs.size()>0) {
	    	int count = 0;
		    for (int i=0; i<attachmentImgs.size(); i++) {
		    	boolean imageAdded = addAttachmentView( attachmentImgs.get(i), attachmentURLs.get(i) );
		    	if (imageAdded) {
		    		count++;
		    	}
		    }
		    result = count;
	    }

	    return result;
	}

	/**
	 * Builds one row tagged with the image URL: a preview plus a delete button, or a spinner when
	 * no bitmap is available yet. Returns false only when the activity is not ready; a row with a
	 * spinner still counts as added.
	 */
	private boolean addAttachmentView(String attachment,String additionalLink) {
		boolean success = false;

        // проверить готовность активити
        if ( ! BaseActivity.isActivityReady(this.activity) ) {
        	return success;
        }

		// The preview bound is the larger of the base width and height; the row height adds the
		// padding on both sides.
		int MAX_ATTACHMENT_WID = Math.max( ImageUtils.getSizes().baseWidth, ImageUtils.getSizes().baseHeight);
		int COMMON_MARGIN = TextScaler.dpToPx(10,this.activity);

		// контейнер
    	LinearLayout attachmentLayout = new LinearLayout(this.activity);
    	{
    		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT
					);

    		ll.height = MAX_ATTACHMENT_WID + 2 * COMMON_MARGIN;

			attachmentLayout.setLayoutParams(ll);
          	attachmentLayout.setTag(attachment);
          	attachmentLayout.setOrientation(LinearLayout.HORIZONTAL);
          	attachmentLayout.setGravity(Gravity.CENTER_VERTICAL);
          	attachmentLayout.setPadding(COMMON_MARGIN, COMMON_MARGIN, COMMON_MARGIN, COMMON_MARGIN);
    	}

    	// формируем ImageView и кнопку удаления
    	{
      		boolean isImgLayoutVisible = false;
      		ImageView imgLayout = new ImageView(this.activity);
    		{
    	    	Bitmap bitImg = BitmapLoader.getBitmap(null, attachment);
    	    	if (bitImg!=null) {
    	    		int bitImgHeight = bitImg.getHeight();
    	    		int bitImgWidth  = bitImg.getWidth();

    	    		int biggestSide = Math.max(bitImgHeight,bitImgWidth);
    	    		// Shrinks the longer side to the bound and keeps the aspect ratio with integer
    	    		// division. With a bound of 300, a 1200x600 image becomes 300x150 and a
    	    		// 400x800 image becomes 150x300. Images within the bound keep their size.
    	    		if (biggestSide > MAX_ATTACHMENT_WID) {

    	    			if (bitImgWidth > bitImgHeight) {
    	    				// пропорционально уменьшить высоту
    	    				bitImgHeight = bitImgHeight * MAX_ATTACHMENT_WID / bitImgWidth;
    	    				bitImgWidth  = MAX_ATTACHMENT_WID;
    	    			} else {
        	    			// пропорционально уменьшить ширину
     	    				bitImgWidth  = bitImgWidth * MAX_ATTACHMENT_WID / bitImgHeight;
    	    				bitImgHeight = MAX_ATTACHMENT_WID ;
    	    			}

    	    			bitImg = Bitmap.createScaledBitmap(bitImg, bitImgWidth, bitImgHeight, true);
    	    		}
    	    	}

     	    	// With no bitmap, the row shows only a spinner: image and delete button stay GONE
     	    	// until loadAttachmentImage fills the preview and shows them.
     	    	if (bitImg==null) {
     	    		// Прогрессбар крутить
      	    	    ProgressBar circleProgress = new ProgressBar(this.activity);
      	    	    {
      	    	    	LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
      	    	    			LinearLayout.LayoutParams.WRAP_CONTENT,
      	    	    			LinearLayout.LayoutParams.WRAP_CONTENT
      						);

      	    	    	circleProgress.setLayoutParams(ll);
      	    	    }
      	    	    attachmentLayout.addView(circleProgress);
     	    	} else {
     	    		isImgLayoutVisible = true;
     	    		imgLayout.setImageDrawable( new BitmapDrawable(activity.getResources(),bitImg) );
     	    	}
    		}
    		if (!isImgLayoutVisible) {
        		imgLayout.setVisibility( View.GONE );
    		}

    		// установить кнопку удаления вложения
    		ImageView btnDelete = new ImageView(this.activity);
    	    {

        		Drawable recycleDrawable = ImageUtils.getNamedDrawable("@drawable;vmg_talvovan_delete_email");
        		btnDelete.setImageDrawable(recycleDrawable);
        		btnDelete.setPadding(COMMON_MARGIN, 0, 0, 0);
        		// The row is stored as the button's tag so the click can remove it. Having a tag
        		// is also how loadAttachmentImage tells this button from the tagless preview.
        		btnDelete.setTag(attachmentLayout);

    			btnDelete.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					if (v!=null) {
    						removeAttachment((LinearLayout) v.getTag());
    					}

    				}
    			});

        		if (!isImgLayoutVisible) {
        			btnDelete.setVisibility(View.GONE);
        		}
    		}

 	// -- собираем вместе
   			attachmentLayout.addView(imgLayout);
   			attachmentLayout.addView(btnDelete);
   			attachmentLinks.put(attachmentLayout,additionalLink);
   			this.attachmentsLayout.addView(attachmentLayout);

   			success = true;

    	}
   		return success;
	}

	/**
	 * Reads subject and body, splits them with splitCommonPrefix into prefix (the new subject) and
	 * rest (the new body), then appends attachment markup and then files JSON. It saves through
	 * ChannelStorage and returns true for modes 0 to 2, false otherwise. Files JSON must come
	 * last, because setupViews looks for it only as a trailing block.
	 */
	private boolean sendPost() throws UnsupportedEncodingException {
		this.subject = "";
		boolean result = false;

		// A hidden or disabled subject field contributes an empty subject. This happens in reply
		// mode, or in edit mode when updateReplyHeader locks it.
		if (this.isSubjectEnabled()) {
			this.subject = this.subjectField.getText().toString();
		}

		this.messageText = this.bodyField.getText().toString();
		TextUtils2.PrefixSplit split = TextUtils2.splitCommonPrefix( this.subject, this.messageText);
		this.subject     = split.prefix;
		this.messageText = split.rest;

		this.readSubscribeChecked();

		String attachments = this.buildAttachmentsText();
		if ( attachments!=null && attachments.length()>0 ) {
			this.messageText = this.messageText + attachments;
		}

		String infoFiles = this.getFilesJson();
		if ( infoFiles!=null && infoFiles.length()>0 ) {
			this.messageText = this.messageText + infoFiles;
		}

		// Only mode 1 passes sourceId and sourceTopicId in those two positions; modes 0 and 2 pass
		// 0 for both.
		switch (this.mode) {
		case 0:
			//create new
			ChannelStorage.savePost(
					this.targetForum,
					this.subject,
					this.messageText,
					this.sourceAuthorId,
					this.sourceForumId,
					this.sourceTopicFlag,
					this.sourceFlag,
					0,
					0,
					this.subscribed,
					this.authorId);
			result = true;
			break;
		case 1:
			//edit post
			ChannelStorage.savePost(
					this.targetForum,
					this.subject,
					this.messageText,
					this.sourceAuthorId,
					this.sourceForumId,
					this.sourceTopicFlag,
					this.sourceFlag,
					this.sourceId,
					this.sourceTopicId,
					this.subscribed,
					this.authorId);
			result = true;
			break;
		case 2:
			// add reply
			ChannelStorage.savePost(
					this.targetForum,
					this.subject,
					this.messageText,
					this.sourceAuthorId,
					this.sourceForumId,
					this.sourceTopicFlag,
					this.sourceFlag,
					0,
					0,
					this.subscribed,
					this.authorId);
			result = true;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * По id поста определяет автора, данные канала и можно-ли изменять пост
	 */
	private void loadDraft(int messageId,int topicId) {
        // Reads the post row for the given ids and copies columns 4 to 15 into the source, author,
        // subscription and draft fields. With several rows the last one wins. A null cursor or an
        // empty result leaves every field as the constructor set it, and the cursor is closed in
        // finally even if reading throws.
        String query = DbQueries.ChannelQueries.selectPost(messageId, topicId);

        Cursor c1 = null;
        try {
	        c1 = DatabaseHelper.query(query);
	        if (c1 == null) { return; }

	        if ( (c1.getCount() > 0) && c1.moveToFirst() ) {
	        	do {
	        		this.sourceAuthorId   = c1.getInt(4);
	        		this.sourceForumId   = c1.getInt(5);
	        		this.sourceTopicFlag   = c1.getInt(6);
	        		this.sourceFlag  = c1.getInt(7);
	        		this.authorId    = c1.getInt(8);
	        		this.postId      = c1.getInt(9);

	        		// Any positive value counts as subscribed.
	        		this.subscribed = c1.getInt(12)>0;
	        		this.draftSubject  = c1.getString(14);
	        		this.draftBody     = c1.getString(15);

					// draftBody is replaced by the builder's output for this author, the value 2
					// and the stored body; setupViews parses that string, not the raw column.
					JsonUtils.Builder jsonBuilder = new JsonUtils.Builder();
	        		jsonBuilder.append(this.authorId,2,this.draftBody);

					this.draftBody = jsonBuilder.build();
	        	} while(c1.moveToNext());
	        }
        } finally {
        	if (c1 != null) { c1.close(); }
        }
	}

	/**
	 * In mode 1, rebuilds the block from the rows still in the layout, so deleted rows drop out. A
	 * row tagged A with link L gives "[attachment][url=L][img]A[/img][/url][/attachment]". Returns
	 * "" when the scroll is missing or not visible, or when no row has a tag.
	 */
	private String buildAttachmentsText() {
		String result = "";

		switch (this.mode) {
		case 1:
			if ((this.attachmentScroll==null) || (this.attachmentScroll.getVisibility()!=View.VISIBLE)) { return result; };

	    	StringBuilder attachment = new StringBuilder("");
	    	LinearLayout child;

	    	int attachmentsCount = 0;
	    	for (int i=0; i<this.attachmentsLayout.getChildCount(); i++) {
	      		View view = this.attachmentsLayout.getChildAt(i);
	      		if (view==null) { continue; }
	      		// Only LinearLayout rows carry attachment URLs as tags; any other child of the
	      		// flow layout is skipped.
	      		if (view instanceof LinearLayout == false) { continue; }

	      	    child = (LinearLayout)view;
	      	    String tagUrl = (String)child.getTag();
	      	    if (tagUrl!=null) {

	      	    	boolean additionalLinkExist = false;

	      	    	// hashMap
	      	    	String linkUrl = attachmentLinks.get(child);
	      	    	if ((linkUrl != null) && (linkUrl.length()>0)) {
	      	    		additionalLinkExist = true;
		    			attachment.append( String.format("[url=%s]", linkUrl) );
	      	    	}

	      	    	// картинка
	    			attachment.append( String.format("[img]%s[/img]", tagUrl) );

	      	    	if (additionalLinkExist) {
		    			attachment.append( "[/url]" );
	      	    	}

	    			attachmentsCount++;
	      	    }
	    	}
	    	if (attachmentsCount>0) {
	    		result = String.format("[attachment]%s[/attachment]",attachment.toString());
	    	}

			break;
		default:
			result = this.attachmentBlock;
			break;
		}

		return result;
	}


	private String getFilesJson() {
		return this.filesJson;
	}

	private boolean isSubjectEnabled()  {
		return ( (this.subjectField.getVisibility()==View.VISIBLE) && (this.subjectField.isEnabled()) ) ;
	}

	/**
	 * Checks run in order, and the first failure sets the message, which is shown as a long toast.
	 * The checks are: an unchanged reply body in mode 2; an empty body when the subject is
	 * unavailable; subject and body both empty; a subject over 255 characters; a body over 16000.
	 * Length limits apply to the untrimmed text.
	 */
	private boolean validateInput() {
        boolean result = true;

        String err = "";

        final String editHint = this.bodyField.getText().toString();
        final String editTheme = this.subjectField.getText().toString();

		if ((err.length()==0) && (this.mode==2) && (editHint.trim().equals(this.originalBody.trim()))) {
        	err = "Укажите текст сообщения";
        	result = false;
        }

		if ((err.length()==0) && ( !isSubjectEnabled() ) && (editHint.trim().length()==0) ){
			err = "Укажите текст сообщения";
			result = false;
		}

        if ((err.length()==0) && ( editTheme.trim().length()==0) && (editHint.trim().length()==0)) {
        	err = "Необходимо заполнить тему или тело сообщения";
        	result = false;
        }

        int MAX_SUBJECT = 255;
        if ( (err.length()==0) && ( editTheme.length() > MAX_SUBJECT)) {
        	err = String.format( "Тема сообщения не может превышать\r\n%d символов.", MAX_SUBJECT);
        	result = false;
        }

        int MAX_LENGTH = 16000;
        if ( (err.length()==0) && ( editHint.length() > MAX_LENGTH) ) {
        	err = String.format( "Текст сообщения не может превышать\r\n%d символов.", MAX_LENGTH);
        	result = false;
        }


        if (err.length()>0) {
        	Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
        }

		return result;

	}

	 /**
	  * Styles the body and submit button and wires the submit click. In mode 1 it fills the fields
	  * from the draft, splitting off files JSON and the attachment block. It records originalBody
	  * last, after the body text is final.
	  */
	 private void setupViews() {

		TextScaler.applyScale(this.replyLabel);

		NinePatchDrawable recycleDrawable = (NinePatchDrawable) ImageUtils.getDrawable(this.activity, R.drawable.msg_bg_in);
		DrawableUtils.setBackground(this.bodyField, recycleDrawable);
		this.bodyField.setMovementMethod(new ScrollingMovementMethod());

		// Apply layout for submit button
		{
	        Drawable recyclePost     = ImageUtils.getDrawable(this.activity, R.drawable.create_talvovan_community_btn_more_rounded);
	    	if (recyclePost != null) {
	    		// The drawable is copied through its constant state and mutated so the colour
	    		// change below does not alter other users of the same resource.
	    		recyclePost = recyclePost.getConstantState().newDrawable().mutate();
	    		DrawableUtils.setBackground(this.submitButton, recyclePost);

	    		{
	        		Drawable recycleDrawablePost = this.submitButton.getBackground();
	        		recycleDrawablePost = recycleDrawablePost.getConstantState().newDrawable().mutate();
	        		GradientDrawable  grDrawable = (GradientDrawable)recycleDrawablePost;
	        		grDrawable.setColor(Color.parseColor("#00B300"));

	        		DrawableUtils.setBackground(this.submitButton, recycleDrawablePost);
	    		}
	    	}


	    	this.submitButton.setText("Записать");
	    	this.submitButton.setTextColor(Color.parseColor("#FFFFFF"));
			int padding = TextScaler.dpToPx(5, this.activity);
					      	    this.submitButton.setPadding(padding * 4, padding, padding * 4, padding);

	    	this.submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The button is disabled during the save and re-enabled in finally, whether
					// sendPost returns true, returns false or throws.
					if (!validateInput()) { return; }

					PostComposer.this.submitButton.setEnabled(false);

					try {

						if (sendPost()) {
							finish();
						} else {
				        	Toast.makeText(activity, "не удалось отправить объявление", Toast.LENGTH_LONG).show();
						}

					} catch (UnsupportedEncodingException e) {
			        	Toast.makeText(activity, "Кодировка UTF8 не поддерживается", Toast.LENGTH_LONG).show();
					} finally {
						PostComposer.this.submitButton.setEnabled(true);
					}
				}
			});
	    }

		{
			// The checkbox is shown checked per the loaded value but kept GONE, and while it stays
			// hidden readSubscribeChecked gives false at send time.
			this.subscribeCheckBox.setVisibility(View.GONE);
			this.subscribeCheckBox.setChecked(false);

			this.subscribeCheckBox.setChecked(this.subscribed);
		}

 		String fileString = null;

		switch (this.mode) {
		case 0:
			//create new
			break;
		case 1:
			//edit post
			this.subjectField.setText(this.draftSubject);

			String strBody = this.draftBody;

		     	// фрагмент конфигурации
		 		final String strServiceHeader = "[files_json]";
		 		final String strServiceFooter = "[/files_json]";
		     	// Only a body that ends with the footer is split, using the last header. For
		     	// "text[files_json]X[/files_json]", the body becomes "text" and filesJson keeps
		     	// the whole marked section.
		     	if ( strBody.endsWith(strServiceFooter) ) {
		     		int iStart = strBody.lastIndexOf(strServiceHeader);
		     		if (iStart>=0) {
		     			String strJsonInfo = strBody.substring(iStart + strServiceHeader.length(),
									     		    			strBody.length() - strServiceFooter.length() );
		     			this.filesJson = String.format("%s%s%s", strServiceHeader, strJsonInfo, strServiceFooter);
		     			strBody = strBody.substring(0, iStart);
		     		}

		     	}

			// Text before the first [attachment] and after its [/attachment] is joined back as the
			// visible body. The inner part goes to addAttachments, and the full block to
			// attachmentBlock.
			TextUtils2.StringScanner sc = new TextUtils2.StringScanner(strBody );
			String       s0 = sc.readUntilString("[attachment]");
			if ( !sc.isEnd() ) {
				fileString           = sc.readUntilString( "[/attachment]" );
				this.attachmentBlock =  "[attachment]" + fileString + "[/attachment]";
				strBody =  s0+sc.readRest() ;
			}

			this.bodyField.setText(strBody);
			break;
		}

		// -- показать вложения, если они есть
		if (this.attachmentScroll!=null) {
			if (this.attachmentsLayout != null) {
				this.attachmentsLayout.removeAllViews();
			}
			// In modes other than 1, fileString stays null, so no rows are added and the scroll is
			// hidden.
			int addedCount = addAttachments(fileString);
			boolean haveAttachments = addedCount>0;

			this.attachmentScroll.setVisibility( haveAttachments ? View.VISIBLE : View.GONE);
		}

		this.originalBody = this.bodyField.getText().toString();

	}

	/**
	 * Subscription is read only from a visible checkbox; otherwise it is false.
	 */
	private void readSubscribeChecked() {
		this.subscribed = false;
		if (this.subscribeCheckBox.getVisibility() == View.VISIBLE) {
			this.subscribed = this.subscribeCheckBox.isChecked();
		}
	}

	/**
	 * In mode 1, a nonzero topic or post flag disables the label and subject field, which makes
	 * isSubjectEnabled false and so gives an empty subject on send. In mode 2, the label names the
	 * replied post's author and time, and the subject field is hidden.
	 */
	private void updateReplyHeader() {
		switch (this.mode) {
		case 1: // modify post
			int topicFlag = this.sourceTopicFlag;
 			int flag      = this.sourceFlag;

			if ((topicFlag != 0) || (flag != 0)) {
				// Нельзя изменять
				if (this.replyLabel != null) {
					this.replyLabel.setEnabled(false);
				}
				if (this.subjectField != null) {
					this.subjectField.setEnabled(false);
				}
			}
			break;
		case 2: // reply to post
			// The time text is formatted from postId, and the author's title comes from the
			// element looked up by authorId with kind 2, cast to UserContact.
			String dateTimeStr = TextUtils2.formatTimeOfDay(this.postId);
			String replyLabC = String.format("Ответ на сообщение от %s %s",
					 					     ((UserContact)ElementFactory.getElement(this.authorId,2)).getTitle(),
					 					     dateTimeStr);
			if (this.replyLabel!=null) { this.replyLabel.setText(replyLabC); }

			if (this.subjectField != null) {
				this.subjectField.setVisibility(View.GONE);
			}
			break;
		}

	}


	/**
	 * загрузить пришедшие файлы
	 */
	private void loadAttachmentImage(LinearLayout attachmentLayout,String url) {

		// Acts only when the row's tag is a String equal to url, and returns unchanged if the
		// bitmap is still missing. It scales the bitmap the same way as addAttachmentView and sets
		// it on the tagless preview. Both ImageViews are made visible and every other child, such
		// as the spinner, is set to GONE.
		if ((attachmentLayout==null) || (url == null)) { return; }

		final Object tag = attachmentLayout.getTag();
		if (tag==null) { return; }
		if (!(tag instanceof String)) { return; }
		String attachment = (String)tag;

		if (!attachment.equals(url)) { return;  };

    	Bitmap bitImg = BitmapLoader.getBitmap(null, url);
    	if (bitImg==null) {
    		return;
    	}
		int bitImgHeight = bitImg.getHeight();
		int bitImgWidth  = bitImg.getWidth();
		int  MAX_ATTACHMENT_WID = Math.max( ImageUtils.getSizes().baseWidth, ImageUtils.getSizes().baseHeight);
		int biggestSide = Math.max(bitImgHeight,bitImgWidth);
		if (biggestSide > MAX_ATTACHMENT_WID) {

			if (bitImgWidth > bitImgHeight) {
				// пропорционально уменьшить высоту
				bitImgHeight = bitImgHeight * MAX_ATTACHMENT_WID / bitImgWidth;
				bitImgWidth  = MAX_ATTACHMENT_WID;
			} else {
    			// пропорционально уменьшить ширину
 				bitImgWidth  = bitImgWidth * MAX_ATTACHMENT_WID / bitImgHeight;
				bitImgHeight = MAX_ATTACHMENT_WID ;
			}

			bitImg = Bitmap.createScaledBitmap(bitImg, bitImgWidth, bitImgHeight, true);
		}

		// заменить Progress на ImageView
		Drawable recycleDrawable = new BitmapDrawable(activity.getResources(),bitImg);
		for (int i=0; i<attachmentLayout.getChildCount(); i++) {
			View view = attachmentLayout.getChildAt(i);
	    	if (view==null) { continue; }

	    	if (view instanceof ImageView) {
	    		// у картинки нет тега, у кнопки удаления он есть
	    		boolean isPreview = (view.getTag()==null);
	    		if (isPreview) {
					ImageView imv = (ImageView)view;
					imv.setImageDrawable( recycleDrawable );
	    		}
	    		view.setVisibility(View.VISIBLE);
	    	} else {
	    		view.setVisibility(View.GONE);
	    	}
		}
	}

	/**
	 * Every row whose tag equals the URL is refreshed, so an image attached twice gets both
	 * previews filled.
	 */
	private void refreshAttachment(String url)  {
		if (url == null) { return; }
		if ((this.attachmentLinks == null) || (this.attachmentLinks.size() == 0)) { return; }

		Map.Entry<LinearLayout, String> entry;
		for (Map.Entry<LinearLayout, String> entrySet  : this.attachmentLinks.entrySet()){
			if ((entrySet == null) || (entrySet.getKey()==null)) {continue;}

			entry = entrySet;
        	LinearLayout linearLayout = entry.getKey();
        	if (linearLayout==null) { continue; }

        	String attachment = (String)linearLayout.getTag();
        	if (attachment==null) {continue;}
        	if (attachment.equals(url)) {
        		loadAttachmentImage(linearLayout,url);
        	}
		}
	}

	/**
	 * Удалить вложение из списка
	 */
	private void removeAttachment(LinearLayout layout) {
		// Removes the row from both the link map and the flow layout, so buildAttachmentsText no
		// longer includes it; any exception is logged, not rethrown.
		if (layout==null) { return; }

		try {

			this.attachmentLinks.remove(layout);

			if (this.attachmentsLayout != null) {
				this.attachmentsLayout.removeView(layout);
			}

		} catch (Exception e) {
		 	AppLog.logException(e);
		}
	}

	/**
	 * Callback
	 */
	public void finish() {
		if (this.listener != null) {
			this.listener.onFinished();
		}
	}

	/**
	 * Message 15 carrying a Job owned by the activity's handler ends the save. Status 0 shows a
	 * toast and finishes; any other status shows the job's error and re-enables submit; either way
	 * it returns true. Other 15 messages and all 86 messages fall through to the String check, and
	 * the String is passed to refreshAttachment as an image URL. Other codes return false at once.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 86:
			break;
		case 15:
			if (msg.obj!=null && msg.obj instanceof Job) {
				if (((Job)msg.obj).getOwnerHandler()==handler) {
					Job job = (Job)msg.obj;

					if (job.status==0) {
						Toast.makeText(activity, "объявление отправлено", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						String flash = "ошибка. " + job.getErrorMessage();
						Toast.makeText(activity, flash, Toast.LENGTH_SHORT).show();
						this.submitButton.setEnabled(true);
					}

					return true;
				}
			}
			break;
		default:
			return false;
		}

		if (msg.obj != null && msg.obj instanceof String) {
			refreshAttachment((String) msg.obj);
		}

		return false;
	}

	/**
	 * текст заголовка
	 */
	public String getTitle() {
		String title = "";

		StringBuilder builder = new StringBuilder(title);
		switch (this.mode) {
		case 0:
			builder.append("Новое");
			break;
		case 1:
			builder.append("Изменить");
			break;
		case 2:
			builder.append("Ответ");
			break;
		}

		if (this.targetForum!=null) {
			builder.append( String.format(" в \"%s\"",this.targetForum.getTitle() ) );
		}

		return builder.toString();
	}

	/**
	 * Must run before any submit or message handling, since setupViews and the send path use these
	 * views. updateReplyHeader runs after setupViews so it can disable or hide the subject field
	 * once it is filled.
	 */
	public void bindViews(CheckBox subscribeCheckBox, TextView replyLabel, EditText subjectField, EditText bodyField,
			ScrollView attachmentScroll, FlowLayout attachmentsLayout, TextView submitButton) {
		this.subscribeCheckBox = subscribeCheckBox;
		this.replyLabel = replyLabel;
		this.subjectField = subjectField;
		this.bodyField = bodyField;
		this.attachmentScroll = attachmentScroll;
		this.attachmentsLayout = attachmentsLayout;
		this.submitButton = submitButton;

		setupViews();
		updateReplyHeader();
	}

}
