package app.ui;

import app.model.Element;
import app.model.UserContact;

/** Names of contacts and elements for titles: whitespace collapsed, "" when there is none. */
public class ContactNameFormatter {

    /** A formatted name and whether it is empty. */
    public static class NameResult {
        public final String text;
        public final boolean empty;

        NameResult(String text) {
            this.text = text;
            this.empty = text.length() == 0;
        }
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    public static NameResult format(Element element) {
        return new NameResult(element == null ? "" : clean(element.getDefaultTitle()));
    }

    /** "Surname Name" of a user. */
    public static String format(UserContact user) {
        return user == null ? "" : clean(user.getDefaultTitle());
    }
}
