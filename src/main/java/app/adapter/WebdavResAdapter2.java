/*
 * Lists download items (files and folders) in a ListView with a menu button and a sync status icon
 * on each row. getView inflates a row once, stores a RowHolder in its tag and reuses it, then
 * hands all binding to the static bindRow. Because createHolder and bindRow are static, other
 * lists can reuse them without this adapter. Click and menu listeners are shared by all rows and
 * find their item through the tag set on the view they receive.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.contacts.DownloadsController.DownloadItem;
import app.contacts.FontSettingsPanel;
import app.contacts.TabsController.CircleDrawable;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.DrawableUtils;
import app.ui.ResourceUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class WebdavResAdapter2 extends ArrayAdapter {

	private final BaseActivity activity;
	private List<DownloadItem> items;
	private View.OnClickListener clickListener;
	private View.OnClickListener menuClickListener;
	/**
	 * When true, bindRow shows a second, smaller italic line under the caption.
	 */
	private boolean showSource;

	public WebdavResAdapter2(final BaseActivity activity, List<DownloadItem> items, View.OnClickListener clickListener, View.OnClickListener menuClickListener, boolean showSource) {
		// Only the layout goes to the superclass. Count and items come from the overridden
		// getCount and getItem over the items field.
		super(activity, R.layout.one_webdav_res_row_layout);
		this.activity = activity;
		// The caller's list is kept by reference, not copied, so its changes show after
		// notifyDataSetChanged.
		this.items = items;
		this.clickListener = clickListener;
		this.menuClickListener = menuClickListener;
		this.showSource = showSource;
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
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DownloadItem item = (DownloadItem) getItem(position);
		// A null item returns the recycled view without binding it.
		if (item == null)
			return convertView;
		final RowHolder rowHolder;
		if (convertView == null) {
			convertView = BaseActivity.inflaterFor(activity).inflate(R.layout.one_webdav_res_row_layout, parent, false);
			rowHolder = createHolder(convertView);
			convertView.setTag(rowHolder);
		} else {
			rowHolder = (RowHolder) convertView.getTag();
		}
		bindRow(activity, item, rowHolder, position, getCount(), items, clickListener, menuClickListener, showSource);
		return convertView;
	} // View getView

	/**
	 * Returns null for a null view. Any view missing from the layout leaves its field null, and
	 * bindRow skips most such fields.
	 */
	public static RowHolder createHolder(final View convertView) {
		if (convertView == null) {
			return null;
		}
		RowHolder rowHolder = new RowHolder();
		rowHolder.icon = (ImageView) convertView.findViewById(R.id.oneWebdavResImageView);
		rowHolder.captionView = (TextView) convertView.findViewById(R.id.oneWebdavResCaptionTextView);
		rowHolder.sourceView = (TextView) convertView.findViewById(R.id.oneWebdavResSourceTextView);
		rowHolder.captionLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResCaptionLayout);
		rowHolder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.oneWebdavResStatusLayout);
		rowHolder.statusImage = (ImageView) convertView.findViewById(R.id.oneWebdavResStatusImg);
		rowHolder.menuButtonLayout = (RelativeLayout) convertView.findViewById(R.id.oneWebdavResMenuBtnLayout);
		rowHolder.menuButton = (ImageView) convertView.findViewById(R.id.oneWebdavResMenuBtn);
		rowHolder.totalLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResTotalLayout);
		rowHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResContentLayout);
		rowHolder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.oneWebdavResImageRelativeLay);
		rowHolder.bottomLineLayout = (LinearLayout) convertView.findViewById(R.id.oneWebdavResBottomLineLayout);
		rowHolder.topColorLine = (ImageView) convertView.findViewById(R.id.oneWebdavResBottomLineTopColor);
		rowHolder.bottomColorLine = (ImageView) convertView.findViewById(R.id.oneWebdavResBottomLineBottomColor);
		return rowHolder;
	} // RowHolder createHolder

	/**
	 * position, rowsCount and items are used only to decide the separator line below this row.
	 */
	public static void bindRow(final Context ctx, final DownloadItem item, final RowHolder rh, final int position, final int rowsCount,
							   final List<DownloadItem> items, final View.OnClickListener clickListener, final View.OnClickListener menuClickListener, final boolean showSource) {

		if (rh == null)
			return;
		// Items with no file are drawn as files.
		final boolean isFolder = (item.file != null && item.file.isDirectory());
		final int folderColor = folderColor(isFolder);
		if (rh.contentLayout != null) {
			rh.contentLayout.setBackgroundColor(folderColor);
		}
		if (rh.captionLayout != null) {
			rh.captionLayout.setTag(item);
			rh.captionLayout.setOnClickListener(clickListener);
		}
		final int iconSize = ResourceUtils.getInstance().getMaxSize();
		if (rh.icon != null && rh.imageLayout != null) {
			// A folder clears the icon view and draws its image as the background of the image
			// layout. A file gets a name-based icon, centred at the maximum size on a circle
			// background.
			if (isFolder) {
				final String iconRef = String.format("%s;%s;%s;%s", "$user_image", "@drawable", "vmg_empty_scale=1.0f", "vmg_mark_folder_simple");
				rh.icon.setImageDrawable(null);
				DrawableUtils.setBackground(rh.imageLayout, ResourceUtils.getDrawableByRef(iconRef));
			} else {
				final String iconRef = String.format("%s;%s;%s;%s", "$user_image", "@drawable", "vmg_empty_scale=1.5f", WebdavResAdapter.iconForFileName(item.fileName));
				ResourceUtils.setViewSize(rh.icon, iconSize, iconSize);
				rh.icon.setScaleType(ImageView.ScaleType.CENTER);
				rh.icon.setImageDrawable(ResourceUtils.getDrawableByRef(iconRef));
				rh.icon.setVisibility(View.VISIBLE);
				DrawableUtils.setBackground(rh.imageLayout, new CircleDrawable("#E2E6F1"));
			}
		}
		if (rh.captionView != null) {
			TextScaler.setTypefaceRecursive(rh.captionView, ctx);
			TextScaler.setTextSize(rh.captionView, FontSettingsPanel.getContactUserNameSize());
			rh.captionView.setTextColor(Color.parseColor("#000000"));
			rh.captionView.setTypeface(rh.captionView.getTypeface(), Typeface.BOLD);
			rh.captionView.setSingleLine(true);
			rh.captionView.setTag(item);
			rh.captionView.setOnClickListener(clickListener);
			// Middle truncation keeps the end of a file name, such as its extension, in view.
			// Folder names are cut at the end.
			rh.captionView.setEllipsize(isFolder ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);
			rh.captionView.setText(TextUtils2.defaultIfNull(item.fileName, ""));
		}
		if (rh.sourceView != null) {
			rh.sourceView.setVisibility(showSource ? View.VISIBLE : View.GONE);
			if (showSource) {
				TextScaler.setTypefaceRecursive(rh.sourceView, ctx);
				// The source line uses half the caption's text size.
				TextScaler.setTextSize(rh.sourceView, FontSettingsPanel.getContactUserNameSize() * 0.5f);
				rh.sourceView.setTextColor(Color.parseColor("#000000"));
				rh.sourceView.setTypeface(rh.sourceView.getTypeface(), Typeface.ITALIC);
				rh.sourceView.setSingleLine(true);
				rh.sourceView.setText(item.isStreamed);
				rh.sourceView.setTag(item);
				rh.sourceView.setOnClickListener(clickListener);
			}
		}
		if (rh.menuButton != null) {
			rh.menuButton.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_message_menu"));
			rh.menuButton.setTag(item);
			rh.menuButton.setOnClickListener(menuClickListener);
			rh.menuButton.setVisibility(View.VISIBLE);
		}
		// The tag gives the shared menu listener the row's item.
		if (menuClickListener != null) {
			rh.menuButtonLayout.setTag(item);
			rh.menuButtonLayout.setOnClickListener(menuClickListener);
		}
		if (rh.statusLayout != null && rh.statusImage != null) {
			boolean playAnim = false;
			boolean canAnim = false;
			boolean confident;
			// Only synced items show a status. A pending one shows an animated preloader;
			// otherwise it shows a yes or no image depending on whether the item is on the device.
			if (item.isSynced) {
				confident = true;
				String imgRef;
				if (item.isPending()) {
					playAnim = canAnim = true;
					imgRef = "@drawable;vmg_preloader";
				} else {
					imgRef = item.isOnDevice() ? "@drawable;vmg_yes" : "@drawable;vmg_no";
				}
				Drawable resDrawable = ResourceUtils.getDrawableByRef(imgRef);
				// mutate gives this row its own drawable state instead of one shared with other
				// users of the same resource.
				final Drawable statusDrawable = resDrawable.getConstantState().newDrawable().mutate();
				rh.statusImage.setImageDrawable(statusDrawable);
			} else {
				confident = false;
				rh.statusImage.setImageDrawable(null);
			}
			AnimationHelper.updateTarget(444, rh.statusImage, playAnim, "", ctx);
			// When not animating, rotation is reset around the centre. Width and height are 0
			// before the first layout, which puts the pivot at the corner.
			if (!canAnim) {
				rh.statusImage.setPivotX(rh.statusImage.getWidth() * 0.5f);
				rh.statusImage.setPivotY(rh.statusImage.getHeight() * 0.5f);
				rh.statusImage.setRotation(0f);
			}
			rh.statusLayout.setVisibility(confident ? View.VISIBLE : View.GONE);
		}
		if (rh.totalLayout != null) {
			TextScaler.setTypefaceRecursive(rh.totalLayout, ctx);
			rh.totalLayout.setBackgroundColor(folderColor);
		}
		if (rh.bottomLineLayout != null) {
			// Every row except the last gets a line. For example, with 5 rows, position 4 gets
			// none. A folder followed by a non-folder also gets none. A next item that is null or
			// has no file keeps the line.
			boolean is_bottom_line = (position != rowsCount - 1);
			// a folder followed by a file gets no separator line
			if (isFolder && is_bottom_line && position < rowsCount - 1) {
				final DownloadItem nextDi = items.get(position + 1);
				if (nextDi != null && nextDi.file != null) {
					is_bottom_line = nextDi.file.isDirectory();
				}
			}
			final int leftPad = TextScaler.dpToPx(5.0f, ctx);
			rh.bottomLineLayout.setPadding(leftPad, 0, 0, 0);
			// INVISIBLE rather than GONE keeps the line's space, so rows stay the same height.
			rh.bottomLineLayout.setVisibility(is_bottom_line ? View.VISIBLE : View.INVISIBLE);
			if (is_bottom_line) {
				if (rh.topColorLine != null) {
					// Folders and files use different line colours.
					rh.topColorLine.setBackgroundColor(Color.parseColor(isFolder ? "#F3F4F7" : "#DEE5EB"));
				}
				if (rh.bottomColorLine != null) {
					rh.bottomColorLine.setBackgroundColor(Color.parseColor(isFolder ? "#F3F4F7" : "#D3D7DD"));
				}
			}
		}
	} // void bindRow

	/**
	 * Gives the fixed background colour shared by the content and total layouts of folder rows.
	 * File rows stay transparent.
	 */
	public static int folderColor(final boolean isFolder) {
		if (isFolder) {
			return Color.parseColor("#E1E7F2");
		} else {
			return Color.TRANSPARENT;
		}
	} // int folderColor

	/**
	 * The fields are package-private and filled only by createHolder, so each one may be null if
	 * the layout lacks that id.
	 */
	public static final class RowHolder {

		ImageView icon;
		TextView captionView;
		TextView sourceView;
		LinearLayout captionLayout;
		RelativeLayout statusLayout;
		ImageView statusImage;
		RelativeLayout menuButtonLayout;
		ImageView menuButton;
		LinearLayout totalLayout;
		LinearLayout contentLayout;
		RelativeLayout imageLayout;
		LinearLayout bottomLineLayout;
		ImageView topColorLine;
		ImageView bottomColorLine;

	} // class RowHolder

} // class WebdavResAdapter2
