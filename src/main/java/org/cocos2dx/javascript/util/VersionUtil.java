/*
 * Exposes the client version by delegating to AppActivity's static getter.
 */
package org.cocos2dx.javascript.util;

import org.cocos2dx.javascript.AppActivity;

public class VersionUtil {
    public static String getClientVersion() {
        // Returns AppActivity's value unchanged, with no caching or formatting.
        return AppActivity.getVersion();
    }
}
