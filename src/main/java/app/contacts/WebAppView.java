/*
 * Drives one embedded web page inside a screen. It binds the host's views, sets up the OwnWebView
 * with URL interception, error, progress and page-finished callbacks plus four JavaScript bridges,
 * and loads the start URL, adding an auth token when autoAddToken is set. The bridges never touch
 * views themselves: they post numbered EventBus events, and handleMessage consumes those events
 * when they come back to it. From them it updates the loading indicator, opens external links,
 * forwards AJAX text to the AjaxListener and keeps an in-page back stack. A failed load while
 * offline swaps the page for an error panel and polls connectivity until retry. The constructor or
 * setSource sets the source, bindViews supplies the header views, and init must run before any
 * page operation because it stores the web view and runs setup.
 */
package app.contacts;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

import app.model.Element;
import app.model.UserContact;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.ImageUtils;
import app.ui.InnerLinkRouter;
import app.ui.JobQueue;
import app.ui.SendReportDialog;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.OwnWebView;

/**
 * Implements OnClickListener only for the header views (logo, title, container), which
 * updateItemViews registers with this object.
 */
public class WebAppView implements View.OnClickListener {
  /**
   * Fill colour applied by styleButton to a copied background of each error-panel button.
   */
  public static final int BUTTON_BG_COLOR = Color.parseColor("#57658a");

  /**
   * Receives text the page sends through the mobileAjax bridge (event 133); the boolean it returns
   * becomes handleMessage's result for that event.
   */
  public interface AjaxListener {
    boolean handleResponse(String responseText);
  }

  /**
   * Supplies the header logo; a null icon makes the logo INVISIBLE, so it keeps its space but
   * shows nothing.
   */
  public interface IconProvider {
    Drawable getIcon();
  }

  /**
   * Supplies the header title and subtitle; each getter may return null, which hides only its own
   * view.
   */
  public interface InfoProvider {
    String getTitle();

    String getSubtitle();
  }

  /**
   * Only whether it is empty matters here: with no item, hasContent is true only when this text is
   * non-empty.
   */
  private String fallbackText;
  /**
   * Text that showItemOrFallback puts on messageView when there is no content.
   */
  private String fallbackTitle;
  private String baseUrl;
  /**
   * Template URL; resolveStartUrl sends it through toBrowserUrl on every load, so each load gets a
   * freshly filled template and token.
   */
  private String startUrl;
  private String logTag;
  private String extraText;
  /**
   * Last URL produced by resolveStartUrl, kept so dumpHtml can log what was actually loaded.
   */
  private String startUrlLogged = "";

  /**
   * Set by showOfflineState when the device is offline and cleared by retry; event 51 retries only
   * while this is set, and ownSendLog reports it.
   */
  private boolean loadFailed = false;
  /**
   * When set, onWebViewError also logs the failure and shows it in a toast before the offline
   * check.
   */
  private boolean showErrors = false;

  /**
   * Failing URL saved by showOfflineState when a load failed offline.
   */
  private String pendingUrl = null;

  private BaseActivity activity;
  private OwnWebView webView;
  private ScrollView errorContainer;
  private ImageView errorImage;
  private TextView errorTitle;
  private TextView errorMessage;
  private Button retryButton;
  private Button networkSettingsButton;
  private Button sendReportButton;
  private ImageView loadingIndicator;
  private SwipeRefreshLayout swipeRefresh;
  private LinearLayout downloadContainer;
  private TextView downloadText;
  private ImageView downloadDismissView;
  private Element item;
  private AjaxListener ajaxListener;
  private IconProvider iconProvider;
  private InfoProvider infoProvider;
  private boolean showItemInfo;
  /**
   * When set, shouldOverrideUrl returns false for every URL, so InnerLinkRouter is never asked.
   */
  private boolean urlProcessingDisabled;

  /**
   * Opaque owner passed on to AnimationHelper and to the header icon layout.
   */
  private Object owner;
  private Button extraButton;
  private ArrayList<String> historyUrls = null;

  /**
   * Guards startLoadingAnimation so it runs once per instance, the first time the indicator is
   * shown.
   */
  private boolean loadingShown = false;
  /**
   * Makes updateDownloadState style the download banner and attach its listeners once; later calls
   * only toggle visibility.
   */
  private boolean downloadInitialized = false;
  /**
   * The queued polling job, or null when no check is scheduled.
   */
  private Runnable connectivityChecker = null;
  private boolean autoAddToken = true;

  private boolean autoReload = false;
  /**
   * The indicator shows while either flag is set: pageLoading follows web progress, ajaxActive is
   * set and cleared by events 130 and 131 from the ajaxHandler bridge.
   */
  private boolean pageLoading = false;
  private boolean ajaxActive = false;
  /**
   * URLs pushed by event 134 when the page reports a back target; the back button and
   * onBackPressed pop from it to move back inside the page instead of through WebView history.
   */
  private Stack<String> navigationStack = new Stack();

  /**
   * Set by reloadPage; the next page-finished callback clears WebView history and resets it, and
   * while it is set onBackPressed does not fall back to goBack.
   */
  public boolean clearHistoryPending = false;
  /**
   * Horizontal button padding in pixels, computed from 35dp on the first styleButton call; -1
   * means not yet computed.
   */
  private int buttonPadding = -1;
  /**
   * Becomes true on the first event 134 and stays true; from then on onBackPressed uses
   * navigationStack and never WebView history.
   */
  private boolean backHistoryEnabled = false;

