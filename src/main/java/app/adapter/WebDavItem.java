package app.adapter;

/** One resource (folder or file) of a WebDAV listing as shown by WebdavResAdapter. */
public class WebDavItem {
    public String url;
    public String path;
    public String name;
    public boolean isFolder;
    public boolean readOnly;
    public int size;
    public long date;
    public String contentType;
    private final boolean currentDir;

    public WebDavItem(String url, String name, boolean isFolder, boolean currentDir, String defTitle, long size, long date, String contentType) {
        this.url = url;
        this.path = url;
        this.name = (name == null || name.trim().length() == 0) ? defTitle : name;
        this.isFolder = isFolder;
        this.currentDir = currentDir;
        // the folder being listed is shown as the "up" row and cannot be renamed or deleted from here
        this.readOnly = currentDir;
        this.size = size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0, size);
        this.date = date;
        this.contentType = contentType;
    }

    public boolean isDirectory() {
        return isFolder;
    }

    public boolean isCurrentDir() {
        return currentDir;
    }

    /** Folders are drawn as active rows (folder icon, tinted background). */
    public boolean isActive() {
        return isFolder;
    }

    /** The folder being listed is highlighted (folder-up icon). */
    public boolean isHighlighted() {
        return isFolder && currentDir;
    }
}
