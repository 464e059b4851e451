package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

public class SplashLoginTest extends JobTestBase {

    @Test
    public void splashOpensLoginAfterFourSeconds() {
        Splash splash = start(Splash.class, new Intent(app, Splash.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(App.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginOpensHomeWithProfile() {
        Home home = login(USERNAME, PASSWORD);
        TextView name = home.navigationView.getHeaderView(0).findViewById(R.id.tvEmployeeName);
        assertEquals("Ahmed Raza", name.getText().toString());
        assertTrue(Common.readFile(app, "classes.json").contains("Class 5"));
    }
}
