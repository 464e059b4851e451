/*
 * Shows one account's monthly attendance as a 42-cell calendar with totals and month arrows, keyed
 * by a "YYYY-MM" string and App.sAccountId. Each month's server response is cached in a file named
 * "attendance-<account>-<YYYY-MM>.json". LoadAttendanceTask renders that file, and when the file
 * is stale it then starts FetchAttendanceTask. FetchAttendanceTask posts to attendance.php, saves
 * an OK response and starts a non-refreshing load. Both tasks share one snackbar, which each
 * constructor resets, so onCreateView must run before any task is built.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeAttendance extends Fragment {

    /**
     * Inflated layout, the shared progress/error snackbar, the context and the tooltip manager,
     * all set in onCreateView and used by both tasks.
     */
    public View                  vRoot;
    public Snackbar              objSnackbar;
    public Context               cActivity;
    public ToolTipsManager       objTooltipManager;
    /**
     * Six rows of seven cells; index i here matches entry i of the "Attendance" array and the grid
     * position used for tooltip placement.
     */
    public final int[] dayViews  = new int[]{
            R.id.tvDay1,  R.id.tvDay2,  R.id.tvDay3,  R.id.tvDay4,  R.id.tvDay5,  R.id.tvDay6,  R.id.tvDay7,
            R.id.tvDay8,  R.id.tvDay9,  R.id.tvDay10, R.id.tvDay11, R.id.tvDay12, R.id.tvDay13, R.id.tvDay14,
            R.id.tvDay15, R.id.tvDay16, R.id.tvDay17, R.id.tvDay18, R.id.tvDay19, R.id.tvDay20, R.id.tvDay21,
            R.id.tvDay22, R.id.tvDay23, R.id.tvDay24, R.id.tvDay25, R.id.tvDay26, R.id.tvDay27, R.id.tvDay28,
            R.id.tvDay29, R.id.tvDay30, R.id.tvDay31, R.id.tvDay32, R.id.tvDay33, R.id.tvDay34, R.id.tvDay35,
            R.id.tvDay36, R.id.tvDay37, R.id.tvDay38, R.id.tvDay39, R.id.tvDay40, R.id.tvDay41, R.id.tvDay42
    };

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public HomeAttendance () { }

    @Override
    public void onCreate (Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView (LayoutInflater objInflater, ViewGroup objContainer, Bundle savedInstanceState) {
        vRoot = objInflater.inflate(R.layout.home_attendance, objContainer, false);

        // Created once and reused by every task, which changes its text, colour and duration in
        // place.
        objSnackbar = Snackbar.make(objContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = super.getContext();
        objTooltipManager = new ToolTipsManager();

        Calendar objCal = Calendar.getInstance();
        int year        = objCal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to get 1 to 12.
        int month       = objCal.get(Calendar.MONTH) + 1;
        // Pads the month to two digits, so month 3 gives "-03" and month 11 gives "-11", matching
        // the cache file names.
        String yearMonth = (year + "-" + (month < 10 ? "0" : "") + month);

        // Cached data for the current month is refreshed once it is older than 5 minutes
        long lSavedAt = Common.getModifiedTime(cActivity, "attendance-" + App.sAccountId + "-" + yearMonth + ".json");
        // A positive modified time means a cached file exists; it is shown at once, and the flag
        // tells the load to fetch afterwards if the cache is older than App.CACHE_TIME.
        if (lSavedAt > 0) { new LoadAttendanceTask((System.currentTimeMillis() > (lSavedAt + App.CACHE_TIME)), yearMonth).execute(); }
        else { new FetchAttendanceTask(false, yearMonth).execute(); }

        // Both arrows share one listener; the target month comes from the content description that
        // LoadAttendanceTask sets from PrevMonth and NextMonth.
        vRoot.findViewById(R.id.ivPrevMonth).setOnClickListener(monthClickListener);
        vRoot.findViewById(R.id.ivNextMonth).setOnClickListener(monthClickListener);

        return vRoot;
    }

    public View.OnClickListener monthClickListener = new View.OnClickListener() {
        public void onClick (View v) {
            String yearMonth = v.getContentDescription().toString();

            objTooltipManager.dismissAll();
            if (yearMonth==null || yearMonth.equalsIgnoreCase("")) { return; }

            // Cached data for other months is refreshed once it is older than 30 minutes
            long lSavedAt = Common.getModifiedTime(cActivity, "attendance-" + App.sAccountId + "-" + yearMonth + ".json");
            // 30 * 60 * 1000 = 1,800,000 ms.
            if (lSavedAt > 0) { new LoadAttendanceTask((System.currentTimeMillis() > (lSavedAt + (30 * 60 * 1000))), yearMonth).execute(); }
            else { new FetchAttendanceTask(false, yearMonth).execute(); }

            return;
        }
    };



    @Override
    public void onPause () {
        super.onPause();
        // The snackbar is LENGTH_INDEFINITE while refreshing, so it would otherwise stay on
        // screen.
        if (objSnackbar!=null) { objSnackbar.dismiss(); }
        return;
    }



    /**
     * Downloads one month and caches it. With showSnackbar false it blocks behind a progress box
     * (first load). With true it is a background refresh that shows only the snackbar.
     */
    public class FetchAttendanceTask extends AsyncTask<Void, Void, String> {
        /**
         * Built when the task is constructed, using the context set in onCreateView.
         */
        public ProgressBox     progressBox = ProgressBox.setup(cActivity);
        public boolean         showSnackbar;
        public String          yearMonth;

        public FetchAttendanceTask (boolean showSnackbar, String yearMonth) {
            this.showSnackbar = showSnackbar;
            this.yearMonth    = yearMonth;

            // The error paths paint the shared snackbar red; each new task resets it to the normal
            // text, duration and colours first.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            return;
        }

        @Override
        public String doInBackground (Void... params) {
            ContentValues cvPost = new ContentValues();
            cvPost.put("AccountId", App.sAccountId);
            cvPost.put("YearMonth", yearMonth);

            // Runs off the UI thread; the raw response string is passed to onPostExecute
            // unchanged.
            return API.POST("attendance.php", cvPost);
        }

        @Override
        public void onPreExecute () {
            super.onPreExecute();
            if (showSnackbar) { objSnackbar.show(); }
            else { progressBox.show(); }
        }

        @Override
        public void onPostExecute (String result) {
            try {
                // A null or non-JSON result throws here and ends in the red error snackbar below.
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("Status");
                if (status.equalsIgnoreCase("OK")) {

                    // The whole raw response is cached, so LoadAttendanceTask parses exactly what
                    // the server sent.
                    boolean bWritten = Common.writeFile(cActivity, ("attendance-" + App.sAccountId + "-" + yearMonth + ".json"), result);
                    // The load is built with refresh false, which keeps fetch and load from
                    // chaining forever.
                    if (bWritten==true) { new LoadAttendanceTask(false, yearMonth).execute(); }

                }
                else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception ex) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // The progress box is shown only when showSnackbar is false, so only that case
            // dismisses it.
            if (!showSnackbar) { if (progressBox!=null && progressBox.isShowing()) { progressBox.dismiss(); } }
            return;
        }

    }



    /**
     * Reads a cached month from file and paints the totals, arrows and day grid. If refresh is
     * true, it then starts a background FetchAttendanceTask whatever the outcome.
     */
    public class LoadAttendanceTask extends AsyncTask<Void, Void, String> {
        public boolean refresh;
        public String  yearMonth;

        public LoadAttendanceTask (boolean refresh, String yearMonth) {
            this.refresh     = refresh;
            this.yearMonth   = yearMonth;

            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            return;
        }

        @Override
        public String doInBackground (Void... voids) {
            return Common.readFile(cActivity, "attendance-" + App.sAccountId + "-" + yearMonth + ".json");
        }

        @Override
        public void onPreExecute () {
            super.onPreExecute();
            // Shown on every load and dismissed after a successful render; an exception instead
            // turns it into the error message.
            objSnackbar.show();
        }

        @Override
        public void onPostExecute (String JSON) {
            try {
                // A null or empty file skips rendering but still dismisses the snackbar and may
                // trigger the refresh.
                if (JSON!= null && !JSON.equalsIgnoreCase("")) {
                    JSONObject jsonObj = new JSONObject(JSON);
                    // getString throws on any missing key, which leads to the error snackbar.
                    String MonthYear   = jsonObj.getString("MonthYear");
                    String PrevMonth   = jsonObj.getString("PrevMonth");
                    String NextMonth   = jsonObj.getString("NextMonth");
                    String Presents    = jsonObj.getString("Presents");
                    String Absents     = jsonObj.getString("Absents");
                    String Leaves      = jsonObj.getString("Leaves");
                    String Holidays    = jsonObj.getString("Holidays");

                    ((TextView) vRoot.findViewById(R.id.tvPresents)).setText(Presents);
                    ((TextView) vRoot.findViewById(R.id.tvAbsents)).setText(Absents);
                    ((TextView) vRoot.findViewById(R.id.tvLeaves)).setText(Leaves);
                    ((TextView) vRoot.findViewById(R.id.tvHolidays)).setText(Holidays);
                    ((TextView) vRoot.findViewById(R.id.tvMonthYear)).setText(MonthYear);

                    // The month key stored here is what monthClickListener reads; an empty key
                    // hides that arrow.
                    vRoot.findViewById(R.id.ivPrevMonth).setContentDescription(PrevMonth);
                    vRoot.findViewById(R.id.ivPrevMonth).setVisibility(PrevMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
                    vRoot.findViewById(R.id.ivNextMonth).setContentDescription(NextMonth);
                    vRoot.findViewById(R.id.ivNextMonth).setVisibility(NextMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);

                    JSONArray jsonAttendance = jsonObj.getJSONArray("Attendance");
                    // Cells past the array's length are not updated, and entries beyond 42 are
                    // ignored.
                    for (int i=0; i<42; i++) {
                        if (i >= jsonAttendance.length()) { continue; }
                        final String day      = jsonAttendance.getJSONObject(i).getString("Day");
                        final String status   = jsonAttendance.getJSONObject(i).getString("Status");
                        final String timeIn   = jsonAttendance.getJSONObject(i).getString("TimeIn");
                        final String timeOut  = jsonAttendance.getJSONObject(i).getString("TimeOut");
                        final String late     = jsonAttendance.getJSONObject(i).getString("Late");
                        final String remarks  = jsonAttendance.getJSONObject(i).getString("Remarks");

                        // A Day of a single space marks a padding cell, which keeps the
                        // attendance_none background.
                        int dayBG = R.drawable.attendance_none;
                        if (!day.equalsIgnoreCase(" ")) {
                            // Unmatched statuses fall through to a column test: (i + 1) % 7 == 0
                            // picks the last column, e.g. i = 13 gives 14 % 7 = 0, weekend, while
                            // i = 12 gives an ordinary day.
                            dayBG = status.equalsIgnoreCase("P") ? R.drawable.attendance_present
                                  : status.equalsIgnoreCase("A") ? R.drawable.attendance_absent
                                  : status.equalsIgnoreCase("L") ? R.drawable.attendance_leave
                                  : status.equalsIgnoreCase("H") ? R.drawable.attendance_holiday
                                  : (((i + 1) % 7) == 0) ? R.drawable.attendance_weekend : R.drawable.attendance_day;
                        }

                        ((TextView) vRoot.findViewById(dayViews[i])).setText(day);
                        vRoot.findViewById(dayViews[i]).setBackgroundResource(dayBG);
                        // The cell index is stored so the click handler can work out its column.
                        vRoot.findViewById(dayViews[i]).setContentDescription(String.valueOf(i));
                        vRoot.findViewById(dayViews[i]).setOnClickListener(new View.OnClickListener() {
                            public void onClick (View v) {
                                // Dismissing first keeps at most one tooltip on screen.
                                objTooltipManager.dismissAll();
                                if (day.equalsIgnoreCase(" ")) { return; }
                                // "P" shows the in/out times, "L" and "H" show the remarks, and
                                // any other status gives "" and no tooltip.
                                String tooltipMsg =  status.equalsIgnoreCase("P") ? ("<b>Time IN:</b>  " + timeIn + "\n\n" + "<b>Time OUT:</b> " + timeOut)
                                                   : (status.equalsIgnoreCase("L") || status.equalsIgnoreCase("H") ? remarks : "");
                                // Html.fromHtml does not keep plain newlines, so they become <br
                                // /> tags.
                                tooltipMsg = tooltipMsg.replace("\n","<br />");
                                if (tooltipMsg.equalsIgnoreCase("")) { return; }

                                // The grid has 7 columns: the two left and two right columns get a side tooltip
                                int position = Integer.valueOf(v.getContentDescription().toString());
                                int pointer;
                                // Positions here have position % 7 of 0 or 1, e.g. 22 % 7 = 1, so
                                // the tooltip opens to the right; the next branch covers 5 and 6
                                // and opens to the left.
                                if (position == 0 || position == 1 || position == 7 || position== 8 || position == 14 || position == 15
                                    || position== 21 || position==22 || position==28 || position==29 || position==35 || position==36) {
                                    pointer = ToolTip.POSITION_RIGHT_TO;
                                }
                                else if (position == 5 || position == 6 || position == 12 || position == 13 || position == 19 || position == 20
                                         || position == 26 || position == 27 || position == 33 || position == 34 || position == 40 || position == 41) {
                                    pointer = ToolTip.POSITION_LEFT_TO;
                                }
                                else {
                                    pointer = ToolTip.POSITION_ABOVE;
                                }

                                // The tooltip points at the tapped cell and is placed inside
                                // rlContents.
                                ToolTip.Builder builder = new ToolTip.Builder(
                                    cActivity, v,
                                    vRoot.findViewById(R.id.rlContents),
                                    Html.fromHtml(tooltipMsg), pointer
                                );
                                builder.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                builder.setTextAppearance(R.style.TooltipTextAppearance);
                                builder.setGravity(1);
                                // Column 2 (position % 7 == 2, e.g. 23) gets ALIGN_LEFT.
                                if (position==2 || position==9 || position==16 || position==23 || position==30 || position==37) {
                                    builder.setAlign(ToolTip.ALIGN_LEFT);
                                }
                                else if (position==4 || position==11 || position==18 || position==25 || position==32 || position==39) {
                                    builder.setAlign(ToolTip.ALIGN_RIGHT);
                                }
                                else { builder.setAlign(ToolTip.ALIGN_CENTER); }

                                objTooltipManager.show(builder.build());
                                return;
                            }
                        });
                    }
                }

                objSnackbar.dismiss();
            }
            catch (Exception ex) {
                // Catches any parse or view error from the render above.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // Background refresh with showSnackbar true, so no progress box blocks the cached view
            // already shown.
            if (refresh==true) { new FetchAttendanceTask(true, yearMonth).execute(); }
            return;
        }

    }

}
