/*
 * Shows the students of one class section, or of one subject when a subject id is passed, lets the
 * teacher mark each as present, absent or on leave, and posts the marks to the server. onCreate
 * reads ids and names from the intent, fills the header, stamps the date and starts
 * LoadStudentsTask, which posts to students.php and fills the shared alStudents list through
 * StudentsAdapter. Taps in the adapter change sStatus on the Student objects held in that same
 * list. SaveAttendanceTask later turns that list into JSON and posts it to save-attendance.php,
 * closing the screen on success. Both tasks read the date back from the content description of
 * tvDate, so onCreate must set it before either task runs.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentsAttendance extends AppCompatActivity
{
    public ArrayList<Student> alStudents;
    public StudentsAdapter objAdapter;
    public RecyclerView rvStudents;
    public Snackbar objSnackbar;
    /**
     * Ids default to 0 when the intent lacks them; iSubject of 0 selects the class-attendance mode
     * in onCreate and is still sent to the server as is.
     */
    public int iSchool, iClass, iSection, iSubject;
    public String sSchool, sClass, sSection, sSubject;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // actionbar...
        super.onCreate (savedInstanceState);
        setContentView (R.layout.students_attendance);
        Toolbar toolbar = findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled (true);

        // These are read before the header is filled because the subject/class choice below
        // depends on iSubject.
        iSchool = getIntent ().getIntExtra ("SchoolId", 0);
        iClass = getIntent ().getIntExtra ("ClassId", 0);
        iSection = getIntent ().getIntExtra ("SectionId", 0);
        iSubject = getIntent ().getIntExtra ("SubjectId", 0);

        sSchool = getIntent ().getStringExtra ("School");
        sClass = getIntent ().getStringExtra ("Class");
        sSection = getIntent ().getStringExtra ("Section");
        sSubject = getIntent ().getStringExtra ("Subject");

        // A positive subject id shows the subject with class/section beneath; otherwise
        // class/section is shown with the school beneath, each with its own header image.
        if (iSubject > 0)
        {
            getSupportActionBar().setTitle ("Subject Attendance");
            ((TextView)findViewById (R.id.tvLine1)).setText (sSubject);
            ((TextView)findViewById (R.id.tvLine2)).setText (sClass + " / " + sSection);
            ((CircularImageView)findViewById (R.id.civClass)).setImageResource (R.mipmap.class_2);
        }
        else
        {
            getSupportActionBar().setTitle ("Class Attendance");
            ((TextView)findViewById (R.id.tvLine1)).setText (sClass + " / " + sSection);
            ((TextView)findViewById (R.id.tvLine2)).setText (sSchool);
            ((CircularImageView)findViewById (R.id.civClass)).setImageResource (R.mipmap.class_1);
        } // if ...

        // Two formats of the same moment: myDate1 is the upper-cased label the teacher sees,
        // myDate2 is the yyyy-MM-dd value that both tasks send as "Date".
        SimpleDateFormat myDate1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        SimpleDateFormat myDate2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // A fixed GMT+05:00 offset makes the date follow that offset rather than the device's
        // zone, so near midnight it can differ from the device's local day.
        myDate1.setTimeZone (TimeZone.getTimeZone ("GMT+05:00"));
        myDate2.setTimeZone (TimeZone.getTimeZone ("GMT+05:00"));
        ((TextView)findViewById (R.id.tvDate)).setText (myDate1.format (new Date ()).toUpperCase ());
        // The content description carries the machine-readable date to LoadStudentsTask and
        // SaveAttendanceTask, which read it in onPreExecute.
        findViewById (R.id.tvDate).setContentDescription (myDate2.format (new Date ()));
        
        // recycler view
        rvStudents = findViewById (R.id.rvStudents);
        // The adapter wraps alStudents itself, so adapter inserts and the sort in LoadStudentsTask
        // both act on the one list that SaveAttendanceTask later reads.
        alStudents = new ArrayList<>(); objAdapter = new StudentsAdapter(alStudents); rvStudents.setHasFixedSize(false); rvStudents.setAdapter(objAdapter);
        LinearLayoutManager llm = new LinearLayoutManager (this, LinearLayoutManager.VERTICAL, false); llm.scrollToPosition (0); rvStudents.setLayoutManager (llm);

        // The layout manager and adapter must already be set, since the task's onPostExecute
        // inserts rows through objAdapter.
        new LoadStudentsTask().execute ();
    } // onCreate ...

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // No menu items are inflated; returning true still lets the options menu be displayed.
        return (true);
    } // onCreateOptionsMenu ..

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId ())
        {
            // The toolbar's up arrow acts like the back button, leaving this screen.
            case android.R.id.home:
                super.onBackPressed ();
                return true;
        } // switch ...

        return (super.onOptionsItemSelected (item));
    } // onOptionsItemSelected ...

    /**
     * Takes a View so it can serve as a button click handler; a new task is built each call
     * because an AsyncTask instance can be executed only once.
     */
    public void saveAttendance (View v)
    {
        new SaveAttendanceTask().execute ();
    } // saveAttendance ...

    /**
     * Loads the roster on a background thread and fills the list on the UI thread; it also shows
     * either the save button or a placeholder row.
     */
    public class LoadStudentsTask extends AsyncTask<Void, Void, String>
    {
        public ProgressBox progressBox = ProgressBox.setup (StudentsAttendance.this);
        public String date;

        /**
         * The constructor runs on the caller's thread, here onCreate, and prepares the shared
         * objSnackbar that onPostExecute reuses for error messages.
         */
        public LoadStudentsTask ()
        {
            objSnackbar = Snackbar.make (findViewById (R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#092942"));
            ((TextView)objSnackbar.getView ().findViewById (R.id.snackbar_text)).setTextColor (Color.parseColor ("#ffffff"));
        } // LoadStudentsTask ...

        @Override
        public void onPreExecute ()
        {
            super.onPreExecute ();

            progressBox.show ();
            // The date is read here on the UI thread because doInBackground must not touch views.
            date = findViewById (R.id.tvDate).getContentDescription ().toString ();
        } // onPreExecute ...

        @Override
        public String doInBackground (Void... params)
        {
            ContentValues objData = new ContentValues ();
            objData.put ("AccountId", App.sAccountId);
            objData.put ("School", iSchool);
            // The section id, not iClass, is what gets sent under the "Class" key.
            objData.put ("Class", iSection);
            objData.put ("Subject", iSubject);
            objData.put ("Date", date);

            // Runs off the UI thread; the raw response string is handed to onPostExecute for
            // parsing.
            return (API.POST ("students.php", objData));
        } // doInBackground ...

        /**
         * Parses the response into Student rows, then adds a placeholder if nothing was added, so
         * the list always has at least one row. After that it hides btnSave when the list holds a
         * single row with iStudent 0, otherwise it shows llFooter; then the progress box is
         * dismissed.
         */
        @Override
        public void onPostExecute (String sResult)
        {
            try
            {
                JSONObject objAPI = new JSONObject (sResult);
                // Any Status other than "OK" shows the error snackbar and adds no rows; the empty
                // check further down then inserts a blank placeholder.
                if (objAPI.getString ("Status").equalsIgnoreCase ("OK"))
                {
                    JSONArray jaStudents = objAPI.getJSONArray ("Students");
                    for (int i = 0; i < jaStudents.length (); i++)
                    {
                        // id, student, registration_no, picture ...
                        int iId = jaStudents.getJSONObject (i).getInt ("Id");
                        int iStudentSessionId = jaStudents.getJSONObject (i).getInt ("StudentSessionId");
                        String sStudent = jaStudents.getJSONObject (i).getString ("Student");
                        String sRegistrationNo = jaStudents.getJSONObject (i).getString ("RegistrationNo");
                        String sPicture = jaStudents.getJSONObject (i).getString ("Picture");
                        String sStatus = jaStudents.getJSONObject (i).getString ("Status");

                        Student objStudent = new Student (iId, iStudentSessionId, sStudent, sRegistrationNo, sPicture, sStatus);
                        // add inserts at index 0, so server order A, B, C ends up as C, B, A
                        // before the sort below.
                        objAdapter.add (objStudent);
                    } // for ...

                    // compareTo orders by descending iStudent, and the reverse turns that into
                    // ascending; ids 5, 2, 9 sort to 9, 5, 2 and reverse to 2, 5, 9.
                    Collections.sort (alStudents);
                    Collections.reverse (alStudents);
                    rvStudents.scrollToPosition (0);

                    // With no students, the server's Message becomes a single placeholder row
                    // (iStudent 0) whose text the empty layout shows.
                    if (jaStudents.length () == 0)
                        objAdapter.add (new Student (objAPI.getString ("Message")));
                }
                else
                {
                    objSnackbar.setText ("An ERROR occurred, please re-try");
                    objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#cc0000"));
                    objSnackbar.setDuration (Snackbar.LENGTH_LONG);
                    objSnackbar.show ();
                } // if ..
            }
            catch (Exception e)
            {
                // Reached on malformed JSON, a missing key or a null response; no rows are added,
                // so the empty check below inserts a blank placeholder.
                objSnackbar.setText ("An ERROR occurred, please re-try");
                objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#cc0000"));
                objSnackbar.show ();
            } // try ...

            // check if empty ...
            if (objAdapter.getItemCount () == 0)
                objAdapter.add (new Student ());

            // hide/show footer based on itemcount ...
            if (objAdapter.getItemCount () == 0 ||
                    (alStudents.size () == 1 && alStudents.get (0).iStudent == 0))
                findViewById (R.id.btnSave).setVisibility (View.GONE);
            else
                findViewById (R.id.llFooter).setVisibility (View.VISIBLE);

            // dismiss progress box ...
            if (progressBox != null && progressBox.isShowing ())
                progressBox.dismiss ();
        } // onPostExecute ...
    } // LoadStudentsTask ...

    /**
     * Sends every row's status for the shown date in one request; the String parameters passed to
     * execute are not used.
     */
    public class SaveAttendanceTask extends AsyncTask<String,Void,String>
    {
        public ProgressBox progressBox = ProgressBox.setup (StudentsAttendance.this);
        public String date;

        @Override
        public void onPreExecute ()
        {
            super.onPreExecute ();

            progressBox.show ();
            // Disabling the button keeps a second save from starting while this one runs; each
            // failure path re-enables it.
            findViewById (R.id.btnSave).setEnabled (false);
            // A fresh snackbar replaces the shared one so this task's messages do not inherit the
            // red error colour the load task may have set.
            date = findViewById (R.id.tvDate).getContentDescription ().toString ();
            objSnackbar = Snackbar.make (findViewById (R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#092942"));
            ((TextView)objSnackbar.getView ().findViewById (R.id.snackbar_text)).setTextColor (Color.parseColor ("#ffffff"));
        } // onPreExecute ...

        @Override
        public String doInBackground (String... params)
        {
            ContentValues objData = new ContentValues ();
            objData.put ("AccountId", App.sAccountId);
            objData.put ("School", iSchool);
            objData.put ("Class", iSection);
            objData.put ("Subject", iSubject);
            objData.put ("Date", date);

            try
            {
                // Each row is sent as its session id plus status; a row whose status is still
                // empty is sent as "P", matching how the list draws it.
                JSONArray jaStudents = new JSONArray ();
                for (int i = 0; i < alStudents.size(); i++)
                {
                    JSONObject joStudent = new JSONObject ();
                    joStudent.put ("Id", alStudents.get (i).iStudentSession);
                    // Placeholder rows have iStudent 0 and an empty status, so if one is present
                    // it is sent as id 0 with "P".
                    joStudent.put ("Status", (alStudents.get (i).sStatus.equalsIgnoreCase ("") ? "P" : alStudents.get (i).sStatus));
                    jaStudents.put (joStudent);
                } // for ..

                // The array goes as one JSON string field inside the form data; if building it
                // throws, the request is still sent without "Students".
                objData.put ("Students", jaStudents.toString ());
            }
            catch (Exception e) {}

            return (API.POST ("save-attendance.php", objData));
        } // doInBackground ...

        @Override
        public void onPostExecute (String sResult)
        {
            try
            {
                JSONObject objAPI = new JSONObject (sResult);
                if (objAPI.getString ("Status").equalsIgnoreCase ("OK"))
                {
                    // On success the server's message is shown as a toast, which outlives the
                    // activity, and finish closes the screen.
                    Toast.makeText (StudentsAttendance.this.getBaseContext (), objAPI.getString ("Message"), Toast.LENGTH_LONG).show ();
                    finish ();
                }
                else
                {
                    // A rejected save shows the server's own message and leaves all marks in place
                    // so the teacher can retry.
                    objSnackbar.setText (objAPI.getString ("Message"));
                    objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#cc0000"));
                    ((TextView)objSnackbar.getView ().findViewById (R.id.snackbar_text)).setTextColor (Color.parseColor ("#ffffff"));
                    objSnackbar.show ();
                    findViewById (R.id.btnSave).setEnabled (true);
                } // if ..
            }
            catch (JSONException e)
            {
                objSnackbar.setText ("An ERROR occurred, please re-try");
                objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#cc0000"));
                ((TextView)objSnackbar.getView ().findViewById (R.id.snackbar_text)).setTextColor (Color.parseColor ("#ffffff"));
                objSnackbar.show ();
                findViewById (R.id.btnSave).setEnabled (true);
            } // try ..

            // Dismissed on every path, after either the finish call or the snackbar.
            progressBox.dismiss ();
        } // onPostExecute ...
    } // SaveAttendanceTask ..

    // Student (inner) class ...
    public class Student implements Comparable<Student>
    {
        public int iStudent, iStudentSession;
        public String sStudent, sRegistrationNo, sPicture, sStatus;

        /**
         * Blank placeholder used when loading produced no rows at all.
         */
        public Student ()
        {
            iStudent = iStudentSession = 0;
            sStudent = sRegistrationNo = sPicture = sStatus = "";
        } // Student ...

        /**
         * Placeholder that carries a server message in sStudent for the empty-list layout.
         */
        public Student (String sStudent)
        {
            iStudent = iStudentSession = 0;
            this.sStudent = sStudent;
            sRegistrationNo = sPicture = sStatus = "";
        } // Student ...

        public Student (int iStudentId, int iStudentSessionId, String sStudent, String sRegistrationNo, String sPicture, String sStatus)
        {
            // iStudent is used for ordering and to tell real rows from placeholders, while
            // iStudentSession is the id posted when saving.
            this.iStudent = iStudentId;
            this.iStudentSession = iStudentSessionId;
            this.sStudent = sStudent;
            this.sRegistrationNo = sRegistrationNo;
            this.sPicture = sPicture;
            this.sStatus = sStatus;
        } // Student ...

        public void updateStatus (String sStatus)
        {
            this.sStatus = sStatus;
        } // updateStatus ..

        /**
         * Orders by descending iStudent; equal ids compare as 0, so Collections.sort keeps their
         * current relative order.
         */
        @Override
        public int compareTo (Student objStudent)
        {
            if (this.iStudent > objStudent.iStudent)
                return (-1);
            else
                if (this.iStudent == objStudent.iStudent)
                    return (0);
                else
                    return (1);
        } // compareTo ...

        public String getStudent ()
        {
            return (sStudent);
        } // getStudent ...
    } // Student ...

    // adapter class ...
    public class StudentsAdapter extends RecyclerView.Adapter<StudentsAdapter.ViewHolder>
    {
        public List<Student> items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public LinearLayout llStudent;
            public TextView tvStudent, tvRegistrationNo, tvPresent, tvAbsent, tvLeave;
            public CircularImageView civPicture;

            public ViewHolder (View view)
            {
                super (view);
                llStudent = view.findViewById (R.id.llStudent);
                tvStudent = view.findViewById (R.id.tvStudent);
                tvRegistrationNo = view.findViewById (R.id.tvRegistrationNo);
                civPicture = view.findViewById (R.id.civPicture);
                tvPresent = view.findViewById (R.id.tvPresent);
                tvAbsent = view.findViewById (R.id.tvAbsent);
                tvLeave = view.findViewById (R.id.tvLeave);

                // A tap on the whole card cycles the status, while the three text views set a
                // status directly.
                view.setOnClickListener (this);
            } // ViewHolder ...

            @Override
            public void onClick (View v)
            {
                int iPosition = getAdapterPosition ();
                // NO_POSITION means the row is being removed or the layout is pending, so the tap
                // is ignored.
                if (iPosition == RecyclerView.NO_POSITION)
                    return;

                Student objStudent = items.get (iPosition);
                // Placeholder rows (iStudent 0) ignore taps.
                if (objStudent.iStudent > 0)
                {
                    // Cycles P or empty to A, A to L and L back to P; any other status is left
                    // unchanged.
                    if (objStudent.sStatus.equalsIgnoreCase ("P") || objStudent.sStatus.equalsIgnoreCase (""))
                        objStudent.updateStatus ("A");
                    else
                        if (objStudent.sStatus.equalsIgnoreCase ("A"))
                            objStudent.updateStatus ("L");
                        else
                            if (objStudent.sStatus.equalsIgnoreCase ("L"))
                                objStudent.updateStatus ("P");

                    // Rebinding every row redraws the card background from the new status.
                    objAdapter.notifyDataSetChanged ();
                } // if ..
            } // onClick ...
        } // ViewHolder ...

        public StudentsAdapter(List<Student> items)
        {
            this.items = items;
        } // StudentsAdapter ...

        @Override
        public StudentsAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            LayoutInflater objInflater = LayoutInflater.from (parent.getContext ());
            View objView = objInflater.inflate (R.layout.students_attendance_item, parent, false);
            // The empty layout is used only when the list is exactly one placeholder; since
            // getItemViewType gives each position its own type, this check runs separately for
            // each position.
            if (alStudents.size () ==1 && alStudents.get (0).iStudent == 0)
                objView = objInflater.inflate (R.layout.students_attendance_empty, parent, false);
            return new StudentsAdapter.ViewHolder(objView);
        } // onCreateViewHolder ...

        @Override
        public void onBindViewHolder (ViewHolder holder, int position)
        {
            final Student objStudent = items.get(position);

            // Placeholder rows only set tvStudent, and only when a message exists, so the blank
            // placeholder keeps tvStudent as inflated.
            if (objStudent.iStudent == 0 || objStudent == null || holder == null)
            {
                // message ...
                if (!objStudent.sStudent.equalsIgnoreCase (""))
                    holder.tvStudent.setText (objStudent.sStudent);
            }
            else
            {
                // Student value ...
                holder.tvStudent.setText (objStudent.sStudent);
                holder.tvRegistrationNo.setText (objStudent.sRegistrationNo);
                // The picture string is the cache signature, so a changed picture value loads
                // afresh while an unchanged one reuses the cache; a 20% thumbnail shows first.
                GlideApp.with (StudentsAttendance.this)
                        .load (objStudent.sPicture)
                        .signature (new ObjectKey (objStudent.sPicture))
                        .thumbnail (0.20f)
                        .placeholder (R.mipmap.male_student)
                        .transition (DrawableTransitionOptions.withCrossFade ())
                        .into (holder.civPicture);

                // Empty status is drawn as present, matching the "P" that SaveAttendanceTask sends
                // for it.
                if (objStudent.sStatus.equalsIgnoreCase ("P") || objStudent.sStatus.equalsIgnoreCase (""))
                    holder.llStudent.setBackground (getResources ().getDrawable (R.drawable.student_present));
                else
                    if (objStudent.sStatus.equalsIgnoreCase ("A"))
                        holder.llStudent.setBackground (getResources ().getDrawable (R.drawable.student_absent));
                    else
                        if (objStudent.sStatus.equalsIgnoreCase ("L"))
                            holder.llStudent.setBackground (getResources ().getDrawable (R.drawable.student_leave));

                // Listeners are replaced on each bind and capture this row's Student, so a button
                // always updates the student currently shown.
                holder.tvPresent.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        holder.llStudent.setBackground (getResources ().getDrawable (R.drawable.student_present));
                        // Only this card's background is changed here, with no adapter
                        // notification, because the status is stored on the Student and used on
                        // the next bind.
                        objStudent.updateStatus ("P");
                    } // onClick ...
                });

                holder.tvAbsent.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        holder.llStudent.setBackground (getResources ().getDrawable (R.drawable.student_absent));
                        objStudent.updateStatus ("A");
                    } // onClick ...
                });

                holder.tvLeave.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        holder.llStudent.setBackground (getResources ().getDrawable (R.drawable.student_leave));
                        objStudent.updateStatus ("L");
                    } // onClick ...
                });
            } // if ...
        } // onBindViewHolder ...

        @Override
        public int getItemCount ()
        {
            return (items.size ());
        } // getItemCount ...

        @Override
        public long getItemId (int position)
        {
            // Ids equal positions, so an item's id changes when rows are inserted or removed
            // before it.
            return (position);
        } // getItemId ...

        @Override
        public int getItemViewType (int position)
        {
            // Each position is its own view type, so holders are not reused between positions and
            // onCreateViewHolder runs for each one.
            return (position);
        } // getItemViewType ..

        public void add (Student objStudent)
        {
            // Inserting at the front makes rows appear in reverse of arrival order until the list
            // is sorted.
            items.add (0, objStudent);
            notifyItemInserted (0);
        } // add ...

        public void add (int iIndex, Student objStudent)
        {
            items.add (iIndex, objStudent);
            notifyItemInserted (iIndex);
        } // add ..

        public void remove (Student objStudent)
        {
            // The student must be in the list; otherwise indexOf returns -1 and items.remove(-1)
            // throws IndexOutOfBoundsException.
            int iIndex = items.indexOf (objStudent);
            items.remove (iIndex);
            notifyItemRemoved (iIndex);
        } // remove ...

        public void remove (int iIndex)
        {
            // iIndex must be within 0 to size-1, or remove throws before any notification is sent.
            items.remove (iIndex);
            notifyItemRemoved (iIndex);
        } // remove ...
    } // StudentsAdapter ...
} // StudentsAttendance ...
