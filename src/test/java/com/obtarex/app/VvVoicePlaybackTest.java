/*
 * Checks VvVoiceManager.play against a local HTTP server and files on disk: each play answers its
 * named callback with errorCode 0 on success or -1 for an unplayable source, a downloaded URL is
 * fetched only once, and stopping or releasing answers a play still pending. Every source is given
 * media info of 100 ms with no preparation delay so the player can prepare.
 */
package com.obtarex.app;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VvVoicePlaybackTest {

    private AppActivity mActivity;
    private HttpServer mServer;
    /**
     * Counts requests to every path; the download-once test reads it.
     */
    private final AtomicInteger mRequests = new AtomicInteger();

    @Before
    public void start() throws Exception {
        mActivity = AppHost.launch();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Port 0 takes a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/clip.m4a", 4000);
        // One byte over 2 MiB and 20 bytes are the sizes the unplayable test expects to be
        // refused.
        serve("/big.m4a", 2 * 1024 * 1024 + 1);
        serve("/tiny.m4a", 20);
        mServer.start();
    }

    @After
    public void stop() {
        VvVoiceManager.releaseAll();
        mServer.stop(0);
    }

    @Test
    public void playsALocalFileAndAClipDownloadedOnce() throws Exception {
        VvVoiceManager.play(clipFile(64).getPath(), "onLocal");
        assertEquals(0, errorCode("onLocal"));

        VvVoiceManager.play(url("/clip.m4a"), "onFirst");
        assertEquals(0, errorCode("onFirst"));
        VvVoiceManager.play(url("/clip.m4a"), "onSecond");
        assertEquals(0, errorCode("onSecond"));
        // Two plays of the same URL reached the server only once, so the second used the stored
        // copy.
        assertEquals(1, mRequests.get());
    }

    @Test
    public void unplayableSourcesAnswerMinusOne() throws Exception {
        VvVoiceManager.play(url("/big.m4a"), "onBig");
        assertEquals(-1, errorCode("onBig"));
        VvVoiceManager.play(url("/tiny.m4a"), "onTiny");
        assertEquals(-1, errorCode("onTiny"));
        VvVoiceManager.play(new File(mActivity.getCacheDir(), "gone.m4a").getPath(), "onMissing");
        assertEquals(-1, errorCode("onMissing"));
        // A blank path also answers -1 rather than throwing.
        VvVoiceManager.play("  ", "onBlank");
        assertEquals(-1, errorCode("onBlank"));
    }

    @Test
    public void stopAndReleaseAnswerThePendingPlay() throws Exception {
        String path = clipFile(64).getPath();
        VvVoiceManager.play(path, "onStopped");
        // Stopping before the clip ends still answers the pending callback, with 0.
        VvVoiceManager.stopPlay();
        assertEquals(0, errorCode("onStopped"));
        VvVoiceManager.play(path, "onReleased");
        VvVoiceManager.releaseAll();
        assertEquals(0, errorCode("onReleased"));
    }

    private void serve(String path, int size) {
        mServer.createContext(path, exchange -> {
            mRequests.incrementAndGet();
            // The declared length equals the body length, so the client gets a fixed-size
            // response.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[size]);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private File clipFile(int size) throws Exception {
        File f = new File(mActivity.getFilesDir(), "clip.m4a");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private static int errorCode(String callbackId) throws Exception {
        return new JSONObject(AppHost.awaitCall(callbackId)).getInt("errorCode");
    }
}
