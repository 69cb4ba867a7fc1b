package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Test helper: starts the app as its launcher does and reads what reaches the script bridge. */
public final class AppHost {

    private AppHost() {}

    /**
     * Frames stop moving the clock, or the splash's frame callback would keep the main looper
     * busy for ever.
     */
    public static AppActivity launch() {
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(AppActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** One draw of the view into a bitmap of its size. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts that one draw of the view writes, each with a copy of its paint. */
    public static Map<String, Paint> drawnTexts(View view) {
        final Map<String, Paint> texts = new LinkedHashMap<>();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.put(text, new Paint(paint));
            }
        });
        return texts;
    }

    /**
     * Every script text that reached the bridge so far, runs queued for the GL thread first. The
     * clock moves on a frame, since the splash's redraws hold the queue until the next frame.
     */
    public static String scripts() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /**
     * Waits (moving the clock on in small steps) until the script function fn is called, and
     * returns the string it gets, unescaped as the script engine reads it.
     */
    public static String awaitCall(String fn) throws InterruptedException {
        String head = "if (typeof " + fn + " === 'function') " + fn + "('";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
                if (item.msg.startsWith(head) && item.msg.endsWith("');")) {
                    return unescape(item.msg.substring(head.length(), item.msg.length() - 3));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no call of " + fn + " in: " + scripts());
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') c = '\n';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
