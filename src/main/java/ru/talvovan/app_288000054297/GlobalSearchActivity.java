/*
 * Hosts a global search screen whose content and tabs are run by a GlobalSearchController.
 * onCreate reads the search type, query, checkbox string, a default element and page history from
 * the launching intent, builds the controller with width, change and fragment callbacks, and hands
 * it the tab layout and pager. Each controller change calls invalidateActionBar, which builds a
 * custom bar with a fixed heading and the controller's title beneath it. Back presses,
 * configuration changes, state saving and debug info go to the controller, and each of these paths
 * checks for a null controller first.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.contacts.FontSettingsPanel;
import app.contacts.GlobalSearchController;

import app.model.Element;
import app.model.ElementFactory;

import app.session.SessionManager;

import java.util.HashMap;

import app.ui.BundleUtils;
import app.ui.ImageUtils;
import app.ui.LinkPatterns;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.utils.VerticalViewPager;

public class GlobalSearchActivity
  extends BaseActivity
  implements View.OnClickListener
{
  /**
   * Shared key, so getScreenKey on an instance and lookups by class give the same value.
   */
  public static String screenKey()
  {
    return "main:globalsearch";
  }
  
  /**
   * Filled lazily by the FragmentProvider callback the first time the controller asks, then
   * reused.
   */
  FragmentManager fragmentManager = null;
  private TextView areaNameView = null;
  /**
   * Both values are reset to empty on each onCreate, then copied from the intent and passed to the
   * controller.
   */
  private String checkboxString = "";
  private String pageHistory = "";
  private ViewPager2 viewPager = null;
  private GlobalSearchController searchController;
  
  @Override
  public String getScreenKey()
  {
    return screenKey();
  }
  
  @Override
  public void invalidateActionBar()
  {
    super.invalidateActionBar();
    // The custom bar is built only when the action bar is visible and all three container views
    // exist. Otherwise only the area name text is refreshed, if an earlier call created it.
    if (!isActionBarHidden())
    {
      View defaultView = actionBarDefaultView;
      if ((defaultView != null) && (actionBarCustomContainer != null) && (actionBarView != null))
      {
        defaultView.setVisibility(View.GONE);
        // Clearing first keeps repeated calls, one per controller change, from stacking several
        // bars in the container.
        actionBarCustomContainer.removeAllViews();
        View barView = BaseActivity.inflaterFor(this).inflate(R.layout.global_search_action_bar_layout, null);
        ImageButton backButton = (ImageButton)barView.findViewById(R.id.globalSearchAppBarBackBtn);
        backButton.setImageDrawable(ImageUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
        backButton.setVisibility(View.GONE);
        TextView titleView = (TextView)barView.findViewById(R.id.AppBarGlobalSearchName);
        ViewUtils.setTypefaceRecursive(titleView, this);
        ViewUtils.setTextSize(titleView, FontSettingsPanel.getContactUserNameSize());
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setText("Поиск");
        // Kept in a field so the text update below still works on calls that skip this rebuild
        // branch.
        areaNameView = ((TextView)barView.findViewById(R.id.AppBarGlobalSearchAreaName));
        ViewUtils.setTypefaceRecursive(areaNameView, this);
        ViewUtils.setTextSize(areaNameView, FontSettingsPanel.getContactOrgNameSize());
        int leftPadding = ViewUtils.dpToPx(5.0F, this);
        int rightPadding = ViewUtils.dpToPx(5.0F, this);
        actionBarView.setPadding(leftPadding, 0, rightPadding, 0);
        actionBarCustomContainer.addView(barView);
        actionBarCustomContainer.setVisibility(View.VISIBLE);
        actionBarCustomContainer.setGravity(Gravity.CENTER_VERTICAL);
        actionBarCustomContainer.setPadding(leftPadding, 0, 0, 0);
        setCustomActionBarShown(true);
      }
    }
    // The subtitle shows the controller's title; without a controller the gap is reported and the
    // text is cleared.
    if (areaNameView != null)
    {
      GlobalSearchController controller = searchController;
      String areaName;
      if (controller != null)
      {
        areaName = controller.getTitle();
      }
      else
      {
        SessionManager.reportMissing("globalSearchRepresentationController", "invalidateActionBarForActivity");
        areaName = "";
      }
      areaNameView.setText(areaName);
    }
    applyActionBarStyle();
  }
  
  @Override
  public String getLinkPattern()
  {
    return LinkPatterns.getDefaultPattern();
  }
  
  @Override
  public void refreshContent()
  {
    if (viewPager == null) {
      return;
    }
    // The pager jumps back one page and then returns, without animation. For example, from page 2
    // it moves to 1 and then back to 2. On page 0 the previous page clamps to 0, so both calls set
    // 0 and the listener notifications are skipped.
    int current = viewPager.getCurrentItem();
    int previous = current - 1;
    if (previous < 0) {
      previous = 0;
    }
    // switching pages back and forth forces the pager to redraw the current page
    viewPager.setCurrentItem(previous, false);
    viewPager.setCurrentItem(current, false);
    if ((searchController != null) && (previous != current))
    {
      searchController.notifyChangeListener();
      searchController.notifyChangeListener();
    }
  }
  
  @Override
  public void onBackPressed()
  {
    GlobalSearchController controller = searchController;
    // The controller gets the first chance at Back; goBack returning true consumes the press. If
    // it returns false, or there is no controller, the default back handling runs.
    if (controller != null ? !controller.goBack() : true) {
      super.onBackPressed();
    }
  }
  
  @Override
  public void onClick(View view) {}
  
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    GlobalSearchController controller = searchController;
    if (controller != null) {
      controller.onConfigurationChanged(configuration);
    } else {
      SessionManager.reportMissing("globalSearchRepresentationController", "onConfigurationChanged");
    }
  }
  
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.activity_global_search_pager);
    Intent intent = getIntent();
    checkboxString = "";
    pageHistory = "";
    new HashMap<>();
    int searchType;
    String searchString;
    Element defaultElement;
    if (intent != null)
    {
      // Defaults apply when an extra is absent: -1 for the type and empty strings for the text
      // values.
      searchType = BundleUtils.getInt(intent, "global_search_type", -1);
      searchString = BundleUtils.getString(intent, "global_search_string", "");
      checkboxString = BundleUtils.getString(intent, "global_checkbox_string", "");
      // A default element is created only when the parsed id pair is valid; otherwise null goes to
      // the controller.
      Element.IdPair idPair = Element.parseIdPair(BundleUtils.getString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", ""));
      if (Element.isValid(idPair)) {
        defaultElement = ElementFactory.create(idPair.first, idPair.second);
      } else {
        defaultElement = null;
      }
      pageHistory = BundleUtils.getString(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
    }
    else
    {
      searchString = "";
      defaultElement = null;
      searchType = -1;
    }
    viewPager = null;
    TabLayout tabLayout = (TabLayout)findViewById(R.id.globalSearchTabLayout);
    viewPager = ((ViewPager2)findViewById(R.id.globalSearchViewPager));
    VerticalViewPager.applyPager2Settings(viewPager);
    // The width callback reads the display width on every call rather than once. The change
    // callback routes controller updates back into invalidateActionBar.
    searchController = new GlobalSearchController(this, new GlobalSearchController.WidthProvider()
    {
      @Override
      public int getWidth()
      {
        return GlobalSearchActivity.this.getDisplaySize().x;
      }
    }, new GlobalSearchController.ChangeListener()
    {
      @Override
      public void onChanged()
      {
        GlobalSearchActivity.this.invalidateActionBar();
      }
    }, new GlobalSearchController.FragmentProvider()
    {
      @Override
      public FragmentManager provideFragmentManager()
      {
        GlobalSearchActivity activity = GlobalSearchActivity.this;
        if (activity.fragmentManager == null) {
          activity.fragmentManager = activity.getSupportFragmentManager();
        }
        return GlobalSearchActivity.this.fragmentManager;
      }
    }, R.id.globalSearchContent, searchType, searchString, checkboxString, defaultElement, pageHistory);
    // Only the tab layout and pager are supplied; the other three view slots stay null.
    searchController.attachViews(null, null, null, tabLayout, viewPager);
  }
  
  @Override
  public void saveInstanceBundle(Bundle bundle)
  {
    // Nothing is saved for a null bundle or a missing controller. Any exception from saveState is
    // caught, so a failed save does not reach the caller.
    if (bundle == null) {
      return;
    }
    try
    {
      GlobalSearchController controller = searchController;
      if (controller == null) {
        return;
      }
      controller.saveState(bundle);
    }
    catch (Exception e) {}
  }
  
  @Override
  public String getDebugInfo()
  {
    GlobalSearchController controller = searchController;
    String info;
    if (controller != null) {
      info = controller.getFragmentTitle();
    } else {
      info = "no_info";
    }
    // Produces "GlobalSearchActivity>" followed by the current fragment title, or "no_info" when
    // there is no controller.
    return String.format("GlobalSearchActivity>%s", info);
  }
}
