/*
 * Checks three sections of Home: the timetable, the teacher's attendance calendar and the password
 * change. Each test logs in and selects a drawer item through open, after first editing
 * server.data where the test needs other data. open and day are the shared steps. open runs queued
 * main-thread work so the chosen section is in place. day builds one timetable page through the
 * pager's adapter and polls until its periods have loaded.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Calendar;

import schoolserver.SchoolServer;

/** The timetable, the teacher's attendance calendar and the password change. */
public class TimetableAttendanceSettingsTest extends JobTestBase {

    /**
     * Calls onNavigationItemSelected directly with the menu item, then idles the main looper once
     * so that work queued by the selection runs before the caller looks up views.
     */
    Home open(String username, String password, int item) {
        Home home = login(username, password);
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    HomeTimetableDay day(ViewPager pager, int index) {
        // instantiateItem creates or returns the page at index without scrolling the pager to it.
        HomeTimetableDay page = (HomeTimetableDay) pager.getAdapter().instantiateItem(pager, index);
        // An empty day still ends this wait, since it holds one placeholder period, as the Tuesday
        // check below shows.
        waitFor(() -> page.alPeriods != null && !page.alPeriods.isEmpty());
        return page;
    }

    @Test
    public void timetableOpensTodaysTabWithItsPeriodsAndEmptyDaysShowTheEmptyRow() throws Exception {
        // Empties Day2 of account 101, which the pager shows as Tuesday, index 1.
        server.data.getJSONObject("Timetable").getJSONObject("101").put("Day2", new JSONArray());
        Home home = open(USERNAME, PASSWORD, R.id.iTimetable);
        waitFor(() -> home.findViewById(R.id.viewPager) != null && ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter() != null);
        ViewPager pager = home.findViewById(R.id.viewPager);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7, and the six tabs run Monday to Saturday,
        // so today-2 gives the tab (Wednesday 4 gives tab 2); Sunday has no tab and falls back to
        // Monday, 0.
        int expected = today == Calendar.SUNDAY ? 0 : today - 2;
        assertEquals(expected, pager.getCurrentItem());
        assertEquals(6, pager.getAdapter().getCount());
        HomeTimetableDay monday = day(pager, 0);
        assertEquals(2, monday.alPeriods.size());
        assertEquals("Mathematics", monday.alPeriods.get(0).sSubject);
        // The periods keep the server's order: Mathematics first, then Science.
        assertEquals("Science", monday.alPeriods.get(1).sSubject);
        // All six days are saved to timetable.json, not just the days that were viewed.
        assertTrue(Common.readFile(app, "timetable.json").contains("Day6"));

        HomeTimetableDay tuesday = day(pager, 1);
        // RecyclerView binds its rows only after layout, so the test waits for row 0's holder
        // before reading its text.
        waitFor(() -> tuesday.rvPeriods.findViewHolderForAdapterPosition(0) != null);
        assertEquals(0, tuesday.alPeriods.get(0).iPeriod);
        // An empty day gets one placeholder period numbered 0, whose row shows the no-periods
        // message.
        assertEquals("No Periods on this day", ((TextView) tuesday.rvPeriods.findViewHolderForAdapterPosition(0).itemView).getText().toString());
    }

    JSONObject record(LocalDate date, String status, String timeIn, String timeOut) throws Exception {
        // Builds one attendance entry for account 101; LocalDate.toString gives the ISO date, as
        // in 2024-03-01.
        return new JSONObject().put("AccountId", "101").put("Date", date.toString()).put("Status", status)
                .put("TimeIn", timeIn).put("TimeOut", timeOut).put("Late", "N").put("Remarks", "");
    }

    @Test
    public void calendarShowsTotalsColoursAndTooltipsAndGoesToThePreviousMonth() throws Exception {
        // The month is taken in the server's zone rather than the JVM default zone, so both sides
        // pick the same month.
        YearMonth month = YearMonth.now(SchoolServer.ZONE);
        // This month has two P, one A and one L records, and a holiday is added on day 5; last
        // month has only one A, on day 10. The expected totals are 2, 1, 1 and 1 now, and 0
        // presents with 1 absent a month back.
        JSONArray records = new JSONArray().put(record(month.atDay(1), "P", "07:50", "14:05")).put(record(month.atDay(2), "P", "08:10", "14:00"))
                .put(record(month.atDay(3), "A", "", "")).put(record(month.atDay(4), "L", "", ""))
                .put(record(month.minusMonths(1).atDay(10), "A", "", ""));
        server.data.put("Attendance", records);
        server.data.put("Holidays", new JSONArray().put(new JSONObject().put("Date", month.atDay(5).toString()).put("Remarks", "Sports day")));

        Home home = open(USERNAME, PASSWORD, R.id.iAttendance);
        TextView presents = home.findViewById(R.id.tvPresents);
        waitFor(() -> presents.getText().toString().equals("2"));
        assertEquals("1", ((TextView) home.findViewById(R.id.tvAbsents)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.tvLeaves)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.tvHolidays)).getText().toString());
        // The current month is the latest one, so the next-month arrow is hidden.
        assertFalse(shown(home.findViewById(R.id.ivNextMonth)));

