/*
 * Edits one object's status marker. Radio buttons choose the state, a text field holds a comment,
 * and the result is stored through the AttachmentHelper settings found for the subtype. Callers
 * first use bindViews to attach, style and listen to the views, then load to fill the comment and
 * check the radio for the stored state. After that, checking any of the three radios saves
 * immediately. Programmatic checks go through checkRadio, which raises suppressNextCheck so that
 * loading does not trigger a save.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.session.MessageCodes;
import app.apps.AttachmentHelper;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Listens to its own radio buttons so that a user's selection is saved without a separate confirm
 * step.
 */
public class StatusMarkerEditor implements CompoundButton.OnCheckedChangeListener {
    private BaseActivity activity;
    private EditText commentField;
    private RadioButton noneButton;
    private RadioButton yellowButton;
    private RadioButton redButton;
    private ImageView blueIcon;
    private ImageView yellowIcon;
    private ImageView redIcon;

    /**
     * Key under which values are saved and reset. It stays -1, as does subtype, until load is
     * called.
     */
    private int objectId;
    private int subtype;
    private int state;
    private String text;
    private boolean flagged;

    /**
     * Raised only while checkRadio changes a button, so the callback that fires from setChecked
     * skips saving once.
     */
    private boolean suppressNextCheck = false;

    /**
     * State 1 maps to the red icon and 2 to yellow. Any other state, including -1, maps to blue.
     */
    public static String statusIconName(final int state) {
        switch (state) {
            case 1:  return "@drawable;vmg_atton_red";
            case 2:  return "@drawable;vmg_atton_yellow";
        }
        return "@drawable;vmg_atton_blue";
    }
    
    public StatusMarkerEditor(final BaseActivity activity) {
        this.activity = activity;
        this.subtype = -1;
        this.objectId = -1;
        this.state = -1;
        this.text = "";
    }

    /**
     * Looks up settings by MessageCodes.getCode(3, subtype). Both callers handle a null result by
     * showing a toast instead of writing.
     */
    private AttachmentHelper.AttachmentSettings getSubtypeObject() {
       final String code = MessageCodes.getCode(3, subtype);
       return AttachmentHelper.getSettings(code);
    }
    
    private boolean isChecked(final RadioButton button) {
        return button != null ? button.isChecked() : false;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The flag is cleared on first use, so only the callback caused by checkRadio is skipped.
        if (suppressNextCheck) {
            suppressNextCheck = false;
            return;
        }
        // Saves only when one of the three tracked buttons becomes checked. Unchecked events, such
        // as the previously selected radio losing its check, are ignored.
        if (buttonView != null && isChecked && (buttonView == noneButton || buttonView == redButton || buttonView == yellowButton))
            save();
    }
    
    /**
     * Stored state 1 checks red and 2 checks yellow. Any other value, or a missing red or yellow
     * button, checks the none button instead.
     */
    private void selectRadio(final int code) {
        boolean found = false;
        switch (code) {
        case 1:  found = checkRadio(redButton); break;
        case 2:  found = checkRadio(yellowButton); break;
        }
        if (!found)
            checkRadio(noneButton);
    }

    private void listenRadio(final RadioButton button) {
        if (button != null)
            button.setOnCheckedChangeListener(this);        
    }
    
    /**
     * Icons are drawn at 0.75 of the base width. Listeners are attached here, so bindViews must
     * run before user input can trigger saves.
     */
    private void setupViews() {
        loadIcon(blueIcon, "@drawable;vmg_atton_blue", 0.75f);
        loadIcon(yellowIcon, "@drawable;vmg_atton_yellow", 0.75f);
        loadIcon(redIcon, "@drawable;vmg_atton_red", 0.75f);

        listenRadio(noneButton);
        listenRadio(yellowButton);
        listenRadio(redButton);
        
        TextScaler.setMediumTextSize(noneButton);
        TextScaler.setMediumTextSize(yellowButton);
        TextScaler.setMediumTextSize(redButton);
        TextScaler.setMediumTextSize(commentField);
        if (commentField != null) {
            final NinePatchDrawable edittextBg = (NinePatchDrawable) ImageUtils.loadDrawable(activity, R.drawable.msg_bg_in);
            DrawableUtils.applyBackground(commentField, edittextBg);
        }
    }
    
