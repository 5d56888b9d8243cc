/*
 * Extends AGEventHandler with in-call callbacks: a user joining or going offline, our own channel
 * join, the first decoded remote video frame, remote audio state, and an extra callback taking a
 * type and varargs data.
 */
package io.agora.openvcall.model;

public interface DuringCallEventHandler extends AGEventHandler {
    void onUserJoined(int uid);
    void onJoinChannelSuccess(String channel, int uid, int elapsed);
    void onUserOffline(int uid, int reason);
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);
    void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);
    void onExtraCallback(int type, Object... data);
}
