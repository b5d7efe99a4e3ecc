/*
 * Shows a modal RGB color picker and keeps its red, green and blue values in static fields that
 * the listener classes in this package share. showDialog resets that state, loads the starting
 * color, inflates the layout, and links three seek bars, three numeric edits, a hex field, a
 * preview strip and a 4 by 4 grid of preset tiles to one another. Every user change goes through
 * setCurrentColorComponent or setCurrentColorFromHtml. Their callbacks then redraw the other views
 * through updateTextsForMode, updateBarForMode or refreshAllViews, which raise the static updating
 * flag while they set text and progress. A new showDialog call dismisses any dialog still held in
 * the static field, and the OK and Cancel buttons report the result through ColorCallback.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class
        ColorPickerDialog {
    /**
     * Text size computed in showDialog and read by sizeForDigits, so it must be assigned before
     * any edit is sized; showDialog does this before it sizes the edits.
     */
    public static float density;

    /**
     * Cleared at the start of setCurrentColorFromRgb and set to true only once all three channels
     * are stored.
     */
    private static boolean valid;
    /**
     * Current channel values, each kept in 0..255 because they come either from byte extraction of
     * an int color or from setCurrentColorComponent's range check; every view refresh and the OK
     * button read them.
     */
    private static int red;
    private static int green;
    private static int blue;
    /**
     * Raised while code sets edit text or bar progress, so ColorTextWatcher and
     * SeekBarColorListener skip the change events those calls fire; each setter clears it in a
     * finally block, so an exception cannot leave the listeners muted.
     */
    static boolean updating;
    /**
     * The dialog currently open, kept so that the buttons or the next showDialog call can dismiss
     * it.
     */
    private static Dialog dialog;
    /**
     * Dismissed and set to null together with the dialog at the start of showDialog.
     */
    private static PopupWindow popupWindow;

    // Вызов из раскладки цвета окна (tile), в качестве tag у него указано значение в html-формате
    static void setCurrentColorFromHtml(String htmlValue, BaseActivity activity, SimpleCallback callback) {
        try {
            // Color.parseColor accepts strings such as "#FF0080" and throws
            // IllegalArgumentException on unknown text, which lands in the catch below; in that
            // case the callback never runs.
            int rgb = Color.parseColor(htmlValue);
            setCurrentColorFromRgb(rgb);
            if (callback != null)
                callback.onChanged();
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s", TextUtils2.defaultIfNull(htmlValue, "(null)")));

            // A toast is shown only while the activity can still display one.
            if (BaseActivity.isActivityValid(activity))
                Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Color.rgb always sets alpha to 255, so the color handed back to the caller is opaque even if
     * the starting color was not.
     */
    private static int currentColor() {
        return Color.rgb(red, green, blue);
    }

    /**
     * Splits a color into its three 8-bit channels and drops alpha; for 0x803366CC this gives red
     * 51, green 102 and blue 204.
     */
    private static void setCurrentColorFromRgb(int color) {
        int oldR = red;
        int oldG = green;
        int oldB = blue;
        valid = false;
        try {
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
            valid = true;
        } catch(Exception ex) {
            red = oldR;
            green = oldG;
            blue = oldB;
        }
    }

    public static void setCurrentColorComponent(int value, int component, BaseActivity activity, SimpleCallback callback) {
        // Only indices 0 for red, 1 for green and 2 for blue are accepted; any other index is
        // logged and ignored without a toast.
        if (component != 0 && component != 1 && component != 2) {
            AppLog.logError("CPD", String.format("setCurrentColorComponent wrong component=%d", component));
            return;
        }

        // The toast is shown from the finally block, so the early return after a successful change
        // passes through it with toast still null and shows nothing.
        String toast = null;
        try {
            // Values outside 0..255 leave the channel unchanged and skip the callback; for
            // example, 300 typed into the red edit keeps the old red value and shows the red error
            // toast.
            if (value >= 0 && value <= 255) {
                switch(component) {
                    case 0:
                        red = value;
                        break;
                    case 1:
                        green = value;
                        break;
                    case 2:
                        blue = value;
                        break;
                }
                // The callback runs only after the channel is stored, so the views it redraws see
                // the new value.
                if (callback != null)
                    callback.onChanged();
                return;
            }

            switch (component) {
                case 0:
                    toast = "Неправильное значение оттенка красного!";
                    break;
                case 1:
                    toast = "Неправильное значение оттенка зеленого!";
                    break;
                case 2:
                    toast = "Неправильное значение оттенка синего!";
                    break;
            }
            AppLog.logError("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", value, component));
        } finally {
            if (toast != null && toast.length() > 0 && BaseActivity.isActivityValid(activity))
                Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
        }
    }

    public static void buildDefaultColors(Context context, LinearLayout defColorsLayout, int surfaceWidth, View.OnClickListener onClickListener)
    {
        // A missing layout or context, or a width of zero or less, builds nothing, because
        // cellSize would not be positive.
        if (defColorsLayout == null || context == null || surfaceWidth <= 0) return;
        // Clearing first lets the grid be rebuilt without duplicating tiles.
        defColorsLayout.removeAllViews();
        defColorsLayout.setOrientation(LinearLayout.VERTICAL);
        // Сделаем, чтобы можно было уместить в строки клетки общим размером surface * 4/6
        int cellSize = surfaceWidth / 6;
        int[] cellWidths = new int[4];
        for (int i = 0; i < 4; i++)
            cellWidths[i] = cellSize;

        // The loops below read exactly 16 entries in order, left to right and top to bottom, so
        // this list must hold at least 16 colors.
        List<String> cellColors = new ArrayList<String>();
        cellColors.add("#000000"); cellColors.add("#808080");
        cellColors.add("#0000FF"); cellColors.add("#0080FF");
        cellColors.add("#00FFFF"); cellColors.add("#FF0000");
        cellColors.add("#FF0080"); cellColors.add("#FF00FF");
        cellColors.add("#008000"); cellColors.add("#00FF00");
        cellColors.add("#80FF80"); cellColors.add("#800080");
        cellColors.add("#8000FF"); cellColors.add("#FFFF00");
        cellColors.add("#FF8080"); cellColors.add("#FFFFFF");

        // A 3 dp gap converted to pixels and used as the left and top padding of every cell.
        int def_margin_int = TextScaler.dpToPx(3, context);

        int cellIdx = 0;
        for (int i = 0; i < 4; i++) {
            // Строки
            LinearLayout curLayout = new LinearLayout(context);
            LinearLayout.LayoutParams curLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            curLayout.setOrientation(LinearLayout.HORIZONTAL);
            curLayout.setGravity(Gravity.CENTER_VERTICAL);
            curLayout.setLayoutParams(curLayoutParams);
            for(int j = 0; j < 4; j++, cellIdx++) {
                // Строим сами ячейки)
                LinearLayout cellLayout = new LinearLayout(context);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Equal weights share the row width among the four cells, while the inner tile
                // keeps its fixed size.
                cellParams.weight = 1.0f;
                cellLayout.setOrientation(LinearLayout.HORIZONTAL);
                cellLayout.setGravity(Gravity.CENTER_VERTICAL);
                cellLayout.setLayoutParams(cellParams);
                cellLayout.setPadding(def_margin_int, def_margin_int, 0, 0);

                LinearLayout curCellLayout = new LinearLayout(context);
                LinearLayout.LayoutParams curCellLayoutParams = new LinearLayout.LayoutParams(
                        cellWidths[j],
                        cellWidths[j] / 2
                );
                curCellLayout.setOrientation(LinearLayout.HORIZONTAL);
                curCellLayout.setLayoutParams(curCellLayoutParams);

                Drawable gradDrawableSrc = ImageUtils.loadDrawable(context, R.drawable.color_tile_background);


                String htmlColor = cellColors.get(cellIdx);

                // Without the drawable the tile gets no background, but it still carries its tag
                // and click listener.
                if (gradDrawableSrc != null) {
                    // mutate() gives this tile its own drawable state, so setColor does not
                    // recolor other tiles built from the same resource; the cast assumes the
                    // resource is a shape drawable.
                    GradientDrawable drawable = (GradientDrawable)gradDrawableSrc.getConstantState().newDrawable().mutate();
                    drawable.setColor(Color.parseColor(htmlColor));
                    DrawableUtils.setBackground(curCellLayout, drawable);
                }

                // TileClickListener reads this String tag to set the color, so it must stay in a
                // form that Color.parseColor accepts.
                curCellLayout.setTag(htmlColor);

                curCellLayout.setOnClickListener(onClickListener);

                cellLayout.addView(curCellLayout);
                curLayout.addView(cellLayout);
            }
            defColorsLayout.addView(curLayout);
        }
    }

    public static TextWatcher createComponentWatcher(final int component, final BaseActivity activity, final SeekBar bar, final EditText htmlColor, final LinearLayout topColorLayout) {
        // Each edit gets its own watcher, bound to its component index and the matching bar.
        return new ColorTextWatcher(component, activity, bar, htmlColor, topColorLayout);
    }

    /**
     * Called after a bar moves: writes the channel for mode into its edit, rewrites the hex field
     * and repaints the preview, all with updating raised so the edit's watcher ignores these
     * setText calls.
     */
    static void updateTextsForMode(int mode, EditText edit, EditText htmlStringEdit, LinearLayout color) {
        updating = true;
        try {
            // The value -1 marks a mode outside 0..2; on that early return the finally block still
            // clears updating.
            int valueForComponent = -1;
            switch (mode) {
                case 0:
                    valueForComponent = red;
                    break;
                case 1:
                    valueForComponent = green;
                    break;
                case 2:
                    valueForComponent = blue;
                    break;
            }
            if (valueForComponent < 0) {
                AppLog.logError("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }

            if (edit != null) {
                try {
                    // setText moves the cursor, so the old position is restored and clamped to the
                    // new length; a cursor at 3 in "255" becomes 1 when the text changes to "7".
                    int position = edit.getSelectionStart();
                    final String text = String.valueOf(valueForComponent);
                    edit.setText(text);
                    if (position < 0 || position > text.length())
                        position = text.length();
                    edit.setSelection(position);
                } catch (Exception e) {}
            }

            if (htmlStringEdit != null) {
                try {
                    int position = htmlStringEdit.getSelectionStart();
                    // Hex with no "#" and two uppercase digits per channel: red 255, green 128 and
                    // blue 0 give "FF8000".
                    String html = String.format("%02X%02X%02X", red, green, blue);
                    htmlStringEdit.setText(html);
                    if (position < 0 || position > html.length())
                        position = html.length();
                    htmlStringEdit.setSelection(position);
                } catch (Exception e) {}
            }

            if (color != null) {
                color.setBackgroundColor(Color.rgb(red, green, blue));
                // Invalidating the parent makes the container redraw around the new preview color.
                if (color.getParent() != null)
                    ((View)color.getParent()).invalidate();
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Counterpart of updateTextsForMode for values typed into an edit: it moves the bar instead of
     * rewriting the edit, and with updating raised the bar listener stays quiet; then it refreshes
     * the hex field and the preview.
     */
    static void updateBarForMode(int mode, SeekBar bar, EditText htmlStringEdit, LinearLayout color) {
        updating = true;
        try {
            int valueForComponent = -1;
            switch (mode) {
                case 0:
                    valueForComponent = red;
                    break;
                case 1:
                    valueForComponent = green;
                    break;
                case 2:
                    valueForComponent = blue;
                    break;
            }
            if (valueForComponent < 0) {
                AppLog.logError("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }

            if (bar != null) {
                try {
                    // The bar maximum is 255 because of tintSeekBar, so the progress equals the
                    // channel value.
                    bar.setProgress(valueForComponent);
                } catch (Exception e) {}
            }

            if (htmlStringEdit != null) {
                try {
                    int position = htmlStringEdit.getSelectionStart();
                    String html = String.format("%02X%02X%02X", red, green, blue);
                    htmlStringEdit.setText(html);
                    if (position < 0 || position > html.length())
                        position = html.length();
                    htmlStringEdit.setSelection(position);
                } catch (Exception e) {}
            }

            if (color != null) {
                color.setBackgroundColor(Color.rgb(red, green, blue));
                if (color.getParent() != null)
                    ((View)color.getParent()).invalidate();
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Used after a preset tile replaces all three channels at once; unlike the single-mode
     * methods, it does not restore cursor positions.
     */
    static void refreshAllViews(EditText redEdit, EditText greenEdit, EditText blueEdit,
                                SeekBar redBar, SeekBar greenBar, SeekBar blueBar,
                                EditText htmlEdit, LinearLayout colorPreview) {
        // Without the flag, each of these setText and setProgress calls would fire a listener that
        // writes back into the channels.
        updating = true;
        try {
            if (redEdit != null) redEdit.setText(String.valueOf(red));
            if (greenEdit != null) greenEdit.setText(String.valueOf(green));
            if (blueEdit != null) blueEdit.setText(String.valueOf(blue));
            if (redBar != null) redBar.setProgress(red);
            if (greenBar != null) greenBar.setProgress(green);
            if (blueBar != null) blueBar.setProgress(blue);
            if (htmlEdit != null)
                htmlEdit.setText(String.format("%02X%02X%02X", red, green, blue));
            if (colorPreview != null)
                colorPreview.setBackgroundColor(Color.rgb(red, green, blue));
        } finally {
            updating = false;
        }
    }

    /**
     * Sets the maximum to 255 so progress maps one to one onto a channel, then tints the thumb and
     * track with SRC_IN, which keeps their shapes and replaces their color; any exception leaves
     * the bar untinted.
     */
    public static void tintSeekBar(SeekBar bar, int color) {
        if (bar == null) return;
        try {
            bar.setMax(255);
            bar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            bar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {}
    }

    /**
     * Fixes an edit's width to fit digitCount nines in its font and text size, plus its horizontal
     * padding, and sets weight 0 so the edit does not take a share of spare row space.
     */
    public static void sizeForDigits(EditText edit, int digitCount, Context context) {
        if (edit == null) return;
        TextScaler.setTypefaceRecursive(edit, context);
        TextScaler.setTextSize(edit, density);

        Paint paint = new TextPaint();
        paint.setTypeface(TextScaler.getFont(ApplicationCustom.getAppContext()));
        // The text size is read back after TextScaler applied it, so the measured width matches
        // what is drawn.
        paint.setTextSize(edit.getTextSize());
        StringBuilder sb = new StringBuilder();
        // The sample is a run of nines; showDialog asks for 3 to fit "255" and 7 for the six hex
        // digits.
        for(int i = 0; i < digitCount; i++)
            sb.append("9");
        String text = sb.toString();
        float textLength = paint.measureText(text, 0, text.length());
        int width = (int)(textLength +
                edit.getPaddingLeft() + edit.getPaddingRight());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 0.0f;
        edit.setLayoutParams(params);
    }

    /**
     * Resets the static channels and flag first, so values from an earlier session do not carry
     * into this one.
     */
    public static void showDialog(final BaseActivity activity, int color, final ColorCallback callback) {
        red = 0;
        green = 0;
        blue = 0;
        updating = false;
        // Any earlier popup and dialog are closed and dropped before the new dialog is built.
        BaseActivity.dismissPopup(popupWindow);
        popupWindow = null;
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        if (activity == null) {
            AppLog.logError("CPD", "showDialogForReminderDateTimePick no context");
            return;
        }

        // Loads the starting color into the channels; its alpha is dropped.
        setCurrentColorFromRgb(color);
        popupWindow = null;
        final LinearLayout baseLayout = (LinearLayout) BaseActivity
                .getLayoutInflater(activity).inflate(
                        R.layout.color_picker_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, baseLayout);
        // requestWindowFeature has to run before the dialog is shown; the transparent window
        // background leaves the nine-patch parts to draw the visible frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        // Масштаб
        final float txtSize = TextScaler.getMediumTextSizeOr((int)FontSettingsPanel.getContactOrgNameSize());
        // Assigned here so that sizeForDigits, called below, reads this size.
        density = txtSize;

        final LinearLayout topLayout = (LinearLayout)baseLayout.findViewById(R.id.colorPickerDialogTopPart);
        NinePatchDrawable topDrawable =
                (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_top);
        DrawableUtils.setBackground(topLayout, topDrawable);
        final int def_margin_int = TextScaler.dpToPx(15, activity);
        final LinearLayout captionLayout = (LinearLayout)baseLayout.findViewById(R.id.colorPickerDialogCaptionLayout);
        NinePatchDrawable centerTopDrawable =
                (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_top_content);
        DrawableUtils.setBackground(captionLayout, centerTopDrawable);
        captionLayout.setPadding(0, 0, 0, def_margin_int);

        final int def_margin_int2 = TextScaler.dpToPx(10, activity);
        final LinearLayout centerLayout = (LinearLayout)baseLayout.findViewById(R.id.colorPickerDialogMiddlePart);
        NinePatchDrawable centerBottomDrawable =
                (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
        DrawableUtils.setBackground(centerLayout, centerBottomDrawable);
        centerLayout.setPadding(def_margin_int2, 0, def_margin_int2, 0);
        final LinearLayout bottomLayout = (LinearLayout)baseLayout.findViewById(R.id.colorPickerDialogBottomPart);
        NinePatchDrawable bottomDrawable =
                (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_bottom);
        DrawableUtils.setBackground(bottomLayout, bottomDrawable);
        final TextView captionText      = (TextView)baseLayout.findViewById(R.id.colorPickerDialogCaptionText);
        TextScaler.applyDefaultStyle(captionText, activity);
        final TextView chosenColorCaptionText = (TextView)baseLayout.findViewById(R.id.colorPickerDialogChoseColorCaptionText);
        TextScaler.applyDefaultStyle(chosenColorCaptionText, activity);
        final TextView htmlColorCaptionText = (TextView)baseLayout.findViewById(R.id.colorPickerDialogHtmlCaptionText);
        TextScaler.applyDefaultStyle(htmlColorCaptionText, activity);
        final LinearLayout defColorsLayout = (LinearLayout)baseLayout.findViewById(R.id.colorPickerDialogDefColorsLayout);

        Point p = DisplayUtils.getActivityDisplaySize(activity);

        // The shorter screen side sizes the preset tiles, so the grid fits both portrait and
        // landscape.
        int minDim = Math.min(p.x, p.y);

        // Цвет результирующий
        final LinearLayout chosenColorLayout = (LinearLayout)baseLayout.findViewById(R.id.colorPickerDialogChosenColorLayout);
        chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
        final SeekBar redBar = (SeekBar)baseLayout.findViewById(R.id.colorPickerDialogRedSeekBar);
        tintSeekBar(redBar, Color.parseColor("#F00000"));
        // The tags "0", "1" and "2" are the component indices that SeekBarColorListener reads, so
        // they must match the indices setCurrentColorComponent uses.
        redBar.setTag(String.valueOf(0));
        // Progress is set before the shared listener is attached below, so this initial value does
        // not call back into the color state.
        redBar.setProgress(red);
        final SeekBar greenBar = (SeekBar)baseLayout.findViewById(R.id.colorPickerDialogGreenSeekBar);
        tintSeekBar(greenBar, Color.parseColor("#008000"));
        greenBar.setTag(String.valueOf(1));
        greenBar.setProgress(green);
        final SeekBar blueBar = (SeekBar)baseLayout.findViewById(R.id.colorPickerDialogBlueSeekBar);
        tintSeekBar(blueBar, Color.parseColor("#0000CF"));
        blueBar.setTag(String.valueOf(2));
        blueBar.setProgress(blue);

        final EditText htmlColorEdit = (EditText)baseLayout.findViewById(R.id.colorPickerDialogHtmlColorEdit);
        // Для html-текста хватит 7 цифр
        sizeForDigits(htmlColorEdit, 7, activity);
        htmlColorEdit.setText(String.format("%02X%02X%02X", red, green, blue));


        final EditText redEdit = (EditText)baseLayout.findViewById(R.id.colorPickerDialogRedEdit);
        sizeForDigits(redEdit, 3, activity);// 999 максимальное значение
        // Text is set before the watcher is attached, so this initial value is not treated as user
        // input.
        redEdit.setText(String.valueOf(red));
        redEdit.addTextChangedListener(createComponentWatcher(0, activity, redBar, htmlColorEdit, chosenColorLayout));

        final EditText greenEdit = (EditText)baseLayout.findViewById(R.id.colorPickerDialogGreenEdit);
        sizeForDigits(greenEdit, 3, activity);// 999 максимальное значение
        greenEdit.setText(String.valueOf(green));
        greenEdit.addTextChangedListener(createComponentWatcher(1, activity, greenBar, htmlColorEdit, chosenColorLayout));

        final EditText blueEdit = (EditText)baseLayout.findViewById(R.id.colorPickerDialogBlueEdit);
        sizeForDigits(blueEdit, 3, activity);// 999 максимальное значение
        blueEdit.setText(String.valueOf(blue));
        blueEdit.addTextChangedListener(createComponentWatcher(2, activity, blueBar, htmlColorEdit, chosenColorLayout));

        // Однотипная реакция на изменение положения ползунка seek bar-а любого цвета
        SeekBar.OnSeekBarChangeListener barListener = new SeekBarColorListener(redEdit, greenEdit, blueEdit, activity, htmlColorEdit, chosenColorLayout);
        redBar.setOnSeekBarChangeListener(barListener);
        greenBar.setOnSeekBarChangeListener(barListener);
        blueBar.setOnSeekBarChangeListener(barListener);

        // Строим цвета по умолчанию
        buildDefaultColors(activity, defColorsLayout, minDim, new TileClickListener(activity, redEdit, greenEdit, blueEdit, redBar, greenBar, blueBar, htmlColorEdit, chosenColorLayout));

        final ImageButton btnOk = (ImageButton) baseLayout
                .findViewById(R.id.colorPickerDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cmd 0 hands back the current opaque color.
                if (callback != null)
                    callback.onColorPicked(0, currentColor());
                // Removing the dismiss listener first stops the dismiss below from also reporting
                // a cancel.
                if (dialog != null)
                    dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }

        });
        final ImageButton btnCancel = (ImageButton) baseLayout
                .findViewById(R.id.colorPickerDialogBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cmd 1 with result 0 reports a cancel.
                if (callback != null)
                    callback.onColorPicked(1, 0);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }

        });

        // При закрытии диалога сообщаем об отмене
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null)
                    callback.onColorPicked(1, 0);
            }
        });

        dialog.show();
    }

    public interface ColorCallback{

        /**
         * Вызывается по результату выбора цвета
         *
         * @param cmd
         *            0 - применить, 1 - отменить
         * @param result
         *            Результирующий цвет в целочисленном представлении
         */
        void onColorPicked(int cmd, int result);
    }

    /**
     * Run by the setters only after they accept and store a new value, so the caller can redraw
     * the views that depend on it.
     */
    public interface SimpleCallback{
        void onChanged();
    }
}
