package app.forum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.model.Element;
import app.session.SessionManager;
import app.ui.AppLog;
import app.ui.Clock;
import app.ui.DisplayUtils;
import app.ui.EventBus;
import app.ui.ListenerRegistry;
import app.ui.NotificationDispatcher;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.NotificationResponseActivity;

public class BaseFragment extends Fragment implements Handler.Callback {

	protected boolean stopOnPause = false;
	public boolean keyboardVisible = false;
	private View rootView = null;
	public boolean resumed = false;
	public boolean notificationsEnabled = true;
	public boolean notificationsForeground = true;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

	private ArrayList<Pair<Integer, Runnable>> pendingActions = null;

	private HashMap<Integer, HashSet<Object>> listenerSets = null;

	private WeakReference<View> viewRef = null;
	private TextListener textListener = null;
	private ActionListener actionListener = null;
	private boolean paused = false;

	private Bundle pendingState = null;
	private boolean stateLoaded = false;

	private Set<NotificationDispatcher.NotificationEntry> bindings;
	private Set<NotificationDispatcher.EventKey> extraBindings;
	private boolean skipHideKeyboard = false;

	private void clearPendingState() {
		pendingState = null;
	}

	public static String describeFragment(Fragment f) {
		if (f == null)
			return "fragment_is_null";
		if (f instanceof BaseFragment)
			return ((BaseFragment) f).describe();
		return f.toString();
	}

