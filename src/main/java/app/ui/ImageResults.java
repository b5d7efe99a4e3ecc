/*
 * Gathers image URIs returned by a camera capture or a picker intent into a map from URI to MIME
 * type, and reports the outcome as a status code. A camera result is read from the file path
 * recorded for the request code, and only if that file exists. A picker result comes from the
 * intent's data URI or, when that is absent, from its ClipData items. errorMessage turns the codes
 * 0 and -1 to -4 into user text.
 */
package app.ui;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import app.session.SessionManager;
import ru.talvovan.app_288000054297.utils.CameraUtils;

public class ImageResults {
    // результат загрузки изображений из Intent или с камеры
    // loadImageUris - загружает фотки в mapUriMime через внешний Context
    public static int loadImageUris(Context context, Map<Object, String> mapUriMime, Intent imageIntent, boolean cameraDataAvailable, int imageRequestCode) {
        if ((context == null) || (mapUriMime == null))
            return -1;

        // The map is cleared after the argument check, so -1 leaves the caller's map untouched and
        // every later code leaves it cleared or refilled.
        mapUriMime.clear();

        ArrayList<Uri> listUri = new ArrayList<>();

        if (cameraDataAvailable) {
            // пришедшие данные с камеры планируем извлечь из сохраненных uri в момент открытия камеры

            String imagePath = CameraUtils.getRequestPath(imageRequestCode);
            // A missing path or file leaves the list empty, giving -2.
            if (imagePath != null) {
                File photo = new File(imagePath);
                if (photo.exists()){
                    Uri photoUri = CameraUtils.getUriForFile(photo);
                    if (photoUri != null)
                        listUri.add(photoUri);
                }
            }
        } else {
            // стандартный способ получения изображений - работаем с Intent

            try {
                // A single data URI takes priority, and ClipData is read only when it is absent.
                if ((imageIntent != null) && (imageIntent.getData() != null)){
                    Uri uri = imageIntent.getData();
                    if (uri != null)
                        listUri.add(uri);
                } else {

                    // несколько изображений приходят через ClipData, доступный начиная с API 16
                    ClipData clipData = null;
                    // A null intent ends with -2 on any API level, because no URI gets added.
                    if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
                        clipData = imageIntent.getClipData();
                    if (clipData != null){
                        for(int i = 0; i < clipData.getItemCount(); i++){
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            listUri.add(uri);
                        }
                    }
                }
            }
            catch (Exception exc)
            {
                AppLog.logException(exc);
            }
        }

        // Neither source yielded a URI.
        if (listUri.size() == 0)
            return -2;

        try {
            ContentResolver cr = context.getContentResolver();
            for(int i = 0; i < listUri.size(); i++){
                Uri uri = listUri.get(i);
                // URIs whose type cannot be found are recorded as image/jpeg. A duplicate URI
                // collapses into one map entry.
                String mimeType = CameraUtils.getMimeType(uri, cr, "image/jpeg");
                mapUriMime.put(uri, mimeType);
            }
        }
        catch (Exception exc)
        {
            AppLog.logException(exc);
            // Any failure while reading types discards the whole result with -3, even if part of
            // the map was filled.
            return -3;
        }

        if (mapUriMime.size() == 0){
            return -4;
        }

        return 0;
    }

    /** The images of a picker or camera result into map (uri -> mime type); returns loadImageUris' code. */
    public static int collect(Context context, Map<Object, String> map, Intent intent, boolean fromCamera, int requestCode) {
        return loadImageUris(context, map, intent, fromCamera, requestCode);
    }

    public static String getErrorText(int retCode) {
        return errorMessage(retCode);
    }

    /**
     * Codes 0 and any code not listed give an empty string.
     */
    public static String errorMessage(int retCode){
        String ret = "";
        switch (retCode) {
            case 0:
                ret = "";
                break;
            case -1:
                ret = "Ошибка в параметрах";
                break;
            case -2:
                ret = "Не удалось получить ссылки на изображения";
                break;
            case -3:
                ret = "Ошибка получения типа изображений";
                break;
            case -4:
                ret = "Не удалось получить изображения";
                break;
        }
        return ret;
    }
}
