/*
 * Builds a vertical list of rows from a tree of catalog items, one row per node, each with an
 * avatar and two text lines, walking the tree depth-first. buildTreeView clears the target,
 * optionally adds a labelled separator, then calls addNodeRows for each top-level item, passing a
 * running row count through the recursion. Rows up to inner_threashold go into a main column and
 * later ones into a second column, which is shown or hidden by an arrow button. Nearly every step
 * polls the optional CancelCheck and returns early on cancellation, leaving any views already
 * added in place. id_to_ivalink is filled with each element's avatar ImageView.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.model.CatalogItem;
import app.model.Element;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class ThreadViewBuilder {
    public interface CancelCheck {
        boolean isCancelled();
    }

    /**
     * A null CancelCheck counts as never cancelled.
     */
    public static boolean checkCancelled(CancelCheck cancelCheck) {
        return cancelCheck != null && cancelCheck.isCancelled();
    }

    /**
     * Returns the row count after this node and all its descendants. On cancellation or null
     * inputs, it returns the count it was given, so rows already built below are not counted.
     */
    public static int addNodeRows(LinearLayout dst_view, LinearLayout dst_view_faq,
                                   CatalogItem node, int level,
                                   HashMap<Element, ImageView> id_to_ivalink,
                                   int rows_count,
                                   BaseActivity base_act, float text_size_pixel_1, float text_size_pixel_2,
                                   int draw_small_avatar_fix_size, int inner_threashold,
                                   OnClickListener listener, CancelCheck cancel_check) {
        if(checkCancelled(cancel_check)) return rows_count;
        if(dst_view == null && dst_view_faq == null)
            return rows_count;
        if(checkCancelled(cancel_check)) return rows_count;

        if(node == null) return rows_count;
        if(checkCancelled(cancel_check)) return rows_count;

        LinearLayout parent_one_item = new LinearLayout(base_act);
        parent_one_item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        parent_one_item.setOrientation(LinearLayout.HORIZONTAL);
        parent_one_item.setGravity(Gravity.CENTER_VERTICAL);

        int padding = ViewUtils.dpToPx(5.0f, base_act);
        int padding_fixed = ViewUtils.dpToPx(1.5f, base_act);

        Element elm = node.getElement();

        LinearLayout textview_parent = new LinearLayout(base_act);
        textview_parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textview_parent.setOrientation(LinearLayout.VERTICAL);
        textview_parent.setGravity(Gravity.CENTER_VERTICAL);

        // Color.parseColor throws IllegalArgumentException if the element's colour string is not a
        // recognised format.
        String color = Element.getColorOf(elm);
        String title = MessageTextFormatter.getTitle(elm);

        TextView txt_1 = new TextView(base_act);
        ViewUtils.setTypefaceRecursive(txt_1, base_act);
        ViewUtils.setTextSize(txt_1, text_size_pixel_1);
        txt_1.setTextColor(Color.parseColor(color));
        txt_1.setText(title);
        // Only the title gets a link movement method and link colour, so only the title's links
        // respond to taps.
        txt_1.setMovementMethod(LinkMovementFactory.getMovementMethod(base_act));
        txt_1.setLinkTextColor(Color.parseColor("#002880"));

        String message = MessageTextFormatter.getMessage(elm).text;

        TextView txt_2 = new TextView(base_act);
        ViewUtils.setTypefaceRecursive(txt_2, base_act);
        ViewUtils.setTextSize(txt_2, text_size_pixel_2);
        txt_2.setTextColor(Color.parseColor(color));
        txt_2.setText(message);

        textview_parent.addView(txt_1);
        textview_parent.addView(txt_2);

        ImageView iv_1 = new ImageView(base_act);

        // The map is keyed by element, so a repeated element overwrites the earlier avatar view.
        if(id_to_ivalink != null) {
            id_to_ivalink.put(elm, iv_1);
        }

        // The avatar is fetched with the shared scale spec; the drawable may be null and is still
        // set on the view.
        String tags = "@drawable;vmg_empty_scale=" + scale_drawable_spec;
        Drawable d = elm.getAvatarWithTag(null, tags).drawable;

        LinearLayout.LayoutParams avatar_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // With no main column and a drawable, the avatar is sized to 6/8 of the bitmap and given a
        // left margin so it ends at the fixed width. For example, a 40x40 bitmap, fix size 60 and
        // padding 10 give a 30x30 avatar with left margin 60 - 30 - 10 = 20. In every other case
        // only horizontal padding is set.
        if (dst_view == null) {
            if (d != null) {
                Bitmap b = ResourceUtils.toBitmap(d, "", false);
                float x_s = b.getHeight();

                float right_margin = b.getWidth() * 6.0f / 8.0f;
                float header_size = x_s * 6 / 8;

                avatar_params.width = (int) right_margin;
                avatar_params.height = (int) header_size;
                avatar_params.setMargins(
                        (int)(draw_small_avatar_fix_size - right_margin - padding),
                        0, padding, 0);
            } else {
                iv_1.setPadding(padding, 0, padding, 0);
            }
        } else {
            iv_1.setPadding(padding, 0, padding, 0);
        }

        if(checkCancelled(cancel_check)) return rows_count;

        // Vertical padding is applied after the branches above so their horizontal padding is
        // kept.
        iv_1.setPadding(iv_1.getPaddingLeft(), padding_fixed, iv_1.getPaddingRight(), padding_fixed);
        iv_1.setLayoutParams(avatar_params);
        iv_1.setImageDrawable(d);

        parent_one_item.addView(iv_1);
        parent_one_item.addView(textview_parent);

        // Every view in the row carries the element as its tag and shares one listener, so the
        // listener can read the element from view.getTag() whichever part was tapped.
        iv_1.setTag(elm);
        iv_1.setOnClickListener(listener);
        txt_1.setTag(elm);
        txt_1.setOnClickListener(listener);
        txt_2.setTag(elm);
        txt_2.setOnClickListener(listener);
        textview_parent.setTag(elm);
        textview_parent.setOnClickListener(listener);
        parent_one_item.setTag(elm);
        parent_one_item.setOnClickListener(listener);

        parent_one_item.setPadding(parent_one_item.getPaddingLeft(), padding,
                parent_one_item.getPaddingRight(), padding);

        // With a threshold of 3, rows 1 to 3 go into the main column and row 4 onward into the
        // second one. Once overflow starts, the main column's bottom padding drops to 0.
        int next_rows_count = rows_count + 1;

        // Rows past the threshold go into the collapsible view
        if(next_rows_count <= inner_threashold) {
            if(checkCancelled(cancel_check)) return rows_count;

            if(dst_view != null) {
                dst_view.addView(parent_one_item);
                dst_view.setPadding(0, padding, padding*4, padding);
            }
        } else {
            if(checkCancelled(cancel_check)) return rows_count;

            // If the second column is null, overflow rows are built but never attached.
            if(dst_view_faq != null) {
                dst_view_faq.addView(parent_one_item);
                dst_view_faq.setPadding(0, 0, padding*4, padding);
            }

            if(dst_view != null)
                dst_view.setPadding(0, padding, padding*4, 0);
        }

        if(checkCancelled(cancel_check)) return rows_count;

        Iterator<CatalogItem> iter_child = node.getChildren();

        level++;

        // Children are added right after their parent, giving pre-order; the count returned by
        // each child becomes the starting count for the next.
        while(iter_child.hasNext()) {
            if(checkCancelled(cancel_check)) return rows_count;

            CatalogItem node_child = iter_child.next();

            next_rows_count = addNodeRows(dst_view, dst_view_faq, node_child, level, id_to_ivalink, next_rows_count,
                    base_act, text_size_pixel_1, text_size_pixel_2, draw_small_avatar_fix_size, inner_threashold,
                    listener, cancel_check);
        }

        return next_rows_count;
    }

    public static String getScaleDrawableSpec() {
        return "@drawable;vmg_empty_scale=" + scale_drawable_spec;
    }

    /**
     * Width of the scaled empty drawable plus the 5dp padding on both sides, matching the avatar's
     * horizontal padding; for example, a 36px bitmap with 10px padding gives 56.
     */
    public static int getScaledIconWidth(BaseActivity base_act) {
        int padding = ViewUtils.dpToPx(5.0f, base_act);
        String tags = "@drawable;vmg_empty_scale=" + scale_drawable_spec;
        Drawable d = ResourceUtils.getDrawableByRef(tags);
        Bitmap b = ResourceUtils.toBitmap(d, "", false);
        return b.getWidth() + padding + padding;
    }

    /**
     * Shared by addNodeRows, getScaleDrawableSpec and getScaledIconWidth, so changing it changes
     * the avatar size and the reported icon width together.
     */
    private static String scale_drawable_spec = "1.2f";

    /**
     * Same as buildTreeView with show_all false, so the second column starts hidden when there is
     * overflow.
     */
    public static int buildTree(LinearLayout dst_view, BaseActivity base_act, ArrayList<CatalogItem> items,
                                HashMap<Element, ImageView> id_to_ivalink,
                                float text_size_pixel_1, float text_size_pixel_2,
                                int draw_small_avatar_fix_size,
                                OnClickListener listener,
                                int inner_threashold, String separator_txt, CancelCheck cancel_check) {
        return buildTreeView(dst_view, base_act, items, id_to_ivalink, text_size_pixel_1, text_size_pixel_2,
                draw_small_avatar_fix_size, listener, inner_threashold, separator_txt, cancel_check, false);
    }

    public static int buildTreeView(LinearLayout dst_view, BaseActivity base_act, ArrayList<CatalogItem> items,
                                HashMap<Element, ImageView> id_to_ivalink,
                                float text_size_pixel_1, float text_size_pixel_2,
                                int draw_small_avatar_fix_size,
                                OnClickListener listener,
                                final int inner_threashold, String separator_txt, CancelCheck cancel_check,
                                boolean show_all) {
        if (checkCancelled(cancel_check)) return 0;

        if (dst_view == null) return 0;
        // Views are removed before the empty check, so a null or empty list leaves the target
        // cleared and returns 0.
        dst_view.removeAllViews();
        if (items == null || items.size() == 0) return 0;

        // The separator places the text between two 1dp lines with equal weight, so the lines
        // split the remaining width evenly.
        if (separator_txt != null && separator_txt.length() > 0) {
            LinearLayout separator_parent = new LinearLayout(base_act);
            separator_parent.setOrientation(LinearLayout.HORIZONTAL);
            separator_parent.setGravity(Gravity.CENTER_VERTICAL);

            int padding = ViewUtils.dpToPx(5.0f, base_act);

            TextView left_txt = new TextView(base_act);
            ViewUtils.setTypefaceRecursive(left_txt, base_act);
            ViewUtils.setTextSize(left_txt, text_size_pixel_2);
            left_txt.setText(separator_txt);
            left_txt.setPadding(padding, 0, padding, 0);

            LinearLayout.LayoutParams lp_left_line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp_left_line.weight = 1;
            lp_left_line.setMargins(padding, 0, 0, 0);
            lp_left_line.height = ViewUtils.dpToPx(1.0f, base_act);

            LinearLayout.LayoutParams lp_right_line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp_right_line.weight = 1;
            lp_right_line.height = ViewUtils.dpToPx(1.0f, base_act);

            LinearLayout line_left = new LinearLayout(base_act);
            line_left.setLayoutParams(lp_left_line);
            line_left.setBackgroundResource(R.drawable.line_without_shadow);
            LinearLayout line_right = new LinearLayout(base_act);
            line_right.setLayoutParams(lp_right_line);
            line_right.setBackgroundResource(R.drawable.line_without_shadow);

            separator_parent.addView(line_left);
            separator_parent.addView(left_txt);
            separator_parent.addView(line_right);

            dst_view.addView(separator_parent);
        }

        int items_count = items.size();
        if(checkCancelled(cancel_check)) return 0;

        LinearLayout dst_tree_view = null;
        LinearLayout dst_tree_view_faq = null;

        int rows_count = 0;

        for(int i = 0; i < items_count; ++i) {
            if(checkCancelled(cancel_check)) return 0;

            CatalogItem item = items.get(i);

            // Both columns are created on the first item; since the list is non-empty at this
            // point, neither is null after the loop.
            if (dst_tree_view_faq == null) {
                dst_tree_view_faq = new LinearLayout(base_act);
                dst_tree_view_faq.setOrientation(LinearLayout.VERTICAL);
                dst_tree_view_faq.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            if (dst_tree_view == null) {
                dst_tree_view = new LinearLayout(base_act);
                dst_tree_view.setOrientation(LinearLayout.VERTICAL);
                dst_tree_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            rows_count = addNodeRows(dst_tree_view, dst_tree_view_faq, item, 0, id_to_ivalink, rows_count,
                    base_act, text_size_pixel_1, text_size_pixel_2, draw_small_avatar_fix_size, inner_threashold,
                    listener, cancel_check);
        }

        if(checkCancelled(cancel_check)) return 0;

        // Both columns are always added, the second one possibly empty.
        dst_view.addView(dst_tree_view);
        dst_view.addView(dst_tree_view_faq);
        if(checkCancelled(cancel_check)) return 0;

        // The toggle appears only when rows exceed the threshold; otherwise the second column
        // keeps its default visibility and holds no rows.
        if(rows_count > inner_threashold) {
            if(checkCancelled(cancel_check)) return 0;

            int padding = ViewUtils.dpToPx(5.0f, base_act);

            final LinearLayout container_info_buttons_middle = new LinearLayout(base_act);
            container_info_buttons_middle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            container_info_buttons_middle.setOrientation(LinearLayout.HORIZONTAL);
            container_info_buttons_middle.setGravity(Gravity.CENTER_VERTICAL);

            final ImageView arrow_down = new ImageView(base_act);

            String arrow_state = show_all ? "visible" : "hidden";
            arrow_down.setImageDrawable(ResourceUtils.getDrawableByRef(show_all ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
            // The tag records only the initial state; the click handler decides by the column's
            // current visibility, not by this tag.
            arrow_down.setTag(arrow_state);
            container_info_buttons_middle.addView(arrow_down);

            dst_tree_view_faq.setVisibility(show_all? View.VISIBLE : View.GONE);

            final LinearLayout detailsColumn = dst_tree_view_faq;
            container_info_buttons_middle.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (detailsColumn != null) {
                                boolean expand = detailsColumn.getVisibility() != View.VISIBLE;

                                if (arrow_down != null) {
                                    arrow_down.setImageDrawable(ResourceUtils.getDrawableByRef(expand ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                                }

                                detailsColumn.setVisibility(expand ? View.VISIBLE : View.GONE);
                            }
                        }
                    });

            if(checkCancelled(cancel_check)) return 0;

            LinearLayout dst_line = new LinearLayout(base_act);
            LinearLayout.LayoutParams lp_line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            dst_line.setOrientation(LinearLayout.HORIZONTAL);
            dst_line.setGravity(Gravity.CENTER_HORIZONTAL);
            dst_line.setLayoutParams(lp_line);
            dst_line.setPadding(padding,0, padding, 0);

            dst_line.addView(container_info_buttons_middle);

            dst_view.addView(dst_line);
        }

        // The total includes rows in both columns, or 0 on any cancellation.
        return rows_count;
    }
}
