/*
 * Binds a list of chat message items to recycled ListView rows, drawing each message as a bubble.
 * A bubble can hold text, a quote, a forwarded-author header, file attachments, favorite, flag and
 * reminder marks, and a time and status postfix. getView parses each item's markup once and caches
 * the parsed body, quote and attachment list on the MessageItem, unless images are still pending.
 * It also stores each message's image URLs in messageTexts for getMessageText. Widths flow from
 * listWidth through menuOffset and the bubble's nine-patch padding into availableWidth, which
 * drives line counting, collapsing and attachment and status placement. Shared adapter state
 * includes the link selection holder, highlight spans, the cached status icon size and a load
 * counter driven by beginLoad and endLoad.
 */
package app.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.apps.FavoriteStore;
import app.apps.MarkManager;
import app.text.ImageUrlUtils;
import app.text.TextUtils2;
import app.model.Element;
import app.model.DefaultIconFactory;
import app.model.ElementFactory;
import app.model.UserContact;
import app.session.NetClient;
import app.session.SessionManager;
import app.contacts.FontSettingsPanel;
import app.ui.AnimationHelper;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.LinkClickHandler;
import app.ui.LinkPatterns;
import app.ui.LongPressMovementMethod;
import app.ui.ShareLinkHelper;
import app.ui.TextScaler;
import web.WebLinks;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054297.utils.FlowLayout;
import ru.talvovan.app_288000054297.utils.TextViewWithPostfix;

/**
 * Ids are stable and packed from each message's two-part id, and areAllItemsEnabled reports false,
 * so the ListView asks per row whether it is enabled.
 */
