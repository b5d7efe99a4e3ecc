/*
 * Builds and shows a list of downloaded and uploaded files by merging the files in the download
 * folder with rows of the downloads table, and keeps both in step with the background transfer
 * tasks. The static methods register transfer tasks in two shared maps, write matching table rows,
 * and post message 179. An instance that receives message 179 through handleMessage rereads
 * everything with loadItems. loadItems repairs rows whose task is no longer active, deletes files
 * it cannot match, and returns the result sorted newest first. bindViews must supply the views
 * before the list, buttons and menus are wired up, and onStart performs the first load.
 */
package app.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.WebdavResAdapter2;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.text.TextUtils2;
import app.ui.BaseTask;
import app.ui.ContextMenuPopup;
import app.ui.DrawableUtils;
import app.ui.EventBus;
import app.ui.AppLog;
import app.ui.ImageUtils;
import app.ui.ListViewStyler;
import app.ui.ReplaceChecker;
import app.ui.TextScaler;
import app.ui.WebDavActions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.CameraUtils;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Each controller instance owns its item list and views, while cacheTasks and pendingTasks are
 * static and shared by every instance and by the static cancel and add methods.
 */
public class DownloadsController {

    /**
     * One row of the list, built either from a file found in the download folder or from a row of
     * the downloads table.
     */
    public static class DownloadItem {
        public File     file      = null;
        /**
         * loadItems stores the file-name suffix here, so the comparator breaks timestamp ties with
         * it.
         */
        public String   isStreamed   = null;
        public String   fileName  = null;
        /**
         * For items built from the folder this holds the file's absolute path, and for table rows
         * it holds column 4, which is also the key checked against the task maps.
         */
        public String   url       = null;
        // true - запись задачи выгрузки (тип 0 в таблице загрузок)
        public boolean isRemote = false;
        public int      state      = 0;  // 0 - в очереди, 1 - на устройстве, -1 - прервано
        public long     timestamp = 0;   // метка времени элемента
        public boolean  isSynced = false; // true для элементов, прочитанных из БД

        /**
         * isSynced always starts false, and loadItems sets it to true only for items read from the
         * table.
         */
        public DownloadItem(File file, String fileName, String isStreamed, String url, boolean isRemote, int state, long time) {
            this.file = file;
            this.fileName = fileName;
            this.isStreamed = isStreamed;
            this.url = url;
            this.isRemote = isRemote;
            this.state = state;
            this.timestamp = time;
            this.isSynced = false;
        }

        /**
         * Файл находится на устройстве и загрузка завершена
         */
        public boolean isOnDevice() {
            // The state must be 1 and the file must still exist, so a row marked done whose file
            // was deleted does not count as on device.
            return file != null && file.exists() && state == 1;
        }

        /**
         * Файл находится в очереди на загрузку
         */
        public boolean isPending() {
            return state == 0;
        }
    }

    /**
     * Компаратор для списка файлов DownloadItem: сначала новые, затем по суффиксу
     */
    public static final class DownloadItemComparator implements Comparator<DownloadItem> {

        /**
         * Null items sort after non-null ones, so compare(null, x) returns 1 and compare(x, null)
         * returns -1.
         */
        @Override
        public int compare(DownloadItem item1, DownloadItem item2) {
            if (item1 == null && item2 == null) {
                return 0;
            }
            if (item2 == null) {
                return -1;
            }
            if (item1 == null) {
                return 1;
            }
            long stamp1 = 0, stamp2 = 0;
            try {
                stamp1 = item1.timestamp;
            } catch (Exception ee1) {}
            try {
                stamp2 = item2.timestamp;
            } catch (Exception ee2) {}
            // With equal timestamps the order falls to the suffix string, and null is treated as
            // "", so "a.pdf" comes before "b.pdf".
            if (stamp1 == stamp2) {
                return TextUtils2.defaultIfNull(item1.isStreamed, "").compareTo(
                        TextUtils2.defaultIfNull(item2.isStreamed, ""));
            }
            // Descending order by timestamp, so an item stamped 200 comes before one stamped 100.
            return stamp1 > stamp2 ? -1 : 1;
        }
    }

