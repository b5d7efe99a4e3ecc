package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.forum.BaseFragment;
import app.forum.GlobalSearchFragment;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/** The global search pager: one GlobalSearchFragment per search tab (elements, messages, forums/channels, marks). */
public class SearchPagerAdapter extends FragmentStateAdapter {

    /** start arguments of one search tab */
    public static class PageEntry {
        public final String searchString;
        public final String checkboxString;
        public final String defaultElement;
        public final String tag;

        public PageEntry(String searchString, String checkboxString, String defaultElement, String tag) {
            this.searchString = searchString;
            this.checkboxString = checkboxString;
            this.defaultElement = defaultElement;
            this.tag = tag;
        }
    }

    private final BaseActivity activity;
    private final ArrayList<String> tags;
    private final ArrayList<PageEntry> pages;
    private final HashMap<Integer, BaseFragment> fragments = new HashMap<>();

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
                              ArrayList<String> tags, ArrayList<PageEntry> pages) {
        super(fragmentManager, lifecycle);
        this.activity = activity;
        this.tags = tags;
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        BaseFragment existing = fragments.get(position);
        if (existing != null)
            return existing;
        PageEntry entry = (pages != null && position >= 0 && position < pages.size()) ? pages.get(position) : null;
        GlobalSearchFragment fragment = GlobalSearchFragment.newInstance(position,
                entry != null ? entry.searchString : "", entry != null ? entry.checkboxString : "",
                entry != null ? entry.defaultElement : "");
        fragments.put(position, fragment);
        return fragment;
    }

    /** the fragment already created for a tab, or null */
    public BaseFragment findFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return pages == null ? 0 : pages.size();
    }

    /** tab title by the tab's tag */
    public String getPageTitle(int position) {
        String tag = (tags != null && position >= 0 && position < tags.size()) ? tags.get(position) : null;
        int res;
        if ("messages_search".equals(tag))
            res = R.string.action_global_search_messages;
        else if ("forums_search".equals(tag))
            res = R.string.action_global_search_forums;
        else if ("marks_search".equals(tag))
            res = R.string.action_global_search_marks;
        else
            res = R.string.action_global_search_elements;
        return activity != null ? activity.getString(res) : "";
    }
}