  /**
   * Only stores configuration; views and the web view arrive later through bindViews and init. A
   * non-null item is archived through SessionManager at once, as setSource also does.
   */
  public WebAppView(String startUrl, String baseUrl, String logTag, boolean autoAddToken, boolean showErrors,
                    String fallbackTitle, String fallbackText, String extraText, Element item,
                    AjaxListener ajaxListener, IconProvider iconProvider, InfoProvider infoProvider,
                    boolean showItemInfo, boolean urlProcessingDisabled) {
    this.startUrl = startUrl;
    this.baseUrl = baseUrl;
    this.logTag = logTag;
    this.autoAddToken = autoAddToken;
    this.showErrors = showErrors;
    this.fallbackTitle = fallbackTitle;
    this.fallbackText = fallbackText;
    this.extraText = extraText;
    this.item = item;
    if (item != null) {
      SessionManager.archiveMessage(item);
    }
    this.ajaxListener = ajaxListener;
    this.iconProvider = iconProvider;
    this.infoProvider = infoProvider;
    this.showItemInfo = showItemInfo;
    this.urlProcessingDisabled = urlProcessingDisabled;
  }

  private void clearPendingCallbacks() {
  }

  /**
   * Polls connectivity after an offline failure: the first check runs 5 s later, then every 10 s
   * while still offline, and once online it posts event 51, whose handler retries the page. A
   * previous checker is cancelled first, so repeated failures do not stack polling chains.
   */
  private void scheduleConnectivityCheck() {
    cancelConnectivityCheck();

    if (connectivityChecker == null) {
      connectivityChecker = new Runnable() {
        @Override
        public void run() {
          if (NetClient.isOnline()) {
            AppLog.logInfo(logTag, "send RM_CONNECTIVITY_CHANGED");
            EventBus.sendEvent(51);
          } else {
            // Re-queues the runnable itself, so polling continues until the network returns.
            JobQueue.enqueueDelayed(connectivityChecker, 10000);
          }
        }
      };
    }

    JobQueue.enqueueDelayed(connectivityChecker, 5000);
  }

  /**
   * Removes the queued job and drops the reference, so the next schedule call builds a new
   * runnable.
   */
  private void cancelConnectivityCheck() {
    if (connectivityChecker == null) {
      return;
    }
    JobQueue.removeJob(connectivityChecker);
    connectivityChecker = null;
  }

  /**
   * With autoAddToken the result is the filled template plus a token, otherwise startUrl
   * unchanged; it is also stored for dumpHtml's log.
   */
  private String resolveStartUrl() {
    String url = startUrl;
    url = toBrowserUrl(url);
    startUrlLogged = url;
    AppLog.logInfo(logTag, String.format("startUrl=%s", url));
    return url;
  }

  /**
   * Calls SessionManager.fillTemplate and then addAuthToken only when autoAddToken is set; the
   * finally block logs the URL even when either call throws, and the exception still propagates to
   * the caller.
   */
  private String toBrowserUrl(String url) {
    try {
      if (autoAddToken) {
        url = SessionManager.fillTemplate(url);
        url = webView.addAuthToken(url);
      }
    } finally {
      AppLog.logInfo(logTag, String.format("urlForBrowser=%s", url));
    }

    return url;
  }

