/*
 * Lets the signed-in user change their password. The Save button checks the three fields in order
 * and stops at the first one that fails, marking it with an error. Once all pass, it hides the
 * keyboard and, when online, starts PasswordChangeTask with the current and new passwords. The
 * task disables Save and shows a progress box, then posts the change to update-password.php off
 * the main thread. Back on the main thread it shows the server's Message and clears the fields on
 * success. vRoot is kept so the click handler and the task can reach the views.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSettings extends Fragment {

    /**
     * Root of the inflated layout, set in onCreateView. The click handler and PasswordChangeTask
     * both look up views through it long after onCreateView returns.
     */
    public View vRoot;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        vRoot = inflater.inflate(R.layout.home_settings, container, false);


        Button btnSave = vRoot.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Views are looked up again on every click rather than kept in fields.
                TextInputLayout tilCurrentPassword = vRoot.findViewById(R.id.tilCurrentPasword);
                EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                TextInputLayout tilNewPassword = vRoot.findViewById(R.id.tilNewPassword);
                EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword);
                TextInputLayout tilConfirmPassword = vRoot.findViewById(R.id.tilConfirmPassword);
                EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword);

                // All three values are trimmed, so spaces around a password are neither counted
                // nor sent. For example, "  abc  " has length 3 and fails the check below.
                String sCurrentPassword = etCurrentPassword.getText().toString().trim();
                String sNewPassword = etNewPassword.getText().toString().trim();
                String sConfirmPassword = etConfirmPassword.getText().toString().trim();

                // Each field needs at least 5 characters after trimming. The first field that
                // fails gets the error and the focus, and the return leaves later fields
                // unchecked.
                if (sCurrentPassword.length() < 5)
                {
                    tilCurrentPassword.setErrorEnabled(true);
                    tilCurrentPassword.setError("Please provide a valid Current Password");
                    etCurrentPassword.requestFocus();
                    return;
                }
                else
                {
                    // A field that passes has any error from an earlier attempt cleared.
                    tilCurrentPassword.setErrorEnabled(false);
                    tilCurrentPassword.setError("");
                }
                if (sNewPassword.length() < 5)
                {
                    tilNewPassword.setErrorEnabled(true);
                    tilNewPassword.setError("Invalid New Password, please enter a valid Password");
                    etNewPassword.requestFocus();
                    return;
                }
                else
                {
                    tilNewPassword.setErrorEnabled(false);
                    tilNewPassword.setError("");
                }
                // The comparison ignores case, so current "abcde" and new "ABCDE" count as the
                // same. Both new fields are then emptied so the user retypes them.
                if (sNewPassword.equalsIgnoreCase(sCurrentPassword))
                {
                    tilNewPassword.setErrorEnabled(true);
                    tilNewPassword.setError("The Current and New Passwords cannot be same");
                    etNewPassword.setText("");
                    etConfirmPassword.setText("");
                    etNewPassword.requestFocus();
                    return;
                }
                else
                {
                    tilNewPassword.setErrorEnabled(false);
                    tilNewPassword.setError("");
                }
                // The confirmation must be at least 5 characters and match the new password
                // exactly, case included.
                if (sConfirmPassword.length() < 5 || !sNewPassword.equals(sConfirmPassword))
                {
                    tilConfirmPassword.setErrorEnabled(true);
                    tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
                    etConfirmPassword.requestFocus();
                    return;
                }
                else
                {
                    tilConfirmPassword.setErrorEnabled(false);
                    tilConfirmPassword.setError("");
                }

                //----- update password ------------------------------
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the offline snackbar or the progress box appears.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // When offline, no request is sent and the fields keep their text.
                if (Common.isOffline(getContext()))
                {
                    final Snackbar objSnackbar;
                    objSnackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));  // change Snackbar's background color
                    TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);  // change Snackbar text color
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();
                }
                else
                {
                    // Argument order matters: doInBackground reads index 0 as the old password and
                    // index 1 as the new one.
                    new PasswordChangeTask(getContext()).execute(sCurrentPassword, sNewPassword);
                }
            }
        });

        return vRoot;
    }

    /**
     * A new task is built for each valid click, because an AsyncTask instance runs only once. Its
     * Context is used only to set up the progress box.
     */
    public class PasswordChangeTask extends AsyncTask<String, Void, String> {

        public final ProgressBox progressBox;

        public PasswordChangeTask(Context context) {
            this.progressBox = ProgressBox.setup(context);
        }

        /**
         * Builds form fields from the account id and username held in App plus the two passwords.
         * It returns the text from API.POST for onPostExecute to parse.
         */
        @Override
        public String doInBackground(String... sPassword) {
            ContentValues postParams = new ContentValues();
            postParams.put("AccountId", App.sAccountId);
            postParams.put("Username", App.sUsername);
            postParams.put("OldPassword", sPassword[0]);
            postParams.put("NewPassword", sPassword[1]);
            return API.POST("update-password.php", postParams);
        }

        /**
         * Runs on the main thread before doInBackground. Disabling Save prevents a second request
         * while this one is pending, and each branch of onPostExecute enables it again.
         */
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressBox.show();
            Button btnSave = vRoot.findViewById(R.id.btnSave);
            btnSave.setEnabled(false);
        }

        /**
         * The reply is read as JSON with "Status" and "Message". A Status of "OK", in any letter
         * case, counts as success.
         */
        @Override
        public void onPostExecute(String result) {
            try
            {
                JSONObject joResponse = new JSONObject(result);
                if (joResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    // On success all three fields are cleared. The view's context stays when the
                    // user has left the screen before the reply.
                    Toast.makeText(vRoot.getContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
                    EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                    etCurrentPassword.setText("");
                    EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword);
                    etNewPassword.setText("");
                    EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword);
                    etConfirmPassword.setText("");
                    Button btnSave = vRoot.findViewById(R.id.btnSave);
                    btnSave.setEnabled(true);
                }
                else
                {
                    // When the server refuses, its Message appears in red, the fields keep their
                    // text, and focus returns to the current password so the user can correct it.
                    final Snackbar objSnackbar;
                    objSnackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), joResponse.getString("Message"), Snackbar.LENGTH_LONG);
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));  // change Snackbar's background color
                    TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);  // change Snackbar text color
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();
                    Button btnSave = vRoot.findViewById(R.id.btnSave);
                    btnSave.setEnabled(true);
                    EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                    etCurrentPassword.requestFocus();
                }
            }
            catch (JSONException e)
            {
                // Text that is not JSON, or that lacks Status or Message, ends here with a generic
                // retry message.
                Button btnSave = vRoot.findViewById(R.id.btnSave);
                btnSave.setEnabled(true);
                final Snackbar objSnackbar;
                objSnackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));  // change Snackbar's background color
                TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);  // change Snackbar text color
                tv.setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }

            // The progress box is closed after whichever branch ran.
            progressBox.dismiss();
        }
    }
}
