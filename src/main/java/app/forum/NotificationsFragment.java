package app.forum;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.EventRenderer;
import app.adapter.NotificationAdapter;
import app.model.Element;
import app.model.ElementFactory;
import app.sections.DatabaseHelper;
import app.text.UrlParams;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000054297.utils.SwipeScrollView;

/** One tab of the notification centre: all notifications (mode 0), the important ones (1) or those needing an answer (2). */
public class NotificationsFragment extends BaseFragment {
    public static final int MODE_ALL = 0;
    public static final int MODE_IMPORTANT = 1;
    public static final int MODE_NEED_ANSWER = 2;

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

    /**
     * The events of the notification centre, newest first: the task elements (catalog 4) whose content names
     * an event type; their content holds the event's parameters, status and importance flags.
     */
    public static List<EventRenderer> loadEvents() {
        ArrayList<EventRenderer> items = new ArrayList<>();
        Cursor c = null;
        try {
            c = DatabaseHelper.rawQuery("SELECT EL_ID, EL_DATE, EL_CONTENT FROM ELEMENTS WHERE EL_CAT_ID=4 ORDER BY EL_DATE DESC, EL_ID DESC");
            if (c != null && c.moveToFirst()) {
                do {
                    String content = c.getString(2);
                    String type = UrlParams.getString(content, "type", "");
                    if (type.length() == 0) {
                        continue;
                    }
                    int id = c.getInt(0);
                    Element element = ElementFactory.getElement(id, 4);
                    if (!(element instanceof Element.TaskElement)) {
                        continue;
                    }
                    Element.TaskElement task = (Element.TaskElement) element;
                    int importance = task.important ? 6 : (task.needAnswer ? 3 : 0);
                    items.add(new EventRenderer(UrlParams.getInt(content, "owner", 0), content, type, id, task.status,
                            importance, c.getInt(1), true, UrlParams.getString(content, "sid", "")));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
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
        adapter.availableWidth = getResources().getDisplayMetrics().widthPixels; // the list spans the screen: the rows lay their answer buttons out in it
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
        for (EventRenderer item : loadEvents()) {
            if (matchesMode(item, mode)) {
                shown.add(item);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Events re-read (EventSender posts 99 after an answer or a reload, ElementFactory 63 after new catalog records). */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null && (msg.what == 99 || msg.what == 63)) {
            reload();
        }
        return super.handleMessage(msg);
    }

    @Override
    public void saveState(Bundle extras) {
        if (extras != null) {
            extras.putInt("notifications_mode", mode);
        }
    }
}
