/*
 * Lets the user replace a community's unique name. onCreate reads the community id and current
 * name from the intent, fills the edit field, and wires both the button and the keyboard Done
 * action to startNameChange. startNameChange builds a request URL from a server template and runs
 * ChangeNameTask, which POSTs it on a background thread and parses the JSON reply. The task
 * records the accepted name, a server error text or a local error, and onPostExecute acts on it:
 * it recolors the button with a translated server error, shows a toast, or stores the accepted
 * name in newName. When the screen closes, finishWithResult returns RESULT_OK and adds the new
 * name only if it differs from the starting one.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.contacts.FontSettingsPanel;

import app.session.NetClient;

import app.text.TextUtils2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.ListenerRegistry;
import app.ui.TextScaler;
import app.ui.UserAgentHelper;

import app.session.SessionManager;

import org.json.JSONObject;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {

	// поля интент
	
	private String  initialName = null;
	/**
	 * Set from the intent extra "community_id"; -1 means missing and makes onCreate finish the
	 * activity, otherwise the value replaces __COMMUNITY_ID__ in the request URL.
	 */
	private int     communityId = -1;
    /**
     * Holds the name the server accepted, written by ChangeNameTask on success and compared with
     * initialName when the result intent is built; null means no successful change.
     */
    public String newName = null;
    
	// контролы
	
	private float textSize = 0;
	private EditText nameEditText;
	private Button changeNameButton;
	
	@Override
	public void setupTitleBar() {
		super.setupTitleBar();
		setHeaderTitle("Изменить уникальное имя");
		updateHeader();
	}

    /**
     * Maps an English server error to a Russian message by case-insensitive substring search,
     * first match wins; for example "The Unique Name Is Too Short!" lowercases to contain "the
     * unique name is too short" and yields the too-short message. Null or empty input returns the
     * generic unknown-error text without logging, and unrecognized text returns it too but is
     * logged.
     */
    public static String translateServerError(String error) {
    	String ret = "Неизвестная ошибка";
		if (error != null && error.length() != 0) {
			error = error.toLowerCase();
			if (error.contains("the unique name is too short")) ret = "Уникальное имя слишком короткое";
			else if (error.contains("the unique name is too long")) ret = "Уникальное имя слишком длинное";
			else if (error.contains("invalid unique name")) ret = "Недопустимые символы в уникальном имени";
			else if (error.contains("the unique name is not available")) ret = "Уникальное имя недоступно";
			else if (error.contains("the unique name is already in use")) ret = "Уникальное имя уже занято";
			else AppLog.logError("CBCNA", String.format("getErrorFromServerText > %s", error));
		}    	
		return ret;
    }

    
	/**********************************************************************
	 изменение имени сообщества (асинхронный запрос к серверу)*/

    public static class ChangeNameTask extends BaseTask {
    	private ChangeTalvovanCommunityNameActivity activity;
    	private String requestUrl;
    	private String dialogTitle;
    	private String requestInfo;

    	public ChangeNameTask(ChangeTalvovanCommunityNameActivity activity, String requestCommunity, String dialogTitle, String requestInfo) {
    		this.activity = activity;
    		this.requestUrl = requestCommunity;
    		this.dialogTitle = dialogTitle;
    		this.requestInfo = requestInfo;
    	}

    	/**
    	 * Filled by a local failure or by the server's error field; a non-empty value after the
    	 * run means the request did not succeed.
    	 */
    	private String errorMessage = "";
    	/**
    	 * Non-empty only when the server replied with a status other than "true" and gave an error
    	 * text; onPostExecute checks it before errorMessage, so server errors go to the button
    	 * instead of a toast.
    	 */
    	private String serverError = "";

    	/**
    	 * Receives the server's unique_name on a "true" status; stays empty on failure, which
    	 * stops onPostExecute from reporting success.
    	 */
    	private String uniqueName = "";

        /**
         * Reads three string fields, each defaulting to empty when absent. If the text is not
         * valid JSON the map comes back empty, so status is null and the caller reports an unknown
         * response format.
         */
        public static HashMap<String, String> parseResponse(String text) {
            HashMap<String, String> ret = new HashMap<>();
            try {
                JSONObject json = new JSONObject(text);
                ret.put("status",      JsonUtils.optString(json, "status",      ""));
                ret.put("unique_name", JsonUtils.optString(json, "unique_name", ""));
                ret.put("error",       JsonUtils.optString(json, "error",       ""));
            }
            catch (Exception ex) {
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("CBCNA", "error parseResponse()=" + text, ex);
            }
            return ret;
        }

    	@Override
    	public boolean isActive() {
    		return isActivityValid(activity);
    	}

    	@Override
    	protected void onPreExecute() {
    		// Cleared before each run so messages from an earlier execution are not shown again.
    		errorMessage = "";
    		serverError = "";
    	}

    	@Override
    	protected Void doInBackground(Void... args) {
    		
    		// Registered only for a non-empty title, while the finally block unregisters on every
    		// exit path, including the early returns below.
    		if (dialogTitle != null && dialogTitle.length() > 0) ListenerRegistry.register(dialogTitle);
    		
    		try {
    			URL url = new URL(requestUrl);
    			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    			UserAgentHelper.applyUserAgent(urlConnection);
    			// The connection is a POST with output enabled and caching off; no body is
    			// written, so the name and id travel only in the URL built by buildRequestUrl.
    			urlConnection.setDoOutput(true);

    			urlConnection.setRequestMethod("POST");
    			urlConnection.setUseCaches(false);

    			// getResponseCode sends the request and waits for the reply; any code other than
    			// 200 is treated as a connection failure and the response headers are logged.
    			int responceCode = urlConnection.getResponseCode();
    			
    			if (responceCode != HttpURLConnection.HTTP_OK) {
        			errorMessage = "Ошибка соединения с сервером";
        			AppLog.logError("CBCNA", String.format("error changing name %s code=%d url=%s",requestInfo,responceCode,requestUrl));
        			AppLog.logResponseHeaders(urlConnection);
        			return null;
    			}
    			
    			String text = TextUtils2.readStreamAsString(urlConnection.getInputStream());

    			if (text.length() == 0) { 
        			errorMessage = "Не удалось получить ответ";
        			AppLog.logError("CBCNA", String.format("error changing name %s - response is empty, url=%s",requestInfo,requestUrl));
        			AppLog.logResponseHeaders(urlConnection);
        			return null;
    			}

                HashMap<String, String> result = parseResponse(text);
                String status = result.get("status");
                	
                // A missing status covers both unparsable JSON and a reply without that field.
                if (status == null || status.length() == 0) {
        			errorMessage = "Неизвестный формат ответа";
        			AppLog.logError("CBCNA", String.format("error changing name %s unknown format url=%s text=%s",requestInfo,requestUrl,text));
        			return null;
                }
                // Only the exact string "true" counts as success; any other value, such as
                // "false", falls through to the error branch.
                if (status.equals("true")) {
                	uniqueName = result.get("unique_name");
                	// Success without a name is still reported as a failure, so the activity never
                	// stores an empty newName.
                	if (uniqueName.length() == 0) {
            			errorMessage = "Не задано уникальное имя";
            			AppLog.logError("CBCNA", String.format("error changing name %s no unique_name url=%s text=%s",requestInfo,requestUrl,text));
            			return null;                		
                	}
                	return null;
                }
            	errorMessage = result.get("error");
            	// An empty error text gets a placeholder message and is shown as a toast rather
            	// than treated as a server error.
            	if (errorMessage.length() == 0) {
        			errorMessage = "Не задан текст ошибки";
        			AppLog.logError("CBCNA", String.format("error changing name %s no error url=%s text=%s",requestInfo,requestUrl,text));
        			return null;                		
            	}
        		// Only this path sets serverError, so the button, not a toast, shows the message.
        		serverError = errorMessage;
    			AppLog.logError("CBCNA", String.format("error changing name %s error=%s url=%s",requestInfo,serverError,requestUrl));
    		}
    		catch (IOException ex) {
    			AppLog.logException(ex);
    			AppLog.logErrorWithThrowable("CBCNA", String.format("exception changing name %s url=%s",requestInfo,TextUtils2.defaultIfNull(requestUrl, "null")), ex);
    			// Network and stream failures end here; the text from NetClient, or the default
    			// phrase, is appended to the base message.
    			errorMessage = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
    		}
    		finally {
    			ListenerRegistry.unregister();
    		}
    		
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void dummy) {
    		// Skips all UI work when isActive reports the activity as no longer valid.
    		if (!isActive()) return;
    		
    		if (serverError.length() > 0) {
    			// Shows a dark orange button with the translated text, for example "the unique
    			// name is already in use" becomes the already-taken message; editing the field
    			// later restores the green default through the text watcher.
    			activity.setButtonState("#933E00", translateServerError(serverError));
    			return;
    		}
    		String text;
    		
    		if (errorMessage.length() > 0) {
    			text = errorMessage;
        		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        		return;
    		}
    		if (uniqueName.length() <= 0) return;
    		
    		// Stored on the activity so finishWithResult can return it to the caller.
    		activity.newName = uniqueName;
    		activity.setButtonState("#00B300", "Изменить уникальное имя");
        	text = "Имя сообщества успешно изменено!";

    		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    	}
    }	
    
	/**********************************************************************
	 (асинхронный запрос к серверу на изменение имени сообщества)*/
	
	public void startNameChange() {
		String url = buildRequestUrl();
		// buildRequestUrl has already shown a toast when it returns null, so nothing more is done
		// here.
		if (url == null) return;

		// The title is registered by the task for the duration of the request, and the info string
		// appears only in log lines.
		new ChangeNameTask(this, url, "Изменение имени сообщества", "community="+String.valueOf(communityId)).execute(new Void[0]);
	}
	
	/**
	 * Takes the URL template at index 1 from CreateTalvovanCommunityActivity, fills it through
	 * SessionManager.fillTemplate, then replaces __COMMUNITY_ID__ and __NAME__. The name is first
	 * trimmed and URL-encoded as UTF-8, so " my club " becomes "my+club"; an empty result or an
	 * encoding failure yields null after a toast.
	 */
	public String buildRequestUrl() {
		String ret = null;
		String urlPart = CreateTalvovanCommunityActivity.getUrlForIndex(1);
		if (urlPart == null || urlPart.length() == 0) {
			Toast.makeText(ChangeTalvovanCommunityNameActivity.this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
			return null;
		}
		
		String name = null;
		
		if (nameEditText != null) {
			Editable ed = nameEditText.getEditableText();
			if (ed != null) {
				name = ed.toString().trim();
				if (name.length() != 0) {
					try {
						name = URLEncoder.encode(name, "utf-8");
					} catch (Exception ex) {
						name = null;
					}
				}
				else name = null;
			}
		}
		
		if (name == null) {
			Toast.makeText(ChangeTalvovanCommunityNameActivity.this, "Введите корректное имя", Toast.LENGTH_LONG).show();
			return null;
		}
		
		// Filling runs before the name is inserted, so the user's text is never passed through
		// fillTemplate.
		urlPart = SessionManager.fillTemplate(urlPart);
		
		ret = urlPart.replace("__COMMUNITY_ID__", String.valueOf(this.communityId));
		ret = ret.replace("__NAME__", name);
		
		return ret;
	}

	/**********************************************************************
	 управление состоянием*/

    public void setButtonState(String color, String text) {
    	// Does nothing until onCreate has found the button; color must be a string
    	// Color.parseColor accepts, such as "#00B300", or it throws.
    	if (changeNameButton == null || color == null || text == null) return;
		changeNameButton.setAllCaps(false);
		Drawable normal = ImageUtils.loadDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
		if (normal != null) {
			DrawableUtils.setBackgroundDrawable(changeNameButton, normal);
			// mutate() gives this drawable its own state, so recoloring does not affect other
			// drawables loaded from the same resource; the cast requires the resource to be a
			// shape drawable.
			Drawable shape = changeNameButton.getBackground().getConstantState().newDrawable().mutate();
			final GradientDrawable grad = (GradientDrawable)(shape);
			grad.setColor(Color.parseColor(color));
			DrawableUtils.setBackgroundDrawable(changeNameButton, shape);
		}
		changeNameButton.setGravity(Gravity.CENTER);
		changeNameButton.setText(text);
		changeNameButton.setTextColor(Color.parseColor("#FFFFFF"));
		changeNameButton.setIncludeFontPadding(false);

    }
	
	/**********************************************************************
	 внутренние функции*/

	public void styleTextView(final TextView text) {
		if (text == null) return;
		TextScaler.applyStyle(text, this, textSize);
		text.setTextColor(Color.parseColor("#000000"));
	}
	
    /**
     * Always sets RESULT_OK; the new_community_name extra is added only when a name was accepted
     * and differs from initialName, so an unchanged or failed edit returns no name.
     */
    public void finishWithResult() {
    	Intent intent = new Intent();
    	setResult(RESULT_OK, intent);
 		if (newName != null && !newName.equals(initialName)) {
 			BundleUtils.putStringExtra(intent, "new_community_name", newName);
 		}
   }
 
	/**********************************************************************
	 переопределяемые методы*/
	
	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity, since a result set after finishing
		// would not reach the caller.
		finishWithResult();
		super.onBackPressed();		
	}
	
    @Override
    public void onClick(View v) {
    	if (v == null) return;
    	// Only the change button is handled; clicks from other views are ignored.
    	switch (v.getId()) {
    	case R.id.talvovanChangeCommunityNameBtnChange:
    		startNameChange();
    		break;
    	}
    }

	@Override
	public void onExitRequested() {
		finishWithResult();
		finish();
	}

	/**********************************************************************
	 Стандартные методы активности*/
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_talvovan_community_name);
		
		// Multiplying by 1.0f converts the setting to a float.
		textSize = FontSettingsPanel.getMessagesTextSize() * 1.0f;
		initialName = null;
		communityId = -1;
		newName = null;
		
		Intent intent = getIntent();
		if (intent != null) {
			this.communityId = BundleUtils.getIntExtra(intent, "community_id", -1);
			this.initialName = BundleUtils.getStringExtra(intent, "community_initial_name", "");
		}

		// finish() only schedules closing, so the rest of onCreate still runs with these values.
		if (this.communityId < 0 || this.initialName == null) {
			AppLog.logError("CBCNA", "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
			finish();
		}
		
		TextView rulesText = (TextView)findViewById(R.id.talvovanChangeCommunityNameRulesText);
		styleTextView(rulesText);
		rulesText.setText("Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"");
		TextView editCaptionText = (TextView)findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
		styleTextView(editCaptionText);
		editCaptionText.setText("Адрес страницы:");
		TextView urlStartText = (TextView)findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
		styleTextView(urlStartText);
		urlStartText.setTextColor(Color.parseColor("#9D9D9D"));
		urlStartText.setText("https://talvovan.ru/");
		nameEditText = (EditText)findViewById(R.id.talvovanChangeCommunityNameEditText);
		TextScaler.applyStyle(nameEditText, this, textSize);
		DrawableUtils.setBackgroundDrawable(nameEditText, null);

		// Places the cursor after the prefilled name, so typing appends to it.
		nameEditText.setText(this.initialName);
		nameEditText.setSelection(this.initialName.length());
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// The keyboard's Done action submits the same way as the button and consumes the
	        	// event; other actions fall through to default handling.
	        	if (actionId == EditorInfo.IME_ACTION_DONE) {
	        		startNameChange();
	        		return true;
	        	}
	            return false;
	        }
	    });				    
		nameEditText.requestFocus();
		nameEditText.setFocusable(true);
		nameEditText.setClickable(true);
		nameEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEditText);
			}
		});
		
		// Any edit returns the button to its green default, clearing a server error shown on it;
		// it is added after setText, so the prefilled name does not trigger it.
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				setButtonState("#00B300", "Изменить уникальное имя");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		changeNameButton = (Button)findViewById(R.id.talvovanChangeCommunityNameBtnChange);
		changeNameButton.setOnClickListener(this);
		TextScaler.applyStyle(changeNameButton, this, textSize);
		// Sets the initial green state now that changeNameButton is assigned; earlier calls return
		// at the null check.
		setButtonState("#00B300", "Изменить уникальное имя");
	}

	/**********************************************************************
	 методы лога*/

	@Override
    public String getLogDescription() {
		return String.format(
			"ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s",
			communityId,TextUtils2.defaultIfNull(initialName,"(null)")
		);
	}
	
}
