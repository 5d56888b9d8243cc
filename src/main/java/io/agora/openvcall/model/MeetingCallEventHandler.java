/*
 * Extends AGEventHandler with callbacks for connection state changes and rejoining a channel.
 */
package io.agora.openvcall.model;

public interface MeetingCallEventHandler extends AGEventHandler {
    void onConnectionStateChanged(int state, int reason);
    void onRejoinChannelSuccess(String channel, int uid, int elapsed);
}
