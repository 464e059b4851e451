/*
 * Shows the students of one class section, or of one subject taught in it, as a list fetched from
 * the server. onCreate reads the ids and names from the intent, fills the header, binds a
 * StudentsAdapter to the shared alStudents list and starts a RefreshTask. The task posts the ids
 * to "students.php" on a background thread, then on the UI thread adds every returned Student
 * through the adapter and sorts alStudents by id. If nothing was added, an id-0 placeholder
 * Student is inserted, and the adapter shows it with the empty-list layout.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentsList extends AppCompatActivity {

    /**
     * Built by each RefreshTask constructor and shown only when loading fails.
     */
    public Snackbar objSnackbar;

    public RecyclerView rvStudents;
    public StudentsAdapter objAdapter;

    /**
     * This same list instance is handed to the adapter, so sorting it here reorders the rows the
     * adapter shows.
     */
    public ArrayList<Student> alStudents;

    /**
     * Each id defaults to 0 when its intent extra is missing, and a zero iSubject selects the
     * class-and-school header instead of the subject header.
     */
    public int iSchool;
    public int iClass;
    public int iSection;
    public int iSubject;
    public String sSchool;
    public String sClass;
    public String sSection;
    public String sSubject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.students_list);

        Toolbar objToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(objToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Class List");

        iSchool = getIntent().getIntExtra("SchoolId", 0);
        iClass = getIntent().getIntExtra("ClassId", 0);
        iSection = getIntent().getIntExtra("SectionId", 0);
        iSubject = getIntent().getIntExtra("SubjectId", 0);

        sSchool = getIntent().getStringExtra("School");
        sClass = getIntent().getStringExtra("Class");
        sSection = getIntent().getStringExtra("Section");
        sSubject = getIntent().getStringExtra("Subject");

        TextView tvLine1 = findViewById(R.id.tvLine1);
        TextView tvLine2 = findViewById(R.id.tvLine2);

        CircularImageView civClass = findViewById(R.id.civClass);

        // A positive subject id shows the subject over "class / section" with one icon; otherwise
        // "class / section" goes over the school name with another icon.
        if (iSubject > 0) {
            tvLine1.setText(sSubject);
            tvLine2.setText(sClass + " / " + sSection);
            civClass.setImageResource(R.mipmap.class_2);
        }

        else {
            tvLine1.setText(sClass + " / " + sSection);
            tvLine2.setText(sSchool);
            civClass.setImageResource(R.mipmap.class_1);
        }

        rvStudents = findViewById(R.id.rvStudents);

        alStudents = new ArrayList<Student>();

        objAdapter = new StudentsAdapter(alStudents);

        rvStudents.setHasFixedSize(false);
        rvStudents.setAdapter(objAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.scrollToPosition(0);

        rvStudents.setLayoutManager(layoutManager);

        // The task has to be created on the UI thread, because its constructor looks up views and
        // builds the Snackbar.
        new RefreshTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class Student implements Comparable<Student> {

        public int iStudent;
        public String sStudent;
        public String sRegistrationNo;
        public String sPicture;

        /**
         * An id of 0 marks the empty-list placeholder that onCreateViewHolder and onBindViewHolder
         * test for.
         */
        public Student() {
            this.iStudent = 0;
            this.sStudent = "";
            this.sRegistrationNo = "";
            this.sPicture = "";
        }

        public Student(int iId, String sStudent, String sRegistrationNo, String sPicture) {
            this.iStudent = iId;
            this.sStudent = sStudent;
            this.sRegistrationNo = sRegistrationNo;
            this.sPicture = sPicture;
        }

        public String getStudent() {
            return sStudent;
        }

        @Override
        public int compareTo(final Student s) {
            // Returns -1 when this id is larger, so Collections.sort puts higher ids first: ids 3,
            // 7, 5 sort to 7, 5, 3.
            return (iStudent > s.iStudent) ? -1 : (iStudent == s.iStudent) ? 0 : 1;
        }
    }

    public class StudentsAdapter extends RecyclerView.Adapter<StudentsAdapter.ViewHolder> {

        /**
         * Holds the reference passed to the constructor (alStudents here), so changes made through
         * the adapter and to alStudents affect the same list.
         */
        public List<Student> items;

        public StudentsAdapter(final List<Student> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int iPosition) {
            // The stable id is the row position, not the student id.
            return iPosition;
        }

        @Override
        public int getItemViewType(int iPosition) {
            // Every position gets its own view type, so RecyclerView never reuses a holder between
            // positions and calls onCreateViewHolder per position; that lets the layout be picked
            // from the list's state.
            return iPosition;
        }

        public void add(int iPosition, final Student objStudent){
            items.add(iPosition, objStudent);
            notifyItemInserted(iPosition);
        }

        /**
         * Inserts at the front, so rows added in JSON order end up reversed until the list is
         * sorted.
         */
        public void add(final Student objStudent){
            items.add(0, objStudent);
            notifyItemInserted(0);
        }

        public void remove(final int iPosition) {
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        public void remove(final Student objStudent) {
            // The student must be in the list; indexOf returns -1 otherwise and items.remove(-1)
            // throws IndexOutOfBoundsException.
            int iPosition = items.indexOf(objStudent);
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        @Override
        public StudentsAdapter.ViewHolder onCreateViewHolder(final ViewGroup objParent, final int iViewType) {
            LayoutInflater objInflater = LayoutInflater.from(objParent.getContext());

            View objView = objInflater.inflate(R.layout.students_list_item, objParent, false);

            // The empty layout is used only when the list holds exactly the id-0 placeholder; any
            // real student keeps the normal row layout.
            if (alStudents.size() == 1 && alStudents.get(0).iStudent == 0) {
                objView = objInflater.inflate(R.layout.students_list_empty, objParent, false);
            }

            return new ViewHolder(objView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder objHolder, final int iPosition) {
            Student objStudent = items.get(iPosition);

            // The id-0 placeholder is skipped, so the empty-list row is never filled in.
            if (objStudent.iStudent != 0 && objStudent != null && objHolder != null) {
                objHolder.tvStudent.setText(objStudent.sStudent);
                objHolder.tvRegistrationNo.setText(objStudent.sRegistrationNo);
                // The serial column shows the student id.
                objHolder.tvSerial.setText(String.valueOf(objStudent.iStudent));

                // The ObjectKey signature ties Glide's cache entry to the picture URL string, with
                // the male_student image shown until loading finishes.
                GlideApp.with(StudentsList.this).load(objStudent.sPicture)
                        .signature(new ObjectKey(objStudent.sPicture))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.male_student)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(objHolder.civPicture);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public CircularImageView civPicture;

            public TextView tvSerial;
            public TextView tvStudent;
            public TextView tvRegistrationNo;

            public ViewHolder(View objView) {
                super(objView);

                tvStudent = objView.findViewById(R.id.tvStudent);
                tvRegistrationNo = objView.findViewById(R.id.tvRegistrationNo);

                civPicture = objView.findViewById(R.id.civPicture);

                tvSerial = objView.findViewById(R.id.tvSerial);
            }
        }
    }

    public class RefreshTask extends AsyncTask<Void, Void, String> {

        /**
         * Created in the constructor, shown in onPreExecute and dismissed at the end of
         * onPostExecute.
         */
        public ProgressBox objProgress = null;

        public RefreshTask() {
            objProgress = ProgressBox.setup(StudentsList.this);

            RelativeLayout rlContents = findViewById(R.id.rlContents);

            // The "Refreshing ..." text is never shown by this task; on error it is replaced
            // before show().
            objSnackbar = Snackbar.make(rlContents, "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... objVoid) {
            ContentValues objPost = new ContentValues();
            objPost.put("AccountId", App.sAccountId);
            objPost.put("School", iSchool);
            objPost.put("Class", iSection);
            objPost.put("Subject", iSubject);
            objPost.put("Date", "");

            // Runs off the UI thread, and the response string is handed to onPostExecute to parse.
            return API.POST("students.php", objPost);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            objProgress.show();
        }

        @Override
        public void onPostExecute(String sResponse) {
            try {
                // A null or non-JSON response throws here and falls through to the catch block.
                JSONObject objData = new JSONObject(sResponse);

                String sStatus = objData.getString("Status");

                if (sStatus.equalsIgnoreCase("OK")) {
                    JSONArray jaStudents = objData.getJSONArray("Students");

                    for (int iStudent = 0; iStudent < jaStudents.length(); iStudent++) {
                        // Each array element needs Id, Student, RegistrationNo and Picture keys; a
                        // missing key throws JSONException, and the students added before it stay
                        // in the list.
                        int iId = jaStudents.getJSONObject(iStudent).getInt("Id");
                        String sName = jaStudents.getJSONObject(iStudent).getString("Student");
                        String sRegistrationNo = jaStudents.getJSONObject(iStudent).getString("RegistrationNo");
                        String sPicture = jaStudents.getJSONObject(iStudent).getString("Picture");

                        Student objStudent = new Student(iId, sName, sRegistrationNo, sPicture);
                        objAdapter.add(objStudent);
                    }

                    // Sorting by descending id and then reversing gives ascending ids: additions
                    // of 5, 3, 7 at the front give [7, 3, 5], which sorts to [7, 5, 3] and
                    // reverses to [3, 5, 7].
                    Collections.sort(alStudents);
                    Collections.reverse(alStudents);

                    rvStudents.scrollToPosition(0);
                }

                else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }

            catch (Exception oException) {
                // A parsing failure shows the same red error Snackbar as a non-OK status.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Runs after success and after failure, so an empty result still leaves the single
            // placeholder row, which is added through add() so that its insertion is notified.
            if (objAdapter.getItemCount() == 0) objAdapter.add(new Student());

            // The progress box is closed only after every possible outcome above has been handled.
            if (objProgress != null && objProgress.isShowing()) {
                objProgress.dismiss();
            }
        }
    }
}