	private void updateLayoutListener(boolean on) {
		if (null == layoutListener) {
			layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (null != rootView) {
						int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
						if (heightDiff > TextScaler.dpToPx(200f,
								ApplicationCustom.getAppContext())) { // if more than 200 dp, its probably a keyboard...
							if (keyboardVisible) return;
							onKeyboardShown(heightDiff);
							keyboardVisible = true;
						} else {
							if (!keyboardVisible) return;
							onKeyboardHidden(heightDiff);
							keyboardVisible = false;
						}
					}

				}
			};
		}
		if (null != rootView && null != layoutListener) {
			if (on) {
				rootView.getViewTreeObserver()
						.addOnGlobalLayoutListener(layoutListener);
			} else {
				if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
					rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				else
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			}
		}
	}

	public void onKeyboardHidden(int offset) {

	}

	public void onKeyboardShown(int offset) {

	}

	public boolean loadState(Bundle extras) {
		return false;
	}

	@Override
	public void onPause() {
		paused = true;
		AppLog.logVerbose("EVENT", "onPause:" + this);
		resumed = false;
		if (!stopOnPause)
			reportVisibility(false);
		dispatchPendingActions(false);
		BaseActivity.releaseListeners(listenerSets, "bf.onpause");
		listenerSets = null;
		if (bindings != null) {
			for (NotificationDispatcher.NotificationEntry e : bindings) {
				if (e == null)
					continue;
				NotificationDispatcher.activateElementNotification(e.element, e.type, -1);
			}
		}
		if (extraBindings != null) {
			for (NotificationDispatcher.EventKey e : extraBindings) {
				if (e == null)
					continue;
				NotificationDispatcher.activateEventNotification(e.getRef(),
						e.type, e.date);
			}
		}
		hideKeyboard();
		skipHideKeyboard = true;
		ListenerRegistry.unregister(getFragmentKey());
		setLoading(false);
		keyboardVisible = false;
		updateLayoutListener(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		paused = false;
		AppLog.logVerbose("EVENT", "onResume:" + this);
		super.onResume();
		SessionManager.sendCounter();
		onRestoreState(pendingState);
		clearPendingState();
		if (notificationsEnabled) {
			NotificationResponseActivity.setLastInfo(getTabName(),
					notificationsForeground);
		}
		resumed = true;
		Clock.update();
		reportVisibility(true);
		dispatchPendingActions(true);
		updateLayoutListener(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			AppLog.logInfo("BF", String.format("%s>save_state", this.toString()));
			saveState(outState);
		} catch (Exception e) {
			// do nothing
		}
	}

	protected void onRestoreState(Bundle extras) {

	}

	public void saveState(Bundle extras) {

	}

	public String getTabName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void onStart() {
		paused = false;
		AppLog.logVerbose("EVENT", "onStart:" + this);
		super.onStart();
		if (notificationsEnabled) {
			NotificationResponseActivity.setLastInfo(getTabName(),
					notificationsForeground);
		}
		Clock.update();
		if (bindings != null) {
			for (NotificationDispatcher.NotificationEntry e : bindings) {
				if (e == null)
					continue;
				NotificationDispatcher.postponeElementNotification(e.element, e.type);
			}
		}
		if (extraBindings != null) {
			for (NotificationDispatcher.EventKey e : extraBindings) {
				if (e == null)
					continue;
				NotificationDispatcher.postponeEventNotification(e.getRef(),
						e.type, e.date);
			}
		}
		reportVisibility(true);
	}

	public Point getScreenSize() {
		try {
			return DisplayUtils.getActivityDisplaySize(getActivity());
		} catch (Exception e) {
			AppLog.logException(e);
			return new Point(0, 0);
		}
	}

	@Override
	public void onStop() {
		// started but never resumed (a pager's page off screen): no onPause released what onStart postponed
		if (!paused && bindings != null) {
			for (NotificationDispatcher.NotificationEntry e : bindings) {
				if (e != null)
					NotificationDispatcher.activateElementNotification(e.element, e.type, -1);
			}
		}
		paused = true;
		AppLog.logVerbose("EVENT", "onStop:" + this);
		reportVisibility(false);
		if (skipHideKeyboard)
			skipHideKeyboard = false;
		else
			hideKeyboard();
		keyboardVisible = false;
		updateLayoutListener(false);
		super.onStop();
	}

	public String describe() {
		return this.toString();
	}

	public Handler getHandler() {
		if (getActivity() instanceof BaseActivity)
			return ((BaseActivity) getActivity()).getHandler();
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		rootView = view;
		super.onViewCreated(view, savedInstanceState);
		updateLayoutListener(true);
	}

	public String getFragmentKey() {
		return this.toString();
	}

	public BaseActivity getMainActivity() {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return null;
		if (activity instanceof BaseActivity)
			return (BaseActivity) activity;
		else
			return null;
	}

	// the hosting BaseActivity (null when detached or hosted elsewhere)
	public BaseActivity getHostActivity() {
		return getMainActivity();
	}

	public BaseActivity getBaseActivity() {
		return getMainActivity();
	}

	protected void addBinding(Element e, int type) {
		if (bindings == null)
			bindings = new HashSet<>();
		NotificationDispatcher.NotificationEntry en = new NotificationDispatcher.NotificationEntry(
				e, type, 0L, -1);
		bindings.add(en);
	}

	public Bundle resolveArguments(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return getArguments();
		else
			return savedInstanceState;
	}

	public View getCachedView() {
		if (viewRef == null)
			return null;
		return viewRef.get();
	}

	public boolean canCloseOnBack() {
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 20) {
			if (msg.obj == null) {
				setLoading(false);
				return false;
			}
			if (msg.obj instanceof String && ((String) msg.obj)
					.equals(getFragmentKey())) {
				setLoading(msg.arg2 == 0);
				return true;
			}
		}
		return false;
	}

	public void hideKeyboard() {
		Activity act = getActivity();
		if (act == null) return;
		View view = act.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context
					.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void notifyActionListener() {
		if (actionListener != null)
			actionListener.onAction();
	}

	public void onBeforeHide() {

	}

	public void notifyTextChanged(String text) {
		if (textListener != null)
			textListener.onText(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stateLoaded = false;
		if (savedInstanceState != null) {
			AppLog.logInfo("BF", String.format("%s>load_state", this.toString()));
			stateLoaded = loadState(savedInstanceState);
		}
		onCreate2(savedInstanceState);
	}

	/** Back pressed while this fragment is shown; true when it handled it. */
	public boolean onBackPressed() {
		return false;
	}

	/** Second creation step, after the arguments and saved state are read; subclasses load their settings here. */
	public void onCreate2(Bundle savedInstanceState) {
	}

	/** A fragment's description for logs ("none" for no fragment). */
	public static String describe(Fragment f) {
		return describeFragment(f);
	}

	public void detachView() {
		try {
			View v = getCachedView();
			if (v == null)
				return;
			ViewGroup vg = (ViewGroup) v.getParent();
			if (vg != null)
				vg.removeAllViews();
		} catch (Exception e) {
			AppLog.logException(e);
			AppLog.logError("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(), e.getMessage()));
		}
	}

	public void reportVisibility(boolean visible) {
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).onFragmentVisibilityChanged(this, visible);
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setTextListener(TextListener textListener) {
		this.textListener = textListener;
	}

	public void setPendingState(Bundle pendingState) {
		this.pendingState = pendingState;
	}

	public void setCachedView(View v) {
		viewRef = new WeakReference<>(v);
	}

	public void setLoading(boolean value) {

	}

	public interface ActionListener {
		void onAction();
	}

	public interface TextListener {
		void onText(String text);
	}

	public void registerObject(int id, Object obj,
							   boolean add) {
		if (obj == null)
			return;
		if (null == listenerSets)
			listenerSets = new HashMap<>();
		HashSet<Object> listeners = listenerSets.get(id);
		if (listeners == null)
			listeners = new HashSet<>();
		if (null == listenerSets)
			return;
		synchronized (listenerSets) {
			if (add)
				listeners.add(obj);
			else
				listeners.remove(obj);
			listenerSets.put(id, listeners);
		}
	}

	public void dispatchPendingActions(boolean registering) {
		if (pendingActions == null || pendingActions.size() == 0)
			return;
		Iterator<Pair<Integer, Runnable>> iterator = pendingActions.iterator();
		if (iterator == null)
			return;
		while (iterator.hasNext()) {
			Pair<Integer, Runnable> arg = iterator.next();
			if (arg == null)
				continue;
			int event = arg.first;
			Runnable callable = arg.second;
			if (registering)
				EventBus.subscribe(event, callable);
			else
				EventBus.unsubscribe(event, callable);
		}
	}

	@Override
	public void onDestroyView() {
		viewRef = null;
		rootView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
