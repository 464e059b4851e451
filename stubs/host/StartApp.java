// The start of the app here, standing in for its host: Robolectric is the Android runtime. It
// starts the school server replacement on loopback, points the app at it, launches the launcher
// activity Splash, lets its 4 s pass and shows App, the login screen, saving a screenshot of it
// to target/start-screen.png. Run it with the README's start command.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalmelix.hitec_for_teachers.App;
import com.zalmelix.hitec_for_teachers.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        SchoolServer server = new SchoolServer(new File("stubs/server/school.json"));
        System.setProperty("api.server", server.start());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA);

        Splash splash = Robolectric.buildActivity(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        App app = Robolectric.buildActivity(App.class, next).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App is showing " + app.getClass().getSimpleName() + " with the server at " + server.base()
                + "; screenshot: target/start-screen.png");
        server.stop();
    }
}
