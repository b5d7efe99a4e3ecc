/*
 * Backs a WebDAV resource list, one row per WebDavItem. Active items get a scaled background
 * drawable and no foreground icon, centred in the icon slot by side margins. Other items get an
 * extension-based icon over a circle and, in multi-select mode, a date and size line. getView only
 * inflates and caches views; the static createHolder and bind do the work and take every input as
 * a parameter, so a row can be built without an adapter instance. Taps on the caption, content,
 * date/size and whole-row areas go to the item listener. The menu areas go to the menu listener,
 * with the item stored in the view's tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.contacts.TabsController;
import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;
import app.ui.DrawableUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class WebdavResAdapter extends ArrayAdapter {
    /**
     * Receives the item of the tapped row; bind wires it to the content, date/size, caption and
     * whole-row views.
     */
    public interface OnItemClickListener {
        void onItemClick(WebDavItem item);
    }

    /**
     * Each field is whatever findViewById returned, so it can be null; bind checks most of them
     * before use.
     */
    public final static class ViewHolder {
        ImageView image;
        TextView caption;
        RelativeLayout menuBtnLayout;
        ImageView menuBtn;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;
        LinearLayout dateSizeLayout;
        TextView dateView;
        TextView sizeView;
        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;
    }

    private List<WebDavItem> items;
    private OnItemClickListener itemClickListener;
    private View.OnClickListener menuClickListener;
    private final BaseActivity activity;
    /**
     * Controls both multi-select mode and whether non-active rows show their date and size line.
     */
    private boolean multiSelect;

    public WebdavResAdapter(BaseActivity context, List<WebDavItem> objects, OnItemClickListener itemListener, View.OnClickListener menuListener, boolean multiSelect) {
        super(context, R.layout.one_webdav_res_row_layout);
        this.activity = context;
        this.items = objects;
        this.itemClickListener = itemListener;
        this.menuClickListener = menuListener;
        this.multiSelect = multiSelect;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only a real change triggers notifyDataSetChanged, so setting the same value redraws nothing.
     */
    public void setMultiSelect(boolean multiSelect) {
        if (multiSelect != this.multiSelect) {
            this.multiSelect = multiSelect;
            notifyDataSetChanged();
        }
    }

    /** date and size of files are shown in the same mode as the multi-selection columns */
    public void setShowDateAndSize(boolean show) {
        setMultiSelect(show);
    }

    /**
     * Maps a file name to a drawable ref by its lowercased extension. For example, "Report.DOCX"
     * gives "docx" and the word ref, and "photo.png" gives "vmg_file_icon_png". Null, empty,
     * dotless and trailing-dot names such as "README" or "archive." get the default ref.
     */
    public static String iconForFileName(String fileName) {
        if (fileName != null && fileName.length() != 0) {
            int lastPointPos = fileName.lastIndexOf(".");
            // The check excludes names with no dot and names ending in a dot; a leading dot such
            // as ".zip" still yields the extension "zip".
            if (lastPointPos >= 0 && lastPointPos != fileName.length() - 1) {
                // Lowercasing makes the switch below case-insensitive.
                String ext = fileName.substring(lastPointPos + 1).toLowerCase();
                if (ext.length() == 0) {
                    return "vmg_notes_file";
                }

                switch (ext) {
                    case "png":
                    case "jpg":
                    case "gif":
                    case "tif":
                    case "bmp":
                    case "svg":
                    case "ai":
                    case "psd":
                    case "wmf":
                    case "eps":
                    case "raw":
                    case "cdr":
                    case "xml":
                    case "css":
                    case "html":
                    case "rtf":
                    case "txt":
                    case "mp3":
                    case "wav":
                    case "wma":
                    case "aiff":
                    case "aac":
                    case "ac3":
                    case "ttf":
                    case "otf":
                    case "fon":
                    case "avi":
                    case "mp4":
                    case "divx":
                    case "flv":
                    case "mov":
                    case "mkv":
                    case "mpeg":
                    case "wmv":
                    case "apk":
                    case "exe":
                    case "hd":
                    case "torrent":
                    case "fla":
                    case "mid":
                    case "midi":
                    case "caf":
                    case "spx":
                    case "rmvb":
                    case "jar":
                    case "7z":
                    case "zip":
                    case "rar":
                    case "tiff":
                    case "jpeg":
                    case "pdf":
                        // The extension itself becomes part of the ref, so each listed extension
                        // needs a drawable named with it.
                        String imgRef = String.format("vmg_file_icon_%s", ext);
                        return imgRef;
                    case "doc":
                    case "docx":
                    case "dot":
                    case "dotx":
                    case "dotm":
                    case "docm":
                        return "vmg_public_file_word";
                    case "xls":
                    case "xlsx":
                    case "xlt":
                    case "xltx":
                    case "xltm":
                    case "xlsm":
                    case "xlsb":
                    case "xlam":
                    case "xlw":
                    case "xlr":
                        return "vmg_public_file_excel";
                    case "ppt":
                    case "pptx":
                    case "pot":
                    case "potx":
                    case "potm":
                    case "ppsx":
                    case "ppsm":
                    case "ppam":
                    case "pptm":
                    case "ppa":
                    case "pps":
                        return "vmg_public_file_powerpoint";
                    default:
                        return "vmg_notes_file";
                }
            }
        }
        return "vmg_notes_file";
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns transparent for a null or inactive item, the theme primary color for an active
     * highlighted item, and a fixed light color for any other active item. It is static and uses
     * the application context, so it works without an adapter.
     */
    public static int backgroundColor(WebDavItem item){
        if(item == null || !item.isActive()){
            return Color.TRANSPARENT;
        }
        if(item.isHighlighted()){
            return ResourceUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorPrimary);
        }
        return Color.parseColor("#E1E7F2");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final WebDavItem item = (WebDavItem) this.getItem(position);
        if (item == null) {
            return convertView;
        }

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.inflaterFor(activity);
            // Inflating against the parent without attaching gives the row layout params of the
            // parent's type; the list attaches it itself.
            convertView = inflater.inflate(R.layout.one_webdav_res_row_layout, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Adapter state is passed explicitly because bind is static and shared with callers
        // outside this adapter.
        bind(this.activity, item, holder, position, this.getCount(), this.items, this.itemClickListener, this.menuClickListener, this.multiSelect);

        return convertView;
    }

    /**
     * A null view yields a null holder, which bind treats as nothing to draw.
     */
    public static ViewHolder createHolder(View convertView) {
        if (convertView == null) {
            return null;
        }
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) convertView.findViewById(R.id.oneWebdavResImageView);
        holder.caption = (TextView) convertView.findViewById(R.id.oneWebdavResCaptionTextView);
        holder.menuBtnLayout = (RelativeLayout) convertView.findViewById(R.id.oneWebdavResMenuBtnLayout);
        holder.menuBtn = (ImageView) convertView.findViewById(R.id.oneWebdavResMenuBtn);
        holder.totalLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResTotalLayout);
        holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResContentLayout);
        holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.oneWebdavResImageRelativeLay);
        holder.bottomLineLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResBottomLineLayout);
        holder.bottomLineTopColor = (ImageView) convertView.findViewById(R.id.oneWebdavResBottomLineTopColor);
        holder.bottomLineBottomColor = (ImageView) convertView.findViewById(R.id.oneWebdavResBottomLineBottomColor);
        holder.dateSizeLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResDateSizeLayout);
        holder.dateView = (TextView) convertView.findViewById(R.id.oneWebdavResDateTextView);
        holder.sizeView = (TextView) convertView.findViewById(R.id.oneWebdavResSizeTextView);
        return holder;
    }

    /**
     * Rebinds every part of a recycled row, because any view may still hold state from another
     * item. Order matters only in that bgColor and the click listener are built first and reused
     * for several views.
     */
    public static void bind(Context context, final WebDavItem item, ViewHolder holder, int position, int count, List<WebDavItem> items, final OnItemClickListener clickListener,
                            View.OnClickListener menuClickListener, boolean multiSelect) {
        if (holder == null) {
            return;
        }

        // A fresh listener captures this item on each bind, so a recycled row always reports the
        // item it now shows.
        View.OnClickListener oclBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(item);
                }
            }
        };

        // Computed once and applied to both the content and the whole-row layouts so they match.
        int bgColor = backgroundColor(item);

        final LinearLayout contentLayout = holder.contentLayout;
        if (contentLayout != null) {
            contentLayout.setOnClickListener(oclBtn);
            contentLayout.setBackgroundColor(bgColor);
        }

        boolean active = item.isActive();
        boolean highlighted = item.isHighlighted();
        final ImageView image = holder.image;
        if (image != null && holder.imageLayout != null) {
            int size = ResourceUtils.getInstance().getMaxSize();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.imageLayout.getLayoutParams();
            // Margins and padding are reset first, since a recycled row may carry a folder's
            // centring margins into a file row.
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            holder.imageLayout.setPadding(0, 0, 0, 0);
            if(active) {
                String bgRef = highlighted ? "$user_image;@drawable;vmg_empty_scale=1.3f;vmg_public_files_folder_up" : "$user_image;@drawable;vmg_empty_scale=1.3f;vmg_public_files_folder";
                // Clearing and hiding the foreground image leaves only the background drawable
                // visible for active items.
                image.setImageDrawable(null);
                image.setVisibility(View.GONE);
                DrawableUtils.setBackground(holder.imageLayout, ResourceUtils.getDrawableByRef(bgRef));
                // center the folder background inside the icon slot using side margins
                holder.imageLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // For example, size 120 and measured width 91 give dx 29; integer division gives
                // margin 14, so left is 14 and right is 15.
                int dx = size - holder.imageLayout.getMeasuredWidth();
                // With a wider layout, measured 130 against size 120 gives dx -10, and both
                // margins become 5.
                int margin = Math.abs(dx / 2);
                int leftMargin = margin;
                int rightMargin = Math.abs(dx) - margin;
                layoutParams.leftMargin = leftMargin;
                layoutParams.rightMargin = rightMargin;
            }
            else {
                String imgPath = iconForFileName(item.name);
                String ref = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", imgPath);
                // The icon view is forced to a size-by-size square, and CENTER draws the drawable
                // unscaled in its middle.
                ResourceUtils.setViewSize(image, size, size);
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageDrawable(ResourceUtils.getDrawableByRef(ref));
                image.setVisibility(View.VISIBLE);
                DrawableUtils.setBackground(holder.imageLayout, new TabsController.CircleDrawable("#E2E6F1"));
            }

            // The params are set again in both branches so the margin changes are applied to the
            // layout.
            holder.imageLayout.setLayoutParams(layoutParams);
        }

        if (holder.dateSizeLayout != null) {
            // Date and size show only in multi-select mode, only for non-active items, and only
            // when both text views exist.
            boolean dateInfoEnabled = multiSelect && !item.isActive() && holder.dateView != null && holder.sizeView != null;
            if (dateInfoEnabled) {
                float textSize = FontSettingsPanel.getMessagesDateSize();
                ViewUtils.applyDefaultStyle(holder.dateView, context);
                ViewUtils.setTextSize(holder.dateView, textSize);
                holder.dateView.setSingleLine(true);
                holder.dateView.setText(TextUtils2.formatIsoDateTime(item.date));

                ViewUtils.applyDefaultStyle(holder.sizeView, context);
                ViewUtils.setTextSize(holder.sizeView, textSize);
                holder.sizeView.setSingleLine(true);
                holder.sizeView.setText(TextUtils2.formatFileSize(item.size));
            }
            holder.dateSizeLayout.setVisibility(dateInfoEnabled ? View.VISIBLE : View.GONE);
            // The item is stored in the tag as well, although the click listener already captures
            // it.
            holder.dateSizeLayout.setTag(item);
            holder.dateSizeLayout.setOnClickListener(oclBtn);
        }

        final TextView tv = holder.caption;
        if (tv != null) {
            ViewUtils.applyDefaultStyle(tv, context);
            ViewUtils.setTextSize(holder.caption, FontSettingsPanel.getContactUserNameSize());
            // White text on a highlighted row, black otherwise.
            holder.caption.setTextColor(Color.parseColor(highlighted ? "#FFFFFF" : "#000000"));
            holder.caption.setTypeface(holder.caption.getTypeface(), Typeface.BOLD);
            holder.caption.setSingleLine(true);
            // MIDDLE truncation keeps both ends of the text, so the end of a long file name stays
            // visible; active rows cut at the end.
            holder.caption.setEllipsize(active ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);
            // A null name shows as empty text.
            holder.caption.setText(TextUtils2.defaultIfNull(item.name, ""));
            holder.caption.setTag(item);
            holder.caption.setOnClickListener(oclBtn);
        }

        final ImageView menuBtn = holder.menuBtn;
        // Highlighted rows skip this setup; their menu layout is made invisible below anyway.
        if (menuBtn != null && !highlighted) {
            menuBtn.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_message_menu"));
            menuBtn.setTag(item);
            menuBtn.setOnClickListener(menuClickListener);
        }

        // The tag and listener are set on the layout only when a menu listener is given.
        if(menuClickListener != null) {
            holder.menuBtnLayout.setTag(item);
            holder.menuBtnLayout.setOnClickListener(menuClickListener);
        }

        // INVISIBLE rather than GONE keeps the menu slot's space, so the caption width is the same
        // on highlighted rows.
        holder.menuBtnLayout.setVisibility(highlighted ? View.INVISIBLE : View.VISIBLE);

        LinearLayout totalLayout = holder.totalLayout;
        if (totalLayout != null) {
            ViewUtils.applyDefaultStyle(totalLayout, context);
            totalLayout.setOnClickListener(oclBtn);
            totalLayout.setBackgroundColor(bgColor);
        }

        final LinearLayout bottomLineLayout = holder.bottomLineLayout;
        if (bottomLineLayout != null) {
            // No separator under a highlighted row or the last row.
            boolean bottomLine = !highlighted && position != count - 1;
            // below a folder the separator is only shown when the next item is a folder too
            if (active && bottomLine && position < count - 1) {
                // For example, with four items, a folder at position 1 followed by a file at
                // position 2 gets no line, and one followed by a folder does; a null next item
                // keeps the line.
                final WebDavItem next = items.get(position + 1);
                if(next != null) {
                    bottomLine = next.isActive();
                }
            }
            // Converts 5dp to pixels for the current density, used as the separator's left inset.
            int dp5 = ViewUtils.dpToPx(5.0f, context);
            bottomLineLayout.setPadding(dp5, 0, 0, 0);
            // INVISIBLE keeps the separator's height, so rows stay the same height with or without
            // the line.
            bottomLineLayout.setVisibility(bottomLine ? View.VISIBLE : View.INVISIBLE);
            if(bottomLine) {
                View topColor = holder.bottomLineTopColor;
                // Active rows use one shade for both strips; other rows use two different shades
                // for the top and bottom strips.
                if (topColor != null) topColor.setBackgroundColor(Color.parseColor(active ? "#F3F4F7" : "#DEE5EB"));
                View bottomColor = holder.bottomLineBottomColor;
                if (bottomColor != null) bottomColor.setBackgroundColor(Color.parseColor(active ? "#F3F4F7" : "#D3D7DD"));
            }
        }
    }
}
