package app.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.apps.ChannelUtils;
import app.contacts.ElementTabsController;
import app.model.Element;
import app.model.ElementFactory;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.SubscriptionActions;

import ru.talvovan.app_288000054297.BaseActivity;

/** The info tab of an element's card: avatar, name, what it is, its identifiers and actions (open its feed, marks). */
public class OneElementInfoFragment extends BaseFragment {
    protected int elementType = -1;
    protected int elementId = -1;
    protected LinearLayout content = null;

    /** The key of an element's info page (last opened page bookkeeping). */
    public static String formatElementKey(int type, int id) {
        return String.format("%d:%d=info", type, id);
    }

    public static OneElementInfoFragment newInstance(int type, int id) {
        OneElementInfoFragment f = new OneElementInfoFragment();
        Bundle b = new Bundle();
        b.putString("bundle_param_element", Element.formatIdPair(type, id));
        f.setArguments(b);
        return f;
    }

    protected Element loadElement() {
        Bundle b = resolveArguments(null);
        if (b != null) {
            SessionManager.IntPair p = Element.parseElementId(b.getString("bundle_param_element", ""));
            elementType = p.major;
            elementId = p.minor;
        }
        return elementId >= 0 ? ElementFactory.getElement(elementId, elementType) : null;
    }

    @Override
    public String getFragmentKey() {
        return formatElementKey(elementType, elementId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        fill();
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        fill();
    }

    protected TextView addLine(String text, float sp, boolean bold) {
        TextView tv = new TextView(getActivity());
        tv.setText(TextUtils2.defaultIfNull(text, ""));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(Color.BLACK);
        if (bold) {
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        }
        content.addView(tv);
        return tv;
    }

    protected void addButton(String caption, View.OnClickListener listener) {
        Button b = new Button(getActivity());
        b.setText(caption);
        b.setOnClickListener(listener);
        content.addView(b);
    }

    /** Rebuilds the page from the element as stored now. */
    protected void fill() {
        if (content == null || getActivity() == null) {
            return;
        }
        content.removeAllViews();
        final Element element = loadElement();
        if (element == null) {
            addLine("Нет сведений", 16, false);
            return;
        }
        Element.AvatarResult avatar = element.getAvatar(null);
        if (avatar != null && avatar.avatarDrawable != null) {
            ImageView iv = new ImageView(getActivity());
            iv.setImageDrawable(avatar.avatarDrawable);
            content.addView(iv);
        }
        ElementTabsController.HeaderInfo info = ElementTabsController.getHeaderInfo(element);
        addLine(info.title, 20, true);
        if (info.subtitle.length() > 0) {
            addLine(info.subtitle, 15, false);
        }
        String talvovanId = element.getTalvovanId();
        if (talvovanId != null && talvovanId.length() > 0) {
            addLine(String.format("ID: %s", talvovanId), 14, false);
        }
        addActions(element);
    }

    protected void addActions(final Element element) {
        final BaseActivity activity = getMainActivity();
        if (element.isFeedEnabled()) {
            addButton("Канал", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.openForum(activity, element);
                }
            });
            // a channel found by the search is subscribed to (or left) from its card
            final boolean subscribed = ChannelUtils.isSubscribed(element);
            addButton(subscribed ? "Отписаться" : "Подписаться", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionActions.subscribe(element, activity, null, !subscribed, "Каналы", new Runnable() {
                        @Override
                        public void run() {
                            fill();
                        }
                    }, true);
                }
            });
        }
        if (Element.isApp(element)) {
            // a service found by the search is installed (or removed) from its card; installed ones have their page
            final boolean installed = ChannelUtils.hasOpenableApp(element);
            addButton(installed ? "Удалить сервис" : "Установить сервис", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionActions.toggleServiceFollow(element, activity, !installed, null, true);
                }
            });
        }
        addButton("Пометки", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openMarks(activity, element, false);
            }
        });
    }
}
