/*
 * Runs WebDAV operations in the background and then acts on their results in the UI. Static
 * helpers build RemoteFileList clients from FeatureFlags server configs, and nested BaseTask
 * subclasses run URL info, listing, directory tree, upload, download, create, delete, rename, copy
 * and move requests. Every task's onPostExecute posts one object through
 * AnalyticsTracker.postEvent(157, ...). That object is its own TaskParams when no stored
 * credential was accepted, and a TaskResult otherwise. handleResource accepts either object: it
 * asks for credentials and rebuilds the task through createTask, shows an error toast or menu, or
 * routes successful info and download results to handleResourceClick and openDownloadedFile.
 * Picking a file for upload runs in a fixed order: ensureStorageAccess, then
 * handlePermissionResult if permission had to be requested, then openFileBrowser, then
 * handleActivityResult, which hands the picked Uri to WebdavBrowser.uploadFile.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.contacts.DownloadsController;
import app.contacts.WebdavBrowser;
import app.sections.SectionSeeder;
import app.session.ImageBuffer;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.WebDavPublicFilesActivity;
import ru.talvovan.app_288000054297.utils.CameraUtils;

/**
 * All members are static. The nested tasks share the client helpers and one result-code
 * convention: 0 means the request went through, -2 means the server's own error text is carried in
 * errorText, and the other negative codes are turned into messages by getErrorText.
 */
public class WebDavActions {

    /**
     * Filled lazily by getDownloadDir and kept for the life of the process. It stays null when
     * building the folder threw, so the next call tries again.
     */
    private static File downloadDir = null;

    /**
     * Request code for the READ_EXTERNAL_STORAGE request made by ensureStorageAccess;
     * handlePermissionResult acts on this value and no other.
     */
    private static final int OWN_REQUEST_CODE_FOR_ATTACHMENTS = 24;
    /**
     * Request code of the file picker started by openFileBrowser. checkPickResult maps it to 1,
     * which is how handleActivityResult knows the result holds a file to upload.
     */
    private static final int WEBDAV_GET_ATTACHMENT_REQUEST = 118;

    /**
     * Consumes the file picker's result. It returns true whenever checkPickResult accepted the
     * request and result codes, even if no Uri could be read, and false otherwise so the caller
     * can pass the result to other handlers. Only the first collected Uri is uploaded: with a
     * multi-select ClipData of three items, the second and third are dropped.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, final WebdavBrowser webDavLoaderHandler) {
        int i_result = checkPickResult(requestCode, resultCode);
        // checkPickResult gives -1 for a cancelled pick or a foreign request code, so nothing is
        // consumed in those cases.
        if (i_result > 0) {
            AppLog.logWarning("WDC", "doOnActivityResult");
            if (i_result == 1) {
                ArrayList<Uri> uris = new ArrayList<>();
                // A single pick arrives through getData, while a multi-selection arrives as
                // ClipData with no data Uri, hence the fallback branch.
                if ((data != null) && (data.getData() != null)) {
                    try {
                        Uri fileUri = data.getData();
                        if (fileUri != null) {
                            uris.add(fileUri);
                        }
                    } catch (Exception ex1) {
                        AppLog.logException(ex1);
                        AppLog.logError("WEBDAVC", "doOnActivityResult>getData");
                    }
                } else {
                    try {
                        ClipData clipData = null;
                        // getClipData is only read from Jelly Bean on; older devices leave
                        // clipData null, collect no Uri and reach the warning below.
                        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                            clipData = data.getClipData();
                        }
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                uris.add(item.getUri());
                            }
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                        AppLog.logError("WEBDAVC", "doOnActivityResult>getClipData");
                    }
                }
                // Even with no Uri the request counts as handled; only a warning is logged and
                // nothing is uploaded.
                if (uris.size() > 0) {
                    Uri uri = uris.get(0);
                    AppLog.logWarning("WDC", "doOnActivityResult > " + uri.toString());
                    // With a null handler the Uri is still read and logged, but no upload starts.
                    if (webDavLoaderHandler != null) {
                        webDavLoaderHandler.uploadFile(uri);
                    }
                } else {
                    AppLog.logWarning("WDC", "doOnActivityResult ! no Uri");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Completes the permission step started by ensureStorageAccess. It ignores grantResults and
     * queries the permission again, so the outcome follows the current grant state. On a grant it
     * opens the file picker; otherwise it shows a toast. It returns true only for
     * OWN_REQUEST_CODE_FOR_ATTACHMENTS, which leaves other request codes to other handlers, and
     * false for a null activity.
     */
    public static boolean handlePermissionResult(int requestCode, final String[] permissions, final int[] grantResults, final BaseActivity activity) {
        AppLog.logInfo("WEBDAVC", "onRequestPermissionsResult");
        if (activity == null) {
            return false;
        }
        boolean has_processed = false;
        switch (requestCode) {
            case OWN_REQUEST_CODE_FOR_ATTACHMENTS:
                has_processed = true;
                AppLog.logInfo("WEBDAVC", "ownRequestCodeForAttachments ok");
                // Below Jelly Bean the request is still reported as processed, but the picker is
                // not opened and no toast appears.
                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    int hasPermission = ContextCompat.checkSelfPermission(ImageUtils.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                        openFileBrowser(activity);
                    } else {
                        AppLog.logInfo("WEBDAVC", "onRequestPermissionsResult ! permission attachments denied !");
                        Toast.makeText(activity, "Не удалось выбрать файл - нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
        return has_processed;
    }

    /**
     * Acts on a successful URL-info result (type 0). The first item decides the path. A directory
     * is opened directly or from a context menu. A file is opened from an earlier download or
     * downloaded into the private WebDAV folder; with a menu the user can also copy the link, save
     * a separate copy to the public Downloads folder, or open the folder link. Returns false only
     * for a null result or activity; every other case, including an empty item list, counts as
     * handled.
     */
    public static boolean handleResourceClick(final TaskResult result, final BaseActivity activity, final PathSupplier pathSupplier) {
        if ((result == null) || (activity == null)) {
            return false;
        }

        if ((result.items == null) || (result.items.size() == 0)) {
            Toast.makeText(activity, "Не удалось получить информацию об общем ресурсе", Toast.LENGTH_LONG).show();
            return true;
        }

        // GetUrlInfoTask stores at most one entry, the first of the listing returned for the URL,
        // so index 0 describes the resource itself.
        final RemoteFileList.RemoteFileEntry remoteRes = result.items.get(0);
        if (remoteRes.isDirectory()) {
            // clickable comes from the lookup's fromClick flag. The menu appears only when an
            // anchor view exists as well; a clickable directory without an anchor does nothing.
            if (result.clickable) {
                if (result.anchor != null) {
                    //контекстное меню с вариантами действий
                    ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();
                    menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A URL that matches a configured server opens that server with its
                            // stored login, password and path. Otherwise the public-files screen
                            // starts at the raw URL, with the server index taken from the result.
                            FeatureFlags.ServerVars webDavServerVars = FeatureFlags.findServerVars(result.url);
                            if ((webDavServerVars == null) || (webDavServerVars.getUrl() == null)) {
                                Intent location_intent = new Intent(activity, WebDavPublicFilesActivity.class);
                                BundleUtils.putString(location_intent, "WEBDAV_PUBLIC_FILES_START_URL", result.url);
                                BundleUtils.putInt(location_intent, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", result.serverIndex);
                                BaseActivity.startActivityChecked(activity, location_intent, "wdc:open_dir_link");
                            } else {
                                BaseActivity.openWebDavServer(activity, webDavServerVars.getUrl(), webDavServerVars.getLogin(), webDavServerVars.getPassword(), webDavServerVars.getPath());
                            }
                        }
                    }));
                    menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // copyToClipboard reports failure with a negative value, so 0 and
                            // above count as copied.
                            boolean ok = (TextUtils2.copyToClipboard(activity, result.url, "webdav_folder_link") >= 0);
                            Toast.makeText(activity, ok ? "Ссылка на папку скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена", Toast.LENGTH_LONG).show();
                        }
                    }));

