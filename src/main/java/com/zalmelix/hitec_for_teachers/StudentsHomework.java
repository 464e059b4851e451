/*
 * Shows the homework posted for one school, class and section, optionally narrowed to one subject,
 * and lets the teacher add, edit, delete and download attached files. onCreate reads the ids and
 * names from saved state or the launching intent, fills the header and starts a LoadHomeworkTask,
 * which posts them with today's date to homework.php and rebuilds the list. alHomework is the same
 * list object the HomeworkAdapter holds, so both tasks change the rows through the adapter. Add
 * and edit open StudentsHomeworkEntry with App.HOMEWORK_ENTRY, and a saved result reloads; delete
 * asks first, then runs DeleteHomeworkTask.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.hitec_for_teachers.classes.Homework;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the selection in plain fields because it travels three ways: intent extras in, instance
 * state across recreation, and extras out to the entry screen.
 */
public class StudentsHomework extends AppCompatActivity {
	
	/**
	 * Ids default to 0 when absent; iSubject 0 means the class-wide view, which changes the header
	 * and the check that decides whether adding is allowed.
	 */
	public int iSchool;
	public int iClass;
	public int iSection;
	public int iSubject;
	
	public String sSchool;
	public String sClass;
	public String sSection;
	public String sSubject;
	/**
	 * JSON array text handed on to the entry screen; in the class-wide view an empty array keeps
	 * the add button hidden.
	 */
	public String sSubjects;
	
	/**
	 * The adapter holds this same list, so changing it directly also changes what the adapter
	 * shows.
	 */
	public ArrayList<Homework> alHomework;
	public HomeworkAdapter objAdapter;
	public RecyclerView rvHomework;
	public SwipeRefreshLayout srLayout;
	/**
	 * Each task's constructor replaces this bar, so results are reported on the bar built by the
	 * newest task.
	 */
	public Snackbar objSnackbar;
	
	public DownloadManager dManager;
	
	/**
	 * Takes a View so it can serve as a click handler; the view itself is not used. It passes the
	 * subject too, so a new entry starts with the current subject.
	 */
	public void addHomework(View view) {
		Intent intent = new Intent(StudentsHomework.this, StudentsHomeworkEntry.class);
		intent.putExtra("SchoolId", iSchool);
		intent.putExtra("ClassId", iClass);
		intent.putExtra("SectionId", iSection);
		intent.putExtra("SubjectId", iSubject);
		intent.putExtra("School", sSchool);
		intent.putExtra("Class", sClass);
		intent.putExtra("Section", sSection);
		intent.putExtra("Subject", sSubject);
		intent.putExtra("Subjects", sSubjects);
		// onActivityResult checks for this request code.
		startActivityForResult(intent, App.HOMEWORK_ENTRY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Add and edit both use request code App.HOMEWORK_ENTRY, so a successful save from either
		// one reloads the list with the progress box.
		if (resultCode == RESULT_OK && requestCode == App.HOMEWORK_ENTRY) {
			new LoadHomeworkTask(true).execute();
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(R.layout.students_homework);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Homework");
		
		TextView tvDate, tvLine1, tvLine2;
		CircularImageView civClass;
		
		// A non-null bundle means the activity is being recreated, so the selection is read back
		// under the keys onSaveInstanceState wrote.
		if (bundle != null) {
			iSchool = bundle.getInt("SchoolId", 0);
			iClass = bundle.getInt("ClassId", 0);
			iSection = bundle.getInt("SectionId", 0);
			sSchool = bundle.getString("School");
			sClass = bundle.getString("Class");
			sSection = bundle.getString("Section");
			sSubjects = bundle.getString("Subjects");
			iSubject = bundle.getInt("SubjectId", 0);
			sSubject = bundle.getString("Subject");
		} else {
			iSchool = getIntent().getIntExtra("SchoolId", 0);
			iClass = getIntent().getIntExtra("ClassId", 0);
			iSection = getIntent().getIntExtra("SectionId", 0);
			iSubject = getIntent().getIntExtra("SubjectId", 0);
			sSchool = getIntent().getStringExtra("School");
			sClass = getIntent().getStringExtra("Class");
			sSection = getIntent().getStringExtra("Section");
			sSubject = getIntent().getStringExtra("Subject");
			sSubjects = getIntent().getStringExtra("Subjects");
		}
		
		// With a subject chosen, the header shows the subject over class / section; without one it
		// shows class / section over the school name, each with its own icon.
		if (iSubject > 0) {
			tvLine1 = findViewById(R.id.tvLine1);
			tvLine1.setText(sSubject);
			tvLine2 = findViewById(R.id.tvLine2);
			tvLine2.setText(sClass + " / " + sSection);
			civClass = findViewById(R.id.civClass);
			civClass.setImageResource(R.mipmap.class_2);
		} else {
			tvLine1 = findViewById(R.id.tvLine1);
			tvLine1.setText(sClass + " / " + sSection);
			tvLine2 = findViewById(R.id.tvLine2);
			tvLine2.setText(sSchool);
			civClass = findViewById(R.id.civClass);
			civClass.setImageResource(R.mipmap.class_1);
		}
		
		// Both formats use a fixed GMT+05:00 offset, so the shown date and the request date follow
		// that offset, not the device's time zone.
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
		format2.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
		tvDate = findViewById(R.id.tvDate);
		// The dd-MMM-yyyy text is upper-cased, so the month abbreviation shows in capitals.
		tvDate.setText(format.format(new Date()).toUpperCase());
		// The content description carries the date in the format sent to the server
		tvDate.setContentDescription(format2.format(new Date()));
		
		// A pull to refresh reloads without the progress box, since the refresh spinner is already
		// showing.
		srLayout = findViewById(R.id.srlContents);
		srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
		srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				new LoadHomeworkTask(false).execute();
			}
		});
		
