/*
 * Lets the user pick a date, a time and a text for a reminder about one object, identified by an
 * object ID and a category ID, and keeps it in settings storage chosen by the category. After
 * bindViews wires click handlers and fills the preset list, load or loadFromMillis fills
 * ReminderTime from storage, from a given value or from the current time plus five minutes, then
 * redraws the date, time, title and message fields. Clicks open date or time picker fragments or a
 * preset list; their callbacks write into ReminderTime and redraw the fields, and picking a preset
 * also saves the reminder and closes the activity. saveReminder and deleteReminder write two keys
 * per object: the time under the object ID, and the escaped message under "xmsg" plus the ID. The
 * preset list and ReminderTime are static, so every instance reads and writes the same values.
 */
package app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.apps.AttachmentHelper;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.session.MessageCodes;
import app.session.SessionManager;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Виджет выбора даты и времени напоминания об объекте (заметке или пользователе).
 * Использовать так:
 * reminderPicker = new ReminderPicker(activity);
 * reminderPicker.bindViews(titleView, timeView, timeButton, dateView, dateButton,
 *         presetView, presetButton, messageInput);
 * reminderPicker.load(objectId, catId);
 *
 * // сохранить данные
 * reminderPicker.saveReminder();
 */

public class ReminderPicker implements
        View.OnClickListener,
        TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener
{
    /**
     * Settings storage that getStorage resolves lazily from the category's type code and then
     * keeps for the life of this instance; it stays null until a lookup succeeds.
     */
    private AttachmentHelper.AttachmentSettings storage;
    /**
     * Labels for the preset dialog, static and refilled by bindViews; presetToSeconds maps each
     * entry by its position, so the order of the adds must match the cases of its switch.
     */
    private static List<String> presets = new ArrayList<>();
    /**
     * The date and time being edited, static and so shared by all instances; load, the pickers and
     * the preset dialog write into it, and getTimeSeconds reads it.
     */
    private static ReminderTime reminderTime = new ReminderTime();

    private BaseActivity activity;

    /**
     * Set to -1 until load sets it; loadSavedReminder, saveReminder and deleteReminder use its
     * decimal string as the storage key.
     */
    private int objectId;
    /**
     * Selects the storage through getTypeCode and the label text in refreshLabels; -1 until load.
     */
    private int catId;
    /**
     * Message shown in the input by refreshLabels; load resets it to empty before reading a saved
     * one.
     */
    private String message;

    private TextView titleView;
    private TextView timeView;
    private ImageButton timeButton;
    private TextView dateView;
    private ImageButton dateButton;
    private TextView presetView;
    private ImageButton presetButton;
    private EditText messageInput;

    public ReminderPicker(BaseActivity activity) {
        storage = null;
        this.activity = activity;
        objectId = -1;
        catId = -1;
        message = "";
    }

    /**
     * Views passed to bindViews may be null, so only the ones present get this object as their
     * click listener.
     */
    private void bindClick(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Дата и время напоминания по отдельным полям:
     * год, месяц, день, часы, минуты
     */
    public static class ReminderTime {
        public int a; // год
        /**
         * Zero-based as in Calendar and DatePicker, so January is 0.
         */
        public int b; // месяц
        public int c; // день
        public int d; // часы
        public int e; // минуты
    }
    /**
     * A reminder read back from storage: a holds the seconds value after
     * SessionManager.toServerTime, b the unescaped message.
     */
    public static class SavedReminder {
        public long a; // время напоминания
        public String b; // сообщение напоминания
    }

    /**
     * Builds the title from whether storage already holds a reminder for the object and from the
     * object's category, then puts the title and the current message into the form.
     */
    private void refreshLabels() {
        // тип напоминания, определяет метку
        String prefix = hasReminder() ?
                "Изменение напоминания" : "Напоминание";
        StringBuilder text = new StringBuilder(prefix);
        // метка для кому напоминание
        if (catId >= 0 && objectId >= 0) {
            String label;
            switch (catId) {
                case -10:
                    // читаем заметку
                    Element.LinkElement bookmark = (Element.LinkElement) ElementFactory.createElement(objectId, catId);
                    label = "заметке \"" + bookmark.getTitle() + "\"";
                break;
                case 2:
                    // читаем кому
                    UserContact user = (UserContact) ElementFactory.createElement(objectId, catId);
                    label = "пользователю \"" + user.getTitle() + "\"";
                    break;
                default:
                    // Categories without a named element fall back to the raw IDs, e.g. ID 7 and
                    // category 5 give "объекту с ID=7, CAT_ID=5".
                    label = String.format("объекту с ID=%d, CAT_ID=%d", objectId, catId);
                    break;
            }
            text.append(String.format(" к %s",label));
        }
        // Обновить форму
        setTextSafe(titleView, text.toString());
        setTextSafe(messageInput, message);
    }

    /**
     * Null-tolerant setter, used for every optional view bound through bindViews.
     */
    private void setTextSafe(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Shows the presets as a single-choice list with nothing preselected; tapping one sets
     * ReminderTime to that preset's moment and calls updateFields(3), which saves and finishes the
     * activity when saving succeeds.
     */
    private void showPresetDialog(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Напомнить");

        alert.setNegativeButton("Отмена", null);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice,
                presets);
        alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    String text = presets.get(which);
                    long seconds = presetToSeconds(text);
                    reminderTime = fromMillis(seconds);
                    updateFields(3);
                }

                // Any exception thrown while dismissing is swallowed; the choice has already been
                // applied by this point.
                try {
                    dialog.dismiss();
                }
                catch (Exception e) {
                    // nothing
                }
            }
        });

        alert.show();
    }

    /**
     * Takes a count of seconds, multiplies it by 1000 for Calendar and splits the result in the
     * default time zone into the five ReminderTime fields, with a zero-based month.
     */
    private ReminderTime fromMillis(long seconds) {
        ReminderTime result = new ReminderTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        result.a = calendar.get(Calendar.YEAR);
        result.b = calendar.get(Calendar.MONTH);
        result.c = calendar.get(Calendar.DAY_OF_MONTH);
        result.d = calendar.get(Calendar.HOUR_OF_DAY);
        result.e = calendar.get(Calendar.MINUTE);
        return result;
    }

    /**
     * Finds the text's position in presets and moves the current time by that preset's amount;
     * text not in the list returns the current time unchanged. Example: at 14:20 the preset "Через
     * 30 минут" (index 1) gives 14:50:00, while "Завтра" (index 7) gives 06:00:00 on the next day.
     */
    private static int presetToSeconds(String text) {
        Calendar calendar = Calendar.getInstance();
        int seconds = (int)(System.currentTimeMillis() / 1000);

        int index = presets.indexOf(text);
        if (index >= 0) {
            // для пресетов в днях время ставится на 6:00
            boolean needZeroes = false;
            switch (index) {
                case 0: calendar.add(Calendar.MINUTE, 15); break;
                case 1: calendar.add(Calendar.MINUTE, 30); break;
                case 2: calendar.add(Calendar.MINUTE,60); break;
                case 3: calendar.add(Calendar.MINUTE, 120); break;
                case 4: calendar.add(Calendar.MINUTE, 180); break;
                case 5: calendar.add(Calendar.MINUTE, 360); break;
                // Adds 1440 minutes, 24 hours from now with the current hour and minute kept,
                // unlike index 7, which moves the time to 06:00.
                case 6: calendar.add(Calendar.MINUTE, 1440); break;
                case 7: calendar.add(Calendar.DAY_OF_YEAR, 1);
                    needZeroes = true;
                    break;
                case 8: calendar.add(Calendar.DAY_OF_YEAR, 2);
                    needZeroes = true;
                    break;
                case 9: calendar.add(Calendar.DAY_OF_YEAR, 3);
                    needZeroes = true;
                    break;
                case 10: calendar.add(Calendar.DAY_OF_YEAR, 5);
                    needZeroes = true;
                    break;
                case 11: calendar.add(Calendar.DAY_OF_YEAR, 7);
                    needZeroes = true;
                    break;
                case 12: calendar.add(Calendar.DAY_OF_YEAR, 14);
                    needZeroes = true;
                    break;
                // Calendar keeps the day of month where it can and clamps it to the last day of a
                // shorter month, e.g. January 31 becomes February 28 or 29.
                case 13: calendar.add(Calendar.MONTH, 1);
                    needZeroes = true;
                    break;
            }

            // Only the day and month presets reset the clock to 06:00; the minute-based ones keep
            // the current hour and minute.
            if (needZeroes) {
                calendar.set(Calendar.HOUR_OF_DAY, 6);
                calendar.set(Calendar.MINUTE, 0);
            }
            // Seconds and milliseconds are cleared for every matched preset, so the result falls
            // on a whole minute.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            seconds = (int)(calendar.getTimeInMillis() / 1000);
        }

        return seconds;
    }

    /**
     * Resolves the storage once: getTypeCode gives a positive code only for the two handled
     * categories, and MessageCodes turns it into a settings key; for any other category the
     * storage stays null.
     */
    private AttachmentHelper.AttachmentSettings getStorage(int attachmentCatId) {
        if (storage == null) {
            int code = ReminderPicker.this.getTypeCode();
            if (code > 0) {
                storage = AttachmentHelper.getSettings(MessageCodes.getCode(3, code));
            }
        }
        return storage;
    }
    /**
     * Reads the object's time string, parses it with 0 as the default and passes it through
     * SessionManager.toServerTime; only a positive result counts as a saved reminder, and then the
     * message under "xmsg" plus the ID is unescaped with it.
     */
    private SavedReminder loadSavedReminder(int objectId, int attachmentCatId) {
        SavedReminder result = null;
        AttachmentHelper.AttachmentSettings storage = getStorage(attachmentCatId);
        if (storage != null) {
            String value = storage.getString(
                    String.valueOf(objectId), "");
            long seconds = SessionManager.toServerTime(
                    TextUtils2.parseLongOrDefault(value, 0));
            if (seconds > 0) {
                result = new SavedReminder();
                result.a = seconds;
                result.b = TextUtils2.unescapeHtml(storage.getString("xmsg" +
                        String.valueOf(objectId), ""));
            }
        }
        return result;
    }

    /**
     * focus picks what to redraw: -1 clears both fields, 0 redraws only the date, 1 only the time,
     * 2 both, and 3 both followed by a save, finishing the activity when saveReminder returns
     * true.
     */
    private void updateFields(int focus) {
        int seconds = getTimeSeconds();
        if (focus == -1) {
            setTextSafe(dateView, "");
            setTextSafe(timeView, "");
        }
        else if (focus == 0) {
            setTextSafe(dateView, "Дата: " + formatDate(seconds));
        }
        else if (focus == 1) {
            setTextSafe(timeView, "Время: " + formatTime(seconds));
        }
        else {
            setTextSafe(dateView, "Дата: " + formatDate(seconds));
            setTextSafe(timeView, "Время: " + formatTime(seconds));

            if (focus == 3) {
                boolean result = saveReminder();
                if (result) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Passes -1 for the date parts so that setDateTime leaves the stored date alone.
     */
    private void setTime(int hous, int minutes) {
        setDateTime(-1, -1, -1, hous, minutes);
    }

    private void setDate(int year, int month, int day) {
        setDateTime(year, month, day, -1, -1);
    }

    /**
     * A negative value in any date part keeps the stored date, and one in the hour or minute keeps
     * the stored time, so setTime and setDate can each change their own half.
     */
    private void setDateTime(int year, int month, int day, int hous, int minutes) {
        if (year >= 0 && month >= 0 && day >= 0) {
            reminderTime.a = year;
            reminderTime.b = month;
            reminderTime.c = day;
        }
        if (hous >= 0 && minutes >= 0) {
            reminderTime.d = hous;
            reminderTime.e = minutes;
        }
    }

    /**
     * Изменение значения даты
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month arrives zero-based from DatePicker and is stored as is, which matches
        // Calendar.MONTH.
        setDate(year, month, day);
        updateFields(0);
    }
    /**
     * Изменение значения времени
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minutes) {
        setTime(hour, minutes);
        updateFields(1);
    }

    /**
     * Sends clicks on the date or time label or button to a picker fragment seeded from
     * ReminderTime, with this object as the listener, so the chosen value comes back through
     * onDateSet or onTimeSet; the preset label or button opens the preset list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            DialogFragment fragment = null;
            if (view == dateView || view == dateButton) {
                fragment = new DatePickerFragment();
                ((DatePickerFragment) fragment).year = reminderTime.a;
                ((DatePickerFragment) fragment).month = reminderTime.b;
                ((DatePickerFragment) fragment).day = reminderTime.c;
                ((DatePickerFragment) fragment).setListener(this);

                // The fields must be set before show, because onCreateDialog reads them when the
                // dialog is built.
                fragment.show(activity.getSupportFragmentManager(), "datePicker");
            } else if (view == timeView || view == timeButton) {
                fragment = new TimePickerFragment();
                ((TimePickerFragment) fragment).hour = reminderTime.d;
                ((TimePickerFragment) fragment).minute = reminderTime.e;
                ((TimePickerFragment) fragment).setListener(this);

                fragment.show(activity.getSupportFragmentManager(), "timePicker");
            } else if (view == presetView || view == presetButton) {
                showPresetDialog(activity);
            }
        }
    }

    /**
     * Удалить напоминание об объекте
     */
    public void deleteReminder() {
        // Blanks both keys of the object rather than removing them; when the category has no
        // storage, only a toast is shown.
        AttachmentHelper.AttachmentSettings storage = getStorage(catId);
        if (storage != null) {
            storage.beginEdit();
            storage.setString(String.valueOf(objectId), "");
            storage.setString("xmsg" + String.valueOf(objectId), "");
            storage.commit();
        }
        else {
            Toast.makeText(activity, "Объект не задан cat_id="+
                    String.valueOf(catId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds an epoch time in whole seconds from ReminderTime in the default time zone, with
     * seconds and milliseconds zeroed; Calendar is lenient by default, so an out-of-range field
     * such as minute 63 rolls over into the next hour.
     */
    public int getTimeSeconds() {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, reminderTime.a);
        calendar.set(Calendar.MONTH, reminderTime.b);
        calendar.set(Calendar.DATE, reminderTime.c);
        calendar.set(Calendar.HOUR_OF_DAY, reminderTime.d);
        calendar.set(Calendar.MINUTE, reminderTime.e);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return (int)(calendar.getTimeInMillis() / 1000);
    }

    /**
     * Dialog fragment around a 24-hour TimePickerDialog; the caller sets hour and minute before
     * showing it, and the picked time is forwarded to the listener when one is set.
     */
    public static class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
        public int hour;
        public int minute;

        private TimePickerDialog.OnTimeSetListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Создаём новый экземпляр TimePickerDialog и возвращаем его
            return new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Panel,
                    this, hour, minute, true);
        }

        public void setListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (listener != null) {
                listener.onTimeSet(view, hourOfDay, minute);
            }
        }
    }

    /**
     * Same pattern for dates: year, month (zero-based) and day seed the DatePickerDialog, and the
     * picked date is forwarded to the listener.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        public int year;
        public int month;
        public int day;

        private DatePickerDialog.OnDateSetListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Создаём новый экземпляр DatePickerDialog и возвращаем его
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (listener != null) {
                listener.onDateSet(view, year, month, day);
            }
        }
    }

    /**
     * The 1000l literal makes the product a long, so the millisecond value cannot overflow int;
     * the output is day.month.year in the default time zone.
     */
    public String formatDate(int seconds) {
        return new SimpleDateFormat("dd.MM.yyyy").format(seconds * 1000l);
    }

    public String formatTime(int seconds) {
        return new SimpleDateFormat("HH:mm").format(seconds * 1000l);
    }

    /**
     * Maps the category to the code that getStorage needs; any category other than -10 and 2 gives
     * -1, which leaves the storage unset.
     */
    public int getTypeCode() {
        switch (catId) {
            case -10: return 67;
            case 2: return 36;
        }
        return -1;
    }

    /**
     * Вернуть текст напоминания
     */
    public String getMessageText() {
        // Reads the live input rather than the message field, so the text the user typed is what
        // saveReminder stores.
        return messageInput != null ? messageInput.getText().toString() : "";
    }

    /**
     * Must be called before load, which redraws these views; any of the views may be null.
     */
    public void bindViews(TextView titleViewArg,
                          TextView timeViewArg, ImageButton timeButtonArg,
                          TextView dateViewArg, ImageButton dateButtonArg,
                          TextView presetViewArg, ImageButton presetButtonArg,
                          EditText messageInputArg)
    {
        this.titleView = titleViewArg;
        this.timeView = timeViewArg;
        this.timeButton = timeButtonArg;
        this.dateView = dateViewArg;
        this.dateButton = dateButtonArg;
        this.presetView = presetViewArg;
        this.presetButton = presetButtonArg;
        this.messageInput = messageInputArg;

        // пресеты
        presets.clear();
        // Clearing first keeps repeated calls from doubling the static list, whose positions
        // presetToSeconds relies on.
        presets.add("Через 15 минут");
        presets.add("Через 30 минут");
        presets.add("Через 1 час");
        presets.add("Через 2 часа");
        presets.add("Через 3 часа");
        presets.add("Через 6 часов");
        presets.add("Через 24 часа");
        presets.add("Завтра");
        presets.add("Послезавтра");
        presets.add("Через 3 дня");
        presets.add("Через 5 дней");
        presets.add("Через неделю");
        presets.add("Через 2 недели");
        presets.add("Через 1 месяц");

        bindViews();
    }

    /**
     * Attaches click handling; the message background resource is cast to NinePatchDrawable, so it
     * must be a nine-patch image or the cast throws.
     */
    private void bindViews() {
        bindClick(titleView);
        bindClick(timeView);
        bindClick(timeButton);
        bindClick(dateView);
        bindClick(dateButton);
        bindClick(presetView);
        bindClick(presetButton);

        if (messageInput != null) {
            NinePatchDrawable drawable = (NinePatchDrawable) ImageUtils.loadDrawable(activity,
                    R.drawable.msg_bg_in);
            DrawableUtils.setBackground(messageInput, drawable);
        }
    }

    /**
     * Напоминание в будущем (не раньше чем через минуту)
     */
    public boolean isInFuture() {
        // The reminder must be strictly more than 60 seconds ahead: at 12:00:30 a reminder at
        // 12:01:00 fails, and one at 12:02:00 passes.
        long remindTime = getTimeSeconds();
        return remindTime * 1000 > (System.currentTimeMillis()+60*1000);
    }

    /**
     * Есть ли напоминание
     */
    public boolean hasReminder() {
        // Queries storage on every call, so the result reflects what is saved, not the edited
        // ReminderTime.
        return loadSavedReminder(objectId, catId) != null;
    }

    /**
     * Сохранить напоминание
     */
    public boolean saveReminder() {
        // Rejects times less than a minute ahead with a toast before writing; otherwise it stores
        // the time converted by SessionManager.toLocalTime and the HTML-escaped message in one
        // edit that is committed together.
        AttachmentHelper.AttachmentSettings storage = getStorage(catId);
        if (storage != null) {
            boolean result = true;
            if (!isInFuture()) {
                Toast.makeText(activity, "До момента напоминания должно быть не меньше минуты",
                        Toast.LENGTH_LONG).show();
                return false;
            }
            storage.beginEdit();
            storage.putString(String.valueOf(objectId),
                    String.valueOf(SessionManager.toLocalTime(getTimeSeconds())));
            storage.putString("xmsg" + String.valueOf(objectId),
                    TextUtils2.escapeHtml(getMessageText()));
            storage.commit();

            return result;
        }
        else {
            Toast.makeText(activity, "Объект не задан cat_id="+
                    String.valueOf(catId), Toast.LENGTH_LONG).show();
        }
        return false;
    }
    /**
     * Загрузить напоминание
     */
    public void load(int objectId, int catId) {
        // The IDs are set before loadSavedReminder, so getStorage and refreshLabels see the new
        // object.
        this.objectId = objectId;
        this.catId = catId;
        this.message = "";

        // загружаем из хранилища в настройках
        ReminderPicker.SavedReminder savedReminder = loadSavedReminder(objectId, catId);
        if (savedReminder != null) {
            // fromMillis reads the saved value as seconds.
            reminderTime = fromMillis(savedReminder.a);
            message = savedReminder.b;
        }
        else {
            // устанавливаем без сохранения в настройках
            Calendar calendar = Calendar.getInstance();
            reminderTime.a = calendar.get(Calendar.YEAR);
            reminderTime.b = calendar.get(Calendar.MONTH);
            reminderTime.c = calendar.get(Calendar.DAY_OF_MONTH);
            reminderTime.d = calendar.get(Calendar.HOUR_OF_DAY);
            // The default is five minutes ahead, and the minute may pass 59 here: at 10:58 it
            // becomes 63, which getTimeSeconds rolls over to 11:03.
            reminderTime.e = calendar.get(Calendar.MINUTE) + 5;
        }

        // The date and time fields are redrawn first and the title and message last; refreshLabels
        // queries storage again through hasReminder to choose its prefix.
        updateFields(2);
        refreshLabels();
    }

    /**
     * Загрузить напоминание по времени
     */
    public void loadFromMillis(long millis, String message) {
        // Unlike load, this keeps objectId and catId, so the title and the storage still refer to
        // the last loaded object.
        this.message = message;
        if (millis > 0) {
            // The value goes to fromMillis as is, which multiplies it by 1000, so it must be a
            // count of seconds.
            reminderTime = fromMillis(millis);
        }
        else {
            // устанавливаем без сохранения в настройках
            Calendar calendar = Calendar.getInstance();
            reminderTime.a = calendar.get(Calendar.YEAR);
            reminderTime.b = calendar.get(Calendar.MONTH);
            reminderTime.c = calendar.get(Calendar.DAY_OF_MONTH);
            reminderTime.d = calendar.get(Calendar.HOUR_OF_DAY);
            reminderTime.e = calendar.get(Calendar.MINUTE) + 5;
        }

        updateFields(2);
        refreshLabels();
    }

}
