/*
 * Fans each engine callback out to the registered handlers, choosing receivers with instanceof, so
 * one handler object that implements several of the interfaces gets the callbacks of each.
 * Registration and dispatch can happen on different threads: the copy-on-write list lets every
 * loop walk a fixed snapshot while handlers are added or removed. Callbacks without a dedicated
 * interface method are packed by extra() into a type code plus an Object array, and the constants
 * below decide how receivers read that array.
 */
package io.agora.openvcall.model;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the engine's callbacks (on the engine's thread) and hands each to the registered
 * handlers that implement the interface declaring it; the rest go to
 * DuringCallEventHandler.onExtraCallback with a type code.
 */
public class MyEngineEventHandler extends IRtcEngineEventHandler {
    /**
     * Type codes handed to onExtraCallback; the callback that uses each code sets its payload,
     * e.g. 3 carries the uid, then the raw message bytes.
     */
    public static final int EVENT_TYPE_ON_DATA_CHANNEL_MSG = 3;
    public static final int EVENT_TYPE_ON_USER_VIDEO_MUTED = 6;
    public static final int EVENT_TYPE_ON_USER_AUDIO_MUTED = 7;
    public static final int EVENT_TYPE_ON_SPEAKER_STATS = 8;
    public static final int EVENT_TYPE_ON_AGORA_MEDIA_ERROR = 9;
    public static final int EVENT_TYPE_ON_USER_VIDEO_STATS = 10;
    public static final int EVENT_TYPE_ON_APP_ERROR = 13;
    public static final int EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED = 18;

    /** Sub-type of EVENT_TYPE_ON_APP_ERROR: the connection to the server is lost. */
    public static final int NO_CONNECTION_ERROR = 3;

    /**
     * Each add or remove copies the backing array, so a dispatch loop never throws
     * ConcurrentModificationException, even when a handler unregisters itself during a callback.
     */
    private final CopyOnWriteArrayList<AGEventHandler> mHandlers = new CopyOnWriteArrayList<>();

    public void addEventHandler(AGEventHandler handler) {
        // addIfAbsent keeps each handler once, so registering it twice does not deliver every
        // event twice.
        mHandlers.addIfAbsent(handler);
    }

    public void removeEventHandler(AGEventHandler handler) {
        // Removing a handler that was never added does nothing.
        mHandlers.remove(handler);
    }

    /**
     * Varargs box the values: an int uid arrives as Integer and a boolean as Boolean, so receivers
     * cast by position in data.
     */
    private void extra(int type, Object... data) {
        for (AGEventHandler handler : mHandlers) {
            // Only DuringCallEventHandler implementations see these extra events.
            if (handler instanceof DuringCallEventHandler) {
                ((DuringCallEventHandler) handler).onExtraCallback(type, data);
            }
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof DuringCallEventHandler) {
                ((DuringCallEventHandler) handler).onJoinChannelSuccess(channel, uid, elapsed);
            }
        }
    }

    /**
     * A rejoin reaches only MeetingCallEventHandler implementations, while the first join goes to
     * DuringCallEventHandler ones.
     */
    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof MeetingCallEventHandler) {
                ((MeetingCallEventHandler) handler).onRejoinChannelSuccess(channel, uid, elapsed);
            }
        }
    }

    /**
     * elapsed is dropped; receivers get only the uid.
     */
    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof DuringCallEventHandler) {
                ((DuringCallEventHandler) handler).onUserJoined(uid);
            }
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof DuringCallEventHandler) {
                ((DuringCallEventHandler) handler).onUserOffline(uid, reason);
            }
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof DuringCallEventHandler) {
                ((DuringCallEventHandler) handler).onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof DuringCallEventHandler) {
                ((DuringCallEventHandler) handler).onRemoteAudioStateChanged(uid, state, reason, elapsed);
            }
        }
    }

    /**
     * Probe and quality callbacks go only to BeforeCallEventHandler implementations, so a screen
     * in a call must implement that interface to see onNetworkQuality too.
     */
    @Override
    public void onLastmileQuality(int quality) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof BeforeCallEventHandler) {
                ((BeforeCallEventHandler) handler).onLastmileQuality(quality);
            }
        }
    }

    @Override
    public void onLastmileProbeResult(LastmileProbeResult result) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof BeforeCallEventHandler) {
                ((BeforeCallEventHandler) handler).onLastmileProbeResult(result);
            }
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof BeforeCallEventHandler) {
                ((BeforeCallEventHandler) handler).onNetworkQuality(uid, txQuality, rxQuality);
            }
        }
    }

    /**
     * Connection state changes reach only meeting handlers.
     */
    @Override
    public void onConnectionStateChanged(int state, int reason) {
        for (AGEventHandler handler : mHandlers) {
            if (handler instanceof MeetingCallEventHandler) {
                ((MeetingCallEventHandler) handler).onConnectionStateChanged(state, reason);
            }
        }
    }

    /**
     * streamId is dropped; the payload is the uid, then the byte array the engine passed in.
     */
    @Override
    public void onStreamMessage(int uid, int streamId, byte[] data) {
        extra(EVENT_TYPE_ON_DATA_CHANNEL_MSG, uid, data);
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        extra(EVENT_TYPE_ON_USER_VIDEO_MUTED, uid, muted);
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        extra(EVENT_TYPE_ON_USER_AUDIO_MUTED, uid, muted);
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        // The cast keeps the array as one vararg element; without it Java would pass the
        // AudioVolumeInfo[] as the varargs array itself, so data[0] would be the first speaker
        // instead of the array. totalVolume is dropped.
        extra(EVENT_TYPE_ON_SPEAKER_STATS, (Object) speakers);
    }

    @Override
    public void onError(int err) {
        // Payload is the error code, then the engine's text description of it.
        extra(EVENT_TYPE_ON_AGORA_MEDIA_ERROR, err, RtcEngine.getErrorDescription(err));
    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        extra(EVENT_TYPE_ON_USER_VIDEO_STATS, stats);
    }

    @Override
    public void onConnectionLost() {
        // Payload is the single sub-code NO_CONNECTION_ERROR, which receivers read from data[0]
        // under EVENT_TYPE_ON_APP_ERROR.
        extra(EVENT_TYPE_ON_APP_ERROR, NO_CONNECTION_ERROR);
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        // Payload is the routing code alone, passed through unchanged.
        extra(EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED, routing);
    }
}
