/*
 * Drives the attendance screen for one section that lists three students. Row taps and the per-row
 * buttons set the statuses, saving sends them and closes the screen, and a second opening must
 * load the saved statuses back. With the server stopped, a save must leave the screen open and the
 * Save button usable.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Taking a class's attendance. */
public class AttendanceTest extends JobTestBase {

    StudentsAttendance open() {
        Intent intent = new Intent(app, StudentsAttendance.class).putExtra("SchoolId", 1).putExtra("ClassId", 5)
                .putExtra("SectionId", 51).putExtra("Class", "Class 5").putExtra("Section", "A");
        StudentsAttendance screen = start(StudentsAttendance.class, intent);
        // The test waits for the third row's view holder as well as the data, so the rows are
        // bound before any test clicks them.
        waitFor(() -> screen.alStudents.size() == 3 && screen.rvStudents.findViewHolderForAdapterPosition(2) != null);
        return screen;
    }

    View row(StudentsAttendance screen, int position) {
        waitFor(() -> screen.rvStudents.findViewHolderForAdapterPosition(position) != null);
        return screen.rvStudents.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tapsAndButtonsSetStatusesThatAreSavedAndLoadedAgain() {
        login(USERNAME, PASSWORD);
        StudentsAttendance screen = open();
        assertTrue(shown(screen.findViewById(R.id.llFooter)));
        // Each tap on a row moves its status one step, A then L then P, so three taps bring it
        // back to P.
        row(screen, 0).performClick();
        assertEquals("A", screen.alStudents.get(0).sStatus);
        row(screen, 0).performClick();
        assertEquals("L", screen.alStudents.get(0).sStatus);
        row(screen, 0).performClick();
        assertEquals("P", screen.alStudents.get(0).sStatus);
        // The buttons set a status directly instead of stepping it: row 0 becomes A, row 1 becomes
        // L, and row 2 keeps P.
        row(screen, 0).findViewById(R.id.tvAbsent).performClick();
        row(screen, 1).findViewById(R.id.tvLeave).performClick();

        screen.saveAttendance(screen.findViewById(R.id.btnSave));
        waitFor(screen::isFinishing);
        assertEquals("Attendance saved successfully", ShadowToast.getTextOfLatestToast());

        StudentsAttendance again = open();
        // The reloaded list starts with student 4 and carries the saved statuses in the same
        // order.
        assertEquals(4, again.alStudents.get(0).iStudent);
        assertEquals("A", again.alStudents.get(0).sStatus);
        assertEquals("L", again.alStudents.get(1).sStatus);
        assertEquals("P", again.alStudents.get(2).sStatus);
    }

    @Test
    public void aFailedSaveKeepsTheScreenAndEnablesSaveAgain() {
        login(USERNAME, PASSWORD);
        StudentsAttendance screen = open();
        server.stop();
        screen.saveAttendance(screen.findViewById(R.id.btnSave));
        // The failed save is reported in a snackbar rather than a toast, and the screen stays for
        // another try.
        waitFor(() -> snackbar(screen).equals("An ERROR occurred, please re-try"));
        assertTrue(screen.findViewById(R.id.btnSave).isEnabled());
        assertFalse(screen.isFinishing());
    }
}
