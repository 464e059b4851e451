/*
 * Login screen that signs a teacher in and hands off to Home. onCreate loads the saved session
 * from shared preferences into static fields, pre-fills the username, fetches the Firebase
 * messaging token in the background and asks for runtime permissions. onResume reloads those
 * preferences and jumps straight to Home when a stored session exists; otherwise it waits for the
 * user. login checks the form and runs LoginTask, which posts the credentials with the token. On
 * success it saves the profile to preferences and the class list to a file, then opens Home with
 * the current tab. VersionCheckTask colours the version label by comparing the server's version
 * code with the installed one.
 */
package com.zalmelix.hitec_for_teachers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Activity {
    public static final int CACHE_TIME = 300000;
    public static final int STORAGE_PERMISSIONS = 9999;
    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult, so both places must keep using this constant.
     */
    public static final int PERMISSIONS_DIALOG_BOX = 8888;
    public static final String LOG_TAG = "Campus for Teachers";
    public static final String APP_INFO = "AppInfo";
    public static final int CAMERA_PHOTO = 1111;
    public static final int GALLERY_PHOTO = 2222;
    public static final int DEVICE_FILE = 3333;
    public static final int HOMEWORK_ENTRY = 6666;
    public static final String API_SERVER = "https://campus.portal.example/api/teachers/";
    public static final String WORKING_MSG = "Refreshing ...";
    public static final String ERROR_MSG = "An ERROR occurred, please re-try";
    public static final String DOMAIN = "https://www.campus.example/";
    public static final String ESCHOOL_PK = "https://www.portal.example/";
    public static final String SW3_SOLUTIONS = "https://www.vendor.example/";
    public static final String PLAYSTORE = "https://play.google.com/store/apps/details?id=com.zalmelix.hitec_for_teachers";
    public static final String APP_SCHOOL = "Portal.example";
    public static final String APP_DIR = "campusTeacher";
    public SharedPreferences prefs;
    /**
     * Stays empty until the Firebase success callback in onCreate fills it; a login sent before
     * that callback arrives posts an empty TokenId.
     */
    public String fcmToken = "";
    /**
     * Taken from saved state or the launching intent's "Tab" extra, default 0, and only passed on
     * to Home when this screen hands off.
     */
    public int tab = 0;
    public static AtomicInteger aiNotification = new AtomicInteger(0);
    /**
     * These session fields are static, so they outlive this activity instance; onCreate, onResume
     * and a successful LoginTask overwrite them from preferences or the login reply.
     */
    public static String sUsername = "";
    public static String sAccountId = "";
    public static String sGender = "";
    public static String sBlog = "";
    public static String sEvents = "";
    /**
     * "N" is the default both here and when preferences hold no "Edit" value, and it survives a
     * login reply that has no "Edit" key.
     */
    public static String sEdit = "N";
    public static final int MAX_IMAGE_DIMENSION = 1600;
    public static final int MAX_IMAGE_QUALITY = 90;
    public static final String TIME_ZONE = "GMT+05:00";

    /**
     * Takes a View so it fits the click-handler signature; it only opens ResetPassword, the same
     * screen setupAccount opens.
     */
    public void forgotPassword(View view) {
        startActivity(new Intent(getApplicationContext(), ResetPassword.class));
    }

    /**
     * Validates username then password, showing at most one error, and starts LoginTask only when
     * both pass and the device is online.
     */
    public void login(@NonNull View view) {
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        EditText etUsername = findViewById(R.id.etUsername);
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        boolean valid = true;
        // The trimmed username must be at least 11 characters and begin with "03": "03001234567"
        // passes, while "3001234567" fails on both counts.
        if (username.length() < 11 || !username.startsWith("03")) {
            valid = false;
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();
        } else {
            tilUsername.setErrorEnabled(false);
            tilUsername.setError("");
        }
        // The password is checked only after the username passes, so focus and the error always
        // land on the first bad field.
        if(valid) {
            // At least 5 characters after trimming; "abcd" is rejected, "abcde" accepted.
            if (password.length() < 5) {
                valid = false;
                tilPassword.setErrorEnabled(true);
                tilPassword.setError("Please enter your correct Password");
                etPassword.requestFocus();
            } else {
                tilPassword.setErrorEnabled(false);
                tilPassword.setError("");
            }
        }
        if(!valid) {
            return;
        }
        // Hides the keyboard using the tapped view's window token so the snackbar or progress box
        // is not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if(Common.isOffline(App.this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
        } else {
            // Argument order must match LoginTask.doInBackground, which reads params[0] as
            // username and params[1] as password.
            new LoginTask(this).execute(username, password);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app);
        // Firebase is initialised before Crashlytics.getInstance is called on the next line.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        // These four window flags turn the screen on, keep it on and let the activity show over
        // and dismiss the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A saved tab from recreation takes precedence over the intent extra; both fall back to 0.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("Tab", 0);
        } else {
            tab = getIntent().getIntExtra("Tab", 0);
        }
        // prefs must be assigned here because onResume, which always follows onCreate, reads from
        // it without a null check.
        prefs = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
        sUsername = prefs.getString("Username", "");
        sAccountId = prefs.getString("AccountId", "");
        sGender = prefs.getString("Gender", "");
        sBlog = prefs.getString("Blog", "");
        sEvents = prefs.getString("Events", "");
        sEdit = prefs.getString("Edit", "N");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Only the username is pre-filled; the password field always starts empty.
        if(!sUsername.equalsIgnoreCase("")) {
            EditText etUsername = findViewById(R.id.etUsername);
            etUsername.setText(sUsername);
        }
        // Runs asynchronously; the listener assigns fcmToken later on success and nothing happens
        // on failure.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                fcmToken = instanceIdResult.getToken();
            }
        });
        // If any one of the three permissions is missing, all three are requested together.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA}, PERMISSIONS_DIALOG_BOX);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_DIALOG_BOX: {
                // Only the first result is checked, which in the request array's order is
                // WRITE_EXTERNAL_STORAGE. On grant the activity finishes and starts a fresh App so
                // onCreate runs again with the permission in place; on denial it shows a toast and
                // closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    Intent intent = new Intent(getApplicationContext(), App.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
        }
    }

    // Keeps the tab that onCreate reads back after recreation.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Tab", tab);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so values written to preferences while this screen was paused
        // are picked up.
        sUsername = prefs.getString("Username", "");
        sAccountId = prefs.getString("AccountId", "");
        sGender = prefs.getString("Gender", "");
        sBlog = prefs.getString("Blog", "");
        sEvents = prefs.getString("Events", "");
        sEdit = prefs.getString("Edit", "N");
        // A session counts as stored only when username, account id and gender are all non-empty;
        // for example, a stored username alone just stays on the login form.
        if(!sUsername.equalsIgnoreCase("") && !sAccountId.equalsIgnoreCase("") && !sGender.equalsIgnoreCase("")) {
            Intent intent = new Intent(this, Home.class);
            intent.putExtra("Tab", tab);
            startActivity(intent);
            finish();
        }
        // A pending notification stored in preferences opens FcmNotification, but only when both
        // its title and message are non-empty.
        final String title = prefs.getString("NotificationTitle", "");
        final String message = prefs.getString("NotificationMessage", "");
        if(!title.equalsIgnoreCase("") && !message.equalsIgnoreCase("")) {
            Intent intent = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(intent);
        }
        // The version check runs on every resume, not just the first.
        new VersionCheckTask().execute();
    }

    /**
     * Fetches version.php off the main thread while pbVersion is visible, then colours tvVersion
     * by comparing version codes.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            return API.GET("version.php");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ProgressBar pbVersion = findViewById(R.id.pbVersion);
            pbVersion.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jSon = new JSONObject(result);
                String status = jSon.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    String version = jSon.getString("Version");
                    // The server sends the code as a string, so it is parsed to an int before
                    // comparing.
                    int code = Integer.parseInt(jSon.getString("Code"));
                    String appVersion = "";
                    int appCode = 0;
                    try {
                        appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        appCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    // Red and blinking when either code is missing or non-positive, or when the
                    // installed code is lower. For example, installed 12 against server 15 blinks
                    // red, while 15 against 15 shows the server's version name in green. A failed
                    // package lookup leaves appCode at 0, which also gives red.
                    if (appCode <= 0 || code <= 0 || appCode < code) {
                        TextView tvVersion = findViewById(R.id.tvVersion);
                        tvVersion.setText("Version: " + appVersion);
                        tvVersion.setTextColor(Color.parseColor("#d60000"));
                        // Fades alpha from 1 to 0 over 600 ms, then reverses, repeating forever,
                        // so the label blinks.
                        Animation anim = new AlphaAnimation(1.00f, 0.00f);
                        anim.setDuration(600);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        tvVersion.startAnimation(anim);
                    } else {
                        TextView tvVersion = findViewById(R.id.tvVersion);
                        tvVersion.setText("Version: " + version);
                        tvVersion.setTextColor(Color.parseColor("#006600"));
                    }
                }
            } catch (JSONException ignored) {
                // A malformed reply turns the label red without changing its text.
                TextView tvVersion = findViewById(R.id.tvVersion);
                tvVersion.setTextColor(Color.parseColor("#d60000"));
            }
            // Hidden after both the OK and JSON-error outcomes; a non-OK status leaves the label
            // untouched but still hides the spinner.
            ProgressBar pbVersion = findViewById(R.id.pbVersion);
            pbVersion.setVisibility(View.GONE);
        }
    }

    /**
     * Tries the store app's market: link first; if starting it throws, falls back to the web page,
     * and a second failure is ignored.
     */
    public void openPlayStore(View view) {
        try {
            Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalmelix.hitec_for_teachers"));
            startActivity(playStore);
        } catch (Exception ignored) {
            try {
                Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalmelix.hitec_for_teachers"));
                startActivity(playStore);
            } catch (Exception ignored2) {
            }
        }
    }

    public void openSchoolWebsite(View view) {
        try {
            Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/"));
            startActivity(website);
        } catch (Exception ignored) {
        }
    }

    public void openWebsite(View view) {
        try {
            Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/"));
            startActivity(website);
        } catch (Exception ignored) {
        }
    }

    public void setupAccount(View view) {
        Intent intent = new Intent(getApplicationContext(), ResetPassword.class);
        startActivity(intent);
    }

    /**
     * Holds a ProgressBox from construction, shows it in onPreExecute and dismisses it at the end
     * of onPostExecute.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public LoginTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... params) {
            ContentValues postParams = new ContentValues();
            postParams.put("Username", params[0]);
            postParams.put("Password", params[1]);
            postParams.put("TokenId", fcmToken);
            // The username is committed before the server replies, so it is pre-filled next time
            // whatever the login result. commit writes synchronously, which is acceptable here
            // because this runs on the background thread.
            if(!params[0].equalsIgnoreCase("")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Username", params[0]);
                editor.commit();
            }
            return API.POST("login.php", postParams);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            // The login button is disabled to block a second submission; the failure branches
            // re-enable it, and success finishes the activity instead.
            Button btnUpdate = findViewById(R.id.btnLogin);
            btnUpdate.setEnabled(false);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jSon = new JSONObject(result);
                String status = jSon.getString("Status");
                if(status.equalsIgnoreCase("OK")) {
                    // Each of these keys is required: any one that is missing throws
                    // JSONException, which the catch below reports as the generic error. "Edit"
                    // alone is optional.
                    sUsername = jSon.getString("Username");
                    sGender = jSon.getString("Gender");
                    sAccountId = jSon.getString("AccountId");
                    sBlog = jSon.getString("Blog");
                    sEvents = jSon.getString("Events");
                    if(jSon.has("Edit")) {
                        sEdit = jSon.getString("Edit");
                    }

                    // Username is not written here because doInBackground already stored it.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("AccountId", sAccountId);
                    editor.putString("Gender", sGender);
                    editor.putString("Blog", sBlog);
                    editor.putString("Events", sEvents);
                    editor.putString("Edit", sEdit);
                    editor.putString("Name", jSon.getString("Name"));
                    editor.putString("EmployeeId", jSon.getString("EmployeeId"));
                    editor.putString("Department", jSon.getString("Department"));
                    editor.putString("Designation", jSon.getString("Designation"));
                    editor.putString("Picture", jSon.getString("Picture"));
                    editor.commit();

                    // The "Classes" array is stored as JSON text in classes.json through
                    // Common.writeFile.
                    Common.writeFile(getBaseContext(), "classes.json", jSon.getJSONArray("Classes").toString());

                    // Home receives the same tab this screen was opened or restored with.
                    Intent intent = new Intent(getApplicationContext(), Home.class);
                    intent.putExtra("Tab", tab);
                    startActivity(intent);
                    finish();
                } else {
                    EditText etUsername = findViewById(R.id.etUsername);
                    etUsername.requestFocus();

                    Button btnUpdate = findViewById(R.id.btnLogin);
                    btnUpdate.setEnabled(true);

                    // A non-OK status shows the server's own "Message" text in a red snackbar.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), jSon.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                    tvText.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            } catch (JSONException e) {
                Button btnUpdate = findViewById(R.id.btnLogin);
                btnUpdate.setEnabled(true);

                // JSON failures, including a missing key in the OK branch, show the fixed
                // ERROR_MSG instead of a server message.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), App.ERROR_MSG, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            // Reached after the success, failure and JSON-error paths alike, so the progress box
            // is closed in each.
            progressBox.dismiss();
        }
    }
}
