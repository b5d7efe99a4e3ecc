package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.apps.MessageSubscriber;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.session.ImageBuffer;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.utils.CameraUtils;

public class AttachmentSender {

    /**
     * SendRequest.status holds one of these two values, and isSuccess compares it against
     * successStatus; sendMessage and UploadTask set failureStatus whenever any step records an
     * error.
     */
    public static int successStatus = 0, failureStatus = -1;

    /**
     * Result object built by sendMessage, possibly amended by UploadTask.onPostExecute, and then
     * posted exactly once on EventBus.
     */
    public static class SendRequest {
        public int status = 0, errorCode = 0;
        public int pendingId = -1;
        public String resultText, messageText;
        public boolean hasAttachments;

        public boolean isSuccess() {
            return status == AttachmentSender.successStatus;
        }
    }

    public static void sendMessage(int pageId, String grouped, String messageText, LinkedHashMap<Object, String> attachments, LinkedHashMap<Uri, String> uploadFiles, Context context) {
        ContentResolver contentResolver = null;
        String error = null;
        int imageCount = 0;

        OutboxQueue outbox = OutboxQueue.getInstance();

        if (attachments != null && attachments.size() > 0) {
            // One id is taken per call, so every record enqueued by this send shares the same
            // messageId.
            int messageId = MessageSubscriber.instance.nextIncrementId();
            for(Map.Entry<Object , String> item : attachments.entrySet()) {
                Object currObj = item.getKey();
                if (currObj == null) continue;

                // The resolver is fetched lazily on the first non-null key and reused for the rest
                // of the loop.
                if (contentResolver == null) {
                    contentResolver = context.getContentResolver();
                }

                // Buffered image: the key selects a database row whose third column (index 2)
                // holds the bytes. If no row matches, nothing is enqueued, nothing is counted and
                // no error is set.
                if (currObj instanceof String && ((String)currObj).startsWith("localbuf://")) {
                    String imageCacheKey = ((String)currObj);
                    Cursor cursor = null;
                    try {
                        String query = DbQueries.AvatarQueries.getLocalKey(imageCacheKey);
                        cursor = DatabaseHelper.rawQuery(query);
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            byte[] bytes = cursor.getBlob(2);

                            // The record is built before the row is deleted, so the bytes are
                            // already in memory when the cache entry goes away.
                            String recordKey = CacheManager.buildCacheRecord("MSGS", 2, pageId, messageId, 0, item.getValue(),bytes);
                            //clean imageCache
                            DatabaseHelper.exec(DbQueries.AvatarQueries.toDeleteKey(imageCacheKey));
                            //enqueue
                            outbox.enqueue(recordKey, recordKey);
                            imageCount++;
                        }
                    } finally {
                        if(cursor != null) cursor.close();
                    }

                    continue;
                }

                if (currObj instanceof Uri) {
                    Uri currentUri = (Uri) currObj;
                    String content = "";
                    try {
                        InputStream imageStream = contentResolver.openInputStream(currentUri);

                        String ext, mimeType = item.getValue();
                        // The extension is derived from the mime type value: "image/png" gives
                        // "png" and selects PNG, "image/jpeg" gives "jpeg" and stays JPEG, and a
                        // null mime type gives "" and then falls back to "jpg".
                        ext = mimeType == null ? "" : mimeType.replace("image/", "");
                        if (ext.length() == 0) ext = "jpg";

                        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                        if (ext.toLowerCase().contains("png")) {
                            compressFormat = Bitmap.CompressFormat.PNG;
                        }
                        // content keeps the raw mime type; it is passed to the cache record and
                        // echoed in the error logs.
                        content = item.getValue();

                        // The image is scaled with the 1600 limit in the chosen format. A null
                        // result records an error and skips to the next attachment without
                        // enqueuing anything.
                        InputStream outputStream = DisplayUtils.scaleImageStream(imageStream, 1600, compressFormat);
                        if (outputStream == null) {
                            error = "Ошибка отправки - не прикрепилось изображение";
                            continue;
                        }
                        ImageBuffer imageBuffer = new ImageBuffer();
                        try {
                            imageBuffer.setStream(outputStream);
                            imageBuffer.setQuality(0);
                            byte[] bufferBytes = imageBuffer.toBytes();

                            String recordKey = CacheManager.buildCacheRecord("MSGS", 2, pageId, messageId, 0, content, bufferBytes);
                            outbox.enqueue(recordKey, recordKey);
                            imageCount++;
                        } catch (Exception e) {
                            AppLog.logException(e);
                            AppLog.logError("OUMF",
                                    String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                            currentUri.getPath(), ext, TextUtils2.defaultIfNull(content, "(null)")));
                            error = "Ошибка отправки - не прикрепилось изображение";
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.logError("OUMF",
                                String.format("getattachments except processing image obj=%s content=%s",
                                        currObj.toString(), TextUtils2.defaultIfNull(content, "(null)")));
                        // The outer catch covers opening the stream and scaling, so a Uri that
                        // cannot be read yields a different message than a failure while buffering
                        // or enqueuing.
                        error = "Ошибка отправки - не сформировалось сообщение";
                    }
                }
            }
        }

