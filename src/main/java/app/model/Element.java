/*
 * Holds one catalog entry in memory. Its type comes from its ContactGroups node, and it also
 * carries an id, a string property map, two link stores to other elements and a dirty flag.
 * loadFromDb reads a row and passes it to loadFields, which stores title and state and hands the
 * parsed parameter string to applyProperties. applyProperties copies keys chosen by type, picks
 * avatar URLs and brings the parent links in line with the listed groups. The nested subclasses
 * override loadFields and the counter queries for their own content formats. Static helpers
 * convert between "type:id" strings, 12-digit ids and IdPair values, and add the shared static
 * totals to alarm counts to give badge numbers.
 */
package app.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import app.apps.AttachmentHelper;
import app.apps.ChannelStorage;
import app.apps.ChannelUtils;
import app.apps.ElementCounter;
import app.apps.MarkManager;
import app.contacts.MarkListPanel;
import app.session.MessageCodes;
import app.session.NetClient;
import app.session.SessionManager;
import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.sections.QueryBuilder;
import app.sections.SectionSeeder;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.AppLog;
import app.ui.BitmapLoader;
import app.ui.ElementContentCache;
import app.ui.EventBus;
import app.ui.ImageUtils;
import app.ui.JobQueue;
import app.ui.MessageItem;
import app.ui.ParentLinks;
import app.ui.AlarmTimes;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.ApplicationCustom;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Two elements are equal only when class, id and type all match, and hashCode mixes type and id.
 * Any element used as a key in the static maps below must therefore keep its id and node while
 * stored.
 */
public class Element implements model.ComplaintTarget {

    /**
     * Adds only settingsType, taken from the RVS_SETTINGS_TYPE parameter of the content string.
     * Everything else is handled by the base element.
     */
    public static class SettingsElement extends Element {
        public String settingsType;

        public SettingsElement(int id, ContactGroups node) {
            super(id, node);
            settingsType = "";
        }

        @Override
        public int countChildrenOfType(int childType) {
            if (5 == childType) {
                return 0;
            } else {
                return super.countChildrenOfType(childType);
            }
        }

        @Override
        public void loadFields(String title, String content, int status) {
            super.loadFields(title, content, status);
            // Read after super.loadFields, so the base title, state and properties are already in
            // place. The empty default keeps the field non-null when the key is missing.
            settingsType = UrlParams.getString(content, "RVS_SETTINGS_TYPE", "");
        }
    }

    /**
     * Task entry whose status, time and two flags come from the content parameters. Type-4 queries
     * report its open state and its time instead of base counts.
     */
    public static class TaskElement extends Element {
        public int status;
        public long deadline;
        public boolean important;
        public boolean needAnswer;

        public TaskElement(int id, ContactGroups node) {
            super(id, node);
            // A fresh task starts at status 0 and counts as open. loadFields falls back to 1 when
            // "status" is missing, so a loaded task without that key is not open.
            status = 0;
            deadline = 0L;
            important = false;
            needAnswer = false;
        }

        @Override
        public int countChildrenOfType(int childType) {
            // Type 4 counts the task itself: status 0 gives 1 and any other status gives 0. For
            // example, status=0 gives 1 and status=2 gives 0.
            if (4 == childType) {
                return status == 0 ? 1 : 0;
            } else {
                return super.countChildrenOfType(childType);
            }
        }

        @Override
        public long getCounterOfType(int type) {
            // For type 4 the stored time is returned instead of a count. getCounter narrows this
            // long to int.
            if (4 == type) {
                return deadline;
            } else {
                return super.getCounterOfType(type);
            }
        }

        @Override
        public void loadFields(String title, String content, int status) {
            super.loadFields(title, content, status);
            this.status = UrlParams.getInt(content, "status", 1);
            deadline = UrlParams.getInt(content, "time", 0); // the event's time: NotificationDispatcher shows events newer than the last seen
            // Any non-empty value sets the flag, so "important=0" also reads as true. Only an
            // absent or empty key gives false; need_answer below works the same way.
            important = UrlParams.getString(content, "important", "").length() > 0;
            needAnswer = UrlParams.getString(content, "need_answer", "").length() > 0;
        }
    }

    /**
     * Filled by buildAvatarResult, which puts the same drawable in all three drawable fields.
     * avatarNeedsRounding is set true only when a loaded bitmap was used, not when the type image
     * stood in.
     */
    public static class AvatarResult {
        public Drawable avatarDrawable = null;
        /** The same avatar drawable, under the names some screens read. */
        public Drawable drawable = null;
        public Drawable state = null;
        public boolean avatarNeedsRounding = false;
    }

    /**
     * Answers countChildrenOfType without calling the base: type 1 always gives 1 and every other
     * type, including 2, 3 and 7, gives 0.
     */
    public static class ExtraInfoElement extends Element {
        public String label;
        public String note;

        public ExtraInfoElement(int id, ContactGroups node) {
            super(id, node);
            label = "";
            note = "";
        }

        @Override
        public int countChildrenOfType(int childType) {
            int result = 0;
            if (1 == childType)
                result = 1;
            return result;
        }

        @Override
        public void loadFields(String title, String value, int status) {
            super.loadFields(title, value, status);
        }

    }

    public static class NoteElement extends Element {
        /**
         * viewStyle and sortType store positions in these arrays. For example, "vsList" is stored
         * as 2 and "ncDateAdd" as 2.
         */
        public static final String[] viewStyles = new String[]{
                "vsIcon", "vsSmallIcon", "vsList", "vsReport"};
        public static final String[] sortNames = new String[]{
                "ncNone", "ncCaption", "ncDateAdd", "ncDateMod", "ncDateRemind", "ncSize"};

        public int viewStyle;
        public int sortType;
        public int sortDirection;
        public boolean wrapLines;

        public NoteElement(int id, ContactGroups node) {
            super(id, node);

            viewStyle = 0;
            // These defaults equal the fallbacks passed in loadFields, so a note loaded without
            // those keys looks like a freshly built one.
            sortType = 2;
            sortDirection = 1;
            wrapLines = false;
        }

        @Override
        public void loadFields(String title, String val, int status) {
            AppLog.logVerbose("NoteDesk", "setContent(" + title + ", " + val + ", " + status);
            // Parsed with parseKeyValueMap rather than UrlParams, unlike the other subclasses. The
            // same map is read below for the display settings.
            Map<String, String> values = TextUtils2.parseKeyValueMap(val);
            String docTitle;
            try {
                // "txt" holds Base64 text whose decoded bytes are read as Windows-1251. A missing
                // key decodes to an empty title.
                byte[] bytes = TextUtils2.defaultIfNull(values.get("txt"), "").getBytes();
                byte[] decodedString = Base64.decode(bytes, Base64.DEFAULT);
                docTitle = new String(decodedString, "WINDOWS-1251");
                // Only the element with id 0 gets the fixed fallback title when the decoded text
                // is empty. Every other note keeps the empty title.
                if (docTitle.length() == 0 && id == 0) {
                    docTitle = "\u0420\u0430\u0431\u043e\u0447\u0438\u0439 \u0441\u0442\u043e\u043b";
                }
            } catch (UnsupportedEncodingException ex) {
                // An unsupported charset gives a title made of "error" and the exception message,
                // so loading continues instead of throwing.
                docTitle = "error" + ex.getMessage();
            }
            // The decoded text, not the title argument, becomes the stored title. The raw string
            // still goes to the base parsing of properties.
            super.loadFields(docTitle, val, status);

            // Each value is matched against its array, with the passed number as the fallback. The
            // sort direction is a plain integer and the wrap flag a boolean parse.
            viewStyle = TextUtils2.indexOfAny(values.get("stl"), 0, viewStyles);
            sortType = TextUtils2.indexOfAny(values.get("srtc"), 2, sortNames);
            sortDirection = TextUtils2.parseIntOrDefault(values.get("srtd"), 1);
            wrapLines = TextUtils2.parseBooleanFlag(values.get("wlpnd"), false);
        }
    }

    /**
     * Note placed on a desktop element of type -11. Its position string has the form
     * "desktop:m:n:o:p:j:k:l", and color holds either a palette index or a negative code for a
     * link kind.
     */
    public static class LinkElement extends Element {

        /**
         * Indexed by color 0 to 4. getColor maps every other value, including the negative link
         * codes, to white.
         */
        private static String[] colors = new String[]{
                "#A7B7F3", "#FFF6A6", "#96E296", "#FFA7A7", "#F0F0F0"};
        /**
         * Desktop with id 0, created once in initStorages. A position with no positive desktop id
         * places the note here.
         */
        public static Element rootElement;
        /**
         * Per-note value compared with the current time in seconds by countLinked(7). Reads there
         * and in getCounterForElement lock on this map.
         */
        public static HashMap<Element, Integer> expiryTimes = new HashMap<>();
        public static HashSet<Element> pendingA;

        public static HashSet<Element> pendingB;

        static {
            pendingA = new HashSet<Element>();
            pendingB = new HashSet<Element>();
        }

        /**
         * Two settings stores opened lazily by initStorages. loadAsLink and loadPosition read link
         * kinds, colors and positions from them, keyed by note id.
         */
        public static AttachmentHelper.AttachmentSettings linkStorage;
        public static AttachmentHelper.AttachmentSettings posStorage;

        static {
            linkStorage = null;
            posStorage = null;
        }

        public int color;
        public int posM;
        public int posN;
        public int posO;
        public int posP;
        public int posJ;
        public int posK;
        public int posL;
        public String rawString;
        public int rawFlags;
        /** Desktop (type -11) the note lies on, from its position string. */
        public int posI = -1;
        /** Same desktop id, under the name the note archive reads. */
        public int suffix = -1;
        /** 0 = text as stored by the server (encoded), 1 = edited here since. */
        public int editState = 0;

        public LinkElement(int id, ContactGroups node) {
            super(id, node);
            color = 0;
            posM = -1;
            posN = -1;
            posO = -1;
            posP = -1;
            posJ = -1;
            posK = -1;
            posL = -1;
            rawString = "";
            rawFlags = 0;
        }

        /**
         * Инициализация хранилищ и корневого элемента
         */
        public static void initStorages() {
            // Each of the three statics is created only while still null, so repeated calls reuse
            // them. loadAsLink and loadPosition call this first, so no separate setup is needed.
            if (linkStorage == null) {
                linkStorage =
                        AttachmentHelper.open(MessageCodes.settingsKey(3, 66));
            }
            if (posStorage == null) {
                posStorage =
                        AttachmentHelper.open(MessageCodes.settingsKey(3, 69));
            }
            if (rootElement == null) {
                rootElement = ElementFactory.get(0, -11);
            }
        }

        public String getColor() {
            String result = "#FFFFFF";
            // For example, color 2 gives "#96E296", while color -1 (a url link) or 7 gives
            // "#FFFFFF".
            if (color > -1 && color <= 4)
                result = colors[color];
            return result;
        }

        /**
         * Строка позиции: id родителя и координаты
         */
        public String buildPosKey() {
            int m = posM;
            int n = posN;
            int o = posO;
            int p = posP;
            int j = posJ;
            int k = posK;
            int l = posL;

            getId();
            // The first field is the id of the main entry in getChildLinks, which is the desktop
            // set by loadPosition or loadFields, or -1 without one. Example: desktop 5 with m..l =
            // 10,20,300,200,1,0,0 gives "5:10:20:300:200:1:0:0", which loadPosition reads back
            // into the same fields.
            Element parent = getFirstChild();
            int parentId = -1;
            if (parent != null)
                parentId = parent.getId();
            return String.format("%d:%d:%d:%d:%d:%d:%d:%d", parentId, m, n, o, p, j, k, l);
        }

        @Override
        public int countLinked(int elementType) {
            int result = -1;
            // Only type 7 is handled here. All other types use the base countLinked.
            switch (elementType) {
                case 7:
                    long timeNow = System.currentTimeMillis() / 1000L;
                    if (expiryTimes != null) {
                        synchronized (expiryTimes) {
                            Integer listSize = expiryTimes.get(this);
                            if (listSize != null) {
                                // With a stored 1700 and now 1600 the result is 0, meaning not yet
                                // past. With now 1800 it is 1. A note with no entry keeps -1.
                                result = (listSize > timeNow) ? 0 : 1;
                            }
                        }
                    }
                    break;
                default:
                    result = super.countLinked(elementType);
                    break;
            }
            return result;
        }

        /**
         * Определить цвет ссылки или её тип (url, файл, папка) по хранилищам
         */
        public void loadAsLink() {
            // Хранилища
            initStorages();
            // The key is the note id followed by "_as_link". A non-empty value there overrides the
            // color from the color store.
            String posPersonalString = posStorage.getString(
                    String.valueOf(id) + "_as_link",
                    null);
            if (posPersonalString != null && posPersonalString.length() > 0) {
                // -4 marks an unrecognised link kind and returns at once. "url|", "file|" and
                // "folder|" give -1, -2 and -3, each ending the method anyway.
                color = -4;
                if (posPersonalString.startsWith("url|")) {
                    color = -1;
                } else if (posPersonalString.startsWith("file|")) {
                    color = -2;
                } else if (posPersonalString.startsWith("folder|")) {
                    color = -3;
                } else {
                    return;
                }
            } else {
                // With no link string, the color index comes from the color store under the bare
                // id, and 0 when absent.
                color = linkStorage.getInt(
                        String.valueOf(id),
                        0);
            }
        }

