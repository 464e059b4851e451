/*
 * Base for the app's Robolectric tests: before each test it starts a fresh stub school server from
 * the JSON stub file and publishes its address through the `api.server` system property. It also
 * grants the permissions that the screens ask for. The static helpers build activities, type text,
 * read snackbars and started intents, and pump the main looper while background work finishes.
 * `login` goes through the real login screen and is the usual first step of a test.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/**
 * Starts the school server replacement on a free loopback port for each test and points API at
 * it; helpers drive the app the way a user does and wait for its background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    public static final String USERNAME = "03001234567", PASSWORD = "secret1";
    public SchoolServer server;
    public Application app;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, loaded from the stub file, so edits to `server.data` do not
        // carry over between tests.
        server = new SchoolServer(new File("stubs/server/school.json"));
        // `start` returns the server's base address. It is set before any activity is built.
        System.setProperty("api.server", server.start());
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that no permission prompt blocks the screens.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs all queued main-thread work, including results posted from background threads,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is always checked after a full idle, so a condition that already holds
            // returns without ever failing.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives background threads time to post their results between looper passes.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // `setup` takes the activity through create, start, resume and visible.
        return controller.setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the snackbar the activity shows, "" when none. */
    public static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Looks up the Material snackbar text view in the window, so "" also means the snackbar
        // was never shown.
        return text == null ? "" : text.getText().toString();
    }

    public static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    public static Intent next(Activity activity) {
        // Each call consumes the next started intent, so consecutive calls return successive
        // launches.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static boolean shown(View view) {
        // False for a null view and for both INVISIBLE and GONE. A parent's visibility is not
        // checked.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Logs in through the login screen and returns the Home that it opens. */
    public Home login(String username, String password) {
        App login = start(App.class, new Intent(app, App.class));
        // Fails if the login screen finished right away instead of waiting for input.
        assertFalse("a stored session skipped the login screen", login.isFinishing());
        type(login, R.id.etUsername, username);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        // Home is built from the intent that the login screen started on success.
        return start(Home.class, next);
    }
}
