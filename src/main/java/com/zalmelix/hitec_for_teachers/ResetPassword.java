/*
 * Walks a user through a password reset in three server requests, each started by a button handler
 * that checks the input and the connection and then runs an AsyncTask. The first task sends
 * gender, CNIC, mobile number and the Firebase instance token, and keeps the code the server
 * returns. The second task sends the typed PIN with that code. The third sends the new password
 * and then saves the username locally. The fields sGender, sMobileNo and sCode carry values from
 * one step to the next, so the steps must run in order, and iStep records which panel is shown so
 * the back key can return from PIN entry to the account form.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends Activity {

    /**
     * Response snackbars are anchored here, while the validation and offline snackbars use
     * svContents instead.
     */
    private CoordinatorLayout contentLayout;

    /**
     * Set later by the instance-ID listener in onCreate, so a PIN request sent before that
     * listener fires still carries the initial value.
     */
    private String token = "";

    /**
     * 2 means the account form is shown, 3 the PIN panel and 4 the password panel; only
     * onBackPressed reads it, and it handles only step 3 specially.
     */
    public int iStep = 2;
    /**
     * The tasks fill these and the later tasks read them; the locals with the same names in
     * generatePin do not touch them.
     */
    public String sGender = "", sCnicNo = "", sMobileNo = "", sCode = "";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.reset_password);

        if (Common.isOffline(this)) {
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
            finish();
        }
        // The token is only read when GeneratePinTask builds its request, so it is fetched here
        // while the user is still filling in the form.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                token = instanceIdResult.getToken();
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The selected label itself is posted as the gender, so these strings are what the server
        // receives.
        String[] itemLabels = new String[] {"Male", "Female"};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_home, itemLabels);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item_home);
        Spinner spinnerGender = findViewById(R.id.spnrGender);
        spinnerGender.setAdapter(spinnerAdapter);

        contentLayout = findViewById(R.id.clContent);
    }

    /**
     * Click handler for the account step. It checks CNIC and mobile number, stops if offline or if
     * today's attempt limit for this number is reached, and then starts GeneratePinTask with
     * gender, CNIC and mobile in the order doInBackground reads params.
     */
    public void generatePin(View view) {

        Spinner spnrGender = findViewById(R.id.spnrGender);
        TextInputLayout tilCnicNo = findViewById(R.id.tilCnicNo);
        EditText etCnicNo = findViewById(R.id.etCnicNo);
        TextInputLayout tilMobileNo = findViewById(R.id.tilMobileNo);
        EditText etMobileNo = findViewById(R.id.etMobileNo);

        // These locals shadow the fields of the same names; the fields are only assigned once
        // GeneratePinTask runs.
        String sGender = spnrGender.getSelectedItem().toString(), sCnicNo = etCnicNo.getText().toString().trim(), sMobileNo = etMobileNo.getText().toString().trim();

        // Only the length is checked, after trimming, so any 13 or more characters pass.
        if (sCnicNo.length() < 13) {
            tilCnicNo.setErrorEnabled(true);
            tilCnicNo.setError("Please enter your valid CNIC Number");
            etCnicNo.requestFocus();
            return;
        } else {
            tilCnicNo.setErrorEnabled(false);
            tilCnicNo.setError("");
        }

        // Both rules must hold: a 10-character entry starting with 03 is rejected, and so is an
        // 11-character entry starting with 04.
        if ((sMobileNo.length() < 11) || (!sMobileNo.startsWith("03"))) {
            tilMobileNo.setErrorEnabled(true);
            tilMobileNo.setError("Please enter your valid Mobile Number");
            etMobileNo.requestFocus();
            return;
        } else {
            tilMobileNo.setErrorEnabled(false);
            tilMobileNo.setError("");
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (Common.isOffline(this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        // The key joins the formatted current date with the mobile number, so the attempt count is
        // kept per number per day and a new date starts again from 0.
        DateFormat dFormat = new SimpleDateFormat("dd-MM-yyyyy");
        String cDate = dFormat.format(new java.util.Date());

        SharedPreferences sPrefs = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);

        // A missing key reads as 0. GeneratePinTask raises the counter before it sends its
        // request, so failed requests count too: after five tasks for one number on one day this
        // reads 5, and the sixth tap is refused.
        int iPinGenerated = sPrefs.getInt((cDate + "-" + sMobileNo), 0);
        if (iPinGenerated >= 5) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "You cannot re-try more, please contact school office.", Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorAccent));
            TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        new GeneratePinTask(this).execute(sGender, sCnicNo, sMobileNo);
    }

    /**
     * Sends the PIN request. The constructor runs where the task is created, which is the click
     * handler, so the progress dialog it builds can be shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    public class GeneratePinTask extends AsyncTask<String, Void, String> {
        private final ProgressBox progressBox;

        public GeneratePinTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }
        @Override public String doInBackground(String... params) {
            DateFormat dFormat = new SimpleDateFormat("dd-MM-yyyyy");
            String cDate = dFormat.format(new java.util.Date());

            SharedPreferences sPrefs = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sPrefs.edit();
            // Uses the same key format as the check in generatePin; commit writes synchronously
            // before the request, so the raised count is stored even if the request then fails.
            int iPinGenerated = sPrefs.getInt((cDate + "-" + params[2]), 0);
            prefEditor.putInt((cDate + "-" + params[2]), (iPinGenerated + 1));
            prefEditor.commit();

            ContentValues values = new ContentValues();

            values.put("Gender", params[0]);
            values.put("CnicNo", params[1]);
            values.put("MobileNo", params[2]);

            values.put("TokenId", token);

            // These are copied into the activity fields so that VerifyPinTask and
            // ResetPasswordTask post the same gender and mobile number.
            sGender = params[0];
            sCnicNo = params[1];
            sMobileNo = params[2];

            return API.POST("generate-account-pin-code.php", values);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            // Disabled while the request runs so a second tap cannot start another task. The error
            // paths enable it again, but success leaves it disabled until onBackPressed.
            findViewById(R.id.btnGenerate).setEnabled(false);
        }

        @Override public void onPostExecute(String result) {
            try {
                // A response that is not JSON, or has no Status field (or no Message field on
                // failure), throws JSONException and goes to the catch block.
                JSONObject jsonObject = new JSONObject(result);
                String sStatus = jsonObject.getString("Status");

                if (sStatus.equalsIgnoreCase("OK")) {
                    // Kept for VerifyPinTask, which posts it back along with the PIN.
                    sCode = jsonObject.getString("Code");

                    findViewById(R.id.llAccount).setVisibility(View.GONE);
                    findViewById(R.id.llVerify).setVisibility(View.VISIBLE);

                    iStep = 3;
                } else {
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                    tvText.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    // The button is enabled again and focus moves to CNIC so the user can correct
                    // the input and resend; each resend counts toward the daily limit.
                    findViewById(R.id.btnGenerate).setEnabled(true);
                    findViewById(R.id.etCnicNo).requestFocus();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnGenerate).setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            // Runs after each of the success, failure and parse-error paths, so the dialog closes
            // in all three.
            progressBox.dismiss();
        }
    }

    /**
     * Click handler for the PIN step. It needs at least 6 characters after trimming and a
     * connection, then passes the PIN to VerifyPinTask, which adds the mobile number, gender and
     * code kept from the previous step.
     */
    public void verifyPin(View view) {
        TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
        EditText etPinCode = findViewById(R.id.etPinCode);

        String sPinCode = etPinCode.getText().toString().trim();

        if (sPinCode.length() < 6) {
            tilPinCode.setErrorEnabled(true);
            tilPinCode.setError("Please enter the correct PIN Code");
            etPinCode.requestFocus();
            return;
        } else {
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (Common.isOffline(this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        new VerifyPinTask(this).execute(sPinCode);
    }

    public class VerifyPinTask extends AsyncTask<String, Void, String> {
        private final ProgressBox progressBox;

        public VerifyPinTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }
        @Override public String doInBackground(String... params) {
            // Clears the stored notification title and message before the request is sent,
            // whatever the outcome.
            SharedPreferences.Editor prefEditor = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).edit();
            prefEditor.putString("NotificationTitle", "");
            prefEditor.putString("NotificationMessage", "");
            prefEditor.commit();

            ContentValues values = new ContentValues();

            values.put("PinCode", params[0]);
            // These come from the fields GeneratePinTask filled, so this request depends on that
            // step having run.
            values.put("MobileNo", sMobileNo);
            values.put("Gender", sGender);
            values.put("Code", sCode);

            return API.POST("verify-account-pin-code.php", values);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            findViewById(R.id.btnVerify).setEnabled(false);
        }

        @Override public void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String sStatus = jsonObject.getString("Status");

                if (sStatus.equalsIgnoreCase("OK")) {
                    findViewById(R.id.llAccount).setVisibility(View.GONE);
                    findViewById(R.id.llVerify).setVisibility(View.GONE);
                    // The username field is prefilled with the mobile number, which is also the
                    // value ResetPasswordTask saves as the username.
                    findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.etUsername)).setText(sMobileNo);

                    // At step 4 onBackPressed uses the default behaviour, which closes the
                    // activity instead of going back to the PIN panel.
                    iStep = 4;
                } else {
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                    tvText.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    findViewById(R.id.btnVerify).setEnabled(true);
                    // Focus returns to the PIN field while sCode stays as it was, so a retry posts
                    // the same code again.
                    findViewById(R.id.etPinCode).requestFocus();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnVerify).setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            progressBox.dismiss();
        }
    }

    /**
     * Click handler for the password step. Both entries are trimmed, so " abcde" and "abcde" count
     * as a match. The password needs at least 5 characters and the confirmation must equal it, and
     * only the password is passed to ResetPasswordTask.
     */
    public void setupPassword(View view) {
        TextInputLayout tilPassword = findViewById(R.id.tilPassword), tilConfirm = findViewById(R.id.tilConfirmPassword);
        EditText etPassword = findViewById(R.id.etPassword), etConfirm = findViewById(R.id.etConfirmPassword);

        String sPassword = etPassword.getText().toString().trim(), sConfirm = etConfirm.getText().toString().trim();

        if (sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("The Password length should be minimum 5 characters");
            etPassword.requestFocus();
            return;
        } else {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");
        }

        if ((sConfirm.length() < 5) || !(sPassword.equals(sConfirm))) {
            tilConfirm.setErrorEnabled(true);
            tilConfirm.setError("Invalid Password, please re-type your password to confirm");
            etConfirm.requestFocus();
            return;
        } else {
            tilConfirm.setErrorEnabled(false);
            tilConfirm.setError("");
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // When offline, this step shows both a toast and a snackbar, unlike the other two steps.
        if (Common.isOffline(this)) {
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
            tvText.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        new ResetPasswordTask(this).execute(sPassword);
    }

    public class ResetPasswordTask extends AsyncTask<String, Void, String> {
        private final ProgressBox progressBox;

        public ResetPasswordTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }
        /**
         * The account is identified only by the gender and mobile number kept from the first step.
         */
        @Override public String doInBackground(String... params) {
            ContentValues values = new ContentValues();

            values.put("Gender", sGender);
            values.put("MobileNo", sMobileNo);
            values.put("Password", params[0]);

            return API.POST("reset-password.php", values);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            findViewById(R.id.btnPassword).setEnabled(false);
        }

        @Override public void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);

                String sStatus = jsonObject.getString("Status");

                if (sStatus.equalsIgnoreCase("OK")) {
                    // The identity is saved in preferences so it survives a restart, and copied
                    // into the App statics for the running process.
                    SharedPreferences.Editor prefEditor = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).edit();
                    prefEditor.putString("Gender", sGender);
                    prefEditor.putString("Username", sMobileNo);
                    prefEditor.commit();

                    App.sGender = sGender;
                    App.sUsername = sMobileNo;

                    // finish() only asks for the activity to close, so the toast below is still
                    // shown.
                    finish();

                    Toast.makeText(getBaseContext(), "Your Account Password has been Reset successfully", Toast.LENGTH_LONG).show();
                } else {
                    Snackbar snackbar = Snackbar.make(contentLayout, jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                    tvText.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    findViewById(R.id.btnPassword).setEnabled(true);
                    // Focus goes back to the password field with both entries left in place for
                    // editing.
                    findViewById(R.id.etPassword).requestFocus();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnPassword).setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvText = snackbar.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            progressBox.dismiss();
        }
    }

    /**
     * At step 3 the back key returns to the account form, clearing the PIN field and its error and
     * enabling the generate button that a successful request left disabled; at steps 2 and 4 it
     * closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (iStep == 3) {
            findViewById(R.id.llAccount).setVisibility(View.VISIBLE);
            findViewById(R.id.llVerify).setVisibility(View.GONE);
            ((TextInputLayout) findViewById(R.id.tilPinCode)).setErrorEnabled(false);
            ((TextInputLayout) findViewById(R.id.tilPinCode)).setError("");
            ((TextView) findViewById(R.id.etPinCode)).setText("");
            findViewById(R.id.btnGenerate).setEnabled(true);

            iStep = 2;
        } else {
            super.onBackPressed();
        }
    }
}
