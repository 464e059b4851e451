/*
 * Exercises the PIN and new-password screen, reached from the login screen's "Set up account" or
 * "Forgot Password" action. It reads the PIN that the stub server recorded in `sentMessages`. The
 * tests check the client-side validation order, the server's error messages, back navigation
 * between steps and the daily try limit. A successful run ends by logging in with the new
 * password.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The PIN and password flow, reached by "Forgot Password" and "Set up account". */
public class ResetPasswordTest extends JobTestBase {
    static final String CNIC = "3520112345671";

    ResetPassword open(boolean newAccount) {
        App login = start(App.class, new Intent(app, App.class));
        // `true` opens the screen through account setup, and `false` through forgotten password.
        if (newAccount) login.setupAccount(null); else login.forgotPassword(null);
        Intent intent = next(login);
        assertEquals(ResetPassword.class.getName(), intent.getComponent().getClassName());
        return start(ResetPassword.class, intent);
    }

    String lastPin() {
        String sms = server.sentMessages.get(server.sentMessages.size() - 1);
        // Takes the last six characters of the latest recorded message, so the message must end
        // with the six-digit PIN.
        return sms.substring(sms.length() - 6);
    }

    @Test
    public void pinVerifiesAndTheNewPasswordLogsIn() {
        ResetPassword reset = open(true);
        type(reset, R.id.etCnicNo, CNIC);
        type(reset, R.id.etMobileNo, USERNAME);
        reset.generatePin(reset.findViewById(R.id.btnGenerate));
        // The verify section appears only after the server accepts the CNIC and mobile number and
        // sends a PIN.
        waitFor(() -> shown(reset.findViewById(R.id.llVerify)));

        type(reset, R.id.etPinCode, lastPin());
        reset.verifyPin(reset.findViewById(R.id.btnVerify));
        waitFor(() -> shown(reset.findViewById(R.id.llPassword)));
        // After verification, the username field is filled with the mobile number.
        assertEquals(USERNAME, ((EditText) reset.findViewById(R.id.etUsername)).getText().toString());

        type(reset, R.id.etPassword, "fresh5");
        type(reset, R.id.etConfirmPassword, "fresh5");
        reset.setupPassword(reset.findViewById(R.id.btnPassword));
        waitFor(reset::isFinishing);
        // Finishing stores the account's gender in the APP_INFO preferences.
        assertEquals("Male", app.getSharedPreferences(App.APP_INFO, 0).getString("Gender", ""));

        // The new password then works on the real login screen.
        Home home = login(USERNAME, "fresh5");
        assertFalse(home.isFinishing());
    }

    @Test
    public void inputsAreCheckedInOrder() {
        ResetPassword reset = open(false);
        type(reset, R.id.etCnicNo, "35201");
        reset.generatePin(reset.findViewById(R.id.btnGenerate));
        // Each step is checked before anything is sent. A short CNIC is rejected first with an
        // error on its own field.
        assertEquals("Please enter your valid CNIC Number", ((TextInputLayout) reset.findViewById(R.id.tilCnicNo)).getError());

        type(reset, R.id.etCnicNo, CNIC);
        type(reset, R.id.etMobileNo, "04001234567");
        reset.generatePin(reset.findViewById(R.id.btnGenerate));
        // A valid CNIC with a mobile number in the wrong form fails at the mobile field.
        assertEquals("Please enter your valid Mobile Number", ((TextInputLayout) reset.findViewById(R.id.tilMobileNo)).getError());
        // Neither check reached the server, so no PIN message was sent.
        assertTrue(server.sentMessages.isEmpty());

        type(reset, R.id.etPinCode, "12345");
        reset.verifyPin(reset.findViewById(R.id.btnVerify));
        // A five-digit PIN is rejected before it is sent.
        assertEquals("Please enter the correct PIN Code", ((TextInputLayout) reset.findViewById(R.id.tilPinCode)).getError());

        type(reset, R.id.etPassword, "abcde");
        type(reset, R.id.etConfirmPassword, "abcdf");
        reset.setupPassword(reset.findViewById(R.id.btnPassword));
        // Passwords that differ put the error on the confirm field.
        assertEquals("Invalid Password, please re-type your password to confirm", ((TextInputLayout) reset.findViewById(R.id.tilConfirmPassword)).getError());
    }

    @Test
    public void wrongDetailsAndWrongPinShowServerMessagesAndBackStepsBack() {
        ResetPassword reset = open(false);
        type(reset, R.id.etCnicNo, "3520100000000");
        type(reset, R.id.etMobileNo, USERNAME);
        reset.generatePin(reset.findViewById(R.id.btnGenerate));
        // An unknown CNIC and mobile pair is refused by the server, and its message appears in a
        // snackbar.
        waitFor(() -> snackbar(reset).equals("No account matches this CNIC and Mobile Number"));

        type(reset, R.id.etCnicNo, CNIC);
        reset.generatePin(reset.findViewById(R.id.btnGenerate));
        waitFor(() -> shown(reset.findViewById(R.id.llVerify)));
        // Picks a six-digit code that differs from the PIN that was sent.
        String wrong = lastPin().equals("000000") ? "111111" : "000000";
        type(reset, R.id.etPinCode, wrong);
        reset.verifyPin(reset.findViewById(R.id.btnVerify));
        waitFor(() -> snackbar(reset).equals("Invalid PIN Code, please re-try"));

        // Back returns from the verify step to the account step and re-enables Generate, without
        // closing the screen.
        reset.onBackPressed();
        assertTrue(shown(reset.findViewById(R.id.llAccount)));
        assertFalse(shown(reset.findViewById(R.id.llVerify)));
        assertTrue(reset.findViewById(R.id.btnGenerate).isEnabled());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void sixthTryOfTheDayIsRefused() {
        String today = new SimpleDateFormat("dd-MM-yyyyy").format(new Date());
        // Stores a count of 5 under a key built from today's date and the username, so that the
        // request below is refused before any PIN is sent.
        app.getSharedPreferences(App.APP_INFO, 0).edit().putInt(today + "-" + USERNAME, 5).commit();
        ResetPassword reset = open(false);
        type(reset, R.id.etCnicNo, CNIC);
        type(reset, R.id.etMobileNo, USERNAME);
        reset.generatePin(reset.findViewById(R.id.btnGenerate));
        waitFor(() -> snackbar(reset).equals("You cannot re-try more, please contact school office."));
        assertTrue(server.sentMessages.isEmpty());
    }
}
