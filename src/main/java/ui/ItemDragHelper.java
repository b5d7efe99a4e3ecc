package ui;

import android.view.DragEvent;
import android.view.View;

import app.adapter.SearchItem;

/**
 * Drag and drop of marks and mark folders onto folders in the marks list. The rows carry their SearchItem as
 * tag and the drag carries the dragged SearchItem as local state; the screen registers what may be dropped
 * and what happens on hover and drop.
 */
public class ItemDragHelper {

    public abstract static class CanDropPredicate {
        public abstract boolean test(SearchItem source, SearchItem target);
    }

    public abstract static class DragEnterCallback {
        public abstract void onEnter(View hovered, SearchItem source, SearchItem target);
    }

    public abstract static class DragExitCallback {
        public abstract void onExit(View hovered, SearchItem source, SearchItem target);
    }

    public abstract static class DragEndCallback {
        public abstract void onEnd(View hovered, SearchItem source, SearchItem target);
    }

    public abstract static class DropCallback {
        /** message: the question to confirm the move with. */
        public abstract void onDrop(View droppedOn, SearchItem source, SearchItem target, String message);
    }

    private static CanDropPredicate canDrop;
    private static DragEnterCallback onEnter;
    private static DragExitCallback onExit;
    private static DragEndCallback onEnd;
    private static DropCallback onDrop;

    public static void register(CanDropPredicate predicate, DragEnterCallback enter, DragExitCallback exit,
                                DragEndCallback end, DropCallback drop) {
        canDrop = predicate;
        onEnter = enter;
        onExit = exit;
        onEnd = end;
        onDrop = drop;
    }

    /** A mark or a user folder (isOwned rows are folders) may go into a folder other than itself. */
    public static boolean canDrop(SearchItem source, SearchItem target) {
        if (source == null || target == null || source == target) return false;
        if (!target.isOwned || source.isSystem) return false;
        int targetFolder = target.isSystem ? target.parentId : target.categoryId;
        return !(source.isOwned && source.categoryId == targetFolder);
    }

    private static String message(SearchItem source, SearchItem target) {
        String what = source.text != null ? source.text : "";
        String where = target.text != null ? target.text : "";
        return String.format("Переместить %s «%s» в папку «%s»?", source.isOwned ? "папку" : "пометку", what, where);
    }

    public static final View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            Object local = event.getLocalState();
            Object tag = v.getTag();
            SearchItem source = local instanceof SearchItem ? (SearchItem) local : null;
            SearchItem target = tag instanceof SearchItem ? (SearchItem) tag : null;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return source != null;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (onEnter != null && allowed(source, target)) onEnter.onEnter(v, source, target);
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (onExit != null) onExit.onExit(v, source, target);
                    return true;
                case DragEvent.ACTION_DROP:
                    if (onDrop != null && allowed(source, target)) {
                        onDrop.onDrop(v, source, target, message(source, target));
                        return true;
                    }
                    return false;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (onEnd != null) onEnd.onEnd(v, source, target);
                    return true;
                default:
                    return true;
            }
        }
    };

    private static boolean allowed(SearchItem source, SearchItem target) {
        return canDrop != null ? canDrop.test(source, target) : canDrop(source, target);
    }
}
