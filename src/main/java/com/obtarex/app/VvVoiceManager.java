/*
 * Records short microphone clips into the app cache and plays voice clips back, reporting each
 * outcome to the script side as a JSON string through AppActivity.invokeHmfCallback. Recording
 * state and playback state are static fields guarded by LOCK, so at most one recorder and one
 * player exist at a time. prepareRecord must run before finishRecord or cancelRecord. finishRecord
 * stops the recorder under the lock, then a worker thread reads the file and base64-encodes it.
 * play first stops any current playback, then fetches or opens the clip on a worker thread and
 * starts a MediaPlayer whose completion or error listener clears the shared state and reports
 * back.
 */
package com.obtarex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.PermissionMgr;
import org.json.JSONObject;

/**
 * 语音管理。
 *
 * 职责：
 *  - 使用 MediaRecorder 录音到 App cache（优先 AAC/m4a，失败则 AMR-WB）
 *  - finishRecord 后读文件 → base64 → 以 JSON {audioData,duration,ext,errorCode} 回调
 *  - 播放：下载/读取语音到 cache → MediaPlayer 播放，播完回调
 *  - stopPlay/release：清场
 */
public final class VvVoiceManager {
    private static final String TAG = "VvVoiceManager";
    /** 每段最长录制（毫秒） */
    private static final int MAX_DURATION_MS = 15500;
    /**
     * Download cap of 2 MiB (2097152 bytes); a transfer that crosses it is abandoned.
     */
    private static final int MAX_DOWNLOAD_BYTES = 2 * 1024 * 1024;

    /**
     * Guards every static field below; MediaPlayer listeners and worker threads take it too.
     */
    private static final Object LOCK = new Object();

    private static MediaRecorder sRecorder = null;
    private static File sRecordFile = null;
    /**
     * Extension of the format that actually started, reported back as "ext" so the receiver can
     * tell an AAC/m4a clip from an AMR-WB one.
     */
    private static String sRecordExt = ".m4a";
    /**
     * Monotonic start time, so wall-clock changes during a recording do not affect the computed
     * duration.
     */
    private static long sRecordStartMs = 0;
    private static boolean sRecording = false;

    private static MediaPlayer sPlayer = null;
    /**
     * Callback id of the pending play request; empty means none. stopPlay reports to it, and the
     * play worker compares against it to detect that its request was superseded.
     */
    private static String sPlayCallbackId = "";

    private VvVoiceManager() {}

    // ---------------- 录音 ----------------

