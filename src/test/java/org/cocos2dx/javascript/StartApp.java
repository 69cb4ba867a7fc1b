package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, not a test: launches the app as the launcher intent does,
 * lets it run a moment and writes what the screen shows to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppActivity activity = AppHost.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Bitmap bitmap = AppHost.draw(activity.getWindow().getDecorView());
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + activity.getTitle() + " wrote target/screen.png");
    }
}
