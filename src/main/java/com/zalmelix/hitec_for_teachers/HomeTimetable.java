/*
 * Shows the timetable as six day tabs, Monday to Saturday, each page a HomeTimetableDay told its
 * day number. The reply from timetable.php is cached in timetable.json. onCreateView builds the
 * tabs at once when a cache exists, and starts TimetableLoadTask when the cache is missing or
 * stale. With a cache, the refresh shows a "Refreshing" snackbar over the existing tabs. Without
 * one, a progress box shows, and the tabs are built only after the first good reply is written.
 * Any failure turns the shared snackbar into a red error.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class HomeTimetable extends Fragment {

    public View vRoot;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * One snackbar serves both the refresh notice and the error message. Each new
     * TimetableLoadTask resets it to the refresh style.
     */
    public Snackbar objSnackbar;
    /**
     * This is assigned in onCreateView before any TimetableLoadTask is built, because the task's
     * progressBox field is created from it.
     */
    public Context cActivity;
    public DayPagerAdapter objAdapter;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        vRoot = inflater.inflate(R.layout.home_timetable, container, false);

        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();
        viewPager = vRoot.findViewById(R.id.viewPager);
        objAdapter = new DayPagerAdapter(getChildFragmentManager());
        long iLastModified = Common.getModifiedTime(cActivity, "timetable.json");
        // A modified time of 0 means there is no cached file. Download when there is none or it is
        // older than App.CACHE_TIME (5 minutes).
        if (iLastModified == 0 || System.currentTimeMillis() > iLastModified + App.CACHE_TIME)
        {
            // The argument is true when a cached file exists, so the refresh runs under the
            // snackbar while the cached tabs stay usable. With nothing cached, the progress box is
            // shown instead.
            new TimetableLoadTask(iLastModified != 0).execute();
        }
        // Tabs are built from the cache straight away, even while a refresh is running.
        if (iLastModified > 0) {
            setupTimetableTabs();
        }
        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The "Refreshing" snackbar is indefinite and has no timeout of its own, so it is closed
        // when the fragment pauses.
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
    }

    //----- PagerAdapter Class
    public class DayPagerAdapter extends FragmentPagerAdapter {

        /**
         * fragments and pageTitles are parallel lists. addFragment grows both together, so one
         * position indexes both.
         */
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> pageTitles = new ArrayList<>();

        public DayPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addFragment(Fragment fragment, String sTitle) {
            fragments.add(fragment);
            pageTitles.add(sTitle);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = fragments.get(position);
            Bundle args = new Bundle();
            // Each page gets a "Day" argument of position + 1, so MON is 1 and SAT is 6.
            args.putInt("Day", position + 1);
            f.setArguments(args);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }
    }

    public void setupTimetableTabs()
    {
        objAdapter.addFragment(new HomeTimetableDay(), "MON");
        objAdapter.addFragment(new HomeTimetableDay(), "TUE");
        objAdapter.addFragment(new HomeTimetableDay(), "WED");
        objAdapter.addFragment(new HomeTimetableDay(), "THU");
        objAdapter.addFragment(new HomeTimetableDay(), "FRI");
        objAdapter.addFragment(new HomeTimetableDay(), "SAT");
        objAdapter.notifyDataSetChanged();
        viewPager.setAdapter(objAdapter);
        // A limit equal to the page count keeps all six day pages alive as the user swipes.
        viewPager.setOffscreenPageLimit(objAdapter.getCount());
        tabLayout = vRoot.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        //show today tab
        int iDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (iDay > 1) iDay--;
        iDay--;

        viewPager.setCurrentItem(iDay);
    }

    public class TimetableLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * This is created along with the task object, so cActivity must already be set.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean useSnackbar = false;

        public TimetableLoadTask(boolean useSnackbar) {
            this.useSnackbar = useSnackbar;
            // An earlier error left its text and duration on the shared snackbar.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));  // change Snackbar's background color
            TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);  // change Snackbar text color
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... unused) {
            ContentValues postParams = new ContentValues();
            postParams.put("AccountId", App.sAccountId);
            return API.POST("timetable.php", postParams);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if (useSnackbar) {
                objSnackbar.show();
            } else {
                progressBox.show();
            }
        }

        @Override
        public void onPostExecute(String result)
        {
            try {
                JSONObject joResponse = new JSONObject(result);
                if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                    // Only a reply with Status "OK" replaces the cache. On failure the old file
                    // and any tabs built from it stay.
                    Common.writeFile(cActivity, "timetable.json", result);
                    // The count check stops a second set of six tabs being added when the tabs
                    // were already built from the cache.
                    if (objAdapter.getCount() == 0)
                        setupTimetableTabs();

                    objSnackbar.dismiss();
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));  // change Snackbar's background color
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception ex) {
                // Any exception, such as a reply that is not JSON, shows the same error as a
                // refused request.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));  // change Snackbar's background color
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }
            // In snackbar mode the progress box was never shown, so only the other mode closes it.
            if (!useSnackbar) {
                if (progressBox.isShowing()) {
                    progressBox.dismiss();
                }
            }
        }
    }
}