        /**
         * Загрузить позицию и родителя из хранилища
         */
        public void loadPosition() {
            // Хранилища
            initStorages();
            // This uses the same store as the link string but the bare id as key. A missing entry
            // gives an empty string, so every coordinate reads -1.
            String posPersonalString = posStorage.getString(String.valueOf(id), "");
            // Разбор координат
            TextUtils2.StringScanner parser = new TextUtils2.StringScanner(posPersonalString);
            // Field order must match buildPosKey: desktop id first, then m, n, o, p, j, k and l.
            int parentId = parser.readIntUntilChar(':', -1);
            posI = parentId;
            suffix = parentId;
            posM = parser.readIntUntilChar(':', -1);
            posN = parser.readIntUntilChar(':', -1);
            posO = parser.readIntUntilChar(':', -1);
            posP = parser.readIntUntilChar(':', -1);
            posJ = parser.readIntUntilChar(':', -1);
            posK = parser.readIntUntilChar(':', -1);
            posL = parser.readIntUntilChar(':', -1);
            // Родитель
            Element oldParent = getFirstChild();
            Element newParent;
            // A desktop id of 0 and a missing one (-1) both lead to the root desktop.
            if (parentId <= 0) {
                newParent = rootElement;
            } else {
                newParent = ElementFactory.get(parentId, -11);
            }
            // Установка родителя
            addChild(newParent, true);
            // Разорвать предыдущую связь
            if (newParent != oldParent) {
                // oldParent was read before the new main link was added, so the previous desktop
                // is dropped only after the note already sits on the new one. The same desktop is
                // left alone, and a null old parent is ignored by removeLinkFrom.
                removeLinkFrom(oldParent);
            }
        }

        /**
         * Обновить позицию L, true = позиция изменилась
         */
        public boolean updateLPos(int posLnew) {
            // The comparison is made before overwriting, so the result tells whether the stored
            // position changed. For example, posL 3 set to 3 gives false, and 3 set to 4 gives
            // true.
            boolean result = posL != posLnew;
            posL = posLnew;
            return result;
        }

        /**
         * Обновить позицию K, true = позиция изменилась
         */
        public boolean updateKPos(int posKNew) {
            // Same compare-then-store step as updateLPos, for posK.
            boolean result = posK != posKNew;
            posK = posKNew;
            return result;
        }

        /**
         * Обновить позицию J, true = позиция изменилась
         */
        public boolean updateJPos(int posJNew) {
            // Same compare-then-store step as updateLPos, for posJ.
            boolean result = posJ != posJNew;
            posJ = posJNew;
            return result;
        }

        @Override
        public boolean loadFromDb() {
            Cursor dbRow = null;
            boolean result = false;
            try {
                // The query selects by id alone through the note query, not by type and id as the
                // base loadFromDb does.
                dbRow = DatabaseHelper.rawQuery(DbQueries.LinkQuery.byId(getId()));
                if (dbRow != null && dbRow.getCount() > 0 && dbRow.moveToFirst()) {
                    do {
                        // Column 4 holds the flags and column 6 the content text.
                        int flags = dbRow.getInt(4);
                        String content = dbRow.getString(6);
                        // The content goes in as the title with an empty parameter string. The
                        // base therefore stores state 11 with no properties, and this class's
                        // loadFields sets color 0 and places the note on the root desktop.
                        // loadAsLink and loadPosition must run after it so the stored color,
                        // coordinates and desktop replace those defaults.
                        loadFields(content, "", 11);
                        loadAsLink();
                        loadPosition();
                        // rawString keeps the unparsed content. If several rows come back, the
                        // last row's values remain.
                        rawString = content;
                        rawFlags = flags;
                        result = true;
                    } while (dbRow.moveToNext());
                } else {
                    result = false;
                }
            } finally {
                if (dbRow != null)
                    dbRow.close();
            }
            return result;
        }

        @Override
        public void loadFields(String title, String val, int status) {
            super.loadFields(title, val, status);
            HashMap<String, String> values = UrlParams.parse(val);
            // The color index defaults to 0 when "color" is missing or not a number.
            color = TextUtils2.parseIntOrDefault(values.get("color"), 0);
            final String asLink = TextUtils2.defaultIfNull(values.get("as_link"), "");
            // Same prefix mapping as loadAsLink, except that an unrecognised kind keeps -4 and
            // parsing continues.
            if (asLink.length() > 0) {
                color = -4;
                if (asLink.startsWith("url|")) {
                    color = -1;
                } else if (asLink.startsWith("file|")) {
                    color = -2;
                } else if (asLink.startsWith("folder|")) {
                    color = -3;
                }
            }
            String posString = TextUtils2.defaultIfNull(values.get("pos"), "");
            TextUtils2.StringScanner posParser = new TextUtils2.StringScanner(posString);
            // Missing or malformed "pos" fields read as -1, the same as in loadPosition.
            int parentId = posParser.readIntUntilChar(':', -1);
            posI = parentId;
            suffix = parentId;
            posM = posParser.readIntUntilChar(':', -1);
            posN = posParser.readIntUntilChar(':', -1);
            posO = posParser.readIntUntilChar(':', -1);
            posP = posParser.readIntUntilChar(':', -1);
            posJ = posParser.readIntUntilChar(':', -1);
            posK = posParser.readIntUntilChar(':', -1);
            posL = posParser.readIntUntilChar(':', -1);

            Element firstChild = getFirstChild();
            // The root desktop is fetched first and replaced only for a positive desktop id. For
            // example, "pos=7:..." gives desktop 7 and an empty "pos" gives desktop 0.
            Element targetParent = ElementFactory.get(0, -11);
            if (parentId > 0) {
                targetParent = ElementFactory.get(parentId, -11);
            }
            addChild(targetParent, true);
            // The previous main desktop is unlinked only when it differs. equals compares class,
            // id and type, so re-placing a note on the same desktop keeps its link.
            if (firstChild != null && !firstChild.equals(targetParent))
                removeLinkFrom(firstChild);
        }
    }

    /**
     * Links the users listed in "childs" below itself and keeps a separate parentElement from
     * BINDELEM, whose title it shows as its own.
     */
    public static class BindingElement extends Element {
        public Element parentElement;

        public BindingElement(int id, ContactGroups node) {
            super(id, node);
            parentElement = null;
        }

        @Override
        public int countChildrenOfType(int childType) {
            // Type 1 sums the type-1 counts of every element linked below this one, skipping
            // nulls. For example, entries reporting 2, 0 and 1 give 3.
            if (1 == childType) {
                int result = 0;
                Collection<Element> parentCollection = getParentLinks().getAll();
                for (Element el : parentCollection) {
                    if (el != null)
                        result += el.countChildrenOfType(1);
                }
                return result;
            } else {
                return super.countChildrenOfType(childType);
            }
        }

        /**
         * Returns true only for a type-2 element with the given id among those linked below. An id
         * of 0 or less is rejected at once.
         */
        public boolean hasChildWithId(int dastId) {
            if (dastId <= 0)
                return false;
            Collection<Element> parentCollection = getParentLinks().getAll();
            for (Element parent : parentCollection) {
                if ((parent != null) && parent.getType() == 2 &&
                        parent.getId() == dastId)
                    return true;
            }
            return false;
        }

        @Override
        public String getDefaultTitle() {
            String result = "";

            // A null element or element 0:0 is not used. A blank title from the chosen element
            // falls back to this element's own title.
            if (parentElement != null && !(parentElement.getType() == 0 & parentElement.getId() == 0))
                result = parentElement.getTitle();
            if (TextUtils2.isBlank(result))
                result = super.getTitle();
            return result;
        }

        @Override
        public void loadFields(String title, String content, int status) {
            super.loadFields(title, content, status);
            // priority defaults to -1 here, so byLevelComparator, which sorts by descending
            // priority, places such bindings after elements with priority 0.
            priority = UrlParams.getInt(content, "priority", -1);
            // The comma-separated ids are parsed as type-2 elements. replaceChildren then makes
            // exactly those the type-2 elements linked below this binding and unlinks type-2
            // entries no longer listed.
            setChildsFromString(2, UrlParams.getString(content, "childs", ""), ",");
            parentElement = ElementFactory.fromString(UrlParams.getString(content, "BINDELEM", ""));
        }
    }

    /**
     * Element with at most one parent, given by the "parent" parameter as "type:id".
     */
    public static class ParentedElement extends Element {
        public ParentedElement(int id, ContactGroups node) {
            super(id, node);
        }

        public String getParentString() {
            // Gives an empty string when no parent is linked. Otherwise it holds the "parent"
            // parameter with the parent's "type:id".
            StringBuilder result = new StringBuilder();
            Element parent = getParent();
            if (parent != null)
                UrlParams.append(result, "parent", parent.getIdString());
            return result.toString();
        }

        @Override
        public void loadFields(String title, String params, int status) {
            super.loadFields(title, params, status);
            // The current first parent is always removed before the new one is added. A missing or
            // empty "parent" key therefore leaves the element with no parent, and reloading with
            // the same parent drops and relinks it.
            String parentId = UrlParams.getString(params, "parent", null);
            Element firstParent = getParent();
            if (firstParent != null)
                removeLinkFrom(firstParent);
            if (parentId != null && parentId.length() > 0) {
                Element newParent = ContactGroups.elementFromString(parentId);
                // The new parent is linked only when isNotDescendant allows it. The id string is
                // parsed a second time for the addChild call.
                if (isNotDescendant(this, newParent, null)) {
                    addChild(ContactGroups.elementFromString(parentId), true);
                }
            }
        }
    }

    /**
     * Mutable (id, type) pair whose first and second fields mirror id and type. equals and
     * hashCode use only id and type.
     */
    public static class IdPair {
        public int id;
        public int type;

        /** Same values as id and type, under the names some screens use. */
        public int first;
        public int second;

        public IdPair(int elementId, int elementMinorId) {
            id = elementId;
            type = elementMinorId;
            first = elementId;
            second = elementMinorId;
        }

        /**
         * true, если числа не разных знаков и их сумма положительна
         */
        public boolean isPositive() {
            boolean result;

            // Examples: (id 3, type 0) has product 0 and sum 3, so true. (0, 0) has sum 0, so
            // false. (5, -1) has product -5, so false. (-2, -3) has product 6 but sum -5, so
            // false.
            result = type * id >= 0;
            if (result) {
                result = type + id > 0;
            }
            return result;
        }

        /**
         * set keeps the mirror fields in step. Assigning id or type directly does not update first
         * and second.
         */
        public void set(int id1, int id2) {
            id = id1;
            type = id2;
            first = id1;
            second = id2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            IdPair idPair = (IdPair) o;
            if (id != idPair.id)
                return false;
            return type == idPair.type;
        }

        @Override
        public int hashCode() {
            // hash = id * 31 + type, so (42, 2) gives 1304. Element.hashCode puts the type first
            // instead.
            int pairParts = id;
            pairParts *= 31;
            pairParts += type;
            return pairParts;
        }

        @Override
        public String toString() {
            // The type is printed first, so IdPair(42, 2) prints "2:42", the layout parseIdPair
            // reads back.
            return String.format("%d%s%d", type, ':', id);
        }

        /**
         * Set of pairs that builds its lookup keys in one scratch instance, avoiding a new object
         * for each duplicate check.
         */
        public static class IdPairSet extends HashSet<IdPair> {
            private static IdPair idFactoryBuild;

            /**
             * Returns one static instance shared by every IdPairSet and overwritten on each call.
             * A caller must not keep it, and should store it only through addPair.
             */
            public static IdPair obtain(int id1, int id2) {
                if (idFactoryBuild == null) {
                    idFactoryBuild = new IdPair(id1, id2);
                } else {
                    idFactoryBuild.set(id1, id2);
                }
                return idFactoryBuild;
            }

            public boolean addPair(int id1, int id2) {
                // After a successful add the scratch instance belongs to the set, so the static
                // reference is dropped and the next obtain builds a fresh one. On a duplicate the
                // instance stays for reuse.
                boolean result = add(obtain(id1, id2));
                if (result) {
                    idFactoryBuild = null;
                }
                return result;
            }

            public int addElementsTo(Collection<Element> result) {
                int elementCount = 0;
                for (Iterator<IdPair> iterator = iterator(); iterator.hasNext(); ) {
                    IdPair pair = iterator.next();
                    // ElementFactory.get takes the id first, then the type. The count returned
                    // covers only elements that were new in result.
                    Element element = ElementFactory.get(pair.id, pair.type);
                    if (result.add(element)) {
                        elementCount++;
                    }
                }
                return elementCount;
            }
        }
    }

    /**
     * Written directly by loadFields. setTitle goes through changed, so it also sets the dirty
     * flag.
     */
    protected String title;
    /**
     * Supplies the type through getTypeId. A null node makes getType return 0.
     */
    protected ContactGroups node;
    /**
     * 1 means default or removed and 12 means open. Link notes loaded from the database get 11,
     * and loadFields stores the incoming status number here.
     */
    private int state;
    /**
     * Set by loadFields for every status except 12, and by checkLinksLoaded from the loadFromDb
     * result.
     */
    public boolean linksLoaded;
    protected int id;
    /**
     * Created lazily by ensureProperties. Many setters below write only when this map already
     * exists.
     */
    private HashMap<String, String> properties;

