/*
 * Shows images passed in through a bundle in a full-screen pager, with close, share and rotate
 * buttons and an "n / total" counter. onCreate reads the count, the start index and one URL or Uri
 * entry per index into sources. Because isLegacyMode returns true, it builds one GestureImageView
 * and one hidden placeholder per entry for the legacy ViewPager; the ViewPager2 branch, with
 * ImageGridAdapter and a back-navigation page stack, is set up only when that method returns
 * false. loadImage takes a bitmap from the view's tag, rotates it and shows it, or else shows an
 * animated preloader. Message 86 rebinds pages to their full URL, and saveState writes the same
 * bundle keys that onCreate reads.
 */
package ru.talvovan.app_288000054297;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.ImageGridAdapter;
import app.adapter.ImagePagerAdapter;

import app.session.SessionManager;

import app.text.BbCodeParser;
import app.text.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.CacheManager;
import app.ui.ImageUtils;
import app.ui.GestureImageView;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.utils.CameraUtils;
import ru.talvovan.app_288000054297.utils.VerticalViewPager;

public class ImgViewerActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager2 viewPager = null;
    private ViewPager legacyPager = null;
    private ImagePagerAdapter legacyAdapter = null;
    private ImageGridAdapter pagerAdapter = null;
    private TextView pageIndex = null;
    private ImageView closeImage = null;
    private ImageView shareImage = null;
    private ImageView rotateImage = null;

    /**
     * Every branch on this flag picks the legacy ViewPager path, so the pager views and
     * placeholder lists are filled and the ViewPager2 fields stay null.
     */
    private boolean isLegacyMode() { return true; }

    /**
     * placeholderViews and imageViews are parallel lists indexed like sources, so index i in each
     * refers to the same page.
     */
    private ArrayList<ImageView> placeholderViews = new ArrayList<>();
    private ArrayList<GestureImageView> imageViews = new ArrayList<>();
    /**
     * Maps each full image URL read in onCreate to its preview URL, or "" when none is found;
     * pages are first bound to the preview.
     */
    private HashMap<String,String> urlMap = new HashMap<>();
    /**
     * Holds String URLs or Uri objects in page order; loadImage also accepts a Bitmap tag.
     */
    private ArrayList<Object> sources = new ArrayList<>();
    /**
     * Stays -1 until onCreate reads the bundle, then holds the number of entries actually added to
     * sources.
     */
    private int imageCount = -1;
    private int startIndex = 0;

    /**
     * Serialized page stack read from the bundle, used only outside legacy mode.
     */
    private String historyTag = "";
    private Stack<Integer> pageHistory;
    private int lastPosition = -1;
    /**
     * When false, the next ViewPager2 page selection is not pushed onto pageHistory.
     */
    private boolean recordHistory;

    private void buildViews() {
        imageViews.clear();
        placeholderViews.clear();
        for(int i = 0; i < sources.size(); i++) {
            Object src = sources.get(i);
            // A String source is swapped for its preview URL from urlMap; if the map returns null,
            // bindImage returns early and the page has no tag.
            if (src != null && src instanceof String)
                src = urlMap.get((String)src);

            ImageView imgPlaceholder = new ImageView(this);
            imgPlaceholder.setVisibility(View.GONE);
            placeholderViews.add(imgPlaceholder);
            GestureImageView imgView = new GestureImageView(this);
            imgView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageViews.add(imgView);
            bindImage(imgView, imgPlaceholder, src);
        }
    }

    /**
     * Sets the adapter rotation of every page back to 0; it does nothing unless both sources and
     * pagerAdapter exist.
     */
    private void resetRotations() {
        if (sources != null && pagerAdapter != null)
            for(int i = 0; i < sources.size(); i++)
                pagerAdapter.setRotation(i, 0);
    }

    /**
     * The tag decides the source: a String is looked up in CacheManager, a Bitmap is used as is,
     * and a Uri is decoded through the content resolver. Any other tag leaves the views untouched.
     * The finally block still updates the buttons, with hasBitmap false.
     */
    private void loadImage(GestureImageView image, ImageView placeholder, int rotation) {
        boolean hasBitmap = false;
        if (image == null || placeholder == null) { updateButtons(false); return; }

        try {
            image.setRotationAngle(rotation);
            Object src = image.getTag();
            Bitmap bitmap = null;
            boolean isBitmap = false;
            if (src instanceof String) {
                isBitmap = true;
                // A String that is not cached yields null, which leads to the preloader branch
                // below.
                bitmap = CacheManager.getCachedBitmap(null, (String) src);
            }
            else if (src instanceof Bitmap) { isBitmap = true; bitmap = (Bitmap)src; }
            else if (src instanceof Uri) {
                isBitmap = true;
                try {
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream((Uri)src));
                }
                catch (Exception ignored) {}
            }

            if (!isBitmap) { return; }
            // The share button's tag records whether the last load produced a bitmap;
            // updateButtons checks it in legacy mode.
            if (shareImage != null) shareImage.setTag(bitmap);
            if (bitmap != null)
            {
                // Stops the preloader animation on the placeholder before it is hidden.
                AnimationHelper.updateTarget(444, placeholder, false, "imgViewLoad", this);
                placeholder.setVisibility(View.GONE);

                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Builds a new bitmap rotated by the given angle with filtering. A 400x300 image
                // rotated 90 degrees comes out 300x400, so CENTER_INSIDE fits the turned image.
                bitmap = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setImageDrawable(new BitmapDrawable(ImageUtils.getResources2(), bitmap));
                image.setVisibility(View.VISIBLE);
                hasBitmap = true;
            }
            else {
                image.setVisibility(View.GONE);

                // The preloader is drawn at 1.5 times the base size from ImageUtils, stretched
                // with FIT_XY.
                int ph_size_w = (int)(1.5f * ImageUtils.getInstance().baseWidth);
                int ph_size_h = (int)(1.5f * ImageUtils.getInstance().baseHeight);

                placeholder.setScaleType(ImageView.ScaleType.FIT_XY);
                placeholder.setLayoutParams(new LinearLayout.LayoutParams(ph_size_w, ph_size_h));
                Drawable dr = ImageUtils.getDrawableByRef("@drawable;vmg_preloader");
                // The drawable is copied and mutated, so animating this placeholder does not
                // change the shared drawable used by other pages.
                placeholder.setImageDrawable(dr.getConstantState().newDrawable().mutate());
                AnimationHelper.updateTarget(444, placeholder, true, "imgViewLoad", this);
                placeholder.setVisibility(View.VISIBLE);
            }
        }
        finally {
            updateButtons(hasBitmap);
        }
    }

    /**
     * The source is stored as the view tag, and loadImage reads it back from there, always at
     * rotation 0 here.
     */
    private void bindImage(GestureImageView image, ImageView placeholder, Object src) {
        if (image == null || src == null) return;
        image.setTag(src);
        loadImage(image, placeholder, 0);
    }

    /**
     * Work is posted to each view's message queue, so it runs after the current layout pass. false
     * only resets gesture state (used on page change); true also reloads each image at its stored
     * angle (used on configuration change).
     */
    public void refreshImages(boolean reloadImage)
    {
        for(int i = 0; i < imageViews.size(); i++)
        {
            final ImageView placeholder = placeholderViews.get(i);
            final GestureImageView image = imageViews.get(i);
            if (image == null) continue;
            image.post(new Runnable() {
                @Override
                public void run() {
                    if (image != null) {
                        image.resetState();
                        if (reloadImage)
                            loadImage(image, placeholder, image.getRotationAngle());
                    }
                }
            });
        }
    }
    /**
     * Wraps the image and, when given, its placeholder in a centered full-size transparent
     * LinearLayout.
     */
    public View createItemView(GestureImageView image, ImageView animImage) {
        if (image == null) return null;
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundResource(R.color.colorTransparent);
        ll.addView(image);
        if (animImage != null) ll.addView(animImage);
        return ll;
    }

    /**
     * Rotate is shown whenever an image is present. In legacy mode, share also needs the share
     * button's tag to hold a Bitmap, as set by the last loadImage call.
     */
    private void updateButtons(boolean canShare) {
        if (rotateImage!=null) rotateImage.setVisibility(canShare ? View.VISIBLE : View.INVISIBLE);
        if (isLegacyMode()) canShare = canShare && (shareImage.getTag() instanceof Bitmap);
        if (shareImage!=null) shareImage.setVisibility(canShare ? View.VISIBLE : View.INVISIBLE);
    }
    @Override
    public void onClick(View v) {}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The legacy path reloads every page so rotated bitmaps are rebuilt for the new layout;
        // the ViewPager2 path clears all rotations.
        if (isLegacyMode()) refreshImages(true);
        else resetRotations();
    }
    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; a true result from it ends handling.
        if (super.handleMessage(msg)) return true;
        switch (msg.what)
        {
            case 86:
            {
                // после успешной загрузки изображения можно показать его
                if (msg.obj != null && msg.obj instanceof String)
                {
                    // obj is the URL that has just finished loading.
                    String url = (String)msg.obj;

                    if (isLegacyMode()) {
                        // проверяем, чтобы загруженные изображения были именно такими
                        if (urlMap.containsKey(url)) {
                            String previewUrl = urlMap.get(url);
                            for(int i = 0; i < sources.size(); i++) {
                                Object src = sources.get(i);
                                if (src != null && src.equals(url))
                                    bindImage(imageViews.get(i), placeholderViews.get(i), url);
                            }
                        }
                    }
                    else {
                        boolean isOnScreen = sources.indexOf(url) > 0;
                        if (isOnScreen && pagerAdapter != null)
                            pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Message 86 reports false even after rebinding, the same as unknown codes.
            return false;
        }
        return false;
    }

    public void updatePageText(int index, int count)
    {
        if (pageIndex == null) return;

        // The index is zero-based and shown one-based: index 0 and count 5 give "1 / 5".
        String indexString = String.format("%d / %d", index + 1, count);
        pageIndex.setText(indexString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Only logs the result code returned to this request.
            case 1919: {
                String logMsg = "onActivityResult code=" + String.valueOf(resultCode);
                SessionManager.logEvent("SHAREIMG", logMsg);
                return;
            }
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        try {
            // Saves the start index, not the current page, so a restored viewer opens at the
            // originally requested image.
            BundleUtils.putInt(savedInstanceState, "img_count_param", imageCount);
            BundleUtils.putInt(savedInstanceState, "img_index_param", startIndex);
            if (sources != null)
                for(int i = 0; i < sources.size(); i++) {
                    Object src = sources.get(i);
                    if (src != null) {
                        // Each source is written under its index. Strings are saved without a type
                        // key, which onCreate reads back as "url", while Uri sources are marked
                        // "uri". Bitmap sources are not written.
                        if (src instanceof String) {
                            BundleUtils.putString(savedInstanceState, "img_url_prefix_" + String.valueOf(i),
                                    TextUtils2.defaultIfNull((String) src, ""));
                        }
                        else if (src instanceof Uri) {
                            BundleUtils.putString(savedInstanceState, "img_url_prefix_" + String.valueOf(i),
                                    ((Uri) src).toString());
                            BundleUtils.putString(savedInstanceState, "img_url_type_" + String.valueOf(i), "uri");
                        }
                    }
                }
            // In legacy mode an empty string is stored, because no page stack exists.
            BundleUtils.putString(savedInstanceState, "IMG_PAGE_HISTORY_TAG", !isLegacyMode() ? TextUtils2.joinIntStack(pageHistory) : "");
        }
        catch (Exception ignored) {}
    }


    @Override
    public void onBackPressed() {
        // можно вернуться на предыдущую страницу, если стек не пуст
        if (pageHistory==null||pageHistory.size()<=1
                // оставляем на экране одну страницу, чтобы переход нельзя было сделать
                ) {
            super.onBackPressed();
            return;
        }

        // recordHistory is false while setCurrentItem runs, so a selection callback delivered
        // during that call does not push the page being left. The finally block turns recording
        // back on.
        recordHistory = false;
        try {
            // Pops the position that was pushed when the user left it. For example, start at 2 and
            // move to 3: the stack is [2, 2], and back pops 2 and returns to page 2.
            Integer index = pageHistory.pop(); // надо же вытащить последний элемент
            if (index !=null && index>=0)
                viewPager.setCurrentItem(index, true);
        }
        catch (Exception ignored) {}
        finally {
            recordHistory = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_viewer);
        legacyPager = findViewById(R.id.imagesViewLegacyPager);
        viewPager = findViewById(R.id.imagesViewPager);

        // Both pagers are inflated and configured, and isLegacyMode decides which one is visible.
        VerticalViewPager.applyPager2Settings(viewPager);
        legacyPager.setVisibility(isLegacyMode() ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(!isLegacyMode() ? View.VISIBLE : View.GONE);

        pageIndex = (TextView)findViewById(R.id.imgViewerPageIndex);
        ViewUtils.applyDefaultStyle(pageIndex, this);
        pageIndex.setTextColor(Color.parseColor("#FFFFFF"));
        pageIndex.setText("");
        closeImage = (ImageView)findViewById(R.id.imgViewerPageCloseImg);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImgViewerActivity.this.finish();
            }
        });
        shareImage = (ImageView)findViewById(R.id.imgViewerShareImg);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // логика отслеживания нажатий и позиции
                boolean started = isLegacyMode()
                        || (viewPager != null && pagerAdapter != null);
                if (!started) return;

                Bitmap curBitmap = null;
                if (isLegacyMode()) {
                    if (v == null) return;
                    int index = legacyPager.getCurrentItem();
                    // The drawable holds the bitmap already rotated by loadImage, so the shared
                    // file matches what is on screen.
                    Object src = (index >= 0 && index < imageViews.size()) ? imageViews.get(index).getDrawable() : null;
                    if (src != null && src instanceof BitmapDrawable)
                        curBitmap = ((BitmapDrawable)src).getBitmap();
                }
                else {
                    try {
                        int index = viewPager.getCurrentItem();
                        curBitmap = pagerAdapter.getBitmap(index);
                    }
                    catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.logErrorWithThrowable("IVA", "shareImg>getBmp", e);
                        curBitmap = null;
                    }
                }

                String resultMessage = null;
                // очистим содержимое расшаренной папки
                CameraUtils.clearSharedDirectory();
                // теперь сохраним файл во временную папку
                try {
                    if (curBitmap != null) {
                        ContentResolver cr = getContentResolver();
                        // создаем файл для пересхемы
                        File toShare = CameraUtils.createSharingFileFromBitmap(curBitmap);
                        // получаем URI файла, доступный наружу
                        Uri fileUri = CameraUtils.getUriForFile(toShare);
                        if (fileUri != null) {
                            // Falls back to "image/jpeg" when no type can be found for the Uri.
                            String fileType = CameraUtils.getMimeType(fileUri, cr, "image/jpeg");
                            // старт пересхемы
                            Intent shareIntent = ShareCompat.IntentBuilder.from(ImgViewerActivity.this)
                                    .setText("")
                                    .setStream(fileUri)
                                    .setType(fileType)
                                    .setChooserTitle("Поделиться изображением").createChooserIntent();
                            // Grants the receiving app read access to the content Uri.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityWithReason(ImgViewerActivity.this, shareIntent, "iva:share");
                        }
                        else
                            Toast.makeText(ImgViewerActivity.this, "Не удалось создать временный файл", Toast.LENGTH_LONG).show();

                     } else Toast.makeText(ImgViewerActivity.this, "Не задано изображение", Toast.LENGTH_LONG).show();
                }
                catch (Exception e) {
                    resultMessage = "Ошибка передачи изображения в стороннее приложение";
                    AppLog.logException(e);
                    AppLog.logErrorWithThrowable("SHAREIMG", "except while sharing ", e);
                }
                // Only the exception path sets resultMessage; the other failures show their toasts
                // directly.
                if (resultMessage != null && resultMessage.length() > 0)
                    Toast.makeText(ImgViewerActivity.this, resultMessage, Toast.LENGTH_LONG).show();
            }
        });
        rotateImage = findViewById(R.id.imgViewerRotateImg);
        rotateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLegacyMode()) {
                    if (legacyPager!=null) {
                        int index = legacyPager.getCurrentItem();
                        if (index >= 0 && index <= imageViews.size() - 1) {
                            GestureImageView image = imageViews.get(index);
                            ImageView placeholder = placeholderViews.get(index);
                            if (image != null) {
                                // Steps the angle by 90 and wraps it: 270 becomes 360, which
                                // becomes 0. The rotated bitmap is then rebuilt from the original
                                // tag source, so rotations do not build up on an already-rotated
                                // bitmap.
                                int ra = image.getRotationAngle() + 90;
                                if (ra >= 360) ra = ra - 360;
                                image.resetState();
                                image.setRotationAngle(ra);
                                loadImage(image, placeholder, ra);
                            }
                        }
                    }
                }
                else { // при каждом нажатии меняем повернутость на 90, сохраняя запомненный угол
                    if (viewPager == null || pagerAdapter == null) return;
                    int index = viewPager.getCurrentItem();
                    int ra = pagerAdapter.getRotation(index);
                    // A negative stored rotation is reset to 0 rather than stepped.
                    if (ra >= 0) {
                        ra = ra + 90;
                        if (ra >= 360) ra = ra - 360;
                    }
                    else ra = 0;
                    pagerAdapter.setRotation(index, ra);
                }
            }
        });

        // параметры страницы и ссылки
        imageCount = -1;
        startIndex = 0;
        historyTag = "";
        urlMap.clear();
        sources.clear();
        Bundle b = getParams(savedInstanceState);
        if (b != null) {
            imageCount = BundleUtils.getInt(b, "img_count_param", -1);
            startIndex = BundleUtils.getInt(b, "img_index_param", 0);
            if (!isLegacyMode())
                historyTag = BundleUtils.getString(b, "IMG_PAGE_HISTORY_TAG", "");

            // Missing entries come back as "" of type "url". Unknown types are skipped and not
            // counted, so imageCount ends up equal to sources.size().
            int realCount = 0;
            for (int i = 0; i < imageCount; i++)
            {
                String imgUrl = BundleUtils.getString(b, "img_url_prefix_" + String.valueOf(i), "");
                String imgCls = BundleUtils.getString(b, "img_url_type_" + String.valueOf(i), "url");
                boolean validItem = false;
                if (imgCls.equals("url")) {
                    // In legacy mode the full URL goes into sources and its preview into urlMap;
                    // the other mode stores only the preview URL.
                    if (isLegacyMode()) {
                        sources.add(imgUrl);
                        urlMap.put(imgUrl, TextUtils2.defaultIfNull(BbCodeParser.getPreviewUrlSimple(imgUrl), ""));
                    }
                    else sources.add(TextUtils2.defaultIfNull(BbCodeParser.getPreviewUrlSimple(imgUrl), ""));
                    validItem = true;
                }
                else if (imgCls.equals("uri")) {
                    sources.add(Uri.parse(imgUrl));
                    validItem = true;
                }
                if (validItem) realCount++;
            }
            imageCount = realCount;

            // An out-of-range start index falls back to the first image: with 3 images and index
            // 5, startIndex becomes 0.
            if (startIndex >= imageCount) startIndex = 0;
        }

        // buildViews must run before the adapter is created, because the adapter receives the
        // filled view lists.
        if (isLegacyMode()) buildViews();

        if (sources.size() == 0) {
            AppLog.logError("ImgViewAct", "no info on start!");
            this.finish();
        }
        if (isLegacyMode()) {
            legacyAdapter = new ImagePagerAdapter(imageViews, placeholderViews, this);
            legacyPager.setAdapter(legacyAdapter);
            legacyPager.setCurrentItem(startIndex);
            updatePageText(startIndex, imageCount);
            // The offscreen limit is set to the page count minus one, so every page stays
            // attached; with 4 images it is 3. This lets handleMessage and refreshImages update
            // any page's views.
            if (imageViews.size() > 1) legacyPager.setOffscreenPageLimit(imageViews.size() - 1);

            legacyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageSelected(int i) // перешли на другую картинку
                {
                    refreshImages(false);
                    updatePageText(i, imageCount);
                }
            });
        }
        else {
            pagerAdapter = new ImageGridAdapter(this, sources);
            viewPager.setAdapter(pagerAdapter);

            recordHistory = false;
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    if (pagerAdapter != null) {
                        // Each page selection resets that page's rotation and refreshes the
                        // buttons for it. The position being left is pushed only when
                        // recordHistory is set, and lastPosition always moves to the new page.
                        updateButtons(pagerAdapter.hasBitmap(position));
                        pagerAdapter.setRotation(position, 0); // сбрасываем повороты по умолчанию

                        updatePageText(position, pagerAdapter.getItemCount());
                        if (recordHistory)
                            pageHistory.push(lastPosition);
                        else
                            recordHistory = true; // перешли на другую картинку - надо запоминать
                        lastPosition = position;
                    }
                }
            });

            // Restores the saved stack, or starts an empty one, then pushes startIndex.
            // recordHistory is false, so the selection caused by setCurrentItem below is not
            // pushed again.
            pageHistory = TextUtils2.parseIntStack(historyTag);
            if (pageHistory == null || pageHistory.size() == 0)
                pageHistory = new Stack<>();
            recordHistory = false;
            pageHistory.push(startIndex);
            updatePageText(startIndex, imageCount);

            viewPager.setCurrentItem(startIndex, true);
        }
    }

    @Override
    public String describeState() {
        String index = "no_info";
        try {
            // Reads the ViewPager2 position and appends count, index and source; if anything
            // fails, "no_info" is kept.
            if (sources != null && sources.size() > 0 && viewPager != null) {
                    int nIndex = viewPager.getCurrentItem();
                    if (nIndex >= 0 && nIndex < sources.size())
                        index = String.format("img_count=%d;current_index=%d;url=%s", imageCount, nIndex, sources.get(nIndex).toString());
                }
        } catch (Exception ignored) {}
        return String.format("ImgViewerActivity>%s", index);
    }
}
