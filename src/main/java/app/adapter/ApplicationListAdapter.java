/*
 * Binds application rows for a list, where each row is either an application entry (avatar, status
 * icon, name and service line) or a row showing only a centred "more" button, chosen by the item's
 * moreItem flag. getView inflates or reuses a row, caching its child views in a ViewHolder stored
 * as the row's tag, and bindItem then sets the content and visibility of every view for that row's
 * kind. Avatars come from loadDrawable, which reads and fills the caller-supplied drawable cache
 * and element-to-key map, locking each map while it is touched. The caller supplies the click
 * listeners, and rows tag their views with the item they show, so a listener can tell which row
 * was tapped.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.apps.AppListProvider.AppItem;
import app.model.DefaultIconFactory;
import app.model.Element;
import app.model.ElementFactory;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;
import app.contacts.FontSettingsPanel;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class ApplicationListAdapter extends ArrayAdapter {
    private final Activity activity;
    private List<ApplicationItem> items;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener moreClickListener;
    /**
     * Avatar drawables keyed by avatar ref; the map comes from the caller and every access here
     * synchronizes on the map itself.
     */
    private HashMap<String, Drawable> drawableCache;
    /**
     * Records, for each element whose avatar was built here, the ref it was cached under in
     * drawableCache.
     */
    private HashMap<Element, String> drawableKeys;

    public ApplicationListAdapter(Activity aActivity, List<ApplicationItem> aItems, View.OnClickListener aItemClickListener, HashMap<String, Drawable> aDrawableCache, HashMap<Element, String> aDrawableKeys, View.OnClickListener aMoreClickListener) {
        // Only the layout id goes to the base adapter; counts and rows come from the overridden
        // getCount and getItem reading items.
        super(aActivity, R.layout.one_application_item_layout);
        activity = aActivity;
        // The list is kept by reference, so getCount and getItem always see the caller's current
        // contents.
        items = aItems;
        itemClickListener = aItemClickListener;
        moreClickListener = aMoreClickListener;
        drawableCache = aDrawableCache;
        drawableKeys = aDrawableKeys;

    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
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
        View v = convertView;
        ApplicationItem item = (ApplicationItem) getItem(position);
        // A missing item or item without an AppItem returns the recycled view unchanged, which is
        // null when no view was recycled.
        if (item == null || item.getAppItem() == null) {
            return v;
        }
        ViewHolder viewHolder;
        if (v == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(activity);
            // Passing parent with attach set to false gives the row layout params from the parent
            // without adding it to the parent.
            v = inflater.inflate(R.layout.one_application_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) v.findViewById(R.id.applicationItemImage);
            viewHolder.statusIcon = (ImageView) v.findViewById(R.id.applicationItemStatusImage);
            viewHolder.moreLayout = (LinearLayout) v.findViewById(R.id.applicationItemMoreLayout);
            viewHolder.moreText = (TextView) v.findViewById(R.id.applicationItemMoreText);
            viewHolder.textLayout = (LinearLayout) v.findViewById(R.id.applicationItemTextLayout);
            viewHolder.nameText = (TextView) v.findViewById(R.id.applicationItemName);
            viewHolder.parentNameText = (TextView) v.findViewById(R.id.applicationItemParentName);
            viewHolder.mainLayout = (LinearLayout) v.findViewById(R.id.applicationItemMainLayout);
            viewHolder.clickLayout = (LinearLayout) v.findViewById(R.id.applicationItemClickLayout);
            viewHolder.bottomLine = (LinearLayout) v.findViewById(R.id.applicationItemBottomLine);
            // The holder rides on the tag so recycled rows skip the findViewById lookups; any
            // field may be null if the layout lacks that id, which is why bindItem checks each
            // one.
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        bindItem(viewHolder, item);
        return v;
    }

    // A "more" row hides the application views and shows only the centred "Ещё" button.
    private void bindItem(ViewHolder aHolder, ApplicationItem aItem) {
        boolean moreItem = aItem.moreItem;
        ImageView icon = aHolder.icon;
        // Stays 0 for a "more" row or when the row has no icon, and is later used for the bottom
        // line's left margin.
        int baseSize = 0;
        // Listeners and tags are set on every bind because a recycled row may previously have
        // shown another item.
        if (itemClickListener != null) {
            View clickLayout = aHolder.clickLayout;
            if (clickLayout != null) {
                clickLayout.setOnClickListener(itemClickListener);
            }
        }
        if (icon != null) {
            // For a "more" row the icon's old drawable is left in place and the view is only
            // hidden.
            if (!moreItem) {
                baseSize = ImageUtils.getInstance().baseWidth;
                TextScaler.setImageSize(icon, baseSize, ImageUtils.getInstance().baseHeight);
                icon.setScaleType(ImageView.ScaleType.FIT_XY);
                icon.setImageDrawable(loadDrawable(aItem.getAppItem(), aItem.getAvatarRef()));
                if (moreClickListener != null) {
                    // The icon carries the AppItem so the shared more listener can tell which
                    // application was tapped.
                    icon.setTag(aItem.getAppItem());
                    icon.setOnClickListener(moreClickListener);
                }
            }
            icon.setVisibility(moreItem ? View.GONE : View.VISIBLE);
        }
        ImageView statusIcon = aHolder.statusIcon;
        if (statusIcon != null) {
            if (!moreItem) {
                baseSize = ImageUtils.getInstance().baseWidth;
                TextScaler.setImageSize(statusIcon, baseSize, ImageUtils.getInstance().baseHeight);
                statusIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                // The status icon shows the default icon for the element found by id and type, not
                // the item's avatar.
                statusIcon.setImageDrawable(loadPlaceholder(aItem.getAppItem()));
                if (moreClickListener != null) {
                    statusIcon.setTag(aItem.getAppItem());
                    statusIcon.setOnClickListener(moreClickListener);
                }
            }
            statusIcon.setVisibility(moreItem ? View.GONE : View.VISIBLE);
        }
        View mainLayout = aHolder.mainLayout;
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }
        LinearLayout clickLayout = aHolder.clickLayout;
        if (clickLayout != null) {
            // A "more" row centres its button both ways, while application rows centre only
            // vertically.
            clickLayout.setGravity(moreItem ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            // Tagged with the whole ApplicationItem, so itemClickListener can read the tapped row,
            // including its moreItem flag.
            clickLayout.setTag(aItem);
        }
        View textLayout = aHolder.textLayout;
        if (textLayout != null) {
            textLayout.setVisibility(moreItem ? View.GONE : View.VISIBLE);
        }
        LinearLayout moreLayout = aHolder.moreLayout;
        if (moreLayout != null) {
            moreLayout.setGravity(Gravity.CENTER);
            moreLayout.setVisibility(moreItem ? View.VISIBLE : View.GONE);
        }
        TextView moreText = aHolder.moreText;
        // The button text is styled only for "more" rows; on application rows its layout is hidden
        // and the text is left as it was.
        if (moreText != null && moreItem) {
            TextScaler.setTypefaceRecursive(moreText, activity);
            TextScaler.setTextSize(aHolder.moreText, FontSettingsPanel.getContactUserNameSize());
            aHolder.moreText.setTypeface(aHolder.moreText.getTypeface(), Typeface.BOLD);
            aHolder.moreText.setText("Ещё");
            Drawable bgDrawable = ImageUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (bgDrawable != null) {
                DrawableUtils.setBackground(aHolder.moreText, bgDrawable);
            }
            // With dp as 5 dp in pixels, the button gets 20 dp of padding left and right and 5 dp
            // top and bottom.
            int dp = TextScaler.dpToPx(5.0f, activity);
            aHolder.moreText.setPadding(dp * 4, dp, dp * 4, dp);
            aHolder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
        }
        TextView nameText = aHolder.nameText;
        if (nameText != null) {
            if (!moreItem) {
                TextScaler.applyDefaultStyle(nameText, activity);
                TextScaler.setTextSize(nameText, FontSettingsPanel.getContactUserNameSize());
                nameText.setText(aItem.getAppItem().name);
            }
            nameText.setVisibility(moreItem ? View.GONE : View.VISIBLE);
        }
        TextView parentNameText = aHolder.parentNameText;
        if (parentNameText != null) {
            if (!moreItem) {
                TextScaler.applyDefaultStyle(parentNameText, activity);
                TextScaler.setTextSize(parentNameText, FontSettingsPanel.getContactOrgNameSize());
                // Null falls back to the group's title with the "Сервис " prefix, a non-empty name
                // gets the same prefix, and an empty string stays empty. For example, "Mail"
                // becomes "Сервис Mail", while a null name with no group stays null.
                String parentNameStr = aItem.getParentName();
                if (parentNameStr == null) {
                    Element parent = aItem.getAppItem().group;
                    if (parent != null) {
                        SessionManager.archiveMessage(parent);
                        parentNameStr = "Сервис " + parent.getTitle();
                    }
                } else if (parentNameStr.length() > 0) {
                    parentNameStr = "Сервис " + parentNameStr;
                }
                parentNameText.setText(TextUtils2.defaultIfNull(parentNameStr, ""));
                // A null name hides the line with INVISIBLE, so it still takes its space, while an
                // empty string leaves the line visible and blank.
                parentNameText.setVisibility(parentNameStr != null ? View.VISIBLE : View.INVISIBLE);
            } else {
                parentNameText.setVisibility(View.GONE);
            }
        }
        if (aHolder.bottomLine != null) {
            // With a density of 2 and a baseWidth of 48 px, the margin is 2 + 48 + 20 = 70 px, so
            // the line starts past the icon; on "more" rows baseSize is 0, though the line is
            // hidden there.
            int leftMargin = TextScaler.dpToPx(1.0f, activity) + baseSize + TextScaler.dpToPx(10.0f, activity);
            setLeftMargin(aHolder.bottomLine, leftMargin);
            aHolder.bottomLine.setVisibility(moreItem ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns null without an AppItem. A null ref builds the element's default avatar with no
     * caching. Otherwise a non-empty ref is first looked up in the cache, and on a miss the avatar
     * is built from the ref, stored under that ref and noted in drawableKeys against the new
     * element.
     */
    private Drawable loadDrawable(AppItem aAppItem, String aAvatarRef) {
        Element curElement;
        Drawable image = null;
        if (aAppItem != null) {
            if (aAvatarRef != null) {
                if (drawableCache != null && aAvatarRef.length() > 0) {
                    synchronized (drawableCache) {
                        image = drawableCache.get(aAvatarRef);
                    }
                }
                if (image == null) {
                    curElement = ElementFactory.createElement(aAppItem.elementId, aAppItem.elementType, aAppItem.name);
                    image = curElement.getAvatarWith(aAvatarRef).state;
                    if (drawableCache != null) {
                        synchronized (drawableCache) {
                            drawableCache.put(aAvatarRef, image);
                        }
                    }
                    if (drawableKeys != null) {
                        synchronized (drawableKeys) {
                            drawableKeys.put(curElement, aAvatarRef);
                        }
                    }
                }
            } else {
                image = Element.getAvatarDrawable(ElementFactory.createElement(aAppItem.elementId, aAppItem.elementType, aAppItem.name));
            }
        }
        return image;
    }

    /**
     * Looks up the element by id and type and returns its default icon, or null when there is no
     * AppItem.
     */
    private Drawable loadPlaceholder(AppItem aAppItem) {
        if (aAppItem != null) {
            Element clientElement = ElementFactory.getElement(aAppItem.elementId, aAppItem.elementType);
            return DefaultIconFactory.getIcon(clientElement, false);
        }
        return null;
    }

    /**
     * Edits the view's existing layout params in place and does nothing when the view has none
     * yet; only the left margin is kept, and the other three margins become 0.
     */
    private void setLeftMargin(LinearLayout aElement, int aMargin) {
        if (aElement != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aElement.getLayoutParams();
            if (params != null) {
                params.setMargins(aMargin, 0, 0, 0);
            }
        }
    }

    /**
     * Child views of one row, found once when the row is inflated and reused every time the row is
     * recycled.
     */
    public static final class ViewHolder {
        ImageView icon;
        ImageView statusIcon;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView nameText;
        TextView parentNameText;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

}
