/*
 * Routes a tapped link either to a small open/copy popup menu or straight to the code that opens
 * it. handleLinkClick first hands WebDAV links to WebDavActions. It then works out what the copy
 * item should put on the clipboard, trying repost text, a stored image URL and a cleaned text-view
 * link in turn. The send-logs tag, repost links and local-buffer links skip the menu and are
 * opened at once. openLinkInternal is the single opening path: it tries special cases in a fixed
 * order, each clearing open_link when it takes the URL, and sends what is left through
 * InnerLinkRouter and finally to an external view intent or a full-screen web app screen.
 */
package app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.session.SessionManager;
import app.text.BbCodeParser;
import app.text.ImageUrlUtils;
import app.text.TextUtils2;
import app.text.UrlParams;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ImgViewerActivity;
import ru.talvovan.app_288000054297.WebAppUrlActivity;

public class LinkClickHandler {
    /**
     * Every path returns true, including null arguments, so callers always treat the click as
     * consumed whether or not a menu or screen appeared.
     */
    public static boolean handleLinkClick(String url, final BaseActivity activity, View anchor, int x, int y) {
        if(anchor == null || activity == null || url == null) {
            return true;
        }

        // A negative setting index means the link names no setting, so every setting is offered.
        // Otherwise the matching setting is opened. If findSetting returns null, the link falls
        // through to the ordinary menu. The final true is passed as the only_open_webdav flag.
        if (FeatureFlags.isWebDavEnabled()) {
            FeatureFlags.WebDavLinkInfo link_info = FeatureFlags.parseLink(url);
            if (link_info.isWebDav) {
                String link = link_info.url;

                if (link_info.settingIndex < 0) {
                    AppLog.logInfo("UCPC", String.format("click webdav =\"%s\" check all settings", link));
                    WebDavActions.showAllSettings(link, activity.getHostActivity(), anchor, x, y, true);
                    return true;
                } else {
                    String webdavwebsite = FeatureFlags.findSetting(link, link_info.settingIndex);
                    if (webdavwebsite != null) {
                        AppLog.logInfo("UCPC", String.format("click webdav =\"%s\" setting index=%d", webdavwebsite, link_info.settingIndex));
                        WebDavActions.openSetting(webdavwebsite, link_info.settingIndex, activity.getHostActivity(), anchor, x, y, true);
                        return true;
                    }
                }
            }
        }

        // The send-logs tag never gets the menu; it goes straight to openLink, which turns it into
        // an inner URL.
        boolean need_show_control = !url.equals(TextUtils2.getSendLogsTag());
        // copy_to_clipboard starts as the raw URL and only changes when one of the three lookups
        // below supplies other text.
        String copy_to_clipboard = url;

        // The three lookups run in order and the first that yields text wins. Each one is guarded
        // by this flag, so a later lookup cannot overwrite an earlier result.
        boolean is_link_has_something_to_copy = false;

        if(!is_link_has_something_to_copy && need_show_control) {
            String txt_repost = ShareLinkHelper.getRepostText(url);
            if (txt_repost != null && txt_repost.length() > 0) {
                is_link_has_something_to_copy = true;
                copy_to_clipboard = txt_repost;
            }
        }

        if (!is_link_has_something_to_copy && need_show_control) {
            // For an image link, the copied text is the img_url_<index> entry of the activity's
            // stored link parameters; for example, thumbnail index 2 reads img_url_2. With no
            // stored parameters, the URL with its image prefix stripped is copied instead.
            String cut_string = ImageUrlUtils.extractImageKey(url);
            if (cut_string != null) {
                SessionManager.IntPair res_pair = ImageUrlUtils.getKeyPair(cut_string);
                int thumbnail_index = ImageUrlUtils.getImageIndex(cut_string);

                String res_link = activity.getImageLinks(res_pair);
                if(res_link != null) {
                    copy_to_clipboard = UrlParams.getString(res_link, "img_url_" + String.valueOf(thumbnail_index), "");
                } else {
                    copy_to_clipboard = ImageUrlUtils.stripImagePrefix(url);
                }
                is_link_has_something_to_copy = true;
            }
        }

        if(!is_link_has_something_to_copy && need_show_control) {
            String clean_text_view_link = BaseActivity.getCleanTextViewLink(url);
            if(clean_text_view_link != null) {
                is_link_has_something_to_copy = true;
                copy_to_clipboard = clean_text_view_link;
            }
        }

        // Repost and local-buffer links are opened directly with no menu. Marking them as having
        // copy text keeps the fallback below from touching copy_to_clipboard.
        if(url.startsWith("TalvovanRepostPrefix")) {
            need_show_control = false;
            is_link_has_something_to_copy = true;
        }

        if (url.startsWith("localbuf://")) {
            need_show_control = false;
            is_link_has_something_to_copy = true;
        }

        if(!url.startsWith("mailto:") && !url.startsWith("tel:")) {
            if(!is_link_has_something_to_copy) {
                copy_to_clipboard = url;
            }
        }

        // Final copies are needed because the anonymous listeners below capture them.
        final String final_link_string = url;
        final String final_copy_to_clipboard_string = copy_to_clipboard;

        if(need_show_control) {
            ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<ContextMenuPopup.ContextMenuItem>();

            items.add(new ContextMenuPopup.ContextMenuItem(
                    "@drawable;vmg_empty", "Открыть", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink(final_link_string, activity, null, -1, -1, false);
                }
            }));

