/*
 * Converts BBCode-style markup into Android spanned text and turns such spans back into markup.
 * parseWithOptions scans the input for bracketed tags and turns each recognised tag into a BbToken
 * whose position refers to the tag-free text. It then inserts the values of empty url/img tags,
 * pairs each opener with its closer through findMatchingClose, and sets style, link and image
 * spans over the paired ranges. Image tags are gathered as BbTagInfo, turned into spans by
 * createImageSpan, and then wrapped in link spans or cut out. toBbCode reverses the style and link
 * part by mapping the Bb* span subclasses to tag pairs. The lazily created singleton's init loads
 * the theme text size into the two static fields that the size conversions read.
 */
package app.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.TypedValue;

import app.adapter.WebdavResAdapter;

import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import app.ui.ImageSpanHolder;
import app.ui.AppLog;
import app.ui.ViewUtils;
import app.ui.CenteredImageSpan;
import app.ui.ResourceUtils;
import app.ui.DisplayUtils;
import app.ui.BitmapLoader;

import ru.talvovan.app_288000054297.ApplicationCustom;

public class BbCodeParser
{
    /**
     * Created on the first getInstance call; its init fills sizeUnitDp and textSizePx, so the
     * static helpers call getInstance before they read those fields.
     */
    private static BbCodeParser instance;
    
    /**
     * Defaults that initTextSize overwrites with the theme's large text size, in dp here and in
     * pixels in textSizePx; toDisplaySize and fromDisplaySize scale between them.
     */
    private static int sizeUnitDp = 20;
    private static int textSizePx = 40;

    // Типы тегов
    private static final int TAG_BOLD = 0;
    /**
     * Token type codes; parseTag also uses the raw literals 0, 2, 6, 10, 11 and 12, which equal
     * these constants, so the two must stay in step.
     */
    private static final int TAG_ITALIC = 1;
    private static final int TAG_UNDERLINE = 2;
    private static final int TAG_STRIKETHROUGH = 3;
    private static final int TAG_COLOR = 4;
    private static final int TAG_BACKGROUND_COLOR = 5;
    /**
     * Both size kinds share one closing token, which parseTag always creates with type
     * TAG_SIZE_ABSOLUTE; findMatchingClose relies on that.
     */
    private static final int TAG_SIZE_ABSOLUTE = 6;
    private static final int TAG_SIZE_RELATIVE = 7;
    /**
     * Closing url and img tags likewise always carry TAG_URL_WITH_VALUE and TAG_IMAGE, whichever
     * opener kind they end.
     */
    private static final int TAG_URL_WITH_VALUE = 9;
    private static final int TAG_URL_WITHOUT_VALUE = 10;
    private static final int TAG_IMAGE = 11;
    private static final int TAG_IMAGE_WITHOUT_VALUE = 12;
    /**
     * Code and attachment tags are cut out of the text but get no span, because the span switch in
     * parseWithOptions has no case for them.
     */
    private static final int TAG_CODE = 13;
    private static final int TAG_ATTACHMENTS = 14;
    private static final int TAG_ATTACHMENT = 15;

    /**
     * Only getInstance constructs the object, so init runs once for the process's single instance.
     */
    private BbCodeParser() {
    }

