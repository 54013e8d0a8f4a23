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

/**
 * The five tabs are built eagerly in the constructor, and their order fixes the page positions 0
 * to 4.
 */
public class ContentPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<BaseFragment> tabs = new ArrayList<>();

    public ContentPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle );
        tabs.clear();
        tabs.add(new ContentListFragment());
        tabs.add(new DownloadHistoryFragment());
        tabs.add(new BrowserFragment());
        tabs.add(new PlaylistFragment());
        tabs.add(new SettingFragment());
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Builds a new instance each time and stores it, so getTab gives the fragment for that
        // page.
        BaseFragment fragment;
        switch (position) {
            case 0:
                fragment = new ContentListFragment();
                break;
            case 1:
                fragment = new DownloadHistoryFragment();
                break;
            case 2:
                fragment = new BrowserFragment();
                break;
            case 3:
                fragment = new PlaylistFragment();
                break;
            default:
                fragment = new SettingFragment();
                break;
        }
        tabs.set(position, fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    public BaseFragment getTab(int position) {
        return tabs.get(position);
    }
}
