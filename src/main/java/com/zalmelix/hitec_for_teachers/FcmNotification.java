package com.zalmelix.hitec_for_teachers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the notification title and message stored in AppInfo, then clears both so the next resume
 * of App or Home does not open it again.
 */
public class FcmNotification extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        SharedPreferences prefs = getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvTitle)).setText(prefs.getString("NotificationTitle", ""));
        ((TextView) findViewById(R.id.tvMessage)).setText(prefs.getString("NotificationMessage", ""));

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NotificationTitle", "");
        editor.putString("NotificationMessage", "");
        editor.commit();
    }
}
