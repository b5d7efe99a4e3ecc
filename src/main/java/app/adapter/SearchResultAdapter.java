/*
 * Binds a list of CatalogRow objects to one inflated layout that holds three sections: a "more"
 * button, a history entry and a local search result. Each bind shows one section and hides the
 * other two. Views are recycled through a ViewHolder stored in the view's tag. Each clickable view
 * is tagged with its row, so one shared item listener can tell which row was tapped, and the
 * avatar gets its own listener. Avatars are looked up in a URL-keyed drawable cache that the
 * caller shares and that is locked on the map itself. On a miss, the element supplies the avatar,
 * and cacheable results are stored in both shared maps.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.contacts.FontSettingsPanel;
import app.model.Element;
import app.model.ElementFactory;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * The base class is given no list, so getCount and getItem are overridden to read items directly.
 */
public class SearchResultAdapter extends ArrayAdapter {
    private List<CatalogRow> items = null;
    private LayoutInflater inflater = null;
    /**
     * Shared with the caller; every read and write here synchronizes on the map object.
     */
    private HashMap<String, Drawable> drawableCache = null;
    /**
     * Records the avatar URL last cached for each element.
     */
    private HashMap<Element, String> urlByCategory = null;
    private View.OnClickListener itemClickListener = null;
    private View.OnClickListener avatarClickListener = null;
    private BaseActivity context = null;

    public SearchResultAdapter(final BaseActivity context,
                               final List<CatalogRow> items,
                               final View.OnClickListener itemClickListener,
                               final View.OnClickListener avatarClickListener,
                               final HashMap<String, Drawable> drawableCache,
                               final HashMap<Element, String> urlByCategory) {
        super(context, R.layout.global_search_item_layout);
        this.items = items;
        this.inflater = BaseActivity.inflaterFor(context);
        this.context = context;
        this.drawableCache = drawableCache;
        this.urlByCategory = urlByCategory;
        this.itemClickListener = itemClickListener;
        this.avatarClickListener = avatarClickListener;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows.
        return ((items == null) ? 0 : items.size());
    }

    @Override
    public Object getItem(int position) {
        // Positions outside the list throw from List.get, as the adapter expects only positions
        // below getCount.
        return ((items == null) ? null : items.get(position));
    }

    /**
     * Holds the lookups from findViewById so recycled rows skip them. Any field can be null if the
     * layout lacks that id, so every use checks for null first.
     */
    public static final class ViewHolder {
        LinearLayout totalLayout = null;
        LinearLayout historyMoreLayout = null;
        TextView moreCaption = null;
        LinearLayout historyLayout = null;
        LinearLayout historyCaptionLayout = null;
        TextView historyCaption = null;
        LinearLayout resultLayout = null;
        ImageView resultAvatar = null;
        TextView resultCaption = null;
        TextView resultSubCaption = null;
    }