            items.add(new ContextMenuPopup.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-negative result from copyToClipboard counts as success. The toast
                    // reports either outcome.
                    boolean copy_result = TextUtils2.copyToClipboard(activity, final_copy_to_clipboard_string, "some_url") >= 0;

                    Toast.makeText(
                            activity,
                            copy_result ?
                                    "Ссылка скопирована в буфер обмена"
                                    : "Не удалось скопировать ссылку в буфер обмена",
                            Toast.LENGTH_LONG)
                            .show();
                }
            }));

            // The popup is anchored at the activity's last touch point, while the position
            // callback below places it using the x and y passed to this method.
            Point dst_point_all = activity.getLastTouchPoint();

            ContextMenuPopup.show(items, activity, anchor, dst_point_all.x, dst_point_all.y, 0, 0,
                    false, new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Sends app event 184 each time the menu is dismissed.
                            AppEvents.send(184);
                        }
                    }, new ContextMenuPopup.PositionCallback() {
                        @Override
                        public ContextMenuPopup.PopupPosition computePosition(View anchor, int popupWidth, int popupHeight, int screenWidth, int screenHeight) {
                            // Keeps the popup inside the screen on the right and bottom edges
                            // only. For example, with x 900, popup width 300 and screen width
                            // 1080, 900 + 300 = 1200 exceeds 1080, so x_new becomes 780. Left and
                            // top are not adjusted.
                            int x_new = x;
                            int y_new = y;

                            if(x + popupWidth > screenWidth )
                                x_new = screenWidth-popupWidth;
                            if(y + popupHeight > screenHeight)
                                y_new = screenHeight-popupHeight;

                            ContextMenuPopup.PopupPosition res_pos = new ContextMenuPopup.PopupPosition();
                            res_pos.gravity = Gravity.NO_GRAVITY;
                            res_pos.offsetX = x_new;
                            res_pos.offsetY = y_new;

                            return res_pos;
                        }
                    });
        } else {
            // Links that skip the menu are opened immediately with no view or coordinates.
            openLink(url, activity, null, -1, -1, false);
            return true;
        }

        return true;
    }

    /**
     * Forwards with no app name and full-screen mode off.
     */
    public static boolean openLink(String url, BaseActivity activity, View real_view, int x, int y,
                                   boolean only_open_webdav) {
        return openLinkInternal(url, activity, real_view, x, y, only_open_webdav, null, false);
    }

    /** The open / copy menu of a long-pressed link. */
    public static void showLinkMenu(String url, BaseActivity activity, View anchor, int x, int y) {
        if (url == null || activity == null) return;
        handleLinkClick(url, activity, anchor, x, y);
    }

    public static boolean open(String url, BaseActivity activity, View real_view, int x, int y,
                               boolean only_open_webdav) {
        return openLink(url, activity, real_view, x, y, only_open_webdav);
    }

    /**
     * Returns false only when activity or url is null; every other path returns true whether or
     * not anything was launched. With only_open_webdav set, all special cases and the final
     * external step are skipped, so only the WebDAV step can act.
     */
    public static boolean openLinkInternal(String url, BaseActivity activity, View real_view, int x, int y,
                                           boolean only_open_webdav,
                                           String app_name, boolean forced_fullscreen_link) {
        if(activity == null || url == null) {
            // The warning names each null argument, e.g. "act=null url=null" when both are
            // missing.
            StringBuilder msg = new StringBuilder("");
            if (activity == null) msg.append("act=null ");
            if (url == null) msg.append("url=null ");
            AppLog.logWarning("UCPC", String.format("! no click, reason > %s", msg.toString().trim()));
            return false;
        }

        if (!only_open_webdav) {
            // The send-logs tag is handled before the click is logged, so it never appears in the
            // click event log.
            if(url.equals(TextUtils2.getSendLogsTag())){
                activity.handleInnerUrl("defSendLogInnerUrl");
                return true;
            }
        }

        SessionManager.logEvent("UCPC", String.format("clicked -> %s", url));

        if (!only_open_webdav) {
            // ShareLinkHelper gets the first chance; if it handles the link, nothing below runs.
            if(ShareLinkHelper.handleLink(url)) {
                return true;
            }
        }

        // open_link stays true until a branch takes the URL. Every later step checks it, so at
        // most one handler acts and their order decides precedence.
        boolean open_link = true;

        if (!only_open_webdav) {
            String cut_string = ImageUrlUtils.extractImageKey(url);
            if (cut_string != null) {
                SessionManager.IntPair res_pair = ImageUrlUtils.getKeyPair(cut_string);
                int thumbnail_index = ImageUrlUtils.getImageIndex(cut_string);

                // With stored parameters, the image viewer gets img_count and, for each index m,
                // img_url_<m> copied into the img_url_prefix_<m> extra and img_url_type_<m>
                // (defaulting to "url"). If img_count is missing it reads as -1 and the loop adds
                // nothing. Without stored parameters, the image prefix is stripped and the bare
                // URL continues down the chain.
                String res_link = activity.getImageLinks(res_pair);
                if(res_link != null) {
                    int img_count = UrlParams.getInt(res_link, "img_count", -1);
                    Intent i = new Intent(activity, ImgViewerActivity.class);

                    BundleUtils.putInt(i, "img_count_param", img_count);
                    BundleUtils.putInt(i, "img_index_param", thumbnail_index);

                    for (int m = 0; m < img_count; ++m) {
                        BundleUtils.putString(i, "img_url_prefix_" + String.valueOf(m), UrlParams.getString(res_link, "img_url_" + String.valueOf(m), ""));
                        String tag = UrlParams.getString(res_link, "img_url_type_" + String.valueOf(m), "url");
                        BundleUtils.putString(i, "img_url_type_" + String.valueOf(m), tag);
                    }

                    BaseActivity.startActivityLogged(activity, i, String.format("%s:imgView -> %s", "UCPC", url));
                    open_link = false;
                } else {
                    url = ImageUrlUtils.stripImagePrefix(url);
                }
            }

            if (open_link) {
                if (url.startsWith("TalvovanAppUrlPrefix")) {
                    BaseActivity.openAppUrl(url, activity);
                    open_link = false;
                }
            }

            if (open_link) {
                if (url.startsWith("TalvovanRepostPrefix")) {
                    // After the prefix, the scanner reads the topic id up to ":", the post id up
                    // to "->", the forum id up to ":", then the destination forum id, each with -1
                    // as the default. For example, ":10:20->3:4" gives topic 10, post 20, forum 3
                    // and destination 4. If any id is negative, no screen opens, but the link is
                    // still consumed.
                    TextUtils2.BbCodeStringScanner repost_scanner = new TextUtils2.BbCodeStringScanner(url);
                    repost_scanner.skipPrefix("TalvovanRepostPrefix:");
                    int topic_id = repost_scanner.readIntUntil(":", -1);
                    int post_id = repost_scanner.readIntUntil("->", -1);
                    int forum_id = repost_scanner.readIntUntil(":", -1);
                    int re_dstforum_id = repost_scanner.readInt(-1);
                    if (topic_id >= 0 && post_id >= 0 && forum_id >= 0 && re_dstforum_id >= 0) {
                        boolean is_moder = false;
                        String subtheme_title = "";
                        // The moderator flag and subtheme title are always passed as false and
                        // empty.
                        Intent init = BaseActivity.buildRepostIntent(activity, post_id, topic_id, is_moder, subtheme_title, forum_id, re_dstforum_id);
                        if (init != null) {
                            BaseActivity.startActivityLogged(activity, init, String.format("%s:repost_url -> %s", "UCPC", url));
                        }
                    }

                    open_link = false;
                }
            }

            if(open_link) {
                if(url.startsWith("TalvovanRepostForumInfoPrefix")) {
                    // Reads the forum id up to ":", then the destination id. Both are passed to
                    // openForumInfo as read, including the -1 defaults.
                    TextUtils2.BbCodeStringScanner repost_scanner = new TextUtils2.BbCodeStringScanner(url);
                    repost_scanner.skipPrefix("TalvovanRepostForumInfoPrefix:");
                    int forum_id = repost_scanner.readIntUntil(":", -1);
                    int re_dstforum_id = repost_scanner.readInt(-1);
                    BaseActivity.openForumInfo(activity, re_dstforum_id, forum_id);

                    open_link = false;
                }
            }

            if( open_link ) {
                // Local-buffer links are consumed here with no action.
                if(url.startsWith("localbuf://")) {
                    open_link = false;
                }
            }

            if (open_link) {
                if (url.startsWith("mailto:")) {
                    // do mailto
                    Intent i1 = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    BaseActivity.startActivityLogged(activity, i1, String.format("%s:mailto -> %s", "UCPC", url));
                    open_link = false;
                }
            }

            if (open_link) {
                if (url.startsWith("tel:")) {
                    // do tel
                    AppLog.logInfo("UCPC", String.format("click link phone =\"%s\"", url));
                    // Without CALL_PHONE permission, the URL is stored in activity.pendingCallUrl
                    // and permission is requested with request code 121; no call is placed here.
                    // With permission, ACTION_CALL dials directly.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        activity.pendingCallUrl = url;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 121);
                        open_link = false;
                    } else {
                        Intent i = new Intent(Intent.ACTION_CALL);
                        i.setData(Uri.parse(url));
                        BaseActivity.startActivityLogged(activity, i, String.format("%s:phone_link -> %s", "UCPC", url));
                        open_link = false;
                    }
                }
            }

            if (open_link) {
                // The second id check runs only when the first fails, so a URL matching both is
                // handled as the first kind.
                boolean is_minitel_id = TextUtils2.isMinitelId(url);
                boolean is_talvovan_id = !is_minitel_id ?
                        TextUtils2.isTalvovanId(url) :
                        false;

                if ((is_minitel_id || is_talvovan_id)) {
                    // Drops the first character, URL-encodes the rest as UTF-8 and appends it as a
                    // query parameter whose name depends on which check matched. The result goes
                    // to a background request task.
                    String id_link = url.substring(1);
                    String url_postfix = "";
                    try {
                        if (is_minitel_id) {
                            url_postfix = "&minitel=" + URLEncoder.encode(id_link, "utf8");
                        } else {
                            url_postfix = "&talvovan_uniqname=" + URLEncoder.encode(id_link, "utf8");
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.logError("UCPC", "talvovan id error for " + url);
                    }

                    // If encoding threw, the postfix stays empty and only an error is logged; the
                    // link is consumed either way.
                    if (url_postfix.length() > 0) {
                        (new TalvovanRequestTask(activity, url_postfix)).execute(new Void[0]);
                    } else {
                        AppLog.logError("UCPC", "url postfix empty for " + url);
                    }
                    open_link = false;
                }
            }
        }

        // This step also runs when only_open_webdav is set. Unlike in handleLinkClick, it passes
        // real_view and the caller's own flag.
        if( open_link ) {
            if (FeatureFlags.isWebDavEnabled()) {
                FeatureFlags.WebDavLinkInfo link_info = FeatureFlags.parseLink(url);
                if (link_info.isWebDav) {
                    String link = link_info.url;

                    if (link_info.settingIndex < 0) {
                        AppLog.logInfo("UCPC", String.format("click webdav =\"%s\" check all settings", link));
                        WebDavActions.showAllSettings(link, activity.getHostActivity(), real_view, x, y, only_open_webdav);
                        open_link = false;
                    } else {
                        String webdavwebsite = FeatureFlags.findSetting(link, link_info.settingIndex);
                        if (webdavwebsite != null) {
                            AppLog.logInfo("UCPC", String.format("click webdav =\"%s\" setting index=%d", webdavwebsite, link_info.settingIndex));
                            WebDavActions.openSetting(webdavwebsite, link_info.settingIndex, activity.getHostActivity(), real_view, x, y, only_open_webdav);
                            open_link = false;
                        }
                    }
                }
            }
        }

        // Remaining links are converted and first offered to the in-app router; a negative result
        // means it did not handle them, so the link leaves through an intent.
        if (!only_open_webdav && open_link) {
            String to_confert_url = TextUtils2.convertLink(url);

            int res_index = InnerLinkRouter.openInnerLinkDetailed(to_confert_url, activity, true,
                    app_name, forced_fullscreen_link, false);
            if (res_index < 0) {
                String preview_url = BbCodeParser.getPreviewUrl(TextUtils2.normalizeUrl(to_confert_url));

                Intent i = null;
                String link_log_msg = "";

                // Full-screen mode opens the web app screen with auth_token and run_mode=app added
                // to the URL, and the title falls back when app_name is null. Otherwise
                // ACTION_VIEW lets the system choose a handler.
                if (forced_fullscreen_link) {
                    String app_url = TextUtils2.addUrlParam(TextUtils2.normalizeUrl(preview_url), "auth_token", SessionManager.getAuthToken());
                    app_url = TextUtils2.addUrlParam(app_url, "run_mode", "app");
                    i = new Intent(activity, WebAppUrlActivity.class);
                    BundleUtils.putString(i, "web_app_title_param", TextUtils2.defaultIfNull(app_name, "Приложение"));
                    BundleUtils.putString(i, "web_app_start_url_param", app_url);
                    BundleUtils.putBoolean(i, "web_app_back_is_arrow_param", false);
                    // The logged URL leaves out the auth token
                    link_log_msg = String.format("%s:homepage_url_click=%s", "UCPC", preview_url);
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(preview_url));
                    link_log_msg = String.format("%s:external_url -> %s", "UCPC", preview_url);
                }

                BaseActivity.startActivityLogged(activity, i, link_log_msg);
            }
        }

        return true;
    }
}