    /**
     * Avatar tag used by getAvatarTagOrDefault when min_avatar_tag is empty.
     */
    protected String defaultAvatar;
    /**
     * Elements linked below this one: linkElements(this, x) adds x here. getParentLinks,
     * containsChild and getParentLinkCount read it.
     */
    private ParentLinks parentStore;
    /**
     * Elements this one is linked below: addChild(x) stores x here. getParent, getFirstChild,
     * getParentOfType and isNotDescendant read it.
     */
    private ParentLinks.ChildLinks childStore;
    /**
     * Set by changed, markDirty and markDirtyIf. Only the constructor sets it false.
     */
    private boolean dirty;

    // Приоритет (для сортировки)
    public int priority;

    public Element(int id, ContactGroups node) {
        this.node = null;
        this.id = 0;
        this.state = 1;
        this.priority = 0;
        this.parentStore = null;
        this.childStore = null;
        linksLoaded = false;
        dirty = false;
        this.defaultAvatar = null;
        this.properties = null;
        this.id = id;
        this.node = node;
        // The feed starts enabled except for type 2. The type is read from node, so node must be
        // assigned before this check.
        this.feedEnabled = true;
        if (getType() == 2)
            this.feedEnabled = false;
    }


    /**
     * Null-safe inequality that also raises the dirty flag. For example, (null, "x") gives true,
     * (null, null) gives false and ("a", "a") gives false.
     */
    protected boolean changed(Object a, Object b) {
        boolean result = false;
        if (a != null) {
            result = !a.equals(b);
        } else if (b != null) {
            result = true;
        }
        if (!dirty && result) {
            dirty = true;
        }
        return result;
    }


