/*
 * Shows one image per item in a RecyclerView. An item may be a String handed to BitmapLoader, a
 * ready Bitmap, or a content Uri. Decoded bitmaps are cached lazily on first bind in a list that
 * runs parallel to the items, next to parallel lists of rotation angles and one-shot animation
 * flags, all sized once in the constructor. setRotation stores an angle, raises the flag and asks
 * for a rebind; the rebind then draws a rotated copy and plays the rotation animation once.
 * Positions with no bitmap show a preloader drawable in its place.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;

import app.ui.AnimationHelper;
import app.ui.BitmapLoader;
import app.ui.GestureImageView;
import app.ui.ImageUtils;

import ru.talvovan.app_288000054297.ImgViewerActivity;
import ru.talvovan.app_288000054297.R;

public class ImageGridAdapter extends RecyclerView.Adapter
{
  private ImgViewerActivity activity;
  /**
   * Replaced by the constructor argument, which may be null; getItemCount then reports 0.
   */
  private ArrayList<Object> items = new ArrayList<>();
  /**
   * Holds a decoded bitmap per position, or null when the item has not been bound yet or could not
   * be decoded; a null entry is tried again on every later bind.
   */
  private ArrayList<Bitmap> bitmaps = new ArrayList<>();
  /**
   * Angles in degrees, passed to Matrix.postRotate on bind; 0 means unrotated.
   */
  private ArrayList<Integer> rotations = new ArrayList<>();
  /**
   * Set by setRotation and cleared in onBindViewHolder right after the animation starts, so each
   * rotation animates once.
   */
  private ArrayList<Boolean> animateFlags = new ArrayList<>();

  public ImageGridAdapter(
    ImgViewerActivity act, ArrayList<Object> list)
  {
    activity = act;
    items = list;

    // All three parallel lists get exactly items.size() entries here and are never resized later,
    // so every position that gets bound must be below this count.
    if(items!=null) {
      for(int i = 0; i < items.size(); i++) {
        bitmaps.add(null);
        rotations.add(0);
        animateFlags.add(false);
      }
    }
  }

  /**
   * Reads only the cache and never starts a load, so it returns null until the position has been
   * bound and decoded at least once.
   */
  public Bitmap getBitmap(int position)
  {
    if(position>=0 && position<bitmaps.size()) {
      return bitmaps.get(position);
    } else {
      return null;
    }
  }

  public void setRotation(int position, int rotation)
  {
    // With a null item list the parallel lists are empty, so the range check below would fail
    // anyway; this just returns earlier.
    if(items==null) {
      return;
    }
    if(position>=0 && position<rotations.size()) {
      rotations.set(position,rotation);
      // the new rotation is animated on the next bind
      animateFlags.set(position,true);
      // Triggers onBindViewHolder for this position, which applies the stored angle and consumes
      // the animate flag.
      notifyItemChanged(position);
    }
  }

  @Override
  public int getItemCount()
  {
    return items == null ? 0 : items.size();
  }

  /**
   * Both views are assigned by onCreateViewHolder after construction, so the constructor leaves
   * them null.
   */
  public static class ImageViewHolder extends RecyclerView.ViewHolder
  {
    public GestureImageView photoView;
    public ImageView preloaderView;

    public ImageViewHolder(View itemView)
    {
      super(itemView);
    }
  }


  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    Bitmap bitmap = null;
    // Only holders built by onCreateViewHolder are handled; any other holder is left untouched.
    if(holder==null || !(holder instanceof ImageViewHolder)) {
      return;
    }
    ImageViewHolder viewHolder = (ImageViewHolder) holder;
    // A cache hit skips decoding entirely; only a null entry falls through to load from the item.
    bitmap = bitmaps.get(position);
    if(bitmap == null) {
      Object obj = items.get(position);
      if(obj!=null) {
        if (obj instanceof String) {
          bitmap = BitmapLoader.loadBitmap(null, (String) obj);
        } else if(obj instanceof Bitmap) {
          bitmap = (Bitmap)obj;
        } else if(obj instanceof Uri) {
          Uri uri = (Uri)obj;
          // Any failure to open or decode the Uri is swallowed and leaves bitmap null, so the row
          // shows the preloader instead of failing the bind.
          try {
            InputStream input = activity.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(input);
            bitmap = bmp;
          } catch (Exception e) {}
        }
      }
      // The result is cached even when null, so the next bind retries the load.
      bitmaps.set(position,bitmap);
    }
    boolean bitmapOk = bitmap!=null;

    if(viewHolder.photoView!=null ) {
      if(bitmapOk) {

        // The rotated copy is always made from the cached, unrotated original, so angles replace
        // each other and never add up.
        int rotation = rotations.get(position);

        viewHolder.photoView.setRotationAngle(rotation);

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        // createBitmap returns a new bitmap with the matrix applied; for example, a 400x300 bitmap
        // at 90 degrees gives a 300x400 copy.
        Bitmap rotatedBitmap =
          Bitmap.createBitmap(bitmap,0,0,
            bitmap.getWidth(),bitmap.getHeight(),
            matrix,true);

        // LinearLayout params match the LinearLayout row container that onCreateViewHolder builds.
        viewHolder.photoView.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

        viewHolder.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        viewHolder.photoView.setImageDrawable(new BitmapDrawable(ImageUtils.getResources2(),
          rotatedBitmap));

        // The flag is cleared only after the animation is started, so a later rebind without a new
        // setRotation shows the angle without animating.
        if(animateFlags.get(position)) {
          viewHolder.photoView.animateRotation();
          animateFlags.set(position,false);
        }

        viewHolder.photoView.setVisibility(View.VISIBLE);
      } else {
        // Hides the photo view so a recycled row does not keep showing the previous item's image.
        viewHolder.photoView.setVisibility(View.GONE);
      }

    }

    if(viewHolder.preloaderView!=null) {
      if(bitmapOk) {

        viewHolder.preloaderView.setVisibility(View.GONE);
      } else {

        // The preloader is 1.5 times the base size from ImageUtils; a base of 200x100 gives a
        // 300x150 preloader, stretched to fit by FIT_XY.
        int vmgPreloaderHeight = (int) (ImageUtils.getInstance().baseHeight * 1.5f);
        int vmgPreloaderWidth = (int) (ImageUtils.getInstance().baseWidth * 1.5f);

        viewHolder.preloaderView.setScaleType(ImageView.ScaleType.FIT_XY);

        viewHolder.preloaderView.setLayoutParams(new LinearLayout.LayoutParams(vmgPreloaderWidth,vmgPreloaderHeight));


        // newDrawable().mutate() gives this row its own drawable instance, so changes made to it
        // do not reach other rows that share the same resource.
        Drawable preloader = ImageUtils.getDrawableByRef("@drawable;vmg_preloader").
          getConstantState().newDrawable().mutate();


        viewHolder.preloaderView.setImageDrawable(preloader);

        AnimationHelper.updateTarget(
          444,viewHolder.preloaderView,true,"imgViewLoad",activity);


        viewHolder.preloaderView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // The row is a centered, transparent LinearLayout that holds the preloader and the photo view
    // one after the other.
    LinearLayout imageView = new LinearLayout(activity);
    imageView.setLayoutParams(
      new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    imageView.setGravity(Gravity.CENTER);
    imageView.setBackgroundResource(R.color.colorTransparent);
    ImageViewHolder viewHolder = new ImageViewHolder(imageView);

    // Both children start hidden; onBindViewHolder shows exactly one of them, depending on whether
    // a bitmap is available.
    ImageView preloaderView = new ImageView(activity);
    preloaderView.setVisibility(View.GONE);

    GestureImageView photoView = new GestureImageView(activity);
    photoView.setLayoutParams(
      new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    photoView.setVisibility(View.GONE);

    imageView.addView(preloaderView);
    imageView.addView(photoView);

    viewHolder.preloaderView = preloaderView;
    viewHolder.photoView = photoView;

    return viewHolder;

  }

  public boolean hasBitmap(int position)
  {
    return getBitmap(position)!=null;
  }

  /**
   * Returns -1 for positions out of range, so callers can tell that apart from a real angle of 0.
   */
  public int getRotation(int position)
  {
    if(position>=0 && position<rotations.size()) {
      return rotations.get(position);
    } else {
      return -1;
    }
  }
}