        // The group is marked as sending whether or not an attachment failed.
        outbox.markSending(grouped);
        SendRequest request = new SendRequest();
        request.status = error == null ? successStatus: failureStatus;
        request.errorCode = pageId;
        request.messageText = messageText;
        request.hasAttachments = imageCount > 0;

        // finishTask makes sure the event is posted once: either here, or later by UploadTask when
        // uploads are started.
        boolean finishTask = true;

        if (error != null) {
            request.resultText = error;
        }
        else {
            // The result text comes from the outbox only on success; on error it is the last error
            // message and no upload is started.
            request.resultText = outbox.getResultText();
            if (uploadFiles != null && uploadFiles.size() != 0) {
                finishTask = false;
                new UploadTask(uploadFiles, context, request).execute();
            }
        }

        if (finishTask) {
            EventBus.post(182, 0, 0, request);
        }
    }

    /**
     * Runs uploads off the UI thread and shows progress around them. The fields below are shared
     * between doInBackground, uploadFile, parseResponse and onPostExecute, and accumulate across
     * the files of one run.
     */
    public static class UploadTask extends BaseTask {
        LinkedHashMap<Uri, String> attachments;
        Context context;
        SendRequest request;

        String errorMessage = null;

        /**
         * filesJson gets one descriptor per successful upload. deleteUrls lists the server delete
         * links used to roll back when a later file fails.
         */
        JSONArray filesJson = new JSONArray();
        ArrayList<String> deleteUrls = new ArrayList<>();
        int uploadedCount = 0;

        public UploadTask(LinkedHashMap<Uri, String> attachments, Context context, SendRequest request) {
            super();

            this.attachments = attachments;
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            String msg = "Загрузка";
            if (attachments != null && attachments.size() > 0) {
                // The progress text picks the singular word for exactly one file and the plural
                // word for several.
                msg = String.format("%s %s", msg, attachments.size() == 1 ? "файла" : "файлов");
            }
            CrashMarker.showProgress(msg);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            errorMessage = null;

            ContentResolver contentResolver = null;

            for(Map.Entry<Uri, String> item : attachments.entrySet()) {
                if (contentResolver == null) {
                    contentResolver = context.getContentResolver();
                }

                // On the first failing file, the files already uploaded are deleted on the server
                // and the loop stops, so no later file is attempted and errorMessage keeps the
                // failure reason.
                if (!uploadFile(item.getKey(), item.getValue(), contentResolver)) {
                    deleteUploadedFiles();
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            CrashMarker.hideProgress();

            // An empty error string counts as no error.
            if (errorMessage != null && errorMessage.length() > 0) {
                request.status = failureStatus;
                request.resultText =  errorMessage;
            }
            else {
                String json = "";
                if (filesJson.length() > 0) {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("files", filesJson);
                        json = jsonObj.toString();
                    } catch (Exception e) { }
                }

                if (json.length() > 0) {
                    // For example, a resultText of "hi" with one upload becomes
                    // "hi[files_json]{"files":[{...}]}[/files_json]"; with no uploads the text is
                    // left unchanged.
                    json = String.format("[files_json]%s[/files_json]", json);
                    request.resultText = String.format("%s%s", request.resultText, json);
                }
            }

            EventBus.post(182, 0, 0, request);
        }

        private boolean uploadFile(Uri uri, String bufferFileName, ContentResolver contentResolver) {
            // A missing Uri, file name or resolver fails the file before any network work is done.
            if (uri == null || bufferFileName == null || contentResolver == null) {
                errorMessage = "Недостаточно параметров для загрузки файла";
                return false;
            }

            String mimeType = CameraUtils.getMimeType(uri, contentResolver, ""), urlstr;
            // The upload URL comes from AppConfig, with session values filled in by
            // SessionManager.fillTemplate.
            urlstr = SessionManager.fillTemplate(AppConfig.getUploadUrl());

            // The same boundary string must appear in the Content-Type header and in every part
            // written below.
            String boundary = createBoundary();

            try {
                AppLog.logError("FILEUPLOADTEST", "start >>>");

                URL url = new URL(urlstr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // This local stream shadows the task's request field inside this method.
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                MultipartWriter.writeBoundary(request, boundary);

                InputStream imageStream = contentResolver.openInputStream(uri);

                // If URL-encoding fails, the raw file name is sent as the filename.
                String encodedFileName = bufferFileName;
                try {
                    encodedFileName = URLEncoder.encode(bufferFileName, "utf-8");
                } catch (Exception ex) {

                }

                MultipartWriter.writeFilePart(
                        request,
                        boundary,
                        String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"", encodedFileName),
                        mimeType, imageStream, false
                );

                MultipartWriter.writeClosing(request, boundary);

                // Reading the response code completes the request; only HTTP 200 is accepted, and
                // any other code is logged together with the response headers.
                int returnCode = connection.getResponseCode();
                if (returnCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный ответ от сервера";

                    AppLog.logError("SMTUWVAH", String.format("response_code=%d url=%s", returnCode, urlstr));
                    AppLog.logResponseHeaders(connection);
                    return false;
                }

                AppLog.logError("FILEUPLOADTEST", "<<< finish");

                // The upload counts as successful only if the response body passes parseResponse.
                return parseResponse(TextUtils2.readStreamAsString(connection.getInputStream()));
            } catch (Exception ex) {
                // Any exception while connecting, writing or reading fails this file with a
                // message that names it.
                errorMessage = String.format("Ошибка загрузки файла \"%s\"", bufferFileName);
                AppLog.logException(ex);
                AppLog.logErrorWithThrowable("SMTUWVAH", String.format("exception while uploading file %s", bufferFileName), ex);
                return false;
            }
        }

        /**
         * Builds the multipart boundary from the current time in UTC, formatted down to
         * milliseconds, after a fixed prefix.
         */
        private static String createBoundary() {
            DateFormat df = new SimpleDateFormat("mmddyyhhmmssSSS");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return String.format("----bimuploadfile%s", df.format(new Date()));
        }

        /**
         * Accepts only a JSON body whose status is "success", compared case-insensitively, and
         * that has a non-empty name, a positive size and non-empty info, direct and delete URLs. A
         * valid body is turned into one descriptor appended to filesJson; any other body sets
         * errorMessage and returns false.
         */
        public boolean parseResponse(String html) {
            Map<String, String> values = new HashMap<>();

            try {
                JSONObject jsonResponse = new JSONObject(html);
                String status = JsonUtils.getString(jsonResponse, "status", "");
                if (status.toLowerCase().equals("success")) {
                    String name = JsonUtils.getString(jsonResponse, "name", null);
                    if (name == null || name.length() == 0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }

                    // The name is converted with toUtf8 and then URL-decoded before its extension
                    // is taken and it is stored.
                    name = TextUtils2.urlDecode(TextUtils2.toUtf8(name));

                    int size = JsonUtils.getInt(jsonResponse, "size", 0);
                    if (size <= 0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }

                    String info_url = JsonUtils.getString(jsonResponse, "info_url", null);
                    if (info_url == null || info_url.length() == 0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }

                    String direct_url = JsonUtils.getString(jsonResponse, "direct_url", null);
                    if (direct_url == null || direct_url.length() == 0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }

                    String delete_url = JsonUtils.getString(jsonResponse, "delete_url", null);
                    if (delete_url == null || delete_url.length() == 0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }
                    // The delete URL is recorded before the descriptor is built, so this file is
                    // included if a later failure triggers a rollback.
                    deleteUrls.add(delete_url);

                    String ext = TextUtils2.getFileExtension(name);

                    JSONObject currJson = new JSONObject();
                    currJson.put("file_url", direct_url);
                    currJson.put("file_info_url", info_url);
                    currJson.put("file_name", name);
                    currJson.put("file_ext", ext);
                    currJson.put("file_size", size);
                    currJson.put("file_delete", delete_url);
                    filesJson.put(currJson);

                    ++uploadedCount;

                    return true;
                } else {
                    // The server's errorText is used when present; otherwise a default message is
                    // used.
                    errorMessage = JsonUtils.getString(jsonResponse, "errorText", "Не удалось загрузить файл");
                }
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.logErrorWithThrowable("CBCNA", "error parseResponse()=" + html, e);
                // A body that is not valid JSON is logged in full and reported as a bad response
                // format.
                errorMessage = "Неправильный формат ответа";
            }

            return false;
        }

        /**
         * Sends a GET to the delete endpoint derived from each recorded URL. Null entries and any
         * failure are skipped silently, so the rollback never raises an error and never changes
         * errorMessage.
         */
        private void deleteUploadedFiles() {
            for(int idx = 0; idx < deleteUrls.size(); ++idx) {
                String currUrl = deleteUrls.get(idx);

                if (currUrl == null) continue;

                try {
                    String urlstr = SessionManager.fillTemplate(AppConfig.getDeleteUrl(currUrl));

                    URL url = new URL(urlstr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    UserAgentHelper.applyUserAgent(connection);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setUseCaches(false);

                    int returnCode = connection.getResponseCode(); // выполнить запрос
                } catch (Exception ex) {

                }

            }
        }

    }
}
