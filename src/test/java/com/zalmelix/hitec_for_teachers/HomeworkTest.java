/*
 * Drives the homework screens end to end against the stub school server: the class list, its
 * detail view, the entry form and the file picker. `open` logs in, starts the list with a fixed
 * school, class, section and two subjects, and waits until the first row is bound. Each test then
 * clicks or calls the activities' handlers and reads the results back from views, the list's data,
 * the server's data or the files on storage. Activities that one screen starts are built
 * separately from the captured intent, so each test passes results back by hand with
 * `onActivityResult` or `receiveResult`. `server.data` is edited before `open` to set up holidays
 * or an empty day.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import schoolserver.SchoolServer;

/** The homework list, its detail, the entry screen and the file picker. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeworkTest extends JobTestBase {

    StudentsHomework open() {
        // The `Subjects` extra is a JSON array of two entries, and the spinner on the entry form
        // offers these two subjects.
        Intent intent = new Intent(app, StudentsHomework.class).putExtra("SchoolId", 1).putExtra("ClassId", 5).putExtra("SectionId", 51)
                .putExtra("School", "Sample Campus").putExtra("Class", "Class 5").putExtra("Section", "A")
                .putExtra("Subjects", "[{\"Id\":7,\"Name\":\"Science\"},{\"Id\":8,\"Name\":\"Mathematics\"}]");
        // Logs in first, so the list loads its rows with a session in place.
        login(USERNAME, PASSWORD);
        StudentsHomework list = start(StudentsHomework.class, intent);
        // Rows are bound only after the RecyclerView lays them out, so it waits for both the data
        // and the first view holder.
        waitFor(() -> !list.alHomework.isEmpty() && row(list, 0) != null);
        return list;
    }

    static View row(StudentsHomework list, int position) {
        // Returns null for a position that has no bound holder, for example one that is not laid
        // out yet. Callers wait on that null.
        return list.rvHomework.findViewHolderForAdapterPosition(position) == null ? null : list.rvHomework.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void ownRowsCanBeEditedAndDeletedOthersNot() {
        StudentsHomework list = open();
        // Row 0 belongs to the logged-in teacher, so it shows edit and delete. Row 1 belongs to
        // someone else and hides both.
        assertEquals(2, list.alHomework.size());
        assertTrue(shown(list.findViewById(R.id.fabHomework)));
        assertTrue(shown(row(list, 0).findViewById(R.id.ivDelete)));
        assertFalse(shown(row(list, 1).findViewById(R.id.ivDelete)));
        assertFalse(shown(row(list, 1).findViewById(R.id.ivEdit)));
        assertTrue(shown(row(list, 0).findViewById(R.id.llOnePicture)));
        row(list, 0).findViewById(R.id.ivOnePicture).performClick();
        // Tapping the picture opens the viewer with the full file URL under the server's base
        // address.
        assertEquals(server.base() + "files/diagram.png", next(list).getStringExtra("Picture"));
        row(list, 0).findViewById(R.id.tvFile1).performClick();
        // Tapping an attached file queues exactly one request with the system DownloadManager.
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        row(list, 0).findViewById(R.id.ivEdit).performClick();
        Intent edit = next(list);
        // The edit form is built from the captured intent, so it is a separate activity from the
        // list.
        StudentsHomeworkEntry entry = start(StudentsHomeworkEntry.class, edit);
        // Each slot records its file in the image's content description. Existing attachments come
        // back as server URLs, here the picture in slot 1 and the PDF in slot 2.
        assertEquals(server.base() + "files/diagram.png", ((ImageView) entry.findViewById(R.id.ivFile1)).getContentDescription().toString());
        assertEquals(server.base() + "files/worksheet.pdf", ((ImageView) entry.findViewById(R.id.ivFile2)).getContentDescription().toString());
        ((TextView) entry.findViewById(R.id.etDetails)).setText("Read chapter 4");
        entry.saveHomework(entry.findViewById(R.id.btnSave));
        waitFor(entry::isFinishing);
        // The entry was not started for a result by this list instance, so the test hands the list
        // its result directly to make it reload.
        list.onActivityResult(6666, Activity.RESULT_OK, null);
        waitFor(() -> list.alHomework.get(0).sDetails.equals("Read chapter 4"));
        // Editing only the text keeps both existing attachments at their server URLs.
        assertEquals(server.base() + "files/diagram.png", list.alHomework.get(0).sPicture1);
        assertEquals(server.base() + "files/worksheet.pdf", list.alHomework.get(0).sFile1);

        waitFor(() -> row(list, 0) != null);
        row(list, 0).findViewById(R.id.ivDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.alHomework.size() == 1);
        assertEquals("Homework deleted successfully", snackbar(list));
        // After the delete, only the other teacher's row, with id 2, remains.
        assertEquals(2, list.alHomework.get(0).iHomework);
    }

    @Test
    public void theFirstHomeworkOfAnEmptyDayTakesThePlaceholdersPlace() throws Exception {
        // Saves the stub rows, then empties the day so the list shows its placeholder.
        JSONArray rows = server.data.getJSONArray("Homework");
        server.data.put("Homework", new JSONArray());
        StudentsHomework list = open();
        // The placeholder row is a bare TextView, not a homework row layout.
        assertEquals("No Homework found for today", ((TextView) row(list, 0)).getText().toString());
        server.data.put("Homework", rows);
        list.onActivityResult(6666, Activity.RESULT_OK, null);
        // Once rows return, the real rows replace the placeholder, and position 0 becomes a
        // homework row with a code field.
        waitFor(() -> list.alHomework.size() == 2 && row(list, 0) != null);
        assertEquals("SCI-5", ((TextView) row(list, 0).findViewById(R.id.tvCode)).getText().toString());
    }

    @Test
    public void aHolidayHidesTheAddButton() throws Exception {
        // Marks today as a holiday, using the server's zone so that the list and the server agree
        // on which day today is.
        server.data.getJSONArray("Holidays").put(new JSONObject().put("Date", LocalDate.now(SchoolServer.ZONE).toString()).put("Remarks", "Eid"));
        StudentsHomework list = open();
        assertFalse(shown(list.findViewById(R.id.fabHomework)));
    }

    @Test
    public void theDetailShowsFilesWithTheirTypeIcons() {
        StudentsHomework list = open();
        row(list, 0).findViewById(R.id.tvDetails).performClick();
        StudentsHomeworkDetail detail = start(StudentsHomeworkDetail.class, next(list));
        assertEquals("SCI-5", ((TextView) detail.findViewById(R.id.tvCode)).getText().toString());
        assertEquals("worksheet", ((TextView) detail.findViewById(R.id.tvFile1)).getText().toString());
        // The file's type icon is checked by the resource it was created from, here the PDF
        // mipmap.
        assertEquals(R.mipmap.pdf, shadowOf(((ImageView) detail.findViewById(R.id.ivFile1)).getDrawable()).getCreatedFromResId());
        assertTrue(shown(detail.findViewById(R.id.llOnePicture)));
        // Only one file is attached, so the second file row stays hidden.
        assertFalse(shown(detail.findViewById(R.id.llFile2)));
    }

    @Test
    public void aPickedImageIsCheckedResizedUploadedAndListed() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Homework");
        folder.mkdirs();
        // A 2400 x 1200 JPEG. The upload is later expected at 1600 x 800, the same 2:1 ratio
        // scaled by two thirds.
        ImageIO.write(new BufferedImage(2400, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "photo.jpg"));
        // A text file and a hidden dot-file sit beside the accepted types, so that the picker's
        // filter can be checked.
        for (String name : new String[]{"notes.txt", ".secret.pdf", "sheet.pdf", "worksheet.xlsx"}) {
            try (FileWriter writer = new FileWriter(new File(folder, name))) { writer.write(name); }
        }

        StudentsHomework list = open();
        list.addHomework(null);
        StudentsHomeworkEntry entry = start(StudentsHomeworkEntry.class, next(list));
        // Saving an empty form is refused at the subject first, then at the details.
        entry.saveHomework(null);
        waitFor(() -> snackbar(entry).equals("Please select the Subject"));
        ((Spinner) entry.findViewById(R.id.spnrSubject)).setSelection(1);
        entry.saveHomework(null);
        waitFor(() -> snackbar(entry).equals("Please enter the Homework Details"));

        ((View) entry.findViewById(R.id.ivFile2).getParent()).performClick();
        // Item 2 of the source chooser opens the app's own FilePicker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = next(entry);
        assertEquals(FilePicker.class.getName(), pick.getComponent().getClassName());
        FilePicker picker = start(FilePicker.class, pick);
        ListView files = picker.findViewById(R.id.lvFiles);
        // Opens the Homework folder by clicking its position in the picker's entry list.
        files.performItemClick(null, picker.alEntries.indexOf(folder), 0);
        ArrayList<String> offered = new ArrayList<>();
        for (int i = 0; i < picker.aaEntries.getCount(); i++) offered.add(picker.aaEntries.getItem(i));
        // Lists the parent entry first, then the JPEG, PDF and XLSX files in this order. The .txt
        // file and the dot-file are not offered.
        assertEquals(Arrays.asList("..", "photo.jpg", "sheet.pdf", "worksheet.xlsx"), offered);
        // Position 1 is photo.jpg, the first entry after "..".
        files.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker ran as its own activity, so its result intent is routed back to the entry by
        // hand.
        shadowOf(entry).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Before saving, the slot holds the local path of the picked file.
        assertEquals(new File(folder, "photo.jpg").getAbsolutePath(), ((ImageView) entry.findViewById(R.id.ivFile2)).getContentDescription().toString());
        assertTrue(shown(entry.findViewById(R.id.ivDelete2)));

        ((TextView) entry.findViewById(R.id.etDetails)).setText("Label the diagram");
        entry.saveHomework(null);
        waitFor(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        list.onActivityResult(6666, Activity.RESULT_OK, null);
        // The new homework is appended as the third row.
        waitFor(() -> list.alHomework.size() == 3);
        String picture = list.alHomework.get(2).sPicture1;
        // The stored name ends with the original file name after a server-chosen prefix.
        assertTrue(picture.endsWith("-photo.jpg"));
        // Downloads the stored picture from the stub server to check its size after resizing.
        BufferedImage uploaded = ImageIO.read(new URL(picture));
        assertEquals(1600, uploaded.getWidth());
        assertEquals(800, uploaded.getHeight());
    }

    /**
     * Built with a controller, not `start`, so that tests can recreate or destroy the entry form.
     */
    ActivityController<StudentsHomeworkEntry> newEntry() {
        StudentsHomework list = open();
        list.addHomework(null);
        return Robolectric.buildActivity(StudentsHomeworkEntry.class, next(list)).setup();
    }

    /** Chooses a source (0 camera, 2 file manager) for the slot whose number the view carries. */
    static Intent pickFor(StudentsHomeworkEntry entry, int slot, int source) {
        // Passing a slot's view opens the source chooser for that slot.
        entry.attachment(entry.findViewById(slot));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return next(entry);
    }

    @Test
    public void aCameraPictureFillsTheSlotItWasTakenFor() throws Exception {
        ActivityController<StudentsHomeworkEntry> controller = newEntry();
        StudentsHomeworkEntry entry = controller.get();
        // The slot 2 delete icon stands for slot 2. Source 0 requests a camera capture.
        Intent camera = pickFor(entry, R.id.ivDelete2, 0);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The capture target is a content URI served by the app's own FileProvider authority.
        assertEquals("com.zalmelix.hitec_for_teachers.provider", output.getAuthority());

        // Writes the picture where the capture was told to go, under the name kept in `sPicture`,
        // to stand for the camera's output.
        File photo = new File(new File(Environment.getExternalStorageDirectory(), "hitecTeacher"), entry.sPicture);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(entry).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo.getAbsolutePath(), ((ImageView) entry.findViewById(R.id.ivFile2)).getContentDescription().toString());
        // Slot 1 stays empty, showing that the picture goes only to the slot it was taken for.
        assertEquals("", ((ImageView) entry.findViewById(R.id.ivFile1)).getContentDescription().toString());

        // Rotated before saving, the picture stays in its slot; closed, its capture is removed.
        controller.recreate();
        assertTrue(photo.exists());
        assertEquals(photo.getAbsolutePath(), ((ImageView) controller.get().findViewById(R.id.ivFile2)).getContentDescription().toString());
        controller.get().finish();
        // The lifecycle has to run through destroy after `finish` before the capture is removed.
        controller.pause().stop().destroy();
        assertFalse(photo.exists());
    }

    /** A gallery that gives no file path for its pictures, as cloud albums do. */
    public static class CloudAlbum extends ContentProvider {
        /**
         * The image this provider serves. Each test writes it before use.
         */
        static final File PICTURE = new File(Environment.getExternalStorageDirectory(), "cloud.jpg");

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with a single null value, so any path read from the cursor is null
            // and the bytes are reachable only through `openFile`. The projection must have
            // exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{null});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only whatever the URI or mode.
            return ParcelFileDescriptor.open(PICTURE, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported. The provider returns null and zero counts.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aGalleryPictureWithoutAPathIsCopiedIntoItsSlot() throws Exception {
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", CloudAlbum.PICTURE);
        // Registers the provider under the authority that the result URI below uses.
        Robolectric.setupContentProvider(CloudAlbum.class, "cloud.album");
        StudentsHomeworkEntry entry = newEntry().get();
        // Source 1 of the chooser, for slot 1.
        Intent gallery = pickFor(entry, R.id.ivDelete1, 1);
        shadowOf(entry).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.album/photos/7")));
        File copy = new File(((ImageView) entry.findViewById(R.id.ivFile1)).getContentDescription().toString());
        // Byte-for-byte equality shows that the slot holds a full copy of the provider's stream.
        assertArrayEquals(Files.readAllBytes(CloudAlbum.PICTURE.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void removingAnAttachmentEmptiesItsSlotForTheNextPick() {
        StudentsHomeworkEntry entry = newEntry().get();
        // Source 2 for slot 3. The result below is supplied directly, so the picker activity never
        // runs.
        Intent pick = pickFor(entry, R.id.ivDelete3, 2);
        String path = new File(Environment.getExternalStorageDirectory(), "sheet.pdf").getAbsolutePath();
        // No file is written at this path. The result only carries it under the `file_path` extra.
        shadowOf(entry).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", path));
        assertEquals(path, ((ImageView) entry.findViewById(R.id.ivFile3)).getContentDescription().toString());

        entry.removeAttachment(entry.findViewById(R.id.ivDelete3));
        assertEquals("", ((ImageView) entry.findViewById(R.id.ivFile3)).getContentDescription().toString());
        assertFalse(shown(entry.findViewById(R.id.ivDelete3)));
        // Tapping the emptied slot opens the chooser again, and `sIndex` records slot 3 as the
        // target.
        entry.findViewById(R.id.ivFile3).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        assertEquals("3", entry.sIndex);
    }
}
