/*
 * Supplies a ViewPager2 with five fixed pages (content list, download history, browser, playlist
 * and settings) and keeps a list of their fragments, so callers can reach a page's fragment by
 * position through getTab.
 */
package app.content.browse;

import app.browser.ContentListFragment;
import app.browser.SettingFragment;
import app.browser.BaseFragment;
import app.browser.BrowserFragment;
import app.browser.DownloadHistoryFragment;
import app.browser.PlaylistFragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class ContentPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<BaseFragment> tabs = new ArrayList<>();

    /**
     * Pre-fills one fragment per page, so getTab works before ViewPager2 has created any page and
     * createFragment has a slot to overwrite.
     */
    public ContentPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle );
        tabs.clear();
        for (int position = 0; position < 5; position++) {
            tabs.add(newTab(position));
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Builds a new instance each time and stores it, so getTab gives the fragment for that
        // page.
        BaseFragment fragment = newTab(position);
        // set only replaces an existing slot, so this relies on the constructor having filled
        // positions 0 to 4.
        tabs.set(position, fragment);
        return fragment;
    }

    private static BaseFragment newTab(int position) {
        switch (position) {
            case 0:
                return new ContentListFragment();
            case 1:
                return new DownloadHistoryFragment();
            case 2:
                return new BrowserFragment();
            case 3:
                return new PlaylistFragment();
            default:
                // Position 4, and any other value, gives the settings page.
                return new SettingFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Always 5, the number of slots filled in the constructor.
        return tabs.size();
    }

    public BaseFragment getTab(int position) {
        return tabs.get(position);
    }
}
