/*
 * Shows a choice dialog built from a ComplaintDialogButton's title, message and id-to-label button
 * map, either straight over a caller's activity through showDialog or inside this activity's
 * onCreate. Static fields hold the one live dialog with its data, listener and running activity,
 * so a new showDialog first closes whatever was showing. Button taps pass the button id to the
 * listener, while the close button, back press or cancel pass -1, and the shared state is then
 * cleared. An optional send-report link runs a progress animation that is tracked in
 * pendingProgressViews and stopped when the dialog goes away.
 */
package ru.talvovan.app_288000054297;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.DialogFactory;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.DisplayUtils;
import app.ui.PrefsCache;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
	/**
	 * Set in onCreate and cleared on finish or destroy, so the static helpers can finish the
	 * activity-hosted dialog from anywhere.
	 */
	private static DialogActivity activeInstance;
	private static ComplaintDialogButton dialogData;
	private static ComplaintDialogButton.ChoiceListener dialogListener;
	private static Dialog currentDialog;
	/**
	 * Views whose progress animation was registered through trackAnimation, grouped by animation
	 * id; passed to stopTrackedAnimations when the dialog closes and then dropped.
	 */
	private static HashMap<Integer, HashSet<Object>> pendingProgressViews;

	/**
	 * Reports -1 to the listener, then finishes the hosting activity; does nothing when no
	 * instance is running. Unlike dismissDialog it leaves dialogData and dialogListener set.
	 */
	public static void finishDialogActivity() {
		if (activeInstance == null)
			return;
		if (dialogListener != null) {
			dialogListener.onChoiceSelected(dialogData, -1);
		}
		if (activeInstance != null) {
			activeInstance.finish();
			activeInstance = null;
		}
	}

	/**
	 * The listener hears -1 only if a dialog was actually showing; all statics are then nulled, so
	 * a second call neither dismisses nor notifies again.
	 */
	public static void dismissDialog() {
		if (currentDialog != null) {
			dismissSafely(currentDialog);
			if (dialogListener != null)
				dialogListener.onChoiceSelected(dialogData, -1);
		}
		stopTrackedAnimations(pendingProgressViews, "closeDlg");
		pendingProgressViews = null;
		currentDialog = null;
		dialogData = null;
		dialogListener = null;
	}

	/**
	 * Turns a theme dimension attribute into whole pixels for the current display, or 0 when the
	 * theme does not define it.
	 */
	private static int resolveDimenAttr(Context context, int attr) {
		TypedValue outValue = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, outValue, true)) {
			return TypedValue.complexToDimensionPixelSize(outValue.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * Expects non-null data, since its title and message are read without a check; the listener
	 * gets the chosen button id, or -1 on close or cancel.
	 */
	public static void showDialog(final AppCompatActivity context, ComplaintDialogButton data,
			ComplaintDialogButton.ChoiceListener listener, boolean canSendReports) {
		// Closing the previous dialog first (and giving its listener -1) keeps the old result from
		// reaching the new listener.
		dismissDialog();
		// When the activity cannot host a window, the method returns with all static state already
		// cleared by the call above.
		if (isActivityUsable(context) == false) {
			AppLog.logWarning("DIALOG", "no activity/finishing!!!");
			return;
		}
		dialogData = data;
		dialogListener = listener;
		LayoutInflater li = inflaterFor(context);
		View layout = li.inflate(R.layout.activity_dialog_layout, null);
		LinearLayout globalDialogTopLayout = (LinearLayout) layout
				.findViewById(R.id.globalDialogTopLayout);
		LinearLayout globalDialogTopCaptionLayout = (LinearLayout) layout
				.findViewById(R.id.globalDialogTopCaptionLayout);
		LinearLayout globalDialogMiddlePartLayout = (LinearLayout) layout
				.findViewById(R.id.globalDialogMiddlePartLayout);
		LinearLayout globalDialogBottomLayout = (LinearLayout) layout
				.findViewById(R.id.globalDialogBottomLayout);
		// Four nine-patch images frame the dialog as top, caption, content and bottom bands; the
		// casts need each mipmap to be a nine-patch.
		NinePatchDrawable d1 = (NinePatchDrawable) ImageUtils.getDrawable(context, R.mipmap.login_top);
		DrawableUtils.setBackground(globalDialogTopLayout, d1);

		int captWidth = TextScaler.dpToPx(15.0F, context);

		d1 = (NinePatchDrawable) ImageUtils.getDrawable(context, R.mipmap.login_top_content);
		DrawableUtils.setBackground(globalDialogTopCaptionLayout, d1);
		globalDialogTopCaptionLayout.setPadding(0, 0, 0, captWidth);

		captWidth = TextScaler.dpToPx(15.0F, context);

		d1 = (NinePatchDrawable) ImageUtils.getDrawable(context, R.mipmap.login_bottom_content);
		DrawableUtils.setBackground(globalDialogMiddlePartLayout, d1);
		globalDialogMiddlePartLayout.setPadding(captWidth, 0, captWidth, 0);

		d1 = (NinePatchDrawable) ImageUtils.getDrawable(context, R.mipmap.login_bottom);
		DrawableUtils.setBackground(globalDialogBottomLayout, d1);

		TextView tv = (TextView) layout.findViewById(R.id.globalDialogCaptionText);
		if (tv != null) {
			TextScaler.applyTextScale(tv);
			tv.setText(dialogData.title);
		}
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.globalDialogDoNotShowAgainLayout);
		final CheckBox cb = (CheckBox) layout.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
		if (ll != null) {
			// A checked box stores false under the data's preference section and key, because the
			// stored flag is the inverse of the checkbox.
			boolean isCheckBoxToDisplay = dialogData.isDoNotShowAgainVisible();
			if (isCheckBoxToDisplay) {
				TextScaler.applyTextScale(cb);
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogData != null)
							PrefsCache.setFlag(dialogData.getPrefSection(), dialogData.getPrefKey(), !cb.isChecked(), true);
					}
				});
			}
			ll.setVisibility(isCheckBoxToDisplay ? View.VISIBLE : View.GONE);
		}
		// The caption's pixel text size is kept so every button label uses the same size as the
		// title.
		float capTSize = tv.getTextSize();
		tv = (TextView) layout.findViewById(R.id.globalDialogMsgText);
		if (tv != null) {
			TextScaler.applyTextScale(tv);
			tv.setText(dialogData.message);
			tv.setMovementMethod(new ScrollingMovementMethod());
		}
		// Built only when reports are allowed; title "Error" and message "Timeout" give "Error" ->
		// "Timeout", each in quotes. It is logged at once and reused as the report body.
		final String logMessage = canSendReports ? (dialogData != null
				? String.format("\"%s\" -> \"%s\"", dialogData.title, dialogData.message) : "(empty)") : null;
		if (canSendReports)
			AppLog.logError("ERRORDLG", logMessage);
		final TextView sendLogsText = (TextView) layout.findViewById(R.id.globalDialogSendLogs);
		final RelativeLayout sendLogsImgLayout = (RelativeLayout) layout.findViewById(R.id.globalDialogSendLogsImgLay);
		final ImageView sendLogsImg = (ImageView) layout.findViewById(R.id.globalDialogSendLogsImg);
		int targetSize = 0;
		if (sendLogsText != null) {
			TextScaler.applyTextScale(sendLogsText);
			sendLogsText.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// the progress image is sized to the height of the link text
			targetSize = sendLogsText.getMeasuredHeight();
			// Copying through the constant state and mutating gives this view its own drawable, so
			// animating it leaves other users of the same preloader untouched.
			Drawable d = ImageUtils.getDrawableByName("@drawable;vmg_preloader");
			d = d.getConstantState().newDrawable();
			d = d.mutate();
			DrawableUtils.setBackground(sendLogsImg, d);
			int pxSize = targetSize;
			ImageUtils.setImageSize(sendLogsImg, pxSize, pxSize);
			AnimationHelper.updateTarget(444, sendLogsImg, true, "sendLogsProgress", null);
			if (pendingProgressViews == null)
				pendingProgressViews = new HashMap<>();
			// Tracking the view lets the dismiss paths stop this animation once the dialog is
			// gone.
			trackAnimation(444, sendLogsImg, true, pendingProgressViews);
		}
		if (sendLogsImgLayout != null) {
			// The progress area starts hidden; the runnables from SendLogsClickListener swap it
			// with the link through toggleSendLogsViews.
			sendLogsImgLayout.setVisibility(View.GONE);
		}
		if (sendLogsText != null) {
			sendLogsText.setVisibility(canSendReports ? View.VISIBLE : View.GONE);
			sendLogsText.setText(Html.fromHtml("<u>Отправить отчет</u>"));
			sendLogsText.setOnClickListener(new SendLogsClickListener(context, logMessage, sendLogsText, sendLogsImgLayout));
		}
		ImageButton btnCaptionClose = (ImageButton) layout.findViewById(R.id.globalDialogCaptionBtnClose);
		// Going through dismissDialog sends -1 to the listener and clears the shared state.
		btnCaptionClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		});
		LinearLayout buttonsLayout = (LinearLayout) layout.findViewById(R.id.globalDialogButtonsLayout);
		Point outSize = DisplayUtils.getScreenSize(context);
		// Width budget uses the smaller screen side, so it holds in both orientations: for
		// 1080x1920 at density 3 with a 24dp preferred padding, 1080 - 2*75 - 72 = 858 px.
		int minWidthLayout = Math.min(outSize.x, outSize.y);
		int maxWidthAllEvenBtns = minWidthLayout - TextScaler.dpToPx(25.0F, context) * 2
				- resolveDimenAttr(context, R.attr.dialogPreferredPadding) * 1;
		HashMap<Integer, String> buttons = dialogData.toMap();
		if (buttons != null && buttons.size() > 0 && buttonsLayout != null) {
			int layoutTPadding = buttons.size();

			final int childrenPadding = TextScaler.dpToPx(10.0F, context);
			// Even slot per button: with 858 px and three buttons each slot is 286 px.
			targetSize = maxWidthAllEvenBtns / buttons.size();
			LinearLayout.LayoutParams p;
			TextView btnView;
			Drawable d;
			int maxTextWidthButCurrentlyExistent = 0;
			ArrayList<View> outViews = new ArrayList<>();
			// Buttons follow HashMap iteration order, which need not match the order the entries
			// were added.
			for (Map.Entry<Integer, String> button : buttons.entrySet()) {
				Integer id = button.getKey();
				String value = button.getValue();
				btnView = new TextView(context);
				d = ImageUtils.getDrawable(context, R.drawable.dialog_btn_rounded);
				if (d != null) {
					DrawableUtils.setBackground(btnView, d);
					btnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, capTSize);
					// The background is copied and mutated before recolouring so one button's
					// colour does not spread to others sharing the drawable; the cast needs
					// dialog_btn_rounded to be a gradient shape.
					d = btnView.getBackground().getConstantState().newDrawable().mutate();
					GradientDrawable gd = (GradientDrawable) d;
					gd.setColor(ComplaintDialogButton.colorFor(id));
					DrawableUtils.setBackground(btnView, d);
				}

				btnView.setGravity(Gravity.CENTER);
				final int childrenTPadding = TextScaler.dpToPx(15F, context);
				int childrenBPadding = TextScaler.dpToPx(5F, context);
				btnView.setText(value);
				btnView.setTextColor(Color.parseColor("#FFFFFF"));
				btnView.setIncludeFontPadding(false);
				btnView.setSingleLine(true);
				btnView.setEllipsize(TextUtils.TruncateAt.END);
				btnView.setId(id);
				btnView.setPadding(childrenTPadding, childrenBPadding, childrenTPadding, childrenBPadding);
				p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p.width = targetSize;
				btnView.setLayoutParams(p);
				btnView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The widest natural button width, padding included, is kept to size all buttons
				// alike after the loop.
				int measuredWidth = btnView.getMeasuredWidth();
				if (measuredWidth > maxTextWidthButCurrentlyExistent)
					maxTextWidthButCurrentlyExistent = measuredWidth;
				btnView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The dialog is dismissed and currentDialog cleared before the callback,
						// so a later dismissDialog will not also report -1 for this dialog; the
						// listener receives the button id, which is the map key.
						if (view instanceof TextView && dialogListener != null) {
							dismissSafely(currentDialog);
							currentDialog = null;
							dialogListener.onChoiceSelected(dialogData, ((TextView) view).getId());
							dialogData = null;
							dialogListener = null;
						} else
							dismissDialog();
					}
				});
				buttonsLayout.addView(btnView);
				outViews.add(btnView);
			}
			// shrink the buttons to a common width and spread the free space as margins
			if (maxTextWidthButCurrentlyExistent < targetSize) {
				final int increase;
				// Common width is the harmonic mean of the widest button and the slot, so it falls
				// between the two: widest 200 and slot 286 give 2*200*286/486 = 235.
				increase = maxTextWidthButCurrentlyExistent * 2 * targetSize / (maxTextWidthButCurrentlyExistent + targetSize);
				final int emptySpace = maxWidthAllEvenBtns - (outViews.size() * increase);
				// Free space is split into one more share than there are buttons: 858 - 3*235 =
				// 153, and 153 / 4 = 38 px each.
				final int margin = emptySpace / (outViews.size() + 1);
				for (int idx = 0; idx < outViews.size(); idx++) {
					btnView = (TextView) outViews.get(idx);
					p = (LinearLayout.LayoutParams) btnView.getLayoutParams();
					p.width = increase;
					// Outer edges get a full margin and each inner side half of one (the left half
					// rounded up), so with margin 38 the layout is 38|btn|19+19|btn|19+19|btn|38.
					p.setMargins((idx == 0 ? margin : (margin - (margin / 2))), 0, (idx < (buttons.size() - 1) ? (margin / 2) : margin), 0);
					btnView.setLayoutParams(p);
				}
			}
		}
		layout.postInvalidate();

		Dialog w = DialogFactory.create(context, layout);
		w.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Only touches outside are ignored; back press still cancels, which reaches dismissDialog
		// and gives -1.
		w.setCanceledOnTouchOutside(false);
		w.requestWindowFeature(Window.FEATURE_NO_TITLE);
		w.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dismissDialog();
			}
		});
		// Runs on every dismissal, including button taps that skip dismissDialog, so the progress
		// animation is always stopped.
		w.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				stopTrackedAnimations(pendingProgressViews, "da.onDismiss dialog");
				pendingProgressViews = null;
			}
		});
		w.show();
		// Stored only after show, so dismissDialog sees the dialog only once it is on screen.
		currentDialog = w;
	}

	/**
	 * true shows the progress area and hides the link; false does the reverse. Null views are
	 * skipped.
	 */
	public static void toggleSendLogsViews(boolean sendingInProgressNowToDisplay, TextView sendLogsText, RelativeLayout sendLogsImgLayout) {
		if (sendLogsText != null)
			sendLogsText.setVisibility(sendingInProgressNowToDisplay ? View.GONE : View.VISIBLE);
		if (sendLogsImgLayout != null)
			sendLogsImgLayout.setVisibility(sendingInProgressNowToDisplay ? View.VISIBLE : View.GONE);
	}

	/**
	 * Cancelling the activity's own dialog reports -1 and ends the activity.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		finishDialogActivity();
	}

	/**
	 * A Button tap reports its id and finishes without a -1; any other view, such as the caption
	 * close ImageButton, goes through finishDialogActivity and reports -1.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof Button && dialogListener != null) {
			dialogListener.onChoiceSelected(dialogData, ((Button) v).getId());
			if (activeInstance != null) {
				activeInstance.finish();
				activeInstance = null;
			}
			return;
		}
		finishDialogActivity();
	}

	/**
	 * Builds a plainer version of the same layout in an AlertDialog. It does this only when
	 * dialogData was set before launch; otherwise the activity shows no dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeInstance = this;
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		setTitle("");
		if (dialogData != null) {
			builder.setTitle(dialogData.title);
			LayoutInflater li = inflaterFor(this);
			View layout = li.inflate(R.layout.activity_dialog_layout, null);
			builder.setView(layout);
			LinearLayout globalDialogTopLayout = (LinearLayout) layout
					.findViewById(R.id.globalDialogTopLayout);
			LinearLayout globalDialogTopCaptionLayout = (LinearLayout) layout
					.findViewById(R.id.globalDialogTopCaptionLayout);
			LinearLayout globalDialogMiddlePartLayout = (LinearLayout) layout
					.findViewById(R.id.globalDialogMiddlePartLayout);
			LinearLayout globalDialogBottomLayout = (LinearLayout) layout
					.findViewById(R.id.globalDialogBottomLayout);
			NinePatchDrawable d1 = (NinePatchDrawable) ImageUtils.getDrawable(this, R.mipmap.login_top);
			DrawableUtils.setBackground(globalDialogTopLayout, d1);

			int captWidth = TextScaler.dpToPx(15.0F, this);

			d1 = (NinePatchDrawable) ImageUtils.getDrawable(this, R.mipmap.login_top_content);
			DrawableUtils.setBackground(globalDialogTopCaptionLayout, d1);
			globalDialogTopCaptionLayout.setPadding(0, 0, 0, captWidth);

			captWidth = TextScaler.dpToPx(15.0F, this);

			d1 = (NinePatchDrawable) ImageUtils.getDrawable(this, R.mipmap.login_bottom_content);
			DrawableUtils.setBackground(globalDialogMiddlePartLayout, d1);
			globalDialogMiddlePartLayout.setPadding(captWidth, 0, captWidth, 0);

			d1 = (NinePatchDrawable) ImageUtils.getDrawable(this, R.mipmap.login_bottom);
			DrawableUtils.setBackground(globalDialogBottomLayout, d1);

			TextView msgText = (TextView) layout.findViewById(R.id.globalDialogMsgText);
			if (msgText != null) {
				TextScaler.applyTextScale(msgText);
				msgText.setText(dialogData.message);
			}
			ImageButton btnCaptionClose = (ImageButton) layout.findViewById(R.id.globalDialogCaptionBtnClose);
			btnCaptionClose.setOnClickListener(this);

			final LinearLayout buttonsLayout = (LinearLayout) layout.findViewById(R.id.globalDialogButtonsLayout);
			Map<Integer, String> buttons = dialogData.toMap();

			if (buttons != null && buttonsLayout != null) {
				for (Map.Entry<Integer, String> button : buttons.entrySet()) {
					Button btnView = new Button(this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// buttons share the row width evenly
					lp.weight = 1;
					lp.width = 0;
					btnView.setLayoutParams(lp);
					btnView.setText(button.getValue());
					btnView.setId(button.getKey());
					btnView.setOnClickListener(this);
					buttonsLayout.addView(btnView);
				}
			}

			Dialog w = builder.create();
			// Kept so onDestroy and dismissDialog can close this dialog.
			currentDialog = w;
			w.setOnCancelListener(this);
			w.show();
		}
	}

	@Override
	protected void onDestroy() {
		activeInstance = null;
		dismissSafely(currentDialog);
		currentDialog = null;
		super.onDestroy();
	}
}
