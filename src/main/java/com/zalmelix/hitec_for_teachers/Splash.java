/*
 * Shows the splash layout, turns on Crashlytics collection and sets window flags so the screen
 * wakes and appears over the lock screen. After a fixed delay it starts the App activity and
 * closes itself.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Splash extends Activity {

    /**
     * Built with no looper argument while the activity is created on the main thread, so the
     * delayed callback runs on that thread and can start activities.
     */
    public Handler hDelay = new Handler();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // App starts after 4000 ms. Calling finish() right after startActivity removes the splash
        // from the back stack, so pressing back in App does not return here.
        hDelay.postDelayed(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(getApplicationContext(), App.class);
                startActivity(intent);
                finish();
            }
        }, 4000);
    }

    // A splash left before its four seconds end opens nothing.
    @Override public void onDestroy() {
        super.onDestroy();
        hDelay.removeCallbacksAndMessages(null);
    }
}
