/*
 * Shows a popup menu of six marker choices anchored to a view. Each entry pairs a drawable
 * reference from markerDrawable with a label from MarkListPanel.getFlagName for the same flag
 * code. Picking an entry stores that code in the clicked view's tag, passes the view to the
 * caller's listener if there is one, and then closes all context menus. Entries appear in the
 * order 0, 1, 5, 2, 3, 4, so an entry's position in the menu is not its flag code.
 */
package app.ui;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.contacts.MarkListPanel;
import ru.talvovan.app_288000054297.BaseActivity;

public class MarkerPicker {
    private static String markerDrawable(final int flag) {
        String name;
        switch (flag) {
        case 1:  name = "vmg_atton_blue"; break;
        case 2:  name = "vmg_atton_black"; break;
        case 3:  name = "vmg_atton_yellow"; break;
        case 4:  name = "vmg_atton_red"; break;
        case 5:  name = "vmg_atton_green"; break;
        default:  name = "vmg_flag_outline_white"; break;
        }
        // The string is passed unchanged to ContextMenuItem, so keep the three semicolon-separated
        // parts and keep the icon name last.
        return String.format("@drawable;vmg_empty;%s", name);
    }
    
    public static void showMarkerMenu(final BaseActivity activity, final View anchor, final View.OnClickListener clickListener) {
         final ArrayList<ContextMenuPopup.ContextMenuItem> items = new ArrayList<ContextMenuPopup.ContextMenuItem>();
         
         {
             // The tag is set before the caller's listener runs, so the caller reads the chosen
             // code as an Integer from v.getTag(). In every block, the tag must match the code
             // given to markerDrawable and getFlagName, or the label and the reported code
             // disagree.
             View.OnClickListener l = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     v.setTag(0);
                     if (clickListener != null) 
                         clickListener.onClick(v);
                     // This runs even when clickListener is null, so choosing any entry closes the
                     // menu.
                     ContextMenuPopup.dismissAll();
                 }
             };
             items.add(new ContextMenuPopup.ContextMenuItem(markerDrawable(0), MarkListPanel.getFlagName(0), l));
         }
         {
             View.OnClickListener l = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     v.setTag(1);
                     if (clickListener != null) 
                         clickListener.onClick(v);
                     ContextMenuPopup.dismissAll();
                 }
             };
             items.add(new ContextMenuPopup.ContextMenuItem(markerDrawable(1), MarkListPanel.getFlagName(1), l));
         }
         {
             // Code 5 is added third, between 1 and 2. The order of the add calls alone sets the
             // on-screen order.
             View.OnClickListener l = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     v.setTag(5);
                     if (clickListener != null) 
                         clickListener.onClick(v);
                     ContextMenuPopup.dismissAll();
                 }
             };
             items.add(new ContextMenuPopup.ContextMenuItem(markerDrawable(5), MarkListPanel.getFlagName(5), l));
         }  
         {
             View.OnClickListener l = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     v.setTag(2);
                     if (clickListener != null) 
                         clickListener.onClick(v);
                     ContextMenuPopup.dismissAll();
                 }
             };
             items.add(new ContextMenuPopup.ContextMenuItem(markerDrawable(2), MarkListPanel.getFlagName(2), l));
         }                
         
         {
             final View.OnClickListener l = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     v.setTag(3);
                     if (clickListener != null) 
                         clickListener.onClick(v);
                     ContextMenuPopup.dismissAll();
                 }
             };
             items.add(new ContextMenuPopup.ContextMenuItem(markerDrawable(3), MarkListPanel.getFlagName(3), l));
         }

         {
             final View.OnClickListener l = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     v.setTag(4);
                     if (clickListener != null) 
                         clickListener.onClick(v);
                     ContextMenuPopup.dismissAll();
                 }
             };
             items.add(new ContextMenuPopup.ContextMenuItem(markerDrawable(4), MarkListPanel.getFlagName(4), l));
         }

         
         // The display size and the activity's margins are handed to ContextMenuPopup.show along
         // with the anchor. The final false is passed through as is.
         final Point size = activity.getDisplaySize();
         ContextMenuPopup.show(items, activity, anchor, size.x, size.y, activity.getMarginX(), activity.getMarginY(), false);               
     }
}
