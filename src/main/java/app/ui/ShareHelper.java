/*
 * Builds a share chooser from text, a subject and image paths, starts it, and reports the outcome
 * in a ShareResult. Each image is loaded as a bitmap, written to a sharing file through
 * CameraUtils, and attached as a stream URI. The first image that fails stops the loop and cancels
 * the whole share. started becomes true only when startActivitySafely reports that the chooser was
 * launched.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.CameraUtils;

public class ShareHelper {
    /**
     * Defaults to not started with an empty message. setError ignores null or empty messages, so
     * an exception whose getMessage() is null leaves errorMessage as "" with started false.
     */
    public static class ShareResult {
        public boolean started = false;
        public String errorMessage = "";

        public void setError(final String message) {
            if (message != null && message.length() > 0) {
                this.errorMessage = message;
                this.started = false;
            }
        }
    }

    public static ShareResult buildShare(final BaseActivity activity, final String chooserTitle, final String subject, final String body, final ArrayList<String> images, final String incomingId) {
        final ShareResult result = new ShareResult();
        // Nothing is shared when the activity is missing, or when the body is blank and there are
        // no images.
        if (activity == null)
            result.setError("no activity");
        else if (TextUtils2.isBlank(body) && (images == null || images.size() == 0))
            result.setError("no params provided");
        else {
            try {
                final androidx.core.app.ShareCompat.IntentBuilder builder = androidx.core.app.ShareCompat.IntentBuilder.from(activity);
                builder.setChooserTitle(TextUtils2.defaultIfNull(chooserTitle, "Поделиться"));
                if (!TextUtils2.isBlank(body)) {
                    builder.setText(body);
                    builder.setType("text/*");
                }
                if (!TextUtils2.isBlank(subject))
                    builder.setSubject(subject);
                
                String errorMessage = null;
                if (images != null && images.size() > 0) {
                    int imagesAttached = 0;
                    ContentResolver resolver = null;
                    // The catch below does not break, so the errorMessage check in the loop
                    // condition is what ends the loop after an exception.
                    for (int i = 0; i < images.size() && errorMessage == null; ++i) {
                        final String name = images.get(i);
                        // Null or empty names are skipped without an error. If every name is
                        // skipped, no stream is attached and the type stays as set from the body.
                        if (name == null || name.length() == 0)
                            continue;
                        try {
                            final Bitmap b = BitmapLoader.loadBitmap(null, name);
                            if (b == null) {
                                errorMessage = name;
                                break;
                            }
                            // The resolver is looked up only once and only when the first image
                            // loads. A null resolver aborts the share.
                            if (resolver == null)
                                resolver = activity.getContentResolver();
                            if (resolver == null) {
                                errorMessage = " no content resolver";
                                break;
                            }
                            final Uri uri = CameraUtils.getUriForFile(CameraUtils.createSharingFileFromBitmap(b));
                            if (uri == null) {
                                errorMessage = "no temporary file for " + name;
                                break;
                            }
                            builder.addStream(uri);
                            imagesAttached += 1;
                        }
                        catch (Exception e) {
                            AppLog.logException(e);
                            errorMessage = name + "<<" + e.getMessage();
                        }
                    }
                    // The image type is set only when no error occurred and at least one stream
                    // was actually attached.
                    if (errorMessage == null && imagesAttached > 0)
                        builder.setType("image/jpeg");
                }

                if (errorMessage != null) {
                    // The message names the failing image or the reason. For example, a missing
                    // bitmap for "a.jpg" gives "error when getting image a.jpg".
                    result.setError("error when getting image " + errorMessage);
                }
                else {
                    final Intent intent = builder.createChooserIntent();
                    // Lets the receiving app read the attached stream URIs.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   // for streams
                    // The tag passed along is "sharehelper>" plus incomingId, or "(?)" when
                    // incomingId is null.
                    result.started = BaseActivity.startActivitySafely(activity, intent, "sharehelper>" + TextUtils2.defaultIfNull(incomingId, "(?)"));
                }
            }
            catch (Exception e) {
                AppLog.logException(e);
                result.setError(e.getMessage());
            }
        }
        return result;
    }
}
