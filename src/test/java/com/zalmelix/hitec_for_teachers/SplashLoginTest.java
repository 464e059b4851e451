/*
 * Drives the launcher and login screens under Robolectric against the data the base class serves.
 * Each test starts an activity, types into its fields and clicks, then advances the main looper or
 * polls with waitFor until an asynchronous result shows. It then checks the next started intent,
 * field errors, snackbars, toasts and the version label. Some tests change server data or stop the
 * server before starting the activity, so the screen sees that state from its start.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Splash, login, version check, the login screen's links and permissions. */
public class SplashLoginTest extends JobTestBase {

    @Test
    public void splashOpensLoginAfterFourSeconds() {
        Splash splash = start(Splash.class, new Intent(app, Splash.class));
        // Idling 3900 ms, just short of four seconds, must start nothing; the further 200 ms (4100
        // ms in all) must cross the delay, so the delay is bracketed from both sides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(App.class.getName(), next(splash).getComponent().getClassName());
        // Splash must also be finishing, not merely have started the login screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginChecksUsernameThenPasswordThenOpensHomeWithProfile() {
        App login = start(App.class, new Intent(app, App.class));
        type(login, R.id.etUsername, "0412345678901");
        type(login, R.id.etPassword, "x");
        login.findViewById(R.id.btnLogin).performClick();
        // The username is refused first, and the password error stays null, so a wrong username
        // stops the check before the password is looked at.
        assertEquals("Please enter your correct Username", ((TextInputLayout) login.findViewById(R.id.tilUsername)).getError());
        assertNull(((TextInputLayout) login.findViewById(R.id.tilPassword)).getError());

        type(login, R.id.etUsername, USERNAME);
        login.findViewById(R.id.btnLogin).performClick();
        // With a valid username its error is switched off again, and only the password "x" is
        // refused.
        assertFalse(((TextInputLayout) login.findViewById(R.id.tilUsername)).isErrorEnabled());
        assertEquals("Please enter your correct Password", ((TextInputLayout) login.findViewById(R.id.tilPassword)).getError());

        Home home = login(USERNAME, PASSWORD);
        // The drawer header shows the profile name from the server's reply.
        TextView name = home.navigationView.getHeaderView(0).findViewById(R.id.tvEmployeeName);
        assertEquals("Ahmed Raza", name.getText().toString());
        // A successful login also saves the class list to the file classes.json.
        assertTrue(Common.readFile(app, "classes.json").contains("Class 5"));
    }

    @Test
    public void refusedLoginShowsServerMessage() {
        App login = start(App.class, new Intent(app, App.class));
        type(login, R.id.etUsername, USERNAME);
        type(login, R.id.etPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> snackbar(login).equals("Invalid Username or Password"));
        // After the refusal the button is enabled and the screen stays open, so the user can try
        // again.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void offlineLoginShowsSnackbarAndSendsNothing() {
        offline();
        App login = start(App.class, new Intent(app, App.class));
        type(login, R.id.etUsername, USERNAME);
        type(login, R.id.etPassword, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> snackbar(login).equals("No internet connection found"));
        // The empty default shows that no Username was stored in APP_INFO when there was no
        // connection.
        assertEquals("", app.getSharedPreferences(App.APP_INFO, 0).getString("Username", ""));
    }

    @Test
    public void storedSessionSkipsToHome() {
        login(USERNAME, PASSWORD);
        // The login above leaves a stored session, so a new App forwards straight to Home and
        // passes on the Tab extra, 2 here.
        App again = start(App.class, new Intent(app, App.class).putExtra("Tab", 2));
        Intent home = next(again);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("Tab", 0));
        assertTrue(again.isFinishing());
    }

    @Test
    public void versionIsGreenWhenCurrentAndRedWhenServerIsNewer() throws Exception {
        App login = start(App.class, new Intent(app, App.class));
        TextView version = login.findViewById(R.id.tvVersion);
        // waitFor polls because the colour changes only once the version reply has been handled;
        // green means the server's version matches the installed 1.2.
        waitFor(() -> version.getCurrentTextColor() == Color.parseColor("#006600"));
        assertEquals("Version: 1.2", version.getText().toString());

        // The server now reports 1.4 with code 14, newer than the installed 1.2, and a fresh App
        // is started so its check reads the changed data.
        server.data.getJSONObject("Version").put("Version", "1.4").put("Code", "14");
        App outdated = start(App.class, new Intent(app, App.class));
        TextView old = outdated.findViewById(R.id.tvVersion);
        waitFor(() -> old.getCurrentTextColor() == Color.parseColor("#d60000"));
        assertEquals("Version: 1.2", old.getText().toString());
        // An outdated version keeps the installed number in the label, turns it red and also
        // animates it.
        assertNotNull(old.getAnimation());
    }

    @Test
    public void unreachableServerTurnsVersionRed() {
        server.stop();
        App login = start(App.class, new Intent(app, App.class));
        TextView version = login.findViewById(R.id.tvVersion);
        waitFor(() -> version.getCurrentTextColor() == Color.parseColor("#d60000"));
        // With no reply the label turns red and keeps just "Version" with no number, unlike both
        // cases above.
        assertEquals("Version", version.getText().toString());
    }

    @Test
    public void linksOpenViewIntents() {
        App login = start(App.class, new Intent(app, App.class));
        // null is passed as the clicked view; these link methods must work without one.
        login.openPlayStore(null);
        assertEquals("market://details?id=com.zalmelix.hitec_for_teachers", next(login).getDataString());
        login.openSchoolWebsite(null);
        Intent school = next(login);
        assertEquals(Intent.ACTION_VIEW, school.getAction());
        // Only the school link's action is checked to be ACTION_VIEW; the other two are checked by
        // their URI alone.
        assertEquals(App.ESCHOOL_PK, school.getDataString());
        login.openWebsite(null);
        assertEquals(App.SW3_SOLUTIONS, next(login).getDataString());
    }

    @Test
    public void permissionsGrantedRestartDeniedFinish() {
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        App login = start(App.class, new Intent(app, App.class));
        // With CAMERA denied, starting App must ask for permissions with the
        // PERMISSIONS_DIALOG_BOX request code.
        assertEquals(App.PERMISSIONS_DIALOG_BOX, shadowOf(login).getLastRequestedPermission().requestCode);

        String[] asked = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The result is delivered by calling the method directly with one permission and its grant
        // result, as the system would after the dialog.
        login.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(login.isFinishing());
        // Granting makes App finish and start itself again.
        assertEquals(App.class.getName(), next(login).getComponent().getClassName());

        App denied = start(App.class, new Intent(app, App.class));
        denied.onRequestPermissionsResult(App.PERMISSIONS_DIALOG_BOX, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        // Denying makes App finish and explain why in a toast.
        assertEquals("Requested Permissions are required for this App to Operate.", ShadowToast.getTextOfLatestToast());
    }
}
