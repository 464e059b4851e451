/*
 * Builds the home dashboard as a tabbed pager whose pages depend on the app's feature flags. Posts
 * and events pages are added only when `App.sBlog` or `App.sEvents` is "Y", while notices and
 * classes are always added, in that order. Each tab gets the icon of its page, so the icon
 * branches must match the order pages were added. The pager opens on the tab index passed in the
 * "Tab" argument when that index exists.
 */
package com.zalmelix.hitec_for_teachers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeDashboard extends Fragment
{
    private ViewPager viewPager;
    private TabLayout tabLayout;

    int initialTab=0;

    /**
     * Keeps pages and titles in two parallel lists, so index i of each belongs to the same tab.
     * `getItem` hands back the fragments made up front rather than creating them.
     */
    class TabPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fManager){ super(fManager); }

        /**
         * Adding to both lists together keeps them the same length and in step; the call order is
         * the tab order.
         */
        public void addFragment(Fragment _fragment, String _title)
        {
            fragments.add(_fragment);
            titles.add(_title);
        }

        @Override
        public CharSequence getPageTitle(int _position){ return titles.get(_position); }

        @Override
        public int getCount(){ return fragments.size(); }

        @Override
        public Fragment getItem(int _position){ return fragments.get(_position); }
    }

    public HomeDashboard() { }

    @Override
    public void onCreate(Bundle _savedInstanceState) { super.onCreate(_savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        View vRoot=_inflater.inflate(R.layout.home_dashboard, _container, false);

        // The fragment needs an arguments bundle. A missing "Tab" key reads as 0, the first tab.
        initialTab = getArguments().getInt("Tab");

        viewPager = vRoot.findViewById(R.id.viewPager);

        // The pager sits inside this fragment, so its pages are managed by the child fragment
        // manager.
        HomeDashboard.TabPagerAdapter vpAdapter = new HomeDashboard.TabPagerAdapter(getChildFragmentManager());
        if(App.sBlog.equalsIgnoreCase("Y")) { vpAdapter.addFragment(new HomePosts(), ""); }
        if(App.sEvents.equalsIgnoreCase("Y")) { vpAdapter.addFragment(new HomeEvents(), ""); }
        // Titles are empty because the tabs show only icons, set below.
        vpAdapter.addFragment(new HomeNotices(), "");
        vpAdapter.addFragment(new HomeClasses(), "");

        viewPager.setAdapter(vpAdapter);
        // A limit equal to the page count keeps every page alive, so a page such as `HomeClasses`
        // is not destroyed and rebuilt when the user swipes away.
        viewPager.setOffscreenPageLimit(vpAdapter.getCount());

        tabLayout = vRoot.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // The four branches cover every on/off pair of the two flags. With both off there are only
        // two tabs, notices at 0 and classes at 1.
        if(App.sBlog.equalsIgnoreCase("Y") && App.sEvents.equalsIgnoreCase("Y"))
        {
            tabLayout.getTabAt(0).setIcon(R.drawable.tab_home_posts);
            tabLayout.getTabAt(1).setIcon(R.drawable.tab_home_events);
            tabLayout.getTabAt(2).setIcon(R.drawable.tab_home_notifices);
            tabLayout.getTabAt(3).setIcon(R.drawable.tab_home_classes);
        }
        else if(App.sBlog.equalsIgnoreCase("Y"))
        {
            tabLayout.getTabAt(0).setIcon(R.drawable.tab_home_posts);
            tabLayout.getTabAt(1).setIcon(R.drawable.tab_home_notifices);
            tabLayout.getTabAt(2).setIcon(R.drawable.tab_home_classes);
        }
        else if (App.sEvents.equalsIgnoreCase("Y"))
        {
            tabLayout.getTabAt(0).setIcon(R.drawable.tab_home_events);
            tabLayout.getTabAt(1).setIcon(R.drawable.tab_home_notifices);
            tabLayout.getTabAt(2).setIcon(R.drawable.tab_home_classes);
        }
        else
        {
            tabLayout.getTabAt(0).setIcon(R.drawable.tab_home_notifices);
            tabLayout.getTabAt(1).setIcon(R.drawable.tab_home_classes);
        }

        // An index past the last page is ignored. With only notices and classes, "Tab" 3 leaves
        // the pager on tab 0.
        if(initialTab < vpAdapter.getCount()) { viewPager.setCurrentItem(initialTab); }

        return vRoot;
    }
}
