package app.forum;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.EventRenderer;
import app.adapter.NotificationAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000054297.utils.SwipeScrollView;

/** One tab of the notification centre: all notifications (mode 0), the important ones (1) or those needing an answer (2). */
public class NotificationsFragment extends BaseFragment {
    public static final int MODE_ALL = 0;
    public static final int MODE_IMPORTANT = 1;
    public static final int MODE_NEED_ANSWER = 2;

    /** The notifications the centre shows, newest first (filled by whoever receives them from the server). */
    private static final ArrayList<EventRenderer> ITEMS = new ArrayList<>();

    private int mode = MODE_ALL;
    private SwipeScrollView.SwipeActionListener swipeListener = null;
    private NotificationAdapter adapter = null;
    private final ArrayList<EventRenderer> shown = new ArrayList<>();
    private TextView emptyView = null;

    public NotificationsFragment() {
    }

    public static NotificationsFragment newInstance(int mode) {
        NotificationsFragment f = new NotificationsFragment();
        Bundle b = new Bundle();
        b.putInt("notifications_mode", mode);
        f.setArguments(b);
        return f;
    }

    /** The last-opened-page key of a tab. */
    public static String tagForMode(int mode) {
        return String.format("talvovan_notifications=%d", Math.max(0, mode));
    }

    /** Replaces the notifications shown by every tab. */
    public static void setItems(List<EventRenderer> items) {
        synchronized (ITEMS) {
            ITEMS.clear();
            if (items != null) {
                ITEMS.addAll(items);
            }
        }
    }

    public static boolean matchesMode(EventRenderer item, int mode) {
        if (item == null) {
            return false;
        }
        switch (mode) {
            case MODE_IMPORTANT:
                return item.isImportant();
            case MODE_NEED_ANSWER:
                return item.isNeedAnswer();
            default:
                return true;
        }
    }

    public int getMode() {
        return mode;
    }

    public void setSwipeListener(SwipeScrollView.SwipeActionListener listener) {
        swipeListener = listener;
    }

    @Override
    public String getFragmentKey() {
        return tagForMode(mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = resolveArguments(savedInstanceState);
        if (b != null) {
            mode = b.getInt("notifications_mode", MODE_ALL);
        }
        android.widget.FrameLayout root = new android.widget.FrameLayout(getActivity());
        ListView list = new ListView(getActivity());
        emptyView = new TextView(getActivity());
        emptyView.setText("Нет уведомлений");
        emptyView.setGravity(android.view.Gravity.CENTER);
        root.addView(list);
        root.addView(emptyView);
        list.setEmptyView(emptyView);
        adapter = new NotificationAdapter(getActivity(), shown, null);
        list.setAdapter(adapter);
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (swipeListener == null || e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy) * 2 && Math.abs(dx) > 100) {
                    if (dx < 0) {
                        swipeListener.onSwipeLeft();
                    } else {
                        swipeListener.onSwipeRight();
                    }
                    return true;
                }
                return false;
            }
        });
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
        reload();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /** Shows the notifications of this tab's mode. */
    public void reload() {
        shown.clear();
        synchronized (ITEMS) {
            for (EventRenderer item : ITEMS) {
                if (matchesMode(item, mode)) {
                    shown.add(item);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void saveState(Bundle extras) {
        if (extras != null) {
            extras.putInt("notifications_mode", mode);
        }
    }
}
