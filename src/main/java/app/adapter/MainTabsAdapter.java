/*
 * Supplies the pages of a ViewPager2 tab bar. Each position maps through the codes list to a tab
 * code, and buildFragment creates the fragment for that code. It passes the fragment any one-shot
 * request flags stored for that code in tabFlags. Flags are cleared once read, so a request
 * reaches only the next fragment built for that tab. Built fragments are kept by code for
 * getCachedFragment, and createTabIndicator inflates the matching tab view with an icon chosen by
 * the same codes.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.Element;
import app.text.TextUtils2;
import app.forum.AllMarksFragment;
import app.forum.BaseFragment;
import app.forum.TalvovanHomepageFragment;
import app.forum.ContactListFragment;
import app.forum.ForumFragment;
import app.forum.ForumsFragment;
import app.forum.MessagesHistoryFragment;
import app.contacts.FontSettingsPanel;
import app.ui.ApiClient;
import app.ui.ImageUtils;
import app.ui.AppLog;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.ContactsMainMenuActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.ServicesFragment;

public class MainTabsAdapter extends FragmentStateAdapter {
    /**
     * The first three fields are the values buildFragment hands to fragments. takeRequests folds
     * the three request fields into them.
     */
    public static class TabFlags
    {
        public boolean allMarks;
        public boolean forums;
        public boolean messages;
        // the same requests as the main screen sets them (moved into the fields above when the tab is built)
        public boolean showActiveReminders;
        public boolean scrollToUnreadForums;
        public boolean scrollToUnreadMessages;

        public TabFlags() {

        }

        /** takes the requests set under the main screen's names */
        void takeRequests() {
            // OR keeps a flag that was already set directly. Clearing the requests afterwards
            // stops them from being applied twice.
            allMarks |= showActiveReminders;
            forums |= scrollToUnreadForums;
            messages |= scrollToUnreadMessages;
            showActiveReminders = scrollToUnreadForums = scrollToUnreadMessages = false;
        }
    }
    private BaseActivity activity;
    private ArrayList<String> codes = new ArrayList<>();
    /**
     * Fragments by tab code, overwritten each time buildFragment runs for that code.
     */
    private HashMap<String,BaseFragment> fragments = new HashMap<String,BaseFragment>();
    private HashMap<String,TabFlags> tabFlags = new HashMap<String,TabFlags>();
    public MainTabsAdapter(@androidx.annotation.NonNull FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,ArrayList<String> codes, HashMap<String,TabFlags> tabFlags) {
        super(fragmentManager, lifecycle);
        this.activity = activity;
        // The caller's list is kept itself, not a copy, so changes the caller makes to it change
        // getItemCount and the code at each position.
        this.codes = codes;
        // Only the map is copied, and only when it is non-empty. The TabFlags objects inside are
        // shared, so flags consumed here are also cleared in the caller's objects.
        if ((tabFlags != null)&&(tabFlags.size()>0))
        {
            this.tabFlags.clear();
            this.tabFlags.putAll(tabFlags);
        }
    }

    @androidx.annotation.NonNull
    @Override
    public Fragment createFragment(int position) {
        return buildFragment(position);
    }
    public Fragment buildFragment(int position)
    {

        Fragment f = null;
        String code =null;
        TabFlags tf =  null;
        try {

            // A position outside codes leaves code null. No fragment is built in that case, and
            // null is returned.
            code = codes.get(position);
        }
        catch (Exception ex)
        {

        }
        if (code != null)
        {
            // Requests are merged into the main flags before the branches below read them.
            tf = tabFlags.get(code);
            if (tf != null)
                tf.takeRequests();
            String caption = ContactsMainMenuActivity.getTabTitle(code);
            // With tabs enabled, the start page is a ForumFragment opened at the current element's
            // type and id, or with an empty id when there is no current element. With tabs
            // disabled, it is the home page fragment.
            if (code.equals("startpage_fragment_code"))
            {

                if (ContactsMainMenuActivity.isTabsEnabledNow())
                {
                    Element e = ApiClient.getCurrentElement();
                    String idType = "";
                    if (e != null)
                    {
                        int id = e.getId();
                        int type = e.getType();
                        idType = Element.formatIdPair(type,id);
                    }

                    f = ForumFragment.newInstance(caption, idType);
                }
                else {
                    f = TalvovanHomepageFragment.newInstance(caption);
                }
            }
            else {
                // Three of the tabs take the one flag that matches them, or false when the code
                // has no TabFlags. A code matching none of the names leaves f null.
                if (code.equals("contacts_fragment_code")) {
                    f = ContactListFragment.newInstance(caption);
                } else {
                    if (code.equals("messages_history_fragment_code")) {
                        f = MessagesHistoryFragment.newInstance(caption, (tf != null) ? tf.messages : false);
                    }
                    else {
                        if (code.equals("forums_fragment_code")) {
                            f = ForumsFragment.newInstance(caption, (tf != null) ? tf.forums : false);
                        }
                        else {
                            if (code.equals("services_fragment_code")) {
                                f = ServicesFragment.newInstance(caption);
                            }
                            else {
                                if (code.equals("all_marks_fragment_code")) {
                                    f = AllMarksFragment.newInstance(caption, (tf != null) ? tf.allMarks : false);
                                }
                            }
                        }
                    }
                }
            }
        }
        // flags are consumed once the fragment is built
        if (tf != null)
        {
            // Clearing after the build makes each request one-shot: a later rebuild of the same
            // tab gets false unless new flags were set.
            tf.allMarks = false;
            tf.forums = false;
            tf.messages = false;
            tabFlags.put(code,tf);
        }
        // This is the entry getCachedFragment reads. The cast requires every built fragment to be
        // a BaseFragment.
        fragments.put(code,(BaseFragment)f);
        return f;
    }
    public Fragment getCachedFragment(int  position)
    {
        String code =null;
        try {
            code = codes.get(position);

        }
        catch (Exception ex)
        {

        }
        // Null when the position is out of range or the tab has not been built yet.
        return fragments.get(code);
    }
    public View createTabIndicator(int position)
    {
        View v = null;
        String code =null;
        try {
            code = codes.get(position);
        }
        catch (Exception ex)
        {

        }
        if (code != null) {
            Bitmap b = null;
            String resrs = "@drawable;vmg_empty";
            // The reference starts with an empty-image name and appends the icon name for the
            // code. An unknown code appends nothing.
            resrs += TextUtils2.defaultIfNull((code.equals("startpage_fragment_code") ? ";vmg_main_menu_brandhome" :
                    (code.equals("contacts_fragment_code") ? ";vmg_main_menu_contacts" :
                            (code.equals("messages_history_fragment_code") ? ";vmg_main_menu_messages" :
                                    (code.equals("forums_fragment_code") ? ";vmg_main_menu_forums" :
                                            (code.equals("services_fragment_code") ? ";vmg_main_menu_notes" :
                                                    (code.equals("all_marks_fragment_code") ? ";vmg_main_menu_all_marks_alarm_off" : ""))))))
                    ,"");
            // newDrawable().mutate() gives this tab its own drawable, so turning it into a bitmap
            // leaves the shared resource state untouched.
            b = ImageUtils.toBitmap(ImageUtils.getDrawableByRef(resrs).getConstantState().newDrawable().mutate(), "", false);
            v = BaseActivity.inflaterFor(activity).inflate(R.layout.tab_indicator_with_number, null, false);
            ImageView img = (ImageView) v.findViewById(R.id.tabWithNumberIndicatorImg);


            int dpi = ImageUtils.getDpiValue(activity);
            int dpi1 = ImageUtils.getDpi(activity);
            AppLog.logWarning("TABS","" +
                    code + " -> "+
                    String.format("%d x %d bmp:%d x %d",dpi,dpi1,b.getWidth(),b.getHeight()));
            TextScaler.setImageSize(img,dpi,dpi1);

            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setAlpha(1.0f);
            img.setImageDrawable(new BitmapDrawable(ImageUtils.getResources2(), b));

            RelativeLayout relativeLayoutWithNumber =  v.findViewById(R.id.tabWithNumberRelativeLayout);
            TextView tv = v.findViewById(R.id.tabWithNumberCountText);
            TextScaler.setTypefaceRecursive(tv,activity);
            tv.setIncludeFontPadding(false);

            // Count text is five sixths of the messages text size; for example, 18 becomes 15.
            float ts = (FontSettingsPanel.getMessagesTextSize() * (float)5)/(float)6;



            TextScaler.setTextSize(tv,ts);
            TextScaler.setDefaultPadding(tv,activity);
            // The count badge starts hidden.
            relativeLayoutWithNumber.setVisibility(View.GONE);
        }
        // Null for a position outside codes.
        return v;
    }
    /** the fragment already built for a tab (callers' name for getCachedFragment) */
    public Fragment getFragmentAt(int position)
    {
        return getCachedFragment(position);
    }
    /** the tab's indicator view (callers' name for createTabIndicator) */
    public View createTabView(int position)
    {
        return createTabIndicator(position);
    }
    /**
     * A null path or null flags are ignored. The entry replaces any earlier one for that code and
     * is read at the next build of that tab.
     */
    public void setTabFlags(String path, TabFlags flags)
    {
        if ((path != null)&&(flags != null))
        {
            tabFlags.put(path,flags);
        }
    }
    @Override
    public int getItemCount() {
        // Follows the shared codes list, so it changes when the caller edits that list.
        return codes.size();
    }
}
