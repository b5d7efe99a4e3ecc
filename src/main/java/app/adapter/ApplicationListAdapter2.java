/*
 * Binds a list of ApplicationItem2 rows into recycled row views of one layout. When no view is
 * being recycled, getView inflates the layout, keeps its child views in an ApplicationViewHolder
 * stored as the view's tag and attaches the two click listeners. On every call bindItem then
 * restyles each cached view for the current item. Items flagged moreItem become a centred label
 * with the icon and texts hidden, and other items show an icon, a name and an optional parent
 * name. Icon drawables are read from and added to drawableCache, and urlByKeyMap gets the avatar
 * key used for an element; both maps come from the constructor and each access synchronizes on the
 * map itself.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.model.Element;
import app.model.ElementFactory;
import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class ApplicationListAdapter2 extends BaseItemAdapter {

    private final Activity activity;
    private List<ApplicationItem2> applications;
    /**
     * Avatar drawables keyed by avatar key. When null, nothing is read from or stored in a cache.
     */
    private HashMap<String, Drawable> drawableCache;
    /**
     * Maps an element to the avatar key it was drawn with. Written only when a freshly built
     * avatar is cached.
     */
    private HashMap<Element, String> urlByKeyMap;
    /**
     * Both listeners are attached once, when a row view is inflated, so all rows share the same
     * instances.
     */
    View.OnClickListener iconClickListener = null;
    View.OnClickListener itemClickListener = null;

    public ApplicationListAdapter2(Activity activity, List<ApplicationItem2> applications, View.OnClickListener itemClickListener, View.OnClickListener iconClickListener, HashMap<String, Drawable> drawableCache, HashMap<Element, String> urlByKeyMap) {
        super(activity, R.layout.one_application_item_layout);

        this.activity = activity;
        this.applications = applications;
        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.drawableCache = drawableCache;
        this.urlByKeyMap = urlByKeyMap;
    }

    /**
     * Child views of one inflated row, found once in getView. Any field is null if the layout
     * lacks that id, and bindItem checks each one before use.
     */
    public static final class ApplicationViewHolder {
        ImageView iconView;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView nameView;
        TextView parentNameView;
        LinearLayout mainLayout;
        LinearLayout clickLayout;

        LinearLayout bottomLine;
    }

    /**
     * Sets the left margin to value and zeroes the other three margins, changing the existing
     * LinearLayout.LayoutParams in place. It does nothing if the layout or its params are null,
     * and the cast needs the layout's params to be LinearLayout ones.
     */
    private void setLeftMargin(LinearLayout layout, int value) {
        if (layout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
            if (params != null) {
                params.setMargins(value, 0, 0, 0); // left, top, right, bottom
            }
        }
    }

    /**
     * Views are recycled, so each branch sets the visibility, text and style a previous item may
     * have left. iconWidth records how wide the shown icon is and feeds the bottom line's left
     * margin at the end; it is 0 whenever no icon is shown.
     */
    private void bindItem(ApplicationViewHolder holder, ApplicationItem2 item) {

        boolean isFolder = item.moreItem;
        int iconWidth;

        if (holder.iconView != null) {
            if (!isFolder) {
                // The icon is sized from ImageUtils' base dimensions and stretched to fill them.
                iconWidth = ImageUtils.getInstance().baseWidth;
                TextScaler.setImageSize(holder.iconView, iconWidth, ImageUtils.getInstance().baseHeight);
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

                Drawable apiDrawable = null;
                // An item backed by an application element takes that element's avatar directly
                // and skips the cache.
                if (item.getApplication() != null) {
                    Element.AvatarResult avatarResult = item.getApplication().getAvatarWith(null);
                    apiDrawable = avatarResult.avatarDrawable;
                } else {
                    String avatarKey = item.getAvatarKey();
                    Drawable drawable = null;
                    // A null or empty key skips the lookup, so such items rebuild their avatar on
                    // every bind.
                    if (this.drawableCache != null && avatarKey != null && avatarKey.length() > 0) {
                        synchronized (drawableCache) {
                            drawable = drawableCache.get(avatarKey);
                        }
                    }
                    if (drawable == null) {
                        // On a cache miss the element is resolved from the item's id, type and
                        // name and is asked for the avatar at avatarKey.
                        Element contact = ElementFactory.findElement(item.getId(), item.getType(), item.getName());
                        Element.AvatarResult avatarResult = contact.getAvatarWith(avatarKey);
                        drawable = avatarResult.avatarDrawable;
                        // Only results flagged avatarNeedsRounding are cached and recorded; all
                        // other results are rebuilt each time the row is bound.
                        if (avatarResult.avatarNeedsRounding) {
                            if (drawableCache != null) {
                                synchronized (drawableCache) {
                                    drawableCache.put(avatarKey, drawable);
                                }
                            }
                            if (urlByKeyMap != null) {
                                synchronized (urlByKeyMap) {
                                    urlByKeyMap.put(contact, avatarKey);
                                }
                            }
                        }
                    }
                    apiDrawable = drawable;
                }
                holder.iconView.setImageDrawable(apiDrawable);
                // The icon listener is shared by all rows, so this tag is what ties a click to the
                // current item.
                holder.iconView.setTag(item);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
                // No icon is shown, so the bottom line margin below gets no icon width.
                iconWidth = 0;
            }
        } else {
            // Without an icon view in the layout, the margin also ignores the icon.
            iconWidth = 0;
        }

        if (holder.mainLayout != null) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.clickLayout != null) {
            // Folder items centre their content; other items only centre it vertically.
            holder.clickLayout.setGravity(isFolder ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.clickLayout.setTag(item);
        }

        if (holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER);
            holder.moreLayout.setVisibility(isFolder ? View.VISIBLE : View.GONE);
        }

        if (holder.moreText != null) {
            if (isFolder) {
                // Only folder items style moreText. For other items its container is hidden, so
                // styling left over from a recycled row is not visible.
                TextScaler.setTypefaceRecursive(holder.moreText, activity);
                TextScaler.setTextSize(holder.moreText, FontSettingsPanel.getContactUserNameSize());

                holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
                holder.moreText.setText("Ещё");
                Drawable d = ImageUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (d != null) {
                    DrawableUtils.setBackground(holder.moreText, d);
                }

                // scale is 5dp in pixels, which gives 20dp padding left and right and 5dp top and
                // bottom; at density 2 that is 40 and 10 px.
                int scale = TextScaler.dpToPx(5.f, activity);
                holder.moreText.setPadding(scale * 4, scale, scale * 4, scale);
                holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        if (holder.textLayout != null) {
            holder.textLayout.setVisibility(isFolder ? View.GONE : View.VISIBLE);
        }

        if (holder.nameView != null) {
            // Only non-folder items fill the name view. Folder items just hide it on the line
            // after this block.
            if (!isFolder) {
                DrawableUtils.setBackground(holder.nameView, null);
                TextScaler.setTypefaceRecursive(holder.nameView, activity);
                TextScaler.setTextSize(holder.nameView, FontSettingsPanel.getContactUserNameSize());

                String rowColor = isFolder ? "#FFFFFF" : "#000000";

                holder.nameView.setText(item.getName());
                holder.nameView.setPadding(0, 0, 0, 0);

                holder.nameView.setTextColor(Color.parseColor(rowColor));
            }
            holder.nameView.setVisibility(isFolder ? View.GONE : View.VISIBLE);
        }

        if (holder.parentNameView != null) {
            if (isFolder) {
                holder.parentNameView.setVisibility(View.GONE);
            } else {
                TextScaler.setTypeface(holder.parentNameView, activity);
                TextScaler.setTextSize(holder.parentNameView, FontSettingsPanel.getContactOrgNameSize());

                String parentName = item.getParentName();

                // defaultIfNull keeps the text non-null, and the view is hidden when the parent
                // name is null or empty.
                holder.parentNameView.setText(TextUtils2.defaultIfNull(parentName, ""));
                holder.parentNameView.setVisibility(parentName != null && parentName.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        if (holder.bottomLine != null) {
            // scale5 holds 1dp and scale10 holds 10dp in pixels. The margin is their sum plus
            // iconWidth; at density 2 with iconWidth 48 that is 2 + 20 + 48 = 70.
            int scale5 = TextScaler.dpToPx(1f, activity);
            int scale10 = TextScaler.dpToPx(10f, activity);
            int maginLeft = scale10 + scale5 + iconWidth;
            setLeftMargin(holder.bottomLine, maginLeft);

            holder.bottomLine.setVisibility(isFolder ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        // The caller's list is kept by reference, so edits to it are seen here. It must not be
        // null.
        return this.applications.size();
    }

    @Override
    public Object getItem(int position) {
        return this.applications.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is clickable, including folder rows.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationItem2 item = (ApplicationItem2)getItem(position);
        // A null entry returns convertView unchanged, which is null when no view is being
        // recycled.
        if (item == null) {
            return convertView;
        }
        ApplicationViewHolder viewHolder;
        // A new view is inflated, its children are cached and its listeners attached. A recycled
        // view already carries its holder and listeners in its tag.
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(activity);
            convertView = inflater.inflate(R.layout.one_application_item_layout, parent, false);

            viewHolder = new ApplicationViewHolder();
            viewHolder.iconView = (ImageView)convertView.findViewById(R.id.applicationItemImage);
            viewHolder.moreLayout = (LinearLayout)convertView.findViewById(R.id.applicationItemMoreLayout);
            viewHolder.moreText = (TextView)convertView.findViewById(R.id.applicationItemMoreText);
            viewHolder.textLayout = (LinearLayout)convertView.findViewById(R.id.applicationItemTextLayout);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.applicationItemName);
            viewHolder.parentNameView = (TextView)convertView.findViewById(R.id.applicationItemParentName);
            viewHolder.mainLayout = (LinearLayout)convertView.findViewById(R.id.applicationItemMainLayout);
            viewHolder.clickLayout = (LinearLayout)convertView.findViewById(R.id.applicationItemClickLayout);
            viewHolder.bottomLine = (LinearLayout)convertView.findViewById(R.id.applicationItemBottomLine);

            if (itemClickListener != null) {
                if (viewHolder.clickLayout != null) {
                    viewHolder.clickLayout.setOnClickListener(itemClickListener);
                }
            }
            if (iconClickListener != null) {
                if (viewHolder.iconView != null) {
                    viewHolder.iconView.setOnClickListener(iconClickListener);
                }
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ApplicationViewHolder)convertView.getTag();
        }

        // Binding runs on every call, for new and recycled views alike.
        bindItem(viewHolder, item);

        return convertView;
    }
}
