/*
 * Shows every shared-preferences file of the app as one read-only text report, with readable key
 * descriptions and formatted values. On each start, reloadContents rebuilds the static
 * sectionHandlers map. registerSections first adds one entry per file in the app's shared_prefs
 * directory, then attaches a describer and a formatter to known section names. buildContents walks
 * that map and reads each section's preferences. It routes every key and value through
 * describeSectionKey and formatSectionValue, which find the handler by exact name or by name
 * suffix. Action-mode callbacks strip paste from the menus, and a TextWatcher reverts any edit, so
 * the report stays unchanged.
 */
package ru.talvovan.app_288000054297;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.model.Element;
import app.model.ElementFactory;
import app.session.SessionManager;

import app.text.TextUtils2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.ui.AppLog;
import app.ui.NotificationDispatcher;
import app.ui.PrefsCache;

/**
 * The activity holds no report data of its own: the text is rebuilt from the static handler map
 * and the preference files each time the activity starts.
 */
public class IniContentsActivity extends BaseActivity implements View.OnClickListener  {

    /**
     * Maps section name to its handler and is shared by every instance and by the static helpers.
     * Names taken from the shared_prefs listing map to null until registerSection gives them a
     * handler, so a lookup can return null even when the key is present.
     */
    public static HashMap<String, SectionHandler> sectionHandlers = new HashMap<>();

    /**
     * The report view, assigned in onCreate and later written by reloadContents and by the
     * reverting watcher.
     */
    private EditText reportEditText = null;
    /**
     * The watcher currently attached to reportEditText, kept so reloadContents can detach it
     * before writing new text.
     */
    private TextWatcher textWatcher = null;

    /**
     * Sets up the layout and locks the report view against pasting; loading the text itself is
     * left to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ini_contents);
        reportEditText = (EditText) findViewById(R.id.activityIniContentsReportEditText);
        // Clearing the background makes the EditText look like plain text rather than an input
        // field.
        reportEditText.setBackground(null);

        // запрет вставки: при выделении оставляем только копирование
        reportEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            // Runs when the user selects text: every menu item except copy is hidden, so cut,
            // paste and replace never appear.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                //Hidden MenuItems
                if (menu != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem menuItem = menu.getItem(i);
                        if(menuItem != null) {
                            // An item stays visible only when its id equals android.R.id.copy;
                            // every other id evaluates to false and is hidden.
                            menuItem.setVisible(menuItem.getItemId() == android.R.id.copy);
                        } // menuItem != null
                    } // for
                } // menu != null
                // Returning true lets the selection menu open with the filtered items; returning
                // false would cancel the action mode, and copy would go with it.
                return true;
            } // onCreateActionMode

            // The framework can rebuild the menu while the selection changes, so the same filter
            // is applied again here; otherwise removed items could reappear.
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                //Hidden MenuItems
                if (menu != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem menuItem = menu.getItem(i);
                        if(menuItem != null) {
                            menuItem.setVisible(menuItem.getItemId() == android.R.id.copy);
                        } // menuItem != null
                    } // for
                } // menu != null
                return true;
            } // onPrepareActionMode

            public void onDestroyActionMode(ActionMode mode) { }

            // Returning false leaves the visible copy item to the view's default handling.
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }

        }); // setCustomSelectionActionModeCallback(new....
        // запрет вставки: в меню вставки оставляем только "выделить все"
        if(SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {

            // The insertion menu, shown when the cursor handle is tapped, normally offers paste.
            // The guard restricts this call to Android M and later, where
            // setCustomInsertionActionModeCallback exists; older versions keep their default
            // insertion menu.
            reportEditText.setCustomInsertionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    if (menu != null) {
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem menuItem = menu.getItem(i);
                            if(menuItem != null) {
                                // Only select-all survives here, so the cursor menu cannot paste
                                // into the report.
                                menuItem.setVisible(menuItem.getItemId() == android.R.id.selectAll);
                            } // menuItem != null
                        } // for
                    } // menu != null
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    if (menu != null) {
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem menuItem = menu.getItem(i);
                            if(menuItem != null) {
                                menuItem.setVisible(menuItem.getItemId() == android.R.id.selectAll);
                            } // menuItem != null
                        } // for
                    } // menu != null
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });
        } // if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) //23
        // ---

    } // onCreate

    /**
     * The report is rebuilt every time the activity becomes visible, so returning to the screen
     * shows preference values written elsewhere in the meantime.
     */
    public void onStart() {
        super.onStart();

        reloadContents();
    } // onStart()

    @Override
    public void onClick(View v) {

    }

