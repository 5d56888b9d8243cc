// Stand-in for the Agora RTC SDK's RtcEngine: no camera, codec or media server. Engines in this
// process that join the same channel see each other through their IRtcEngineEventHandler, called
// back on the SDK's own thread; mute and audio calls keep their state and reach the others.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {
    // All engine state changes and callbacks run on this one thread, so the channels need no lock.
    private static final ExecutorService SDK_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agora-rtc");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final Random RANDOM = new Random();

    private final Context context;
    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    private boolean videoEnabled;
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean speakerphone = true;
    private VideoEncoderConfiguration.VideoDimensions dimensions = VideoEncoderConfiguration.VD_640x360;
    private final Set<Integer> decodedVideo = new HashSet<>(); // remote uids whose first frame came

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        return new RtcEngine(context, handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public static String getErrorDescription(int err) {
        return "error " + err;
    }

    public int enableVideo() {
        SDK_THREAD.execute(() -> videoEnabled = true);
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        SDK_THREAD.execute(() -> dimensions = config.dimensions);
        return 0;
    }

    // No sound is captured or played here, so there are no volumes to report.
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    public int setEncryptionMode(String encryptionMode) {
        return 0;
    }

    public int setEncryptionSecret(String secret) {
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        long start = System.currentTimeMillis();
        SDK_THREAD.execute(() -> {
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            List<RtcEngine> members = CHANNELS.computeIfAbsent(channelName, k -> new ArrayList<>());
            handler.onJoinChannelSuccess(channelName, uid, (int) (System.currentTimeMillis() - start));
            handler.onAudioRouteChanged(route());
            for (RtcEngine other : members) {
                other.seeJoin(this);
                seeJoin(other);
            }
            members.add(this);
        });
        return 0;
    }

    public int leaveChannel() {
        SDK_THREAD.execute(() -> {
            List<RtcEngine> members = CHANNELS.get(channel);
            if (members == null || !members.remove(this)) {
                return;
            }
            for (RtcEngine other : members) {
                other.handler.onUserOffline(uid, Constants.USER_OFFLINE_QUIT);
                other.decodedVideo.remove(uid);
            }
            decodedVideo.clear();
            channel = null;
            audioMuted = false; // the next call starts unmuted, as each call screen assumes
            videoMuted = false;
        });
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        SDK_THREAD.execute(() -> {
            if (audioMuted == muted) {
                return;
            }
            audioMuted = muted;
            for (RtcEngine other : others()) {
                other.handler.onUserMuteAudio(uid, muted);
                other.handler.onRemoteAudioStateChanged(uid,
                        muted ? Constants.REMOTE_AUDIO_STATE_STOPPED : Constants.REMOTE_AUDIO_STATE_STARTING,
                        muted ? Constants.REMOTE_AUDIO_REASON_REMOTE_MUTED : Constants.REMOTE_AUDIO_REASON_REMOTE_UNMUTED, 0);
            }
        });
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        SDK_THREAD.execute(() -> {
            if (videoMuted == muted) {
                return;
            }
            videoMuted = muted;
            for (RtcEngine other : others()) {
                other.handler.onUserMuteVideo(uid, muted);
                other.seeVideo(this);
            }
        });
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        SDK_THREAD.execute(() -> {
            speakerphone = enabled;
            handler.onAudioRouteChanged(route());
        });
        return 0;
    }

    /**
     * Opens and reads the file to mix (a path under /assets/ names one of the app's assets); no
     * sound is played here. A file that cannot be read fails with a negative code.
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        try (InputStream in = filePath.startsWith("/assets/")
                ? context.getAssets().open(filePath.substring("/assets/".length())) : new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // read through to the end, as the mixer would
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public int stopAudioMixing() {
        return 0;
    }

    public int setRemoteUserPriority(int uid, int userPriority) {
        return 0;
    }

    // On the SDK thread: what this engine hears of a user already in, or just come into, its channel.
    private void seeJoin(RtcEngine remote) {
        handler.onUserJoined(remote.uid, 0);
        if (remote.audioMuted) {
            handler.onUserMuteAudio(remote.uid, true);
        } else {
            handler.onRemoteAudioStateChanged(remote.uid, Constants.REMOTE_AUDIO_STATE_STARTING, 0, 0); // reason: internal
        }
        if (remote.videoMuted) {
            handler.onUserMuteVideo(remote.uid, true);
        }
        seeVideo(remote);
    }

    private void seeVideo(RtcEngine remote) {
        if (remote.videoEnabled && !remote.videoMuted && decodedVideo.add(remote.uid)) {
            handler.onFirstRemoteVideoDecoded(remote.uid, remote.dimensions.width, remote.dimensions.height, 0);
        }
    }

    private List<RtcEngine> others() {
        List<RtcEngine> others = channel == null ? new ArrayList<>() : new ArrayList<>(CHANNELS.get(channel));
        others.remove(this);
        return others;
    }

    private int route() {
        return speakerphone ? Constants.AUDIO_ROUTE_SPEAKERPHONE : Constants.AUDIO_ROUTE_EARPIECE;
    }
}
