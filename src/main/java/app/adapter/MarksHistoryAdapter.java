/*
 * Feeds an ExpandableListView with a marks history: each group is a date header formatted from the
 * group's id, and each child is a SearchItem row showing its element's photo, coloured name, time,
 * favourite/flag/alarm indicators, built mark text and a menu button. getChildView and
 * getGroupView inflate a row only when none is recycled, cache its subviews in a holder kept as
 * the row tag, and call bindChild or bindGroup on every reuse. Caller-supplied click listeners are
 * attached once per inflated row, and bindChild puts the entry or element into view tags so those
 * listeners can tell which row was pressed. A group drawn collapsed is expanded at once when a
 * list view was given.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.model.Element;
import app.model.DefaultIconFactory;
import app.model.UserContact;
import app.contacts.MarkListPanel;
import app.contacts.FontSettingsPanel;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.DisplayUtils;
import app.ui.ResourceUtils;
import app.ui.AppLog;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class MarksHistoryAdapter extends BaseExpandableListAdapter
{
    /**
     * The constructor keeps the caller's list reference, so the adapter reads whatever that list
     * holds at draw time; a null list counts as zero groups.
     */
    private List<MarksHistoryGroup> groups;
    private LayoutInflater inflater;
    private BaseActivity hostActivity;
    private View.OnClickListener contentClickListener;
    private View.OnClickListener photoClickListener;
    private View.OnClickListener menuClickListener;
    /**
     * Used only by getGroupView to expand any group it is asked to draw collapsed; may be null.
     */
    private ExpandableListView listView;
    /**
     * Passed to AnimationHelper.updateTarget as the owner of the alarm animations started or
     * stopped for rows.
     */
    private Object ownerTag;

    private float cellWidth = -1;
    private float cellHeight = -1;
    public int selectedPosition = -1;
    public HashSet<String> pendingKeys = new HashSet<String>();

    /**
     * Only stores its arguments; no rows are built here, and getChildView later attaches the three
     * listeners to each newly inflated row.
     */
    public MarksHistoryAdapter(BaseActivity hostActivity, List<MarksHistoryGroup> groups, View.OnClickListener contentClickListener,
                               View.OnClickListener photoClickListener, final View.OnClickListener menuClickListener, ExpandableListView listView,
                               Object ownerTag)
    {
        this.groups = groups;
        this.inflater = BaseActivity.inflaterFor(hostActivity);
        this.hostActivity = hostActivity;
        this.contentClickListener = contentClickListener;
        this.photoClickListener = photoClickListener;
        this.menuClickListener = menuClickListener;
        this.pendingKeys.clear();
        this.listView = listView;
        this.ownerTag = ownerTag;
    }

    /**
     * Fills a cached child row from one SearchItem. Any holder view may be null and is skipped.
     * Missing photo view zeroes the indicator sizes, and the text views are laid out before
     * alignTextBaselines measures them. firstInGroup is accepted but not read here.
     */
    private final void bindChild(final MarksHistoryChildViewHolder viewHolder, final SearchItem entry, boolean firstInGroup, boolean lastInGroup)
    {
        final TextView nameView = viewHolder.nameText;
        final Element category = entry.element;
        Drawable drawable;
        // Color.parseColor below throws IllegalArgumentException if this string is not a colour it
        // can parse, so the element's colour must be a valid colour string.
        final String color = Element.getColorOf(category);

        if (nameView != null)
        {
            ViewUtils.setTypefaceRecursive(nameView, this.hostActivity);

            float textSize = FontSettingsPanel.getContactUserNameSize();

            ViewUtils.setTextSize(nameView, textSize);

            // setElegantTextHeight exists only from API 21, hence the version check before each
            // call.
            if (this.isLollipopOrHigher())
                nameView.setElegantTextHeight(true);

            nameView.setText(category.getDefaultTitle());

            nameView.setTextColor(Color.parseColor(color));
        }

        final TextView timeView = viewHolder.timeText;
        if (timeView != null)
        {
            ViewUtils.setTypefaceRecursive(timeView, this.hostActivity);

            float textSize = FontSettingsPanel.getMessagesDateSize();
            ViewUtils.setTextSize(timeView, textSize);

            if (this.isLollipopOrHigher())
                timeView.setElegantTextHeight(true);

            timeView.setText(TextUtils2.formatTimeHourMinute(entry.endTime));
        }

        // The content click listener is attached to totalLayout, so it finds the clicked entry
        // through this tag.
        if (viewHolder.totalLayout != null)
            viewHolder.totalLayout.setTag(entry);

        SessionManager.archiveMessage(category);

        // UserContact elements get a user-specific icon; every other element gets the generic one.
        drawable = (category instanceof UserContact) ? DefaultIconFactory.createUserIcon((UserContact)category, true) : DefaultIconFactory.createIcon(category, true);

        int imageHeight = 0;
        int imageWidth = 0;

        imageHeight = ResourceUtils.getInstance().baseHeight;
        imageWidth = ResourceUtils.getInstance().baseWidth;

        // Photo and indicator sizes both start from the shared base size; if the row has no photo
        // view they drop to 0, which makes every indicator 0 by 0 and skips the photo resize
        // further down.
        int photoHeight = imageHeight;
        int photoWidth = imageWidth;

        final ImageView photoImage = viewHolder.photo;
        if (photoImage != null)
        {
            photoImage.setImageDrawable(drawable);
            // The photo click listener reads the element from this tag.
            photoImage.setTag(category);
        }
        else
        {
            photoHeight = 0;
            photoWidth = 0;
        }

        final ImageView favoriteImage = viewHolder.favoriteImage;
        if (favoriteImage != null)
        {
            // Favourites use the plain star resource and all others the "_standard" variant; a
            // null element counts as not favourite.
            final String state = ((category != null) ? Element.favoriteIds.contains(category.getIdPair()) : false)
                ? "" : "_standard";

            final String iconResource = String.format("@drawable;vmg_favorites_star%s", state);

            // Each indicator is a third of the photo size, e.g. a 96 by 96 photo gives 32 by 32
            // stars, flags and alarms.
            ResourceUtils.setViewSize(favoriteImage, photoWidth / 3, photoHeight / 3);

            Drawable icon = ResourceUtils.getDrawableByRef(iconResource);

            favoriteImage.setImageDrawable(icon);
            favoriteImage.setVisibility(View.VISIBLE);
        }

        final ImageView flagImage = viewHolder.flagImage;
        if (flagImage != null)
        {
            // The element's order value picks which flag icon MarkListPanel names.
            final int flagIndex = category.getOrderValue();

            final String iconResource = String.format("@drawable;%s",
                MarkListPanel.getFlagIconName(flagIndex, false));

            ResourceUtils.setViewSize(flagImage, photoWidth / 3, photoHeight / 3);

            Drawable icon = ResourceUtils.getDrawableByRef(iconResource);

            flagImage.setImageDrawable(icon);
            flagImage.setVisibility(View.VISIBLE);
        }

        final ImageView alarmImage = viewHolder.alarmImage;
        if (alarmImage != null)
        {
            final int activeAlarms = category.countLinked(3);

            ResourceUtils.setViewSize(alarmImage, photoWidth / 3, photoHeight / 3);

            final boolean anyAlarm = (activeAlarms >= 0);

            final String iconResource = String.format("@drawable;vmg_alarm%s",
                !anyAlarm ? "_inactive" : "");

            // A positive linked count starts the shared alarm animation for this view, and
            // showAlarm runs only when updateTarget returns a non-negative state.
            if (activeAlarms > 0)
            {
                final int state = AnimationHelper.updateTarget(111, alarmImage, true, "msgHistoryUserAlarm", this.ownerTag);

                if (state >= 0)
                    BaseActivity.showAlarm(alarmImage);
            }
            else if (AnimationHelper.updateTarget(111, alarmImage, false, "msgHistoryUserAlarm", this.ownerTag) == 0)
            {
                alarmImage.setPivotX(0.0f);
                alarmImage.setPivotY(0.0f);
                alarmImage.setRotation(0.0f);
            }

            Drawable icon = ResourceUtils.getDrawableByRef(iconResource);

            alarmImage.setImageDrawable(icon);

            alarmImage.setVisibility(View.VISIBLE);
        }

        // Skipped when either dimension is 0, which happens only when the photo view is absent.
        if (photoHeight * photoWidth != 0)
            ResourceUtils.setViewSize(photoImage, photoWidth, photoHeight);

        final TextView markText = viewHolder.markText;

        if (markText != null)
        {
            ViewUtils.setTypefaceRecursive(markText, this.hostActivity);

            float textSize = FontSettingsPanel.getContactOrgNameSize();

            ViewUtils.setTextSize(markText, textSize);

            if (this.isLollipopOrHigher())
                markText.setElegantTextHeight(true);

            markText.setLinkTextColor(Color.parseColor("#002880"));

            // The name size is converted from dp to pixels and enlarged by 10%, e.g. 16 dp at
            // density 2 gives 32 px times 1.1 = 35.2 px, and passed with the mark text's own size
            // and paint to buildText.
            float nameSize = ViewUtils.dpToPixelsValue(FontSettingsPanel.getContactUserNameSize(), hostActivity) * 1.1f;

            markText.setText(entry.buildText(nameSize, markText.getTextSize(), markText.getPaint()));
        }

        final ImageView markImage = viewHolder.markImage;

        // The mark image, mark alarm animation and reminder parts are always hidden for these
        // rows, whatever a recycled view showed before.
        if ((markImage != null) && (viewHolder.markImageLayout != null))
        {
            viewHolder.markImageLayout.setVisibility(View.GONE);
            viewHolder.markImage.setVisibility(View.GONE);
        }

        final ImageView markAlarm = viewHolder.markAlarmAnimation;
        if (markAlarm != null)
        {
            markAlarm.setVisibility(View.GONE);
        }

        float borderSize = FontSettingsPanel.getMessagesDateSize();

        if (viewHolder.reminderLayout != null)
        {
            viewHolder.reminderLayout.setVisibility(View.GONE);
            viewHolder.reminderText.setVisibility(View.GONE);
        }

        // menu
        if (viewHolder.menuBtn != null)
        {
            // Copying the drawable from its constant state and mutating it gives this button its
            // own instance, so changes made to it do not spread to other users of the same
            // resource.
            Drawable back = ResourceUtils.getDrawableByRef("@drawable;vmg_empty_scale=1.5f;vmg_main_menu_item_marks_group_dark").getConstantState().newDrawable().mutate();
            viewHolder.menuBtn.setImageDrawable(back);
            // The menu listener is attached to both menuBtn and menuBtnLayout; this tag is how it
            // learns the entry.
            viewHolder.menuBtn.setTag(entry);
            viewHolder.menuBtn.setVisibility(View.VISIBLE);
        }

        // bottom line
        if (viewHolder.bottomLine != null)
        {
            // The separator is hidden under the last child so groups are not closed by a line.
            viewHolder.bottomLine.setVisibility(lastInGroup ? View.GONE : View.VISIBLE);

            int leftPadding = photoWidth;
            int rightPadding = 0;

            // The separator starts 10 dp past the photo width, e.g. 96 px photo at density 2 gives
            // a 116 px left margin; the second value sets the top margin to 0.
            leftPadding += ViewUtils.dpToPx(10.0f, this.hostActivity);

            setLayoutMargins(viewHolder.bottomLine, leftPadding, rightPadding);

        }

        // Runs last so it measures text that has already been given its final font, size and
        // content.
        alignTextBaselines(viewHolder.totalLayout, viewHolder.nameText, viewHolder.markText);
    }

    /**
     * Only the date text is bound; isExpanded is not read here.
     */
    private final void bindGroup(final MarksHistoryGroupViewHolder viewHolder, final MarksHistoryGroup group, boolean isExpanded)
    {
        if (viewHolder.dateText != null)
        {
            viewHolder.dateText.setVisibility(View.VISIBLE);
            ViewUtils.setTypefaceRecursive(viewHolder.dateText, this.hostActivity);

            float textSize = FontSettingsPanel.getMessagesTextSize();
            ViewUtils.setTextSize(viewHolder.dateText, textSize);

            // The group id is both the stable group id and the time value shown in the header.
            CharSequence dateText = TextUtils2.formatTimeWithDefault(group.id);

            viewHolder.dateText.setText(dateText);

            ViewUtils.setDefaultPadding(viewHolder.dateText, this.hostActivity);
        }
    }

    private boolean isLollipopOrHigher()
    {
        return SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Vertically shifts the containers of the name and mark texts so their baselines line up with
     * each other and with the photo row. It acts only on API 21 and up, when all three views exist
     * and both texts are visible, so texts holds exactly the name at index 0 and the mark text
     * last.
     */
    private void alignTextBaselines(RelativeLayout totalLayout, TextView nameText, TextView textInfo)
    {
        if (!this.isLollipopOrHigher())
            return;

        if ((totalLayout == null) || (nameText == null) || (textInfo == null))
            return;

        ArrayList<TextView> texts = new ArrayList<TextView>();

        if (nameText.getVisibility() == View.VISIBLE)
            texts.add(nameText);
        if (textInfo.getVisibility() == View.VISIBLE)
            texts.add(textInfo);

        // With fewer than two visible texts there is nothing to align and no translation is
        // changed.
        if (texts.size() < 2)
            return;

        int recommendedWidth = DisplayUtils.getActivityDisplaySize(this.hostActivity).x;

        int[] baselines = new int[texts.size()];
        int[] descent = new int[texts.size()];

        int desiredHeight = 0;

        // Each text is measured up to the display width with unbounded height; descent is the part
        // below the baseline, and desiredHeight gathers each height without twice its descent.
        for (int i = 0; i < texts.size(); ++i)
        {
            TextView textView = texts.get(i);

            int widthSpec = View.MeasureSpec.makeMeasureSpec(recommendedWidth, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            textView.measure(widthSpec, heightSpec);

            int height = textView.getMeasuredHeight();
            int baseline = textView.getBaseline();
            int below = height - baseline;

            baselines[i] = baseline;
            descent[i] = below;

            desiredHeight += (height - below * 2);
        }

        // E.g. name descent 8 and mark descent 12 give (8 + 12) * 3 / 4 = 15, which is kept
        // because it is not below 8.
        int desiredBaseline = (descent[0] + descent[texts.size() - 1]) * 3 / 4;

        if (desiredBaseline < descent[0])
            desiredBaseline = descent[0];

        // With the example descents 8 and 12 this is 15 - 8 - 12 = -5, moving the mark block's
        // container 5 px up.
        int desiredTranslation = desiredBaseline - descent[0] - descent[texts.size() - 1];

        {
            // The third ancestor of the mark text is taken as the container to shift, so this
            // depends on the child layout's nesting; nothing moves if that ancestor is not a
            // LinearLayout.
            ViewParent photoContainer = texts.get(texts.size() - 1).getParent().getParent().getParent();

            if ((photoContainer != null) && (photoContainer instanceof LinearLayout))
                ((LinearLayout)photoContainer).setTranslationY(desiredTranslation);
        }

        // E.g. text heights 40 and 50 with descents 8 and 12 give (40 - 16) + (50 - 24) = 50, and
        // adding 15 + 2 * 12 makes 89.
        desiredHeight += desiredBaseline + descent[texts.size() - 1] * 2;

        totalLayout.measure(View.MeasureSpec.makeMeasureSpec(recommendedWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int height = totalLayout.getMeasuredHeight();
        int photoHeight = ResourceUtils.getInstance().baseHeight;

        // The row is never treated as shorter than the base photo height.
        height = Math.max(height, photoHeight);

        float requiredTranslation = (descent[texts.size() - 1] - descent[0]);

        // center the text block vertically when the row is taller than the text
        if (desiredHeight < height)
        {
            // With the example values and a 120 px row, the name block moves 12 + (120 - 89) / 2 -
            // 8 = 19.5 px down; without the slack it would move 12 - 8 = 4 px.
            requiredTranslation = (descent[texts.size() - 1]) * 1.0f + (height - desiredHeight) * 0.5f - descent[0] * 1.0f;
        }

        ViewParent nameContainer = texts.get(0).getParent();
        if ((nameContainer != null) && (nameContainer instanceof LinearLayout))
            ((LinearLayout)nameContainer).setTranslationY(requiredTranslation);
    }

    /**
     * Sets the left and top margins and keeps the right and bottom ones; the cast assumes the
     * layout sits inside a RelativeLayout and throws ClassCastException otherwise.
     */
    private void setLayoutMargins(LinearLayout layout, int left, int top)
    {
        if (layout != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            if (params != null)
                params.setMargins(left, top, params.rightMargin, params.bottomMargin);
        }
    }

    public View createChildView(ViewGroup parent)
    {
        return this.inflater.inflate(R.layout.marks_history_one_entry_layout, parent, false);
    }

    public View createGroupView(ViewGroup parent)
    {
        return this.inflater.inflate(R.layout.messages_history_group_layout, parent, false);
    }

    /**
     * Returns null, after logging, when the group is missing or has no child at that position.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        final MarksHistoryGroup group = (MarksHistoryGroup)getGroup(groupPosition);
        SearchItem entry = (group != null) ? group.getChildAt(childPosition) : null;

        if (entry == null)
        {
            AppLog.logError("msghist", "!!! child null group=" + String.valueOf(groupPosition) + " child=" + String.valueOf(childPosition));
        }

        return entry;
    }

    /**
     * The entry's type serves as the child id, and 0 stands for a missing entry.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        SearchItem entry = (SearchItem)getChild(groupPosition, childPosition);
        return entry != null ? entry.type : 0;
    }

    /**
     * Inflates and caches a holder only for new rows, otherwise reuses the tagged holder, then
     * binds the entry or hides the row when getChild gave null.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        MarksHistoryAdapter.MarksHistoryChildViewHolder viewHolder;
        final SearchItem entry = (SearchItem)getChild(groupPosition, childPosition);

        if (convertView == null)
        {
            convertView = this.createChildView(parent);

            viewHolder = new MarksHistoryAdapter.MarksHistoryChildViewHolder();

            // user
            viewHolder.photo = (ImageView)convertView.findViewById(R.id.marksHistoryEntryElementPhotoImg);
            viewHolder.favoriteImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryElementMarkFavoriteImg);
            viewHolder.flagImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryElementMarkFlagImg);
            viewHolder.alarmImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryElementMarkAlarmImg);
            viewHolder.statusImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryUserStatusImg);
            viewHolder.draftStatusImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryUserDraftStatusImg);
            viewHolder.alarmAnimation = (ImageView)convertView.findViewById(R.id.marksHistoryEntryUserAlarmAnimationImg);
            viewHolder.typingAnimation = (ImageView)convertView.findViewById(R.id.marksHistoryEntryUserTypingAnimationImg);
            viewHolder.nameText = (TextView)convertView.findViewById(R.id.marksHistoryEntryElementName);
            viewHolder.timeText = (TextView)convertView.findViewById(R.id.marksHistoryEntryMarkTime);

            // mark
            viewHolder.markImageLayout = (RelativeLayout) convertView.findViewById(R.id.marksHistoryEntryMarkImageRelativeLay);
            viewHolder.markImage = (ImageView) convertView.findViewById(R.id.marksHistoryEntryMarkImageView);
            viewHolder.markAlarmAnimation = (ImageView)convertView.findViewById(R.id.marksHistoryEntryMarkAlarmAnimationImage);

            viewHolder.markFlagImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryMarkFlagImage);
            viewHolder.markFavoriteImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryMarkFavoriteImage);
            viewHolder.markAlarmImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryMarkAlarmImage);

            viewHolder.markText = (TextView)convertView.findViewById(R.id.marksHistoryEntryMarkText);

            // reminder
            viewHolder.reminderLayout = (LinearLayout)convertView.findViewById(R.id.marksHistoryEntryReminderLayout);
            viewHolder.reminderImage = (ImageView)convertView.findViewById(R.id.marksHistoryEntryReminderImg);
            viewHolder.reminderText = (TextView)convertView.findViewById(R.id.marksHistoryEntryReminderText);

            viewHolder.menuBtnLayout = (RelativeLayout)convertView.findViewById(R.id.marksHistoryEntryMenuBtnLayout);
            viewHolder.menuBtn = (ImageView)convertView.findViewById(R.id.marksHistoryEntryMenuBtn);

            viewHolder.totalLayout = (RelativeLayout)convertView.findViewById(R.id.marksHistoryEntryTotalLayout);
            viewHolder.bottomLine = (LinearLayout)convertView.findViewById(R.id.marksHistoryEntryBottomLine);

            viewHolder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.marksHistoryEntryMainLay);
            viewHolder.entryLayout = (RelativeLayout)convertView.findViewById(R.id.marksHistoryEntryLayout);

            // Listeners are set once per inflated row and survive recycling; the row-specific data
            // they need comes from the tags that bindChild refreshes.
            if (this.contentClickListener != null)
            {
                if (viewHolder.totalLayout != null)
                    viewHolder.totalLayout.setOnClickListener(this.contentClickListener);
            }

            if (this.photoClickListener != null)
            {
                if (viewHolder.photo != null)
                    viewHolder.photo.setOnClickListener(this.photoClickListener);
            }

            if (this.menuClickListener != null)
            {
                if (viewHolder.menuBtnLayout != null)
                    viewHolder.menuBtnLayout.setOnClickListener(this.menuClickListener);

                if (viewHolder.menuBtn != null)
                    viewHolder.menuBtn.setOnClickListener(this.menuClickListener);
            }

            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (MarksHistoryAdapter.MarksHistoryChildViewHolder)convertView.getTag();

        if (entry != null)
        {
            this.bindChild(viewHolder, entry, (childPosition == 0), isLastChild);

            // Long clicks are enabled on the whole row each time it is bound, while
            // isChildSelectable keeps children out of list selection.
            convertView.setLongClickable(true);

            convertView.setVisibility(View.VISIBLE);
        }
        else
        {
            // A hidden row still has to be returned, because the list expects a view for every
            // child position.
            convertView.setVisibility(View.GONE);
        }

        // The parent is forced visible on every child draw, so the list shows as soon as any child
        // is drawn.
        if (parent != null)
            parent.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * A missing group reports 0 children and logs a warning, as does a group that is simply empty.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        final MarksHistoryGroup group = (MarksHistoryGroup)getGroup(groupPosition);
        int count = (group != null) ? group.getChildCount() : 0;

        if (count == 0)
            AppLog.logWarning("markshistory", "!!! child count = 0 for group " + String.valueOf(groupPosition));

        return count;
    }

    /**
     * Out-of-range positions or a null list give null plus an error log instead of an exception.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        MarksHistoryGroup group = ((groupPosition >= 0) && (groupPosition < this.getGroupCount()) && (this.groups != null))
                ? this.groups.get(groupPosition) : null;

        if (group == null)
        {
            AppLog.logError("markshistory", "!!! null group at" + String.valueOf(groupPosition));
        }
        return group;
    }

    @Override
    public int getGroupCount()
    {
        return this.groups != null ? this.groups.size() : 0;
    }

    /**
     * Returns the group's id, which hasStableIds promises stays the same for the same group, and 0
     * when it is missing.
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        final MarksHistoryGroup group = (MarksHistoryGroup)getGroup(groupPosition);
        return group != null ? group.id : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        MarksHistoryAdapter.MarksHistoryGroupViewHolder viewHolder;

        MarksHistoryGroup group = (MarksHistoryGroup)getGroup(groupPosition);

        if (convertView == null)
        {
            convertView = this.createGroupView(parent);

            viewHolder = new MarksHistoryAdapter.MarksHistoryGroupViewHolder();

            viewHolder.dateText = (TextView)convertView.findViewById(R.id.msgHistoryGroupDateText);

            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (MarksHistoryAdapter.MarksHistoryGroupViewHolder)convertView.getTag();

        if (group != null)
        {
            // A collapsed group is expanded while being drawn, so groups stay open even if the
            // user collapses them.
            if (!isExpanded)
            {
                AppLog.logInfo("markshistory", "getView > MarksHistoryExpandableListAdapter.getGroupView collapsed");

                if (this.listView != null)
                    this.listView.expandGroup(groupPosition);
            }

            this.bindGroup(viewHolder, group, isExpanded);

            convertView.setVisibility(View.VISIBLE);
        }
        else
        {
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The list relies on getGroupId and getChildId to keep expansion and positions across data
     * changes.
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * No child row can be selected through the list; clicks go through the listeners on the row's
     * inner views.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /**
     * Holds the group header's date text, stored as the row tag so recycled headers skip
     * findViewById.
     */
    public static final class MarksHistoryGroupViewHolder
    {
        TextView dateText;
    }

    /**
     * Cached subviews of one child row; any of them is null when the layout lacks that id, and
     * several are looked up but never bound here.
     */
    public static final class MarksHistoryChildViewHolder
    {
        ImageView photo;
        ImageView favoriteImage;
        ImageView flagImage;
        ImageView alarmImage;

        ImageView statusImage;
        ImageView draftStatusImage;
        ImageView alarmAnimation;
        ImageView typingAnimation;

        TextView nameText;
        TextView timeText;

        RelativeLayout markImageLayout;
        ImageView markImage;
        ImageView markAlarmAnimation;
        ImageView markFlagImage;
        ImageView markFavoriteImage;
        ImageView markAlarmImage;
        TextView markText;

        LinearLayout reminderLayout;
        ImageView reminderImage;
        TextView reminderText;

        RelativeLayout menuBtnLayout;
        ImageView menuBtn;

        RelativeLayout totalLayout;
        LinearLayout bottomLine;

        RelativeLayout mainLayout;
        RelativeLayout entryLayout;
    }
}