    /**
     * Walks upward through getChildLinks, the elements each one is placed under, starting from
     * ancestor. It returns false when either argument is null, they are equal, or descendant is
     * reached, and visitedNodes stops repeat visits when links form a cycle. Example: with A under
     * B under C, isNotDescendant(A, C, null) is false, while for an unlinked D it is true.
     */
    public static boolean isNotDescendant(Element ancestor, Element descendant, HashSet<Element> visitedNodes) {
        if (ancestor == null)
            return false;
        if (descendant == null)
            return false;
        if (ancestor.equals(descendant))
            return false;

        if (visitedNodes == null) {
            visitedNodes = new HashSet<Element>();
        }
        visitedNodes.add(ancestor);
        boolean result = true;
        // getChildLinks creates an empty store when none exists, so the walk never meets a null
        // store.
        for (Element child : ancestor.getChildLinks().getAll()) {
            if (child.equals(descendant)) {
                result = false;
                break;
            } else if (visitedNodes.contains(child)) {
                continue;
            } else if (!isNotDescendant(child, descendant, visitedNodes)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * A string that already parses as a 12-digit id is returned unchanged. A plain positive number
     * is turned into one with the given type, so "42" with type 2 gives "281000000042". Anything
     * else, including 0, comes back as given.
     */
    public static String resolveTalvovanId(String talvovanId, int externalType) {
        String result = talvovanId;
        SessionManager.IntPair ids = parseTalvovanId(talvovanId);
        if (ids == null || ids.minor < 0) {
            int elementId = TextUtils2.parseIntOrDefault(result, -1);
            if (elementId > 0) {
                result = buildTalvovanId(externalType, elementId);
            }
        }
        return result;
    }

    /**
     * The cast makes the call use the UserContact overload of refreshAvatar for user contacts.
     * Null input does nothing.
     */
    public static void refreshAvatarCache(Element e) {
        if (e == null)
            return;
        else if (e instanceof UserContact) {
            DefaultIconFactory.refreshAvatar((UserContact) e, true);
        } else
            DefaultIconFactory.refreshAvatar(e, true);
    }

    /**
     * Elements treated as loaded by isLoaded. For them, countLinked(3) and getCounterForElement
     * read cached counts instead of querying alarms.
     */
    public static HashSet<Element> activeElements = new HashSet<Element>();
    public static HashSet<Element> visibleElements = new HashSet<Element>();

    public static boolean isLoaded(Element element) {
        boolean result = false;

        if (element == null)
            return result;

        return visibleElements.contains(element) || activeElements.contains(element);
    }

    public static boolean isCached(Element node) {
        return isCachedIn(node, null);
    }

    public static boolean isCachedIn(Element node, Element organization) {
        // In RVS mode the organization argument is ignored and only the element itself is checked
        // in the cache.
        if (SectionSeeder.isRvsType())
            organization = null;

        if (organization != null) {
            return ElementCache.contains(organization);
        } else {
            return ElementCache.contains(node);
        }
    }

    /**
     * Two nulls give true and a single null gives false. A collection and a plain value match when
     * the collection contains the value, two collections when they share any item, and two plain
     * values when equal. For example, [a, b] with b gives true, and [a] with [c] gives false.
     */
    public static boolean matchesAny(Object a, Object b) {
        boolean result = (a == null && b == null);

        if (a == null) {
            return result;
        }
        if (b == null) {
            return result;
        }
        boolean isCollection = a instanceof Collection<?>;
        if (isCollection != (b instanceof Collection<?>)) {
            if (isCollection) {
                return containsOrEquals(a, b);
            } else {
                return containsOrEquals(b, a);
            }
        }
        boolean found = false;
        if (isCollection) {
            Collection<?> thisCollection = (Collection<?>) a;
            Collection<?> thatCollection = (Collection<?>) b;
            for (Object value : thisCollection) {
                if (thatCollection.contains(value)) {
                    found = true;
                    break;
                }
            }
        } else {
            found = a.equals(b);
        }
        return found;
    }

    public static boolean containsOrEquals(Object a, Object b) {
        if (a == b)
            return true;
        if (a instanceof Collection<?>) {
            if (((Collection<?>) a).contains(b)) {
                return true;
            }
        }
        return false;
    }

    public static int getUnreadAll() {
        int notShown = AlarmTimes.countNotShown();
        if (MarkManager.isStarted()) {
            // The difference is clamped at 0 before alarm counts are added. For example, totalA 10
            // and totalB 12 give just the not-shown count, while 15 and 12 give 3 plus that count.
            int diff = totalA - totalB;
            return (diff < 0 ? 0 : diff) + notShown;
        }
        return notShown;
    }

    public static boolean hasLinkedCount(Element element) {
        // countLinked can return -1 when no count is known, so only a positive count passes.
        return element.countLinked(3) > 0;
    }

    /**
     * result is not cleared first. It receives all of left, then each item of right is removed if
     * present and added if not. With empty sets, left {a, b} and right {b, c} give {a, c}.
     */
    public static void applySymmetricDiff(Collection<Element> left, Collection<Element> right,
                                          Collection<Element> result) {
        result.addAll(left);
        Iterator<Element> iterator = right.iterator();
        while (iterator.hasNext()) {
            Element t = iterator.next();
            if (!result.remove(t))
                result.add(t);
        }
    }

    public static String getColorOf(Element element) {
        // Elements in the cache get the highlight color from colorForFlag, others black.
        boolean cached = Element.isCached(element);
        return colorForFlag(cached);
    }

    /**
     * Собирает аватар: подложка, загруженная картинка или запасная, при необходимости скругление
     */
    public static AvatarResult buildAvatarResult(String title, boolean includeExtras,
                                                 boolean included, String tag2, String elementTag, String type, Object context) {
        // The title argument is the tag to load; when empty, elementTag is used. Missing bitmaps
        // fall back to the image named by type.
        AvatarResult avatarResult = new AvatarResult();
        boolean loaded = false;
        // Reused as the label for every ImageUtils call below, so logs show which options were
        // set.
        String logSuffix = String.format("rounded=%s max=%s",
                String.valueOf(includeExtras), String.valueOf(included));
        // The overlay is the frame the avatar is drawn into, "@drawable;vmg_empty" when tag2 is
        // blank. Its bitmap size is the target size for scaling.
        Drawable overlay = ImageUtils.loadDrawable(
                tag2 == null || tag2.trim().length() == 0 ? "@drawable;vmg_empty" : tag2);
        Bitmap overlayBitmap;
        int height;
        int width;
        if (overlay != null
                && (overlayBitmap = ImageUtils.toBitmap(overlay, "getAvatarDrawable " + logSuffix, false)) != null) {
            height = overlayBitmap.getHeight();
            width = overlayBitmap.getWidth();
        } else {
            // Without an overlay bitmap the target size is 0 by 0, and that size is still passed
            // to scaleBitmap below.
            width = 0;
            height = 0;
        }
        if (title == null || title.length() == 0) {
            title = elementTag;
        }
        Bitmap avatarBitmap;
        if (title != null && title.length() > 0) {
            avatarBitmap = BitmapLoader.loadCached(context, title);
        } else {
            avatarBitmap = null;
        }
        Drawable avatarDrawable;
        // No cached bitmap: the type image is scaled to the overlay size and combined with it.
        // avatarNeedsRounding stays false.
        if (avatarBitmap == null) {
            Bitmap scaled = ImageUtils.scaleBitmap(
                    ImageUtils.toBitmap(ImageUtils.loadDrawable(type), type, false), width, height);
            avatarDrawable = ImageUtils.combineDrawables(overlay,
                    new BitmapDrawable(ImageUtils.getResources(), scaled),
                    "getAvatarDrawable " + logSuffix, type);
            // includeExtras asks for a rounded drawable. The result is cast to BitmapDrawable.
            if (includeExtras) {
                avatarDrawable = (BitmapDrawable) ImageUtils.roundDrawable(avatarDrawable,
                        "getAvatarDrawable " + logSuffix);
            }
        } else {
            // A loaded bitmap is prepared and scaled only when included is true. Otherwise it is
            // used at its own size.
            Bitmap scaled = included
                    ? ImageUtils.scaleBitmap(ImageUtils.prepareBitmap(avatarBitmap), width, height)
                    : avatarBitmap;
            avatarDrawable = ImageUtils.combineDrawables(overlay,
                    new BitmapDrawable(ImageUtils.getResources(), scaled),
                    "getAvatarDrawable " + logSuffix, title);
            if (includeExtras) {
                avatarDrawable = (BitmapDrawable) ImageUtils.roundDrawable(avatarDrawable,
                        "getAvatarDrawable " + logSuffix);
            }
            // Only this branch sets the flag, so the result tells callers the loaded picture, not
            // the type image, is shown.
            loaded = true;
        }
        avatarResult.avatarDrawable = avatarDrawable;
        avatarResult.drawable = avatarDrawable;
        avatarResult.state = avatarDrawable;
        avatarResult.avatarNeedsRounding = loaded;
        return avatarResult;
    }

    public static String colorForFlag(boolean flag) {
        // Cached elements get "#4653C8" and all others "#000000".
        return flag ? "#4653C8" : "#000000";
    }

    /**
     * Null gives null. User contacts use their own overload, and all other elements use the
     * general one with the same true flag.
     */
    public static Drawable getAvatarDrawable(Element element) {
        if (element == null)
            return null;
        else if (element instanceof UserContact) {
            return DefaultIconFactory.getAvatar((UserContact) element, true);
        }
        return DefaultIconFactory.getAvatar(element, true);
    }

    /**
     * Builds a 12-digit id: a prefix for the type, zero padding, then the id. For example, (2, 42)
     * gives "281" + "0000000" + "42" = "281000000042". Types other than 1, 2 and 4 give an empty
     * string.
     */
    public static String buildTalvovanId(int type, int targetId) {
        StringBuilder talvovanId = new StringBuilder();
        switch (type) {
            case 1:
                talvovanId.append("287");
                break;
            case 2:
                talvovanId.append("281");
                break;
            case 4:
                talvovanId.append("288");
                break;
        }
        if (talvovanId.length() == 0)
            return "";
        String targetIdsString = String.valueOf(targetId);
        // With an id of more than 9 digits the padding is negative. No zeros are added and the
        // result is longer than 12 digits.
        int padding = 12 - (talvovanId.length() + targetIdsString.length());
        for (int i = padding; i > 0; i--)
            talvovanId.append("0");
        return String.format("%s%s", talvovanId.toString(), targetIdsString);
    }

    public static String getDisplayName(Element element) {
        // Only elements marked as apps get a name here; everything else gets an empty string.
        if (!isApp(element))
            return "";
        // Tries the start page caption, then app_name, then the default title, and finally a fixed
        // fallback word.
        String ret = element.getProperty("app_start_page_caption", "");
        if (ret.length() == 0)
            ret = element.getProperty("app_name", "");
        if (ret.length() == 0)
            ret = element.getDefaultTitle();
        if (ret.length() == 0)
            ret = "\u0421\u0435\u0440\u0432\u0438\u0441";
        return ret;
    }

    // name to show for this element: the app caption for apps, the default title otherwise
    public String getDisplayName() {
        // Non-app elements skip the app chain and use getDefaultTitle directly.
        return isApp(this) ? getDisplayName(this) : getDefaultTitle();
    }

    /**
     * Maps the third digit of a 12-digit id back to a type: 1 to 2, 7 to 1 and 8 to 4, the reverse
     * of the prefixes in buildTalvovanId. Other values pass through unchanged.
     */
    public static int mapElementType(int clientType) {
        int result = clientType;
        switch (clientType) {
            case 1:
                result = 2;
                break;
            case 7:
                result = 1;
                break;
            case 8:
                result = 4;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Stores parent in child's getChildLinks, optionally as the main entry, and child in parent's
     * getParentLinks. An addLink result of null on either side counts as a change. Any exception,
     * such as one from a null argument, is logged and gives false.
     */
    public static boolean linkElements(Element parent, Element child, boolean setAsMainParent) {
        boolean result = false, addChildResult, addParentResult;
        try {
            // setAsMainParent only affects the child side, which is what getFirstChild and
            // getParentOfType read as the main entry.
            addChildResult = (child.getChildLinks().addLink(parent, setAsMainParent) == null);
            addParentResult = (parent.getParentLinks().addLink(child) == null);
            result = addChildResult | addParentResult;
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("ELEMENT",
                    "addLink:" + " parent>" + (parent == null ? "(null)" : parent.toString()) +
                            " child>" + (child == null ? "(null)" : child.toString()) +
                            " setAsMainParent>" + String.valueOf(setAsMainParent),
                    ex);
            result = false;
        }
        return result;
    }

    public static Comparator<Element> byTypeComparator() {
        // Orders by ascending type, with nulls after all elements.
        return new Comparator<Element>() {
            @Override
            public int compare(Element left, Element right) {
                int result = 0;
                if (left == null && right == null)
                    result = 0;
                else if (left == null)
                    result = 1;
                else if (right == null)
                    result = -1;
                else
                    result = left.getType() - right.getType();
                return result;
            }
        };
    }

    public static boolean isApp(Element element) {
        boolean result;
        if (element == null)
            return false;
        String isAppString = element.getProperty("is_app", "");
        // The comparison ignores case, so "TRUE" also marks an app. Any other value, or none,
        // gives false.
        result = (isAppString.length() > 0 && isAppString.toLowerCase().equals("true"));
        return result;
    }

    public static Comparator<Element> byLevelComparator() {
        // Orders by descending priority, with nulls last. For example, priorities 5, 0 and -1 sort
        // as 5, 0, -1.
        return new Comparator<Element>() {
            @Override
            public int compare(Element left, Element right) {
                int result = 0;
                if (left == null && right == null)
                    result = 0;
                else if (left == null)
                    result = 1;
                else if (right == null)
                    result = -1;
                else
                    result = right.priority - left.priority;
                return result;
            }
        };
    }

    public static boolean isNonZeroId(IdPair idPair) {
        if (idPair == null)
            return false;
        else
            return idPair.type != 0 || idPair.id != 0;
    }

    public static int getChildUnread() {
        int pending = AlarmTimes.countPending();
        if (MarkManager.isStarted()) {
            // Same clamping as getUnreadAll, using totalD minus totalC plus the pending alarm
            // count.
            int diff = totalD - totalC;
            return (diff < 0 ? 0 : diff) + pending;
        }
        return pending;
    }

    public static int getTalvovanNumber(String clientId) {
        // Returns the id part of a 12-digit id, so "288000000015" gives 15. Strings that don't
        // parse give 0.
        int result = 0;
        SessionManager.IntPair ids = parseTalvovanId(clientId);
        if (ids != null && ids.minor >= 0) {
            result = ids.minor;
        }
        return result;
    }

    public static String formatIdPair(int type, int subId) {
        return String.format("%d:%d", type, subId);
    }

    public static String formatElementId(Element element) {
        String result = "";
        if (element == null)
            return result;

        result = formatIdPair(element.getType(), element.getId());
        return result;
    }

    /**
     * Counts notifications stored under the element's 12-digit id. While MarkManager is started it
     * adds the cached count for IdPair(site, type), with 0 when absent.
     */
    public static int getCounterFor(int elementType, int siteNumber) {
        int result = 0;
        String talvovanId = buildTalvovanId(elementType, siteNumber);
        result = AlarmTimes.countNotificationsForKey(talvovanId);
        if (MarkManager.isStarted()) {
            IdPair countKey = new IdPair(siteNumber, elementType);
            result += MessageCodes.valueOrDefault(positionCounts.get(countKey), 0);
        }
        return result;
    }

    public static Element elementFromTalvovanId(String talvovanId) {
        Element result = null;
        SessionManager.IntPair idPair = parseTalvovanId(talvovanId);
        // Strings shorter than 12 characters leave both parts at -1 and give null. The factory is
        // called with the id first.
        if (idPair.major >= 0 && idPair.minor >= 0) {
            result = ElementFactory.get(idPair.minor, idPair.major);
        }
        return result;
    }

    public static IdPair parseIdPair(String stringPair) {
        TextUtils2.StringScanner parser = new TextUtils2.StringScanner(stringPair);
        // Reads "type:id" into IdPair(id, type), so "2:42" gives id 42 and type 2. Unreadable
        // parts fall back to 0.
        int minorId = parser.readIntUntilChar(':', 0);
        int id = TextUtils2.parseIntOrDefault(parser.readRest(), 0);
        IdPair result = new IdPair(id, minorId);
        return result;
    }

    public static String formatIdOrNull(int type, int siteNumber) {
        String result = null;
        // A negative type or id gives null, not a formatted string.
        if (type < 0 || siteNumber < 0) {
            result = null;
        } else {
            result = String.format("%d%s%d",
                    type, ':', siteNumber);
        }
        return result;
    }

    public static String formatIdOf(Element link) {
        String result = null;
        if (link == null) {
            result = null;
        } else {
            result = formatIdOrNull(
                    link.getType(),
                    link.getId());
        }
        return result;
    }

    public static String getTitleOrEmpty(Element element) {
        String result = "";
        // A null element and a null title both give an empty string, so comparators can call
        // compareTo safely.
        if (element == null) {
            result = "";
        } else if (element.title == null) {
            result = "";
        } else {
            result = element.title;
        }
        return result;
    }

    public static int getRightCounter() {
        int activeNotifications = AlarmTimes.countActiveNotifications();
        if (MarkManager.isStarted()) {
            // While MarkManager is started, totalC is added to the active notification count
            // without clamping.
            return totalC + activeNotifications;
        }
        return activeNotifications;
    }

    public static int getLeftCounter() {
        int active = AlarmTimes.countActive();
        if (MarkManager.isStarted()) {
            // While MarkManager is started, totalB is added to the active alarm count.
            return totalB + active;
        }
        return active;
    }

    public static int getDiffCounter() {
        // Only the stored difference is clamped at 0. The alarm part, active alarms minus active
        // notifications, is added as it is.
        int result = AlarmTimes.countActive() - AlarmTimes.countActiveNotifications();
        if (MarkManager.isStarted()) {
            int diff = totalB - totalC;
            return (diff < 0 ? 0 : diff) + result;
        }
        return result;
    }

    /**
     * Filled per element in applyProperties from the "talvovan_apps" list, and only when the list
     * is non-empty. resetLinks replaces the whole map.
     */
    public static HashMap<Element, HashSet<Element>> appsByElement = new HashMap<Element, HashSet<Element>>();

    /**
     * buildAvatarSpec adds a star to the avatar of each element whose getIdPair is in this set.
     */
    public static HashSet<SessionManager.IntPair> favoriteIds = new HashSet<SessionManager.IntPair>();

    public static void resetLinks() {
        appsByElement = new HashMap<>();
    }

    /**
     * Read under a lock on the map by getOrderValue. A value above 0 adds a flag icon in
     * buildAvatarSpec.
     */
    public static HashMap<Element, Integer> orderValues = new HashMap<Element, Integer>();

    public static HashMap<Element, Integer> orderMap = new HashMap<Element, Integer>();

    public static HashMap<Element, Integer> weights = new HashMap<Element, Integer>();

    public static HashSet<Element> extraElements = new HashSet<Element>();

    public static SessionManager.IntPair parseTalvovanId(String clientId) {
        SessionManager.IntPair elementKey = new SessionManager.IntPair(-1, -1);
        // Strings shorter than 12 characters return (-1, -1) unchanged.
        if (clientId != null && clientId.length() >= 12) {
            try {
                // The third character picks the type through mapElementType, and all characters
                // after it form the id. For example, "281000000042" gives type 2 and id 42. Parse
                // errors are logged and leave the fields already set.
                String idMinorString = clientId.substring(2, 3);
                elementKey.major = mapElementType(TextUtils2.parseIntOrDefault(idMinorString, -1));
                elementKey.minor = TextUtils2.parseIntOrDefault(clientId.substring(3), -1);
            } catch (Exception ex) {
                AppLog.logException(ex);
                AppLog.logError("ELEM",
                        String.format("getIdsFromTalvovanId parse error value=%s", clientId));
            }
        }
        return elementKey;
    }

    public static SessionManager.IntPair parseElementId(String elementId) {
        SessionManager.IntPair result = new SessionManager.IntPair(-1, -1);
        // Reads "type:id" into major = type and minor = id, so "4:7" gives (4, 7). Null or
        // unreadable parts stay -1.
        if (elementId == null)
            return result;
        try {
            TextUtils2.StringScanner parser = new TextUtils2.StringScanner(elementId);
            result.major =
                    parser.readIntUntilChar(':', -1);
            result.minor =
                    TextUtils2.parseIntOrDefault(parser.readRest(), -1);
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logError("ELEM",
                    String.format("getIdsFromElementString parse error value=%s", elementId));
        }
        return result;
    }

    public static boolean removeLink(Element parent, Element child) {
        boolean result = false, removeFromParent, removeFromChild;
        try {
            // The link is removed from both sides, and a missing store on either side counts as no
            // change. The result is true if either side removed something.
            removeFromChild =
                    parent.parentStore != null &&
                            parent.parentStore.removeLink(child) != null;
            removeFromParent =
                    child.childStore != null &&
                            child.childStore.removeLink(parent) != null;
            result = removeFromChild | removeFromParent;
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.logErrorWithThrowable("ELEMENT",
                    "removeLink:" + " parent>" + (parent == null ? "(null)" : parent.toString()) +
                            " child>" + (child == null ? "(null)" : child.toString()),
                    ex);
            result = false;
        }
        return result;
    }

    public static int getCounterTotal() {
        int total = AlarmTimes.countUnfiredPeriodic();
        if (MarkManager.isStarted()) {
            // While MarkManager is started, totalA is added to the unfired periodic alarm count.
            return totalA + total;
        }
        return total;
    }

    /**
     * Read by getCounterForElement for elements counted as loaded.
     */
    public static HashMap<Element, Integer> counterMap = new HashMap<Element, Integer>();

    public static HashMap<Element, Integer> elementNumbers = new HashMap<Element, Integer>();

    public static HashMap<Integer, Integer> numberMap = new HashMap<Integer, Integer>();

    public static HashMap<Element, String> elementStrings = new HashMap<Element, String>();

    /**
     * For each element, the "talvovan_parent_group" entries linked at its last applyProperties.
     * The next call compares against these to unlink groups that are no longer listed. Null until
     * first needed.
     */
    public static HashMap<Element, HashSet<Element>> parentGroups = null;

    /**
     * One Runnable shared by all elements, built on the first feed change and reused by every
     * later one.
     */
    private static Runnable refreshTask = null;
    /**
     * Keyed by IdPair(id, type). countLinked(3) and getCounterFor read it only while MarkManager
     * is started.
     */
    public static HashMap<IdPair, Integer> positionCounts = new HashMap<IdPair, Integer>();
    public static HashMap<SessionManager.IntPair, MarkManager.MarkRecord> avatarInfos = new HashMap<SessionManager.IntPair, MarkManager.MarkRecord>();
    public static HashMap<SessionManager.IntPair, Integer> pairCountsA = new HashMap<SessionManager.IntPair, Integer>();
    public static HashMap<SessionManager.IntPair, Integer> pairCountsB = new HashMap<SessionManager.IntPair, Integer>();
    /**
     * These totals feed the badge formulas above. getCounterTotal adds totalA, getLeftCounter
     * totalB and getRightCounter totalC, and getUnreadAll, getDiffCounter and getChildUnread use
     * clamped differences of them.
     */
    public static int totalA = 0;
    public static int totalB = 0;
    public static int totalC = 0;
    public static int totalD = 0;
    /**
     * Starts false for type 2 and true otherwise, and is replaced from "feed_enabled" in
     * applyProperties. setFeedEnabled queues a refresh only when the value actually changes.
     */
    private boolean feedEnabled;

    public void setTalvovanUniqueName(HashMap<String, String> properties) {
        if (properties == null)
            return;

        String talvovanUniqueName = properties.get("talvovan_unique_name");

        // Unlike most setters, the value is written even when the key is absent, as long as the
        // map exists. A missing name is stored as a null mapping.
        if (talvovanUniqueName == null && this.properties == null)
            return;

        ensureProperties();
        this.properties.put("talvovan_unique_name", talvovanUniqueName);

    }

    public StringBuilder buildAvatarSpec() {
        // Builds a ";"-separated layer list on top of the user image: a mark flag when the order
        // value is positive, a star for favorites, and a bell.
        StringBuilder avatarImage = new StringBuilder("$user_image;@drawable;vmg_empty;");
        final float markIconFactor = 3f;
        final float bubbleIconFactor = 3f;
        boolean hasMarkIcon = false;

        // отметка
        int orderValue = getOrderValue();
        if (orderValue > 0) {
            String flagResourceName = MarkListPanel.getFlagIconName(orderValue, false);
            hasMarkIcon = true;

            avatarImage.append(";");
            avatarImage.append(String.format("%s*scale=%d*ALIGN=TL",
                    flagResourceName,
                    (int) markIconFactor));
        }

        if (Element.favoriteIds.contains(getIdPair())) {
            // When a mark flag is also drawn, the star is pushed down by a third of the screen
            // density so the two don't overlap. Without a flag the offset is 0.
            int avatarFavoritesStarVerticalBias =
                    hasMarkIcon ?
                            (int) (ImageUtils.getDpi(null) * 1.0F / 3.0F) : 0;

            avatarImage.append(";");

            avatarImage.append(String.format("%s*scale=%d*ALIGN=TL|offsetx=%d" + "|offsety=%d",
                    "vmg_favorites_star_with_white_border",
                    (int) markIconFactor,
                    0,
                    avatarFavoritesStarVerticalBias));
        }

        // The bell is added only when countLinked(3) returns exactly 0. A count of -1 (none known)
        // or a positive count adds nothing.
        boolean isElementLinkedTo = (countLinked(3) == 0);
        if (isElementLinkedTo) {
            // The bell offset is 3 dp turned into pixels for the current context, used for both x
            // and y.
            int bellAvatarOffset = TextScaler.dpToPx(bubbleIconFactor,
                    ApplicationCustom.getAppContext());
            avatarImage.append(";");
            avatarImage.append(String.format("vmg_alarm*scale=%d*" + "ALIGN=TL|offsetx=%d|" +
                            "offsety=%d", (int) markIconFactor,
                    bellAvatarOffset,
                    bellAvatarOffset));
        }
        return avatarImage;
    }

    public void setStateDefault() {
        state = 1;
    }

    public void setPostCaptions(HashMap<String, String> properties) {
        if (properties == null)
            return;

        // Only keys starting with "user_post_caption_" or "user_default_hierarchy_pos_" are
        // copied, keeping their values.
        HashMap<String, String> personalProperties = new HashMap<>();
        for (String propName : properties.keySet()) {
            if (propName != null) {
                if (
                        propName.startsWith("user_post_caption_") ||
                                propName.startsWith("user_default_hierarchy_pos_"))
                    personalProperties.put(propName, properties.get(propName));
            }
        }
        if (personalProperties.size() == 0)
            return;
        else {
            // Without an existing map nothing is stored. During applyProperties the map was just
            // created, so the captions are kept.
            if (this.properties == null)
                return;
            ensureProperties();
            this.properties.putAll(personalProperties);
        }
    }

    public String getAvatarTagFromContent() {
        String contentString;

        // The content comes from the content cache under the 12-digit id when notifications can be
        // shown. Otherwise EL_CONTENT is read from the database for this type and id.
        if (SessionManager.canShowNotifications()) {
            contentString = ElementContentCache.getContent(getTalvovanId());
            if (contentString == null)
                contentString = "";
        } else {
            String contentSqlQuery = DbQueries.ElementQuery
                    .byIds(getId(), getType()).build("EL_CONTENT");
            contentString = DatabaseHelper.getOneString(contentSqlQuery, "null");
        }
        HashMap<String, String> props = UrlParams.parse(contentString);
        String result = MessageItem.parseAvatarSpec(props).maxAvatarTag;
        if (result == null)
            result = null;
        // When the content has no large avatar tag, the stored max_avatar_tag is used. Without a
        // property map the result is null.
        if (result == null) {
            if (this.properties == null)
                return null;
            result = this.properties.get("max_avatar_tag");
        }
        return result;
    }

    public void setFeedEnabled(boolean feedEnabled) {
        if (this.feedEnabled == feedEnabled)
            return;
        // The field changes at once, but the channel refresh is queued after a delay of 300. The
        // same shared Runnable is queued for every element that changes.
        this.feedEnabled = feedEnabled;
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    ChannelUtils.refreshRunnable.run();
                    ChannelStorage.refresh(new HashSet<>());
                    EventBus.post(99);
                }
            };
        }
        JobQueue.enqueueDelayed(refreshTask, 300);
    }

    public AvatarResult getAvatar(String title) {
        // Draws the given tag with status flags and with the loaded bitmap scaled to the overlay.
        return getAvatarFor(title, true, true);
    }

    public void setTitle(String title) {
        if (changed(this.title, title))
            this.title = title;
    }

    protected void markDirty() {
        dirty = true;
    }

    public String getTitle() {
        return title;
    }

    public void setChildsFromString(int elementType, String childs, final String elementSeparator) {
        // The string is split on the separator and parsed as elements of the given type.
        // replaceChildren then makes exactly those the elements of that type linked below this
        // one.
        replaceChildren(elementType, ContactGroups.parseElements(elementType, childs, elementSeparator));
    }

    public int countChildrenOfType(int childType) {
        int result = 0;
        switch (childType) {
            case 3:
            case 7:
                // countLinked can return -1, which is reported here as 0 children.
                result = countLinked(childType);
                if (result <= 0)
                    result = 0;
                break;
            case 2:
                result = ElementCounter.countFor(this);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Result: of the elements linked below this one, those of the given type become exactly the
     * given collection, and elements of other types stay. Example: below = {u1, u2, g1}, type 2,
     * new {u2, u3} gives {u2, u3, g1}; u1 is unlinked and u3 is linked.
     */
    public void replaceChildren(int type, Collection<Element> elements) {
        HashSet<Element> toRemove = new HashSet<Element>();

        if (parentStore != null) {
            toRemove = parentStore.getAll();
            // Remove links of other types
            Iterator<Element> ir = toRemove.iterator();
            Element parent;
            while (ir.hasNext()) {
                parent = ir.next();
                // Entries of other types are dropped from the removal set so they survive.
                if (parent != null && parent.getType() != type) {
                    ir.remove();
                }
            }
        }

        if (elements != null) {
            for (Element newParent : elements) {
                // An element already present is taken out of the removal set and kept. A new one
                // is linked below this element through its own addChild.
                if (newParent != null && !toRemove.remove(newParent)) {
                    newParent.addChild(this, false);
                }
            }
        }

        for (Element parent : toRemove) {
            // Whatever is left in the set is of the given type and no longer listed, so it is
            // unlinked from both sides.
            unlinkFrom(parent);
        }
    }

    protected boolean markDirtyIf(boolean dirtyCond) {
        // Returns the condition unchanged, so calls such as addChild can mark the element dirty
        // and still pass the result on.
        if (!dirty && dirtyCond)
            dirty = true;
        return dirtyCond;
    }

    public long getCounterOfType(int type) {
        long result = 0;
        switch (type) {
            case 2:
                // Type 2 is the element counter value, 0 when none. Type 3 uses this element's own
                // link count. Type 7 is the value stored in expiryTimes, 0 when absent.
                result = MessageCodes.longOrDefault(ElementCounter.counterValue(this), 0L);
                break;
            case 3:
                result = getCounterForElement(this);
                break;
            case 7: {
                Integer expireCounter = LinkElement.expiryTimes.get(this);
                result = MessageCodes.valueOrDefault(expireCounter, 0).intValue();
                break;
            }
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Mirror of replaceChildren for the elements this one is placed under. Example: placed under
     * {g1, g2, o1}, type 1, new {g2, g3} gives {g2, g3, o1}.
     */
    public void replaceParents(final int type,
                               Collection<Element> parentsToSet) {
        // Make list of all parents to unlink
        HashSet<Element> parentsToRemoveLink = new HashSet<Element>();
        if (childStore != null) {
            for (Element existingParent : childStore.getAll()) {
                if (existingParent.getType() == type) {
                    parentsToRemoveLink.add(existingParent);
                }
            }
        }
        if (parentsToSet != null) {
            for (Element parent : parentsToSet) {
                // Parents already present are kept. Missing ones are linked with addChild and
                // never become the main entry.
                if (!parentsToRemoveLink.remove(parent))
                    addChild(parent, false);
            }
        }
        for (Element unneeded : parentsToRemoveLink) {
            // Called on the dropped parent, so both sides of the link go and both elements are
            // marked dirty.
            unneeded.unlinkFrom(this);
        }
    }

    public String getMinAvatarTag() {
        if (properties == null)
            return null;
        else
            return properties.get("min_avatar_tag");
    }

    public void setProperties(HashMap<String, String> caption, boolean clearExisting) {
        if (caption == null || caption.size() == 0)
            return;
        // An empty or null map changes nothing. Otherwise clearExisting first empties the stored
        // map, and keys that are null or blank are skipped.
        ensureProperties();
        if (clearExisting) {
            properties.clear();
        }
        String propertyName;
        String propertyValue;
        for (Iterator<Map.Entry<String, String>> propertyIterator = caption.entrySet().iterator();
             propertyIterator.hasNext(); ) {
            Map.Entry<String, String> map = propertyIterator.next();
            propertyName = map.getKey();
            propertyValue = map.getValue();
            if (TextUtils2.isBlank(propertyName))
                continue;
            properties.put(propertyName, propertyValue);
        }
        // Avatar tags are recomputed from the passed map alone. A map without avatar keys
        // therefore resets min_avatar_tag and max_avatar_tag to null.
        cacheAvatarUrls(caption);
    }

    public void addChild(Element child, boolean setAsMainParent) {
        if (child == null)
            return;
        // Places this element below child: child goes into this element's getChildLinks, and this
        // into child's getParentLinks. A real change marks this element dirty.
        markDirtyIf(linkElements(child, this, setAsMainParent));
    }

    public int getParentCount() {
        int result = 0;
        // Counts the elements this one is placed under. getParentLinkCount counts those linked
        // below it.
        result = childStore == null ? 0 : childStore.count();
        return result;
    }

    public void setDefaultAvatar(String avatarTag) {
        defaultAvatar = avatarTag;
    }

    public void setStateOpen() {
        state = 12;
    }

    public ParentLinks.ChildLinks getChildLinks() {
        // Double-checked creation under a lock on this element, so concurrent callers end up with
        // one store.
        if (childStore == null) {
            synchronized (this) {
                if (childStore == null) {
                    childStore = new ParentLinks.ChildLinks();
                }
            }
        }
        return childStore;
    }

    public void setTitleIfValid(String title) {
        // The title is replaced only in state 12 and only by a non-empty value. Other states keep
        // the stored title.
        if (state == 12) {
            if (!TextUtils2.isNullOrEmpty(title)) {
                this.title = title;
            }
        }
    }

    public SessionManager.IntPair getIdPair() {
        // The pair is (type, id), with the type as major, the same order parseElementId and
        // isCurrentUser use.
        return new SessionManager.IntPair(getType(), getId());
    }

    public long getCounterForElement(Element link) {
        long result = 0;
        if (link == null) {
            return result;
        }
        Integer linkMarks = null;
        // Any type except -10 reads counterMap, and only when link counts as loaded; otherwise the
        // result is 0. Type -10 reads expiryTimes under its lock. Both lookups use this element as
        // key; getCounterOfType passes this element as link.
        if (link.getType() != -10) {
            // уже загружены
            if (Element.isLoaded(link) && Element.counterMap != null) {
                result = MessageCodes.valueOrDefault(counterMap.get(this), 0).intValue();
                return result;
            }
        } else {
            if (LinkElement.expiryTimes != null) {
                synchronized (LinkElement.expiryTimes) {
                    linkMarks = LinkElement.expiryTimes.get(this);
                }
            }
        }
        if (linkMarks != null) {
            result = linkMarks;
        }
        return result;
    }

    public int countLinked(int linkType) {
        int result = -1;
        switch (linkType) {
            case 3:
                if (MarkManager.isStarted()) {
                    // While MarkManager runs, loaded elements use the cached count for IdPair(id,
                    // type), with 0 when absent. Others ask the alarm table.
                    if (isLoaded(this) && Element.positionCounts != null) {
                        Integer resultBoxed = Element.positionCounts.get(new IdPair(
                                getId(), getType()));
                        result = MessageCodes.valueOrDefault(resultBoxed, 0);
                        return result;
                    }
                }
                int notificationsFromPeriodicReminders =
                        AlarmTimes.findNotificationCount(getType(), getId());

                // Alarm results below -1 are raised to -1. Types other than 3 also return -1,
                // meaning no count.
                result = Math.max(-1, notificationsFromPeriodicReminders);
                break;
            default:
                break;
        }
        return result;
    }

    public String getTypeKey() {
        return buildImageSpec(false);
    }

    /**
     * Picks the fallback image by type. Type 1 gives the organization image, 4 the community
     * image, 9 a letter tile and all others a thumbnail. For example, type 9 titled "alpha" gives
     * "$forum_image;bg_color=#D4DDEE;letter=A;font_color=#51607F".
     */
    public String buildImageSpec(boolean emptyAvatarRequested) {
        int elementType = getType();

        String elementTitle = getTitle();

        String titleFirstLetter = TextUtils2.defaultIfNull(elementTitle, "");
        // An empty or null title uses "?" as the letter, so substring(0, 1) always has a
        // character.
        if (titleFirstLetter.length() == 0)
            titleFirstLetter = "?";

        String emptyAvatar = "";
        if (emptyAvatarRequested)
            emptyAvatar = "vmg_empty;";

        String avatarPath;

        switch (elementType) {
            case 1:
                avatarPath = String.format("@drawable;%svmg_organization", emptyAvatar);
                break;
            case 4:
            case 9: {
                String letterFontColor = "#51607F";

                avatarPath = String.format("@drawable;%svmg_community",
                        emptyAvatar);

                // Type 4 keeps the community image, and only type 9 reaches the letter tile.
                if (elementType != 4) {
                    avatarPath = String.format("$forum_image;bg_color=%s;letter=%s;font_color=%s",
                            "#D4DDEE",
                            titleFirstLetter.substring(0, 1).toUpperCase(),
                            letterFontColor);
                }
            }
            break;
            default:
                avatarPath = String.format("@drawable;%svmg_thumbnail", emptyAvatar);
        }
        return avatarPath;
    }

    public AvatarResult getAvatarWith(String overlays) {
        return getAvatarWithTag(overlays, null);
    }

    public String getIdString() {
        return String.format("%d:%d", getType(), getId());
    }

    public int getOrderValue() {
        int result = -1;
        // Returns -1 when the element has no entry. Reads lock on the shared map.
        if (orderValues != null) {
            synchronized (orderValues) {
                result = MessageCodes.valueOrDefault(orderValues.get(this), -1);
            }
        }
        return result;
    }

    public int getState() {
        return state;
    }

    public AvatarResult getAvatarFor(String overlays, boolean showStatusFlags, boolean loadTempAvatar) {
        return buildAvatar(overlays, showStatusFlags, loadTempAvatar, null);
    }

    public String getProperty(String valueName, String defaultValue) {
        String result = defaultValue;
        if (properties == null || valueName == null) {
            return result;
        }
        result = TextUtils2.defaultIfNull(properties.get(valueName), defaultValue);
        return result;
    }

    public AvatarResult getAvatarWithTag(String overlays, String tag2) {
        // Only type 2 loads and scales the bitmap to the overlay. Status flags are always on here.
        boolean loadTempAvatar = (getType() == 2);
        return buildAvatar(overlays, true, loadTempAvatar, tag2);
    }

    public AvatarResult buildAvatar(String overlays, boolean showStatusFlags, boolean loadTempAvatar, String tag2) {
        // overlays is passed as the tag to load. The element's own avatar tag is the fallback tag,
        // and getTypeKey names the image drawn when no bitmap is found.
        return buildAvatarResult(overlays,
                showStatusFlags,
                loadTempAvatar,
                tag2,
                getAvatarTagOrDefault(),
                getTypeKey(),
                this);
    }

    public String getAvatarTagOrDefault() {
        String result = "";
        // min_avatar_tag is preferred. When it is empty, defaultAvatar is used, which may be null.
        String infoString = getMinAvatarTag();
        if (infoString == null || infoString.length() == 0)
            result = defaultAvatar;
        else
            result = infoString;
        return result;
    }

    public String getDefaultTitle() {
        return getTitle();
    }

    public String getTalvovanId() {
        // Empty for types other than 1, 2 and 4, since buildTalvovanId has no prefix for them.
        return buildTalvovanId(getType(), getId());
    }

    public boolean containsChild(Element link) {
        boolean result = false;
        // A missing or empty store answers false without creating one.
        if (getParentLinkCount() <= 0)
            return result;
        result = parentStore.containsLink(link);
        return result;
    }

    public boolean isFeedEnabled() {
        return this.feedEnabled;
    }

    /**
     * Checks the elements this one is placed under. A direct entry always counts, and the upward
     * search continues through them only when didChange is true. Example: A under B under C gives
     * hasDescendant(C, false) false and hasDescendant(C, true) true.
     */
    public boolean hasDescendant(Element link, boolean didChange) {
        if (link == null) {
            return false;
        } else if (link.equals(this)) {
            return false;
        } else if (childStore == null) {
            return false;
        }

        synchronized (childStore) {
            if (childStore.count() == 0) {
                return false;
            } else if (childStore.containsLink(link)) {
                return true;
            }

            if (didChange) {
                for (Element child : childStore.getAll()) {
                    if (child != null && child.hasDescendant(link, true))
                        return true;
                }
            }

            return false;
        }
    }

    public int getType() {
        // The type comes only from the node; a null node counts as type 0.
        if (node == null)
            return 0;
        else
            return node.getTypeId();
    }

    public boolean hasChildOf(int type, int id) {
        // Looks for an element with this type and id among those this one is placed under, locking
        // the store while scanning.
        boolean result = false;

        if (childStore == null)
            return result;

        synchronized (childStore) {
            if (childStore.count() != 0) {
                for (Element child : childStore.getAll()) {
                    if (child == null)
                        continue;
                    if (child.getType() != type)
                        continue;
                    if (child.getId() != id)
                        continue;
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void linkTo(Element child) {
        // Places child below this element; the reverse of addChild's direction.
        markDirtyIf(linkElements(this, child, false));
    }

    public int getParentLinkCount() {
        int result = 0;
        result = parentStore == null ? 0 : parentStore.count();
        return result;
    }

    public ParentLinks getParentLinks() {
        // Double-checked creation of the store for elements linked below this one.
        ParentLinks result = null;
        if (parentStore == null) {
            synchronized (this) {
                // проверка под блоком синхронизации
                if (parentStore == null) {
                    parentStore = new ParentLinks();
                }
            }
        }
        result = parentStore;
        return result;
    }

    public boolean isStateDefault() {
        return state == 1;
    }

    /**
     * Picks two avatar URLs from "avatar..." keys and stores them as min_avatar_tag and
     * max_avatar_tag. A numeric suffix is a diameter, and the words original, full and mini or no
     * suffix become the codes -4, -2, -1 and -3. A change in either tag triggers an avatar
     * refresh.
     */
    public void cacheAvatarUrls(HashMap<String, String> properties) {
        HashMap<Integer, String> avatarUrls =
                new HashMap<Integer, String>();

        String maxTag = null, currentTag = null, fullTag = null;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final String propertyName = entry.getKey();
            String propertyValue = entry.getValue();
            // The value is cleaned before the checks, so a value that becomes empty here is
            // skipped like a missing one.
            propertyValue = TextUtils2.stripDefaultSite(propertyValue);
            if (propertyName == null)
                continue;
            else if (!propertyName.startsWith("avatar"))
                continue;
            else if (TextUtils2.isNullOrEmpty(propertyValue))
                continue;
            else {
                // The part after "avatar" is the size tag. For example, "avatar64" gives 64 and
                // "avatar_full" contains "full".
                String sizeTag = propertyName.substring(6);
                int avatarDiameter = TextUtils2.parseIntOrDefault(sizeTag, -1);
                if (avatarDiameter > 0) {
                    avatarUrls.put(avatarDiameter, propertyValue);
                    // Diameter 48 becomes the fallback small tag and diameter 80 the preferred
                    // one.
                    if (avatarDiameter == 48) {
                        fullTag = propertyValue;
                    } else if (avatarDiameter == 80) {
                        currentTag = propertyValue;
                    }
                } else {
                    // Non-numeric suffixes are checked in the order original, full, mini, empty.
                    // Any other word skips the key.
                    int stubValue;
                    boolean isOriginal = sizeTag.contains("original");
                    if (isOriginal) {
                        stubValue = -4;
                    } else {
                        boolean isFull = sizeTag.contains("full");
                        if (isFull) {
                            stubValue = -2;
                        } else {
                            boolean isMini = sizeTag.contains("mini");
                            if (isMini) {
                                stubValue = -1;
                            } else if (sizeTag.length() == 0) {
                                stubValue = -3;
                            } else {
                                continue;
                            }
                        }
                    }
                    avatarUrls.put(stubValue, propertyValue);
                }
            }
        }

        // The small tag is the 80 entry, else the 48 entry, else it stays null for the size search
        // below.
        if (currentTag == null)
            if (fullTag == null)
                currentTag = null;
            else
                currentTag = fullTag;


        ArrayList<Integer> avatarKeys = new ArrayList<Integer>();
        avatarKeys.addAll(avatarUrls.keySet());
        // Ascending order puts the negative codes before all diameters.
        Collections.sort(avatarKeys, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                int result = 0;
                if (o1 == null && o2 == null)
                    result = 0;
                else if (o2 == null)
                    result = -1;
                else if (o1 == null)
                    result = 1;
                else
                    result = o1 - o2;
                return result;
            }
        });
        int diameterInitial = ImageUtils.getInstance().baseHeight;
        Integer key;
        // The small tag becomes the first diameter at least baseHeight. Example: keys {32, 64}
        // with baseHeight 50 pick the 64 URL.
        if (currentTag == null && avatarUrls.size() > 0) {
            boolean result = false;
            for (int i = 0, size = avatarKeys.size(); i < size; i++) {
                key = avatarKeys.get(i);
                result = false;
                if (key > 0) {
                    result = diameterInitial <= key;
                } else {
                    // Negative codes pass first, so maxTag ends as the URL for the largest code
                    // present, such as -1 (mini) over -4.
                    maxTag = avatarUrls.get(key);
                }
                if (result) {
                    currentTag = avatarUrls.get(key);
                    break;
                }
            }
            // With no diameter large enough, that coded URL is used. With neither, the small tag
            // stays null.
            if (currentTag == null) {
                currentTag = maxTag;
            }
        }

        ensureProperties();
        boolean minTagChanged =
                !TextUtils2.stringsEqual(this.properties.get("min_avatar_tag"),
                        currentTag);
        String oldMaxTag = this.properties.get("max_avatar_tag");
        // The large tag is the original, else the full, else the last key in ascending order.
        // Example: keys {-1, 32, 64} give the 64 URL.
        maxTag = avatarUrls.get(-4);
        if (maxTag == null) {
            maxTag = avatarUrls.get(-2);
            if (maxTag == null) {
                for (int i = avatarKeys.size() - 1; i >= 0; i--) {
                    key = avatarKeys.get(i);
                    maxTag = avatarUrls.get(key);
                    if (maxTag != null)
                        break;
                }
            }
        }
        boolean anyChanged = minTagChanged || !TextUtils2.stringsEqual(oldMaxTag, maxTag);

        // Both tags are written even when null, so an element without avatar keys loses its
        // previous URLs.
        this.properties.put("min_avatar_tag", currentTag);
        this.properties.put("max_avatar_tag", maxTag);
        if (anyChanged) {
            // Both branches refresh the cached avatar, using the UserContact overload for
            // contacts. Only the general branch logs an event.
            if (this instanceof UserContact) {
                DefaultIconFactory.refreshAvatar((UserContact) this, true);
            } else {
                SessionManager.logEvent("VIEWCACHE",
                        "cacheAvatarUrl for " + this.toString());
                DefaultIconFactory.refreshAvatar(this, true);
            }
        }
    }

    public void setParentGroup(HashMap<String, String> properties) {
        if (properties == null)
            return;

        String parentGroups = properties.get("talvovan_parent_group");

        // This setter writes only when the key is present and the map already exists.
        // applyProperties creates the map first, so there it acts as "copy if present".
        if (parentGroups == null || this.properties == null)
            return;

        ensureProperties();
        this.properties.put("talvovan_parent_group", parentGroups);

    }

    public void setSubgroups(HashMap<String, String> properties) {
        if (properties == null)
            return;

        String subgroups = properties.get("talvovan_subgroups");

        if (subgroups == null || this.properties == null)
            return;

        ensureProperties();
        this.properties.put("talvovan_subgroups", subgroups);
    }

    public boolean parseIsCompany(HashMap<String, String> properties) {
        boolean isCompany;

        if (properties == null)
            return false;

        // Only "true", ignoring case and surrounding spaces, marks a company. Only the true case
        // is written into the map, which clearProperties has just emptied.
        String isCompanyPropertyValue = properties.get("is_company");

        if (isCompanyPropertyValue == null)
            return false;
        else {
            isCompany = isCompanyPropertyValue.toLowerCase().trim().equals("true");
            if (isCompany) {
                ensureProperties();
                this.properties.put("is_company", "true");
            }
            return isCompany;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Subclass instances never equal a base Element with the same id and type, because the
        // classes must match.
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            final Element element = (Element) o;
            result = (id == element.id);
            if (result) {
                result = getType() == element.getType();
            }
        }
        return result;
    }

    public void setCompanyType(HashMap<String, String> properties) {
        String companyTypeDescription;
        if (properties == null)
            return;
        companyTypeDescription = properties.get("company_type");
        // Writes even a missing value as a null mapping, as long as the map exists.
        if (companyTypeDescription == null && this.properties == null)
            return;
        ensureProperties();
        this.properties.put("company_type", companyTypeDescription);
    }

    public boolean isCompany() {
        // Type 1 always counts as a company. Other types need is_company set to true.
        return getType() == 1 ||
                getProperty("is_company", "")
                        .toLowerCase().equals("true");
    }

    public void setAppName(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String appName = properties.get("app_name");
        if (appName == null || this.properties == null)
            return;
        ensureProperties();
        this.properties.put("app_name", appName);
    }

    public boolean isStateOpen() {
        return state == 12;
    }

    public void setAppStartPageCaption(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String startPageCaption = properties.get("app_start_page_caption");
        if (startPageCaption == null || this.properties == null)
            return;
        ensureProperties();
        this.properties.put("app_start_page_caption", startPageCaption);
    }

    public boolean isStateEleven() {
        return state == 11;
    }

    @Override
    public int hashCode() {
        int result = getType();
        result *= 31;
        result += id;
        return result;
    }

    public void setAppUrl(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String appUrl = properties.get("app_url");
        if (appUrl == null || this.properties == null)
            return;
        ensureProperties();
        this.properties.put("app_url", appUrl);
    }

    public void checkLinksLoaded() {
        if (linksLoaded)
            return;
        linksLoaded = loadFromDb();
    }

    public void setGroupInOrgType(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String orgTypeDescription = properties.get("group_in_org_type");
        if (orgTypeDescription == null || this.properties == null)
            return;
        ensureProperties();
        this.properties.put("group_in_org_type", orgTypeDescription);
    }

    public boolean isOrgType() {
        int elementType = getType();
        // Types 1, 2, 4 and 9 get avatar URLs picked in applyProperties.
        return elementType == 1
                || elementType == 2
                || elementType == 4
                || elementType == 9;
    }

    public void setIsApp(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String isApp = properties.get("is_app");
        // Writes even a missing value as a null mapping, the same as setCompanyType.
        if (isApp == null && this.properties == null)
            return;
        ensureProperties();
        this.properties.put("is_app", isApp);
    }

    public boolean isTypeOne() {
        return getType() == 1;
    }

    public void setAppOwnUrls(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String ownurls = properties.get("app_ownurls");
        if (ownurls == null && this.properties == null)
            return;
        ensureProperties();
        this.properties.put("app_ownurls", ownurls);
    }

    public boolean isTypeFour() {
        return getType() == 4;
    }

    public void setGroupNameShort(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String nameShort = properties.get("group_name_short");
        if (nameShort == null && this.properties == null)
            return;
        ensureProperties();
        this.properties.put("group_name_short", nameShort);
    }

    public boolean isOrgOrGroup() {
        int elementType = getType();
        return elementType == 1 || elementType == 4;
    }

    public void setInformation(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String information = properties.get("information");
        if (information == null || this.properties == null)
            return;
        ensureProperties();
        this.properties.put("information", information);
    }

    public boolean isCurrentUser() {
        // Only in RVS mode. The group id from NetClient is parsed as a 12-digit id and compared as
        // (type, id).
        if (!SectionSeeder.isRvsType())
            return false;
        SessionManager.IntPair ids =
                parseTalvovanId(NetClient.getGroupMinitel());
        return getType() == ids.major && getId() == ids.minor;
    }

    public void setFiredMembers(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String firedMembers = properties.get("fired_members");
        // The fired-members list is registered before the null checks, so even a missing value
        // reaches AccountManager.
        AccountManager.registerFiredMembers(firedMembers);
        if (firedMembers == null || this.properties == null)
            return;

        ensureProperties();
        this.properties.put("fired_members", firedMembers);
    }

    public boolean isNotTopLevel() {
        int elementType = getType();
        // Everything except types 1 and 2 takes parent_org_id from the parameters.
        return elementType != 1 &&
                elementType != 2;
    }

    public void setAllSections(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String allSections = properties.get("all_sections");
        // The sections list is registered before the null checks, so even a missing value reaches
        // AccountManager.
        AccountManager.registerAllSections(allSections);
        if (allSections == null || this.properties == null)
            return;

        ensureProperties();
        this.properties.put("all_sections", allSections);
    }

    public boolean isTypeOneTwoFour() {
        int elementType = getType();
        return elementType == 2
                || elementType == 4
                || elementType == 1;
    }

    public void setInnerArea(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String areaDesc = properties.get("is_inner_area");
        if (areaDesc == null || this.properties == null)
            return;
        ensureProperties();
        this.properties.put("is_inner_area", areaDesc);
    }

    public boolean isOrgLike() {
        int elementType = getType();
        return elementType == 1
                || elementType == 4;
    }

    public void setLegacy(HashMap<String, String> map) {
        if (map == null) {
            return;
        }
        String legacyStatus = map.get("is_legacy");
        if (legacyStatus == null || this.properties == null)
            return;
        ensureProperties();
        this.properties.put("is_legacy", legacyStatus);
    }

    public Element getParent() {
        Element result = null;
        // getFirst is read here, while getFirstChild reads getMain; the two can differ when a main
        // entry was set.
        if (childStore == null)
            return result;
        synchronized (childStore) {
            result = childStore.getFirst();
        }
        return result;
    }

    public boolean isRootCandidate() {
        // Only in RVS or inner-com mode, and only for type 2, are post captions stored.
        boolean result = SectionSeeder.isRvsType() ||
                SectionSeeder.isInnerComType();
        if (!result)
            return result;
        result = getType() == 2;
        return result;
    }

    public void setProperty(String propertyName, String propertyValue) {
        if (propertyName == null || propertyName.length() == 0)
            return;
        ensureProperties();
        this.properties.put(propertyName, propertyValue);
    }

    public Element getParentOfType(int type) {
        Element result = null;
        if (childStore == null)
            return result;
        synchronized (childStore) {
            // The main entry is used when its type matches. Otherwise the first entry of that type
            // is used, and failing that the first entry of any type. Example: main is type 13 with
            // one type-1 entry, so asking for type 1 gives the type-1 entry.
            result = childStore.getMain();
            if (result == null || result.getType() != type) {
                result = null;
                for (Element el : childStore.getAll()) {
                    if (el != null && el.getType() == type) {
                        result = el;
                        break;
                    }
                }
                if (result == null)
                    result = childStore.getFirst();
            }
        }
        return result;
    }

    public void setCountry(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String countryCaption = properties.get("org_country_name");
        if (countryCaption == null && this.properties == null)
            return;
        ensureProperties();
        this.properties.put("org_country_name", countryCaption);
    }

    public int getId() {
        return id;
    }

    /**
     * Selects the ELEMENTS row by EL_CAT_ID = type and EL_ID = id. Columns 2, 4 and 5 give title,
     * content and status, and each row is passed to loadFields, so the last row wins. Returns true
     * when any row was read.
     */
    public boolean loadFromDb() {
        QueryBuilder tagBuilder = new QueryBuilder("ELEMENTS");
        tagBuilder.conditions.put("EL_CAT_ID", getType());
        tagBuilder.conditions.put("EL_ID", getId());
        Cursor dbRow = null;
        boolean result = false;
        try {
            dbRow = DatabaseHelper.rawQuery(tagBuilder.build("*"));
            if (dbRow != null && dbRow.getCount() > 0 && dbRow.moveToFirst()) {
                do {
                    String title = dbRow.getString(2);
                    String content = dbRow.getString(4);
                    int statusNumber = dbRow.getInt(5);
                    loadFields(title, content, statusNumber);
                    result = true;
                } while (dbRow.moveToNext());
            }
        } finally {
            if (dbRow != null)
                dbRow.close();
        }
        return result;
    }

    @Override
    public String toString() {
        // pc counts the elements this one is placed under and cc those linked below it.
        return String.format("%s[state=%d,%d:%d,pc=%d,cc=%d]",
                this.getClass().getSimpleName(),
                getState(),
                id,
                getType(),
                getParentCount(),
                getParentLinkCount()
        );
    }

    public void setForeign(HashMap<String, String> properties) {
        if (properties == null)
            return;

        String orgForeign = properties.get("org_foreign");

        if (orgForeign == null && this.properties == null)
            return;

        ensureProperties();
        this.properties.put("org_foreign", orgForeign);
    }

    /**
     * Reverses linkTo(parent), that is parent.addChild(this). This element leaves parent's upward
     * store and parent leaves this element's lower store, and both are marked dirty when anything
     * changed.
     */
    public void unlinkFrom(Element parent) {
        if (parent == null)
            return;
        int changedLinks = 0;
        boolean linkChanged;
        linkChanged =
                parent.childStore != null && parent.childStore.removeLink(this) != null;
        if (linkChanged)
            changedLinks++;
        linkChanged =
                parentStore != null && parentStore.removeLink(parent) != null;
        if (linkChanged)
            changedLinks++;
        if (changedLinks > 0) {
            markDirty();
            parent.markDirty();
        }
    }

    public void setLocation(HashMap<String, String> properties) {
        String orgLocation;
        if (properties == null)
            return;
        orgLocation = properties.get("org_location");
        if (orgLocation == null && this.properties == null)
            return;
        ensureProperties();
        this.properties.put("org_location", orgLocation);
    }

    public void setCompanyNameShort(HashMap<String, String> properties) {
        if (properties == null)
            return;
        String companyNameShort = properties.get("company_name_short");
        if (companyNameShort == null && this.properties == null)
            return;
        ensureProperties();
        this.properties.put("company_name_short", companyNameShort);
    }

    /**
     * Reverses this.addChild(parent) through removeLink, and marks the element dirty when a link
     * was removed.
     */
    public void removeLinkFrom(Element parent) {
        boolean result;
        if (parent == null)
            return;
        result = removeLink(parent, this);
        markDirtyIf(result);
    }

    public void setParentOrgId(HashMap<String, String> properties) {
        if (properties == null)
            return;

        String parentOrgId = properties.get("parent_org_id");

        if (parentOrgId == null || this.properties == null)
            return;

        ensureProperties();
        this.properties.put("parent_org_id", parentOrgId);
    }

    public Element getFirstChild() {
        Element result = null;
        if (childStore != null)
            synchronized (childStore) {
                // The main entry, not necessarily the first added. LinkElement uses this to find
                // the desktop a note is on.
                result = childStore.getMain();
            }
        return result;
    }

    public void loadFields(String title, String dataString, int statusNumber) {
        // Title and state are stored before applyProperties, since several setters read the
        // type-dependent state of the element.
        this.title = title;
        this.state = statusNumber;
        HashMap<String, String> properties = UrlParams.parse(dataString);
        applyProperties(title, properties, statusNumber);
        // State 12 leaves linksLoaded unchanged, so checkLinksLoaded can still load from the
        // database later.
        if (statusNumber != 12) {
            linksLoaded = true;
        }
    }

    public void setShowComments(HashMap<String, String> map) {
        if (map == null)
            return;
        String showComments = map.get("show_comments_in_feed");
        if (showComments == null || properties == null)
            return;
        ensureProperties();
        properties.put("show_comments_in_feed", showComments);
    }


    private void clearProperties() {
        // Creates the map if needed, so after this call the "only when the map exists" setters
        // write whenever their key is present.
        ensureProperties();
        if (properties != null) {
            properties.clear();
        }
    }

    public HashMap<String, String> ensureProperties() {
        if (properties == null)
            properties = new HashMap<String, String>();
        return properties;
    }

    public void applyProperties(String title, HashMap<String, String> properties, int statusNumber) {
        // Starts from an empty map, so keys not copied again below are dropped.
        clearProperties();

        // Avatar URLs are picked only for types 1, 2, 4 and 9.
        if (this.isOrgType())
            cacheAvatarUrls(properties);

        if (this.isOrgLike())
            this.setTalvovanUniqueName(properties);

        boolean isCompany = this.parseIsCompany(properties);

        // Section and fired-member lists are only registered for the current user's element.
        if (this.isCurrentUser()) {
            this.setAllSections(properties);
            this.setFiredMembers(properties);
        }

        boolean orgTypeOne = this.isTypeOne();
        // Company fields apply when is_company is true or the type is 1.
        if (isCompany || orgTypeOne) {
            this.setCompanyType(properties);
            this.setForeign(properties);
            this.setCountry(properties);
            this.setLocation(properties);
            this.setCompanyNameShort(properties);
            this.setLegacy(properties);
        }

        boolean orgTypeFour = this.isTypeFour();

        // App fields are copied only for type 4.
        if (orgTypeFour) {
            this.setGroupNameShort(properties);
            this.setGroupInOrgType(properties);
            this.setIsApp(properties);
            this.setAppUrl(properties);
            this.setAppName(properties);
            this.setAppStartPageCaption(properties);
            this.setAppOwnUrls(properties);
            this.setLegacy(properties);
        }
        // Group structure keys apply to companies and types 1 and 4.
        if (isCompany || orgTypeOne || orgTypeFour) {
            this.setParentGroup(properties);
            this.setSubgroups(properties);
        }

        if (isNotTopLevel())
            setParentOrgId(properties);

        if (isOrgOrGroup()) {
            setInformation(properties);
            setInnerArea(properties);
        }

        // Post captions are kept only for type-2 elements in RVS or inner-com mode.
        if (isRootCandidate()) {
            setPostCaptions(properties);
        }

        if (isTypeOneTwoFour()) {
            setShowComments(properties);
        }

        // The app list is rebuilt on each load. The entry is removed first, so an absent or empty
        // list leaves none.
        appsByElement.remove(this);

        String talvovanAppsDesc = properties.get("talvovan_apps");

        if (talvovanAppsDesc != null) {
            HashSet<Element> result = new HashSet<Element>();
            ElementFactory.parseInto(result, talvovanAppsDesc, 4);
            if (result.size() > 0) {
                appsByElement.put(this, result);
            }
        }

        // The groups linked at the previous load. Entries matched below are removed from this set,
        // and what remains is unlinked.
        HashSet<Element> currentGroups = null;
        if (parentGroups != null) {
            currentGroups = parentGroups.get(this);
        }
        if (currentGroups == null)
            currentGroups = new HashSet<Element>();
        final HashSet<Element> newGroups = new HashSet<Element>();
        String parentObject = properties.get("talvovan_parents");
        if (parentObject != null) {
            ElementFactory.parseInto(newGroups, parentObject, 4);
            if (newGroups.size() > 0) {
                for (Element newParent : newGroups) {
                    // Groups already linked before are kept without relinking. New ones are linked
                    // only if isNotDescendant allows, and never as the main entry.
                    if (!currentGroups.remove(newParent)) {
                        if (isNotDescendant(this, newParent, null)) {
                            addChild(newParent, false);
                        }
                    }
                }
            }
        }
        // The set is reused, so after the second parse it holds only the "talvovan_parent_group"
        // entries. Groups from "talvovan_parents" are linked but not remembered, and later loads
        // don't unlink them.
        newGroups.clear();
        String parentGroupsValue = properties.get("talvovan_parent_group");
        if (parentGroupsValue != null) {
            ElementFactory.parseInto(newGroups, parentGroupsValue, 4);
            if (newGroups.size() > 0) {
                for (Element link : newGroups) {
                    if (!currentGroups.remove(link)) {
                        if (isNotDescendant(this, link, null)) {
                            addChild(link, false);
                        }
                    }
                }
            }
        }
        // remaining previous groups are unlinked
        for (Element el : currentGroups) {
            // Called on the old group, which removes it from this element's upward store and this
            // element from its lower store.
            el.unlinkFrom(this);
        }
        // The remembered groups are replaced by this load's list; an empty list removes the
        // element's entry.
        if (newGroups.size() > 0) {
            if (parentGroups == null) {
                parentGroups = new HashMap<Element, HashSet<Element>>();
            }
            parentGroups.put(this, newGroups);
        } else if (parentGroups != null) {
            parentGroups.remove(this);
        }

        // A missing "feed_enabled" keeps the current value. "1" enables the feed and any other
        // value disables it.
        String feedState = TextUtils2.defaultIfNull(
                properties.get("feed_enabled"), this.feedEnabled ? "1" : "0");
        setFeedEnabled(feedState.equals("1"));
    }

    // ---------------------------------------------------------------- identity and keys

    /** Mark folder (catalog type 13). */
    public static class Category extends ParentedElement {
        public Category(int id, ContactGroups node) {
            super(id, node);
        }
    }

    /** Key of a mark as written in notification tags ("series:number"). */
    public static class MarkRef {
        public int seriesId;
        public int id;

        public MarkRef(int seriesId, int id) {
            this.seriesId = seriesId;
            this.id = id;
        }
    }

    /** Element a counter icon stands for (type and id). */
    public static class ProfileCounter {
        public int typeId;
        public int itemId;

        public ProfileCounter(int typeId, int itemId) {
            this.typeId = typeId;
            this.itemId = itemId;
        }
    }

    /** Elements linked below another one. */
    public static class Children {
        private final ArrayList<Element> list;

        Children(ArrayList<Element> list) {
            this.list = list;
        }

        public ArrayList<Element> items() {
            return list;
        }

        public HashSet<Element> toSet() {
            return new HashSet<Element>(list);
        }
    }

    /** "series:number" -> MarkRef (null when malformed). */
    public static MarkRef parseMarkRef(String value) {
        // Needs a colon, else null. "3:17" gives series 3 and number 17, and unreadable parts
        // become -1.
        if (value == null || value.indexOf(':') < 0) {
            return null;
        }
        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(value);
        int series = scanner.readIntUntilChar(':', -1);
        int number = TextUtils2.parseIntOrDefault(scanner.readRest(), -1);
        return new MarkRef(series, number);
    }

    /** Talvovan id (minitel) -> (type, id). */
    public static system.Platform.IntPair parseIds(String minitel) {
        // Short or unparseable ids give (-1, -1), copied into the platform pair type.
        SessionManager.IntPair ids = parseTalvovanId(minitel);
        return new system.Platform.IntPair(ids.major, ids.minor);
    }

    /** "type:id" as passed between screens. */
    public static String toBundleParam(int type, int id) {
        return formatIdPair(type, id);
    }

    public static String makeElementKey(int type, int id) {
        return formatIdPair(type, id);
    }

    public static String buildElementKey(int type, int id) {
        return formatIdPair(type, id);
    }

    /** Talvovan id (minitel) of (type, id), as used in notification tags. */
    public static String buildKey(int type, int id) {
        return buildTalvovanId(type, id);
    }

    public static String buildElementId(int type, int id) {
        return buildTalvovanId(type, id);
    }

    public static String formatElementInfo(Element element) {
        return formatElementId(element);
    }

    /** Id of a search result: Talvovan id (12 digits) or "type:id" -> (type, id). */
    public static SessionManager.IntPair parseGlobalId(String value) {
        return parseHyperId(value);
    }

    /** Talvovan id (12 digits) or "type:id" -> (type, id). */
    public static SessionManager.IntPair parseHyperId(String value) {
        // A string with no colon and at least 12 characters is read as a 12-digit id, and anything
        // else as "type:id". For example, "281000000042" gives (2, 42) and "2:42" gives (2, 42).
        // Null gives (-1, -1).
        if (value != null && value.indexOf(':') < 0 && value.length() >= 12) {
            return parseTalvovanId(value);
        }
        return parseElementId(value);
    }

    /** "type:id" -> element; the root group for an empty id. */
    public static Element elementFromId(String value) {
        // A blank or null value gives the root group. Anything else is parsed as "type:id".
        if (TextUtils2.isBlank(value)) {
            return SectionSeeder.getRootGroup();
        }
        return ContactGroups.elementFromString(value);
    }

    public static boolean isValid(IdPair pair) {
        // Valid means non-null with both parts not of opposite signs and a positive sum.
        return pair != null && pair.isPositive();
    }

    /** The object (element, id pair or "type:id") stands for the element. */
    public static boolean matches(Object o, Element element) {
        if (o == null || element == null) {
            return false;
        }
        // Elements compare by equals, and both pair types compare type and id field by field. Any
        // other object matches when its toString equals "type:id", so the string "2:42" matches
        // element 2:42.
        if (o instanceof Element) {
            return o.equals(element);
        }
        if (o instanceof IdPair) {
            return ((IdPair) o).id == element.getId() && ((IdPair) o).type == element.getType();
        }
        if (o instanceof SessionManager.IntPair) {
            return ((SessionManager.IntPair) o).major == element.getType() && ((SessionManager.IntPair) o).minor == element.getId();
        }
        return formatElementId(element).equals(o.toString());
    }

    /** The user is blacklisted, or the element is marked blocked. */
    public static boolean isBlocked(Element element) {
        if (element == null) {
            return false;
        }
        // Type-2 elements are checked against the blacklist by id. Every element also checks its
        // is_blocked property.
        if (element.getType() == 2 && ru.talvovan.app_288000054297.utils.ComplaintBlacklist.isUserBlacklisted(element.getId())) {
            return true;
        }
        return TextUtils2.parseBooleanFlag(element.getProperty("is_blocked", ""), false);
    }

    /** Orders elements by title, then by id. */
    public static Comparator<Element> getComparator() {
        return new Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                // Titles compare ignoring case with null read as empty, then ids in ascending
                // order with null read as 0.
                int c = getTitleOrEmpty(a).compareToIgnoreCase(getTitleOrEmpty(b));
                if (c != 0) {
                    return c;
                }
                return Integer.compare(a == null ? 0 : a.getId(), b == null ? 0 : b.getId());
            }
        };
    }

    /** Counter icon target named by a talvovan id or "type:id". */
    public static ProfileCounter findProfileCounter(String profileName) {
        SessionManager.IntPair ids = parseHyperId(profileName);
        // Both parts must be positive. Unparsed ids (-1) and 0 give null.
        if (ids == null || ids.major <= 0 || ids.minor <= 0) {
            return null;
        }
        return new ProfileCounter(ids.major, ids.minor);
    }

    /** Unread counter of the element (id, type). */
    public static int countFor(int id, int type) {
        // Uses find rather than get, so an id with no element gives 0 instead of creating one.
        Element element = ElementFactory.find(id, type);
        return element == null ? 0 : ElementCounter.countFor(element);
    }

    /** Marks whose reminder is due. */
    public static int getActiveAlarmCount() {
        // The current time is passed in seconds.
        return DbQueries.MarkQueryBuilder.countDue((int) (System.currentTimeMillis() / 1000L));
    }

    /** Marks made by the logged-in user. */
    public static int getMyMarksCount() {
        // Counts marks with order 0 or more owned by the session user, and 0 when the query fails.
        return DatabaseHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_ORDER>=0 AND MRK_OWNER_ID=" + NetClient.getSessionRvsId(), 0);
    }

    public static int getMarksCount() {
        return DbQueries.MarkQueryBuilder.countAll();
    }

    // ---------------------------------------------------------------- instance

    public String getName() {
        return getTitle();
    }

    public String getMinitel() {
        String id = getTalvovanId();
        // Types without a 12-digit id fall back to the "minitel" property, or an empty string.
        return id.length() > 0 ? id : getProperty("minitel", "");
    }

    public String getChannelCode() {
        return getMinitel();
    }

    public String getExternalId() {
        return getMinitel();
    }

    public String getServerId() {
        return getMinitel();
    }

    /** "type:id". */
    public String getCode() {
        return formatIdPair(getType(), getId());
    }

    public String getKey() {
        return getCode();
    }

    public String getGlobalId() {
        return getCode();
    }

    /** Prefix of the element's own stored settings. */
    public String getStorageKey() {
        // For example, type 2 and id 42 give "el_2_42".
        return String.format("el_%d_%d", getType(), getId());
    }

    public String getAvatarUrl() {
        // The large tag is preferred. When it is empty the small tag is used, and null if neither
        // is set.
        String max = getProperty("max_avatar_tag", "");
        return max.length() > 0 ? max : getProperty("min_avatar_tag", null);
    }

    public int getCounter(int type) {
        // Narrows the long to int, so large type-4 task times lose their high bits.
        return (int) getCounterOfType(type);
    }

    public int getSubId() {
        return getType();
    }

    public int getObjectId() {
        return getId();
    }

    /** Id the element's feed is opened with (its own id). */
    public int getRvsId() {
        return getId();
    }

    /** Type the element's feed is opened with (its own type). */
    public int getForumId() {
        return getType();
    }

    @Override
    public int getUserId() {
        // Type 2 uses its own id. Others read "user_id", with 0 when missing or not numeric.
        return getType() == 2 ? getId() : TextUtils2.parseIntOrDefault(getProperty("user_id", ""), 0);
    }

    public boolean hasForum() {
        // Without a "has_forum" value, only type 4 counts as having a forum.
        return TextUtils2.parseBooleanFlag(getProperty("has_forum", ""), getType() == 4);
    }

    public boolean isOrganization() {
        return AccountManager.isOrganization(this);
    }

    public boolean isHidden() {
        return TextUtils2.parseBooleanFlag(getProperty("is_hidden", ""), false);
    }

    /** Deleted or never loaded. */
    public boolean isRemoved() {
        // Same test as isStateDefault, state 1.
        return isStateDefault();
    }

    public String getStringParam(String name, String def) {
        return getProperty(name, def);
    }

    public boolean getBooleanParam(String name, boolean def) {
        return TextUtils2.parseBooleanFlag(getProperty(name, null), def);
    }

    /** This element (a user) belongs to the element (type, id) or follows it. */
    public boolean isMemberOf(int type, int id) {
        // Uses find, so an unknown group gives false. The element matches when the group is linked
        // below it or when the user follows the group's channel.
        Element group = ElementFactory.find(id, type);
        if (group == null) {
            return false;
        }
        return getParentLinks().getAll().contains(group) || ChannelUtils.isSubscribed(group);
    }

    public int getUnreadCount(int kind) {
        // Kind 1 gives the main unread count. Any other kind gives the secondary count.
        return kind == 1 ? ElementCounter.countUnread(this) : ElementCounter.countUnreadSecondary(this);
    }

    /** Elements linked below this one. */
    public Children getChildren() {
        ArrayList<Element> list = new ArrayList<Element>();
        // Scans every element of types 1, 2, 4 and 13 for one placed under this element, so the
        // cost grows with all loaded elements of those types. This element itself is excluded.
        for (int type : new int[]{1, 2, 4, 13}) {
            for (Element e : ElementFactory.forType(type).getMap().values()) {
                if (e != null && e != this && e.getChildLinks().getAll().contains(this)) {
                    list.add(e);
                }
            }
        }
        return new Children(list);
    }

    public int getChildCount() {
        return getChildren().items().size();
    }

    /** Users linked below this element. */
    public Children getMembers() {
        ArrayList<Element> list = new ArrayList<Element>();
        // Same scan as getChildren but over type 2 only.
        for (Element e : ElementFactory.forType(2).getMap().values()) {
            if (e != null && e.getChildLinks().getAll().contains(this)) {
                list.add(e);
            }
        }
        return new Children(list);
    }

    public int getUserCount() {
        return getMembers().items().size();
    }

    /** Links the element to exactly these parents of the type (other parents of the type are dropped). */
    public void setParentGroup(int type, HashSet<Element> groups) {
        replaceParents(type, groups);
    }

    /** Number of groups (type 1) the element belongs to. */
    public int getGroupCount() {
        int count = 0;
        // Counts only type-1 entries among the elements this one is placed under, skipping nulls.
        for (Element parent : getChildLinks().getAll()) {
            if (parent != null && parent.getType() == 1) {
                count++;
            }
        }
        return count;
    }
}
