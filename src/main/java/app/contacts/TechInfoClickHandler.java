/*
 * Styles the buttons on a technical info screen and routes their clicks: clearing saved settings
 * after a confirm dialog, requesting a font test through the listener, and sending a log or a
 * screenshot through the activity. bindViews stores the views, then styles them and registers this
 * object as their click listener, so it must run before any click is handled.
 */
package app.contacts;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.session.NetClient;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Controls actions on technical info activity screen.
 */
public class TechInfoClickHandler implements View.OnClickListener {
	public interface FontTestListener {
		void onFontTest();
	}

	private BaseActivity activity;
	private FontTestListener fontTestListener;

	private TextView titleView;
	private TextView fontSizeView;
	private TextView hiddenView;
	private TextView sendLogView;
	private TextView screenshotView;

	public TechInfoClickHandler(BaseActivity activity,
			FontTestListener fontTestListener) {
		this.activity = activity;
		this.fontTestListener = fontTestListener;
	}

	/**
	 * All buttons and the title use the contact user name size from FontSettingsPanel. The hidden
	 * view gets a click listener but stays GONE, and the title shows the server from NetClient.
	 */
	private void styleViews() {
		float fontSize = FontSettingsPanel.getContactUserNameSize() * 1f;

		styleButton(this.fontSizeView, fontSize);
		styleButton(this.hiddenView, fontSize);
		styleButton(this.sendLogView, fontSize);
		styleButton(this.screenshotView, fontSize);

		this.titleView.setIncludeFontPadding(false);
		this.titleView.setTextColor(Color.BLACK);
		TextScaler.setTextSize(this.titleView,
				ApplicationCustom.getAppContext(),
				fontSize);

		this.hiddenView.setVisibility(View.GONE);

		// показать сервер
		String hidden = "Сервер: "
				+ NetClient.server;
		this.titleView.setText(hidden);

		this.fontSizeView.setOnClickListener(this);
		this.hiddenView.setOnClickListener(this);
		this.sendLogView.setOnClickListener(this);
		this.screenshotView.setOnClickListener(this);

	}

	private void styleButton(TextView targetBtn, float fontSize) {
		int padding;
		int color;
		GradientDrawable recycleDrawable;

		color = Color.LTGRAY;
		padding = TextScaler.dpToPx(5, ApplicationCustom.getAppContext());
		int btnPadding = padding * 2;

		recycleDrawable = (GradientDrawable) targetBtn.getBackground();

		// Copied and mutated so that recolouring to light grey does not change other views that
		// share the same background.
		recycleDrawable = (GradientDrawable) recycleDrawable.getConstantState().newDrawable().mutate();

		recycleDrawable.setColor(color);
		targetBtn.setBackgroundDrawable(recycleDrawable);

		targetBtn.setIncludeFontPadding(false);
		TextScaler.setTextSize(targetBtn,
				ApplicationCustom.getAppContext(),
				fontSize);
		targetBtn.setPadding(btnPadding, padding, btnPadding, padding);
	}

	public void requestFontTest() {
		if (this.fontTestListener != null) {
			this.fontTestListener.onFontTest();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so a bound view whose id has no case does nothing.
		switch (v.getId()) {
		case R.id.activityTechInfoClearIni:
			ComplaintDialogButton dialogInfo =
					new ComplaintDialogButton("Техническая информация",
							 "Очистить ini (при следующем запуске придется заново ввести логин и пароль)?",
							 2,
							 -3);

				ComplaintDialogButton.ChoiceListener dialogChoiceListener =
						new ComplaintDialogButton.ChoiceListener() {

						@Override
						public void onChoiceSelected(ComplaintDialogButton dialogInfo, int buttonClicked) {
							// Only button value 2, the same value passed to the dialog
							// constructor, clears the settings and shows the confirmation toast.
							if (buttonClicked==2) {
								 BaseActivity.clearIni("TIRC.activityTechInfoClearIni");
								 Toast.makeText(activity, "ini очищен", Toast.LENGTH_LONG).show();
							}
						}
					};

				DialogActivity.showDialog(this.activity, dialogInfo, dialogChoiceListener,false);

			break;
		case R.id.activityTechInfoFontTest:
			requestFontTest();
			break;
		case R.id.activityTechInfoSendLog:
			if (this.activity != null) {
				this.activity.sendLog("tech_info_activity");
			}
			break;
		case R.id.activityTechInfoSendScreenshot:
			if (this.activity != null) {
				this.activity.sendScreenshot();
			}
			break;
		default:
			break;
		}
	}

	public void bindViews(TextView titleView, TextView fontSizeView, TextView hiddenView,
			TextView sendLogView, TextView screenshotView) {
		this.titleView = titleView;
		this.fontSizeView = fontSizeView;
		this.hiddenView = hiddenView;
		this.sendLogView = sendLogView;
		this.screenshotView = screenshotView;

		styleViews();
	}

}
