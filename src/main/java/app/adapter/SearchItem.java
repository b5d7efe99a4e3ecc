/*
 * Holds one row of a search or list result and turns its fields into display pieces: a layered
 * icon reference, formatted text with an optional marker and picture span, a category path, a
 * date, a reminder label and a background color. The constructor fills the public fields, and the
 * rendering methods read them on each call. Most methods branch first on isSystem and isOwned.
 * Owned rows look up their category through ElementFactory.byId(categoryId, 13), while unowned
 * rows ask MarkManager about reminder and favorite status by ownerId and chatId. buildIcon relies
 * on getReminderState and isFavorite, and getReminderText relies on hasReminder, so all of them
 * follow the same branching rules.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;

import java.text.SimpleDateFormat;

import app.apps.MarkManager;
import app.model.Element;
import app.model.ElementFactory;
import app.text.TextUtils2;
import app.ui.DrawableSpan;
import app.ui.ImageUtils;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.R;

/**
 * Every field is public and mutable, and no method caches a result, so changing a field after
 * construction changes equals and every value rendered from then on.
 */
public class SearchItem {
    public int type = 0;

    public String text = null; // текст
    public int flagStyle = 0;

    public int parentId = 0;
    public Element element = null;
    /** the marked element (the name the marks screens use for element) */
    public Element category = null;

    public String subtitle = "";
    public int reminderAt = 0; // > 0 - время напоминания в секундах

    public int sortOrder = 0;
    public int startTime = 0;
    public int endTime = 0;
    public int unreadCount = 0;
    public int categoryId = 0;

    public int ownerId = 0;
    public int chatId = 0;
    public boolean isRead = false;
    public int badgeCount = 0;

    public boolean isOwned = false;
    public boolean isSystem = false;

    public SearchItem(
            final Element element,
            final int type,
            final String text,
            final int flagStyle,
            final int reminderAt,
            final int sortOrder,
            final int startTime,
            final int endTime,
            final int categoryId,
            final int parentId,
            final boolean isOwned,
            final boolean isSystem,
            final int ownerId,
            final int chatId) {
        this.element = element;
        // category starts as the same reference as element, so both names point to one object
        // until a caller reassigns one of them.
        this.category = element;
        this.type = type;
        this.text = text;
        this.flagStyle = flagStyle;
        this.reminderAt = reminderAt;
        this.sortOrder = sortOrder;
        this.startTime = startTime;
        this.endTime = endTime;
        this.categoryId = categoryId;
        this.parentId = parentId;
        this.isOwned = isOwned;
        this.isSystem = isSystem;
        // subtitle, unreadCount, isRead and badgeCount are not constructor parameters; they are
        // reset here and must be set afterwards by the caller.
        this.subtitle = "";
        this.unreadCount = 0;
        this.ownerId = ownerId;
        this.chatId = chatId;
        this.isRead = false;
        this.badgeCount = 0;
    }

    /**
     * Any reminderAt of zero or more yields the clock drawable at scale 4, and a negative value
     * yields null; the value only decides whether there is an icon.
     */
    public static Drawable clockIcon(final int reminderAt) {
        String ref = (reminderAt >= 0)
                ? String.format("$user_image;@drawable;vmg_empty_scale=4f;vmg_clock_color")
                : null;
        return (ref == null)
                ? null
                : ImageUtils.getDrawableByRef(ref);
    }

    /**
     * Same rule as clockIcon, but the drawable reference uses scale 1 instead of 4.
     */
    public static Drawable smallClockIcon(final int reminderAt) {
        String ref = (reminderAt >= 0)
                ? String.format("$user_image;@drawable;vmg_empty_scale=1f;vmg_clock_color")
                : null;
        return (ref == null)
                ? null
                : ImageUtils.getDrawableByRef(ref);
    }

    /**
     * timestmp is seconds since the epoch and is widened to long before multiplying by 1000, so
     * large values do not overflow int; for example 86400 becomes 86400000 ms, one day after the
     * epoch, printed in the default time zone.
     */
    public static String formatDate(final int timestmp,final boolean withTime) {
        final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");
        return format.format((long) timestmp * 1000L);
    }

    /**
     * The result is the first non-blank line that readLine returns, prefixed by one space for each
     * blank line before it; for example "\n\nHello" becomes "  Hello". Null or empty input comes
     * back unchanged.
     */
    public static String stripLeadingSpaces(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }

        TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(str);
        String line = scanner.readLine();
        StringBuilder buf = new StringBuilder();

        // The isEnd check ends the loop on all-blank input, which then yields only the spaces
        // collected so far.
        while(!scanner.isEnd() && TextUtils2.trimWhitespace(line).length() == 0) {
            buf.append(" ");
            line = scanner.readLine();
        }

        if (TextUtils2.trimWhitespace(line).length() > 0) {
            buf.append(line);
        }

        str = buf.toString();
        return str;
    }

    /**
     * flagStyle 1 to 5 each select one colored attention drawable at scale 4; any other value,
     * including 0, returns null.
     */
    public static Drawable attentionIcon(int flagStyle) {
        String ref = null;
        switch(flagStyle){
            case 5: {
                ref="vmg_atton_green";
            }break;
            case 4:{
                ref="vmg_atton_red";
            }break;
            case 3:{
                ref="vmg_atton_yellow";
            }break;
            case 2:{
                ref="vmg_atton_black";
            }break;
            case 1:{
                ref="vmg_atton_blue";
            }break;
        }
        return (ref == null) ? null : ImageUtils.getDrawableByRef(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", ref));
    }

    /**
     * With no positive parentId the path is just the element's own name. Otherwise it starts from
     * category parentId and prepends each ancestor with " / ", stopping at the root or right after
     * prepending element; for example, the chain A > B > C with parentId naming C gives "A / B /
     * C".
     */
    public static String buildCategoryPath(final Element element,final int parentId){
        if(element==null){return "";}
        StringBuilder result=new StringBuilder();
        if(parentId>0){
            Element el=(Element.Category)ElementFactory.byId(parentId,13);
            result.append(CategoryNameFormatter.nameOf(el));
            while(true) {
                el = el.getParent();
                if(el==null){break;}
                result.insert(0," / ");
                result.insert(0, CategoryNameFormatter.nameOf(el));
                if(el.equals(element)){break;}
            }
        } else {
            result.append(CategoryNameFormatter.nameOf(element));
        }
        return result.toString();
    }

    /**
     * Either a positive one-off time or a non-empty period string from MarkManager counts as a
     * reminder; defaultIfNull makes a null period count as empty.
     */
    private boolean hasReminder() {
        return
                this.reminderAt > 0 ||
                        TextUtils2.defaultIfNull(MarkManager.getMarkPeriod(this.ownerId, this.chatId), "").length() > 0;
    }

    /**
     * Compares in seconds, so reminderAt must be in epoch seconds; a reminder set for the current
     * second already counts as due.
     */
    private boolean isReminderDue() {
        final long nowEpoch = System.currentTimeMillis() / 1000L;
        return this.reminderAt > 0 && this.reminderAt <= nowEpoch;
    }

    /**
     * Read rows and unowned rows get 0, which is a fully transparent ARGB value. Other owned rows
     * get the theme's primary color when they are system rows, otherwise a fixed RGB color.
     */
    public int backgroundColor() {
        if (this.isRead || (!this.isOwned)) {
            return 0;
        }
        return this.isSystem
                ?  ImageUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorPrimary)
                : (Color.parseColor("#E1E7F2"));
    }

    public String getDateText() {
        return formatDate(this.endTime,false);
    }

    @Override
    public boolean equals(Object obj){
        if(this==obj){return true;}
        if(obj==null || getClass()!=obj.getClass()){return false;}
        final SearchItem item=(SearchItem)obj;
        if(isOwned!=item.isOwned){return false;}
        if(isOwned){
            return categoryId==item.categoryId;
        }
        if(isSystem!=item.isSystem){return false;}
        if(isSystem){
            return parentId==item.parentId;
        }
        if(type==item.type){return true;}
        return ownerId==item.ownerId && chatId==item.chatId;
    }

    /**
     * Builds one reference string of ";"-separated layers, each written as
     * name*scale*ALIGN=corner|offsets, and resolves it through ImageUtils. Owned system rows get
     * only the empty base layer.
     */
    public Drawable buildIcon(){
        final String result;
        if (this.isOwned && this.isSystem) {
            final float scaleXY = 2f;
            final float scale = 1.28f;
            result = String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", scale, scaleXY);
        } else {
            int flagStyle = this.flagStyle;
            // Owned rows take their flag style from Element.orderValues for their category instead
            // of the field; a missing entry gives 0, which keeps the default flag set just below.
            if (this.isOwned && this.categoryId > 0) {
                final Element element = (Element.Category) ElementFactory.byId(this.categoryId, 13);
                final Integer res = Element.orderValues.get(element);
                flagStyle = (res == null) ? 0 : res;
            }
            String flag = this.isOwned ? "vmg_flag_outline_white" : "vmg_tabs_flag";
            switch (flagStyle) {
                case 5: flag = "vmg_atton_green"; break;
                case 4: flag = "vmg_atton_red"; break;
                case 3: flag = "vmg_atton_yellow"; break;
                case 2: flag = "vmg_atton_black"; break;
                case 1: flag = "vmg_atton_blue"; break;
            }
            final int reminderState = this.getReminderState();
            String clock = null;
            // A state of -1 adds no clock layer, 0 picks the colored clock, and any positive state
            // picks the gray one.
            if (reminderState >= 0) {
                clock = (reminderState == 0) ? ";vmg_clock_color" : ";vmg_clock_gray";
            }
            final boolean isFavorite = this.isFavorite();
            if (this.isOwned) {
                float fx = 1.28f;
                float fy = 2f;

                // In the format patterns, "%%" prints a literal percent sign, so offsetx=%d%% with
                // 30 becomes offsetx=30%. Floats given to %s print through Float.toString, for
                // example 1.28f as 1.28.
                result =
                        "$user_image;@drawable;" + String.format("vmg_empty_scaleXY=%sf|%sf;", fx, fy) +
                                String.format("%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=%d%%|offsety=5%%;", flag, 2.3650002f, 1.6649601f, 30) +
                                String.format("vmg_favorites_star%s*scaleXY=%sf|%sf*ALIGN=TR|offsetx=%d%%|offsety=5%%;", isFavorite ? "" : "_all_white", 2.635286f, 1.8552413f, -35) +
                                ((clock != null) ? (String.format("%s*scaleXY=%sf|%sf%s", clock, 2.2620952f, 1.5925151f, "*ALIGN=BL|offsetx=80%%|offsety=5%%;")) : "");
            } else {
                float scale = 1.5f;
                result =
                        "$user_image;@drawable;" + String.format("vmg_empty_scale=%sf;", scale) +
                                String.format("%s*scale=1.75f*ALIGN=TL|offsetx=%d%%|offsety=5%%;", flag, 0) +
                                String.format("vmg_favorites_star%s*scale=1.95f*ALIGN=TR|offsetx=%d%%|offsety=5%%;", isFavorite ? "" : "_all_white", 0) +
                                ((clock != null) ? (String.format("%s*scale=1.75f%s", clock, "*ALIGN=BL|offsetx=50%%|offsety=0%%;")) : "");
            }
        }
        return ImageUtils.getDrawableByRef(result);
    }

    /**
     * Unowned rows show endTime when it is positive, else startTime. Owned system rows show 0, and
     * other owned rows show the nesting depth that MarkManager computes for their category.
     */
    public int getCounter() {
        if (!this.isOwned) {
            return (this.endTime > 0) ? this.endTime : this.startTime;
        }
        if (this.isSystem) {
            return 0;
        }
        final Element.Category element = (Element.Category) ElementFactory.byId(this.categoryId, 13);
        return MarkManager.countNestedDepth(element);
    }

    public String getPath() {
        return buildCategoryPath(this.element, this.parentId);
    }

    public CharSequence buildText(float textSize,float w,TextPaint textPaint){
        if (text == null || text.length() == 0) {
            return "";
        }

        // Both paddings scale the shared ImageUtils base sizes and go to every
        // parseFormattedTextWithOptions call below, together with width w, option 3 and textPaint.
        final int paddingTop = (int)(1.0f * ImageUtils.getInstance().baseWidth);
        final int paddingLeft = (int)(1.0f * ImageUtils.getInstance().baseHeight);

        final boolean isFavorited =
                MarkManager.isUserMessageMarked(ownerId, chatId);

        CharSequence result = null;

        // Text that begins with an [attachments]…[/attachments] block is split into the block's
        // description and the comment after it, with leading blank lines removed from the comment.
        if (text.startsWith("[attachments]")) {
            final TextUtils2.StringScanner scanner = new TextUtils2.StringScanner(text);

            scanner.readUntilString("[attachments]");
            String attachmentsDescription =
                    scanner.readUntilString("[/attachments]");

            final String comment =
                    stripLeadingSpaces(scanner.readRest());

            // неизвестно о каких именно вложениях идет речь, поэтому
            // рисуем иконку, но не указываем тип

            if (attachmentsDescription.length() > 0) {
                // imageIndex chooses which character of the leading marker text the picture span
                // covers: index 2 in the favorited prefix, index 0 in the two-space prefix. This
                // places the icon before the comment.
                final int imageIndex = isFavorited ? 2 : 0;
                final String markedExpression =
                        isFavorited
                                ? "[b]>[/b]   "
                                : "  ";
                final SpannableStringBuilder formattedText =
                        (SpannableStringBuilder) TextUtils2.parseFormattedTextWithOptions(
                                String.format("%s%s", markedExpression, comment),
                                w, null, paddingTop, paddingLeft, null, null, 3, textPaint , false
                        );

                result = formattedText;

                // A new mutated copy from the constant state is used, so setting its bounds here
                // does not resize other users of the same drawable.
                final Drawable drawable =
                        ImageUtils.getDrawableByRef("@drawable;vmg_picture").getConstantState().newDrawable().mutate();

                if (drawable != null) {
                    // The square bounds make the icon as tall and as wide as textSize in pixels.
                    drawable.setBounds(0, 0, (int)textSize, (int)textSize);
                    final DrawableSpan imageSpan = new DrawableSpan(drawable, false);
                    ((SpannableStringBuilder)result).setSpan(
                            imageSpan,
                            imageIndex, imageIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    return result;
                }
            } else {
                // вложений нет

                if(isFavorited){
                    return (SpannableStringBuilder) TextUtils2.parseFormattedTextWithOptions(
                                    String.format("[b]>[/b] %s", comment),
                                    w, null, paddingTop, paddingLeft, null, null, 3, textPaint , false
                            );
                }

                // An attachments block with an empty description and no favorite mark returns the
                // comment as a plain string with no formatting or spans.
                return comment;
            }
        }

        final String trimmedText =
                stripLeadingSpaces(text);

        // Text without a leading attachments block is formatted directly; favorited messages get
        // the same bold ">" prefix as above.
        if(isFavorited){
            result = (SpannableStringBuilder) TextUtils2.parseFormattedTextWithOptions(
                    String.format("[b]>[/b] %s", trimmedText),
                    w, null, paddingTop, paddingLeft, null, null, 3, textPaint , false
            );
        }else{
            result = (SpannableStringBuilder) TextUtils2.parseFormattedTextWithOptions(
                    String.format("%s", trimmedText),
                    w, null, paddingTop, paddingLeft, null, null, 3, textPaint , false
            );
        }

        return result;
    }

    /**
     * Returns "Не установлен" ("not set") when there is no reminder, the formatted time for a
     * one-off reminder, and "Периодическое напоминание" ("periodic reminder") when only a period
     * exists.
     */
    public String getReminderText() {
        final boolean hasReminder = this.hasReminder();
        return !hasReminder
                ? "Не установлен"
                : reminderAt > 0
                ? formatDate(reminderAt,true)
                : "Периодическое напоминание";
    }

    /**
     * Returns -1 for system rows, for owned rows with no category or no Element.weights entry, and
     * for unowned rows with no reminder. Owned categories return their weights value. Unowned rows
     * return 1 once the reminder is due and 0 before that.
     */
    public int getReminderState() {
        if (this.isSystem) {
            return -1;
        }
        if (this.isOwned) {
            if (this.categoryId > 0) {
                Element element = (Element.Category) ElementFactory.byId(this.categoryId, 13);
                Integer res = Element.weights.get(element);
                return (res == null) ? -1 : res;
            }
            return -1;
        }
        if (!this.hasReminder()) {
            return -1;
        }
        if (this.isReminderDue()) {
            return 1;
        }
        return 0;
    }

    /**
     * Owned rows are favorite only when their category's id pair is in Element.favoriteIds; a
     * categoryId of 0 or a null lookup gives false. Unowned rows ask MarkManager by owner and
     * chat.
     */
    public boolean isFavorite() {
        if (this.isSystem) {
            return false;
        }
        if (this.isOwned) {
            if (this.categoryId > 0) {
                final Element element = (Element.Category) ElementFactory.byId(this.categoryId, 13);
                return element != null && Element.favoriteIds.contains(element.getIdPair());
            }
            return false;
        }
        return MarkManager.isFavorite(this.ownerId, this.chatId);
    }
}