    /**
     * Removes the part of span what that lies inside [si, ei) and keeps the outside parts; it
     * returns the same builder it was given. One span object can be attached only once, so when
     * pieces remain on both sides the second setSpan moves the span, and only the right piece
     * survives. For example, a span at 2..10 with si=4 and ei=6 is first set to 2..4 and then
     * moved to 6..10.
     */
    public static SpannableStringBuilder trimSpan(SpannableStringBuilder spannableString, Object what, int si, int ei) {
        // A negative bound means there is no range, so the span is left alone.
        if (si >= 0 && ei >= 0) {
            int spanStart = spannableString.getSpanStart(what);
            int spanEnd = spannableString.getSpanEnd(what);
            // Only a span that truly overlaps [si, ei) is touched, and one that lies wholly inside
            // it is just removed.
            if (spanStart >= 0 && spanEnd >= 0 && (si < spanEnd && ei > spanStart)) {
                int ddt1 = si - spanStart;
                int ddt2 = spanEnd - ei;
                spannableString.removeSpan(what);
                if (ddt1 > 0 || ddt2 > 0) {
                    if (ddt1 > 0) {
                        // The left piece grows with text typed at its start, and the right piece
                        // grows with text typed at its end.
                        spannableString.setSpan(what, spanStart, si, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    if (ddt2 > 0) {
                        spannableString.setSpan(what, ei, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        return spannableString;
    }

    /**
     * Builds markup from an Editable by turning each Bb* span into a pair of tag insertions at the
     * span's start and end, and then inserting all of them into a copy of the plain text. Spans of
     * other classes, including image spans, produce no tags. A null input gives an empty string.
     */
    public static String toBbCode(Editable spannableString) {
        BbCodeParser parser = getInstance();
        StringBuilder stringBuilder = new StringBuilder();
        if (spannableString != null) {
            stringBuilder.append(spannableString.toString());
            // Collected insertions are applied only after sorting, because each insertion shifts
            // every later position.
            List<BbInsertion> insertions = new ArrayList();
            List<Integer> positionsToAdjustForwards = new ArrayList();
            int offset = 0;
            // Spans are read over the whole text, so overlapping and nested spans each yield their
            // own tag pair.
            Object[] spans = spannableString.getSpans(0, spannableString.length(), Object.class);
            if (spans != null && spans.length > 0) {
                for (Object spanObject : spans) {
                    String lineStartTag = "";
                    String tagEnd = "";
                    boolean hasParagraph = false;

                    if (spanObject instanceof BbStyleSpan) {
                        int style = ((BbStyleSpan) spanObject).getStyle();
                        // Style values follow Typeface, so 1 is bold and 2 is italic, and 3, bold
                        // plus italic, is written as both a [b] pair and an [i] pair.
                        if (style == 1) {
                            lineStartTag = "[b]";
                            tagEnd = "[/b]";
                        } else if (style == 2) {
                            lineStartTag = "[i]";
                            tagEnd = "[/i]";
                        } else if (style == 3) {
                            lineStartTag = "[b]";
                            tagEnd = "[/b]";
                            hasParagraph = true;
                        }
                    } else if (spanObject instanceof BbUnderlineSpan) {
                        lineStartTag = "[u]";
                        tagEnd = "[/u]";
                    } else if (spanObject instanceof BbStrikethroughSpan) {
                        lineStartTag = "[s]";
                        tagEnd = "[/s]";
                    } else if (spanObject instanceof BbForegroundColorSpan) {
                        // Masking keeps only the RGB bits, so alpha is dropped; for example
                        // 0x80FF0000 becomes "#FF0000".
                        lineStartTag = String.format("[color=%s]", String.format("#%06X", 0xFFFFFF & ((ForegroundColorSpan) spanObject).getForegroundColor()));
                        tagEnd = "[/color]";
                    } else if (spanObject instanceof BbBackgroundColorSpan) {
                        lineStartTag = String.format("[bgcolor=%s]", String.format("#%06X", 0xFFFFFF & ((BackgroundColorSpan) spanObject).getBackgroundColor()));
                        tagEnd = "[/bgcolor]";
                    } else if (spanObject instanceof BbAbsoluteSizeSpan) {
                        // Converts pixels back to display units; with the defaults 20 and 40, a 40
                        // px span gives round(40*20/40)=20, then round(20*10/20)=10, so the tag is
                        // [size=10].
                        lineStartTag = String.format("[size=%d]", parser.toDisplaySize(((BbAbsoluteSizeSpan) spanObject).getSize()));
                        tagEnd = "[/size]";
                    } else if (spanObject instanceof BbRelativeSizeSpan) {
                        // The proportion is truncated to a whole percent, so 1.5 gives [size=150%]
                        // and 1.257 gives [size=125%].
                        lineStartTag = String.format("[size=%s]", ((int) (((RelativeSizeSpan) spanObject).getSizeChange() * 100.0f)) + "%");
                        tagEnd = "[/size]";
                    } else if (spanObject instanceof BbUrlSpan) {
                        String url = ((URLSpan) spanObject).getURL();
                        lineStartTag = String.format("[url=%s]", url);
                        tagEnd = "[/url]";
                    }

                    // Only spans that mapped to both an opening and a closing tag get insertions.
                    if (lineStartTag.length() > 0 && tagEnd.length() > 0) {
                        // Span offsets refer to the plain text, and the insertion loop later adds
                        // the running offset to them.
                        int spanStart = spannableString.getSpanStart(spanObject);
                        int spanEnd = spannableString.getSpanEnd(spanObject);

                        //***************************************************************************
                        //region Обработка lineStart

                        BbInsertion lineStart = new BbInsertion(spanStart, lineStartTag, false);
                        // Opening tags are marked as not closing, so at equal positions the
                        // comparator places them after any closing tags.
                        insertions.add(lineStart);
                        //endregion

                        //***************************************************************************
                        //region Обработка lineEnd

                        BbInsertion lineEnd = new BbInsertion(spanEnd, tagEnd, true);
                        insertions.add(lineEnd);
                        //endregion

                        if (hasParagraph) {
                            // The italic pair is added after the bold pair at the same positions,
                            // and the stable sort keeps that order, giving "[b][i]text[/b][/i]".
                            BbInsertion paragraphStart = new BbInsertion(spanStart, "[i]", false);
                            insertions.add(paragraphStart);
                            BbInsertion paragraphEnd = new BbInsertion(spanEnd, "[/i]", true);
                            insertions.add(paragraphEnd);
                        }

                    }
                }

                //***************************************************************************
                //region Последовательно вставляем все недостающие теги

                Collections.sort(insertions, new SpanOrderComparator());

                // Insertions run in sorted order, and offset counts the characters already
                // inserted. For "ab" with bold on 0..1 and italic on 1..2, the list becomes
                // (0,[b]), (1,[/b]), (1,[i]), (2,[/i]), which yields "[b]a[/b][i]b[/i]".
                for (BbInsertion insertion : insertions) {
                    String text = insertion.text;
                    stringBuilder.insert(insertion.position + offset, text);
                    offset += text.length();
                }
                //endregion
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Parses with no target size, no preview limit, no text paint, image spans kept, and image
     * links added.
     */
    public static SpannableString parse(CharSequence textSequence, HashSet<String> dataUrlSet) {
        return parseWithOptions(textSequence, dataUrlSet, 0, 0, null, null, -1, null, false, false);
    }

    /**
     * Runs the whole pipeline: strip the tags into a clean string plus tokens, insert the values
     * of empty url/img tags, pair the tokens into spans, then build, link or cut out the image
     * spans. width and height size the image bitmaps, previewLinks caps how many images are
     * loaded, and fileLinks removes image ranges from the text. dataUrlSet and forceLoadUrls are
     * filled with URLs along the way.
     */
    public static SpannableString parseWithOptions(CharSequence textSequence, HashSet<String> dataUrlSet, final int width, final int height, ArrayList<String> forceLoadUrls, String imageUrl, int previewLinks, TextPaint textPaint, boolean compactMode, boolean fileLinks) {
        final BbCodeParser parser = BbCodeParser.getInstance();
        String text = textSequence.toString();

        final StringBuilder stringBuilder = new StringBuilder();

        // 1. Вырезаем лишние теги

        final List<BbToken> tokenList = new ArrayList<>();
        // orig_offset counts the characters of the tags removed so far, brackets included, so a
        // tag's index minus orig_offset is its position in the clean text. For "a[b]c[/b]", [b] at
        // index 1 gets position 1, then orig_offset becomes 3, so [/b] at index 5 gets position 2
        // and the clean text "ac" is bold on 1..2.
        int orig_offset = 0;
        int parsed_offset = 0;
        int attachCount = 0;
        // Each pass copies the literal text before the next '[' and then consumes one bracketed
        // chunk.
        while (parsed_offset < textSequence.length()) {
            int bracket_pos_open = text.indexOf('[', parsed_offset);
            if (bracket_pos_open < 0) {
                stringBuilder.append(text.substring(parsed_offset, textSequence.length()));
                break;
            }
            if (bracket_pos_open > parsed_offset) {
                stringBuilder.append(text.substring(parsed_offset, bracket_pos_open));
            }

            // An unterminated '[' makes the tag data run to the end of the input.
            int bracket_pos_close = text.indexOf(']', bracket_pos_open + 1);
            if (bracket_pos_close < 0) {
                bracket_pos_close = textSequence.length();
            }

            String tag_data = text.substring(bracket_pos_open + 1, bracket_pos_close);
            BbToken token = parser.parseTag(tag_data, bracket_pos_open - orig_offset);
            // Unknown tags stay in the output literally, brackets included, and do not advance
            // orig_offset; Math.min avoids reading past the end when there is no ']'.
            if (token == null) {
                stringBuilder.append(text.substring(bracket_pos_open, Math.min(textSequence.length(), bracket_pos_close + 1)));
            } else {
                tokenList.add(token);
                // Counts image tags with and without a value; a count above zero turns on the
                // image-link and cut-out pass later.
                if (token.type == 12 || token.type == 11) {
                    attachCount++;
                }
                // The 2 accounts for the '[' and ']' removed with the tag data.
                orig_offset += tag_data.length() + 2;
            }

            // Scanning resumes after the closing bracket, or past the end of the input when there
            // was none.
            parsed_offset = bracket_pos_close + 1;
        }

        // 2. Для пустых [url=...] и [img src=...] вставляем значение тега в текст


        for (int index = 0; index < tokenList.size(); index++) {
            BbToken token = tokenList.get(index);
            if ((token.type == TAG_URL_WITH_VALUE || token.type == TAG_IMAGE) && !token.isClosing) {
                int close_index2 = findMatchingClose(index, tokenList);
                if (close_index2 < 0 || close_index2 >= tokenList.size()) {
                    // An opener with no closer gets its value appended only when it sits at the
                    // very end of the text, and the later tokens are not shifted.
                    if (token.position == stringBuilder.length()) {
                        stringBuilder.insert(token.position, token.value);
                    }
                } else if (tokenList.get(close_index2).position == token.position) {
                    stringBuilder.insert(token.position, token.value);
                    int offset_correction = token.value.length();
                    int next = index + 1;
                    while (next < tokenList.size()) {
                        tokenList.get(next).position += offset_correction;
                        next++;
                    }
                }
            }
        }

        // 3. Создаем набор спанов для стилизации текста

        String cleanText = stringBuilder.toString();
        // len is the default end for openers that have no closer, so their span runs to the end of
        // the text.
        int len = cleanText.length();

        // Every span is set on this builder, and all positions from now on refer to the clean
        // text.
        SpannableStringBuilder parsedWithFilteredTags = new SpannableStringBuilder(cleanText);
        // Image ranges are gathered here first and turned into spans only after the free-text
        // check, because that check decides their padding.
        ArrayList<BbTagInfo> tagUrls = new ArrayList<>();
        // Counts only images whose link gets a suffix; ?res: sources are not counted.
        int totalAttachCount = 0;
        for (int i = 0; i < tokenList.size(); i++) {
            BbToken token = tokenList.get(i);
            // Only openers create spans; each matched closer is removed from the list so that a
            // later opener cannot pair with it again.
            if (!token.isClosing) {
                CharacterStyle span = null;
                int closeTagIndex = findMatchingClose(i, tokenList);
                int openPos = tokenList.get(i).position;
                int closePos = len;
                // The closer always lies after i, so removing it leaves the tokens already visited
                // in place.
                if (closeTagIndex > 0 && closeTagIndex > i) {
                    closePos = tokenList.get(closeTagIndex).position;
                    tokenList.remove(closeTagIndex);
                }
                switch (token.type) {
                    case TAG_BOLD: {
                        // parseTag gives this type only the value "b", so the bold style 1 is
                        // used.
                        if (token.value.equals("b")) {
                            span = new BbStyleSpan(1);
                        } else {
                            span = new BbStyleSpan(2);
                        }
                        break;
                    }
                    case TAG_ITALIC: {
                        span = new BbStyleSpan(2);
                        break;
                    }
                    case TAG_UNDERLINE: {
                        span = new BbUnderlineSpan();
                        break;
                    }
                    case TAG_STRIKETHROUGH: {
                        span = new BbStrikethroughSpan();
                        break;
                    }
                    case TAG_COLOR: {
                        // parseColor falls back to black for a missing or unparsable value, so a
                        // bad colour tag still produces a span.
                        span = new BbForegroundColorSpan(parseColor(token.value));
                        break;
                    }
                    case TAG_BACKGROUND_COLOR: {
                        span = new BbBackgroundColorSpan(parseColor(token.value));
                        break;
                    }
                    case TAG_SIZE_ABSOLUTE: {
                        // parseTag has already removed "px"; a non-numeric or non-positive value
                        // gives no span. With the defaults, 10 maps to round(10*20/10)=20 and then
                        // round(20*40/20)=40 px.
                        int spanValue = TextUtils2.parseIntOrDefault(token.value, -1);
                        if (spanValue > 0) {
                            span = new BbAbsoluteSizeSpan(parser.fromDisplaySize(spanValue));
                        }
                        break;
                    }
                    case TAG_SIZE_RELATIVE: {
                        // A percentage becomes a proportion, so 150 gives 1.5; zero, negative or
                        // non-numeric values give no span.
                        int percent = TextUtils2.parseIntOrDefault(token.value, -1);
                        if (percent > 0) {
                            span = new BbRelativeSizeSpan((float) percent / 100.0f);
                        }
                        break;
                    }
                    // Image info is recorded rather than spanned here. For ?res: sources the token
                    // value is empty, so dataUrl is null, and url and source take rawValue, the
                    // path after the prefix. isClosingLink then sends createImageSpan down its
                    // resource-link branch.
                    case TAG_IMAGE: {
                        String url = token.value;
                        String dataUrl = getBase64DataUrl(url);
                        // When an imageUrl is supplied, each ordinary image link gets a suffix
                        // from ImageLinkSuffix.forIndex, keyed by that image's running count.
                        if (!token.hasSource && imageUrl != null) {
                            url = url + ImageLinkSuffix.forIndex(imageUrl, totalAttachCount);
                            SessionManager.logEvent("CLICKEDLINK", "BBCODE_IMG " + token.value + " -> " + url);
                        }
                        BbTagInfo tagInfo = new BbTagInfo();
                        tagInfo.start = openPos;
                        tagInfo.end = closePos;
                        tagInfo.url = token.hasSource ? token.rawValue : url;
                        tagInfo.source = token.hasSource ? token.rawValue : token.value;
                        tagInfo.dataUrl = dataUrl;
                        tagInfo.isClosingLink = token.hasSource;
                        tagUrls.add(tagInfo);
                        if (token.hasSource) {
                            break;
                        }
                        totalAttachCount++;
                        break;
                    }
                    case TAG_URL_WITH_VALUE: {
                        // createUrlSpan returns null for an empty value, and then no span is set.
                        span = createUrlSpan(token.value);
                        break;
                    }
                    case TAG_URL_WITHOUT_VALUE: {
                        // [url]text[/url] uses the enclosed text as its own URL; an empty range
                        // gives no link.
                        if (closePos <= openPos) {
                            break;
                        }
                        // The substring is taken from the builder, which still holds exactly the
                        // clean text at this point.
                        span = createUrlSpan(parsedWithFilteredTags.toString().substring(openPos, closePos));
                        break;
                    }
                    case TAG_IMAGE_WITHOUT_VALUE: {
                        // [img]address[/img] takes the enclosed text as the image address, and
                        // that text becomes the range the image span covers.
                        if (closePos > openPos) {
                            String value = parsedWithFilteredTags.toString().substring(openPos, closePos);
                            String dataUrlValue = getBase64DataUrl(value);
                            String url2 = value;
                            if (imageUrl != null) {
                                url2 = value + ImageLinkSuffix.forIndex(imageUrl, totalAttachCount);
                                SessionManager.logEvent("CLICKEDLINK", "BBCODE_IMG_WITHOUT_VALUE " + value + " -> " + url2);
                            }
                            BbTagInfo tagInfo2 = new BbTagInfo();
                            tagInfo2.start = openPos;
                            tagInfo2.end = closePos;
                            tagInfo2.url = url2;
                            tagInfo2.source = value;
                            tagInfo2.dataUrl = dataUrlValue;
                            tagInfo2.isClosingLink = false;
                            tagUrls.add(tagInfo2);
                            totalAttachCount++;
                            break;
                        } else {
                            break;
                        }
                    }
                }
                // Spans are inclusive at the start and exclusive at the end, so text typed at the
                // start of a range takes its style.
                if (span != null) {
                    parsedWithFilteredTags.setSpan(span, openPos, closePos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // True only when exactly one image tag exists; createImageSpan then pads that single
        // bitmap with addDefaultPadding.
        boolean not_image_text = tagUrls.size() == 1;

        // 3.1 Обработка информации об изображениях

        BbTagInfo info;
        TextRange range;

        ArrayList<TextRange> textRangeList = new ArrayList<>();

        // Starts from the whole text and cuts each image range out, leaving the stretches of
        // ordinary text.
        textRangeList.add(new TextRange(0, parsedWithFilteredTags.length()));
        for (int i = 0; i < tagUrls.size(); i++) {
            info = tagUrls.get(i);
            if (info != null) {
                range = new TextRange(info.start, info.end);
                textRangeList = subtractRange(textRangeList, range);
            }
        }

        // With no images, or with nothing left after the cuts, there are no free-text spans.
        boolean hasFreeTextSpans = ((tagUrls.size() > 0) && (textRangeList.size() > 0));

        if(hasFreeTextSpans)
        {
            hasFreeTextSpans = false;
            for (int i = 0; i < textRangeList.size(); i++) {
                range = textRangeList.get(i);
                // Only a non-empty leftover that starts after position 0 counts as free text. For
                // "abc" followed by an image, the only leftover is 0..3, so none is found.
                if (range.isNonEmpty() && range.start > 0) {
                    hasFreeTextSpans = true;
                    break;
                }
            }
        }

        // True when no such stretch was found, including when there are no images at all; it is
        // passed on as isFirstLoadedImage.
        boolean hasFreeText = !hasFreeTextSpans;

        // Если текста как такового нет, то делаем отступы сверху и снизу.
        int padding = 0;
        // Extra vertical padding is added only when there is no free text and a paint is available
        // to measure.
        if (hasFreeText && textPaint != null) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // The padding is half the magnitude of the font descent, in pixels.
            padding = (int) Math.abs(fontMetrics.descent / 2.0f);
        }

        // 4. Обрабатываем спаны для изображений

        int dotsDrawableWidth = -1;
        // Images are spanned in token order, so i is each image's index for the preview limit and
        // the odd/even offsets.
        for (int i = 0; i < tagUrls.size(); i++) {
            info = tagUrls.get(i);
            if (info != null)
            {
                range = new TextRange(info.start, info.end);
                textRangeList = subtractRange(textRangeList, range);

                // The 5 dp width is converted once, on the first image, and reused for the dots
                // bitmap and the border offsets.
                if (dotsDrawableWidth == -1) {
                    Context context = ApplicationCustom.getAppContext();
                    dotsDrawableWidth = ViewUtils.dpToPx(5.0f, context);
                }
                // The paint's text size, in whole pixels, sizes the file-type icons; without a
                // paint it is 0.
                int paintSize = 0;
                if(textPaint != null) {
                    paintSize = (int)textPaint.getTextSize();
                }
                // Each image range gets its span from createImageSpan with the flags and paddings
                // worked out above.
                Object imgSpan = createImageSpan(info.url, info.dataUrl, info.isClosingLink, dataUrlSet, width, height, i, previewLinks, forceLoadUrls, info.source, not_image_text, hasFreeText, padding, compactMode, dotsDrawableWidth, paintSize);
                parsedWithFilteredTags.setSpan(imgSpan, info.start, info.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        // Runs only when image tags were seen. It makes each image clickable or, with fileLinks,
        // cuts it out.
        if (attachCount > 0) {
            int end = parsedWithFilteredTags.length();
            // Only spans of type BbImageSpan are visited; spans without a source string are
            // skipped below.
            for (BbImageSpan span : parsedWithFilteredTags.getSpans(0, end, BbImageSpan.class))
            {
                if (span != null) {
                    String imgUrl = span.getSource();
                    if(!TextUtils2.isBlank(imgUrl))
                    {
                        SessionManager.logEvent("CLICKEDLINK", "BBCODE parse -> " + imgUrl);
                        int spanStart = parsedWithFilteredTags.getSpanStart(span);
                        int spanEnd = parsedWithFilteredTags.getSpanEnd(span);
                        String realUrl = null;
                        // Link spans over the image are trimmed off its range. The last one's URL
                        // is kept and appended as an "|under_url=" marker, which createImageSpan
                        // strips again when it derives the image address.
                        BbUrlSpan[] urlSpans = parsedWithFilteredTags.getSpans(spanStart, spanEnd, BbUrlSpan.class);
                        if (urlSpans != null && urlSpans.length > 0) {
                            for (BbUrlSpan span2 : urlSpans) {
                                realUrl = span2.getURL();
                                SessionManager.logEvent("CLICKEDLINK", "BBCODE parse -> realUrl " + realUrl);
                                parsedWithFilteredTags = trimSpan(parsedWithFilteredTags, span2, spanStart, spanEnd);
                            }
                        }
                        if (realUrl != null) {
                            imgUrl += "|under_url=" + realUrl + ";";
                        }
                        // Unless images are being removed, the image range becomes a link flagged
                        // isImageLink that carries the image source plus any marker.
                        if (!fileLinks) {
                            SessionManager.logEvent("CLICKEDLINK", "BBCODE parse -> imgUrl " + imgUrl);
                            BbUrlSpan bbUrlSpan = createUrlSpan(imgUrl);
                            bbUrlSpan.isImageLink = true;
                            parsedWithFilteredTags.setSpan(bbUrlSpan, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }

            // Вырезаем изображения вместе с их текстом
            if (fileLinks) {
                // The spans are queried again on every pass because each replace shortens the text
                // and shifts the remaining spans; the loop ends once no BbImageSpan is left.
                for (int end2 = parsedWithFilteredTags.length(); ; end2 = parsedWithFilteredTags.length()) {
                    BbImageSpan[] spanArr = parsedWithFilteredTags.getSpans(0, end2, BbImageSpan.class);
                    if (spanArr == null || spanArr.length <= 0) {
                        break;
                    }
                    // The first span returned is removed together with the text it covers.
                    BbImageSpan lastSpan = spanArr[0];
                    if (lastSpan != null) {
                        int start2 = parsedWithFilteredTags.getSpanStart(lastSpan);
                        int end3 = parsedWithFilteredTags.getSpanEnd(lastSpan);
                        parsedWithFilteredTags.removeSpan(lastSpan);
                        parsedWithFilteredTags.replace(start2, end3, "");
                    }
                }
            }
            SessionManager.logEvent("CLICKEDLINK", "totalContent -> " + textSequence);

        }
        // TextUtils2.linkify runs last, over the final text with its images removed or linked.
        TextUtils2.linkify(parsedWithFilteredTags);
        // Returns a SpannableString built from the builder's text and spans.
        return SpannableString.valueOf(parsedWithFilteredTags);
    }

    /**
     * Passing fileLinks as true removes every image range, text included, once image tags are
     * present.
     */
    public static SpannableString parseWithoutImageSpans(CharSequence textSequence, HashSet<String> dataUrlSet) {
        return parseWithOptions(textSequence, dataUrlSet, 0, 0, null, null, -1, null, false, true);
    }

    /**
     * Holds one image range in clean-text positions, the address used to build its span, the raw
     * source for forceLoadUrls, an inline data URL if there is one, and isClosingLink, which is
     * true for ?res: sources.
     */
    public static class BbTagInfo {
        boolean isClosingLink;
        String dataUrl;
        int end;
        String source;
        int start;
        String url;
    }

    /**
     * A half-open range [start, end) in clean-text positions.
     */
    public static class TextRange {
        int end;
        int start;

        /**
         * Reversed bounds are swapped, so start never exceeds end.
         */
        public TextRange(int start, int end) {
            this.start = Math.min(start, end);
            this.end = Math.max(start, end);
        }

        public boolean isNonEmpty() {
            return this.end - this.start > 0;
        }
    }

    /**
     * Returns a new list holding the parts of each range in the first list that the second range
     * does not cover; empty ranges are dropped. For example, [0,10) minus [3,5) gives [0,3) and
     * [5,10), and [0,10) minus [8,12) gives [0,8). A null first list or a null or empty second
     * range returns the first list itself.
     */
    public static ArrayList<TextRange> subtractRange(ArrayList<TextRange> textRangeList1, TextRange textRange2) {
        ArrayList<TextRange> textRangeList2 = new ArrayList<>();
        if (textRangeList1 != null && textRange2 != null && textRange2.isNonEmpty()) {
            int i1Count = textRangeList1.size();
            for (int i1 = 0; i1 < i1Count; i1++) {
                try {
                    TextRange textRange4 = textRangeList1.get(i1);
                    if (textRange4 != null && textRange4.isNonEmpty()) {
                        // A range that does not overlap is kept as it is.
                        if (textRange2.end <= textRange4.start || textRange2.start >= textRange4.end) {
                            textRangeList2.add(textRange4);
                        } else {
                            boolean endsInside = true;
                            // If the cut starts before the range, nothing remains on the left; if
                            // it ends past the range, nothing remains on the right.
                            boolean startsInside = textRange2.start >= textRange4.start;
                            if (textRange2.end > textRange4.end) {
                                endsInside = false;
                            }
                            int leftRangeLength = startsInside ? textRange2.start - textRange4.start : 0;
                            int rightRangeLength = endsInside ? textRange4.end - textRange2.end : 0;
                            if (leftRangeLength > 0) {
                                textRangeList2.add(new TextRange(textRange4.start, textRange4.start + leftRangeLength));
                            }
                            if (rightRangeLength > 0) {
                                textRangeList2.add(new TextRange(textRange4.end - rightRangeLength, textRange4.end));
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            return textRangeList1;
        }
        return textRangeList2;
    }

    /**
     * Orders insertions by ascending position and puts nulls last; at equal positions a closing
     * tag comes before an opening tag, so one span closes before the next opens.
     */
    private static final class SpanOrderComparator implements Comparator<BbInsertion> {
        @Override
        public int compare(BbInsertion sub0, BbInsertion sub1) {
            if (sub0 == null && sub1 == null) {
                return 0;
            }
            if (sub1 == null) {
                return -1;
            }
            if (sub0 == null) {
                return 1;
            }
            // With equal positions and equal kinds it returns 0, so the stable sort keeps their
            // insertion order.
            if (sub0.position == sub1.position) {
                return sub0.isClosing != sub1.isClosing ? (sub1.isClosing ? 1 : -1) : 0;
            }
            return sub0.position - sub1.position;
        }
    }

    /**
     * One recognised tag: position is where it falls in the clean text, and step 2 can shift it;
     * type is one of the TAG_ codes; isClosing marks an end tag.
     */
    private static class BbToken {
        boolean hasSource;
        boolean isClosing;
        int position;
        /**
         * Keeps the value as first passed in; for ?res: images value is later cleared and rawValue
         * holds the path.
         */
        String rawValue;
        int type;
        String value;

        public BbToken(int offset, boolean isClosing, int type, String value) {
            this.position = offset;
            this.isClosing = isClosing;
            this.type = type;
            this.value = value;
            this.hasSource = false;
            this.rawValue = value;
        }
    }

    /**
     * Matches the text inside one pair of brackets exactly and case-sensitively, returning a token
     * at orig_offset, which is already a clean-text position, or null for anything unknown.
     */
    public static BbToken parseTag(String tagData, final int orig_offset) {
        BbCodeParser parser = BbCodeParser.getInstance();
        // An empty "[]" is not a tag and stays in the text.
        if (tagData.length() == 0) {
            return null;
        }
        if (tagData.equals("b")) {
            return new BbToken(orig_offset, false, 0, "b");
        }
        if (tagData.equals("/b")) {
            return new BbToken(orig_offset, true, 0, "b");
        }
        if (tagData.equals("u")) {
            return new BbToken(orig_offset, false, 2, "u");
        }
        if (tagData.equals("/u")) {
            return new BbToken(orig_offset, true, 2, "u");
        }
        if (tagData.equals("i")) {
            return new BbToken(orig_offset, false, 1, "i");
        }
        if (tagData.equals("/i")) {
            return new BbToken(orig_offset, true, 1, "i");
        }
        if (tagData.equals("s")) {
            return new BbToken(orig_offset, false, 3, "s");
        }
        if (tagData.equals("/s")) {
            return new BbToken(orig_offset, true, 3, "s");
        }
        // A trailing "%" makes the size relative and is removed; otherwise every "px" is removed.
        // So "size=12px" gives "12" and "size=150%" gives "150".
        if (tagData.startsWith("size=")) {
            String value = tagData.substring(5);
            int absolute;
            String s = "px";
            if (value.endsWith("%")) {
                absolute = TAG_SIZE_RELATIVE;
                s = "%";
            } else {
                absolute = TAG_SIZE_ABSOLUTE;
            }
            // replace removes every occurrence, not only a suffix, and trim removes the
            // surrounding spaces.
            value = value.replace(s, "").trim();
            return new BbToken(orig_offset, false, absolute, value);
        }
        // Closing size, colour and background tags keep their tag text as the value, which nothing
        // reads afterwards.
        if (tagData.equals("/size")) {
            return new BbToken(orig_offset, true, 6, "/size");
        }
        if (tagData.startsWith("color=")) {
            return new BbToken(orig_offset, false, 4, tagData.substring(6));
        }
        if (tagData.equals("/color")) {
            return new BbToken(orig_offset, true, 4, "/color");
        }
        if (tagData.startsWith("bgcolor=")) {
            return new BbToken(orig_offset, false, 5, tagData.substring(8));
        }
        if (tagData.equals("/bgcolor")) {
            return new BbToken(orig_offset, true, 5, "/bgcolor");
        }
        // hasSource stays true only for img src values that start with "?res:".
        boolean hasSource = true;
        String value = "";
        int tagType = -1;
        // Only "url" and "url=..." are tags; "urlx" or "url " give null and stay literal.
        if (tagData.startsWith("url")) {
            if (tagData.equals("url")) {
                tagType = 10;
            } else if (tagData.startsWith("url=")) {
                tagType = TAG_URL_WITH_VALUE;
                value = tagData.substring(4);
            } else {
                value = null;
            }
            if (tagType < 0 || value == null) {
                return null;
            }
            BbToken token = new BbToken(orig_offset, false, tagType, value);
            return token;
        }
        // "img" alone gives the no-value type. Data containing "src=" gives TAG_IMAGE with
        // everything after the first "src=". Any other img data leaves tagType at -1 and returns
        // null.
        if (tagData.startsWith("img")) {
            if (tagData.equals("img")) {
                tagType = 12;
                value = "";
                hasSource = false;
            } else if (tagData.contains("src=")) {
                tagType = TAG_IMAGE;
                value = tagData.substring(tagData.indexOf("src=") + 4);
                // The prefix is checked before the quotes are removed, so only an unquoted ?res:
                // source keeps hasSource; "src=?res:x" gives the path "x".
                if (value.startsWith("?res:")) {
                    value = value.substring(5);
                } else {
                    hasSource = false;
                }
                // Every double quote is removed, so src="a.png" gives a.png.
                value = value.replace("\"", "");
            } else {
                hasSource = false;
            }
            if (tagType < 0 || value == null) {
                return null;
            }
            BbToken token2 = new BbToken(orig_offset, false, tagType, value);
            token2.hasSource = hasSource;
            // For resource sources value is cleared, which makes step 2 insert nothing; rawValue
            // still holds the path.
            if (hasSource) {
                token2.value = "";
            }
            return token2;
        } else if (tagData.startsWith("/img")) {
            return new BbToken(orig_offset, true, TAG_IMAGE, "/img");
        } else {
            if (tagData.equals("/url")) {
                return new BbToken(orig_offset, true, TAG_URL_WITH_VALUE, "/url");
            }
            // These use startsWith, so "code=java" and "/code x" are recognised too.
            if (tagData.startsWith("code")) {
                return new BbToken(orig_offset, false, TAG_CODE, "");
            }
            if (tagData.startsWith("/code")) {
                return new BbToken(orig_offset, true, TAG_CODE, "");
            }
            if (tagData.equals("attachments")) {
                return new BbToken(orig_offset, false, TAG_ATTACHMENTS, "");
            }
            if (tagData.equals("/attachments")) {
                return new BbToken(orig_offset, true, TAG_ATTACHMENTS, "");
            }
            if (tagData.equals("attachment")) {
                return new BbToken(orig_offset, false, TAG_ATTACHMENT, "");
            }
            if (tagData.equals("/attachment")) {
                return new BbToken(orig_offset, true, TAG_ATTACHMENT, "");
            }
        }
        return null;
    }

    /**
     * Converts pixels to display units, rounding to a whole unit first: with the defaults, 40 px
     * gives round(40*20/40)=20 and then round(20*10/20)=10.
     */
    public static int toDisplaySize(int size) {
        getInstance();
        float unit = sizeUnitDp;
        // The display scale sets 10 to one sizeUnitDp step, so 10 maps back to textSizePx.
        return Math.round(Math.round(size * unit / textSizePx) * 10.0f / unit);
    }

    /**
     * The inverse of toDisplaySize: with the defaults, 15 gives round(15*20/10)=30 and then
     * round(30*40/20)=60 px.
     */
    public static int fromDisplaySize(int dispSz) {
        getInstance();
        float unit = sizeUnitDp;
        float textSize = textSizePx;
        return Math.round(Math.round(dispSz * unit / 10.0f) * textSize / unit);
    }

    /**
     * Decodes the bytes after the first "base64," marker into a Bitmap; blank input or a missing
     * marker gives null, and a decode exception is logged and also gives null.
     */
    public static Bitmap getBitmapFromBase64(String base64Data) {
        if (TextUtils2.isBlank(base64Data)) {
            return null;
        }
        int offs = base64Data.indexOf("base64,");
        if (offs < 0) {
            return null;
        }
        Bitmap bmp = null;
        try {
            // The 7 skips the length of "base64,".
            byte[] bytes = Base64.decode(base64Data.substring(offs + 7), Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            AppLog.logError("BBCODE", "except getBitmapFromBase64Data data:" + base64Data);
        }
        return bmp;
    }

    /**
     * Finds the closer that balances the opener at openTagIndex by counting nested openers of the
     * same family. For b, b, /b, /b starting at 0, the second b raises the count to 1, the first
     * /b is consumed by it, and the second /b, at index 3, is returned. It returns -1 for a
     * closing token or when no closer balances.
     */
    private static int findMatchingClose(int openTagIndex, List<BbToken> tagList) {
        if (tagList != null && tagList.size() > 0) {
            if (openTagIndex >= 0 && openTagIndex < tagList.size()) {
                int nestedOpenCount;
                BbToken openToken = tagList.get(openTagIndex);
                if (!openToken.isClosing) {
                    int index = openTagIndex + 1;
                    nestedOpenCount = 0;
                    int closeCount = 0;
                    while (index < tagList.size()) {
                        BbToken next = tagList.get(index);
                        boolean isMatchingClose = false;
                        boolean isNestedOpen = false;
                        // Size, url and img openers of either kind accept the single closer type
                        // that parseTag gives their family; other tags need the same type.
                        if (next.isClosing) {
                            switch (openToken.type) {
                                case TAG_SIZE_ABSOLUTE:
                                case TAG_SIZE_RELATIVE:
                                    isMatchingClose = next.type == TAG_SIZE_ABSOLUTE;
                                    break;
                                case TAG_URL_WITHOUT_VALUE:
                                case TAG_URL_WITH_VALUE:
                                    isMatchingClose = next.type == TAG_URL_WITH_VALUE;
                                    break;
                                case TAG_IMAGE_WITHOUT_VALUE:
                                case TAG_IMAGE:
                                    isMatchingClose = next.type == TAG_IMAGE;
                                    break;
                                default:
                                    if (next.type == openToken.type) {
                                        isMatchingClose = true;
                                    }
                                    break;
                            }
                        } else {
                            // For TAG_URL_WITHOUT_VALUE or TAG_IMAGE_WITHOUT_VALUE openers, only
                            // openers of that exact type count as nested.
                            switch (openToken.type) {
                                case TAG_SIZE_ABSOLUTE:
                                case TAG_SIZE_RELATIVE:
                                    isNestedOpen = next.type == TAG_SIZE_ABSOLUTE || next.type == TAG_SIZE_RELATIVE;
                                    break;
                                case TAG_URL_WITH_VALUE:
                                    isNestedOpen = next.type == TAG_URL_WITH_VALUE || next.type == TAG_URL_WITHOUT_VALUE;
                                    break;
                                case TAG_IMAGE:
                                    isNestedOpen = next.type == TAG_IMAGE || next.type == TAG_IMAGE_WITHOUT_VALUE;
                                    break;
                                default:
                                    if (next.type == openToken.type) {
                                        isNestedOpen = true;
                                    }
                                    break;
                            }
                        }
                        // A closer is returned only once it outnumbers the nested openers seen
                        // before it; otherwise it is counted against them.
                        if (isMatchingClose) {
                            if (closeCount == nestedOpenCount) {
                                return index;
                            }
                            closeCount++;
                        }
                        if (isNestedOpen) {
                            nestedOpenCount++;
                        }
                        index++;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Uses Color.parseColor, which accepts "#RRGGBB", "#AARRGGBB" and colour names; null or
     * anything it rejects gives opaque black.
     */
    public static int parseColor(String color) {
        getInstance();
        int result = Color.parseColor("#000000");
        if (color != null) {
            try {
                result = Color.parseColor(color);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns the value with its quotes removed when it starts with "data:" and contains "base64,"
     * after the first character; otherwise it returns null, also for blank input.
     */
    public static String getBase64DataUrl(String data) {
        if (TextUtils2.isBlank(data)) {
            return null;
        }
        data = data.replace("\"", "");
        // Both checks are made after quote removal, so a quoted data URL still qualifies.
        if (!data.startsWith("data:") || data.indexOf("base64,") <= 0) {
            return null;
        }
        return data;
    }

    /**
     * Draws the dots drawable into a square ARGB bitmap whose side is drawableWidth, or the
     * drawable's intrinsic width when that is not positive.
     */
    private static Bitmap createDotsBitmap(int drawableWidth) {
        Drawable dots = ResourceUtils.getDrawableByRef("@drawable;vmg_dots_bottom");
        // createImageSpan passes its height here, which parse leaves at 0, so the intrinsic width
        // is used then.
        if (drawableWidth <= 0) {
            drawableWidth = dots.getIntrinsicWidth();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawableWidth, drawableWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Drawing a mutated copy keeps setBounds off the drawable state shared with other users.
        dots = dots.getConstantState().newDrawable().mutate();
        dots.setBounds(0, 0, drawableWidth, drawableWidth);
        dots.draw(canvas);

        return bitmap;
    }

    /**
     * Builds the span for one image range through one of three paths. An inline data URL becomes a
     * decoded bitmap or a broken-image placeholder. A ?res: source becomes a file-type icon or a
     * placeholder. Any other address loads a bitmap through BitmapLoader, subject to the preview
     * limit and the sizing flags. It returns null when the data branch fails, when no address
     * remains, or when the ordinary branch throws.
     */
    private static Object createImageSpan(String imgUrl, String base64DataUrl, boolean isResourceLink, HashSet<String> dataUrlSet, final int width, int height, int imgNum,
                                          int previewImages, ArrayList<String> forceLoadUrls, String source, boolean not_image_text, boolean isFirstLoadedImage, int padding,
                                          boolean compactMode, int dotsDrawableWidth, int textSize) {
        BbCodeParser parser = BbCodeParser.getInstance();

        // A data URL takes priority over every other path, whatever the address.
        if (base64DataUrl != null) {
            //region Обработка Base64 изображения
            try {
                Bitmap confBmp = parser.getBitmapFromBase64(base64DataUrl);
                Drawable drawable;

                // An undecodable payload yields a broken-image drawable rather than no span.
                if (confBmp == null) {
                    drawable = ResourceUtils.makeBrokenImage(base64DataUrl, 24);
                } else {
                    drawable = new BitmapDrawable(ResourceUtils.getResources2(), confBmp);
                }
                if (drawable != null) {
                    // A mutated copy lets each span set its own bounds without changing other
                    // drawables built from the same state.
                    drawable = drawable.getConstantState().newDrawable().mutate();
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }

                return new BbImageSpan(drawable, 0);

            } catch (Exception e) {
                AppLog.logError("BBCODE", "except getImgSpanFromString data:" + base64DataUrl);
            }
            //endregion
            return null;
        } else if (isResourceLink) {
            //region НЕ изображение (а, например, другая вложения)
            if (imgUrl != null && imgUrl.length() > 0 && imgUrl.startsWith("ext=")) {

                // The text after "ext=" becomes a dotted extension for the icon lookup. "ext=pdf"
                // gives ".pdf", while "ext=x", of length 5, gives an empty name.
                String drawableRef = "@drawable;" + WebdavResAdapter.iconForFileName( imgUrl.length() > 5 ? String.format(".%s", imgUrl.substring(4)) : "");

                Drawable fileTypeIcon = ResourceUtils.getDrawableByRef(drawableRef);
                if (fileTypeIcon != null) {
                    fileTypeIcon = fileTypeIcon.getConstantState().newDrawable().mutate();
                    // File icons are scaled to a square the size of the text, so they sit in line
                    // with it.
                    fileTypeIcon.setBounds(0, 0, textSize, textSize);
                }
                return new CenteredImageSpan(fileTypeIcon, false);
            }

            // Any other resource link shows a broken-image drawable sized to the text.
            Drawable imgSpan = ResourceUtils.makeBrokenImage(base64DataUrl, textSize);
            if (imgSpan != null) {
                imgSpan = imgSpan.getConstantState().newDrawable().mutate();
                imgSpan.setBounds(0, 0, imgSpan.getIntrinsicWidth(), imgSpan.getIntrinsicHeight());
            }

            return new BbImageSpan(imgSpan, 0);
            //endregion
        } else {
            //region Обработка обычное изображение
            String imageUrl = null;
            // Strips one leading and one trailing quote, the "?res:" prefix, the remaining quotes,
            // the viewer-info suffix and the "|under_url=" marker, then trims. So
            // "\"a.png|under_url=b;\"" becomes a.png.
            if (imgUrl != null && imgUrl.length() > 0) {
                String temp = imgUrl;
                if (temp.startsWith("\"") | temp.startsWith("'")) {
                    temp = temp.substring(1);
                }
                if (temp.endsWith("\"") | temp.endsWith("'")) {
                    temp = temp.substring(0, temp.length() - 1);
                }
                if (temp.startsWith("?res:")) {
                    temp = temp.substring(5);
                }
                temp = temp.replace("\"", "");

                int idx = temp.indexOf("||BimViewerInfo:");
                if (idx >= 0) {
                    temp = temp.substring(0, idx);
                }
                idx = temp.indexOf("|under_url=");
                if (idx >= 0) {
                    temp = temp.substring(0, idx);
                }
                temp = temp.trim();
                imageUrl = temp;
            }

            // When BitmapLoader.canLoad reports false, the low-resolution variant from
            // getMiniatureUrl is used instead.
            if (!BitmapLoader.canLoad(null, imageUrl)) {
                imageUrl = BbCodeParser.getMiniatureUrl(imageUrl);
            }

            // A missing or empty address gives no span.
            if (imageUrl == null) {
                return null;
            }

            SessionManager.logEvent("IMGMINI", TextUtils2.defaultIfNull(imageUrl, "(null)"));

            boolean previewThisImage = true;
            boolean showDotsImage = false;
            // A positive previewImages shows images with index below it, a dots bitmap at exactly
            // that index, and a 1x1 empty drawable after it. With 3, images 0 to 2 are shown, 3
            // shows dots, and 4 onwards are empty; parse passes -1, so all are shown.
            boolean restrictImageCount = (previewImages > 0);
            if (restrictImageCount) {
                previewThisImage = (imgNum < previewImages);
                showDotsImage = (imgNum == previewImages);
            }

            Bitmap bitmap;
            try {

                Drawable drawable = null;
                // Only shown images and the dots image are built; the rest skip loading.
                if (previewThisImage || showDotsImage) {
                    if (showDotsImage) {
                        // The dots are drawn as a square of side height.
                        bitmap = createDotsBitmap(height);
                    } else {
                        // The raw source of each image that is loaded is recorded for the caller.
                        if (forceLoadUrls != null && source != null) {
                            forceLoadUrls.add(source);
                        }
                        bitmap = BitmapLoader.load(null, imageUrl);
                    }
                    if (bitmap != null) {
                        Bitmap bitmap1 = null;
                        // With a target size, one of three framings is chosen: default padding for
                        // a single image, a fitted frame for capped previews, or a border with
                        // alternating offsets otherwise.
                        if (width > 0 && height > 0) {
                            if (not_image_text) {
                                bitmap1 = ResourceUtils.addDefaultPadding(bitmap, width, height);
                            } else if (restrictImageCount) {
                                // The vertical padding is 5% of the height, so 200 px gives 10 px
                                // on one side and 20 px on the other.
                                int verticalPadding = ((int) (((float) height) * 0.05f));
                                bitmap1 = ResourceUtils.fitWithPadding(bitmap, height, width, verticalPadding, 2 * verticalPadding);
                            } else {
                                // Even and odd images get mirrored horizontal offsets of half the
                                // dots width, so with 10 px an even image gets 0 and 5 and an odd
                                // one gets 5 and 0.
                                int paddingHalf = dotsDrawableWidth / 2;
                                int oddOffset = imgNum % 2 == 0 ? 0 : dotsDrawableWidth / 2;
                                int evenOffset = imgNum % 2 == 0 ? dotsDrawableWidth / 2 : 0;
                                // When there is no free text, the frame grows by twice the font
                                // padding and each side by the padding.
                                if (isFirstLoadedImage && padding >= 0) {
                                    height += (2 * padding);
                                    paddingHalf += padding;
                                }
                                bitmap1 = ResourceUtils.addBorder2(bitmap, width, height, oddOffset, evenOffset, paddingHalf, paddingHalf, -1, true);
                            }
                        } else {
                            Context context = ApplicationCustom.getAppContext();
                            // Without a target size, the bitmap is fitted into a 140 dp square for
                            // local images and a 50 dp square for others.
                            int size = ViewUtils.dpToPx(BbCodeParser.isLocalImage(imageUrl) ? 140 : 50, context);
                            bitmap1 = ResourceUtils.fitInside(bitmap, size, size);
                        }

                        drawable = new BitmapDrawable(ResourceUtils.getResources2(), bitmap1);
                    } else {
                        // An image that gave no bitmap has its address added to dataUrlSet, so the
                        // caller learns which addresses lacked one.
                        if (dataUrlSet != null) {
                            dataUrlSet.add(imageUrl);
                        }
                        // A loading placeholder stands in for the missing bitmap and is framed to
                        // the target size when one is given.
                        drawable = ResourceUtils.getDrawableByRef("@drawable;vmg_empty;vmg_ic_img_loading");
                        if(width > 0 && height > 0) {
                            Bitmap bitmap1 = ResourceUtils.toBitmap(drawable, "vmg_ic_img_loading", true);
                            bitmap1 = ResourceUtils.addDefaultBorder(bitmap1, width, height);
                            drawable = new BitmapDrawable(ResourceUtils.getResources2(), bitmap1);
                        }
                    }

                    if (drawable != null) {
                        drawable = drawable.getConstantState().newDrawable().mutate();
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    }
                } else {
                    // Images past the preview limit still get a span, so their text stays covered.
                    drawable = ResourceUtils.createEmptyDrawable(1, 1);
                }

                // The holder keeps the original imgUrl, markers included, not the cleaned address.
                return new ImageSpanHolder(drawable, imgUrl);

            } catch (Exception e) {
                AppLog.logException(e);
            }

            return null;
            //endregion
        }
    }

    /**
     * Finds the last "_x3_", otherwise the last "_x2_", otherwise the last "_x1_", all
     * case-insensitively. For x3 or x2 it replaces the text from the marker up to the next dot
     * with "_X3_low" or "_X2_low", so "pic_x2_big.jpg" becomes "pic_X2_low.jpg". An x1 match, no
     * marker, no dot after the marker, or null or empty input returns the URL unchanged.
     */
    public static String getMiniatureUrl(String url) {
        boolean isX3 = false;
        boolean isX2 = false;
        int indexOfLast = -1;
        try {
            if (url != null) {
                if (url.length() != 0) {
                    String original = url;
                    String lower = original.toLowerCase();
                    // The search runs on the lowercased copy, while the result is cut from the
                    // original, which has the same indices.
                    indexOfLast = lastIndexOf(lower, "_x3_");
                    if (indexOfLast >= 0) {
                        isX3 = true;
                    } else {
                        isX3 = false;
                        isX2 = false;
                    }
                    if (!isX3) {
                        indexOfLast = lastIndexOf(lower, "_x2_");
                        if (indexOfLast >= 0) {
                            isX2 = true;
                        } else {
                            indexOfLast = lastIndexOf(lower, "_x1_");
                            isX2 = false;
                        }
                    }
                    // An "_x1_" match is found but never rewritten.
                    if (indexOfLast >= 0) {
                        int indexOfDot = original.indexOf(".", indexOfLast);
                        if (indexOfDot >= 0 && (isX3 || isX2)) {
                            return String.format("%s%s%s%s", original.substring(0, indexOfLast), isX3 ? "_X3_" : "_X2_", "low", original.substring(indexOfDot));
                        }
                    }
                    return url;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("BBCODE", "miniatureImgUrl err url=\"" + url + "\"");
        }
        return url;
    }

    /**
     * Rewrites the same markers as getMiniatureUrl, but to a preview size. With a screen size
     * class of 1 or more, x3 gets "high" and x2 gets "medium"; on smaller screens both get
     * "medium". So "p_x3_a.jpg" becomes "p_X3_high.jpg" on a large screen and "p_X3_medium.jpg" on
     * a small one.
     */
    public static String getPreviewUrl(String url) {
        boolean isX3 = false;
        boolean isX2 = false;
        int indexOfLast = -1;
        try {
            if (url != null) {
                if (url.length() != 0) {
                    String lower = url.toLowerCase();
                    indexOfLast = lastIndexOf(lower, "_x3_");
                    if (indexOfLast >= 0) {
                        isX3 = true;
                    } else {
                        isX2 = false;
                        isX3 = false;
                    }
                    if (!isX3) {
                        indexOfLast = lastIndexOf(lower, "_x2_");
                        if (indexOfLast >= 0) {
                            isX2 = true;
                        } else {
                            indexOfLast = lastIndexOf(lower, "_x1_");
                        }
                    }
                    if (indexOfLast >= 0) {
                        int indexOfDot = url.indexOf(".", indexOfLast);
                        if (indexOfDot >= 0) {
                            if (isX3 || isX2) {
                                // Screen size decides the quality only here; getPreviewUrlSimple
                                // ignores it.
                                if (DisplayUtils.getScreenSizeClass() >= 1) {
                                    if (isX3) {
                                        return url.substring(0, indexOfLast) + "_X3_" + "high" + url.substring(indexOfDot);
                                    }
                                    return url.substring(0, indexOfLast) + "_X2_" + "medium" + url.substring(indexOfDot);
                                }
                                return url.substring(0, indexOfLast) + (isX3 ? "_X3_" : "_X2_") + "medium" + url.substring(indexOfDot);
                            }
                        }
                    }
                    return url;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("BBCODE", "previewImgUrl err url=\"" + url + "\"");
        }
        return url;
    }

    /**
     * Creates the instance on first use and runs init once, which loads the theme text sizes.
     */
    public static BbCodeParser getInstance() {
        if (instance == null) {
            instance = new BbCodeParser();
            instance.init();
        }
        return instance;
    }

    /**
     * Returns the start of the last occurrence of searchStr in str, or -1; null or empty arguments
     * give -1. Only searchStr is lowercased, so callers pass an already lowercased str.
     */
    public static int lastIndexOf(String str, String searchStr) {
        if (str == null || str.length() == 0 || (searchStr == null || searchStr.length() == 0)) {
            return -1;
        }
        // Searching again from one past each hit also finds overlapping matches.
        String lwStr = searchStr.toLowerCase();
        int searchIndex = str.indexOf(lwStr);
        int lastIndex = -1;
        while (searchIndex >= 0) {
            lastIndex = searchIndex;
            searchIndex = str.indexOf(lwStr, searchIndex + 1);
        }
        return lastIndex;
    }

    /**
     * Like getPreviewUrl without the screen check: an x3 marker always becomes "_X3_high", an x2
     * marker "_X2_medium", and anything else is returned unchanged.
     */
    public static String getPreviewUrlSimple(String url) {
        boolean isX3 = true;
        boolean isX2 = false;
        try {
            if (url != null) {
                if (url.length() != 0) {
                    String original = url;
                    String lower = original.toLowerCase();
                    // isX3 starts true and stays true only when "_x3_" is found; otherwise both
                    // flags are cleared and x2 is tried.
                    int idx = lastIndexOf(lower, "_x3_");
                    if (idx >= 0) {
                        isX2 = false;
                    } else {
                        isX2 = false;
                        isX3 = false;
                    }
                    if (!isX3) {
                        idx = lastIndexOf(lower, "_x2_");
                        if (idx >= 0) {
                            isX2 = true;
                        } else {
                            idx = lastIndexOf(lower, "_x1_");
                        }
                    }
                    if (idx >= 0) {
                        int indexOfDot = original.indexOf(".", idx);
                        if (indexOfDot >= 0) {
                            if (isX3 || isX2) {
                                if (!isX3) {
                                    return original.substring(0, idx) + "_X2_" + "medium" + original.substring(indexOfDot);
                                }
                                return original.substring(0, idx) + "_X3_" + "high" + original.substring(indexOfDot);
                            }
                        }
                    }
                    return url;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("BBCODE", "previewImgUrl err url=\"" + url + "\"");
        }
        return url;
    }

    /**
     * Parses with image spans kept and returns only the characters, so the tags are gone and the
     * values of empty url/img tags appear as text; null gives "".
     */
    public static String stripToText(String bbCodeText) {
        BbCodeParser parser = BbCodeParser.getInstance();
        if (bbCodeText != null) {
            return BbCodeParser.parse(bbCodeText, null).toString();
        }
        return "";
    }

    /**
     * Parses with image removal, so image tags drop out together with their enclosed text; null
     * gives "".
     */
    public static String stripToTextNoImages(String bbCodeText) {
        BbCodeParser parser = getInstance();
        if (bbCodeText != null) {
            return parseWithoutImageSpans(bbCodeText, null).toString();
        }
        return "";
    }

    public static String stripToPlainText(String bbCodeText) {
        return stripToTextNoImages(bbCodeText);
    }

    /**
     * Gives a fixed placeholder when nothing but whitespace is left; otherwise
     * TextUtils2.truncateWithEllipsis shortens the stripped text with the given marker.
     */
    public static String getPreviewText(String bbCodeText) {
        String result = stripToTextNoImages(bbCodeText);
        if (result.trim().length() == 0) {
            result = "*Новое сообщение*";
        } else {
            result = TextUtils2.truncateWithEllipsis(result, "<ещё>");
        }
        return result;
    }

    /**
     * Strips one leading and one trailing quote of either kind, then whitespace; null or empty
     * input gives null, which callers treat as no link.
     */
    public static BbUrlSpan createUrlSpan(String url) {
        BbCodeParser parser = BbCodeParser.getInstance();
        String finalUrl = null;
        if (url != null && url.length() > 0) {
            finalUrl = url;
            // The non-short-circuit | is harmless here, since both startsWith calls have no side
            // effects.
            if (finalUrl.startsWith("\"") | finalUrl.startsWith("'")) {
                finalUrl = finalUrl.substring(1);
            }
            if (finalUrl.endsWith("\"") | finalUrl.endsWith("'")) {
                finalUrl = finalUrl.substring(0, finalUrl.length() - 1);
            }
            finalUrl = finalUrl.trim();
        }
        if (finalUrl != null) {
            return new BbUrlSpan(finalUrl);
        }
        return null;
    }

    public void init() {
        initTextSize();
    }

    /**
     * Resolves the theme's textAppearanceLarge, reads its textSize in pixels, rounds it to whole
     * dp for sizeUnitDp, and converts that back to pixels for textSizePx. On a density of 2 with
     * 22 dp text, that gives 22 and 44.
     */
    private void initTextSize() {
        TypedValue typedValue = new TypedValue();
        Context context = ApplicationCustom.getAppContext();
        Resources resources = context.getResources();
        if (resources != null) {
            // resolveAttribute fills typedValue.data with the style resource that
            // obtainStyledAttributes reads next.
            context.getTheme().resolveAttribute(android.R.attr.textAppearanceLarge, typedValue, true);
            int[] textSizeAttr = new int[]{android.R.attr.textSize};
            TypedArray arr = context.obtainStyledAttributes(typedValue.data, textSizeAttr);
            try {
                // Rounding to whole dp means textSizePx can differ slightly from the theme's own
                // pixel size.
                BbCodeParser.sizeUnitDp = Math.round(ViewUtils.pxToDp(arr.getDimensionPixelSize(0, -1), context));
                BbCodeParser.textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BbCodeParser.sizeUnitDp, resources.getDisplayMetrics());
            } finally {
                arr.recycle();
            }
        }
    }

    public static boolean isLocalImage(String imgUrl) {
        if (imgUrl == null || imgUrl.length() == 0) {
            return false;
        }
        // The scheme check is case-sensitive, while the later checks use the lowercased copy.
        if (imgUrl.startsWith("localbuf://")) {
            return true;
        }
        String lwImgUrl = imgUrl.toLowerCase();
        if (!lwImgUrl.contains("apphost.")) {
            return false;
        }
        if (!lwImgUrl.contains("_x3_") && !lwImgUrl.contains("_x2_") && !lwImgUrl.contains("_x1_")) {
            return false;
        }
        return true;
    }

    /**
     * These subclasses only mark spans made by this parser, so toBbCode's instanceof checks
     * recognise them and skip plain spans of the same base types.
     */
    public static class BbAbsoluteSizeSpan extends AbsoluteSizeSpan {
        public BbAbsoluteSizeSpan(int size) {
            super(size);
        }
    }

    public static class BbBackgroundColorSpan extends BackgroundColorSpan {
        public BbBackgroundColorSpan(int color) {
            super(color);
        }
    }

    public static class BbForegroundColorSpan extends ForegroundColorSpan {
        public BbForegroundColorSpan(int color) {
            super(color);
        }
    }

    /**
     * Image spans from the data and resource paths use the alignment constructor, which sets no
     * source, so the image-link pass skips them.
     */
    public static class BbImageSpan extends ImageSpan {
        public BbImageSpan(Drawable b, int verticalAlignment) {
            super(b, verticalAlignment);
        }

        public BbImageSpan(Drawable b, final String source) {
            super(b, source);
        }
    }

    public static class BbRelativeSizeSpan extends RelativeSizeSpan {
        public BbRelativeSizeSpan(float proportion) {
            super(proportion);
        }
    }

    public static class BbStrikethroughSpan extends StrikethroughSpan {
    }

    /**
     * The style is a Typeface value, which toBbCode reads back through getStyle.
     */
    public static class BbStyleSpan extends StyleSpan {
        public BbStyleSpan(int style) {
            super(style);
        }
    }

    public static class BbUnderlineSpan extends UnderlineSpan {
    }

    /**
     * A link span that can also mark the range of an image rather than of text.
     */
    public static class BbUrlSpan extends URLSpan {
        /**
         * Set to true only by the image-link pass in parseWithOptions, and false for every other
         * link.
         */
        public boolean isImageLink;

        public BbUrlSpan(String url) {
            super(url);
            this.isImageLink = false;
        }
    }

    /**
     * One tag string to be inserted into plain text at a position; isClosing orders it before
     * openers at the same position.
     */
    private static class BbInsertion {
        boolean isClosing;
        int position;
        String text;

        public BbInsertion(int position, String text, boolean isClosing) {
            this.position = position;
            this.text = text;
            this.isClosing = isClosing;
        }
    }

}
