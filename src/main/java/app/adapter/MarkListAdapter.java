/*
 * Binds a list of SearchItem marks to rows inflated from one_mark_row_layout. getView inflates a
 * row or reuses a recycled one, and keeps a ViewHolder of looked-up child views in the row's tag.
 * It wraps the two OnMarkClickListener callbacks in View click listeners that capture the row's
 * item, then hands everything to the static fillViewForMark. fillViewForMark switches each row
 * between an action mode (item.isRead true), which shows only a bold button, and a normal mode,
 * which shows the icon, date, texts, reminder, menu button and separator line; owned and non-owned
 * items differ in icons and visibility. On API 21 and later it also measures the visible text
 * views and shifts their parents so the text block sits centred in the row.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.Element;
import app.model.DefaultIconFactory;
import app.model.UserContact;
import app.contacts.MarkListPanel;
import app.contacts.FontSettingsPanel;
import app.session.SessionManager;
import app.apps.MarkManager;
import app.ui.AnimationHelper;
import app.ui.DisplayUtils;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * ArrayAdapter whose count and items come from the caller's list, held by reference, rather than
 * from ArrayAdapter's own storage. Changes the caller makes to that list appear after the adapter
 * is notified.
 */
public class MarkListAdapter
	extends ArrayAdapter
{
	/**
	 * Plain click listener, handed to fillViewForMark as clickListenerMainText, so it ends up only
	 * on the menu button and its surrounding layout. Those views carry the item in their tag.
	 */
	private View.OnClickListener        clickListener;
	/**
	 * Attached to the content layout, icon, texts and reminder views of every non-action row, when
	 * not null.
	 */
	private View.OnTouchListener        touchListener;
	/**
	 * Attached only to the content layout of non-action rows.
	 */
	private View.OnDragListener         dragListener;
	/**
	 * Long clicks on child views are routed to this listener with the content layout as the view
	 * argument (see oneMarkLongClickListener).
	 */
	private View.OnLongClickListener    longClickListener;
	/**
	 * Wrapped in getView into the row-wide click listener, which receives the row's SearchItem.
	 */
	private OnMarkClickListener         primaryListener;
	/**
	 * Wrapped in getView into the click listener for the icon area (image layout and mark image).
	 */
	private OnMarkClickListener         secondaryListener;
	/**
	 * Backing data for getCount and getItem. fillViewForMark also reads the next element of it to
	 * decide the separator line.
	 */
	private List<SearchItem>            items;
	/**
	 * When true, the date goes into the bottom date view instead of the top one.
	 */
	private boolean                     topDateMode;

	private final BaseActivity          activity;
	/**
	 * Passed unchanged to every AnimationHelper.updateTarget call for the row's alarm icons.
	 */
	private Object                      alarmTarget;

	/**
	 * Result becomes fillViewForMark's useElegantHeight flag, so the baseline alignment and
	 * elegant text height only run on API 21 or later.
	 */
	private boolean isLollipopOrLater()
	{
		return (SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP));
	}

	/**
	 * Stores every argument as given; nothing is validated, and a null items list fails later in
	 * getCount.
	 */
	public MarkListAdapter(
		BaseActivity        activity,
		List<SearchItem>    items,
		View.OnClickListener        clickListener,
		OnMarkClickListener         primaryListener,
		OnMarkClickListener         secondaryListener,
		View.OnTouchListener        touchListener,
		View.OnLongClickListener    longClickListener,
		View.OnDragListener         dragListener,
		Object                      alarmTarget,
		boolean                     topDateMode
	)
	{
		// Only the layout id reaches ArrayAdapter; its internal list stays empty, which is why
		// getCount and getItem are overridden to read items.
		super(activity, R.layout.one_mark_row_layout);

		this.activity = activity;
		this.clickListener = clickListener;
		this.primaryListener = primaryListener;
		this.secondaryListener = secondaryListener;
		this.touchListener = touchListener;
		this.longClickListener = longClickListener;
		this.dragListener = dragListener;
		this.items = items;
		this.alarmTarget = alarmTarget;
		this.topDateMode = topDateMode;
	}

	/**
	 * Callback that receives the SearchItem of the row that was clicked, rather than the clicked
	 * View.
	 */
	public interface OnMarkClickListener
	{
		public void onMarkClick(
			SearchItem  mark
		);

	}

	/** an OnMarkClickListener written as onMark(SearchItem) (global search's mark tab) */
	public static abstract class OnMarkListener implements OnMarkClickListener
	{
		/**
		 * Subclasses implement this; onMarkClick forwards to it unchanged.
		 */
		public abstract void onMark(SearchItem mark);

		@Override
		public void onMarkClick(SearchItem mark)
		{
			onMark(mark);
		}
	}

	/**
	 * Cache of a row's child views, filled once by createViewHolder and stored in the row's tag. A
	 * field is null when the inflated layout has no view with the matching id, and fillViewForMark
	 * checks most fields for null before using them.
	 */
	public static final class ViewHolder
	{
		LinearLayout        actionTextLayout;
		TextView            actionTextView;
		ImageView           markImage;
		ImageView           favoriteImage;
		ImageView           flagImage;
		ImageView           alarmImage;
		ImageView           reminderImage;
		ImageView           alarmAnimationImage;
		LinearLayout        reminderLayout;
		HorizontalScrollView elementScrollView;
		TextView            dateTextTop;
		TextView            dateTextBottom;
		TextView            reminderText;
		TextView            markText;
		TextView            elementText;
		RelativeLayout      menuButtonLayout;
		ImageView           menuButton;
		LinearLayout        totalLayout;
		LinearLayout        contentLayout;
		RelativeLayout      imageLayout;
		LinearLayout        bottomLineLayout;
		ImageView           bottomLineTopColor;
		ImageView           bottomLineBottomColor;
		RelativeLayout      allTextParentLayout;
	}

	/**
	 * Binds one item to one ViewHolder. It is static and reads only its arguments, so it can fill
	 * any row built by createViewHolder. clickListener covers the whole row, secondaryListener the
	 * icon area, and clickListenerMainText the menu button. position, itemCount and items are used
	 * only for the separator line. It does nothing except log entry when viewHolder or item is
	 * null.
	 */
	public static void fillViewForMark(
		Context                     context,
		SearchItem                  item,
		ViewHolder                  viewHolder,
		int                         position,
		int                         itemCount,
		List<SearchItem>            items,
		View.OnClickListener        clickListener,
		View.OnClickListener        secondaryListener,
		View.OnTouchListener        touchListener,
		View.OnDragListener         dragListener,
		View.OnLongClickListener    longClickListener,
		View.OnClickListener        clickListenerMainText,
		Object                      alarmTarget,
		boolean                     topDateMode,
		boolean                     useElegantHeight
	)
	{
        // Entry log; the matching exit log is written only when both viewHolder and item are
        // non-null.
        SessionManager.logEvent("MLAFVFM", "fillViewForMark>");
        if(
            (viewHolder != null) &&
            (item != null)
        )
        {
            // Same colour is painted on the action layout, the content layout and the total
            // layout, so both row modes share one background.
            int     nColor = item.backgroundColor();
            // bTop picks the row mode for every block below. True shows only the action button,
            // and false shows the full mark content.
            boolean bTop = item.isRead;

            if (viewHolder.actionTextLayout != null)
            {
                // Visibility is set on every bind, because a recycled row may have been in the
                // other mode before.
                viewHolder.actionTextLayout.setVisibility(
                    (bTop ? View.VISIBLE : View.GONE)
                );

                if (bTop == true)
                {
                    viewHolder.actionTextLayout.setTag(item);
                    viewHolder.actionTextLayout.setOnClickListener(clickListener);
                    viewHolder.actionTextLayout.setBackgroundColor(nColor);
                }
            }

            // The button is styled and given a fixed label. The item is put in its tag so the
            // row-wide listener can identify it.
            if ((viewHolder.actionTextView != null) && (bTop == true))
            {
                ViewUtils.setTypefaceRecursive(viewHolder.actionTextView, context);
                ViewUtils.setTextSize(viewHolder.actionTextView, FontSettingsPanel.getContactUserNameSize());
                viewHolder.actionTextView.setTypeface(viewHolder.actionTextView.getTypeface(), Typeface.BOLD);
                viewHolder.actionTextView.setText("\u0415\u0449\u0451");
                Drawable dwMoreBtn = ImageUtils.loadDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
                if (dwMoreBtn != null)
                {
                    DrawableUtils.setBackground(viewHolder.actionTextView, dwMoreBtn);
                }
                // Padding is 5dp vertically and 20dp horizontally. At density 2.0 that is 10px top
                // and bottom and 40px left and right.
                int nLay_padding = ViewUtils.dpToPx(5, context);
                viewHolder.actionTextView.setPadding(nLay_padding * 4, nLay_padding, nLay_padding * 4, nLay_padding);
                viewHolder.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));

                viewHolder.actionTextView.setTag(item);
                viewHolder.actionTextView.setOnClickListener(clickListener);
            }

            // In action mode only visibility is changed, so listeners and background set earlier
            // on a recycled view remain.
            if (viewHolder.contentLayout != null)
            {
                if (bTop)
                {
                    viewHolder.contentLayout.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.contentLayout.setTag(item);
                    viewHolder.contentLayout.setOnClickListener(clickListener);
                    viewHolder.contentLayout.setBackgroundColor(nColor);
                    // Null listeners are skipped rather than cleared, so a recycled view keeps any
                    // listener set on it before.
                    if (touchListener != null)
                    {
                        viewHolder.contentLayout.setOnTouchListener(touchListener);
                    }
                    if (dragListener != null)
                    {
                        viewHolder.contentLayout.setOnDragListener(dragListener);
                    }
                    if (longClickListener != null)
                    {
                        viewHolder.contentLayout.setOnLongClickListener(longClickListener);
                    }
                    viewHolder.contentLayout.setVisibility(View.VISIBLE);
                }
            }

            // Final copy of the content layout, so the anonymous long-click listener below can
            // pass it on.
            final LinearLayout board_linLay = viewHolder.contentLayout;

            // Forwards long clicks on child views as long clicks on the content layout
            View.OnLongClickListener oneMarkLongClickListener = new View.OnLongClickListener()
            {
                // Returns false when there is no listener, so the long press is not consumed and
                // default handling continues.
                @Override
                public boolean onLongClick(View v)
                {
                    if(longClickListener != null)
                    {
                        return (longClickListener.onLongClick(board_linLay));
                    }
                    return false;
                }
            };

            // bOwner chooses between the folder-style icon and the element icon with its three
            // status icons.
            boolean bOwner = item.isOwned;
            // Reminder state is checked as negative, zero, positive and exactly 1 in different
            // blocks below.
            int nReminder = item.getReminderState();
            // Stays 0 when the image block is skipped, so the separator line then gets only the
            // 5dp padding added at its own step.
            int nLay_params = 0;

            // Image handling needs both the icon and its container. If either is missing, the
            // whole block, including the alarm animation reset, is skipped.
            if (viewHolder.markImage != null && viewHolder.imageLayout != null)
            {
                if (!bTop)
                {
                    String     strMarkImgName;
                    // Owned items get a folder background on the container, with the system
                    // variant picked by item.isSystem. Non-owned items get the container
                    // background cleared.
                    if(bOwner)
                    {
                        if(item.isSystem)
                            strMarkImgName = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_up_new";
                        else
                            strMarkImgName = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_new";
                        Drawable dwImage = ImageUtils.getDrawableByRef(strMarkImgName);
                        DrawableUtils.setBackground(viewHolder.imageLayout, dwImage);
                    }
                    else
                        DrawableUtils.setBackground(viewHolder.imageLayout, null);
                    viewHolder.imageLayout.setOnClickListener(secondaryListener);

                    // Non-owned rows show the element's icon plus a favourite star, a flag and a
                    // small alarm icon. Owned rows take the else branch and show only the item's
                    // own icon.
                    if((!bOwner) && (!bTop))
                    {
                        Element contact = item.element;
                        Drawable imgMark;

                        // UserContact elements take the UserContact-specific overload of getIcon;
                        // everything else, including null, uses the Element overload.
                        if ((contact != null) && (contact instanceof UserContact))
                            imgMark = DefaultIconFactory.getIcon((UserContact) contact, true);
                        else
                            imgMark = DefaultIconFactory.getIcon(contact, true);

                        viewHolder.markImage.setImageDrawable(imgMark);


                        // Favourite state is looked up by the item's owner and chat ids on every
                        // bind, not stored in the item.
                        boolean bStarSelected = MarkManager.isFavorite(item.ownerId, item.chatId);
                        // All three status icons are sized to a third of the shared base size. For
                        // example, a base of 96 by 96 gives 32 by 32 icons.
                        int     width = ImageUtils.getInstance().baseWidth;
                        int     height = ImageUtils.getInstance().baseHeight;

                        // Favorite star
                        strMarkImgName = String.format("@drawable;vmg_favorites_star%s", bStarSelected ? "" : "_standard");
                        // Selected uses the plain star name, and unselected appends "_standard".
                        Drawable dwImage = ImageUtils.getDrawableByRef(strMarkImgName);
                        viewHolder.favoriteImage.setImageDrawable(dwImage);

                        // Note flag
                        strMarkImgName = String.format("@drawable;%s", MarkListPanel.getFlagIconName(item.flagStyle, false));
                        // Flag drawable name comes from MarkListPanel for the item's flag style;
                        // the false argument is passed through unchanged.
                        dwImage = ImageUtils.getDrawableByRef(strMarkImgName);
                        viewHolder.flagImage.setImageDrawable(dwImage);

                        // Reminder status
                        boolean bAlarmActive = (nReminder >= 0);
                        // Any non-negative reminder state uses the active alarm drawable and a
                        // negative state uses the inactive one. Only a positive state also starts
                        // the animation below.
                        strMarkImgName = String.format("@drawable;vmg_alarm%s", bAlarmActive ? "" : "_inactive");

                        if (nReminder > 0)
                        {
                            // Registers the small alarm icon for animation. A non-negative result
                            // leads BaseActivity to show the alarm on this view.
                            int     nAlarm = AnimationHelper.updateTarget(111, viewHolder.alarmImage, true, "markInListAlarmImg", alarmTarget);
                            if (nAlarm >= 0)
                            {
                                BaseActivity.showAlarm(viewHolder.alarmImage);
                            }
                        }
                        else
                        {
                            // Stops the animation for this view. A result of exactly 0 resets
                            // pivot and rotation, so the icon is left upright.
                            int nAlarm = AnimationHelper.updateTarget(111, viewHolder.alarmImage, false, "markInListAlarmImg", alarmTarget);
                            if (nAlarm == 0)
                            {
                                viewHolder.alarmImage.setPivotX(0);
                                viewHolder.alarmImage.setPivotY(0);
                                viewHolder.alarmImage.setRotation(0);
                            }
                        }
                        // Drawable is applied after the animation update in both branches, so the
                        // icon matches the reminder state either way.
                        dwImage = ImageUtils.getDrawableByRef(strMarkImgName);
                        viewHolder.alarmImage.setImageDrawable(dwImage);

                        ImageUtils.setViewSize(viewHolder.favoriteImage, width / 3, height / 3);
                        viewHolder.favoriteImage.setVisibility(View.VISIBLE);        // Favorite star

                        ImageUtils.setViewSize(viewHolder.flagImage, width / 3, height / 3);
                        viewHolder.flagImage.setVisibility(View.VISIBLE);        // Note flag

                        ImageUtils.setViewSize(viewHolder.alarmImage, width / 3, height / 3);
                        viewHolder.alarmImage.setVisibility(View.VISIBLE);        // Reminder status
                    }
                    else
                    {
                        // Owned rows hide the three status icons and stop any animation left on
                        // the small alarm icon from a recycled row.
                        viewHolder.markImage.setImageDrawable(item.buildIcon());
                        viewHolder.favoriteImage.setVisibility(View.GONE);
                        viewHolder.flagImage.setVisibility(View.GONE);
                        viewHolder.alarmImage.setVisibility(View.GONE);

                        int nAlarm = AnimationHelper.updateTarget(111, viewHolder.alarmImage, false, "markInListAlarmImg", alarmTarget);
                        if (nAlarm == 0)
                        {
                            viewHolder.alarmImage.setPivotX(0);
                            viewHolder.alarmImage.setPivotY(0);
                            viewHolder.alarmImage.setRotation(0);
                        }
                    }
                    // Icon and container both get the secondary listener, so a tap anywhere in the
                    // icon area reaches it.
                    viewHolder.markImage.setOnClickListener(secondaryListener);
                    // Container becomes a square that fits the icon's diagonal. For a 48 by 48
                    // icon, sizeLayoutToIcon returns 68; at density 2.0 adding 5dp makes
                    // nLay_params 78.
                    nLay_params = sizeLayoutToIcon(context, viewHolder.imageLayout, viewHolder.markImage);    // Size of the square image layout
                    nLay_params += ViewUtils.dpToPx(5, context);

                    // Long clicks go through the wrapper, so the shared listener always receives
                    // the content layout rather than the icon view.
                    if (longClickListener != null)
                    {
                        viewHolder.imageLayout.setOnLongClickListener(oneMarkLongClickListener);
                        viewHolder.markImage.setOnLongClickListener(oneMarkLongClickListener);
                    }
                    if (touchListener != null)
                    {
                        viewHolder.imageLayout.setOnTouchListener(touchListener);
                        viewHolder.markImage.setOnTouchListener(touchListener);
                    }

                    viewHolder.markImage.setVisibility(View.VISIBLE);
                    viewHolder.imageLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Action mode hides the icon area and its status icons and stops the small
                    // alarm animation.
                    viewHolder.markImage.setVisibility(View.GONE);
                    viewHolder.imageLayout.setVisibility(View.GONE);
                    viewHolder.favoriteImage.setVisibility(View.GONE);
                    viewHolder.flagImage.setVisibility(View.GONE);
                    viewHolder.alarmImage.setVisibility(View.GONE);
                    int nAlarm = AnimationHelper.updateTarget(111, viewHolder.alarmImage, false, "markInListAlarmImg", alarmTarget);
                    if (nAlarm == 0)
                    {
                        viewHolder.alarmImage.setPivotX(0);
                        viewHolder.alarmImage.setPivotY(0);
                        viewHolder.alarmImage.setRotation(0);
                    }
                }
            }

            // Centered alarm icon
            if (viewHolder.alarmAnimationImage != null)
            {
                // Centred alarm is used only by owned, non-action rows, the opposite of the small
                // alarm icon, which only non-owned rows show.
                if (!bTop && bOwner)
                {
                    viewHolder.alarmAnimationImage.setOnClickListener(clickListener);
                    // Only a state of exactly 1 animates here, while the small alarm animates on
                    // any positive state. For example, state 2 leaves this icon hidden.
                    if (nReminder == 1)
                    {
                        int     nAlarm = AnimationHelper.updateTarget(111, viewHolder.alarmAnimationImage, true, "markInListAlarm", alarmTarget);
                        if (nAlarm >= 0)
                        {
                            // A positive result sets the drawable and position; a result of 0
                            // keeps whatever the view already shows and only makes it visible.
                            if(nAlarm > 0)
                            {
                                final float fTheFirstScale = 3.0F;
                                float   afCoeff = 0.875F;
                                // bOwner is true inside this branch, so the scale resolves to 3.0
                                // and the reference becomes
                                // "@drawable;vmg_clock_color_scale=3.0f".
                                float     fScale = (bOwner ? fTheFirstScale : afCoeff * fTheFirstScale);
                                String strMarkImgName = String.format("@drawable;vmg_clock_color_scale=%sf", Float.valueOf(fScale));
                                Drawable dwImage = ImageUtils.getDrawableByRef(strMarkImgName);
                                viewHolder.alarmAnimationImage.setImageDrawable(dwImage);
                                // Centred horizontally over the mark icon with bottoms aligned;
                                // the mark icon must have a drawable by now for its measured size
                                // to be meaningful.
                                centerOverIcon(viewHolder.alarmAnimationImage, viewHolder.markImage);
                            }
                            viewHolder.alarmAnimationImage.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Other reminder states stop the animation, reset the rotation on a result
                        // of 0, and hide the icon.
                        int nAlarm = AnimationHelper.updateTarget(111, viewHolder.alarmAnimationImage, false, "markInListAlarm", alarmTarget);
                        if (nAlarm == 0)
                        {
                            viewHolder.alarmAnimationImage.setPivotX(0);
                            viewHolder.alarmAnimationImage.setPivotY(0);
                            viewHolder.alarmAnimationImage.setRotation(0);
                        }
                        viewHolder.alarmAnimationImage.setVisibility(View.GONE);
                    }

                    if (longClickListener != null)
                    {
                        viewHolder.alarmAnimationImage.setOnLongClickListener(oneMarkLongClickListener);
                    }
                    if (touchListener != null)
                    {
                        viewHolder.alarmAnimationImage.setOnTouchListener(touchListener);
                    }
                }
                else
                {
                    // Non-owned and action rows always stop and hide the centred alarm, so a
                    // recycled owned row does not leave it running.
                    int nAlarm = AnimationHelper.updateTarget(111, viewHolder.alarmAnimationImage, false, "markInListAlarm", alarmTarget);
                    if (nAlarm == 0)
                    {
                        viewHolder.alarmAnimationImage.setPivotX(0);
                        viewHolder.alarmAnimationImage.setPivotY(0);
                        viewHolder.alarmAnimationImage.setRotation(0);
                    }
                    viewHolder.alarmAnimationImage.setVisibility(View.GONE);
                }
            }

            // Same size is used for the reminder text below, so dates and reminder times match.
            float fDateTextSize = FontSettingsPanel.getMessagesDateSize();
            // Exactly one of the two date views is used; the other is always hidden, so switching
            // modes on a recycled row needs no extra step.
            if(topDateMode == false)
            {
                if (viewHolder.dateTextTop != null)
                {
                    if (!bTop)
                    {
                        viewHolder.dateTextTop.setOnClickListener(clickListener);
                        // Date text appears only for non-owned rows; owned rows hide the date view
                        // but keep its click listener.
                        if (!bOwner)
                        {
                            ViewUtils.applyStyle(viewHolder.dateTextTop, context, fDateTextSize);
                            viewHolder.dateTextTop.setText(item.getDateText());

                            // Elegant text height needs both the caller's flag and API 21, since
                            // setElegantTextHeight exists only from that level.
                            if (useElegantHeight && SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))   // API 21  Lollipop and above
                            {
                                viewHolder.dateTextTop.setElegantTextHeight(true);
                            }
                            viewHolder.dateTextTop.setVisibility(View.VISIBLE);

                        }
                        else
                        {
                            viewHolder.dateTextTop.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        viewHolder.dateTextTop.setVisibility(View.GONE);
                    }
                }
                if (viewHolder.dateTextBottom != null)
                {
                    viewHolder.dateTextBottom.setVisibility(View.GONE);
                }
            }
            else
            {
                if (viewHolder.dateTextBottom != null)
                {
                    if (!bTop)
                    {
                        viewHolder.dateTextBottom.setOnClickListener(clickListener);
                        if (!bOwner)
                        {
                            ViewUtils.applyStyle(viewHolder.dateTextBottom, context, fDateTextSize);
                            viewHolder.dateTextBottom.setText(item.getDateText());
                            if (useElegantHeight && SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))   // API 21  Lollipop and above
                            {
                                viewHolder.dateTextBottom.setElegantTextHeight(true);
                            }
                            viewHolder.dateTextBottom.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            viewHolder.dateTextBottom.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        viewHolder.dateTextBottom.setVisibility(View.GONE);
                    }
                }
                if (viewHolder.dateTextTop != null)
                {
                    viewHolder.dateTextTop.setVisibility(View.GONE);
                }
            }

            // Each flag records whether a text view was made visible. They decide which views join
            // the baseline alignment at the end.
            boolean bHasTextview = false;
            if (viewHolder.markText != null)    // Main text view
            {
                if (!bTop)
                {
                    ViewUtils.setTypefaceRecursive(viewHolder.markText, context);
                    ViewUtils.setTextSize(viewHolder.markText, FontSettingsPanel.getContactUserNameSize());
                    // System items get white text, others black; the reminder and date views keep
                    // the style applied by applyStyle.
                    viewHolder.markText.setTextColor(item.isSystem ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
                    viewHolder.markText.setTypeface(viewHolder.markText.getTypeface(), Typeface.BOLD);
                    viewHolder.markText.setSingleLine(true);
                    viewHolder.markText.setEllipsize(TextUtils.TruncateAt.END);
                    bHasTextview = true;
                    // Anchor size is 1.1 times the name size converted to pixels. For a size of 16
                    // at density 2.0 that is 32px times 1.1, or 35.2px; buildText receives it
                    // along with the view's current size and paint.
                    float afCoeff = 1.1F;
                    float fAnchorTextSize = afCoeff * ViewUtils.dpToPixelsValue(FontSettingsPanel.getContactUserNameSize(), context);
                    CharSequence strAnchorText = item.buildText(fAnchorTextSize, viewHolder.markText.getTextSize(), viewHolder.markText.getPaint());
                    viewHolder.markText.setText(strAnchorText);
                    viewHolder.markText.setOnClickListener(clickListener);
                    if (longClickListener != null)
                    {
                        viewHolder.markText.setOnLongClickListener(oneMarkLongClickListener);
                    }
                    if (touchListener != null)
                    {
                        viewHolder.markText.setOnTouchListener(touchListener);
                    }

                    if (useElegantHeight && SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))   // API 21  Lollipop and above
                    {
                        viewHolder.markText.setElegantTextHeight(true);
                    }
                    viewHolder.markText.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.markText.setVisibility(View.GONE);
                }
            }
            boolean bHasAlltext = false;
            if (viewHolder.elementText != null)
            {
                if (!bTop)
                {
                    viewHolder.elementText.setOnClickListener(clickListener);
                    ViewUtils.setTypefaceRecursive(viewHolder.elementText, context);
                    ViewUtils.setTextSize(viewHolder.elementText, FontSettingsPanel.getContactOrgNameSize());
                    // Secondary line is white for system items and grey otherwise.
                    final int     nTextColor = item.isSystem ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676");

                    viewHolder.elementText.setTextColor(nTextColor);
                    viewHolder.elementText.setEllipsize(TextUtils.TruncateAt.END);
                    // Text is replaced only when the item has an element. With a null element the
                    // view keeps the text it already held.
                    if (item.element != null)
                    {
                        String strPath = item.getPath();
                        viewHolder.elementText.setText(strPath);
                    }
                    viewHolder.elementText.setOnClickListener(clickListener);
                    if (longClickListener != null)
                    {
                        viewHolder.elementText.setOnLongClickListener(oneMarkLongClickListener);
                    }
                    if (touchListener != null)
                    {
                        viewHolder.elementText.setOnTouchListener(touchListener);
                    }
                    if (useElegantHeight && SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))   // API 21  Lollipop and above
                    {
                        viewHolder.elementText.setElegantTextHeight(true);
                    }
                    viewHolder.elementText.setVisibility(View.VISIBLE);
                    // Set whenever this view is shown, even if no new text was assigned above.
                    bHasAlltext = true;
                }
                else
                {
                    viewHolder.elementText.setVisibility(View.GONE);
                }
            }
            // Stays false for owned rows and action rows, so their reminder text never joins the
            // alignment list.
            boolean bHasReminder = false;

            // Reminder-related part widgets

            if (viewHolder.reminderLayout != null)
            {
                if (!bTop)
                {
                    viewHolder.reminderLayout.setOnClickListener(clickListener);
                    if (bOwner)
                    {
                        viewHolder.reminderLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Any non-negative state shows the reminder line, including 0, which never
                        // animates.
                        bHasReminder = (nReminder >= 0);
                        if (bHasReminder)
                        {
                            if (viewHolder.reminderImage != null)    // Clock
                            {
                                // Clock drawable is wrapped at scale 2.5 inside the empty image
                                // reference, unlike the 3.0 scale of the centred alarm.
                                String strMarkImgName = "$user_image;@drawable;vmg_empty_scale=2.5f;" + "vmg_clock_color";
                                Drawable dwImage = ImageUtils.getDrawableByRef(strMarkImgName);
                                viewHolder.reminderImage.setImageDrawable(dwImage);
                                if (longClickListener != null)
                                {
                                    viewHolder.reminderImage.setOnLongClickListener(oneMarkLongClickListener);
                                }
                                if (touchListener != null)
                                {
                                    viewHolder.reminderImage.setOnTouchListener(touchListener);
                                }
                            }
                            if (viewHolder.reminderText != null)    // Date
                            {
                                ViewUtils.applyStyle(viewHolder.reminderText, context, fDateTextSize);
                                viewHolder.reminderText.setText(item.getReminderText());
                                if (useElegantHeight && SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))   // API 21  Lollipop and above
                                {
                                    viewHolder.reminderText.setElegantTextHeight(true);
                                }

                                if (longClickListener != null)
                                        {
                                            viewHolder.reminderText.setOnLongClickListener(oneMarkLongClickListener);
                                        }
                                if (touchListener != null)
                                {
                                    viewHolder.reminderText.setOnTouchListener(touchListener);
                                }
                            }
                        }
                        viewHolder.reminderLayout.setVisibility(bHasReminder ? View.VISIBLE : View.GONE);
                    }
                    // Listeners are attached for every non-action row, including owned rows where
                    // the layout was just hidden.
                    if (longClickListener != null)
                    {
                        viewHolder.reminderLayout.setOnLongClickListener(oneMarkLongClickListener);
                    }
                    if (touchListener != null)
                    {
                        viewHolder.reminderLayout.setOnTouchListener(touchListener);
                    }
                }
                else
                {
                    viewHolder.reminderLayout.setVisibility(View.GONE);
                }
            }

            // Menu button carries the item in its tag, so clickListenerMainText can tell which
            // mark was tapped.
            if (viewHolder.menuButton != null)
            {
                if (bTop)
                {
                    viewHolder.menuButton.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.menuButton.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_message_menu"));
                    viewHolder.menuButton.setTag(item);
                    viewHolder.menuButton.setOnClickListener(clickListenerMainText);
                    // Owned system items get INVISIBLE rather than GONE, which keeps the button's
                    // space so the row layout does not shift.
                    boolean bMarkRemoved = (bOwner && item.isSystem);
                    viewHolder.menuButton.setVisibility(bMarkRemoved ? View.INVISIBLE : View.VISIBLE);
                }
            }

            // Without a main-text listener the menu container is left untouched, including its
            // visibility from any earlier bind.
            if (clickListenerMainText != null && viewHolder.menuButtonLayout != null)
            {
                viewHolder.menuButtonLayout.setVisibility((bTop ? View.GONE : View.VISIBLE));
                viewHolder.menuButtonLayout.setTag(item);
                viewHolder.menuButtonLayout.setOnClickListener(clickListenerMainText);
            }

            // Applied in both row modes. This is the only block that sets the background and row
            // click for action rows besides the action layout.
            if (viewHolder.totalLayout != null)
            {
                ViewUtils.setTypefaceRecursive(viewHolder.totalLayout, context);
                viewHolder.totalLayout.setOnClickListener(clickListener);
                viewHolder.totalLayout.setBackgroundColor(nColor);
            }

            if (viewHolder.bottomLineLayout != null)     // Bottom line
            {
                if (bTop)
                {
                    viewHolder.bottomLineLayout.setVisibility(View.GONE);
                }
                else
                {
                    // Last row never draws a line and neither do system items. Example: with 5
                    // items, position 4 gets no line.
                    boolean bLine = (!item.isSystem && (position != (itemCount - 1)));        // Last mark = no line
                    if (bLine && bOwner)
                    {
                        // Owned rows draw a line only if the next item is also owned. Example:
                        // owned row 2 followed by non-owned row 3 gets no line, while a non-owned
                        // row 2 keeps its line whatever follows.
                        if (position < (itemCount - 1))
                        {
                            // Index is bounded by the check above. items must be the list that
                            // itemCount was taken from, as in getView.
                            SearchItem nextItem = items.get(position + 1);
                            if (nextItem != null)
                            {
                                bLine = nextItem.isOwned;
                            }
                        }
                    }
                    // Line starts past the icon column. With nLay_params 78 and density 2.0, the
                    // left padding is 88px.
                    int     nLeftPadding = nLay_params + ViewUtils.dpToPx(5, context);
                    viewHolder.bottomLineLayout.setPadding(nLeftPadding, 0, 0, 0);
                    // INVISIBLE keeps the line's height, so rows with and without a line stay the
                    // same size.
                    viewHolder.bottomLineLayout.setVisibility(bLine ? View.VISIBLE : View.INVISIBLE);
                    if (bLine)
                    {
                        if (viewHolder.bottomLineTopColor != null)
                        {
                            // Owned rows use one light colour for both strips; other rows use two
                            // different shades.
                            viewHolder.bottomLineTopColor.setBackgroundColor(Color.parseColor(bOwner ? "#F3F4F7" : "#DEE5EB"));
                        }
                        if (viewHolder.bottomLineBottomColor != null)
                        {
                            viewHolder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(bOwner ? "#F3F4F7" : "#D3D7DD"));
                        }
                    }
                }
            }

            // Scroll view follows the row mode and forwards taps to the row listener.
            if (viewHolder.elementScrollView != null)
            {
                viewHolder.elementScrollView.setVisibility(bTop ? View.GONE : View.VISIBLE);
                viewHolder.elementScrollView.setOnClickListener(clickListener);
            }

            // Baseline alignment runs only with the flag, on API 21 or later, and when the text
            // parent layout exists.
            if(useElegantHeight)
            {
                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))   // API 21  Lollipop and above
                {
                    if(viewHolder.allTextParentLayout != null)
                    {

                        // Order is main text, element text, reminder text, so index 0 is always
                        // the first visible one and drives the final centring.
                        List<TextView> arrTextViews = new ArrayList<TextView>();
                        if(bHasTextview)
                            {
                                arrTextViews.add(viewHolder.markText);
                            }
                        if(bHasAlltext)
                            {
                                arrTextViews.add(viewHolder.elementText);
                            }
                        if(bHasReminder)
                            {
                                arrTextViews.add(viewHolder.reminderText);
                            }



                        if(arrTextViews.size() > 0)
                        {
                            // Per text view, the part below the baseline is height minus baseline.
                            // Each view adds its height minus twice that part to nRealTotalheight.
                            // Example: height 40 and baseline 30 give 10 below, adding 20.
                            int arrBaseToBottomHeight[] = new int[arrTextViews.size()];     // Distance from Baseline to font's bottom
                            int arrBaseline[] = new int[arrTextViews.size()];     // All of Baseline values
                            int nRealTotalheight = 0;
                            // Width limit is the activity's display width; a non-Activity context
                            // gives an AT_MOST limit of 0.
                            int nScreenWidth = (context instanceof Activity) ? DisplayUtils.getActivityDisplaySize((Activity)context).x : 0;
                            for (int nText = 0; nText < arrTextViews.size(); ++nText) {
                                TextView oneTextview = arrTextViews.get(nText);
                                oneTextview.measure(View.MeasureSpec.makeMeasureSpec(nScreenWidth, View.MeasureSpec.AT_MOST),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                int nHeight = oneTextview.getMeasuredHeight();
                                arrBaseline[nText] = oneTextview.getBaseline();
                                arrBaseToBottomHeight[nText] = nHeight - arrBaseline[nText];
                                nRealTotalheight += (nHeight - arrBaseToBottomHeight[nText] * 2);
                            }

                            // Row height used for centring is the larger of the measured text
                            // parent and the shared base height.
                            viewHolder.allTextParentLayout.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            int maxHeight = viewHolder.allTextParentLayout.getMeasuredHeight();
                            int nLineHeight = ImageUtils.getInstance().baseHeight;
                            int nTotalHeight = Math.max(maxHeight, nLineHeight);

                            float nMove = 0;
                            // One line: the text's parent shifts by half the space left after the
                            // text and both below-baseline parts. Example: total 96, real 20,
                            // below 10 gives (96 - 40) / 2 = 28.
                            if (arrTextViews.size() == 1) {
                                nMove = (nTotalHeight - (nRealTotalheight + arrBaseToBottomHeight[0] * 2)) * 0.5F;
                                View parentLine = (View) arrTextViews.get(0).getParent();
                                parentLine.setTranslationY(nMove);
                            } else if (arrTextViews.size() == 2) {
                                int nSumHeight = arrBaseToBottomHeight[0] + arrBaseToBottomHeight[1];
                                int nNewBaseline = (nSumHeight * 3) / 4;
                                nNewBaseline = Math.max(nNewBaseline, arrBaseToBottomHeight[0]);
                                View    parentLine = (View) arrTextViews.get(1).getParent().getParent();
                                parentLine.setTranslationY((nNewBaseline - (nSumHeight))
                                );

                                // First line's parent is then centred in the remaining space and
                                // lifted by its own below-baseline part. Example: total 96, real
                                // 34, baseline 13 gives 24.5 - 10 = 14.5.
                                nMove = (nTotalHeight - nRealTotalheight - nNewBaseline) * 0.5F -
                                        1 * arrBaseToBottomHeight[0];     // With elegantTextHeight, shift it down to make centred
                                parentLine = (View) arrTextViews.get(0).getParent();
                                parentLine.setTranslationY(nMove);
                            } else if (arrTextViews.size() == 3) {
                                int nOffset = Math.max(arrBaseToBottomHeight[0] + arrBaseToBottomHeight[1], arrBaseToBottomHeight[1] + arrBaseToBottomHeight[2]) * 3 / 4;
                                View    parentLine = (View) arrTextViews.get(1).getParent().getParent();
                                parentLine.setTranslationY(nOffset - (arrBaseToBottomHeight[0] + arrBaseToBottomHeight[1]));

                                parentLine = (View) arrTextViews.get(2).getParent().getParent();
                                parentLine.setTranslationY(nOffset - (arrBaseToBottomHeight[1] + arrBaseToBottomHeight[2]));
                                nMove = (nTotalHeight - nRealTotalheight - nOffset * 2) * 0.5F -
                                        1 * arrBaseToBottomHeight[0];     // With elegantTextHeight, shift it down to make centred
                                parentLine = (View) arrTextViews.get(0).getParent();
                                parentLine.setTranslationY(nMove);
                            }
                        }
                    }
                }
            }

            // Exit log, written only when the bind actually ran.
            SessionManager.logEvent("MLAFVFM", "fillViewForMark<");
        }
	}

	/**
	 * Returns an empty string for a null element, otherwise the element's default title.
	 */
	public static String markIconText(
		Element mark
	)
	{
		if(mark == null)
		{
			return "";
		}
		return (mark.getDefaultTitle());
	}

	/**
	 * Looks up every child view once; ids absent from the inflated layout leave that field null. A
	 * null row gives a null holder, which fillViewForMark treats as nothing to bind.
	 */
	public static ViewHolder createViewHolder(
		View    rowView
	)
	{
		if(rowView == null)
		{
			return null;
		}

		ViewHolder  viewHolder = new ViewHolder();

		viewHolder.actionTextLayout = (LinearLayout) rowView.findViewById(R.id.oneMarkActionTextLayout);
		viewHolder.actionTextView = (TextView) rowView.findViewById(R.id.oneMarkActionTextView);

		viewHolder.dateTextTop = (TextView) rowView.findViewById(R.id.oneMarkDateModTextTop);
		viewHolder.dateTextBottom = (TextView) rowView.findViewById(R.id.oneMarkDateModTextBottom);
		viewHolder.reminderText = (TextView) rowView.findViewById(R.id.oneMarkReminderText);
		viewHolder.markImage = (ImageView) rowView.findViewById(R.id.oneMarkImageView);
		viewHolder.favoriteImage = (ImageView) rowView.findViewById(R.id.oneMarkFavoriteImg);
		viewHolder.flagImage = (ImageView) rowView.findViewById(R.id.oneMarkFlagImg);
		viewHolder.alarmImage = (ImageView) rowView.findViewById(R.id.oneMarkAlarmImg);
		viewHolder.alarmAnimationImage = (ImageView) rowView.findViewById(R.id.oneMarkAlarmAnimationImage);    // Animated alarm icon
		viewHolder.reminderImage = (ImageView) rowView.findViewById(R.id.oneMarkReminderImg);
		viewHolder.reminderLayout = (LinearLayout) rowView.findViewById(R.id.oneMarkReminderLayout);
		viewHolder.markText = (TextView) rowView.findViewById(R.id.oneMarkTextView);
		viewHolder.elementText = (TextView) rowView.findViewById(R.id.oneMarkElementTextView);
		viewHolder.menuButtonLayout = (RelativeLayout) rowView.findViewById(R.id.oneMarkMenuBtnLayout);
		viewHolder.menuButton = (ImageView) rowView.findViewById(R.id.oneMarkMenuBtn);
		viewHolder.totalLayout = (LinearLayout) rowView.findViewById(R.id.oneMarkTotalLayout);
		viewHolder.contentLayout = (LinearLayout) rowView.findViewById(R.id.oneMarkContentLayout);
		viewHolder.imageLayout = (RelativeLayout) rowView.findViewById(R.id.oneMarkImageRelativeLay);
		viewHolder.elementScrollView = (HorizontalScrollView) rowView.findViewById(R.id.oneMarkElementScrollView);
		viewHolder.bottomLineLayout = (LinearLayout) rowView.findViewById(R.id.oneMarkBottomLineLayout);
		viewHolder.bottomLineTopColor = (ImageView) rowView.findViewById(R.id.oneMarkBottomLineTopColor);
		viewHolder.bottomLineBottomColor = (ImageView) rowView.findViewById(R.id.oneMarkBottomLineBottomColor);
		viewHolder.allTextParentLayout = (RelativeLayout) rowView.findViewById(R.id.oneMarkAllTextParentLayout);

		return (viewHolder);
	}

	// Places animIcon horizontally centred over icon, aligned to its bottom
	public static void centerOverIcon(
		ImageView  animIcon,
		ImageView  icon
	)
	{
		// Either view missing means no layout change.
		if(
			(animIcon == null) ||
			(icon == null)
		)
		{
			return;
		}

		// Top margin is the icon height minus the overlay height, and the left margin is half the
		// width difference. Example: a 96 by 96 icon and a 48 by 48 overlay give left 24 and top
		// 48. A larger overlay gives negative margins.
		icon.measure(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		int nMarginTop = icon.getMeasuredHeight();
		int nMarginEnd = icon.getMeasuredWidth();

		animIcon.measure(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		int nSizeHere = animIcon.getMeasuredHeight();
		nMarginTop -= nSizeHere;
		nMarginEnd -= animIcon.getMeasuredWidth();
		// Cast requires the overlay to sit in a RelativeLayout. The existing params object is
		// changed in place, then set again to trigger a new layout.
		ViewGroup.MarginLayoutParams       botParam = (RelativeLayout.LayoutParams) animIcon.getLayoutParams();
		nMarginEnd /= 2;
		botParam.setMargins(nMarginEnd, nMarginTop, 0, 0);
		animIcon.setLayoutParams(botParam);
	}

	// Sizes the layout to a square that fits the icon's diagonal and returns that size.
	public static int sizeLayoutToIcon(
		Context             context,
		RelativeLayout      layout,
		ImageView           icon
	)
	{
		// Either view missing gives 0, which callers add padding to.
		if(
			(layout == null) ||
			(icon == null)
		)
		{
			return (0);
		}

		int nSize = 0;
		// Existing params object is changed in place and reassigned below.
		ViewGroup.LayoutParams param = layout.getLayoutParams();

		icon.measure(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		int nHeight = icon.getMeasuredHeight();
		int nWidth = icon.getMeasuredWidth();

		final int nLeftMargin = ViewUtils.dpToPx(5, context);
		nSize = nLeftMargin;

		final double	fCoeff = 0.5;
		// Side is twice (1 + half the diagonal, truncated). Example: 48 by 48 has a diagonal of
		// about 67.88, half is 33, and the side is 2 * 34 = 68.
		nSize = (int) (fCoeff * Math.sqrt(nHeight * nHeight + nWidth * nWidth));
		nSize = 2 * (1 + nSize);
		param.height = nSize;
		param.width = nSize;

		layout.setLayoutParams(param);
		return (nSize);
	}

	/**
	 * Null items return the recycled view unchanged, which may itself be null.
	 */
	@Override
	public View getView(int position, View vwCurrent, ViewGroup parent)
	{
		final SearchItem  item = (SearchItem) getItem(position);
		if(item == null)
		{
			return (vwCurrent);
		}

		ViewHolder  viewHolder = null;
		View    rowView = vwCurrent;
		// A new row gets its holder built once and stored in its tag. A recycled row reuses the
		// holder already there, so every row must come from this adapter's layout.
		if (vwCurrent == null)
		{
			LayoutInflater inflater = BaseActivity.inflaterFor(activity);
			rowView = inflater.inflate(R.layout.one_mark_row_layout, parent, false);
			viewHolder = createViewHolder(rowView);
			rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) vwCurrent.getTag();
		}
		// Both wrappers are created per bind and capture this row's item, so a tap reports the
		// mark shown at bind time even though the views are shared by recycling.
		final   View.OnClickListener    primaryOnClickLst = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(primaryListener != null)
				{
					primaryListener.onMarkClick(item);
				}
			}
		};
		final   View.OnClickListener    secondaryOnClickLst = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(secondaryListener != null)
				{
					secondaryListener.onMarkClick(item);
				}
			}
		};
		// The row-wide wrapper goes in as clickListener, the icon wrapper as secondaryListener,
		// and the adapter's plain clickListener as clickListenerMainText for the menu button.
		fillViewForMark(activity, item,
			viewHolder, position, getCount(),
			items, primaryOnClickLst, secondaryOnClickLst,
			touchListener, dragListener, longClickListener, clickListener,
			alarmTarget, topDateMode, isLollipopOrLater());

		return rowView;
	}

	/**
	 * Tells the list not to assume every row is enabled, so it asks isEnabled per position; the
	 * inherited isEnabled is not overridden.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Count comes from the caller's list, not ArrayAdapter's storage.
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Positions outside the list throw IndexOutOfBoundsException; getView casts the result to
	 * SearchItem.
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
}
