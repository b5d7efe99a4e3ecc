/*
 * Shows one modal confirmation dialog and reports the user's choice to a listener as 0, 1 or -1.
 * show() first closes any dialog still held in the static currentDialog. It then inflates the
 * layout, paints each section and button, and wires the clicks. Each choice handler notifies the
 * listener and then calls dismiss(), which closes the tracked dialog and clears the reference.
 * Because the reference is static, only one dialog is tracked at a time across all callers, and
 * both methods touch views, so they belong on the UI thread.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Диалог подтверждения перемещения/копирования записи (Do anyway / Change name / Cancel).
 */
public class ConfirmationDialog {

    /**
     * Выбор пользователя: 0 — выполнить всё равно, 1 — сменить имя, -1 — отмена.
     */
    public interface ConfirmationListener {
        void onChoice(int choice);
    }

    /**
     * Dialog opened by the latest show() call, or null once dismissed; it is static, so every
     * caller shares it.
     */
    private static Dialog currentDialog;

    public static void dismiss() {
        // The tracked dialog is closed before the reference is cleared, so a later show() does not
        // try to close it again.
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }

    public static void show(BaseActivity activity, String title, String message, final ConfirmationListener listener) {
        // The previous dialog is closed even when activity is null, so a null activity only clears
        // the current dialog and shows nothing new.
        dismiss();
        if (activity == null) {
            return;
        }

        LayoutInflater inflater = BaseActivity.inflaterFor(activity);
        View layout = inflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);
        Dialog dialog = DialogFactory.create(activity, layout);
        // Stored before the handlers are wired, so the dismiss() calls made from clicks reach this
        // instance.
        currentDialog = dialog;

        // An outside tap closes the dialog without calling the listener at all; only the dismiss
        // listener below sees that path.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout topLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        NinePatchDrawable topDrawable = (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_top);
        DrawableUtils.setBackground(topLay, topDrawable);

        // 15 dp converted to pixels for the caption's bottom padding; the same conversion gives 10
        // dp side padding for the message area and 11.5 dp vertical padding for each button.
        int padding = TextScaler.dpToPx(15f, activity);
        LinearLayout captionLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        NinePatchDrawable topContent = (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_top_content);
        DrawableUtils.setBackground(captionLay, topContent);
        captionLay.setPadding(0, 0, 0, padding);

        TextView captionText = (TextView) layout.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        captionText.setText(title);
        TextScaler.setMediumTextSize(captionText);

        TextView infoText = (TextView) layout.findViewById(R.id.copyMoveConfirmationInfoText);
        infoText.setText(message);
        TextScaler.setMediumTextSize(infoText);

        int padding2 = TextScaler.dpToPx(10f, activity);
        LinearLayout middleLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationMiddleLay);
        NinePatchDrawable middleContent = (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
        DrawableUtils.setBackground(middleLay, middleContent);
        middleLay.setPadding(padding2, 0, padding2, 0);

        LinearLayout bottomLay = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        NinePatchDrawable bottom = (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.mipmap.login_bottom);
        DrawableUtils.setBackground(bottomLay, bottom);

        int paddingBtn = TextScaler.dpToPx(11.5f, activity);

        LinearLayout doAnywayLayout = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        // The background is copied through its constant state and mutated, so the colour change
        // affects only this view and not other views built from the same drawable resource. The
        // cast below assumes the layout's background is a GradientDrawable and throws
        // ClassCastException otherwise.
        Drawable doAnywayBg = doAnywayLayout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) doAnywayBg).setColor(Color.parseColor("#FC0000"));
        DrawableUtils.setBackground(doAnywayLayout, doAnywayBg);
        doAnywayLayout.setPadding(0, paddingBtn, 0, paddingBtn);
        TextView doAnywayText = (TextView) layout.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        TextScaler.setMediumTextSize(doAnywayText);

        View.OnClickListener doAnyway = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; when it is null, the button still closes the dialog.
                if (listener != null) {
                    listener.onChoice(0);
                }
                dismiss();
            }
        };
        doAnywayLayout.setOnClickListener(doAnyway);
        // Registered on both the row and its text, so a tap on either reports the same choice.
        doAnywayText.setOnClickListener(doAnyway);

        LinearLayout changeNameLayout = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        // Same copy-then-recolour step as the first button, with this button's own colour.
        Drawable changeBg = changeNameLayout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) changeBg).setColor(Color.parseColor("#00B955"));
        DrawableUtils.setBackground(changeNameLayout, changeBg);
        changeNameLayout.setPadding(0, paddingBtn, 0, paddingBtn);
        TextView changeNameText = (TextView) layout.findViewById(R.id.copyMoveConfirmationChangeNameText);
        TextScaler.setMediumTextSize(changeNameText);

        View.OnClickListener changeName = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onChoice(1);
                }
                dismiss();
            }
        };
        changeNameLayout.setOnClickListener(changeName);
        changeNameText.setOnClickListener(changeName);

        LinearLayout cancelLayout = (LinearLayout) layout.findViewById(R.id.copyMoveConfirmationCancelLayout);
        Drawable cancelBg = cancelLayout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) cancelBg).setColor(Color.parseColor("#A9A9A9"));
        DrawableUtils.setBackground(cancelLayout, cancelBg);
        cancelLayout.setPadding(0, paddingBtn, 0, paddingBtn);
        TextView cancelText = (TextView) layout.findViewById(R.id.copyMoveConfirmationCancelText);
        TextScaler.setMediumTextSize(cancelText);

        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onChoice(-1);
                }
                dismiss();
            }
        };
        cancelLayout.setOnClickListener(cancel);
        cancelText.setOnClickListener(cancel);

        ImageButton closeCaptionBtn = (ImageButton) layout.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        // The caption close button reuses the cancel handler, so it reports -1 exactly like the
        // Cancel row.
        closeCaptionBtn.setOnClickListener(cancel);

        // Clears the static reference however the dialog closes, including outside taps and back
        // presses that bypass the button handlers.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismiss();
            }
        });

        // A transparent window background leaves only the nine-patch section backgrounds visible
        // around the content instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
