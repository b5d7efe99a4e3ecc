package app.session;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.apps.MarkManager;
import app.text.TextUtils2;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.JsonUtils;
import app.ui.MultipartWriter;
import app.ui.UserAgentHelper;

import org.json.JSONObject;

import ru.talvovan.app_288000054297.ApplicationCustom;

public class AttachmentSender extends BaseJob {

    private final String logTag = "SEND_ATTACH";
    private String body = null;
    /**
     * Reset to 0 at the start of each upload, so it only reflects the most recent request.
     */
    public int httpCode = 0;
    public String responseMessage = "";
    public String errorDetail = "";

    public AttachmentSender() {
    }

    public AttachmentSender(int kind, int id) {
        super(kind, id);
    }

    public static boolean isLocalBufferUrl(int format, String url) {
        if (url == null) return false;
        if (format != 4 && format != MarkManager.getOwnerId())
            return false;

        return url.contains("localbuf://");
    }

    private int uploadPendingImages() {
        if (body == null) return 0;

        HashMap<String, String> replacements = new HashMap<String, String>();
        int uploadCount = 0;
        String uploadUrl = SessionManager.fillTemplate(AppConfig.isSpecialBuild());
        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(body);
        while (!scanner.isEnd()) {
            scanner.readUntilString("localbuf://");
            if (scanner.isEnd()) break;
            String imgId = scanner.readUntilString("/");
            // An empty id is skipped and not counted.
            if (imgId == null || imgId.isEmpty()) continue;

            String imgUrl = "localbuf://" + imgId + "/";
            uploadCount++;
            String newUrl = uploadImage(imgUrl, uploadUrl);
            if (TextUtils2.isNullOrEmpty(newUrl)) {
                this.result = -19;
                return 0;
            }
            replacements.put(imgUrl, newUrl);
        }

        // Replacements are applied only after every upload has succeeded. Each replaced reference
        // also runs the cache statement built by getCachePath, which is logged first.
        for (Map.Entry<String, String> rep : replacements.entrySet()) {
            this.body = this.body.replace(rep.getKey(), rep.getValue());
            String query = DbQueries.AvatarQueries.getCachePath(rep.getKey());
            AppLog.logError("SENDATTACH", query);
            DatabaseHelper.exec(query);
        }

        return uploadCount;
    }

    /**
     * For kind 4 it reads section 1, skipping its first 24 positions. rest is taken before the
     * skip, hence rest minus 24. For the owner kind it reads the rest of section 63. Any other
     * kind leaves body null, so nothing is uploaded.
     */
    private void loadBody() {
        if (this.getKind() == 4) {
            this.buffer.select(1);
            int rest = this.buffer.getRemaining();
            this.buffer.skip(24);
            this.body = this.buffer.readString(rest - 24);
        } else if (this.getKind() == MarkManager.getOwnerId()) {
            this.buffer.select(63);
            this.body = this.buffer.readRest();
        }
    }

    /**
     * Writes the body back where loadBody read it: after the 24 skipped positions of section 1
     * when the format is 4, or into section 63 for the owner kind.
     */
    private void saveBody() {
        if (this.getFormat() == 4) {
            this.buffer.select(1);
            this.buffer.begin();
            this.buffer.skip(24);
            this.buffer.writeString(this.body);
            this.buffer.prepare();
        } else if (this.getKind() == MarkManager.getOwnerId()) {
            this.buffer.writeBits(63, this.body);
            this.buffer.flush();
        }
    }

