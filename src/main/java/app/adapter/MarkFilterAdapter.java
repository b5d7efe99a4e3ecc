/*
 * Renders filter entries for a spinner-like control: getView draws the chosen entry in the title,
 * and getDropDownView draws entries in the open list. Both go through the static bindView, which
 * other code can also call on its own rows, as measureMaxSize does to find the largest entry. In
 * the title, a titleImageRef containing "filter_alarm;" switches to a clock layout that can add a
 * second static clock and an animated ringing clock; otherwise a single image is shown, animated
 * or static according to the item's flags. Animated images are handed to AnimationHelper together
 * with the caller's extra object.
 */
package app.adapter;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.contacts.MarkListPanel;
import app.ui.AnimationHelper;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class MarkFilterAdapter extends ArrayAdapter {

    private final BaseActivity activity;
    private ArrayList<FilterItem> items;
    /**
     * Passed unchanged to AnimationHelper for every row this adapter binds.
     */
    private Object extra;
    private int mode = 0;

    public MarkFilterAdapter(BaseActivity aActivity, ArrayList<FilterItem> aItems, Object aExtra) {
        super(aActivity, R.layout.mark_filter_item_layout);
        activity = aActivity;
        this.items = aItems;
        this.extra = aExtra;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, false);
    }

    /**
     * aInTitle is true for the title view and false for drop-down rows; aFullPadding is always
     * true here, so images in these rows get no top or bottom margin.
     */
    private View getRowView(int position, View convertView, ViewGroup parent, boolean aInTitle) {
        FilterItem item = (FilterItem) getItem(position);
        if (item == null) {
            return convertView;
        }
        return bindView(activity, item, convertView, parent, aInTitle, true, extra);
    }

    /**
     * aConvertView may be null to force a new row, and aParent may be null, as in measureMaxSize.
     * A null aItem returns the inflated or recycled row without binding anything.
     */
    public static View bindView(BaseActivity aActivity, FilterItem aItem, View aConvertView, ViewGroup aParent, boolean aInTitle, boolean aFullPadding, Object aExtra) {
        View v = aConvertView;
        ViewHolder viewHolder;
        if (v == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(aActivity);
            v = inflater.inflate(R.layout.mark_filter_item_layout, aParent, false);
            ImageView imgView = (ImageView) v.findViewById(R.id.markFilterImg);
            ImageView addImgView = (ImageView) v.findViewById(R.id.markFilterAddImg);
            ImageView animatedImgView = (ImageView) v.findViewById(R.id.markFilterAnimatedImg);
            TextView textView = (TextView) v.findViewById(R.id.markFilterText);
            viewHolder = new ViewHolder();
            viewHolder.icon = imgView;
            viewHolder.addIcon = addImgView;
            viewHolder.animatedIcon = animatedImgView;
            viewHolder.text = textView;
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        if (aItem != null) {
            // For example, if paddIc is 10 px, paddInc is 5 and paddDec is -5; if paddIc is 7,
            // integer division gives paddInc 3 and paddDec -3.
            int paddIc = TextScaler.dpToPx(5.0f, aActivity);
            int paddInc = paddIc / 2;
            int paddDec = -paddInc;
            int defMargin = 0;
            // The markers are read only in the title; the drop-down skips titleImageRef through
            // the short-circuit, but in the title a null titleImageRef would throw.
            boolean hasEntriesFilter = aInTitle && aItem.titleImageRef.contains("filter_alarm;");
            if (hasEntriesFilter) {
                boolean hasAlarmFilter = aItem.titleImageRef.contains("static_alarm;");
                boolean hasAlarmFilterId = aItem.titleImageRef.contains("ringing_alarm;");
                viewHolder.icon.setImageDrawable(ImageUtils.getDrawableByRef(MarkListPanel.getClockImageUrl(false, true)));
                if (hasAlarmFilter) {
                    viewHolder.addIcon.setImageDrawable(ImageUtils.getDrawableByRef(MarkListPanel.buildClockImageUrl(true, true, true)));
                }
                if (hasAlarmFilterId) {
                    // Stops any running animation before the ringing clock's drawable is swapped
                    // in.
                    viewHolder.animatedIcon.clearAnimation();
                    viewHolder.animatedIcon.setImageDrawable(ImageUtils.getDrawableByRef(MarkListPanel.buildClockImageUrl(true, true, true)));
                }
                setImageMargins(viewHolder.icon, paddIc, defMargin, defMargin, aFullPadding);
                // A negative left margin pulls the view left over the previous one. With both
                // markers and paddIc 10, addIcon gets left -5 and right 5, and the animated icon
                // gets left 0 and right 5, since only the first extra clock overlaps the main one.
                setImageMargins(viewHolder.addIcon, paddIc, hasAlarmFilter ? paddDec : defMargin, hasAlarmFilter ? paddInc : defMargin, aFullPadding);
                setImageMargins(viewHolder.animatedIcon, paddIc, hasAlarmFilterId && !hasAlarmFilter ? paddDec : defMargin, hasAlarmFilterId ? paddInc : defMargin, aFullPadding);
                ImageView animTarget = viewHolder.animatedIcon;
                // When the stop call returns 0, the pivot and rotation are reset so a recycled
                // view is drawn unrotated.
                if (hasAlarmFilterId) {
                    AnimationHelper.updateTarget(111, animTarget, true, "markFilterAlarm", aExtra);
                } else if (AnimationHelper.updateTarget(111, animTarget, false, "markFilterAlarm", aExtra) == 0) {
                    viewHolder.animatedIcon.setPivotX(0f);
                    viewHolder.animatedIcon.setPivotY(0f);
                    viewHolder.animatedIcon.setRotation(0f);
                }
                setImageShown(viewHolder.icon, true);
                setImageShown(viewHolder.addIcon, hasAlarmFilter);
                setImageShown(viewHolder.animatedIcon, hasAlarmFilterId);
            } else {
                // Hidden explicitly because a recycled row may have shown the extra clock for an
                // earlier item.
                setImageShown(viewHolder.addIcon, false);
                String aDrawableRef = aInTitle ? aItem.titleImageRef : aItem.imageRef;
                boolean isAnimation = aInTitle ? aItem.titleAnimated : aItem.animated;
                // Only one of the two image views is used for the picture; the other is hidden
                // just below.
                ImageView targetView = isAnimation ? viewHolder.animatedIcon : viewHolder.icon;
                if (viewHolder.icon != null) {
                    setImageShown(viewHolder.icon, !isAnimation);
                    if (!isAnimation) {
                        setImageMargins(viewHolder.icon, paddIc, defMargin, defMargin, aFullPadding);
                    }
                }
                if (viewHolder.animatedIcon != null) {
                    setImageShown(viewHolder.animatedIcon, isAnimation);
                    if (isAnimation) {
                        setImageMargins(viewHolder.animatedIcon, paddIc, defMargin, defMargin, aFullPadding);
                    }
                }
                if (targetView != null) {
                    targetView.setImageDrawable(ImageUtils.getDrawableByRef(aDrawableRef));
                    if (isAnimation) {
                        AnimationHelper.updateTarget(111, targetView, true, "markFilterImg", aExtra);
                    } else if (AnimationHelper.updateTarget(111, targetView, false, "markFilterImg", aExtra) == 0) {
                        targetView.setPivotX(0f);
                        targetView.setPivotY(0f);
                        targetView.setRotation(0f);
                    }
                }
            }
            if (viewHolder.text != null) {
                TextScaler.setTypefaceRecursive(viewHolder.text, aActivity);
                // Text is drawn at 80% of the default size and kept on a single line.
                TextScaler.setTextSize(viewHolder.text, TextScaler.defaultTextSize * 0.8f);
                viewHolder.text.setText(aItem.getDisplayName());
                viewHolder.text.setSingleLine(true);
                // Only drop-down rows get 5 dp of right padding; the title gets none.
                int paddRight = aInTitle ? 0 : TextScaler.dpToPx(5.0f, aActivity);
                viewHolder.text.setPadding(0, 0, paddRight, 0);
            }
        }
        v.requestLayout();
        return v;
    }

    /**
     * Binds each item as a fresh title row with no parent, measures it and keeps the largest width
     * and largest height separately, so the result can combine values from two different items. A
     * null activity or a null or empty list returns (0, 0).
     */
    public static Point measureMaxSize(ArrayList<FilterItem> aItems, BaseActivity aActivity, boolean aSampleView, Object aExtra) {
        int maxWidth = 0, maxHeight = 0;
        if (aActivity != null && aItems != null && aItems.size() > 0) {
            for (int i = 0; i < aItems.size(); i++) {
                FilterItem item = aItems.get(i);
                View itemView = bindView(aActivity, item, null, null, true, aSampleView, aExtra);
                if (itemView != null) {
                    // WRAP_CONTENT is passed as both measure specs, so the result is whatever size
                    // the row reports for those values.
                    itemView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int measuredHeight = itemView.getMeasuredHeight();
                    int measuredWidth = itemView.getMeasuredWidth();
                    if (measuredHeight > maxHeight) {
                        maxHeight = measuredHeight;
                    }
                    if (measuredWidth > maxWidth) {
                        maxWidth = measuredWidth;
                    }
                }
            }
        }
        return new Point(maxWidth, maxHeight);
    }

    /**
     * Installs new wrap-content LinearLayout params on each call. With aFull true the top and
     * bottom margins are 0; otherwise both equal aSize.
     */
    public static void setImageMargins(ImageView aImg, int aSize, int aLeft, int aRight, boolean aFull) {
        if (aImg != null) {
            int baseMarg = aFull ? 0 : aSize;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(aLeft, baseMarg, aRight, baseMarg);
            aImg.setLayoutParams(layoutParams);
        }
    }

    public static void setImageShown(ImageView aImg, boolean aShow) {
        if (aImg != null) {
            aImg.setVisibility(aShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Child views of one filter row, found once at inflation and reused when the row is recycled.
     */
    public static final class ViewHolder {
        ImageView icon;
        ImageView addIcon;
        ImageView animatedIcon;
        TextView text;
    }

}
