/*
 * Shows and edits the marks of one element by building a MarkListPanel and handing it every view
 * of the inflated layout. The element coordinates, folder, start mark, search text and reminder
 * flag come from the argument bundle written by newInstance, or from saved state, and are passed
 * to the panel's constructor. Afterwards, lifecycle, permission, activity-result, back-press and
 * message calls are forwarded to that panel. Until bindViews has created the panel, these calls do
 * nothing, return a default or log through SessionManager.logNullReference instead of throwing.
 * onRestoreState copies the restored element and folder ids into both the fragment fields and the
 * panel's public fields, so the two stay in step.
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

import app.contacts.MarkListPanel;
import app.model.Element;
import app.adapter.ElementArgsHolder.ArgsBuilder;
import app.listeners.ElementSelectListener;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.BundleUtils;
import app.ui.BundleUtils.BundleValue;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.OneElementActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054297.utils.FlowLayout;

/**
 * Fragment wrapper whose behaviour lives in the single MarkListPanel created in bindViews.
 */
public class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener{



	/**
	 * Cleared when a new view is inflated and set at the end of bindViews, so the panel is built
	 * once per inflated view.
	 */
	private boolean layoutBuilt = false;
	/**
	 * Null until bindViews runs; every method that uses it checks for null first.
	 */
	private MarkListPanel marksController;

	/**
	 * -1 means unset; both values are parsed from one id-pair string and go to the panel as its
	 * element and parent ids.
	 */
	private int elementIndex  = -1;
	private int elementGroupId = -1;

	private int folderId = -1;

	/**
	 * The serial and number ids only form a start mark when both are non-negative; the increment
	 * id is passed on its own.
	 */
	private int startSerId = -1;
	private int startNumId = -1;
	private int startIncrementId = -1;
	
	/**
	 * Keys shared by the argument bundle from newInstance and the saved-state bundle read in
	 * onRestoreState.
	 */
	private static final String param_bundle_elementVal = "bundle_param_element";
	private static final String param_tryOpenReminderPanelParam = "marks_try_open_reminder";
	private static final String param_SearchString = "marks_search_string";
	
	static final String param_marks_folderId = "marks_folder_id";
	static final String param_marks_startMarkIncrementId = "start_mark_increment_id";
	static final String param_marks_startMarkSerId = "start_mark_ser_id";
	static final String param_marks_startMarkNumId = "start_mark_num_id";
	/**
	 * Builds the tab key, e.g. element 12 and parent 3 give "12:3=marks"; getTabName uses it with
	 * the panel's current ids.
	 */
	public static String buildMarksKey(final int element, final int parent){
		return String.format("%d:%d=marks", element, parent);
	}
	
