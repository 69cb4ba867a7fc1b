/*
 * Checks and requests the record-audio runtime permission through the activity that
 * AppActivity.ctx() returns; before any activity exists the check answers false and the request
 * does nothing.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 运行时权限（API 23+）：录音。
 */
public class PermissionMgr {

    public static final int REQUEST_RECORD_AUDIO = 1001;

    public static boolean checkRecordAudioPermission() {
        Context ctx = AppActivity.ctx();
        return ctx != null && ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestRecordAudioPermission() {
        Activity activity = (Activity) AppActivity.ctx();
        if (activity == null) return;
        // The result arrives later through the activity rather than here, so callers must check
        // the permission again afterwards.
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }
}