public class MessageListAdapter
  extends BaseItemAdapter
{
  /**
   * Static, so it is shared by every adapter instance. It is measured from the first expandable
   * row that needs it; -1 means it has not been measured yet.
   */
  public static int moreImgHeight = -1;
  /**
   * The constructor sets leftOffset and rightOffset to 50 dp. Outgoing bubbles are padded on the
   * left by leftOffset and incoming bubbles on the right by rightOffset, which keeps bubbles from
   * spanning the full row.
   */
  public int leftOffset = 0;
  public int rightOffset = 0;
  /**
   * Added under the last row only, so the final bubble does not touch the list's bottom edge.
   */
  public int bottomPadding = 0;
  /**
   * leftOffset plus 15 dp, in pixels. It is subtracted from listWidth to get the starting text
   * width of every row.
   */
  public int menuOffset = 0;
  private int leftDummyWidth = -1;
  private float rightDummyWidth = -1.0F;
  /**
   * The status icon size is computed lazily the first time a row shows a status and is reused for
   * all later rows; -1 means it has not been computed.
   */
  private int cachedIconWidth = -1;
  private int cachedIconHeight = -1;
  /**
   * Every width computed in getView starts from this value. It is read on each call, so a change
   * takes effect on the next rebind.
   */
  public int listWidth = 0;
  private final BaseActivity activity;
  /**
   * The list is held as given, so getCount and getItem see the caller's list directly.
   */
  private List<MessageItem> items = null;
  private View.OnLongClickListener longClickListener = null;
  private View.OnClickListener menuClickListener = null;
  private ClickCallback clickCallback = null;
  /**
   * Keyed by the message id pair, with the tagged image URL string built by putImageUrls as the
   * value. A message that parses to no images has its entry removed, so stale URLs do not survive
   * a reparse.
   */
  private HashMap<SessionManager.IntPair, String> messageTexts = new HashMap<>();
  public float lineSpacingValue = 0.0F;
  /**
   * Message ids for which isMessageMarked returns true, which switches the bubble to the
   * selected-variant background.
   */
  private SessionManager.IntPair.IntPairSet selectionSet = null;
  /**
   * A one-shot listener: notifyDataSetChanged clears it and then calls it with a null view.
   */
  public View.OnClickListener pendingNotifyClick = null;
  public int chatId = 0;
  private ListView listView = null;
  private View.OnClickListener userClickListener = null;
  private View.OnClickListener favoriteClickListener = null;
  private View.OnClickListener markFlagClickListener = null;
  private View.OnClickListener reminderClickListener = null;
  /**
   * Remembers the Spannable whose link text was selected by a long press, so that clearSelection
   * or the next link touch can collapse that selection.
   */
  private SelectionHolder selectionHolder = null;
  /**
   * Each entry pairs a Spannable with the highlight span set on it. clearSpanHighlights removes
   * every entry's span and empties the map.
   */
  private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<>();
  /**
   * isLoading reports true while this is above zero. beginLoad and endLoad move it by one each,
   * and resetLoadCounter forces it back to zero.
   */
  private int loadCounter = 0;

  public MessageListAdapter(BaseActivity activity, ListView listView, List<MessageItem> items, SessionManager.IntPair.IntPairSet selectionSet, View.OnLongClickListener longClickListener, View.OnClickListener menuClickListener, ClickCallback clickCallback, int chatId, View.OnClickListener userClickListener, View.OnClickListener favoriteClickListener, View.OnClickListener markFlagClickListener, View.OnClickListener reminderClickListener)
  {
    super(activity, R.layout.one_message_layout);
    this.activity = activity;
    this.items = items;
    this.selectionSet = selectionSet;
    this.longClickListener = longClickListener;
    this.menuClickListener = menuClickListener;
    this.clickCallback = clickCallback;
    this.chatId = chatId;
    this.listView = listView;
    this.userClickListener = userClickListener;
    this.markFlagClickListener = markFlagClickListener;
    this.reminderClickListener = reminderClickListener;
    this.favoriteClickListener = favoriteClickListener;
    // The chained assignment gives both offsets the same 50 dp pixel value.
    this.rightOffset = (this.leftOffset = TextScaler.dpToPx(50.0F, activity));
    this.bottomPadding = TextScaler.dpToPx(5.0F, activity);
    // For example, at a density of 2, leftOffset is 100 px and menuOffset is 100 + 30 = 130 px.
    this.menuOffset = (this.leftOffset + TextScaler.dpToPx(15.0F, activity));
    // Line spacing is read from the font settings once, here. Rows use this stored value, so
    // changing the setting needs a new adapter.
    this.lineSpacingValue = TextScaler.dpToPixelsValue(FontSettingsPanel.getMessagesLineSpacingSize(), activity);
    this.selectionHolder = new SelectionHolder();
  }

  /**
   * Chooses one of eight bubble drawables from three flags: direction (incoming when outgoing is
   * false), whether the header is shown (first bubble of a run versus continuation), and whether
   * the message is selected. For example, an incoming message with its header shown and not
   * selected gets the incoming mipmap. A selected outgoing continuation gets the second outgoing
   * search drawable. A null item returns 0.
   */
  private int getBackgroundResource(MessageItem item, boolean selected)
  {
    int resource;
    if (item != null)
    {
      boolean incoming = !item.outgoing;
      boolean showTail = item.showHeader;
      resource = incoming ? showTail
        ? selected ? R.drawable.search_incoming1
        : R.mipmap.incoming
        : selected ? R.drawable.search_incoming2
        : R.mipmap.incoming2
        : showTail
        ? selected ? R.drawable.search_outcoming1
        : R.mipmap.outcoming
        : selected ? R.drawable.search_outcoming2
        : R.mipmap.outcoming2;
    }
    else
    {
      resource = 0;
    }
    return resource;
  }

  /**
   * Returns the top padding in dp for the mark column. It is 11 when the item shows its header and
   * 2 when it does not, whatever the direction, because both branches of the test read !showTail.
   * A null item gives 0.
   */
  private int getMarginForItem(MessageItem item)
  {
    int margin = 11;
    if (item != null)
    {
      boolean incoming = !item.outgoing;
      boolean showTail = item.showHeader;
      if (incoming ? !showTail : !showTail)
        margin = 2;
    }
    else
    {
      margin = 0;
    }
    return margin;
  }

  /**
   * Inflates one attachment row showing an icon chosen from the file name, the name and an
   * optional size label. A tap opens the info URL through LinkClickHandler when one is present.
   * Otherwise it starts an ACTION_VIEW intent on the resolved, template-filled download URL, and
   * it does nothing when both URLs are empty. Long presses on every part go to the given listener.
   * A null attachment returns null, which the caller skips.
   */
  public static View createFileAttachmentView(final BaseActivity activity, final MessageItem.Attachment attachment, View.OnLongClickListener listener, boolean hasPrevious)
  {
    if (attachment == null)
      return null;
    View view = BaseActivity.inflaterFor(activity).inflate(R.layout.file_attachment_in_list_layout, null);
    ImageView extensionImg = (ImageView)view.findViewById(R.id.fileAttachmentInListExtensionImg);
    TextView fileNameText = (TextView)view.findViewById(R.id.fileAttachmentInListFileNameText);
    TextView fileSizeText = (TextView)view.findViewById(R.id.fileAttachmentInListFileSizeText);
    extensionImg.setImageDrawable(ImageUtils.getDrawableByRef(String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", FileIcons.iconNameFor(attachment.fileName))));
    int sizeWidth;
    // The size label is only styled and measured when the size is positive. A zero or negative
    // size leaves it empty and reserves no width.
    if (attachment.sizeBytes > 0)
    {
      TextScaler.applyDefaultStyle(fileSizeText, activity);
      TextScaler.setTextSize(fileSizeText, FontSettingsPanel.getMessagesDateSize());
      fileSizeText.setText(String.format("(%s)", TextUtils2.formatFileSize(attachment.sizeBytes)));
      fileSizeText.setTextColor(Color.parseColor("#000000"));
      fileSizeText.measure(-2, -2);
      sizeWidth = fileSizeText.getMeasuredWidth();
    }
    else
    {
      fileSizeText.setText("");
      sizeWidth = 0;
    }
    // Right padding equal to the size label's measured width keeps a long file name from running
    // under the size label. For example, a label 60 px wide gives the name 60 px of right padding.
    fileNameText.setPadding(0, 0, sizeWidth, 0);
    TextScaler.applyDefaultStyle(fileNameText, activity);
    TextScaler.setTextSize(fileNameText, FontSettingsPanel.getMessagesTextSize());
    fileNameText.setTextColor(Color.parseColor("#000000"));
    fileNameText.setText(attachment.fileName);
    View.OnClickListener clickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View clicked)
      {
        String infoUrl = attachment.infoUrl;
        // The info URL takes priority, and the raw file URL is used only when it is null or empty.
        if ((infoUrl != null) && (infoUrl.length() > 0))
        {
          LinkClickHandler.openLink(ShareLinkHelper.parseLink(attachment.infoUrl), activity, null, -1, -1, false);
        }
        else
        {
          String url = attachment.url;
          if ((url != null) && (url.length() > 0))
          {
            String target = SessionManager.fillTemplate(AppConfig.resolveUrl(attachment.url));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            BaseActivity.startExternal(activity, intent, "msglist:file_click");
          }
        }
      }
    };
    fileNameText.setOnClickListener(clickListener);
    view.setOnClickListener(clickListener);
    extensionImg.setOnLongClickListener(listener);
    fileNameText.setOnLongClickListener(listener);
    view.setOnLongClickListener(listener);
    fileSizeText.setOnLongClickListener(listener);
    return view;
  }

  /**
   * Gives the layout an exact width only when that width is positive and below maxWidth; otherwise
   * the layout wraps its content. It returns the tighter bound. For example, maxWidth 600 with
   * width 400 sets 400 and returns 400, while width 700 or 0 wraps content and returns 600. The
   * height ends up WRAP_CONTENT in both visibility cases, because both candidate values are at
   * most 0.
   */
  private int applyLayoutWidth(LinearLayout layout, int maxWidth, int width)
  {
    if (layout != null)
    {
      int height = -1;
      if (layout.getVisibility() == View.GONE)
        height = 0;
      if ((width > 0) && (width < maxWidth))
        maxWidth = width;
      else
        width = LinearLayout.LayoutParams.WRAP_CONTENT;
      layout.setLayoutParams(new LinearLayout.LayoutParams(width, height <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : height));
    }
    return maxWidth;
  }

  /**
   * Uses the same width rule as applyLayoutWidth, but it applies the width to the attachments
   * container, reads visibility from the panel, returns nothing, and does nothing unless both
   * views are non-null.
   */
  private void setLayoutWidth(RelativeLayout layout, FixedLineNumberLayout panel, int maxWidth, int width)
  {
    if ((panel != null) && (layout != null))
    {
      int height = -1;
      if (panel.getVisibility() == View.GONE)
        height = 0;
      int layoutWidth = (width <= 0) || (width >= maxWidth) ? LinearLayout.LayoutParams.WRAP_CONTENT : width;
      layout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, height <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : height));
    }
  }

  /**
   * Decides whether the row draws a status icon after the time. That happens for sending messages,
   * for service messages, and for outgoing messages whose author id differs from
   * NetClient.getSessionRvsId(). The checks run in that order, so a sending message qualifies
   * whatever its author.
   */
  public static boolean hasExtraIndicator(MessageItem item)
  {
    if (item == null)
      return false;
    if (item.isSending())
      return true;
    if (item.isServiceMessage())
      return true;
    return item.outgoing && item.authorId != NetClient.getSessionRvsId();
  }

  /**
   * Stores the message's image URLs as a tagged string. For two URLs u0 and u1 it stores
   * <img_url_0>u0</img_url_0><img_url_1>u1</img_url_1><img_count>2</img_count>. A null or empty
   * list removes the key instead.
   */
  private void putImageUrls(MessageItem item, ArrayList<String> imageUrls)
  {
    if (item == null)
      return;
    SessionManager.IntPair key = new SessionManager.IntPair(item.idMajor, item.idMinor);
    if ((imageUrls != null) && (imageUrls.size() != 0))
    {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < imageUrls.size(); i++)
      {
        String tag = String.format("img_url_%d", Integer.valueOf(i));
        builder.append(String.format("<%s>%s</%s>", tag, imageUrls.get(i), tag));
      }
      builder.append(String.format("<%s>%d</%s>", "img_count", Integer.valueOf(imageUrls.size()), "img_count"));
      this.messageTexts.put(key, builder.toString());
    }
    else
    {
      this.messageTexts.remove(key);
    }
  }

  /**
   * Empties and hides the attachments panel. Passing -1 widths fails the positive-width test in
   * setLayoutWidth, so the container goes back to wrapping its content before getView adds new
   * rows.
   */
  private void resetAttachments(RelativeLayout layout, FixedLineNumberLayout panel)
  {
    if (panel != null)
    {
      panel.removeAllViews();
      panel.setVisibility(View.GONE);
      setLayoutWidth(layout, panel, -1, -1);
    }
  }

  /**
   * The callback is read into a local first, so a null callback is simply skipped.
   */
  private void notifyCallback()
  {
    ClickCallback callback = this.clickCallback;
    if (callback != null)
      callback.onCallback();
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  /**
   * Calls must be paired with endLoad; otherwise isLoading stays true until resetLoadCounter.
   */
  public void beginLoad()
  {
    this.loadCounter++;
  }

  /**
   * Removes every recorded highlight span from its Spannable and skips entries with a null side.
   * It then empties the map, so a later call does not try to remove the same spans again.
   */
  public void clearSpanHighlights()
  {
    HashMap<Spannable, BackgroundColorSpan> spans = this.highlightSpans;
    if (spans != null)
    {
      for (Map.Entry<Spannable, BackgroundColorSpan> entry : spans.entrySet())
      {
        if ((entry.getKey() != null) && (entry.getValue() != null))
          entry.getKey().removeSpan(entry.getValue());
      }
      this.highlightSpans.clear();
    }
  }

  /**
   * Collapses the remembered selection to offset 0 and forgets it. Nothing happens when no
   * selection is held.
   */
  public void clearSelection()
  {
    SelectionHolder holder = this.selectionHolder;
    if (holder != null)
    {
      Spannable selection = holder.selection;
      if (selection != null)
      {
        Selection.setSelection(selection, 0, 0);
        this.selectionHolder.selection = null;
      }
    }
  }

  @Override
  public int getCount()
  {
    return this.items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return this.items.get(position);
  }

  /**
   * Packs the two id halves into one long, which hasStableIds relies on so the list can track rows
   * across data changes. A null item or a non-message object gives 0.
   */
  @Override
  public long getItemId(int position)
  {
    Object object = getItem(position);
    if ((object != null) && (object instanceof MessageItem))
    {
      MessageItem item = (MessageItem)object;
      return SessionManager.pack(item.idMajor, item.idMinor);
    }
    return 0L;
  }

  /**
   * Binds one row in fixed stages: side and padding, menu button, bubble background and widths,
   * favorite and flag and reminder marks, then parsing or reusing the cached body and quote. After
   * that it applies the quote, the time and status postfix, collapsing, the link movement method,
   * the date header, the forwarded header, and the attachments with their time and status line.
   * Each stage resets what it does not use, because the view may be recycled from another message.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    final MessageItem item = (MessageItem)getItem(position);
    // A null item returns convertView unchanged, which may be null.
    if (item == null)
      return convertView;
    // Only the last row gets bottomPadding.
    boolean isLast = position == getCount() - 1;
    int width = this.listWidth;
    ViewHolder holder = new ViewHolder();
    View view;
    // A fresh view looks up all its children once and stores them in a ViewHolder tag. A recycled
    // view takes its holder from the tag, replacing the empty holder made above.
    if (convertView == null)
    {
      view = BaseActivity.inflaterFor(this.activity).inflate(R.layout.one_message_layout, null);
      holder.dateView = (TextView)view.findViewById(R.id.msgDate);
      holder.textView = (TextViewWithPostfix)view.findViewById(R.id.msgText);
      holder.contentLayout = (LinearLayout)view.findViewById(R.id.messageMainLayout);
      holder.totalLayout = (RelativeLayout)view.findViewById(R.id.messageTotalLayout);
      holder.contentMainLayout = (LinearLayout)view.findViewById(R.id.messageContentMainLayout);
      holder.attachmentsLayout = (RelativeLayout)view.findViewById(R.id.messageFileAttachmentsRelativeLayout);
      holder.attachmentsPanel = (FixedLineNumberLayout)view.findViewById(R.id.messageFileAttachmentsPanel);
      holder.dateLayout = (LinearLayout)view.findViewById(R.id.messageDateLayout);
      holder.textLayout = (LinearLayout)view.findViewById(R.id.messageTextLayout);
      holder.infoLayout = (LinearLayout)view.findViewById(R.id.messageInfoBgLayout);
      holder.moreLayout = (LinearLayout)view.findViewById(R.id.messageMoreImgLayout);
      holder.moreImg = (ImageView)view.findViewById(R.id.messageMoreImg);
      holder.dummyMenuImg = (ImageView)view.findViewById(R.id.msgDummyMenuImg);
      holder.menuLayout = (LinearLayout)view.findViewById(R.id.msgContextMenuImgLayout);
      holder.menuImg = (ImageView)view.findViewById(R.id.msgContextMenuImg);
      holder.attachmentTimeStatus = (LinearLayout)view.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
      holder.attachmentTimeText = (TextView)view.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
      holder.attachmentStatusImg = (ImageView)view.findViewById(R.id.messageFileAttachmentsMsgStatusImg);
      holder.originalAuthorLayout = (LinearLayout)view.findViewById(R.id.messageOriginalAuthorLayout);
      holder.originalAuthorImg = (ImageView)view.findViewById(R.id.messageOriginalAuthorImg);
      holder.originalAuthorName = (TextView)view.findViewById(R.id.messageOriginalAuthorName);
      holder.originalSendDate = (TextView)view.findViewById(R.id.messageOriginalSendDate);
      holder.quoteView = (LinearLayout)view.findViewById(R.id.messageContentQuoteView);
      holder.quoteTopLine = (LinearLayout)view.findViewById(R.id.messageContentQuoteContentTopLine);
      holder.quoteSenderName = (TextView)view.findViewById(R.id.messageContentQuoteSenderName);
      holder.quoteTimeValue = (TextView)view.findViewById(R.id.messageContentQuoteTimeValue);
      holder.quoteTextValue = (TextView)view.findViewById(R.id.messageContentQuoteTextValue);
      holder.favoriteLeftLayout = (LinearLayout)view.findViewById(R.id.msgFavoriteImgLeftLayout);
      holder.favoriteLeftImg = (ImageView)view.findViewById(R.id.msgFavoriteImgLeft);
      holder.markFlagLeftLayout = (LinearLayout)view.findViewById(R.id.msgMarkFlagImgLeftLayout);
      holder.markFlagLeftImg = (ImageView)view.findViewById(R.id.msgMarkFlagImgLeft);
      holder.reminderLeftLayout = (LinearLayout)view.findViewById(R.id.msgMarkReminderImgLeftLayout);
      holder.reminderLeftImg = (ImageView)view.findViewById(R.id.msgMarkReminderImgLeft);
      holder.favoriteRightLayout = (LinearLayout)view.findViewById(R.id.msgFavoriteImgRightLayout);
      holder.favoriteRightImg = (ImageView)view.findViewById(R.id.msgFavoriteImgRight);
      holder.markFlagRightLayout = (LinearLayout)view.findViewById(R.id.msgMarkFlagImgRightLayout);
      holder.markFlagRightImg = (ImageView)view.findViewById(R.id.msgMarkFlagImgRight);
      holder.reminderRightLayout = (LinearLayout)view.findViewById(R.id.msgMarkReminderImgRightLayout);
      holder.reminderRightImg = (ImageView)view.findViewById(R.id.msgMarkReminderImgRight);
      holder.leftDummyWidth = -1;
      holder.rightDummyWidth = -1;
      holder.msgTotalLayout = (RelativeLayout)view.findViewById(R.id.messageMsgTotalLayout);
      holder.leftDummyFlow = (FlowLayout)view.findViewById(R.id.messageMsgDummyLeftLayout);
      holder.rightDummyFlow = (FlowLayout)view.findViewById(R.id.messageMsgDummyRightLayout);
      holder.leftDummyTotalLayout = (LinearLayout)view.findViewById(R.id.messageMsgDummyLeftTotalLayout);
      holder.rightDummyTotalLayout = (LinearLayout)view.findViewById(R.id.messageMsgDummyRightTotalLayout);
      view.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)convertView.getTag();
      view = convertView;
    }
    int bottom = isLast ? this.bottomPadding : 0;
    int paddingLeft;
    int paddingRight;
    // Outgoing bubbles are pushed right by the left offset and aligned right. Incoming bubbles are
    // pushed left by the right offset and aligned left.
    if (item.outgoing)
    {
      paddingLeft = this.leftOffset;
      holder.contentLayout.setGravity(Gravity.RIGHT);
      holder.infoLayout.setGravity(Gravity.RIGHT);
      paddingRight = 0;
    }
    else
    {
      paddingRight = this.rightOffset;
      holder.contentLayout.setGravity(Gravity.LEFT);
      holder.infoLayout.setGravity(Gravity.LEFT);
      paddingLeft = 0;
    }
    // The mark column sits on the side opposite the bubble's edge. It is the left one for outgoing
    // messages and the right one for incoming messages, and its top padding follows
    // getMarginForItem so it lines up with the bubble.
    holder.leftDummyTotalLayout.setVisibility(item.outgoing ? View.VISIBLE : View.GONE);
    holder.leftDummyTotalLayout.setPadding(0, TextScaler.dpToPx(getMarginForItem(item), this.activity), 0, 0);
    holder.rightDummyTotalLayout.setVisibility(item.outgoing ? View.GONE : View.VISIBLE);
    holder.rightDummyTotalLayout.setPadding(0, TextScaler.dpToPx(getMarginForItem(item), this.activity), 0, 0);
    holder.leftDummyFlow.setOneLineMode(true);
    holder.rightDummyFlow.setOneLineMode(true);
    holder.totalLayout.setPadding(paddingLeft, 0, paddingRight, bottom);
    // Starts from listWidth minus menuOffset. The bubble padding is subtracted later, when the
    // nine-patch reports it.
    int textWidth = width - this.menuOffset;
    holder.textView.setTextColor(Color.parseColor("#000000"));
    TextScaler.setTypefaceRecursive(holder.textView, this.activity);
    TextScaler.setTextSize(holder.textView, FontSettingsPanel.getMessagesTextSize());
    TextScaler.applyLineSpacing(holder.textView, this.lineSpacingValue, true);
    // Kept final so the long-click listeners below can use it. Its tag is the item, so the shared
    // menu listener can tell which message it belongs to.
    final ImageView menuImage = holder.menuImg;
    if ((menuImage != null) && (holder.menuLayout != null))
    {
      menuImage.setTag(item);
      holder.menuImg.setBackground(null);
      holder.menuImg.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_message_menu"));
      holder.menuLayout.setTag(item);
      View.OnClickListener menuListener = this.menuClickListener;
      if (menuListener != null)
      {
        holder.menuImg.setOnClickListener(menuListener);
        holder.menuLayout.setOnClickListener(this.menuClickListener);
        // The menu button margins depend on direction and header. Outgoing: right margin 3.5 dp,
        // top margin 8.75 dp with a header, 1 dp otherwise. Incoming: right margin rightOffset
        // minus 6 dp, plus 1 dp without a header, and top margin 11 dp with a header. At density
        // 2, an incoming row with a header gets a 100 − 12 = 88 px right margin and a 22 px top
        // margin.
        ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.menuLayout.getLayoutParams();
        if (layoutParams == null)
        {
          AppLog.logWarning("MENUPARAMS", "params null!");
        }
        else
        {
          float topMargin = 1.0F;
          int rightMargin;
          if (item.outgoing)
          {
            rightMargin = TextScaler.dpToPx(3.5F, this.activity);
            if (item.showHeader)
              topMargin = 8.75F;
          }
          else
          {
            rightMargin = this.rightOffset - TextScaler.dpToPx(6.0F, this.activity);
            if (item.showHeader)
              topMargin = 11.0F;
            else
              rightMargin += TextScaler.dpToPx(1.0F, this.activity);
          }
          layoutParams.setMargins(0, TextScaler.dpToPx(topMargin, this.activity), rightMargin, 0);
          holder.menuLayout.setLayoutParams(layoutParams);
        }
      }
    }
    View dummyMenu = holder.dummyMenuImg;
    if (dummyMenu != null)
      dummyMenu.setTag(item);
    // Long presses on the bubble are forwarded to the adapter's long-click listener with the menu
    // image as the view, so the handler can read the item from that image's tag. The clicked
    // argument is ignored, which lets the link handler below pass null.
    View.OnLongClickListener textLongClickListener = new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View clicked)
      {
        if ((menuImage != null) && (MessageListAdapter.this.longClickListener != null))
          return MessageListAdapter.this.longClickListener.onLongClick(menuImage);
        return false;
      }
    };
    holder.textLayout.setOnLongClickListener(textLongClickListener);
    // Any touch on the bubble clears the highlight spans. Returning false leaves the touch to the
    // normal click and long-click handling.
    holder.textLayout.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View touched, MotionEvent event)
      {
        MessageListAdapter.this.clearSpanHighlights();
        return false;
      }
    });
    // The cast expects the chosen drawable to be a NinePatchDrawable. The selected variant is used
    // when the message is in selectionSet.
    NinePatchDrawable background = (NinePatchDrawable)ImageUtils.loadDrawable(this.activity, getBackgroundResource(item, isMessageMarked(item)));
    DrawableUtils.setBackground(holder.textLayout, background);
    Rect backgroundPadding = new Rect();
    int extraPadding = TextScaler.dpToPx(7.0F, this.activity);
    int quoteBaseWidth;
    // When the nine-patch reports padding, that padding is removed from the text width. For
    // example, textWidth 600, padding 20 and 20, and extraPadding 14 give textWidth 560,
    // availableWidth 546, and quoteWidth 560 − 14 − 14 = 532. Without padding, 600 gives
    // availableWidth 586 and quoteWidth 586.
    if (background.getPadding(backgroundPadding))
    {
      textWidth = textWidth - Math.abs(backgroundPadding.left) - Math.abs(backgroundPadding.right);
      quoteBaseWidth = textWidth - extraPadding;
    }
    else
    {
      quoteBaseWidth = textWidth;
    }
    int availableWidth = textWidth - extraPadding;
    int quoteWidth = quoteBaseWidth - extraPadding;
    // availableWidth is stored on the item because the attachments' measured listener and the
    // postfix text view read it later.
    item.setAvailableWidth(availableWidth);
    boolean hasMark = FavoriteStore.hasFavoriteMark(ChatMessage.FAVORITES_FOLDER, item.idMajor, item.idMinor);
    boolean flagShown = false;
    boolean reminderShown = false;
    int markColor = 0;
    int reminderState = -1;
    // A failure while reading the mark data is logged and leaves the defaults: flag and reminder
    // hidden, color 0 and reminder state -1. The favorite icon still shows when hasMark is true.
    try
    {
      MarkManager.MarkInfo markInfo;
      if (hasMark)
        markInfo = MarkManager.getMarkInfo(new MarkManager.MarkRecord(item.idMajor, item.idMinor, "msgs_with_user"));
      else
        markInfo = null;
      SessionManager.IntPair markKey;
      // The flag and the reminder appear only when the mark info is a favorite, is marked and
      // carries a key. The key then indexes both the color map and the reminder-time map.
      if ((markInfo != null) && (markInfo.isFavorite) && (markInfo.isMarked) && ((markKey = markInfo.markKey) != null))
      {
        flagShown = true;
        reminderShown = true;
        Integer color = Element.pairCountsA.get(markKey);
        markColor = color != null ? color : 0;
        Integer reminderTime = Element.pairCountsB.get(markInfo.markKey);
        // The reminder state is -1 when there is no time or the time is not positive, 0 when the
        // time in seconds is still ahead, and 1 when it is at or before now. It is then raised to
        // the notification value if that is higher. For example, a past time gives 1, and a
        // missing time with notification value 0 gives 0.
        if (reminderTime != null)
        {
          int time = reminderTime;
          if (time > 0)
            reminderState = time <= System.currentTimeMillis() / 1000L ? 1 : 0;
          else
            reminderState = -1;
        }
        else
        {
          reminderState = -1;
        }
        SessionManager.IntPair key = markInfo.markKey;
        reminderState = Math.max(reminderState, MarkManager.getMarkNotification(key.major, key.minor));
      }
    }
    catch (Exception e)
    {
      AppLog.logException(e);
      AppLog.logWarning("MLA", "markFavoriteInfo");
    }
    FlowLayout markLayout;
    View flagLayout;
    View reminderLayout;
    ImageView flagImg;
    View favoriteLayout;
    ImageView reminderImg;
    ImageView favoriteImg;
    // Outgoing messages use the left set of mark views and incoming messages the right set. The
    // flag and reminder views are picked only when their flags are set. The favorite view is
    // always picked when the message has a favorite mark.
    if (hasMark)
    {
      if (item.outgoing)
      {
        markLayout = holder.leftDummyFlow;
        if (flagShown)
        {
          flagImg = holder.markFlagLeftImg;
          flagLayout = holder.markFlagLeftLayout;
        }
        else
        {
          flagImg = null;
          flagLayout = null;
        }
        if (reminderShown)
        {
          reminderImg = holder.reminderLeftImg;
          reminderLayout = holder.reminderLeftLayout;
        }
        else
        {
          reminderImg = null;
          reminderLayout = null;
        }
        favoriteImg = holder.favoriteLeftImg;
        favoriteLayout = holder.favoriteLeftLayout;
      }
      else
      {
        markLayout = holder.rightDummyFlow;
        if (flagShown)
        {
          flagImg = holder.markFlagRightImg;
          flagLayout = holder.markFlagRightLayout;
        }
        else
        {
          flagImg = null;
          flagLayout = null;
        }
        if (reminderShown)
        {
          reminderImg = holder.reminderRightImg;
          reminderLayout = holder.reminderRightLayout;
        }
        else
        {
          reminderImg = null;
          reminderLayout = null;
        }
        favoriteImg = holder.favoriteRightImg;
        favoriteLayout = holder.favoriteRightLayout;
      }
      if (markLayout != null)
        markLayout.setMaxLinesCount(3);
    }
    else
    {
      reminderImg = null;
      favoriteImg = null;
      flagImg = null;
      markLayout = null;
      favoriteLayout = null;
      flagLayout = null;
      reminderLayout = null;
    }
    // equals on views is identity, so each flow that was not chosen (both when there is no mark)
    // is hidden, because a recycled view may have shown it.
    if (!holder.leftDummyFlow.equals(markLayout))
      holder.leftDummyFlow.setVisibility(View.GONE);
    if (!holder.rightDummyFlow.equals(markLayout))
      holder.rightDummyFlow.setVisibility(View.GONE);
    // Stops the reminder animation and resets the pivot and rotation on each reminder image that
    // was not chosen. A recycled view could otherwise keep spinning or stay tilted.
    if (!holder.reminderLeftImg.equals(reminderImg))
    {
      AnimationHelper.updateTarget(111, holder.reminderLeftImg, false, "user_msgs_fav_reminder", this.activity);
      holder.reminderLeftImg.setPivotX(0.0F);
      holder.reminderLeftImg.setPivotY(0.0F);
      holder.reminderLeftImg.setRotation(0.0F);
    }
    if (!holder.reminderRightImg.equals(reminderImg))
    {
      AnimationHelper.updateTarget(111, holder.reminderRightImg, false, "user_msgs_fav_reminder", this.activity);
      holder.reminderRightImg.setPivotX(0.0F);
      holder.reminderRightImg.setPivotY(0.0F);
      holder.reminderRightImg.setRotation(0.0F);
    }
    if (markLayout != null)
    {
      markLayout.setVisibility(View.VISIBLE);
      DrawableUtils.setBackground(markLayout, (NinePatchDrawable)ImageUtils.loadDrawable(this.activity, R.mipmap.bg_mark_params));
    }
    TextScaler.dpToPx(5.0F, this.activity);
    // All four flag and reminder containers are hidden first, so only the chosen ones are made
    // visible again below.
    holder.markFlagLeftLayout.setVisibility(View.GONE);
    holder.markFlagRightLayout.setVisibility(View.GONE);
    holder.reminderLeftLayout.setVisibility(View.GONE);
    holder.reminderRightLayout.setVisibility(View.GONE);
    if ((flagLayout != null) && (flagImg != null))
    {
      // markColor values 1 to 5 each pick a distinct named flag drawable. Any other value,
      // including 0 from a missing color, picks the gray one. newDrawable().mutate() gives this
      // view its own drawable instance, so state changes do not reach other views that share the
      // constant state.
      flagImg.setImageDrawable(ImageUtils.getDrawableByRef(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",
        markColor != 1
        ? markColor != 2
        ? markColor != 3 ? markColor != 4 ? markColor != 5 ? "vmg_atton_gray" : "vmg_atton_green" : "vmg_atton_red"
        : "vmg_atton_yellow" : "vmg_atton_black" : "vmg_atton_blue")).getConstantState().newDrawable()
        .mutate());
      DrawableUtils.setBackground(flagImg, null);
      flagImg.setVisibility(View.VISIBLE);
      flagImg.setTag(item);
      flagImg.setOnClickListener(this.markFlagClickListener);
      flagLayout.setVisibility(View.VISIBLE);
      flagLayout.setTag(item);
      flagLayout.setOnClickListener(this.markFlagClickListener);
    }
    if ((reminderLayout != null) && (reminderImg != null))
    {
      reminderLayout.setTag(item);
      reminderImg.setTag(item);
      boolean reminderDue = reminderState > 0;
      // The active alarm icon shows for states 0 and 1 and the inactive icon for -1. Only state 1
      // (due) animates. Otherwise the animation is stopped and the rotation is reset.
      reminderImg.setImageDrawable(ImageUtils.getDrawableByRef(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",
        reminderState >= 0 ? "vmg_alarm" : "vmg_alarm_inactive")).getConstantState().newDrawable().mutate());
      DrawableUtils.setBackground(reminderImg, null);
      if (reminderDue)
      {
        AnimationHelper.updateTarget(111, reminderImg, true, "user_msgs_fav_reminder", this.activity);
      }
      else
      {
        AnimationHelper.updateTarget(111, reminderImg, false, "user_msgs_fav_reminder", this.activity);
        reminderImg.setPivotX(0.0F);
        reminderImg.setPivotY(0.0F);
        reminderImg.setRotation(0.0F);
      }
      reminderImg.setVisibility(View.VISIBLE);
      reminderImg.setOnClickListener(this.reminderClickListener);
      reminderLayout.setVisibility(View.VISIBLE);
      reminderLayout.setOnClickListener(this.reminderClickListener);
    }
    if ((favoriteLayout != null) && (favoriteImg != null))
    {
      favoriteImg.setVisibility(View.VISIBLE);
      favoriteLayout.setVisibility(View.VISIBLE);
      DrawableUtils.setBackground(favoriteImg, null);
      favoriteImg.setTag(item);
      favoriteImg.setOnClickListener(this.favoriteClickListener);
      favoriteLayout.setTag(item);
      favoriteLayout.setOnClickListener(this.favoriteClickListener);
    }
    holder.attachmentsPanel.setPAD_V(TextScaler.dpToPx(2.0F, this.activity));
    final RelativeLayout attachmentsLayout = holder.attachmentsLayout;
    if (attachmentsLayout != null)
    {
      final FixedLineNumberLayout attachmentsPanel = holder.attachmentsPanel;
      if (attachmentsPanel != null)
      {
        // After the panel is measured, the container width is reapplied from the item's stored
        // availableWidth and attachmentsWidth. The identity check ignores other views. The item is
        // captured, so the values are read when the measurement happens.
        attachmentsPanel.setMeasuredListener(new FixedLineNumberLayout.MeasuredListener()
        {
          @Override
          public void onMeasured(View measured)
          {
            if ((measured != null) && (measured == attachmentsPanel))
              MessageListAdapter.this.setLayoutWidth(attachmentsLayout, attachmentsPanel, item.availableWidth, item.attachmentsWidth);
          }
        });
      }
    }
    // The cached parse results on the item are used directly. Parsing runs only when there is no
    // cached body.
    SpannableStringBuilder body = item.cachedBody;
    SpannableStringBuilder quote = item.cachedHeader;
    Element quoteSender = item.senderContact;
    SessionManager.IntPair quoteId = item.senderId;
    int quoteDate = item.timestamp;
    if (body == null)
    {
      String text = item.text;
      HashSet<String> pendingImages = new HashSet<>();
      ArrayList<String> imageUrls = new ArrayList<>();
      // Blocked messages get a small, colored, formatted notice line in front of their text before
      // parsing.
      if (item.isBlocked())
        text = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n" + text;
      if (quote == null)
      {
        // Only the first quote is extracted, and only when no quote header is cached. For "A[quote
        // x]q[/quote]B": quoteStart is 1, tagEnd is 9 and quoteEnd is 11. That gives the body "q",
        // the attributes "x", and a remaining text of "AB".
        int quoteStart = text.indexOf("[quote ");
        if (quoteStart >= 0)
        {
          int quoteEnd = text.indexOf("[/quote]", quoteStart);
          if (quoteEnd > 0)
          {
            int tagEnd = text.indexOf("]", quoteStart);
            // The tag's closing bracket must come before [/quote]. Otherwise the text is left as
            // it is and no quote is shown.
            if (tagEnd < quoteEnd)
            {
              String quoteBody = text.substring(tagEnd + 1, quoteEnd);
              String quoteAttributes = text.substring(quoteStart + "[quote ".length(), tagEnd);
              text = text.substring(0, quoteStart) + text.substring(quoteEnd + "[/quote]".length());
              TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(TextUtils2.trimWhitespace(quoteAttributes));
              // The attributes are split on ";". A msgid is kept only when both halves are not
              // negative. A sender needs a positive major part, and the factory receives the minor
              // half first. A date that does not parse becomes -1, which later hides the quote
              // time.
              while (!scanner.isEnd())
              {
                String attribute = scanner.readUntilString(";");
                if (attribute.length() > 0)
                {
                  if (attribute.startsWith("msgid="))
                  {
                    SessionManager.IntPair pair = TextUtils2.parseIntPair(attribute.replace("msgid=", ""));
                    if ((pair.major >= 0) && (pair.minor >= 0))
                      quoteId = pair;
                    continue;
                  }
                  if (attribute.startsWith("sender="))
                  {
                    SessionManager.IntPair pair = TextUtils2.parseIntPair(attribute.replace("sender=", ""));
                    if ((pair.major > 0) && (pair.minor >= 0))
                      quoteSender = ElementFactory.create(pair.minor, pair.major);
                    continue;
                  }
                  if (attribute.startsWith("date="))
                    quoteDate = TextUtils2.parseIntOrDefault(attribute.replace("date=", ""), -1);
                }
              }
              // A file list at the end of the quote is replaced by an italic label, singular for
              // one file and plural for more, or by nothing when the list is empty or does not
              // parse. Any text before it is kept and followed by a CRLF line break.
              if (quoteBody.endsWith("[/files_json]"))
              {
                int filesStart = quoteBody.lastIndexOf("[files_json]");
                if (filesStart >= 0)
                {
                  String prefix = quoteBody.substring(0, filesStart);
                  if (filesStart > 0)
                    prefix = prefix + "\r\n";
                  JSONObject json = JsonUtils.parseObject(quoteBody.substring(filesStart + "[files_json]".length(), quoteBody.length() - "[/files_json]".length()).trim());
                  JSONArray files;
                  String filesLabel;
                  if ((json != null) && ((files = JsonUtils.getArray(json, "files", null)) != null) && (files.length() > 0))
                  {
                    if (files.length() == 1)
                      filesLabel = "[i]Файл[/i]";
                    else
                      filesLabel = "[i]Файлы[/i]";
                  }
                  else
                  {
                    filesLabel = "";
                  }
                  quoteBody = prefix + filesLabel;
                }
              }
              float quoteTextSize = holder.quoteTextValue.getTextSize();
              // Images inside the quote are limited to half the quote width in both dimensions.
              int maxImageSize = quoteWidth / 2;
              CharSequence parsedQuote = TextUtils2.parseFormattedTextWithOptions(quoteBody, quoteTextSize, pendingImages, maxImageSize, maxImageSize, null, null, -1, holder.quoteTextValue.getPaint(), true);
              if (parsedQuote instanceof SpannableStringBuilder)
                quote = (SpannableStringBuilder)parsedQuote;
              else
                quote = new SpannableStringBuilder(parsedQuote);
              // The parsed quote is cached only when no image is still pending. Otherwise the
              // cached fields are cleared, so a later getView parses again once the images are
              // ready.
              if (pendingImages.size() > 0)
              {
                item.cachedHeader = null;
                item.timestamp = -1;
                item.senderContact = null;
                item.senderId = null;
              }
              else
              {
                item.cachedHeader = quote;
                item.timestamp = quoteDate;
                item.senderContact = quoteSender;
                item.senderId = quoteId;
              }
            }
          }
        }
      }
      ArrayList<MessageItem.Attachment> attachments;
      // Attachments come from a trailing JSON file block. An entry is kept only when it has a name
      // and a download or info URL. The first entry that throws ends the loop, and the entries
      // read before it are kept.
      if (text.endsWith("[/files_json]"))
      {
        int filesStart = text.lastIndexOf("[files_json]");
        if (filesStart >= 0)
        {
          JSONObject json = JsonUtils.parseObject(text.substring(filesStart + "[files_json]".length(), text.length() - "[/files_json]".length()).trim());
          JSONArray files;
          if ((json != null) && ((files = JsonUtils.getArray(json, "files", null)) != null))
          {
            attachments = null;
            int index = 0;
            while (index < files.length())
            {
              try
              {
                JSONObject file = files.getJSONObject(index);
                if (file != null)
                {
                  String extension = JsonUtils.getString(file, "file_ext", "");
                  int sizeBytes = JsonUtils.getInt(file, "file_size", 0);
                  String url = JsonUtils.getString(file, "file_url", "");
                  String infoUrl = JsonUtils.getString(file, "file_info_url", "");
                  String fileName = JsonUtils.getString(file, "file_name", "");
                  String deleteUrl = JsonUtils.getString(file, "file_delete", "");
                  if (((url.length() > 0) || (infoUrl.length() > 0)) && (fileName.length() > 0))
                  {
                    MessageItem.Attachment attachment = new MessageItem.Attachment();
                    attachment.fileName = fileName;
                    attachment.url = url;
                    attachment.infoUrl = infoUrl;
                    attachment.sizeBytes = sizeBytes;
                    attachment.extension = extension;
                    attachment.deleteUrl = deleteUrl;
                    if (attachments == null)
                      attachments = new ArrayList<>();
                    attachments.add(attachment);
                  }
                }
                index++;
              }
              catch (Exception e)
              {
                break;
              }
            }
          }
          else
          {
            attachments = null;
          }
          // A block at offset 0 means the message is only files, so the text view is hidden.
          // Otherwise the text is cut at the block, even when the JSON did not parse.
          if (filesStart == 0)
          {
            item.textHidden = true;
            text = "";
          }
          else if (filesStart > 0)
          {
            item.textHidden = false;
            text = String.format("%s", text.substring(0, filesStart));
          }
        }
        else
        {
          attachments = null;
        }
      }
      else
      {
        attachments = null;
      }
      String imageKey = ImageUrlUtils.buildImageKey(null, item.idMajor, item.idMinor);
      float textSize = holder.textView.getTextSize();
      // Images in the body are also limited to half the quote width, not of the body width.
      int maxImageSize = quoteWidth / 2;
      CharSequence parsed = TextUtils2.parseFormattedTextWithOptions(text, textSize, pendingImages, maxImageSize, maxImageSize, imageUrls, imageKey, -1, holder.textView.getPaint(), true);
      if (parsed instanceof SpannableStringBuilder)
        body = (SpannableStringBuilder)parsed;
      else
        body = new SpannableStringBuilder(parsed);
      // Copies are stored on the item, so later changes to the local lists do not affect it.
      item.hasImages = imageUrls.size() > 0;
      if (imageUrls.size() > 0)
        (item.imageUrls = new ArrayList<>()).addAll(imageUrls);
      if ((attachments != null) && (attachments.size() > 0))
        (item.attachments = new ArrayList<>()).addAll(attachments);
      putImageUrls(item, imageUrls);
      item.urlCount = pendingImages.size();
      // As with the quote, the body is cached only when no image is pending. The pending URLs are
      // added to the inherited pendingImageUrls collection.
      if (pendingImages.size() > 0)
        item.cachedBody = null;
      else
        item.cachedBody = body;
      this.pendingImageUrls.addAll(pendingImages);
    }
    // An empty parsed quote counts as no quote, so the quote view is hidden.
    boolean hasQuote = (quote != null) && (quote.length() > 0);
    Drawable sendingIcon = null;
    if (holder.quoteView != null)
    {
      if (hasQuote)
      {
        // Quote text and quote time are drawn at 90% of the message text and date sizes.
        float quoteTextSize = FontSettingsPanel.getMessagesTextSize() * 0.9F;
        float quoteDateSize = FontSettingsPanel.getMessagesDateSize() * 0.9F;
        int quoteColor = MessageColors.quoteTextColor;
        TextView quoteText = holder.quoteTextValue;
        if (quoteText != null)
        {
          TextScaler.setTypefaceRecursive(quoteText, null);
          TextScaler.setTextSize(holder.quoteTextValue, quoteTextSize);
          holder.quoteTextValue.setLinkTextColor(Color.parseColor("#002880"));
          holder.quoteTextValue.setTextColor(quoteColor);
          holder.quoteTextValue.setText(quote);
        }
        TextView senderName = holder.quoteSenderName;
        // The sender name is shown bold. When a user click listener exists, the top line and the
        // name get a TimedEntry tag built from the quoted id and date, so one listener can find
        // the target. Without a listener, the tags and listeners are cleared so a recycled row
        // does not keep an old target.
        if ((senderName != null) && (quoteSender != null))
        {
          TextScaler.setTypefaceRecursive(senderName, null);
          TextView boldName = holder.quoteSenderName;
          boldName.setTypeface(boldName.getTypeface(), Typeface.BOLD);
          TextScaler.setTextSize(holder.quoteSenderName, quoteTextSize);
          SessionManager.checkNotNull(quoteSender);
          holder.quoteSenderName.setText(quoteSender.getDisplayName());
          holder.quoteSenderName.setTextColor(quoteColor);
          if (this.userClickListener != null)
          {
            View topLine = holder.quoteTopLine;
            if (topLine != null)
            {
              topLine.setTag(quoteId != null ? new SessionManager.TimedEntry(quoteId.major, quoteId.minor, quoteDate) : null);
              holder.quoteTopLine.setOnClickListener(this.userClickListener);
            }
            holder.quoteSenderName.setTag(quoteId != null ? new SessionManager.TimedEntry(quoteId.major, quoteId.minor, quoteDate) : null);
            holder.quoteSenderName.setOnClickListener(this.userClickListener);
          }
          else
          {
            View topLine = holder.quoteTopLine;
            if (topLine != null)
            {
              topLine.setTag(null);
              holder.quoteTopLine.setOnClickListener(null);
            }
            holder.quoteSenderName.setTag(null);
            holder.quoteSenderName.setOnClickListener(null);
          }
        }
        TextView timeValue = holder.quoteTimeValue;
        // The quote time is set only for a positive date and is formatted relative to the
        // message's own date. With a date of 0 or less, the view keeps whatever it showed before.
        if ((timeValue != null) && (quoteDate > 0))
        {
          TextScaler.setTypefaceRecursive(timeValue, null);
          TextScaler.setTextSize(holder.quoteTimeValue, quoteDateSize);
          holder.quoteTimeValue.setTextColor(quoteColor);
          String dateText = TextUtils2.formatQuoteDate(item.date, quoteDate);
          holder.quoteTimeValue.setText(dateText);
          if (quoteSender != null)
          {
            holder.quoteTimeValue.setTag(quoteId != null ? new SessionManager.TimedEntry(quoteId.major, quoteId.minor, quoteDate) : null);
            holder.quoteTimeValue.setOnClickListener(this.userClickListener);
          }
          else
          {
            holder.quoteTimeValue.setTag(null);
            holder.quoteTimeValue.setOnClickListener(null);
          }
        }
      }
      // The whole quote block and its text carry the same TimedEntry tag and listener, so a tap
      // anywhere in the quote goes to the same place. A null quoted id gives a null tag.
      if (hasQuote)
      {
        holder.quoteView.setTag(quoteId != null ? new SessionManager.TimedEntry(quoteId.major, quoteId.minor, quoteDate) : null);
        View quoteText = holder.quoteTextValue;
        if (quoteText != null)
          quoteText.setTag(quoteId != null ? new SessionManager.TimedEntry(quoteId.major, quoteId.minor, quoteDate) : null);
      }
      else
      {
        View quoteText = holder.quoteTextValue;
        if (quoteText != null)
          quoteText.setTag(null);
        holder.quoteView.setTag(null);
      }
      if (hasQuote)
      {
        holder.quoteView.setOnClickListener(this.userClickListener);
        View quoteText = holder.quoteTextValue;
        if (quoteText != null)
          quoteText.setOnClickListener(this.userClickListener);
      }
      else
      {
        holder.quoteView.setOnClickListener(null);
        View quoteText = holder.quoteTextValue;
        if (quoteText != null)
          quoteText.setOnClickListener(null);
      }
      holder.quoteView.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
    }
    holder.textView.setText(body);
    TextScaler.postProcessText(holder.textView);
    // The time postfix starts with two spaces and gets a trailing space when a status icon
    // follows. EXCLUSIVE_INCLUSIVE lets text appended at the end keep the date size.
    String timeText = "  " + item.formatDate(false);
    boolean showStatus = hasExtraIndicator(item);
    if (showStatus)
      timeText = timeText + " ";
    SpannableStringBuilder postfix = new SpannableStringBuilder(timeText);
    int postfixSize = (int)TextScaler.dpToPixelsValue(FontSettingsPanel.getMessagesDateSize(), this.activity);
    postfix.setSpan(new AbsoluteSizeSpan(postfixSize), 0, timeText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    Drawable statusIcon;
    boolean sending;
    if (showStatus)
    {
      // The icon size is computed once per adapter and reused for every row.
      if (this.cachedIconWidth < 0)
        this.cachedIconWidth = (int)ImageUtils.statusIconSize(0.2F, true);
      if (this.cachedIconHeight < 0)
        this.cachedIconHeight = (int)ImageUtils.statusIconSize(0.2F, false);
      statusIcon = ImageUtils.getDrawableByRef(item.getStatusIconRef());
      if (statusIcon != null)
      {
        statusIcon = statusIcon.getConstantState().newDrawable().mutate();
        statusIcon.setBounds(0, 0, this.cachedIconWidth, this.cachedIconHeight);
      }
      // A non-service message shows the sending icon while it is sending, or when its status is
      // negative and it is not blocked. The sending flag is then forced to true. Service messages
      // never count as sending.
      if (!item.isServiceMessage())
      {
        sending = item.isSending();
        if (sending || ((item.status < 0) && (!item.isBlocked())))
        {
          sendingIcon = ImageUtils.getDrawableByRef("@drawable;vmg_status_message_sending");
          if (sendingIcon != null)
          {
            sendingIcon = sendingIcon.getConstantState().newDrawable().mutate();
            sendingIcon.setBounds(0, 0, this.cachedIconWidth, this.cachedIconHeight);
          }
          sending = true;
        }
      }
      else
      {
        sending = false;
      }
    }
    else
    {
      statusIcon = null;
      sending = false;
    }
    boolean expanded = item.expanded;
    int lineCount = item.lineCount;
    ArrayList<String> itemImages = item.imageUrls;
    boolean hasImages = (itemImages != null) && (itemImages.size() > 0);
    boolean hasFiles;
    // A message whose text was entirely a file block counts as having files even if its attachment
    // list is empty. That moves the time to the attachments line.
    if (!item.textHidden)
    {
      ArrayList<MessageItem.Attachment> files = item.attachments;
      hasFiles = (files != null) && (files.size() > 0);
    }
    else
    {
      hasFiles = true;
    }
    boolean collapsed;
    if (expanded)
    {
      collapsed = false;
    }
    else
    {
      // The line count is computed once, at availableWidth, and cached on the item. The width of a
      // single line is kept only when the message has no images or files, and is -1 otherwise.
      if (lineCount < 0)
      {
        lineCount = TextScaler.countLines(body, holder.textView.getPaint(), availableWidth);
        item.lineCount = lineCount;
        if (lineCount == 1)
        {
          if ((!hasImages) && (!hasFiles))
            item.lastLineWidth = TextScaler.measureWidth(body, holder.textView.getPaint());
          else
            item.lastLineWidth = -1;
        }
      }
      // Messages of 15 or more lines become expandable and start collapsed to 10 visible lines.
      // The expandable flag stays set once it is raised.
      if (lineCount >= 15)
      {
        item.expandable = true;
        collapsed = true;
      }
      else
      {
        collapsed = false;
      }
    }
    // A single line that still fits with a 5 dp gap gets that gap added to the right padding. For
    // example, lastLineWidth 400 with a gap of 10 and availableWidth 546 gives 410, which fits, so
    // extraPadding goes from 14 to 24.
    if ((lineCount == 1) && (item.lastLineWidth > 0))
    {
      int gap = TextScaler.dpToPx(5.0F, this.activity);
      if (item.lastLineWidth + gap <= availableWidth)
        extraPadding += gap;
    }
    View contentMain = holder.contentMainLayout;
    if (contentMain != null)
      contentMain.setPadding(0, 0, extraPadding, 0);
    // expandedByDefault overrides the collapse rule, even for long messages.
    if (item.expandedByDefault)
      collapsed = false;
    if (collapsed)
    {
      holder.textView.setMinLines(1);
      holder.textView.setMaxLines(10);
    }
    else
    {
      holder.textView.setMinLines(0);
      holder.textView.setMaxLines(Integer.MAX_VALUE);
    }
    View moreLayout = holder.moreLayout;
    int moreBtnSize;
    if (moreLayout != null)
    {
      moreLayout.setVisibility(item.expandable ? View.VISIBLE : View.GONE);
      if ((holder.moreImg != null) && (item.expandable))
      {
        int topPadding = TextScaler.dpToPx(2.0F, this.activity);
        // A negative top margin equal to the button's own height makes the more button overlap the
        // bottom of the text. moreBtnSize tells the text view how much room that takes. The arrow
        // is rotated 180 degrees when expanded.
        if (moreImgHeight < 0)
        {
          holder.moreImg.measure(-2, -2);
          moreImgHeight = holder.moreImg.getMeasuredHeight();
        }
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        params.setMargins(0, -moreImgHeight, 0, 0);
        holder.moreLayout.setLayoutParams(params);
        View more = holder.moreLayout;
        more.setPadding(more.getPaddingLeft(), topPadding, holder.moreLayout.getPaddingRight(), holder.moreLayout.getPaddingBottom());
        moreBtnSize = moreImgHeight + topPadding;
        holder.moreImg.setRotation(collapsed ? 0.0F : 180.0F);
      }
      else
      {
        moreBtnSize = 0;
      }
      final TextViewWithPostfix messageText = holder.textView;
      final ImageView moreImage = holder.moreImg;
      // A tap toggles the item's expanded flag and switches the text between 10 lines and no
      // limit. It clears expandedByDefault, turns the arrow and posts event 142 with the chat id
      // and the item. Taps on items that are not expandable are ignored.
      holder.moreLayout.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View clicked)
        {
          if (clicked != null)
          {
            if (!item.expandable)
              return;
            boolean wasExpanded = item.expanded;
            TextView target = messageText;
            if (target != null)
            {
              if (wasExpanded)
              {
                target.setMinLines(1);
                messageText.setMaxLines(10);
              }
              else
              {
                target.setMinLines(0);
                messageText.setMaxLines(Integer.MAX_VALUE);
              }
            }
            boolean nowExpanded = item.expanded = !wasExpanded;
            item.expandedByDefault = false;
            View arrow = moreImage;
            if (arrow != null)
              arrow.setRotation(nowExpanded ? 180.0F : 0.0F);
            EventBus.post(142, 2, MessageListAdapter.this.chatId, item);
          }
        }
      });
    }
    else
    {
      moreBtnSize = 0;
    }
    // without file attachments the time and status are drawn as a postfix of the text
    boolean inlinePostfix = !hasFiles;
    holder.textView.setSelected(false);
    holder.textView.setVisibility(item.textHidden ? View.GONE : View.VISIBLE);
    // Every path between suspendLayout and resumeLayout is straight-line code, so the width, item,
    // button size and postfix changes are always applied together.
    holder.textView.suspendLayout();
    holder.textView.setMaxAvailableWidth(availableWidth);
    holder.textView.setCorrespondingMsgItem(item);
    holder.textView.setMoreBtnSize(moreBtnSize);
    if (inlinePostfix)
    {
      holder.textView.setPostfixTextSize(postfixSize);
      holder.textView.setPostfixTextColor("#ACB5DD");
      holder.textView.setPostfixText(postfix);
      holder.textView.setPostfixDrawables(statusIcon, this.cachedIconWidth, this.cachedIconHeight, sendingIcon, sending);
    }
    else
    {
      holder.textView.clearPostfix();
    }
    holder.textView.resumeLayout();
    if (holder.textView.getLayout() != null)
      AppLog.logWarning("FIRSTLINE", "lay not null");
    holder.textView.setLinksClickable(true);
    // Any link selection left from an earlier bind is cleared before the new movement method is
    // installed.
    clearSelection();
    final View.OnLongClickListener fallbackLongClick = textLongClickListener;
    holder.textView.setMovementMethod(LongPressMovementMethod.create(this.activity, new LongPressMovementMethod.Listener()
    {
      @Override
      public void onLinkTouch(LongPressMovementMethod.TouchInfo touch, boolean longPress)
      {
        if (touch != null)
        {
          float rawX = touch.rawX;
          float rawY = touch.rawY;
          Rect visibleRect = new Rect();
          touch.widget.getGlobalVisibleRect(visibleRect);
          int menuX = (int)rawX;
          int menuY = (int)rawY;
          float touchX = touch.x;
          int touchY = (int)touch.y;
          // The touch point is converted to layout coordinates by removing the total padding and
          // adding the scroll. Then the line at that height and the character offset at that x are
          // looked up.
          int localX = (int)touchX - touch.widget.getTotalPaddingLeft();
          int localY = touchY - touch.widget.getTotalPaddingTop();
          float exactX = touchX - touch.widget.getTotalPaddingLeft() * 1.0F;
          int scrolledX = localX + touch.widget.getScrollX();
          int scrolledY = localY + touch.widget.getScrollY();
          float scrolledExactX = exactX + touch.widget.getScrollX() * 1.0F;
          Layout layout = touch.widget.getLayout();
          int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(scrolledY), scrolledExactX);
          URLSpan[] spans = touch.buffer.getSpans(offset, offset, URLSpan.class);
          if (spans.length != 0)
          {
            // When several URL spans cover the offset, the touch x must fall between the start and
            // end x of a span. A span whose end x is not positive, or lies before its start x (a
            // wrapped span), only needs x at or after its start. With one span, that span is
            // taken.
            boolean several = spans.length > 1;
            URLSpan span = null;
            for (int index = 0; index < spans.length; index++)
            {
              URLSpan candidate = spans[index];
              int spanStart = touch.buffer.getSpanStart(candidate);
              if (spanStart <= offset)
              {
                int spanEnd = touch.buffer.getSpanEnd(candidate);
                if (spanEnd >= offset)
                {
                  boolean hit;
                  if (several)
                  {
                    double startX = layout.getPrimaryHorizontal(spanStart);
                    double endX = layout.getPrimaryHorizontal(spanEnd);
                    if (!(endX <= 0.0) && !(endX < startX))
                    {
                      double pointX = scrolledX;
                      hit = (pointX >= startX) && (pointX < endX);
                    }
                    else
                    {
                      hit = !(scrolledX < startX);
                    }
                  }
                  else
                  {
                    hit = true;
                  }
                  if (hit)
                  {
                    span = candidate;
                    break;
                  }
                }
              }
            }
            String url;
            if (span != null)
            {
              String spanUrl = span.getURL();
              // Ordinary web URLs are passed through WebLinks.prepareExternalUrl. URLs with the
              // app's own prefix and special links are left unchanged.
              url = (spanUrl != null) && (!spanUrl.startsWith("TalvovanAppUrlPrefix")) && (!LinkPatterns.isSpecialLink(spanUrl)) ? WebLinks.prepareExternalUrl(spanUrl)
                : spanUrl;
            }
            else
            {
              url = null;
            }
            // Any earlier link selection is cleared before the new touch is handled, so only one
            // link is highlighted at a time.
            if ((MessageListAdapter.this.selectionHolder != null) && (MessageListAdapter.this.selectionHolder.selection != null))
            {
              Selection.setSelection(MessageListAdapter.this.selectionHolder.selection, 0, 0);
              MessageListAdapter.this.selectionHolder.selection = null;
            }
            if (!longPress)
            {
              LinkClickHandler.openLink(url, MessageListAdapter.this.activity, touch.widget, menuX, menuY, false);
              return;
            }
            // On a long press, the last span returned by getSpans is selected and remembered, so a
            // later clear can remove it, and the link menu is shown at the raw screen point.
            int selectionStart = touch.buffer.getSpanStart(spans[spans.length - 1]);
            int selectionEnd = touch.buffer.getSpanEnd(spans[spans.length - 1]);
            Selection.setSelection(touch.buffer, selectionStart, selectionEnd);
            MessageListAdapter.this.selectionHolder.selection = touch.buffer;
            LinkClickHandler.showLinkMenu(url, MessageListAdapter.this.activity, touch.widget, menuX, menuY);
            return;
          }
          if ((MessageListAdapter.this.selectionHolder != null) && (MessageListAdapter.this.selectionHolder.selection != null))
          {
            Selection.setSelection(MessageListAdapter.this.selectionHolder.selection, 0, 0);
            MessageListAdapter.this.selectionHolder.selection = null;
          }
          // A long press outside any link falls back to the bubble long click. Passing null is
          // fine because that listener ignores its argument.
          if (longPress)
          {
            View.OnLongClickListener listener = fallbackLongClick;
            if (listener != null)
              listener.onLongClick(null);
          }
        }
      }
    }));
    holder.textView.setFocusable(true);
    holder.textView.setLinkTextColor(Color.parseColor("#002880"));
    // The date header text is set only when the item shows a date, but the container's visibility
    // is set on every bind.
    if (item.showDate)
    {
      TextScaler.setTypefaceRecursive(holder.dateView, this.activity);
      float dateSize = FontSettingsPanel.getMessagesTextSize();
      TextScaler.setTextSize(holder.dateView, dateSize);
      holder.dateView.setText(item.formatDate(true));
      TextScaler.applyDateStyle(holder.dateView, this.activity);
      holder.dateView.setVisibility(View.VISIBLE);
    }
    holder.dateLayout.setVisibility(item.showDate ? View.VISIBLE : View.GONE);
    // Unread, mentioned or highlighted messages that are not service messages get a pale green row
    // background. All others are set to transparent, which resets recycled rows.
    if ((!item.isServiceMessage()) && ((item.isUnread()) || (item.isMentioned()) || (item.isHighlighted())))
      holder.contentLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
    else
      holder.contentLayout.setBackgroundColor(Color.TRANSPARENT);
    View infoLayout = holder.infoLayout;
    if (infoLayout != null)
      infoLayout.setBackgroundColor(Color.TRANSPARENT);
    int contentWidth;
    // The forwarded header shows the original author's avatar, name and send date. contentWidth
    // becomes its measured width when that is below availableWidth, and availableWidth otherwise.
    if ((holder.originalAuthorLayout != null) && (holder.originalAuthorImg != null) && (holder.originalAuthorName != null) && (holder.originalSendDate != null))
    {
      boolean forwarded = item.isForwarded();
      holder.originalAuthorLayout.setVisibility(forwarded ? View.VISIBLE : View.GONE);
      if (forwarded)
      {
        SessionManager.checkNotNull(item.originalAuthor);
        Drawable avatar = DefaultIconFactory.getAvatar((UserContact)item.originalAuthor, true);
        holder.originalAuthorImg.setImageDrawable(avatar);
        holder.originalAuthorImg.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View clicked)
          {
            BaseActivity.openContact(MessageListAdapter.this.activity, item.originalAuthor);
          }
        });
        TextScaler.setTypefaceRecursive(holder.originalAuthorName, this.activity);
        TextScaler.setTextSize(holder.originalAuthorName, FontSettingsPanel.getContactUserNameSize());
        holder.originalAuthorName.setText(item.originalAuthor.getDisplayName());
        TextScaler.setTypefaceRecursive(holder.originalSendDate, this.activity);
        float sendDateSize = FontSettingsPanel.getMessagesDateSize();
        TextScaler.setTextSize(holder.originalSendDate, sendDateSize);
        holder.originalSendDate.setText(TextUtils2.formatDateTime(item.originalSendDate, false, false));
        holder.originalAuthorLayout.measure(-2, -2);
        int measuredWidth = holder.originalAuthorLayout.getMeasuredWidth();
        contentWidth = applyLayoutWidth(holder.originalAuthorLayout, item.availableWidth, measuredWidth);
      }
      else
      {
        contentWidth = 0;
      }
    }
    else
    {
      contentWidth = 0;
    }
    // The attachment views are rebuilt from scratch on every bind, never reused.
    resetAttachments(holder.attachmentsLayout, holder.attachmentsPanel);
    ArrayList<MessageItem.Attachment> itemAttachments = item.attachments;
    int maxAttachmentWidth;
    int lastAttachmentWidth;
    if ((itemAttachments != null) && (itemAttachments.size() > 0))
    {
      maxAttachmentWidth = -1;
      int added = 0;
      lastAttachmentWidth = 0;
      for (int index = 0; index < item.attachments.size(); index++)
      {
        MessageItem.Attachment attachment = item.attachments.get(index);
        if (attachment != null)
        {
          // A long press on an attachment performs a click on the message menu image, which opens
          // the same menu as tapping it.
          View attachmentView = createFileAttachmentView(this.activity, attachment, new View.OnLongClickListener()
          {
            @Override
            public boolean onLongClick(View clicked)
            {
              View target = menuImage;
              if (target != null)
              {
                target.performClick();
                return true;
              }
              return false;
            }
          }, added > 0);
          if (attachmentView != null)
          {
            attachmentView.measure(-2, -2);
            lastAttachmentWidth = attachmentView.getMeasuredWidth();
            if (lastAttachmentWidth > maxAttachmentWidth)
              maxAttachmentWidth = lastAttachmentWidth;
            holder.attachmentsPanel.addView(attachmentView);
            added++;
          }
        }
      }
      // contentWidth becomes the larger of the header width and the widest attachment. It is then
      // stored on the item for the measured listener.
      if (maxAttachmentWidth > contentWidth)
        contentWidth = maxAttachmentWidth;
      if (added > 0)
      {
        holder.attachmentsPanel.setVisibility(View.VISIBLE);
        setLayoutWidth(holder.attachmentsLayout, holder.attachmentsPanel, availableWidth, contentWidth);
      }
    }
    else
    {
      maxAttachmentWidth = -1;
      lastAttachmentWidth = 0;
    }
    item.attachmentsWidth = contentWidth;
    holder.attachmentTimeStatus.setVisibility(inlinePostfix ? View.GONE : View.VISIBLE);
    if (!inlinePostfix)
    {
      holder.attachmentTimeText.setTypeface(holder.textView.getTypeface());
      holder.attachmentTimeText.setText(postfix);
      holder.attachmentTimeText.setTextColor(Color.parseColor("#ACB5DD"));
      if ((statusIcon == null) && ((sendingIcon == null) || (!sending)))
      {
        holder.attachmentStatusImg.setVisibility(View.GONE);
      }
      else
      {
        ImageUtils.setViewSize(holder.attachmentStatusImg, this.cachedIconWidth, this.cachedIconHeight);
        if (sending)
        {
          holder.attachmentStatusImg.setImageDrawable(sendingIcon);
          AnimationHelper.updateTarget(555, holder.attachmentStatusImg, true, "msg.getstatus", this.activity);
        }
        else
        {
          AnimationHelper.updateTarget(555, holder.attachmentStatusImg, false, "msg.getstatus", this.activity);
          holder.attachmentStatusImg.setPivotX(0.0F);
          holder.attachmentStatusImg.setPivotY(0.0F);
          holder.attachmentStatusImg.setRotation(0.0F);
          holder.attachmentStatusImg.setImageDrawable(statusIcon);
        }
        holder.attachmentStatusImg.setVisibility(View.VISIBLE);
      }
      // Measured without limits to get the natural size of the time and status line.
      holder.attachmentTimeStatus.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      int statusWidth = holder.attachmentTimeStatus.getMeasuredWidth();
      int statusHeight = holder.attachmentTimeStatus.getMeasuredHeight();
      int topMargin;
      // A negative top margin pulls the time line up beside the last attachment, and 0 leaves it
      // below. For a single attachment of width 300 with a status of 80 and availableWidth 546,
      // the total of 380 fits. The margin is then negative, and attachmentsWidth rises to 380 if
      // it was smaller. Because statusWidth stays positive, the container width is reapplied
      // below.
      if (maxAttachmentWidth >= availableWidth)
      {
        if (lastAttachmentWidth + statusWidth > availableWidth)
          topMargin = 0;
        else
          topMargin = -statusHeight;
        statusWidth = 0;
      }
      else if (item.getAttachmentCount() == 1)
      {
        int combinedWidth = lastAttachmentWidth + statusWidth;
        if (combinedWidth < availableWidth)
        {
          topMargin = -statusHeight;
          if (combinedWidth > item.attachmentsWidth)
            item.attachmentsWidth = combinedWidth;
        }
        else
        {
          topMargin = 0;
          statusWidth = 0;
        }
      }
      else
      {
        // With several attachments, the status rides up only if it fits in the space left after
        // the last attachment within the wider of the full rows.
        if (Math.min(availableWidth, maxAttachmentWidth) - lastAttachmentWidth < statusWidth)
          topMargin = 0;
        else
          topMargin = -statusHeight;
        statusWidth = 0;
      }
      if (statusWidth > 0)
        setLayoutWidth(holder.attachmentsLayout, holder.attachmentsPanel, availableWidth, item.attachmentsWidth);
      ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.attachmentTimeStatus.getLayoutParams();
      if (layoutParams != null)
      {
        layoutParams.setMargins(0, topMargin, 0, 0);
        holder.attachmentTimeStatus.setLayoutParams(layoutParams);
      }
    }
    holder.totalLayout.requestLayout();
    // Highlights are cleared again at the end of the bind, so a span left from an earlier touch
    // does not carry into the new content.
    clearSpanHighlights();
    return view;
  }

  public void resetLoadCounter()
  {
    this.loadCounter = 0;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  public void endLoad()
  {
    this.loadCounter--;
  }

  /**
   * Returns the tagged image URL string stored by putImageUrls, or null for a null key or a
   * message without images.
   */
  public String getMessageText(SessionManager.IntPair key)
  {
    if (key == null)
      return null;
    return this.messageTexts.get(key);
  }

  /**
   * The pending listener is cleared before it is called, so a listener that registers itself again
   * or triggers another refresh is not run twice for the same change.
   */
  @Override
  public void notifyDataSetChanged()
  {
    super.notifyDataSetChanged();
    View.OnClickListener listener = this.pendingNotifyClick;
    if (listener != null)
    {
      this.pendingNotifyClick = null;
      listener.onClick(null);
    }
  }

  /**
   * Returns true when the item's id pair is in selectionSet. An empty set answers false without a
   * lookup.
   */
  public boolean isMessageMarked(MessageItem item)
  {
    if (item == null)
      return false;
    if (this.selectionSet.size() == 0)
      return false;
    return this.selectionSet.containsPair(item.idMajor, item.idMinor);
  }

  public boolean isLoading()
  {
    return this.loadCounter > 0;
  }

  public void setRefreshListener(View.OnClickListener listener)
  {
    this.pendingNotifyClick = listener;
  }

  /**
   * An expired item fires the click callback and returns true. A null or live item returns false
   * without calling it.
   */
  public boolean dismissIfExpired(MessageItem item)
  {
    if (item == null)
      return false;
    if (item.isExpired())
    {
      notifyCallback();
      return true;
    }
    return false;
  }

  /**
   * Holds the single Spannable whose link selection is active, shared by the adapter and the link
   * touch handler.
   */
  public static final class SelectionHolder
  {
    Spannable selection;
  }

  public interface ClickCallback
  {
    void onCallback();
  }

  /**
   * Caches the child views of one row so that recycled rows skip the view lookups. There are left
   * and right copies of the favorite, flag and reminder views, one set for each side of the
   * bubble.
   */
  public static final class ViewHolder
  {
    public RelativeLayout totalLayout;
    LinearLayout textLayout;
    LinearLayout contentLayout;
    LinearLayout infoLayout;
    LinearLayout dateLayout;
    LinearLayout contentMainLayout;
    TextViewWithPostfix textView;
    TextView dateView;
    RelativeLayout attachmentsLayout;
    FixedLineNumberLayout attachmentsPanel;
    LinearLayout moreLayout;
    ImageView moreImg;
    int leftDummyWidth;
    int rightDummyWidth;
    ImageView dummyMenuImg;
    LinearLayout menuLayout;
    ImageView menuImg;
    LinearLayout attachmentTimeStatus;
    TextView attachmentTimeText;
    ImageView attachmentStatusImg;
    LinearLayout originalAuthorLayout;
    ImageView originalAuthorImg;
    TextView originalAuthorName;
    TextView originalSendDate;
    LinearLayout quoteView;
    LinearLayout quoteTopLine;
    TextView quoteSenderName;
    TextView quoteTimeValue;
    TextView quoteTextValue;
    LinearLayout favoriteLeftLayout;
    ImageView favoriteLeftImg;
    LinearLayout markFlagLeftLayout;
    ImageView markFlagLeftImg;
    LinearLayout reminderLeftLayout;
    ImageView reminderLeftImg;
    LinearLayout favoriteRightLayout;
    ImageView favoriteRightImg;
    LinearLayout markFlagRightLayout;
    ImageView markFlagRightImg;
    LinearLayout reminderRightLayout;
    ImageView reminderRightImg;
    FlowLayout leftDummyFlow;
    RelativeLayout msgTotalLayout;
    FlowLayout rightDummyFlow;
    LinearLayout leftDummyTotalLayout;
    LinearLayout rightDummyTotalLayout;
  }
}
