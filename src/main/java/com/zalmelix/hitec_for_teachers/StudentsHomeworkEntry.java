/*
 * Screen for writing a new homework entry, or editing one passed in as a Homework, for one school,
 * class and section, with up to three attachments, and posting it to save-homework.php. The three
 * attachment slots keep their state in their ImageViews: each slot's content description holds the
 * local path or URL it shows, or "" when empty. Saving, removing, rotating and closing all read
 * that state back from the views. Picking an attachment takes two steps: attachment() records the
 * target slot in sIndex, and for the camera also the file name in sPicture, then onActivityResult
 * uses both and clears them. SaveHomeworkTask copies the date and slot paths on the UI thread,
 * builds and posts the request off it, and finishes the screen only when the response reports OK.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.hitec_for_teachers.classes.Homework;
import com.zalmelix.hitec_for_teachers.classes.KeyValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentsHomeworkEntry extends AppCompatActivity {
    /**
     * Shared by the validation messages in saveHomework and by SaveHomeworkTask, which creates it
     * in onPreExecute and shows it in onPostExecute.
     */
    public Snackbar objSnackbar;
    /**
     * Taken from the system in onCreate and used only by fileClickListener to queue a download of
     * a document attachment.
     */
    public DownloadManager dManager;

    /**
     * Slot number ("1", "2" or "3") of the attachment pick in progress, read from the clicked
     * view's content description. Any other value, "" included, selects slot 1 in
     * onActivityResult.
     */
    public String sIndex;
    /**
     * File name of the pending camera capture inside the hitecTeacher directory, or "" once a
     * result has been handled.
     */
    public String sPicture;

    /**
     * The ids are sent with the homework. A positive iSubject means the subject is fixed by the
     * caller, and the subject spinner is hidden and ignored on save.
     */
    public int iSchool;
    public int iClass;
    public int iSection;
    public int iSubject;
    public String sSchool;
    public String sClass;
    public String sSection;
    /**
     * JSON array text of subjects, each an object with "Id" and "Name", used to fill the spinner.
     */
    public String sSubjects;
    public String sSubject;

    /**
     * Spinner items. Position 0 is always the "Select Subject" placeholder with an empty key,
     * which saveHomework treats as "no subject chosen".
     */
    public ArrayAdapter<KeyValue> aaSubject;

    /**
     * Non-null only when an existing homework is being edited. Its iHomework is then sent as
     * HomeworkId so the post targets that entry.
     */
    public Homework objHomework = null;

    /**
     * Reads its inputs from the saved bundle after recreation, otherwise from the launching
     * Intent. It then fills the header, date, subject spinner, details and attachment slots. The
     * subject spinner must be filled before the saved or edited selection is applied.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        String sFile1 = "";
        String sFile2 = "";
        String sFile3 = "";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.students_homework_entry);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Homework");

        // On recreation the bundle holds the slot paths and the pending sIndex/sPicture, so an
        // attachment result arriving after a rotation still reaches the right slot and file.
        if (savedInstanceState != null) {
            iSchool = savedInstanceState.getInt("SchoolId", 0);
            iClass = savedInstanceState.getInt("ClassId", 0);
            iSection = savedInstanceState.getInt("SectionId", 0);

            sSchool = savedInstanceState.getString("School");
            sClass = savedInstanceState.getString("Class");
            sSection = savedInstanceState.getString("Section");
            sSubjects = savedInstanceState.getString("Subjects");

            objHomework = (Homework) savedInstanceState.getSerializable("Homework");

            iSubject = savedInstanceState.getInt("SubjectId", 0);
            sSubject = savedInstanceState.getString("Subject");

            sFile1 = savedInstanceState.getString("File1");
            sFile2 = savedInstanceState.getString("File2");
            sFile3 = savedInstanceState.getString("File3");

            sIndex = savedInstanceState.getString("Index");
            sPicture = savedInstanceState.getString("Picture");
        } else {
            iSchool = getIntent().getIntExtra("SchoolId", 0);
            iClass = getIntent().getIntExtra("ClassId", 0);
            iSection = getIntent().getIntExtra("SectionId", 0);

            sSchool = getIntent().getStringExtra("School");
            sClass = getIntent().getStringExtra("Class");
            sSection = getIntent().getStringExtra("Section");
            sSubjects = getIntent().getStringExtra("Subjects");

            // Editing takes its subject from objHomework below. iSubject stays 0 in that case, so
            // the subject spinner stays visible.
            if (getIntent().hasExtra("Homework")) {
                objHomework = (Homework) getIntent().getSerializableExtra("Homework");

                // Pictures and files are each moved up toward slot 1, so a slot can hold both. The
                // non-empty ones, pictures first, fill the (at most three) slots in order.
                ArrayList<String> listAttachments = new ArrayList<>(Arrays.asList(objHomework.sPicture1, objHomework.sPicture2, objHomework.sPicture3, objHomework.sFile1, objHomework.sFile2, objHomework.sFile3));
                // Only entries equal to "" are removed. For example, sPicture1 "a.jpg", sFile1
                // "b.pdf" and the rest "" leave [a.jpg, b.pdf].
                listAttachments.removeAll(Collections.singleton(""));
                // Padding with three "" keeps get(2) in range even when fewer than three
                // attachments remain. With the example above, the slots become a.jpg, b.pdf and
                // "". Any entries beyond the third are not shown.
                listAttachments.addAll(Arrays.asList("", "", ""));
                sFile1 = listAttachments.get(0);
                sFile2 = listAttachments.get(1);
                sFile3 = listAttachments.get(2);
            } else {
                // Only a new homework can arrive with a fixed subject.
                iSubject = getIntent().getIntExtra("SubjectId", 0);
                sSubject = getIntent().getStringExtra("Subject");
            }
        }

        // A fixed subject shows the subject and class / section in the header and hides the
        // subject row. Otherwise the header shows class / section and school, and the subject is
        // chosen in the spinner.
        if (iSubject > 0) {
            ((TextView) findViewById(R.id.tvLine1)).setText(sSubject);
            ((TextView) findViewById(R.id.tvLine2)).setText(sClass + " / " + sSection);

            ((CircularImageView) findViewById(R.id.civClass)).setImageResource(R.mipmap.class_2);

            findViewById(R.id.llSubject).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvLine1)).setText(sClass + " / " + sSection);
            ((TextView) findViewById(R.id.tvLine2)).setText(sSchool);

            ((CircularImageView) findViewById(R.id.civClass)).setImageResource(R.mipmap.class_1);
        }

        // Both formats use the fixed GMT+05:00 zone rather than the device zone. The displayed
        // date and the one sent with the homework therefore follow that zone's calendar day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));

        ((TextView) findViewById(R.id.tvDate)).setText(sdf.format(new Date()).toUpperCase());
        // The content description holds the yyyy-MM-dd form of the same moment. SaveHomeworkTask
        // sends it as Date, while the view shows the upper-cased dd-MMM-yyyy form.
        findViewById(R.id.tvDate).setContentDescription(sdf1.format(new Date()));

        aaSubject = new ArrayAdapter<> (this, R.layout.spinner);
        aaSubject.setDropDownViewResource(R.layout.spinner_item);
        // Added before the parsed subjects, so sorting them cannot move the placeholder off
        // position 0.
        aaSubject.add(new KeyValue("", "Select Subject"));
        ((Spinner) findViewById(R.id.spnrSubject)).setAdapter(aaSubject);

        // Subjects are collected into a separate list and added only after the whole array parses.
        // A JSON error therefore leaves the spinner with just the placeholder.
        try {
            JSONArray jsaSubject = new JSONArray(sSubjects);
            ArrayList<KeyValue> listSubjects = new ArrayList<>();

            for (int i = 0; i < jsaSubject.length(); i++) {
                String sSubjectId = jsaSubject.getJSONObject(i).getString("Id");
                String sSubjectName = jsaSubject.getJSONObject(i).getString("Name");

                listSubjects.add(new KeyValue(sSubjectId, sSubjectName));
            }

            // Sorted by KeyValue's own ordering. Restored spinner positions rely on this list
            // being rebuilt in the same order from the same sSubjects.
            Collections.sort(listSubjects);

            aaSubject.addAll(listSubjects);
        } catch (JSONException e) {}

        // After recreation the saved spinner position and typed text win over objHomework's stored
        // values.
        if (savedInstanceState != null) {
            ((Spinner) findViewById(R.id.spnrSubject)).setSelection(savedInstanceState.getInt("HwSubject", 0));
            ((EditText) findViewById(R.id.etDetails)).setText(savedInstanceState.getString("HwDetails"));
        } else if (objHomework != null) {
            ((EditText) findViewById(R.id.etDetails)).setText(objHomework.sDetails.replace("<br />", "\n"));

            // Subject
            for (int i = 0; i < aaSubject.getCount(); i++) {
                // Compares the spinner key with the homework's numeric subject id as text. The
                // first match is selected, and no match leaves the placeholder selected.
                if (aaSubject.getItem(i).getKey().equalsIgnoreCase(String.valueOf(objHomework.iSubject))) {
                    ((Spinner) findViewById(R.id.spnrSubject)).setSelection(i);

                    break;
                }
            }
        }

        // Keeps the soft keyboard closed when the screen opens, even though the details field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Empty or null paths leave their slot as the layout defines it.
        showAttachments(sFile1, sFile2, sFile3);

        dManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
    }

    /**
     * Deletes attachment files that lie inside the hitecTeacher directory, which is where camera
     * captures are written. Gallery and file-picker files live elsewhere and are never deleted
     * here. This runs only when the screen is closed; a screen destroyed to be recreated, as on
     * rotation, keeps them for its restored slots.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // A screen destroyed only to be recreated skips the cleanup.
        if (!isFinishing()) { return; }

        // The slots' content descriptions are the only record of the attached paths at this point.
        String sF1 = findViewById(R.id.ivFile1).getContentDescription().toString();
        String sF2 = findViewById(R.id.ivFile2).getContentDescription().toString();
        String sF3 = findViewById(R.id.ivFile3).getContentDescription().toString();

        if (!sF1.equalsIgnoreCase("") && sF1.contains(File.separator + "hitecTeacher" + File.separator)) {
            new File(sF1).delete();
        }
        if (!sF2.equalsIgnoreCase("") && sF2.contains(File.separator + "hitecTeacher" + File.separator)) {
            new File(sF2).delete();
        }
        if (!sF3.equalsIgnoreCase("") && sF3.contains(File.separator + "hitecTeacher" + File.separator)) {
            new File(sF3).delete();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // No menu is inflated, so the toolbar carries only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the inputs, the spinner position, the typed details, each slot's path and the pending
     * sIndex/sPicture. Both onCreate and onRestoreInstanceState read these keys, so the key names
     * must match in all three places.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        outState.putInt("SchoolId", iSchool);
        outState.putInt("ClassId", iClass);
        outState.putInt("SectionId", iSection);
        outState.putString("School", sSchool);
        outState.putString("Class", sClass);
        outState.putString("Section", sSection);
        outState.putString("Subjects", sSubjects);

        outState.putSerializable("Homework", objHomework);

        outState.putInt("SubjectId", iSubject);
        outState.putString("Subject", sSubject);

        outState.putInt("HwSubject", ((Spinner) findViewById(R.id.spnrSubject)).getSelectedItemPosition());
        outState.putString("HwDetails", ((EditText) findViewById(R.id.etDetails)).getText().toString());
        outState.putString("File1", findViewById(R.id.ivFile1).getContentDescription().toString());
        outState.putString("File2", findViewById(R.id.ivFile2).getContentDescription().toString());
        outState.putString("File3", findViewById(R.id.ivFile3).getContentDescription().toString());

        outState.putString("Index", sIndex);
        outState.putString("Picture", sPicture);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate and after the views restore their own state. It reapplies the saved
     * spinner position, the details and the slot pictures, so those match the saved values.
     */
    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        iSchool = savedInstanceState.getInt("SchoolId", 0);
        iClass = savedInstanceState.getInt("ClassId", 0);
        iSection = savedInstanceState.getInt("SectionId", 0);

        sSchool = savedInstanceState.getString("School");
        sClass = savedInstanceState.getString("Class");
        sSection = savedInstanceState.getString("Section");
        sSubjects = savedInstanceState.getString("Subjects");

        objHomework = (Homework) savedInstanceState.getSerializable("Homework");

        iSubject = savedInstanceState.getInt("SubjectId", 0);
        sSubject = savedInstanceState.getString("Subject");

        sIndex = savedInstanceState.getString("Index");
        sPicture = savedInstanceState.getString("Picture");

        ((Spinner) findViewById(R.id.spnrSubject)).setSelection(savedInstanceState.getInt("HwSubject", 0));
        ((EditText) findViewById(R.id.etDetails)).setText(savedInstanceState.getString("HwDetails"));

        showAttachments(savedInstanceState.getString("File1"), savedInstanceState.getString("File2"), savedInstanceState.getString("File3"));
    }

    /**
     * Validates the subject first and then the details, focusing the first field that fails. Only
     * when both pass does it start SaveHomeworkTask with the spinner's subject key and the trimmed
     * details.
     */
    public void saveHomework (View v) {
        Spinner spnrSubject = findViewById(R.id.spnrSubject);
        // The spinner key is read even when the subject is fixed. doInBackground then sends
        // iSubject instead of this key.
        String sSubjectId = aaSubject.getItem(spnrSubject.getSelectedItemPosition()).getKey().toString();

        String sDetails = ((EditText) findViewById(R.id.etDetails)).getText().toString().trim();

        // A missing subject blocks saving only when no subject is fixed.
        if (iSubject == 0 && sSubjectId.equalsIgnoreCase("")) {
            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Please select the Subject", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));

            TextView textView = objSnackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));

            objSnackbar.show();
            spnrSubject.requestFocus();
        } else {
            // Details are trimmed first, so text made only of spaces or newlines counts as empty.
            if (!sDetails.equalsIgnoreCase("") && sDetails.length() != 0) {
                new SaveHomeworkTask().execute(sSubjectId, sDetails);
            } else {
                objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Please enter the Homework Details", Snackbar.LENGTH_LONG);
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));

                TextView textView = objSnackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));

                objSnackbar.show();

                findViewById(R.id.etDetails).requestFocus();
            }
        }
    }

    /**
     * Offers camera, gallery or file picker for the slot whose number is the clicked view's
     * content description. The slot number is stored because the chosen source answers later, in
     * onActivityResult.
     */
    public void attachment (View v) {
        sIndex = v.getContentDescription().toString();

        final CharSequence[] items = {"Take Picture", "Photo Gallery", "File Manager"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Homework Attachment");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int i) {
                if (i == 0) {
                    // Camera captures go to the hitecTeacher directory on external storage. That
                    // location marks them as files this screen may delete on removal or when it
                    // closes.
                    String sImagesDir = Environment.getExternalStorageDirectory().toString() + File.separator + "hitecTeacher" + File.separator;
                    File dir = new File(sImagesDir);
                    dir.mkdirs();

                    // The current time in milliseconds names the file. onActivityResult rebuilds
                    // the same path from this name.
                    sPicture = System.currentTimeMillis() + ".jpg";
                    File objFile = new File(dir, sPicture);

                    // The camera app gets a content URI through this app's FileProvider authority.
                    // The read and write grants let it write the picture into that file.
                    Uri objUri = FileProvider.getUriForFile(StudentsHomeworkEntry.this, "com.zalmelix.hitec_for_teachers.provider", objFile);

                    Intent objTake = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    objTake.putExtra(MediaStore.EXTRA_OUTPUT, objUri);
                    objTake.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Request codes: App.CAMERA_PHOTO, App.GALLERY_PHOTO and App.DEVICE_FILE.
                    // onActivityResult branches on them.
                    startActivityForResult(objTake, App.CAMERA_PHOTO);
                } else if (i == 1) {
                    // The picked picture's URI comes back through getData(), and multiple
                    // selection is turned off.
                    Intent objGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    objGallery.setType("image/*");
                    objGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(Intent.createChooser(objGallery, "Select Picture"), App.GALLERY_PHOTO);
                } else if(i == 2) {
                    // FilePicker receives these extensions as the accepted file types. Its result
                    // path comes back in the "file_path" extra.
                    ArrayList<String> listExtension = new ArrayList<>();
                    listExtension.add(".pdf");
                    listExtension.add(".zip");
                    listExtension.add(".docx");
                    listExtension.add(".doc");
                    listExtension.add(".xlsx");
                    listExtension.add(".xls");
                    listExtension.add(".png");
                    listExtension.add(".jpg");
                    listExtension.add(".jpeg");
                    listExtension.add(".gif");

                    Intent objFiles = new Intent(StudentsHomeworkEntry.this, FilePicker.class);
                    objFiles.putExtra("show_hidden_files", false);
                    objFiles.putExtra("accepted_file_extensions", listExtension);
                    startActivityForResult(objFiles, App.DEVICE_FILE);
                }
            }
        });
        builder.show();
    }

    /**
     * The delete button's content description gives the slot number, with anything other than "2"
     * or "3" meaning slot 1. The slot is returned to its empty state: add icon, "" path, attach
     * listener and hidden delete button.
     */
    public void removeAttachment (View v) {
        int iFile = R.id.ivFile1;
        int iDelete = R.id.ivDelete1;
        String sIndex = v.getContentDescription().toString();

        if (sIndex.equalsIgnoreCase("2")) {
            iFile = R.id.ivFile2;
            iDelete = R.id.ivDelete2;
        } else if (sIndex.equalsIgnoreCase("3")) {
            iFile = R.id.ivFile3;
            iDelete = R.id.ivDelete3;
        }

        String sPath = findViewById(iFile).getContentDescription().toString();
        // Only files under hitecTeacher are deleted: camera captures and copied gallery pictures.
        // Picked files stay on the device.
        if (sPath.contains(File.separator + "hitecTeacher" + File.separator)) {
            new File(sPath).delete();
        }

        ((ImageView) findViewById(iFile)).setImageResource(R.mipmap.add_document);
        findViewById(iFile).setContentDescription("");
        // Clicking the emptied picture now opens the attachment chooser for this slot through its
        // parent.
        findViewById(iFile).setOnClickListener(attachClickListener);
        findViewById(iDelete).setVisibility(View.GONE);
    }

    /**
     * Handles only successful results; a cancelled pick changes no slot. The target slot comes
     * from sIndex with the same mapping as removeAttachment. Each branch stores the absolute path
     * in the slot's content description, sets the click action and shows the delete button.
     */
    @Override
    public void onActivityResult (int iRequestCode, int iResultCode, Intent objIntent) {
        super.onActivityResult(iRequestCode, iResultCode, objIntent);

        if (iResultCode == RESULT_OK) {
            int iFile = R.id.ivFile1;
            int iDelete = R.id.ivDelete1;

            if (sIndex.equalsIgnoreCase("2")) {
                iFile = R.id.ivFile2;
                iDelete = R.id.ivDelete2;
            } else if (sIndex.equalsIgnoreCase("3")) {
                iFile = R.id.ivFile3;
                iDelete = R.id.ivDelete3;
            }

            if (iRequestCode == App.CAMERA_PHOTO) {
                // The name recorded when the camera was launched locates the captured file.
                if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
                    String sImagesDir = Environment.getExternalStorageDirectory().toString() + File.separator + "hitecTeacher" + File.separator;
                    File dir = new File(sImagesDir);
                    dir.mkdirs();

                    File objFile = new File(dir, sPicture);
                    // A result without a written file leaves the slot unchanged.
                    if (objFile.exists()) {
                        Common.resetPictureAngle(objFile);

                        // The signature includes the current time, so Glide treats each load as
                        // new and never serves a cached image for a path that was rewritten.
                        GlideApp.with(this)
                                .load(Uri.fromFile(objFile).toString())
                                .signature(new ObjectKey(Uri.fromFile(objFile).toString() + "?t=" + System.currentTimeMillis()))
                                .thumbnail(0.2f)
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into((ImageView) findViewById(iFile));
                        // The absolute path stored here is what saving, removal, rotation and
                        // onDestroy later read.
                        findViewById(iFile).setContentDescription(objFile.getAbsolutePath());
                        findViewById(iFile).setOnClickListener(pictureClickListener);

                        findViewById(iDelete).setVisibility(View.VISIBLE);
                    }
                }
            } else if (iRequestCode == App.GALLERY_PHOTO) {
                objIntent.getClipData();
                String[] sFiles = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;

                try {
                    // Asks the provider for the picture's file path through the DATA column.
                    cursor = getContentResolver().query(objIntent.getData(), sFiles, null, null, null);
                    cursor.moveToFirst();

                    int iColumnId = cursor.getColumnIndexOrThrow(sFiles[0]);
                    String sPath = cursor.getString(iColumnId);
                    // Providers with no file path (cloud albums, the photo picker) leave DATA null;
                    // their picture is copied into hitecTeacher, where it is kept like a capture.
                    if (sPath == null) {
                        File objCopy = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "hitecTeacher", System.currentTimeMillis() + ".jpg");
                        objCopy.getParentFile().mkdirs();
                        try (InputStream objIn = getContentResolver().openInputStream(objIntent.getData()); FileOutputStream objOut = new FileOutputStream(objCopy)) {
                            objOut.write(Common.readAll(objIn));
                        }
                        sPath = objCopy.getAbsolutePath();
                    }
                    // From here the gallery picture, original or copied, is handled like a camera
                    // capture.
                    File objFile = new File(sPath);

                    GlideApp.with(this)
                            .load(Uri.fromFile(objFile).toString())
                            .signature(new ObjectKey(Uri.fromFile(objFile).toString() + "?t=" + System.currentTimeMillis()))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into((ImageView) findViewById(iFile));
                    findViewById(iFile).setContentDescription(objFile.getAbsolutePath());
                    findViewById(iFile).setOnClickListener(pictureClickListener);

                    findViewById(iDelete).setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // A picture that can't be copied leaves the slot as it was.
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (iRequestCode == App.DEVICE_FILE) {
                // A result without "file_path" leaves the slot unchanged.
                if (objIntent.hasExtra("file_path")) {
                    File objFile = new File(objIntent.getStringExtra("file_path"));

                    String sExtension = Common.getFileExtension(objFile.getName());
                    // Picture extensions, bmp included, get a thumbnail that opens the picture
                    // viewer. Any other file gets a document icon that starts a download.
                    if (sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg") || sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("gif") || sExtension.equalsIgnoreCase("bmp")) {
                        GlideApp.with(this)
                                .load(Uri.fromFile(objFile).toString())
                                .signature(new ObjectKey(Uri.fromFile(objFile).toString() + "?t=" + System.currentTimeMillis()))
                                .thumbnail(0.2f)
                                .placeholder(R.mipmap.placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into((ImageView) findViewById(iFile));
                        findViewById(iFile).setOnClickListener(pictureClickListener);
                    } else {
                        ((ImageView) findViewById(iFile)).setImageResource(R.mipmap.document);
                        findViewById(iFile).setOnClickListener(fileClickListener);
                    }

                    findViewById(iFile).setContentDescription(objFile.getAbsolutePath());

                    findViewById(iDelete).setVisibility(View.VISIBLE);
                }
            }

            // Cleared after any successful result, so a later result cannot reuse a stale slot or
            // file name.
            sPicture = "";
            sIndex = "";
        }
    }

    /**
     * Opens the Picture screen with the slot's path or URL in the "Picture" extra. A slot with an
     * empty path does nothing.
     */
    public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            ImageView objImageView = (ImageView) v;

            if (!objImageView.getContentDescription().toString().equalsIgnoreCase("")) {
                Intent objIntent = new Intent(getBaseContext(), Picture.class);
                objIntent.putExtra("Picture", objImageView.getContentDescription().toString());
                startActivity(objIntent);
            }
        }
    };

    /**
     * Queues the request that Common.downloadFile builds for the slot's path or URL. The returned
     * download id is then passed to Common.addToDownloads.
     */
    public View.OnClickListener fileClickListener = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            ImageView objImageView = (ImageView) v;

            if (!objImageView.getContentDescription().toString().equalsIgnoreCase("")) {
                String sFile = objImageView.getContentDescription().toString();

                long Id = dManager.enqueue(Common.downloadFile(getBaseContext(), sFile));
                Common.addToDownloads(getBaseContext(), Id);
            }
        }
    };

    public View.OnClickListener attachClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // The slot number is on the slot around the picture; the picture's own description is
            // its path, which is empty here.
            attachment((View) v.getParent());
        }
    };

    /**
     * Fills each slot whose argument is non-null and non-empty, and leaves the others untouched
     * rather than clearing them. Glide loads the string as given, so the same code shows local
     * paths and http(s) URLs from an edited homework. For example, "b.pdf" gets the document icon
     * and fileClickListener, while "a.jpg" gets a thumbnail and pictureClickListener.
     */
    public void showAttachments (String sFile1, String sFile2, String sFile3) {
        if (sFile1 != null && !sFile1.equalsIgnoreCase("")) {
            String sExtension = Common.getFileExtension(sFile1);

            if (sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg") || sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("gif") || sExtension.equalsIgnoreCase("bmp")) {
                GlideApp.with(this)
                        .load(sFile1)
                        .signature(new ObjectKey(sFile1 + "?t=" + System.currentTimeMillis()))
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into((ImageView) findViewById(R.id.ivFile1));
                findViewById(R.id.ivFile1).setContentDescription(sFile1);
                findViewById(R.id.ivFile1).setOnClickListener(pictureClickListener);
            } else {
                ((ImageView) findViewById(R.id.ivFile1)).setImageResource(R.mipmap.document);
                findViewById(R.id.ivFile1).setContentDescription(sFile1);
                findViewById(R.id.ivFile1).setOnClickListener(fileClickListener);
            }
        }

        if (sFile2 != null && !sFile2.equalsIgnoreCase("")) {
            String sExtension = Common.getFileExtension(sFile2);

            if (sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg") || sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("gif") || sExtension.equalsIgnoreCase("bmp")) {
                GlideApp.with(this)
                        .load(sFile2)
                        .signature(new ObjectKey(sFile2 + "?t=" + System.currentTimeMillis()))
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into((ImageView) findViewById(R.id.ivFile2));
                findViewById(R.id.ivFile2).setContentDescription(sFile2);
                findViewById(R.id.ivFile2).setOnClickListener(pictureClickListener);
            } else {
                ((ImageView) findViewById(R.id.ivFile2)).setImageResource(R.mipmap.document);
                findViewById(R.id.ivFile2).setContentDescription(sFile2);
                findViewById(R.id.ivFile2).setOnClickListener(fileClickListener);
            }
        }

        if (sFile3 != null && !sFile3.equalsIgnoreCase("")) {
            String sExtension = Common.getFileExtension(sFile3);

            if (sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg") || sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("gif") || sExtension.equalsIgnoreCase("bmp")) {
                GlideApp.with(this)
                        .load(sFile3)
                        .signature(new ObjectKey(sFile3 + "?t=" + System.currentTimeMillis()))
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into((ImageView) findViewById(R.id.ivFile3));
                findViewById(R.id.ivFile3).setContentDescription(sFile3);
                findViewById(R.id.ivFile3).setOnClickListener(pictureClickListener);
            } else {
                ((ImageView) findViewById(R.id.ivFile3)).setImageResource(R.mipmap.document);
                findViewById(R.id.ivFile3).setContentDescription(sFile3);
                findViewById(R.id.ivFile3).setOnClickListener(fileClickListener);
            }
        }
    }


    /**
     * Saves the homework in three steps: onPreExecute copies the view state on the UI thread,
     * doInBackground builds and posts the request, and onPostExecute handles the JSON reply. The
     * slot paths and date are held in fields because doInBackground reads them instead of the
     * views.
     */
    public class SaveHomeworkTask extends AsyncTask<String, Void, String> {
        public String sFile1;
        public String sFile2;
        public String sFile3;

        public String sDate;

        /**
         * Created when the task object is constructed, shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        public ProgressBox progressBox = ProgressBox.setup(StudentsHomeworkEntry.this);

        /**
         * vargs[0] is the spinner's subject key and vargs[1] the trimmed details. It returns the
         * response text of API.POST.
         */
        @Override
        public String doInBackground (String... vargs) {
            File objFile;
            String sData;

            // Holds the temporary resized copies of picture attachments.
            String sImagesDir = Environment.getExternalStorageDirectory().toString() + File.separator + "hitecTeacher" + File.separator;
            File dir = new File(sImagesDir);
            dir.mkdirs();

            ContentValues cv = new ContentValues();
            cv.put("AccountId", App.sAccountId);
            cv.put("School", iSchool);
            cv.put("Class", iClass);
            cv.put("Section", iSection);
            // A fixed subject overrides the spinner key.
            cv.put("Subject", (iSubject > 0 ? String.valueOf(iSubject) : vargs[0]));
            cv.put("Details", vargs[1]);

            cv.put("Date", sDate);

            // Each slot is handled the same way. An http(s) value, such as an attachment kept from
            // an edited homework, is sent as-is with no data. A readable local file is sent by
            // name together with its data from Common.getFileData. A missing or unreadable file is
            // left out of the request without any message.
            if (!sFile1.equalsIgnoreCase("")) {
                if (sFile1.startsWith("http://") || sFile1.startsWith("https://")) {
                    cv.put("File1", sFile1);
                } else {
                    objFile = new File(sFile1);
                    if (objFile.exists() && objFile.canRead()) {
                        String sExtension = Common.getFileExtension(objFile.getName());
                        // Only png, jpg and jpeg are resized; gif and others are sent as stored.
                        // For example, ".../hitecTeacher/123.jpg" is resized to
                        // ".../hitecTeacher/TMP-123.jpg", and File1 is "123.jpg" with the data
                        // read from the TMP copy. If resizing fails, the original file is read
                        // instead.
                        if (sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg")) {
                            File objTmpFile = new File(sImagesDir, "TMP-" + objFile.getName());
                            if (Common.resizeImage(objFile, objTmpFile, App.MAX_IMAGE_DIMENSION, App.MAX_IMAGE_QUALITY)) {
                                sData = Common.getFileData(objTmpFile.getAbsolutePath());
                            } else {
                                sData = Common.getFileData(objFile.getAbsolutePath());
                            }
                            // The temporary copy is deleted whichever file the data was read from.
                            if (objTmpFile.exists()) {
                                objTmpFile.delete();
                            }
                        } else {
                            sData = Common.getFileData(objFile.getAbsolutePath());
                        }

                        // Only the file name is sent, not its directory.
                        cv.put("File1", objFile.getName());
                        cv.put("File1Data", sData);
                    }
                }
            }
            if (!sFile2.equalsIgnoreCase("")) {
                if (sFile2.startsWith("http://") || sFile2.startsWith("https://")) {
                    cv.put("File2", sFile2);
                } else {
                    objFile = new File(sFile2);
                    if (objFile.exists() && objFile.canRead()) {
                        String sExtension = Common.getFileExtension(objFile.getName());
                        if (sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg")) {
                            File objTmpFile = new File(sImagesDir, "TMP-" + objFile.getName());
                            if (Common.resizeImage(objFile, objTmpFile, App.MAX_IMAGE_DIMENSION, App.MAX_IMAGE_QUALITY)) {
                                sData = Common.getFileData(objTmpFile.getAbsolutePath());
                            } else {
                                sData = Common.getFileData(objFile.getAbsolutePath());
                            }
                            if (objTmpFile.exists()) {
                                objTmpFile.delete();
                            }
                        } else {
                            sData = Common.getFileData(objFile.getAbsolutePath());
                        }

                        cv.put("File2", objFile.getName());
                        cv.put("File2Data", sData);
                    }
                }
            }
            if (!sFile3.equalsIgnoreCase("")) {
                if (sFile3.startsWith("http://") || sFile3.startsWith("https://")) {
                    cv.put("File3", sFile3);
                } else {
                    objFile = new File(sFile3);
                    if (objFile.exists() && objFile.canRead()) {
                        String sExtension = Common.getFileExtension(objFile.getName());
                        if (sExtension.equalsIgnoreCase("png") || sExtension.equalsIgnoreCase("jpg") || sExtension.equalsIgnoreCase("jpeg")) {
                            File objTmpFile = new File(sImagesDir, "TMP-" + objFile.getName());
                            if (Common.resizeImage(objFile, objTmpFile, App.MAX_IMAGE_DIMENSION, App.MAX_IMAGE_QUALITY)) {
                                sData = Common.getFileData(objTmpFile.getAbsolutePath());
                            } else {
                                sData = Common.getFileData(objFile.getAbsolutePath());
                            }
                            if (objTmpFile.exists()) {
                                objTmpFile.delete();
                            }
                        } else {
                            sData = Common.getFileData(objFile.getAbsolutePath());
                        }

                        cv.put("File3", objFile.getName());
                        cv.put("File3Data", sData);
                    }
                }
            }

            // Without HomeworkId the request creates a new homework.
            if (objHomework != null) {
                cv.put("HomeworkId", objHomework.iHomework);
            }

            return API.POST("save-homework.php", cv);
        }

        @Override
        public void onPreExecute () {
            super.onPreExecute();

            progressBox.show();

            // Disabling the button prevents a second submission while this one runs. It is enabled
            // again only on failure, because success finishes the screen.
            findViewById(R.id.btnSave).setEnabled(false);

            // These reads must happen here on the UI thread.
            sDate = findViewById(R.id.tvDate).getContentDescription().toString();
            sFile1 = findViewById(R.id.ivFile1).getContentDescription().toString();
            sFile2 = findViewById(R.id.ivFile2).getContentDescription().toString();
            sFile3 = findViewById(R.id.ivFile3).getContentDescription().toString();

            // Created with placeholder text but not shown here. onPostExecute replaces the text
            // and shows it only on failure.
            objSnackbar = Snackbar.make(findViewById(R.id.rlContents), "Refreshing ...", Snackbar.LENGTH_LONG);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));

            TextView textView = objSnackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPostExecute (String sJSON) {
            try {
                JSONObject jsoHomework = new JSONObject(sJSON);

                // On success the screen finishes and returns RESULT_OK. Finishing then lets
                // onDestroy delete the hitecTeacher files, which have already been read into the
                // request by now.
                if (jsoHomework.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), jsoHomework.getString("Message"), Toast.LENGTH_LONG).show();

                    setResult(RESULT_OK, new Intent());

                    finish();
                } else {
                    objSnackbar.setText(jsoHomework.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                    TextView textView = objSnackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));

                    objSnackbar.show();

                    findViewById(R.id.btnSave).setEnabled(true);
                }
            } catch (JSONException e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                TextView textView = objSnackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));

                objSnackbar.show();

                findViewById(R.id.btnSave).setEnabled(true);
            }

            // Runs after both the success and the failure branch.
            progressBox.dismiss();
        }
    }
}