                    // The screen size is the bound that computePosition uses to pull the popup
                    // back inside the screen.
                    Point point = activity.getScreenSize();
                    final int maxPopupWidth = point.x;
                    final int maxPopupHeight = point.y;
                    final int anchorX = result.anchorX;
                    final int anchorY = result.anchorY;
                    ContextMenuPopup.show(menuItems, activity,
                            result.anchor, maxPopupWidth, maxPopupHeight,
                            0, 0, false, new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    // Event 184 is tracked each time the popup is dismissed; the
                                    // three menus in this class all send the same event.
                                    AnalyticsTracker.trackEvent(184);
                                }
                            }, new ContextMenuPopup.PositionCallback() {
                                @Override
                                public ContextMenuPopup.PopupPosition computePosition(View anchor, int popWidth,
                                                                                 int popupHeight, int maxWidth,
                                                                                 int maxHeight) {
                                    // The touch point becomes the popup's top-left corner and is
                                    // clamped so the popup stays inside maxWidth by maxHeight.
                                    // With anchorX 900, popWidth 300 and maxWidth 1080, 900 + 300
                                    // exceeds 1080, so the offset becomes 780. A popup wider than
                                    // maxWidth gets a negative offset.
                                    int actualAnchorX = anchorX;
                                    int actualAnchorY = anchorY;
                                    if (actualAnchorX + popWidth > maxWidth) {
                                        actualAnchorX = maxWidth - popWidth;
                                    }
                                    if (actualAnchorY + popupHeight > maxHeight) {
                                        actualAnchorY = maxHeight - popupHeight;
                                    }
                                    ContextMenuPopup.PopupPosition popupPosition = new ContextMenuPopup.PopupPosition();
                                    // With NO_GRAVITY the offsets are plain coordinates rather
                                    // than distances from an edge chosen by gravity.
                                    popupPosition.gravity = Gravity.NO_GRAVITY;
                                    popupPosition.offsetX = actualAnchorX;
                                    popupPosition.offsetY = actualAnchorY;
                                    return popupPosition;
                                }
                            });
                }
            } else {
                // A lookup that did not come from a click opens the directory at once, with the
                // same server lookup as the menu's open item.
                FeatureFlags.ServerVars webDavServerVars = FeatureFlags.findServerVars(result.url);
                if ((webDavServerVars == null) || (webDavServerVars.getUrl() == null)) {
                    Intent location_intent = new Intent(activity, WebDavPublicFilesActivity.class);
                    BundleUtils.putString(location_intent, "WEBDAV_PUBLIC_FILES_START_URL", result.url);
                    BundleUtils.putInt(location_intent, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", result.serverIndex);
                    BaseActivity.startActivityChecked(activity, location_intent, "wdc:open_dir_link");
                } else {
                    BaseActivity.openWebDavServer(activity, webDavServerVars.getUrl(), webDavServerVars.getLogin(), webDavServerVars.getPassword(), webDavServerVars.getPath());
                }
            }
        } else {
            // Open action for a file. It runs directly when no menu is shown, or as the menu's
            // first item. It reuses an earlier download when ReplaceChecker reports a local copy
            // that needs no replacement; otherwise it checks the size and free space and starts a
            // download into getDownloadDir.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String file_name = getResourceName(remoteRes);
                    if (file_name == null) {
                        Toast.makeText(activity, "Ошибка при определении имени файла", Toast.LENGTH_LONG).show();
                        AppLog.logError("WEBDAVC", String.format("getDisplayNameForResource error for res %s", remoteRes.getPath()));
                        return;
                    }
                    // ReplaceChecker compares the remote path and folder with earlier registered
                    // downloads. It supplies whether a local copy exists, whether it must be
                    // replaced, the local name to write and the name to register. A null answer
                    // means the check itself failed.
                    ReplaceChecker.ReplaceCheck replace_check = ReplaceChecker.check(file_name, remoteRes.getPath(), remoteRes.getRemoteFolder());
                    if (replace_check == null) {
                        Toast.makeText(activity, "Ошибка при проверке файла", Toast.LENGTH_LONG).show();
                        AppLog.logError("WEBDAVC", String.format("needToReplaceDownloadedFile error for file=\"%s\" res=\"%s\"", file_name, remoteRes.getPath()));
                    } else {
                        File file_dir = getDownloadDir();
                        if ((file_dir != null) && (file_dir.exists())) {
                            // Download when there is no local copy or when the existing one must
                            // be replaced; the else branch opens the existing file instead.
                            if ((replace_check.fileExists == false) || (replace_check.needsReplace == true)) {
                                final long req_file_size = remoteRes.getSize();
                                // A reported size of 0 is read as unknown, so a remote file of
                                // zero bytes cannot be downloaded this way.
                                if (req_file_size == 0) {
                                    Toast.makeText(activity, "Ошибка при получении размера ресурса", Toast.LENGTH_LONG).show();
                                    AppLog.logError("WEBDAVC", String.format("unknown size of res %s", remoteRes.toString()));
                                    return;
                                }
                                // The value SessionManager.getFileSize returns for the folder is
                                // compared as free space; 0 is treated as not determinable.
                                long free_space = SessionManager.getFileSize(file_dir);
                                if (free_space == 0) {
                                    Toast.makeText(activity, "Ошибка при определении свободного места", Toast.LENGTH_LONG).show();
                                    AppLog.logError("WEBDAVC", String.format("unknown size of res %s", file_dir.toString()));
                                } else if (free_space <= req_file_size) {
                                    // Equal sizes are refused too: with 5000 bytes available and a
                                    // 5000-byte file, nothing is downloaded, because the check
                                    // needs strictly more space than the file.
                                    Toast.makeText(activity, "Недостаточно места для сохранения ресурса", Toast.LENGTH_LONG).show();
                                } else {
                                    File file = new File(file_dir, replace_check.localName);
                                    // The current path becomes the download task's status title.
                                    // Without a supplier it is null, and the task shows its
                                    // default status text.
                                    String current_path = (pathSupplier != null) ? pathSupplier.getCurrentPath() : null;
                                    // registeredName becomes the task's file name, which
                                    // ReplaceChecker.register records after a successful download.
                                    // isZip false keeps the task non-silent so that registration
                                    // happens.
                                    startDownload(remoteRes, file, replace_check.registeredName, result.serverIndex, file_name, current_path, false);
                                }
                            } else { //файл существует и не подлежит замене
                                File file = new File(file_dir, replace_check.localName);
                                // The file is exposed through CameraUtils.getUriForFile with a
                                // read grant so the chosen viewer can open it.
                                Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(file));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                BaseActivity.startActivityChecked(activity, intent, "wdc:open_downloaded_file");
                            }
                        } else {
                            Toast.makeText(activity, "Не найден путь для хранения ресурса", Toast.LENGTH_LONG).show();
                            AppLog.logError("WEBDAVC", "no WebDavDownloadDir");
                        }
                    }
                }
            };

            // A file from a lookup that was not a click, or one with no anchor to attach a menu
            // to, is opened at once; the listener gets no view.
            if (!result.clickable || (result.anchor == null)) {
                clickListener.onClick(null);
            } else {
                //контекстное меню с вариантами действий
                ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();
                menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", "Открыть", clickListener));
                menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean ok = (TextUtils2.copyToClipboard(activity, result.url, "webdav_file_link") >= 0);
                        Toast.makeText(activity, ok ? "Ссылка на файл скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена", Toast.LENGTH_LONG).show();
                    }
                }));
                // Download item: saves a separate copy into the public Downloads folder under the
                // SectionSeeder slug subfolder. It never replaces an existing file and runs the
                // task in silent mode.
                menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", "Скачать", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exactly one item is required, which is what GetUrlInfoTask produces;
                        // zero or several items give a toast.
                        if ((result.items == null) || (result.items.size() != 1)) {
                            Toast.makeText(activity, "Нет ресурсов для скачивания", Toast.LENGTH_LONG).show();
                        } else {
                            RemoteFileList.RemoteFileEntry remRes = result.items.get(0);
                            if (remRes == null) {
                                Toast.makeText(activity, "Нет ресурсов для скачивания", Toast.LENGTH_LONG).show();
                            } else {
                                // localFileName keeps only the last '/' segment and rejects "."
                                // and "..", so the name cannot point outside file_dir.
                                String file_name = localFileName(getResourceName(remoteRes));
                                File file_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + SectionSeeder.getSlug() + File.separator);
                                // mkdirs can fail without throwing; the second exists check
                                // catches that case.
                                if (!file_dir.exists()) {
                                    file_dir.mkdirs();
                                }
                                if (!file_dir.exists()) {
                                    Toast.makeText(activity, "Не найден путь для сохранения ресурса", Toast.LENGTH_LONG).show();
                                    AppLog.logError("WEBDAVC", "no download dir");
                                } else {
                                    // makeUniqueFileName picks a name not yet taken, so an earlier
                                    // copy in the same folder is never overwritten.
                                    String real_file_name = (file_name == null) ? null : makeUniqueFileName(file_dir, file_name);
                                    if ((real_file_name == null) || (real_file_name.length() == 0)) {
                                        Toast.makeText(activity, "Не удалось опрелить имя ресурса", Toast.LENGTH_LONG).show();
                                    } else {
                                        final long req_file_size = remoteRes.getSize();
                                        if (req_file_size == 0) {
                                            Toast.makeText(activity, "Ошибка при получении размера ресурса", Toast.LENGTH_LONG).show();
                                            AppLog.logError("WEBDAVC", String.format("unknown size of res %s", remoteRes.toString()));
                                            return;
                                        }
                                        long free_space = SessionManager.getFileSize(file_dir);
                                        if (free_space == 0) {
                                            Toast.makeText(activity, "Ошибка при определении свободного места", Toast.LENGTH_LONG).show();
                                            AppLog.logError("WEBDAVC", String.format("unknown size of res %s", file_dir.toString()));
                                        } else if (free_space <= req_file_size) {
                                            Toast.makeText(activity, "Недостаточно места для сохранения ресурса", Toast.LENGTH_LONG).show();
                                        } else {
                                            File file = new File(file_dir, real_file_name);
                                            String current_path = (pathSupplier != null) ? pathSupplier.getCurrentPath() : null;
                                            // An empty registered name and isZip true make the
                                            // task silent: it is not recorded with ReplaceChecker,
                                            // and its result is posted with 1 in the third
                                            // postEvent argument.
                                            startDownload(remoteRes, file, "", result.serverIndex, file_name, current_path, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }));
                menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open", "Открыть папку", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file's own URL goes into a FolderLinkBuilder, and the built link is
                        // opened through LinkClickHandler with no anchor and positions -1.
                        String link = result.url;
                        FolderLinkHelper.FolderLinkBuilder builder = new FolderLinkHelper.FolderLinkBuilder();
                        builder.setUrl(link);
                        LinkClickHandler.openLink(builder.build(builder), activity, null, -1, -1, false);
                    }
                }));

                // Same clamped top-left placement as the directory menu above, based on the
                // recorded touch point.
                Point point = activity.getScreenSize();
                final int maxPopupWidth = point.x;
                final int maxPopupHeight = point.y;
                final int anchorX = result.anchorX;
                final int anchorY = result.anchorY;
                ContextMenuPopup.show(menuItems, activity,
                        result.anchor, maxPopupWidth, maxPopupHeight,
                        0, 0, false, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                AnalyticsTracker.trackEvent(184);
                            }
                        }, new ContextMenuPopup.PositionCallback() {
                            @Override
                            public ContextMenuPopup.PopupPosition computePosition(View anchor, int popWidth,
                                                                             int popupHeight, int maxWidth,
                                                                             int maxHeight) {
                                int actualAnchorX = anchorX;
                                int actualAnchorY = anchorY;
                                if (actualAnchorX + popWidth > maxWidth) {
                                    actualAnchorX = maxWidth - popWidth;
                                }
                                if (actualAnchorY + popupHeight > maxHeight) {
                                    actualAnchorY = maxHeight - popupHeight;
                                }
                                ContextMenuPopup.PopupPosition popupPosition = new ContextMenuPopup.PopupPosition();
                                popupPosition.gravity = Gravity.NO_GRAVITY;
                                popupPosition.offsetX = actualAnchorX;
                                popupPosition.offsetY = actualAnchorY;
                                return popupPosition;
                            }
                        });

            }
        }
        return true;
    }


    /**
     * Handles a finished download result (type 5). It first removes the download's notification
     * using the tag, which holds the notification id. With submit set, it opens the file through a
     * chooser; otherwise it only confirms by toast. A missing file gives an error toast. Returns
     * false only for a null result or activity.
     */
    public static boolean openDownloadedFile(TaskResult result, final BaseActivity activity, boolean submit) {
        if ((result == null) || (activity == null)) {
            return false;
        }
        NotificationDispatcher.cancelNotificationByTag(result.tag);
        if ((result.file != null) && (result.file.exists())) {
            if (submit) {
                Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(result.file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                BaseActivity.startActivityChecked(activity, Intent.createChooser(intent, "Открыть с помощью"), "wdc:open_downloaded_file");
            } else {
                Toast.makeText(activity, "Загрузка файла завершена", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, "Не удалось сохранить файл на устройство", Toast.LENGTH_LONG).show();
        }
        return true;
    }


    /**
     * Requests only READ_EXTERNAL_STORAGE; the answer arrives at handlePermissionResult with the
     * same requestCode.
     */
    public static void requestStoragePermission(int requestCode, final BaseActivity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                requestCode);
    }


    /**
     * Starts the upload-picking flow. When reading storage is already allowed it opens the picker
     * right away; otherwise it requests the permission and leaves the next step to
     * handlePermissionResult. Below Jelly Bean it does nothing at all.
     */
    public static void ensureStorageAccess(final BaseActivity activity) {
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                AppLog.logInfo("WEBDAVC", "need get permissions attachment");
                requestStoragePermission(OWN_REQUEST_CODE_FOR_ATTACHMENTS, activity);
            } else {
                openFileBrowser(activity);
            }
        }
    }

    /**
     * Client for server config 0. The copy, move, rename, delete, create-directory and upload
     * tasks all start with this client whatever their stored server index is.
     */
    public static RemoteFileList getDefaultClient() {
        return getClient(0);
    }

    /**
     * Builds a client from the stored config at index. Returns null when no config exists there or
     * when building throws; the tasks report that as -4.
     */
    public static RemoteFileList getClient(int index) {
        RemoteFileList result = null;
        try {
            FeatureFlags.ServerConfig settings = FeatureFlags.getServerConfig(index);
            if (settings == null) {
                return null;
            } else {
                return new RemoteFileList(settings.getUrl(), settings.getLogin(), settings.getPassword());
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("WEBDAVC", "getWebDavClient failed", ex);
        }
        return result;
    }

    /**
     * Client for an explicit URL. The tasks use it to retry a refused request against the same
     * server URL with other credentials. A null login or password becomes an empty string, and a
     * null URL gives null.
     */
    public static RemoteFileList createClient(String url, String login, String password) {
        RemoteFileList result = null;
        if (url == null) {
            return null;
        }
        try {
            result = new RemoteFileList(url, TextUtils2.defaultIfNull(login, ""), TextUtils2.defaultIfNull(password, ""));
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("WEBDAVC", "getWebDavClient failed", ex);
        }
        return result;
    }

    /**
     * Returns the entry's name, or null for a null entry or when reading the name throws.
     */
    public static String getResourceName(final RemoteFileList.RemoteFileEntry res) {
        if (res == null) {
            return null;
        }
        try {
            return res.name;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Cuts a name down to its last '/' segment. 'a/b/report.pdf' gives 'report.pdf'; 'report.pdf'
     * stays whole because lastIndexOf gives -1 and the cut starts at 0; 'a/..' gives null, as does
     * a null name.
     */
    private static String localFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(name.lastIndexOf('/') + 1);
        if (base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * Finds a display name for a picked Uri. For content Uris it asks the content resolver for
     * OpenableColumns.DISPLAY_NAME. If that yields nothing, or the scheme is different, it takes
     * the last segment of the Uri path, so '/storage/docs/a.txt' gives 'a.txt'. Any exception,
     * such as one from a null Uri or scheme, is logged, and whatever was found so far is returned,
     * possibly null.
     */
    public static String getFileNameFromUri(Uri uri) {
        String result = null;
        try {
            if (uri.getScheme().equals("content")) {
                Cursor cursor = null;
                try {
                    cursor = ApplicationCustom.getAppContext().getContentResolver().query(uri, null, null, null, null);
                    // getCount and moveToFirst guard against an empty cursor before the first row
                    // is read.
                    if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // Closed in finally so the cursor is released even when reading the column
                    // throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logError("WEBDAVC", String.format("getFileNameFromUri>%s", (uri == null) ? "(null)" : uri.toString()));
        }
        return result;
    }

    /**
     * Rebuilds a task from the TaskParams that a task posted when no credential was accepted, so
     * the same request can run again. title becomes the new task's status title for every type
     * except 0, whose constructor takes none. Null params and unknown types, including 2, give
     * null.
     */
    public static BaseTask createTask(final TaskParams params, String title) {
        if (params == null) {
            return null;
        }
        switch (params.type) {
            case 0: {
                // The rebuilt lookup keeps the anchor and the click flag, so a retried lookup can
                // still end in a context menu.
                GetUrlInfoTask obj = new GetUrlInfoTask(params.url, params.serverIndex, params.anchor, params.anchorX, params.anchorY, params.fromClick);
                return obj;
            }
            case 1: {
                GetDirInfoTask obj = new GetDirInfoTask(params.url, params.name, params.serverIndex, title);
                return obj;
            }
            case 3: {
                // params.tag holds the upload's file title and becomes the new task's notification
                // text again.
                UploadFileTask obj = new UploadFileTask(params.url, params.uri, params.serverIndex, params.tag, params.defaultStatus, title);
                return obj;
            }
            case 5: {
                // params.tag holds the display name that the DownloadFileTask constructor put
                // there, so the rebuilt notification shows the same file.
                DownloadFileTask obj = new DownloadFileTask(params.url, params.file, params.serverIndex, params.fileName, params.remoteFolder, params.tag, title, params.silent);
                return obj;
            }
            case 4: {
                CreateDirectoryTask obj = new CreateDirectoryTask(params.url, params.serverIndex, title);
                return obj;
            }
            case 6: {
                GetDirTreeTask obj = new GetDirTreeTask(params.paths, params.serverIndex, title);
                return obj;
            }
            case 7: {
                DeleteResourceTask obj = new DeleteResourceTask(params.url, params.serverIndex, params.defaultStatus, params.isDirectory, title);
                return obj;
            }
            case 8: {
                RenameResourceTask obj = new RenameResourceTask(params.url, params.destination, params.serverIndex, title);
                return obj;
            }
            case 9: {
                CopyResourceTask obj = new CopyResourceTask(params.url, params.destination, params.serverIndex, title);
                return obj;
            }
            case 10: {
                MoveResourceTask obj = new MoveResourceTask(params.url, params.destination, params.serverIndex, title);
                return obj;
            }
        }
        return null;
    }

    /**
     * Returns 1 only for RESULT_OK together with WEBDAV_GET_ATTACHMENT_REQUEST, and -1 for
     * everything else, including a cancelled pick.
     */
    public static int checkPickResult(final int requestCode, final int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            return -1;
        }
        switch (requestCode) {
            case WEBDAV_GET_ATTACHMENT_REQUEST: {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Looks the URL up on every configured server, starting with no server index; urlTitle becomes
     * the status text and result title.
     */
    public static void startUrlInfoTask(String url, String urlTitle, View view, int x, int y, boolean fromClick) {
        GetUrlInfoTask pathInfo = new GetUrlInfoTask(url, urlTitle, view, x, y, fromClick);
        pathInfo.execute();

    }

    /**
     * Same lookup with a starting server index, which stays in the result when no server answers.
     * The title is set on the field afterwards because this constructor takes none.
     */
    public static void startUrlInfoTaskWithTitle(String url, int serverIndex, String urlTitle, View view, int x, int y, boolean fromClick) {
        GetUrlInfoTask pathInfo = new GetUrlInfoTask(url, serverIndex, view, x, y, fromClick);
        pathInfo.title = urlTitle;
        pathInfo.execute();

    }

    /** A WebDAV link of no known server: every configured server is tried (the answer comes as event 157). */
    public static void showAllSettings(String url, BaseActivity activity, View anchor, int x, int y, boolean fromClick) {
        if (url == null) return;
        // fromClick is passed as true whatever the argument is, so the result comes back clickable
        // and, with an anchor, ends in a context menu.
        startUrlInfoTask(url, null, anchor, x, y, true);
    }

    /** A WebDAV link of server serverIndex (the answer comes as event 157). */
    public static void openSetting(String url, int serverIndex, BaseActivity activity, View anchor, int x, int y, boolean fromClick) {
        if (url == null) return;
        startUrlInfoTaskWithTitle(url, serverIndex, null, anchor, x, y, true);
    }

    /**
     * Supplies the caller's current location; handleResourceClick passes it as the status title of
     * the downloads it starts.
     */
    public static interface PathSupplier {

        String getCurrentPath();
    }

    /**
     * Copies url to destination on the default server. It tries the default login first and, on an
     * unauthorized answer, retries with each stored credential on a fresh client for the same URL.
     * success stays true only when none was accepted, including when there are none; then
     * TaskParams is posted instead of a TaskResult, so handleResource can ask for a login.
     */
    public static class CopyResourceTask extends BaseTask {

        /**
         * Filled in the constructor with type 9 so that createTask can rebuild this copy.
         */
        private TaskParams params = null;

        private boolean success = false;
        /**
         * 0 when the copy went through; otherwise one of the negative codes read by getErrorText.
         */
        private int resultCode;
        private String errorText;

        private String url;
        private String destination;
        private int serverIndex;
        private String title;

        public CopyResourceTask(String initialUrl, String _destination, int webDavSettingsIdx, String webDavStartTitle) {
            super();
            url = initialUrl;
            destination = _destination;
            serverIndex = webDavSettingsIdx;
            title = webDavStartTitle;

            params = new TaskParams();
            params.type = 9;
            params.url = url;
            params.destination = _destination;
            params.serverIndex = webDavSettingsIdx;
        }

        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No configured servers: -1, shown as having no shared-files information.
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            // -23 is reported for an exception; getErrorText has no case for it, so the generic
            // message with the number is shown.
            int savedResultCode = -23;
            String path = url;
            RemoteFileList webDavClient;
            try {
                webDavClient = getDefaultClient();
                if (webDavClient == null) {
                    resultCode = -4;
                    return null;
                }
                webDavClient.copy(path, destination);
                // Retry loop: each stored credential gets a new client on the URL of the refused
                // one. The first credential that is not refused ends the loop and clears success.
                if (webDavClient.isUnauthorized()) {
                    success = true;
                    for (int i = 0; i < FeatureFlags.getCredentialCount(); i++) {
                        FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(i);
                        if (webDavSettings != null) {
                            webDavClient = createClient(webDavClient.getUrl(),
                                    webDavSettings.getLogin(), webDavSettings.getPassword());
                            webDavClient.copy(path, destination);
                            if (!webDavClient.isUnauthorized()) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
                // The error of the client that made the last attempt decides the outcome; its
                // message travels as errorText together with -2.
                String errMsg = webDavClient.getErrorMessage();
                if (errMsg != null) {
                    resultCode = -2;
                    errorText = errMsg;
                    return null;
                }
            } catch (Exception ex) {
                resultCode = savedResultCode;
                success = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavCopyResourceTask> \"%s\" -> \"%s\"", TextUtils2.defaultIfNull(path, "(null)"), TextUtils2.defaultIfNull(destination, "(null)")));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // success here means no credential was accepted. Posting params lets handleResource
            // ask the user for a login and rerun the copy through createTask.
            Object data = null;
            if (success) {
                data = params;
                params.serverIndex = serverIndex;
                params.statusText = title;
            } else {
                data = new TaskResult(url, 9, resultCode, null, errorText, serverIndex);
                ((TaskResult) data).title = title;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }


    }

    /**
     * Deletes url on the default server, with the same credential retry and posting as
     * CopyResourceTask. It also shows a status line while running: statusText when given,
     * otherwise defaultStatus, and the same choice is used to hide it afterwards.
     */
    public static class DeleteResourceTask extends BaseTask {
        private TaskParams params = null;

        private boolean success = false;
        private int resultCode;
        private String errorText;

        private String url;
        private int serverIndex;
        private String defaultStatus;
        private boolean isDirectory;
        private String statusText;

        public DeleteResourceTask(String initialUrl, int webDavSettingsIdx, String _defaultStatus, boolean folder, String webDavStartTitle) {
            super();
            url = initialUrl;
            serverIndex = webDavSettingsIdx;
            defaultStatus = _defaultStatus;
            isDirectory = folder;
            statusText = webDavStartTitle;

            params = new TaskParams();
            params.type = 7;
            params.url = url;
            params.serverIndex = webDavSettingsIdx;
            params.defaultStatus = defaultStatus;
            params.isDirectory = isDirectory;
        }

        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
            if (statusText != null) {
                ListenerRegistry.showStatus(statusText);
            } else {
                ListenerRegistry.showStatus(defaultStatus);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            // -20 for a missing URL; getErrorText has no case for it and shows the generic message
            // with the number.
            if (url == null) {
                resultCode = -20;
                return null;
            }
            // -21 marks an exception during the delete; it also falls to the generic message.
            int savedResultCode = -21;
            String path = url;
            RemoteFileList webDavClient = null;
            try {
                webDavClient = getDefaultClient();
                if (webDavClient == null) {
                    resultCode = -4;
                    return null;
                }
                webDavClient.delete(path);
                if (webDavClient.isUnauthorized()) {
                    success = true;
                    for (int i = 0; i < FeatureFlags.getCredentialCount(); i++) {
                        FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(i);
                        if (webDavSettings != null) {
                            webDavClient = createClient(webDavClient.getUrl(),
                                    webDavSettings.getLogin(), webDavSettings.getPassword());
                            webDavClient.delete(path);
                            if (!webDavClient.isUnauthorized()) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
                String errMsg = webDavClient.getErrorMessage();
                if (errMsg != null) {
                    resultCode = -2;
                    errorText = errMsg;
                    return null;
                }
            } catch (Exception ex) {
                resultCode = savedResultCode;
                success = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavDeleteResourceTask>%s", "webDavClient.delete"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Object data = null;
            String operationTitle = defaultStatus;
            if (statusText != null) {
                operationTitle = statusText;
            }
            ListenerRegistry.hideStatus(operationTitle);
            AppLog.logWarning("WEBDAVC", String.format("WebdavDeleteResourceTask>%s errorText=%s", TextUtils2.defaultIfNull(url, "(null)"), TextUtils2.defaultIfNull(errorText, "no_error")));
            if (success) {
                data = params;
                params.serverIndex = serverIndex;
                params.statusText = statusText;
            } else {
                // The long constructor keeps isDirectory so the receiver can tell a folder from a
                // file; there is no anchor, and the positions are -1.
                data = new TaskResult(url, 7, resultCode, null, errorText, serverIndex, isDirectory, null, -1, -1);
                ((TaskResult) data).title = statusText;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }


    }

    /**
     * Moves url to destination on the default server, with the same credential retry and result
     * posting as CopyResourceTask; an exception reports -24.
     */
    public static class MoveResourceTask extends BaseTask {
        private TaskParams params = null;

        private boolean success = false;
        private int resultCode;
        private String errorText;

        private String url;
        private String destination;
        private int serverIndex;
        private String title;

        public MoveResourceTask(String initialUrl, String _destination, int webDavSettingsIdx, String webDavStartTitle) {
            super();
            url = initialUrl;
            destination = _destination;
            serverIndex = webDavSettingsIdx;
            title = webDavStartTitle;

            params = new TaskParams();
            params.type = 10;
            params.url = url;
            params.destination = _destination;
            params.serverIndex = webDavSettingsIdx;
        }

        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            int savedResultCode = -24;
            String path = url;
            RemoteFileList webDavClient;
            try {
                webDavClient = getDefaultClient();
                if (webDavClient == null) {
                    resultCode = -4;
                    return null;
                }
                webDavClient.move(path, destination);
                if (webDavClient.isUnauthorized()) {
                    success = true;
                    for (int i = 0; i < FeatureFlags.getCredentialCount(); i++) {
                        FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(i);
                        if (webDavSettings != null) {
                            webDavClient = createClient(webDavClient.getUrl(),
                                    webDavSettings.getLogin(), webDavSettings.getPassword());
                            webDavClient.move(path, destination);
                            if (!webDavClient.isUnauthorized()) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
                String errMsg = webDavClient.getErrorMessage();
                if (errMsg != null) {
                    resultCode = -2;
                    errorText = errMsg;
                    return null;
                }
            } catch (Exception ex) {
                resultCode = savedResultCode;
                success = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavMoveResourceTask> \"%s\" -> \"%s\"", TextUtils2.defaultIfNull(path, "(null)"), TextUtils2.defaultIfNull(destination, "(null)")));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Object data = null;
            if (success) {
                data = params;
                params.serverIndex = serverIndex;
                params.statusText = title;
            } else {
                data = new TaskResult(url, 10, resultCode, null, errorText, serverIndex);
                ((TaskResult) data).title = title;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }


    }

    /**
     * Renames url to destination; the flow matches MoveResourceTask except that it calls rename
     * and an exception reports -22.
     */
    public static class RenameResourceTask extends BaseTask {
        private TaskParams params = null;

        private boolean success = false;
        private int resultCode;
        private String errorText;

        private String url;
        private String destination;
        private int serverIndex;
        private String title;

        public RenameResourceTask(String initialUrl, String _destination, int webDavSettingsIdx, String webDavStartTitle) {
            super();
            url = initialUrl;
            destination = _destination;
            serverIndex = webDavSettingsIdx;
            title = webDavStartTitle;

            params = new TaskParams();
            params.type = 8;
            params.url = url;
            params.destination = _destination;
            params.serverIndex = webDavSettingsIdx;
        }

        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            int savedResultCode = -22;
            String path = url;
            RemoteFileList webDavClient;
            try {
                webDavClient = getDefaultClient();
                if (webDavClient == null) {
                    resultCode = -4;
                    return null;
                }
                webDavClient.rename(path, destination);
                if (webDavClient.isUnauthorized()) {
                    success = true;
                    for (int i = 0; i < FeatureFlags.getCredentialCount(); i++) {
                        FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(i);
                        if (webDavSettings != null) {
                            webDavClient = createClient(webDavClient.getUrl(),
                                    webDavSettings.getLogin(), webDavSettings.getPassword());
                            webDavClient.rename(path, destination);
                            if (!webDavClient.isUnauthorized()) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
                String errMsg = webDavClient.getErrorMessage();
                if (errMsg != null) {
                    resultCode = -2;
                    errorText = errMsg;
                    return null;
                }
            } catch (Exception ex) {
                resultCode = savedResultCode;
                success = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavRenameResourceTask> \"%s\" -> \"%s\"", TextUtils2.defaultIfNull(path, "(null)"), TextUtils2.defaultIfNull(destination, "(null)")));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Object data = null;
            if (success) {
                data = params;
                params.statusText = title;
                params.serverIndex = serverIndex;
            } else {
                data = new TaskResult(url, 8, resultCode, null, errorText, serverIndex);
                ((TaskResult) data).title = title;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }


    }

    /**
     * Creates the directory at url on the default server, with the same credential retry as the
     * other single-request tasks. An exception reports -13, which getErrorText shows as a failure
     * to create the folder.
     */
    public static class CreateDirectoryTask extends BaseTask {

        private TaskParams params = null;

        private boolean success = false;
        private int resultCode;
        private String errorText;

        private String url;
        private int serverIndex;
        private String title;

        public CreateDirectoryTask(String initialUrl, int webDavSettingsIdx, String webDavStartTitle) {
            super();
            url = initialUrl;
            serverIndex = webDavSettingsIdx;
            title = webDavStartTitle;

            params = new TaskParams();
            params.type = 4;
            params.url = url;
            params.serverIndex = webDavSettingsIdx;
        }

        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            int savedResultCode = -13;
            String tmpUrl = url;
            try {
                RemoteFileList webDavClient = getDefaultClient();
                if (webDavClient == null) {
                    resultCode = -4;
                    return null;
                }
                webDavClient.createDirectory(tmpUrl);
                if (webDavClient.isUnauthorized()) {
                    success = true;
                    for (int i = 0; i < FeatureFlags.getCredentialCount(); i++) {
                        FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(i);
                        if (webDavSettings != null) {
                            webDavClient = createClient(webDavClient.getUrl(),
                                    webDavSettings.getLogin(), webDavSettings.getPassword());
                            webDavClient.createDirectory(tmpUrl);
                            if (!webDavClient.isUnauthorized()) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
                String errMsg = webDavClient.getErrorMessage();
                if (errMsg != null) {
                    resultCode = -2;
                    errorText = errMsg;
                    return null;
                }
            } catch (Exception ex) {
                resultCode = savedResultCode;
                success = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavCreateDirectoryTask>%s", TextUtils2.defaultIfNull(tmpUrl, "(null)")));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Object data = null;
            if (success) {
                data = params;
                params.serverIndex = serverIndex;
                params.statusText = title;
            } else {
                data = new TaskResult(url, 4, resultCode, null, errorText, serverIndex);
                ((TaskResult) data).title = title;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }


    }

    /**
     * Request description shared by all tasks and posted back when credentials are needed. type
     * selects the task in createTask: 0 URL info, 1 directory listing, 3 upload, 4 create
     * directory, 5 download, 6 directory tree, 7 delete, 8 rename, 9 copy, 10 move. statusText is
     * filled in onPostExecute and is what handleResource checks with activity.acceptsResult.
     */
    public static class TaskParams {

        /**
         * -1 matches no case in createTask, so untyped params build no task.
         */
        public int type = -1;
        public String url = null;
        public String name = null;
        /**
         * -1 means no server chosen yet; tasks overwrite it in onPostExecute.
         */
        public int serverIndex = -1;
        public Uri uri = null;
        public String defaultStatus = null;
        public File file = null;
        public String fileName = null;
        public String remoteFolder = null;
        public ArrayList<String> paths = null;
        public boolean isDirectory = false;
        public String destination = null;

        public String tag = null;
        public String statusText = null;

        public View anchor = null;
        public int anchorX = -1;
        public int anchorY = -1;

        public boolean silent = false;
        public boolean fromClick = false;
    }

    /**
     * Outcome posted by a task unless no credential was accepted. type uses the TaskParams codes,
     * errorCode is 0 on success or a negative code, and title is what activity.acceptsResult
     * checks. For downloads and uploads, tag carries the notification id that openDownloadedFile
     * cancels.
     */
    public static class TaskResult {

        public int type;
        public int errorCode;

        public String title;
        public String subtitle = null;
        public String tag = null;
        public String url;

        public ArrayList<RemoteFileList.RemoteFileEntry> items;
        public Uri uri;
        /** the local file of an upload (to send it again) */
        public Uri fileUri;
        public File file;
        public String errorText;
        public int serverIndex;
        public boolean isDirectory;
        /**
         * Set only from GetUrlInfoTask's fromClick flag; the menus in handleResource and
         * handleResourceClick appear only when it is true and anchor is set.
         */
        public boolean clickable = false;

        public View anchor;
        public int anchorX;
        public int anchorY;

        /**
         * Short form for results without a view: not a directory, no anchor, positions -1.
         */
        public TaskResult(String url, int type, int errorCode, ArrayList<RemoteFileList.RemoteFileEntry> items, String errorText, int serverIndex) {
            this(url, type, errorCode, items, errorText, serverIndex, false, null, -1, -1);
        }

        public TaskResult(String url, int type, int errorCode, ArrayList<RemoteFileList.RemoteFileEntry> items, String errorText, int serverIndex,
                          boolean isDirectory, View anchor, int anchorX, int anchorY) {
            this.url = url;
            this.type = type;
            this.errorCode = errorCode;
            this.items = items;
            this.uri = null;
            this.file = null;
            this.errorText = errorText;
            this.serverIndex = serverIndex;
            this.isDirectory = isDirectory;

            this.anchor = anchor;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }


    /**
     * Opens a system chooser for any openable file type. The picked file comes back to
     * handleActivityResult under WEBDAV_GET_ATTACHMENT_REQUEST. A failed start is logged and shown
     * as a toast.
     */
    private static void openFileBrowser(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        AppLog.logInfo("WEBDAVC", "before openFileBrowser");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (!BaseActivity.startActivityForResultChecked(activity, Intent.createChooser(intent, "Выбрать файл"), WEBDAV_GET_ATTACHMENT_REQUEST, "webdav:openFileBrowser_act")) {
            AppLog.logWarning("WEBDAVC", "webdav:openFileBrowser_act dialog failed!");
            Toast.makeText(activity, "Не удалось открыть диалог для выбора файла", Toast.LENGTH_LONG).show();
        }
    }


//TASK'и----

    public static class GetUrlInfoTask extends BaseTask {
        /**
         * Resolves a URL against each configured server in turn and keeps the first entry from the
         * first server that answers without error and with a non-empty listing. index then names
         * that server. title, when set, is both the status text and the result title.
         */
        private String title;
        private String url = null;  //url ресурса
        private String resultUrl = null;
        private int index;
        private int resultCode;
        private TaskParams params = null;
        /**
         * Copied into the result's clickable flag.
         */
        private boolean fromClick = false;
        /**
         * True after a credential loop in which no stored credential was accepted; onPostExecute
         * then posts params instead of a result.
         */
        private boolean success = false;

        private ArrayList<RemoteFileList.RemoteFileEntry> items;

        private View anchor;
        private int anchorX;
        private int anchorY;

        /**
         * Constructor with a starting server index. The search still covers all servers, and index
         * is replaced by the one that answers.
         */
        public GetUrlInfoTask(String initialUrl, int webDavSettingsIdx, View anchor, int anchorX, int anchorY, boolean fromClick) {
            super();
            url = initialUrl;
            index = webDavSettingsIdx;
            this.anchor = anchor;
            this.anchorX = anchorX;
            this.anchorY = anchorY;

            params = new TaskParams();
            params.type = 0;
            params.url = url;
            params.serverIndex = index;
            params.anchor = anchor;
            params.fromClick = fromClick;
            this.fromClick = fromClick;
        }

        /**
         * Constructor without a server index: index starts at -1, and params keeps the touch
         * positions.
         */
        public GetUrlInfoTask(String initialUrl, String _title, View anchor, int anchorX, int anchorY, boolean fromClick) {
            super();
            url = initialUrl;
            index = -1;
            title = _title;
            this.anchor = anchor;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.fromClick = fromClick;

            params = new TaskParams();
            params.type = 0;
            params.url = url;
            params.anchor = anchor;
            params.anchorX = anchorX;
            params.anchorY = anchorY;
            params.fromClick = fromClick;
        }

        //Запрос для получения данных ресурса (или списке ресурсов) по пути
        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            String path = null;
            int savedResultCode = -5;
            try {
                // Servers are tried in order from 0 to size-1. Failures on earlier servers are
                // skipped, and only a failure on the last one sets the code. With three servers
                // where only server 1 knows the path, server 0 is passed over, server 1 fills
                // items, and index becomes 1.
                int size = FeatureFlags.getServerCount();
                for (int i = 0; i < size; i++) {
                    path = FeatureFlags.resolvePath(url, i);
                    // A null path from resolvePath skips the server; only a null on the last
                    // server ends the lookup with -3.
                    if (path == null) {
                        if (i == size - 1) {
                            AppLog.logError("WEBDAVC", String.format("WebdavGetUrlInfoFromClickTask: initial=%s -> null", TextUtils2.defaultIfNull(url, "(null)")));
                            resultCode = -3;
                            return null;
                        } else {
                            continue;
                        }
                    }
                    // A missing client ends the whole lookup with -4 at once, without trying
                    // further servers.
                    RemoteFileList webDavClient = getClient(i);
                    if (webDavClient == null) {
                        resultCode = -4;
                        return null;
                    }
                    RemoteFileList.DirectoryInfo dirInfo = webDavClient.getResourceInfo(path);
                    if (webDavClient.isUnauthorized()) {
                        success = true;
                        for (int ii = 0; ii < FeatureFlags.getCredentialCount(); ii++) {
                            FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(ii);
                            if (webDavSettings != null) {
                                webDavClient = createClient(webDavClient.getUrl(),
                                        webDavSettings.getLogin(), webDavSettings.getPassword());
                                dirInfo = webDavClient.getResourceInfo(path);
                                if (!webDavClient.isUnauthorized()) {
                                    success = false;
                                    break;
                                }
                            }
                        }
                    }
                    String errMsg = webDavClient.getErrorMessage();
                    // An error on an earlier server moves on to the next one. On the last server
                    // the message goes into resultUrl, which onPostExecute passes as the result's
                    // errorText.
                    if (errMsg != null) {
                        if (i == size - 1) {
                            resultCode = -2;
                            resultUrl = errMsg;
                            return null;
                        }
                    } else {
                        if ((dirInfo != null) && (dirInfo.entries != null) && (dirInfo.entries.size() > 0)) {
                            items = new ArrayList<>();
                            // Only the first entry is kept, which for an info request is the
                            // resource itself.
                            items.add(dirInfo.entries.get(0));
                            index = i;
                            // Cleared here as well because a credential loop on an earlier server
                            // may have left it true.
                            success = false;
                            break;
                        } else {
                            // No error but an empty listing: the last server sets -6, and earlier
                            // servers simply move on.
                            if (i == size - 1) {
                                resultCode = -6;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the search with -5, because the try surrounds the whole loop.
                resultCode = savedResultCode;
                success = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavGetUrlInfoFromClickTask>%s, (initial=%s)", TextUtils2.defaultIfNull(path, "(null)"), TextUtils2.defaultIfNull(url, "(null)")));
            }
            return null;
        }

        /**
         * Clears leftovers and shows either the given title or the default link-checking status;
         * onPostExecute hides the same one.
         */
        protected void onPreExecute() {
            resultCode = 0;
            resultUrl = null;
            items = null;
            if (title != null) {
                ListenerRegistry.showStatus(title);
            } else {
                ListenerRegistry.showDefaultStatus("Проверка ссылки...");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (title != null) {
                ListenerRegistry.hideStatus(title);
            } else {
                ListenerRegistry.hideDefaultStatus();
            }
            Object data = null;
            if (success) {
                data = params;
                params.statusText = title;
                params.serverIndex = index;
            } else {
                // resultUrl holds the server's error message, not a URL. index is the server that
                // answered, or the starting value when none did.
                data = new TaskResult(url, 0, resultCode, items, resultUrl, index, false, anchor, anchorX, anchorY);
                ((TaskResult) data).title = title;
                ((TaskResult) data).clickable = fromClick;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }


    }

    /**
     * Lists a directory. It tries each configured server in order and keeps the full listing of
     * the first one that returns entries; subtitle carries the directory's display name into the
     * result. Unlike GetUrlInfoTask, the try sits inside the loop, so an exception on one server
     * records -5 and the next server is still tried.
     */
    public static class GetDirInfoTask extends BaseTask {
        private String url;
        private String subtitle;
        private int index;
        private int resultCode;
        private String errorText;
        private String title;
        private TaskParams params = null;
        private boolean success = false;

        private ArrayList<RemoteFileList.RemoteFileEntry> items;

        public GetDirInfoTask(String initialUrl, String dirTitle, int webDavSettingsIdx, String webDavStartTitle) {
            super();
            url = initialUrl;
            subtitle = dirTitle;
            index = webDavSettingsIdx;
            title = webDavStartTitle;

            params = new TaskParams();
            params.type = 1;
            params.url = url;
            // params.serverIndex is left at -1 here and filled with the answering server in
            // onPostExecute.
            params.name = subtitle;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            String path = null;
            int savedResultCode = -5;
            int size = FeatureFlags.getServerCount();
            for (int i = 0; i < size; i++) {
                path = FeatureFlags.resolvePath(url, i);
                // A URL that no server resolves ends with -7.
                if (path == null) {
                    if (i == size - 1) {
                        AppLog.logError("WEBDAVC", String.format("WebdavGetDirInfoTask: initial=%s -> null", TextUtils2.defaultIfNull(url, "(null)")));
                        resultCode = -7;
                        return null;
                    } else {
                        continue;
                    }
                }
                // Each server gets its own try, so an exception here does not stop the search.
                try {
                    RemoteFileList webDavClient = getClient(i);
                    if (webDavClient == null) {
                        resultCode = -4;
                        return null;
                    }
                    RemoteFileList.DirectoryInfo dirInfo = webDavClient.listDirectory(path);
                    if (webDavClient.isUnauthorized()) {
                        success = true;
                        for (int ii = 0; ii < FeatureFlags.getCredentialCount(); ii++) {
                            FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(ii);
                            if (webDavSettings != null) {
                                webDavClient = createClient(webDavClient.getUrl(),
                                        webDavSettings.getLogin(), webDavSettings.getPassword());
                                dirInfo = webDavClient.listDirectory(path);
                                if (!webDavClient.isUnauthorized()) {
                                    success = false;
                                    break;
                                }
                            }
                        }
                    }
                    String errMsg = webDavClient.getErrorMessage();
                    if (errMsg != null) {
                        if (i == size - 1) {
                            resultCode = -2;
                            errorText = errMsg;
                            return null;
                        }
                    } else {
                        if ((dirInfo != null) && (dirInfo.entries != null) && (dirInfo.entries.size() > 0)) {
                            items = new ArrayList<>();
                            // All entries are kept, whereas the info task keeps only the first.
                            items.addAll(dirInfo.entries);
                            index = i;
                            success = false;
                            return null;
                        } else {
                            if (i == size - 1) {
                                resultCode = -6;
                                return null;
                            }
                        }
                    }
                } catch (Exception ex) {
                    resultCode = savedResultCode;
                    success = false;
                    AppLog.logException(ex);
                    AppLog.logError("WEBDAVC", String.format("WebdavGetDirInfoTask>%s (initial=%s)", TextUtils2.defaultIfNull(path, "(null)"), TextUtils2.defaultIfNull(url, "(null)")));
                }
            }
            return null;
        }

        protected void onPreExecute() {
            if (title != null) {
                ListenerRegistry.showStatus(title);
            } else {
                ListenerRegistry.showDefaultStatus("Получение данных...");
            }
            resultCode = 0;
            errorText = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (title != null) {
                ListenerRegistry.hideStatus(title);
            } else {
                ListenerRegistry.hideDefaultStatus();
            }
            Object data = null;
            if (success) {
                data = params;
                params.statusText = title;
                params.serverIndex = index;
            } else {
                data = new TaskResult(url, 1, resultCode, items, errorText, index);
                ((TaskResult) data).title = title;
                ((TaskResult) data).subtitle = subtitle;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }


    }

    /**
     * Walks a chain of directory paths. paths[0] selects the server; each later path is then
     * listed on that server and created when missing, so the result ends up holding the listing of
     * the last path. With [/a, /a/b, /a/b/c] and /a/b missing, it lists /a, creates and lists
     * /a/b, then lists /a/b/c.
     */
    public static class GetDirTreeTask extends BaseTask {
        private TaskParams params = null;
        private int serverIndex;
        private boolean success = false;
        private int resultCode;
        private String errorText;
        private String title;
        private ArrayList<RemoteFileList.RemoteFileEntry> items;
        private ArrayList<String> paths;

        public GetDirTreeTask(ArrayList<String> mpaths, int webDavSettingsIdx, String webDavStartTitle) {
            super();
            paths = mpaths;
            serverIndex = webDavSettingsIdx;
            title = webDavStartTitle;

            params = new TaskParams();
            params.type = 6;
            params.paths = new ArrayList<>();
            // A separate list is stored so that createTask can rebuild the same tree request.
            params.paths.addAll(paths);
            params.serverIndex = webDavSettingsIdx;
        }

        @Override
        protected Void doInBackground(Void... dataParams) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            // A null or empty path list ends with -18.
            if ((paths == null) || (paths.size() == 0)) {
                resultCode = -18;
                return null;
            }
            String url = paths.get(0);
            int size = FeatureFlags.getServerCount();
            String path = null;
            boolean moreItemsFound = false;
            // Same server search as GetDirInfoTask, but only paths[0] is looked up, and a hit
            // breaks out of the loop instead of returning, so the second phase can run.
            for (int i = 0; i < size; i++) {
                path = FeatureFlags.resolvePath(url, i);
                if (path == null) {
                    if (i == size - 1) {
                        AppLog.logError("WEBDAVC", String.format("WebdavGetDirInfoTask: initial=%s -> null", TextUtils2.defaultIfNull(url, "(null)")));
                        resultCode = -7;
                        return null;
                    } else {
                        continue;
                    }
                }
                try {
                    RemoteFileList webDavClient = getClient(i);
                    if (webDavClient == null) {
                        resultCode = -4;
                        return null;
                    }
                    RemoteFileList.DirectoryInfo dirInfo = webDavClient.listDirectory(path);
                    if (webDavClient.isUnauthorized()) {
                        success = true;
                        for (int ii = 0; ii < FeatureFlags.getCredentialCount(); ii++) {
                            FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(ii);
                            if (webDavSettings != null) {
                                webDavClient = createClient(webDavClient.getUrl(),
                                        webDavSettings.getLogin(), webDavSettings.getPassword());
                                dirInfo = webDavClient.listDirectory(path);
                                if (!webDavClient.isUnauthorized()) {
                                    success = false;
                                    break;
                                }
                            }
                        }
                    }
                    String errMsg = webDavClient.getErrorMessage();
                    if (errMsg != null) {
                        if (i == size - 1) {
                            resultCode = -2;
                            errorText = errMsg;
                            return null;
                        }
                    } else {
                        if ((dirInfo != null) && (dirInfo.entries != null) && (dirInfo.entries.size() > 0)) {
                            moreItemsFound = true;
                            items = new ArrayList<>();
                            items.addAll(dirInfo.entries);
                            serverIndex = i;
                            success = false;
                            break;
                        } else {
                            // An empty listing on the last server sets -6, but with moreItemsFound
                            // still false the method then ends with -19 instead.
                            if (i == size - 1) {
                                resultCode = -6;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception only records -5 and the next server is tried; a search that
                    // finds nothing still ends with -19.
                    resultCode = -5;
                    success = false;
                    AppLog.logException(ex);
                    AppLog.logError("WEBDAVC", String.format("WebdavGetDirInfoTask>%s (initial=%s)", TextUtils2.defaultIfNull(path, "(null)"), TextUtils2.defaultIfNull(url, "(null)")));
                }
            }
            if (moreItemsFound) {
                // Second phase on the chosen server. Each path's listing replaces the items of the
                // one before.
                for (int i = 1; i < paths.size(); i++) {
                    try {
                        String subPath = FeatureFlags.resolvePath(paths.get(i), serverIndex);
                        RemoteFileList webDavClient = getClient(serverIndex);
                        if (webDavClient == null) {
                            resultCode = -4;
                            return null;
                        }
                        RemoteFileList.DirectoryInfo dirInfo = webDavClient.listDirectory(subPath);
                        if (webDavClient.isUnauthorized()) {
                            success = true;
                            for (int ii = 0; ii < FeatureFlags.getCredentialCount(); ii++) {
                                FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(ii);
                                if (webDavSettings != null) {
                                    webDavClient = createClient(webDavClient.getUrl(),
                                            webDavSettings.getLogin(), webDavSettings.getPassword());
                                    dirInfo = webDavClient.listDirectory(subPath);
                                    if (!webDavClient.isUnauthorized()) {
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        }
                        String errMsg = webDavClient.getErrorMessage();
                        // An error or an empty listing is taken as a missing folder: it is
                        // created, with the same credential retry, and then listed again.
                        if ((errMsg != null) || (dirInfo == null) || (dirInfo.entries == null) || (dirInfo.entries.size() == 0)) {
                            webDavClient.createDirectory(subPath);
                            if (webDavClient.isUnauthorized()) {
                                success = true;
                                for (int ii = 0; ii < FeatureFlags.getCredentialCount(); ii++) {
                                    FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(ii);
                                    if (webDavSettings != null) {
                                        webDavClient = createClient(webDavClient.getUrl(),
                                                webDavSettings.getLogin(), webDavSettings.getPassword());
                                        webDavClient.createDirectory(subPath);
                                        if (!webDavClient.isUnauthorized()) {
                                            success = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            errMsg = webDavClient.getErrorMessage();
                            if (errMsg != null) {
                                // A failed creation ends the walk with -13 and the server's text.
                                resultCode = -13;
                                errorText = errMsg;
                                success = false;
                                return null;
                            }
                        }
                        // The path is listed again whether or not it was just created, so items
                        // reflect what is there now.
                        dirInfo = webDavClient.listDirectory(subPath);
                        if (webDavClient.isUnauthorized()) {
                            success = true;
                            for (int ii = 0; ii < FeatureFlags.getCredentialCount(); ii++) {
                                FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(ii);
                                if (webDavSettings != null) {
                                    webDavClient = createClient(webDavClient.getUrl(),
                                            webDavSettings.getLogin(), webDavSettings.getPassword());
                                    dirInfo = webDavClient.listDirectory(subPath);
                                    if (!webDavClient.isUnauthorized()) {
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        }
                        errMsg = webDavClient.getErrorMessage();
                        if (errMsg != null) {
                            resultCode = -2;
                            errorText = errMsg;
                            success = false;
                            return null;
                        }
                        if ((dirInfo != null) && (dirInfo.entries != null) && (dirInfo.entries.size() > 0)) {
                            items = new ArrayList<>();
                            items.addAll(dirInfo.entries);
                            success = false;
                        } else {
                            // Still no entries after the new listing: the walk stops with -6.
                            resultCode = -6;
                            return null;
                        }
                    } catch (Exception ex) {
                        // An exception on one path records -13 and the loop goes on with the next
                        // path; the log shows the first phase's path and URL.
                        resultCode = -13;
                        success = false;
                        AppLog.logException(ex);
                        AppLog.logError("WEBDAVC", String.format("WebdavGetDirInfoTask>%s (initial=%s)", TextUtils2.defaultIfNull(path, "(null)"), TextUtils2.defaultIfNull(url, "(null)")));
                    }
                }
                return null;
            }
            // Reached only when phase one found no server with entries for paths[0]; getErrorText
            // shows this as no start folder.
            resultCode = -19;
            return null;
        }

        protected void onPreExecute() {
            if (title != null) {
                ListenerRegistry.showStatus(title);
            } else {
                ListenerRegistry.showDefaultStatus("Получение данных...");
            }
            resultCode = 0;
            errorText = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (title != null) {
                ListenerRegistry.hideStatus(title);
            } else {
                ListenerRegistry.hideDefaultStatus();
            }
            Object data = null;
            if (success) {
                data = params;
                params.serverIndex = serverIndex;
                params.statusText = title;
            } else {
                // The result URL is the last path, or paths[0] for -19, where the start folder
                // itself was missing: with [/a, /a/b] and code -19 the result names /a.
                String fPath = paths != null && paths.size() > 0 ? paths.get(paths.size() - 1) : "";
                if (resultCode == -19 && paths != null && paths.size() > 0) {
                    fPath = paths.get(0);
                }
                data = new TaskResult(fPath, 6, resultCode, items, errorText, serverIndex);
                ((TaskResult) data).title = title;
            }
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }

    }

    /**
     * Central handler for the objects the tasks post. It drops anything whose title
     * activity.acceptsResult rejects. A TaskParams becomes a credentials prompt that adds a server
     * config and reruns the task. A failed result becomes a link menu or a toast, and successful
     * info and download results go to handleResourceClick and openDownloadedFile. Successful
     * results of other types, and errors shown as a toast, return false.
     */
    public static boolean handleResource(final Object data, final BaseActivity activity, int action) {
        if (activity == null) {
            return false;
        }
        if ((data != null) && ((data instanceof TaskResult) || (data instanceof TaskParams))) {
            final boolean isParams = (data instanceof TaskParams);
            // TaskParams carries its title in statusText and TaskResult in title; each task sets
            // them in onPostExecute.
            if (!activity.acceptsResult(isParams ? ((TaskParams) data).statusText : ((TaskResult) data).title)) {
                return false;
            }
            if (isParams) {
                WebdavCredentialsDialog.showWebdavCredentialsDialog(activity, new WebdavCredentialsDialog.CredentialsCallback() {
                    @Override public void onResult(int result, String username, String password) {
                        // 0 is taken as confirmation; a blank username or password ends the retry
                        // without a message.
                        if (   (result == 0)
                            && !TextUtils2.isBlank(username)
                            && !TextUtils2.isBlank(password)) {
                            FeatureFlags.ServerConfig config = new FeatureFlags.ServerConfig("", "webdav", username, password);
                            FeatureFlags.addServerConfig(config);
                            // The activity's current path becomes the rebuilt task's status title.
                            BaseTask task = createTask((TaskParams) data, activity.getCurrentPath());
                            if (task != null) {
                                task.execute();
                            }
                        }
                    }
                });
                return true;
            } else if (((TaskResult) data).errorCode != 0) {
                // A failed lookup that came from a click with an anchor gets a menu to open the
                // raw link elsewhere or copy it, instead of a toast.
                if (((TaskResult) data).clickable && ((TaskResult) data).anchor != null)
                {
                    //контекстное меню с вариантами действий
                    final TaskResult taskResult = ((TaskResult) data);
                    ArrayList<ContextMenuPopup.ContextMenuItem> menuItems = new ArrayList<>();
                    menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkClickHandler.openLink(taskResult.url, activity, null, -1, -1, false);
                        }
                    }));
                    menuItems.add(new ContextMenuPopup.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean ok = (TextUtils2.copyToClipboard(activity, taskResult.url, "wrong_webdav_url") >= 0);
                            Toast.makeText(activity, ok ? "Ссылка скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена", Toast.LENGTH_LONG).show();
                        }
                    }));

                    Point point = activity.getScreenSize();
                    final int maxPopupWidth = point.x;
                    final int maxPopupHeight = point.y;
                    final int anchorX = ((TaskResult) data).anchorX;
                    final int anchorY = ((TaskResult) data).anchorY;

                    ContextMenuPopup.show(menuItems, activity,
                            ((TaskResult) data).anchor, maxPopupWidth, maxPopupHeight, 0, 0, false, new PopupWindow.OnDismissListener() {
                                @Override public void onDismiss() {
                                    AnalyticsTracker.trackEvent(184);
                                }
                            }, new ContextMenuPopup.PositionCallback() {
                                @Override public ContextMenuPopup.PopupPosition computePosition(View anchor, int popWidth,
                                                                                           int popupHeight, int maxWidth,
                                                                                           int maxHeight) {
                                    int actualAnchorX = anchorX;
                                    int actualAnchorY = anchorY;
                                    if (actualAnchorX + popWidth > maxWidth) {
                                        actualAnchorX = maxWidth - popWidth;
                                    }
                                    if (actualAnchorY + popupHeight > maxHeight) {
                                        actualAnchorY = maxHeight - popupHeight;
                                    }
                                    ContextMenuPopup.PopupPosition popupPosition = new ContextMenuPopup.PopupPosition();
                                    popupPosition.gravity = Gravity.NO_GRAVITY;
                                    popupPosition.offsetX = actualAnchorX;
                                    popupPosition.offsetY = actualAnchorY;
                                    return popupPosition;
                                }
                            });
                    return true;

                } else {
                    String errText = ((TaskResult) data).errorText;
                    // Server text wins; otherwise the code is mapped, so -4 gives the
                    // authorization message.
                    if (errText == null) {
                        errText = getErrorText(((TaskResult) data).errorCode);
                    }
                    AppLog.logError("WEBDAVC", String.format("operation error: code=%d text=\"%s\" url=\"%s\"", ((TaskResult) data).errorCode, errText, TextUtils2.defaultIfNull(((TaskResult) data).url, "(null)")));
                    Toast.makeText(activity, errText, Toast.LENGTH_LONG).show();
                }
            } else {
                if (((TaskResult) data).type == 0) {
                    return handleResourceClick((TaskResult) data, activity, new PathSupplier() {
                        @Override public String getCurrentPath() {
                            return activity.getCurrentPath();
                        }
                    });
                } else if (((TaskResult) data).type == 5) {
                    // action 0 opens the file through a chooser; any other action only confirms
                    // with a toast.
                    boolean selected = (action == 0);
                    return openDownloadedFile((TaskResult) data, activity, selected);
                }
            }
        }
        return false;
    }

    /**
     * Starts a DownloadFileTask for an entry. realFileName becomes its file name for
     * ReplaceChecker, downloadTitle the notification display name, currentPath the status title,
     * and isZip the silent flag. Nothing starts when the entry or the file is null.
     */
    public static void startDownload(RemoteFileList.RemoteFileEntry remoteRes, File file, String realFileName, int serverIndex, String downloadTitle, String currentPath, boolean isZip) {
        if (remoteRes != null && file != null) {
            DownloadFileTask task = new DownloadFileTask(remoteRes.getPath(), file, serverIndex, realFileName, remoteRes.getRemoteFolder(), downloadTitle, currentPath, isZip);
            task.execute();
        }
    }

    /**
     * Returns file_name when it is free, otherwise the first free name of 'Копия file_name',
     * 'Копия (1) file_name', 'Копия (2) file_name' and so on. With report.pdf and 'Копия
     * report.pdf' present, it returns 'Копия (1) report.pdf'. The loop ends only when a free name
     * is found.
     */
    public static String makeUniqueFileName(File file_dir, String file_name) {
        File file = new File(file_dir, file_name);
        if (!file.exists()) {
            return file_name;
        }

        //Копия file_name
        String real_file_name = String.format("Копия %s", file_name);
        file = new File(file_dir, real_file_name);
        if (!file.exists()) {
            return real_file_name;
        }

        //Копия (N) file_name
        int idx = 1;
        while (true) {
            real_file_name = String.format("Копия (%d) %s", idx, file_name);
            file = new File(file_dir, real_file_name);
            if (!file.exists()) {
                return real_file_name;
            }
            idx++;
        }
    }

    /**
     * Returns the app-specific external Downloads/webdav folder, creating it on first use and
     * caching it in downloadDir. The folder is cached even when mkdirs fails, so callers check
     * exists themselves, as handleResourceClick does.
     */
    public static File getDownloadDir() {
        if (downloadDir == null) {
            Context context = ApplicationCustom.getAppContext();
            try {
                File file_dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File webDav = new File(file_dir, "webdav");
                if(!webDav.exists())
                {
                    webDav.mkdirs();
                }
                downloadDir =  webDav;

            } catch (Exception ex2) {
                AppLog.logException(ex2);
                AppLog.logError("WEBDAVC", "getWebDavDownloadDir");
            }

        }
        return downloadDir;
    }

    /**
     * Downloads one remote file into targetFile, showing a status line and an ongoing
     * notification, and is registered with DownloadsController while it runs. On finish it updates
     * the notification, removes itself from the controller and posts a TaskResult. When no
     * credential was accepted, it instead cancels the notification and posts its TaskParams.
     */
    public static class DownloadFileTask extends BaseTask {

        private NotificationCompat.Builder notificationBuilder = null;
        private String notificationId;
        private TaskParams params = null;

        /**
         * Plays the role that success has in the other tasks: true only when no stored credential
         * was accepted.
         */
        private boolean allServers = false;
        private int resultCode;
        private String errorText;

        private String url;
        private File targetFile;
        private int serverIndex;
        /**
         * Name registered with ReplaceChecker after a non-silent download and returned by
         * getAttachmentUid as the download's key.
         */
        private String fileName;
        private String remoteFolder;
        private String displayName;
        /**
         * Holds the status title shown during the run; it is also the result title and the
         * statusText of posted params.
         */
        private String errorMessage;
        /**
         * Silent downloads are not registered with ReplaceChecker and are posted with 1 as the
         * third postEvent argument.
         */
        private boolean silent;

        public DownloadFileTask(String initialUrl, File file, int webDavSettingsIdx,
                                String _fileName, String _remoteFolder, String _displayName, String webDavStartTitle, boolean silentFlag) {
            super();
            url = initialUrl;
            targetFile = file;
            serverIndex = webDavSettingsIdx;
            fileName = _fileName;
            remoteFolder = _remoteFolder;
            displayName = _displayName;
            errorMessage = webDavStartTitle;
            silent = silentFlag;

            params = new TaskParams();
            params.type = 5;
            params.url = url;
            params.file = targetFile;
            params.serverIndex = webDavSettingsIdx;
            params.fileName = fileName;
            params.remoteFolder = remoteFolder;
            // tag carries the display name so that createTask can restore it.
            params.tag = displayName;
        }

        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
            if (errorMessage != null) {
                ListenerRegistry.showStatus(errorMessage);
            } else {
                ListenerRegistry.showDefaultStatus("Скачивание файла...");
            }
            try {
                // A fresh tag for each download keeps the notifications apart; the tag is also put
                // in the result, so openDownloadedFile can cancel the right notification.
                notificationId = NotificationIds.nextTag(true);
                Context context = ApplicationCustom.getAppContext();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            ///извещение в шторке уведомлений о старте активности
                if (notificationManager != null) {
                    // From Android O a channel id is required; older versions use the builder
                    // without a channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationBuilder = new NotificationCompat.Builder(context, NotificationChannels.getChannelId(2000, false));
                    } else {
                        notificationBuilder = new NotificationCompat.Builder(context);
                    }

                    Intent resultIntent = new Intent();
                    // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. The
                    // empty intent is replaced in onPostExecute by one that opens the file after a
                    // successful download.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, flags);

                    // setProgress(0, 0, true) shows an indeterminate bar, since the transferred
                    // amount is not tracked.
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                            .setProgress(0, 0, true)
                            .setContentTitle("Загрузка")
                            .setContentText(String.format("Скачивание файла \"%s\"", displayName))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentIntent(contentIntent)
                            .setGroup("NOTIFICATION_GROUP_WEBDAV_DOWNLOADS")
                            .setAutoCancel(true);
                    notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                    notificationManager.notify(notificationId, 0, notificationBuilder.build());

                }
            } catch (Exception ex) {
            }
            // Registration happens after the notification; onPostExecute and both onCancelled
            // methods remove the entry again through cancelFileDownload.
            DownloadsController.addCacheTask(url, this);

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            String path = url;
            if (path == null) {
                resultCode = -14;
                return null;
            }
            int tmpResultCode = -17;
            InputStream is = null;
            OutputStream os = null;
            // The path is resolved for this task's own server index only; unlike the listing
            // tasks, no other server is tried.
            String pathN = FeatureFlags.resolvePath(path, serverIndex);
            if (pathN == null) {
                AppLog.logError("WEBDAVC", String.format("WebdavDownloadFileTask: initial=%s -> null", TextUtils2.defaultIfNull(path, "(null)")));
                resultCode = -15;
                return null;
            }
            try {
                RemoteFileList webDavClient = getClient(serverIndex);
                if (webDavClient == null) {
                    resultCode = -4;
                    return null;
                }
                is = webDavClient.get(pathN);
                // Same credential retry as the other tasks; each attempt opens a new stream from
                // the current client.
                if (webDavClient.isUnauthorized()) {
                    allServers = true;
                    for (int i = 0; i < FeatureFlags.getCredentialCount(); i++) {
                        FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(i);
                        if (webDavSettings != null) {
                            webDavClient = createClient(webDavClient.getUrl(),
                                    webDavSettings.getLogin(), webDavSettings.getPassword());
                            is = webDavClient.get(pathN);
                            if (!webDavClient.isUnauthorized()) {
                                allServers = false;
                                break;
                            }
                        }
                    }
                }
                // A null stream ends with -16. Otherwise the body is copied in 1024-byte chunks
                // until read returns -1.
                if (is != null) {
                    is.available();
                    os = new FileOutputStream(targetFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) > -1) {
                        os.write(buf, 0, len);
                    }
                } else {
                    resultCode = -16;
                    return null;
                }
            } catch (Exception ex) {
                resultCode = tmpResultCode;
                allServers = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavDownloadFileTask>%s (initial=%s)", TextUtils2.defaultIfNull(pathN, "(null)"), TextUtils2.defaultIfNull(path, "(null)")));
                return null;
            } finally {
                // Both streams are closed in finally so they are released on errors too, and close
                // failures are ignored. flush before close writes out any buffered bytes.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return null;
        }

        /** Key of the download in the downloads list: the local file name. */
        public String getAttachmentUid() {
            return fileName;
        }

        /** Where the file is being written. */
        public String getStreamUid() {
            return getFilePath();
        }

        public String getUrl() {
            return url;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFilePath() {
            if (targetFile == null) {
                return "";
            }
            return targetFile.getAbsolutePath();
        }

        /**
         * URL of this task's server config, or an empty string when no config exists at that
         * index; it is stored with ReplaceChecker to tie the file to its server.
         */
        public String getServerUrl() {
            FeatureFlags.ServerConfig config = FeatureFlags.getServerConfig(serverIndex);
            return config != null ? config.getUrl() : "";
        }

        @Override
        protected void onPostExecute(Void result) {
            if (errorMessage != null) {
                ListenerRegistry.hideStatus(errorMessage);
            } else {
                ListenerRegistry.hideDefaultStatus();
            }

            Object data = null;
            DownloadFileTask dwlTask = this;
            // Credentials needed: the controller entry and notification are removed, and params is
            // posted so handleResource can prompt and rerun the download.
            if (allServers) {
                cancelNotification();
                DownloadsController.cancelFileDownload(url, dwlTask, false, true);
                data = params;
                params.serverIndex = serverIndex;
                params.statusText = errorMessage;
                AnalyticsTracker.postEvent(157, 0, 0, data);
            } else {
                data = new TaskResult(url, 5, resultCode, null, errorText, serverIndex);
                ((TaskResult) data).title = errorMessage;
                ((TaskResult) data).tag = notificationId;
                ((TaskResult) data).file = targetFile;
                // ok needs code 0 and no server error text. A failed download still produces a
                // result, and its notification shows the failure.
                boolean ok = (resultCode == 0) && (errorText == null);
                if (ok && (!silent)) {
                    String webDavParams = getServerUrl();
                    // Records the download so that a later ReplaceChecker.check finds this local
                    // copy and can open it instead of downloading again.
                    ReplaceChecker.register(url, fileName, remoteFolder, webDavParams);
                }
                ///////////Извещение в шторке уведомлений об окончании скачивания
                try {
                    Context context = ApplicationCustom.getAppContext();
                    if (notificationBuilder != null) {
                        // Only a successful download whose file exists gets a tap action, which
                        // opens the file with a read grant.
                        if (ok && (targetFile != null) && targetFile.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(targetFile));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flags);
                            notificationBuilder.setContentText(String.format("Файл \"%s\" скачан", displayName))
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setProgress(0, 0, false)
                                    .setContentIntent(contentIntent);
                        } else {
                            notificationBuilder.setContentText(String.format("Не удалось скачать файл \"%s\"", displayName))
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setProgress(0, 0, false);
                        }
                        notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationId, 0, notificationBuilder.build());
                    }
                } catch (Exception ex) {
                }
                // The controller entry is removed with the final ok flag before the result is
                // posted.
                DownloadsController.cancelFileDownload(url, dwlTask, ok, false);
                AnalyticsTracker.postEvent(157, 0, silent ? 1 : 0, data);
            }
        }

        /**
         * Both onCancelled overloads clear the notification and drop the controller entry with ok
         * false; no event is posted after a cancel.
         */
        @Override
        protected void onCancelled(Void result) {
            cancelNotification();
            DownloadsController.cancelFileDownload(url, this, false, false);
        }

        @Override
        protected void onCancelled() {
            cancelNotification();
            DownloadsController.cancelFileDownload(url, this, false, false);
        }

        private void cancelNotification() {
            NotificationDispatcher.cancelNotificationByTag(notificationId);
        }

    }

    /**
     * Uploads the content behind a Uri to url on the default server. It first reads the whole
     * content into memory, then sends it with a PUT carrying the content resolver's MIME type,
     * retrying with stored credentials on an unauthorized answer. Progress shows as a status line
     * and a notification, and DownloadsController tracks the task while it runs.
     */
    public static class UploadFileTask extends BaseTask {
        private Uri uri;
        private NotificationCompat.Builder notificationBuilder = null;
        private String notificationId;
        private TaskParams params = null;

        private boolean success = false;
        private int resultCode;
        private String errorText;

        private String url;
        private int serverIndex;
        /**
         * File title shown in the notifications and returned by getTag and getFileName.
         */
        private String title;
        private String defaultStatus;
        private String statusText;

        public UploadFileTask(String initialUrl, Uri uri_arg, int webDavSettingsIdx, String webDavStartTitle, String def_status, String status_text) {
            super();
            url = initialUrl;
            uri = uri_arg;
            serverIndex = webDavSettingsIdx;
            title = webDavStartTitle;
            defaultStatus = def_status;
            statusText = status_text;

            params = new TaskParams();
            params.type = 3;
            params.url = url;
            params.uri = uri;
            params.serverIndex = webDavSettingsIdx;
            params.tag = title;
            params.defaultStatus = defaultStatus;
        }

        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
            if (statusText != null) {
                ListenerRegistry.showStatus(statusText);
            } else {
                ListenerRegistry.showStatus(defaultStatus);
            }
            try {
                notificationId = NotificationIds.nextTag(false);
                Context context = ApplicationCustom.getAppContext();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            ///извещение в шторке уведомлений о старте активности
                if (notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationBuilder = new NotificationCompat.Builder(context, NotificationChannels.getChannelId(2100, false));
                    } else {
                        notificationBuilder = new NotificationCompat.Builder(context);
                    }

                    Intent resultIntent = new Intent();
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, flags);

                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                            .setProgress(0, 0, true)
                            .setContentTitle("Загрузка")
                            .setContentText(String.format("Загрузка файла \"%s\"", title))
                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                            .setContentIntent(contentIntent)
                            .setGroup("NOTIFICATION_GROUP_WEBDAV_UPLOADS")
                            .setAutoCancel(true);
                    notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                    notificationManager.notify(notificationId, 0, notificationBuilder.build());

                }
            } catch (Exception ex) {
            }
            DownloadsController.addPendingTask(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!FeatureFlags.hasServers()) {
                resultCode = -1;
                return null;
            }
            String cType = null; ///mime type
            // No Uri: -8, shown as no file selected.
            if (uri == null) {
                resultCode = -8;
                return null;
            }
            try {
                // getType returns null when the provider knows no type; only an exception here
                // ends the task with -9.
                cType = ApplicationCustom.getAppContext().getContentResolver().getType(uri);
            } catch (Exception ex) {
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "mimeType"));
                resultCode = -9;
                return null;
            }
            int tmpResultCode = -12;

            // The whole content is buffered, so the same bytes can be sent again for each
            // credential retry after the input is closed.
            ImageBuffer ib = new ImageBuffer();
            InputStream is = null;
            try {
                is = ApplicationCustom.getAppContext().getContentResolver().openInputStream(uri);
                if (is != null) {
                    ib.readFrom(is);
                    ib.setPosition(0);
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "fileInputStreamOpen"));
                resultCode = -10;
                return null;
            }
            // The input is closed right after buffering; a close failure is only logged and the
            // upload goes on.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    AppLog.logException(ex);
                    AppLog.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "fileInputStreamClose"));
                }
            }


            try {
                RemoteFileList webDavClient = getDefaultClient();
                if (webDavClient == null) {
                    resultCode = -4;
                    return null;
                }
                webDavClient.put(url, cType, ib.toByteArray());
                if (webDavClient.isUnauthorized()) {
                    success = true;
                    for (int i = 0; i < FeatureFlags.getCredentialCount(); i++) {
                        FeatureFlags.ServerConfig webDavSettings = FeatureFlags.getCredential(i);
                        if (webDavSettings != null) {
                            webDavClient = createClient(webDavClient.getUrl(),
                                    webDavSettings.getLogin(), webDavSettings.getPassword());
                            // Each retry sends a fresh byte array from the same buffer to the new
                            // client.
                            webDavClient.put(url, cType, ib.toByteArray());
                            if (!webDavClient.isUnauthorized()) {
                                success = false;
                                break;
                            }
                        }
                    }
                }
                String errMsg = webDavClient.getErrorMessage();
                if (errMsg != null) {
                    resultCode = -2;
                    errorText = errMsg;
                    return null;
                }
            } catch (Exception ex) {
                resultCode = tmpResultCode;
                success = false;
                AppLog.logException(ex);
                AppLog.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "webDavClient.put"));
            }
            return null;
        }

        public String getUrl() {
            return url;
        }
        /** Key of the upload in the pending list: the local content being sent. */
        public String getAttachmentUid() {
            // Falls back to the remote URL when there is no Uri, so the key is still non-null if
            // url is.
            return uri == null ? url : uri.toString();
        }

        /** The local content being sent. */
        public String getStreamUid() {
            return uri == null ? "" : uri.toString();
        }

        public String getTag() {
            return title;
        }

        public String getFileName() {
            return title;
        }
        public String getSourcePath() {
            return uri == null ? "" : uri.getPath();
        }
        public String getServerUrl() {
            FeatureFlags.ServerConfig config = FeatureFlags.getServerConfig(serverIndex);
            return config != null ? config.getUrl() : "";
        }

        @Override
        protected void onPostExecute(Void result) {
            if (statusText != null) {
                ListenerRegistry.hideStatus(statusText);
            } else {
                ListenerRegistry.hideStatus(defaultStatus);
            }
            AppLog.logWarning("WEBDAVC", String.format("WebdavUploadFileTask>%s errorText=%s", TextUtils2.defaultIfNull(url, "(null)"), TextUtils2.defaultIfNull(errorText, "no_error")));

            Object data = null;
            UploadFileTask upTask = this;
            // Credentials needed: the notification and the pending entry are removed, and params
            // is posted so handleResource can prompt and rerun the upload.
            if (success) {
                cancelNotification();
                DownloadsController.cancelTaskDownload(upTask, false, true);
                data = params;
                params.serverIndex = serverIndex;
                params.statusText = statusText;
            } else {
                // Both Uri fields carry the source, so the receiver has what it needs to send the
                // file again.
                data = new TaskResult(url, 3, resultCode, null, errorText, serverIndex);
                ((TaskResult) data).title = statusText;
                ((TaskResult) data).tag = notificationId;
                ((TaskResult) data).uri = uri;
                ((TaskResult) data).fileUri = uri;

                boolean ok = (resultCode == 0) && (errorText == null);

                ///////////Извещение в шторке уведомлений об окончании загрузки
                try {
                    Context context = ApplicationCustom.getAppContext();
                    if (notificationBuilder != null) {
                        if (ok) {
                            notificationBuilder.setContentText(String.format("Файл \"%s\" загружен", title))
                                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                                    .setProgress(0, 0, false);
                        } else {
                            notificationBuilder.setContentText(String.format("Не удалось загрузить файл \"%s\"", title))
                                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                                    .setProgress(0, 0, false);
                        }
                        notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationId, 0, notificationBuilder.build());
                    }
                } catch (Exception ex) {
                }
                DownloadsController.cancelTaskDownload(upTask, ok, false);
            }
            // Uploads post from this single place for both branches, unlike downloads, which post
            // inside each branch.
            AnalyticsTracker.postEvent(157, 0, 0, data);
        }

        @Override
        protected void onCancelled(Void result) {
            cancelNotification();
            DownloadsController.cancelTaskDownload(this, false, false);
        }

        @Override
        protected void onCancelled() {
            cancelNotification();
            DownloadsController.cancelTaskDownload(this, false, false);
        }

        private void cancelNotification() {
            NotificationDispatcher.cancelNotificationByTag(notificationId);
        }

    }

    /**
     * Maps the negative codes set by the tasks to user messages. Codes without a case get a
     * generic message that includes the number: -21 from a failed delete, or -2 when a server gave
     * no text, gives the message ending in 'код -21' or 'код -2'.
     */
    public static String getErrorText(int errCode) {
        String result = null;
        switch (errCode) {
            case -1:
                result = "Нет информации по общим файлам";
                break;
            case -3:
                result = "Неправильная ссылка на общие ресурсы";
                break;
            case -4:
                result = "Ошибка авторизации общих ресурсов";
                break;
            case -5:
                result = "Ошибка получения информации о ресурсе";
                break;
            case -6:
                result = "Не удалось получить информацию о ресурсе";
                break;
            case -7:
                result = "Ошибка - ресурс не является папкой";
                break;
            case -8:
                result = "Ошибка - не выбран файл для загрузки";
                break;
            case -9:
                result = "Ошибка - не определен тип файла для загрузки";
                break;
            case -10:
                result = "Ошибка - не удалось получить данные из файла для загрузки";
                break;
            case -11:
                result = "Ошибка - не удалось подготовить данные из файла для загрузки";
                break;
            case -12:
                result = "Не удалось загрузить файл в общие ресурсы";
                break;
            case -13:
                result = "Не удалось создать папку в общих ресурсах";
                break;
            case -14:
                result = "Не задан путь к ресурсу для скачивания";
                break;
            case -15:
                result = "Неправильный путь к файлу для скачивания";
                break;
            case -16:
                result = "Не удалось получить данные файла для скачивания";
                break;
            case -17:
                result = "Ошибка при скачивании файла";
                break;
            case -18:
                result = "Не заданы пути к папке";
                break;
            case -19:
                result = "Нет стартовой папки";
                break;
            default:
                result = String.format("Ошибка работы с общими ресурсами - код %d", errCode);
                break;
        }
        return result;
    }

//\TASK'и----
}