    /**
     * Looks up the cached row for a local reference. A stored server url in column 1 is returned
     * without uploading. Otherwise the blob in column 2 is posted with the mime from column 3, and
     * the outcome is stored through storeResult whether it succeeded or not. The error text falls
     * back from responseMessage to errorDetail to a fixed message. A missing row sets errorDetail
     * and returns null.
     */
    private String uploadImage(String url, String uploadUrl) {
        Cursor cur = null;
        this.httpCode = 0;
        this.responseMessage = "";
        this.errorDetail = "";
        String cacheKey = DbQueries.AvatarQueries.toKey(url);
        try {
            cur = DatabaseHelper.rawQuery(cacheKey);
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                String serverUrl = cur.getString(1);

                if (!TextUtils2.isNullOrEmpty(serverUrl))
                    return serverUrl;

                byte[] data = cur.getBlob(2);
                String remote = postImage(uploadUrl, cur.getString(3), data);
                String errorMsg = this.responseMessage;
                if (TextUtils2.isNullOrEmpty(remote)) {
                    if (TextUtils2.isNullOrEmpty(errorMsg))
                        errorMsg = this.errorDetail;
                    if (TextUtils2.isNullOrEmpty(errorMsg))
                        errorMsg = "Неизвестная ошибка";
                }

                DbQueries.AvatarQueries.storeResult(url, remote, this.httpCode, errorMsg);
                return remote;
            }
            errorDetail = "изображение отсутствует в базе";
            AppLog.logError(logTag, errorDetail + " " + url);
            return null;
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Posts one image as a multipart form and returns the full url of the first file from the JSON
     * reply, or null. Redirects are not followed, so a redirect counts as a non-200 failure. Any
     * exception, including a reply that is not JSON, ends in the generic errorDetail and null.
     */
    private String postImage(String url, String mime, byte[] data) {
        this.httpCode = 0;
        this.responseMessage = "";
        this.errorDetail = "";
        HttpURLConnection client = null;
        try {
            java.net.URL nurl = new java.net.URL(url);
            client = (HttpURLConnection) nurl.openConnection();
            UserAgentHelper.applyUserAgent(client);
            client.setDoOutput(true);
            client.setInstanceFollowRedirects(false);
            client.setRequestMethod("POST");
            client.setUseCaches(false);
            String str = "1.11.77.2";
            long tm = System.currentTimeMillis();

            // The boundary mixes a fixed string with the current millis so it changes with each
            // request.
            String boundary = String.format("----bimv%safdtre%d", str, tm);
            String contentHeader = String.format("multipart/form-data; boundary=%s", boundary);
            client.setRequestProperty("Content-Type", contentHeader);
            DataOutputStream streamOut = new DataOutputStream(client.getOutputStream());

            MultipartWriter.writeBoundaryStart(streamOut, boundary);

            ApplicationCustom.getAppContext().getContentResolver();
            String ps = "file0";
            String ext = "";
            if (mime != null) {
                // For example, "image/png" gives ext "png" and the file name "photo_0.png", while
                // a null mime or a bare "image/" falls back to jpg.
                ext = mime.replace("image/", "");
            }
            if (ext.length() == 0) ext = "jpg";
            String fileName = String.format("photo_0.%s", ext);
            String psExtra = String.format("filename=\"%1$s\"", fileName);
            String fieldDescription = String.format("Content-Disposition: form-data; name=\"%1$s\"; %2$s", ps, psExtra);
            {
                MultipartWriter.writePart(streamOut, boundary, fieldDescription, mime, data, false);
            }

            MultipartWriter.writeBoundaryEnd(streamOut, boundary);

            this.httpCode = client.getResponseCode();

            // Any code other than 200 is a failure, and the server's message and the code are kept
            // for uploadImage to store.
            if (this.httpCode != HttpURLConnection.HTTP_OK) {
                this.responseMessage = client.getResponseMessage();
                this.errorDetail = String.format("неправильный код ответа = %d", this.httpCode);
                AppLog.logError(logTag, String.format("sending images error url=%s error=%s response=%s", url, this.responseMessage, this.httpCode));
                AppLog.logResponseHeaders(client);
                return null;
            }

            InputStream inputStream = client.getInputStream();
            String response = TextUtils2.readStreamAsString(inputStream);
            HashMap<String, String> params = new HashMap<String, String>();

            JSONObject result = new JSONObject(response);
            JsonUtils.parseInto(null, result, params);
            int status = JsonUtils.getInt(params, "status");
            String uploadUrl = JsonUtils.getString(params, "files[0].full", null);
            // Success needs status 0 and a non-empty files[0].full in the flattened JSON.
            // Otherwise the values of every key containing "error" are joined for the log.
            if (status == 0 && !TextUtils2.isNullOrEmpty(uploadUrl)) {
                return uploadUrl;
            }

            StringBuilder erssb = new StringBuilder();
            for (Map.Entry<String, String> ent : params.entrySet()) {
                String key = ent.getKey();
                if (!key.contains("error")) continue;
                if (erssb.length() > 0) erssb.append(", ");
                erssb.append(ent.getValue());
            }
            String serverError = erssb.toString();
            AppLog.logError(logTag, String.format("sending images error = %s url=%s", (TextUtils2.isNullOrEmpty(serverError) ? "Неизвестная ошибка" : serverError), url));
            AppLog.logError(logTag, String.format("sending images response with error = %s", response));
            return null;
        } catch (java.io.IOException ioex) {
            AppLog.logException(ioex);
            AppLog.logErrorWithThrowable(logTag, String.format("sending images ioexception post urlimg=%s", url), ioex);
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable(logTag, String.format("exception sending post urlimg=%s", url), ex);
        }

        this.errorDetail = "ошибка при отправке изображений на сервер";
        return null;
    }

    /**
     * Null until loadBody reads a body for kind 4 or the owner kind.
     */
    public String getBody() {
        return body;
    }

    /**
     * The order matters: the buffer is prepared, the body is loaded, references are uploaded, and
     * the body is saved only when at least one was processed. Section 0 is then selected and the
     * base send runs only if result is still 0.
     */
    @Override
    public void execute(NetClient client) throws JobException, IOException, InterruptedException {
        this.buffer.prepare();
        this.loadBody();

        if (uploadPendingImages() > 0) {
            this.saveBody();
        }

        if (this.result == 0) {
            this.buffer.select(0);
            super.execute(client);
        }
    }

    @Override
    public void addParams(HashMap<String, String> params) {
        super.addParams(params);
        // Added after the base parameters, so it overrides any job_mode they set.
        params.put("job_mode", "attachments");
    }
}
