/*
 * Handles the server's AJAX reply after a material is added or edited in the web page this
 * activity hosts. The listener parses the reply as JSON and checks error_code, then
 * talvovan_material_id, then the nested news_info string. On success it builds one JSON record,
 * stores it through ChannelStorage.saveMaterial for getElement(), and closes the activity. Each
 * failure path shows a long Toast through showError and returns false. handleResponse returns true
 * only after the material has been saved and finish() called.
 */
package ru.talvovan.app_288000054297;

import android.widget.Toast;

import app.apps.ChannelStorage;
import app.contacts.WebAppView;

import app.session.SessionManager;

import app.text.TextUtils2;

import app.ui.AppLog;
import app.ui.JsonUtils;

import org.json.JSONObject;

public class  WebAddEditTalvovanMaterialActivity extends WebAppUrlActivity {
   @Override
   public WebAppView.AjaxListener createAuthHandler() {
      return new WebAppView.AjaxListener() {
         @Override public boolean handleResponse(final String ajaxResponse) {
            AppLog.logWarning("AJAX_WEB", "doHandleAjaxResponse > "+TextUtils2.defaultIfNull(ajaxResponse, "(!empty_response!)"));
            try {
               final JSONObject jsResult = new JSONObject(ajaxResponse);

               // The sentinel -12345 separates a missing error_code from any real code:
               // {"error_code":0} passes on, while a reply without the key is reported as a bad
               // format.
               final int error_code = JsonUtils.optInt(jsResult, "error_code", -12345);
               if (error_code == -12345) {
                  AppLog.logError("WAEBMA", "no error_code parseResponse()=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               // проверяем на ошибку
               if (error_code != 0) {
                  final String error_text = JsonUtils.optString(jsResult, "error_text", "");
                  // An empty error_text falls back to the fixed text plus the number, so code 7
                  // shows that text followed by "7".
                  if (error_text.length() == 0) {
                     final String errFmt = "Неизвестная ошибка ";
                     showError(errFmt + String.valueOf(error_code));
                  } else {
                     showError(error_text);
                  }
                  // return ERROR
                  return false;
               }

               // корректный результат - talvovan_material_id, текст и новый объект JsonObject
               int talvovan_material_id = JsonUtils.optInt(jsResult, "talvovan_material_id", -1);
               // The default -1 makes a missing id fail this check, and so does any negative id; 0
               // is accepted.
               if (talvovan_material_id < 0) {
                  AppLog.logError("WAEBMA", "no talvovan_material_id parseResponse()=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               // news_info holds JSON as a string, so it is parsed a second time below; text that
               // is not valid JSON throws and ends in the catch block.
               final String news_info = JsonUtils.optString(jsResult, "news_info", "");
               if (news_info.length() == 0) {
                  AppLog.logError("WAEBMA", "no msg_info parseResponse()=" + ajaxResponse);
                  showError("Неправильный формат ответа");
                  return false;
               }

               // если нет ошибки, читаем (парсим) информацию о материале из ответа
               final JSONObject jsNews = new JSONObject(news_info);

               final String original_text = JsonUtils.optString(jsNews, "original_text", "");
               final String original_creator_id = JsonUtils.optString(jsNews, "original_creator_id", "");
               final String original_creator_name = JsonUtils.optString(jsNews, "original_creator_name", "");
               // A missing creation date becomes 0 and is still saved.
               final int original_creation_date = JsonUtils.optInt(jsNews, "original_creation_date", 0);

               SessionManager.logEvent("FORUMMSG", String.valueOf(talvovan_material_id));
               SessionManager.logEvent("FORUMMSG", news_info);

               // The record copies message, id and name out of the nested object and also embeds
               // that whole object, parsed again from news_info.
               final JSONObject msgInfoJs = new JSONObject("{}");
               msgInfoJs.put("talvovan_material_id", talvovan_material_id);
               msgInfoJs.put("message"
                , original_text);
               msgInfoJs.put("id"
                , original_creator_id);
               msgInfoJs.put("name"
                , original_creator_name);
               msgInfoJs.put("news_info"
                , new JSONObject(news_info));
               final String aContent = msgInfoJs.toString();
               final int aTriggerDate = original_creation_date;

               // The same creation date is passed for both date arguments.
               ChannelStorage.saveMaterial(getElement()
                , aContent, aTriggerDate, aTriggerDate, talvovan_material_id);

               // The activity closes only after the save call has returned without throwing.
               finish();
               return true;
            } catch (Exception e) {
               AppLog.logException(e);
               AppLog.logErrorWithThrowable("WAEBMA", String.format(
                "!!! except WebAddEditTalvovanMaterialActivity.parseJson = \"%s\""
                , TextUtils2.defaultIfNull(ajaxResponse, "(null)")), e);
            }

            return false;
         }
      };
   }


   /**
    * Blank messages are ignored, and a failure while showing the Toast is only logged, so callers
    * never receive an exception from here.
    */
   public void showError(final String s) {
      if (TextUtils2.isBlank(s)) {
         return;
      }

      try {
         Toast.makeText(this, s, Toast.LENGTH_LONG).show();
      } catch (Exception e) {
         AppLog.logException(e);
         AppLog.logErrorWithThrowable("WAEBMA", "displayError except", e);
      }
   }

   @Override
   public String describe() {
      // Prefixes the parent's description with this class name.
      return String.format("WebAddEditTalvovanMaterialActivity>%s", super.describe());
   }

}
