/*
 * Opens UsersCatalogActivity as a child of the hosting ContactsMainMenuActivity by passing a fixed
 * tag string to BaseActivity.startChildActivity; the click is ignored while SectionSeeder reports
 * the default type.
 */
package app.forum;

import android.content.Intent;
import android.view.View;

import app.sections.SectionSeeder;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.UsersCatalogActivity;

/**
 * Обработчик клика открытия каталога клиентов (справочника пользователей)
 */
class UserCatalogClickListener implements View.OnClickListener
{
    final ContactContextMenuListener menu;
	
    UserCatalogClickListener(ContactContextMenuListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View _clicked_view) {
        // Checked at click time; the menu only required an active group when it added this item.
        if (SectionSeeder.isDefaultType())
            return;

        Intent _child_intent = new Intent(((ContactsMainMenuActivity) menu.fragment.getActivity()), UsersCatalogActivity.class);
        BaseActivity.startChildActivity(
                ((ContactsMainMenuActivity) menu.fragment.getActivity()), _child_intent,
                "cmma:userCatalogueMenuItemClick>app_catalogue");
    }
}
