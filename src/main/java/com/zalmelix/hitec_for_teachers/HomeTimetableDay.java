/*
 * Shows one day's timetable as a list of periods. onCreateView reads the day number from the
 * fragment arguments, wires an empty list to PeriodsAdapter and starts TimetableLoader. The loader
 * reads timetable.json in the background, then pushes each period of the matching day into the
 * adapter on the main thread. When nothing is loaded, a single Period numbered 0 acts as a
 * placeholder, and the adapter draws it with an empty-state layout instead of a period row.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTimetableDay extends Fragment {

    /**
     * Day index taken from the "Day" argument; it picks the JSON key, so 3 reads the array "Day3".
     */
    public int iDay = 0;
    public View vRoot;
    public Context cActivity;
    public RecyclerView rvPeriods;
    public PeriodsAdapter objAdapter;
    /**
     * Backing list shared by reference with objAdapter, so onCreateViewHolder and the loader see
     * the same items the adapter shows.
     */
    public ArrayList<Period> alPeriods;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_timetable_day, container, false);
        // Bundle.getInt returns 0 when the "Day" key is absent, which then looks up "Day0".
        iDay = getArguments().getInt("Day");
        cActivity = getContext();
        rvPeriods = vRoot.findViewById(R.id.rvPeriods);
        alPeriods = new ArrayList<>();
        objAdapter = new PeriodsAdapter(alPeriods);
        rvPeriods.setHasFixedSize(false);
        rvPeriods.setAdapter(objAdapter);
        LinearLayoutManager objManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // With reverse layout, adapter index 0 is drawn at the bottom. Since add(Period) inserts
        // at index 0, periods read as P1, P2, P3 are stored as P3, P2, P1 and still appear top to
        // bottom as P1, P2, P3.
        objManager.setStackFromEnd(true);
        objManager.setReverseLayout(true);
        objManager.scrollToPosition(0);
        rvPeriods.setLayoutManager(objManager);
        // Loading starts only after the adapter and layout manager are attached, so inserted items
        // show as they arrive.
        new TimetableLoader().execute();
        return vRoot;
    }



    public class PeriodsAdapter extends RecyclerView.Adapter<PeriodsAdapter.ViewHolder> {
        public List<Period> periods;

        public PeriodsAdapter(List<Period> periods) {
            this.periods = periods;
        }

        /**
         * Inserts at the front rather than the end, which the reversed layout turns back into file
         * order on screen.
         */
        public void add(Period period) {
            periods.add(0, period);
            notifyItemInserted(0);
        }

        public void add(int position, Period period) {
            periods.add(position, period);
            notifyItemInserted(position);
        }

        public void remove(Period period) {
            int position = periods.indexOf(period);
            periods.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(int position) {
            periods.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is never recycled to a different
            // position; onCreateViewHolder ignores the value.
            return position;
        }

        @Override
        public void onBindViewHolder(final PeriodsAdapter.ViewHolder holder, final int position) {
            Period period = periods.get(position);
            int iPeriodNo = period.iPeriod;
            // The placeholder row uses the empty layout, whose text views are not filled, so
            // binding stops here.
            if (iPeriodNo == 0) {
                return;
            }
            holder.tvPeriodNo.setText(String.valueOf(iPeriodNo));
            holder.tvTiming.setText(period.sTiming);
            holder.tvSubject.setText(period.sSubject);
            holder.tvClass.setText(period.sClass);

        }

        @Override
        public int getItemCount() {
            return periods.size();
        }

        @NonNull
        @Override
        public PeriodsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View vItem = mInflater.inflate(R.layout.home_timetable_period, parent, false);
            // The empty-state layout replaces the period row only when the list holds nothing but
            // the placeholder.
            if (alPeriods.size() == 1 && alPeriods.get(0).iPeriod == 0) {
                vItem = mInflater.inflate(R.layout.home_timetable_empty, parent, false);
            }
            return new PeriodsAdapter.ViewHolder(vItem);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvPeriodNo;
            public TextView tvTiming;
            public TextView tvSubject;
            public TextView tvClass;


            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvPeriodNo = itemView.findViewById(R.id.tvPeriodNo);
                tvTiming = itemView.findViewById(R.id.tvTiming);
                tvSubject = itemView.findViewById(R.id.tvSubject);
                tvClass = itemView.findViewById(R.id.tvClass);
            }

        }
    }

    public class TimetableLoader extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... voids) {
            // Runs off the main thread; a null or empty result from Common.readFile leaves the
            // list without periods.
            return Common.readFile(cActivity, "timetable.json");
        }

        @Override
        public void onPostExecute(String response) {
            // Any parse error, including a missing day array or field, is swallowed, and periods
            // added before the error stay in the list.
            try {
                if (response != null && !response.equalsIgnoreCase("")) {
                    JSONObject joTimetable = new JSONObject(response);
                    if (joTimetable.has("Timetable")) {
                        JSONArray jaPeriods = joTimetable.getJSONObject("Timetable").getJSONArray("Day" + iDay);
                        for (int i = 0; i < jaPeriods.length(); i++) {
                            int iPeriod = jaPeriods.getJSONObject(i).getInt("Id");
                            String sTiming = jaPeriods.getJSONObject(i).getString("Timing");
                            String sSubject = jaPeriods.getJSONObject(i).getString("Subject");
                            String sClass = jaPeriods.getJSONObject(i).getString("Class");
                            Period objPeriod = new Period(iPeriod, sTiming, sSubject, sClass);
                            // Drops a lone placeholder before a real period is inserted, so it
                            // never sits beside real rows.
                            if (objAdapter.getItemCount() == 1 && alPeriods.get(0).iPeriod == 0) {
                                objAdapter.remove(0);
                            }
                            objAdapter.add(objPeriod);
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            // Keeps the list from being blank: with no periods loaded, one Period numbered 0 is
            // added as the empty-state marker.
            if (objAdapter.getItemCount() == 0) {
                objAdapter.add(new Period());
            }
        }
    }

    public class Period implements Serializable {
        public int iPeriod;
        public String sTiming, sSubject, sClass;

        /**
         * Placeholder form; its number 0 is what the adapter and loader test to detect the empty
         * state.
         */
        public Period() {
            this.iPeriod = 0;
            this.sTiming = "";
            this.sSubject = "";
            this.sClass = "";
        }

        public Period(int iPeriod, String sTiming, String sSubject, String sClass) {
            this.iPeriod = iPeriod;
            this.sTiming = sTiming;
            this.sSubject = sSubject;
            this.sClass = sClass;
        }
    }
}
