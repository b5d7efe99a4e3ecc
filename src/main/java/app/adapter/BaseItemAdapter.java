package app.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.HashSet;

/** Base of the list adapters that draw each row from one layout resource (messages, forum posts, services). */
public abstract class BaseItemAdapter extends BaseAdapter {
    protected final Activity hostActivity;
    protected final int layoutResource;
    /** data urls (inline images) met while formatting the rows' texts, shared by the rows of this list */
    protected final HashSet<String> context = new HashSet<>();
    /** the same set: image urls whose rows must be redrawn once the images are loaded */
    protected final HashSet<String> pendingImageUrls = context;

    protected BaseItemAdapter(Activity hostActivity, int layoutResource) {
        this.hostActivity = hostActivity;
        this.layoutResource = layoutResource;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
