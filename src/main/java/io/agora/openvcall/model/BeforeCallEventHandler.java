/*
 * Extends AGEventHandler with three callbacks carrying last-mile quality, a last-mile probe
 * result, and per-uid send and receive quality.
 */
package io.agora.openvcall.model;

import io.agora.rtc.IRtcEngineEventHandler;

public interface BeforeCallEventHandler extends AGEventHandler{
    void onLastmileQuality(int quality);
    void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);
    void onNetworkQuality(int uid, int txQuality, int rxQuality);
}
