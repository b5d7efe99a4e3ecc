package app.text;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.session.SessionManager;

/** The text formats: bb-code of messages and notes, the tagged values of server answers, the hex codec of passwords. */
@RunWith(RobolectricTestRunner.class)
public class TextParsingTest {

    /** "covered text=detail" of every span of the given kind, in text order. */
    private static <T> List<String> spans(Spanned text, Class<T> kind) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i = text.nextSpanTransition(i, text.length(), kind)) {
            for (T span : text.getSpans(i, i + 1, kind)) {
                if (text.getSpanStart(span) == i) {
                    out.add(text.subSequence(i, text.getSpanEnd(span)) + "=" + detail(span));
                }
            }
        }
        return out;
    }

    private static String detail(Object span) {
        if (span instanceof StyleSpan) return ((StyleSpan) span).getStyle() == Typeface.BOLD ? "b" : "i";
        if (span instanceof ForegroundColorSpan) return String.format("#%06X", 0xFFFFFF & ((ForegroundColorSpan) span).getForegroundColor());
        if (span instanceof RelativeSizeSpan) return String.valueOf(((RelativeSizeSpan) span).getSizeChange());
        if (span instanceof URLSpan) return ((URLSpan) span).getURL();
        return "";
    }

    @Test
    public void bbTagsBecomeSpansOverTheirTextNestedAndUnclosed() {
        Spanned text = BbCodeParser.parse("[b]Жирный [i]курсив[/i][/b] [u]под[/u] [s]зач[/s] [color=#FF0000]красный[/color]"
                + " [size=150%]крупный[/size] [b]a[b]b[/b]c[/b] [quote]чужой[/quote] [i]до конца [5 руб", null);
        // unknown tags and a bracket without its end stay text; an unclosed tag runs to the end
        assertEquals("Жирный курсив под зач красный крупный abc [quote]чужой[/quote] до конца [5 руб", text.toString());
        assertEquals(List.of("Жирный курсив=b", "курсив=i", "abc=b", "b=b", "до конца [5 руб=i"), spans(text, StyleSpan.class));
        assertEquals(List.of("под="), spans(text, UnderlineSpan.class));
        assertEquals(List.of("зач="), spans(text, StrikethroughSpan.class));
        assertEquals(List.of("красный=#FF0000"), spans(text, ForegroundColorSpan.class));
        assertEquals(List.of("крупный=1.5"), spans(text, RelativeSizeSpan.class));
    }

    @Test
    public void urlTagsLinkTheirTextOrTheirValueAndPlainAddressesAreLinkified() {
        Spanned text = BbCodeParser.parse("[url='https://a.example/x']сайт[/url] [url]https://b.example/y[/url]"
                + " [url=https://c.example/z][/url]", null);
        assertEquals("сайт https://b.example/y https://c.example/z", text.toString());
        assertEquals(List.of("сайт=https://a.example/x", "https://b.example/y=https://b.example/y", "https://c.example/z=https://c.example/z"),
                spans(text, URLSpan.class));
        // text without url tags gets its addresses linked
        assertEquals(List.of("anna@example.org=mailto:anna@example.org"),
                spans(BbCodeParser.parse("пишите [b]на[/b] anna@example.org", null), URLSpan.class));
        // tags after an empty [url=...][/url] keep their place
        Spanned after = BbCodeParser.parse("[url=https://c.example/z][/url] [b]жир[/b] конец", null);
        assertEquals("https://c.example/z жир конец", after.toString());
        assertEquals(List.of("жир=b"), spans(after, StyleSpan.class));
    }

    @Test
    public void editedSpansGoBackToTheSameBbCode() {
        // the formatting editor keeps the parsed spans and saves them with toBbCode
        String code = "[b]жирно[/b] и [color=#00FF00]зелено[/color], [size=150%]крупно[/size] [url=https://a.example]тут[/url]";
        assertEquals(code, BbCodeParser.toBbCode(new SpannableStringBuilder(BbCodeParser.parse(code, null))));
        // previews drop the tags; an empty text gets the placeholder
        assertEquals("жирно и зелено, крупно тут", BbCodeParser.stripToPlainText(code));
        assertEquals("*Новое сообщение*", BbCodeParser.getPreviewText("[b] [/b]"));
    }

    @Test
    public void loginAnswerAndOptionListsAreReadWithEscapesAndAttributes() {
        // the <edit> answer of module=login (HttpApi's format: values escaped with &amp; &lt; &gt;)
        String answer = "<?xml version=\"1.0\"?><edit><status>ERROR</status>"
                + "<error_message>Логин &lt;anna&gt; &amp; пароль неверны</error_message><wait>5</wait></edit>";
        Map<String, String> response = new UrlParams(UrlParams.extractValue(answer, "edit", "")).toMap();
        assertEquals(List.of("status", "error_message", "wait"), new ArrayList<>(response.keySet()));
        assertEquals("Логин <anna> & пароль неверны", response.get("error_message"));
        assertEquals(5, TextUtils2.parseIntOrDefault(response.get("wait"), -1));

        // option lists (registration's geo lists, complaint types): attributes quoted or bare, self-closing tags
        UrlParams options = new UrlParams("<option data-code=\"+7\" value=\"1\">Россия</option>\n"
                + "    <option value='2' selected>Казахстан &amp; Co</option><complaint name=\"Спам\" value=\"spam\" />");
        List<String> read = new ArrayList<>();
        while (options.nextTag()) {
            read.add(options.getTagName() + "|" + options.getAttribute("value", null) + "|" + options.getAttribute("data-code", null)
                    + "|" + options.getAttribute("selected", null) + "|" + options.getAttribute("name", null) + "|" + options.getText());
        }
        assertEquals(List.of("option|1|+7|null|null|Россия", "option|2|null||null|Казахстан & Co", "complaint|spam|null|null|Спам|"), read);
    }

    @Test
    public void storedPasswordSurvivesTheHexCodecRoundTrip() {
        // BaseActivity keeps the password as xorHex with the device key; LoginDialogTask reads it with xorDecode
        String stored = TextUtils2.HexCodec.xorHex("пароль 1!", SessionManager.getSrk());
        assertEquals("пароль 1!", TextUtils2.xorDecode(stored));
        // the login request sends the password as hex of its UTF-8 bytes
        assertEquals("41D18F", TextUtils2.HexCodec.stringToHex("Aя"));
        assertEquals("Aя", new String(TextUtils2.HexCodec.hexToBytes("41d18f"), java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void savedPathHistoryComesBackWithSpacesAndPluses() {
        // the WebDAV screens keep their path history as joinStringStack in the saved state
        java.util.Stack<String> stack = new java.util.Stack<>();
        stack.push("/Мои файлы/a b");
        stack.push("x+y");
        assertEquals(stack, TextUtils2.parseStringStack(TextUtils2.joinStringStack(stack)));
    }
}
