/*
 * Builds and shows a modal dialog that removes a contact from its group. The user either deletes
 * the contact or moves it to a group, which can be an existing one picked from a spinner or a new
 * one named in a text field. loadGroups fills a static list from the visible children of the
 * element with id -1. show turns that list into spinner titles, preselects a group from the
 * previous parent or the contact's own title, and wires the controls. The outcome goes to a
 * GroupChooserListener, and a shared flag keeps the dismiss handler from sending a second result.
 * The static dialog, group list and spinner flags are shared across calls, so show resets them
 * first.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.model.ContactGroups;
import app.model.Element;
import app.model.ElementFactory;
import app.text.TextUtils2;
import app.contacts.FontSettingsPanel;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class MoveFromContactsDialog {

    /**
     * Receives the outcome. resultCode 0 means delete and 1 means move to an existing group or a
     * new name. -1 means the dialog was closed, or that the chosen target equals the former
     * parent. The element and name are null for 0 and for closing.
     */
    public interface GroupChooserListener {
        public void onGroupChosen(int resultCode, Element.BindingElement p_group, String p_newGroupName);
    }


    /**
     * The dialog currently shown. Every close path and the dismiss handler set it to null, so the
     * next show starts clean.
     */
    private static Dialog dialog;

    /**
     * Caption size read from font settings in show. The group rows derive their text size from it.
     */
    private static float captionTextSize;


    /**
     * Group elements in spinner order. When any group exists, index 0 holds a null placeholder, so
     * spinner positions map directly onto this list and position 0 never names a group.
     */
    private static ArrayList<Element.BindingElement> groups = new ArrayList<>();

    /**
     * Rebuilds groups from the children of the element with id -1. It keeps only non-null children
     * that are neither hidden nor removed, then sorts them with the element comparator.
     */
    public static void loadGroups() {

        groups.clear();

        ContactGroups rootGroup = ElementFactory.getById(-1);
        ArrayList<Element> children = new ArrayList<>();
        rootGroup.collectChildren(children);

        Iterator<Element> it = children.iterator();
        int groupCount = 0;
        if (it != null) {
            while (it.hasNext()) {
                Element e = it.next();
                if (e != null && !e.isHidden() && !e.isRemoved()) {
                    // Type 1 elements are retitled before the sort, so the new title decides their
                    // place and is what the spinner shows.
                    if (e.getType() == 1) {
                        e.setTitle("Прочие контакты");
                    }
                    groups.add((Element.BindingElement) e);
                    groupCount++;
                }
            }
        }

        // Sorting happens before the placeholder is inserted, so the comparator never sees null
        // and the placeholder stays at index 0.
        Collections.sort(groups, Element.getComparator());

        // position 0 is the "choose a group" placeholder
        if (groupCount>0) {
            // With no groups the list stays empty, and show substitutes a text-only placeholder
            // title.
            groups.add(0, null);
        }

    }


    /**
     * Returns the position of the first group whose parentElement equals the given element or
     * whose title equals its title. It returns 0 for a null element or an empty list, and -1 when
     * nothing matches. The null placeholder is skipped, so any match is 1 or more. Example: with
     * [null, A, B] and a contact titled like B, the result is 2.
     */
    public static int indexOfContact(Element contact) {

        if (contact==null) return 0;

        if (groups.size()==0) {
            return 0;
        } else {
            int index = -1;
            for (int i=0; i<groups.size(); i++) {
                Element groupElement = groups.get(i);
                if (groupElement!=null && groupElement instanceof Element.BindingElement) {
                    Element.BindingElement element = (Element.BindingElement) groupElement;
                    Element parent = element.parentElement;
                    if ((parent!=null && parent.equals(contact)) || element.getTitle().equals(contact.getTitle())) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

    }

    /**
     * Same search by title only. It returns 0 for a null name or an empty list, -1 for no match,
     * and otherwise a position of at least 1.
     */
    public static int indexOfGroupName(String group) {

        if (group==null) return 0;

        if (groups.size()==0) {
            return 0;
        } else {
            int index = -1;
            for (int i=0; i<groups.size(); i++) {
                Element groupElement = groups.get(i);
                if (groupElement!=null && groupElement instanceof Element.BindingElement) {
                    Element.BindingElement element = (Element.BindingElement) groupElement;
                    if (element.getTitle().equals(group)) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

    }


    /**
     * spinnerOpened is set when a click target opens the spinner. spinnerInitialized lets the
     * selection listener ignore its first event. show resets both.
     */
    private static boolean spinnerOpened, spinnerInitialized;

    /**
     * Measures the spinner row with unspecified constraints to get its natural height. It then
     * gives both radio buttons and the name field that height so the two choice rows line up. If
     * any view is null it does nothing.
     */
    public static void matchHeights(LinearLayout spinnerLayout, EditText groupNameEdit, RadioButton rbFromList, RadioButton rbOther) {

        if (spinnerLayout==null || groupNameEdit==null || rbFromList==null || rbOther==null) return;

        spinnerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int height = spinnerLayout.getMeasuredHeight();

        rbOther.setHeight(height);
        rbFromList.setHeight(height);
        groupNameEdit.setHeight(height);

    }


    /**
     * Toggles cursor, focusability and clickability instead of calling setEnabled, so the field
     * never enters the disabled state. It locks the name field when a list group is picked and
     * unlocks it on touch.
     */
    public static void setEditEnabled(EditText edit, boolean p_enabled) {

        if (edit==null) return;

        edit.setCursorVisible(p_enabled);
        edit.setFocusable(p_enabled);
        edit.setFocusableInTouchMode(p_enabled);
        edit.setClickable(p_enabled);

    }


    /**
     * childId and child describe the contact being moved, and parentBeforeRemoving is its former
     * group. Any of them may be absent. They only drive preselection and the same-group and
     * already-member checks.
     */
    public static void show(final BaseActivity activity, int childId, Element child, Element parentBeforeRemoving, final GroupChooserListener listener) {

        // Closes any dialog left from an earlier call and resets the shared spinner flags before
        // the new one is built.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerOpened = false;
        spinnerInitialized = false;

        RelativeLayout dialogView = (RelativeLayout) BaseActivity.inflaterFor(activity).inflate(R.layout.move_from_contacts_dialog_layout, null);

        dialog = DialogFactory.create(activity, dialogView);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the nine-patch parts show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        captionTextSize = FontSettingsPanel.getContactOrgNameSize();

        // Group rows use the small text size, with the caption size cast to int as the fallback.
        int groupTextSize = ViewUtils.getSmallTextSizeOr((int) captionTextSize);

        LinearLayout topPart = (LinearLayout) dialogView.findViewById(R.id.moveFromContactsDialogTopPart);
        DrawableUtils.setNinePatchBackground(topPart, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top));

        int topPadding = ViewUtils.dpToPx(15, activity);

        LinearLayout topContentLayout = (LinearLayout) dialogView.findViewById(R.id.moveFromContactsDialogCaptionLayout);

        DrawableUtils.setNinePatchBackground(topContentLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content));

        topContentLayout.setPadding(0, 0, 0, topPadding);

        int contentPadding = ViewUtils.dpToPx(10, activity);

        LinearLayout middlePart = (LinearLayout) dialogView.findViewById(R.id.moveFromContactsDialogMiddlePart);
        DrawableUtils.setNinePatchBackground(middlePart, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content));

        middlePart.setPadding(contentPadding, 0, contentPadding, 0);

        LinearLayout bottomPart = (LinearLayout) dialogView.findViewById(R.id.moveFromContactsDialogBottomPart);
        DrawableUtils.setNinePatchBackground(bottomPart, (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom));

        TextView captionText = (TextView) dialogView.findViewById(R.id.moveFromContactsDialogCaptionText);

        ViewUtils.setTypefaceRecursive(captionText, activity);

        ViewUtils.setTextSize(captionText, captionTextSize);

        loadGroups();


        // Built after loadGroups and mirrors groups index for index, with the placeholder becoming
        // an empty string. list.contains therefore checks a name against every title shown.
        final ArrayList<String> list = new ArrayList<>();

        for (int i=0; i<groups.size(); i++) {
            Element.BindingElement group = groups.get(i);
            String title = group!=null? group.getTitle() : "";
            list.add(title);
        }

        // Captured before the placeholder title is added. With no groups, that single entry keeps
        // the spinner from being empty.
        final boolean groupListEmpty = groups.size()==0;

        if (groupListEmpty) {
            list.add("Выберите группу");
        }

        final int padding = ViewUtils.dpToPx(5, activity);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // Position 0 gets a gone, zero-height view, so the placeholder takes no room in
                // the open list.
                boolean noGroupSelected = position==0;
                if (noGroupSelected) {
                    // the placeholder is not offered in the drop-down
                    TextView tv = new TextView(getContext());
                    v = tv;
                    v.setVisibility(View.GONE);
                    tv.setHeight(0);
                    v.setVisibility(View.GONE);
                } else {
                    // convertView is ignored and a fresh row is always made, so the hidden
                    // placeholder view is never recycled as a real row.
                    v = super.getDropDownView(position, null, parent);
                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.WHITE);
                    ViewUtils.setTypefaceRecursive(tv, activity);
                    tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
                    ViewUtils.setTextSize(tv, groupTextSize);
                }
                return v;

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // For the closed spinner, position 0 shows placeholder text in black with 0x60
                // alpha. Other positions show their title in solid black.
                View vv = super.getView(position, convertView, parent);
                if (vv==null) return convertView;

                TextView tv = (TextView) vv;
                vv.setBackgroundColor(Color.WHITE);
                ViewUtils.setTypefaceRecursive(tv, activity);
                tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
                ViewUtils.setTextSize(tv, groupTextSize);

                boolean noGroupSelected = position==0;
                String color = noGroupSelected? "#60000000" : "#000000";
                if (noGroupSelected) {
                    tv.setText("Выберите группу");
                }
                tv.setTextColor(Color.parseColor(color));
                return tv;
            }
        };

        final LinearLayout chooseGroupLayout = (LinearLayout) dialogView.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        // The group choice stays hidden while delete, checked below, is the selected action.
        chooseGroupLayout.setVisibility(View.GONE);

        final RadioButton rbFromList = (RadioButton) dialogView.findViewById(R.id.moveFromContactsDialogRbFromList);

        final RadioButton rbOther = (RadioButton) dialogView.findViewById(R.id.moveFromContactsDialogRbOther);
        rbOther.setText(TextUtils2.getStringFromContext(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));

        final RadioButton rbDelete = (RadioButton) dialogView.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        rbDelete.setChecked(true);

        final RadioButton rbMoveToGroup = (RadioButton) dialogView.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

        // Shared by both action buttons. It shows the group section only while delete is not
        // checked.
        View.OnClickListener actionListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                boolean deleteActionChosen = rbDelete!=null && rbDelete.isChecked();
                chooseGroupLayout.setVisibility(deleteActionChosen? View.GONE : View.VISIBLE);

            }

        };

        rbDelete.setOnClickListener(actionListener);
        rbMoveToGroup.setOnClickListener(actionListener);

        final EditText groupNameEdit = (EditText) dialogView.findViewById(R.id.moveFromContactsDialogGroupNameEdit);

        ViewUtils.setTypefaceRecursive(groupNameEdit, activity);

        ViewUtils.setTextSize(groupNameEdit, groupTextSize);

        // Touching the name field switches the choice to a new group and unlocks the field.
        // Returning false lets the field still take focus and place the cursor.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (rbOther!=null && !rbOther.isChecked()) {
                    rbOther.setChecked(true);
                }

                setEditEnabled(groupNameEdit, true);

                return false;
            }
        });

        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setEditEnabled(groupNameEdit, true);

            }
        });

        // A one-element array so the inner listeners can write it. Every path that calls the
        // listener sets it, so onDismiss sends -1 only when nothing was sent yet.
        final boolean[] resultDelivered = new boolean[1];

        // Cancel and the caption close button report -1, hide the keyboard and dismiss.
        View.OnClickListener closeListener = new View.OnClickListener() {

            public void onClick(View view) {

                if (listener!=null) {
                    resultDelivered[0] = true;
                    listener.onGroupChosen(-1, null, null);
                }

                if (groupNameEdit!=null) BaseActivity.hideKeyboard(activity, groupNameEdit);

                BaseActivity.dismissDialog(dialog);
                dialog = null;

            }

        };

        final ImageButton btnCancel = (ImageButton) dialogView.findViewById(R.id.moveFromContactsDialogBtnCancel);
        btnCancel.setOnClickListener(closeListener);

        ImageButton btnCaptionClose = (ImageButton) dialogView.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        btnCaptionClose.setOnClickListener(closeListener);

        final LinearLayout spinnerLayout = (LinearLayout) dialogView.findViewById(R.id.moveFromContactsDialogSpinnerLayout);


        final View dialogGroupSpinner = dialogView.findViewById(R.id.moveFromContactsDialogGroupSpinner);

        final Spinner groupSpinner = (Spinner) dialogGroupSpinner;

        groupSpinner.setAdapter(adapter);

        // Lets the spinner row and its arrow image open the drop-down programmatically.
        View.OnClickListener spinnerOpenListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupSpinner!=null) {
                    groupSpinner.performClick();
                    spinnerOpened = true;
                }
            }
        };

        View groupSpinnerDropdownImage = dialogView.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);

        if (groupSpinnerDropdownImage!=null) {
            groupSpinnerDropdownImage.setOnClickListener(spinnerOpenListener);
        }

        if (spinnerLayout!=null) spinnerLayout.setOnClickListener(spinnerOpenListener);

        int groupSelection = -1;

        String contactTitleFromGroupName = null;
        // The contact's own title is used for preselection only with a non-negative childId and a
        // contact.
        final boolean setContactTitleFromGroupName = childId>=0 && child!=null;

        // The assignment inside the condition sets groupSelection even when the lookup returns -1.
        // It falls through to the contact's title and position only when no listed former group
        // was found.
        if (parentBeforeRemoving!=null && (groupSelection = indexOfContact(parentBeforeRemoving))>=0) {
            // the previous group is in the list
        } else {
            if (setContactTitleFromGroupName) {
                contactTitleFromGroupName = child.getTitle();
                groupSelection = indexOfContact(child);
            }
        }

        // Falls back to a fixed group name only when there is neither a position nor a contact
        // title. That title also becomes the suggested new-group name, and its index may be -1.
        if (groupSelection<0 && contactTitleFromGroupName==null) {
            String groupTitle = "Мои контакты";
            int index = indexOfGroupName(groupTitle);
            groupSelection = index;
            contactTitleFromGroupName = groupTitle;
        }

        // With groups present, the spinner is set to groupSelection and then to position 1 before
        // the listener is attached. With an empty list it stays on the lone placeholder at 0.
        int initialSelection = 0;
        if (!groupListEmpty) {
            groupSpinner.setSelection(groupSelection);
            initialSelection = 1;
        }

        groupSpinner.setSelection(initialSelection);

        // Attached after the setup selections above.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // the first selection event comes from the setup, not from the user
                if (!spinnerInitialized) {
                    spinnerInitialized = true;
                    return;
                }

                // Any later pick switches to the list option, hides the keyboard and locks the
                // name field.
                if (i>=0) {
                    if (rbFromList!=null && !rbFromList.isChecked()) {
                        rbFromList.setChecked(true);
                    }

                    if (groupNameEdit != null) {
                        BaseActivity.hideKeyboard(activity, groupNameEdit);
                        setEditEnabled(groupNameEdit, false);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A real group (position 1 or more) was found, so the list option is checked. The posted
        // runnable runs once the view is attached, after show returns.
        if (groupSelection>0) {

            rbFromList.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromList!=null) rbFromList.setChecked(true);
                    if (dialogGroupSpinner!=null) dialogGroupSpinner.requestFocus();
                }
            });

        } else {

            // Otherwise the name field is prefilled for a new group. It gets the contact title
            // when that is not already a listed title, and the default name otherwise, with the
            // cursor at the end. Example: title "Work" with no group "Work" prefills "Work".
            String caption = contactTitleFromGroupName!=null && !list.contains(contactTitleFromGroupName)? contactTitleFromGroupName : "Мои контакты";
            groupNameEdit.setText(caption);
            groupNameEdit.setSelection(groupNameEdit.getText().length());
            rbOther.post(new Runnable() {
                @Override
                public void run() {
                    rbOther.setChecked(true);
                }
            });

        }

        ImageButton btnOk = (ImageButton) dialogView.findViewById(R.id.moveFromContactsDialogBtnOk);
        final Spinner finalGroupSpinner = groupSpinner;
        final Element parentBefore = parentBeforeRemoving;

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Delete reports 0 with no group or name.
                if (rbDelete.isChecked()) {
                    if (listener!=null) {
                        resultDelivered[0] = true;
                        listener.onGroupChosen(0, null, null);
                    }
                } else {
                    if (rbMoveToGroup.isChecked()) {

                        int resultCode = 1;

                        Element.BindingElement addToThisGroup = null;

                        String newGroupName = null;

                        // Position 0 is the placeholder, so only positions above 0 give a group.
                        // Otherwise a toast is shown and the dialog stays open.
                        boolean existingGroupChosen = rbFromList!=null && rbFromList.isChecked();
                        if (existingGroupChosen) {
                            int position = finalGroupSpinner.getSelectedItemPosition();
                            if (position>0) {
                                addToThisGroup = groups.get(position);
                            }
                            if (addToThisGroup==null) {
                                Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            // Blank names are refused with a toast, and the dialog stays open.
                            boolean otherGroupChosen = rbOther!=null && rbOther.isChecked();
                            if (otherGroupChosen) {

                                if (groupNameEdit !=null) {
                                    newGroupName = groupNameEdit.getText().toString();
                                }

                                if (TextUtils2.isBlank(newGroupName)) {
                                    Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }

                        // A new name equal to any title in the spinner is refused.
                        if ((newGroupName!=null && list.contains(newGroupName)) ) {
                            Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Refuses a target group that already has a child with this contact's id.
                        if ((addToThisGroup!=null && addToThisGroup.hasChildWithId(childId))) {
                            Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A move back to the former parent, matched by equality or by title, is
                        // reported as -1 instead of 1, still carrying the chosen group or name.
                        // Example: former parent "Family" and new name "Family" give -1.
                        if (parentBefore!=null) {
                            if ((parentBefore.equals(addToThisGroup)) || (parentBefore.getTitle().equals(newGroupName))) {
                                resultCode = -1;
                            }
                        }

                        if (listener!=null) {
                            resultDelivered[0] = true;
                            listener.onGroupChosen(resultCode, addToThisGroup, newGroupName);
                        }

                    }
                }

                // Reached after delete or after a valid move, and also when neither action is
                // checked.
                if (groupNameEdit !=null) BaseActivity.hideKeyboard(activity, groupNameEdit);

                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Runs on dismissal, including the button paths above. It reports -1 only if no result was
        // sent, hides the keyboard and clears the static reference.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener!=null && !resultDelivered[0]) {
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEdit !=null) BaseActivity.hideKeyboard(activity, groupNameEdit);
                dialog = null;
            }
        });

        // Heights are matched before showing, so the rows are aligned on the first layout.
        matchHeights(spinnerLayout, groupNameEdit, rbFromList, rbOther);

        // Reapplies the preselected position last, replacing position 1. It is skipped when only
        // the placeholder exists.
        if (!groupListEmpty) groupSpinner.setSelection(groupSelection);

        dialog.show();
    }


}
