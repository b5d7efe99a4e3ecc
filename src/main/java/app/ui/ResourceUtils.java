/*
 * Builds, composes and transforms Android drawables and bitmaps for icons. A lazily created
 * singleton holds the base icon size, derived from display density, and a drawable cache keyed by
 * reference string. Its init registers four resolvers that build icons from parameter lists,
 * layering images with toBitmap, overlayDrawable and canvas drawing. Resource names are loaded by
 * loadDrawableFromResources, which reads sprite-frame and scale suffixes and falls back to a
 * shared broken-image placeholder. Static helpers cover scaling, padding, cropping, circular
 * masks, density lookup, screenshots and rewriting an image before sending.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.forum.BaseFragment;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;

/**
 * Mixes static helpers with one singleton that holds the density-dependent sizes and the cache;
 * the static resolver fields and brokenImage are shared by the whole process.
 */
public class ResourceUtils {

    /**
     * Maps a resolver key to its ImageResolver; init fills it with four keys that match the
     * leading token of the reference strings built in this class, such as "$user_image;...".
     */
    public static HashMap<String, ImageResolver> resolverRegistry = new HashMap<>();

    /**
     * Set by the first getInstance call and then reused.
     */
    private static ResourceUtils instance = null;
    /**
     * Holds 2 until init reads the real display density, so base sizes read before init are 96.
     */
    public float density = 2f;
    /**
     * Base icon size in pixels: 96 * density / 2, rounded to nearest by adding 0.5 before
     * truncating; density 2 gives 96, density 3 gives 144. init recomputes it after replacing
     * density.
     */
    public int baseHeight = (int) (96f * density / 2f + 0.5f);
    public int baseWidth = (int) (96f * density / 2f + 0.5f);
    private Map<String, CachedDrawable> drawableCache = new HashMap<String, CachedDrawable>();

    /**
     * The four resolvers are assigned in init, so they stay null until getInstance has run once.
     */
    public static ImageResolver userImageResolver;
    public static ImageResolver noteImageResolver;
    public static ImageResolver forumImageResolver;
    public static ImageResolver filterImageResolver;

    /**
     * Built on the first successful makeBrokenImage call and returned for every later failure.
     */
    public static Drawable brokenImage;

    /**
     * Set in init from the SDK level check.
     */
    public static boolean hasLollipop;

    /**
     * Private so that getInstance is the only way to get an object.
     */
    private ResourceUtils(){
    }

    /**
     * The field is assigned before init runs, so any code reached during init that calls
     * getInstance gets this object back instead of creating another one and recursing.
     */
    public static ResourceUtils getInstance() {
        if (instance == null) {
            instance = new ResourceUtils();
            instance.init();
        }
        return instance;
    }

    /**
     * Order matters: density and base sizes are set before the resolvers are built, because the
     * resolvers read base sizes when they run. Calling init again replaces the resolvers and
     * clears the loader cache but keeps drawableCache.
     */
    public void init() {
        BitmapLoader.init(ApplicationCustom.getAppContext());
        BitmapLoader.ImageCacheAccess.clear();

        hasLollipop = SessionManager.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);

        // Replaces the default density of 2, so both base sizes must be recomputed on the next two
        // lines.
        density = getDefaultDensity();
        baseHeight = (int) (96f * density / 2f + 0.5f);
        baseWidth = (int) (96f * density / 2f + 0.5f);

