/*
 * Holds the setup of a choice dialog: a title, a message, and an ordered list of integer choice
 * codes, each paired with a display label. The constructor derives each label from labelFor,
 * setLabel can replace one later, and toMap hands the code-to-label pairs out in the order the
 * codes were given. colorFor gives a color per code, while reason, comment and the comment-allowed
 * flag together decide isComplete. An optional preference section and key decide whether a
 * do-not-show-again checkbox is offered.
 */
package ru.talvovan.app_288000054297.utils;

import android.graphics.Color;

import app.text.TextUtils2;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ComplaintDialogButton {
    /**
     * labels[i] is always the label for choices[i]; both arrays share one length and index, which
     * setLabel and toMap rely on.
     */
    private String[] labels;
    private int[] choices;
    private boolean commentAllowed;
    public String title;
    public String message;
    private String reason;
    private String comment;

    public ComplaintDialogButton(String title, String message, int... choices) {
        this.title = title;
        this.message = message;
        this.choices = choices;
        this.labels = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            labels[i] = labelFor(choices[i]);
        }
        // Comments start disallowed, so isComplete stays false until setCommentAllowed(true) is
        // called.
        this.commentAllowed = false;
        this.reason = null;
        this.comment = null;
    }

    /**
     * Codes -5 and -3 share one color and 0 through 3 share another; any code without a case, such
     * as -2 or -4, falls through to black.
     */
    public static int colorFor(int choice) {
        String color;
        switch (choice) {
            case -1:
                color = "#A9A9A9";
                break;
            case -5:
            case -3:
                color = "#FC0000";
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                color = "#00B955";
                break;
            case -6:
                color = "#46627B";
                break;
            default:
                return Color.parseColor("#000000");
        }
        return Color.parseColor(color);
    }

    public HashMap<Integer, String> toMap() {
        // A LinkedHashMap keeps the constructor's choice order; if a code appears twice, the later
        // label wins but the key keeps its first position.
        HashMap<Integer, String> values = new LinkedHashMap<>();
        for (int i = 0; i < this.choices.length; i++) {
            values.put(this.choices[i], this.labels[i]);
        }
        return values;
    }

    /**
     * Any code without a case still gets a non-null label, e.g. 7 gives "unknown7".
     */
    public String labelFor(int choice) {
        switch (choice) {
            case -1:
                return "Отмена";
            case 0:
                return "Ок";
            case 1:
                return "Повторить";
            case 2:
                return "Да";
            case 3:
                return "Да для всех";
            case -2:
                return "Прервать";
            case -3:
                return "Нет";
            case -4:
                return "Игнорировать";
            case -5:
                return "Нет для всех";
            case -6:
                return "Позже";
            default:
                return "unknown" + String.valueOf(choice);
        }
    }

    public String getComment() {
        return this.comment;
    }

    public String getReason() {
        return this.reason;
    }

    /**
     * True only when comments are allowed and both reason and comment are non-blank by
     * TextUtils2.isBlank.
     */
    public boolean isComplete() {
        return this.commentAllowed && !TextUtils2.isBlank(this.reason) && !TextUtils2.isBlank(this.comment);
    }

    /**
     * Only the first matching choice is relabeled; a code not in choices leaves every label
     * unchanged.
     */
    public void setLabel(int choice, String label) {
        for (int i = 0; i < this.choices.length; i++) {
            if (this.choices[i] == choice) {
                this.labels[i] = label;
                return;
            }
        }
    }

    public void setCommentAllowed(boolean commentAllowed) {
        this.commentAllowed = commentAllowed;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    // preference flag that remembers "do not show again" (section and key in PrefsCache)
    private String prefSection = null;
    private String prefKey = null;

    public void setDoNotShowAgainPref(String prefSection, String prefKey) {
        this.prefSection = prefSection;
        this.prefKey = prefKey;
    }

    /** the "do not show again" checkbox is offered only when there is a flag to remember it in */
    public boolean isDoNotShowAgainVisible() {
        return !TextUtils2.isBlank(this.prefSection) && !TextUtils2.isBlank(this.prefKey);
    }

    public String getPrefSection() {
        return this.prefSection;
    }

    public String getPrefKey() {
        return this.prefKey;
    }

    /**
     * Receives the dialog object together with the chosen code.
     */
    public interface ChoiceListener {
        void onChoiceSelected(ComplaintDialogButton complaintDialogButton, int choice);
    }
}
