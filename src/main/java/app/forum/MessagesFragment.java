/*
 * Shows the messages pane for one element, which is identified by an id pair read from a bundle,
 * together with an expandable live-status block. onCreateView inflates the layout only once and
 * caches it, and bindViews then reads the element id and prepares the views. updateLiveStatus
 * hands rendering to ScrollButtonPresenter through a posted runnable, and it runs again on resume,
 * on configuration change and on each button click. The expanded flag is shared by the click
 * listener and the presenter result, and onStop clears it. getTabName and saveState reuse the same
 * element pair.
 */
package app.forum;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.FontSettingsPanel;
import app.model.Element;
import app.session.SessionManager;
import app.ui.BundleUtils;
import app.ui.ScrollButtonPresenter;
import app.ui.TextScaler;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class MessagesFragment extends BaseFragment implements View.OnClickListener  {

    /**
     * -1 means no element has been parsed; bindViews resets both fields to -1 before it reads the
     * arguments.
     */
    private int elementId = -1;
    private int elementIndex = -1;

    private ScrollView scrollView;
    private LinearLayout liveStatusLayout;
    private TextView liveStatusText;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImg;

    /**
     * Set by the button toggle, then overwritten by the presenter's result, and cleared in onStop.
     */
    private boolean expanded = false;
    /**
     * Lets bindViews run only once per inflated layout; onCreateView clears it before binding a
     * freshly inflated layout.
     */
    private boolean viewsBound = false;

    private String getStatusMessage() {
        return null;
    }

    /**
     * For example, elementId 12 and index 3 give "12:3=messages".
     */
    public static String buildMessagesKey(int elementId, int elementIndex) {
        return String.format("%d:%d=messages", elementId, elementIndex);
    }

    public Runnable updateRunnable = null;

    /**
     * The runnable is built once and reused, and it reads the fields when it runs, so later calls
     * see the current views and the current expanded state.
     */
    private void updateLiveStatus() {
        if (updateRunnable == null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {

                    String statusMessage = getStatusMessage();

                    // The button toggles between the collapsed and expanded live status
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the state and then re-renders, so the presenter receives the
                            // new value.
                            expanded = !expanded;
                            updateLiveStatus();
                        }
                    };

                    // The minimum button size is 10dp in pixels, and the block is bounded by the
                    // full screen width and half the screen height; a 1080x1920 screen gives 1080
                    // by 960.
                    int minButtonSize = TextScaler.dpToPx(10.0F, getActivity());
                    Point screenSize = getScreenSize();
                    int maxWidth = screenSize.x;
                    int maxHeight = screenSize.y / 2;

                    // Stays null when there is no status message, and the presenter is called with
                    // null.
                    SpannableStringBuilder ssb = null;
                    if (statusMessage != null) {
                        ssb = new SpannableStringBuilder(statusMessage);
                    }

                    ScrollButtonPresenter.Result status = ScrollButtonPresenter.present(scrollView, liveStatusLayout, liveStatusText, liveStatusBtnLayout, liveStatusBtnImg, ssb, true, maxWidth, maxHeight, minButtonSize, expanded, onClickListener);

                    // The presenter's result becomes the new state, and forceCollapsed overrides
                    // it so the next toggle starts from collapsed.
                    expanded = status.expanded;
                    if (status.forceCollapsed) {
                        expanded = false;
                    }
                }
            };
        }

        // If views were never bound, nothing is posted, though the runnable has still been
        // created.
        if (liveStatusLayout != null) {
            liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runWhenAttached(MessagesFragment.this, updateRunnable);
                }
            });
        }
    }

    public void bindViews(View fragmentLayout, Bundle parameters) {

        if (viewsBound) return;
        if (fragmentLayout == null) return;

        elementIndex = -1;
        elementId = -1;

        // The element string is read under "bundle_param_element", with "" when it is missing, and
        // split into major (id) and minor (index).
        Bundle b = resolveArguments(parameters);
        if (b != null) {
            SessionManager.IntPair pair = Element.parseElementId(BundleUtils.getString(b, "bundle_param_element", ""));
            elementId = pair.major;
            elementIndex = pair.minor;
        }

        LinearLayout oneElementMessagesNoMessagesCaptionViewLayout = fragmentLayout.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView oneElementNoMessagesCaptionView = fragmentLayout.findViewById(R.id.oneElementNoMessagesCaptionView);
        TextScaler.applyFont(oneElementNoMessagesCaptionView, getMainActivity());
        TextScaler.applyScale(oneElementNoMessagesCaptionView, FontSettingsPanel.getTextScale());
        oneElementNoMessagesCaptionView.setIncludeFontPadding(false);
        TextScaler.applyColors(oneElementNoMessagesCaptionView, getMainActivity());
        // The padding equals the text size in pixels on every side, so it follows the font scale;
        // 16px text gives 16px padding.
        int margin = (int)oneElementNoMessagesCaptionView.getTextSize();
        oneElementMessagesNoMessagesCaptionViewLayout.setPadding(margin, margin, margin, margin);
        oneElementMessagesNoMessagesCaptionViewLayout.setBackground(null);
        oneElementNoMessagesCaptionView.setText("Сообщения недоступны");
        // The caption is styled but hidden.
        oneElementMessagesNoMessagesCaptionViewLayout.setVisibility(View.GONE);

        scrollView = fragmentLayout.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = fragmentLayout.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = fragmentLayout.findViewById(R.id.oneElementMessagesLiveStatusText);
        TextScaler.prepareText(liveStatusText);
        liveStatusBtnLayout = fragmentLayout.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusBtnImg = fragmentLayout.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);

        // Hidden until the presenter decides how to show the live status.
        if (liveStatusLayout != null) {
            liveStatusLayout.setVisibility(View.GONE);
        }

        viewsBound = true;
    }

    @Override
    public String getTabName() {
        return buildMessagesKey(elementId, elementIndex);
    }

    @Override
    public String describe() {
        return String.format("OneElementMessagesFragment>%s", String.format("element=%d:%d", elementId, elementIndex));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner call with 0L runs first, and its return value is passed to the outer call.
        SessionManager.logTimestamp("OEMF.onActivityCreated<", SessionManager.logTimestamp("OEMF.onActivityCreated>", 0L));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates and binds; later calls detach and reuse the cached view, so
        // savedInstanceState is not read again.
        if (getCachedView() == null) {

            View fragmentLayout = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);

            viewsBound = false;
            setCachedView(fragmentLayout);
            bindViews(fragmentLayout, savedInstanceState);
        }
        else {
            detachView();
        }
        return getCachedView();
    }

    /**
     * Refreshes the text and re-renders the live status, whereas onStart only refreshes the text.
     */
    @Override public void onResume() {
        super.onResume();
        notifyTextChanged(getTag());
        updateLiveStatus();
    }

    @Override public void onStart() {
        super.onStart();
        notifyTextChanged(getTag());
    }

    @Override public void onClick(View v) {

    }

    /**
     * The screen size sets the live status bounds, so a configuration change re-renders it.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLiveStatus();
    }

    @Override public void onStop() {
        super.onStop();
        // Returning to the fragment shows the live status collapsed.
        expanded = false;
    }

    @Override public boolean handleMessage(Message msg) {
        // The base class gets the first chance, and true is returned only when it handled the
        // message.
        if (super.handleMessage(msg)) return true;

        switch (msg.what) {

            default:break;
        }

        return false;
    }

    /**
     * Writes the pair under the key bindViews reads, so a recreated fragment restores its element;
     * a null state is ignored and any exception is swallowed.
     */
    @Override public void saveState(Bundle state) {

        if (state == null) return;

        try {
            BundleUtils.putString(state, "bundle_param_element", Element.formatIdPair(elementId, elementIndex));
        }
        catch (Exception e) {}
    }

}
