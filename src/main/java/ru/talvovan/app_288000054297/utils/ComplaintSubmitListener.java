/*
 * Handles the submit click of a complaint form: it reads the complaint type from a spinner, builds
 * a comment text and a JSON payload, then either sends the complaint or first asks whether to
 * blacklist the user. The spinner position is mapped through ComplaintBlacklist.complaintTypes to
 * a type name and then through complaintTypeValues to a type code; a missing target or a failed
 * lookup ends in a long toast instead. The comment joins the typed text with an optional excerpt
 * of the user's last message. When the blacklist question is asked, ComplaintChoiceListener gets
 * this listener and the values already built.
 */
package ru.talvovan.app_288000054297.utils;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import model.ComplaintTarget;

import app.text.TextUtils2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.app_288000054297.DialogActivity;

class ComplaintSubmitListener implements View.OnClickListener {
    final ComplaintTarget target;
    final androidx.appcompat.app.AppCompatActivity activity;
    final Spinner typeSpinner;
    final boolean offerBlacklist;
    final boolean isUserComplaint;
    final EditText commentInput;
    final CheckBox attachLastMessageBox;
    /**
     * Keys and values are read as Strings when copied into the payload, and entries with a blank
     * key or value are skipped.
     */
    final HashMap extraFields;
    final String subject;

    ComplaintSubmitListener(ComplaintTarget target, androidx.appcompat.app.AppCompatActivity activity, Spinner spinner, boolean offerBlacklist, boolean isUserComplaint, EditText editText, CheckBox checkBox, HashMap map, String subject) {
        this.target = target;
        this.activity = activity;
        this.typeSpinner = spinner;
        this.offerBlacklist = offerBlacklist;
        this.isUserComplaint = isUserComplaint;
        this.commentInput = editText;
        this.attachLastMessageBox = checkBox;
        this.extraFields = map;
        this.subject = subject;
    }

    @Override
    public void onClick(View view) {
        Toast toast;
        String typeCode = null;
        if (this.target == null) {
            toast = Toast.makeText(this.activity, "Не задан объект жалобы", Toast.LENGTH_LONG);
        } else {
            int selectedItemPosition = this.typeSpinner.getSelectedItemPosition();
            // A position outside complaintTypes, including -1 when the spinner has no selection,
            // or a null list, gives a null name instead of an exception.
            String typeName = (selectedItemPosition < 0 || ComplaintBlacklist.complaintTypes == null || selectedItemPosition >= ComplaintBlacklist.complaintTypes.size()) ? null : ComplaintBlacklist.complaintTypes.get(selectedItemPosition);
            // The assignment inside the condition stores the looked-up code in typeCode; the
            // branch runs only when both name and code are non-null.
            if (!(typeName == null || (typeCode = ComplaintBlacklist.complaintTypeValues.get(typeName)) == null)) {
                int userId = this.target.getUserId();
                // Offer to blacklist the user first when they are not blacklisted yet
                boolean askBlacklist = this.offerBlacklist && this.isUserComplaint && !ComplaintBlacklist.isUserBlacklisted(userId);
                // Starts empty so joinLines gets a non-null first part; if reading the input
                // throws, the comment stays empty.
                String comment = "";
                try {
                    comment = ComplaintBlacklist.joinLines(comment, this.commentInput.getText().toString());
                } catch (Exception e) {
                }
                if (this.isUserComplaint && this.attachLastMessageBox != null && this.attachLastMessageBox.isChecked()) {
                    String lastMessage = core.Messenger.history.getLastMessage(userId);
                    // The excerpt is capped at 300 characters, e.g. a 450-character message keeps
                    // its first 300.
                    if (lastMessage.length() > 300) {
                        lastMessage = lastMessage.substring(0, 300);
                    }
                    // An empty last message adds nothing to the comment.
                    if (lastMessage.length() > 0) {
                        comment = ComplaintBlacklist.joinLines(comment, String.format("Последнее сообщение:\r\n%s", new Object[]{lastMessage}));
                    }
                }
                JSONObject jsonObject = null;
                try {
                    // Each put here is best effort: an exception stops the later puts but keeps
                    // the fields already added.
                    jsonObject = new JSONObject("{}");
                    if (this.extraFields != null && this.extraFields.size() > 0) {
                        for (Object item : this.extraFields.entrySet()) {
                            Map.Entry entry = (Map.Entry) item;
                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();
                            if (!(TextUtils2.isBlank(key) || TextUtils2.isBlank(value))) {
                                jsonObject.put(key, value);
                            }
                        }
                    }
                    jsonObject.put("app_version", core.AppInfo.getVersion());
                    try {
                        jsonObject.put("app_id", "com.example.app");
                    } catch (Exception e) {
                    }
                    // The sender id is stored as a string, not a number.
                    jsonObject.put("sent_from_user", String.valueOf(app.session.NetClient.getCurrentUserId()));
                } catch (Exception e) {
                }
                // payload is null only when the JSONObject itself could not be created.
                String payload = jsonObject != null ? jsonObject.toString() : null;
                if (askBlacklist) {
                    // Choices 2 and -3 take their labels and colors from the codes defined in
                    // ComplaintDialogButton.
                    ComplaintDialogButton dialog = new ComplaintDialogButton("Жалоба", "Добавить пользователя в черный список?", 2, -3);
                    // Returns without sending here; the computed type code, comment and payload
                    // travel to ComplaintChoiceListener, which handles the answer.
                    DialogActivity.showDialog(this.activity, dialog, new ComplaintChoiceListener(this, userId, typeCode, comment, payload), false);
                    return;
                }
                // Without the blacklist question the complaint is sent directly, together with the
                // subject and the input view.
                ComplaintBlacklist.sendComplaint(this.commentInput, userId, typeCode, comment, this.subject, payload, this.activity);
                return;
            }
            // Reached when the spinner yields no type name or the name has no code.
            toast = Toast.makeText(this.activity, "Не удалось получить тип жалобы", Toast.LENGTH_LONG);
        }
        toast.show();
    }
}
