package app.ui;

import java.util.ArrayList;

import app.model.Element;

/** Title and description text of an element for thread views; notes elements whose data is unusable. */
public class MessageTextFormatter {

    /** The text shown under an element's title. */
    public static class Message {
        public final String text;

        Message(String text) {
            this.text = text;
        }
    }

    private static final ArrayList<String> wrongElements = new ArrayList<String>();

    public static String getTitle(Element element) {
        if (element == null) return "";
        String title = element.getDefaultTitle();
        if (title == null || title.trim().length() == 0) {
            noteWrong(element, "no title");
            return "";
        }
        return title.trim();
    }

    /** The element's description (property "description", else "status"), "" if none. */
    public static Message getMessage(Element element) {
        if (element == null) return new Message("");
        String text = element.getProperty("description", null);
        if (text == null || text.length() == 0) {
            text = element.getProperty("status", "");
        }
        return new Message(text == null ? "" : text.trim());
    }

    private static void noteWrong(Element element, String why) {
        synchronized (wrongElements) {
            if (wrongElements.size() < 50) {
                wrongElements.add(element.getTalvovanId() + ":" + why);
            }
        }
    }

    /** The elements noted as wrong, for the diagnostic report. */
    public static String getWrongElementsInfo() {
        synchronized (wrongElements) {
            return wrongElements.isEmpty() ? "none" : android.text.TextUtils.join(", ", wrongElements);
        }
    }
}
