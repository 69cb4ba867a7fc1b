/*
 * Checks VvVoiceManager's recording flow against a shadowed MediaRecorder whose start writes a
 * 3000-byte clip: prepareRecord asks for the permission until it is granted, finishRecord answers
 * the named callback with the Base64 clip, duration, extension and error code, and short, missing
 * or cancelled recordings answer empty with code -1. Leftover vv_voice_ files in the cache
 * directory are checked for, and releaseAll runs after each test.
 */
package com.obtarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.util.Base64;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VvVoiceManagerTest.Microphone.class)
public class VvVoiceManagerTest {

    /**
     * Filled with 7 on each start; the expected Base64 is computed from this same array.
     */
    private static final byte[] CLIP = new byte[3000];

    /** Stands in for the microphone: a started recorder's file holds CLIP. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            Arrays.fill(CLIP, (byte) 7);
            // getOutputPath is the file set on the recorder, so the clip lands where the manager
            // later reads it.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(CLIP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private AppActivity mActivity;

    @Before
    public void start() {
        mActivity = AppHost.launch();
    }

    @After
    public void release() {
        VvVoiceManager.releaseAll();
    }

    @Test
    public void recordingAsksForThePermissionThenAnswersWithTheClip() throws Exception {
        // Without the grant prepareRecord answers false, and the last permission request is for
        // RECORD_AUDIO.
        assertFalse(VvVoiceManager.prepareRecord());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(VvVoiceManager.prepareRecord());
        // 2600 ms of recording comes back as duration 3, so the value is not truncated to whole
        // seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
        VvVoiceManager.finishRecord("onRec");

        JSONObject answer = new JSONObject(AppHost.awaitCall("onRec"));
        assertEquals(Base64.encodeToString(CLIP, Base64.NO_WRAP), answer.getString("audioData"));
        assertEquals(3, answer.getInt("duration"));
        assertEquals(".m4a", answer.getString("ext"));
        assertEquals(0, answer.getInt("errorCode"));
        // After answering, no recording file is left in the cache directory.
        assertEquals(0, clips().length);
    }

    @Test
    public void tooShortMissingOrCancelledRecordingsAnswerEmpty() throws Exception {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(VvVoiceManager.prepareRecord());
        // 400 ms counts as too short: the answer is empty and the file is removed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        VvVoiceManager.finishRecord("onShort");
        assertEmpty(AppHost.awaitCall("onShort"));
        assertEquals(0, clips().length);

        // A finish with no recording in progress still answers its callback.
        VvVoiceManager.finishRecord("onNothing");
        assertEmpty(AppHost.awaitCall("onNothing"));

        assertTrue(VvVoiceManager.prepareRecord());
        assertEquals(1, clips().length);
        // cancelRecord deletes the file and leaves nothing to finish, so the next finish answers
        // empty.
        VvVoiceManager.cancelRecord();
        assertEquals(0, clips().length);
        VvVoiceManager.finishRecord("onCancelled");
        assertEmpty(AppHost.awaitCall("onCancelled"));
    }

    private static void assertEmpty(String json) throws Exception {
        JSONObject answer = new JSONObject(json);
        assertEquals("", answer.getString("audioData"));
        assertEquals(0, answer.getInt("duration"));
        assertEquals(-1, answer.getInt("errorCode"));
    }

    private File[] clips() {
        return mActivity.getCacheDir().listFiles((dir, name) -> name.startsWith("vv_voice_"));
    }
}
