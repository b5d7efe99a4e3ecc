package system;

import android.os.Build;

/** Android version checks and a pair of ints. */
public class Platform {

    /** Two ints (e.g. the parts of an element id). */
    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public static boolean isApiAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