  /**
   * Wires the refresh gesture, the OwnWebView callbacks and bridges, styles the error panel and
   * finally loads the start URL when asked. It uses the refresh layout, web view, error panel
   * views and all three buttons without null checks; only loadingIndicator and extraButton are
   * checked.
   */
  private void setupWebView(boolean loadStartUrl) {
    swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
        android.R.color.holo_green_light,
        android.R.color.holo_orange_light,
        android.R.color.holo_red_light);
    // The actual reload is posted to the web view's queue; a visible error panel means retry
    // instead of a plain reload, so the panel is hidden and the view shown again.
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        AppLog.logInfo("WAUC", "refresh");
        if (webView == null) {
          AppLog.logError("WAUC", "refresh !noBrowser");
        } else {
          webView.post(new Runnable() {
            @Override
            public void run() {
              if (errorContainer != null && errorContainer.getVisibility() == View.VISIBLE) {
                AppLog.logInfo("WAUC", "refresh post reloadFromError");
                retry();
              } else if (webView != null) {
                AppLog.logInfo("WAUC", "refresh post reload");
                webView.stopLoading();
                webView.reload();
              } else {
                AppLog.logError("WAUC", "refresh post !noBrowser");
              }
              // Clears the refresh spinner once the reload or retry has been started.
              swipeRefresh.setRefreshing(false);
            }
          });
        }
        // The gesture is disabled after each refresh, as it is at the end of setup.
        swipeRefresh.setEnabled(false);
      }
    });
    swipeRefresh.setEnabled(false);

    if (loadingIndicator != null) {
      loadingIndicator.setVisibility(View.GONE);
    }

    // OwnWebView receives the activity before its own setupWebView runs.
    webView.activity = activity;
    webView.setupWebView();
    webView.setScrollbarFadingEnabled(false);

    webView.setOurUrlCheckerInterface(new OwnWebView.UrlChecker() {
    });

    // Every URL check from the web view is answered by shouldOverrideUrl.
    webView.setUrlProcessedInterface(new OwnWebView.UrlInterceptor() {
      @Override
      public boolean shouldIntercept(String url) {
        return shouldOverrideUrl(url);
      }
    });

    webView.setWebViewErrorInterface(new OwnWebView.ErrorListener() {
      @Override
      public void onError(WebView webView, String description, String failingUrl) {
        onWebViewError(webView, description, failingUrl);
      }
    });

    // Progress 0 and 100 both count as not loading; for example 35 sets pageLoading, 100 clears
    // it, and the indicator then hides only if no AJAX request is active.
    webView.setWebViewProgressInterface(new OwnWebView.ProgressListener() {
      @Override
      public void onProgressChanged2(WebView webView, int progress) {
        // индикатор загрузки показывается и во время ajax-запросов (признак ajaxActive)
        pageLoading = (progress > 0) && (progress < 100);
        updateLoadingIndicator();
      }
    });

    webView.setNeedToAutoAddToken(autoAddToken);
    // The four bridges expose Java objects to page scripts under these names; each method only
    // posts an EventBus event (130 to 134) that handleMessage acts on.
    webView.addJavascriptInterface(new AjaxHandler(activity), "ajaxHandler");
    webView.addJavascriptInterface(new OpenPrHandler(activity), "openPrHandler");
    webView.addJavascriptInterface(new MobileAjaxHandler(activity), "mobileAjax");
    webView.addJavascriptInterface(new BackButtonAjaxHandler(activity), "backBtnAjax");

    webView.setWebViewPageFinishedInterface(new OwnWebView.PageFinishedListener() {
      @Override
      public void onPageFinished2(WebView webView, String url) {
        // These hooks rely on the page's $ object; they wire jQuery's global ajaxStart and
        // ajaxComplete to the ajaxHandler bridge after every page load, since each new page needs
        // them installed again.
        webView.loadUrl("javascript:$(document).ajaxStart(function (event, request, settings) { ajaxHandler.ajaxBegin(); });");
        webView.loadUrl("javascript:$(document).ajaxComplete(function (event, request, settings) { ajaxHandler.ajaxDone(); });");

        // Defines open_pr_link in the page as a plain window.open into a new window.
        webView.loadUrl("javascript:function open_pr_link(link) {\n" +
            "          window.open(link, \"_blank\");\n" +
            "      }");

        // Runs only after the reloaded page finished, so the history that remains starts from that
        // page.
        if(clearHistoryPending){
          clearHistoryPending = false;
          webView.clearHistory();
        }
      }
    });

    if (extraButton != null) {
      extraButton.setVisibility(View.GONE);
    }

    errorContainer.setVisibility(View.GONE);

    // One text scale is applied to the error title, message and all three buttons.
    float textScale = DisplayUtils.getTextScale();

    // The error image becomes a 150dp square and its drawable is stretched to fill it.
    int errorImageSize = TextScaler.dpToPx(150, activity);
    TextScaler.setImageSize(errorImage, errorImageSize, errorImageSize);
    errorImage.setScaleType(ImageView.ScaleType.FIT_XY);
    errorImage.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_empty;vmg_no_internet"));

    int cb = Color.parseColor("#000000");
    int cw = Color.parseColor("#FFFFFF");

    TextScaler.applyStyle(errorTitle, activity, textScale);
    errorTitle.setTypeface(errorTitle.getTypeface(), Typeface.BOLD);
    errorTitle.setTextColor(cb);
    TextScaler.applyStyle(errorMessage, activity, textScale);
    errorMessage.setTextColor(cb);

    TextScaler.applyStyle(retryButton, activity, textScale);
    retryButton.setTextColor(cw);
    retryButton.setText("Повторить попытку");
    retryButton.setAllCaps(false);
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        retry();
      }
    });

    TextScaler.applyStyle(networkSettingsButton, activity, textScale);
    networkSettingsButton.setTextColor(cw);
    networkSettingsButton.setText("Настройки сети");
    networkSettingsButton.setAllCaps(false);
    // Opens the phone's network settings screen by explicit class name; any failure to start it is
    // swallowed.
    networkSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          Intent intent = new Intent(Intent.ACTION_MAIN);
          intent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
          BaseActivity.startActivitySafely(activity, intent, "wauc:webSettings");
        } catch (Exception e) {
        }
      }
    });

    TextScaler.applyStyle(sendReportButton, activity, textScale);
    sendReportButton.setTextColor(Color.parseColor("#FFFFFF"));
    sendReportButton.setText("Отправить отчет");
    sendReportButton.setAllCaps(false);
    // The report subject is the current user name, or no_info if reading it throws, followed by
    // >no_inet_dialog; for user u1 it is u1>no_inet_dialog.
    sendReportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String name = "no_info";
        try {
          name = activity.getCurrentUserName();
        } catch (Exception e) {
        }
        String subject = String.format("%s>no_inet_dialog", name);
        SendReportDialog.showReportDialog(activity, subject, false);
      }
    });
    // The report button starts hidden.
    sendReportButton.setVisibility(View.GONE);

    // Must follow the styling above, since styleButton recolours the background and makes the
    // label bold on top of it.
    styleButton(retryButton);
    styleButton(networkSettingsButton);
    styleButton(sendReportButton);

    // Without loadStartUrl nothing loads until reloadPage or reload is called.
    if (loadStartUrl) {
      String url = resolveStartUrl();
      webView.loadUrl(url);
    }
  }

  /**
   * Gives the button its own mutable copy of its background, so recolouring does not change other
   * views sharing that drawable; the background must be a GradientDrawable or the cast throws.
   * Horizontal padding becomes 35dp in pixels, vertical padding is kept.
   */
  private void styleButton(Button btn) {
    if (btn == null) {
      return;
    }

    if (buttonPadding <= 0) {
      buttonPadding = TextScaler.dpToPx(35, activity);
    }

    Drawable bg = btn.getBackground();
    bg = bg.getConstantState().newDrawable().mutate();
    ((GradientDrawable) bg).setColor(BUTTON_BG_COLOR);
    DrawableUtils.setBackgroundDrawable(btn, bg);
    btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
    btn.setPadding(buttonPadding, btn.getPaddingTop(), buttonPadding, btn.getPaddingBottom());
  }

  /** Redraws the header (title, subtitle, icons) from the providers. */
  public void invalidate() {
    updateItemViews();
  }

  /** The screen offers "send log" for this web app when its page failed to load. */
  public boolean ownSendLog() {
    return loadFailed;
  }

  /**
   * Redraws nothing until bindViews has supplied all seven image and text header views;
   * headerContainer may still be null.
   */
  private void updateItemViews() {
    if (photoView == null || logoView == null || avatarView == null || thumbView == null || bannerView == null
            || titleView == null || subtitleView == null) {
      return;
    }

    Drawable icon;
    if (iconProvider != null) {
      icon = iconProvider.getIcon();
    } else {
      icon = null;
    }

    logoView.setImageDrawable(icon);

    // Measures the logo with its icon set; the measured width is the starting header width, which
    // becomes the x of the point layoutHeaderIcons returns when item icons are laid out.
    logoView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    int headerWidth = logoView.getMeasuredWidth();
    int headerHeight = logoView.getMeasuredHeight();

    // Logo, title and header container all send clicks to onClick, which opens the item's info.
    logoView.setOnClickListener(this);
    logoView.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);

    // Item icons are laid out only when showItemInfo is set and an item exists; otherwise every
    // item icon is hidden and the header width stays the logo's.
    if (showItemInfo && item != null) {
      headerWidth =
          ElementTabsController.layoutHeaderIcons(item, bannerView, avatarView, thumbView, logoView, photoView,
              headerWidth, headerHeight, owner).x;
    } else {
      bannerView.setVisibility(View.GONE);
      avatarView.setVisibility(View.GONE);
      thumbView.setVisibility(View.GONE);
      photoView.setVisibility(View.GONE);
      bannerView.setVisibility(View.GONE);
    }

    String info[];
    if (infoProvider != null) {
      info = new String[2];
      info[0] = infoProvider.getTitle();
      info[1] = infoProvider.getSubtitle();
    } else {
      info = null;
    }

    // Title and subtitle are handled independently; with no InfoProvider both are hidden.
    String title = (info != null) ? info[0] : null;
    if (title != null) {
      titleView.setText(title);
      titleView.setOnClickListener(this);
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.GONE);
    }

    String subtitle = (info != null) ? info[1] : null;
    if (subtitle != null) {
      subtitleView.setText(subtitle);
      subtitleView.setVisibility(View.VISIBLE);
    } else {
      subtitleView.setVisibility(View.GONE);
    }

    // ширина контейнера заголовка берётся из разметки иконок
    if (headerContainer != null) {
      // New layout params fix the container width to headerWidth while it fills the parent height.
      RelativeLayout.LayoutParams rllp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      rllp.width = headerWidth;

      headerContainer.setLayoutParams(rllp);
      headerContainer.setOnClickListener(this);
    }
  }

  /**
   * Acts only when the wanted visibility differs from the current one, so repeated progress
   * callbacks do not restart anything. AnimationHelper.updateTarget is called with false before
   * every change, and again with true only when showing.
   */
  private void updateLoadingIndicator() {
    if (loadingIndicator == null) {
      return;
    }

    boolean shouldShow = (pageLoading || ajaxActive);
    boolean isShown = (loadingIndicator.getVisibility() == View.VISIBLE);

    if (isShown == shouldShow) {
      return;
    }

    AnimationHelper.updateTarget(444, loadingIndicator, false, "webAppLoading", owner);
    if (shouldShow) {
      if (!loadingShown) {
        BaseActivity.startLoadingAnimation(loadingIndicator);
        loadingShown = true;
      }
      AnimationHelper.updateTarget(444, loadingIndicator, true, "webAppLoading", owner);
    }
    loadingIndicator.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
  }

  /**
   * Reloads from the start URL, not the current page, with a freshly resolved URL; the
   * clearHistory flag takes effect only when the next page finishes. Nothing happens before init
   * supplies the web view.
   */
  public void reloadPage(boolean clearHistory) {
    OwnWebView browser = webView;
    if (browser != null) {
      clearHistoryPending = clearHistory;
      String url = resolveStartUrl();
      browser.loadUrl(url);
    }
  }

  /**
   * Gives the web view the first chance at an activity result; true only when it consumed it.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    OwnWebView browser = webView;
    if (browser != null && browser.handleActivityResult(requestCode, resultCode, data)) {
      return true;
    }
    return false;
  }

  /**
   * Same as onActivityResult for permission results: true only when the web view consumed them.
   */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    OwnWebView browser = webView;
    if (browser != null && browser.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      return true;
    }
    return false;
  }

  /**
   * Logs the start URL, then on KitKat or later reads the page's html innerHTML, logs it and opens
   * a report dialog. It returns false without a web view or on older SDKs, where only the URL may
   * have been logged.
   */
  public boolean dumpHtml() {
    OwnWebView browser = webView;
    if (browser != null) {
      final String tag = TextUtils2.defaultIfNull(logTag, "(empty)");
      AppLog.logError(tag, "startUrl=" + startUrlLogged);

      if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
        browser.evaluateJavascript("(function() { return (document.getElementsByTagName(\"html\")[0].innerHTML); })();", new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String value) {
            AppLog.logError(tag, "html=" + value);

            String name = "no_info";
            try {
              name = activity.getCurrentUserName();
            } catch (Exception e) {
            }
            // For user u1 and tag shop the subject becomes u1>shop>WebAppOwnlog.
            String subject = String.format("%s>%s>WebAppOwnlog", name, tag);

            SendReportDialog.showReportDialog(activity, subject, true);
          }
        });
        return true;
      }
    }
    return false;
  }

  /**
   * Undoes showOfflineState: stops connectivity polling, hides the error panel, reloads the
   * current page and shows the web view again.
   */
  public void retry() {
    cancelConnectivityCheck();
    loadFailed = false;

    if (errorContainer != null) {
      errorContainer.setVisibility(View.GONE);
    }

    if (webView != null) {
      webView.reload();
      webView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Header views used by updateItemViews, onClick and showItemOrFallback; they may be bound before
   * or after init.
   */
  public void bindViews(TextView messageView, ImageView logoView, ImageView avatarView, ImageView thumbView, ImageView photoView, ImageView imageBanner,
          LinearLayout headerContainer, LinearLayout infoContainer, LinearLayout actionContainer, TextView titleView, TextView subtitleView) {
    this.messageView = messageView;
    this.logoView = logoView;
    this.avatarView = avatarView;
    this.thumbView = thumbView;
    this.photoView = photoView;
    this.bannerView = imageBanner;
    this.headerContainer = headerContainer;
    this.infoContainer = infoContainer;
    this.actionContainer = actionContainer;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  public void setAutoReload(boolean reload) {
    autoReload = reload;
  }

  /**
   * Changes the source without loading it, so reloadPage or reload must follow to show the new
   * URL; fallbackText and extraText keep their earlier values.
   */
  public void setSource(String url, String baseUrl, String fallbackTitle, Element item) {
    startUrl = url;
    this.baseUrl = baseUrl;
    this.fallbackTitle = fallbackTitle;
    this.item = item;
    if (item != null) {
      SessionManager.archiveMessage(item);
    }
  }

  /**
   * Stores the screen's views and runs setupWebView at once, so the error panel views, buttons and
   * refresh layout must already exist.
   */
  public void init(BaseActivity activity, OwnWebView browser, ScrollView errorContainer, ImageView errorImage,
                   TextView errorTitle, TextView errorMessage, Button retryButton, Button networkSettingsButton,
                   Button sendReportButton, ImageView loadingIndicator, SwipeRefreshLayout refreshLayout,
                   LinearLayout downloadContainer, TextView downloadText, ImageView downloadDismissView,
                   boolean loadStartUrl, Object owner, Button extraButton) {
    this.activity = activity;
    this.webView = browser;
    this.errorContainer = errorContainer;
    this.errorImage = errorImage;
    this.errorTitle = errorTitle;
    this.errorMessage = errorMessage;
    this.retryButton = retryButton;
    this.networkSettingsButton = networkSettingsButton;
    this.sendReportButton = sendReportButton;
    this.loadingIndicator = loadingIndicator;
    this.swipeRefresh = refreshLayout;
    this.downloadContainer = downloadContainer;
    this.downloadText = downloadText;
    this.downloadDismissView = downloadDismissView;
    this.owner = owner;
    this.extraButton = extraButton;

    setupWebView(loadStartUrl);
  }

  /**
   * Acts only when the device is offline: the web view is stopped, blanked and hidden, the error
   * panel shown and polling started so event 51 can retry. When online, loadFailed becomes false
   * and the page is left as it is.
   */
  public void showOfflineState(String targetUrl) {
    if (errorContainer == null) {
      return;
    }

    loadFailed = !NetClient.isOnline();
    if (loadFailed) {
      webView.stopLoading();
      webView.clearView();
      webView.setVisibility(View.INVISIBLE);

      pendingUrl = targetUrl;
      scheduleConnectivityCheck();

      errorTitle.setText("Нет соединения с сервером!");
      errorMessage.setText("Пожалуйста, проверьте подключение к сети и повторите попытку.");
      networkSettingsButton.setVisibility(View.GONE);

      errorContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows or hides the banner that leads to downloads; the first call also styles it. Tapping the
   * banner or its text opens the system downloads list, and the dismiss icon calls back here with
   * false to hide it.
   */
  public void updateDownloadState(final boolean showMessage) {
    if (downloadContainer == null || downloadText == null) {
      return;
    }

    if (!downloadInitialized) {
      // The background is a copied drawable recoloured with the primary colour; if the resource
      // fails to load the banner keeps its default background.
      Drawable bg = ImageUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
      if (bg != null) {
        bg = bg.getConstantState().newDrawable().mutate();
        ((GradientDrawable) bg).setColor(ImageUtils.getColor(activity, R.color.colorPrimary));
        DrawableUtils.setBackgroundDrawable(downloadContainer, bg);
      }

      TextScaler.setTypefaceRecursive(downloadText, activity);
      downloadText.setTypeface(downloadText.getTypeface(), Typeface.BOLD);
      TextScaler.setMediumTextSize(downloadText);
      downloadText.setIncludeFontPadding(false);
      downloadText.setText("В загрузки");

      View.OnClickListener viewDownloadsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
          BaseActivity.startActivitySafely(activity, intent, "download_complete");
        }
      };
      downloadContainer.setOnClickListener(viewDownloadsClickListener);
      downloadText.setOnClickListener(viewDownloadsClickListener);

      if (downloadDismissView != null) {
        downloadDismissView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            updateDownloadState(false);
          }
        });
      }

      downloadInitialized = true;
    }

    downloadContainer.setVisibility(showMessage ? View.VISIBLE : View.GONE);
  }

  /**
   * Returns true when InnerLinkRouter returns 0 or more for the URL; a negative result, disabled
   * processing or any exception returns false, and exceptions are logged with the URL or (null).
   */
  public boolean shouldOverrideUrl(String url) {
    try {
      if (urlProcessingDisabled) {
        return false;
      }

      int r = InnerLinkRouter.openInnerLink(url, activity, false);

      return (r >= 0);
    } catch (Exception e) {
      AppLog.logException(e);
      AppLog.logErrorWithThrowable(logTag, String.format("!!! urlProcessed exception url=\"%s\"", TextUtils2.defaultIfNull(url, "(null)")), e);
    }

    return false;
  }

  /**
   * The four action ids are offered only for an item; their titles come from actionTitle and
   * clicks go to onActionClicked.
   */
  public boolean supportsAction(int actionId) {
    if (item == null) {
      return false;
    }

    switch (actionId) {
      case 10026:
      case 10027:
      case 10028:
      case 10029:
        return true;
      default:
        return false;
    }
  }

  /**
   * Titles for the same four ids; any other id gives null. Unlike supportsAction, this does not
   * check for an item.
   */
  public String actionTitle(int actionId) {
    switch (actionId) {
      case 10026:
        return "Сообщения";
      case 10027:
        return "Канал";
      case 10028:
        return "Пометки";
      case 10029:
        return "Информация";
      default:
        return null;
    }
  }

  /**
   * Handles events routed back from EventBus. It returns true only for a download this web view
   * tracked, for 194 with a web view, for 132 when the link was launched, for 130 and 131 from the
   * ajax bridge, and for 133 when the listener returns true; other branches do their work and
   * still return false.
   */
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 51: {
        // RM_CONNECTIVITY_CHANGED
        if (loadFailed && NetClient.isOnline()) {
          retry();
        }
        break;
      }
      case 3:
      case 9:
      case 10: {
        // Item-change events refresh the header only when Element.containsOrEquals matches the
        // message object against this view's item.
        if (item == null) {
          return false;
        }

        if (msg.obj == null) {
          return false;
        }

        if (!Element.containsOrEquals(msg.obj, item)) {
          return false;
        }

        showItemOrFallback();
        break;
      }
      // Refreshes for any non-null object, whatever the item.
      case 86: {
        if (msg.obj == null) {
          return false;
        }

        showItemOrFallback();
        break;
      }
      case 64:
      case 65:
      case 67: {
        // Refreshes only when header info is shown for an item.
        if (item != null && showItemInfo) {
          showItemOrFallback();
        }
        break;
      }
      case OwnWebView.MSG_DOWNLOAD_DONE: {
        // Only downloads this web view tracks in downloadUrls by id are reported, and the entry is
        // removed so each result is announced once. Success also shows the downloads banner;
        // failure shows the file's message or a default text.
        OwnWebView browser = webView;
        if (browser != null) {
          if (msg.obj != null && msg.obj instanceof OwnWebView.MyFile) {
            OwnWebView.MyFile mf = (OwnWebView.MyFile) msg.obj;
            String url = browser.downloadUrls.get(mf.downloadId);
            if (url != null) {
              webView.downloadUrls.remove(mf.downloadId);
              if (mf.success) {
                Toast.makeText(activity, "Загрузка файла успешно завершена", Toast.LENGTH_LONG).show();
                updateDownloadState(true);
              } else {
                String message = (mf.message == null) ? "Ошибка при скачивании файла" : mf.message;
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
              }
              return true;
            }
          } else {
            return false;
          }
        } else {
          return false;
        }
        break;
      }
      case 134: {
        // The page reported a back target through backBtnAjax. An empty or non-string value hides
        // the back button. Otherwise the current history URL is pushed when it differs from the
        // target, ignoring auth_token: reported /list while on /item?id=5 pushes /item?id=5 and
        // shows the button; reported /item?id=5 hides it.
        backHistoryEnabled = true;

        String newUrl;
        boolean canGoBackTo;
        if (msg.obj != null && msg.obj instanceof String) {
          newUrl = (String) msg.obj;
          canGoBackTo = newUrl.length() > 0;
        } else {
          newUrl = null;
          canGoBackTo = false;
        }

        // If the history or its current item is missing, a non-empty target still shows the button
        // without pushing anything.
        WebBackForwardList history = webView.copyBackForwardList();
        if (history != null) {
          WebHistoryItem current = history.getCurrentItem();
          if (current != null) {
            String currentUrl = current.getOriginalUrl();
            if (currentUrl != null && canGoBackTo) {
              HashSet<String> urlParts = new HashSet<>();
              urlParts.add("auth_token");

              canGoBackTo = !TextUtils2.isSameUri(newUrl, currentUrl, urlParts);
              if (canGoBackTo) {
                navigationStack.add(currentUrl);
              }
            }
          }
        }

          View.OnClickListener onBackButtonClickListener = null;
          if (activity != null) {
              if (canGoBackTo && activity.backButton != null){
                  activity.backButton.setImageDrawable(ImageUtils.getDrawableByRef("@drawable;vmg_ic_arrow_back"));

                  final String pendingUrl = newUrl;
                  // Tokenizes the target again, then searches the stack from the top: the match
                  // and every entry above it are popped before loading. With [A, B, C] and target
                  // A all three are popped; if C itself matches, the click does nothing; with no
                  // match the stack is left as is and the URL still loads.
                  onBackButtonClickListener = new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          String freshUrl = webView.addAuthToken(pendingUrl);

                          int skipCount = 0;
                          HashSet<String> urlParts = new HashSet<>();
                          urlParts.add("auth_token");

                          int i = navigationStack.size() - 1;
                          for(; i >= 0; i--){
                              String url = navigationStack.get(i);

                              if (!TextUtils2.isSameUri(freshUrl, url, urlParts)){
                                  skipCount++;
                                  continue;
                              }

                              if (skipCount == 0) return;

                              for(; skipCount >= 0; skipCount--) navigationStack.pop();
                              break;
                          }

                          webView.loadUrl(freshUrl);
                      }
                  };
              }

              // Visibility and listener change together, so a hidden button keeps no listener.
              if (activity.backButton != null) {
                  activity.backButton.setVisibility(canGoBackTo ? View.VISIBLE : View.GONE);
                  activity.backButton.setOnClickListener(canGoBackTo ? onBackButtonClickListener : null);
              }
          }
        break;
      }
      case 194: {
        // Reloads the current page with history cleared, passing its URL through the template and
        // token step again.
        if (webView != null) {
          String lastUrl = webView.getUrl();
          webView.clearHistory();
          lastUrl = toBrowserUrl(lastUrl);

          webView.loadUrl(lastUrl);
          return true;
        } else {
          return false;
        }
      }
      case 132: {
        // Sent by the openPrHandler bridge: opens the URL in an external app with ACTION_VIEW; a
        // parse or launch failure returns false.
        String v = null;
        if(msg.obj != null && msg.obj instanceof String) {
          try {
            v = TextUtils2.identity((String) msg.obj);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v));
            BaseActivity.startActivitySafely(activity, intent, logTag + " jscript external_url=" + v);
            return true;
          } catch (Exception ignored) { }
        }
        return false;
      }
      case 130: {
        // Start of an AJAX request, recognised by the tag string the ajaxHandler bridge sends as
        // the object.
        if (msg.obj != null && msg.obj.equals("WebAppUrlAjaxHandler")) {
          ajaxActive = true;
          updateLoadingIndicator();
          return true;
        } else {
          return false;
        }
      }
      case 131: {
        // End of an AJAX request; the indicator hides unless the page itself is still loading.
        if (msg.obj != null && msg.obj.equals("WebAppUrlAjaxHandler")) {
          ajaxActive = false;
          updateLoadingIndicator();
          return true;
        } else {
          return false;
        }
      }
      case 133: {
        // Passes the bridge text to ajaxListener and returns its result; a non-string object or a
        // missing listener is only logged.
        AppLog.logWarning("AJAX_WEB", "RM_WEB_AJAX_RESPONSE got msg");
        String msg2 = "RM_WEB_AJAX_RESPONSE > wrong object!";
        if(msg.obj != null && msg.obj instanceof String) {
          AppLog.logWarning("AJAX_WEB", "RM_WEB_AJAX_RESPONSE > " + msg.obj.toString());
          if (ajaxListener != null) {
            return ajaxListener.handleResponse((String)msg.obj);
          } else {
            msg2 = "RM_WEB_AJAX_RESPONSE > no interface!";
          }
        }
        AppLog.logWarning("AJAX_WEB", msg2);
        break;
      }
      default:
        return false;
    }

    return false;
  }

  /**
   * If the web view had opened geolocation settings, finishes that pending request, passing
   * whether a location request is still pending and the activity available.
   */
  public void resumeWebView(){
    OwnWebView browser = webView;
    if (browser != null && browser.geoSettingsOpened) {
      browser.geoSettingsOpened = false;
      browser.finishGeolocation(browser.locationPending && browser.isActivityAvailable(), false);
    }
  }

  /**
   * Errors with a null view are ignored. A blank description is logged as <no_desc>. Whatever
   * showErrors says, showOfflineState then decides from connectivity whether to show the error
   * panel.
   */
  public void onWebViewError(WebView view, String description, String failingUrl) {
    if (view != null) {
      if (showErrors) {
        if (description == null || description.trim().length() == 0) {
          description = "<no_desc>";
        }
        AppLog.logError(logTag, String.format("doOnWebViewError d=\"%s\" u=\"%s\"", description, TextUtils2.defaultIfNull(failingUrl, "<no_url>")));
        Toast.makeText(activity, description + "\r\n url=" + failingUrl, Toast.LENGTH_LONG).show();
      }

      showOfflineState(failingUrl);
    }
  }

  /**
   * Opens the screen for one of the four actions for this item. Without authorization the switch
   * breaks and the method still returns true, so the click counts as handled; messages (10026)
   * also need the item to be a UserContact.
   */
  public boolean onActionClicked(int actionId) {
    if (item == null) {
      return false;
    }

    switch (actionId) {
      case 10027: {
        if (!BaseActivity.isAuthorized(activity)) {
          break;
        }
        BaseActivity.openChannel(activity, item);
        return true;
      }
      case 10026: {
        if (!BaseActivity.isAuthorized(activity)) {
          break;
        }
        if (item != null && (item instanceof UserContact)) {
          BaseActivity.openUserMessages(activity, item.getId());
          return true;
        } else {
          return false;
        }
      }
      case 10028: {
        if (!BaseActivity.isAuthorized(activity)) {
          break;
        }
        BaseActivity.openMarks(activity, item, false);
        return true;
      }
      case 10029: {
        if (!BaseActivity.isAuthorized(activity)) {
          break;
        }
        BaseActivity.openInfo(activity, item);
        return true;
      }
      default:
        return false;
    }

    return true;
  }

  @Override
  public void onClick(View view) {
    if (!hasContent()) {
      return;
    }

    if (view == null) {
      return;
    }

    if (view.equals(titleView) || view.equals(logoView) || view.equals(headerContainer)) {
      BaseActivity.openInfo(activity, item);
    }
  }

  /**
   * True with an item, or with non-empty fallbackText when there is none; a null item with ""
   * gives false.
   */
  public boolean hasContent() {
    if (item != null) {
      return true;
    }

    if (fallbackText == null || fallbackText.length() <= 0) {
      return false;
    }

    return true;
  }

  /**
   * Parts are joined without a separator: a null start URL and an item of type 3, id 17 give
   * url=(null)ae=3:17.
   */
  public String describe() {
    StringBuilder desc = new StringBuilder();
    desc.append(String.format("url=%s", TextUtils2.defaultIfNull(startUrl, "(null)")));

    if (item != null) {
      desc.append(String.format("ae=%d:%d", item.getType(), item.getId()));
    }

    return desc.toString();
  }

  /**
   * Once event 134 has been seen, back is handled only inside the page: a visible back button is
   * clicked; else with two or more stacked URLs the top is dropped and the one below is popped and
   * loaded, so [A, B, C] loads B and leaves [A]; otherwise false. Before that, WebView history is
   * used unless a history clear is pending.
   */
  public boolean onBackPressed() {
    clearPendingCallbacks();

      if(backHistoryEnabled) {
      if(activity != null && activity.backButton != null && activity.backButton.getVisibility() == View.VISIBLE){
        activity.backButton.performClick();
        return true;
      }

      if (navigationStack.size() > 1) {
        navigationStack.pop();

        String oldUrl = navigationStack.pop();
        webView.loadUrl(oldUrl);
        return true;
      }

      return false;
    }

    if (clearHistoryPending) {
      return false;
    }

    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return false;
  }

  /**
   * With no content, shows fallbackTitle and makes the message tap to reload, but leaves it
   * without a listener when the session is invalid; with content it archives the item again and
   * redraws the header.
   */
  public void showItemOrFallback() {
    if (!hasContent()) {
      if (messageView != null) {
        if (fallbackTitle != null) {
          messageView.setText(fallbackTitle);
        }

        if (activity != null && activity.isSessionInvalid()) {
          return;
        }

        messageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            reload();
          }
        });
      }
    } else {
      SessionManager.archiveMessage(item);
      updateItemViews();
    }
  }

  public void reload() {
    // Reloads from the start URL and keeps WebView history.
    reloadPage(false);
  }

  /**
   * Header views set by bindViews; updateItemViews needs all seven image and text views before it
   * draws anything.
   */
  private ImageView bannerView;

  private ImageView avatarView;
  private ImageView thumbView;
  private ImageView photoView;
  private ImageView logoView;
  private TextView titleView;
  private TextView subtitleView;
  private LinearLayout infoContainer;
  private LinearLayout headerContainer;
  private LinearLayout actionContainer;
  /**
   * Fallback message that showItemOrFallback fills and makes tappable.
   */
  private TextView messageView;

  // Класс, объект которого вызывается при отправке запроса с помощью ajax
  public static class AjaxHandler {
    private final Context context;

    public AjaxHandler(Context context)
    {
      this.context = context;
    }

    /**
     * Called from page script, not on the UI thread; posting through EventBus with the tag string
     * lets handleMessage change views and recognise the sender.
     */
    @JavascriptInterface
    public void ajaxBegin()
    {
      EventBus.sendEvent(130, 0, 0, "WebAppUrlAjaxHandler");
    }

    @JavascriptInterface
    public void ajaxDone()
    {
      EventBus.sendEvent(131, 0, 0, "WebAppUrlAjaxHandler");
    }
  }

  // Класс, обрабатывающий возможность открытия ссылок
  public static class OpenPrHandler {
    private final Context context;

    public OpenPrHandler(Context context)
    {
      this.context = context;
    }

    /**
     * Forwards the page's link as event 132, which opens it in an external app.
     */
    @JavascriptInterface
    public void openPrLink(String url)
    {
      EventBus.sendEvent(132, 0, 0, url);
    }
  }

  public static class MobileAjaxHandler {
    private final Context context;

    public MobileAjaxHandler(Context context)
    {
      this.context = context;
    }

    /**
     * Forwards page text as event 133 to the AjaxListener; null text is logged with a placeholder
     * and still sent.
     */
    @JavascriptInterface
    public void response(String text) {
      AppLog.logWarning("AJAX_WEB", "MobileAjaxHandler > " + TextUtils2.defaultIfNull(text, "!(empty_response)!"));
      EventBus.sendEvent(133, 0, 0, text);
    }
  }

  public static class BackButtonAjaxHandler {
    private final Context context;

    public BackButtonAjaxHandler(Context context)
    {
      this.context = context;
    }

    /**
     * Sends the page's back target as event 134; an empty string hides the back button.
     */
    @JavascriptInterface
    public void response(String text)
    {
      EventBus.sendEvent(134, 0, 0, text);
    }
  }
}
