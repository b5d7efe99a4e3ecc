package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the text and image urls of an outgoing message and builds its body: the text, then one [img]url[/img] per image. */
public class OutboxQueue {

    private static final ThreadLocal<OutboxQueue> current = new ThreadLocal<OutboxQueue>() {
        @Override
        protected OutboxQueue initialValue() {
            return new OutboxQueue();
        }
    };

    // key -> image url, in the order added (a key is added once)
    private final LinkedHashMap<String, String> images = new LinkedHashMap<String, String>();
    private String text = "";
    private String resultText;

    /** A new empty queue. */
    public static OutboxQueue create() {
        return new OutboxQueue();
    }

    /** The queue of the current sending thread; emptied by build(). */
    public static OutboxQueue getInstance() {
        return current.get();
    }

    public void add(String url, String key) {
        if (url == null || url.length() == 0) return;
        String k = key != null ? key : url;
        if (!images.containsKey(k)) {
            images.put(k, url);
        }
    }

    public void put(String url, String key) {
        add(url, key);
    }

    public void enqueue(String url, String key) {
        add(url, key);
    }

    public void addImage(String url, String key) {
        add(url, key);
    }

    /** Appends a text part. */
    public void addText(String part) {
        if (part == null || part.length() == 0) return;
        text = text.length() == 0 ? part : text + "\n" + part;
    }

    /** Replaces the text. */
    public void setText(String value) {
        text = value != null ? value : "";
    }

    /** Builds the body with value as its text; getResultText() returns it. */
    public void markSending(String value) {
        setText(value);
        resultText = build();
    }

    public String getResultText() {
        return resultText != null ? resultText : build();
    }

    public boolean hasItems() {
        return !images.isEmpty() || text.length() > 0;
    }

    /** The body: text, then the images as [img] tags, one per line; the queue is emptied. */
    public String build() {
        StringBuilder sb = new StringBuilder(text);
        for (Map.Entry<String, String> e : images.entrySet()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("[img]").append(e.getValue()).append("[/img]");
        }
        images.clear();
        text = "";
        String r = sb.toString();
        resultText = r;
        return r;
    }
}
