/*
 * Checks the Classes page of Home's pager and the student list it leads to. The first test stops
 * the server after login, so the two classes must come from the stored classes.json, and it
 * follows each row action to the screen it starts. The second test backdates that file past five
 * minutes, so the page fetches the classes again and rewrites the file. The third test opens the
 * student list for a section with students and for one without.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

/** The Classes tab and the class list it opens. */
public class ClassesTest extends JobTestBase {

    HomeClasses classesTab(Home home) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Page 3 is Classes; instantiateItem on the pager's adapter hands back the fragment
        // already created for that page, so the test reads the live page.
        pager.setCurrentItem(3);
        HomeClasses page = (HomeClasses) pager.getAdapter().instantiateItem(pager, 3);
        // The wait also requires iIndex above 0 on the first class, on top of a non-empty list and
        // a bound first row.
        waitFor(() -> page.alClasses.size() > 0 && page.alClasses.get(0).iIndex > 0 && page.rvClasses.findViewHolderForAdapterPosition(0) != null);
        return page;
    }

    View row(RecyclerView list, int position) {
        // This helper does not wait, so callers only ask for rows that are already known to be
        // bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void classesComeFromTheCacheAndOpenTheClassListAttendanceAndHomework() {
        Home home = login(USERNAME, PASSWORD);
        // Stopping the server after login leaves the file written during login as the only source
        // of classes.
        server.stop();
        HomeClasses page = classesTab(home);
        assertEquals(2, page.alClasses.size());
        assertEquals("Class 5 / A", ((TextView) row(page.rvClasses, 0).findViewById(R.id.tvClassSection)).getText().toString());
        // The second class's attendance icon is hidden but not removed, so it still takes up its
        // space in the row.
        assertEquals(View.INVISIBLE, row(page.rvClasses, 1).findViewById(R.id.civAttendance).getVisibility());

        row(page.rvClasses, 0).performClick();
        Intent list = next(home);
        assertEquals(StudentsList.class.getName(), list.getComponent().getClassName());
        assertEquals(51, list.getIntExtra("SectionId", 0));

        row(page.rvClasses, 0).findViewById(R.id.civAttendance).performClick();
        assertEquals(StudentsAttendance.class.getName(), next(home).getComponent().getClassName());
        row(page.rvClasses, 1).findViewById(R.id.civHomework).performClick();
        Intent homework = next(home);
        assertEquals(StudentsHomework.class.getName(), homework.getComponent().getClassName());
        // The homework screen receives the class's subject id and a Subjects extra that names
        // Mathematics.
        assertEquals(7, homework.getIntExtra("SubjectId", 0));
        assertTrue(homework.getStringExtra("Subjects").contains("Mathematics"));
    }

    @Test
    public void aCacheOlderThanFiveMinutesIsRefreshedFromTheServer() throws Exception {
        Home home = login(USERNAME, PASSWORD);
        // A file six minutes old is past the five-minute limit, so opening the tab has to fetch
        // the classes again.
        new File(app.getFilesDir(), "classes.json").setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
        // The added class carries only ids, so the subject English and the text Class 6 / B
        // checked below must be looked up from them.
        server.data.getJSONArray("Classes").put(new JSONObject().put("Id", 4).put("AccountId", "101").put("SectionId", 61).put("SubjectId", 9).put("Attendance", "Y"));
        HomeClasses page = classesTab(home);
        waitFor(() -> page.alClasses.size() == 3 && page.rvClasses.findViewHolderForAdapterPosition(2) != null);
        assertEquals("English", page.alClasses.get(2).sSubject);
        assertEquals("Class 6 / B", ((TextView) row(page.rvClasses, 2).findViewById(R.id.tvClassSection)).getText().toString());
        row(page.rvClasses, 2).findViewById(R.id.civHomework).performClick();
        assertEquals(61, next(home).getIntExtra("SectionId", 0));
        // The refreshed list is written back to the cache file.
        assertTrue(Common.readFile(app, "classes.json").contains("English"));
    }

    @Test
    public void classListShowsStudentsInAscendingIdOrPlaceholder() {
        login(USERNAME, PASSWORD);
        Intent intent = new Intent(app, StudentsList.class).putExtra("SchoolId", 1).putExtra("SectionId", 51)
                .putExtra("Class", "Class 5").putExtra("Section", "A").putExtra("School", "Sample Campus");
        StudentsList list = start(StudentsList.class, intent);
        waitFor(() -> list.alStudents.size() == 3 && list.rvStudents.findViewHolderForAdapterPosition(2) != null);
        // The serial column shows student ids, which are expected in ascending order.
        String[] serials = {"4", "9", "12"};
        for (int i = 0; i < 3; i++) {
            assertEquals(serials[i], ((TextView) row(list.rvStudents, i).findViewById(R.id.tvSerial)).getText().toString());
        }
        assertEquals("Class 5 / A", ((TextView) list.findViewById(R.id.tvLine1)).getText().toString());

        // Section 99 has no students, so the list holds a single placeholder with id 0, and its
        // row is a bare TextView that shows the message.
        StudentsList empty = start(StudentsList.class, new Intent(app, StudentsList.class).putExtra("SectionId", 99));
        waitFor(() -> empty.alStudents.size() == 1 && empty.rvStudents.findViewHolderForAdapterPosition(0) != null);
        assertEquals(0, empty.alStudents.get(0).iStudent);
        assertEquals("No Students found", ((TextView) row(empty.rvStudents, 0)).getText().toString());
    }
}
