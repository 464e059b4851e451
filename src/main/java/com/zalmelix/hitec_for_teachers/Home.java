/*
 * Hosts the signed-in teacher's screens: a drawer activity that swaps fragments in flScreen, each
 * tagged by its screen name. onCreate sends the user back to App when no account id is in memory,
 * copies the session from shared preferences into App's static fields, fills the drawer header and
 * adds Dashboard as the root screen. Drawer and toolbar picks replace the visible fragment and
 * push a back-stack entry, and getCurrentFragment reads the visible tag so a screen is not
 * reopened and the drawer check mark follows back presses. While the activity is resumed, a
 * receiver opens finished downloads whose ids appear in the "Downloads" preference. LogoutTask
 * tells the server, then clears the stored session.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate and read again in onResume, which always runs after onCreate.
     */
    public SharedPreferences prefs;

    /**
     * Passed to HomeDashboard as its "Tab" argument; taken from saved state or the launch intent
     * in onCreate and written back in onSaveInstanceState.
     */
    public int selectedTab = 0;
    public NavigationView navigationView;

    /**
     * Registered in onResume and unregistered in onPause, so completions are only handled while
     * this activity is in the foreground.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id falls back to -1 when the broadcast carries no download id.
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            try {
                SharedPreferences prefs = context.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
                // "Downloads" holds a JSON array of numeric ids; completions for ids not listed
                // are ignored.
                JSONArray jaDownloads = new JSONArray(prefs.getString("Downloads", "[]"));

                for (int i = 0; i < jaDownloads.length(); i++) {
                    if (jaDownloads.getLong(i) == downloadId) {
                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = manager.query(query);
                        // The filter is a single id, so the first row is the only row of interest.
                        c.moveToFirst();
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Toast.makeText(Home.this.getBaseContext(), title + " downloaded successfully", Toast.LENGTH_LONG).show();
                            //-- Images are not opened, other files are
                            if (!title.endsWith(".jpg") && !title.endsWith(".jpeg") && !title.endsWith(".gif") && !title.endsWith(".png")) {
                                // The suffix test is case-sensitive, so a title such as
                                // "photo.PNG" still reaches openApp.
                                Common.openApp(context, localUri);
                            }
                        }
                        c.close();
                        // Stops at the first matching id, so an id listed twice is handled once.
                        break;
                    }
                }
            } catch (Exception ex) {}
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.home);

        // The user id and username come from App's static fields as they are on entry, before the
        // preference reload below.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);

        // An empty account id means no session; finish() only schedules the close, so the rest of
        // onCreate still runs.
        if (App.sAccountId.equalsIgnoreCase("")) {
            Intent inApp = new Intent(getApplicationContext(), App.class);
            inApp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            inApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(inApp);
            finish();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Copies the stored session into App's static fields; missing keys become empty strings,
        // except "Edit", which defaults to "N".
        prefs = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
        App.sUsername = prefs.getString("Username", "");
        App.sAccountId = prefs.getString("AccountId", "");
        App.sGender = prefs.getString("Gender", "");
        App.sBlog = prefs.getString("Blog", "");
        App.sEvents = prefs.getString("Events", "");
        App.sEdit = prefs.getString("Edit", "N");

        // Saved state wins over the launch intent; both default to tab 0.
        if (savedInstance != null) {
            selectedTab = savedInstance.getInt("Tab", 0);
        } else {
            selectedTab = getIntent().getIntExtra("Tab", 0);
        }

        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nvDrawer);
        navigationView.setNavigationItemSelectedListener(this);
        // Menu items 0 to 5 are used throughout as Dashboard, Timetable, Attendance, Settings,
        // About and Contact.
        navigationView.getMenu().getItem(0).setChecked(true);

        View header = navigationView.getHeaderView(0);

        TextView tvEmployeeName = header.findViewById(R.id.tvEmployeeName);
        tvEmployeeName.setText(prefs.getString("Name", ""));

        TextView tvDepartment = header.findViewById(R.id.tvDepartment);
        tvDepartment.setText(prefs.getString("Department", ""));

        TextView tvDesignation = header.findViewById(R.id.tvDesignation);
        tvDesignation.setText(prefs.getString("Designation", ""));

        CircularImageView civPicture = header.findViewById(R.id.civPicture);
        // The cache signature is the picture string itself, so a new picture URL bypasses the
        // cached image; the thumbnail loads at 20% size first, and the placeholder is the male
        // image only when Gender equals "Male" ignoring case.
        GlideApp.with(this)
                .load(prefs.getString("Picture", ""))
                .signature(new ObjectKey(prefs.getString("Picture", "")))
                .thumbnail(0.2f)
                .placeholder(prefs.getString("Gender", "").equalsIgnoreCase("Male") ? R.mipmap.male_teacher : R.mipmap.female_teacher)
                .dontAnimate()
                .into(civPicture);

        Fragment fragment = new HomeDashboard();

        Bundle bundle = new Bundle();
        bundle.putInt("Tab", selectedTab);
        fragment.setArguments(bundle);

        // Uses add rather than replace, with no back stack entry, so Dashboard is the root. Later
        // screens are stacked above it. A recreated activity gets its screens back from the
        // fragment manager, so nothing is added then.
        if (savedInstance == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, fragment, "Dashboard").commit();
        }
        // Clears the launcher badge each time the activity is created.
        Home.setBadgeCount(this, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        saveState.putInt("Tab", selectedTab);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
        // Runs after onCreate and reads the same key, defaulting to 0 when it is absent.
        selectedTab = savedInstance.getInt("Tab");
    }

    @Override
    public void onResume() {
        super.onResume();
        final String notificationTitle = prefs.getString("NotificationTitle", "");
        final String notificationMessage = prefs.getString("NotificationMessage", "");

        // Both values must be non-empty; while they stay stored, FcmNotification opens again on
        // every resume.
        if (!notificationTitle.equalsIgnoreCase("") && !notificationMessage.equalsIgnoreCase("")) {
            Intent notification = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(notification);
        }

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(brFileDownloaded, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(brFileDownloaded);
    }

    /**
     * Looks through every MAIN/LAUNCHER activity on the device and returns the class name of the
     * first one in this app's package, compared ignoring case, or null when none is found.
     */
    public static String getLauncherClassName(Context context) {
        //--Create a launcher intent
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        //--Query launcher activities, looking for one in our package
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for(ResolveInfo resolveInfo : resolveInfos){
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            //--We found a match
            if(pkgName.equalsIgnoreCase(context.getPackageName())){
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Sends a badge-count broadcast naming this package and its launcher class; launchers that do
     * not handle the action ignore it, and nothing is sent when no launcher activity is found.
     */
    public static void setBadgeCount(Context context, int count) {
        String launcherClassName = Home.getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        final String currentFragment = getCurrentFragment();

        // The toolbar About item mirrors the drawer's About entry: it checks item 4 and only
        // pushes a new screen when About is not already visible.
        if (itemId == R.id.iAbout) {
            navigationView.getMenu().getItem(4).setChecked(true);

            if (!currentFragment.equalsIgnoreCase("About")) {
                final HomeAbout about = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, about, "About").addToBackStack(null).commit();
            }
        } else if (itemId == R.id.iWebsite) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.school.example/")));
            } catch (Exception e) {}
        } else if (itemId == R.id.iShare) {
            // Shares the store listing link as plain text through a chooser titled with the app
            // name.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zalmelix.hitec_for_teachers");
            share.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
            startActivity(Intent.createChooser(share, getResources().getString(R.string.app_name)));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For each screen item, the matching drawer item is checked, and the screen is replaced and
     * pushed onto the back stack only when its tag is not the visible one; Logout first checks
     * connectivity. The drawer closes after every pick, and returning true keeps the picked item
     * shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        final String currentFragment = getCurrentFragment();

        if (itemId == R.id.iDashboard) {
            navigationView.getMenu().getItem(0).setChecked(true);

            // A fresh Dashboard gets the current selectedTab; if Timetable was showing, Back then
            // returns to Timetable.
            if (!currentFragment.equalsIgnoreCase("Dashboard")) {
                final Fragment fragment = new HomeDashboard();

                final Bundle bundle = new Bundle();
                bundle.putInt("Tab", selectedTab);
                fragment.setArguments(bundle);

                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Dashboard").addToBackStack(null).commit();
            }
        } else if (itemId == R.id.iTimetable) {
            navigationView.getMenu().getItem(1).setChecked(true);

            if (!currentFragment.equalsIgnoreCase("Timetable")) {
                final HomeTimetable timetable = new HomeTimetable();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, timetable, "Timetable").addToBackStack(null).commit();
            }
        } else if (itemId == R.id.iAttendance) {
            navigationView.getMenu().getItem(2).setChecked(true);

            if (!currentFragment.equalsIgnoreCase("Attendance")) {
                final HomeAttendance attendance = new HomeAttendance();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, attendance, "Attendance").addToBackStack(null).commit();
            }
        } else if (itemId == R.id.iSettings) {
            navigationView.getMenu().getItem(3).setChecked(true);

            if (!currentFragment.equalsIgnoreCase("Settings")) {
                final HomeSettings settings = new HomeSettings();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, settings, "Settings").addToBackStack(null).commit();
            }
        } else if (itemId == R.id.iAbout) {
            navigationView.getMenu().getItem(4).setChecked(true);

            if (!currentFragment.equalsIgnoreCase("About")) {
                final HomeAbout about = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, about, "About").addToBackStack(null).commit();
            }
        } else if (itemId == R.id.iContact) {
            navigationView.getMenu().getItem(5).setChecked(true);

            if (!currentFragment.equalsIgnoreCase("Contact")) {
                final HomeContact contact = new HomeContact();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, contact, "Contact").addToBackStack(null).commit();
            }
        } else if (itemId == R.id.iLogout) {
            // Logout needs the server, so offline it only shows a toast and the session stays.
            if (Common.isOffline(Home.this)) {
                Toast.makeText(Home.this.getBaseContext(), "Please connect to Internet first.", Toast.LENGTH_LONG).show();
            } else {
                new LogoutTask().execute();
            }
        }

        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.dlDrawer);

        // Back closes an open drawer first, then pops one screen, and only at the root sends the
        // task to the background.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();

            // popBackStack is asynchronous, so the check mark is set 100 ms later, giving the
            // queued pop time to apply before visible tags are read; an empty result leaves the
            // mark unchanged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String currentFragment = getCurrentFragment();

                    if (currentFragment.equalsIgnoreCase("Dashboard")) {
                        navigationView.getMenu().getItem(0).setChecked(true);
                    } else if (currentFragment.equalsIgnoreCase("Timetable")) {
                        navigationView.getMenu().getItem(1).setChecked(true);
                    } else if (currentFragment.equalsIgnoreCase("Attendance")) {
                        navigationView.getMenu().getItem(2).setChecked(true);
                    } else if (currentFragment.equalsIgnoreCase("Settings")) {
                        navigationView.getMenu().getItem(3).setChecked(true);
                    } else if (currentFragment.equalsIgnoreCase("About")) {
                        navigationView.getMenu().getItem(4).setChecked(true);
                    } else if (currentFragment.equalsIgnoreCase("Contact")) {
                        navigationView.getMenu().getItem(5).setChecked(true);
                    }
                }
            }, 100);
        } else {
            // The task is moved to the background, not finished, so Dashboard stays in place when
            // the app is reopened.
            moveTaskToBack(true);
        }
    }

    public String getCurrentFragment() {
        String currentFragment = "";
        // Checks the tags in drawer order and takes the first visible one, returning an empty
        // string when none is visible.
        final Fragment fragDashboard = getSupportFragmentManager().findFragmentByTag("Dashboard");

        // isVisible needs the fragment added, not hidden and with its view shown, so
        // mid-transaction this can yield an empty string; that matches no tag, and a drawer pick
        // then always commits a new screen.
        if (fragDashboard != null && fragDashboard.isVisible()) {
            currentFragment = "Dashboard";
        }

        if (currentFragment.equalsIgnoreCase("")) {
            final Fragment fragTimetable = getSupportFragmentManager().findFragmentByTag("Timetable");

            if (fragTimetable != null && fragTimetable.isVisible()) {
                currentFragment = "Timetable";
            }
        }

        if (currentFragment.equalsIgnoreCase("")) {
            final Fragment fragAttendance = getSupportFragmentManager().findFragmentByTag("Attendance");

            if (fragAttendance != null && fragAttendance.isVisible()) {
                currentFragment = "Attendance";
            }
        }

        if (currentFragment.equalsIgnoreCase("")) {
            final Fragment fragSettings = getSupportFragmentManager().findFragmentByTag("Settings");

            if (fragSettings != null && fragSettings.isVisible()) {
                currentFragment = "Settings";
            }
        }

        if (currentFragment.equalsIgnoreCase("")) {
            final Fragment fragAbout= getSupportFragmentManager().findFragmentByTag("About");

            if (fragAbout!= null && fragAbout.isVisible()) {
                currentFragment = "About";
            }
        }

        if (currentFragment.equalsIgnoreCase("")) {
            final Fragment fragContact = getSupportFragmentManager().findFragmentByTag("Contact");

            if (fragContact != null && fragContact.isVisible()) {
                currentFragment = "Contact";
            }
        }

        return currentFragment;
    }

    /**
     * The progress box is created with the task, shown before the request and dismissed after any
     * outcome in onPostExecute.
     */
    public class LogoutTask extends AsyncTask<Void, Void, String> {
        public ProgressBox progressBox = ProgressBox.setup(Home.this);

        @Override
        public String doInBackground(Void... args) {
            final ContentValues cvPostParameters = new ContentValues();
            cvPostParameters.put("AccountId", App.sAccountId);
            // Runs off the main thread; the returned string is parsed as JSON in onPostExecute.
            return API.POST("logout.php", cvPostParameters);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // A null or non-JSON result, or one without "Status", throws and ends in the same
                // error toast as a non-OK status.
                JSONObject jResponse = new JSONObject(result);
                String status = jResponse.getString("Status");

                if (status.equalsIgnoreCase("OK")) {
                    Toast.makeText(Home.this.getBaseContext(), "You have been Logged out successfully.", Toast.LENGTH_LONG).show();

                    //-- Clear AccountId
                    SharedPreferences.Editor editor = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).edit();
                    editor.putString("AccountId", "");
                    editor.putString("Gender", "");
                    editor.commit();
                    App.sUsername = "";
                    App.sGender = "";
                    App.sAccountId = "";

                    // Finishes this activity before starting App with CLEAR_TOP, so Home is not
                    // left under the sign-in screen.
                    Home.this.finish();

                    Intent inApp = new Intent(Home.this.getApplicationContext(), App.class);
                    inApp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    inApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Home.this.startActivity(inApp);
                } else {
                    Toast.makeText(Home.this.getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(Home.this.getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Reached after success, failure or a parse error, so the progress box is always
            // dismissed if it is showing.
            if (progressBox != null) {
                if (progressBox.isShowing()) {
                    progressBox.dismiss();
                }
            }
        }
    }
}
