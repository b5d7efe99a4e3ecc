/*
 * Shows a confirmation dialog for joining or leaving an entity named by typeName, with an optional
 * checkbox for a channel subscription. show builds the view from a layout and styles it. Only the
 * OK button reports the checkbox state to the JoinActionListener, while cancel and the caption
 * close button just dismiss. One static dialog is kept, and each show first dismisses the previous
 * one. Exceptions while building are logged, not thrown.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class TalvovanEntityJoinDialog {

    public interface JoinActionListener {
        /**
         * Called only from OK, with the chosen subscription state.
         */
        void onConfirm(boolean subscription);
    }

    /**
     * The dialog currently shown, or null. show and dismiss share it.
     */
    private static Dialog dialog;
    /**
     * Text size for the type caption and the checkbox: the medium size, with the org-name size as
     * fallback.
     */
    private static float textSize;

    /**
     * Closes the current dialog, if any, and clears the reference. OK and both close buttons end
     * here.
     */
    public static void dismiss() {
        BaseActivity.dismissDialog(dialog);
        dialog = null; }

    /**
     * join picks the join or leave wording. subscription is the current subscription state and the
     * checkbox's starting value.
     */
    public static void show(final AppCompatActivity context, String typeName, boolean join, boolean subscription, final JoinActionListener listener) {
        try {
            dismiss();

            // A missing context or blank type name is logged and returns before anything is built.
            if (context == null || TextUtils2.isBlank(typeName)) {
                AppLog.logError("BEJOINACTION", "showTalvovanEntityJoinActionDialog no context or bad user");
                return; }

            RelativeLayout dialogView = (RelativeLayout) BaseActivity.inflaterFor(context).inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);
            dialog = DialogFactory.create(context, dialogView);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            textSize = ViewUtils.getMediumTextSizeOr((int) FontSettingsPanel.getContactOrgNameSize());

            LinearLayout topPart = (LinearLayout) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            DrawableUtils.setNinePatchBackground(topPart, (NinePatchDrawable)ResourceUtils.loadDrawable(context, R.mipmap.login_top));
            int topPadding = ViewUtils.dpToPx(15, context);
            LinearLayout topContentLayout = (LinearLayout) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            DrawableUtils.setNinePatchBackground(topContentLayout, (NinePatchDrawable)ResourceUtils.loadDrawable(context, R.mipmap.login_top_content));
            topContentLayout.setPadding(0, 0, 0, topPadding);

            int contentPadding = ViewUtils.dpToPx(10, context);
            LinearLayout middlePart = (LinearLayout) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            DrawableUtils.setNinePatchBackground(middlePart, (NinePatchDrawable) ResourceUtils.loadDrawable(context, R.mipmap.login_bottom_content));
            middlePart.setPadding(contentPadding, 0, contentPadding, 0);
            LinearLayout bottomPart = (LinearLayout) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            DrawableUtils.setNinePatchBackground(bottomPart, (NinePatchDrawable)ResourceUtils.loadDrawable(context, R.mipmap.login_bottom));

            TextView captionText = (TextView) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            ViewUtils.applyDefaultStyle(captionText, context);
            captionText.setSingleLine(true);
            captionText.setEllipsize(TextUtils.TruncateAt.END);
            captionText.setText(join? "Вступить" : "Покинуть");

            TextView typeCaptionText = (TextView) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            ViewUtils.applyStyle(typeCaptionText, context, textSize);
            typeCaptionText.setText(typeName);

            // The checkbox row shows only when join and subscription differ. Joining while
            // unsubscribed offers to subscribe, and leaving while subscribed offers to keep the
            // subscription. The other two cases hide it.
            boolean showSubscriptionLayout = (join && !subscription) | (!join && subscription);

            LinearLayout subscriptionLayout = (LinearLayout) dialogView.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
            subscriptionLayout.setVisibility(showSubscriptionLayout? View.VISIBLE : View.GONE);

            final CheckBox subscriptionCheckBox = (CheckBox) dialogView.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            ViewUtils.setTypefaceRecursive(subscriptionCheckBox, context);
            ViewUtils.setTextSize(subscriptionCheckBox, textSize);
            subscriptionCheckBox.setText(join? "Подписаться на канал" : "Оставить подписку на канал");
            // Starts with the current state, so a hidden row sends back the passed value
            // unchanged.
            subscriptionCheckBox.setChecked(subscription);

            ImageButton btnOk = (ImageButton) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Falls back to the passed flag if the checkbox view is missing.
                        boolean _subscription = subscription;
                        if (subscriptionCheckBox != null) {
                            _subscription = subscriptionCheckBox.isChecked();
                        }
                        listener.onConfirm(_subscription);
                    }
                    dismiss();
                }
            });

            View.OnClickListener closeListener = new View.OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                }
            };

            ImageButton btnCancel = (ImageButton) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            btnCancel.setOnClickListener(closeListener);
            ImageButton btnCaptionClose = (ImageButton) dialogView.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            btnCaptionClose.setOnClickListener(closeListener);

            // The background is made transparent so only the nine-patch parts show. The window is
            // stretched to full width with its height wrapping the content.
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog.show();

        } catch (Exception e) {
            // The exception is logged and swallowed, so no failure reaches the caller.
            AppLog.logException(e);
            AppLog.logError("BEJOINACTION", "showTalvovanEntityJoinActionDialog exception");
        }
    }
}
