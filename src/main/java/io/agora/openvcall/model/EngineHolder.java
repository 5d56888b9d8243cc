package io.agora.openvcall.model;

import android.content.Context;

import io.agora.propeller.Constant;
import io.agora.rtc.RtcEngine;

/**
 * Owns the application's one RtcEngine, created on first use, with its config and the event
 * handler the call screens register with.
 */
public class EngineHolder {
    private final Context mContext;
    private final EngineConfig mConfig = new EngineConfig();
    private final MyEngineEventHandler mEventHandler = new MyEngineEventHandler();
    private RtcEngine mRtcEngine;

    public EngineHolder(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized RtcEngine rtcEngine() {
        if (mRtcEngine == null) {
            try {
                mRtcEngine = RtcEngine.create(mContext, Constant.AGORA_APP_ID, mEventHandler);
            } catch (Exception e) {
                throw new RuntimeException("RtcEngine init failed", e);
            }
            mRtcEngine.enableVideo();
            // Volumes every 200 ms reach the screens as extra callback 8.
            mRtcEngine.enableAudioVolumeIndication(200, 3, false);
        }
        return mRtcEngine;
    }

    public EngineConfig config() {
        return mConfig;
    }

    public MyEngineEventHandler eventHandler() {
        return mEventHandler;
    }
}