    /**
     * Очистка папки загруженных файлов
     */
    public static void clearDownloadedFiles() {
        // Any exception, including one thrown while listing the directory, is swallowed, so the
        // method never fails its caller.
        try {
            File dir = WebDavActions.getDownloadDir();
            if (dir != null && dir.exists()) {
                // All paths are collected before any file is deleted, so deletion never happens
                // while the directory listing is being walked. Subdirectories are left alone.
                ArrayList<String> forDelete = new ArrayList<String>();
                for (File file : dir.listFiles()) {
                    if (file.exists() && !file.isDirectory()) {
                        forDelete.add(file.getAbsolutePath());
                    }
                }
                for (int i = 0; i < forDelete.size(); i++) {
                    String path = forDelete.get(i);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception use) {
        }
    }

    /**
     * Отказ и удаление из очереди запланированной загрузки файла с сервера
     * @param fileUrl   - url путь к файлу
     * @param task      - задача BaseTask
     * @param byUser    - признак прерывания по инициативе пользователя
     * @param removeFile - признак отказа от загрузки
     */
    public static void cancelFileDownload(String fileUrl, BaseTask task, boolean byUser, boolean removeFile) {
        // The table key and the cacheTasks key are both the URL, so without it there is nothing to
        // update.
        if (fileUrl == null) {
            return;
        }
        // When neither flag is set the row stays in the table with state -1 and a fresh timestamp
        // in seconds. When either flag is set, the row of type 1 for this URL is deleted.
        if (!removeFile && !byUser) {
            // запись остается, но помечается как прерванная
            DbQueries.downloadsTable.updateState(fileUrl, 1, -1, System.currentTimeMillis() / 1000L);
        } else {
            DbQueries.downloadsTable.delete(fileUrl, 1);
        }
        // The task is dropped from the active map in both branches, so a later loadItems no longer
        // treats this URL as running.
        DownloadsController.cacheTasks.remove(fileUrl);

        // 179 - обновление списка загрузок
        EventBus.sendMessage(179);
    }

    /**
     * Отказ и удаление из очереди запланированной выгрузки файла на сервер
     * @param task      - задача BaseTask
     * @param byUser    - признак прерывания по инициативе пользователя
     * @param removeFile - признак отказа от загрузки
     */
    public static void cancelTaskDownload(BaseTask task, boolean byUser, boolean removeFile) {
        // Only UploadFileTask instances are handled, and any other task returns before the table
        // or pendingTasks is touched.
        if (task == null) {
            return;
        }
        int state = -1;
        String taskUid = "";
        String taskUrl = "";
        if (task instanceof WebDavActions.UploadFileTask) {
            taskUid = ((WebDavActions.UploadFileTask) task).getAttachmentUid();
            taskUrl = ((WebDavActions.UploadFileTask) task).getUrl();
        } else {
            return;
        }
        // The default state of -1 becomes 1 when the user cancels, but it is written only in the
        // byUser branch below.
        if (byUser) {
            state = 1;
        }

        // removeFile takes precedence over byUser. With both flags false the table row is left
        // unchanged, while the task is still removed from pendingTasks. No message 179 is posted
        // here.
        if (removeFile) {
            DbQueries.downloadsTable.delete(taskUrl, 0);
        } else if (byUser) {
            DbQueries.downloadsTable.updateState(taskUrl, 0, state, System.currentTimeMillis() / 1000L);
        }

        // pendingTasks is keyed by the attachment uid, as in addPendingTask, not by the URL that
        // the table row uses.
        DownloadsController.pendingTasks.remove(taskUid);
    }

    /**
     * Чтение загруженных файлов из папки и записей в БД
     */
    private ArrayList<DownloadItem> loadItems() {
        // The work has two passes, first over the files in the download folder and then over the
        // table rows, followed by the table writes that the second pass collects. Any exception
        // ends the work and returns the items gathered so far, still sorted.
        ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();
        try {
            File dir = WebDavActions.getDownloadDir();
            if (dir != null && dir.exists()) {
                for (File file : dir.listFiles()) {
                    if (file.exists() && !file.isDirectory()) {
                        String name = file.getName();
                        // Files are expected to be named key_suffix. For "42_report.pdf" the key
                        // is "42" and the suffix is "report.pdf". Names whose first underscore is
                        // at position 0, or that have no underscore, skip the lookup and are
                        // deleted below.
                        int split = name.indexOf("_");
                        if (split > 0) {
                            String rowKey = name.substring(0, split);
                            if (rowKey.length() > 0) {
                                Cursor cr = null;
                                try {
                                    // The row found by the key gives the stored URL in column 0
                                    // and its prefix in column 3.
                                    cr = DatabaseHelper.rawQuery(DbQueries.queries.selectByKey(rowKey));
                                    if (cr != null && cr.moveToFirst()) {

                                        String url = cr.getString(0);
                                        String prefix = cr.getString(3);
                                        if (url.length() > 0) {
                                            if (url.startsWith(prefix)) {
                                                url = url.substring(prefix.length());
                                            }
                                            String suffix = name.substring(split + 1);
                                            url = TextUtils2.urlDecode(url);
                                            if (url.endsWith(suffix)) {
                                                url = url.substring(0, url.length() - suffix.length());
                                            }
                                            // Files matched this way always get state 1 and use
                                            // the file's last-modified time as their timestamp.
                                            // The continue skips the file.delete() that follows.
                                            result.add(new DownloadItem(file, url, suffix, file.getAbsolutePath(), false,
                                                    1, file.lastModified()));
                                            continue;
                                        }
                                    }
                                } finally {
                                    if (cr != null) {
                                        cr.close();
                                        cr = null;
                                    }
                                }
                            }
                        }
                        // файл без подходящей записи в БД удаляется
                        file.delete();
                    }
                }
            }

            // загрузка элементов из БД
            Set<String> forEmpty = new HashSet<String>();
            // These collections hold the table changes found while the cursor is open. The changes
            // are applied only after the cursor is closed.
            Set<String> forOnDevice = new HashSet<String>();
            Map<String, Long> forPending = new HashMap<String, Long>();
            Map<String, Long> forRemote = new HashMap<String, Long>();
            Cursor cursor = null;
            try {
                // Columns read below: 0 is the stream uid, 1 is the type, 2 is the suffix, 3 is
                // the state, 4 is the key URL, 5 is the prefix and 6 is the timestamp in seconds.
                cursor = DatabaseHelper.rawQuery(DbQueries.downloadsTable.selectAll());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String streamUid = cursor.getString(0);
                        int isRemote = cursor.getInt(1);
                        boolean isRemoteFile = false;
                        String suffix = cursor.getString(2);
                        String iterateUrl = cursor.getString(4);
                        int se = cursor.getInt(3);
                        String prefix = cursor.getString(5);
                        long stamp = cursor.getLong(6);
                        // Type 0 marks an upload row, and type 1 marks a download row.
                        if (isRemote == 0) {
                            isRemoteFile = true;
                        }

                        // Only queued rows, with state 0, are checked against the active task
                        // maps. Rows in state 1 or -1 are listed as they are.
                        if (se == 0) {
                            boolean exist = false;
                            if (isRemoteFile) {
                                // A queued upload with no entry in pendingTasks is treated as
                                // interrupted. It is shown with state -1 and the current time, and
                                // the same change is stored through forPending.
                                exist = DownloadsController.pendingTasks.containsKey(iterateUrl);
                                if (!exist) {
                                    stamp = System.currentTimeMillis() / 1000L;
                                    forPending.put(streamUid, stamp);
                                    se = -1;
                                }
                            } else {
                                // A queued download with no entry in cacheTasks is either removed,
                                // if a file already exists at its path, or marked interrupted
                                // through forRemote.
                                exist = DownloadsController.cacheTasks.containsKey(iterateUrl);
                                if (!exist) {
                                    // файл уже есть на устройстве - запись удаляется
                                    File checkFile = new File(iterateUrl);
                                    if (checkFile.exists()) {
                                        forEmpty.add(streamUid);
                                        // The row is dropped from the result, and its record is
                                        // deleted after the cursor loop.
                                        continue;
                                    } else {
                                        stamp = System.currentTimeMillis() / 1000L;
                                        forRemote.put(streamUid, stamp);
                                        se = -1;
                                    }
                                }
                            }
                        }

                        // сформируем элемент списка
                        String name = "";
                        File file = null;
                        // Upload rows are listed only while the local file named by the stream uid
                        // exists. The full path becomes the display name.
                        if (isRemoteFile) {
                            try {
                                file = new File(streamUid);
                            } catch (Exception ff) {
                                file = null;
                            }
                            if (file == null || !file.exists()) {
                                continue;
                            }
                            name = streamUid;
                        } else if (streamUid.length() > 0) {
                            // When the stream uid does not start with the prefix, path stays
                            // empty, so the display name is empty apart from any suffix handling
                            // below.
                            String path = "";
                            if (streamUid.startsWith(prefix)) {
                                path = streamUid.substring(prefix.length());
                            }
                            name = TextUtils2.urlDecode(path);
                        }
                        // The suffix is trimmed from the end of the name when it matches, as in
                        // the first pass.
                        if (name.endsWith(suffix)) {
                            name = name.substring(0, name.length() - suffix.length());
                        }

                        DownloadItem item = new DownloadItem(file, name, suffix, iterateUrl, isRemoteFile, se, stamp);
                        item.isSynced = true;
                        result.add(item);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // обновление записей в БД
            for (Map.Entry<String, Long> entry : forRemote.entrySet()) {
                if (entry != null) {
                    String key = entry.getKey();
                    Long value = entry.getValue();
                    if (key != null && value != null) {
                        DbQueries.downloadsTable.updateState(key, 1, -1, value.longValue());
                    }
                }
            }
            for (Map.Entry<String, Long> entry : forPending.entrySet()) {
                if (entry != null) {
                    String key = entry.getKey();
                    Long value = entry.getValue();
                    if (key != null && value != null) {
                        DbQueries.downloadsTable.updateState(key, 0, -1, value.longValue());
                    }
                }
            }
            // These are download rows whose file is already on the device. Their records are
            // deleted.
            for (String key : forEmpty) {
                if (key != null) {
                    DbQueries.downloadsTable.delete(key, 1);
                }
            }
        } catch (Exception e) {
        }

        // The result is sorted with DownloadItemComparator, newest first.
        if (result.size() > 0) {
            Collections.sort(result, new DownloadItemComparator());
        }
        return result;
    }

    /**
     * Created in bindListView, so it stays null when no list view was bound.
     */
    private WebdavResAdapter2 itemAdapter;
    /**
     * The same list object is given to the adapter. reloadItems therefore clears and refills it in
     * place and never replaces it.
     */
    private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    // список уже загружался
    private boolean          refreshing = false;
    /**
     * Used as the context for dialogs, toasts, drawables, screen size and UI-thread posting.
     */
    private BaseActivity activity;

    public DownloadsController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads the view fields set by bindViews, so it runs only after they are assigned.
     */
    private void bindListView() {
        // The title's scaled text size in pixels is also used as the header padding. It stays 0
        // when there is no title view.
        int itemTextSize = 0;

        if (titleView != null) {
            float nzoom = FontSettingsPanel.getMessagesTextSize();
            TextScaler.setTypefaceRecursive(titleView, activity);
            TextScaler.setTextSize(titleView, nzoom);
            itemTextSize = (int)titleView.getTextSize();
        }
        if (headerPanel != null) {
            headerPanel.setPadding(itemTextSize, itemTextSize, itemTextSize, itemTextSize);
            headerPanel.setBackground(null);
        }

        // клик удаление скачанных вложений
        View.OnClickListener onAttachmentClear = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // если список пуст, нижняя панель скрывается
                if ((items == null || items.size() == 0) && footerPanel != null) {
                    // With no items, a tap only hides the footer and shows no dialog.
                    footerPanel.setVisibility(View.GONE);
                    return;
                }

                // The folder is cleared only when the dialog reports choice 2.
                ComplaintDialogButton dlg = new ComplaintDialogButton("Загруженные файлы",
                        "Очистить папку загруженных файлов?", 2, -1);
                DialogActivity.showDialog(activity, dlg, new ComplaintDialogButton.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(ComplaintDialogButton dlg, int b) {
                        // Order of steps: delete the files, reset ReplaceChecker, delete every
                        // table row, then rebuild the list from the now empty folder and table.
                        if (b == 2) {
                            clearDownloadedFiles();
                            ReplaceChecker.reset();
                            DbQueries.downloadsTable.deleteAll();
                            reloadItems();
                        }
                    }
                }, false);
            }
        };

        // The clear button is styled and wired only when both it and the activity exist.
        if (clearButton != null && activity != null) {
            Drawable fromXml = ImageUtils.loadDrawable(activity, R.drawable.rounded_bg_for_mark_alarm_cancel_btn);
            if (fromXml != null) {
                // Copies the drawable from its constant state and mutates it, so this button's
                // background does not share mutable state with other users of the same resource.
                Drawable dr = fromXml.getConstantState().newDrawable().mutate();
                DrawableUtils.setBackground(clearButton, dr);
            }

            // Font
            TextScaler.setTypefaceRecursive(clearButton, activity);
            clearButton.setTextColor(Color.parseColor("#FFFFFF"));
            TextScaler.setMediumTextSize(clearButton);
            clearButton.setTypeface(clearButton.getTypeface(), Typeface.BOLD);

            // The padding is 5 dp on the top and bottom and 20 dp on the left and right.
            int txtPadding = TextScaler.dpToPx(5.0F, activity);
            clearButton.setPadding(txtPadding * 4, txtPadding, txtPadding * 4, txtPadding);
            clearButton.setOnClickListener(onAttachmentClear);
        }

        // The footer also clears the folder when tapped. It starts hidden until updateVisibility
        // finds items.
        if (footerPanel != null) {
            footerPanel.setOnClickListener(onAttachmentClear);
            footerPanel.setVisibility(View.GONE);
        }

        if (listView != null) {
            View.OnClickListener onOpen = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item views carry their DownloadItem as a tag. A missing tag or a failed
                    // cast makes the click do nothing.
                    if (v == null || v.getTag() == null) {
                        return;
                    }
                    DownloadItem work = null;
                    try {
                        work = (DownloadItem) v.getTag();
                    } catch (Exception ee) {
                    }
                    // Only items that are on device are opened. Tapping a queued or interrupted
                    // item does nothing.
                    if (work != null && work.isOnDevice()) {
                        // открытие файла во внешнем приложении
                        try {
                            // The read-permission flag lets the receiving app read the content URI
                            // returned by CameraUtils.getUriForFile.
                            Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(work.file));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            BaseActivity.startActivitySafe(activity, intent, "wddfc:open_file");
                        } catch (Exception e) {
                            AppLog.logException(e);
                            Toast.makeText(activity, "Ошибка при открытии файла",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };

            // Long-form menu for one item. Its entries are added only when the file is on device.
            View.OnClickListener onMenu = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null || v.getTag() == null) {
                        return;
                    }
                    DownloadItem work = null;
                    try {
                        work = (DownloadItem) v.getTag();
                    } catch (Exception ee) {
                    }
                    if (work == null) {
                        return;
                    }

                    ArrayList<ContextMenuPopup.ContextMenuItem> menu =
                            new ArrayList<ContextMenuPopup.ContextMenuItem>();
                    if (work.isOnDevice()) {
                        final DownloadItem loaded = work;
                        menu.add(new ContextMenuPopup.ContextMenuItem(
                                "@drawable;vmg_empty",
                                TextUtils2.getAppString(R.string.action_downloaded_file_open),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (loaded.file == null || !loaded.file.exists()) {
                                            return;
                                        }
                                        // открытие файла во внешнем приложении
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(loaded.file));
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            BaseActivity.startActivitySafe(activity, intent, "wddfc:open_file");
                                        } catch (Exception e) {
                                            AppLog.logException(e);
                                            Toast.makeText(activity, "Ошибка при открытии файла",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        ));
                        // Same intent as Open, but wrapped in a chooser so the user picks the app
                        // each time.
                        menu.add(new ContextMenuPopup.ContextMenuItem(
                                "@drawable;vmg_empty",
                                TextUtils2.getAppString(R.string.action_downloaded_file_open_with),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (loaded.file == null || !loaded.file.exists()) {
                                            return;
                                        }
                                        // открытие файла с выбором приложения
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(loaded.file));
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            Intent chooser = Intent.createChooser(intent, "Открыть с помощью");
                                            BaseActivity.startActivitySafe(activity, chooser, "wddfc:open_file");
                                        } catch (Exception e) {
                                            AppLog.logException(e);
                                            Toast.makeText(activity, "Ошибка при открытии файла",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        ));
                        // Delete is offered only for downloaded files and not for upload records.
                        if (!work.isRemote) {
                            menu.add(new ContextMenuPopup.ContextMenuItem(
                                    "@drawable;vmg_empty;vmg_context_menu_delete",
                                    TextUtils2.getAppString(R.string.action_downloaded_file_delete),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The file is checked again when the entry is tapped,
                                            // because it may have gone since the menu was built.
                                            if (loaded.file == null || !loaded.file.exists()) {
                                                return;
                                            }
                                            ComplaintDialogButton dlg = new ComplaintDialogButton("Загруженные файлы",
                                                    "Удалить файл?", 2, -1);
                                            DialogActivity.showDialog(activity, dlg, new ComplaintDialogButton.ChoiceListener() {
                                                @Override
                                                public void onChoiceSelected(ComplaintDialogButton dlg, int b) {
                                                    if (b == 2) {
                                                        try {
                                                            // Everything is checked once more after
                                                            // confirmation, because the file or its state may
                                                            // have changed while the dialog was open. Only then
                                                            // is the file deleted, its name removed from
                                                            // ReplaceChecker, and the list reloaded.
                                                            if (loaded.file != null && loaded.file.exists() && loaded.isOnDevice()
                                                                    && !loaded.isRemote) {
                                                                loaded.file.delete();
                                                                ReplaceChecker.remove(loaded.fileName);
                                                                reloadItems();
                                                            }
                                                        } catch (Exception e) {
                                                            AppLog.logException(e);
                                                            Toast.makeText(activity, "Ошибка при удалении файла",
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            }, false);
                                        }
                                    }
                            ));
                        }
                    }

                    // The screen size and the activity's top and bottom insets are passed to
                    // ContextMenuPopup.show with the anchor view.
                    Point asize = activity.getScreenSize();
                    int w = asize.x;
                    int h = asize.y;
                    ContextMenuPopup.show(menu,
                            activity,
                            v,
                            w,
                            h,
                            activity.getTopInset(),
                            activity.getBottomInset(),
                            false);
                }
            };

            // The transcript mode is disabled so the list does not scroll to the bottom when the
            // data changes. The divider is removed.
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            listView.setDivider(null);
            ListViewStyler.apply(listView, activity, true);
            // The adapter receives the shared items list and the two click listeners, onOpen and
            // onMenu.
            itemAdapter = new WebdavResAdapter2(activity, items, onOpen, onMenu, true);
            listView.setAdapter(itemAdapter);
        }
    }

