/*
 * Reads display dimensions and the screen size class, and decodes, downscales and re-encodes
 * bitmaps. getDisplaySize gives the usable area and getRealDisplaySize the full panel;
 * getScreenOffsets compares the two. getScreenSizeClass falls back to the real size in dp when the
 * configuration gives no size class. The bitmap helpers share one rule that caps the longer side
 * and keeps the aspect ratio, and they return null on null input or a caught exception. The
 * app-context methods return fallback text or -1 when no context exists.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.talvovan.app_288000054297.ApplicationCustom;

public class DisplayUtils
{
    public static Point getDisplaySize(Context context)
    {
        // Display.getSize reports the area left to apps, which excludes system decorations such as
        // a navigation bar; getRealDisplaySize gives the full size.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        display.getSize(result);
        return result;
    }

    public static Point getActivityDisplaySize(Activity activity)
    {
        // Stays (0, 0) when the activity is null or the lookup throws, so callers get a zero size
        // instead of an exception.
        Point result = new Point(0, 0);
        if (activity != null) {
            try
            {
                activity.getWindowManager().getDefaultDisplay().getSize(result);
            }
            catch (Exception exc)
            {
                AppLog.logException(exc);
            }
        }
        return result;
    }

    /**
     * Returns the same result as getActivityDisplaySize.
     */
    public static Point getScreenSize(Activity activity)
    {
        return getActivityDisplaySize(activity);
    }

    public static String describeDisplaySize()
    {
        Context context = ApplicationCustom.getAppContext();
        if (context != null) {
            try
            {
                // Describes the full panel size; a failure is logged and reported as the fallback
                // text.
                Point sz = getRealDisplaySize(context);
                return String.format("display size x=%d y=%d", new Object[] { Integer.valueOf(sz.x), Integer.valueOf(sz.y) });
            }
            catch (Exception exc)
            {
                AppLog.logException(exc);
                return "display size not available";
            }
        }
        return "display size not available";
    }

    // [0]: width missing from the usable area, [1]: height missing from it, [2]: usable width
    public static int[] getScreenOffsets(Context context)
    {
        // Only one offset is filled at a time. Usable 1080x1920 against real 1080x2040 gives [0,
        // 120, 1080]. Usable 1920x1080 against real 2040x1080 gives [120, 0, 1920].
        int[] result = new int[3];
        Point displaySize = getDisplaySize(context);
        Point realDisplaySize = getRealDisplaySize(context);
        result[2] = displaySize.x;
        if (displaySize.x < realDisplaySize.x)
        {
            result[0] = (realDisplaySize.x - displaySize.x);
            result[1] = 0;
        }
        else
        {
            result[0] = 0;
            result[1] = (realDisplaySize.y - displaySize.y);
        }
        return result;
    }

    public static Point getRealDisplaySize(Context context)
    {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        // getRealSize includes the areas taken by system decorations.
        display.getRealSize(result);
        return result;
    }

    public static Bitmap decodeScaledBitmap(InputStream inputStream, int maxAllowedWidth, Bitmap.CompressFormat fileFormat)
    {
        if (inputStream == null) {
            return null;
        }
        try
        {
            BufferedInputStream bufStream = new BufferedInputStream(inputStream);
            // decodeStream returns null for data it cannot decode. The getHeight call below then
            // throws, and the catch turns that into a null result.
            Bitmap bitmap = BitmapFactory.decodeStream(bufStream);
            int width, height;
            height = bitmap.getHeight();
            width = bitmap.getWidth();
            int newHeight, newWidth;
            // Scales only when maxAllowedWidth is positive and the longer side exceeds it. With
            // max 1000, 4000x3000 becomes 1000x750 (3000*1000/4000). 3000x4000 becomes 750x1000,
            // and a square image takes the second branch to 1000x1000. Integer division truncates.
            if ((Math.max(height, width) > maxAllowedWidth) && (maxAllowedWidth > 0)) {
                if (width > height)
                {
                    newHeight = height * maxAllowedWidth / width;
                    newWidth = maxAllowedWidth;
                }
                else
                {
                    // width is reused to hold the new width.
                    width = width * maxAllowedWidth / height;
                    newHeight = maxAllowedWidth;
                    newWidth = width;
                }
            }
            else
            {
                newWidth = width;
                newHeight = height;
            }
            // Filtering is on, so the downscaled pixels are smoothed.
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        catch (Exception exc)
        {
            AppLog.logException(exc);
            return null;
        }
    }

    public static InputStream scaleImageStream(InputStream inputStream, int maxAllowedWidth, Bitmap.CompressFormat fileFormat)
    {
        if (inputStream == null) {
            return null;
        }
        try
        {
            BufferedInputStream bufStream = new BufferedInputStream(inputStream);
            Bitmap bitmap = BitmapFactory.decodeStream(bufStream);
            ByteArrayInputStream result;
            int width, height;
            height = bitmap.getHeight();
            width = bitmap.getWidth();
            int newHeight, newWidth;
            // Same scaling rule as decodeScaledBitmap; see the examples there.
            if ((Math.max(height, width) > maxAllowedWidth) && (maxAllowedWidth > 0)) {
                if (width > height)
                {
                    newHeight = height * maxAllowedWidth / width;
                    newWidth = maxAllowedWidth;
                }
                else
                {
                    width = width * maxAllowedWidth / height;
                    newHeight = maxAllowedWidth;
                    newWidth = width;
                }
            }
            else
            {
                newWidth = width;
                newHeight = height;
            }
            Bitmap resultBm = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            ByteArrayOutputStream buffOut = new ByteArrayOutputStream();
            // Quality 100 is the least lossy setting; lossless formats such as PNG ignore it. The
            // whole encoded image is held in memory before being wrapped as a stream.
            resultBm.compress(fileFormat, 100, buffOut);
            result = new ByteArrayInputStream(buffOut.toByteArray());
            return result;
        }
        catch (Exception exc)
        {
            AppLog.logException(exc);
        }
        return null;
    }

    public static String getScreenSizeName()
    {
        try
        {
            Context context = ApplicationCustom.getAppContext();
            if (context == null) {
                return "undefined screen";
            }
            int l = context.getResources().getConfiguration().screenLayout;
            // Masking with 0xF keeps the screen-size bits of screenLayout. Values 1 to 4 are
            // Configuration's small, normal, large and extra-large sizes; 0 (undefined) falls
            // through to the fallback text.
            switch (l & 0xF)
            {
                case 1:
                    return "small screen";
                case 2:
                    return "normal screen";
                case 3:
                    return "large screen";
                case 4:
                    return "extra large screen";
            }
        }
        catch (Exception exc)
        {
            AppLog.logException(exc);
        }
        return "undefined screen";
    }

    public static int getScreenSizeClass()
    {
        Context context;
        try
        {
            context = ApplicationCustom.getAppContext();
            if (context == null) {
                return -1;
            }
            int l = context.getResources().getConfiguration().screenLayout;
            // Small maps to -1, normal to 0, large to 1 and extra large to 2. Only an undefined
            // size continues to the dp checks.
            switch (l & 0xF)
            {
                case 1:
                    return -1;
                case 2:
                    return 0;
                case 3:
                    return 1;
                case 4:
                    return 2;
            }
            // size class undefined: classify by the real display size in dp
            Point realDisplaySize = getRealDisplaySize(context);
            float realDisplaySizeX = ViewUtils.pxToDp(realDisplaySize.x, context);
            float realDisplaySizeY = ViewUtils.pxToDp(realDisplaySize.y, context);
            float maxOfRealDisplaySizeXAndY = Math.max(realDisplaySizeX, realDisplaySizeY);
            float minOfRealDisplaySizeXAndY = Math.min(realDisplaySizeX, realDisplaySizeY);
            // Both the longer and the shorter side must pass. For example, 400x640 dp fails the 1
            // rule because 400 < 480, then meets 470 and 320, so it yields 0.
            if ((maxOfRealDisplaySizeXAndY >= 960.0F) && (minOfRealDisplaySizeXAndY >= 720.0F)) {
                return 2;
            }
            if ((maxOfRealDisplaySizeXAndY >= 640.0F) && (minOfRealDisplaySizeXAndY >= 480.0F)) {
                return 1;
            }
            if ((maxOfRealDisplaySizeXAndY >= 470.0F) && (minOfRealDisplaySizeXAndY >= 320.0F))
            {
                return 0;
            }
            return -1;
        }
        catch (Exception exc)
        {
            AppLog.logException(exc);
        }
        return -1;
    }

    public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat fileFormat)
    {
        if (bitmap == null) {
            return null;
        }
        try
        {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            // Encoded at quality 100 into memory; null is returned for a null bitmap or if
            // encoding throws.
            bitmap.compress(fileFormat, 100, bytesOut);
            return new ByteArrayInputStream(bytesOut.toByteArray());
        }
        catch (Exception exc) {}
        return null;
    }
}
