package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obtarex.app.VvSplashView;

/**
 * 启动 Activity：持有当前实例供 JS 桥调用的静态方法使用（剪贴板、版本号、回调）。
 */
public class AppActivity extends Activity {

    private static final String TAG = "AppActivity";

    private static AppActivity sActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // The engine's game view is not part of this project, so the splash is the screen.
        setContentView(new VvSplashView(this));
    }

    /** The running activity, or null before the first onCreate. */
    public static Context ctx() {
        return sActivity;
    }

    public static void setClipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        } catch (Throwable t) {
            Log.e(TAG, "setClipboard fail", t);
        }
    }

    /** Plain text of the primary clip; "" when the clipboard holds none. */
    public static String getClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence text = clip.getItemAt(0).coerceToText(sActivity);
                if (text != null) return text.toString();
            }
        } catch (Throwable t) {
            Log.e(TAG, "getClipboard fail", t);
        }
        return "";
    }

    /** The manifest's versionName; "" when it cannot be read. */
    public static String getVersion() {
        try {
            return sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            Log.e(TAG, "getVersion fail", t);
            return "";
        }
    }

    /**
     * Calls the script function that callbackId names with json as its one string argument, on the
     * GL thread, guarded and escaped by NativeEvents.sendToJs. NativeEvents sits in the default
     * package, which a named package cannot import, so it is reached by name as the scripts do.
     */
    public static void invokeHmfCallback(String callbackId, String json) {
        try {
            Class.forName("NativeEvents").getMethod("sendToJs", String.class, String.class)
                    .invoke(null, callbackId, json);
        } catch (Throwable t) {
            Log.e(TAG, "invokeHmfCallback fail", t);
        }
    }
}
