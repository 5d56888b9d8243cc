package io.agora.rtc;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RtcEngineTest {

    // Records the callbacks a test checks, each with the thread it came on.
    static class Recorder extends IRtcEngineEventHandler {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        void add(String event) {
            events.add(Thread.currentThread().getName() + " " + event);
        }

        String next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            add("joined " + channel + " " + uid);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            add("user " + uid);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            add("video " + uid + " " + width + "x" + height);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            add("audio muted " + uid + " " + muted);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            add("offline " + uid);
        }
    }

    @Test
    public void enginesInOneChannelSeeEachOthersJoinMuteAndLeave() throws Exception {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        RtcEngine engineA = RtcEngine.create(null, "app", a);
        RtcEngine engineB = RtcEngine.create(null, "app", b);
        engineA.enableVideo();
        engineB.enableVideo();

        engineA.joinChannel(null, "rtc-test", "", 1);
        assertEquals("agora-rtc joined rtc-test 1", a.next());
        engineB.joinChannel(null, "rtc-test", "", 2);
        assertEquals("agora-rtc joined rtc-test 2", b.next());
        assertEquals("agora-rtc user 1", b.next());
        assertEquals("agora-rtc video 1 640x360", b.next());
        assertEquals("agora-rtc user 2", a.next());
        assertEquals("agora-rtc video 2 640x360", a.next());

        engineB.muteLocalAudioStream(true);
        assertEquals("agora-rtc audio muted 2 true", a.next());

        engineB.leaveChannel();
        assertEquals("agora-rtc offline 2", a.next());
        engineA.leaveChannel();
    }
}
