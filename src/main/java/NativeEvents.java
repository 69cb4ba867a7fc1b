/*
 * Connects the Cocos2d-x JavaScript runtime to Android. Clipboard reads and writes are passed
 * straight to AppActivity. sendToJs builds a call to a global JS function and evaluates it on the
 * GL thread, and the call is skipped when that name is not a function.
 */
import android.util.Log;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Java → JS 事件回调 + 剪贴板读取。
 */
public class NativeEvents {

    private static final String TAG = "VvNativeEvents";

    public static void copyToClipboard(String text) {
        AppActivity.setClipboard(text);
    }

    public static String getTextFromClipboard() {
        return AppActivity.getClipboard();
    }

    /**
     * 给 JS 发送一个事件，调用 JS 的全局函数。
     * @param eventName  JS 全局函数名
     * @param data       携带的字符串（可为 null）
     */
    public static void sendToJs(final String eventName, final String data) {
        // The work is queued with runOnGLThread, so sendToJs returns before the script runs, and
        // any failure is only logged.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Backslashes are doubled first so that the backslashes added later are not
                    // doubled again; for example a'b<newline>c becomes a\'b\nc inside the quotes,
                    // carriage returns are dropped, and null data becomes an empty string.
                    String safe = data == null ? "" : data.replace("\\", "\\\\")
                                                          .replace("'", "\\'")
                                                          .replace("\n", "\\n")
                                                          .replace("\r", "");
                    String js = "if (typeof " + eventName + " === 'function') "
                              + eventName + "('" + safe + "');";
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Throwable t) {
                    Log.e(TAG, "sendToJs fail", t);
                }
            }
        });
    }
}
