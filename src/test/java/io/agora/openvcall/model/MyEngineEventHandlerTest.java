/*
 * Checks that MyEngineEventHandler passes each engine callback only to handlers of the matching
 * type: before-call handlers, during-call handlers, and meeting handlers that extend both. The
 * three recording classes nest by inheritance, so a Meeting also records every during- and
 * before-call event. Each class appends one text entry per callback to the got list it inherits.
 * The test registers one of each, plus one that is removed again, fires a fixed sequence of calls,
 * and compares each list as text, so both the entries and their order count.
 */
package io.agora.openvcall.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyEngineEventHandlerTest {

    /** Records every callback it gets as text. */
    static class Before implements BeforeCallEventHandler {
        /**
         * Inherited by During and Meeting, so one list holds every callback a handler got, in the
         * order it arrived.
         */
        final List<String> got = new ArrayList<>();

        public void onLastmileQuality(int quality) {
            got.add("lastmile " + quality);
        }

        public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
            got.add("probe");
        }

        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            got.add("quality " + uid + " " + rxQuality);
        }
    }

    static class During extends Before implements DuringCallEventHandler {
        public void onUserJoined(int uid) {
            got.add("joined " + uid);
        }

        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            got.add("join " + channel + " " + uid);
        }

        public void onUserOffline(int uid, int reason) {
            got.add("offline " + uid);
        }

        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            got.add("video " + uid);
        }

        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            got.add("audio " + uid + " " + state);
        }

        public void onExtraCallback(int type, Object... data) {
            // Only the first data item is recorded, next to the type number.
            got.add("extra " + type + " " + data[0]);
        }
    }

    static class Meeting extends During implements MeetingCallEventHandler {
        public void onConnectionStateChanged(int state, int reason) {
            got.add("state " + state + " " + reason);
        }

        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            got.add("rejoin " + channel);
        }
    }

    @Test
    public void callbacksReachOnlyHandlersOfTheirType() {
        MyEngineEventHandler handler = new MyEngineEventHandler();
        Before before = new Before();
        During during = new During();
        Meeting meeting = new Meeting();
        During removed = new During();
        handler.addEventHandler(before);
        handler.addEventHandler(during);
        handler.addEventHandler(meeting);
        handler.addEventHandler(removed);
        handler.removeEventHandler(removed);

        handler.onJoinChannelSuccess("room", 7, 0);
        handler.onUserJoined(8, 0);
        handler.onRemoteAudioStateChanged(8, 1, 0, 0);
        handler.onNetworkQuality(8, 1, 2);
        handler.onUserMuteVideo(8, true);
        handler.onUserMuteAudio(8, false);
        handler.onConnectionLost();
        handler.onAudioRouteChanged(3);
        handler.onConnectionStateChanged(5, 4);
        handler.onUserOffline(8, 0);

        // A before-call handler gets only the network quality call, recorded with uid 8 and
        // receive quality 2.
        assertEquals("[quality 8 2]", before.got.toString());
        // The mute, connection-lost and audio-route calls reach during-call handlers only as extra
        // callbacks. These keep the order in which they were fired.
        String common = "join room 7, joined 8, audio 8 1, quality 8 2, extra 6 8, extra 7 8, extra 13 3, extra 18 3";
        assertEquals("[" + common + ", offline 8]", during.got.toString());
        // The meeting handler gets everything the during-call handler gets, plus the connection
        // state change, at the point where it was fired.
        assertEquals("[" + common + ", state 5 4, offline 8]", meeting.got.toString());
        // A handler removed before any call receives nothing.
        assertEquals("[]", removed.got.toString());
    }
}
