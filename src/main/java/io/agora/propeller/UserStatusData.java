package io.agora.propeller;

import android.view.SurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One video tile: the user's uid, view, status bits (VIDEO_MUTED, AUDIO_MUTED) and volume.
 */
public class UserStatusData {
    public static final int DEFAULT_STATUS = 0;
    public static final int VIDEO_MUTED = 1;
    public static final int AUDIO_MUTED = VIDEO_MUTED << 1;

    /**
     * Role of each user, keyed by the unsigned uid as text; "0" is the local user. Written from
     * the RTM threads, read on the UI thread.
     */
    public static final Map<String, Integer> ROLE_MAP = new ConcurrentHashMap<>();

    public int mUid;
    public SurfaceView mView;
    public Integer mStatus;
    public int mVolume;

    public UserStatusData(int uid, SurfaceView view, Integer status, int volume) {
        mUid = uid;
        mView = view;
        mStatus = status;
        mVolume = volume;
    }
}
