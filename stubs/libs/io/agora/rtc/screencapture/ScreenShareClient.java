// Stand-in for the Agora screen-sharing helper's ScreenShareClient: no screen is captured; the
// share joins the channel as a user of its own (video, no audio), which the others see join and leave.
package io.agora.rtc.screencapture;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class ScreenShareClient {

    public interface IStateListener {
        void onError(int error);

        void onTokenWillExpire();

        void onStarted();
    }

    private static final ScreenShareClient INSTANCE = new ScreenShareClient();

    private IStateListener listener;
    private RtcEngine engine;

    public static ScreenShareClient getInstance() {
        return INSTANCE;
    }

    public void setListener(IStateListener listener) {
        this.listener = listener;
    }

    public void start(Context context, String appId, String token, String channelName, int uid,
                      VideoEncoderConfiguration config) {
        try {
            engine = RtcEngine.create(context, appId, new IRtcEngineEventHandler() {
                @Override
                public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                    if (listener != null) {
                        listener.onStarted();
                    }
                }
            });
        } catch (Exception e) {
            return;
        }
        engine.enableVideo();
        engine.setVideoEncoderConfiguration(config);
        engine.muteLocalAudioStream(true);
        engine.joinChannel(token, channelName, "", uid);
    }

    public void stop(Context context) {
        if (engine != null) {
            engine.leaveChannel();
            engine = null;
        }
    }
}
