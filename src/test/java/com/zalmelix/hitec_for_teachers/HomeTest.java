/*
 * Drives Home after login. It covers drawer and options-menu navigation with the checked drawer
 * item kept in step, logout both online and offline, the dashboard tabs for two accounts and the
 * Tab extra, the Contact map and the feedback email, and a stored notification that is shown once
 * on the next start. Screens are identified by the fragment tag Home reports as current. The main
 * looper is idled after each action, so fragment transactions and broadcasts finish before the
 * checks.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Home's drawer and menu, logout, the dashboard, About, Contact, notifications. */
public class HomeTest extends JobTestBase {

    /**
     * Returns the index of the first checked drawer item, or -1 when none is checked.
     */
    int checkedItem(Home home) {
        Menu menu = home.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isChecked()) return i;
        return -1;
    }

    void select(Home home, int id) {
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(id));
        // Idling the main looper lets the fragment transaction started by the selection finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndTheCheckedItemFollowsBack() {
        Home home = login(USERNAME, PASSWORD);
        assertEquals("Dashboard", home.getCurrentFragment());
        // Logging in sends a badge broadcast that resets the launcher count to 0 for Splash.
        Intent badge = shadowOf(app).getBroadcastIntents().stream().filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(Splash.class.getName(), badge.getStringExtra("badge_count_class_name"));
        int[] ids = {R.id.iTimetable, R.id.iAttendance, R.id.iSettings, R.id.iAbout, R.id.iContact, R.id.iDashboard};
        String[] tags = {"Timetable", "Attendance", "Settings", "About", "Contact", "Dashboard"};
        // The drawer positions of the selected items: Dashboard sits at 0 and the other screens at
        // 1 to 5 in menu order.
        int[] index = {1, 2, 3, 4, 5, 0};
        for (int i = 0; i < ids.length; i++) {
            select(home, ids[i]);
            assertEquals(tags[i], home.getCurrentFragment());
            assertEquals(index[i], checkedItem(home));
        }
        // Back walks through the fragment history, and the checked item must follow it, from
        // Dashboard back to Contact and then to About.
        home.onBackPressed();
        // Advancing the looper by 150 ms runs any delayed work queued by the back press before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("Contact", home.getCurrentFragment());
        assertEquals(5, checkedItem(home));
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("About", home.getCurrentFragment());
        assertEquals(4, checkedItem(home));
        TextView version = home.findViewById(R.id.tvVersion);
        assertEquals("Version: 1.2", version.getText().toString());
    }

    @Test
    public void optionsMenuOpensAboutAndSharesTheApp() {
        Home home = login(USERNAME, PASSWORD);
        // About in the options menu shows the same fragment as the drawer and checks the same
        // drawer item, index 4.
        shadowOf(home).clickMenuItem(R.id.iAbout);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("About", home.getCurrentFragment());
        assertEquals(4, checkedItem(home));

        shadowOf(home).clickMenuItem(R.id.iShare);
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.zalmelix.hitec_for_teachers"));
    }

    @Test
    public void logoutReturnsToLoginAndClearsTheSession() {
        Home home = login(USERNAME, PASSWORD);
        select(home, R.id.iLogout);
        waitFor(home::isFinishing);
        // Logging out starts the login screen, clears AccountId in both the preferences and
        // App.sAccountId, and finishes Home.
        assertEquals(App.class.getName(), next(home).getComponent().getClassName());
        assertEquals("", app.getSharedPreferences(App.APP_INFO, 0).getString("AccountId", "x"));
        assertEquals("", App.sAccountId);
        assertEquals("You have been Logged out successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineLogoutOnlyToasts() {
        Home home = login(USERNAME, PASSWORD);
        offline();
        // Without a connection, logout stops at a toast and keeps the session of account 101.
        select(home, R.id.iLogout);
        assertEquals("Please connect to Internet first.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertEquals("101", App.sAccountId);
    }

    @Test
    public void dashboardTabsFollowBlogAndEventsAndTheTabExtra() {
        Home home = login(USERNAME, PASSWORD);
        ViewPager pager = home.findViewById(R.id.viewPager);
        // The first account gets four pages: posts, events, notices and classes.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof HomePosts);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof HomeEvents);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof HomeNotices);
        assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof HomeClasses);

        // Logged out as logout leaves it, so the login screen doesn't skip to Home.
        app.getSharedPreferences(App.APP_INFO, 0).edit().putString("AccountId", "").commit();
        Home other = login("03007654321", "secret2");
        ViewPager two = other.findViewById(R.id.viewPager);
        // The second account gets only two pages, and the first of them is notices.
        assertEquals(2, two.getAdapter().getCount());
        assertTrue(two.getAdapter().instantiateItem(two, 0) instanceof HomeNotices);

        // The Tab extra chooses the starting page; after recreate the page is kept and the manager
        // holds a single fragment, so nothing is added twice.
        ActivityController<Home> onTab = Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("Tab", 1)).setup();
        assertEquals(1, ((ViewPager) onTab.get().findViewById(R.id.viewPager)).getCurrentItem());
        onTab.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, onTab.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, ((ViewPager) onTab.get().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void contactShowsTheSchoolOnTheMapAndSendsFeedbackByEmail() {
        login(USERNAME, PASSWORD);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup();
        Home home = controller.get();
        select(home, R.id.iContact);
        HomeContact contact = (HomeContact) home.getSupportFragmentManager().findFragmentByTag("Contact");
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) contact.getChildFragmentManager().findFragmentById(R.id.fMap)).getMapAsync(handed -> map[0] = handed);
        shadowOf(Looper.getMainLooper()).idle();
        // The first marker is the school, and the camera is centred on its position.
        Marker school = map[0].markers.get(0);
        assertEquals("Sample Learning Foundation", school.title);
        assertEquals("Springfield, Exampleland", school.snippet);
        assertEquals(33.727439, school.position.latitude, 1e-9);
        assertEquals(72.820182, school.position.longitude, 1e-9);
        assertEquals(school.position, map[0].cameraTarget);

        home.findViewById(R.id.fabEmail).performClick();
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Feedback goes through a chooser that wraps an email intent addressed to the feedback
        // address.
        assertArrayEquals(new String[]{"feedback@school.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Back from the email app, and after a rotation, the map is still there.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home.findViewById(R.id.fMap)));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(controller.get().findViewById(R.id.fMap)));
    }

    @Test
    public void storedNotificationIsShownOnceThenCleared() {
        // A notification stored under NotificationTitle and NotificationMessage makes the login
        // screen start FcmNotification.
        app.getSharedPreferences(App.APP_INFO, 0).edit().putString("NotificationTitle", "Staff meeting")
                .putString("NotificationMessage", "At 2 pm in the hall").commit();
        App login = start(App.class, new Intent(app, App.class));
        // Other screens may be started first, so the started intents are read until the
        // FcmNotification one turns up.
        Intent shown = next(login);
        while (shown != null && !FcmNotification.class.getName().equals(shown.getComponent() == null ? "" : shown.getComponent().getClassName())) shown = next(login);
        FcmNotification notification = start(FcmNotification.class, shown);
        assertEquals("Staff meeting", ((TextView) notification.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("At 2 pm in the hall", ((TextView) notification.findViewById(R.id.tvMessage)).getText().toString());

        // On the next start no FcmNotification appears, because the stored notification was
        // cleared once it had been shown.
        App again = start(App.class, new Intent(app, App.class));
        for (Intent started = next(again); started != null; started = next(again)) {
            assertFalse(started.getComponent() != null && FcmNotification.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
