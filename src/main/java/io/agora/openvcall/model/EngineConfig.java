package io.agora.openvcall.model;

import io.agora.rtc.video.BeautyOptions;

/**
 * Engine settings shared by the call screens. mUid stays 0: the screens keep the local view under
 * that key.
 */
public class EngineConfig {
    public int mUid;
    public String mChannel;
    public BeautyOptions mBeautyOptions = new BeautyOptions();
}
