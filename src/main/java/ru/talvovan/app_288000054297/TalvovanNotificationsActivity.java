/*
 * Shows notifications as tabs, with a ViewPager2 and a TabLayout driven by one TabsController.
 * onCreate takes the notification type and a pager history string from the bundle returned by
 * getStateOrExtras. It builds the controller with three callbacks: one opens an element page, one
 * caches the support fragment manager, and one reports screen width. It then attaches the pager
 * and tabs to it. Back presses, new intents, configuration changes, messages and state saving are
 * handed to the controller, and a null controller is logged instead.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.contacts.TabsController;

import app.model.Element;

import app.listeners.ElementSelectListener;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.BundleUtils;

import ru.talvovan.app_288000054297.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity
    implements View.OnClickListener {

  private ViewPager2 viewPager = null;
  private String notificationType = "";
  private String pagerHistory = "";

  /**
   * Public and set once in onCreate. Every later use copies it or checks it for null first.
   */
  public TabsController representationController;

  /**
   * Filled lazily by the FragmentManagerProvider callback on its first request.
   */
  FragmentManager fragmentManager = null;

  @Override
  public void setupTitle() {
    super.setupTitle();

    setToolbarTitle(TextUtils2.getStringFromContext(this, R.string.action_talvovan_notifications_name));

    updateToolbar();
  }


  @Override
  public void refreshPager() {
    ViewPager2 localPager = viewPager;
    if (localPager == null)
      return;

    int position = localPager.getCurrentItem();

    // The step back is clamped at 0. For position 3 the pager moves to 2 and then back to 3. For
    // position 0 both calls target 0.
    int prevPosition = position - 1;
    if (prevPosition < 0)
      prevPosition = 0;

    // Step to the previous page and back so the current page is rebuilt
    localPager.setCurrentItem(prevPosition, false);
    localPager.setCurrentItem(position, false);

    TabsController localController = representationController;
    // History is popped only when a real step back happened, which means position 3 pops once and
    // position 0 pops nothing.
    if (localController != null && prevPosition != position)
      localController.popHistory();
  }

  @Override
  public boolean handleMessage(Message message) {
    if (super.handleMessage(message))
      return true;

    if (representationController != null)
      return representationController.handleMessage(message);

    SessionManager.logNullReference("talvovanNotificationsRepresentationController", "handleMessage");
    return false;
  }

  @Override
  public void onBackPressed() {
    // The controller's goBack is tried first. The default back behaviour runs only when it returns
    // false or there is no controller.
    if (representationController == null || !representationController.goBack())
      super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    TabsController localController = representationController;
    if (localController != null)
      localController.invalidateTabsWidth();
    else
      SessionManager.logNullReference("talvovanNotificationsRepresentationController", "onConfigurationChanged");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LayoutInflater inflater = BaseActivity.getInflater(this);
    View rootView = inflater.inflate(R.layout.activity_talvovan_notifications_pager, null);

    // Both fields are reset before reading, so a null bundle or a missing key leaves them as empty
    // strings.
    notificationType = "";
    pagerHistory = "";

    Bundle extras = getStateOrExtras(savedInstanceState);
    if (extras != null) {
      notificationType = BundleUtils.getString(extras, "talvovan_notification_type", "");

      // This key is upper case, unlike the type key. The saveState fallback writes only the type
      // key, so history is lost on that path.
      pagerHistory = BundleUtils.getString(extras, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
    }

    viewPager = null;

    viewPager = (ViewPager2) rootView.findViewById(R.id.talvovanNotificationsViewPager);
    VerticalViewPager.applyPager2Settings(viewPager);

    TabLayout tabLayout = (TabLayout)rootView.findViewById(R.id.talvovanNotificationsTabLayout);

    representationController = new TabsController(
        this,
        notificationType,
        pagerHistory,
        R.id.talvovanNotificationsContent,
        new ElementSelectListener() {
          @Override
          public void openPage(Element element, int position) {
            openElementPage(element, position);
          }
        },
        new TabsController.FragmentManagerProvider() {
          @Override
          public FragmentManager getFragmentManager() {
            // The support fragment manager is fetched once and then reused for later calls.
            if (fragmentManager == null)
              fragmentManager = getSupportFragmentManager();
            return fragmentManager;
          }
        },
        new TabsController.ScreenWidthProvider() {
          @Override
          public int getWidth() {
            // The width is the x component of getDisplaySize, the horizontal size.
            return getDisplaySize().x;
          }
        });

    // Only the last two slots are filled, with the pager and the tab layout; the other five are
    // passed as null.
    representationController.attach(null, null, null, null, null, viewPager, tabLayout);

    representationController.notifyCallbackClose();

    // The content view is set only after the controller has been attached and notified.
    setContentView(rootView);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    TabsController localController = representationController;
    if (localController != null)
      localController.onNewIntent(intent);
    else
      SessionManager.logNullReference("talvovanNotificationsRepresentationController", "onNewIntent");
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
  public void saveState(Bundle outState) {
    // A null bundle returns early, before the controller is touched.
    if (outState == null)
      return;

    try {
      if (representationController != null)
        representationController.saveState(outState);
      else
        BundleUtils.putString(outState, "talvovan_notification_type", TextUtils2.defaultIfNull(notificationType, ""));
    }
    catch (Exception ex) {
      // Failures while saving state are ignored
    }
  }

  @Override
  public String getLogTag() {
    // With no controller the tag is "TalvovanNotificationsActivity>no_info". If getCurrentTabId
    // returns null, the suffix becomes "(null)".
    return String.format("TalvovanNotificationsActivity>%s", TextUtils2.defaultIfNull((representationController != null) ? representationController.getCurrentTabId() : "no_info", "(null)"));
  }

  @Override
  public boolean onSpecialKey(int keyCode) {
    // Case 5 falls through to default, so every key code goes to the base class unchanged.
    switch (keyCode) {
      case 5:
      default:
        return super.onSpecialKey(keyCode);
    }
  }


}
