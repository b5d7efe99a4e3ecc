package app.ui;

import app.model.UserContact;

/** Display names of users in lists. */
public class TextFormatter {

    /** "Surname Name" of the user (the title when the name parts are empty), "" for none. */
    public static String formatName(UserContact user) {
        if (user == null) return "";
        String name = user.getDefaultTitle();
        if (name == null) return "";
        return name.trim().replaceAll("\\s+", " ");
    }
}
