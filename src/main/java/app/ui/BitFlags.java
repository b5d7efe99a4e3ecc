package app.ui;

/** A small bit set built flag by flag (bit 0 first) and read back from an int. */
public class BitFlags {

    private int value = 0;
    private int next = 0;

    public BitFlags() {
    }

    /** Sets the next bit (0, 1, 2, ...) to flag. */
    public void setFlag(boolean flag) {
        if (next >= 32) {
            throw new IllegalStateException("BitFlags holds 32 flags");
        }
        if (flag) {
            value |= (1 << next);
        }
        next++;
    }

    public int toInt() {
        return value;
    }

    /** True if bit is set in flags. */
    public static boolean isFlagSet(int flags, int bit) {
        return bit >= 0 && bit < 32 && (flags & (1 << bit)) != 0;
    }
}
