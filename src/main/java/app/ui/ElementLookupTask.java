package app.ui;

import ru.talvovan.app_288000054297.BaseActivity;

/** Finds an element on the server by a request postfix (e.g. "&talvovan_uniqname=NAME") and hands it to a callback. */
public class ElementLookupTask extends TalvovanRequestTask {

    /** Receives the error text ("" on success) and the element found. */
    public interface ResultCallback extends TalvovanRequestTask.ResultCallback {
    }

    public ElementLookupTask(BaseActivity activity, String postfix, ResultCallback callback) {
        super(activity, postfix, callback);
    }
}
