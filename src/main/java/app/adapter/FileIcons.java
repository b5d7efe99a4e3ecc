package app.adapter;

/** Icon (drawable name) for a file attachment, chosen by the file name's extension. */
public class FileIcons {
    /** same icon set as the WebDAV file list */
    public static String iconNameFor(String fileName) {
        return WebdavResAdapter.iconForFileName(fileName);
    }
}
