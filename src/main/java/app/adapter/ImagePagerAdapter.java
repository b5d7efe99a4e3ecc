/*
 * Feeds a ViewPager with pages built in advance, each GestureImageView paired by index with a
 * thumbnail ImageView. The activity builds each page's view once; the view is cached against its
 * GestureImageView, added to the container when the page is shown and only detached when it is
 * destroyed. Saving and restoring state does nothing.
 */
package app.adapter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.GestureImageView;

import ru.talvovan.app_288000054297.ImgViewerActivity;

public class ImagePagerAdapter extends PagerAdapter
{
  List<GestureImageView> pages = new ArrayList<>();
  List<ImageView> thumbs = new ArrayList<>();
  /**
   * Caches the view built for each page, so a destroyed page reuses its old view when it is shown
   * again.
   */
  HashMap<GestureImageView,View> pageViews = new HashMap<>();
  private ImgViewerActivity activity = null;


  public ImagePagerAdapter(
    List<GestureImageView> pages,
    List<ImageView> thumbs,
    ImgViewerActivity act)
  {
    // Copies the contents into this adapter's own lists, so later changes to the caller's lists do
    // not change the page count.
    this.pages.addAll(pages);
    this.thumbs.addAll(thumbs);
    activity = act;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    // Only detaches the view; it stays in pageViews for the next instantiateItem.
    container.removeView((View) object);
  }

  @Override
  public void startUpdate(View container)
  {

  }

  @Override
  public int getCount()
  {
    return pages.size();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {

    GestureImageView item = pages.get(position);
    // The thumbs list must be at least as long as pages, or this indexing throws.
    ImageView thumb = thumbs.get(position);

    View view = pageViews.get(item);

    // page views are created once and reused
    if(view==null) {
      view = activity.createItemView(item, thumb);
      pageViews.put(item,view);
    }

    container.addView(view);

    return view;

  }

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    // The object returned by instantiateItem is the page view itself, so the page key and the view
    // are compared directly.
    return view.equals(object);
  }

  @Override
  public void finishUpdate(View container)
  {
  }

  @Override
  public void restoreState(Parcelable p, ClassLoader c)
  {
  }

  @Override
  public Parcelable saveState()
  {
    return null;
  }


}
