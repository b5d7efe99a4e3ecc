package anim;

import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.AlarmPanelHolder;

/** The blinking alarm counter of an alarm panel: its count text, its dot and its tag, animated by AnimationHelper. */
public class BlinkTarget extends AlarmPanelHolder {
    public TextView countView;
    public RelativeLayout dotView;

    /** The panel's own names map onto the holder's count text and animation layout. */
    @Override
    public AlarmPanelHolder resolveAliases() {
        if (countText == null) countText = countView;
        if (animationLayout == null) animationLayout = dotView;
        return super.resolveAliases();
    }
}
