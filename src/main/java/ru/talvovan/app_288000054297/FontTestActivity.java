/*
 * Screen for trying system fonts, text sizes and line spacing on an editable sample text, with
 * buttons that open the database, INI and demo screens. The font name, size in sp and extra line
 * spacing live in fields. They are loaded from the "fonttests" preference group on create, start
 * and resume, and written back on pause and stop. Each change goes through updateFontViews, which
 * refreshes the labels, and applyFontToSample, which restyles the sample. Font names come from the
 * platform's private system font map, read by reflection into a static list. One-shot ignore flags
 * let programmatic setText calls on the two number fields skip their text watchers.
 */
package ru.talvovan.app_288000054297;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.session.SessionManager;

import app.text.TextUtils2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.ApkUpdater;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.ViewUtils;
import app.ui.DrawableUtils;
import app.ui.PrefsCache;
import app.ui.ImageUtils;
import app.sections.DatabaseHelper;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Key in the system font map; null when nothing is saved, and "unknown" after a reset or a
	 * failed reverse lookup.
	 */
	private String fontName = null;
	/**
	 * Size in sp; a value of zero or less means "not known yet", and updateFontViews then takes it
	 * from the font label.
	 */
	private float fontSize = 0.0f;
	private float lineSpacing = 0.0f;
	/**
	 * Set just before a programmatic setText so the matching watcher clears the flag on its next
	 * afterTextChanged call instead of reparsing the field.
	 */
	private boolean ignoreSizeEvent = false;
	private boolean ignoreSpacingEvent = false;
	/**
	 * Set by loadSettings when no spacing is saved, so updateFontViews copies the label's current
	 * extra spacing once.
	 */
	private boolean resetLineSpacing = false;
	private TextView currentFontName;

	private EditText fontSizeValue;
	private TextView lineSpacingCaption;
	private EditText lineSpacingValue;
	private EditText sampleText;
	private Button setFontButton;
	private Button setDefaultFontButton;
	private Button incFontSizeButton;
	private Button decFontSizeButton;
	private Button incLineSpacingButton;
	private Button decLineSpacingButton;
	private Button updateButton;
	private LinearLayout updateLayout;
	private TextView dpiWidthView;

	/**
	 * Static, so it is shared by every instance; each loadFontNames call clears and refills it in
	 * the map's iteration order.
	 */
	private static List<String> fontNames = new ArrayList<String>();

	private boolean containsFont(String name) {
		return indexOfFont(name) >= 0;
	}

	/**
	 * Reloads the list on every call and returns the name's position, or -1 for null or an absent
	 * name.
	 */
	private int indexOfFont(String name) {
		if (name != null) {
			loadFontNames();
			return fontNames.indexOf(name);
		}
		return -1;
	}

	/**
	 * Reverse lookup: scans Typeface's private static sSystemFontMap by reflection and returns the
	 * first key whose typeface equals font. It returns "unknown" for a null font, for no match, or
	 * when reflection throws (the exception is logged).
	 */
	private String findFontName(Typeface font) {
		String fontName = "unknown";
		try {
			if (font != null) {
				Typeface normal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				// For a static field, the object passed to Field.get is ignored, so the typeface
				// created above only fills that argument.
				Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
				staticField.setAccessible(true);

				@SuppressWarnings("unchecked")
				Map<String, Typeface> fontMap = (Map<String, Typeface>)staticField.get(normal);

				for (Map.Entry<String, Typeface> entry : fontMap.entrySet()) {
					if (entry.getValue().equals(font)) {
						fontName = entry.getKey();
						break;
					}
				}
			}
		}
		catch (Exception e) {
			AppLog.logException(e);
		}
		return fontName;
	}

	/**
	 * When reflection fails before the loop, the exception is logged and the list stays empty, so
	 * the picker shows no rows and indexOfFont returns -1.
	 */
	private void loadFontNames() {
		fontNames.clear();

		try {
			Typeface normal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
			staticField.setAccessible(true);

			@SuppressWarnings("unchecked")
			Map<String, Typeface> fontMap = (Map<String, Typeface>)staticField.get(normal);

			Set<Map.Entry<String, Typeface>> set = fontMap.entrySet();
			for (Map.Entry<String, Typeface> entry : set)
				fontNames.add(entry.getKey());
		}
		catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Produces text such as "DPI=..., SD=..., w=1080 px, h=1920 px". It runs on create and on
	 * configuration change, so the width and height follow rotation.
	 */
	private void updateDeviceInfo() {
		if (dpiWidthView != null) {
			String dpi = String.format("DPI=%s", String.valueOf(ImageUtils.getDpi()));
			String displayDensity = String.format(", SD=%s", String.valueOf(ImageUtils.getDensity()));
			Point size = getScreenSize();
			String widthHeight = String.format(", w=%d px, h=%d px", size.x, size.y);
			String text = dpi + displayDensity + widthHeight;
			dpiWidthView.setText(text);
		}
	}

	/**
	 * Fills gaps in the state from the font label, then shows the state. With setEditTexts true it
	 * rewrites both number fields, setting the ignore flags first; watchers pass false so the
	 * user's typing is not overwritten.
	 */
	private void updateFontViews(boolean setEditTexts) {
		if (currentFontName != null) {
			// A name not in the font map (null, "unknown", or a font absent on this device) is
			// replaced by a reverse lookup of the label's typeface, which can itself give
			// "unknown".
			if (!containsFont(fontName)) {
				fontName = findFontName(currentFontName.getTypeface());
			}
			if (fontSize <= 0) {
				// getTextSize is in pixels, so it is converted to sp, the unit applyFontToSample
				// passes to setTextSizeSp.
				fontSize = ViewUtils.pxToSp(currentFontName.getTextSize(), this);
			}
			if (resetLineSpacing) {
				resetLineSpacing = false;
				// getLineSpacingExtra exists only from API 16, so on older devices lineSpacing
				// keeps the parsed 0.
				if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
					lineSpacing = currentFontName.getLineSpacingExtra();
			}
		}
		if (currentFontName != null)
			currentFontName.setText(fontName);
		if (fontSizeValue != null && setEditTexts) {
			ignoreSizeEvent = true;
			fontSizeValue.setText(String.valueOf(fontSize));
		}
		if (lineSpacingValue != null && setEditTexts) {
			ignoreSpacingEvent = true;
			lineSpacingValue.setText(String.valueOf(lineSpacing));
		}
	}

	/**
	 * Runs on create, start and resume. An empty saved name becomes null. An empty or unparseable
	 * size becomes -1, so updateFontViews takes the label size. Blank spacing sets
	 * resetLineSpacing.
	 */
	private void loadSettings() {
		ignoreSizeEvent = true;
		fontName = PrefsCache.getString("fonttests", "fonttests_name", "", true);
		if (fontName.length() == 0)
			fontName = null;
		fontSize = TextUtils2.parseFloat(PrefsCache.getString("fonttests", "fonttests_spsize", "", true), -1.0f);
		String parStr = PrefsCache.getString("fonttests", "fonttests_linespacingsize", "", true);
		resetLineSpacing = parStr.trim().length() == 0;
		lineSpacing = TextUtils2.parseFloat(parStr, 0.0f);
		updateFontViews(true);
		String text = PrefsCache.getString("fonttests", "fonttests_text", "Test text", true);
		if (sampleText != null)
			sampleText.setText(text);
	}

	private void saveSettings() {
		// A null name is stored as an empty string, which loadSettings turns back into null.
		PrefsCache.putString("fonttests", "fonttests_name", TextUtils2.orDefault(fontName, ""), true);
		PrefsCache.putFloat("fonttests", "fonttests_spsize", fontSize, true);
		PrefsCache.putFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
		String text = "";
		if (sampleText != null)
			text = sampleText.getText().toString();
		PrefsCache.putString("fonttests", "fonttests_text", text, true);
	}

	private void applyFontToSample() {
		if (sampleText != null) {
			// Typeface.create falls back to the default family for a null or unrecognised name, so
			// "unknown" gives the default font.
			Typeface typeFace = Typeface.create(fontName, Typeface.NORMAL);
			sampleText.setTypeface(typeFace);
			ViewUtils.setTextSizeSp(sampleText, fontSize);
			ViewUtils.setLineSpacing(sampleText, lineSpacing);
		}
	}

	/**
	 * Single-choice dialog over the freshly loaded names, with the current font preselected (-1
	 * checks nothing). A pick sets the name, refreshes the label without touching the number
	 * fields, restyles the sample and dismisses; Cancel changes nothing.
	 */
	private void showFontPicker(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Выбрать шрифт");
		builder.setNegativeButton("Отмена", null);

		loadFontNames();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, fontNames);
		int index = indexOfFont(fontName);
		builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				if (item >= 0) {
					fontName = fontNames.get(item);
					updateFontViews(false);
					applyFontToSample();
				}
				// Failures while dismissing are swallowed.
				try {
					dialogInterface.dismiss();
				}
				catch (Exception e) {
				}
			}
		});
		builder.show();
	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		setToolbarTitle(TextUtils2.getResString(this, R.string.action_font_tests));
		refreshToolbar();
	}

	public void updateLayoutVisibility()
	{
		// The update panel is shown only when ApkUpdater.checkUpdate returns zero or more.
		final boolean newV = ApkUpdater.checkUpdate() >= 0;
		if (updateLayout != null)
			updateLayout.setVisibility(newV ? View.VISIBLE : View.GONE);
	}


	@Override
	public boolean handleMessage(Message msg) {
		// The parent gets the message first. The case below is still answered with false, so it
		// counts as unhandled.
		if (super.handleMessage(msg))
			return true;

		switch (msg.what) {
			// message 3 with arg1 7 re-checks the update panel visibility
			case 3: {
				if (msg.arg1 == 7) {
					updateLayoutVisibility();
				}
				break;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) return;
		// Only a result with non-null data, request code 10 and RESULT_OK is examined; the chosen
		// item has its "base_activity_" prefix stripped before the name is compared.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			final String chosenItem = BundleUtils.getStringExtra(data, "chosen_item_fragment", "");
			if (chosenItem.startsWith("base_activity_")) {
				final String name = chosenItem.replace("base_activity_", "");
				if (name.equals("font_test")) {

				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Ids not listed below get no action.
		switch (view.getId()) {
		case R.id.activityFontTestShowDB: {
			Intent intent = new Intent(this, AndroidDatabaseManager.class);
			BaseActivity.launchActivity(this, intent, "fta:db");
			break;
		}
		case R.id.activityFontTestClearDB: {
			// Confirmation dialog; only choice index 2 drops the database helper instance and ends
			// the process with System.exit.
			ComplaintDialogButton dialog = new ComplaintDialogButton("База данных", "Удалить все данные из базы данных?", 2, -3);
			ComplaintDialogButton.ChoiceListener listener = new ComplaintDialogButton.ChoiceListener() {
				@Override
				public void onChoiceSelected(ComplaintDialogButton dialog, int index) {
					if (index == 2) {
						DatabaseHelper.clearInstance();
						System.exit(0);
					}
				}
			};
			// Not cancelable, so the dialog closes only through one of its choices.
			boolean cancelable = false;
			DialogActivity.showDialog(this, dialog, listener, cancelable);
			break;
		}
		case R.id.activityFontTestVMG:
		{
			Intent intent = new Intent(this, VMGDemoActivity.class);
			BaseActivity.launchActivity(this, intent, "fta:vmg");
			break;
		}
		case R.id.activityFontTestINI:
		{
			Intent intent = new Intent(this, IniContentsActivity.class);
			BaseActivity.launchActivity(this, intent, "fta:ini");
			break;
		}
		case R.id.activityFontTestSetFontBtn:
			showFontPicker(this);
			break;
		case R.id.activityFontTestSetDefFontBtn:
			// Resets the sample's font, then sets the name to "unknown". updateFontViews therefore
			// reverse-looks-up the label's typeface (not the sample's), and applyFontToSample
			// re-creates the font from that name.
			ViewUtils.resetFont(sampleText, this);
			fontName = "unknown";
			updateFontViews(false);
			applyFontToSample();
			break;
		case R.id.activityFontTestIncSizeBtn:
			if (fontSizeValue != null) {
				// setText here runs without the ignore flag, so the size watcher reparses the text
				// and restyles the sample; for example, 14.0 becomes 15.0.
				fontSize++;
				fontSizeValue.setText(String.valueOf(fontSize));
			}
			break;
		case R.id.activityFontTestDecSizeBtn:
			// Decrements only while the size is above 1, so 2.0 goes to 1.0 and further presses do
			// nothing, while 1.5 still drops to 0.5.
			if (fontSizeValue != null && fontSize > 1) {
				fontSize--;
				fontSizeValue.setText(String.valueOf(fontSize));
			}
			break;
		case R.id.activityFontTestIncLineSpacingBtn:
			if (lineSpacingValue != null) {
				// Spacing moves in float steps of 0.1 with no lower bound, so repeated decrements
				// reach negative values; the spacing watcher applies each value.
				lineSpacing += 0.1f;
				lineSpacingValue.setText(String.valueOf(lineSpacing));
			}
			break;
		case R.id.activityFontTestDecLineSpacingBtn:
			if (lineSpacingValue != null) {
				lineSpacing -= 0.1f;
				lineSpacingValue.setText(String.valueOf(lineSpacing));
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateDeviceInfo();
	}

	/**
	 * The watchers are added before loadSettings, so its setText calls pass through them and are
	 * absorbed by the ignore flags.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_font_tests);

		currentFontName = (TextView) findViewById(R.id.activityFontTestCurrFontName);
		dpiWidthView = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
		ViewUtils.styleLabel(currentFontName);
		ViewUtils.styleLabel(dpiWidthView);
		ViewUtils.styleLabel(findViewById(R.id.activityFontTestFontNameCaption));
		ViewUtils.styleLabel(findViewById(R.id.activityFontTestFontSizeCaption));
		fontSizeValue = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
		ViewUtils.styleLabel(fontSizeValue);
		setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
		ViewUtils.styleControl(setFontButton);
		setDefaultFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
		ViewUtils.styleControl(setDefaultFontButton);
		incFontSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
		ViewUtils.styleControl(incFontSizeButton);
		decFontSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
		ViewUtils.styleControl(decFontSizeButton);
		lineSpacingCaption = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
		ViewUtils.styleLabel(lineSpacingCaption);
		lineSpacingValue = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
		ViewUtils.styleControl(lineSpacingValue);
		incLineSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
		ViewUtils.styleControl(incLineSpacingButton);
		decLineSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
		ViewUtils.styleControl(decLineSpacingButton);

		Button btn = (Button) findViewById(R.id.activityFontTestVMG);
		ViewUtils.styleControl(btn);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.activityFontTestINI);
		ViewUtils.styleControl(btn);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.activityFontTestShowDB);
		ViewUtils.styleControl(btn);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.activityFontTestClearDB);
		ViewUtils.styleControl(btn);
		// the clear button is shown only in debug mode
		btn.setVisibility(SessionManager.isDebugMode() ? View.VISIBLE : View.GONE);
		btn.setOnClickListener(this);

		updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
		updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
		ViewUtils.styleControl(updateButton);
		// Kept hidden until updateLayoutVisibility runs in onStart and onResume.
		updateLayout.setVisibility(View.GONE);

		setFontButton.setOnClickListener(this);
		setDefaultFontButton.setOnClickListener(this);
		incFontSizeButton.setOnClickListener(this);
		decFontSizeButton.setOnClickListener(this);
		incLineSpacingButton.setOnClickListener(this);
		decLineSpacingButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);

		sampleText = (EditText) findViewById(R.id.activityFontTestText);
		ViewUtils.styleControl(sampleText);

		NinePatchDrawable background = (NinePatchDrawable) ImageUtils.getDrawable(this, R.drawable.msg_bg_in);
		DrawableUtils.setBackground(sampleText, background);
		sampleText.setMovementMethod(new ScrollingMovementMethod());
		fontSizeValue.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (ignoreSizeEvent) {
					ignoreSizeEvent = false;
				}
				else {
					// Empty or unparseable text gives -1. Any value of zero or less becomes 1.0
					// and, through updateFontViews(true), is written back; typing "0", for
					// example, makes the box show "1.0".
					fontSize = TextUtils2.parseFloat(s.toString(), -1.0f);
					boolean reset = fontSize <= 0;
					if (reset)
						fontSize = 1.0f;
					updateFontViews(reset);
					applyFontToSample();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		lineSpacingValue.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (ignoreSpacingEvent) {
					ignoreSpacingEvent = false;
				}
				else {
					// Unparseable text gives spacing 0, but the field is not rewritten, so the
					// user's text stays as typed.
					lineSpacing = TextUtils2.parseFloat(s.toString(), 0.0f);
					updateFontViews(false);
					applyFontToSample();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// onStart and onResume call loadSettings again right after this, so these values are
		// reloaded.
		loadSettings();
		applyFontToSample();
		updateDeviceInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves here and again in onStop; loadSettings in onStart and onResume reads back what was
		// written.
		saveSettings();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadSettings();
		updateLayoutVisibility();
	}

	@Override
	public void onStart() {
		// The activity is about to become visible.
		super.onStart();
		loadSettings();
		updateLayoutVisibility();
	}

	@Override
	public void onStop() {
		// The activity is no longer visible.
		super.onStop();
		saveSettings();
	}

	@Override
	public String getScreenName() {
		return "FontTestActivity";
	}
}