	/**
	 * A null builder yields an empty bundle, so bindViews falls back to -1 ids, an empty search
	 * and no reminder panel.
	 */
	public static OtherUserMarksFragment newInstance(ArgsBuilder argsBuilder){
		Bundle args = new Bundle();
		if(argsBuilder != null){
			// Aliases are resolved before any builder field is copied, so the bundle holds the
			// resolved values.
			argsBuilder.resolveAliases();
			args.putString(param_bundle_elementVal, argsBuilder.elementKey);
			args.putString(param_tryOpenReminderPanelParam, argsBuilder.tryOpenReminder);
			args.putString(param_SearchString, argsBuilder.searchString);
			args.putInt(param_marks_folderId, argsBuilder.folderId);
			args.putInt(param_marks_startMarkIncrementId, argsBuilder.startMarkIncrementId);
			args.putInt(param_marks_startMarkSerId, argsBuilder.startMarkSerId);
			args.putInt(param_marks_startMarkNumId, argsBuilder.startMarkNumId);
		}
		
		OtherUserMarksFragment instance = new OtherUserMarksFragment();
		instance.setArguments(args);
		return instance;
	}	
	@Override
	public void saveState(Bundle outState) {
		if(outState == null) return;
		try{
			// Only the element pair and folder id are written; any exception is swallowed, so a
			// failure can leave the bundle partly filled.
			BundleUtils.putString(outState, param_bundle_elementVal, Element.formatIdPair(elementGroupId, elementIndex));
			// The folder comes from the panel, or -1 when no panel exists yet.
			BundleUtils.putInt(outState, param_marks_folderId, getCurrentFolderId());
		}catch(Exception ex){
			// ignored
		}

	}
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		if(savedInstanceState == null) return;
		// Default handed to readString: the formatted pair when both coordinates are non-negative,
		// otherwise an empty string.
		final String dv = elementIndex >= 0 && elementGroupId >= 0 ? Element.formatIdOrNull(elementGroupId, elementIndex) : "";
		BundleValue idPairRet = BundleUtils.readString(savedInstanceState, param_bundle_elementVal, dv);
		// The parsed pair updates the fields and, when present, the panel's elementId and
		// parentId, keeping getTabName and describe consistent.
		if(idPairRet != null && idPairRet.found){
			final SessionManager.IntPair elementCoordinate = Element.parseElementId(idPairRet.stringValue);
			elementGroupId = elementCoordinate.major;
			elementIndex = elementCoordinate.minor;
			if(marksController != null){
				marksController.elementId = elementGroupId;
				marksController.parentId = elementIndex;
			}
		}
		// A found flag switches the panel's search state, not a separate reminder view.
		BundleValue openReminderRet = BundleUtils.readBoolean(savedInstanceState, param_tryOpenReminderPanelParam, false);
		if(openReminderRet != null && openReminderRet.found){
			final boolean openReminder = openReminderRet.booleanValue;
			if(marksController != null){
				marksController.setSearchActive(openReminder);
			}
		}
		BundleValue searchRet = BundleUtils.readString(savedInstanceState, param_SearchString, "");
		if(searchRet != null && searchRet.found){
			final String search = searchRet.stringValue;
			if(marksController != null){
				marksController.setLastSearch(search);
			}
		}
		// The current folderId is the default, and a found value is mirrored into the panel's
		// currentId.
		BundleValue folderIdRet = BundleUtils.readInt(savedInstanceState, param_marks_folderId, folderId);
		if(folderIdRet != null && folderIdRet.found){
			folderId = folderIdRet.intValue;
			if(marksController != null){
				marksController.currentId = folderId;
			}
		}
		
	}
	
	
	/**
	 * Forwards the mark id to the panel's loadMarkState; without a panel the call is only logged.
	 */
	public void changeFilterVisibility(final int markId){
		if(marksController != null) {
			marksController.loadMarkState(markId);
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
		}
	}	
	
	
	
	/**
	 * Returns -1 without a panel, the same value used for an unset folder.
	 */
	public int getCurrentFolderId(){
		if(marksController != null){
			return marksController.getCurrentFolderId();
		}
		return -1;
		
		
	}
	@Override
	public void setLoading(boolean val)
	{
		
		if(marksController != null){
			marksController.setLoading(val);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation and binding happen only when no view is cached; later calls call detachView
		// and return the same cached view.
		if (getCachedView() == null) {
			View view = inflater.inflate(R.layout.other_user_marks_fragment_layout,container, false);
			// Cleared so the guard in bindViews lets this freshly inflated view be bound.
			layoutBuilt = false;
			setCachedView(view);	
			bindViews(view, savedInstanceState);
		} else {
			detachView();
		}
		return getCachedView();
	}

	/**
	 * Asks the panel to reload its marks; without a panel the call is only logged.
	 */
	public void showCreateFolderDialog(){
		if(marksController != null){
			marksController.reloadMarks();
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "showCreateFolderDialog");
		}
	}	
	public void bindViews(View view, Bundle savedInstanceState) {
		// Prevents a second panel from being built for a view that is already bound.
		if(layoutBuilt) return;
		if(view == null) return;
	
		// All ids are reset first, so anything absent from the arguments stays -1 rather than
		// keeping an older value.
		elementGroupId = elementIndex = folderId = startSerId = startNumId = startIncrementId = -1;
		
		
		
		// resolveArguments chooses the bundle to read, given the saved state.
		Bundle args = resolveArguments(savedInstanceState);
 		 
    	boolean openReminderPanel = false;
		String search = "";

		SessionManager.IntPair startMarkKey = null;
		if(args != null){
			// bundle element param
			final SessionManager.IntPair elementCoordinate = Element.parseElementId(BundleUtils.getString(args, param_bundle_elementVal, ""));
			elementGroupId = elementCoordinate.major;
			elementIndex = elementCoordinate.minor;
			openReminderPanel = BundleUtils.getBoolean(args, param_tryOpenReminderPanelParam, false);
			search = BundleUtils.getString(args, param_SearchString, "");
			folderId = BundleUtils.getInt(args, param_marks_folderId, -1);
			startSerId = BundleUtils.getInt(args, param_marks_startMarkSerId, -1);
			startNumId = BundleUtils.getInt(args, param_marks_startMarkNumId, -1);
			// For example ser 4 with num -1 leaves startMarkKey null, so the panel gets no start
			// mark.
			if(startSerId >= 0 && startNumId >= 0){
				startMarkKey = new SessionManager.IntPair(startSerId, startNumId);
			}
			startIncrementId = BundleUtils.getInt(args, param_marks_startMarkIncrementId, -1);
		}
		
		// The panel receives the parsed state plus five callbacks: element selection, done,
		// dismiss, anchor point and position.
		marksController = new MarkListPanel(
			getMainActivity(), this, elementIndex, elementGroupId, folderId,startMarkKey, startIncrementId, openReminderPanel, search, 15, 
			new ElementSelectListener(){
				@Override
				public void onElementSelected(Element element, int relativeTop) {
					// A null selection is ignored.
					if(element != null){
						addBinding(element, 3);
					}
					
				}	
			},
			new MarkListPanel.DoneCallback(){
				@Override
				public void onDone(){
					// The permission result comes back through onRequestPermissionsResult, which
					// forwards it to this panel.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15);

				}
			}
			, new MarkListPanel.DismissListener(){
				@Override
				public void onDismiss() {
					// On dismiss, listeners are notified under this fragment's tag.
					notifyTextChanged(getTag());
					
				}
			}
			
			,  new MarkListPanel.AnchorProvider(){
				@Override
				public Point getAnchorPoint() {
					// The screen size serves as the anchor point.
					return getScreenSize();
				}
				
			}, new MarkListPanel.PositionListener(){
				
				@Override
				public void onPosition(int elementGroupId, int elementIndex) {
					// The parameters shadow the fields, hence the qualified this. A matching
					// element selects the element-info action in OneElementActivity; any other
					// element is opened as a topic.
					if(OtherUserMarksFragment.this.elementGroupId == elementGroupId && OtherUserMarksFragment.this.elementIndex == elementIndex){
						BaseActivity activity = getMainActivity();
						if(activity != null && activity instanceof OneElementActivity){
							// The action is selected only when the activity is a
							// OneElementActivity and has an element controller.
							if(((OneElementActivity) getMainActivity()).elementController != null){
								((OneElementActivity) getMainActivity()).elementController.selectAction(TextUtils2.getStringFromContext(activity, R.string.action_element_info), null, false);
							}
						}
					}else{
						// openTopic takes the index first, then the group id.
						BaseActivity.openTopic(getMainActivity(), elementIndex, elementGroupId);
					}
				}
				
			});
		// Every view is looked up here and passed positionally to the panel; findViewById returns
		// null for an id missing from this layout.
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
		LinearLayout searchBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnLay);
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
		LinearLayout searchCloseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchCloseLay);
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
		ImageButton btnFlag = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
		ImageButton btnReminder = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
		LinearLayout markTextLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksMarkTextLayout);
		EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
		ImageView menuImg = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
		LinearLayout btnSendLayout  = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
		ImageView btnSend  = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);
		TextView sendMarkPanelReminderText  = (TextView) view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
		ScrollView sendAttachmentsScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
		FlowLayout sendAttachmentsPanel = (FlowLayout) view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
		// No spinner is looked up for the attachments area; the panel receives null in that slot.
		Spinner dummySpinnerInAttachments = null;
		ImageView addMarkImg = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);
		// The preloader views use ids with a different prefix from the rest of the layout.
		LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView preloaderImageView = (ImageView) view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
		LinearLayout favoriteLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFavoriteLayout);
		ImageView favoriteImg = (ImageView) view.findViewById(R.id.otherUserMarksFavoriteImg);
		// Arguments are positional, so their order must match the panel's bindViews signature
		// exactly.
		marksController.bindViews(
			alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout, filterLayout, dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter, reminderFilterImage, searchBtnLayout, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress,
			searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText,
			searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLayout, searchClose, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, listView, sendMarkPanel,
			dummySpinner, btnFlag, btnReminder, markTextLayout,
			markText, menuImg, btnSendLayout,  btnSend, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, dummySpinnerInAttachments, addMarkImg, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);
		
		// Set only after the panel is bound; an exception earlier leaves it false, so a later call
		// will try again.
		layoutBuilt = true;
		
	}

	/** Reads the element's marks again. */
	public void reload() {
		// Does nothing when the panel has not been built yet.
		if (marksController != null) {
			marksController.reloadMarks();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if(marksController != null){
			// Leaving the screen clears the panel's search.
			marksController.resetSearch();
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "onPause");
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		if(marksController != null){
			// Hands all permission results to the panel, including the storage request made from
			// onDone.
			marksController.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "onRequestPermissionsResult");
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if(marksController != null){
			// The panel's onResume runs after the fragment's own.
			marksController.onResume();
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "onResume");
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		
	
		
		if(marksController != null){
			// The panel's onStart runs after the fragment's own.
			marksController.onStart();
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "onStart");
		}
		
	}
	@Override
	public void onStop() {
		super.onStop();
		if(marksController != null){
			// Stopping clears the panel's filter, so a restarted fragment begins unfiltered.
			marksController.resetFilter();
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "onStop");
		}		
	}	
	
	@Override
	public void onKeyboardHidden(int nVirtualHeight)
	{
		// No extra handling beyond the base class.
		super.onKeyboardHidden(nVirtualHeight);
		
	}	
		
	@Override
	public String getTabName(){
		// Uses the panel's ids, which onRestoreState may have replaced; without a panel the name
		// is empty.
		if(marksController != null){
			return buildMarksKey(marksController.elementId, marksController.parentId);
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "getActivityInfoForLast");
			return "";
		}		
	}
	@Override
	public boolean canCloseOnBack() {
		
		if(marksController != null){
			// The panel consumes the back press first; only when it declines does the base class
			// decide.
			if(marksController.onBackPressed()) return true;
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "handleBackPressed");
		}
		return super.canCloseOnBack();
	}	
	
	@Override
		public boolean handleMessage(Message msg) {
			// Without a panel the message is logged and reported as not handled.
			if(marksController != null){
				return marksController.handleMessage(msg);
			}
			SessionManager.logNullReference("elementMarksRepresentationController", "handleMessage");

			return false;
		}	
		
	
	@Override
	public String describe() {
		// For group 7 and index 2 this yields "OneElementMarksFragment>element=7:2"; unset ids
		// print as -1.
		return String.format("OneElementMarksFragment>%s", String.format("element=%d:%d", elementGroupId, elementIndex));
	}
	@Override
	public void onClick(View view) {
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SessionManager.getStoredLong("OEMF.onActivityCreated<", SessionManager.getStoredLong("OEMF.onActivityCreated>", 0L));
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the panel after the base class has seen them.
		if(marksController != null){
			marksController.onActivityResult(requestCode, resultCode, data);
		}else{
			SessionManager.logNullReference("elementMarksRepresentationController", "onActivityResult");
		}
	}		


	
	
}
