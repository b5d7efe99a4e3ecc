/*
 * Manages temporary image files under the app's external Pictures directory and builds the intents
 * that fill or read them. For camera capture, createImageFileForRequest makes a JPEG in
 * request_shared and remembers its path by request code. getUriForFile turns that file into a
 * FileProvider content URI under the <package>.android.fileprovider authority, and the openCamera
 * methods pass the URI as EXTRA_OUTPUT with request code 12, so getRequestPath(12) returns the
 * photo's path afterwards. Sharing and chooser images go to temporary_shared and
 * temporary_chooser, which the clear methods empty. getMimeType resolves a type through a chain of
 * fallbacks that ends at the caller's default.
 */
package ru.talvovan.app_288000054297.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import app.session.SessionManager;

import app.text.TextUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import app.forum.BaseFragment;
import app.ui.AppLog;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;

public class CameraUtils {
    //----------------------------------------------------------------------------------------------
    private static HashMap<Integer, String> requestPaths = new HashMap<Integer, String>();

    /**
     * FileProvider that answers a query asking for just the orientation column with one row
     * holding 0, and passes every other query to FileProvider. The base FileProvider fills only
     * display name and size, so without this override a reader asking for orientation would get no
     * value.
     */
    public static class CustomFileProvider extends FileProvider {
        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            if (projection != null && projection.length == 1 && "orientation".equals(projection[0])) {
                // A one-row cursor with the same single column, so the reader sees orientation 0,
                // meaning no rotation.
                MatrixCursor cursor = new MatrixCursor(projection, 1);
                cursor.addRow(new Integer[]{Integer.valueOf(0)});
                return cursor;
            } else {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    public static void clearChooserDirectory() {
        clearDirectory("temporary_chooser");
    }
    //----------------------------------------------------------------------------------------------
    public static void clearDirectory(String subDirName) {
        // A blank name is rejected and nothing is deleted.
        if (TextUtils2.isBlank(subDirName)) {
            return;
        }

        try {
            Context context = ApplicationCustom.getAppContext();
            if (context == null) {
                return;
            }

            File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File targetDir = new File(picturesDir, subDirName);

            if (!targetDir.exists()) {
                return;
            }

            // Paths are collected first and deleted in a second pass. Only plain files directly in
            // the folder are removed; subfolders and their contents stay.
            ArrayList<String> fsItemNames = new ArrayList<>();
            for (File child : targetDir.listFiles()) {
                if (child.exists() && !child.isDirectory()) {
                    fsItemNames.add(child.getAbsolutePath());
                }
            }

            for (int i = 0; i < fsItemNames.size(); ++i) {
                String fsItemName = fsItemNames.get(i);
                File file = new File(fsItemName);
                if (file.exists()) {
                    // The result of delete is ignored, so a file that cannot be removed stays with
                    // no log entry.
                    file.delete();
                }
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("SHAREIMG", "!!! clearDirectory except", e);
        }
    }
    //----------------------------------------------------------------------------------------------
    public static void clearSharedDirectory() {
        clearDirectory("temporary_shared");
    }
    //----------------------------------------------------------------------------------------------
    public static void clearAllTempFiles() {
        // Clears request images first, then temporary_shared, then temporary_chooser. Each step
        // catches its own errors, so one failure does not stop the later steps.
        clearTempRequestImages();
        clearSharedDirectory();
        clearChooserDirectory();
    }
    //----------------------------------------------------------------------------------------------
    public static void clearTempRequestImages() {
        try {
            Context context = ApplicationCustom.getAppContext();
            if (context == null) {
                return;
            }

            ArrayList<String> fsItemNames = new ArrayList<>();
            File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            for (File file : picturesDir.listFiles()) {
                // Only files directly in Pictures whose name starts with file_ are collected;
                // other files there are left untouched.
                if (file.exists() && !file.isDirectory() && file.getName().startsWith("file_")) {
                    fsItemNames.add(file.getAbsolutePath());
                }
            }

            // Everything directly inside request_shared, where createImageFileForRequest writes,
            // is collected whatever its name.
            File sharedRequestImgsDir = new File(picturesDir, "request_shared");
            if (sharedRequestImgsDir.exists()) {
                for (File file : sharedRequestImgsDir.listFiles()) {
                    if (file.exists() && !file.isDirectory()) {
                        fsItemNames.add(file.getAbsolutePath());
                    }
                }
            }

            for (int i = 0; i < fsItemNames.size(); ++i) {
                String fsItemName = fsItemNames.get(i);
                File file = new File(fsItemName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("SHAREIMG", "!!! clearTempRequestImgsDirectory except", e);
        }
    }
    //----------------------------------------------------------------------------------------------
    public static File createImageFileForRequest(int requestCode) {
        File result = null;
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            return null;
        }

        // For example, request code 12 at 1000 ms gives the prefix file_12_1000. createTempFile
        // then appends random digits and .jpg, so repeated calls always get a new file.
        String imageFileName = String.format("file_%d_%d", requestCode, System.currentTimeMillis());
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File dir = new File(picturesDir, "request_shared");
        // The result of mkdirs is not checked; if the folder is still missing, createTempFile
        // throws and the method returns null.
        dir.mkdirs();
        try {
            result = File.createTempFile(imageFileName, ".jpg", dir);

            String path = result.getAbsolutePath();
            // The path is recorded only after the file was created, so getRequestPath returns the
            // newest successful file for this code.
            requestPaths.put(requestCode, path);
        }
        catch (Exception e) {
            // Failures are not logged here and show up only as the null return.
            result = null;
        }

        return result;
    }
    //-----------------------------------------------------------------------------------------------
    public static File createImageFileForChooser() {
        Context context = ApplicationCustom.getAppContext();

        try {
            String imageFileName = String.format("tmp_chooser_img_%d", System.currentTimeMillis());
            File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            File dir = new File(picturesDir, "temporary_chooser");
            dir.mkdirs();

            // A null context throws inside this try, so the method logs the error and returns null
            // instead of crashing.
            return File.createTempFile(imageFileName, ".jpg", dir);
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("CHOOSERIMG", "!!! createImageFileForChooser except", e);
            return null;
        }
    }
    //----------------------------------------------------------------------------------------------
    public static File createSharingFileFromBitmap(Bitmap bitmap) {
        File result = null;
        Context context = ApplicationCustom.getAppContext();
        if (context == null || bitmap == null) {
            return result;
        }

        try {
            String imageFileName = String.format("tmp_share_img_%d", System.currentTimeMillis());
            File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            File dir = new File(picturesDir, "temporary_shared");
            dir.mkdirs();

            result = File.createTempFile(imageFileName, ".jpg", dir);

            OutputStream fOut = new FileOutputStream(result);
            try {
                // Quality 100 is the highest JPEG setting. The finally block closes the stream
                // even if compression throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            }
            finally {
                fOut.close();
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.logErrorWithThrowable("SHAREIMG", "!!! createTempFileFromBitmapForSharing except", e);
            // On any failure the caller gets null, though a partly written file may remain in
            // temporary_shared until clearSharedDirectory runs.
            result = null;
        }

        return result;
    }
    //----------------------------------------------------------------------------------------------
    public static String getRequestPath(int requestCode) {
        // Returns null if createImageFileForRequest has not succeeded for this code in the current
        // process.
        return requestPaths.get(requestCode);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * объект, позволяющий использовать внешнее хранилище для получения фото с помощью свойства EXTRA_OUTPUT
     */
    public static Uri getUriForFile(File file) {
        Uri result = null;
        if (file == null) {
            return result;
        }

        try {
            Context context = ApplicationCustom.getAppContext();
            // The authority must match the FileProvider declared for this package; for example,
            // package com.example gives com.example.android.fileprovider. FileProvider throws
            // IllegalArgumentException for a file outside its configured paths, which the catch
            // turns into null.
            String authority = String.format("%s.android.fileprovider", context.getPackageName());
            Uri tempUri = FileProvider.getUriForFile(context, authority, file);
            result = tempUri;
        }
        catch (Exception e) {
            AppLog.logException(e);
            result = null;
        }

        return result;
    }
    //----------------------------------------------------------------------------------------------
    public static String getMimeType(Uri uri, ContentResolver contentResolver, String defValue) {
        // A null URI returns null, not defValue.
        if (uri == null) {
            SessionManager.logEvent("MIME", "no uri");
            return null;
        }

        //----------------------------------------

        SessionManager.logEvent("MIME", String.format("get type for uri=\"%s\"", uri.toString()));

        //----------------------------------------

        String result = null;
        // Step 1: for content URIs, ask the ContentResolver. The provider may return null or
        // throw, and both cases fall through to the next step.
        if (result == null && contentResolver != null && uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            try {
                result = contentResolver.getType(uri);
                SessionManager.logEvent("MIME", "content mime=" + TextUtils2.defaultIfNull(result, "(null)"));
            }
            catch (Exception e) {
                SessionManager.logEvent("MIME", "content mime !!! except -> " + e.getMessage());
                result = null;
            }
        }

        //----------------------------------------

        if (result == null) {
            try {
                // Step 2: inJustDecodeBounds reads only the image header, so no pixel memory is
                // allocated. outMimeType stays null when the data is not a decodable image.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                // Schemes the resolver can open are read as a stream; anything else, such as a
                // bare path, is decoded from uri.getPath().
                if (contentResolver != null && uri.getScheme() != null && (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) || uri.getScheme().equals(ContentResolver.SCHEME_FILE) || uri.getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE))) {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    try {
                        BitmapFactory.decodeStream(inputStream, null, o);
                    }
                    finally {
                        inputStream.close();
                    }
                }
                else {
                    BitmapFactory.decodeFile(uri.getPath(), o);
                }
                result = o.outMimeType;
                SessionManager.logEvent("MIME", "bitmapfactory mime=" + TextUtils2.defaultIfNull(result, "(null)"));
            }
            catch (Exception e) {
                SessionManager.logEvent("MIME", "bitmapfactory mime !!! except -> " + e.getMessage());
                result = null;
            }
        }

        //----------------------------------------

        if (result == null) {
            // Step 3: guess from the extension in the URI string; for example, ".../photo.JPG"
            // gives JPG, which is lowercased to jpg and mapped to image/jpeg.
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (ext != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                result = mime.getMimeTypeFromExtension(ext.toLowerCase());
                SessionManager.logEvent("MIME", "extension mime=" + TextUtils2.defaultIfNull(result, "(null)"));
            }
            else {
                SessionManager.logEvent("MIME", "extension mime extension=null");
            }
        }

        //----------------------------------------

        if (result == null) {
            SessionManager.logEvent("MIME", "no mime => defValue=" + TextUtils2.defaultIfNull(defValue, "(null)"));
            // Step 4: the caller's default is used only when every earlier source failed, and it
            // may itself be null.
            result = defValue;
        }

        return result;
    }
    //----------------------------------------------------------------------------------------------
    public static void openCameraForFragment(BaseFragment baseFragment, String logTag, String fragmentHumanName) {
        if (baseFragment == null) {
            return;
        }

        //--------------------------------------------

        logTag = TextUtils2.defaultIfNull(logTag, "no_tag");

        AppLog.logInfo(logTag, "before openCamera");

        fragmentHumanName = TextUtils2.defaultIfNull(fragmentHumanName, "Фрагмент");

        // The same request code 12 is used for the file and for the started activity, which ties
        // the camera result to the path stored in requestPaths.
        File imageFile = createImageFileForRequest(12);
        if (imageFile != null) {
            Uri uri = getUriForFile(imageFile);
            if (uri != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // From Android 11, package visibility limits resolveActivity, so the check is
                // skipped there. A missing camera app then shows up as an exception from the start
                // call, which the catch below handles.
                boolean have = SessionManager.isSdkAtLeast(Build.VERSION_CODES.R);
                if (!have) {
                    have = (intent.resolveActivity(baseFragment.getHostActivity().getPackageManager()) != null);
                }
                if (have) {
                    // EXTRA_OUTPUT makes the camera app write the full-size photo into the
                    // prepared file instead of returning only a thumbnail.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    try {
                        BaseActivity.startActivityForResultFromFragment(baseFragment, intent, 12, "cu:openCamera>fragm");
                    }
                    catch (Exception e) {
                        AppLog.logWarning(logTag, "! openCamera failed !");
                        Toast.makeText(baseFragment.getMainActivity(), "Не удалось открыть камеру", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    AppLog.logWarning(logTag, "! openCamera failed !");
                    Toast.makeText(baseFragment.getMainActivity(), "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                AppLog.logWarning(logTag, "! openCamera failed - no uri for file!");
                Toast.makeText(baseFragment.getMainActivity(), "Не удалось получить ссылку на изображение", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            AppLog.logWarning(logTag, "! openCamera failed - no file!");
            Toast.makeText(baseFragment.getMainActivity(), "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
        }
    }
    //----------------------------------------------------------------------------------------------
    public static void openCameraForActivity(BaseActivity baseActivity, String logTag, String fragmentHumanName) {
        // Follows the same steps as openCameraForFragment, but uses the activity's own package
        // manager and start method, and the activity as the toast context.
        if (baseActivity == null) {
            return;
        }

        //--------------------------------------------

        logTag = TextUtils2.defaultIfNull(logTag, "no_tag");

        AppLog.logInfo(logTag, "before openCamera");

        fragmentHumanName = TextUtils2.defaultIfNull(fragmentHumanName, "Фрагмент");

        File imageFile = createImageFileForRequest(12);
        if (imageFile != null) {
            Uri uri = getUriForFile(imageFile);
            if (uri != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                boolean have = SessionManager.isSdkAtLeast(Build.VERSION_CODES.R);
                if (!have) {
                    have = (intent.resolveActivity(baseActivity.getPackageManager()) != null);
                }
                if (have) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    try {
                        BaseActivity.startActivityForResultFromActivity(baseActivity, intent, 12, "cu:openCamera>act");
                    }
                    catch (Exception e) {
                        AppLog.logWarning(logTag, "! openCamera failed !");
                        Toast.makeText(baseActivity, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    AppLog.logWarning(logTag, "! openCamera failed !");
                    Toast.makeText(baseActivity, "Не удалось открыть камеру", Toast.LENGTH_LONG).show();
                }
            }
            else {
                AppLog.logWarning(logTag, "! openCamera failed - no uri for file!");
                Toast.makeText(baseActivity, "Не удалось получить ссылку на изображение", Toast.LENGTH_LONG).show();
            }
        }
        else {
            AppLog.logWarning(logTag, "! openCamera failed - no file!");
            Toast.makeText(baseActivity, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
        }
    }
    //----------------------------------------------------------------------------------------------
    public static void openGalleryForFragment(BaseFragment baseFragment, short requestCode, String logTag) {
        if (baseFragment == null) {
            return;
        }

        //--------------------------------------------

        logTag = TextUtils2.defaultIfNull(logTag, "no_tag");

        AppLog.logInfo(logTag, "before openGallery");

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        BaseActivity.startActivityForResultFromFragment(baseFragment, intent, requestCode, "cu:openGallery_fragm");
    }
    //----------------------------------------------------------------------------------------------
    public static void openGalleryActivity(BaseActivity baseActivity, int requestCode, String logTag) {
        openGalleryActivityOptions(baseActivity, requestCode, logTag, true);
    }
    //----------------------------------------------------------------------------------------------
    public static void openGalleryActivityOptions(BaseActivity baseActivity, int requestCode, String logTag, boolean useNewIntent) {
        if (baseActivity == null) {
            return;
        }

        //--------------------------------------------

        logTag = TextUtils2.defaultIfNull(logTag, "no_tag");

        AppLog.logInfo(logTag, "before openGallery");

        Intent intent = new Intent(useNewIntent ? Intent.ACTION_PICK : Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            // Same picker setup as the fragment variant; the chosen images arrive in the
            // activity's result under the caller's request code.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        BaseActivity.startActivityForResultFromActivity(baseActivity, intent, requestCode, "cu:openGallery_act");
    }
    //----------------------------------------------------------------------------------------------
}