		rvHomework = findViewById(R.id.rvHomework);
		// Starts empty; the first load fills it with rows or with the placeholder.
		alHomework = new ArrayList<>();
		objAdapter = new HomeworkAdapter(alHomework);
		
		rvHomework.setHasFixedSize(false);
		rvHomework.setAdapter(objAdapter);
		
		final LinearLayoutManager llm = new LinearLayoutManager(StudentsHomework.this, LinearLayoutManager.VERTICAL, false);
		llm.scrollToPosition(0);
		rvHomework.setLayoutManager(llm);
		
		// Used by fileClickListener to queue downloads.
		dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		
		// The first load shows the progress box because there is nothing on screen yet.
		new LoadHomeworkTask(true).execute();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem objItem) {
		int iItemId = objItem.getItemId();
		// The up arrow acts like the back button instead of navigating to a parent screen.
		if (iItemId == android.R.id.home) {
			super.onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(objItem);
	}
	
	@Override
	public void onRestoreInstanceState(final Bundle objSavedInstance) {
		super.onRestoreInstanceState(objSavedInstance);
		iSchool = objSavedInstance.getInt("SchoolId", 0);
		iClass = objSavedInstance.getInt("ClassId", 0);
		iSection = objSavedInstance.getInt("SectionId", 0);
		sSchool = objSavedInstance.getString("School");
		sClass = objSavedInstance.getString("Class");
		sSection = objSavedInstance.getString("Section");
		sSubjects = objSavedInstance.getString("Subjects");
		iSubject = objSavedInstance.getInt("SubjectId", 0);
		sSubject = objSavedInstance.getString("Subject");
	}
	
	@Override
	public void onSaveInstanceState(final Bundle objSaveInstance) {
		objSaveInstance.putInt("SchoolId", iSchool);
		objSaveInstance.putInt("ClassId", iClass);
		objSaveInstance.putInt("SectionId", iSection);
		objSaveInstance.putString("School", sSchool);
		objSaveInstance.putString("Class", sClass);
		objSaveInstance.putString("Section", sSection);
		objSaveInstance.putString("Subjects", sSubjects);
		objSaveInstance.putInt("SubjectId", iSubject);
		objSaveInstance.putString("Subject", sSubject);
		super.onSaveInstanceState(objSaveInstance);
	}
	
	/**
	 * Loads the homework for the current selection and date. Only doInBackground runs off the UI
	 * thread, so the date is read from the view in onPreExecute and every list change happens in
	 * onPostExecute.
	 */
	public class LoadHomeworkTask extends AsyncTask<Void, Void, String> {
		
		public ProgressBox progressBox;
		public boolean showProgress;
		public String date;
		
		/**
		 * showProgress true shows a blocking progress box (first load and after a save); false is
		 * used by pull to refresh. The constructor touches views, so it must run on the UI thread,
		 * and it stores a new dark bar in objSnackbar for error reports.
		 */
		public LoadHomeworkTask(boolean showProgress) {
			this.showProgress = showProgress;
			this.progressBox = ProgressBox.setup(StudentsHomework.this);
			objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
		}
		
		@Override
		public String doInBackground(Void... params) {
			// Reads only fields; date was filled by onPreExecute before this ran. The raw reply is
			// returned and parsed later on the UI thread.
			ContentValues values = new ContentValues();
			values.put("AccountId", App.sAccountId);
			values.put("School", iSchool);
			values.put("Class", iSection);
			values.put("Subject", iSubject);
			values.put("Date", date);
			return API.POST("homework.php", values);
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (showProgress) progressBox.show();
			// tvDate's content description holds the yyyy-MM-dd date that onCreate set, which is
			// the form sent to the server.
			date = findViewById(R.id.tvDate).getContentDescription().toString();
		}
		
		@Override
		public void onPostExecute(String sData) {
			// A bad reply, a missing key or a wrong type lands in the catch, which shows the red
			// error bar; the placeholder, progress box and spinner steps after it run in every
			// case.
			try {
				JSONObject root = new JSONObject(sData);
				JSONArray jaHomework;
				String status = root.getString("Status");
				
				if (status.equalsIgnoreCase("OK")) {
					
					// The list is cleared only on OK, so a refused request leaves the old rows on
					// screen; clearing also drops the placeholder row.
					alHomework.clear();
					objAdapter.notifyDataSetChanged();
					
					jaHomework = root.getJSONArray("Homework");
					// objAdapter.add inserts at index 0, so rows end up reversed: server order A,
					// B, C becomes C, B, A before sorting.
					for (int i = 0; i < jaHomework.length(); i++) {
						int id = jaHomework.getJSONObject(i).getInt("Id");
						int subject = jaHomework.getJSONObject(i).getInt("SubjectId");
						String user = jaHomework.getJSONObject(i).getString("UserId");
						String sSubject = jaHomework.getJSONObject(i).getString("Subject");
						String code = jaHomework.getJSONObject(i).getString("Code");
						String details = jaHomework.getJSONObject(i).getString("Details");
						String p1 = jaHomework.getJSONObject(i).getString("Picture1");
						String p2 = jaHomework.getJSONObject(i).getString("Picture2");
						String p3 = jaHomework.getJSONObject(i).getString("Picture3");
						String f1 = jaHomework.getJSONObject(i).getString("File1");
						String f2 = jaHomework.getJSONObject(i).getString("File2");
						String f3 = jaHomework.getJSONObject(i).getString("File3");
						String sStatus = jaHomework.getJSONObject(i).getString("Status");
						
						Homework homework = new Homework(id, subject, user, sSubject, code, details, p1, p2, p3, f1, f2, f3, sStatus);
						objAdapter.add(homework);
					}
					
					// Sorting by Homework's natural order and then reversing gives descending
					// order, whatever order the inserts above left.
					Collections.sort(alHomework);
					Collections.reverse(alHomework);
					rvHomework.scrollToPosition(0);
					
				} else {
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
				}
				
				// Holiday is read even when Status is not OK; if the key is missing the catch
				// shows the error bar. The value Y keeps the add button hidden.
				boolean enabled = !root.getString("Holiday").equalsIgnoreCase("Y");
				
				// Only in the class-wide view: an empty subjects array also disables adding, while
				// text that fails to parse as a JSON array is ignored and leaves enabled
				// unchanged.
				if(iSubject == 0) try { if(new JSONArray(sSubjects).length() == 0) enabled = false; } catch (Exception e) {}
				
				// The button is only made visible here; nothing in this class hides it again.
				if (enabled)
					findViewById(R.id.fabHomework).setVisibility(View.VISIBLE);
				
			} catch (Exception e) {
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}
			
			// An empty list gets a placeholder Homework whose iHomework is 0, which the adapter
			// draws with the empty layout.
			if (objAdapter.getItemCount() == 0)
				objAdapter.add(new Homework());
			
			if (progressBox != null && progressBox.isShowing())
				progressBox.dismiss();
			
			// Ends the refresh spinner on every path, including loads that did not start it.
			srLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Deletes one homework. execute takes the homework id and its adapter position as strings, and
	 * the row removed is the one at the Index the reply carries.
	 */
	public class DeleteHomeworkTask extends AsyncTask<String, Void, String> {
		
		public ProgressBox progressBox;
		public String date;
		
		public DeleteHomeworkTask() {
			this.progressBox = ProgressBox.setup(StudentsHomework.this);
			objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
		}
		
		@Override
		public String doInBackground(String... params) {
			
			ContentValues values = new ContentValues();
			values.put("AccountId", App.sAccountId);
			// params[0] is the homework id and params[1] the row position, both built by the
			// delete dialog.
			values.put("HomeworkId", params[0]);
			values.put("Index", params[1]);
			values.put("Date", date);
			return API.POST("delete-homework.php", values);
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Unlike loading, a delete always shows the progress box.
			progressBox.show();
			date = findViewById(R.id.tvDate).getContentDescription().toString();
		}
		
		@Override
		public void onPostExecute(String sData) {
			try {
				JSONObject root = new JSONObject(sData);
				
				String status = root.getString("Status");
				if (status.equalsIgnoreCase("OK")) {
					
					// Removes at the Index taken from the reply, not the one sent.
					objAdapter.remove(root.getInt("Index"));
					
					// On success the server's own Message is shown on a green bar.
					objSnackbar.setText(root.getString("Message"));
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#00aa00"));
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
				} else {
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
				}
				
			} catch (Exception e) {
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}
			
			// Deleting the last row puts the placeholder back.
			if (objAdapter.getItemCount() == 0)
				objAdapter.add(new Homework());
			
			if (progressBox != null && progressBox.isShowing())
				progressBox.dismiss();
			
			// A full refresh follows the single removal because view types depend on position:
			// rows after the removed one change type, and a lone placeholder needs the empty
			// layout from onCreateViewHolder.
			objAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Binds Homework rows to the item layout; a list holding only a Homework with iHomework 0 is
	 * drawn with the empty layout instead.
	 */
	public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.ViewHolder> {
		
		public List<Homework> homeworks;
		
		public HomeworkAdapter(List<Homework> homeworks) {
			this.homeworks = homeworks;
		}
		
		public void add(int position, Homework homework) {
			homeworks.add(position, homework);
			notifyItemInserted(position);
		}
		
		/**
		 * Inserts at the top, not at the end; LoadHomeworkTask sorts afterwards, so the final
		 * order does not depend on this.
		 */
		public void add(Homework homework) {
			homeworks.add(0, homework);
			notifyItemInserted(0);
		}
		
		/**
		 * Finds the row with indexOf, so it relies on Homework's equals; a homework not in the
		 * list gives -1, which List.remove rejects with an exception.
		 */
		public void remove(Homework homework) {
			int position = homeworks.indexOf(homework);
			homeworks.remove(position);
			notifyItemRemoved(position);
		}
		
		public void remove(int position) {
			homeworks.remove(position);
			notifyItemRemoved(position);
		}
		
		/**
		 * Returns -1 when the homework is absent; the delete dialog sends this value as the row
		 * index.
		 */
		public int position(Homework homework) {
			return homeworks.indexOf(homework);
		}
		
		@Override
		public long getItemId(int position) {
			// The id is the position, so it shifts whenever rows are inserted or removed.
			return position;
		}
		
		// Each position gets its own view type, and the placeholder row one of its own (-2, as -1
		// is RecyclerView's invalid type), so a holder is never reused across the two layouts.
		@Override
		public int getItemViewType(int position) {
			return homeworks.get(position).iHomework == 0 ? -2 : position;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
			View v = mInflater.inflate(R.layout.students_homework_item, parent, false);
			// The layout is chosen by checking the whole list, not viewType: only a list made up
			// of the placeholder alone gets the empty layout.
			if (alHomework.size() == 1 && alHomework.get(0).iHomework == 0)
				v = mInflater.inflate(R.layout.students_homework_empty, parent, false);
			return new ViewHolder(v);
		}
		
		/**
		 * The picture URL comes from the view's content description, set in onBindViewHolder, and
		 * is passed to the Picture screen.
		 */
		public View.OnClickListener imageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(StudentsHomework.this, Picture.class);
				intent.putExtra("Picture", view.getContentDescription().toString());
				startActivity(intent);
			}
		};
		
		/**
		 * The Homework comes from the view's tag, set in onBindViewHolder, and is passed whole as
		 * an extra.
		 */
		public View.OnClickListener detailsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Homework homework = (Homework) view.getTag();
				Intent intent = new Intent(StudentsHomework.this, StudentsHomeworkDetail.class);
				intent.putExtra("Homework", homework);
				startActivity(intent);
			}
		};
		
		/**
		 * Sends the tagged Homework with the selection; unlike addHomework it sends no SubjectId
		 * or Subject.
		 */
		public View.OnClickListener editClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Homework homework = (Homework) view.getTag();
				Intent intent = new Intent(StudentsHomework.this, StudentsHomeworkEntry.class);
				intent.putExtra("Homework", homework);
				intent.putExtra("SchoolId", iSchool);
				intent.putExtra("ClassId", iClass);
				intent.putExtra("SectionId", iSection);
				intent.putExtra("School", sSchool);
				intent.putExtra("Class", sClass);
				intent.putExtra("Section", sSection);
				intent.putExtra("Subjects", sSubjects);
				// This reuses request code App.HOMEWORK_ENTRY, so a saved edit reloads the list
				// through onActivityResult.
				startActivityForResult(intent, App.HOMEWORK_ENTRY);
			}
		};
		
		public View.OnClickListener deleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The row's Homework comes from the tag set on the delete icon in
				// onBindViewHolder.
				final Homework selected = (Homework) view.getTag();
				new AlertDialog.Builder(StudentsHomework.this)
						.setMessage("Are you sure, You want to Delete this Homework?").setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The position is taken when Yes is pressed, so it matches the
								// list at that moment.
								new DeleteHomeworkTask().execute(String.valueOf(selected.iHomework), String.valueOf(objAdapter.position(selected)));
							}
						}).setNegativeButton("No", null).show();
			}
		};
		
		public View.OnClickListener fileClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without write permission the click returns before anything is queued.
				if (!Common.checkWritePermission(getBaseContext(), StudentsHomework.this)) return;
				Toast.makeText(StudentsHomework.this, "Starting download ...", Toast.LENGTH_LONG).show();
				String file = "";
				// The same listener serves both the file icon and its name, and both hold the file
				// URL in their content description; any other view type leaves file empty.
				if(view instanceof ImageView)
					file = ((ImageView) view).getContentDescription().toString();
				else if(view instanceof TextView)
					file = ((TextView) view).getContentDescription().toString();
				// The request built by Common.downloadFile is queued, and its download id is
				// handed to Common.addToDownloads.
				long id = dManager.enqueue(Common.downloadFile(StudentsHomework.this, file));
				Common.addToDownloads(StudentsHomework.this.getBaseContext(), id);
			}
		};
		
		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int i) {
			
			Homework homework = homeworks.get(i);
			
			// The placeholder row has no data to bind.
			if (homework.iHomework == 0)
				return;
			
			// A holder from the empty layout may lack these views, and the tvCode check stops
			// binding there.
			if (homework == null || viewHolder == null || viewHolder.tvCode == null) return;
			
			viewHolder.tvCode.setText(homework.sCode);
			viewHolder.tvSubject.setText(homework.sSubject);
			viewHolder.tvDetails.setText(Html.fromHtml(homework.sDetails));
			viewHolder.tvDetails.setTag(homework);
			viewHolder.tvDetails.setOnClickListener(detailsClickListener);
			
			// Status A selects the active badge; every other value gets the inactive one.
			if (homework.sStatus.equalsIgnoreCase("A"))
				viewHolder.tvStatus.setBackground(getResources().getDrawable(R.drawable.status_active));
			else
				viewHolder.tvStatus.setBackground(getResources().getDrawable(R.drawable.status_inactive));
			
			// All picture and file groups are hidden first, so a row shows only the groups its own
			// data turns on below.
			viewHolder.llOnePicture.setVisibility(View.GONE);
			viewHolder.llTwoPicture.setVisibility(View.GONE);
			viewHolder.llThreePicture.setVisibility(View.GONE);
			
			viewHolder.llFiles.setVisibility(View.GONE);
			viewHolder.llFile1.setVisibility(View.GONE);
			viewHolder.llFile2.setVisibility(View.GONE);
			viewHolder.llFile3.setVisibility(View.GONE);
			
			// Only three picture layouts exist: all three pictures, pictures 1 and 2, or picture 1
			// alone; other mixes, such as picture 2 alone, show no picture group.
			if (!homework.sPicture1.equalsIgnoreCase("") || !homework.sPicture2.equalsIgnoreCase("") || !homework.sPicture3.equalsIgnoreCase("")) {
				if (!homework.sPicture1.equalsIgnoreCase("") && !homework.sPicture2.equalsIgnoreCase("") && !homework.sPicture3.equalsIgnoreCase("")) {
					viewHolder.llThreePicture.setVisibility(View.VISIBLE);
					viewHolder.ivThreePicture1.setContentDescription(homework.sPicture1);
					viewHolder.ivThreePicture2.setContentDescription(homework.sPicture2);
					viewHolder.ivThreePicture3.setContentDescription(homework.sPicture3);
					// thumbnail(0.2f) shows a fifth-size copy first, while the two- and
					// one-picture layouts use 0.3 and 0.4; the URL used as signature keys the
					// cached image to that URL.
					GlideApp.with(StudentsHomework.this).load(homework.sPicture1).signature(new ObjectKey(homework.sPicture1)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.ivThreePicture1);
					GlideApp.with(StudentsHomework.this).load(homework.sPicture2).signature(new ObjectKey(homework.sPicture2)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.ivThreePicture2);
					GlideApp.with(StudentsHomework.this).load(homework.sPicture3).signature(new ObjectKey(homework.sPicture3)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.ivThreePicture3);
				} else if (!homework.sPicture1.equalsIgnoreCase("") && !homework.sPicture2.equalsIgnoreCase("")) {
					viewHolder.llTwoPicture.setVisibility(View.VISIBLE);
					viewHolder.ivTwoPicture1.setContentDescription(homework.sPicture1);
					viewHolder.ivTwoPicture2.setContentDescription(homework.sPicture2);
					GlideApp.with(StudentsHomework.this).load(homework.sPicture1).signature(new ObjectKey(homework.sPicture1)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.ivTwoPicture1);
					GlideApp.with(StudentsHomework.this).load(homework.sPicture2).signature(new ObjectKey(homework.sPicture2)).thumbnail(0.3f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.ivTwoPicture2);
				} else if (!homework.sPicture1.equalsIgnoreCase("")) {
					viewHolder.llOnePicture.setVisibility(View.VISIBLE);
					viewHolder.ivOnePicture.setContentDescription(homework.sPicture1);
					GlideApp.with(StudentsHomework.this).load(homework.sPicture1).signature(new ObjectKey(homework.sPicture1)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.ivOnePicture);
				}
				// Listeners go on all six image views, including those in hidden groups.
				viewHolder.ivOnePicture.setOnClickListener(imageClickListener);
				viewHolder.ivTwoPicture1.setOnClickListener(imageClickListener);
				viewHolder.ivTwoPicture2.setOnClickListener(imageClickListener);
				viewHolder.ivThreePicture1.setOnClickListener(imageClickListener);
				viewHolder.ivThreePicture2.setOnClickListener(imageClickListener);
				viewHolder.ivThreePicture3.setOnClickListener(imageClickListener);
			}
			
			// Each file's URL goes into the content description of both its icon and its name, for
			// fileClickListener to read; empty slots are set too but stay hidden.
			if (!homework.sFile1.equalsIgnoreCase("") || !homework.sFile2.equalsIgnoreCase("") || !homework.sFile3.equalsIgnoreCase("")) {
				viewHolder.llFiles.setVisibility(View.VISIBLE);
				viewHolder.ivFile1.setContentDescription(homework.sFile1);
				viewHolder.ivFile2.setContentDescription(homework.sFile2);
				viewHolder.ivFile3.setContentDescription(homework.sFile3);
				viewHolder.tvFile1.setContentDescription(homework.sFile1);
				viewHolder.tvFile2.setContentDescription(homework.sFile2);
				viewHolder.tvFile3.setContentDescription(homework.sFile3);
				
				if (!homework.sFile1.equalsIgnoreCase("")) {
					viewHolder.llFile1.setVisibility(View.VISIBLE);
					// The name lies between the last slash and the last dot, and the extension
					// follows that dot: uploads/notes.v2.pdf gives name notes.v2 and extension
					// pdf.
					String name = homework.sFile1.substring(homework.sFile1.lastIndexOf("/") + 1, homework.sFile1.lastIndexOf("."));
					String extension = (homework.sFile1.substring(homework.sFile1.lastIndexOf(".") + 1));
					viewHolder.tvFile1.setText(name);
					// The extension is matched without regard to case; an extension not listed
					// leaves the icon the view already has.
					if (extension.equalsIgnoreCase("pdf")) {
						viewHolder.ivFile1.setImageResource(R.mipmap.pdf);
					} else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
						viewHolder.ivFile1.setImageResource(R.mipmap.doc);
					} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
						viewHolder.ivFile1.setImageResource(R.mipmap.xls);
					} else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar")) {
						viewHolder.ivFile1.setImageResource(R.mipmap.zip);
					} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
						viewHolder.ivFile1.setImageResource(R.mipmap.pdf);
					} else if (extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("swf") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("3gp")) {
						viewHolder.ivFile1.setImageResource(R.mipmap.video);
					} else if (extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mp3")) {
						viewHolder.ivFile1.setImageResource(R.mipmap.audio);
					}
					viewHolder.ivFile1.setOnClickListener(fileClickListener);
					viewHolder.tvFile1.setOnClickListener(fileClickListener);
				}
				
				// The second file goes through the same steps as the first.
				if (!homework.sFile2.equalsIgnoreCase("")) {
					viewHolder.llFile2.setVisibility(View.VISIBLE);
					String name = homework.sFile2.substring(homework.sFile2.lastIndexOf("/") + 1, homework.sFile2.lastIndexOf("."));
					String extension = (homework.sFile2.substring(homework.sFile2.lastIndexOf(".") + 1));
					viewHolder.tvFile2.setText(name);
					if (extension.equalsIgnoreCase("pdf")) {
						viewHolder.ivFile2.setImageResource(R.mipmap.pdf);
					} else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
						viewHolder.ivFile2.setImageResource(R.mipmap.doc);
					} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
						viewHolder.ivFile2.setImageResource(R.mipmap.xls);
					} else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar")) {
						viewHolder.ivFile2.setImageResource(R.mipmap.zip);
					} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
						viewHolder.ivFile2.setImageResource(R.mipmap.pdf);
					} else if (extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("swf") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("3gp")) {
						viewHolder.ivFile2.setImageResource(R.mipmap.video);
					} else if (extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mp3")) {
						viewHolder.ivFile2.setImageResource(R.mipmap.audio);
					}
					viewHolder.ivFile2.setOnClickListener(fileClickListener);
					viewHolder.tvFile2.setOnClickListener(fileClickListener);
				}
				
				// The third file goes through the same steps as the first.
				if (!homework.sFile3.equalsIgnoreCase("")) {
					viewHolder.llFile3.setVisibility(View.VISIBLE);
					String name = homework.sFile3.substring(homework.sFile3.lastIndexOf("/") + 1, homework.sFile3.lastIndexOf("."));
					String extension = (homework.sFile3.substring(homework.sFile3.lastIndexOf(".") + 1));
					viewHolder.tvFile3.setText(name);
					if (extension.equalsIgnoreCase("pdf")) {
						viewHolder.ivFile3.setImageResource(R.mipmap.pdf);
					} else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
						viewHolder.ivFile3.setImageResource(R.mipmap.doc);
					} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
						viewHolder.ivFile3.setImageResource(R.mipmap.xls);
					} else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar")) {
						viewHolder.ivFile3.setImageResource(R.mipmap.zip);
					} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
						viewHolder.ivFile3.setImageResource(R.mipmap.pdf);
					} else if (extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("swf") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("3gp")) {
						viewHolder.ivFile3.setImageResource(R.mipmap.video);
					} else if (extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mp3")) {
						viewHolder.ivFile3.setImageResource(R.mipmap.audio);
					}
					viewHolder.ivFile3.setOnClickListener(fileClickListener);
					viewHolder.tvFile3.setOnClickListener(fileClickListener);
				}
			}
			
			// Edit and delete appear only when the logged-in account id matches the homework's
			// user, ignoring case; the tags give the listeners their Homework.
			if (App.sAccountId.equalsIgnoreCase(homework.sUser)) {
				viewHolder.ivDelete.setVisibility(View.VISIBLE);
				viewHolder.ivEdit.setVisibility(View.VISIBLE);
				viewHolder.ivDelete.setTag(homework);
				viewHolder.ivEdit.setTag(homework);
				viewHolder.ivDelete.setOnClickListener(deleteClickListener);
				viewHolder.ivEdit.setOnClickListener(editClickListener);
			} else {
				viewHolder.ivDelete.setVisibility(View.GONE);
				viewHolder.ivEdit.setVisibility(View.GONE);
			}
		}
		
		@Override
		public int getItemCount() {
			return homeworks.size();
		}
		
		/**
		 * Looks up each view once when the holder is built; in the empty layout, any view it lacks
		 * comes back null.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public TextView tvCode;
			public TextView tvSubject;
			public TextView tvDetails;
			public TextView tvStatus;
			
			public LinearLayout llOnePicture;
			public LinearLayout llTwoPicture;
			public LinearLayout llThreePicture;
			public ImageView ivOnePicture;
			public ImageView ivTwoPicture1;
			public ImageView ivTwoPicture2;
			public ImageView ivThreePicture1;
			public ImageView ivThreePicture2;
			public ImageView ivThreePicture3;
			
			public LinearLayout llFiles;
			public LinearLayout llFile1;
			public LinearLayout llFile2;
			public LinearLayout llFile3;
			public ImageView ivFile1;
			public ImageView ivFile2;
			public ImageView ivFile3;
			public TextView tvFile1;
			public TextView tvFile2;
			public TextView tvFile3;
			public ImageView ivDelete;
			public ImageView ivEdit;
			
			public ViewHolder(View itemView) {
				super(itemView);
				tvSubject = itemView.findViewById(R.id.tvSubject);
				tvCode = itemView.findViewById(R.id.tvCode);
				tvStatus = itemView.findViewById(R.id.tvStatus);
				tvDetails = itemView.findViewById(R.id.tvDetails);
				
				llOnePicture = itemView.findViewById(R.id.llOnePicture);
				llTwoPicture = itemView.findViewById(R.id.llTwoPicture);
				llThreePicture = itemView.findViewById(R.id.llThreePicture);
				ivOnePicture = itemView.findViewById(R.id.ivOnePicture);
				ivTwoPicture1 = itemView.findViewById(R.id.ivTwoPicture1);
				ivTwoPicture2 = itemView.findViewById(R.id.ivTwoPicture2);
				ivThreePicture1 = itemView.findViewById(R.id.ivThreePicture1);
				ivThreePicture2 = itemView.findViewById(R.id.ivThreePicture2);
				ivThreePicture3 = itemView.findViewById(R.id.ivThreePicture3);
				
				llFiles = itemView.findViewById(R.id.llFiles);
				llFile1 = itemView.findViewById(R.id.llFile1);
				llFile2 = itemView.findViewById(R.id.llFile2);
				llFile3 = itemView.findViewById(R.id.llFile3);
				ivFile1 = itemView.findViewById(R.id.ivFile1);
				ivFile2 = itemView.findViewById(R.id.ivFile2);
				ivFile3 = itemView.findViewById(R.id.ivFile3);
				tvFile1 = itemView.findViewById(R.id.tvFile1);
				tvFile2 = itemView.findViewById(R.id.tvFile2);
				tvFile3 = itemView.findViewById(R.id.tvFile3);
				ivDelete = itemView.findViewById(R.id.ivDelete);
				ivEdit = itemView.findViewById(R.id.ivEdit);
			}
		}
	}
	
}
