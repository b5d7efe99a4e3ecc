package app.model;

/** Home page configuration entries. */
public class HomepageConfig {

    /** One link of the home page: caption and url value. */
    public static class UrlEntry {
        public String caption;
        public String value;

        public UrlEntry(String caption, String value) {
            this.caption = caption;
            this.value = value;
        }
    }
}
