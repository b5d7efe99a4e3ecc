/*
 * Shows a list of drawables named by strings, each image with its name under it, all scaled by one
 * percentage. The names are copied when the adapter is built. adjustScale changes scalePercent and
 * triggers a rebind; getView turns each name into a drawable resource and sizes its image from
 * that drawable's intrinsic size.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppLog;
import app.ui.ImageUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class VmgDemoAdapter extends BaseAdapter {
	/**
	 * The adapter's own copy, so later changes to the caller's list are not seen.
	 */
	private List<String> fileNames = new ArrayList<String>();
	public float scalePercent = 100;
	Context context;

	public VmgDemoAdapter(Context ctx, List<String> fileList) {
		context = ctx;
		fileNames.addAll(fileList);
	}

	public String getItem(int position) {
		return fileNames.get(position);
	}

	/**
	 * The change applies only if the result stays above zero: from 100, -50 gives 50, but -100 is
	 * ignored.
	 */
	public void adjustScale(float percent) {
		if (scalePercent + percent  > 0) {
			scalePercent += percent;
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return fileNames.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = BaseActivity.inflaterFor(this.context);
			// Inflated without a parent.
			view = inflater.inflate(R.layout.vmg_demo_layout, null);
		}
		if (view == null) {
			AppLog.logError("getView", "!view null VMGDemoAdapter");
		}

		String fileName = fileNames.get(position);
		ImageView img = (ImageView) view.findViewById(R.id.vmgImageView);

		// The name is looked up as a drawable resource in this package.
		Drawable drawable = ImageUtils.loadDrawable(context, context.getResources()
				.getIdentifier(fileName, "drawable", context.getPackageName()));
		if (drawable != null) {
			ViewGroup.LayoutParams params = img.getLayoutParams();
			// Intrinsic size times the percentage; 48 px at 150 gives 72.
			params.width = (int)(drawable.getIntrinsicWidth() * scalePercent / 100.f);
			params.height = (int)(drawable.getIntrinsicHeight() * scalePercent / 100.f);
			img.setLayoutParams(params);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageDrawable(drawable);
		}

		TextView fileNameTextView = (TextView) view.findViewById(R.id.vmgImageFileName);
		if (fileNameTextView != null) {
			fileNameTextView.setText(fileName);
		}
		return view;
	}
}
