/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper, which is not part of this project: only the
 * member that the app calls. No GL thread runs here, so the main looper takes its place.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {

    /** Queues the runnable and returns at once; it runs later on the main looper. */
    public static void runOnGLThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
