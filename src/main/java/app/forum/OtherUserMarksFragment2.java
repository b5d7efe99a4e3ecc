/*
 * Shows one element's marks inside another user's screen, with nearly all behaviour handed to a
 * MarkListPanel controller. onCreateView inflates the layout once and caches it. initViews then
 * reads the element pair, folder, search text, reminder flag and start position from the resolved
 * arguments or saved state. It builds the controller from them and hands it every child view.
 * Lifecycle callbacks, permission and activity results, messages and back presses are then
 * forwarded to that controller. Until initViews has run the controller is null, so most forwarding
 * methods only log a null reference.
 */
package app.forum;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.ElementArgsHolder;
import app.contacts.MarkListPanel;
import app.listeners.ElementSelectListener;
import app.model.Element;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.BundleUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.OtherUserActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

public class OtherUserMarksFragment2 extends OtherUserMarksFragment implements View.OnClickListener
{
    /**
     * Created only in initViews and null before it, which is why every method that uses it checks
     * for null first.
     */
    private MarkListPanel controller;
    /**
     * Returns the fragment's own copy of the id, which can differ from controller.elementId until
     * onRestoreState syncs them.
     */
    public int getElementId() {
        return elementId;
    }
    /**
     * Minor half of the element id pair; -1 means no element has been parsed yet.
     */
    private int elementSubId = -1;
    /**
     * Stops initViews from rebuilding the controller for a view it has already bound; onCreateView
     * clears it before inflating a fresh view.
     */
    private boolean viewsInitialized = false;
    /**
     * Builds the key used as the tab name, e.g. (12, 3) gives "12:3=marks".
     */
    public static String formatMarksKey(int elementId, int subId)
    {
        return String.format("%d:%d=marks", elementId, subId);
    }
    /**
     * Major half of the element id pair; onRestoreState copies it into controller.elementId.
     */
    private int elementId = -1;
    /**
     * Folder read from arguments and passed to the controller; after that the controller's own
     * folder is what gets saved.
     */
    private int folderId = -1;
    /**
     * Together with startNumId this forms the controller's start point, and only when both are
     * non-negative.
     */
    private int startSerId = -1;
    private int startNumId = -1;
    private int startIncrementId = -1;

    public int getElementSubId()
    {
        return elementSubId;
    }
    /**
     * The early returns mean a second call on the same view, or a call with a null view, leaves
     * the existing controller untouched.
     */
    public void initViews(final View view, Bundle savedInstanceState)
    {
        SessionManager.logEvent("MARKSTEST", "initAllViews ->");
        SessionManager.IntPair pair;
        boolean b;
        String s ="";
        if(viewsInitialized)
            return;

        if(view == null)
            return;

        // Every id is reset to -1 first, so nothing from an earlier view survives when the bundle
        // lacks a key.
        elementSubId = -1;
        elementId = -1;
        folderId = -1;
        startSerId = -1;
        startNumId = -1;
        startIncrementId = -1;

        SessionManager.IntPair startPoint = null;
        Bundle savedState = resolveArguments(savedInstanceState);
        if(savedState!=null) {
            // The element string splits into major and minor parts, which become elementId and
            // elementSubId.
            pair = Element.parseElementId(BundleUtils.getString(savedState, "bundle_param_element", ""));
            elementId = pair.major;
            elementSubId = pair.minor;
            b = BundleUtils.getBoolean(savedState, "marks_try_open_reminder", false);
            s = BundleUtils.getString(savedState, "marks_search_string", "");
            folderId = BundleUtils.getInt(savedState, "marks_folder_id", -1);
            startSerId = BundleUtils.getInt(savedState, "start_mark_ser_id", -1);
            startNumId = BundleUtils.getInt(savedState, "start_mark_num_id", -1);
            // The start point is built only when both parts are valid; for example, ser 4 with num
            // -1 leaves startPoint null.
            if(startSerId>=0 && startNumId>=0)
                startPoint=new SessionManager.IntPair(startSerId, startNumId);
            // Read separately from the start point, so it reaches the controller even when
            // startPoint is null.
            startIncrementId = BundleUtils.getInt(savedState, "start_mark_increment_id", -1);
        }
        else
        {
            // With no bundle the reminder flag is false, the search string stays empty and every
            // id stays -1.
            b = false;
        }
        // Constructor arguments are positional, so elementSubId goes before elementId here. The
        // literal 18 is also the request code used in onDone's permission request.
        controller = new MarkListPanel(getMainActivity(), this, elementSubId, elementId, folderId, startPoint, startIncrementId, b, s, 18,

        new ElementSelectListener() {
            @Override
            public void onElementSelected(Element elementSelected, int mouseClickCountForCurrentElementItem)
            {
                // A null selection is ignored; otherwise the element is bound with the value 3.
                if(elementSelected != null)
                {
                    addBinding(elementSelected, 3);
                }
            }
        },
        new MarkListPanel.DoneCallback(){

            @Override
            public void onDone() {
                // The result comes back through onRequestPermissionsResult below, which passes it
                // to the controller together with this request code.
                requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 18);
            }
        },
        new MarkListPanel.DismissListener() {
            @Override
            public void onDismiss() {
                // Uses this fragment's tag, so listeners can tell which fragment's text changed.
                notifyTextChanged(getTag());
            }
        },
        new MarkListPanel.AnchorProvider() {
            @Override
            public Point getAnchorPoint() {
                // The controller places its popups against the screen size, returned as a Point.
                return getScreenSize();
            }
        },
        new MarkListPanel.PositionListener() {
            @Override
            public void onPosition(int firstId, int secondId) {
                // A position that matches this fragment's own element pair opens the other-user
                // info panel instead of navigating away. Any other pair opens a topic, with
                // secondId passed before firstId.
                if(elementId == firstId && elementSubId == secondId) {
                    BaseActivity activity = getMainActivity();
                    // The panel appears only if the host activity exists, is an OtherUserActivity
                    // and already has a representationController; otherwise the tap does nothing.
                    if(
                            null != activity && activity instanceof OtherUserActivity
                            && ((OtherUserActivity)getMainActivity()).representationController != null){
                        ((OtherUserActivity)getMainActivity()).representationController.showPanel(
                                TextUtils2.getStringFromContext(activity, R.string.action_other_user_info),
                                null, false
                        );
                    }
                }else {
                    BaseActivity.openTopic(getMainActivity(), secondId, firstId);
                }
            }
        });