    /** 检查权限并开始录音；返回是否已开始录音 */
    public static boolean prepareRecord() {
        // On API 23+ the permission is granted at runtime; when missing, it is requested and false
        // is returned without recording, so the caller must call again after the grant.
        if (Build.VERSION.SDK_INT >= 23 && !PermissionMgr.checkRecordAudioPermission()) {
            PermissionMgr.requestRecordAudioPermission();
            return false;
        }
        // Any playback is stopped, and its callback fired with errorCode 0, before recording
        // begins.
        stopPlay();
        synchronized (LOCK) {
            // Discards an earlier unfinished recording and its file, so calling this twice without
            // finishRecord drops the first clip.
            releaseRecorderLocked(true);
            Context ctx = AppActivity.ctx();
            if (ctx == null) return false;
            File dir = ctx.getCacheDir();
            // AAC in MPEG-4 is tried first; if any setup call throws, AMR-WB is tried; false only
            // when both fail.
            if (startRecorderLocked(dir, ".m4a", true)) {
                return true;
            }
            if (startRecorderLocked(dir, ".amr", false)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Caller must hold LOCK. The file name comes from the current millis and ext. Static state is
     * published only after start succeeds; on any throw the partial recorder is reset and released
     * and the file deleted, so a failed attempt leaves no trace.
     */
    private static boolean startRecorderLocked(File dir, String ext, boolean useAac) {
        MediaRecorder mr = null;
        File f = null;
        try {
            f = new File(dir, "vv_voice_" + System.currentTimeMillis() + ext);
            mr = new MediaRecorder();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (useAac) {
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mr.setAudioSamplingRate(16000);
                mr.setAudioEncodingBitRate(32000);
                mr.setAudioChannels(1);
            } else {
                mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                mr.setAudioSamplingRate(16000);
                mr.setAudioChannels(1);
            }
            mr.setMaxDuration(MAX_DURATION_MS);
            mr.setOutputFile(f.getAbsolutePath());
            // MediaRecorder requires source, format, encoder and output file before prepare and
            // start; a call out of order throws, which lands in the catch and triggers the
            // fallback.
            mr.prepare();
            mr.start();

            sRecorder = mr;
            sRecordFile = f;
            sRecordExt = ext;
            sRecordStartMs = SystemClock.elapsedRealtime();
            sRecording = true;

            Log.i(TAG, "Recording started (" + ext + "): " + f.getName());
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "startRecorder failed (" + ext + "): " + t.getMessage());
            if (mr != null) {
                try { mr.reset(); } catch (Throwable ignored) {}
                try { mr.release(); } catch (Throwable ignored) {}
            }
            if (f != null && f.exists()) {
                try { f.delete(); } catch (Throwable ignored) {}
            }
            return false;
        }
    }

    /** 取消录音并删除录音文件。 */
    public static void cancelRecord() {
        synchronized (LOCK) {
            releaseRecorderLocked(true);
        }
    }

    /** 结束录音：停止、读文件 base64、回调给 javascript */
    public static void finishRecord(final String callbackId) {
        final File file;
        final int durationSec;
        final String ext;

        synchronized (LOCK) {
            // Nothing recording: leftovers are cleared and an empty result is sent (errorCode -1,
            // duration 0).
            if (!sRecording || sRecorder == null || sRecordFile == null) {
                releaseRecorderLocked(true);
                emitRecordResult(callbackId, "", 0, ".m4a");
                return;
            }
            // Rounded to the nearest second and capped at 15: 2600 ms gives 3, 16000 ms rounds to
            // 16 and is capped to 15. The clock keeps running after the recorder's own
            // max-duration stop.
            long elapsedMs = Math.max(0, SystemClock.elapsedRealtime() - sRecordStartMs);
            durationSec = Math.min(15, (int) Math.round(elapsedMs / 1000.0));
            file = sRecordFile;
            ext = sRecordExt;

            // stop() can throw when too little was recorded; the finally block releases and clears
            // state either way.
            boolean stopOk = false;
            try {
                sRecorder.stop();
                stopOk = true;
            } catch (Throwable t) {
                Log.w(TAG, "MediaRecorder.stop failed (too short?): " + t.getMessage());
            } finally {
                try { sRecorder.reset(); } catch (Throwable ignored) {}
                try { sRecorder.release(); } catch (Throwable ignored) {}
                sRecorder = null;
                sRecordFile = null;
                sRecording = false;
            }

            // 时长太短 / 文件无效 → 清空
            if (!stopOk || elapsedMs < 450 || !file.exists() || file.length() < 64) {
                try { file.delete(); } catch (Throwable ignored) {}
                emitRecordResult(callbackId, "", 0, ext);
                return;
            }
        }

        // 450 to 499 ms rounds to 0 seconds; clamping reports such a clip as 1 second.
        final int safeSec = Math.max(1, durationSec);
        // The file was captured under the lock, so reading and encoding run off the lock and a
        // following prepareRecord cannot touch this file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns null above 2 MiB; the file is deleted whatever the outcome, before
                    // the callback.
                    byte[] bytes = readFileBytes(file, 2 * 1024 * 1024);
                    try { file.delete(); } catch (Throwable ignored) {}
                    if (bytes == null || bytes.length < 32) {
                        emitRecordResult(callbackId, "", 0, ext);
                        return;
                    }
                    // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
                    String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    Log.i(TAG, "Recording finished: " + safeSec + "s, "
                            + bytes.length + " bytes (" + ext + ")");
                    emitRecordResult(callbackId, b64, safeSec, ext);
                } catch (Throwable t) {
                    Log.e(TAG, "finishRecord read error", t);
                    emitRecordResult(callbackId, "", 0, ext);
                }
            }
        }, "VvVoiceFinish").start();
    }

    /**
     * Caller must hold LOCK. stop is called only while recording, and each step swallows its own
     * error so a failing stop cannot skip release. The fields are always cleared; deleteFile
     * decides whether the clip file is removed.
     */
    private static void releaseRecorderLocked(boolean deleteFile) {
        if (sRecorder != null) {
            try {
                if (sRecording) sRecorder.stop();
            } catch (Throwable ignored) {}
            try { sRecorder.reset(); } catch (Throwable ignored) {}
            try { sRecorder.release(); } catch (Throwable ignored) {}
            sRecorder = null;
        }
        sRecording = false;
        if (deleteFile && sRecordFile != null) {
            try { sRecordFile.delete(); } catch (Throwable ignored) {}
        }
        sRecordFile = null;
    }

    /**
     * Sends nothing without a callback id. errorCode is derived, not passed: 0 when audioData is
     * non-empty, otherwise -1. Any exception while building or sending is swallowed.
     */
    private static void emitRecordResult(String callbackId, String audioData, int duration, String ext) {
        if (callbackId == null || callbackId.isEmpty()) return;
        try {
            JSONObject j = new JSONObject();
            j.put("audioData", audioData != null ? audioData : "");
            j.put("duration", duration);
            j.put("ext", ext != null ? ext : ".m4a");
            j.put("errorCode", (audioData != null && !audioData.isEmpty()) ? 0 : -1);
            AppActivity.invokeHmfCallback(callbackId, j.toString());
        } catch (Throwable ignored) {}
    }

    // ---------------- 播放 ----------------

    public static void play(final String pathOrUrl, final String callbackId) {
        // Stopping first means an earlier request's callback receives errorCode 0 before this one
        // starts.
        stopPlay();
        if (pathOrUrl == null || pathOrUrl.trim().isEmpty()) {
            emitPlayDone(callbackId, -1);
            return;
        }
        final String url = pathOrUrl.trim();
        // The worker later checks this id to learn whether stopPlay or another play intervened.
        synchronized (LOCK) {
            sPlayCallbackId = callbackId != null ? callbackId : "";
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = null;
                try {
                    File file = null;
                    // Only http and https prefixes are downloaded; anything else is treated as a
                    // local file path.
                    boolean isUrl = url.startsWith("http://") || url.startsWith("https://");
                    if (isUrl) {
                        file = downloadToCache(url);
                    } else {
                        file = new File(url);
                        if (!file.isFile()) file = null;
                    }
                    // A missing source, a non-file or one under 32 bytes is reported as -1.
                    if (file == null || !file.isFile() || file.length() < 32) {
                        emitPlayDone(callbackId, -1);
                        return;
                    }
                    mp = new MediaPlayer();
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    mp.setDataSource(file.getAbsolutePath());
                    // Clears the shared player only if it is still this one, releases it and
                    // reports 0.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            synchronized (LOCK) {
                                if (sPlayer == player) sPlayer = null;
                                sPlayCallbackId = "";
                            }
                            try { player.release(); } catch (Throwable ignored) {}
                            emitPlayDone(callbackId, 0);
                        }
                    });
                    // Returning true marks the error handled, so the completion listener is not
                    // also called; reports -1.
                    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            synchronized (LOCK) {
                                if (sPlayer == player) sPlayer = null;
                                sPlayCallbackId = "";
                            }
                            try { player.release(); } catch (Throwable ignored) {}
                            emitPlayDone(callbackId, -1);
                            return true;
                        }
                    });
                    // prepare is synchronous and blocks this worker thread, not the caller of
                    // play.
                    mp.prepare();
                    synchronized (LOCK) {
                        // If the id changed since the request, because stopPlay cleared it or a
                        // later play replaced it, this player is released without a callback,
                        // since the intervening call already reported. Requests with an empty id
                        // skip this check.
                        if (callbackId != null && !callbackId.isEmpty() && !callbackId.equals(sPlayCallbackId)) {
                            try { mp.release(); } catch (Throwable ignored) {}
                            return;
                        }
                        // Publishing and starting under the lock means stopPlay sees either no
                        // player or a started one.
                        sPlayer = mp;
                        mp.start();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "play voice fail: " + url, t);
                    if (mp != null) try { mp.release(); } catch (Throwable ignored) {}
                    emitPlayDone(callbackId, -1);
                }
            }
        }, "VvVoicePlay").start();
    }

    /**
     * State is swapped out under the lock and the player released outside it. The pending callback
     * gets errorCode 0, so a stopped clip reports like a finished one, and a worker still
     * preparing finds the id cleared and drops its player.
     */
    public static void stopPlay() {
        MediaPlayer mp;
        String cb;
        synchronized (LOCK) {
            mp = sPlayer;
            sPlayer = null;
            cb = sPlayCallbackId;
            sPlayCallbackId = "";
        }
        if (mp != null) {
            try {
                if (mp.isPlaying()) mp.stop();
            } catch (Throwable ignored) {}
            try { mp.reset(); } catch (Throwable ignored) {}
            try { mp.release(); } catch (Throwable ignored) {}
        }
        if (cb != null && !cb.isEmpty()) {
            emitPlayDone(cb, 0);
        }
    }

    /** 释放所有语音资源 */
    public static void releaseAll() {
        // Discards any recording along with its file, then stops playback and fires its pending
        // callback.
        cancelRecord();
        stopPlay();
    }

    /**
     * Payload is {"errorCode":n}: 0 for finished or stopped, -1 for failure.
     */
    private static void emitPlayDone(String callbackId, int errorCode) {
        if (callbackId == null || callbackId.isEmpty()) return;
        try {
            JSONObject j = new JSONObject();
            j.put("errorCode", errorCode);
            AppActivity.invokeHmfCallback(callbackId, j.toString());
        } catch (Throwable ignored) {}
    }

    /** 下载到 cache（按 URL 哈希命名，已有则复用）；超出大小上限或内容过短返回 null */
    private static File downloadToCache(String urlStr) throws Exception {
        Context ctx = AppActivity.ctx();
        if (ctx == null) return null;
        // The cache name is the hex String.hashCode of the URL plus an extension from its suffix,
        // default .m4a; a URL ending in ".AMR" is lowercased and gets ".amr". The same URL maps to
        // the same file, reused once it exceeds 32 bytes.
        String key = Integer.toHexString(urlStr.hashCode());
        String ext = ".m4a";
        String lower = urlStr.toLowerCase();
        if (lower.endsWith(".amr")) ext = ".amr";
        else if (lower.endsWith(".mp3")) ext = ".mp3";
        else if (lower.endsWith(".wav")) ext = ".wav";
        else if (lower.endsWith(".ogg")) ext = ".ogg";
        else if (lower.endsWith(".webm")) ext = ".webm";
        File cached = new File(ctx.getCacheDir(), "vv_vplay_" + key + ext);
        if (cached.isFile() && cached.length() > 32) {
            return cached;
        }
        HttpURLConnection conn = null;
        try {
            URL u = new URL(urlStr);
            conn = (HttpURLConnection) u.openConnection();
            // 8 s to connect, 12 s per read; any status outside 200 to 299 returns null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream in = conn.getInputStream();
            // Streaming into a .tmp file keeps a partial download from sitting under the cached
            // name that the reuse check above would accept.
            File tmp = new File(ctx.getCacheDir(), "vv_vplay_" + key + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp, false);
            int total = 0;
            byte[] buf = new byte[8192];
            try {
                int r;
                while ((r = in.read(buf)) > 0) {
                    total += r;
                    // The count is checked before writing, so the chunk that crosses 2 MiB is
                    // never written; the temp file is closed and deleted.
                    if (total > MAX_DOWNLOAD_BYTES) {
                        fos.close();
                        tmp.delete();
                        return null;
                    }
                    fos.write(buf, 0, r);
                }
                fos.flush();
            } finally {
                try { fos.close(); } catch (Throwable ignored) {}
                try { in.close(); } catch (Throwable ignored) {}
            }
            // Bodies under 32 bytes are discarded, matching the 32-byte minimum that play
            // enforces.
            if (total < 32) {
                tmp.delete();
                return null;
            }
            if (cached.exists()) cached.delete();
            // If the rename fails, the temp file itself is returned and played.
            if (!tmp.renameTo(cached)) return tmp;
            return cached;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns null for a null, missing or non-regular file, or one longer than maxBytes; the
     * buffer is pre-sized to the file length and filled until read returns zero or less.
     */
    private static byte[] readFileBytes(File file, int maxBytes) throws Exception {
        if (file == null || !file.isFile() || file.length() > maxBytes) return null;
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
        return bos.toByteArray();
    }
}
