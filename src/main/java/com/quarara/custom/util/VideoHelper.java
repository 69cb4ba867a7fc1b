/*
 * Placeholder video and voice module: checkPermissions always returns false, and every other
 * method ignores its arguments and does nothing, so no engine, channel or stream state is ever
 * created.
 */
package com.quarara.custom.util;

/**
 * 视频模块（空实现）。
 */
public class VideoHelper{
    /**
     * Always false, whatever permissions the app actually holds.
     */
    public static boolean checkPermissions(){
        return false;
    }
    public static void initRtcEngine(String appId) {
    }
    public static void setVideoEncoderConfiguration(String config) {
    }
    public static void joinChannel(String channelName, String token, int uid) {
    }
    public static void releaseFrame(int renderUidAsInt, String renderUid){
    }
    public static void leaveChannel() {
    }
    public static void setEnableSpeakerphone(boolean enabled) {
    }
    public static void enableLocalVideo(boolean enabled) {
    }
    public static void enableLocalAudio(boolean enabled) {
    }
    public static void muteLocalVideoStream(boolean mute) {
    }
    public static void muteLocalAudioStream(boolean mute) {
    }
    public static void muteRemoteVideoStream(int uid, boolean mute) {
    }
    public static void muteRemoteAudioStream(int uid, boolean mute) {
    }
    public static void muteAllRemoteVideoStreams(boolean mute) {
    }
    public static void muteAllRemoteAudioStreams(boolean mute) {
    }
}