    /**
     * Builds a watcher that undoes every change to the report. beforeTextChanged snapshots the
     * text and the affected range, and afterTextChanged writes the snapshot back and restores that
     * range as the selection.
     */
    private TextWatcher createTextWatcher() {
        final TextWatcher result = new TextWatcher() {
            // Re-entrancy flag: the watcher's own setText fires the callbacks again, and this flag
            // makes that nested round a no-op.
            private boolean updating = false;
            // Text as it was before the latest user edit; this is what afterTextChanged puts back.
            private String previousText = "";
            // Start and end of the range the edit replaced, in positions of previousText; -1 until
            // the first edit.
            private int selectionStart = -1;
            private int selectionEnd = -1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The snapshot is skipped while the watcher itself is restoring text, so the
                // restore cannot overwrite the text it is putting back.
                if(!updating) {
                    previousText = s.toString(); // сохраняем всегда последнее текстовое
                    selectionStart = start;
                    // start+count is the end of the replaced span. Example: deleting 5 characters
                    // at position 3 gives 3..8, so after the revert the restored characters appear
                    // selected; typing one character at position 5 gives 5..5, a plain cursor.
                    selectionEnd = start+count;
                } // if(!updating)
            } // beforeTextChanged

            @Override
            public void afterTextChanged(Editable s) {
                // This branch is reached from inside the setText below. It clears the flag and
                // returns, so the restored text is not reverted a second time.
                if(updating) {
                    updating = false; // запрет повтора коррекции...
                    return;
                }
                // The flag must be set before setText, because setText calls beforeTextChanged and
                // afterTextChanged synchronously on this same watcher.
                updating = true; // повторно не вызываемся.
                // Replacing the whole text discards the user's change; it also moves the cursor,
                // which is why the selection is set again afterwards.
                reportEditText.setText(previousText);
                int textLength = (previousText != null) ? previousText.length() : -1;
                // Both ends are checked against the restored length before setSelection. Example:
                // with 100 characters, a range 3..8 is applied, and any end outside 0..100 is left
                // out.
                if(selectionStart >= 0 && selectionStart <= textLength
                        && selectionEnd >= 0 && selectionEnd <= textLength) {
                    reportEditText.setSelection(selectionStart, selectionEnd); // восст выделение...
                }
                updating = false; // разрешаем коррекцию при след движении...
            } // afterTextChanged
        }; // final TextWatcher result...