        HomeAttendance page = (HomeAttendance) home.getSupportFragmentManager().findFragmentByTag("Attendance");
        // getDayOfWeek gives Monday 1 through Sunday 7, so first is day 1's cell in a Monday-first
        // grid. If the 1st is a Wednesday, first is 2: day 1 is dayViews[2], day 3 is dayViews[4]
        // and the holiday on day 5 is dayViews[6].
        int first = month.atDay(1).getDayOfWeek().getValue() - 1;
        TextView day1 = home.findViewById(page.dayViews[first]), day3 = home.findViewById(page.dayViews[first + 2]);
        assertEquals("1", day1.getText().toString());
        assertEquals(R.drawable.attendance_present, shadowOf(day1.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.attendance_absent, shadowOf(day3.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.attendance_holiday, shadowOf(((TextView) home.findViewById(page.dayViews[first + 4])).getBackground()).getCreatedFromResId());

        RelativeLayout root = home.findViewById(R.id.rlContents);
        int views = root.getChildCount();
        day1.performClick();
        // Clicking a present day adds exactly one view, its tooltip, to rlContents.
        assertEquals(views + 1, root.getChildCount());
        String tip = ((TextView) root.getChildAt(views)).getText().toString();
        assertTrue(tip, tip.contains("Time IN:") && tip.contains("07:50") && tip.contains("Time OUT:") && tip.contains("14:05"));
        day3.performClick();
        // Clicking the absent day brings the count back to where it was, so the earlier tooltip is
        // removed and the absent day adds none.
        assertEquals(views, root.getChildCount());

        View previous = home.findViewById(R.id.ivPrevMonth);
        // The previous arrow's content description is the target month as YearMonth's text,
        // year-month.
        assertEquals(month.minusMonths(1).toString(), previous.getContentDescription().toString());
        previous.performClick();
        TextView title = home.findViewById(R.id.tvMonthYear);
        // The title's year alone can't tell months of the same year apart, so the wait also needs
        // presents to read 0, which only last month's data gives.
        waitFor(() -> title.getText().toString().endsWith(String.valueOf(month.minusMonths(1).getYear())) && presents.getText().toString().equals("0"));
        assertEquals("1", ((TextView) home.findViewById(R.id.tvAbsents)).getText().toString());
        assertTrue(shown(home.findViewById(R.id.ivNextMonth)));
        // After one step back the previous arrow is hidden and the next arrow is shown, so the
        // calendar goes back at most one month.
        assertFalse(shown(previous));
    }

    /**
     * Fills the three password fields and presses Save; each call retypes all three fields.
     */
    void changePassword(Home home, String current, String fresh, String confirm) {
        type(home, R.id.etCurrentPassword, current);
        type(home, R.id.etNewPassword, fresh);
        type(home, R.id.etConfirmPassword, confirm);
        home.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void passwordChangeIsCheckedRefusedOrAcceptedAndThenNeededToLogIn() {
        Home home = open(USERNAME, PASSWORD, R.id.iSettings);
        changePassword(home, "abc", "fresh55", "fresh55");
        // This error appears without waiting for a reply, so the current password "abc" is refused
        // before anything is sent.
        assertEquals("Please provide a valid Current Password", ((TextInputLayout) home.findViewById(R.id.tilCurrentPasword)).getError());
        // A new password that matches the current one is refused on the new-password field.
        changePassword(home, PASSWORD, "SECRET1", "SECRET1");
        assertEquals("The Current and New Passwords cannot be same", ((TextInputLayout) home.findViewById(R.id.tilNewPassword)).getError());
        changePassword(home, PASSWORD, "fresh55", "fresh56");
        assertEquals("Invalid Password, please re-type your password to confirm", ((TextInputLayout) home.findViewById(R.id.tilConfirmPassword)).getError());
        changePassword(home, PASSWORD, "fresh55", "FRESH55");
        // FRESH55 against fresh55 is refused too, so the confirmation is compared case by case.
        assertEquals("Invalid Password, please re-type your password to confirm", ((TextInputLayout) home.findViewById(R.id.tilConfirmPassword)).getError());

        // wrong11 passes the form's checks and is refused only by the server's reply, shown in a
        // snackbar.
        changePassword(home, "wrong11", "fresh55", "fresh55");
        waitFor(() -> snackbar(home).equals("Your Current Password is not correct"));
        changePassword(home, PASSWORD, "fresh55", "fresh55");
        waitFor(() -> "Your Password has been changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A successful change clears the new-password field.
        assertEquals("", ((TextView) home.findViewById(R.id.etNewPassword)).getText().toString());

        // The user goes back before the reply arrives.
        ShadowToast.reset();
        changePassword(home, "fresh55", "fresh66", "fresh66");
        home.onBackPressed();
        // Runs the pending back navigation now, so the settings screen is gone before the reply
        // arrives; the success toast must still appear.
        home.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> "Your Password has been changed successfully".equals(ShadowToast.getTextOfLatestToast()));

        // Blanks the stored AccountId; the login below then has to succeed with fresh66, the
        // password set last.
        app.getSharedPreferences(App.APP_INFO, 0).edit().putString("AccountId", "").commit();
        Home again = login(USERNAME, "fresh66");
        assertFalse(again.isFinishing());
    }
}
