/*
 * Shows the teacher's list of classes and subjects on a dashboard tab and opens student list,
 * attendance or homework screens from each row. The first time the tab becomes visible, it either
 * loads the cached file `classes.json` through `CachedClassesLoader` or fetches from the server
 * through `ClassesFetchTask`. A successful fetch rewrites that file and then loads it, so rows
 * always come from the file. `alClasses` is the list behind the adapter and is edited through it.
 * One placeholder row with `iIndex` 0 stands in for an empty list. `onPause` clears `dataLoaded`
 * so the next visit reloads.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeClasses extends Fragment
{
    View vRoot;
    Context cActivity;

    RecyclerView rvClasses;
    ClassSubjectAdapter objAdapter;
    /**
     * The same list object is handed to `ClassSubjectAdapter`, so sorting or editing it here
     * changes what the adapter shows; structural edits go through the adapter so it is notified.
     */
    ArrayList<ClassSubject> alClasses;

    Snackbar objSnackbar;
    /**
     * Set when a load starts and cleared in `onPause`, so each time the tab becomes visible after
     * a pause a load runs once rather than on every visibility callback.
     */
    boolean dataLoaded=false;

    /**
     * One row of the list; `iIndex` holds the server "Id" and is positive for real rows, while 0
     * marks the placeholder row built by the no-argument constructor.
     */
    class ClassSubject implements Serializable, Comparable<ClassSubject>
    {
        int iIndex, iSchool, iClass, iSection, iSubject;
        String sSchool, sClass, sSection, sSubject, sCode, sAttendance;
        JSONArray jaSubjects;

        /**
         * Builds the placeholder row: `iIndex` 0 makes the adapter use the empty layout and skip
         * binding and clicks, and `sAttendance` "N" keeps the attendance icon hidden.
         */
        ClassSubject()
        {
            iIndex=0;
            iSchool=0; iClass=0; iSection=0; iSubject=0;
            sSchool=""; sClass=""; sSection=""; sSubject=""; sCode="";
            sAttendance="N";

            jaSubjects=new JSONArray();
        }

        ClassSubject(int _index,
                     int _school, int _class, int _section, int _subject,
                     String _sSchool, String _sClass, String _sSection, String _sSubject, String _sCode,
                     String _sAttendance, JSONArray _jaSubjects)
        {
            iIndex=_index;
            iSchool=_school; iClass=_class; iSection=_section; iSubject=_subject;
            sSchool=_sSchool; sClass=_sClass; sSection=_sSection; sSubject=_sSubject; sCode=_sCode;
            sAttendance=_sAttendance;

            jaSubjects=_jaSubjects;
        }

        /**
         * Orders by descending `iIndex`, so sorting rows with Ids 1, 3, 2 gives 3, 2, 1.
         */
        @Override
        public int compareTo(ClassSubject _item)
        {
            if(iIndex > _item.iIndex) { return -1; }
            else if(iIndex==_item.iIndex) { return 0; }

            return 1;
        }
    }

    public class ClassSubjectAdapter extends RecyclerView.Adapter<ClassSubjectAdapter.ViewHolder>
    {
        private List<ClassSubject> items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView tvClassSection, tvSchool, tvSubject, tvCode;
            CircularImageView civPicture, civAttendance, civHomework;

            public ViewHolder(View view)
            {
                super(view);

                tvClassSection = view.findViewById(R.id.tvClassSection);
                tvSchool = view.findViewById(R.id.tvSchool);
                tvSubject = view.findViewById(R.id.tvSubject);
                tvCode = view.findViewById(R.id.tvCode);

                civPicture = view.findViewById(R.id.civPicture);
                civAttendance = view.findViewById(R.id.civAttendance);
                civHomework = view.findViewById(R.id.civHomework);

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // The position is `NO_POSITION` while the row is being removed or the list is
                // mid-update, and then there is no item to open.
                int position = getAdapterPosition();
                if(position != RecyclerView.NO_POSITION)
                {
                    HomeClasses.ClassSubject clsCS = items.get(position);

                    // Taps on the placeholder row open nothing.
                    if(clsCS.iIndex > 0)
                    {
                        Intent intent = new Intent(getActivity(), StudentsList.class);
                        intent.putExtra("SchoolId", clsCS.iSchool);

                        intent.putExtra("ClassId", clsCS.iClass);
                        intent.putExtra("SectionId", clsCS.iSection);
                        intent.putExtra("SubjectId", clsCS.iSubject);

                        intent.putExtra("School", clsCS.sSchool);

                        intent.putExtra("Class", clsCS.sClass);
                        intent.putExtra("Section", clsCS.sSection);
                        intent.putExtra("Subject", clsCS.sSubject);
                        intent.putExtra("Code", clsCS.sCode);

                        startActivity(intent);
                    }
                }
            }
        }

        public ClassSubjectAdapter(List<ClassSubject> _items){ items=_items; }

        @Override
        public int getItemCount(){ return items.size(); }

        // The placeholder row has a view type of its own, so its empty layout is never reused
        // for a class row.
        @Override
        public int getItemViewType(int _i){ return items.get(_i).iIndex==0 ? 1 : 0; }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup _viewGroup, int _i)
        {
            LayoutInflater mInflater = LayoutInflater.from(_viewGroup.getContext());
            View vItem = mInflater.inflate(R.layout.home_classes_item, _viewGroup, false);

            // The choice depends on the whole list, not on the requested view type: the empty
            // layout is inflated only while the list holds just the placeholder row.
            if(alClasses.size()==1 && alClasses.get(0).iIndex==0)
            {
                vItem = mInflater.inflate(R.layout.home_classes_empty, _viewGroup, false);
            }

            return new ViewHolder(vItem);
        }

        @Override
        public void onBindViewHolder(final ViewHolder _viewHolder, int _i)
        {
            final HomeClasses.ClassSubject clsCS = items.get(_i);

            // The placeholder row has no data to show and keeps the empty layout as inflated.
            if (clsCS.iIndex == 0 || _viewHolder == null) { return; }

            // The view lookups in `ViewHolder` leave these fields null when the inflated layout
            // lacks the class row views, and then there is nothing to fill.
            if(_viewHolder.tvClassSection != null)
            {
                _viewHolder.tvClassSection.setText(clsCS.sClass +  " / " + clsCS.sSection);
                _viewHolder.tvSchool.setText(clsCS.sSchool);
                _viewHolder.tvSubject.setText(clsCS.sSubject);
                _viewHolder.tvCode.setText(clsCS.sCode);

                GlideApp.with(getActivity()).load(R.mipmap.class_1)
                        .placeholder(R.mipmap.class_1)
				        .dontAnimate()
                        .into(_viewHolder.civPicture);

                // A row for a specific subject shows its code text; a row with subject 0 shows the
                // class picture instead.
                if(clsCS.iSubject > 0)
                {
                    _viewHolder.tvCode.setVisibility(View.VISIBLE);
                    _viewHolder.civPicture.setVisibility(View.GONE);
                }
                else
                {
                    _viewHolder.civPicture.setVisibility(View.VISIBLE);
                    _viewHolder.tvCode.setVisibility(View.GONE);
                }

                // `INVISIBLE` rather than `GONE` keeps the icon's space, so rows with and without
                // attendance line up. Any value other than "Y", in any case, hides it.
                if(clsCS.sAttendance.equalsIgnoreCase("Y"))
                { _viewHolder.civAttendance.setVisibility(View.VISIBLE); }
                else
                { _viewHolder.civAttendance.setVisibility(View.INVISIBLE); }

                // Listeners are set again on every bind and capture this row's `clsCS`, so a
                // recycled holder opens the screen for the row it now shows.
                _viewHolder.civAttendance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(clsCS.iIndex > 0) {
                            Intent intent = new Intent(getActivity(), StudentsAttendance.class);

                            intent.putExtra("SchoolId", clsCS.iSchool);

                            intent.putExtra("ClassId", clsCS.iClass);
                            intent.putExtra("SectionId", clsCS.iSection);
                            intent.putExtra("SubjectId", clsCS.iSubject);

                            intent.putExtra("School", clsCS.sSchool);

                            intent.putExtra("Class", clsCS.sClass);
                            intent.putExtra("Section", clsCS.sSection);
                            intent.putExtra("Subject", clsCS.sSubject);
                            intent.putExtra("Code", clsCS.sCode);

                            startActivity(intent);
                        }
                    }
                });

                _viewHolder.civHomework.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(clsCS.iIndex > 0) {
                            Intent intent = new Intent(getActivity(), StudentsHomework.class);

                            intent.putExtra("SchoolId", clsCS.iSchool);

                            intent.putExtra("ClassId", clsCS.iClass);
                            intent.putExtra("SectionId", clsCS.iSection);
                            intent.putExtra("SubjectId", clsCS.iSubject);

                            intent.putExtra("School", clsCS.sSchool);

                            intent.putExtra("Class", clsCS.sClass);
                            intent.putExtra("Section", clsCS.sSection);
                            intent.putExtra("Subject", clsCS.sSubject);
                            intent.putExtra("Code", clsCS.sCode);
                            // Only the homework screen gets the row's subjects, passed as JSON
                            // text because the array itself is not put in the intent.
                            intent.putExtra("Subjects", clsCS.jaSubjects.toString());

                            startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Inserts at the top, so adding rows with Ids 1, 2, 3 in that order leaves them as 3, 2, 1
         * until the list is sorted.
         */
        public void add(HomeClasses.ClassSubject _classSubject)
        {
            items.add(0, _classSubject);
            notifyItemInserted(0);
        }

        public void add(int _position, HomeClasses.ClassSubject _classSubject)
        {
            items.add(_position, _classSubject);
            notifyItemInserted(_position);
        }

        public void remove(int _position)
        {
            items.remove(_position);
            notifyItemRemoved(_position);
        }

        /**
         * `ClassSubject` does not override `equals`, so `indexOf` finds this exact object, not an
         * equal-looking row.
         */
        public void remove(HomeClasses.ClassSubject _classSubject)
        {
            int position = items.indexOf(_classSubject);

            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Matches on `iIndex` alone, so a reloaded entry whose Id is already listed is skipped and
         * the listed row keeps its earlier fields.
         */
        public boolean exists(HomeClasses.ClassSubject _classSubject)
        {
            boolean exists=false;

            for(int i=0; i<items.size(); i++)
            {
                if(items.get(i).iIndex==_classSubject.iIndex) { exists=true; break; } } return exists;
        }
    }

    public HomeClasses() { }

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        vRoot=_inflater.inflate(R.layout.home_classes, _container, false);

        rvClasses=vRoot.findViewById(R.id.rvClasses);

        // One snackbar is built per view and reused by every load; the loaders change its text,
        // colour and duration before showing it.
        objSnackbar=Snackbar.make(_container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity=getContext();

        alClasses=new ArrayList<>();
        // The adapter gets the fragment's own list; see `alClasses`.
        objAdapter = new ClassSubjectAdapter(alClasses);

        rvClasses.setAdapter(objAdapter);

        // implement and setting layout manager
        LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        objLayoutManager.scrollToPosition(0);
        rvClasses.setLayoutManager(objLayoutManager);

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // A snackbar with indefinite duration would otherwise stay on screen after the page is
        // left.
        if(objSnackbar != null) { objSnackbar.dismiss(); }

        dataLoaded=false;
    }

    @Override
    public void setUserVisibleHint(boolean _visible)
    {
        super.setUserVisibleHint(_visible);

        // The pager calls this as the tab becomes current; `dataLoaded` is set first so repeated
        // calls while visible start no second load.
        if (_visible && !dataLoaded)
        {
            dataLoaded=true;

            // A time above zero is taken as a cached copy being present. Otherwise nothing can be
            // shown until the server answers, so the fetch runs first.
            long timeFile=Common.getModifiedTime(cActivity, "classes.json");
            if(timeFile > 0)
            {
                boolean fetchNew=true;

                // A file written less than App.CACHE_TIME (five minutes) ago is shown as is. An
                // older one is shown first and then refreshed.
                if(System.currentTimeMillis()<=(timeFile+App.CACHE_TIME)) { fetchNew=false; }

                new CachedClassesLoader(fetchNew).execute();
            }
            else
            {
                new ClassesFetchTask().execute();
            }
        }
    }

    /**
     * Reads `classes.json` off the main thread, merges its entries into the list, and, if asked,
     * then starts a server refresh.
     */
    public class CachedClassesLoader extends AsyncTask<Void, Void, String>
    {
        boolean refreshFromServer=false;

        /**
         * Runs on the calling thread before `execute`, so the snackbar's text, colours and
         * indefinite duration are reset before `onPreExecute` shows it.
         */
        CachedClassesLoader(boolean _refreshFromServer)
        {
            refreshFromServer=_refreshFromServer;

            // An earlier error left its text and duration on the shared snackbar.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            View sbView = objSnackbar.getView();
            sbView.setBackgroundColor(Color.parseColor("#092942"));
            TextView objText = sbView.findViewById(R.id.snackbar_text);
            objText.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            // Only the file read happens off the main thread; parsing and list changes wait for
            // `onPostExecute`, because they touch the views.
            return Common.readFile(cActivity, "classes.json");
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            objSnackbar.show();
        }

        @Override
        protected void onPostExecute(String _result)
        {
            try
            {
                // A null or empty file read skips parsing but still dismisses the snackbar and
                // falls through to the placeholder and refresh steps.
                if(_result!=null && !_result.equalsIgnoreCase(""))
                {
                    JSONArray jaResponse = new JSONArray(_result);

                    for (int i=0; i<jaResponse.length(); i++)
                    {
                        // Every key is read with `getInt`, `getString` or `getJSONArray`, which
                        // throw `JSONException` when it is missing. One bad entry ends the loop,
                        // and rows added before it stay in the list.
                        int iIndex = jaResponse.getJSONObject(i).getInt("Id");
                        int iSchoolId = jaResponse.getJSONObject(i).getInt("SchoolId");
                        int iClassId = jaResponse.getJSONObject(i).getInt("ClassId");
                        int iSectionId = jaResponse.getJSONObject(i).getInt("SectionId");
                        int iSubjectId = jaResponse.getJSONObject(i).getInt("SubjectId");

                        String sSchool = jaResponse.getJSONObject(i).getString("School");
                        String sClass = jaResponse.getJSONObject(i).getString("Class");
                        String sSection = jaResponse.getJSONObject(i).getString("Section");
                        String sSubject = jaResponse.getJSONObject(i).getString("Subject");
                        String sCode = jaResponse.getJSONObject(i).getString("Code");

                        String sAttendance = jaResponse.getJSONObject(i).getString("Attendance");

                        JSONArray jaSubjects = jaResponse.getJSONObject(i).getJSONArray("Subjects");

                        ClassSubject clsClassSubject = new ClassSubject(iIndex,
                                iSchoolId, iClassId, iSectionId,iSubjectId,
                                sSchool, sClass, sSection, sSubject, sCode,
                                sAttendance, jaSubjects);

                        // Rows already listed are skipped, so reloading the file after a server
                        // refresh adds only new Ids.
                        if(!objAdapter.exists(clsClassSubject))
                        {
                            // The placeholder is taken out just before the first real row goes in,
                            // so the two never share the list.
                            if(objAdapter.getItemCount()==1 && alClasses.get(0).iIndex==0)
                            { objAdapter.remove(0); }

                            objAdapter.add(clsClassSubject);
                        }
                    }

                    // Sort (descending Id) followed by reverse leaves the list in ascending Id
                    // order. The adapter shares the list, so its rows are rebound to the new order.
                    Collections.sort(alClasses);
                    Collections.reverse(alClasses);
                    objAdapter.notifyDataSetChanged();

                    rvClasses.scrollToPosition(0);
                }

                // Reached only if parsing succeeded, so on failure the error text replaces
                // "Refreshing ..." on the same snackbar instead.
                objSnackbar.dismiss();
            }
            catch (Exception e)
            {
                // The red background set here stays on the shared snackbar until the next
                // `CachedClassesLoader` constructor resets it.
                objSnackbar.setText("An ERROR occurred, please re-login in the app");

                View sbView = objSnackbar.getView();
                sbView.setBackgroundColor(Color.parseColor("#cc0000"));

                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // Runs after both success and failure, so an empty file, an empty array or a parse
            // error that added no rows still shows the placeholder.
            if(objAdapter.getItemCount()==0) { objAdapter.add(new ClassSubject()); }

            // The refresh starts only after the cached rows are on screen. Its own reload is built
            // with `false`, so the chain stops after one fetch.
            if(refreshFromServer) { new ClassesFetchTask().execute(); }
        }
    }

    /**
     * Posts the account to the server, and on an "OK" status stores the returned "Classes" array
     * in `classes.json` and reloads the list from that file.
     */
    public class ClassesFetchTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... _arrVoid)
        {
            ContentValues objPostData = new ContentValues();
            objPostData.put("AccountId", App.sAccountId);

            // Runs on a background thread; its result goes to `onPostExecute` on the main thread.
            return API.POST("classes.php", objPostData);
        }

        @Override
        protected void onPostExecute(String _result)
        {
            try
            {
                // Any exception is caught and ignored: an unparseable result, a missing "Status"
                // or "Classes", or any status other than "OK". In each case nothing is written and
                // the list keeps what it already shows.
                JSONObject joResponse = new JSONObject(_result);
                String sStatus = joResponse.getString("Status");
                if(sStatus.equalsIgnoreCase("OK"))
                {
                    // The list is reloaded only if the write succeeds, so a failed write leaves
                    // the file and the screen as they were.
                    if(Common.writeFile(cActivity, "classes.json", joResponse.getJSONArray("Classes").toString()))
                    {
                        new CachedClassesLoader(false).execute();
                    }
                }
            }
            catch (Exception e){ }
        }
    }
}
