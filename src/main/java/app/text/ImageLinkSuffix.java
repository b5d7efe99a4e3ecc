package app.text;

/** Suffix that ties an image link in a message to the message's image gallery. */
public class ImageLinkSuffix {

    public static String forIndex(String imageKey, int index) {
        return ImageUrlUtils.withIndex(imageKey, index);
    }
}
