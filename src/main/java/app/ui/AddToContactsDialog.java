/*
 * Builds and shows a modal dialog that puts a contact into a contact group. The user either picks
 * an existing group from a spinner or types a new group name. Groups are loaded into a static list
 * whose index 0 is a null placeholder, so spinner positions map straight onto list indexes, and
 * the adapter's title list is built from that same list. showAddToGroupDialog wires the radio
 * buttons, name field, spinner and buttons, preselects a group or name, and reports the outcome
 * through ResultListener. Static fields hold the current dialog and selection flags, so each call
 * first dismisses the dialog left from the previous one.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.model.ContactGroups;
import app.model.Element;
import app.model.ElementFactory;
import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class AddToContactsDialog {
    /**
     * The dialog currently shown; the OK and cancel handlers set it back to null after dismissing
     * it.
     */
    private static Dialog dialog;
    /**
     * Reset at the start of each dialog and set when the spinner is opened from its row or arrow
     * image.
     */
    private static boolean spinnerOpened;
    /**
     * Lets the item-selected listener skip its first callback; it must be reset for each new
     * dialog.
     */
    private static boolean firstSelectionDone;
    /**
     * Read from the font settings each time the dialog is built; it also sets the smaller size
     * used by the inner views.
     */
    private static float textSize;
    /**
     * Shared by loadGroups, both index lookups and the OK handler; after loadGroups, index 0 holds
     * null.
     */
    private static ArrayList<Element.BindingElement> groups = new ArrayList<>();

    /**
     * Rebuilds the group list in place, so any index obtained before the call may no longer point
     * at the same group.
     */
    public static void loadGroups() {
        groups.clear();

        ContactGroups result = ElementFactory.getGroups(-1);
        ArrayList<Element> allGroups = new ArrayList<>();
        result.collectInto(allGroups);

        Element element;
        for (final Iterator<Element> iterator = allGroups.iterator();
             iterator != null && iterator.hasNext(); ) {
            element = iterator.next();

            // Skips null entries and elements in the default or "eleven" state; each kept element
            // is cast to BindingElement, which throws for any other element type.
            if (element != null && !element.isStateDefault() && !element.isStateEleven()) {
                // Renames the element object itself, so the id 1 group shows this fixed title in
                // the spinner and in title comparisons.
                if (element.getId() == 1) {
                    element.setTitle("Прочие контакты");
                }

                groups.add((Element.BindingElement) element);
            }
        }

        // The list is sorted before the null placeholder is inserted, so the comparator never
        // receives null.
        Collections.sort(groups, Element.byLevelComparator());
        // first spinner entry is the "choose a group" placeholder
        groups.add(0, null);
    }

    /**
     * Returns 0 for a null element or an empty list, and -1 when nothing matches. Otherwise it
     * returns the first non-placeholder index whose parentElement equals the element or whose
     * title equals the element's title. Example: with groups [null, A, B] and an element titled
     * like B, the result is 2.
     */
    public static int indexOfContact(Element element) {
        if (element == null) {
            return 0;
        }

        if (groups.size() == 0) {
            return 0;
        }

        int index = -1;
        for (int i = 0; i < groups.size(); i++) {
            Element item = groups.get(i);

            if (item != null && item instanceof Element.BindingElement) {
                Element.BindingElement group = (Element.BindingElement) item;

                if ((group.parentElement != null && group.parentElement.equals(element)) ||
                        group.getTitle().equals(element.getTitle())) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Same search as indexOfContact but by title only: 0 for null or an empty list, -1 when no
     * title matches exactly.
     */
    public static int indexOfGroupName(String groupName) {
        if (groupName == null) {
            return 0;
        }

        if (groups.size() == 0) {
            return 0;
        }

        int index = -1;
        for (int i = 0; i < groups.size(); i++) {
            Element item = groups.get(i);

            if (item != null && item instanceof Element.BindingElement) {
                Element.BindingElement group = (Element.BindingElement) item;
                if (group.getTitle().equals(groupName)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Measures the spinner row with UNSPECIFIED specs to get its natural height before layout,
     * then gives that height to both radio buttons and the name field so the two option rows line
     * up. Any null argument leaves every view unchanged.
     */
    public static void matchHeights(LinearLayout llSpinner, EditText editText, RadioButton rbFromList, RadioButton rbOther) {
        if (llSpinner == null || editText == null || rbFromList == null || rbOther == null) {
            return;
        }

        llSpinner.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int spinnerHeight = llSpinner.getMeasuredHeight();
        rbOther.setHeight(spinnerHeight);
        rbFromList.setHeight(spinnerHeight);
        editText.setHeight(spinnerHeight);
    }

    /**
     * Cursor, focusability and clickability are switched together. The field's touch and click
     * handlers switch them back on.
     */
    public static void setEditEnabled(EditText editText, boolean flag) {
        if (editText == null) {
            return;
        }

        editText.setCursorVisible(flag);
        editText.setFocusable(flag);
        editText.setFocusableInTouchMode(flag);
        editText.setClickable(flag);
    }

    /**
     * The caption text is set whether the error is shown or hidden. Callers pass "" to hide it,
     * because a null text makes the call do nothing, not even hide the layout.
     */
    public static void showError(boolean flag, LinearLayout llError, TextView tvErrorCaption, String text) {
        if (llError == null || tvErrorCaption == null || text == null) {
            return;
        }

        tvErrorCaption.setText(text);
        llError.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancel and plain dismissal pass result 1 with both values null. OK passes 1 only for the
     * move case, otherwise 0, with the chosen group or the typed name filled in.
     */
    public interface ResultListener {
        void onResult(int result, Element.BindingElement group, String newGroupName);
    }

    /**
     * Mode 0 shows the "add" caption; any other mode shows the "move" caption, and only mode 1 can
     * yield a move result. contactId is used to reject a group already holding the contact; group
     * and contact drive the preselection.
     */
    public static void showAddToGroupDialog(final BaseActivity activity, final int contactId,
                                            final Element contact, final Element group,
                                            final ResultListener listener, final int mode) {
        // Closes any dialog still open from a previous call and clears the per-dialog flags, so
        // stale selection state does not carry over.
        BaseActivity.dismissDialog(AddToContactsDialog.dialog);
        AddToContactsDialog.dialog = null;
        spinnerOpened = false;
        firstSelectionDone = false;

        LayoutInflater inflater = BaseActivity.inflaterFor(activity);
        final RelativeLayout layoutMain = (RelativeLayout) inflater.inflate(R.layout.add_to_contacts_dialog_layout, null);

        dialog = DialogFactory.createDialog(activity, layoutMain);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is made transparent so only the nine-patch panels below form the
        // visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textSize = FontSettingsPanel.getContactOrgNameSize();
        // The smaller size is shared by the spinner rows, the error caption and the name field.
        final int smallerTextSize = TextScaler.getSmallTextSizeOr((int) textSize);
        final int padding = TextScaler.dpToPx(5, activity);

        //top part
        LinearLayout llTopPart = layoutMain.findViewById(R.id.addToContactsDialogTopPart);
        Drawable backTop = ImageUtils.loadDrawable(activity, R.mipmap.login_top);

        // The cast assumes this mipmap is a nine-patch image; any other drawable type throws
        // ClassCastException here and at the three panels below.
        DrawableUtils.applyBackground(llTopPart, (NinePatchDrawable) backTop);

        //Caption layout part
        int margWidth = TextScaler.dpToPx(15, activity);
        LinearLayout llCaptionLayout = layoutMain.findViewById(R.id.addToContactsDialogCaptionLayout);
        Drawable backTopContent = ImageUtils.loadDrawable(activity, R.mipmap.login_top_content);

        DrawableUtils.applyBackground(llCaptionLayout, (NinePatchDrawable) backTopContent);
        llCaptionLayout.setPadding(0, 0, 0, margWidth);

        //Middle layout
        int margWidth2 = TextScaler.dpToPx(10, activity);
        LinearLayout llMiddle = layoutMain.findViewById(R.id.addToContactsDialogMiddlePart);
        Drawable backMedium = ImageUtils.loadDrawable(activity, R.mipmap.login_bottom_content);

        DrawableUtils.applyBackground(llMiddle, (NinePatchDrawable) backMedium);
        llMiddle.setPadding(margWidth2, 0, margWidth2, 0);

        //Bottom layout
        LinearLayout llBottom = layoutMain.findViewById(R.id.addToContactsDialogBottomPart);
        Drawable backBottom = ImageUtils.loadDrawable(activity, R.mipmap.login_bottom);

        DrawableUtils.applyBackground(llBottom, (NinePatchDrawable) backBottom);

        final TextView tvCaptionText = layoutMain.findViewById(R.id.addToContactsDialogCaptionText);
        TextScaler.setTypefaceRecursive(tvCaptionText, activity);
        TextScaler.setTextSize(tvCaptionText, textSize);

        tvCaptionText.setText(mode == 0 ? "Добавить в группу контактов" : "Переместить в группу контактов");

        // Titles are collected right after loading, so groupsStrings[i] always describes
        // groups[i], with "" for the null placeholder.
        loadGroups();
        final ArrayList<String> groupsStrings = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            Element item = groups.get(i);

            groupsStrings.add(item != null ? item.getTitle() : "");
        }

        boolean noGroups = false;

        if (groups.size() == 0) {
            groupsStrings.add("Выберите группу");
            noGroups = true;
        }

        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, groupsStrings) {
            // Position 0 yields a fresh zero-height, hidden TextView, so the placeholder never
            // appears as a choice in the open list. Other rows are built by super with a null
            // convertView, so each row is inflated anew and styled from scratch.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv;
                boolean firstItem = position == 0;

                if (firstItem) {
                    tv = new TextView(getContext());
                    tv.setVisibility(View.GONE);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    View view = super.getDropDownView(position, null, parent);
                    tv = (TextView) view;

                    view.setBackgroundColor(Color.WHITE);

                    TextScaler.setTypefaceRecursive(tv, activity);
                    tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
                    TextScaler.setTextSize(tv, smallerTextSize);
                }

                return tv;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (view == null) {
                    return convertView;
                }

                TextView tvView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                TextScaler.setTypefaceRecursive(tvView, activity);
                tvView.setPadding(padding, padding, tvView.getPaddingRight(), padding);
                TextScaler.setTextSize(tvView, smallerTextSize);

                boolean isDefaultText = position == 0;
                String sColor = isDefaultText ? "#60000000" : "#000000";
                if (isDefaultText) {
                    tvView.setText("Выберите группу");
                }
                tvView.setTextColor(Color.parseColor(sColor));
                return tvView;
            }
        };

        final RadioButton rbFromList = layoutMain.findViewById(R.id.addToContactsDialogRbFromList);
        final RadioButton rbOther = layoutMain.findViewById(R.id.addToContactsDialogRbOther);

        final LinearLayout llError = layoutMain.findViewById(R.id.addToContactsDialogErrorLayout);
        final TextView tvErrorCaption = layoutMain.findViewById(R.id.addToContactsDialogErrorCaption);

        TextScaler.setTypefaceRecursive(tvErrorCaption, activity);
        TextScaler.setTextSize(tvErrorCaption, smallerTextSize);

        llError.setVisibility(View.GONE);

        final EditText etGroupName = layoutMain.findViewById(R.id.addToContactsDialogGroupNameEdit);
        TextScaler.setTypefaceRecursive(etGroupName, activity);
        TextScaler.setTextSize(etGroupName, smallerTextSize);

        etGroupName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field selects the typed-name option, clears the error and
                // re-enables editing. Returning false lets the EditText still handle the touch
                // itself, for example placing the cursor.
                if (rbOther != null && !rbOther.isChecked()) {
                    showError(false, llError, tvErrorCaption, "");
                    rbOther.setChecked(true);
                }
                setEditEnabled(etGroupName, true);
                return false;
            }
        });

        etGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbOther != null && !rbOther.isChecked()) {
                    showError(false, llError, tvErrorCaption, "");
                    rbOther.setChecked(true);
                }
                setEditEnabled(etGroupName, true);
            }
        });

        etGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit to the name hides the current error.
            @Override
            public void afterTextChanged(Editable s) {
                showError(false, llError, tvErrorCaption, "");
            }
        });

        //init spinner:
        final LinearLayout llSpinnerParent = layoutMain.findViewById(R.id.addToContactsDialogSpinnerLayout);
        final Spinner spinner = layoutMain.findViewById(R.id.addToContactsDialogGroupSpinner);
        spinner.setAdapter(spinnerAdapter);

        // Lets the arrow image and the whole row open the spinner's list through performClick, not
        // only the spinner view itself.
        View.OnClickListener onOpenSpinnerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinner != null) {
                    spinner.performClick();
                    spinnerOpened = true;
                }
            }
        };

        ImageView ivDropdownImage = layoutMain.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
        if (ivDropdownImage != null) {
            ivDropdownImage.setOnClickListener(onOpenSpinnerListener);
        }

        if (llSpinnerParent != null) {
            llSpinnerParent.setOnClickListener(onOpenSpinnerListener);
        }

        // One-element array so the anonymous OK, cancel and dismiss handlers can share a mutable
        // flag; captured locals must be effectively final.
        final boolean[] resultSent = new boolean[1];
        ImageButton btnOk = layoutMain.findViewById(R.id.addToContactsDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Element.BindingElement newGroup = null;
                String newGroupName = null;

                // Validation runs in order and stops at the first error. The list option needs a
                // position above 0, since 0 is the placeholder, and the typed option needs a
                // non-blank name. Then a duplicate name in mode 0 is rejected, and then a group
                // that already holds contactId.
                if (rbFromList != null && rbFromList.isChecked()) {
                    int selectedPos = spinner.getSelectedItemPosition();

                    if (selectedPos > 0) {
                        newGroup = groups.get(selectedPos);
                    }

                    if (newGroup == null) {
                        showError(true, llError, tvErrorCaption, "Необходимо выбрать группу");
                        return;
                    }
                } else if (rbOther != null && rbOther.isChecked()) {
                    if (etGroupName != null) {
                        newGroupName = etGroupName.getText().toString();
                    }

                    if (TextUtils2.isBlank(newGroupName)) {
                        showError(true, llError, tvErrorCaption, "Необходимо ввести название группы");
                        return;
                    }
                }

                // An exact, case-sensitive match against the loaded titles. The length check keeps
                // "" from matching the placeholder's empty title.
                if (mode == 0 && newGroupName != null && newGroupName.length() > 0
                        && groupsStrings.contains(newGroupName)) {
                    showError(true, llError, tvErrorCaption, "Это название уже занято");
                    return;
                }

                if (newGroup != null && newGroup.hasChildWithId(contactId)) {
                    showError(true, llError, tvErrorCaption, "Пользователь уже в группе");
                    return;
                }

                // Example: mode 1, group titled "Work", and the user types "Work"; then moveMode
                // is true and the listener gets (1, null, "Work").
                boolean moveMode = mode == 1 && group != null &&
                        (group.equals(newGroup) ||
                                group.getTitle().equals(newGroupName));

                // Set before dismissing, so the dismiss listener that fires afterwards does not
                // report a second, cancelling result.
                resultSent[0] = true;
                if (listener != null) {
                    listener.onResult(moveMode ? 1 : 0, newGroup, newGroupName);
                }

                if (etGroupName != null) {
                    BaseActivity.hideKeyboard(activity, etGroupName);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        if (groups.size() <= 0) {
            rbFromList.setEnabled(false);
            spinner.setEnabled(false);
        }

        // Shared by the bottom cancel button and the caption close button; both report 1 with no
        // group and no name.
        View.OnClickListener onCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultSent[0] = true;
                if (listener != null) {
                    listener.onResult(1, null, null);
                }

                if (etGroupName != null) {
                    BaseActivity.hideKeyboard(activity, etGroupName);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        ImageButton btnCancel = layoutMain.findViewById(R.id.addToContactsDialogBtnCancel);
        btnCancel.setOnClickListener(onCancelListener);

        ImageButton btnCaptionClose = layoutMain.findViewById(R.id.addToContactsDialogCaptionBtnClose);
        btnCaptionClose.setOnClickListener(onCancelListener);

        int index = -1;
        // The assignment inside the condition runs only when mode is 0 and group is non-null,
        // because && short-circuits; otherwise index stays -1.
        boolean moveContactMode = mode == 0 && group != null &&
                (index = indexOfContact(group)) >= 0;

        String name = null;
        // Without a matched group, a known contact supplies both the candidate name and an index
        // found through indexOfContact.
        if (!moveContactMode && contactId >= 0 && contact != null) {
            name = contact.getTitle();
            index = indexOfContact(contact);
        }

        // Last fallback: look up the fixed default group by its title, which also becomes the name
        // to prefill if no index above 0 is found.
        if (index < 0 && name == null) {
            name = "Мои контакты";
            index = indexOfGroupName(name);
        }

        if (noGroups) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(index);
            spinner.setSelection(1);
        }
        // After the skipped first callback, any user selection clears the error, switches to the
        // list option, hides the keyboard and locks the name field.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first callback comes from the initial selection, not from the user
                if (!firstSelectionDone) {
                    firstSelectionDone = true;
                    return;
                }
                showError(false, llError, tvErrorCaption, "");
                if (position >= 0) {
                    if (rbFromList != null && !rbFromList.isChecked()) {
                        showError(false, llError, tvErrorCaption, "");
                        rbFromList.setChecked(true);
                    }

                    if (etGroupName != null) {
                        BaseActivity.hideKeyboard(activity, etGroupName);
                        setEditEnabled(etGroupName, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showError(false, llError, tvErrorCaption, "");
            }
        });

        final RadioButton finalRbOther;

        // An index above 0 means a real group was found: the list option is checked and the
        // spinner focused in a runnable posted to the view's queue, so both happen on a later
        // UI-thread pass.
        if (index > 0) {
            final View focusSpinner = spinner;

            rbFromList.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromList != null) {
                        rbFromList.setChecked(true);
                    }

                    if (focusSpinner != null) {
                        focusSpinner.requestFocus();
                    }
                }
            });

            finalRbOther = rbOther;
        } else {
            // The prefilled name falls back to the default title when it is missing or already an
            // existing group title. Example: a contact titled "Ann" with no matching group
            // prefills "Ann".
            if (name == null || groupsStrings.contains(name)) {
                name = "Мои контакты";
            }

            etGroupName.setText(name);
            // Places the cursor after the prefilled text.
            etGroupName.setSelection(etGroupName.getText().length());

            finalRbOther = rbOther;
            rbOther.post(new Runnable() {
                @Override
                public void run() {
                    finalRbOther.setChecked(true);
                }
            });
        }

        // Covers dismissal that did not come through OK or cancel: the listener still receives
        // result 1 with nulls, and the keyboard is hidden.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null && !resultSent[0]) {
                    listener.onResult(1, null, null);
                }

                if (etGroupName != null) {
                    BaseActivity.hideKeyboard(activity, etGroupName);
                }
            }
        });

        // Runs after every view is configured and before the dialog is shown, using the spinner
        // row's measured height.
        matchHeights(llSpinnerParent, etGroupName, rbFromList, finalRbOther);

        if (!noGroups) {
            spinner.setSelection(index);
        }

        dialog.show();
    }
}
