package app.tabs;

import android.graphics.Point;

/** Gives the size (px) of the area a screen part lays itself out in. */
public interface SizeProvider {
    Point getSize();
}