        SessionManager.logEvent("MARKSTEST", "initAllViews findViewById>");
        {
            // Each lookup uses an id from the inflated layout. An id that is missing from it makes
            // findViewById return null, and that null is passed to bindViews unchanged.
            LinearLayout alarmsLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksAlarmsLayout);
            ImageView alarmImage = (ImageView) view.findViewById(R.id.otherUserMarksAlarmImage);
            TextView alarmCaption = (TextView) view.findViewById(R.id.otherUserMarksAlarmCaption);
            RelativeLayout alarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
            TextView alarmAnimationCountText = (TextView) view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
            LinearLayout baseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBaseLayout);
            LinearLayout filterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFilterLayout);
            LinearLayout dropFiltersImgLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
            ImageView dropFiltersImg = (ImageView) view.findViewById(R.id.otherUserMarksDropFiltersImg);
            LinearLayout colorFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksColorFilterLayout);
            Spinner colorFilter = (Spinner) view.findViewById(R.id.otherUserMarksColorFilter);
            ImageView colorFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksColorFilterImage);
            LinearLayout reminderFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksReminderFilterLayout);
            Spinner reminderFilter = (Spinner) view.findViewById(R.id.otherUserMarksReminderFilter);
            ImageView reminderFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksReminderFilterImage);
            LinearLayout searchBtnLay = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnLay);
            ImageView searchBtnFromFilters = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
            LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchLayout);
            ImageView searchBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtn);
            LinearLayout searchEditLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchEditLayout);
            EditText searchText = (EditText) view.findViewById(R.id.otherUserMarksSearchText);
            ImageView searchProgress = (ImageView) view.findViewById(R.id.otherUserMarksSearchProgress);
            LinearLayout searchBtnDefaultLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
            ImageView searchBtnDefault = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnDefault);
            LinearLayout searchNavigationLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
            TextView searchNavigationText = (TextView) view.findViewById(R.id.otherUserMarksSearchNavigationText);
            ImageView searchNavigationNextBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
            ImageView searchNavigationPrevBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
            LinearLayout searchCloseLay = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchCloseLay);
            ImageView searchClose = (ImageView) view.findViewById(R.id.otherUserMarksSearchClose);
            ScrollView noMarksScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksNoMarksScrollView);
            LinearLayout noMarksTotalLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
            LinearLayout noMarksCaptionTopLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
            LinearLayout noMarksReminderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
            TextView noMarksReminderMessage = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
            TextView noMarksReminderButtonHide = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
            TextView noMarksCaptionText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
            LinearLayout noMarksAddMarkLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
            TextView noMarksAddMarkAddText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
            LinearLayout noMarksDummyBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
            TextView noMarksCaptionTextInvisible = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
            LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewLayout);
            LinearLayout listViewUpFolderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
            LinearLayout listViewCopyCutLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
            ListView listView = (ListView) view.findViewById(R.id.otherUserMarksListView);
            LinearLayout sendMarkPanel = (LinearLayout) view.findViewById(R.id.otherUserMarksSendMarkPanel);
            Spinner dummySpinner = (Spinner) view.findViewById(R.id.otherUserMarksDummySpinner);
            ImageButton flagButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
            ImageButton reminderButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
            LinearLayout markTextLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksMarkTextLayout);
            EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
            ImageView menuImg = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
            LinearLayout btnSendLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
            ImageView btnSend = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);
            TextView sendMarkPanelReminderText = (TextView) view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
            ScrollView sendAttachmentsScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
            FlowLayout sendAttachmentsPanel = (FlowLayout) view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
            ImageView addMarkImg = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);

            // These two ids use a different prefix from the others but are looked up in the same
            // inflated view.
            LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
            ImageView preloaderImageView = (ImageView)view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

            LinearLayout favoriteLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFavoriteLayout);
            ImageView  favoriteImg = (ImageView) view.findViewById(R.id.otherUserMarksFavoriteImg);

            // No caption view exists in this layout, so the controller always receives null for
            // this argument.
            TextView nothingSelectedCaption = null;

            // bindViews is positional; two views of the same type swapped here would compile but
            // be wired to the wrong roles.
            controller.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout, filterLayout, dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter, reminderFilterImage, searchBtnLay, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress, searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLay, searchClose, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, flagButton, reminderButton, markTextLayout, markText, menuImg, btnSendLayout, btnSend, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, nothingSelectedCaption, addMarkImg, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);
        }

        SessionManager.logEvent("MARKSTEST", "initAllViews setViews<");
        // Set only after binding finishes, so if anything above throws, a later call can try
        // again.
        viewsInitialized = true;
        SessionManager.logEvent("MARKSTEST", "initAllViews <");

    }

    /**
     * Resets the controller's spinners; unlike most other methods it logs nothing when there is no
     * controller.
     */
    public void refreshMarks()
    {
        if(controller != null)
        {
            controller.resetSpinners();
        }
    }

    /**
     * Delegates to the controller's reloadMarks.
     */
    public void showCreateFolderDialog()
    {
        if(controller != null)
        {
            controller.reloadMarks();
        }
        else
        {
            SessionManager.logNullReference("elementMarksRepresentationController", "user.showCreateFolderDialog");
        }
    }

    /**
     * Search state is reset every time the fragment pauses, so it does not carry over to the next
     * resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(controller != null) {
            controller.resetSearch();
        }
        else{
            SessionManager.logNullReference("elementMarksRepresentationController", "user.onPause");
        }
    }

    /**
     * Receives the result of the request made in onDone and forwards it unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else{
            SessionManager.logNullReference("elementMarksRepresentationController", "user.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(controller != null) {
            controller.onResume();
        }
        else{
            SessionManager.logNullReference("elementMarksRepresentationController", "user.onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(controller != null){
            controller.onStart();
        }
        else{
            SessionManager.logNullReference("elementMarksRepresentationController", "user.onStart");
        }
    }

    /**
     * Filters are reset on stop, after the superclass has handled the event.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(controller != null) {
            controller.resetFilter();
        }
        else{
            SessionManager.logNullReference("elementMarksRepresentationController", "user.onStop");
        }
    }

    /**
     * The superclass handles the result first, then the controller gets the same request code,
     * result and data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
        else{
            SessionManager.logNullReference("elementMarksRepresentationController", "user.onActivityResult");
        }
    }

    @Override
    public void onKeyboardHidden(int height) {
        super.onKeyboardHidden(height);
    }

    /**
     * Without a controller the loading state is silently dropped.
     */
    @Override
    public void setLoading(boolean b) {
        if(controller != null)
            controller.setLoading(b);

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Only the element pair and the controller's folder are written; the folder is -1 when there
     * is no controller. Any exception from either write is caught and dropped, so the bundle may
     * end up with only the first key.
     */
    @Override
    public void saveState(Bundle savedState)
    {
        if(savedState == null)
            return;
        try
        {
            BundleUtils.putString(savedState, "bundle_param_element", Element.formatIdPair(elementId, elementSubId));
            BundleUtils.putInt(savedState, "marks_folder_id",  getControllerFolderId());
        }catch(Exception e){}
    }
    /**
     * Each key is applied only when the bundle actually contains it, so keys that are absent keep
     * the current values.
     */
    @Override
    protected void onRestoreState(Bundle savedState)
    {
        super.onRestoreState(savedState);
        if(savedState == null)
            return;
        BundleUtils.BundleValue bv;
        // The default is built from the current ids when both are non-negative and is otherwise
        // empty; only the present flag decides whether parsing happens.
        bv = BundleUtils.getStringValue(savedState, "bundle_param_element", (elementSubId >= 0 && elementId >= 0)?Element.formatIdOrNull(elementId, elementSubId):"" );
        if(bv != null && bv.present){
            SessionManager.IntPair parsed= Element.parseElementId(bv.stringValue);
            elementId = parsed.major;
            elementSubId = parsed.minor;
            if(controller != null){
                // The controller stores the minor id as parentId, and getTabName reads it back
                // from there.
                controller.elementId = elementId;
                controller.parentId = elementSubId;
            }
        }

        BundleUtils.BundleValue xbv;
        // The restored reminder flag is passed to the controller through setSearchActive.
        xbv = BundleUtils.getBooleanValue(savedState, "marks_try_open_reminder",  false);
        if(xbv != null && xbv.present){
            boolean tryOpenReminder = xbv.boolValue;
            if(controller != null){
                controller.setSearchActive(tryOpenReminder);
            }
        }

        BundleUtils.BundleValue sbv;
        sbv = BundleUtils.getStringValue(savedState, "marks_search_string",  "" );
        if(sbv != null && sbv.present){
            String searchString = sbv.stringValue;
            if(controller != null){
                controller.setLastSearch(searchString);
            }
        }

        BundleUtils.BundleValue inv;
        // Defaults to the current folderId, so an absent key leaves it unchanged.
        inv = BundleUtils.getIntValue(savedState, "marks_folder_id",  folderId);
        if(inv != null && inv.present){
            folderId = inv.intValue;
            if(controller != null){
                controller.setCurrentFolder(folderId);
            }
        }
    }

    /**
     * Passes param straight to the controller's loadMarkState.
     */
    public void changeFilterVisibility(int param)
    {

        if(controller != null)
            controller.loadMarkState(param);
        else
            SessionManager.logNullReference("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
    }

    /**
     * Returns true when the controller consumes the back press; otherwise the superclass decides.
     */
    @Override
    public boolean canCloseOnBack() {
        if(controller != null) {
            if (controller.onBackPressed()) {
                return true;
            }
        }
        else
        {
            SessionManager.logNullReference("elementMarksRepresentationController", "user.handleBackPressed");
        }
        return super.canCloseOnBack();
    }


    /**
     * The view is inflated only once and then reused. Later calls detach the cached view and
     * return it, so the controller and its bound views keep their state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(getCachedView() == null)
        {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            View inflatedView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewsInitialized = false;
            setCachedView(inflatedView);
            initViews(inflatedView, savedInstanceState);
        }
        else{
            detachView();
        }
        return getCachedView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns -1 when there is no controller, and saveState stores that value as the folder.
     */
    public int getControllerFolderId()
    {
        if(controller!=null)
            return controller.getCurrentFolderId();
        return -1;
    }

    @Override
    public int getCurrentFolderId() {
        return getControllerFolderId();
    }

    /**
     * Uses the controller's ids, not the fragment's fields. For example, elementId 12 with
     * parentId 3 gives "12:3=marks"; without a controller the result is an empty string.
     */
    @Override
    public String getTabName() {
        String result;
        if(controller != null) {
            result =  OtherUserMarksFragment2.formatMarksKey(controller.elementId, controller.parentId);
        }else{
            result ="";
            SessionManager.logNullReference("elementMarksRepresentationController", "user.getActivityInfoForLast");
        }
        return result;
    }

    /**
     * Built from the fragment's own fields, e.g. "OtherUserMarksFragment>12:3", or "-1:-1" before
     * any element is parsed.
     */
    @Override
    public String describe() {
        String result;
        String coord = String.format("%d:%d", elementId, elementSubId);
        result = String.format("OtherUserMarksFragment>%s", coord);
        return result;
    }

    /**
     * Returns false, meaning not handled, whenever there is no controller.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if(controller != null)
            return controller.handleMessage(msg);
        else
            SessionManager.logNullReference("elementMarksRepresentationController", "user.handleMessage");
        return false;
    }

    /**
     * Aliases are resolved before any builder field is read. A null builder gives an empty bundle,
     * so initViews falls back to the defaults it passes to BundleUtils.
     */
    public static OtherUserMarksFragment2 newInstance(ElementArgsHolder.ArgsBuilder args) {

        Bundle bundle = new Bundle();
        if( null!= args){
            args.resolveAliases();
            bundle.putString("bundle_param_element",args.element);
            bundle.putString("marks_try_open_reminder",args.tryOpenReminder);
            bundle.putString("marks_search_string",args.searchString);
            bundle.putInt("marks_folder_id",args.folderId);

            // These three values feed initViews' start point and increment id; the point is built
            // only when the ser and num ids are both non-negative.
            bundle.putInt("start_mark_increment_id", args.startIncrementId);
            bundle.putInt("start_mark_ser_id", args.startSerId);
            bundle.putInt("start_mark_num_id", args.startNumId);
        }
        OtherUserMarksFragment2 fragment = new OtherUserMarksFragment2();
        fragment.setArguments(bundle);
        return fragment;

    }
}
