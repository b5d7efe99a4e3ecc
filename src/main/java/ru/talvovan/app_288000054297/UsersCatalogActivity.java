package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.CatalogBrowser;
import app.model.Element;
import app.model.ElementFactory;
import app.session.SessionManager;

/** The user directory: browse the catalogue's groups and users, search, add users to contacts (CatalogBrowser). */
public class UsersCatalogActivity extends BaseActivity {
    private CatalogBrowser browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getBundleFromIntent(savedInstanceState);
        Element startGroup = null; // contact group chosen in the contacts tab ("add a user to this group")
        String key = args.getString("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT");
        if (key != null) {
            SessionManager.IntPair p = Element.parseElementId(key);
            if (p.major >= 0 && p.minor >= 0) {
                startGroup = ElementFactory.getElement(p.minor, p.major);
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout searchRow = new LinearLayout(this);
        ImageView back = new ImageView(this);
        EditText search = new EditText(this);
        search.setHint("Поиск");
        search.setSingleLine(true);
        ImageView clear = new ImageView(this);
        ImageView filter = new ImageView(this);
        // the search button the browser starts a directory search from (CatalogBrowser.onClick)
        Button find = new Button(this);
        find.setId(R.id.usersCatalogBtnSearch);
        find.setText("Найти");
        searchRow.addView(back);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        searchRow.addView(clear);
        searchRow.addView(find);
        searchRow.addView(filter);
        root.addView(searchRow);
        HorizontalScrollView breadcrumbs = new HorizontalScrollView(this);
        LinearLayout checkBoxes = new LinearLayout(this);
        checkBoxes.setOrientation(LinearLayout.HORIZONTAL);
        checkBoxes.setBackgroundResource(R.color.colorPrimary); // the browser's check boxes carry white captions
        root.addView(breadcrumbs);
        root.addView(checkBoxes);
        // the message panel (CatalogBrowser.showMessage): the message text with its arrow, hidden at start
        LinearLayout message = new LinearLayout(this);
        message.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        ImageView arrow = new ImageView(this);
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(arrow);
        message.addView(titleRow);
        root.addView(message);
        // the root organisation panel, hidden by the browser
        LinearLayout rootPanel = new LinearLayout(this);
        root.addView(rootPanel);
        ExpandableListView groups = new ExpandableListView(this);
        ExpandableListView children = new ExpandableListView(this);
        ListView hits = new ListView(this);
        LinearLayout empty = new LinearLayout(this);
        root.addView(groups, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(children, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(hits, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(empty);
        LinearLayout footer = new LinearLayout(this);
        root.addView(footer);
        setContentView(root);
        setScreenTitle(app.text.TextUtils2.getStringFromContext(this, R.string.action_catalog));

        browser = new CatalogBrowser(this, null, startGroup, null, -1); // startGroup: the contact group users are added to
        browser.bindViews(message, title, groups, children, hits, arrow, search, clear, footer, back, rootPanel,
                breadcrumbs, checkBoxes, empty, filter);
        find.setOnClickListener(browser);
    }

    @Override
    protected void onResume() {
        super.onResume();
        browser.refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        browser.onStop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        return browser != null && browser.handleMessage(msg);
    }
}
