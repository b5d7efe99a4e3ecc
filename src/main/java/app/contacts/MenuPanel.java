/*
 * Builds a vertical menu of tappable icon-and-label rows inside layouts supplied by the host
 * screen, with an optional group logo above them. setContainers must run first, because the other
 * methods return early while the stored layouts or activity are missing. rebuildMenu takes links
 * from the homepage state or from cached API links, makes one row per visible link, and falls back
 * to up to six fixed rows when none were added. It then stores the measured height in
 * contentHeight and calls showAvatar, which uses that height to size the gap below the logo. Every
 * row routes taps through LinkClickHandler using the URL kept in the view tag.
 */
package app.contacts;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;

import app.model.Element;
import app.sections.SectionSeeder;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BitmapLoader;
import app.ui.DrawableUtils;
import app.ui.HomepageState;
import app.ui.LinkClickHandler;
import app.ui.LinkPatterns;
import app.ui.ApiClient;
import app.ui.ResourceUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class MenuPanel {

    private BaseActivity activity;
    private LinearLayout rootLayout;
    private LinearLayout headerLayout;
    private LinearLayout itemsLayout;
    private ScrollView scrollView;

    /**
     * Shared by every instance and computed on the first createMenuItemView call from that
     * activity's density (15dp and 5dp); -1 means not yet computed.
     */
    private static int minPadding = -1, smallPadding = -1;

    /**
     * Logo block currently inserted at index 0 of itemsLayout; kept so the next showAvatar call
     * can remove it before adding a new one.
     */
    private LinearLayout avatarLayout = null;

    /**
     * Set only by rebuildMenu, and 0 when nothing was added; showAvatar subtracts it from the
     * content area height.
     */
    public int contentHeight = 0; // высота пунктов меню
    /**
     * Only cleared here, by showAvatar(true), and only when a logo is available.
     */
    public int selectedIndex = -1; // номер выбранного пункта

    /**
     * Passes -1 so the type switch finds nothing and the icon comes from URL matching alone.
     */
    public static String iconKeyFor(String url) {
        return resolveIconKey(url, -1);
    }

    /**
     * A menuIconType from 1 to 8 decides the icon outright; any other value falls through to the
     * URL checks, where the first match wins, and "vmg_default_link_img" is returned when nothing
     * matches.
     */
    public static String resolveIconKey(String url, int menuIconType) {
        String result;
        switch (menuIconType) {
            case 1:
                result = "vmg_main_menu_item_messages_inverted";
                break;
            case 2:
                result = "vmg_main_menu_item_forums_inverted";
                break;
            case 3:
                result = "vmg_main_menu_item_apps_inverted";
                break;
            case 4:
                result = "vmg_new_info";
                break;
            case 5:
                result = "vmg_main_menu_item_contact_inverted";
                break;
            case 6:
                result = "vmg_main_menu_item_marks_inverted";
                break;
            case 7:
                result = "vmg_main_menu_item_settings_inverted";
                break;
            case 8:
                result = "vmg_main_menu_item_search_inverted";
                break;
            default:
                result = null;
                break;
        }
        if (result != null) {
            return result;
        }
        // Order matters: the section-level checks and the new-info check run before the broader
        // per-kind checks, so a URL matching several patterns gets the key of the earliest test.
        if (LinkPatterns.isMessagesSectionUrl(url)) {
            return "vmg_main_menu_item_messages_inverted";
        }
        if (LinkPatterns.isForumsSectionUrl(url)) {
            return "vmg_main_menu_item_forums_inverted";
        }
        if (LinkPatterns.isAppsSectionUrl(url)) {
            return "vmg_main_menu_item_apps_inverted";
        }
        if (LinkPatterns.isNewInfoUrl(url)) {
            return "vmg_new_info";
        }
        if (LinkPatterns.isContactsUrl(url)) {
            return "vmg_main_menu_item_contact_inverted";
        }
        if (LinkPatterns.isMessagesUrl(url)) {
            return "vmg_main_menu_item_messages_inverted";
        }
        if (LinkPatterns.isForumsUrl(url)) {
            return "vmg_main_menu_item_forums_inverted";
        }
        if (LinkPatterns.isAppsUrl(url)) {
            return "vmg_main_menu_item_apps_inverted";
        }
        if (LinkPatterns.isMarksUrl(url)) {
            return "vmg_main_menu_item_marks_inverted";
        }
        if (LinkPatterns.isSettingsUrl(url)) {
            return "vmg_main_menu_item_settings_inverted";
        }
        if (LinkPatterns.isSearchUrl(url)) {
            return "vmg_main_menu_item_search_inverted";
        }
        return "vmg_default_link_img";
    }

    /**
     * Keeps the scrollbar visible instead of fading and drops rows left from a previous container
     * set.
     */
    private void clearContainer() {
        if (scrollView != null) {
            scrollView.setScrollbarFadingEnabled(false);
        }
        if (itemsLayout != null) {
            itemsLayout.removeAllViews();
        }
    }

    /**
     * Removes any earlier logo block first, so repeated calls never stack logos; with no header
     * drawable the method stops after centering the header, and the selection stays as it was.
     */
    public void showAvatar(boolean resetSelection) {
        if (rootLayout == null || itemsLayout == null) {
            return;
        }

        if (avatarLayout != null) {
            itemsLayout.removeView(avatarLayout);
            avatarLayout = null;
        }

        if (headerLayout != null) {
            headerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        Drawable logo = loadHeaderDrawable();
        if (logo == null) {
            return;
        }

        if (resetSelection) {
            selectedIndex = -1;
        }

        // Worked example: content area 1600px, contentHeight 600, margin 45px at 3x density, logo
        // 200px high gives betweenHeight 1000 and a first bottomPadding of (1000 - 90) / 2 = 455;
        // 455 >= 200, so the gap is 255 and max(255, 45) keeps 255. A 500px logo fails the test
        // and gets the 45px margin.
        int totalHeight = activity.getContentAreaHeight();   // actual height for content
        int margin = TextScaler.dpToPx(15.0f, activity);
        // The cast holds because loadHeaderDrawable only ever returns a BitmapDrawable or null.
        int logoHeight = ((BitmapDrawable) logo).getBitmap().getHeight();

        int betweenHeight = totalHeight - contentHeight;

        // padding between low item and logo
        int bottomPadding = (betweenHeight - margin * 2) / 2;
        if (bottomPadding >= logoHeight) {
            // space between logo and blind top
            int gap = bottomPadding - logoHeight;
            bottomPadding = Math.max(gap, margin);
        } else {
            bottomPadding = margin;
        }

        avatarLayout = new LinearLayout(activity);
        avatarLayout.setOrientation(LinearLayout.VERTICAL);
        avatarLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        avatarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        avatarLayout.setPadding(0, 0, 0, bottomPadding);

        ImageView img = new ImageView(activity);
        img.setImageDrawable(logo);
        avatarLayout.addView(img);

        // The active group is read when the logo is tapped, not when it is built, so a later group
        // change is followed.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Element group = SectionSeeder.getActiveGroup();
                if (group != null) {
                    BaseActivity.openGroup(activity, group);
                }
            }
        });

        // Index 0 puts the logo above the menu rows.
        itemsLayout.addView(avatarLayout, 0);

        headerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void rebuildMenu() {

        // Reset before the null check so a missing layout still leaves a height of 0 for
        // showAvatar.
        contentHeight = 0;

        if (itemsLayout == null) {
            return;
        }
        itemsLayout.removeAllViews();

        ArrayList<HomepageState.HomepageLink> links = new ArrayList<>();
        // Homepage links are used when notifications may be shown, cached API links otherwise; the
        // same flag is passed to isVisible below.
        boolean showNotifications = SessionManager.canShowNotifications();
        if (showNotifications) {
            HomepageState.Homepage homepage = HomepageState.getHomepage();
            // Only a homepage of type 0 contributes links; any other type leaves the list empty
            // and leads to the fallback rows.
            if (homepage != null && homepage.getType() == 0) {
                ArrayList<HomepageState.HomepageLink> root = homepage.getLinks();
                if (root != null && root.size() > 0) {
                    links.addAll(root);
                }
            }
        } else {
            ArrayList<HomepageState.HomepageLink> cached = ApiClient.getCachedLinks();
            if (cached != null && cached.size() > 0) {
                links.addAll(cached);
            }
        }
        int count = 0;
        if (links.size() > 0) {
            itemsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            boolean prev = false;
            for (int i = 0; i < links.size(); ++i) {

                HomepageState.HomepageLink link = links.get(i);
                // Null entries and links hidden for the current notification mode are skipped;
                // prev turns true after the first row that was added, so every later row gets the
                // 15dp top padding.
                if (link == null || !link.isVisible(showNotifications)) {
                    continue;
                }

                // A null icon key makes createMenuItemView derive the icon from the href;
                // selected=false gives full-width rows with the rounded colored background.
                View vItem = createMenuItemView(link.title, link.href, /* iconKey */ null, prev, false, false, link.openInApp);
                if (vItem == null) {
                    continue;
                }
                count++;
                itemsLayout.addView(vItem);
                prev = true;
            }
        }

        // Reached when no link produced a view, including an empty link list; these rows pass
        // selected=true, so they wrap their width, have no background and use the dark text color.
        if (count == 0) {
            itemsLayout.setGravity(Gravity.LEFT);
            boolean prev = false;
            View vItem = createMenuItemView("Контакты", LinkPatterns.getContactsUrl(), "vmg_main_menu_item_contact", false, false, true, false);
            if (vItem != null) {
                itemsLayout.addView(vItem);
                count++;
                prev = true;
            }

            vItem = createMenuItemView("Переписка", LinkPatterns.getMessagesUrl(), "vmg_main_menu_item_messages", prev, false, true, false);
            if (vItem != null) {
                itemsLayout.addView(vItem);
                count++;
                prev = true;
            }

            vItem = createSimpleItemView("Каналы", LinkPatterns.getChannelsUrl(), "vmg_main_menu_item_forums", prev, false, true);
            if (vItem != null) {
                itemsLayout.addView(vItem);
                count++;
                prev = true;
            }

            vItem = createSimpleItemView("Сервисы", LinkPatterns.getServicesUrl(), "vmg_main_menu_item_apps", prev, false, true);
            if (vItem != null) {
                itemsLayout.addView(vItem);
                count++;
                prev = true;
            }

            vItem = createSimpleItemView("Пометки", LinkPatterns.getMarksUrl(), "vmg_main_menu_item_marks_group_dark", prev, false, true);
            if (vItem != null) {
                itemsLayout.addView(vItem);
                count++;
                prev = true;
            }

            vItem = createSimpleItemView("Поиск", LinkPatterns.getSearchUrl(), "vmg_main_menu_item_search", prev, false, true);
            if (vItem != null) {
                itemsLayout.addView(vItem);
                count++;
            }
        }

        if (count > 0) {
            // UNSPECIFIED in both directions measures the natural height of the rows even before
            // the layout has been laid out by its parent.
            itemsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            contentHeight = itemsLayout.getMeasuredHeight();
        }

        // false keeps selectedIndex, since a rebuild is not a new selection.
        showAvatar(false);
    }

    /**
     * Returns null when there is no active group, the group has no avatar tag, the bitmap fails to
     * load, or no activity is set. archiveMessage runs on every call that finds an active group,
     * so each rebuild repeats it.
     */
    public Drawable loadHeaderDrawable() {
        final boolean hasActive = SectionSeeder.hasActiveGroup();
        if (!hasActive) {
            return null;
        }

        Element e = SectionSeeder.getActiveGroup();
        SessionManager.archiveMessage(e);

        Bitmap bm = null;
        if (e != null) {
            String mobLogo = e.getAvatarTagFromContent();
            if (mobLogo != null) {
                bm = BitmapLoader.loadBitmap(null, mobLogo);
            }
        }

        BitmapDrawable bg = null;
        if (bm != null && activity != null) {
            final Point screen = activity.getScreenSize();
            int scrWidth = screen.x;
            int scrHeight = screen.y;
            // Taking the longer and shorter sides makes the limits the same in portrait and
            // landscape.
            int actualWidth = Math.max(scrWidth, scrHeight);
            int actualHeight = Math.min(scrWidth, scrHeight);

            // logo fits into 80% of the short screen side and 10% of the long one
            float desiredWidth = (int) (actualHeight * 0.8f);
            float desiredHeight = (int) (actualWidth * 0.1f);

            float currentWidth = bm.getWidth();
            float currentHeight = bm.getHeight();

            if (currentHeight > desiredHeight || currentWidth > desiredWidth) {
                if (currentHeight > desiredHeight) {
                    currentWidth *= desiredHeight / currentHeight;
                    currentHeight = desiredHeight;
                }
                if (currentWidth > desiredWidth) {
                    currentHeight *= desiredWidth / currentWidth;
                    currentWidth = desiredWidth;
                }
                // Filtering is on, so downscaled logos are smoothed rather than nearest-sampled.
                bm = Bitmap.createScaledBitmap(bm, (int) currentWidth, (int) currentHeight, true);
            }

            bg = new BitmapDrawable(ResourceUtils.getResources2(), bm);
        }

        return bg;
    }

    /**
     * Same row as createMenuItemView with forceExternal false.
     */
    public View createSimpleItemView(String text, String url, String iconPath, boolean largePaddingBefore, boolean largePaddingBehind, boolean selected) {
        return createMenuItemView(text, url, iconPath, largePaddingBefore, largePaddingBehind, selected, false);
    }

    /**
     * Returns null when both text and URL are empty or the activity is no longer alive. The row is
     * an outer centered strip carrying the optional 15dp top and bottom padding around an inner
     * strip that holds the icon and a single-line, bold, ellipsized label. selected=true means
     * wrap width, transparent background and dark text; otherwise full width, rounded
     * primary-colored background and white text.
     */
    public View createMenuItemView(String text, String url, String iconPath, boolean largePaddingBefore, boolean largePaddingBehind, boolean selected, boolean forceExternal) {
        boolean hasText = text != null && text.length() > 0;
        boolean hasUrl = url != null && url.length() > 0;

        if (!hasUrl && !hasText) {
            AppLog.log("BHPContr", "getViewForUrl ! no url and caption");
            return null;
        }

        if (!BaseActivity.isAlive(activity)) {
            return null;
        }

        LinearLayout outerLayout = new LinearLayout(activity);
        LinearLayoutCompat.LayoutParams outerParams = new LinearLayoutCompat.LayoutParams(/* width */ selected ? LinearLayoutCompat.LayoutParams.WRAP_CONTENT : LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

        outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        outerLayout.setOrientation(LinearLayout.HORIZONTAL);
        outerLayout.setLayoutParams(outerParams);

        if (minPadding < 0) {
            minPadding = TextScaler.dpToPx(15.0f, activity);
        }
        if (smallPadding < 0) {
            smallPadding = TextScaler.dpToPx(5.0f, activity);
        }
        int largePadding = largePaddingBefore ? minPadding : 0;
        int topPadding = largePadding;
        int largePadding2 = largePaddingBehind ? minPadding : 0;
        int bottomPadding = largePadding2;
        outerLayout.setPadding(0, topPadding, 0, bottomPadding);

        String iconId = iconPath;
        if (iconId == null) {
            iconId = iconKeyFor(url);
        }

        // Wraps the icon key in the reference string that getDrawableByRef below receives.
        iconId = String.format("@drawable;vmg_empty_scale=2f;%s", iconId);

        LinearLayout horizontalLayout = new LinearLayout(activity);
        if (!selected) {
            Drawable drawable = ResourceUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null) {
                // newDrawable().mutate() gives this row its own copy, so setting the color does
                // not change the shared resource state used by other rows.
                Drawable bg = drawable.getConstantState().newDrawable().mutate();
                ((GradientDrawable) bg).setColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
                DrawableUtils.setBackground(horizontalLayout, bg);
            }
        } else {
            horizontalLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        LinearLayoutCompat.LayoutParams horizontalParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setLayoutParams(horizontalParams);
        // Vertical padding is half the horizontal one, so the rounded background reads as a pill.
        horizontalLayout.setPadding(minPadding, minPadding / 2, minPadding, minPadding / 2);

        ImageView imageView = new ImageView(activity);

        // loading image
        Drawable icon = ResourceUtils.getDrawableByRef(iconId);
        if (icon != null) {
            // Copied for the same reason as the background: later changes to this icon must not
            // reach other rows using the same drawable.
            Drawable image = icon.getConstantState().newDrawable().mutate();
            icon = image;
        }
        imageView.setImageDrawable(icon);

        TextView textView = new TextView(activity);

        textView.setPadding(smallPadding, 0, 0, 0);
        int textColor = selected ? ResourceUtils.getColor(activity, R.color.colorPrimaryDark) : Color.parseColor("#FFFFFF");
        textView.setTextColor(textColor);
        TextScaler.applyDefaultStyle(textView, activity);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

        TextScaler.setMediumTextSize(textView);

        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);

        // One listener serves the row, icon and label, and reads the URL from the tapped view's
        // tag; a null or non-String tag is ignored. When openLinkInternal reports the link as
        // unhandled, it is logged and, if the activity is still alive, shown to the user in a long
        // toast.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                Object tag = v.getTag();
                if (tag == null) {
                    return;
                }
                if (tag instanceof String) {
                    String url = (String) tag;
                    boolean processed = LinkClickHandler.openLinkInternal(url, activity, null, -1, -1, false, text, forceExternal);
                    if (!processed) {
                        AppLog.log("BHPContr", String.format("not processed url =\"%s\"", TextUtils2.defaultIfNull(url, "(null)")));
                        if (BaseActivity.isAlive(activity)) {
                            String message = String.format("Не удалось обработать ссылку \"%s\"", TextUtils2.defaultIfNull(url, ""));
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };

        // All three views carry the same URL tag, so a tap anywhere on the row opens the same
        // link.
        horizontalLayout.setTag(url);
        horizontalLayout.setOnClickListener(listener);

        imageView.setTag(url);
        imageView.setOnClickListener(listener);

        textView.setTag(url);
        textView.setOnClickListener(listener);

        horizontalLayout.addView(imageView);
        horizontalLayout.addView(textView);
        outerLayout.addView(horizontalLayout);

        return outerLayout;
    }

    /**
     * A null bitmap keeps the default clouds drawable as given; a real bitmap is tiled in both
     * directions across the scroll view.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        if (scrollView == null) {
            return;
        }
        Drawable bg = ResourceUtils.loadDrawable(activity, R.drawable.clouds);
        if (bitmap != null) {
            bg = new BitmapDrawable(ResourceUtils.getResources2(), bitmap);
            ((BitmapDrawable) bg).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        DrawableUtils.setBackground(scrollView, bg);
    }

    /**
     * Must be called before the other methods; it replaces all stored references and empties the
     * new items layout, but contentHeight keeps its last value until rebuildMenu runs.
     */
    public void setContainers(BaseActivity activity, LinearLayout root, ScrollView scroll, LinearLayout header, LinearLayout items) {
        this.activity = activity;
        this.rootLayout = root;
        this.scrollView = scroll;
        this.headerLayout = header;
        this.itemsLayout = items;
        clearContainer();
    }
}
