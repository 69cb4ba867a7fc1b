/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge, which is not part of this
 * project: only the member that the app calls. No script engine runs here, so the script text is
 * written to the log under TAG instead of being evaluated.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJsBridge";

    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
