/*
 * Shows a chart list whose HTML arrives ready-made in the intent. onCreate reads the HTML and a
 * server date, styles an error text view and loads the HTML into OwnWebView with no base URL. Link
 * taps are not intercepted, and token auto-adding is turned on before loading. saveState writes
 * both values back under the same keys the intent uses.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;

import app.ui.BundleUtils;
import app.ui.LongPressMovementMethod;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener {

	// поля интент 
	
	private String htmlTag = "";
	/**
	 * Read from the intent with 0 as default and written back in saveState.
	 */
	private int    lastServerDate = 0;

	// контролы 
	
	private OwnWebView webView = null;
	private ScrollView errorScrollView = null;
	private TextView errorTextView = null;

	/**********************************************************************
	 переопределяемые методы*/
	
    @Override
    public void onClick(View v) {
    }

	/**********************************************************************
	 Стандартные методы активности*/
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// layout
		
		setContentView(inflaterFor(this).inflate(R.layout.activity_charts_list, null));

		// параметры
		
		Intent intent = getIntent();
		htmlTag = "";
		lastServerDate = 0;
		if (intent != null) {
			htmlTag        = BundleUtils.getStringExtra(intent, "CHARTS_LIST_HTML_TAG", "");
			lastServerDate = BundleUtils.getIntExtra(intent, "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
		}
		
		// контролы
		
		webView = (OwnWebView) findViewById(R.id.activityChartsListWebView);
		errorScrollView = (ScrollView) findViewById(R.id.activityChartsListErrorScrollView);
        errorTextView   = ((TextView) findViewById(R.id.activityChartsListErrorTextView));
        // Installs LongPressMovementMethod on the error text, whose links are drawn in dark blue.
        errorTextView.setMovementMethod(LongPressMovementMethod.create(this));
        errorTextView.setLinkTextColor(Color.parseColor("#002880"));

        float textSize = FontSettingsPanel.getContactUserNameSize();
		TextScaler.setTypefaceRecursive(errorTextView, this);
		TextScaler.setTextSize(errorTextView, textSize);
		
		// WEB VIEW

		webView.activity = this;
		webView.setupWebView();
		webView.setScrollbarFadingEnabled(false);
		
		// Anonymous implementation with no overrides, so the checker keeps the interface's own
		// behavior.
		webView.setOurUrlCheckerInterface(new OwnWebView.UrlChecker() {
		});		
		 webView.setUrlProcessedInterface(new OwnWebView.UrlInterceptor() {
			@Override
			public boolean shouldIntercept(String url) {
				// Returns false for every URL, so this screen intercepts no link.
				return false;
			}
		});
		webView.setNeedToAutoAddToken(true);
		// A null base URL makes the WebView use about:blank as the page base, and the HTML is
		// decoded as UTF-8.
		webView.loadDataWithBaseURL(null, htmlTag, "text/html", "UTF-8", null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
	public void saveState(final Bundle outState) {
        if (outState == null) return;		
        // Any exception while saving is caught and ignored, so it does not propagate out of
        // saveState.
        try {
			BundleUtils.putString(outState, "CHARTS_LIST_HTML_TAG", htmlTag);
			BundleUtils.putInt(outState, "CHARTS_LIST_LAST_SERVER_DATE_TAG", lastServerDate);
        }
        catch (Exception ex) {
        }
	}

	/**********************************************************************
	 методы лога*/

	@Override
    public String getLogDescription() {
		return "ChartsListActivity";
	}
	
}
