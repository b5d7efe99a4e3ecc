package app.ui;

/** Whether an item at index of a list of count items can be moved up, down, to the start or to the end. */
public class PositionChecks {

    private static boolean valid(int index, int count) {
        return index >= 0 && index < count;
    }

    public static boolean canMoveUp(int index, int count) {
        return valid(index, count) && index > 0;
    }

    public static boolean canMoveToStart(int index, int count) {
        return valid(index, count) && index > 0;
    }

    public static boolean canMoveDown(int index, int count) {
        return valid(index, count) && index < count - 1;
    }

    public static boolean canMoveLower(int index, int count) {
        return canMoveDown(index, count);
    }

    public static boolean canMoveToEnd(int index, int count) {
        return valid(index, count) && index < count - 1;
    }
}