    @Override
    public View getView(final int position, final View reusedView, final ViewGroup parent) {
        final CatalogRow row = (CatalogRow)this.getItem(position);
        // A missing row returns the recycled view unchanged, which may be null.
        if (row == null) {
            return reusedView;
        }

        this.getCount();

        // The "more" flag is checked first in the branches below, so a row marked both "more" and
        // history is drawn as "more". Results show only when neither flag is set.
        final boolean showResults = (!row.isHistory && !row.isMore);
        final boolean showMoreDialogs = row.isMore;
        final boolean showHistoryEntry = row.isHistory;
        View view = reusedView;
        final ViewHolder holder;

        if (view == null) {
            // создаём новую строку и находим её элементы

            final LayoutInflater inflater = BaseActivity.inflaterFor(this.context);
            // Inflating with the parent but without attaching gives the row layout params that fit
            // the parent; the list attaches it itself.
            view = inflater.inflate(R.layout.global_search_item_layout, parent, false);

            holder = new ViewHolder();
            holder.totalLayout = view.findViewById(R.id.globalSearchItemTotalLayout);
            holder.historyMoreLayout = view.findViewById(R.id.globalSearchItemHistoryMoreLayout);
            holder.moreCaption = view.findViewById(R.id.globalSearchItemMoreCaption);
            holder.historyLayout = view.findViewById(R.id.globalSearchItemHistoryLayout);
            holder.historyCaptionLayout = view.findViewById(R.id.globalSearchItemHistoryCaptionLayout);
            holder.historyCaption = view.findViewById(R.id.globalSearchItemHistoryCaption);
            holder.resultLayout = view.findViewById(R.id.globalSearchItemResultLayout);
            holder.resultCaption = view.findViewById(R.id.globalSearchItemResultCaption);
            holder.resultSubCaption = view.findViewById(R.id.globalSearchItemResultSubCaption);
            holder.resultAvatar = view.findViewById(R.id.globalSearchItemResultAvatar);

            view.setTag(holder);
        }
        else {
            // иначе извлекаем из тега

            holder = (ViewHolder)view.getTag();
        }

        if (holder.totalLayout != null) {
            // Set on every bind because a recycled view may carry whatever an earlier row set.
            holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.historyMoreLayout != null) {
            // Visibility is reset on every bind so a view recycled from another kind of row does
            // not keep stale sections visible.
            holder.historyMoreLayout.setVisibility(showMoreDialogs ? View.VISIBLE : View.GONE);
            if (showMoreDialogs) {
                // The row tag lets itemClickListener recover the row through getTag.
                holder.historyMoreLayout.setTag(row);
                holder.historyMoreLayout.setOnClickListener(this.itemClickListener);
            }
        }
        if (holder.historyLayout != null) {
            holder.historyLayout.setVisibility(showHistoryEntry ? View.VISIBLE : View.GONE);
        }
        if (holder.resultLayout != null) {
            holder.resultLayout.setVisibility(showResults ? View.VISIBLE : View.GONE);
        }

        if (showMoreDialogs) {
            if (holder.moreCaption == null) {
                return view;
            }

            // кнопка «Ещё»

            TextScaler.setTypefaceRecursive(holder.moreCaption, this.context);
            TextScaler.setTextSize(holder.moreCaption, app.contacts.FontSettingsPanel.getContactUserNameSize());
            holder.moreCaption.setTypeface(holder.moreCaption.getTypeface(), Typeface.BOLD);
            holder.moreCaption.setText("Ещё");

            final Drawable background = app.ui.ImageUtils.loadDrawable(this.context, R.drawable.create_talvovan_community_btn_more_rounded);
            if (background != null) {
                app.ui.DrawableUtils.setBackground(holder.moreCaption, background);
            }

            // The base unit is 5 dp, so the button gets 20 dp of horizontal padding and 5 dp of
            // vertical padding.
            int sizeInPixels = TextScaler.dpToPx(5.0f, this.context);
            holder.moreCaption.setPadding(sizeInPixels * 4, sizeInPixels, sizeInPixels * 4, sizeInPixels);
            holder.moreCaption.setTextColor(Color.parseColor("#FFFFFF"));

            holder.moreCaption.setTag(row);
            holder.moreCaption.setOnClickListener(this.itemClickListener);
        }
        else if (showHistoryEntry) {

            // запись истории

            if (holder.historyLayout == null) {
                return view;
            }

            holder.historyLayout.setTag(row);
            holder.historyLayout.setOnClickListener(this.itemClickListener);
            holder.historyLayout.setVisibility(showHistoryEntry ? View.VISIBLE : View.GONE);

            final int paddingInPixels = TextScaler.dpToPx(5.0f, this.context);
            // Secondary rows double the vertical padding, for example 5 dp becomes 10 dp;
            // horizontal padding is 10 dp either way.
            final int paddings = (row.isSecondary ? (paddingInPixels * 2) : paddingInPixels);

            if (holder.historyCaptionLayout != null) {
                holder.historyCaptionLayout.setTag(row);
                holder.historyCaptionLayout.setOnClickListener(this.itemClickListener);
                holder.historyCaptionLayout.setPadding(paddingInPixels * 2, paddings, paddingInPixels * 2, paddings);
            }

            if (holder.historyCaption != null) {
                holder.historyCaption.setTag(row);
                holder.historyCaption.setOnClickListener(this.itemClickListener);

                TextScaler.setTypefaceRecursive(holder.historyCaption, this.context);
                float sizeInPoints = app.contacts.FontSettingsPanel.getContactUserNameSize();
                holder.historyCaption.setTextColor(Color.parseColor("#000000"));

                // Secondary rows use 75 percent of the name size (16 becomes 12) and a gray color.
                // Color and size are set on every bind so recycled captions do not keep them.
                if (row.isSecondary) {
                    sizeInPoints *= 0.75f;
                    holder.historyCaption.setTextColor(Color.parseColor("#A4A6AC"));
                }

                TextScaler.setTextSize(holder.historyCaption, sizeInPoints);
                holder.historyCaption.setText(row.caption);
            }
        }
        else {
            if (holder.resultLayout == null) {
                return view;
            }

            // результаты локального поиска

            holder.resultLayout.setTag(row);
            holder.resultLayout.setOnClickListener(this.itemClickListener);

            TextScaler.dpToPx(5.0f, this.context);

            // The element's color string must be one Color.parseColor accepts, such as #RRGGBB, or
            // parsing throws. It colors both the caption and the sub-caption.
            final String hexColor = Element.getColorOf(ElementFactory.find(row.elementType, row.elementId, row.caption));

            if (holder.resultCaption != null) {
                holder.resultCaption.setTag(row);
                holder.resultCaption.setOnClickListener(this.itemClickListener);

                TextScaler.setTypefaceRecursive(holder.resultCaption, this.context);
                float sizeInPoints = app.contacts.FontSettingsPanel.getContactUserNameSize();
                holder.resultCaption.setTextColor(Color.parseColor(hexColor));

                TextScaler.setTextSize(holder.resultCaption, sizeInPoints);
                holder.resultCaption.setText(row.caption);
            }

            if (holder.resultSubCaption != null) {
                holder.resultSubCaption.setTag(row);
                holder.resultSubCaption.setOnClickListener(this.itemClickListener);

                TextScaler.setTypefaceRecursive(holder.resultSubCaption, this.context);
                // The sub-caption uses the organization-name size rather than the user-name size.
                float sizeInPoints = app.contacts.FontSettingsPanel.getContactOrgNameSize();
                holder.resultSubCaption.setTextColor(Color.parseColor(hexColor));

                TextScaler.setTextSize(holder.resultSubCaption, sizeInPoints);
                holder.resultSubCaption.setText(row.subCaption);
            }

            if (holder.resultAvatar == null) {
                return view;
            }

            final String avatarUrl = row.avatarUrl;
            Drawable drawable = null;

            // если есть кэш, то проверяем его

            if (this.drawableCache != null && avatarUrl != null && avatarUrl.length() > 0) {
                synchronized (this.drawableCache) {
                    drawable = this.drawableCache.get(avatarUrl);
                }
            }

            // в кэше нет, получаем изображение у элемента

            if (drawable == null) {
                // The element lookup uses the same type, id and caption as the color lookup above.
                final Element category = ElementFactory.find(row.elementType, row.elementId, row.caption);
                final Element.AvatarResult result = category.getAvatarWith(avatarUrl);
                drawable = result.avatarDrawable;

                // Only results flagged this way are stored; others are rebuilt on every bind.
                if (result.avatarNeedsRounding) {
                    // изображение можно кэшировать

                    if (this.drawableCache != null) {
                        synchronized (this.drawableCache) {
                            this.drawableCache.put(avatarUrl, drawable);
                        }
                    }

                    if (this.urlByCategory != null) {
                        synchronized (this.urlByCategory) {
                            // Keeps the URL the element's avatar was cached under, for whoever
                            // owns the shared map.
                            this.urlByCategory.put(category, avatarUrl);
                        }
                    }
                }
            }

            // Set even when drawable is null, so a recycled avatar view does not keep the previous
            // row's image.
            holder.resultAvatar.setImageDrawable(drawable);

            holder.resultAvatar.setTag(row);
            // Avatar taps go to a separate listener from the rest of the row, but the tag is still
            // the row.
            holder.resultAvatar.setOnClickListener(this.avatarClickListener);
        }

        return view;
    }
}
