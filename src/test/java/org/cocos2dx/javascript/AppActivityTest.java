/*
 * Checks the launched app as a whole: the launcher intent resolves to AppActivity, the theme gives
 * the splash drawable as window background and no action bar, the content is an animating
 * VvSplashView whose tagline follows the saved language, and VersionUtil reports the manifest's
 * version name. Native graphics mode gives the bitmaps real pixels for the colour count and frame
 * comparison.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.obtarex.app.R;
import com.obtarex.app.VvSplashView;

import org.cocos2dx.javascript.util.VersionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {

    @Test
    public void startShowsTheAnimatedSplashInTheAppTheme() {
        // Saved language es, checked below through the Spanish tagline.
        RuntimeEnvironment.getApplication().getSharedPreferences("obtarex_native_kv", Context.MODE_PRIVATE)
                .edit().putString("obtarex_lang", "es").commit();
        AppActivity activity = AppHost.launch();
        assertEquals(AppActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());

        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.drawable.launch_splash, background.resourceId);
        assertNull(activity.getActionBar());

        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof VvSplashView);
        // 400 ms passes the entrance, so the first frame shows its full content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Bitmap first = AppHost.draw(content);
        // More than 100 distinct colours in a 4-pixel grid sample rules out a flat fill.
        assertTrue(countColours(first) > 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 300 ms later the drawing differs, so the splash keeps animating after its entrance.
        assertFalse(first.sameAs(AppHost.draw(content)));

        Map<String, Paint> texts = AppHost.drawnTexts(content);
        assertTrue(texts.containsKey("JUEGO LIMPIO · PÓKER GLOBAL"));
        // The V glyph's typeface is not the same object as a plain bold sans serif.
        assertNotSame(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD), texts.get("V").getTypeface());
    }

    @Test
    public void clientVersionIsTheManifestVersionName() {
        AppHost.launch();
        assertEquals("1.0.0", VersionUtil.getClientVersion());
    }

    private static int countColours(Bitmap bitmap) {
        Set<Integer> colours = new HashSet<>();
        // Every fourth pixel in each direction keeps the count quick; it samples rather than reads
        // the whole image.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) colours.add(bitmap.getPixel(x, y));
        }
        return colours.size();
    }
}