        return result;
    } // createTextWatcher()

    /**
     * The order matters. The old watcher is removed before the new report is written, because
     * while attached it would treat the rebuild as a user edit and put the old text back. A new
     * watcher is then attached, so it starts with empty state.
     */
    private void reloadContents() {
        reportEditText.removeTextChangedListener(textWatcher);

        // Handlers are rebuilt before buildContents, which iterates sectionHandlers and depends on
        // it being filled.
        registerSections();
        reportEditText.setText(buildContents());

        // Each reload gets a fresh watcher, so no snapshot or selection range carries over from
        // the text that was replaced.
        textWatcher = createTextWatcher();
        reportEditText.addTextChangedListener(textWatcher);
    } // reloadContents

    /**
     * Turns a preference key of one section into a human-readable note. Returning null or an empty
     * string leads buildContents to print no description line.
     */
    public interface KeyDescriber {
        public String describe(String key);
    } // interface KeyDescriber

    /**
     * Turns a stored value, already converted to a string, into display text; the key lets one
     * formatter treat each key differently.
     */
    public interface ValueFormatter {
        public String format(String key, String value);
    } // interface ValueFormatter

    /**
     * Returns the display text for a value. A missing section name or a missing handler leaves the
     * value unchanged. If the handler throws, the catch returns the value as it was before
     * formatting. Either way the result goes through TextUtils2.defaultIfNull with "" as the
     * fallback.
     */
    public static String formatSectionValue(String sectionName, String key, String value) {
        try {
            if(sectionName != null) {
                SectionHandler handler = findSectionHandler(sectionName);
                if (handler != null) {
                    value = handler.formatValue(key, value);
                }
            } // if(sectionName != null)

        }
        catch (Throwable e) {
            // The assignment inside the try did not complete, so value still holds the original
            // input here.
            return TextUtils2.defaultIfNull(value, "");
        }

        return TextUtils2.defaultIfNull(value, "");
    } // formatSectionValue

    /**
     * Looks up the section's handler and asks it for a key description. Any Throwable from the
     * handler is absorbed, and the fallback text is returned instead, so one faulty describer
     * cannot stop the whole report.
     */
    public static String describeSectionKey(String sectionName, String key) {
        String result = null;
        try {
            if (sectionName != null) {
                SectionHandler handler = findSectionHandler(sectionName);
                if (handler != null) {
                    result = handler.describeKey(key);
                }
            }
        } /* try */
        catch (Throwable e) {
            // Same result as a handler that described nothing: the fallback for null.
            return TextUtils2.defaultIfNull(null, "");
        } /* catch */

        return TextUtils2.defaultIfNull(result, "");
    } // describeSectionKey()

    /**
     * Resolves a section name to its handler, first by exact key and then by any registered name
     * that ends with the given name. The result can be null either when nothing matches or when
     * the matching entry is a handler-less prefs file.
     */
    public static IniContentsActivity.SectionHandler findSectionHandler(String sectionName) {
        // An empty map means registerSections has not run yet or found nothing; null is returned
        // without scanning.
        if(sectionHandlers == null || sectionHandlers.size() == 0) {
            return null;
        }

        IniContentsActivity.SectionHandler handler = sectionHandlers.get(sectionName);
        // A null here covers both an unknown name and a known name stored with a null handler. In
        // the second case the scan still finds that same entry, since every name ends with itself.
        // When several names match, HashMap iteration order decides which value is returned.
        if(handler == null) {
            // ищем секцию, имя которой оканчивается на заданное
            for(HashMap.Entry<String, IniContentsActivity.SectionHandler> entry : sectionHandlers.entrySet()) {
                if(entry != null) {
                    String entryKey = entry.getKey();
                    if(entryKey != null) {
                        // Suffix matching lets a name ending in a registered section name resolve
                        // to that section. Example: a name "x_fonttests" would match "fonttests"
                        // if no exact entry existed.
                        if(entryKey.endsWith(sectionName)) {
                            return entry.getValue();
                        }
                    } // if(entryKey != null)
                } // if(entry != null)
            } // for
        } // if(handler == null)

        return handler;
    } // findSectionHandler

    /**
     * Pairs an optional describer and an optional formatter. Both fields are package-visible so
     * registerSection can replace one without touching the other.
     */
    public static class SectionHandler {
        IniContentsActivity.KeyDescriber describer = null;
        IniContentsActivity.ValueFormatter formatter = null;

        public SectionHandler(IniContentsActivity.KeyDescriber describer, IniContentsActivity.ValueFormatter formatter) {
            this.describer = describer;
            this.formatter = formatter;
        }

        /**
         * Without a describer the result is the empty string, which buildContents treats as no
         * description.
         */
        public String describeKey(String key) {
            if(describer != null) {
                return describer.describe(key);
            }
            return "";
        } // describeKey()

        /**
         * Without a formatter the value passes through unchanged, so a section can have
         * descriptions without any formatting.
         */
        public String formatValue(String key, String value) {
            if(formatter != null) {
                return formatter.format(key, value);
            }
            return value;
        } // formatValue()
    } // class SectionHandler

    /**
     * Adds or updates the handler for a section. A null name, or a call with neither describer nor
     * formatter, changes nothing.
     */
    public static void registerSection(String sectionName, IniContentsActivity.KeyDescriber describer, IniContentsActivity.ValueFormatter formatter) {
        if (sectionName == null) {
            return;
        }

        // A handler with both parts null would behave like no handler, so such calls are dropped.
        if(describer == null && formatter == null) {
            return;
        }

        // A missing key and a key mapped to null both come back as null here. File-listing entries
        // are therefore replaced by a new handler rather than merged.
        SectionHandler handler = sectionHandlers.get(sectionName);
        if(handler != null) {
            if(describer != null) {
                handler.describer = describer;
            }
            if(formatter != null) {
                handler.formatter = formatter;
            }
        }
        else {
            // A new handler takes both arguments as given; one of them may be null.
            handler = new SectionHandler(describer, formatter);
        }

        // Putting the same instance back is harmless when merging and is required for new
        // handlers.
        sectionHandlers.put(sectionName, handler);
    } // registerSection(...)

    /**
     * Fills sectionHandlers: first one handler-less entry per preferences file found on disk, then
     * a describer and a formatter for each known section. Known sections are registered even when
     * no matching file exists, so the report lists them either way.
     */
    private void registerSections() {
        // The map is static and outlives this call, so it is cleared first; otherwise names of
        // deleted preference files would persist into the next report.
        sectionHandlers.clear();

        // все файлы префов приложения регистрируем как секции без обработчиков
        File f = new File(getApplicationInfo().dataDir + "/shared_prefs");
        // The directory may not exist yet, for example before anything has been saved. In that
        // case only the explicitly registered sections appear.
        if (f.exists() && f.isDirectory()) {
            String[] filenames = f.list();
            if (filenames != null) {
                for (int i = 0; i < filenames.length; i++) {
                    try {
                        String contentsName = filenames[i];
                        // рушим расширение...
                        if (contentsName.endsWith(".xml")) {
                            // Strips the 4-character ".xml" suffix. Example:
                            // "marks_list_settings.xml" has 23 characters, and substring(0, 19)
                            // gives "marks_list_settings", the same name used by registerSection
                            // below.
                            contentsName = contentsName.substring(0, contentsName.length() - 4);
                        } // if(contentsName.endsWith(".xml"))
                        // A null handler marks a section that is listed but has no descriptions or
                        // formatting of its own.
                        sectionHandlers.put(contentsName, null);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                } //
            }
            /* для дебагинга - вывод списка префов в logcat */
            AppLog.logInfo("INITEST", filenames.toString());
        }

        // настройки списка пометок
        registerSection("marks_list_settings",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if (key != null && key.equals("show_no_marks_reminder_message")) {
                            return "надо ли показывать информацию о назначении пометок";
                        } // if (key != null && key.equals("show_no_marks_reminder_message"))

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    // Only the reminder key is translated. The stored string "show" becomes the
                    // "show" text, and any other value, null included, becomes the "do not show"
                    // text.
                    @Override
                    public String format(String key, String value) {
                        if (key != null && key.equals("show_no_marks_reminder_message")) {
                            if (value != null && value.equals("show")) {
                                return "показывать";
                            } // if (value != null && value.equals("show"))
                            else {
                                return "не показывать";
                            } // else

                        } // if (key != null && key.equals("show_no_marks_reminder_message"))

                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // список зарегистрированных опций
        registerSection("registered_options_section",
                new KeyDescriber() {
                    // The constant empty description makes buildContents print no description line
                    // for any key of this section, and the formatter passes values through.
                    @Override
                    public String describe(String key) {
                        return "";
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // запомненные положения в переписке с пользователями
        registerSection("user_messages",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        // Keys carry a numeric user id after the prefix. Example:
                        // "last_pos_for_user_42" gives "42", then 42. A non-numeric tail parses to
                        // -1, and only the generic text is returned.
                        if (key != null && key.startsWith("last_pos_for_user_")) {
                            String result = "запомненное положение для пользователя";
                            String userIdString = key.replace("last_pos_for_user_", "");
                            int userId = TextUtils2.parseIntOrDefault(userIdString, -1);
                            if (userId >= 0) {
                                // When ElementFactory finds an element for the id, its default
                                // title is added after the generic text; otherwise that part is
                                // skipped.
                                Element user = ElementFactory.findElement(userId, 2);
                                if (user != null) {
                                    result = String.format("%s %s", result, user.getDefaultTitle());
                                } // if (user != null)
                                // The id is always appended in brackets once it parsed, so the key
                                // stays identifiable even when the user lookup fails. Example:
                                // "... [42]".
                                result = String.format("%s [%d]", result, userId);
                            } // if (userId >= 0)

                            return result;
                        } // if (key != null && key.startsWith("last_pos_for_user_"))

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // история сообщений к пользователям
        registerSection("Msg_History_Prefs_File",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if (key != null) {
                            String result = null;
                            String userIdString = null;
                            // The order of the two prefix tests does not matter:
                            // "last-msg-date-to-user..." does not start with "last-msg-to-user",
                            // because the ninth character differs ('d' versus 't').
                            if (key.startsWith("last-msg-to-user")) {
                                userIdString = key.replace("last-msg-to-user", "");
                                result = "последнее сообщение к пользователю";
                            } // if(key.startsWith("last-msg-to-user"))
                            else if (key.startsWith("last-msg-date-to-user")) {
                                userIdString = key.replace("last-msg-date-to-user", "");
                                result = "дата последнего сообщения к пользователю";
                            } // else if(key.startsWith("last-msg-date-to-user"))

                            if (result != null && userIdString != null) {
                                // Same id handling as user_messages. An unparseable tail leaves
                                // only the generic text, and a parsed id is always shown in
                                // brackets.
                                int user_id = TextUtils2.parseIntOrDefault(userIdString, -1);
                                if(user_id >= 0) {
                                    Element sender = ElementFactory.findElement(user_id, 2);
                                    if (sender != null) {
                                        result = String.format("%s %s", result, sender.getDefaultTitle());
                                    } // if (sender != null)
                                    result = String.format("%s [%d]", result, user_id);
                                } // if(user_id >= 0)

                                return result;
                            } // if(result != null && userIdString != null)
                        } // if (key != null)

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        // Only the date key is formatted; the message text under the other key is
                        // shown raw.
                        if(key != null && key.startsWith("last-msg-date-to-user")
                                && value != null) {
                            // Values are seconds. An unparseable value falls back to 0, and
                            // anything not above 0 is returned as stored rather than shown as a
                            // date.
                            long date_in_sec = TextUtils2.parseLongOrDefault(value, 0l);
                            if (date_in_sec > 0) {
                                return TextUtils2.formatDateTimeSeconds(date_in_sec);
                            } // if (date_in_sec > 0)
                        } // if(key != null && key.startsWith("last-msg-date-to-user") && value != null)

                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // сообщения форума
        registerSection("forum_messages",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        // The tail after the prefix encodes two ids. The part read up to "_catid"
                        // loses "_id=" and becomes instId. The rest loses "=" and becomes forumId.
                        // If either fails to parse, only the generic text is returned.
                        if (key != null && key.startsWith("last_pos_for_forum_")) {
                            String result = "запомненное положение для форума";
                            String instStringAndForumIdString = key.replace("last_pos_for_forum_", "");
                            TextUtils2.StringScanner scan = new TextUtils2.StringScanner(instStringAndForumIdString);

                            String instIdString = scan.readUntilString("_catid");
                            instIdString = instIdString.replace("_id=", "");
                            int instId = TextUtils2.parseIntOrDefault(instIdString, -1);

                            String forumIdString = scan.readRest();
                            forumIdString = forumIdString.replace("=", "");
                            int forumId = TextUtils2.parseIntOrDefault(forumIdString, -1);

                            if (instId >= 0 && forumId >= 0) {
                                // Note the argument order: instId first, forumId second. The
                                // bracket below prints them the other way round.
                                Element forum = ElementFactory.findElement(instId, forumId);
                                if (forum != null) {
                                    result = String.format("%s %s", result, forum.getDefaultTitle());
                                } // if (forum != null)
                                // Shown as [forumId:instId]. Example: forumId 15 and instId 7 give
                                // "[15:7]".
                                result = String.format("%s [%d:%d]", result, forumId, instId);
                            } // if (instId >= 0 && forumId >= 0)

                            return result;
                        } // if (key != null && key.startsWith("last_pos_for_forum_"))

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();

        // настройки списка контактов
        registerSection("contact_list_settings",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if (key != null && key.equals("hide_offline_contacts")) {
                            return "скрывать контакты \"Не в сети\"";
                        } // if (key != null && key.equals("hide_offline_contacts"))

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        // Boolean.valueOf yields true only for "true" in any letter case. Example:
                        // "TRUE" shows as "true", and "1" or "yes" show as "false".
                        if (key != null && key.equals("hide_offline_contacts") && value != null) {
                            return (Boolean.valueOf(value) ? "true" : "false");
                        } // if (key != null && key.equals("hide_offline_contacts") && value != null)

                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // секция контактов
        registerSection("ini_section_contacts",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        // Shares the hide-offline key and its wording with contact_list_settings;
                        // the expanded-groups key is described here only.
                        if (key != null && key.equals("hide_offline_contacts")) {
                            return "скрывать контакты \"Не в сети\"";
                        } // if (key != null && key.equals("hide_offline_contacts"))

                        if (key != null && key.equals("ini_expanded_groups_value")) {
                            return "группы контактов:раскрытость";
                        } // if (key != null && key.equals("ini_expanded_groups_value"))

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        // Same normalisation as in contact_list_settings; the expanded-groups
                        // value is shown raw.
                        if (key != null && key.equals("hide_offline_contacts") && value != null) {
                            return (Boolean.valueOf(value) ? "true" : "false");
                        } // if (key != null && key.equals("hide_offline_contacts") && value != null)

                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();

        // шаблон уведомления
        registerSection("notification_layout_ini_section",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        // The layout value is left as stored; only the key gets a description.
                        if (key != null && key.equals("notification_layout_ini_name")) {
                            return "шаблон уведомления";
                        } // if (key != null && key.equals("notification_layout_ini_name"))

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();

        // последние события уведомлений
        registerSection("notification_lastevents_ini_section",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        // Keys are an event type number, optionally followed by "_last_events".
                        // Example: "3_last_events" becomes type 3 with the recent-events label,
                        // and "3" becomes type 3 with the last-date label.
                        if(key == null) {
                            return null;
                        }
                        boolean is_last = key.endsWith("_last_events");

                        // Removing the suffix before parsing lets both key forms give the same
                        // number. A key that is not numeric after removal returns null, so it gets
                        // no description.
                        int eventTypeId = TextUtils2.parseIntOrDefault(key.replace("_last_events",""), -1);
                        if(eventTypeId >= 0) {
                            // The type title comes from NotificationDispatcher.getTypeTitleShort.
                            // The suffix check picks which of the two labels follows it.
                            return String.format("Уведомления:%s%s", NotificationDispatcher.getTypeTitleShort(eventTypeId), (is_last ? " -> последние события" : " -> последняя дата"));
                        } // if(eventTypeId >= 0)

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        if(key == null) {
                            return value;
                        }

                        // Event-list values are shown raw; only the plain numeric keys hold a time
                        // in seconds.
                        if(key.endsWith("_last_events")) {
                            return value;
                        } // if(key.endsWith("_last_events"))
                        else if(value != null) {
                            // As elsewhere, 0 or an unparseable value is shown as stored instead
                            // of being formatted as a date.
                            long seconds = TextUtils2.parseLongOrDefault(value, 0);
                            if (seconds > 0) {
                                return TextUtils2.formatDateTimeSeconds(seconds);
                            } // if (seconds > 0)

                        } // else if(value != null)

                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();

        // параметры учетки, выбранной при прошлом логине
        registerSection("last_logged_user",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if(key != null) {
                            // Each known login key maps to a fixed description; unknown keys
                            // return null and get no description line.
                            if (key.equals("login")) {
                                return "логин последнего пользователя";
                            } else if (key.equals("spwd")) {
                                return "sPwd последнего пользователя";
                            } else if (key.equals("rvsid")) {
                                return "id последнего пользователя";
                            } else if (key.equals("orgid")) {
                                return "id организации последнего пользователя";
                            } else if (key.equals("time")) {
                                return "время последнего логина";
                            } else if (key.equals("auto")) {
                                return "последний логин был автоматическим";
                            } // else if (key.equals("auto"))
                            else if (key.equals("last_token")) {
                                return "последний token";
                            } // else if (key.equals("last_token"))
                            else if (key.equals("auto_denied")) {
                                return "автоматический логин запрещен";
                            } // else if (key.equals("auto_denied"))

                        } // if(key != null)

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        // For the two flag keys a missing value shows as "false" instead of
                        // falling through to the empty fallback.
                        if (key.equals("auto")) {
                            if(value != null) {
                                return Boolean.valueOf(value) ? "true":"false";
                            } // if(value != null)
                            else {
                                return "false";
                            } // else
                        } // (key.equals("auto"))
                        else if(key.equals("time")) {
                            // A value that parses to a positive number of seconds is shown as a
                            // date and time. Anything else, such as "abc", which parses to 0, is
                            // shown as the literal "0".
                            if(value != null) {
                                long seconds = TextUtils2.parseLongOrDefault(value, 0);
                                if (seconds > 0) {
                                    return TextUtils2.formatDateTimeSeconds(seconds);
                                } // if (seconds > 0)
                                else {
                                    // A null time value skips this branch and reaches the final
                                    // return, which then yields the formatter's fallback.
                                    return "0";
                                } //
                            } // if(value != null)
                        } // else if(key.equals("time"))
                        else if(key.equals("auto_denied")) {
                            if(value != null) {
                                return Boolean.valueOf(value) ? "true":"false";
                            } // if(value != null)
                            else {
                                return "false";
                            } // else
                        } // else if(key.equals("auto_denied"))
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();

        // rvs_ini_section: время последней активности и тестирования
        registerSection("rvs_ini_section",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if(key != null) {
                            // Describes the two timestamps and the testing length; other keys in
                            // this section get no description.
                            if (key.equals("last_alive_time_ini_value")) {
                                return "время последней активности";
                            } else if (key.equals("start_testing_ini_value")) {
                                return "начало периода тестирования";
                            } else if (key.equals("time_testing_ini_value")) {
                                return "длительность тестирования";
                            } // else if (key.equals("time_testing_ini_value"))
                        } // if(key != null)

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        if(key != null) {
                            if (key.equals("last_alive_time_ini_value") && value != null) {
                                long seconds = TextUtils2.parseLongOrDefault(value, 0);
                                if (seconds > 0) {
                                    return TextUtils2.formatDateTimeSeconds(seconds);
                                } // if (seconds > 0)
                            } // if (key.equals("last_alive_time_ini_value"))

                            if (key.equals("start_testing_ini_value") && value != null) {
                                long seconds = TextUtils2.parseLongOrDefault(value, 0);
                                if (seconds > 0) {
                                    return TextUtils2.formatDateTimeSeconds(seconds);
                                } // if (seconds > 0)
                            } // if (key.equals("start_testing_ini_value"))

                            if (key.equals("time_testing_ini_value") && value != null) {
                                // The testing length is read as an int and formatted as a
                                // duration. Unlike the two timestamps, 0 is accepted here.
                                // Negative or unparseable values (parsed as -1) are shown as
                                // stored.
                                int duration = TextUtils2.parseIntOrDefault(value, -1);
                                if (duration >= 0) {
                                    return TextUtils2.formatDuration(duration);
                                } // if (duration >= 0)
                            } // if (key.equals("time_testing_ini_value"))
                        } // if(key != null)

                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();

        // opt fonts
        registerSection("font_settings",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if(key != null) {
                            // Only descriptions are supplied for the font keys; the pass-through
                            // formatter shows sizes as stored.
                            if (key.equals("contacts_user_name_size")) {
                                return "высота имени пользователя в контактах";
                            } else if (key.equals("contacts_org_name_size")) {
                                return "высота названия организации в контактах";
                            } else if (key.equals("contacts_group_name_size")) {
                                return "высота названия группы в контактах";
                            } else if (key.equals("messages_text_size")) {
                                return "высота текста в переписке";
                            } else if (key.equals("messages_date_size")) {
                                return "высота даты сообщения в переписке";
                            } else if (key.equals("messages_linespacing_size")) {
                                return "межстрочный интервал в переписке";
                            } else if (key.equals("marks_text_size")) {
                                return "высота текста в пометке";
                            } else if (key.equals("marks_linespacing_size")) {
                                return "межстрочный интервал в пометке";
                            } // else if...

                        } // if(key != null)

                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // srk
        registerSection("srk",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        // Both parts are non-null objects, so registerSection accepts the entry.
                        // The describer still gives no text, and values pass through unchanged.
                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // App_Settings_Prefs_File: глобальные настройки приложения
        registerSection("App_Settings_Prefs_File",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if(key != null) {
                            // Describes the startup, start-tab and silent-mode keys; others return
                            // null.
                            if (key.equals("load_with_device_ini_param")) {
                                return "запуск при загрузке устройства";
                            } else if (key.equals("ini_contacts_main_menu_start_tab_name")) {
                                return "стартовая вкладка";
                            } else if (key.equals("silent_mode")) {
                                return "бесшумный режим";
                            } else if (key.equals("silent_mode_start")) {
                                return "начало бесшумного режима";
                            } else if (key.equals("silent_mode_end")) {
                                return "окончание бесшумного режима";
                            }
                        } // if(key != null)
                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        if(key != null && key.equals("load_with_device_ini_param") && value != null) {
                            return (Boolean.valueOf(value) ? "true":"false");
                        } // if(key != null && key.equals("load_with_device_ini_param") && value != null)

                        if(key != null && key.equals("ini_contacts_main_menu_start_tab_name") && value != null) {
                            // The stored tab value is mapped through ContactsMainMenuActivity:
                            // first to a tab name, then to the title that is shown.
                            String tabName = ContactsMainMenuActivity.resolveTabCode(value);
                            return ContactsMainMenuActivity.getTabTitle(tabName);
                        } // if(key != null && key.equals("ini_contacts_main_menu_start_tab_name") && value != null)

                        if(key != null && key.equals("silent_mode") && value != null) {
                            return (Boolean.valueOf(value) ? "true":"false");
                        } // if(key != null && key.equals("silent_mode") && value != null)

                        if(key != null && key.equals("silent_mode_start") && value != null) {
                            long seconds = TextUtils2.parseLongOrDefault(value, 0);
                            if (seconds > 0) {
                                // The silent-mode bounds are seconds formatted as times of day
                                // through formatTimeSecondsFlags. Zero or unparseable values fall
                                // through to the raw value.
                                return TextUtils2.formatTimeSecondsFlags(seconds, false, true);
                            } // if (seconds > 0)
                        } // if(key != null && key.equals("silent_mode_start") && value != null)

                        if(key != null && key.equals("silent_mode_end") && value != null) {
                            long seconds = TextUtils2.parseLongOrDefault(value, 0);
                            if (seconds > 0) {
                                return TextUtils2.formatTimeSecondsFlags(seconds, false, true);
                            } // if (seconds > 0)
                        } // if(key != null && key.equals("silent_mode_end") && value != null)

                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

        // для тестера фонтов
        registerSection("fonttests",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if(key != null) {
                            // Describes the font tester's four saved fields; values pass through
                            // unformatted.
                            if (key.equals("fonttests_name")) {
                                return "название шрифта";
                            } else if (key.equals("fonttests_spsize")) {
                                return "размер шрифта";
                            } else if (key.equals("fonttests_linespacingsize")) {
                                return "межстрочный интервал";
                            } else if (key.equals("fonttests_text")) {
                                return "тестовый текст";
                            }
                        } // if(key != null)
                        return null;
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // параметры отсылки лога и показа диалога
        registerSection("send_report_options_section",
                new KeyDescriber() {
                    @Override
                    public String describe(String key) {
                        if(key != null) {
                            if (key.equals("send_report_send_screenshot_value")) {
                                return "отправлять с логом скриншот";
                            } // if(key.equals("send_report_send_screenshot_value"))
                            else if (key.equals("send_report_show_dialog_value")) {
                                return "показывать диалог перед отправкой лога";
                            } // else if(key.equals("send_report_show_dialog_value"))
                        } // if(key != null)
                        // Unknown keys get "" instead of null; both lead to no description line in
                        // buildContents.
                        return "";
                    } // describe
                }, // KeyDescriber
                new ValueFormatter() {
                    @Override
                    public String format(String key, String value) {
                        return value;
                    } // format
                } // ValueFormatter
        ); // registerSection();
        // ---

    } // registerSections()

    /**
     * Builds the report text by iterating the section map in HashMap order, so sections are not
     * sorted. Each section gets a header line. Each key gets a block with its key, its formatted
     * value, an optional description and a dashed separator. A closing marker line ends the
     * section, and every line ends with \r\n.
     */
    public String buildContents() {
        StringBuilder result = new StringBuilder();

        // Preferences are read through the application context from ApplicationCustom, not through
        // this activity instance.
        Context appContext = ApplicationCustom.getAppContext();
        // Includes both handler-less file entries and registered sections. A registered section
        // with no stored keys shows only its header and closing marker.
        for(String sectionName : sectionHandlers.keySet()) {
            if(sectionName != null) {
                result.append(String.format("Секция:%s\r\n", sectionName));

                // The file name is produced by PrefsCache.prefsName from the section name, not
                // used directly. getAll returns every stored entry of whatever type.
                SharedPreferences prefs = appContext.getSharedPreferences(PrefsCache.prefsName(sectionName, false), Context.MODE_PRIVATE);
                if(prefs != null) {
                    Map<String, ?> prefsMap = prefs.getAll();
                    if(prefsMap != null) {
                        for (Map.Entry<String, ?> oneItem : prefsMap.entrySet()) {
                            String keyString = oneItem.getKey();
                            Object value = oneItem.getValue();
                            if (keyString != null) {
                                result.append(String.format("   Ключ->%s", keyString));
                            } // if(keyString != null)
                            if (value != null) {
                                // String.valueOf turns every stored type into text before
                                // formatting. Example: a stored Boolean true becomes "true" and a
                                // Long becomes its digits, and only then does the section
                                // formatter see it.
                                result.append(String.format("\r\n   Значение=%s", formatSectionValue(sectionName, keyString, String.valueOf(value))));
                            } // if(value != null)
                            else {
                                // A null entry value gets a fixed "not set" line instead of being
                                // formatted.
                                result.append("\r\n   Значение=(не задано)");
                            } // else

                            // A description is printed only when it is non-empty. The printed text
                            // comes from a second call, which runs the describer again for the
                            // same key.
                            String description = describeSectionKey(sectionName, keyString);
                            if (description != null && description.length() > 0) {
                                result.append(String.format("\r\n      (%s)", describeSectionKey(sectionName, keyString)));
                            } // if(description != null && description.length() > 0)
                            result.append("\r\n");
                            result.append("   -----");
                            result.append("\r\n");
                        } // for(Map.Entry<String, ?> oneItem : prefsMap.entrySet())

                    } // prefsMap != null
                } // if(prefs != null)

                // The marker closes every section, including empty ones, so consecutive sections
                // stay visually separated.
                result.append("<<<<<<<<<<<<\r\n");
            } // if(sectionName != null)
        } // for(String sectionName : sectionHandlers.keySet())

        return result.toString();
    } // buildContents

    /**
     * The screen title is set after the base setup, and refreshHeader is called so the new title
     * is shown.
     */
    @Override
    public void setupHeader() {
        super.setupHeader();
        setHeaderTitle("Содержимое ini");
        refreshHeader();
    } // setupHeader()
} // class IniContentsActivity
