package app.adapter;

import app.model.Element;

/** Start arguments of the tabs of one element's screen (messages/feed, marks, public files, info). */
public class ElementArgsHolder {

    /** what a tab needs to know about its element and, for the files tab, its WebDAV place */
    public static class Item {
        public String elementKey;
        public Element elementInfo;
        public String startTab;
        public int mode;
        public String startUrl;
        public String currentUrl;
        public String topParentUrl;
    }

    /**
     * Arguments of one tab. The screens write some values under one name and the fragments read them under
     * another (element/elementKey, reminderText/tryOpenReminder, marksSearch/searchString, mark* / start* /
     * startMark* ids): resolveAliases() makes each pair agree before the arguments are read.
     */
    public static class ArgsBuilder extends Item {
        public boolean fromDefault;
        public String element;
        public String startFragment;
        public String reminderText;
        public String tryOpenReminder;
        public String marksSearch;
        public String searchString;
        public int folderId;
        public int msgSerId;
        public int msgNumId;
        public int rootSerId;
        public int rootNumId;
        public String searchText;
        public boolean scrollToMsgFromMark;

        public int markIncrementId = -1;
        public int markSerId = -1;
        public int markNumId = -1;
        public int startIncrementId = -1;
        public int startSerId = -1;
        public int startNumId = -1;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;

        public ArgsBuilder(boolean fromDefault, String elementKey, String startFragment, String reminderText, String marksSearch,
                           int folderId, int msgSerId, int msgNumId, int rootSerId, int rootNumId, String searchText) {
            this.fromDefault = fromDefault;
            this.elementKey = elementKey;
            this.element = elementKey;
            this.startFragment = startFragment;
            this.reminderText = reminderText;
            this.tryOpenReminder = reminderText;
            this.marksSearch = marksSearch;
            this.searchString = marksSearch;
            this.folderId = folderId;
            this.msgSerId = msgSerId;
            this.msgNumId = msgNumId;
            this.rootSerId = rootSerId;
            this.rootNumId = rootNumId;
            this.searchText = searchText;
        }

        private static int firstSet(int a, int b, int c) {
            if (a >= 0)
                return a;
            if (b >= 0)
                return b;
            return c;
        }

        private static String firstSet(String a, String b) {
            return (a != null && a.length() > 0) ? a : b;
        }

        public ArgsBuilder resolveAliases() {
            element = elementKey = firstSet(element, elementKey);
            tryOpenReminder = reminderText = firstSet(tryOpenReminder, reminderText);
            searchString = marksSearch = firstSet(searchString, marksSearch);
            startIncrementId = startMarkIncrementId = markIncrementId = firstSet(startIncrementId, startMarkIncrementId, markIncrementId);
            startSerId = startMarkSerId = markSerId = firstSet(startSerId, startMarkSerId, markSerId);
            startNumId = startMarkNumId = markNumId = firstSet(startNumId, startMarkNumId, markNumId);
            return this;
        }
    }
}
