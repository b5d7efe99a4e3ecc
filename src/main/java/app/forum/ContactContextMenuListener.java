/*
 * Builds and shows a popup context menu for a row in the contact list fragment. onClick parses the
 * row's tag into a user id and a parent group id and resolves both to Element objects. It then
 * appends menu items whose wording and presence depend on four things: whether the row is the
 * session's own user, whether the element has a forum, whether files are enabled, and whether an
 * active group exists. Each item gets a small click listener that keeps a reference back to this
 * object, so it can reach the fragment and its activity. The popup is placed at the activity's
 * last recorded touch point.
 */
package app.forum;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.model.Element;
import app.model.ElementFactory;
import app.session.NetClient;
import app.text.TextUtils2;
import app.ui.ContextMenuPopup;
import app.ui.FeatureFlags;
import app.sections.SectionSeeder;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Обработчик контекстного меню пользователя в списке контактов
 */
class ContactContextMenuListener implements View.OnClickListener
{
    /**
     * Fragment that owns the list; the item listeners read it through this field to reach the
     * activity and the fragment's handler.
     */
    final ContactListFragment fragment;
	
    ContactContextMenuListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View _clicked_view) {
        // A view without a tag carries no ids, so no menu is shown.
        if (_clicked_view != null && _clicked_view.getTag() != null) {
            // Тег имеет вид "<id пользователя>;<id родительской группы>"
            String _tag = _clicked_view.getTag().toString();
            TextUtils2.StringScanner _tag_scanner = new TextUtils2.StringScanner(_tag);

            // Both ids are read with -1 as the fallback, and only a negative user id aborts, so a
            // row without a parent group id still gets a menu.
            int _group_id = _tag_scanner.readIntUntilString(";", -1);
            int _parent_group_id = _tag_scanner.readIntUntilString(";", -1);
            if (_group_id < 0)
                return;
            // The element may be null; every item listener checks for that and then does nothing,
            // so the menu still opens for an element that cannot be resolved.
            Element _group = ElementFactory.getElement(_group_id, 2);
            Element _parent_group = ElementFactory.getElement(_parent_group_id, -1);

            // True switches item texts to their "my" variants and, further down, swaps the file
            // items and leaves out the move and delete items.
            boolean _is_my =  _group_id == NetClient.getSessionRvsId();

            ArrayList<ContextMenuPopup.ContextMenuItem> _menu = new ArrayList<> ();
            ContextMenuPopup.ContextMenuItem _menu_item = new ContextMenuPopup.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_context_menu_info",
                    TextUtils2.getAppString(_is_my ? R.string.action_show_my_user_info : R.string.action_show_user_info),
                    new ShowUserInfoClickListener(this,  _group, _group_id));
            _menu.add(_menu_item);
            _menu_item = new ContextMenuPopup.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_new_messages",
                    TextUtils2.getAppString(_is_my ? R.string.action_my_messages_name : R.string.action_messages_name),
                    new OpenUserMessagesClickListener(this,  _group));
            _menu.add(_menu_item);
            // The forum item appears only for a resolved element that reports a forum.
            if(_group != null && _group.hasForum()) {
                _menu_item = new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_forums_white",
                        TextUtils2.getAppString(_is_my ? R.string.action_show_my_user_forum : R.string.action_show_user_forum),
                        new OpenUserForumClickListener(this,  _group));
                _menu.add(_menu_item);
            }
            _menu_item = new ContextMenuPopup.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    TextUtils2.getAppString(_is_my ? R.string.action_show_my_user_marks : R.string.action_show_user_marks),
                    new ShowUserMarksClickListener(this,  _group, _group_id));
            _menu.add(_menu_item);

            // For another user two file items are added, the first starting a new group without a
            // top divider; the own-user branch below adds a single item instead, and the two
            // conditions cannot both hold.
            if (FeatureFlags.isFilesEnabled() && _group_id != NetClient.getSessionRvsId()) {
                _menu_item = new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                        "Общие файлы с пользователем",
                        new ShowCommonFilesClickListener(this,  _group));
                _menu_item.hasTopDivider = false;
                _menu_item.startsGroup = true;
                _menu.add(_menu_item);

                _menu_item = new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                        "Файлы пользователя",
                        new ShowUserFilesClickListener(this,  _group));
                _menu.add(_menu_item);
            }
            if (FeatureFlags.isFilesEnabled() && _group_id == NetClient.getSessionRvsId()) {
                _menu_item = new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                        "Мои файлы",
                        new ShowMyFilesClickListener(this,  _group));
                _menu_item.hasTopDivider = false;
                _menu_item.startsGroup = true;
                _menu.add(_menu_item);
            }

            // Records whether the move item was added, so the delete item can choose how it joins
            // the layout.
            boolean _items_were_added = false;
            if (_group_id != NetClient.getSessionRvsId()) {
                _menu_item = new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_move_from",
                        TextUtils2.getAppString(R.string.action_move_user_to_group_name),
                        new MoveUserClickListener(this,  _group, _parent_group));
                _menu_item.hasTopDivider = false;
                _menu_item.startsGroup = true;
                _menu.add(_menu_item);
                _items_were_added = true;
            }

            if (_group_id != NetClient.getSessionRvsId()) {
                _menu_item = new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_delete",
                        TextUtils2.getAppString(R.string.action_remove_user_from_contacts),
                        new DeleteUserClickListener(this,  _group, _parent_group));
                // When the move item is present, delete continues its group with a divider above;
                // otherwise delete opens a group of its own.
                _menu_item.hasTopDivider = _items_were_added;
                _menu_item.startsGroup = !_items_were_added;
                _menu.add(_menu_item);
            }

            // The catalogue entry is offered for any row, the own user included, but only while
            // SectionSeeder reports an active group.
            if(SectionSeeder.hasActiveGroup()) {
                _menu_item = new ContextMenuPopup.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_com_app_icon_inverted",
                        "Справочник и добавление контактов",
                        new UserCatalogClickListener(this));
                _menu_item.hasTopDivider = false;
                _menu_item.startsGroup = true;
                _menu.add(_menu_item);
            }

            BaseActivity _main_activity = fragment.getMainActivity();

            // The popup is anchored at the last touch point the activity recorded and is bounded
            // by the screen width and height.
            Point _clicked_view_coordinates = _main_activity.getTouchPoint();
            ContextMenuPopup.show(_menu, _main_activity,
                    _clicked_view,
                    _clicked_view_coordinates.x, _clicked_view_coordinates.y, _main_activity.getScreenWidth(), _main_activity.getScreenHeight(), false);
        }
    }

} //class
