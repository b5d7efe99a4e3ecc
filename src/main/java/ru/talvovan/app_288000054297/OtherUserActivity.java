package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.os.Bundle;

import app.contacts.ElementTabsController;

/** A user's card (chat, feed, files, marks, info tabs): the element card for a user, opened with "user_activity". */
public class OtherUserActivity extends OneElementActivity {
    /** The card's tab controller (the same as elementController). */
    public ElementTabsController representationController = null;

    /** A user card's start tab comes as "user_activity"; the element card reads "one_element_start_fragment". */
    @Override
    public Bundle getBundleFromIntent(Bundle savedInstanceState) {
        Bundle b = super.getBundleFromIntent(savedInstanceState);
        String userTab = b.getString("user_activity");
        if (userTab != null && userTab.length() > 0 && b.getString("one_element_start_fragment", "").length() == 0) {
            b.putString("one_element_start_fragment", userTab);
        }
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        representationController = elementController;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null && intent.getStringExtra("user_activity") != null && intent.getStringExtra("one_element_start_fragment") == null) {
            intent.putExtra("one_element_start_fragment", intent.getStringExtra("user_activity"));
        }
        super.onNewIntent(intent);
        representationController = elementController;
    }

    /** Whether this card shows the given user (type 2). */
    public boolean isCurrentUser(int type, int id) {
        return matchesCategoryAndElement(type, id);
    }
}