    private boolean checkRadio(final RadioButton button) {
        final boolean found;
        if (button != null) {
            suppressNextCheck = true;
            button.setChecked(true);
            // Reset again because setChecked(true) on a button that is already checked fires no
            // callback. The flag would otherwise stay raised and swallow the user's next real
            // selection.
            suppressNextCheck = false;
            found = true;
        }
        else found = false; 
        return found;
    }
    
    /**
     * Writes "0;" for this object, which is state 0 with an empty comment.
     */
    public void resetObject() {
        final AttachmentHelper.AttachmentSettings setting = getSubtypeObject();
        if (setting != null)
            setting.resetValue(String.valueOf(objectId), "0;");
        else
            Toast.makeText(activity, "Объект не задан subtype=" + String.valueOf(subtype), Toast.LENGTH_LONG).show();
    }

    /**
     * Codes differ from the ones load accepts. The none button saves as 3, while load treats
     * anything other than 1 or 2 as none.
     */
    public int selectedType() {
        if (isChecked(yellowButton))
            return 2;
        if (isChecked(redButton))
            return 1;
        return 3;
    }
    
    public String getComment() {
        final String s = commentField != null ? commentField.getText().toString() : "";
        return s;
    }

    
    public void bindViews(final EditText commentField,
            final RadioButton noneRadio,
            final RadioButton yellowRadio,
            final RadioButton redRadio,
            final ImageView blueIcon,
            final ImageView yellowIcon,
            final ImageView redIcon
    ) {
        this.commentField = commentField;
        this.noneButton = noneRadio;
        this.yellowButton = yellowRadio;
        this.redButton = redRadio;
        this.blueIcon = blueIcon;
        this.yellowIcon = yellowIcon;
        this.redIcon = redIcon;
        setupViews();
    }
    
    /**
     * The saved value is the selected type, a semicolon, and the HTML-escaped comment. For
     * example, a yellow choice is saved as "2;" followed by the escaped text.
     */
    public void save() {
        final AttachmentHelper.AttachmentSettings setting = getSubtypeObject();
        if (setting != null) {
            final String v = String.format("%s;%s", String.valueOf(selectedType()), TextUtils2.escapeHtml(getComment()));
            setting.saveValue(String.valueOf(objectId), v);
        }
        else
            Toast.makeText(activity, "Объект не задан subtype=" + String.valueOf(subtype), Toast.LENGTH_LONG).show();
    }
    
    public void load(final int subtype, 
            final int objectId, 
            final int state, 
            final String text, 
            final boolean flagged) {
        // Fields are assigned before selectRadio runs. selectRadio reads this.state, so a
        // different order would select using the previous value.
        this.subtype = subtype;
        this.objectId = objectId;
        this.state = state;
        this.text = text;
        this.flagged = flagged;
        final TextView comment = this.commentField;
        if (comment != null)
            comment.setText(text);
        selectRadio(this.state);
    }
    
    /**
     * Sizes the view to a width of baseWidth times scale and a height that keeps the drawable's
     * aspect ratio. For example, baseWidth 100 at 0.75 gives width 75, and a 32x40 icon gives
     * height 75*40/32 = 93 after integer division.
     */
    public void loadIcon(final ImageView view, final String ref, final float scale) {
        if (view != null) {
            // A new mutated copy is made, so changes to this drawable do not affect other users of
            // the same resource.
            final Drawable d = ImageUtils.getDrawableByRef(ref).getConstantState().newDrawable().mutate();
            final int bh = d.getIntrinsicHeight();
            final int bw = d.getIntrinsicWidth();
            final int w = (int) (ImageUtils.getInstance().baseWidth * scale);
            final int h = ImageUtils.getInstance().baseHeight;
            final int hh = w * bh / bw;
            TextScaler.setImageSize(view, w, hh);

            view.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            view.setImageDrawable(d);
        }
    }
    
}
