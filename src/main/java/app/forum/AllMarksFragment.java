package app.forum;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.MarksScreen;
import app.ui.BundleUtils;

import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;

public class AllMarksFragment extends BaseFragment implements View.OnClickListener {

	private String tabName;
	private boolean viewCreated = false;
	private MarksScreen presenter;

	public static String getTabId() {
		return "main:all_marks";
	}

	public static AllMarksFragment newInstance(String tabName, boolean needToShowActiveReminders) {
		Bundle args = new Bundle();
		args.putString("tab_name", tabName);
		args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowActiveReminders));
		AllMarksFragment f = new AllMarksFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (presenter != null)
			presenter.clearState();
	}

	@Override
	public void onResume() {
		super.onResume();
		((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "allMarksFragment_resume");
		if (null != presenter) {
			presenter.resetToDefaults();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "allMarksFragment_start");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void saveState(Bundle extras) {
		try {
			if (extras == null)
				return;
			BundleUtils.putString(extras, "tab_name", tabName);

			if (presenter != null) {
				BundleUtils.putInt(extras, "MARKS_VIEW_MODE", presenter.getMode());
				BundleUtils.putInt(extras, "COLOR_FILTER_VALUE", presenter.getTypeFilter());
				BundleUtils.putInt(extras, "REMINDER_FILTER_VALUE", presenter.getStatusFilter());
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	@Override
	public String getTabName() {
		return getTabId();
	}

	@Override
	public boolean handleMessage(Message message) {
		if (super.handleMessage(message))
			return true;
		if (null != presenter)
			return presenter.handleMessage(message);
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (getCachedView() == null) {
			View rootView = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
			viewCreated = false;
			setCachedView(rootView);
			setupViews(rootView, savedInstanceState);
		} else
			detachView();
		return getCachedView();
	}

	public void setupViews(View v, Bundle savedInstanceState) {

		if (viewCreated)
			return;

		if (null == v)
			return;

		Bundle extras = resolveArguments(savedInstanceState);

		int markModeValue = 1;
		boolean needToShowActiveReminders = false;
		int filterTypeValue = 0;
		int filterStatusValue = 0;

		if (null != extras) {
			tabName = BundleUtils.getString(extras, "tab_name", "");
			needToShowActiveReminders = BundleUtils.getString(extras, "NEED_TO_SHOW_ACTIVE_REMINDERS",
					"").equals(String.valueOf(true));

			markModeValue = BundleUtils.getInt(extras, "MARKS_VIEW_MODE", 1);
			filterTypeValue = BundleUtils.getInt(extras, "COLOR_FILTER_VALUE", 0);
			filterStatusValue = BundleUtils.getInt(extras, "REMINDER_FILTER_VALUE", 0);
		}

		addBinding(null, 3);

		LinearLayout alarmsLayout = v.findViewById(R.id.allMarksAlarmsLayout);
		ImageView alarmImage = v.findViewById(R.id.allMarksAlarmImage);
		TextView alarmCaption = v.findViewById(R.id.allMarksAlarmCaption);
		RelativeLayout alarmAnimationLayout = v.findViewById(R.id.allMarksAlarmAnimationLayout);
		TextView alarmAnimationCountText = v.findViewById(R.id.allMarksAlarmAnimationCountText);

		LinearLayout searchLayout = v.findViewById(R.id.allMarksFragmentSearchLayout);
		ImageView searchBtn = v.findViewById(R.id.allMarksFragmentSearchBtn);
		LinearLayout searchEditLayout = v.findViewById(R.id.allMarksFragmentSearchEditLayout);
		EditText searchText = v.findViewById(R.id.allMarksFragmentSearchText);
		LinearLayout searchBtnDefaultLayout = v.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
		ImageView searchBtnDefault = v.findViewById(R.id.allMarksFragmentSearchBtnDefault);
		ImageView searchProgress = v.findViewById(R.id.allMarksFragmentSearchProgress);
		LinearLayout searchNavigationLayout = v.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
		TextView searchNavigationText = v.findViewById(R.id.allMarksFragmentSearchNavigationText);
		ImageView searchNavigationNextBtn = v.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
		ImageView searchNavigationPrevBtn = v.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
		LinearLayout searchCloseLayout = v.findViewById(R.id.allMarksFragmentSearchCloseLay);
		ImageView searchClose = v.findViewById(R.id.allMarksFragmentSearchClose);

		LinearLayout dropFiltersImgLayout = v.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
		ImageView dropFiltersImg = v.findViewById(R.id.allMarksFragmentDropFiltersImg);
		LinearLayout filterLayout = v.findViewById(R.id.allMarksFragmentFilterLayout);
		LinearLayout colorFilterLayout = v.findViewById(R.id.allMarksFragmentColorFilterLayout);
		Spinner colorFilterSpinner = v.findViewById(R.id.allMarksFragmentColorFilter);
		ImageView colorFilterImage = v.findViewById(R.id.allMarksFragmentColorFilterImage);
		LinearLayout reminderFilterLayout = v.findViewById(R.id.allMarksFragmentReminderFilterLayout);
		Spinner reminderFilterSpinner = v.findViewById(R.id.allMarksFragmentReminderFilter);
		ImageView reminderFilterImage = v.findViewById(R.id.allMarksFragmentReminderFilterImage);
		LinearLayout searchBtnLayout = v.findViewById(R.id.allMarksFragmentSearchBtnLay);
		ImageView searchBtnFromFilters = v.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

		LinearLayout totalMarksListViewLayout = v.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
		ListView totalMarksListView = v.findViewById(R.id.allMarksFragmentTotalMarksListView);
		LinearLayout lastMarksListViewLayout = v.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
		ExpandableListView lastMarksExpandableListView = v.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

		LinearLayout noMarksTotalLayout = v.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);

		LinearLayout noMarksReminderLayout = v.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
		TextView noMarksReminderMessage = v.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
		TextView noMarksReminderButton = v.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
		TextView noMarksCaptionText = v.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

		LinearLayout preloaderLayout = v.findViewById(R.id.allMarksFragmentPreloaderLayout);
		ImageView preloaderImageView = v.findViewById(R.id.allMarksFragmentPreloaderImageView);

		LinearLayout favoriteLayout = v.findViewById(R.id.allMarksFragmentFavoriteLayout);
		ImageView favoriteImg = v.findViewById(R.id.allMarksFragmentFavoriteImg);

		presenter = new MarksScreen(getMainActivity(), this, markModeValue, needToShowActiveReminders,
				filterTypeValue, filterStatusValue);
		presenter.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText,
				searchLayout, searchBtn, searchEditLayout, searchText, searchBtnDefaultLayout, searchBtnDefault, searchProgress,
				searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
				searchCloseLayout, searchClose, dropFiltersImgLayout, dropFiltersImg, filterLayout, colorFilterLayout,
				colorFilterSpinner, colorFilterImage, reminderFilterLayout, reminderFilterSpinner, reminderFilterImage,
				searchBtnLayout, searchBtnFromFilters, totalMarksListViewLayout, totalMarksListView, lastMarksListViewLayout,
				lastMarksExpandableListView, noMarksTotalLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButton,
				noMarksCaptionText, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);

		((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "allMarksFragment_create");

		viewCreated = true;
	}

	public void releasePresenter() {
		if (null != presenter) {
			presenter.showActiveAlarms();
		}
	}
}