        // Builds an icon from ownerParams starting at ownerIndex. "@folder" entries change the
        // folder for later names. The first plain name becomes the base. Each later entry is an
        // overlay "name*scale spec*ALIGN=xx|offsetx=n|offsety=n" drawn onto a mutable copy of the
        // base. Returns the composed BitmapDrawable, or the base drawable itself, possibly null,
        // when no bitmap could be made.
        userImageResolver = new ImageResolver() {

            @Override
            public Drawable resolve(String drawableName, String drawableResFolder, String[] ownerParams, int ownerIndex) {
                String currentFolder = drawableResFolder;

                Bitmap bitmap = null;
                Canvas canvas = null;
                Drawable base = null;
                // These locals shadow the fields and take the base bitmap's pixel size, so overlay
                // sizes are relative to the actual base and not to the display base size.
                float baseWidth = 0;
                float baseHeight = 0;
                for (int i = ownerIndex; i < ownerParams.length; i++) {
                    String ownerParam = ownerParams[i];
                    // The rest of the entry becomes the folder for all following names until the
                    // next "@" entry; "@drawable" selects "drawable".
                    if (ownerParam.startsWith("@")) { //указание папки с ресами
                        String drawableRes = ownerParam.substring(1);
                        currentFolder = drawableRes;
                    } else if (ownerParam.contains("*") || base != null) {
                        // Overlays listed before any base, or after a base that could not be
                        // turned into a bitmap, have no canvas and are dropped.
                        if (canvas == null) {
                            continue;
                        }

                        TextUtils2.StringScanner vals = new TextUtils2.StringScanner(ownerParam);
                        String first = vals.readUntilString("*");
                        // The text before the first '*' names the overlay resource in the current
                        // folder; an empty name or a failed lookup skips the entry.
                        if (first.length() > 0) {
                            Drawable drawableItem = getDrawableByName(currentFolder, first);
                            if (drawableItem == null) {
                                continue;
                            }
                            float scaleX = 1f;
                            float scaleY = 1f;
                            String second = vals.readUntilString("*");
                            if (second.length() > 0) {
                                // "scaleXY=a|b" gives separate horizontal and vertical divisors,
                                // while "scale=s" uses one for both; an unparsable value becomes
                                // -1, and the check below then drops the overlay.
                                if (second.startsWith("scaleXY=")) {
                                    String scaleParams = second.replace("scaleXY=", "");
                                    TextUtils2.StringScanner scaleVals = new TextUtils2.StringScanner(scaleParams);
                                    scaleX = TextUtils2.parseFloatOrDefault(scaleVals.readUntilString("|"), -1f);
                                    scaleY = TextUtils2.parseFloatOrDefault(scaleVals.readUntilString("|"), -1f);
                                } else if (second.startsWith("scale=")) {
                                    String scaleParams = second.replace("scale=", "");
                                    float scaleXY = TextUtils2.parseFloatOrDefault(scaleParams, -1f);
                                    scaleX = scaleXY;
                                    scaleY = scaleXY;
                                }
                            }
                            // Scales divide the base size and must be positive; with no scale part
                            // both stay 1 and the overlay matches the base.
                            if (!(scaleX > 0 && scaleY > 0)) {
                                continue;
                            }

                            // Example: a 96x96 base with scale=1.2 gives an 80x80 overlay, and
                            // scaleXY=1.5|2 gives 64x48.
                            int addedIconWidth = (int) (baseWidth / scaleX);
                            int addedIconHeight = (int) (baseHeight / scaleY);

                            Bitmap bitmapToDraw = Bitmap.createBitmap(addedIconWidth, addedIconHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvasToDraw = new Canvas(bitmapToDraw);
                            // Drawn through a new instance from the constant state, so setBounds
                            // here leaves the drawable held by the cache untouched; the drawable
                            // must provide a constant state.
                            Drawable clonedDrawable = drawableItem.getConstantState().newDrawable().mutate();
                            clonedDrawable.setBounds(0, 0, canvasToDraw.getWidth(), canvasToDraw.getHeight());
                            clonedDrawable.draw(canvasToDraw);

                            // The alignment token is read up to '|', because the offsets follow
                            // it, '|'-separated.
                            String third = vals.readUntilString("|");
                            boolean matched = false;
                            int addedIconLeft = 0;
                            int addedIconTop = 0;
                            if (third.length() > 0) {
                                // Recognized after upper-casing: TL, TR, BL, BR and L. Example: TR
                                // with a 96 base and an 80 overlay gives left 16, top 0; L centers
                                // vertically at the left edge.
                                if (third.startsWith("ALIGN")) {
                                    String alignment = third.replace("ALIGN=", "");
                                    if (alignment.length() > 0) {
                                        alignment = alignment.toUpperCase();
                                        switch (alignment) {
                                            case "TL": {
                                                addedIconLeft = 0;
                                                addedIconTop = 0;
                                                matched = true;
                                                break;
                                            }
                                            case "TR": {
                                                addedIconLeft = (int) baseWidth - addedIconWidth;
                                                addedIconTop = 0;
                                                matched = true;
                                                break;
                                            }
                                            case "BL": {
                                                addedIconLeft = 0;
                                                addedIconTop = (int) baseHeight - addedIconHeight;
                                                matched = true;
                                                break;
                                            }
                                            case "BR": {
                                                addedIconLeft = (int) baseWidth - addedIconWidth;
                                                addedIconTop = (int) baseHeight - addedIconHeight;
                                                matched = true;
                                                break;
                                            }
                                            case "L": {
                                                addedIconLeft = 0;
                                                addedIconTop = (int) (baseHeight - addedIconHeight) / 2;
                                                matched = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // A missing or unknown alignment centers the overlay: a 96 base and an
                            // 80 overlay give left and top 8.
                            if (!matched) {
                                addedIconLeft = (int) (baseWidth - addedIconWidth) / 2;
                                addedIconTop = (int) (baseHeight - addedIconHeight) / 2;
                            }

                            int offsetX = 0;
                            int offsetY = 0;
                            third = vals.readUntilString("|");
                            if (third.length() > 0) {
                                // The value is in pixels, or a percentage of the overlay width
                                // when it has '%': offsetx=10% with an 80-wide overlay shifts by
                                // 8. Negative values shift left; zero or unparsable means no
                                // shift.
                                if (third.startsWith("offsetx=")) {
                                    String offset = third.replace("offsetx=", "");
                                    boolean isPercent = false;
                                    if (offset.contains("%")) {
                                        isPercent = true;
                                        offset = offset.replace("%", "");
                                    }
                                    float value = TextUtils2.parseFloatOrDefault(offset, 0);
                                    if (value != 0) {
                                        if (isPercent) {
                                            value = value * addedIconWidth / 100f;
                                        }
                                        offsetX = (int) value;
                                    }
                                }
                            }
                            // Works like offsetx but uses the overlay height. Segments are read in
                            // order, so an offsety placed where offsetx is expected fails the
                            // startsWith check and is ignored.
                            third = vals.readUntilString("|");
                            if (third.length() > 0) {
                                if (third.startsWith("offsety=")) {
                                    String offset = third.replace("offsety=", "");
                                    boolean isPercent = false;
                                    if (offset.contains("%")) {
                                        isPercent = true;
                                        offset = offset.replace("%", "");
                                    }
                                    float value = TextUtils2.parseFloatOrDefault(offset, 0);
                                    if (value != 0) {
                                        if (isPercent) {
                                            value = value * addedIconHeight / 100f;
                                        }
                                        offsetY = (int) value;
                                    }
                                }
                            }

                            Rect src = new Rect(0, 0, addedIconWidth, addedIconHeight);
                            // The target keeps the overlay's own size at the computed spot,
                            // shifted by the offsets; any part outside the base bitmap is clipped
                            // by the canvas.
                            Rect target = new Rect(addedIconLeft + offsetX, addedIconTop + offsetY, addedIconWidth + addedIconLeft + offsetX, addedIconHeight + addedIconTop + offsetY);

                            canvas.drawBitmap(bitmapToDraw, src, target, null);
                        }
                    } else { //просто нарисовали основную картинку

                        // A failed lookup leaves base null, so later plain entries still reach
                        // this branch and the next name is tried as the base.
                        base = ResourceUtils.getDrawableByName(currentFolder, ownerParam);
                        if (base != null) {

                            // toBitmap scales non-bitmap drawables to the display base size;
                            // bitmap drawables keep their own pixel size.
                            bitmap = toBitmap(base, drawableName, false);
                            if (bitmap != null) {

                                baseWidth = bitmap.getWidth();
                                baseHeight = bitmap.getHeight();

                                // A Canvas needs a mutable bitmap, and the bitmap returned for a
                                // BitmapDrawable is that drawable's own, so drawing happens on a
                                // mutable copy.
                                bitmap = bitmap.copy(bitmap.getConfig(), true);

                                canvas = new Canvas(bitmap);
                            }
                        }
                    }
                }

                if (bitmap != null) {
                    return new BitmapDrawable(ResourceUtils.getResources2(), bitmap);
                }

                return base;
            }

        };

        // Builds note icons. "notecolor=n" starts a new base from an empty image with an optional
        // colored note layer. "extension=x" swaps in or overlays a file-type badge, and "link" and
        // "alarm" add bottom-right marks. Entries other than notecolor do nothing until a base
        // exists.
        noteImageResolver = new ImageResolver() {

            @Override
            public Drawable resolve(String drawableName, String drawableResFolder, String[] ownerParams, int ownerIndex) {


                Drawable base = null;

                String colorSign = null;

                int baseHeight = 0;
                int baseWidth = 0;

                for (int i = ownerIndex; i < ownerParams.length; i++) {
                    String ownerParam = ownerParams[i];
                    // Each notecolor entry restarts the icon and discards earlier layers. Codes 0
                    // to 4 and -1 to -3 pick a note image; any other value, including the parse
                    // default of -100, leaves only the empty base.
                    if (ownerParam.startsWith("notecolor=")) {
                        colorSign = null;
                        int noteColor = TextUtils2.parseIntOrDefault(ownerParam.replace("notecolor=", ""), -100);
                        if (noteColor == 0) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_blue*scale=1.2f";
                        } else if (noteColor == 1) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_yellow*scale=1.2f";
                        } else if (noteColor == 2) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_green*scale=1.2f";
                        } else if (noteColor == 3) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_red*scale=1.2f";
                        } else if (noteColor == 4) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_white*scale=1.2f";
                        } else if (noteColor == -1) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_www*scale=1.2f";
                        } else if (noteColor == -2) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_default*scale=1.2f";
                        } else if (noteColor == -3) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_folder*scale=1.2f";
                        }
                        // overlayDrawable fits the chosen note image inside the empty base,
                        // centered; it returns null if either drawable is null or has zero size.
                        base = ResourceUtils.getDrawableByRef("@drawable;vmg_empty");
                        if (colorSign != null) {
                            base = overlayDrawable(base, ResourceUtils.getDrawableByRef(colorSign), "", "");
                        }

                        // The pixel size of the composed base is kept for the extension badge
                        // canvas below.
                        Bitmap bmp = toBitmap(base, "", false);
                        baseHeight = bmp.getHeight();
                        baseWidth = bmp.getWidth();


                    } else if (ownerParam.startsWith("extension=")) {
                        // An extension entry that comes before any notecolor is ignored, because
                        // base is still null.
                        if (base != null) {
                            String noteFileExtension = ownerParam.replace("extension=", "").trim();
                            int length = noteFileExtension.length();
                            if (length > 0) {

                                noteFileExtension = noteFileExtension.toUpperCase();
                                Drawable foldNoteIcon = null;

                                // DOC and PDF replace the whole base with a dedicated image and
                                // drop the color layer. Every other extension gets a text badge
                                // drawn over the existing base.
                                switch (noteFileExtension) {
                                    case "DOC":
                                        foldNoteIcon = ResourceUtils.getDrawableByRef("@drawable;vmg_empty");
                                        colorSign = "$user_image;@drawable;vmg_empty;vmg_note_doc*scale=1.2f";
                                        base = overlayDrawable(foldNoteIcon, ResourceUtils.getDrawableByRef(colorSign), "", "");
                                        break;
                                    case "PDF":
                                        foldNoteIcon = ResourceUtils.getDrawableByRef("@drawable;vmg_empty");
                                        colorSign = "$user_image;@drawable;vmg_empty;vmg_note_pdf*scale=1.2f";
                                        base = overlayDrawable(foldNoteIcon, ResourceUtils.getDrawableByRef(colorSign), "", "");
                                        break;
                                    default:

                                        // Five or more characters are cut to three plus "...":
                                        // "MARKDOWN" becomes "MAR...", while a four-letter value
                                        // such as "JPEG" stays whole.
                                        if (length >= 5) {
                                            noteFileExtension = noteFileExtension.substring(0, 3);
                                            noteFileExtension += "...";
                                        }

                                        // The badge is drawn on a transparent canvas of the base's
                                        // size, so its position is relative to the base once it is
                                        // overlaid.
                                        Bitmap bitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);

                                        int height = bitmap.getHeight();
                                        int width = bitmap.getWidth();

                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setColor(Color.parseColor("#FFFFFF"));
                                        float textFontSize = TextScaler.dpToPixelsValue(TextScaler.captionTextSize, ApplicationCustom.getAppContext());
                                        paint.setTextSize(textFontSize);
                                        paint.setTypeface(Typeface.DEFAULT_BOLD);

                                        //Calculate text bounds
                                        Rect textBounds = new Rect();
                                        // Text bounds from the bold caption paint size the rounded
                                        // frame: width is text width + 2 * paddingX and height is
                                        // text height + 2 * paddingY.
                                        paint.getTextBounds(noteFileExtension, 0, noteFileExtension.length(), textBounds);

                                        int paddingX = TextScaler.dpToPx(3, ApplicationCustom.getAppContext());
                                        int paddingY = TextScaler.dpToPx(5, ApplicationCustom.getAppContext());
                                        int radiusX = TextScaler.dpToPx(10, ApplicationCustom.getAppContext());
                                        int radiusY = TextScaler.dpToPx(10, ApplicationCustom.getAppContext());
                                        int outlineWidth = TextScaler.dpToPx(2, ApplicationCustom.getAppContext());

                                        Bitmap roundShape = Bitmap.createBitmap(textBounds.width() + paddingX * 2, textBounds.height() + paddingY * 2, Bitmap.Config.ARGB_8888);
                                        Canvas shapePutOn = new Canvas(roundShape);

                                        //Setting the shape properties
                                        float[] outerRadii = new float[8];
                                        // top left radius in px
                                        outerRadii[0] = radiusX;
                                        // RoundRectShape reads each corner as an x,y radius pair,
                                        // top-left first and then clockwise as the existing
                                        // comments mark; here every vertical radius is twice the
                                        // horizontal one.
                                        outerRadii[1] = 2 * radiusX;

                                        // top right radius
                                        outerRadii[2] = radiusX;
                                        outerRadii[3] = 2 * radiusX;

                                        // bottom right radius
                                        outerRadii[4] = radiusX;
                                        outerRadii[5] = 2 * radiusX;

                                        // bottom left radius
                                        outerRadii[6] = radiusX;
                                        outerRadii[7] = 2 * radiusX;

                                        float[] innerRadii = new float[8];
                                        // top left radius
                                        innerRadii[0] = radiusY;
                                        innerRadii[1] = 2 * radiusY;

                                        // top right radius
                                        innerRadii[2] = radiusY;
                                        innerRadii[3] = 2 * radiusY;

                                        // bottom right radius
                                        innerRadii[4] = radiusY;
                                        innerRadii[5] = 2 * radiusY;

                                        // bottom left radius
                                        innerRadii[6] = radiusY;
                                        innerRadii[7] = 2 * radiusY;

                                        // Insetting by outlineWidth on every side cuts a hole in
                                        // the shape, leaving a ring of that thickness; innerRadii
                                        // round the hole's corners.
                                        RectF inset = new RectF(outlineWidth, outlineWidth, outlineWidth, outlineWidth);

                                        RoundRectShape rr = new RoundRectShape(outerRadii, inset, innerRadii);

                                        Paint rundRectPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        rundRectPainter.setColor(Color.parseColor("#FFFFFF"));

                                        // The shape draws within its current size, so resize must
                                        // run before draw.
                                        rr.resize(textBounds.width() + paddingX * 2, textBounds.height() + paddingY * 2);

                                        rr.draw(shapePutOn, rundRectPainter);

                                        // The badge text ends paddingX from the right edge. The
                                        // baseline is chosen so the text box centers pY/2 below
                                        // the canvas middle. Example: height 96, text height 20,
                                        // paddingY 10 give baseline 63, frame top 33 and frame
                                        // bottom 73.
                                        int textX = width - textBounds.width() - paddingX;
                                        int textY = (textBounds.height() + height + paddingY) / 2;

                                        int shapeTop = textY - textBounds.height() - paddingY;
                                        int shapeLeft = textX - paddingX;

                                        // The fill rectangle sits inside the frame by
                                        // outlineWidth, so the blue fill stays within the white
                                        // ring. Drawing fill, then ring, then text keeps the text
                                        // on top.
                                        Rect outlineRect = new Rect(shapeLeft + outlineWidth, shapeTop + outlineWidth,
                                                shapeLeft + outlineWidth + roundShape.getWidth() - outlineWidth * 2,
                                                shapeTop + outlineWidth + roundShape.getHeight() - outlineWidth * 2);

                                        Rect src = new Rect(0, 0, roundShape.getWidth(), roundShape.getHeight());
                                        Rect target = new Rect(shapeLeft, shapeTop, shapeLeft + roundShape.getWidth(), shapeTop + roundShape.getHeight());

                                        Paint fillPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        fillPainter.setColor(Color.parseColor("#93B0E5"));
                                        canvas.drawRect(outlineRect, fillPainter);
                                        canvas.drawBitmap(roundShape, src, target, new Paint(Paint.ANTI_ALIAS_FLAG));
                                        canvas.drawText(noteFileExtension, textX, textY, paint);

                                        // The badge canvas has the base's exact size, so
                                        // overlayDrawable gets a ratio of 1 and places it unscaled
                                        // over the base.
                                        BitmapDrawable newBase = new BitmapDrawable(ResourceUtils.getResources2(), Bitmap.createBitmap(bitmap, 0, 0, width, height));

                                        base = overlayDrawable(base, newBase, "note", "extension=" + noteFileExtension);
                                        break;
                                }
                            }
                        }

                    } else if (ownerParam.equals("link")) {
                        if (base != null) {
                            // The link mark is scaled by 1.5, aligned bottom-right on an empty
                            // canvas, then fitted over the base; the alarm mark below works the
                            // same way with scale 2.
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_note_lnk*scale=1.5f*ALIGN=BR";
                            base = overlayDrawable(base, ResourceUtils.getDrawableByRef(colorSign), "note", "link");
                        }

                    } else if (ownerParam.equals("alarm")) {
                        if (base != null) {
                            colorSign = "$user_image;@drawable;vmg_empty;vmg_alarm*scale=2f*ALIGN=BR";
                            base = overlayDrawable(base, ResourceUtils.getDrawableByRef(colorSign), "note", "alarm");
                        }

                    }
                }

                return base;
            }
        };


        // Draws a letter avatar from bg_color=, font_color= and letter= entries; a later entry
        // overrides an earlier one of the same kind. Without a non-empty letter it returns the
        // broken-image placeholder.
        forumImageResolver = new ImageResolver() {

            @Override
            public Drawable resolve(String drawableName, String drawableResFolder, String[] ownerParams, int ownerIndex) {

                int baseHeight = ResourceUtils.getInstance().baseHeight;
                int baseWidth = ResourceUtils.getInstance().baseWidth;
                // Defaults are a black background and white text. Color.parseColor throws on bad
                // input, so an invalid color string is logged and the default is kept.
                int bgColor = Color.parseColor("#000000");
                int fontColor = Color.parseColor("#FFFFFF");
                String letter = null;

                for (int i = ownerIndex; i < ownerParams.length; i++) {
                    String ownerParam = ownerParams[i];
                    if (ownerParam.startsWith("bg_color=")) {
                        String color = ownerParam.replace("bg_color=", "").trim();
                        if (color.length() > 0) {
                            try {
                                bgColor = Color.parseColor(color);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    } else if (ownerParam.startsWith("letter=")) {
                        // The whole trimmed value is drawn, so a value of several characters is
                        // centered as one string.
                        letter = ownerParam.replace("letter=", "").trim();
                    } else if (ownerParam.startsWith("font_color=")) {
                        String color = ownerParam.replace("font_color=", "").trim();
                        if (color.length() > 0) {
                            try {
                                fontColor = Color.parseColor(color);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    }
                }

                if ((letter != null) && (letter.length() > 0)) {

                    Bitmap mutableBitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mutableBitmap);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(bgColor);
                    canvas.drawRect(new Rect(0, 0, baseWidth, baseHeight), paint);

                    paint = new TextPaint();
                    Context context = ApplicationCustom.getAppContext();
                    paint.setAntiAlias(true);
                    paint.setFakeBoldText(true);
                    paint.setTypeface(Typeface.create(TextScaler.getFont(context), Typeface.BOLD));
                    // Text height is half the base height: 48 px for a 96 base.
                    paint.setTextSize(baseHeight / 2);
                    paint.setColor(fontColor);

                    // x centers the measured width. ascent is negative, so subtracting the mean of
                    // descent and ascent puts the baseline below the middle by half the glyph
                    // height, which centers the glyphs vertically.
                    int xText = (int) (baseWidth - paint.measureText(letter, 0, letter.length())) / 2;
                    int yText = (int) (baseHeight / 2 - ((paint.descent() + paint.ascent()) / 2));
                    canvas.drawText(letter, 0, letter.length(), xText, yText, paint);


                    BitmapDrawable resultDrawable = new BitmapDrawable(ResourceUtils.getResources2(), Bitmap.createBitmap(mutableBitmap, 0, 0, baseWidth, baseHeight));
                    return resultDrawable;
                }

                return ResourceUtils.getBrokenImage(drawableName);
            }
        };

        // Lays out alarm and attachment status icons left to right. Each entry's text contains
        // "alarm" or "flag" and, after any "base=" or "next=" prefix is removed, starts with an
        // index before ',', as in "base=1,alarm". "noownborders" in an entry changes the spacing.
        // Returns the broken-image placeholder when nothing could be drawn.
        filterImageResolver = new ImageResolver() {

            @Override
            public Drawable resolve(String drawableName, String drawableResFolder, String[] ownerParams, int ownerIndex) {
                boolean prevWithoutBorders = false;
                boolean noOwnBorders = false;
                ArrayList<Bitmap> bitmaps = null;
                ArrayList<Integer> offsets = null;
                int canvasWidth = 0;
                int canvasHeight = 0;
                int lastWidth = 0;
                for (int i = ownerIndex; i < ownerParams.length; i++) {
                    String ownerParam = ownerParams[i];
                    boolean isAlarm = ownerParam.contains("alarm");
                    boolean isAttachment = ownerParam.contains("flag");
                    // Recomputed for every entry and kept after the loop, so the trailing-width
                    // check uses the last entry examined, even one that was skipped.
                    noOwnBorders = ownerParam.contains("noownborders");

                    // By default the icon is fitted onto an empty canvas whose size is divided by
                    // 1.6666666 and 1.25. It is drawn there with scaleXY divisors 1.5 and 2, which
                    // follow the forms parsed by loadDrawableFromResources and userImageResolver.
                    // With base 96 that gives a 57x76 canvas and a 38x38 icon area.
                    String iconViewSign = String.format("$user_image;@drawable;vmg_empty_scaleXY=" + "%sf|%sf;", String.valueOf(1.6666666F), String.valueOf(1.25F));
                    String iconViewSign2 = String.format("*scaleXY=" + "%sf|%sf", String.valueOf(1.5F), String.valueOf(2.0F));
                    // next= entries use one divisor for the empty canvas, 2 for alarm and 3.25
                    // otherwise, and no overlay scale, so the icon fills that canvas; base 96
                    // gives 48 or 29 px.
                    if (ownerParam.startsWith("next=")) {
                        //для next= иконки увеличиваются и iconViewSign2 не добавляется
                        iconViewSign = String.format("$user_image;@drawable;vmg_empty_scale=" + "%sf;", String.valueOf(isAlarm ? 2.0F : 3.25F));
                        iconViewSign2 = "";
                    }

                    // Once the prefixes are gone, the text up to the first ',' is the icon index;
                    // a negative or unparsable index skips the entry.
                    ownerParam = ownerParam.replace("base=", "").replace("next=", "");
                    TextUtils2.StringScanner vals = new TextUtils2.StringScanner(ownerParam);
                    String first = vals.readUntilString(",");
                    int iconIndex = TextUtils2.parseIntOrDefault(first, -1);
                    if (iconIndex >= 0) {
                        String iconSign = null;
                        // When both words appear, alarm wins. An index outside the listed values
                        // yields no icon, and the entry is skipped.
                        if (isAlarm) {
                            //alarm
                            if (iconIndex == 0) {//alarm not exists
                                iconSign = "vmg_clock_outline_gray";
                            } else if (iconIndex == 1) {//alarm on
                                iconSign = "vmg_red_alarm";
                            } else if (iconIndex == 2) {//alarm active
                                iconSign = "vmg_red_alarm_active";
                            }
                        } else if (isAttachment) {
                            //attachment
                            if (iconIndex == 0) {//attachment not exists
                                iconSign = "vmg_flag_outline_gray";
                            } else if (iconIndex == 1) {//attachment blue
                                iconSign = "vmg_atton_blue";
                            } else if (iconIndex == 2) {//attachment black
                                iconSign = "vmg_atton_black";
                            } else if (iconIndex == 3) {//attachment yellow
                                iconSign = "vmg_atton_yellow";
                            } else if (iconIndex == 4) {//attachment red
                                iconSign = "vmg_atton_red";
                            } else if (iconIndex == 5) {//attachment green
                                iconSign = "vmg_atton_green";
                            }
                        }

                        if (iconSign == null) {
                            continue;
                        }
                        Drawable drawableItem = getDrawableByRef(iconViewSign + iconSign + iconViewSign2);

                        if (drawableItem == null) {
                            continue;
                        }
                        Bitmap bitmap = toBitmap(drawableItem, "", false);
                        if (bitmap != null) {
                            int width = bitmap.getWidth();
                            lastWidth = width;
                            // Each icon is placed at the running canvasWidth and then advances it
                            // by its width. An icon marked noownborders first gets an extra gap of
                            // 20% of its width, but only when it is at the first position or
                            // follows another such icon.
                            if (noOwnBorders) { //значит рисуем без рамки md
                                if (i == ownerIndex || prevWithoutBorders) { //если первый элемент или заменяем предыдущий на md
                                    canvasWidth += (int) (width * 0.2f);
                                }
                            } else { //значит всегда рисуем с рамкой
                                // i is the array position, not a count of drawn icons. Example
                                // with two 38-wide icons: both bordered gives offsets 0 and 31,
                                // total 69; noownborders then bordered gives offsets 7 and 45,
                                // total 83.
                                if (i == ownerIndex + 1 && !prevWithoutBorders) { //если второй элемент и не заменяем предыдущий md
                                    canvasWidth += -(int) (width * 0.2f); //т.к. с прошлой рамкой(перв. элемент), то надо ее снять
                                }
                            }
                            // The tallest icon sets the canvas height; shorter icons are centered
                            // vertically when drawn.
                            canvasHeight = Math.max(canvasHeight, bitmap.getHeight());
                            if (bitmaps == null) {
                                bitmaps = new ArrayList<Bitmap>();
                            }
                            if (offsets == null) {
                                offsets = new ArrayList<Integer>();
                            }
                            bitmaps.add(bitmap);
                            offsets.add(canvasWidth);
                            canvasWidth += width;
                            prevWithoutBorders = noOwnBorders;
                        }
                    }
                }
                //если в конце без рамки, то добавляем немного ширины
                if (noOwnBorders && lastWidth > 0) {
                    canvasWidth += (int) (lastWidth * 0.2f);
                }

                Bitmap mutableBitmap = null;
                if (bitmaps != null && bitmaps.size() > 0) {
                    // A zero or negative total width, possible after the overlap rule, skips
                    // drawing and leads to the placeholder.
                    if ((canvasHeight > 0) && (canvasWidth > 0)) {
                        mutableBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(mutableBitmap);
                        for (int i = 0; i < bitmaps.size(); i++) {
                            Bitmap rowBitmap = bitmaps.get(i);
                            if (rowBitmap != null) {
                                // Vertical centering: a 30-tall icon in a 38-tall canvas is drawn
                                // at y 4.
                                canvas.drawBitmap(rowBitmap, offsets.get(i), (canvasHeight - rowBitmap.getHeight()) / 2, null);
                            }
                        }
                    }
                }

                if (mutableBitmap != null) {
                    return new BitmapDrawable(ResourceUtils.getResources2(), mutableBitmap);
                } else {
                    return ResourceUtils.getBrokenImage(drawableName);
                }
            }
        };

        // Registry keys match the first token of the reference strings used above, such as
        // "$user_image;@drawable;...".
        resolverRegistry.put("$user_image", userImageResolver);
        resolverRegistry.put("$note_image", noteImageResolver);
        resolverRegistry.put("$forum_image", forumImageResolver);
        resolverRegistry.put("$filter_image", filterImageResolver);
    }

    /**
     * After init both base sizes come from the same formula, so this returns that shared value.
     */
    public int getMaxSize() {
        return Math.max(baseWidth, baseHeight);
    }

    /**
     * Null while the application context is not yet available; callers pass the result straight
     * into BitmapDrawable.
     */
    public static Resources getResources2() {
        return ApplicationCustom.getAppContext() != null ? ApplicationCustom.getAppContext().getResources() : null;
    }

    /**
     * Passes null, so getContextOrDefault picks the context used for the lookup.
     */
    public static float getDefaultDensity() {
        return getDisplayDensity(null);
    }

    public static float getDisplayDensityFor(Context context) {
        return getDisplayDensity(ApplicationCustom.getContextOrDefault(context));
    }

    /**
     * Falls back to 2.0, the same as the field default, when any step throws, for example with no
     * context or window manager; the failure is logged twice.
     */
    public static float getDisplayDensity(Context context) {
        float density = 2.0f;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) ApplicationCustom.getContextOrDefault(context).getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("RESIMAGES", "getDisplayDensity except", e);
        }
        return density;
    }

    /**
     * scaledDensity includes the user's font scale, unlike density; it falls back to 1.0 on
     * failure.
     */
    public static float getScaledDensity() {
        float density = 1.0f;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) ApplicationCustom.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            density = metrics.scaledDensity;
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("RESIMAGES", "getDisplayScaledDensity except", e);
        }
        return density;
    }

    public static Context getAppContext() {
        return ApplicationCustom.getAppContext();
    }

    /**
     * Example: factor 0.5 with base width 96 gives 48.
     */
    public static float scaleToBaseSize(float factor, boolean byWidth) {
        return factor * (byWidth ? getInstance().baseWidth : getInstance().baseHeight);
    }

    /**
     * Center-crops to a square on the shorter side: 300x200 takes x 50 to 250 into a 200x200
     * result. A scaled square copy is made first and the crop is drawn over it at full size.
     * Square, empty or null input is returned unchanged.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap != null) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            if (height != width && height > 0 && width > 0) {
                int left;
                int top;
                if (height > width) {
                    top = (height - width) / 2;
                    left = 0;
                    height = width;
                } else {
                    left = (width - height) / 2;
                    top = 0;
                }
                if (height > 0) {
                    Bitmap square = Bitmap.createScaledBitmap(bitmap, height, height, true);
                    new Canvas(square).drawBitmap(bitmap, new Rect(left, top, left + height, top + height),
                            new Rect(0, 0, height, height), null);
                    bitmap = square;
                }
            }
        }
        return bitmap;
    }

    // индекс '#' перед номером кадра, если имя оканчивается цифрой
    private static int getShiftSeparatorIndex(String name) {
        // Example: "frames#3" gives 6 and "frames" gives -1; a name that ends in a digit but has
        // no '#' also gives -1 from lastIndexOf.
        char last = TextUtils2.lastChar(name);
        return last >= '0' && last <= '9' ? name.lastIndexOf('#') : -1;
    }

    /**
     * Captures the activity's window through the drawing cache and writes a PNG into "screenshots"
     * under the cache directory. Returns the absolute path, or "" when the activity is not alive
     * or any step throws. Two calls with the same id in the same UTC minute write to the same
     * file.
     */
    public static String takeScreenshot(androidx.appcompat.app.AppCompatActivity activity, long id) {
        if (BaseActivity.isActivityAlive(activity)) {
            try {
                File cacheDir = getAppContext().getCacheDir();
                if (cacheDir == null) {
                    throw new IOException("Cache directory inaccessible");
                }
                File directory = new File(cacheDir, "screenshots");
                directory.mkdirs();
                // A UTC zone makes the name independent of device settings and matches
                // getScreenshotArchiveName.
                DateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String fileName = String.format("screenshot_%s_%d.png", format.format(new Date()), id);
                File file = new File(directory, fileName);
                View rootView = activity.getWindow().getDecorView().getRootView();
                rootView.setDrawingCacheEnabled(true);
                // The bitmap is copied before the cache is switched off, because switching it off
                // discards the drawing cache.
                Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                rootView.setDrawingCacheEnabled(false);
                FileOutputStream stream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
                return file.getAbsolutePath();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return "";
    }

    /**
     * Produces "screenshot_<UTC minute>_<id>.zip" with the stamp taken at call time, so it matches
     * a screenshot's stamp only within the same minute.
     */
    public static String getScreenshotArchiveName(long id) {
        DateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s%s_%d.zip", "screenshot_", format.format(new Date()), id);
    }

    /**
     * Overwrites the content at uri with the stream from DisplayUtils.scaleImageStream, given 1600
     * and JPEG; mode "wt" truncates the old content. Returns the same uri whether or not this
     * succeeded, and failures are logged.
     */
    public static Uri getResizedImageUriForSendIfNeeded(Uri uri, BaseActivity activity) {
        if (uri != null && activity != null) {
            try {
                ContentResolver contentResolver = activity.getContentResolver();
                InputStream input = contentResolver.openInputStream(uri);
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                input.available();
                InputStream resized = DisplayUtils.scaleImageStream(input, 1600, format);
                resized.available();
                OutputStream output = contentResolver.openOutputStream(uri, "wt");
                // The scaled stream is read in 1 KB chunks into memory and then written in one
                // call.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                while (true) {
                    int read = resized.read(chunk, 0, 1024);
                    if (read == -1) {
                        break;
                    }
                    buffer.write(chunk, 0, read);
                }
                output.write(buffer.toByteArray());
                output.flush();
                output.close();
                return uri;
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("RESIMAGES", String.format("getResizedImageUriForSendIfNeeded \"%s\" except", uri.toString()), e);
            }
        }
        return uri;
    }

    public static Drawable buildDrawableRef(String name, String folder) {
        StringBuilder condition = new StringBuilder();
        if (!TextUtils2.isNullOrEmpty(folder) && TextUtils2.firstChar(name) != '@') {//префикс не появился
            condition.append('@').append(folder).append(";");
        }
        condition.append(name);
        return getDrawableByRef(condition.toString());
    }

    /**
     * Reads the name grammar "name#n" for a sprite frame and "name_scale=s" or "name_scaleXY=x|y"
     * for divisors; an empty folder means "mipmap". Exceptions are logged and turned into the
     * broken-image placeholder.
     */
    public static Drawable loadDrawableFromResources(String name, String folder) {
        if (TextUtils2.isNullOrEmpty(folder)) {
            folder = "mipmap";
        }
        try {
            // Sprite frames are cut from the bitmap of the name without its '#n' suffix; a
            // non-numeric suffix or a drawable that is not a BitmapDrawable throws and is caught
            // below.
            int shiftIndex = getShiftSeparatorIndex(name);
            if (shiftIndex > -1) {
                return getSpriteFrame(name.substring(0, shiftIndex), folder, TextUtils2.toInt(name.substring(shiftIndex + 1)));
            }
            Resources resources = getResources2();
            if (resources != null) {
                Context context = getAppContext();
                if (context != null) {
                    TextUtils2.StringScanner vals = new TextUtils2.StringScanner(name);
                    float scaleX;
                    float scaleY;
                    // The scale suffix is split from the name, and a zero scale becomes 1:
                    // "vmg_note_lnk_scale=2" loads "vmg_note_lnk" at half size.
                    if (name.contains("_scaleXY=")) {
                        name = vals.readUntilString("_scaleXY=");
                        scaleX = TextUtils2.parseFloatOrDefault(vals.readUntilString("|"), 1f);
                        if (scaleX == 0f) {
                            scaleX = 1f;
                        }
                        scaleY = TextUtils2.parseFloatOrDefault(vals.readUntilString("*"), 1f);
                        if (scaleY == 0f) {
                            scaleY = 1f;
                        }
                    } else if (name.contains("_scale=")) {
                        name = vals.readUntilString("_scale=");
                        scaleX = TextUtils2.parseFloatOrDefault(vals.readUntilString("*"), 1f);
                        if (scaleX == 0f) {
                            scaleX = 1f;
                        }
                        scaleY = scaleX;
                    } else {
                        scaleX = 1f;
                        scaleY = 1f;
                    }
                    // getIdentifier returns 0 for an unknown name, and loadDrawable then returns
                    // null; for names outside "vmg_" that null is returned as is.
                    int identifier = resources.getIdentifier(name, folder, context.getPackageName());
                    // Scale suffixes only take effect for "vmg_" names; other names load at their
                    // normal size.
                    if (name.startsWith("vmg_")) {
                        // Any "vmg_empty..." name is never looked up: it becomes a transparent
                        // bitmap of base size divided by the scales, so base 96 with scale 1.2
                        // gives 80x80.
                        if (name.startsWith("vmg_empty")) {
                            int width = (int) (getInstance().baseWidth / scaleX);
                            int height = (int) (getInstance().baseHeight / scaleY);
                            return new BitmapDrawable(resources, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
                        }
                        Drawable drawable = loadDrawable(context, identifier);
                        // Scales divide the size, so 2 halves it. If the drawable failed to load,
                        // toBitmap returns null, getWidth throws, and the catch returns the
                        // placeholder.
                        if (scaleX != 1f || scaleY != 1f) {
                            Bitmap bitmap = toBitmap(drawable, name, false);
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scaleX),
                                    (int) (bitmap.getHeight() / scaleY), true);
                            drawable = new BitmapDrawable(resources, scaled);
                        }
                        return drawable;
                    }
                    return loadDrawable(context, identifier);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.printToConsole(String.format("error get res %s from folder %s", name, folder));
        }
        return getBrokenImage("name=" + name + " folder=" + folder);
    }

    // вырезает кадр с номером index из горизонтальной ленты квадратных кадров
    public static Drawable getSpriteFrame(String name, String folder, int index) {
        // The reference must resolve to a BitmapDrawable, or the cast throws.
        Bitmap bitmap = ((BitmapDrawable) buildDrawableRef(name, folder)).getBitmap();
        Bitmap copy = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        float frameSize = Math.min(bitmap.getHeight(), Math.round(bitmap.getWidth()));
        float totalWidth = bitmap.getWidth();
        int rounded = Math.round(totalWidth / frameSize);
        // A leftover past the rounded count adds one frame: 240x100 rounds to 2 with 40 px left
        // over, giving 3 frames.
        int frameCount = totalWidth - rounded * frameSize > 0f ? rounded + 1 : rounded;
        float frameLeft = index * frameSize;
        float frameWidth = Math.min(frameSize, totalWidth - frameLeft);
        // A negative index or one past the last frame gives the placeholder, with the shift added
        // to the log text.
        if (index < 0 || index > frameCount - 1) {
            return getBrokenImage("name=" + name + " folder=" + folder + " shift=" + String.valueOf(index));
        }
        return new BitmapDrawable(getResources2(), Bitmap.createBitmap(copy, (int) frameLeft, 0, (int) frameWidth, bitmap.getHeight()));
    }

    public static Drawable getDrawableWithSize(String drawableResFolder, String drawableName, int shift) {
        StringBuilder condition = new StringBuilder();
        if (!TextUtils2.isNullOrEmpty(drawableResFolder) && TextUtils2.firstChar(drawableName) != '@') {
            condition.append('@').append(drawableResFolder).append(";");
        }
        condition.append(drawableName);
        if (shift > -1) {
            condition.append('#').append(shift);
        }

        return getDrawableByRef(condition.toString());
    }

    /**
     * Calls getInstance, so it also triggers first-time init. Creates one CachedDrawable per
     * distinct string and keeps it in the map; what it returns is decided by CachedDrawable.
     */
    public static Drawable getDrawableByRef(String owner) {
        CachedDrawable cachedDrawable = null;
        Map<String, CachedDrawable> cache = getInstance().drawableCache;
        cachedDrawable = cache.get(owner);
        if (cachedDrawable == null) {
            cachedDrawable = new CachedDrawable(owner);
            cache.put(owner, cachedDrawable);
        }
        return cachedDrawable.getDrawable();
    }

    public static Drawable getDrawableByName(String drawableResFolder, String drawableName) {
        return getDrawableWithSize(drawableResFolder, drawableName, -1);
    }

    /**
     * Returns 0 on failure, which is the same value as a real fully transparent color.
     */
    public static int getColor(Context context, int resId) {
        Context context2 = ApplicationCustom.getContextOrDefault(context);
        try {
            return androidx.core.content.ContextCompat.getColor(context2, resId);
        } catch (Exception e) {
            return 0;
        }

    }

    public static Drawable loadDrawableDefault(int id) {
        return loadDrawable(ApplicationCustom.getContextOrDefault(null), id);
    }

    /**
     * On Lollipop and later the app theme is passed so theme attributes can resolve; any
     * exception, including an unknown id, gives null.
     */
    public static Drawable loadDrawable(Context context, int id) {
        Context context2 = ApplicationCustom.getContextOrDefault(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return context2.getResources().getDrawable(id, ApplicationCustom.getAppTheme());
            } else {
                return context2.getResources().getDrawable(id);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Загружает дравабл через контекст фрагмента.
     *
     * @param fragment Фрагмент, у которого затребуется дравбл
     * @param id       id дравабла
     * @return дравабл или null при ошибке
     */
    public static Drawable getDrawableFromHolder(BaseFragment fragment, int id) {
        // A null fragment throws before loadDrawable is reached, and this catch turns that into
        // null.
        try {
            return loadDrawable(fragment.getContext(), id);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Scales the drawable to fill height minus vertical padding, keeping its aspect, then adds
     * horizontal padding. Example: 50x100 source, height 120, top and bottom 10, left and right 5
     * give a 60x120 result with the image at (5,10,55,110). Null input, height ≤ 0 or padding that
     * uses up the height returns the input.
     */
    public static Drawable drawWithOffsets(Drawable drawaable, String owner, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom, float height) {
        if (drawaable == null) {
            return drawaable;
        }
        if (height <= 0) {
            return drawaable;
        }
        float float_defaultHeight = height;
        float float_imageHeight = float_defaultHeight - paddingTop - paddingBottom;
        if (float_imageHeight <= 0) {
            return drawaable;
        }
        Bitmap source = toBitmap(drawaable, "getDrawableWithProportionalOffsets " + owner, true);
        float float_sourceWidth = source.getWidth();
        float float_sourceHeight = source.getHeight();
        // Despite its name this holds the scaled width: image height times source width over
        // source height.
        float float_scale = float_imageHeight / (float_sourceHeight / float_sourceWidth);
        float float_imageWidth = float_scale + paddingLeft + paddingRight;
        float float_defaultWidth = float_imageWidth;

        Bitmap res = Bitmap.createBitmap((int) float_defaultWidth, (int) float_defaultHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        Rect src = new Rect(0, 0, (int) float_sourceWidth, (int) float_sourceHeight);
        Rect dest = new Rect((int) paddingLeft, (int) paddingTop, (int) (float_imageWidth - paddingRight), (int) (float_defaultHeight - paddingBottom));
        canvas.drawBitmap(source, src, dest, null);

        Drawable drawable = new BitmapDrawable(getResources2(), res);
        drawable.setBounds(0, 0, (int) float_defaultWidth, (int) float_defaultHeight);
        return drawable;
    }

    /**
     * Example: percentOf(100, 2.5f) gives 2 after truncation.
     */
    public static int percentOf(int source, float percent) {
        return (int) (((float) source) * percent / 100f);
    }

    /**
     * Uses the base-size formula on the context's density, so density 3 gives 144; returns 96 when
     * there is no context or the lookup throws.
     */
    public static int getDpi(Context context) {
        Context context2 = ApplicationCustom.getContextOrDefault(context);
        if (context2 == null) {
            return 96;
        }
        float dpi;
        try {
            dpi = getDisplayDensityFor(context2);
        } catch (Exception e) {
            return 96;
        }
        return (int) (96 * dpi / 2f + 0.5f);
    }

    /**
     * Computes exactly the same value as getDpi.
     */
    public static int getIconSize(Context context) {
        Context context2 = ApplicationCustom.getContextOrDefault(context);
        if (context2 == null) {
            return 96;
        }
        float dpi;
        try {
            dpi = getDisplayDensityFor(context2);
        } catch (Exception e) {
            return 96;
        }
        return (int) (96 * dpi / 2f + 0.5f);
    }

    /**
     * Fits the foreground inside the background, keeping its aspect and centering it, on a copy of
     * the background. Example: a 48x24 foreground on a 96x96 background uses ratio min(4, 2) = 2,
     * giving 96x48 with 24 px top and bottom. A null or zero-sized input gives null.
     */
    public static Drawable overlayDrawable(Drawable bgDrawable, Drawable fgDrawable, String ownerBg, String ownerFg) {
        if (bgDrawable == null || fgDrawable == null) {
            return null;
        }
        Bitmap bgBitmap = toBitmap(bgDrawable, ownerBg, false);
        Bitmap fgBitmap = toBitmap(fgDrawable, ownerFg, false);
        if (bgBitmap == null || fgBitmap == null) {
            return null;
        }
        int bgWidth = bgBitmap.getWidth();
        int bgHeight = bgBitmap.getHeight();
        int fgWidth = fgBitmap.getWidth();
        int fgHeight = fgBitmap.getHeight();
        if (bgWidth * bgHeight == 0 || fgWidth * fgHeight == 0) {
            return null;
        }
        float ratioByHeight = (float) bgHeight / (float) fgHeight;
        float ratioByWidth = (float) bgWidth / (float) fgWidth;
        float ratio = Math.min(ratioByHeight, ratioByWidth);
        int fgHeight2 = (int) ((float) fgHeight * ratio);
        int fgWidth2 = (int) ((float) fgWidth * ratio);

        Bitmap scaledFgBitmap = Bitmap.createBitmap(fgWidth2, fgHeight2, Bitmap.Config.ARGB_8888);
        Canvas fgCanvas = new Canvas(scaledFgBitmap);
        // The foreground is redrawn from its constant state at the target size instead of scaling
        // its bitmap, so vector drawables render sharp at that size.
        Drawable clonedFgDrawable = fgDrawable.getConstantState().newDrawable().mutate();
        clonedFgDrawable.setBounds(0, 0, fgWidth2, fgHeight2);
        clonedFgDrawable.draw(fgCanvas);

        Bitmap mutableBitmap = bgBitmap.copy(bgBitmap.getConfig(), true);
        Canvas canvas = new Canvas(mutableBitmap);
        int fgPaddingX = (bgWidth - fgWidth2) / 2;
        int fgPaddingY = (bgHeight - fgHeight2) / 2;
        Rect src = new Rect(0, 0, fgWidth2, fgHeight2);
        // When the size difference is odd the target is one pixel larger than the source:
        // background 96 and foreground 95 give padding 0 and a 96-wide target.
        Rect target = new Rect(fgPaddingX, fgPaddingY, bgWidth - fgPaddingX, bgHeight - fgPaddingY);
        canvas.drawBitmap(scaledFgBitmap, src, target, null);
        return new BitmapDrawable(ResourceUtils.getResources2(), Bitmap.createBitmap(mutableBitmap, 0, 0, bgWidth, bgHeight));
    }

    /**
     * Clamps width and height separately, so a 200x100 image with a 96x96 limit becomes 96x96.
     * Source within the limits, or a limit ≤ 0, returns the source unchanged. toBitmap is called
     * with restriction on, so non-bitmap drawables are measured at natural size.
     */
    public static Drawable constrainDrawableBySize(Drawable source, int maxWidth, int maxHeight) {
        if (source == null || maxHeight <= 0 || maxWidth <= 0) {
            return source;
        }
        SessionManager.logEvent("RESIM", "constraintDrawableBySize start");
        Bitmap bitmap = toBitmap(source, "constraintDrawableBySize", true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((width > maxWidth) || height > maxHeight) {
            int newWidth = Math.min(width, maxWidth);
            int newHeight = Math.min(height, maxHeight);
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            Drawable drawable = new BitmapDrawable(ResourceUtils.getResources2(), bitmap);
            SessionManager.logEvent("RESIM", "constraintDrawableBySize end");
            return drawable;
        }
        return source;
    }


    /**
     * Same circular mask as toCircleDrawable, applied after toBitmap converts the drawable; a null
     * drawable or failed conversion gives null.
     */
    public static Drawable toCircleDrawableNamed(Drawable source, String owner) {
        if (source != null) {
            Bitmap bitmap = toBitmap(source, owner, false);
            if (bitmap != null) {
                float sourceWidth = bitmap.getWidth();
                float sourceHeight = bitmap.getHeight();
                float targetWidth = sourceWidth, targetHeight = sourceHeight;
                Bitmap result = Bitmap.createBitmap((int) targetWidth, (int) targetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Bitmap output = result;
                Canvas canvas2 = canvas;
                Paint paintMask = new Paint();
                Rect rectDest = new Rect(0, 0, (int) targetWidth, (int) targetHeight);
                paintMask.setAntiAlias(true);
                paintMask.setColor(Color.WHITE);

                canvas2.drawARGB(0, 0, 0, 0);
                canvas2.drawCircle(Math.round(targetWidth * 0.5f), Math.round(targetHeight * 0.5f), Math.round(Math.min(targetWidth, targetHeight) * 0.5f), paintMask);
                // SRC_ATOP keeps source pixels only where the white circle was drawn, so the
                // corners stay transparent. The radius is half the shorter side: 100x60 gives
                // radius 30 centered at (50,30).
                paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                canvas2.drawBitmap(bitmap, rectDest, rectDest, paintMask);

                return new BitmapDrawable(getResources2(), output);
            }
            return null;
        }
        return null;
    }

    public static Drawable toCircleDrawable(Bitmap source) {
        if (source != null) {

            float sourceWidth = source.getWidth();
            float sourceHeight = source.getHeight();
            float targetWidth = sourceWidth, targetHeight = sourceHeight;
            Bitmap result = Bitmap.createBitmap((int) targetWidth, (int) targetHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            Paint paintMask = new Paint();
            Rect rectDest = new Rect(0, 0, (int) targetWidth, (int) targetHeight);
            paintMask.setAntiAlias(true);
            paintMask.setColor(Color.WHITE);

            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(Math.round(targetWidth * 0.5f), Math.round(targetHeight * 0.5f), Math.round(Math.min(targetWidth, targetHeight) * 0.5f), paintMask);
            paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(source, rectDest, rectDest, paintMask);

            return new BitmapDrawable(getResources2(), result);
        }
        return null;
    }


    /**
     * Shrinks only, by the tighter ratio: 200x100 into 96x96 uses 0.48 and gives 96x48. Smaller
     * sources, or a result that would round to zero, are returned unchanged.
     */
    public static Bitmap fitInside(Bitmap source, int bw, int bh) {
        if (source != null && bw > 0 && bh > 0) {
            int h = source.getHeight();
            int w = source.getWidth();
            if (h > bh || w > bw) {
                float f;
                boolean byHeight = ((float) bh) / (float) h <= ((float) bw) / (float) w;
                if (byHeight) {
                    f = ((float) bh) / (float) h;
                } else {
                    f = ((float) bw) / (float) w;
                }
                w = (int) (w * f);
                h = (int) (h * f);
                if (h > 0 && w > 0) {
                    source = Bitmap.createScaledBitmap(source, w, h, true);
                }
            }
        }
        return source;
    }

    // увеличивает картинку, если она меньше заданного размера
    public static Bitmap scaleUpToCover(Bitmap source, int bw, int bh) {
        // Scales by the smaller of the two ratios so both sides reach the box: 50x100 into 96x96
        // becomes 96x192. Sources already at least box size in both sides are returned unchanged.
        if (source != null && bw > 0 && bh > 0) {
            int h = source.getHeight();
            int w = source.getWidth();
            if (h < bh || w < bw) {
                float fh = h;
                float ratioH = fh / bh;
                float fw = w;
                float ratioW = fw / bw;
                int newHeight;
                int newWidth;
                if (ratioH < ratioW) {
                    newHeight = (int) (fh / ratioH);
                    newWidth = (int) (fw / ratioH);
                } else {
                    newWidth = (int) (fw / ratioW);
                    newHeight = (int) (fh / ratioW);
                }
                if (newHeight > 0 && newWidth > 0) {
                    source = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
                }
            }
        }
        return source;
    }

    public static void setViewSize(ImageView view, int width, int height) {
        // The view must already have layout params, because they are read and changed in place.
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params); //causes layout update
        }
    }

    /**
     * Logs every call. The first call that has resources builds a red X of size ratio * density
     * (48 at density 2 gives 96 px, stroke 4 px) and caches it; later calls ignore ratio. Without
     * resources nothing is cached and null is returned, so the next call tries again.
     */
    public static Drawable makeBrokenImage(String owner, int ratio) {
        AppLog.printToConsole(String.format("error return broken image for %s", owner));
        if (brokenImage == null) {
            Resources resources = getResources2();
            float density = ResourceUtils.getDefaultDensity();
            int size = (int) (ratio * density + 0.5f);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth((int) (2 * density + 0.5f));
            canvas.drawLine(0, 0, size, size, paint);
            canvas.drawLine(0, size, size, 0, paint);
            if (resources != null) {
                brokenImage = new BitmapDrawable(resources, bitmap);
            }
        }
        return brokenImage;
    }

    public static Drawable getBrokenImage(String owner) {
        return makeBrokenImage(owner, 48);
    }

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so this is an invisible drawable of the
     * given size; non-positive sizes give null.
     */
    public static Drawable createEmptyDrawable(int imageWidth, int imageHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        Bitmap source = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(ResourceUtils.getResources2(), source);
    }

    /**
     * Centers the source on a bw x bh canvas with no padding; larger sources are shrunk to fit,
     * smaller ones stay unscaled.
     */
    public static Bitmap padToSize(Bitmap source, int bw, int bh) {
        return addBorderOffset(source, bw, bh, 0, 0, 0, 0, -1);
    }

    /**
     * Padding is 2.5% of each side: 2 px for 100.
     */
    public static Bitmap addDefaultPadding(Bitmap source, int bw, int bh) {
        return addPadding(source, bw, bh, percentOf(bw, 2.5f), percentOf(bh, 2.5f));
    }

    /**
     * The result is the scaled image plus padding, not bw x bh. Example: 200x100 into 100x100 with
     * padding 2 scales by 0.48 to 96x48, giving a 100x52 bitmap. Padding that would use up either
     * side returns the source.
     */
    public static Bitmap addPadding(Bitmap source, int bw, int bh, int paddingX, int paddingY) {
        if (source == null || bw <= 0 || bh <= 0 || paddingX < 0 || (2 * paddingX) >= bw || paddingY < 0 || (2 * paddingY) >= bh) {
            return source;
        }
        int h = source.getHeight();
        int w = source.getWidth();
        float f;
        boolean byHeight = h > w;
        if (byHeight) {
            f = ((float) (bh - 2 * paddingY)) / (float) h;
            float sw = f * w;
            if (sw > (bw - 2 * paddingX)) {
                f = ((float) (bw - 2 * paddingX)) / (float) w;
            }
        } else {
            f = ((float) (bw - 2 * paddingX)) / (float) w;
            float sh = f * h;
            if (sh > (bh - 2 * paddingY)) {
                f = ((float) (bh - 2 * paddingY)) / (float) h;
            }
        }
        int sw = (int) (f * w);
        int sh = (int) (f * h);

        Bitmap bitmap = Bitmap.createBitmap(sw + 2 * paddingX, sh + 2 * paddingY, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect(0, 0, sw, sh);
        Rect dest = new Rect(paddingX, paddingY, sw + paddingX, sh + paddingY);

        Bitmap scaled = Bitmap.createScaledBitmap(source, sw, sh, true);

        canvas.drawBitmap(scaled, src, dest, null);

        return bitmap;
    }

    /**
     * Centers with 2.5% padding on each side of each axis: 5 px for a side of 200.
     */
    public static Bitmap addDefaultBorder(Bitmap source, int bw, int bh) {
        return addBorder(source, bw, bh, percentOf(bw, 2.5f), percentOf(bh, 2.5f), -1);
    }

    /**
     * Padding order here is left, right, top, bottom, and scaling to size is off.
     */
    public static Bitmap addBorderOffset(Bitmap source, int bw, int bh, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int align) {
        return addBorder2(source, bw, bh, paddingLeft, paddingRight, paddingTop, paddingBottom, align, false);
    }

    public static Bitmap addBorder(Bitmap source, int bw, int bh, int paddingX, int paddingY, int align) {
        return addBorder2(source, bw, bh, paddingX, paddingX, paddingY, paddingY, align, false);
    }

    /**
     * Размещает картинку на холсте bw x bh с отступами.
     * align: 1 - по левому краю, 2 - по правому краю, иначе по центру.
     */
    public static Bitmap addBorder2(
            Bitmap source,
            int bw, int bh,
            int paddingLeft, int paddingRight,
            int paddingTop, int paddingBottom,
            int align,
            boolean scaleToSize) {
        Bitmap drawn = source;
        // Any null source, non-positive box or padding that uses up a side returns the source
        // unchanged.
        if (source != null && bw > 0 && bh > 0 && paddingLeft >= 0 && paddingRight >= 0) {
            int horizontalPadding = paddingLeft + paddingRight;
            if (horizontalPadding < bw && paddingTop >= 0 && paddingBottom >= 0) {
                int verticalPadding = paddingTop + paddingBottom;
                if (verticalPadding < bh) {
                    Bitmap result = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    int h = source.getHeight();
                    int w = source.getWidth();
                    float innerw = (float) bw - horizontalPadding;
                    float innerh = (float) bh - verticalPadding;
                    int innerWidth = (int) innerw;
                    int innerHeight = (int) innerh;
                    new Rect(paddingLeft, paddingTop, paddingLeft + innerWidth, paddingTop + innerHeight);
                    Rect src;
                    Rect dest;
                    // A source that fits the inner area is placed unscaled unless scaleToSize is
                    // set; otherwise it is scaled by the tighter ratio. In a 100x100 box with no
                    // padding, 50x50 lands at (25,25) and 200x100 becomes 100x50 at top 25.
                    if (!scaleToSize && w <= innerw && h <= innerh) {
                        int left;
                        // Align 1 and 2 put the image against the canvas edges, ignoring
                        // horizontal padding; vertical placement is always centered in the inner
                        // area.
                        if (align == 1) {
                            left = 0;
                        } else if (align == 2) {
                            left = bw - w;
                        } else {
                            left = (innerWidth - w) / 2 + paddingLeft;
                        }
                        int top = (innerHeight - h) / 2 + paddingTop;
                        src = new Rect(0, 0, w, h);
                        dest = new Rect(left, top, w + left, h + top);
                    } else {
                        float f;
                        if (innerh / h <= innerw / w) {
                            f = innerh / h;
                        } else {
                            f = innerw / w;
                        }
                        int scaledWidth = (int) (w * f);
                        int scaledHeight = (int) (h * f);
                        if (scaledHeight > 0 && scaledWidth > 0) {
                            drawn = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
                        }
                        if (drawn == null) {
                            return source;
                        }
                        int left;
                        if (align == 1) {
                            left = 0;
                        } else if (align == 2) {
                            left = bw - scaledWidth;
                        } else {
                            left = paddingLeft + (innerWidth - scaledWidth) / 2;
                        }
                        int top = (innerHeight - scaledHeight) / 2 + paddingTop;
                        src = new Rect(0, 0, scaledWidth, scaledHeight);
                        dest = new Rect(left, top, scaledWidth + left, scaledHeight + top);
                    }
                    canvas.drawBitmap(drawn, src, dest, null);
                    return result;
                }
            }
        }
        return source;
    }

    /**
     * С сохранением всех пропорций
     * с центрированием
     */
    public static Bitmap fitWithPadding(Bitmap origin, int bh, int bw, int paddingLeftRight, int paddingBottomTop) {
        if (origin == null || bh <= 0 || bw <= 0) {
            return origin;
        }

        float h = origin.getHeight();
        float w = origin.getWidth();

        float inw = bw;
        // Holds the width the image gets at height bh: bh * w / h.
        float inH = bh / (h / w);
        int tmpW = (int) inH;
        int scalingTempH = bh;
        Bitmap scaled = Bitmap.createScaledBitmap(origin, tmpW, scalingTempH, true);
        Rect src;
        int imageW;
        if (inH <= inw) {
            src = new Rect(0, 0, tmpW, bh);
            imageW = tmpW;
        } else {
            int dx = (int) ((inH - inw) * 0.5f);
            src = new Rect(dx, 0, dx + bw, 0 + bh);
            imageW = bw;
        }
        Rect dest = new Rect(0, 0, imageW, bh);
        Bitmap result = origin;
        if (imageW > 0) {
            result = Bitmap.createBitmap(imageW + 2 * paddingLeftRight, bh + 2 * paddingBottomTop, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            dest.offset(paddingLeftRight, paddingBottomTop);
            canvas.drawBitmap(scaled, src, dest, null);
        }
        return result;
    }

    /**
     * Zero means unknown: (0, 24) gives 24 and (48, 24) gives 24.
     */
    public static int minNonZero(int a, int b) {
        return a == 0 ? b : (b == 0 ? a : Math.min(a, b));
    }

    /**
     * For a BitmapDrawable returns its own bitmap. Other drawables are rendered: when not
     * restricted, the longer side is scaled to the base size, so a 24x48 vector with base 96
     * becomes 48x96. When restricted, the natural size is used. Zero sizes fall back to the base
     * size, and null gives null.
     */
    public static Bitmap toBitmap(Drawable drawable, String owner, boolean isRestrictingToViewSize) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Bounds that were never set are 0, so the intrinsic size is used; when both are set,
            // the smaller wins.
            float elementNaturalWidth = minNonZero(drawable.getBounds().width(), drawable.getIntrinsicWidth());
            float elementNaturalHeight = minNonZero(drawable.getBounds().height(), drawable.getIntrinsicHeight());

            Bitmap result;
            float ratioH = 1;
            float ratioW = 1;
            int imageWidth = (int) elementNaturalWidth;
            int imageHeight = (int) elementNaturalHeight;
            float baseW = ResourceUtils.getInstance().baseWidth;
            float baseH = ResourceUtils.getInstance().baseHeight;
            if (!isRestrictingToViewSize) {
                if (elementNaturalWidth > 0 && elementNaturalHeight > 0) {
                    if (elementNaturalHeight > elementNaturalWidth) {
                        ratioW = baseH / elementNaturalHeight;
                    } else {
                        ratioW = baseW / elementNaturalWidth;
                    }
                    ratioH = ratioW;
                } else {
                    AppLog.printToConsole(String.format("width height 0 for drawable %s", owner));
                    elementNaturalWidth = baseW;
                    elementNaturalHeight = baseH;
                }
                imageWidth = (int) (elementNaturalWidth * ratioW);
                imageHeight = (int) (elementNaturalHeight * ratioH);
            }
            if (imageWidth <= 0) {
                AppLog.printToConsole(String.format("res width <= 0 for drawable %s", owner));
                imageWidth = (int) baseW;
            }
            if (imageHeight <= 0) {
                AppLog.printToConsole(String.format("res height <= 0 for drawable %s", owner));
                imageHeight = (int) baseH;
            }
            result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // Needs a constant state; drawing a new instance leaves the caller's drawable bounds
            // unchanged.
            drawable = drawable.getConstantState().newDrawable().mutate();
            drawable.setBounds(0, 0, imageWidth, imageHeight);
            drawable.draw(canvas);
            bitmap = result;
        }
        return bitmap;
    }

    /**
     * Contract for the registered resolvers: build a drawable from ownerParams read from
     * ownerIndex onward. drawableName only labels log output and placeholders, and
     * drawableResFolder is the starting folder, which only userImageResolver reads.
     */
    public interface ImageResolver {
        Drawable resolve(String drawableName, String drawableResFolder, String[] ownerParams, int ownerIndex);
    }
}
