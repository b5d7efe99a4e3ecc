/*
 * Adapts a list of ForumMessageItem objects into forum message rows for a ListView. getView
 * inflates one_forum_msg_layout only when no recycled row is given, caches its views in a
 * ViewHolder stored as the row's tag, and gives the same views a second set of names through
 * bindAliases. It then draws the author or sender avatar and an optional reposter avatar, styles
 * the date bar, picks the bubble background, and passes a narrowed content width with all
 * listeners to ForumMessageItem.bindViews. State shared across rows includes static caches of
 * nine-patch padding per background resource, the forumLinks set merged from String tags left on
 * the content view, and the linkTexts map filled by a lazily created ImageUrlsListener and read by
 * getLinkText. notifyDataSetChanged fires a one-shot pending click listener after the base
 * refresh, and logBind and resetBindLog keep the counter that hasPendingUpdates reports.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.contacts.FontSettingsPanel;
import app.forum.BaseFragment;
import app.model.Element;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.DrawableUtils;
import app.ui.ResourceUtils;
import app.ui.LinkClickHandler;
import app.ui.AppLog;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054297.utils.FlowLayout;
import ru.talvovan.app_288000054297.utils.TextViewWithPostfix;

public class ForumAdapter extends BaseItemAdapter {
    /**
     * Horizontal inset taken off availableWidth before any content width is derived: 25dp minus
     * ForumMessageItem's left and right item padding, computed once when the class loads.
     */
    private static int contentInset = ViewUtils.dpToPx(25.0f, null) - (ForumMessageItem.itemPaddingLeft + ForumMessageItem.itemPaddingRight);
    /**
     * Vertical padding of 5dp doubled, added to the accumulated avatar and icon height when the
     * row's minimum height is set.
     */
    public static int itemPadding = ViewUtils.dpToPx(5.0f, null) * 2;
    /**
     * Per background resource id, the sum of the absolute left and right nine-patch padding. It is
     * filled lazily in getView and shared by every adapter instance because it is static.
     */
    public static HashMap<Integer, Integer> iconWidths = new HashMap<>();
    /**
     * Per background resource id, half of the absolute left nine-patch padding. getView uses it as
     * a negative left margin on the bubble and adds it back to the content width.
     */
    public static HashMap<Integer, Integer> iconPaddings = new HashMap<>();
    private final BaseActivity context;
    private ArrayList<ForumMessageItem> items;
    private View.OnClickListener onContentClick;
    private View.OnLongClickListener onContentLongClick;
    private View.OnClickListener onLinkClick;
    private View.OnClickListener onMenuClick;
    private View.OnClickListener onQuoteClick;
    private View.OnClickListener onReplyClick;
    private View.OnClickListener onTagClick;
    private View.OnClickListener onTextClick;
    private View.OnClickListener onAvatarClick;
    private View.OnLongClickListener onAvatarLongClick;
    /**
     * Map from a pair of ids to a set of pairs; hasImages reports whether a non-empty set exists
     * for a given pair.
     */
    private HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> itemAnswers;
    private LayoutInflater inflater;
    private int lastClicked = -1;
    private MovementMethod movementMethod;
    /**
     * Collects lines merged from String tags found on each row's content view after binding;
     * entries are added by addTokens and never removed by this class.
     */
    public HashSet<String> forumLinks = new HashSet<>();
    public ListView listView = null;
    /**
     * Base width for every row's content. It is read on each getView call, so a new value only
     * affects rows bound afterwards.
     */
    public int availableWidth = 0;
    /**
     * Height of the quote icon, measured once from the first visible icon and reused; -1 means it
     * has not been measured yet.
     */
    private int measuredIconHeight = -1;
    /**
     * Keyed by (channelId, messageId); values are the tag-style strings built by the
     * ImageUrlsListener in getView and read back through getLinkText.
     */
    private HashMap<SessionManager.IntPair, String> linkTexts = new HashMap<>();
    private BaseFragment fragment;
    private LinkClickListener linkListener = null;
    private ImageUrlsListener imageUrlsListener = null;
    private ToggleListener stateListener;
    /**
     * Pairs of (channelId, messageId) whose rows get the search background; isHighlighted calls
     * size() on it directly, so it has to be non-null whenever rows are bound.
     */
    private SessionManager.IntPair.IntPairSet searchIndex;
    /**
     * One-shot callback consumed by the next notifyDataSetChanged.
     */
    private View.OnClickListener pendingClickListener;
    /**
     * Counter raised by logBind, zeroed by resetBindLog and tested by hasPendingUpdates.
     */
    private int pendingUpdates;

    /**
     * Notified by refreshItem with the item's pinned state whenever markReadOnShow reports a
     * change.
     */
    public interface ToggleListener {
        void onToggle(boolean flag);
    }

    /**
     * Receives URLs tapped inside message content; the default created in getView opens them
     * through LinkClickHandler.
     */
    public interface LinkClickListener {
        void onLinkClick(String url);
    }

    /**
     * Receives the image URLs found in one message so the adapter can record them in linkTexts
     * under that message's id pair.
     */
    public interface ImageUrlsListener {
        void onImageUrls(int channelId, int messageId, ArrayList<String> urls);
    }

    /**
     * Holds every view of one inflated row so recycled rows skip findViewById; getView creates one
     * per inflation and stores it as the row's tag.
     */
    public static final class ViewHolder {
        public LinearLayout actualLayout;
        LinearLayout answerContent;
        ImageView answerLineImage;
        LinearLayout answerView;
        TextView answerTextValue;
        ImageView avatar;
        ImageView talvovanLinkImage;
        LinearLayout commentLay;
        TextView commentText;
        LinearLayout contentTopLine;
        LinearLayout contentTotalView;
        LinearLayout dateLayout;
        TextView dateText;
        ImageView dummyMenu;
        ImageView favoriteImage;
        LinearLayout lastLineLayout;
        LinearLayout mainLayout;
        ImageButton menuButton;
        ImageView menuImage;
        ImageView pinnedImage;
        ImageView quoteImage;
        LinearLayout quoteView;
        ImageView repostIcon;
        ImageView repostImage;
        RelativeLayout repostLayout;
        FixedLineNumberLayout quoteFiles;
        FlowLayout quoteAttachments;
        LinearLayout quoteContentView;
        ImageView quoteLineImage;
        LinearLayout quoteTopLine;
        TextView quoteTextValue;
        TextView quoteSenderName;
        TextView quoteTimeText;
        LinearLayout specialLayout;

        LinearLayout specialClosedLay;
        TextView specialClosedLink;
        TextView specialClosedText;
        TextView specialDateText;
        ImageView specialDummyImg;
        ImageView specialMoreImg;
        RelativeLayout specialMoreLay;
        TextViewWithPostfix specialText;
        LinearLayout specialTypeDateLayout;
        ImageView specialTypeIcon;
        TextView specialTypeText;
        TextView senderName;
        ImageView specialTitleImage;
        TextView specialTitleText;
        LinearLayout standardClosedLay;
        TextView standardClosedLink;
        TextView standardClosedText;
        ImageView standardDummyImg;
        ImageView standardMoreImg;
        LinearLayout standardMoreLay;
        FixedLineNumberLayout standardFiles;
        TextViewWithPostfix standardText;
        FlowLayout standardAttachments;

        LinearLayout standardLayout;

        // the same views under the names ForumMessageItem.bindViews uses (filled by bindAliases)
        LinearLayout itemRoot;
        LinearLayout contentContainer;
        LinearLayout headerRow;
        TextView authorName;
        ImageView authorAvatar;
        ImageView pinView;
        ImageView favoriteView;
        ImageView treeView;
        LinearLayout actionPanel;
        LinearLayout repliesButton;
        TextView repliesLabel;
        View parentSection;
        View parentBlock;
        View parentContent;
        TextView parentAuthor;
        TextView parentDate;
        TextView parentText;
        FlowLayout parentImages;
        FixedLineNumberLayout parentFiles;
        LinearLayout messageBlock;
        TextViewWithPostfix messageText;
        FlowLayout imagesLayout;
        FixedLineNumberLayout filesLayout;
        LinearLayout lockPanel;
        TextView lockText;
        TextView lockLink;
        View morePanel;
        ImageView expandArrow;
        ImageView menuAnchor;
        LinearLayout forwardBlock;
        View forwardHeader;
        LinearLayout forwardLayout;
        ImageView forwardIcon;
        TextView forwardCommentCount;
        TextView forwardTitle;
        ImageView forwardImage;
        TextViewWithPostfix forwardText;
        LinearLayout forwardLockPanel;
        TextView forwardLockText;
        TextView forwardLockLink;
        ImageView forwardMenuAnchor;
        RelativeLayout forwardMorePanel;
        ImageView forwardExpandArrow;
        View forwardSeparator;
        TextView forwardComments;

        /** names the inflated views under bindViews' names (views without a counterpart stay null) */
        void bindAliases() {
            itemRoot = mainLayout;
            contentContainer = contentTotalView;
            headerRow = contentTopLine;
            authorName = senderName;
            authorAvatar = avatar;
            pinView = pinnedImage;
            favoriteView = favoriteImage;
            repliesButton = answerView;
            repliesLabel = answerTextValue;
            // parentSection and parentBlock both refer to the same quoteView, so visibility or
            // listener changes made through either name act on one view.
            parentSection = quoteView;
            parentBlock = quoteView;
            parentContent = quoteContentView;
            parentAuthor = quoteSenderName;
            parentDate = quoteTimeText;
            parentText = quoteTextValue;
            parentImages = quoteAttachments;
            parentFiles = quoteFiles;
            messageBlock = standardLayout;
            messageText = standardText;
            imagesLayout = standardAttachments;
            filesLayout = standardFiles;
            lockPanel = standardClosedLay;
            lockText = standardClosedText;
            lockLink = standardClosedLink;
            morePanel = standardMoreLay;
            expandArrow = standardMoreImg;
            menuAnchor = standardDummyImg;
            forwardBlock = specialLayout;
            forwardLayout = specialTypeDateLayout;
            forwardIcon = specialTypeIcon;
            forwardCommentCount = specialTypeText;
            forwardTitle = specialTitleText;
            forwardImage = specialTitleImage;
            forwardText = specialText;
            forwardLockPanel = specialClosedLay;
            forwardLockText = specialClosedText;
            forwardLockLink = specialClosedLink;
            forwardMenuAnchor = specialDummyImg;
            forwardMorePanel = specialMoreLay;
            forwardExpandArrow = specialMoreImg;
            // forwardComments is the comment text view, while commentLay itself gets no second
            // name.
            forwardComments = commentText;
        }
    }

    /**
     * Keeps the caller's item list and itemAnswers map by reference, so changes the caller makes
     * to them appear after the next notifyDataSetChanged. The layout id given to the base class is
     * the same one getView inflates.
     */
    public ForumAdapter(BaseActivity context, ArrayList<ForumMessageItem> items, View.OnClickListener onQuoteClick, View.OnClickListener onLinkClick, View.OnClickListener onMenuClick, View.OnClickListener onReplyClick, View.OnClickListener onTextClick, View.OnClickListener onAvatarClick, View.OnClickListener onTagClick, View.OnLongClickListener onAvatarLongClick, SessionManager.IntPair.IntPairSet searchIndex, HashMap<SessionManager.IntPair, SessionManager.IntPair.IntPairSet> itemAnswers, ToggleListener stateListener, View.OnClickListener onContentClick, View.OnLongClickListener onContentLongClick, MovementMethod movementMethod, BaseFragment fragment) {
        super(context, R.layout.one_forum_msg_layout);
        this.context = context;
        this.onQuoteClick = onQuoteClick;
        this.onLinkClick = onLinkClick;
        this.onMenuClick = onMenuClick;
        this.onReplyClick = onReplyClick;
        this.onTextClick = onTextClick;
        this.onAvatarClick = onAvatarClick;
        this.onTagClick = onTagClick;
        this.onAvatarLongClick = onAvatarLongClick;
        this.forumLinks.clear();
        this.items = items;
        this.searchIndex = searchIndex;
        this.itemAnswers = itemAnswers;
        this.stateListener = stateListener;
        this.onContentClick = onContentClick;
        this.onContentLongClick = onContentLongClick;
        this.movementMethod = movementMethod;
        this.fragment = fragment;
        this.inflater = BaseActivity.inflaterFor(context);
    }

    /**
     * Adds each line of source to target, untrimmed, in the order the scanner returns them. The
     * only way out of the loop is a line that trims to empty, so any lines after the first blank
     * line are not added. A null target, a null source or a source with only whitespace adds
     * nothing.
     */
    public static void addTokens(HashSet<String> target, String source) {
        if (target != null && source != null && source.trim().length() > 0) {
            TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(source);
            while (true) {
                String info = scanner.readLine();
                if (info.trim().length() <= 0) {
                    return;
                }
                target.add(info);
            }
        }
    }

    /**
     * Forwards the flag to stateListener when one was supplied; otherwise the call does nothing.
     */
    private void dispatchToggle(boolean isEnabled) {
        if (this.stateListener != null) {
            this.stateListener.onToggle(isEnabled);
        }
    }

    /**
     * Returns true only when itemAnswers is non-null and non-empty and holds a non-empty set for
     * the pair (channelId, messageId); every other case returns false.
     */
    private boolean hasImages(int channelId, int messageId) {
        SessionManager.IntPair.IntPairSet answers;
        if (!(this.itemAnswers == null || this.itemAnswers.size() == 0 || (answers = this.itemAnswers.get(new SessionManager.IntPair(channelId, messageId))) == null || answers.size() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Appends each token followed by CRLF in HashSet iteration order, which is unspecified. For
     * example, {"a","b"} gives "a\r\nb\r\n" or "b\r\na\r\n". A null or empty set gives the empty
     * string.
     */
    public static String joinLines(HashSet<String> tokens) {
        StringBuilder result = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            Iterator<String> it = tokens.iterator();
            while (it.hasNext()) {
                result.append(String.format("%s\r\n", it.next()));
            }
        }
        return result.toString();
    }

    /**
     * Tells the ListView that rows may differ in whether they are enabled, so it asks about each
     * position rather than assuming every row is selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The counter is pre-incremented, so the first call after a reset logs 1. A null text is
     * logged as "(null)".
     */
    public void logBind(String text) {
        SessionManager.logEvent("fadapter", String.format("bu->%d > %s", Integer.valueOf(++this.pendingUpdates), TextUtils2.defaultIfNull(text, "(null)")));
    }

    /**
     * Zeroes the counter before logging, so hasPendingUpdates returns false until the next
     * logBind.
     */
    public void resetBindLog(String text) {
        this.pendingUpdates = 0;
        SessionManager.logEvent("fadapter", String.format("du->0 > %s", TextUtils2.defaultIfNull(text, "(null)")));
    }

    /**
     * A null key returns null without touching the map; a missing key also returns null.
     */
    public String getLinkText(SessionManager.IntPair key) {
        if (key == null) {
            return null;
        }
        return this.linkTexts.get(key);
    }

    /**
     * A row is highlighted only when the search index is non-empty and contains the item's
     * (channelId, messageId) pair.
     */
    public boolean isHighlighted(ForumMessageItem item) {
        if (item == null) {
            return false;
        }
        if (this.searchIndex.size() == 0) {
            return false;
        }
        return this.searchIndex.containsPair(item.channelId, item.messageId);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Out-of-range positions are logged and give null rather than throwing; getView depends on
     * this null to skip binding.
     */
    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= this.items.size()) {
            AppLog.logError("OFMA", String.format("getItem !!! pos=%d size=%d", Integer.valueOf(position), Integer.valueOf(this.items.size())));
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder wrapper;
        View rowView;
        ForumMessageItem item = (ForumMessageItem) getItem(position);
        // With no item, the recycled view is returned as given (possibly null) without binding.
        // The second log fires only for out-of-range positions, so a null element stored inside
        // the list is skipped silently.
        if (item == null) {
            if (position < 0 || position >= this.items.size()) {
                AppLog.logError("OFMA", String.format("getItem=null !!! pos=%d size=%d", Integer.valueOf(position), Integer.valueOf(this.items.size())));
            }
            return convertView;
        }
        // First use of a row: inflate without attaching so the parent's layout params apply, look
        // up each view once, fill the holder, give the views their second names, and store the
        // holder as the tag for later recycling.
        if (convertView == null) {
            View rowView2 = this.inflater.inflate(R.layout.one_forum_msg_layout, parent, false);
            ImageView mainImg = (ImageView) rowView2.findViewById(R.id.oneForumMsgUserImage);
            RelativeLayout repostLayout = (RelativeLayout) rowView2.findViewById(R.id.oneForumMsgReposterLayout);
            ImageView reposterImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgReposterImage);
            ImageView repostIcon = (ImageView) rowView2.findViewById(R.id.oneForumMsgRepostIconImage);
            LinearLayout dateLayout = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgDateLayout);
            LinearLayout mainLayout = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgMainLayout);
            LinearLayout actualLayout = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgActualLayout);
            LinearLayout lastLineLayout = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgLastLineLayout);
            ImageView quoteImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgQuoteImg);
            TextView dateText = (TextView) rowView2.findViewById(R.id.oneForumMsgDate);
            LinearLayout contentTotalView = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgContentTotalView);
            LinearLayout contentTopLine = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgContentTopLine);
            TextView senderName = (TextView) rowView2.findViewById(R.id.oneForumMsgContentSenderName);
            ImageView talvovanLinkImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            ImageView pinnedImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgContentImgPinned);
            ImageView favoriteImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgContentImgFavorite);
            ImageView menuImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgContentMenuImg);
            ImageView dummyMenu = (ImageView) rowView2.findViewById(R.id.oneForumMsgDummyMenu);
            ImageButton menuButton = (ImageButton) rowView2.findViewById(R.id.oneForumMsgContentMenuBtn);
            LinearLayout quoteView = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgContentQuoteView);
            ImageView quoteLineImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            LinearLayout quoteContentView = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgContentQuoteContent);
            LinearLayout quoteTopLine = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            TextView quoteSenderName = (TextView) rowView2.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            TextView quoteTimeText = (TextView) rowView2.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            TextView quoteTextValue = (TextView) rowView2.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            FlowLayout quoteAttachments = (FlowLayout) rowView2.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            FixedLineNumberLayout quoteFiles = (FixedLineNumberLayout) rowView2.findViewById(R.id.oneForumMsgContentQuoteFiles);
            LinearLayout standardLayout = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgStandardContentLayout);
            TextViewWithPostfix standardText = (TextViewWithPostfix) rowView2.findViewById(R.id.oneForumMsgStandardContentTextView);
            LinearLayout standardClosedLay = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            TextView standardClosedText = (TextView) rowView2.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            TextView standardClosedLink = (TextView) rowView2.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            ImageView standardDummyImg = (ImageView) rowView2.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            LinearLayout standardMoreLay = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            ImageView standardMoreImg = (ImageView) rowView2.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            FlowLayout standardAttachments = (FlowLayout) rowView2.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            FixedLineNumberLayout standardFiles = (FixedLineNumberLayout) rowView2.findViewById(R.id.oneForumMsgStandardContentFilesLayout);
            LinearLayout specialLayout = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgSpecialContentLayout);
            LinearLayout specialTypeDateLayout = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            ImageView specialTypeIcon = (ImageView) rowView2.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            TextView specialTypeText = (TextView) rowView2.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            TextView specialDateText = (TextView) rowView2.findViewById(R.id.oneForumMsgSpecialContentDateText);
            ImageView specialTitleImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            TextView specialTitleText = (TextView) rowView2.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            TextViewWithPostfix specialText = (TextViewWithPostfix) rowView2.findViewById(R.id.oneForumMsgSpecialContentTextView);
            LinearLayout specialClosedLay = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            TextView specialClosedText = (TextView) rowView2.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            TextView specialClosedLink = (TextView) rowView2.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            ImageView specialDummyImg = (ImageView) rowView2.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            RelativeLayout specialMoreLay = (RelativeLayout) rowView2.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            ImageView specialMoreImg = (ImageView) rowView2.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
            LinearLayout commentLay = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            TextView commentText = (TextView) rowView2.findViewById(R.id.oneForumMsgSpecialContentCommentText);
            LinearLayout answerView = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgContentAnswerView);
            ImageView answerLineImage = (ImageView) rowView2.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            LinearLayout answerContent = (LinearLayout) rowView2.findViewById(R.id.oneForumMsgContentAnswerContent);
            wrapper = new ViewHolder();
            wrapper.avatar = mainImg;
            wrapper.repostLayout = repostLayout;
            wrapper.repostImage = reposterImage;
            wrapper.repostIcon = repostIcon;
            wrapper.dateLayout = dateLayout;
            wrapper.mainLayout = mainLayout;
            wrapper.actualLayout = actualLayout;
            wrapper.lastLineLayout = lastLineLayout;
            wrapper.quoteImage = quoteImage;
            wrapper.dateText = dateText;
            wrapper.contentTotalView = contentTotalView;
            wrapper.contentTopLine = contentTopLine;
            wrapper.senderName = senderName;
            wrapper.talvovanLinkImage = talvovanLinkImage;
            wrapper.pinnedImage = pinnedImage;
            wrapper.favoriteImage = favoriteImage;
            wrapper.menuImage = menuImage;
            wrapper.dummyMenu = dummyMenu;
            wrapper.menuButton = menuButton;
            wrapper.quoteView = quoteView;
            wrapper.quoteLineImage = quoteLineImage;
            wrapper.quoteContentView = quoteContentView;
            wrapper.quoteTopLine = quoteTopLine;
            wrapper.quoteSenderName = quoteSenderName;
            wrapper.quoteTimeText = quoteTimeText;
            wrapper.quoteTextValue = quoteTextValue;
            wrapper.quoteAttachments = quoteAttachments;
            wrapper.quoteFiles = quoteFiles;
            wrapper.standardLayout = standardLayout;
            wrapper.standardText = standardText;
            wrapper.standardClosedLay = standardClosedLay;
            wrapper.standardClosedText = standardClosedText;
            wrapper.standardClosedLink = standardClosedLink;
            wrapper.standardDummyImg = standardDummyImg;
            wrapper.standardMoreLay = standardMoreLay;
            wrapper.standardMoreImg = standardMoreImg;
            wrapper.standardAttachments = standardAttachments;
            wrapper.standardFiles = standardFiles;
            wrapper.specialLayout = specialLayout;
            wrapper.specialTypeDateLayout = specialTypeDateLayout;
            wrapper.specialTypeIcon = specialTypeIcon;
            wrapper.specialTypeText = specialTypeText;
            wrapper.specialDateText = specialDateText;
            wrapper.specialTitleImage = specialTitleImage;
            wrapper.specialTitleText = specialTitleText;
            wrapper.specialText = specialText;
            wrapper.specialClosedLay = specialClosedLay;
            wrapper.specialClosedText = specialClosedText;
            wrapper.specialClosedLink = specialClosedLink;
            wrapper.specialDummyImg = specialDummyImg;
            wrapper.specialMoreLay = specialMoreLay;
            wrapper.specialMoreImg = specialMoreImg;
            wrapper.commentLay = commentLay;
            wrapper.commentText = commentText;
            wrapper.answerView = answerView;
            wrapper.answerLineImage = answerLineImage;
            wrapper.answerContent = answerContent;
            wrapper.answerTextValue = (TextView) rowView2.findViewById(R.id.oneForumMsgContentAnswerTextValue);
            wrapper.bindAliases();
            rowView2.setTag(wrapper);
            rowView = rowView2;
        } else {
            // The cast assumes every recycled view was created by the branch above and carries a
            // ViewHolder tag.
            wrapper = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        // The width starts as availableWidth minus the fixed inset; the avatar width and the
        // bubble padding are subtracted further down.
        int adjustedWidth = this.availableWidth - contentInset;
        // The first flag looks up the pair built from repostCount and likeCount, and the second
        // looks up the item's own (channelId, messageId). Both are stored on the item before
        // bindViews runs.
        boolean showFlag = hasImages(item.repostCount, item.likeCount);
        boolean unreadFlag = hasImages(item.channelId, item.messageId);
        item.flaggedState = showFlag;
        item.unreadState = unreadFlag;
        // Collects the heights of the main avatar, the reposter avatar and the quote icon;
        // itemPadding is added to this total to give the row's minimum height.
        int height = 0;
        ImageView mainImg2 = wrapper.avatar;
        TextView nameView = wrapper.senderName;
        RelativeLayout repostLayout2 = wrapper.repostLayout;
        ImageView reposterImage2 = wrapper.repostImage;
        ImageView repostIcon2 = wrapper.repostIcon;
        // When avatars are turned off, the avatar and all three repost views are hidden and the
        // content width is not reduced by the avatar width.
        if (!ForumMessageItem.showAvatarsInNames()) {
            if (mainImg2 != null) {
                mainImg2.setVisibility(View.GONE);
            }
            if (!(repostLayout2 == null || reposterImage2 == null || repostIcon2 == null)) {
                repostLayout2.setVisibility(View.GONE);
                reposterImage2.setVisibility(View.GONE);
                repostIcon2.setVisibility(View.GONE);
            }
        } else {
            Element caller;
            // Forwarded items show the sender's avatar; all other items show the author's avatar
            // in the else branch.
            if (item.isForwarded()) {
                caller = item.getSender();
                Drawable drawable;
                // Without a saved index or without a contact, the element is archived and a
                // default avatar is taken from it. Otherwise buildAvatarResult is called with
                // extraLabel, the avatar name and the contact's (type, id) pair, and a null result
                // leaves the drawable null.
                if (item.savedIndex < 0 || caller == null) {
                    SessionManager.archiveMessage(caller);
                    drawable = Element.getAvatarDrawable(caller);
                } else {
                    String avatarName = item.getAvatarName();
                    String extraLabel = item.extraLabel;
                    Element.AvatarResult result = Element.buildAvatarResult(extraLabel, true, true, null, extraLabel, avatarName, new SessionManager.IntPair(caller.getType(), caller.getId()));
                    drawable = result != null ? result.avatarDrawable : null;
                }
                // The avatar width and height are counted only when the avatar view exists, and a
                // null contact falls back to the "empty_source" placeholder drawable.
                if (mainImg2 != null) {
                    Drawable d = ResourceUtils.getDrawableByRef("empty_source");
                    mainImg2.setTag(caller);
                    if (caller == null) {
                        drawable = d;
                    }
                    adjustedWidth -= ResourceUtils.getInstance().baseWidth;
                    height += ResourceUtils.getInstance().baseHeight;
                    mainImg2.setImageDrawable(drawable);
                    if (this.onAvatarClick != null) {
                        mainImg2.setOnClickListener(this.onAvatarClick);
                    }
                }
                // A repost adds a smaller reposter avatar with an overlay icon. All three views
                // share the same click and long-click listeners and are tagged with repostData, so
                // the handlers can tell what was tapped.
                if (item.isRepost()) {
                    if (!(repostLayout2 == null || reposterImage2 == null || repostIcon2 == null)) {
                        if (this.onAvatarLongClick != null) {
                            repostLayout2.setOnLongClickListener(this.onAvatarLongClick);
                            reposterImage2.setOnLongClickListener(this.onAvatarLongClick);
                            repostIcon2.setOnLongClickListener(this.onAvatarLongClick);
                        }
                        if (this.onAvatarClick != null) {
                            repostLayout2.setOnClickListener(this.onAvatarClick);
                            reposterImage2.setOnClickListener(this.onAvatarClick);
                            repostIcon2.setOnClickListener(this.onAvatarClick);
                        }
                        Element repost = item.repostData.getContact();
                        Drawable repostDrawable;
                        if (item.savedIndex < 0 || repost == null) {
                            SessionManager.archiveMessage(repost);
                            repostDrawable = Element.getAvatarDrawable(repost);
                        } else {
                            // A gender code of 2 maps to "female", 1 to "male", and any other
                            // value to an empty string; the result selects the thumbnail name.
                            String gender = item.repostData.gender == 2 ? "female" : item.repostData.gender == 1 ? "male" : "";
                            String thumbnailName = item.getThumbnailName(gender);
                            String avatarKey = item.repostData.avatarKey;
                            Element.AvatarResult result = Element.buildAvatarResult(avatarKey, true, true, null, avatarKey, thumbnailName, new SessionManager.IntPair(repost.getType(), repost.getId()));
                            repostDrawable = result != null ? result.avatarDrawable : null;
                        }
                        Drawable d2 = ResourceUtils.getDrawableByRef("empty_source");
                        if (repost == null) {
                            repostDrawable = d2;
                        }
                        repostLayout2.setTag(item.repostData);
                        reposterImage2.setTag(item.repostData);
                        repostIcon2.setTag(item.repostData);
                        // The reposter avatar is drawn at 75% of the base size, and the cast
                        // truncates. For example, a base of 50x50 gives 37x37.
                        int w = ResourceUtils.getInstance().baseWidth;
                        int h = ResourceUtils.getInstance().baseHeight;
                        int w2 = (int) (((float) w) * 0.75f);
                        int h2 = (int) (((float) h) * 0.75f);
                        ResourceUtils.setViewSize(reposterImage2, w2, h2);
                        reposterImage2.setImageDrawable(repostDrawable);
                        // the repost icon is half the reposter avatar, placed at its lower edge
                        int iconW = w2 / 2;
                        int iconH = h2 / 2;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.height = iconH;
                        params.width = iconW;
                        // Left margin is (w - w2 - iconW/2)/2 and top margin is h2 - iconH. For
                        // example, with a base of 48x48: w2 = h2 = 36 and iconW = iconH = 18, so
                        // the left margin is (48-36-9)/2 = 1 after integer division and the top
                        // margin is 36-18 = 18.
                        params.setMargins((w - w2 - (iconW / 2)) / 2, h2 - iconH, 0, 0);
                        repostIcon2.setLayoutParams(params);
                        // The reposter height adds to the main avatar height, so a repost row's
                        // minimum height grows by both.
                        height += h2;
                    }
                }
            } else {
                caller = item.getAuthor();
                Drawable drawable;
                if (item.savedIndex < 0 || caller == null) {
                    SessionManager.archiveMessage(caller);
                    drawable = Element.getAvatarDrawable(caller);
                } else {
                    String avatarName = item.getAvatarName();
                    String extraLabel2 = item.extraLabel;
                    Element.AvatarResult result = Element.buildAvatarResult(extraLabel2, true, true, null, extraLabel2, avatarName, new SessionManager.IntPair(caller.getType(), caller.getId()));
                    drawable = result != null ? result.avatarDrawable : null;
                }
                if (mainImg2 != null) {
                    Drawable d3 = ResourceUtils.getDrawableByRef("empty_source");
                    if (caller != null) {
                        mainImg2.setTag(caller);
                    } else {
                        drawable = d3;
                    }
                    adjustedWidth -= ResourceUtils.getInstance().baseWidth;
                    height += ResourceUtils.getInstance().baseHeight;
                    mainImg2.setImageDrawable(drawable);
                    if (this.onAvatarClick != null) {
                        mainImg2.setOnClickListener(this.onAvatarClick);
                    }
                }
            }
            // The name view carries the same element tag as the avatar and uses the same click
            // listener. It is assigned even when onAvatarClick is null, which replaces any
            // listener left on a recycled row.
            if (nameView != null) {
                nameView.setTag(caller);
                nameView.setOnClickListener(this.onAvatarClick);
            }
            // Visibility is set on every bind because recycled rows may still show a repost layout
            // from a previous item.
            if (repostLayout2 != null) {
                repostLayout2.setVisibility(item.isRepost() ? View.VISIBLE : View.GONE);
            }
        }
        LinearLayout dateLayout2 = wrapper.dateLayout;
        TextView dateText2 = wrapper.dateText;
        if (!(dateLayout2 == null || dateText2 == null)) {
            // Public items show the date as white text at the message font size, formatted from
            // timeValue. For other items only the parent layout is set to GONE, which hides the
            // date text along with it.
            if (item.isPublic) {
                ViewUtils.setTypefaceRecursive(dateText2, null);
                ViewUtils.setTextSize(dateText2, FontSettingsPanel.getMessagesTextSize());
                dateText2.setTextColor(Color.parseColor("#FFFFFF"));
                dateText2.setText(TextUtils2.formatTimestampSecondsOptional(item.timeValue, true));
                ViewUtils.setDefaultPadding(dateText2, null);
                dateText2.setVisibility(View.VISIBLE);
            }
            dateLayout2.setVisibility(item.isPublic ? View.VISIBLE : View.GONE);
        }
        LinearLayout actualLayout2 = wrapper.actualLayout;
        if (actualLayout2 != null) {
            // The old background is cleared before the new one is set. The variant depends on two
            // conditions: search highlight picks the search_ resource, and pinned items switch to
            // the forum_important resource for either highlight state.
            DrawableUtils.setBackground(actualLayout2, null);
            boolean highlighted = isHighlighted(item);
            int resId = highlighted ? R.drawable.search_incoming1 : R.mipmap.incoming;
            if (item.isPinned()) {
                resId = highlighted ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;
            }
            // The cast requires every candidate resource to load as a NinePatchDrawable.
            NinePatchDrawable drawable2 = (NinePatchDrawable) ResourceUtils.loadDrawable(this.context, resId);
            DrawableUtils.setBackground(actualLayout2, drawable2);
            // horizontal nine-patch padding is cached per background resource
            Integer widthAdvance = iconWidths.get(Integer.valueOf(resId));
            // Padding is cached only when getPadding returns true. Otherwise nothing is stored, it
            // is tried again on the next bind, and both width adjustments below are skipped.
            if (widthAdvance == null) {
                Rect padding = new Rect();
                if (drawable2.getPadding(padding)) {
                    widthAdvance = Integer.valueOf(Math.abs(padding.left) + Math.abs(padding.right));
                    iconWidths.put(Integer.valueOf(resId), widthAdvance);
                    iconPaddings.put(Integer.valueOf(resId), Integer.valueOf(Math.abs(padding.left) / 2));
                }
            }
            boolean advEnabled = widthAdvance != null;
            Integer forwardOut = iconPaddings.get(Integer.valueOf(resId));
            boolean fromMarginEnabled = forwardOut != null;
            // The bubble is pulled left by half its left padding, and that same amount is given
            // back to the content width below.
            if (fromMarginEnabled) {
                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) actualLayout2.getLayoutParams();
                params3.setMargins((-forwardOut.intValue()), params3.topMargin, params3.rightMargin, params3.bottomMargin);
                actualLayout2.setLayoutParams(params3);
            }
            // For example, availableWidth 1000 and contentInset 40 give 960; an avatar baseWidth
            // of 100 brings it to 860; left and right padding of 30 and 20 give widthAdvance 50
            // and forwardOut 15, so the width is 860 - 50 + 15 = 825.
            int adjustedWidth2 = (advEnabled ? adjustedWidth - widthAdvance.intValue() : adjustedWidth) + (fromMarginEnabled ? forwardOut.intValue() : 0);
            SessionManager.logEvent("TEST_MARGIN", String.format("aw=%d", Integer.valueOf(adjustedWidth2)));
            // Both listeners are created on the first bind that reaches this point and are reused
            // for every later row.
            if (this.linkListener == null) {
                this.linkListener = new LinkClickListener() {
                    @Override
                    public void onLinkClick(String url) {
                        LinkClickHandler.openLink(url, ForumAdapter.this.context, null, -1, -1, false);
                    }
                };
            }
            if (this.imageUrlsListener == null) {
                this.imageUrlsListener = new ImageUrlsListener() {
                    @Override
                    public void onImageUrls(int channelId, int messageId, ArrayList<String> in) {
                        // Negative ids are ignored. A null or empty URL list removes the stored
                        // entry, and any other list replaces it. For example, ["u1","u2"] is
                        // stored as
                        // "<img_url_0>u1</img_url_0><img_url_1>u2</img_url_1><img_count>2</img_count>",
                        // with the URLs inserted as given.
                        if (channelId >= 0 && messageId >= 0) {
                            SessionManager.IntPair key = new SessionManager.IntPair(channelId, messageId);
                            if (in == null || in.size() == 0) {
                                ForumAdapter.this.linkTexts.remove(key);
                                return;
                            }
                            StringBuilder result = new StringBuilder();
                            for (int i = 0; i < in.size(); i++) {
                                String varName = String.format("img_url_%d", Integer.valueOf(i));
                                result.append(String.format("<%s>%s</%s>", varName, in.get(i), varName));
                            }
                            result.append(String.format("<%s>%d</%s>", "img_count", Integer.valueOf(in.size()), "img_count"));
                            ForumAdapter.this.linkTexts.put(key, result.toString());
                        }
                    }
                };
            }
            // Content binding is delegated to the item with the narrowed width; it is reached only
            // when the bubble layout exists.
            item.bindViews(wrapper, adjustedWidth2, this.onLinkClick, this.onMenuClick, this.onReplyClick, this.onTagClick, this.forumLinks, this.onContentClick, this.onContentLongClick, this.movementMethod, this.linkListener, this.imageUrlsListener, this.fragment);
            LinearLayout contentTotalView2 = wrapper.contentTotalView;
            if (contentTotalView2 != null) {
                // A String tag on the content view is read as lines to merge into forumLinks. The
                // tag is then cleared so the same text is not merged again when this recycled row
                // is bound next.
                Object tag = contentTotalView2.getTag();
                if (tag != null && (tag instanceof String)) {
                    addTokens(this.forumLinks, (String) tag);
                    contentTotalView2.setTag(null);
                }
            }
        }
        LinearLayout mainLayout2 = wrapper.mainLayout;
        if (mainLayout2 != null) {
            // The row stays transparent when notifications can be shown, or when the item is
            // unread and was not recently tapped; every other case gets a pale green tint.
            if (SessionManager.canShowNotifications() || (!item.isRead() && !item.isRecentlyTapped())) {
                mainLayout2.setBackgroundColor(Color.TRANSPARENT);
            } else {
                mainLayout2.setBackgroundColor(Color.parseColor("#E9FCEB"));
            }
        }
        ImageView quoteImage2 = wrapper.quoteImage;
        // The quote icon is tagged with the item and uses the menu click listener. It appears only
        // for items with expandable content that are not forwarded, and only then does its height
        // count.
        if (quoteImage2 != null) {
            quoteImage2.setTag(item);
            quoteImage2.setOnClickListener(this.onMenuClick);
            boolean expandable = item.hasExpandableContent() && !item.isForwarded();
            quoteImage2.setVisibility(expandable ? View.VISIBLE : View.GONE);
            if (expandable) {
                // The icon is measured on its first appearance and the height is cached for every
                // later row, so a change in icon size at runtime would not be picked up.
                if (this.measuredIconHeight < 0) {
                    quoteImage2.measure(-2, -2);
                    this.measuredIconHeight = quoteImage2.getMeasuredHeight();
                }
                height += this.measuredIconHeight;
            }
        }
        if (mainLayout2 != null) {
            // The minimum height keeps the row tall enough for its avatars and icon even when the
            // message text is short.
            mainLayout2.setMinimumHeight(height + itemPadding);
        }
        return rowView;
    }

    /**
     * True once logBind has run since the last resetBindLog.
     */
    public boolean hasPendingUpdates() {
        return this.pendingUpdates > 0;
    }

    /**
     * Replaces any listener still waiting; only the most recent one runs on the next
     * notifyDataSetChanged.
     */
    public void setPendingClickListener(View.OnClickListener listener) {
        this.pendingClickListener = listener;
    }

    /**
     * Does nothing when notifications can be shown or the item is null. When markReadOnShow
     * reports a change, the item's pinned state is passed to stateListener.
     */
    public void refreshItem(ForumMessageItem item, boolean unfocused) {
        if (SessionManager.canShowNotifications()) {
            return;
        }
        if (item == null) {
            return;
        }
        if (item.markReadOnShow(unfocused)) {
            dispatchToggle(item.isPinned());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (this.pendingClickListener != null) {
            View.OnClickListener listener = this.pendingClickListener;
            this.pendingClickListener = null;
            listener.onClick(null);
        }
    }
}