    /**
     * With items present, the loading panel is hidden and the empty and footer panels are shown.
     * With no items, the reverse applies.
     */
    private void updateVisibility() {
        boolean visible = items != null && items.size() > 0;
        if (loadingPanel != null) {
            loadingPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (emptyPanel != null) {
            emptyPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (footerPanel != null) {
            footerPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * loadItems does its disk and database work on the calling thread. Only the list update, the
     * adapter notify and the visibility change are posted to the UI thread.
     */
    private void reloadItems() {

        // Локальная переменная для анонимного класса
        final ArrayList<DownloadItem> loaded = loadItems();
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                // Clearing and adding to the same list keeps the adapter's reference valid.
                // notifyDataSetChanged then redraws the rows.
                items.clear();
                items.addAll(loaded);
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
                updateVisibility();
            }
        });
    }

    // активные задачи загрузки файлов с сервера
    public static HashMap<String, BaseTask> cacheTasks = new HashMap<String, BaseTask>();

    /**
     * Добавление загрузки файла
     * @param uid - идентификатор
     * @param task - ссылка на фоновую задачу
     */
    public static void addCacheTask(String uid, BaseTask task) {
        // Null arguments and tasks other than DownloadFileTask are ignored, with nothing stored
        // and no message sent.
        if (uid == null || task == null) {
            return;
        }
        if (!(task instanceof WebDavActions.DownloadFileTask)) {
            return;
        }
        // The map entry goes in before the table row. A reload triggered by the message below then
        // finds the task active and keeps the queued row at state 0.
        DownloadsController.cacheTasks.put(uid, task);

        String attmUid = ((WebDavActions.DownloadFileTask)task).getAttachmentUid();
        String streamUid = ((WebDavActions.DownloadFileTask)task).getStreamUid();
        String url = ((WebDavActions.DownloadFileTask)task).getUrl();
        // Inserts a type 1 row in state 0, stamped with the current time in seconds, and then asks
        // listeners to reload.
        DbQueries.downloadsTable.insert(uid, 1, attmUid, 0, streamUid, url, System.currentTimeMillis() / 1000L);

        EventBus.sendMessage(179);
    }

    // активные задачи выгрузки файлов на сервер
    public static HashMap<String, BaseTask> pendingTasks = new HashMap<String, BaseTask>();

    /**
     * Добавление выгрузки файла на сервер в реестр pendingTasks
     * @param task - ссылка на фоновую задачу
     */
    public static void addPendingTask(BaseTask task) {
        // Null tasks and tasks other than UploadFileTask are ignored.
        if (task == null) {
            return;
        }
        if (!(task instanceof WebDavActions.UploadFileTask)) {
            return;
        }
        String attmUid = ((WebDavActions.UploadFileTask) task).getAttachmentUid();
        // Registered under the attachment uid, which is also the key that cancelTaskDownload
        // removes.
        DownloadsController.pendingTasks.put(attmUid, task);
        String url = ((WebDavActions.UploadFileTask)task).getUrl();
        String tag = ((WebDavActions.UploadFileTask)task).getTag();
        String streamUid = ((WebDavActions.UploadFileTask)task).getStreamUid();
        // Inserts a type 0 row in state 0, stamped with the current time in seconds, and then
        // posts message 179.
        DbQueries.downloadsTable.insert(url, 0, streamUid, 0, attmUid, tag, System.currentTimeMillis() / 1000L);

        EventBus.sendMessage(179);
    }

    /**
     * Returns true only for message 179, which it handles by reloading. Other messages return
     * false so they can be handled elsewhere.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 179:
                this.reloadItems();
                return true;
        }
        return false;
    }

    public void onStart() {

        // Only the first onStart of an instance loads the list. Later reloads come from message
        // 179 or from the clear and delete actions.
        if (!refreshing) {
            refreshing = true;
            this.reloadItems();

        }
    }

    public void onStop() {

    }

    private LinearLayout containerPanel;
    private LinearLayout emptyPanel;
    private LinearLayout footerPanel;
    private TextView clearButton;
    private ListView listView;
    private LinearLayout loadingPanel;
    private LinearLayout headerPanel;
    private TextView titleView;

    /**
     * Any of the views may be null, and every use checks for that. The fields are assigned first
     * because bindListView reads them.
     */
    public void bindViews(LinearLayout containerPanel, LinearLayout emptyPanel, LinearLayout footerPanel, TextView clearButton,
            ListView listView, LinearLayout loadingPanel,
            LinearLayout headerPanel, TextView titleView) {

        this.containerPanel = containerPanel;
        this.emptyPanel = emptyPanel;
        this.footerPanel = footerPanel;
        this.clearButton = clearButton;
        this.listView = listView;
        this.loadingPanel = loadingPanel;
        this.headerPanel = headerPanel;
        this.titleView = titleView;

        // When called after a load, the adapter is created over the already filled list, so the
        // order of bindViews and onStart does not matter for the contents.
        bindListView();
    }
}
