package apps;

import java.util.ArrayList;

import app.apps.ChannelStorage;
import app.model.Element;

/** Actions on several channels at once. */
public class ForumActions {

    /** Marks every post of the channels read. */
    public static void markAllRead(ArrayList<Element> forums) {
        if (forums == null) {
            return;
        }
        for (Element forum : forums) {
            ChannelStorage.markAllRead(forum);
        }
    }
}
