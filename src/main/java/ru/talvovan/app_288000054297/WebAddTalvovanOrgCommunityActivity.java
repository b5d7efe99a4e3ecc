/*
 * Handles the server's AJAX reply after an organisation or community is added from the web page
 * this activity hosts. The reply must carry an empty error_text and an "element" object. That
 * object needs a minitel that Element.elementFromTalvovanId resolves, a non-empty content and a
 * non-negative numeric date. If every check passes, the element's fields are loaded, it is
 * inserted into CatalogStore, added to its channel, and the activity finishes. Any other outcome
 * shows a Toast or logs and returns false.
 */
package ru.talvovan.app_288000054297;

import android.widget.Toast;

import app.apps.CatalogStore;
import app.apps.ChannelUtils;
import app.contacts.WebAppView;
import app.model.Element;
import app.text.TextUtils2;

import app.ui.AppLog;
import app.ui.JsonUtils;

import org.json.JSONObject;

public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

   @Override
   public WebAppView.AjaxListener createAuthHandler() {
      return new WebAppView.AjaxListener() {
         @Override public boolean handleResponse(String ajaxResponse) {
            try {
               final JSONObject jsResult = new JSONObject(ajaxResponse);

               // The null default separates a missing key from an empty string: an empty
               // error_text means success, and non-empty text is a server error shown to the user.
               final String error_text = JsonUtils.optString(jsResult, "error_text", null);
               if (error_text == null) {
                  AppLog.logError("WABOCA", "no error_text in response=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               if (error_text.length() > 0) {
                  showError(error_text);
                  AppLog.logError("WABOCA", "error_text=" + error_text);
                  return false;
               }

               final JSONObject bzElement = JsonUtils.optJsonObject(jsResult, "element", null);
               if (bzElement == null) {
                  AppLog.logError("WABOCA", "no element in response=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               final String minitel = JsonUtils.optString(bzElement, "minitel", null);
               if (minitel == null) {
                  AppLog.logError("WABOCA", "no minitel in response=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               // A minitel that yields no Element is treated as a bad format.
               final Element element = Element.elementFromTalvovanId(minitel);
               if (element == null) {
                  AppLog.logError("WABOCA", "wrong minitel in response=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               // name may be empty, but content is required.
               final String name = JsonUtils.optString(bzElement, "name", "");
               final String overview = JsonUtils.optString(bzElement, "content", "");
               if (overview.length() == 0) {
                  AppLog.logError("WABOCA", "no content in response=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               final String date = JsonUtils.optString(bzElement, "date", "");
               // date arrives as text; one that yields the default -1, or any negative value, is
               // rejected, while "0" is accepted.
               final int seconds = TextUtils2.parseIntOrDefault(date, -1);
               if (seconds < 0) {
                  AppLog.logError("WABOCA", "wrong date in response=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               // The element is filled in memory before it is stored, so the storage and channel
               // calls below see the new name and content.
               element.loadFields(name, overview, 0);

               // Insertion uses the parsed seconds value as the element's time.
               CatalogStore.insertElement(element.getId(), element.getType()
                , name
                , overview
                , seconds
                , true
                );

               // The channel is updated only after the catalog insert has returned, and the
               // activity closes after both.
               ChannelUtils.addToChannel(element, true);

               finish();
               return true;
            } catch (Exception e) {
               AppLog.logException(e);
               AppLog.logErrorWithThrowable("WABOCA", String.format(
                "!!! except WebAddTalvovanOrgCommunityActivity.parseJson = \"%s\""
                , TextUtils2.defaultIfNull(ajaxResponse, "(null)")), e);
            }

            return false;
         }
      };
   }


   /**
    * Blank messages are skipped, and errors from Toast are logged instead of being thrown.
    */
   public void showError(final String s) {
      if (TextUtils2.isBlank(s)) {
         return;
      }

      try {
         Toast.makeText(this, s, Toast.LENGTH_LONG).show();
      } catch (Exception e) {
         AppLog.logException(e);
         AppLog.logErrorWithThrowable("WABOCA", "displayError except", e);
      }
   }

   @Override
   public String describe() {
      // Adds this class name in front of the parent's description.
      return String.format("WebAddTalvovanOrgCommunityActivity>%s", super.describe());
   }

}
