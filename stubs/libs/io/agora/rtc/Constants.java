// Stand-in for the Agora RTC SDK's Constants: the values the app and the stand-in engine use.
package io.agora.rtc;

public class Constants {
    public static final int AUDIO_ROUTE_EARPIECE = 1;
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;

    public static final int USER_PRIORITY_HIGH = 50;
    public static final int USER_PRIORITY_NORMAL = 100;

    public static final int USER_OFFLINE_QUIT = 0;

    public static final int REMOTE_AUDIO_STATE_STOPPED = 0;
    public static final int REMOTE_AUDIO_STATE_STARTING = 1;
    public static final int REMOTE_AUDIO_REASON_REMOTE_MUTED = 5;
    public static final int REMOTE_AUDIO_REASON_REMOTE_UNMUTED = 6;
}
