/*
 * Holds one forum message row and binds it into the views of a ForumAdapter.ViewHolder; the row
 * can be a plain post, a reply with its quoted parent, a repost or a news item. For each row
 * bindViews first loads the shared static icons and sizes. It then binds the parent header through
 * bindHeader for replies, and fills either the forward block (repostData or newsData set) or the
 * plain message block. Body text goes through parseMessageText, which splits off the attachment
 * JSON and the [attachment] images, and then through BBCode parsing; the resulting spannables are
 * cached on the item only when they wait for no image. Image URLs missing from the bitmap cache
 * are added to the caller's fetch set so the row can be bound again later. The rest of the class
 * derives keys, share texts, permalinks and read state, with checkReadOnShow marking a shown
 * message read.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.apps.ChannelStorage;
import app.apps.ForumTimeTracker;
import app.forum.BaseFragment;
import app.forum.ForumFragment;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.session.NetClient;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.contacts.FontSettingsPanel;
import app.text.BbCodeParser;
import app.text.ImageUrlUtils;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.BitmapLoader;
import app.ui.ClickableTextSpan;
import app.ui.DrawableSpan;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.HomepageState;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.LinkPatterns;
import app.ui.PrefsCache;
import app.ui.TextScaler;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054297.utils.FlowLayout;
import ru.talvovan.app_288000054297.utils.TextViewWithPostfix;

public class ForumMessageItem {
	/**
	 * Shared text colours. COLOR_BLUE and COLOR_LINK_BLUE hold the same value; the first colours
	 * the parent header and the second the replies label.
	 */
	public static final int					COLOR_BLACK = Color.parseColor("#000000");
	public static final int					COLOR_GRAY = Color.parseColor("#777777");
	public static final int					COLOR_MUTED_PURPLE = Color.parseColor("#8b809f");
	public static final int					COLOR_BLUE = Color.parseColor("#4A73BE");
	public static final int					COLOR_LINK_BLUE = Color.parseColor("#4A73BE");
	
	/**
	 * Measured size of the expand arrow, shared by every item. -1 means not measured yet, and
	 * bindViews measures the arrow on first use.
	 */
	public static int						cachedBadgeWidth = -1;
	public static int						cachedBadgeHeight = -1;
	public static int						cachedItemSize = -1;
    
	/**
	 * Set by initResources once the dimensions and icons below are filled; until then they hold 0
	 * or null.
	 */
	public static boolean					resourcesLoaded = false;
	public static int						itemPaddingLeft = 0;
	public static int						itemPaddingRight = 0;
	public static int						contentPadding = 0;
	public static int						transparentColor = 0;
	public static int						maxImageHeight = 0;
	public static int						placeholderHeight = 0;
	public static int						spacingPx = 0;
	public static int 						linkColor = 0;
	public static Drawable 					pinIcon = null;
	public static Drawable 					favoriteIcon = null;
	public static Drawable 					repostIcon = null;
	public static Drawable					commentsTreeInvertedIcon = null;
	public static Drawable					commentsTreeNormalIcon = null;
	public static Drawable					menuIcon = null;
	public static Drawable					preloaderIcon = null;
	/**
	 * Computed when the class is first initialised, with no Context passed to dpToPx; bindHeader
	 * uses them as the parent block's padding.
	 */
	public static int 						bottomPadding = TextScaler.dpToPx(5 /* dp */, null);
	public static int 						topPadding = TextScaler.dpToPx(2 /* dp */, null);
	public static int 						leftPadding = TextScaler.dpToPx(7 /* dp */, null);
	/**
	 * Cached preference strings read lazily by isBbcodeParseEnabled, isLineCalcEnabled and
	 * showAvatarsInNames; null means not read yet.
	 */
	public static String					bbcodeParseSetting = null;
	public static String					lineCalcSetting = null;
	public static String					avatarsSetting = null;
	
	public int								maxLines = 2;
	
	/**
	 * Width of the last bind. When bindViews sees a different width it drops cachedLineCount and
	 * the cached preview image, so both are rebuilt for the new width.
	 */
	private int								cachedWidth = -1;
	private int								cachedLineCount = -1;
	private int								cachedHeight = -1;
	
	private int								answersStartId = -1;		// derived from details of parent message
	private int								answersEndId = -1;
	
	/**
	 * Size of the status icons drawn after the text, computed lazily from ImageUtils.scaleByBase
	 * with a factor of 0.2; -1 until first needed.
	 */
	private int								cachedIconWidth = -1;
	private int								cachedIconHeight = -1;
	
	public SpannableStringBuilder			bodySpannable = null;		// cached spannable for body
	public SpannableStringBuilder			headerSpannable = null;		// cached spannable for parent message body
	
	public String							bodyText = null;			// the pure text of this entry, subject to BBCode parsing
	public String							headerText = null;			// the pure text of the parent message, subject to BBCode parsing
	public String							summaryText = null;			// text format for copying
	/**
	 * Set from the parent message row in bindHeader; gives the header an icon and a different
	 * background colour.
	 */
	private boolean							hasImportantFlag = false;
	private ArrayList<String>				bodyTags = new ArrayList<>();			// image sources of the body, matched with bodyTagValues
	private ArrayList<String>				bodyTagValues = new ArrayList<>();
	private ArrayList<String>				attachmentNames = new ArrayList<>();	// image sources of the parent message, matched with attachmentUrls
	private ArrayList<String>				attachmentUrls = new ArrayList<>();
	/**
	 * File attachments parsed from the [files_json] block of the body and of the parent message;
	 * each becomes a file view.
	 */
	private ArrayList<ChatMessage.Attachment>	attachmentInfos = new ArrayList<>();
	private ArrayList<ChatMessage.Attachment>	headerAttachmentInfos = new ArrayList<>();
	/**
	 * Built in bindHeader from the parent message's microformat values and reset whenever the
	 * header is parsed again.
	 */
	public JsonUtils.HeaderInfo				cachedDrawableHolder = null;
	/**
	 * Preview image of a forwarded item. Only a loaded bitmap is kept here, and it is dropped when
	 * the bind width changes.
	 */
	public Drawable							cachedPreviewDrawable = null;
	public int								replyParentId = -1;
	public int								replyParentNumber = -1;
	public int								viewType = 0;
	/**
	 * Set by setSelected. While true, bindMenuButton shows the animated preloader instead of the
	 * menu icon; isCollapsedPref returns it.
	 */
	private boolean 						selected = false;
	/**
	 * Index of a locally saved copy. Any value of 0 or more makes the item local: the menu button
	 * is hidden and bindViews uses the stored sender names.
	 */
	public int 								savedIndex = -1;
	public String							authorOverride = null;
	public String							extraText = null; // user gender
	public String							extraLabel = null;
	public boolean							pinnedFlag = false;
	public String							fullTextOverride = null;
	/**
	 * Written by setItemState and reset to 0 by bindViews when the width changes.
	 */
	private int 							itemState = 0;
	
	public int      	serverId;
	public int 			messageIdA;
	public int 			channelId;
	public int 			messageId;
	public int			forumId2;
	public int 			repostCount;
	public int 			likeCount;
	public int 			replyCount;
	public int 			childCount;
	public int 			userId;
	public int 			timeValue;
	public int 			totalCount;
	public int 			messageState;
	public int 			mediaCount;
	public int 			flagsValue;
	public String   	textField;
	public String 		rawText;
	/**
	 * bindViews sets isRead to true while the body is collapsed, truncated or locked, and
	 * isExpandedState reports expanded only while it is true. wasLoaded shows the full text even
	 * when long; the expand arrow's click clears it.
	 */
	public boolean 		isRead; 
	public boolean 		wasLoaded; 
	public boolean 		isPublic;
	public int 			forumIdValue;
	public boolean 		hasAttachment;
	public int 			likesCount;
	
	/**
	 * Toggled by the expand arrow's click handler and by setExpanded; chooses full or collapsed
	 * text and the arrow's 180 degree rotation.
	 */
	private boolean 	expanded;
	/**
	 * Virtual items are never marked read, because shouldCheckRead returns false for them.
	 */
	public boolean 		virtual;
	/**
	 * -1 means no saved position; see hasSavedPosition.
	 */
	public int 			positionX, positionY;
	public boolean 		hidden;

	/**
	 * A non-null repostData makes the item a repost and a non-null newsData a news item. When both
	 * are set, most getters read repostData; getAuthorName, the three line getters and getItemType
	 * read newsData first.
	 */
	public JsonUtils.HeaderInfo	repostData;
	public JsonUtils.AttachMap	newsData;

	/**
	 * Time in milliseconds when checkReadOnShow marked the item read. 0 means none, and
	 * isRecentlyRead clears it once 1.5 seconds have passed.
	 */
	public long 		readTimestamp;

	/**
	 * flaggedState decides isInThread and isHiddenCommentary when replyCount and childCount do
	 * not. unreadState shows the replies link. hasReplies and hasOwnerFlag must both be true for
	 * checkReadOnShow to mark the item read.
	 */
	public boolean		flaggedState;
	public boolean		unreadState;
	public boolean		hasReplies;
	public boolean		hasOwnerFlag;
	/**
	 * hasMoreContent is true when BBCode parsing found URLs, which are kept in tagList.
	 * moreContentCount counts the image tags still to fetch. pendingFlag is set while a forwarded
	 * preview shows its loading placeholder. isContentLoaded combines the three.
	 */
	public boolean		hasMoreContent;
	public int			moreContentCount;
	public boolean		pendingFlag;
	public ArrayList<String>	tagList;
	
	/**
	 * sourceText and sourceTextAlt are link parameters for forwarded and plain items; getSourceId
	 * parses them as numbers and getShareLinkParams returns them.
	 */
	public String		sourceText;
	public String		sourceTextAlt;
	public String		sourceLabel; // message type, e.g. "comment"
	
    /**
     * Creates a message item from the flat parameter list used when building items from SQL results.
     */
    public ForumMessageItem( 
		  int serverId, 
		  int messageIdA,
		  int channelId, 
		  int messageId, 
		  int forumId2, 
		  int repostCount, 
		  int likeCount, 
		  int replyCount, 
		  int childCount, 
		  int userId, 
		  int timeValue, 
		  int totalCount, 
		  int messageState, 
		  int mediaCount, 
		  int flagsValue, 
		  String textField, 
		  String rawText, 
		  boolean isPublic, 
		  int forumIdValue, 
		  boolean hasAttachment, 
		  int likesCount,
		  JsonUtils.HeaderInfo repostData, 
		  JsonUtils.AttachMap newsData,
		  String sourceText,
		  String sourceTextAlt,
		  String sourceLabel)
    {
		// Stores the row values as given. The read, expanded, position and state flags below start
		// cleared for every new item.
		this.serverId = serverId;
		this.messageIdA = messageIdA;
		this.channelId = channelId;
		this.messageId = messageId;
		this.forumId2 = forumId2;
		this.repostCount = repostCount;
		this.likeCount = likeCount;
		this.replyCount = replyCount;
		this.childCount = childCount;
		this.userId = userId;
		this.timeValue = timeValue;

		this.totalCount = totalCount;
		this.messageState = messageState;
		this.mediaCount = mediaCount;
		this.flagsValue = flagsValue;
		this.textField = textField;
		this.rawText = rawText;
		this.isRead = false; 
		this.wasLoaded = false; 

		this.isPublic = isPublic;
		this.forumIdValue = forumIdValue;
		this.hasAttachment = hasAttachment;
		this.likesCount = likesCount;

		// cachedWidth of -1 makes the first bindViews treat its width as new.
		expanded = false;
		cachedWidth = -1;
		cachedLineCount = -1;
		
		virtual = false;
		positionX = positionY = -1;
		hidden = false;
		
		this.repostData = repostData;
		this.newsData = newsData;

		readTimestamp = 0;
		
		flaggedState = false;
		unreadState = false;
		hasReplies = false;
		hasOwnerFlag = false;
		hasMoreContent = false;
		moreContentCount = 0;
		pendingFlag = false;
		tagList = null;

		this.sourceText = sourceText;
		this.sourceTextAlt = sourceTextAlt;
		this.sourceLabel = sourceLabel;
	}
	

	/**
	 * Ids of 0 or less return null without a lookup. Other ids are fetched from ElementFactory
	 * with 2 as the second argument, and the result is cast to UserContact.
	 */
	public static UserContact getUserById(int byUserId) {
		UserContact elem = byUserId > 0 ? (UserContact)ElementFactory.getElement(byUserId, 2) : null;
		return elem;
	}

	
	/**
	 * The preference is read once and cached in avatarsSetting. Only the exact string "true"
	 * enables it, and later preference changes are not read unless the field is set back to null.
	 */
	public static boolean showAvatarsInNames() {
		if (avatarsSetting==null) {
			avatarsSetting = PrefsCache.getString("ini_forum_msg_section", "ini_show_avatars_in_msg_name", "true", true);
		}
		return avatarsSetting.equals("true");
	}
	

	/**
	 * Looks up the user and passes the result, which may be null, to
	 * SessionManager.archiveMessage. Returns the user's default title, or null when no user is
	 * found.
	 */
	public static String getUserName(int userIdValue) {
		String nameText = null;
		UserContact elem = getUserById(userIdValue);
		SessionManager.archiveMessage(elem);
		
		if (elem != null) {
			nameText = elem.getDefaultTitle();
		}
		
		return nameText;
	}


	/**
	 * Returns the repost's createTime or the news item's publishTime; getShareBody formats it as a
	 * date and leaves the date out when it is 0.
	 */
	private int getParentId() {
		return isRepost()
			? repostData.createTime
			: (isNews()
				? newsData.publishTime
				: 0);
	}
	

	/**
	 * Body of the forwarded content, or an empty string for plain messages, whose text lives in
	 * rawText.
	 */
	private String getBody() {
		return isRepost()
			? repostData.body
			: (isNews()
				? newsData.body
				: "");
	}


	/**
	 * Comment count of the forwarded content; bindViews shows the count only when it is positive.
	 */
	private int getCommentCount() {
		return isRepost()
			? repostData.commentCount
			: (isNews()
				? newsData.commentCount
				: 0);
	}

	
	/**
	 * -1 for plain messages. getShareTitle and getShareBody pass the value to JsonUtils to name
	 * the content type, and getPlaceholderIconKey treats 0 specially.
	 */
	private int getMessageNumber() {
		return isRepost()
			? repostData.messageNumber
			: (isNews()
				? newsData.messageNumber
				: -1);
	}
	

	/**
	 * Preview image URL of the forwarded content. An empty string means no preview, and the image
	 * view is then hidden.
	 */
	private String getImageUrl() {
		return isRepost()
			? repostData.imageUrl
			: (isNews()
				? newsData.imageUrl
				: "");
	}
	

	/**
	 * Title line of forwarded content; bindViews shows it in bold and the share and quote texts
	 * reuse it.
	 */
	private String getDescription() {
		return isRepost()
			? repostData.description
			: (isNews()
				? newsData.description
				: "");
	}

	
	/**
	 * Chooses the icon drawn after a forwarded body: the lock icon for locked content, the repost
	 * icon only when messageNumber is 0, and an empty icon for any other value, including -1 for a
	 * plain item. It never returns null or an empty string, so bindViews takes its icon branch for
	 * every repost.
	 */
	private String getPlaceholderIconKey()
	{
		if (isLocked()) {
			return ("@drawable;vmg_news_lock");
		}

		int val = -1;
		
		if (isRepost()) {
			val = repostData.messageNumber;
		}
		else if (isNews()) {
			val = newsData.messageNumber;
		}

		return val != 0
			? "@drawable;vmg_empty"
			    : "@drawable;vmg_forum_news_repost_icon_black";
	}

	
	/**
	 * Splits a raw message into its visible text and its attachments. A trailing [files_json]
	 * block is parsed into fileInfo and cut off, and the image entries inside the first
	 * [attachment]...[/attachment] section go into tagList and valueList. Only the text before
	 * [attachment] is returned. Any of the three lists may be null to skip collecting it.
	 */
	public static String parseMessageText(String messageText, ArrayList<String> tagList, ArrayList<String> valueList, ArrayList<ChatMessage.Attachment> fileInfo) {
		String resultText = messageText;
		
		// attached files are described by a JSON block at the end of the text
		if (resultText != null) {
			if (resultText.endsWith("[/files_json]")) {
				// lastIndexOf picks the final [files_json], so an earlier literal occurrence in
				// the text stays part of the body.
				int offset = resultText.lastIndexOf("[files_json]");
				
				if (offset >= 0) {
					if (fileInfo != null) {
						// 12 and 13 are the lengths of "[files_json]" and "[/files_json]". For
						// "Hi[files_json]{...}[/files_json]" the offset is 2, and the JSON runs
						// from index 14 up to the length minus 13.
						String attachmentsStr = resultText.substring(offset + 12, resultText.length() - 13);
						JSONObject attachmentsObj = JsonUtils.parseObject(attachmentsStr);
						
						if (attachmentsObj != null) {
							JSONArray items = JsonUtils.getArray(attachmentsObj, "files", null);
							
							if (items != null && items.length() > 0) {
								for (int i = 0; i < items.length(); i++) {
									try {
										JSONObject item = items.getJSONObject(i);
										
										if (item != null) {
											String fileExt = JsonUtils.getString(item, "file_ext", "");
											int fileSize = JsonUtils.getInt(item, "file_size", 0);
											String fileUrl = JsonUtils.getString(item, "file_url", "");
											String fileInfoUrl = JsonUtils.getString(item, "file_info_url", "");
											String fileName = JsonUtils.getString(item, "file_name", "");
											String fileDeleteUrl = JsonUtils.getString(item, "file_delete", "");
											
											// An entry is kept only if it has a file name and at
											// least one of the download and info URLs; missing
											// fields default to empty strings or 0.
											if ((fileUrl.length() > 0 || fileInfoUrl.length() > 0) && fileName.length() > 0) {
												ChatMessage.Attachment attachment = new ChatMessage.Attachment();
												attachment.fileName = fileName;
												attachment.url = fileUrl;
												attachment.infoUrl = fileInfoUrl;
												attachment.sizeBytes = fileSize;
												attachment.extension = fileExt;
												attachment.deleteUrl = fileDeleteUrl;
												
												fileInfo.add(attachment);
											}
										}
									}
									catch (Exception e) {
										// ignore all malformed data
									}
								}
							}
						}
					}
					
					// The JSON block is removed even when fileInfo is null, so callers that ignore
					// files still get the text without it.
					resultText = resultText.substring(0, offset);
				}
			}
		}
		
		TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(resultText);
		// Everything up to the first [attachment] marker is the text returned at the end; text
		// after the attachment section is not part of the result.
		String nextField = scanner.readUntilString("[attachment]");
		
		if (!scanner.isEnd()) {
			String contentField = scanner.readUntilString("[/attachment]");
			
			if (contentField.length() > 0) {
				TextUtils2.StringScanner csec = new TextUtils2.StringScanner(contentField);
				
				// Each pass reads one [img]...[/img] pair, and the loop ends when no further [img]
				// marker is found. Example: "[url=L][img]P[/img][/url]" gives tag P with value L,
				// and a bare "[img]P[/img]" gives P for both.
				while (true) {
					String imgPrefix = csec.readUntilString("[img]");
					
					if (csec.isEnd()) {
						break;
					}
					
					// extract a [url=] property, if present
					String urlText = "";
					
					if (imgPrefix.length() > 0) {
						urlText = TextUtils2.substringBetween(imgPrefix, "[url=", "]", "");
					}
					
					// extract the [img] property, add it to our list
					String next2 = csec.readUntilString("[/img]");
					
					// Empty image sources are skipped. When both lists are given they grow
					// together, so index i of tagList pairs with index i of valueList.
					if (next2.length() > 0) {
						if (tagList != null) {
							tagList.add(next2);
						}

						if (valueList != null) {
							if (urlText == "") {
								urlText = next2;
							}

							valueList.add(urlText);
						}
					}
				}
			}
		}
		
		return nextField;
	}


	public static boolean isBbcodeParseEnabled() {
		if (bbcodeParseSetting==null) {
			bbcodeParseSetting = PrefsCache.getString("ini_forum_msg_section", "ini_bbcode_parse_in_msg_name", "true", true);
		}
		return bbcodeParseSetting.equals("true");
	}


	// Loads the shared dimensions and icons once.
	public static void initResources()
	{
		// Once resourcesLoaded is set, later calls (one per bound row) return at once.
		if (resourcesLoaded) {
			return;
		}
		
		final float dp_5 = 5.0f;
		final float dp_2_5 = 5.0f / 2.0f;
		
		itemPaddingLeft = TextScaler.dpToPx(dp_5, null);
		itemPaddingRight = TextScaler.dpToPx(dp_2_5, null);
		contentPadding = TextScaler.dpToPx(dp_5, null);
		transparentColor = Color.parseColor("#00000000");
		maxImageHeight = TextScaler.dpToPx(200, null);
		placeholderHeight = TextScaler.dpToPx(50, null);
		spacingPx = TextScaler.dpToPx(2.0f, null);
		linkColor = Color.parseColor("#002880");
		
		// The drawable references carry a scale suffix: 2.75 for the pin, favourite and repost
		// icons, and 1.75 for the tree icons.
		final float sc = 2.75f;		
		pinIcon = ImageUtils.getDrawableByRef("@drawable;vmg_pin_scale=" + sc + "f");
		favoriteIcon = ImageUtils.getDrawableByRef("@drawable;vmg_favorites_star_scale=" + sc + "f");
		repostIcon = ImageUtils.getDrawableByRef("@drawable;vmg_forum_news_repost_link_scale=" + sc + "f");

		commentsTreeInvertedIcon = ImageUtils.getDrawableByRef("@drawable;vmg_comments_tree_inverted_scale=1.75f");
		commentsTreeNormalIcon = ImageUtils.getDrawableByRef("@drawable;vmg_comments_tree_normal_scale=1.75f");
		
		menuIcon = ImageUtils.getDrawableByRef("@drawable;vmg_message_menu");
		// own copy of the preloader, it gets animated
		preloaderIcon = ImageUtils.getDrawableByRef("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();

		resourcesLoaded = true;
	}


	/**
	 * Returns the publishTime of the repost or news item, not a count. bindViews shows it as the
	 * postfix date when it is positive.
	 */
	private int getRepliesCount() {
		return isRepost()
			? repostData.publishTime
			: (isNews()
				? newsData.publishTime
				: 0);
	}
	

	/**
	 * True only for a forwarded item whose data reports no attachments; buildPermalink then uses
	 * the author name and the three text lines.
	 */
	private boolean isNoAttachments() {
		return isRepost()
			? repostData.getAttachmentCount() == 0
			: (isNews()
				? newsData.getAttachmentCount() == 0
				: false);
	}


	/**
	 * pinnedFlag forces the locked display even without forwarded data; otherwise the repost's
	 * flag wins over the news flag.
	 */
	private boolean isLocked() {
		if (pinnedFlag) {
			return true;
		}
		
		return repostData != null
			? repostData.locked
			: (newsData != null
				? newsData.locked
				: false);
	}

	
	/**
	 * Same lazy, cached read as showAvatarsInNames, for the line counting preference; with any
	 * other value than "true", long text is cut by character count instead.
	 */
	public static boolean isLineCalcEnabled() {
		if (lineCalcSetting==null) {
			lineCalcSetting = PrefsCache.getString("ini_forum_msg_section", "ini_line_calculate_in_msg_name", "true", true);
		}
		return lineCalcSetting.equals("true");
	}

	
	/**
	 * When fullTextOverride is set it replaces the forwarded data's full text. The trimmed result
	 * is shown as the link under a locked item.
	 */
	private String getFullText() {
		if (fullTextOverride != null) {
			return fullTextOverride;
		}
		
		return repostData != null
			? repostData.fullText
			: (newsData != null
				? newsData.fullText
				: null);
	}


	/**
	 * Builds the plain text used for copying: BBCode is stripped, a "Файл: " or "Файлы: " line
	 * lists the named attachments, and a non-blank title goes first. The result stays in
	 * summaryText until resetCache clears it. Example: body "Hi" with files a.pdf and b.zip gives
	 * "Hi\r\nФайлы: a.pdf, b.zip".
	 */
	public String getAttachmentsText() {
		if (summaryText == null) {
			ArrayList<ChatMessage.Attachment> files = new ArrayList<>();
			String copiedText = BbCodeParser.stripToText(parseMessageText(bodyText, null, null, files));
			summaryText = copiedText;

			if (files.size() > 0) {
				StringBuilder fileNames = new StringBuilder("");
				int fileCount = 0;
				
				for (int i = 0; i < files.size(); i++) {
					ChatMessage.Attachment item = files.get(i);
					
					if (item != null) {
						String str = item.fileName;
						
						if (str != null && str.length() > 0) {
							if (fileCount > 0) {
								fileNames.append(", ");
							}
							
							fileNames.append(item.fileName);
							fileCount++;
						}
					}
				}
				
				if (fileCount > 0) {
					// The singular label is for exactly one file and the plural for more; files
					// without a name are left out of both the list and the count.
					String hdr = fileCount == 1 ? "Файл: " : "Файлы: ";
					copiedText = String.format("%s\r\n%s%s", copiedText, hdr, fileNames);
					summaryText = copiedText;
				}
			}
			
			if (!TextUtils2.isBlank(textField)) {
				summaryText = String.format("%s\r\n%s", textField, summaryText);
			}
		}

		return summaryText;
	}

	
	/**
	 * Fills the quoted-parent block of a reply. The parent row is read from the database by the
	 * replyCount and childCount pair, parsed like a body, and shown with its author, relative
	 * date, images and files. The parsed text is cached in headerSpannable only when it waits for
	 * no images, so the next bind after the images arrive parses it again. Image URLs not yet
	 * cached go to fetchTagList and, joined, to linksToViews.
	 */
	public void bindHeader(ForumAdapter.ViewHolder holder, 
						   int timeMode,
						   HashSet<String> fetchTagList, 
						   HashSet<String> linksToViews, 
						   ForumAdapter.LinkClickListener linkListener, 
						   ForumAdapter.ImageUrlsListener imageListener, 
	                       BaseFragment fragment) 
	{
		if (holder == null) {
			return;
		}

		final int textColor = ForumMessageItem.COLOR_BLUE; 
		HashSet<String> attachRefs = new HashSet<>();
		CharSequence charSeq;
		
		// Header text and date are drawn at 90% of the message sizes.
		float textSize = FontSettingsPanel.getMessagesTextSize();
		textSize = textSize * 0.9f;
		
		float dateSize = FontSettingsPanel.getMessagesDateSize();
		dateSize *= 0.9f;
		
		View entryView = holder.parentBlock;
		SpannableStringBuilder cached = headerSpannable;
		Cursor result = null;

		if (cached == null) {
			cachedDrawableHolder = null;
			int authorUserId, many, chunk, start, end;
			int parentForumId;
			String parentTitle;
			String parentBody;
	
			try {
				// The finally block closes the cursor even when reading a column throws.
				result = DatabaseHelper.rawQuery(DbQueries.ChannelQueries.selectMessage(replyCount, childCount));
				parentForumId = -1;

				if (result != null && result.getCount() > 0 && result.moveToFirst()) {
					authorUserId = result.getInt(3);
					many = result.getInt(16);
					chunk = result.getInt(0);
					start = result.getInt(1);
					end = result.getInt(4);
					parentForumId = result.getInt(5);
					// Columns 8 and 9 are used further down as the user id of the author line and
					// the time value of the date line; both must be non-negative for those rows to
					// show.
					answersStartId = result.getInt(8);
					answersEndId = result.getInt(9);
					parentTitle = result.getString(14);
					String microformats = result.getString(15);
					
					JsonUtils.Builder microformatsBuilder = new JsonUtils.Builder();
					microformatsBuilder.load(answersStartId, /* parent_msg */ 2, microformats);
					HashMap<String, String> values = microformatsBuilder.values;

					if (values != null) {
						cachedDrawableHolder = new JsonUtils.HeaderInfo(values);
					}

					parentBody = microformatsBuilder.getText();
					hasImportantFlag = result.getInt(12) > 0;
				}
				else {
					// Without a parent row, title and body are empty and the keys are -1. The
					// block then ends up hidden and its tag holds the -1 values.
					parentBody = "";
					parentTitle = "";
					authorUserId = -1;
					many = -1;
					chunk = -1;
					start = -1;
					end = -1;
				}
			}
			finally {
				if (result != null) {
					result.close();
				}
			}
	
			// The block's tag gets the parent's key values joined by semicolons; bindViews sets
			// clickRemote on this same view.
			String tagValue = formatKey(authorUserId, many, chunk, start, end, parentForumId, channelId, messageId);

			if (entryView != null) {
			    entryView.setTag(tagValue);
			}

			if ((parentTitle.length() > 0) || (parentBody.length() > 0)) {
				// Once headerText is set it is reused on later binds; only the spannable is
				// rebuilt.
				if (headerText == null) {
					headerText = stripRecipientPrefix(parentBody);
				}
			
				// Cleared before parsing because the lists outlive a bind and parseMessageText
				// only appends to them.
				attachmentNames.clear();
				attachmentUrls.clear();
				headerAttachmentInfos.clear();
				
				String name = TextUtils2.trimWhitespace(parseMessageText(headerText, 
											  attachmentNames, 
											  attachmentUrls, 
											  headerAttachmentInfos));
				
				if (parentTitle.length() > 0) {
					// A parent title becomes an underlined, bold first line.
					name = String.format("[u][b]%s[/b][/u]\r\n", parentTitle) + name;
				}
				
				HashSet<String> parseTags = new HashSet<>();
				ArrayList<String> parseUrls = new ArrayList<>();
				
				// With the important flag, two spaces are prepended and the icon span below covers
				// the first one. The width argument is half of cachedWidth, which bindViews
				// updates only after this call: on the first bind it is -1 / 2 = 0, and afterwards
				// the previous width.
				charSeq = TextUtils2.parseFormattedTextSimple(hasImportantFlag ? String.format("%s%s", "  ", name) : name,
						textSize, parseTags, cachedWidth / 2, parseUrls);

				if (hasImportantFlag) {
					Drawable imgIcon = ImageUtils.getDrawableByRef("@drawable;vmg_forum_important_message")
					    .getConstantState()
					    .newDrawable()
					    .mutate();

					if (imgIcon != null) {
						// The icon is a square with sides equal to the header text size in pixels.
						int epsPx = (int) TextScaler.dpToPixelsValue(textSize, null);

						imgIcon.setBounds(0, 0, epsPx, epsPx);
						SpannableStringBuilder builder = new SpannableStringBuilder(charSeq);
						builder.setSpan(new DrawableSpan(imgIcon, false), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						charSeq = builder;
					}
				}

				// When parsing reports image tags still to fetch, the cache stays empty, so the
				// header is parsed again on a later bind.
				if (parseTags.size() == 0) {
					headerSpannable = (charSeq instanceof SpannableStringBuilder)													
									  ? (SpannableStringBuilder)charSeq 
									  : new SpannableStringBuilder(charSeq);
				}
				else {
					headerSpannable = null;
				}
				
				fetchTagList.addAll(parseTags);
			}
			else {
				charSeq = cached;
			}
		} else {
			charSeq = cached;
		}

		TextView parentTextView = holder.parentText;
		
		if (parentTextView != null) {
			TextScaler.applyFont(parentTextView, null);
			TextScaler.setTextSize(parentTextView, textSize);
			parentTextView.setTextColor(textColor);
			parentTextView.setText(charSeq);
		}		

		// A null text, when the parent row is missing or empty, hides the whole parent block.
		boolean flag = charSeq != null;

		if (entryView != null) {
			entryView.setVisibility(flag ? View.VISIBLE : View.GONE);
			entryView.setPadding(leftPadding, topPadding, 0, bottomPadding);

			String colorStr = hasImportantFlag ? "#FFFFF2" : "#F3F4F7";
			DrawableUtils.setBackground(entryView, new ColorDrawable(Color.parseColor(colorStr)));
		}

		TextView authorView = holder.parentAuthor;
		TextView headerView = holder.parentDate;
		
		// The author and date rows show only when both stored values are non-negative. A missing
		// user name leaves the author text unchanged but still visible.
		if (answersStartId >= 0 && answersEndId >= 0) {
			String name = ForumMessageItem.getUserName(answersStartId);
		
			if (authorView != null) {
				if (name != null) {
					TextScaler.applyFont(authorView, null);
					authorView.setTypeface(authorView.getTypeface(), Typeface.BOLD);
					TextScaler.setTextSize(authorView, textSize);
					authorView.setText(name);
					authorView.setTextColor(textColor);
				}
		
				authorView.setVisibility(View.VISIBLE);
			}		
		
			if (headerView != null) {
				TextScaler.applyFont(headerView, null);
				TextScaler.setTextSize(headerView, dateSize);
				headerView.setTextColor(textColor);
				headerView.setText(TextUtils2.formatRelativeTimestamp(timeMode, answersEndId));
				headerView.setVisibility(View.VISIBLE);
			}
		} else {
			if (authorView != null) {
				authorView.setVisibility(View.GONE);
			}
		
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			}
		}

		FlowLayout imgLay = holder.parentImages;

		if (imgLay != null) {
			imgLay.removeAllViews();
			boolean flag2 = attachmentNames.size() > 0;

			if (flag2) {
				// The click URL of each image gets a suffix built from this base and the image's
				// index; see createAttachmentView.
				String next = ImageUrlUtils.buildBaseUrl(null, replyCount, childCount);

				for (int i = 0; i < attachmentNames.size(); i++) {
					imgLay.addView(createAttachmentView(imgLay.getContext(), attachmentNames.get(i), attachmentUrls.get(i),
							next, i, attachRefs, linkListener));
				}

				// The header's pending image URLs go into linksToViews as one joined string;
				// bindViews later stores linksToViews on contentContainer.
				if (linksToViews != null) {
					linksToViews.add(ForumAdapter.joinLines(attachRefs));
				}

				if (imageListener != null) {
					imageListener.onImageUrls(replyCount, childCount, attachmentUrls);
				}
			}

			imgLay.setVisibility(flag2 ? View.VISIBLE : View.GONE);
		}

		FixedLineNumberLayout attachLay = holder.parentFiles;

		if (attachLay != null) {
			attachLay.removeAllViews();
			boolean flag2 = headerAttachmentInfos != null && headerAttachmentInfos.size() > 0;

			if (flag2) {
				boolean flag3 = false;

				// false is passed for the first created file view and true for each later one; the
				// layout is hidden when no view could be created.
				for (int i = 0; i < headerAttachmentInfos.size(); i++) {
					ChatMessage.Attachment attachment = headerAttachmentInfos.get(i);
					
					if (attachment != null) {
						View attachView = MessageListAdapter.createFileAttachmentView(fragment.getMainActivity(), 
								                                                      attachment, 
								                                                      null, 
								                                                      flag3);

						if (attachView != null) {
							attachLay.addView(attachView);
							flag3 = true;
						}
					}
				}

				attachLay.setVisibility(flag3 ? View.VISIBLE : View.GONE);
			}
		}
	}


	/**
	 * Names the item kind: repost is checked first, then news, then the stored sourceLabel, and
	 * without a label it is "comment" or "action". getItemType checks the same data in a different
	 * order and uses a different default.
	 */
	public String getEntityType() {
		if (isRepost()) {
			return "repost";
		}
		
		if (isNews()) {
			return "news";
		}
		
		String label = this.sourceLabel;
		
		if (label == null) {
			if (isComment()) {
				return "comment";
			}
			
			label = "action";
		}
		
		return label;
	}

	
	/**
	 * Binds the whole row for the given content width. Shared resources load first, then the
	 * quoted parent (for non-forwarded replies), the sender name, the icons and the menu. After
	 * that one of two large branches fills either the forward block or the message block: cached
	 * or newly parsed text, a collapse mode, a postfix with date and status icons, and the expand
	 * arrow. fetchTagList collects image URLs still to load, and contentContainer finally gets the
	 * joined pending image URLs as its tag.
	 */
	public void bindViews(ForumAdapter.ViewHolder holder,
			int width, 
            View.OnClickListener clickTree, 
            View.OnClickListener clickLocal, 
            View.OnClickListener clickRemote,
            View.OnClickListener clickLocalAlt, 
            HashSet<String> fetchTagList, 
            View.OnClickListener clickImage,
            View.OnLongClickListener longClickImage, 
            MovementMethod textMovement,
            ForumAdapter.LinkClickListener linkListener, 
            ForumAdapter.ImageUrlsListener imageListener, 
            BaseFragment fragment) 
	{
		if (holder == null) {
			return;
		}
		
		// Must run before the paddings and icons below are used.
		initResources();
		
		if (holder.itemRoot != null) {
			holder.itemRoot.setPadding(itemPaddingLeft, holder.itemRoot.getPaddingTop(), itemPaddingRight, holder.itemRoot.getPaddingBottom());
		}
		
		if (holder.contentContainer != null) {
			holder.contentContainer.setPadding(contentPadding, holder.contentContainer.getPaddingTop(), holder.contentContainer.getPaddingRight(), holder.contentContainer.getPaddingBottom());
		}

		boolean isRepost = isForwarded();
		HashSet<String> linksToViews = new HashSet<>();

		// True only for a plain item whose replyCount and childCount are both positive; those two
		// values key the parent row in bindHeader.
		boolean hasAttachments = !isRepost && childCount > 0 && replyCount > 0;

		if (hasAttachments) {
			bindHeader(holder, this.timeValue, fetchTagList, linksToViews, linkListener, imageListener, fragment);

			if (holder.parentBlock != null) {
				holder.parentBlock.setOnClickListener(clickRemote);
			}
		} 

		if (holder.parentSection != null) {
			holder.parentSection.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
		}

		// a locally saved message shows the name stored with it
		boolean useSavedName = savedIndex >= 0;
		String senderName = "";
		Element sender;
		
		// Forwarded items take the sender from their data and plain items from the author user.
		// With a saved index the name comes from the stored field, but the name view is filled
		// only when the sender lookup returns non-null.
		if (isRepost()) {
			sender = repostData.getSender();
			
			if (useSavedName) {
				senderName = repostData.senderName;
			}
			else if (sender != null) {
				senderName = sender.getDefaultTitle();
			}
		}
		else if (isNews()) {
			sender = newsData.getSender();
			
			if (useSavedName) {
				senderName = newsData.senderName;
			}
			else if (sender != null) {
				senderName = sender.getDefaultTitle();
			}
		}
		else {
			sender = getAuthor();
			
			if (useSavedName) {
				senderName = this.authorOverride;
			}
			else if (sender != null) {
				senderName = sender.getDefaultTitle();
			}
		}
		
		// A new width invalidates the line count, the item state and the preview image;
		// bodySpannable is kept.
		if (this.cachedWidth != width) {
			this.cachedWidth = width;
			this.cachedLineCount = -1;
			itemState = 0;
			this.cachedPreviewDrawable = null;
		}
		
		TextView nameView = holder.authorName;
		int nameOffset;
		
		if (sender != null && nameView != null) {
			TextScaler.applyFont(nameView, null);
			nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
			TextScaler.setTextSize(nameView, FontSettingsPanel.getMessagesTextSize());
			nameView.setTextColor(COLOR_BLACK);
			nameView.setText(senderName);
			// The left edge of the rendered name's text bounds becomes the parent block's left
			// margin below, so the quote starts where the name's first glyph starts.
			nameOffset = getTextLeftOffset(nameView);
		}
		else {
			nameOffset = 0;
		}
		
		if (hasAttachments) {
			View parentContent = holder.parentContent;
			
			if (parentContent != null) {
				// The cast requires parentContent to have LinearLayout layout parameters.
				ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) parentContent.getLayoutParams();
				
				if (layoutParams != null) {
					layoutParams.setMargins(nameOffset, 0, 0, 0);
					parentContent.setLayoutParams(layoutParams);
				}
			}
		}
		
		ImageView avatarView = holder.authorAvatar;
		ImageView pinView = holder.pinView;
		
		if (pinView != null) {
			pinView.setImageDrawable(pinIcon);
		}
		
		ImageView favoriteView = holder.favoriteView;
		
		if (favoriteView != null) {
			favoriteView.setImageDrawable(favoriteIcon);
		}
		
		boolean inThread = isInThread();
		Drawable treeIcon = null;
		
		if (inThread) {
			treeIcon = isHiddenCommentary() ? commentsTreeInvertedIcon : commentsTreeNormalIcon;
		}
		
		ImageView treeView = holder.treeView;
		
		if (treeView != null) {
			// The tree icon is hidden whenever SessionManager.canShowNotifications() returns true,
			// outside a thread, or when there is no icon. Otherwise it carries getKey() as its tag
			// for clickRemote.
			if (SessionManager.canShowNotifications() || !inThread || treeIcon == null) {
				treeView.setVisibility(View.GONE);
			}
			else {
				treeView.setImageDrawable(treeIcon);
				treeView.setOnClickListener(clickRemote);
				treeView.setTag(getKey());
				treeView.setVisibility(View.VISIBLE);
			}
		}

		if (holder.actionPanel != null) {
			holder.actionPanel.setVisibility(View.GONE);
		}
		
		// Local copies (savedIndex >= 0) get no menu, pin or favourite icons.
		boolean hasName = !hasLocalId();
		final ImageView menuButton = holder.menuButton;

		if (menuButton != null) {
			menuButton.setVisibility(hasName ? View.VISIBLE : View.GONE);

			if (hasName) {
				menuButton.setTag(this);
				menuButton.setOnClickListener(clickTree);

				// A tap anywhere on a LinearLayout parent is passed on to the menu button, which
				// gives the button a larger touch area.
				ViewParent viewParent = menuButton.getParent();
				if (viewParent != null) {
					if (viewParent instanceof LinearLayout) {
						((LinearLayout) viewParent).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								menuButton.performClick();								
							}
						});
					}
				}
			}
		}

		// Called even with a null button; bindMenuButton ignores anything that is not an
		// ImageView.
		bindMenuButton(menuButton, fragment);
		
		// The pin icon follows hasVotes (likesCount > 0) and the star follows isUnread; both show
		// only for non-local items.
		boolean hasExtra = hasName ? hasVotes() : false;

		if (pinView != null) {
			pinView.setVisibility(hasExtra ? View.VISIBLE : View.GONE);
		}

		boolean hasHeader = hasName ? isUnread() : false;

		if (favoriteView != null) {
			favoriteView.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
		}

		if (holder.headerRow != null) {
			// A long press on the header row acts as a tap on the menu button, unless
			// canShowNotifications returns true.
			holder.headerRow.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (SessionManager.canShowNotifications()) {
						return false;
					}

					if (menuButton != null) {
						menuButton.performClick();
						return true;
					}

					return false;
				}
			});
		}
		
		// Exactly one of the message block and the forward block is visible.
		if (holder.messageBlock != null) {
			holder.messageBlock.setVisibility(isRepost ? View.GONE : View.VISIBLE);
		}
	
		if (holder.forwardBlock != null) {
			holder.forwardBlock.setVisibility(isRepost ? View.VISIBLE : View.GONE);
		}

		if (isRepost) {
			String sourceUrl = getSourceUrl();
			boolean hasSource = sourceUrl != null && sourceUrl.length() > 0;

			if (avatarView != null) {
				avatarView.setVisibility(View.GONE);
			}

			View forwardHeader = holder.forwardHeader;
			TextView commentCountView = holder.forwardCommentCount;
			TextView titleView = holder.forwardTitle;
			LinearLayout forwardLayout = holder.forwardLayout;
			ImageView forwardIcon = holder.forwardIcon;
			int commentCount = getCommentCount();
			// null when there are no comments, which hides the count view.
			String commentText = commentCount > 0 ? TextUtils2.formatCommentCount(commentCount) : null;

			if (forwardHeader != null) {
				forwardHeader.setVisibility(View.GONE);
			}

			if (commentCountView != null) {
				boolean hasCommentText = commentText != null && commentText.length() > 0;
				commentCountView.setVisibility(hasCommentText ? View.VISIBLE : View.GONE);

				if (hasCommentText) {
					TextScaler.applyFont(commentCountView, null);
					commentCountView.setTextColor(COLOR_MUTED_PURPLE);
					commentCountView.setText(commentText);
					TextScaler.setTextSize(commentCountView, FontSettingsPanel.getMessagesTextSize() * 0.85f);
				}
			}

			if (forwardIcon != null) {
				forwardIcon.setVisibility(View.GONE);
			}

			if (titleView != null) {
				TextScaler.applyFont(titleView, null);
				titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
				TextScaler.setTextSize(titleView, FontSettingsPanel.getMessagesTextSize());
				titleView.setTextColor(COLOR_BLACK);
				titleView.setText(getDescription());
			}

			final LinearLayout lockPanel = holder.forwardLockPanel;
			TextView lockText = holder.forwardLockText;
			TextView lockLink = holder.forwardLockLink;
			final boolean locked = isLocked();
			// Default icon key for the sending state; the pending-only case below switches it to
			// the "vmg_no" icon.
			String sendingIconKey = "@drawable;vmg_status_message_sending";

			// A locked item says that only part of the material is shown. With a non-blank full
			// text, the message points to the link below and the link shows that text; without it
			// the link is hidden.
			if (locked) {
				final String fullText = TextUtils2.trimWhitespace(getFullText());
				boolean hasLink = !TextUtils2.isBlank(fullText);

				if (lockText != null) {
					lockText.setTypeface(lockText.getTypeface(), Typeface.BOLD);
					TextScaler.setTextSize(lockText, FontSettingsPanel.getMessagesTextSize());
					lockText.setTextColor(COLOR_GRAY);
					lockText.setVisibility(View.VISIBLE);
					lockText.setText(hasLink
							? "Полная версия материала доступна по ссылке:"
							: "Это неполная версия материала");
				}

				if (lockLink != null) {
					lockLink.setVisibility(hasLink ? View.VISIBLE : View.GONE);
					lockLink.setTypeface(lockLink.getTypeface(), Typeface.BOLD);
					lockLink.setPaintFlags(lockLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					lockLink.setTextColor(Color.parseColor("#002880"));
					TextScaler.setTextSize(lockLink, FontSettingsPanel.getMessagesTextSize());
					lockLink.setText(fullText);

					if (hasLink) {
						lockLink.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// On a tap the link gets an http scheme. If a token exists (the
								// auth token, or HomepageState's text when no registered user
								// exists) and LinkPatterns recognises the URL, the token is added
								// as the auth_token parameter and event 195 is posted; otherwise
								// the URL is posted unchanged with event 193.
								String s = TextUtils2.addHttpScheme(fullText);
								String authTokenVal;

								if (NetClient.isRegisteredUserExists()) {
									authTokenVal = SessionManager.getAuthToken();
								}
								else {
									authTokenVal = HomepageState.getErrorText();
								}

								int msgId;

								if (authTokenVal == null || LinkPatterns.parse(s) == null) {
									msgId = 193;
								}
								else {
									s = TextUtils2.replaceQueryParam(s, "auth_token", authTokenVal);
									msgId = 195;
								}

								EventBus.post(msgId, 0, 0, s);
							}
						});
					}
				}
			}
			else if (lockPanel != null) {
				lockPanel.setVisibility(View.GONE);
			}

			TextViewWithPostfix textView = holder.forwardText;

			if (textView != null) {
				TextScaler.applyFont(textView, null);
				textView.setTextColor(COLOR_BLACK);
				TextScaler.setTextSize(textView, FontSettingsPanel.getMessagesTextSize());
				TextScaler.makeFocusable(textView);
			}

			// Content width minus the left content padding; used to pad preview images and to
			// count lines.
			int textWidth = width - contentPadding;
			ImageView imageView = holder.forwardImage;

			if (imageView != null) {
				Drawable drawValue = this.cachedPreviewDrawable;

				// A cached preview is reused directly. Otherwise the bitmap cache is asked, and on
				// a miss the URL is queued in fetchTagList, pendingFlag is set and a loading
				// placeholder is shown, padded to the text width and placeholderHeight.
				if (drawValue == null) {
					String imgLink = getImageUrl();

					if (imgLink != null && imgLink.length() > 0) {
						Bitmap bitmap = BitmapLoader.Cache.getInstance().getBitmap(imageView, imgLink);
						int imageHeight = maxImageHeight;
						boolean okay;

						if (bitmap != null) {
							pendingFlag = false;
							Bitmap padded = ImageUtils.addDefaultPadding(bitmap, textWidth, imageHeight);
							drawValue = new BitmapDrawable(ImageUtils.getResources2(), padded);
							okay = true;
						}
						else {
							fetchTagList.add(imgLink);
							pendingFlag = true;
							int iconHeight = placeholderHeight;
							drawValue = ImageUtils.getDrawableByRef("@drawable;vmg_empty" + ";" + "vmg_ic_img_loading");

							if (textWidth > 0 && iconHeight > 0) {
								Bitmap padded = ImageUtils.addDefaultPadding(ImageUtils.toBitmap(drawValue, "vmg_ic_img_loading", true), textWidth, iconHeight);
								drawValue = new BitmapDrawable(ImageUtils.getResources2(), padded);
							}

							okay = false;
						}

						// A mutated copy keeps the bounds change off the shared drawable state.
						if (drawValue != null) {
							drawValue = drawValue.getConstantState().newDrawable().mutate();
							drawValue.setBounds(0, 0, drawValue.getIntrinsicWidth(), drawValue.getIntrinsicHeight());
						}

						// only a loaded image is cached, the placeholder is replaced later
						if (okay) {
							this.cachedPreviewDrawable = drawValue;
						}
					}
				}

				if (drawValue != null) {
					imageView.setImageDrawable(drawValue);
				}

				imageView.setVisibility(drawValue != null ? View.VISIBLE : View.GONE);
			}

			// The comments link shows only with a source URL, comments enabled and a permalink
			// that can be built with the scroll-to-comments flag.
			boolean showComments = hasSource && areCommentsEnabled();

			if (showComments) {
				showComments = buildPermalink(true) != null;
			}

			CharSequence cachedText = bodySpannable;
			CharSequence localText;

			// Parse path. It runs when nothing is cached, which includes every bind while images
			// are still pending.
			if (cachedText == null) {
				this.bodyTags.clear();
				this.bodyTagValues.clear();
				// Reset before parsing because they describe the spannable being built.
				hasMoreContent = false;
				moreContentCount = 0;
				tagList = null;

				if (bodyText == null) {
					bodyText = stripRecipientPrefix(getBody());
				}

				String bodyValue = TextUtils2.trimWhitespace(parseMessageText(bodyText, this.bodyTags, this.bodyTagValues, attachmentInfos));
				localText = bodyValue;
				HashSet<String> parseTags = new HashSet<>();
				ArrayList<String> parseUrls = new ArrayList<>();
				String bstr;
				boolean flag;

				// The "Далее..." link points at the permalink. It is added only when the data
				// reports more text and a source URL exists.
				if (hasMoreText() && hasSource && (bstr = getPermalink()) != null) {
					localText = bodyValue + String.format("\r\n[i][url=%s]%s[/url][/i]", bstr, "Далее...");
					flag = true;
				}
				else {
					flag = false;
				}

				if (isBbcodeParseEnabled()) {
					if (textView != null) {
						CharSequence parsed = TextUtils2.parseFormattedTextSimple(localText, textView.getTextSize(), parseTags, width / 2, parseUrls);
						SpannableStringBuilder builder = new SpannableStringBuilder(parsed);
						localText = builder;

						// centers the trailing "Далее..." link
						if (flag) {
							// 8 is the length of "Далее..."; the span needs the parsed text to
							// still end with that label.
							builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
									builder.length() - 8, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					else {
						localText = cachedText;
					}
				}

				// hasMoreContent follows the URLs found and moreContentCount the image tags still
				// missing. The URLs are copied to tagList for getTags.
				hasMoreContent = parseUrls.size() > 0;
				moreContentCount = parseTags.size();

				if (hasMoreContent) {
					tagList = new ArrayList<String>();
					tagList.addAll(parseUrls);
				}

				// Cached only when no image tag is pending, like headerSpannable.
				bodySpannable = parseTags.size() == 0
						? (localText instanceof SpannableStringBuilder
								? (SpannableStringBuilder) localText
								: new SpannableStringBuilder(localText))
						: null;
				fetchTagList.addAll(parseTags);
			}
			else {
				localText = cachedText;
			}

			// With line counting off, the text is set further down and may be truncated there.
			if (isLineCalcEnabled() && textView != null) {
				textView.setText(localText);
			}

			final ImageView menuAnchor = holder.forwardMenuAnchor;

			if (menuAnchor != null) {
				if (SessionManager.canShowNotifications()) {
					menuAnchor.setVisibility(View.GONE);
				}
				else {
					menuAnchor.setTag(this);
					menuAnchor.setOnLongClickListener(longClickImage);
				}
			}

			if (textView != null) {
				textView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (!SessionManager.canShowNotifications()) {
							if (menuAnchor != null) {
								return menuAnchor.performLongClick();
							}
						}

						return false;
					}
				});
			}

			// The postfix date is the forwarded publish time; a value of 0 or less shows none.
			int publishTime = getRepliesCount();
			String postfixText = publishTime > 0 ? TextUtils2.formatTimestampFlags(publishTime, false, true) : null;
			// Date text size in pixels; it also sizes the lock icon further down.
			int dateSize = (int) TextScaler.dpToPixelsValue(FontSettingsPanel.getMessagesDateSize(), null);
			RelativeLayout panelHolder = holder.forwardMorePanel;
			int yval = ForumMessageItem.spacingPx;
			final ImageView arrowIcon = holder.forwardExpandArrow;
			LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// The arrow is measured once, and the size is shared by all items through the static
			// fields.
			if ((cachedBadgeWidth < 0 || cachedBadgeHeight < 0) && arrowIcon != null) {
				arrowIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				cachedBadgeWidth = arrowIcon.getMeasuredWidth();
				cachedBadgeHeight = arrowIcon.getMeasuredHeight();
			}

			// the panel overlaps the end of the text by the arrow height
			lay.setMargins(0, -cachedBadgeHeight, 0, 0);
			// The panel is as tall as the arrow plus spacingPx. Example: a 24 px arrow with a
			// spacingPx of 6 gives a 30 px panel whose top sits 24 px higher than normal.
			lay.height = cachedBadgeHeight + ForumMessageItem.spacingPx;

			if (panelHolder != null) {
				panelHolder.setLayoutParams(lay);
				panelHolder.setPadding(panelHolder.getPaddingLeft(), panelHolder.getPaddingTop(), panelHolder.getPaddingRight(),
						panelHolder.getPaddingBottom());
			}

			View sectionHolder = holder.forwardSeparator;

			if (sectionHolder != null) {
				sectionHolder.setVisibility(View.GONE);
			}

			int moreBtnSize;
			boolean showArrow;

			// Locked content shows up to 10 lines and always shows the arrow. The lock panel is
			// visible only when expanded or wasLoaded, and its bottom margin keeps it clear of the
			// overlapping panel.
			if (locked) {
				isRead = true;
				textView.setMinLines(1);
				textView.setMaxLines(10);
				textView.setText(localText);
				int badgeHeight = cachedBadgeHeight;
				moreBtnSize = yval + badgeHeight;
				boolean showLock = expanded || wasLoaded;

				if (lockPanel != null) {
					int bottomMargin = badgeHeight + ForumMessageItem.spacingPx;
					ViewGroup.MarginLayoutParams lockLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lockLay.setMargins(0, 0, 0, bottomMargin);
					lockPanel.setVisibility(showLock ? View.VISIBLE : View.GONE);
					lockPanel.setLayoutParams(lockLay);
				}

				showArrow = true;
			}
			else if (!isLineCalcEnabled()) {
				// Without line counting, text of 256 or more characters is cut to its first 256
				// plus "..." while collapsed. Example: a 300-character body shows 259 characters
				// and the arrow.
				boolean truncated = !expanded && localText != null && localText.length() >= 256;
				showArrow = expanded || truncated;
				// Space for the more-button is reserved when the arrow or the comments link is
				// shown.
				moreBtnSize = !showArrow && !showComments ? 0 : yval + cachedBadgeHeight;

				if (textView != null) {
					if (truncated) {
						textView.setText(localText.subSequence(0, 256) + "...");
					}
					else {
						textView.setText(localText);
					}
				}

				isRead = truncated;
			}
			else {
				boolean collapse;

				// Line counting mode: the line count for the current width is computed once, and
				// 10 or more lines collapse the view to 5. Example: 12 lines give a 5-line view
				// with the arrow; 9 lines show in full with no arrow.
				if (expanded) {
					collapse = false;
				}
				else {
					if (cachedLineCount < 0 && textView != null) {
						cachedLineCount = TextScaler.countLines(localText, textView.getPaint(), textWidth);
					}

					collapse = cachedLineCount >= 10;
					isRead = collapse;
				}

				showArrow = expanded || isRead;
				moreBtnSize = !showArrow && !showComments ? 0 : yval + cachedBadgeHeight;

				// wasLoaded shows the full text but keeps the arrow, because isRead was already
				// set.
				if (wasLoaded) {
					collapse = false;
				}

				if (textView != null) {
					if (collapse) {
						textView.setMinLines(1);
						textView.setMaxLines(5);
					}
					else {
						textView.setMinLines(0);
						textView.setMaxLines(Integer.MAX_VALUE);
					}
				}
			}

			boolean hasSending = isSending();
			Drawable lastIcon;
			Drawable painter;

			// Neither sending nor pending gives no status icon. Sending uses the sending icon for
			// both drawables; pending alone uses the "vmg_no" icon and no painter.
			if (!hasSending && !isPending()) {
				hasSending = false;
				lastIcon = null;
				painter = null;
			}
			else {
				if (cachedIconWidth < 0) {
					cachedIconWidth = (int) ImageUtils.scaleByBase(0.2f, true);
				}

				if (cachedIconHeight < 0) {
					cachedIconHeight = (int) ImageUtils.scaleByBase(0.2f, false);
				}

				if (!hasSending) {
					sendingIconKey = "@drawable;vmg_no";
				}

				lastIcon = ImageUtils.getDrawableByRef(sendingIconKey);

				if (lastIcon != null) {
					lastIcon = lastIcon.getConstantState().newDrawable().mutate();
					lastIcon.setBounds(0, 0, cachedIconWidth, cachedIconHeight);
				}

				if (hasSending) {
					painter = ImageUtils.getDrawableByRef(sendingIconKey);

					if (painter != null) {
						painter = painter.getConstantState().newDrawable().mutate();
						painter.setBounds(0, 0, cachedIconWidth, cachedIconHeight);
					}
				}
				else {
					painter = null;
				}
			}

			int iconWidth = cachedIconWidth;
			int iconHeight = cachedIconHeight;
			String placeholderKey = getPlaceholderIconKey();
			boolean lockIcon;
			boolean showIcon;

			// Locked and repost items replace the status icon with the lock or placeholder icon.
			// For a lock the icon is a square of 93% of the date text size (30 px date text gives
			// a 27 px icon). The width handed on adds half of cachedIconWidth as spacing.
			if (locked || (isRepost() && placeholderKey != null && placeholderKey.length() > 0)) {
				if (cachedIconWidth < 0) {
					cachedIconWidth = (int) ImageUtils.scaleByBase(0.2f, true);
				}

				if (cachedIconHeight < 0) {
					cachedIconHeight = (int) ImageUtils.scaleByBase(0.2f, false);
				}

				int iconW = cachedIconWidth;
				iconHeight = cachedIconHeight;

				if (locked) {
					iconW = (int) (dateSize * 0.93f);
					iconHeight = iconW;
				}

				lastIcon = ImageUtils.getDrawableByRef(placeholderKey);

				if (lastIcon != null) {
					lastIcon = lastIcon.getConstantState().newDrawable().mutate();
					lastIcon.setBounds(0, 0, iconW, iconHeight);
				}

				iconWidth = iconW + (int) (cachedIconWidth * 0.5f);
				painter = null;
				hasSending = false;
				lockIcon = locked;
				showIcon = true;
			}
			else {
				lockIcon = false;
				showIcon = false;
			}

			if (textView != null) {
				textView.suspendLayout();
				textView.setMaxAvailableWidth(textWidth);
				textView.setPostfixTextSize(dateSize);
				textView.setPostfixText(postfixText);
				textView.setTextColor(COLOR_BLACK);
				textView.setMoreBtnSize(moreBtnSize);
				textView.applyPostfixDrawables(lastIcon, iconWidth, iconHeight, painter, hasSending, lockIcon, showIcon);
				arrowIcon.setRotation(expanded ? 180f : 0f);
				textView.resumeLayout();
			}

			TextView captionHolder = holder.forwardComments;

			if (panelHolder != null) {
				if (captionHolder != null) {
					captionHolder.setVisibility(showComments ? View.VISIBLE : View.GONE);
				}

				// The panel is hidden only when neither the arrow nor the comments link is needed.
				panelHolder.setVisibility(!showArrow && !showComments ? View.GONE : View.VISIBLE);
				arrowIcon.setVisibility(showArrow ? View.VISIBLE : View.GONE);

				final CharSequence stringValue = localText;
				final ImageView img = arrowIcon;

				// Toggling: a locked item only shows or hides its lock panel. Otherwise the line
				// limits switch between 5 and unlimited, or, without line counting, the stored
				// text is set again. The flag is flipped after the view change, wasLoaded is
				// cleared, and event 142 is posted with the forum ids and this item.
				arrowIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							boolean expandFlag = ForumMessageItem.this.expanded;

							if (locked) {
								if (lockPanel != null) {
									lockPanel.setVisibility(expandFlag ? View.GONE : View.VISIBLE);
								}
							}
							else {
								TextViewWithPostfix pfix = holder.forwardText;

								if (pfix != null) {
									boolean lineCalc = ForumMessageItem.isLineCalcEnabled();

									if (expandFlag) {
										if (lineCalc) {
											pfix.setMinLines(1);
											pfix.setMaxLines(5);
										}
										else {
											pfix.setText(stringValue);
										}
									}
									else if (lineCalc) {
										pfix.setMinLines(0);
										pfix.setMaxLines(Integer.MAX_VALUE);
									}
									else {
										pfix.setText(stringValue);
									}

									pfix.requestLayout();
								}
							}

							ForumMessageItem.this.expanded = !expandFlag;
							ForumMessageItem.this.wasLoaded = false;
							img.setRotation(ForumMessageItem.this.expanded ? 180f : 0f);
							EventBus.post(142, forumIdValue, forumId2, ForumMessageItem.this);
						}
					}
				});
			}

			if (!showComments) {
				if (captionHolder != null) {
					captionHolder.setVisibility(View.GONE);
				}

				panelHolder.setGravity(Gravity.CENTER);
			}
			else {
				// With comments shown, the arrow gets left and right margins equal to the postfix
				// width of the text view.
				int authorSize = textView.getPostfixSize().x;

				if (captionHolder != null) {
					TextScaler.applyFont(captionHolder, null);
					TextScaler.setMediumTextSize(captionHolder);
					SpannableStringBuilder builder = new SpannableStringBuilder("  Комментарии");
					appendCommentsLabel(builder, null);
					captionHolder.setSingleLine(true);
					captionHolder.setText(builder);
					bindClickHandler(captionHolder, true, clickLocal);
				}

				ViewGroup.MarginLayoutParams arrowLay = (RelativeLayout.LayoutParams) arrowIcon.getLayoutParams();
				arrowLay.setMargins(authorSize, 0, authorSize, 0);
				arrowIcon.setLayoutParams(arrowLay);
			}

			textView.setLinksClickable(true);
			textView.setMovementMethod(textMovement);
			textView.setLinkTextColor(linkColor);

			// The title, image, layout, header, count and icon open the item through clickImage
			// only when it has a source URL; otherwise their tags and listeners are cleared.
			bindClickHandler(titleView, hasSource, clickImage);
			bindClickHandler(imageView, hasSource, clickImage);
			bindClickHandler(forwardLayout, hasSource, clickImage);
			bindClickHandler(forwardHeader, hasSource, clickImage);
			bindClickHandler(commentCountView, hasSource, clickImage);
			bindClickHandler(forwardIcon, hasSource, clickImage);
		}
		else {
			String sendingIconKey = "@drawable;vmg_status_message_sending";

			if (avatarView != null) {
				avatarView.setVisibility(View.GONE);
			}

			TextViewWithPostfix textView = holder.messageText;

			if (textView != null) {
				TextScaler.applyFont(textView, null);
				textView.setTextColor(COLOR_BLACK);
			}
			
			// The replies link appears for items with unreadState or a hidden commentary. Its tag
			// packs six ids, each followed by a semicolon, for clickLocalAlt.
			final boolean canUpdate = unreadState || isHiddenCommentary();

			if (canUpdate) {
				final float valueAlt = FontSettingsPanel.getMessagesTextSize() * 0.9f;
				Drawable abc = ImageUtils.getDrawableByRef("@drawable;vmg_comments_tree_normal").getConstantState().newDrawable().mutate();
				
				if (abc != null) {
					int value = (int) TextScaler.dpToPixelsValue(valueAlt, null);
					abc.setBounds(0, 0, value, value);
					// The tree icon span covers the first of the two non-breaking spaces.
					SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml("&nbsp;&nbsp;Есть ответы"));
					builder.setSpan(new DrawableSpan(abc, false), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
					if (holder.repliesLabel != null) {
						TextScaler.applyFont(holder.repliesLabel, null);
						TextScaler.setTextSize(holder.repliesLabel, valueAlt);
						holder.repliesLabel.setTextColor(COLOR_LINK_BLUE);
						holder.repliesLabel.setText(builder);
					}
				}
			}

			if (holder.repliesButton != null) {
				holder.repliesButton.setVisibility(canUpdate ? View.VISIBLE : View.GONE);
				
				if (canUpdate) {
					holder.repliesButton.setTag(String.format("%d;%d;%d;%d;%d;%d;", replyParentId, replyParentNumber,
							repostCount, likeCount, channelId, messageId));
					holder.repliesButton.setOnClickListener(clickLocalAlt);
				}
			}	
			
			float textSize = FontSettingsPanel.getMessagesTextSize();			
			final boolean locked = isLocked();
			final LinearLayout lockPanel = holder.lockPanel;
			TextView lockText = holder.lockText;
			TextView lockLink = holder.lockLink;
			
			// Same lock texts as in the forwarded branch; here the link gets no click listener.
			if (locked) {
				String bodyValue = TextUtils2.trimWhitespace(getFullText());
				boolean b4 = !TextUtils2.isBlank(bodyValue);
				
				if (lockText != null) {
					lockText.setTypeface(lockText.getTypeface(), Typeface.BOLD);
					TextScaler.setTextSize(lockText, FontSettingsPanel.getMessagesTextSize());
					lockText.setTextColor(COLOR_GRAY);
					lockText.setVisibility(View.VISIBLE);
					lockText.setText(b4
							? "Полная версия материала доступна по ссылке:"
							: "Это неполная версия материала");
				}

				if (lockLink != null) {
					lockLink.setVisibility(b4 ? View.VISIBLE : View.GONE);
					lockLink.setTypeface(lockLink.getTypeface(), Typeface.BOLD);
					lockLink.setPaintFlags(lockLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					lockLink.setTextColor(Color.parseColor("#002880"));
					TextScaler.setTextSize(lockLink, FontSettingsPanel.getMessagesTextSize());
					lockLink.setText(bodyValue);
				}
			}
			else if (lockPanel != null) {
				lockPanel.setVisibility(View.GONE);
			}
			
			if (textView != null) {
				TextScaler.setTextSize(textView, textSize);
				TextScaler.makeFocusable(textView);
			}

			int textWidth = width - contentPadding;
			CharSequence cachedText = bodySpannable;
			CharSequence localText;
			
			// Parse path for plain messages; it also clears attachmentInfos before parsing.
			if (cachedText == null) {
				this.bodyTags.clear();
				this.bodyTagValues.clear();
				attachmentInfos.clear();
				hasMoreContent = false;
				moreContentCount = 0;
				tagList = null;

				if (bodyText == null) {
					bodyText = stripRecipientPrefix(rawText);
				}

				String bodyValue = TextUtils2.trimWhitespace(parseMessageText(bodyText, this.bodyTags, this.bodyTagValues, attachmentInfos));
				localText = bodyValue;
				
				// A non-empty title becomes an underlined, bold first line; textField must not be
				// null here.
				if (textField.length() > 0) {
					bodyValue = String.format("[u][b]%s[/b][/u]\r\n", textField) + bodyValue;
					localText = bodyValue;
				}
				
				// Edited messages get a small grey italic note with the edit time. "%%" in the
				// format gives a literal percent sign, so the tag reads [size=50%].
				if (isEdited()) {
					localText = bodyValue
							+ String.format("\r\n[size=50%%][color=#808080][i]Последний раз редактировалось [u]%s[/u][/i][/color][/size]",
							TextUtils2.formatRelativeTimestamp(this.timeValue, this.totalCount));
				}
				
				// Pinned messages get two leading spaces. After parsing, the first of them is
				// covered by the important icon, sized at 1.1 times the text size in pixels.
				if (isPinned()) {
					localText = String.format("%s%s", "  ", localText);
				}
				
				HashSet<String> parseTags = new HashSet<>();
				ArrayList<String> parseUrls = new ArrayList<>();
				
				if (isBbcodeParseEnabled()) {
					if (textView != null) {
						localText = TextUtils2.parseFormattedTextSimple(localText, textView.getTextSize(), parseTags, width / 2, parseUrls);
					}
					else {
						localText = cachedText;
					}
				}
				
				if (isPinned()) {
					Drawable imgIcon = ImageUtils.getDrawableByRef("@drawable;vmg_forum_important_message").getConstantState()
							.newDrawable().mutate();
					
					if (imgIcon != null) {
						int iconSize = (int) (TextScaler.dpToPixelsValue(textSize, null) * 1.1f);
						imgIcon.setBounds(0, 0, iconSize, iconSize);
						SpannableStringBuilder builder = new SpannableStringBuilder(localText);
						localText = builder;
						builder.setSpan(new DrawableSpan(imgIcon, false), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				
				hasMoreContent = parseUrls.size() > 0;
				moreContentCount = parseTags.size();
				
				if (hasMoreContent) {
					tagList = new ArrayList<String>();
					tagList.addAll(parseUrls);
				}
				
				bodySpannable = parseTags.size() == 0
						? (localText instanceof SpannableStringBuilder
								? (SpannableStringBuilder) localText
								: new SpannableStringBuilder(localText))
						: null;
				fetchTagList.addAll(parseTags);
			}
			else {
				localText = cachedText;
			}

			if (isLineCalcEnabled() && textView != null) {
				textView.setText(localText);
			}
			
			final ImageView menuAnchor = holder.menuAnchor;
			
			if (menuAnchor != null) {
				if (SessionManager.canShowNotifications()) {
					menuAnchor.setVisibility(View.GONE);
				}
				else {
					menuAnchor.setTag(this);
					menuAnchor.setOnLongClickListener(longClickImage);
				}			
			}
			
			if (textView != null) {
				textView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (menuAnchor != null) {
							return menuAnchor.performLongClick();
						}
						
						return false;
					}
				});
			}
			
			String postfixText = TextUtils2.formatTimestampFlags(this.timeValue, false, true);
			int dateSize = (int) TextScaler.dpToPixelsValue(FontSettingsPanel.getMessagesDateSize(), null);
			View morePanel = holder.morePanel;
			int yval = ForumMessageItem.spacingPx;
			final ImageView arrowIcon = holder.expandArrow;
			ViewGroup.MarginLayoutParams lay = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// Only the height is measured here; if a forwarded row measured first, both sizes are
			// already set.
			if (cachedBadgeHeight < 0 && arrowIcon != null) {
				arrowIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				cachedBadgeHeight = arrowIcon.getMeasuredHeight();
			}
			
			lay.setMargins(0, -cachedBadgeHeight, 0, 0);
			
			if (morePanel != null) {
				morePanel.setLayoutParams(lay);
				morePanel.setPadding(morePanel.getPaddingLeft(), yval, morePanel.getPaddingRight(), morePanel.getPaddingBottom());
			}
			
			int moreBtnSize;
			boolean showArrow;
			
			if (locked) {
				isRead = true;
				textView.setMinLines(1);
				textView.setMaxLines(10);
				textView.setText(localText);
				moreBtnSize = cachedBadgeHeight + yval;
				boolean showLock = expanded || wasLoaded;
				
				if (lockPanel != null) {
					lockPanel.setVisibility(showLock ? View.VISIBLE : View.GONE);
				}
				
				showArrow = true;
			}
			else if (!isLineCalcEnabled()) {
				boolean truncated;
				
				if (expanded) {
					truncated = false;
				}
				else {
					truncated = localText != null && localText.length() >= 256;
				}
				
				showArrow = expanded || truncated;
				// Plain messages have no comments link, so space is reserved only for the arrow.
				moreBtnSize = showArrow ? cachedBadgeHeight + yval : 0;
				
				if (textView != null) {
					if (truncated) {
						textView.setText(localText.subSequence(0, 256) + "...");
					}
					else {
						textView.setText(localText);
					}
				}
				
				isRead = truncated;
			}
			else {
				boolean collapse;
				
				if (expanded) {
					collapse = false;
				}
				else {
					if (cachedLineCount < 0 && textView != null) {
						cachedLineCount = TextScaler.countLines(localText, textView.getPaint(), textWidth);
					}
					
					// Plain messages collapse at 15 or more lines to a 10-line view. Example: 20
					// lines show 10 with the arrow.
					collapse = cachedLineCount >= 15;
					isRead = collapse;
				}
				
				showArrow = expanded || isRead;
				moreBtnSize = showArrow ? cachedBadgeHeight + yval : 0;
				
				if (wasLoaded) {
					collapse = false;
				}
				
				if (textView != null) {
					if (collapse) {
						textView.setMinLines(1);
						textView.setMaxLines(10);
					}
					else {
						textView.setMinLines(0);
						textView.setMaxLines(Integer.MAX_VALUE);
					}
				}
			}
			
			boolean hasSending = isSending();
			int xtra;
			int sizeFactor;
			Drawable lastIcon;
			Drawable painter;
			boolean lockIcon;
			boolean showIcon;
			
			// Without a send state only locked messages get an icon, sized like the forwarded
			// lock. xtra and sizeFactor are the width and height handed to the text view.
			if (!hasSending && !isPending()) {
				if (locked) {
					xtra = (int) (dateSize * 0.93f);
					lastIcon = ImageUtils.getDrawableByRef("@drawable;vmg_news_lock");
					
					if (lastIcon != null) {
						lastIcon = lastIcon.getConstantState().newDrawable().mutate();
						lastIcon.setBounds(0, 0, xtra, xtra);
					}
					
					sizeFactor = xtra;
					painter = null;
					hasSending = false;
					lockIcon = true;
					showIcon = true;
				}
				else {
					lastIcon = null;
					xtra = 0;
					sizeFactor = 0;
					painter = null;
					hasSending = false;
					lockIcon = false;
					showIcon = false;
				}
			}
			else {
				if (cachedIconWidth < 0) {
					cachedIconWidth = (int) ImageUtils.scaleByBase(0.2f, true);
				}
				
				if (cachedIconHeight < 0) {
					cachedIconHeight = (int) ImageUtils.scaleByBase(0.2f, false);
				}
				
				if (!hasSending) {
					sendingIconKey = "@drawable;vmg_no";
				}
				
				lastIcon = ImageUtils.getDrawableByRef(sendingIconKey);
				
				if (lastIcon != null) {
					lastIcon = lastIcon.getConstantState().newDrawable().mutate();
					lastIcon.setBounds(0, 0, cachedIconWidth, cachedIconHeight);
				}
				
				if (hasSending) {
					painter = ImageUtils.getDrawableByRef(sendingIconKey);
					
					if (painter != null) {
						painter = painter.getConstantState().newDrawable().mutate();
						painter.setBounds(0, 0, cachedIconWidth, cachedIconHeight);
					}
				}
				else {
					painter = null;
				}
				
				xtra = cachedIconWidth;
				sizeFactor = cachedIconHeight;
				lockIcon = false;
				showIcon = false;
			}
			
			if (textView != null) {
				textView.suspendLayout();
				textView.setMaxAvailableWidth(textWidth);
				textView.setPostfixTextSize(dateSize);
				textView.setPostfixText(postfixText);
				textView.setTextColor(COLOR_BLACK);
				textView.setMoreBtnSize(moreBtnSize);
				arrowIcon.setRotation(expanded ? 180f : 0f);
				textView.applyPostfixDrawables(lastIcon, xtra, sizeFactor, painter, hasSending, lockIcon, showIcon);
				textView.resumeLayout();
			}
			
			if (morePanel != null) {
				morePanel.setVisibility(showArrow ? View.VISIBLE : View.GONE);
				final CharSequence stringValue = localText;
				
				// Same toggle as for forwarded items, with 10 lines as the collapsed limit.
				arrowIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							boolean expandFlag = ForumMessageItem.this.expanded;
							
							if (locked) {
								if (lockPanel != null) {
									lockPanel.setVisibility(expandFlag ? View.GONE : View.VISIBLE);
								}
							}
							else {
								TextView pfix = holder.messageText;
								
								if (pfix != null) {
									boolean lineCalc = ForumMessageItem.isLineCalcEnabled();
									
									if (expandFlag) {
										if (lineCalc) {
											pfix.setMinLines(1);
											pfix.setMaxLines(10);
										}
										else {
											pfix.setText(stringValue);
										}
									}
									else if (lineCalc) {
										pfix.setMinLines(0);
										pfix.setMaxLines(Integer.MAX_VALUE);
									}
									else {
										pfix.setText(stringValue);
									}
								}
							}
							
							ForumMessageItem.this.expanded = !expandFlag;
							ForumMessageItem.this.wasLoaded = false;
							arrowIcon.setRotation(ForumMessageItem.this.expanded ? 180f : 0f);
							EventBus.post(142, forumIdValue, forumId2, ForumMessageItem.this);
						}
					}
				});
			}
			
			if (textView != null) {
				textView.setLinksClickable(true);
				textView.setMovementMethod(textMovement);
				textView.setLinkTextColor(linkColor);
			}
			
			FlowLayout imgLay = holder.imagesLayout;
			
			if (imgLay != null) {
				imgLay.removeAllViews();
				// bodyTags is filled only on the parse path, so cached binds show the lists from
				// the last parse again.
				boolean hasImages = this.bodyTags.size() > 0;
				
				if (hasImages) {
					// Plain messages key their image URLs by channelId and messageId; the header
					// uses replyCount and childCount.
					String next = ImageUrlUtils.buildBaseUrl(null, channelId, messageId);
					
					for (int i = 0; i < this.bodyTags.size(); i++) {
						imgLay.addView(createAttachmentView(imgLay.getContext(), this.bodyTags.get(i), this.bodyTagValues.get(i),
								next, i, linksToViews, linkListener));
					}
					
					if (imageListener != null) {
						imageListener.onImageUrls(channelId, messageId, this.bodyTagValues);
					}
				}
				
				imgLay.setVisibility(hasImages ? View.VISIBLE : View.GONE);
			}
			
			FixedLineNumberLayout attachLay = holder.filesLayout;
			
			if (attachLay != null) {
				attachLay.removeAllViews();
				int fileCount = 0;
				
				if (attachmentInfos != null && attachmentInfos.size() > 0) {
					for (int i = 0; i < attachmentInfos.size(); i++) {
						ChatMessage.Attachment attachment = attachmentInfos.get(i);
						
						if (attachment != null) {
							BaseActivity activity = fragment.getMainActivity();
							// A long press on a file acts like a long press on the text. The last
							// argument is true for every file after the first one created.
							View attachView = MessageListAdapter.createFileAttachmentView(activity, attachment, new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									if (menuAnchor != null) {
										return menuAnchor.performLongClick();
									}
									
									return false;
								}
							}, fileCount > 0);
							
							if (attachView != null) {
								attachLay.addView(attachView);
								fileCount++;
							}
						}
					}
				}
				
				attachLay.setVisibility(fileCount > 0 ? View.VISIBLE : View.GONE);
			}
		}
	
		// The tag holds this row's pending image URLs joined into one string, or null when there
		// are none.
		if (holder.contentContainer != null) {
			holder.contentContainer.setTag(linksToViews.size() > 0 ? ForumAdapter.joinLines(linksToViews) : null);
		}
	}


	public String getThumbnailNameForSelf() {
		return getThumbnailName(this.extraText);
	}

	
	public boolean hasSavedPosition() {
		return positionX >= 0 && positionY >= 0;
	}

	
	/**
	 * Compares case-insensitively with "female" and "male"; null or any other value gives the
	 * neutral thumbnail.
	 */
	public String getThumbnailName(String extra) {
		String thumbnailKey = "@drawable;vmg_thumbnail";
		
		if (extra != null) {
			if (extra.toLowerCase().equals("female")) {
				thumbnailKey = "@drawable;vmg_thumbnail" + "_woman";
			}
			else if (extra.toLowerCase().equals("male")) {
				thumbnailKey = "@drawable;vmg_thumbnail" + "_man";
			}
		}
		
		return thumbnailKey;
	}


	public void setSelected(boolean bval) {
		selected = bval;
	}


	/**
	 * Example: channel 10, message 20, forum 1:3 and user 7 give "10:20 f1:3 s7".
	 */
	public String getDebugKey() {
		return String.format("%d:%d f%d:%d s%d", channelId, messageId, forumIdValue, forumId2, userId);
	}

	
	/**
	 * The view's tag is set to this item together with the listener, or both are cleared.
	 */
	public void bindClickHandler(View view, boolean enabled, View.OnClickListener listener) {
		if (view == null) {
			return;
		}
		
		if (enabled) {
			view.setTag(this);
			view.setOnClickListener(listener);
		}
		else {
			view.setTag(null);
			view.setOnClickListener(null);
		}
	}

	
	public UserContact getAuthor() {
		return getUserById(userId);
	}
	
	
	public void setItemState(int value) {
		this.itemState = value;
	}

	
	public boolean hasVotes() {
		return likesCount > 0;
	}


	public String getShareTitle() {
		if (isForwarded()) {
			// Forwarded items name their content type through
			// JsonUtils.getShareTypeName(getMessageNumber()).
			return String.format("Поделиться %s", JsonUtils.getShareTypeName(getMessageNumber()));
		}
		
		return "Поделиться сообщением";
	}


	/**
	 * Forwarded items give a space and the lowercased category; plain ones the date and "
	 * сообщение". The channel name, when known, follows after " в канале ".
	 */
	public String getShareDescription() {
		StringBuilder builder = new StringBuilder();
		String s;
		
		if (isForwarded()) {
			s = " " + getCategory().toLowerCase();
		}
		else {
			builder.append(TextUtils2.formatDateTimeWithSpaces(timeValue));
			s = " сообщение";
		}
		
		builder.append(s);
		Element channel = getChannel();
		
		if (channel != null) {
			builder.append(" в канале " + channel.getDefaultTitle());
		}
		
		return builder.toString();
	}
	
	
	public Element getSender() {
		if (isRepost()) {
			return repostData.getSender();
		}

		if (isNews()) {
			return newsData.getSender();
		}

		return null;
	}

	
	public String getAuthorName() {
		return isNews() ? newsData.getAuthorName() : (isRepost() ? repostData.getAuthorName() : "");
	}


	public String getSourceUrl() {
		return isRepost() ? repostData.sourceUrl : (isNews() ? newsData.sourceUrl : "");
	}

	
	public String getCategory() {
		return isRepost() ? repostData.getCategory() : (isNews() ? newsData.getCategory() : "");
	}

	
	public String getPrimaryLine() {
		return isNews() ? newsData.getPrimaryLine() : (isRepost() ? repostData.getPrimaryLine() : "");
	}
	
	
	public String getSecondaryLine() {
		return isNews() ? newsData.getSecondaryLine() : (isRepost() ? repostData.getSecondaryLine() : "");
	}

	
	public String getTertiaryLine() {
		return isNews() ? newsData.getTertiaryLine() : (isRepost() ? repostData.getTertiaryLine() : "");
	}


	/**
	 * Builds BBCode for quoting: a bold title and then the body on a new line, each only when not
	 * blank. Plain messages use rawText as it is; forwarded bodies lose a leading recipient
	 * prefix.
	 */
	public String getQuoteText() {
		StringBuilder builder = new StringBuilder();
		String title;
		String body;
		
		if (isRepost()) {
			title = repostData.description;
			body = stripRecipientPrefix(repostData.body);
		}
		else if (!isNews()) {
			title = textField;
			body = rawText;
		}
		else {
			title = newsData.description;
			body = stripRecipientPrefix(newsData.body);
		}
		
		boolean hasTitle = false;
		
		if (!TextUtils2.isBlank(title)) {
			hasTitle = true;
			builder.append("[b]");
			builder.append(title);
			builder.append("[/b]");
		}
		
		if (!TextUtils2.isBlank(body)) {
			if (hasTitle) {
				builder.append("\r\n");
			}
			
			builder.append(body);
		}
		
		return builder.toString();
	}


	/**
	 * Builds plain share text as lines joined with CRLF. For forwarded items: a header with the
	 * type name (or "Материал"), date, channel and author, then the description, the stripped body
	 * with "..." when more text exists, and the source URL. For plain items: "Сообщение" with
	 * date, channel and author, then the title and the stripped body. Blank parts are skipped.
	 */
	public String getShareBody() {
		String suffix = "";
		StringBuilder builder = new StringBuilder("");
		ArrayList<String> lines = new ArrayList<>();
		Element channel = getChannel();
		String channelName = channel != null ? channel.getDefaultTitle() : null;
		
		if (isForwarded()) {
			StringBuilder header = new StringBuilder("");
			String author = getAuthorName();
			String typeName;
			
			if (isRepost()) {
				typeName = JsonUtils.getTypeName(getMessageNumber());
			}
			else if (isNews()) {
				typeName = getCategory();
			}
			else {
				typeName = "";
			}
			
			header.append(typeName.length() == 0 ? "Материал" : typeName);
			// getParentId returns a time here; 0 leaves the date out.
			int time = getParentId();
			
			if (time > 0) {
				header.append(" от " + TextUtils2.formatDateTimeWithSpaces(time));
			}
			
			if (channelName != null) {
				suffix = "  в канал " + channelName;
			}
			
			if (TextUtils2.isNotBlank(suffix)) {
				header.append(suffix);
			}
			
			if (TextUtils2.isNotBlank(author)) {
				header.append(", автор " + author);
			}
			
			if (header.length() > 0) {
				lines.add(header.toString());
			}
			
			String description = getDescription();
			
			if (TextUtils2.isNotBlank(description)) {
				lines.add(description);
			}
			
			String body = BbCodeParser.stripToPlainText(parseMessageText(stripRecipientPrefix(getBody()), null, null, null));
			
			if (TextUtils2.isNotBlank(body) && hasMoreText()) {
				body = body + "\r\n...";
			}
			
			if (TextUtils2.isNotBlank(body)) {
				lines.add(body);
			}
			
			String url = getSourceUrl();
			
			if (TextUtils2.isNotBlank(url)) {
				lines.add(url);
			}
		}
		else {
			String channelText = channelName == null ? "" : "  в канал " + channelName;
			String dateText = this.timeValue > 0 ? String.format(" от %s", TextUtils2.formatDateTimeWithSpaces(this.timeValue)) : "";
			UserContact author = getAuthor();
			String authorName = author != null ? author.getDefaultTitle() : null;
			// Example: a date, channel C and author A give "Сообщение от <date>  в канал C, автор
			// A"; without an author the empty suffix is used.
			String header = String.format("Сообщение%s%s%s", dateText, channelText,
					authorName != null ? ", автор " + authorName : suffix);
			
			if (TextUtils2.isNotBlank(header)) {
				lines.add(header);
			}
			
			if (TextUtils2.isNotBlank(textField)) {
				lines.add(textField);
			}
			
			String body = BbCodeParser.stripToPlainText(parseMessageText(stripRecipientPrefix(rawText), null, null, null));
			
			if (TextUtils2.isNotBlank(body)) {
				lines.add(body);
			}
		}
		
		if (lines.size() > 0) {
			for (int i = 0; i < lines.size(); i++) {
				if (i > 0) {
					builder.append("\r\n");
				}
				
				builder.append(lines.get(i));
			}
		}
		
		return builder.toString();
	}

	
	/**
	 * Cuts the text after the first ">" at or after startIndex and then drops one leading CRLF. A
	 * ">" at index 0, or none at all, leaves the text unchanged. Example: "<To: Bob>\r\nHi" from
	 * index 5 finds ">" at 8 and gives "Hi".
	 */
	public String stripQuotePrefix(String source, int startIndex) {
		int offset = source.indexOf(">", startIndex);
		
		if (offset > 0) {
			source = source.substring(offset + 1);
			
			if (source != null && source.startsWith("\r\n")) {
				source = source.substring(2);
			}
		}
		
		return source;
	}


	public int getItemState() {
		return itemState;
	}

	
	/**
	 * Local copies never expand. Forwarded items need a link id (repost) or sourceText (news);
	 * plain ones need sourceTextAlt or a positive channelId.
	 */
	public boolean hasExpandableContent() {
		if (hasLocalId()) {
			return false;
		}
		
		if (isForwarded()) {
			if (isRepost()) {
				return repostData != null && !TextUtils2.isBlank(repostData.linkId);
			}
			
			return !TextUtils2.isBlank(sourceText);
		}
		
		return !TextUtils2.isBlank(sourceTextAlt) || channelId > 0;
	}


	/**
	 * Builds one thumbnail cell: a padded RelativeLayout with the cached image. When a
	 * linkListener is given, a click opens linkUrl plus the suffix for image imgNum. On a cache
	 * miss the URL goes into fetchTagList, the image is hidden and a progress spinner shows
	 * instead, so the row must be bound again to show the picture.
	 */
	public View createAttachmentView(Context context,
			String imageUrl, String linkUrl, String baseUrl, int imgNum,
			HashSet<String> fetchTagList,
			ForumAdapter.LinkClickListener linkListener) {
		int padding = TextScaler.dpToPx(5, context);

		RelativeLayout relContain = new RelativeLayout(context);

		relContain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		relContain.setPadding(padding, padding, padding, padding);

		ImageView img = new ImageView(context);
		img.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		relContain.addView(img);

		// The container, not the ImageView, is passed to the bitmap cache.
		Bitmap bitmap = BitmapLoader.Cache.getInstance().getBitmap(relContain, imageUrl);

		if (bitmap != null) {
			img.setTag(imageUrl);

			img.setImageDrawable(new BitmapDrawable(ImageUtils.getResources2(), bitmap));
			img.setOnClickListener(null);

			if (linkListener != null) {
				final String newUrl = String.format("%s%s", linkUrl, ImageUrlUtils.buildImageSuffix(baseUrl, imgNum));

				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						linkListener.onLinkClick(newUrl);
					}
				});
			}
		} else {
			AppLog.logInfo("gswa", "url to get = " + imageUrl);

			fetchTagList.add(imageUrl);

			img.setVisibility(View.GONE);

			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			relContain.addView(progressBar);
		}

		return relContain;
	}


	/**
	 * False while a forwarded preview still shows its placeholder. Otherwise the content counts as
	 * loaded when no URLs were found or no image tags are pending.
	 */
	public boolean isContentLoaded() {
		if (isForwarded()) {
			String imageUrl = getImageUrl();
			
			if (imageUrl != null && imageUrl.length() > 0 && pendingFlag) {
				return false;
			}
		}
		
		if (!hasMoreContent) {
			return true;
		}
		
		return moreContentCount <= 0;
	}


	/**
	 * Plain messages never show a comments link.
	 */
	public boolean areCommentsEnabled() {
		if (isForwarded()) {
			if (isRepost()) {
				return !repostData.commentsDisabled;
			}
			
			if (isNews()) {
				return !newsData.commentsDisabled;
			}
		}
		
		return false;
	}

	
	/**
	 * Selected items show the shared preloader icon, animated through AnimationHelper. Deselected
	 * ones stop the animation, reset the rotation and show the menu icon. Any exception is
	 * ignored.
	 */
	public void bindMenuButton(View holder, BaseFragment fragment) {
		try {
			if (holder != null && holder instanceof ImageView) {
				ImageView opt = (ImageView) holder;

				if (selected) {
					opt.setBackgroundColor(transparentColor);
					opt.setImageDrawable(preloaderIcon);
					AnimationHelper.updateTarget(444, opt, true, "forumMsgMenu", fragment);
				}
				else {
					AnimationHelper.updateTarget(444, opt, false, "forumMsgMenu", fragment);
					opt.setRotation(0);
					opt.setBackgroundColor(transparentColor);
					opt.setImageDrawable(menuIcon);
				}
			}
		}
		catch (Exception e) {
			// ignore any problems here!
		}
	}


	/**
	 * Marks the item read when shown, but only if shouldCheckRead passes, needsCenterCheck is
	 * false and the user is active. Marking sets flagsValue to -1, so isUnreadMessage and later
	 * calls return false. It also stamps readTimestamp for isRecentlyRead, tells ForumTimeTracker,
	 * and posts event 162 with the message ids. With updatePosition the forum's read position and
	 * last-read time are updated as well. Every other path logs the reason and returns false.
	 */
	public boolean checkReadOnShow(boolean updatePosition) {
		String s;
		
		if (!shouldCheckRead()) {
			s = String.format("checkReadOnShow !NOREAD > no need - forum%d:%d - %d:%d", forumIdValue, forumId2, channelId, messageId);
		}
		else if (needsCenterCheck()) {
			s = String.format("checkReadOnShow !NOREAD > needCheckTopOrCenter - forum%d:%d - %d:%d", forumIdValue, forumId2,
					channelId, messageId);
		}
		else {
			if (ForumFragment.isUserActive()) {
				flagsValue = -1;
				readTimestamp = System.currentTimeMillis();
				ForumTimeTracker.markRead(serverId);
				AppLog.logInfo("ForumMsgItem",
						String.format("forum%d:%d - %d:%d read->true", forumIdValue, forumId2, channelId, messageId));
				SessionManager.logEvent("ITEM-READ", String.format("item send readed %d:%d", channelId, messageId));
				EventBus.post(162, forumIdValue, forumId2, new SessionManager.MessageRef(channelId, messageId));
				
				if (updatePosition) {
					ForumTimeTracker.updateReadPosition(forumIdValue, forumId2, timeValue, repostCount, likeCount);
					ChannelStorage.updateLastRead(forumIdValue, forumId2, timeValue);
				}
				
				return true;
			}
			
			s = String.format("checkReadOnShow !NOREAD > userNotActive - forum%d:%d - %d:%d", forumIdValue, forumId2, channelId,
					messageId);
		}
		
		AppLog.logInfo("ForumMsgItem", s);
		return false;
	}


	/**
	 * expanded counts only while isRead is set, that is while the text was collapsible at the last
	 * bind.
	 */
	public boolean isExpandedState() {
		if (!isRead) {
			return false;
		}
		
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	
	/**
	 * Styles the trailing label of builder: the size span starts at its first space, the link
	 * colour starts at the word, and the comment icon covers the first space. Example: for a
	 * 13-character builder, offStart is 0 and offEnd is 2. A non-null tag adds a
	 * ClickableTextSpan. A builder shorter than the label makes setSpan throw, and the exception
	 * is ignored.
	 */
	public void appendCommentsLabel(SpannableStringBuilder builder, String tag) {
		if (builder == null) {
			return;
		}
		
		try {
			Drawable drawable = ImageUtils.getDrawableByRef("@drawable;vmg_comment");
			int screenFactor = (int) TextScaler.dpToPixelsValue(FontSettingsPanel.getMessagesTextSize() * 0.85f, null);
			
			Drawable img = drawable.getConstantState().newDrawable().mutate();
			img.setBounds(0, 0, screenFactor, screenFactor);
			
			// the label ends with "  Комментарии" (13 characters)
			int offStart = builder.length() - 13;
			int offEnd = builder.length() - 13 + 2;
			
			builder.setSpan(new ForegroundColorSpan(Color.parseColor("#002880")), offEnd, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new AbsoluteSizeSpan(screenFactor), offStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (tag != null) {
				builder.setSpan(new ClickableTextSpan(tag), offStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			builder.setSpan(new DrawableSpan(img, false), offStart, offStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		catch (Exception e) {
			// ignore any problems here!
		}
	}


	public boolean isUnread() {
		return ForumTimeTracker.isMarked(forumIdValue, forumId2, channelId, messageId);
	}


	/**
	 * Drops every parsed and cached value so the next bind parses the body and header again;
	 * bodyText and headerText are kept.
	 */
	public void resetCache() {
		bodySpannable = null;
		hasMoreContent = false;
		moreContentCount = 0;
		pendingFlag = false;
		tagList = null;
		headerSpannable = null;
		cachedDrawableHolder = null;
		cachedPreviewDrawable = null;
		attachmentInfos = new ArrayList<>();
		headerAttachmentInfos = new ArrayList<>();
		summaryText = null;
	}

	
	/**
	 * Pinned means a positive mediaCount with messageState 0, so items in the sending or pending
	 * states are never pinned.
	 */
	public boolean isPinned() {
		return this.mediaCount > 0 && this.messageState == 0;
	}


	/**
	 * Picks the link parameter for the item kind and parses it; a missing or unparsable value
	 * gives -1.
	 */
	public int getSourceId() {
		String link;
		
		if (isForwarded()) {
			if (isRepost()) {
				link = repostData != null ? repostData.linkId : sourceText;
			}
			else {
				link = sourceText;
			}
		}
		else {
			link = sourceTextAlt;
		}
		
		return TextUtils2.parseInt(link, -1);
	}


	/**
	 * A reply (both counts positive) is always in a thread; any other item follows flaggedState.
	 */
	public boolean isInThread() {
		if (replyCount > 0 && childCount > 0) {
			return true;
		}
		
		return flaggedState;
	}

	
	/**
	 * True when timeValue is smaller than totalCount; bindViews then appends the edit note.
	 */
	public boolean isEdited() {
		return timeValue < totalCount;
	}


	public String getPermalink() {
		return buildPermalink(false);
	}

	
	public boolean isNews() {
		return newsData != null;
	}


	/**
	 * Joins a literal prefix, the source URL (with scroll_to_comments=1 when preferComments is
	 * true), a name and extra fields, separated by "|". Example: URL U, category N and attachments
	 * present give "<prefix>:U|N|". Without attachments a non-empty author name replaces N and
	 * "|tertiary|primary|secondary|true" is appended, giving "<prefix>:U|N||...". Returns null
	 * without a URL or a name.
	 */
	public String buildPermalink(boolean preferComments) {
		String url = getSourceUrl();
		String name = getCategory();
		String extra;
		
		if (isNoAttachments()) {
			String authorName = getAuthorName();
			
			if (authorName != null && authorName.length() > 0) {
				name = authorName;
			}
			
			extra = String.format("|%s|%s|%s|%s", 
								TextUtils2.defaultIfNull(getTertiaryLine(), ""), 
								TextUtils2.defaultIfNull(getPrimaryLine(), ""), 
								TextUtils2.defaultIfNull(getSecondaryLine(), ""), 
								"true");
		}
		else {
			extra = "";
		}
		
		return url != null && url.length() > 0 && name != null && name.length() > 0
			 ? String.format	("%s:%s|%s|%s%s", 
								 "TalvovanAppUrlPrefix", 
								 preferComments ? 
										 TextUtils2.replaceQueryParam(url, "scroll_to_comments", "1") 
										 : url, name, "", extra)
			 : null;
	}

	
	public boolean isRepost() {
		return repostData != null;
	}
	
	
	/**
	 * A negative forumId2 gives null; otherwise the element is looked up with forumIdValue as the
	 * second argument.
	 */
	public Element getChannel() {
		return forumId2 >= 0 
				? ElementFactory.getElement(forumId2, forumIdValue) 
				: null;
	}


	/**
	 * isPending is true for messageState -5 and isSending for -1; either one adds a status icon
	 * after the text in bindViews.
	 */
	public boolean isPending() {
		return this.messageState == -5;
	}
	
	
	/**
	 * Eight values, with channelId and messageId repeated at the end. Example: forum 3:1, message
	 * 10:20 and counts 0 and 0 give "3;1;10;20;0;0;10;20;".
	 */
	public String getKey() {
		return formatKey(forumId2, forumIdValue, channelId, messageId, repostCount, likeCount, channelId, messageId);
	}


	public boolean isSending() {
		return this.messageState == -1;
	}
	
	
	/**
	 * Every value is followed by ';', including the last one.
	 */
	public String formatKey(int extForumId, int intForumId, int msgId1, int msgId2, int repostCount, int attachCount, int serverCmd, int displayCmd) {
		return String.format("%d;%d;%d;%d;%d;%d;%d;%d;",
			   extForumId,
			   intForumId,
			   msgId1,
			   msgId2,
			   repostCount,
			   attachCount,
			   serverCmd,
			   displayCmd);
	}


	/**
	 * Only forwarded items can report more text.
	 */
	public boolean hasMoreText() {
		if (isForwarded()) {
			if (isRepost()) {
				return repostData.hasMore;
			}
			
			if (isNews()) {
				return newsData.hasMore;
			}
		}
		
		return false;
	}

	
	/**
	 * Returns a new list: the forwarded preview URL first, then the URLs found in the body by the
	 * last parse.
	 */
	public ArrayList<String> getTags() {
		ArrayList<String> tagList = new ArrayList<>();
		
		if (isForwarded()) {
			String imageUrl = getImageUrl();
			
			if (imageUrl != null && imageUrl.length() > 0) {
				tagList.add(imageUrl);
			}
		}
		
		if (this.tagList != null && this.tagList.size() > 0) {
			tagList.addAll(this.tagList);
		}
		
		return tagList;
	}

	
	public boolean isForwarded() {
		return isRepost() || isNews();
	}


	/**
	 * Forwarded items are never comments. A label decides case-insensitively; without one, a reply
	 * with both counts positive counts as a comment.
	 */
	public boolean isComment() {
		if (isForwarded()) {
			return false;
		}
		
		String label = this.sourceLabel;
		
		if (label == null) {
			return replyCount > 0 && childCount > 0;
		}
		
		return label.toLowerCase().equals("comment");
	}


	/**
	 * Only items with both counts at 0 can be a hidden commentary, and then exactly when
	 * flaggedState is set.
	 */
	public boolean isHiddenCommentary() {
		return (childCount == 0 && replyCount == 0)
			? flaggedState
			: false;
	}
	

	public boolean isCollapsedPref() {
		return selected;
	}


	public boolean hasLocalId() {
		return savedIndex >= 0;
	}


	/**
	 * Returns the left edge of the text bounds measured by the view's Paint; an empty or missing
	 * view or Paint gives 0.
	 */
	public int getTextLeftOffset(TextView view) {
		if (view == null) {
			return 0;
		}
		
		Paint paint = view.getPaint();
		
		if (paint == null) {
			return 0;
		}
		
		String s = view.getText().toString();
		Rect rect = new Rect();
		paint.getTextBounds(s, 0, s.length(), rect);
		return rect.left;
	}


	/**
	 * flagsValue 0 together with messageState 0 counts as unread; checkReadOnShow sets flagsValue
	 * to -1, which ends that state.
	 */
	public boolean isUnreadMessage() {
		return flagsValue == 0 && messageState == 0;
	}


	/**
	 * Chooses the share parameters in this order: the repost's link id, the news sourceText, a
	 * non-blank sourceTextAlt, or built ids. Example: channelId 10 and messageId 20 for a reply
	 * give "0&serverid=10&msgno=20&is_comment=1".
	 */
	public String getShareLinkParams() {
		JsonUtils.HeaderInfo info = repostData;
		
		if (info != null) {
			return info.linkId;
		}
		
		if (newsData != null) {
			return sourceText;
		}
		
		if (!TextUtils2.isBlank(sourceTextAlt)) {
			return sourceTextAlt;
		}
		
		String s = String.format("&is_comment=%s", isInThread() && !isHiddenCommentary() ? "1" : "0");
		return String.format("0&serverid=%d&msgno=%d%s", channelId, messageId, s);
	}


	/**
	 * News is checked before repost here, and the default without a label is "post".
	 */
	public String getItemType() {
		if (newsData != null) {
			return "news";
		}
		
		if (repostData != null) {
			return "repost";
		}
		
		String label = this.sourceLabel;
		
		if (label != null) {
			return label;
		}
		
		return "post";
	}

	
	public Element getSenderData() {
		return isForwarded()
				? getSender()
				: getAuthor();
	}


	/**
	 * Example: "Re: <To: Ann> hi" returns " hi"; the "Re: " part is dropped together with the
	 * recipient. A prefix without a ">" after it leaves the text unchanged.
	 */
	public String stripRecipientPrefix(String source) {
		// strip "<To: ...>" and "Re: <To: ...>", case-insensitive
		if (source != null) {
			String text = source.toLowerCase();
			boolean found = false;
			int index = 0;
			
			if (text.startsWith("<to: ")) {
				index = 5;
				found = true;
			}
			else if (text.startsWith("re: <to: ")) {
				index = 9;
				found = true;
			}
			
			if (found) {
				source = stripQuotePrefix(source, index);
			}
		}
		
		return source;
	}


	/**
	 * Virtual and already-read items are skipped with a log line; only an unread, non-virtual item
	 * returns true.
	 */
	public boolean shouldCheckRead() {
		String s;
		
		if (virtual) {
			s = String.format("checkReadOnShow !NOCHECKREAD > virtual - forum%d:%d - %d:%d", forumIdValue, forumId2, channelId,
					messageId);
		}
		else {
			if (isUnreadMessage()) {
				return true;
			}
			
			s = String.format("checkReadOnShow !NOCHECKREAD > already read - forum%d:%d - %d:%d", forumIdValue, forumId2,
					channelId, messageId);
		}
		
		AppLog.logInfo("ForumMsgItem", s);
		return false;
	}


	/**
	 * True, which makes checkReadOnShow wait, unless both hasReplies and hasOwnerFlag are set.
	 */
	public boolean needsCenterCheck() {
		return !hasReplies || !hasOwnerFlag;
	}


	/**
	 * Forwarded items give their data's author name; plain ones give the author user's title, or
	 * null.
	 */
	public String getDisplayAuthorName() {
		if (isForwarded()) {
			return getAuthorName();
		}
		
		UserContact author = getAuthor();
		SessionManager.archiveMessage(author);
		return author != null ? author.getDefaultTitle() : null;
	}


	// callers' names for the read-state checks above:
	// isRead() - the post still waits to be read (highlighted, first-unread search)
	public boolean isRead() {
		return isUnreadMessage();
	}

	// isRecentlyTapped() - the post was marked read within the last 1.5 seconds
	public boolean isRecentlyTapped() {
		return isRecentlyRead();
	}

	// markReadOnShow() - marks the post read when it is shown (see checkReadOnShow)
	public boolean markReadOnShow(boolean updatePosition) {
		return checkReadOnShow(updatePosition);
	}

	// placeholder avatar of the author (by the author's gender)
	public String getAvatarName() {
		return getThumbnailNameForSelf();
	}

	// author line of a pinned post
	public String getHeaderText() {
		// Never null: a missing author gives an empty string.
		String name = getDisplayAuthorName();
		return name != null ? name : "";
	}

	// true within 1.5 seconds after the item was marked read
	public boolean isRecentlyRead() {
		// An expired stamp is cleared, so later calls return early at the zero check.
		long readTime = this.readTimestamp;
		boolean recent = false;
		
		if (readTime == 0L) {
			return false;
		}
		
		if (System.currentTimeMillis() - this.readTimestamp < 1500L) {
			recent = true;
		}
		
		if (!recent) {
			this.readTimestamp = 0L;
		}
		
		return recent;
	}
}
