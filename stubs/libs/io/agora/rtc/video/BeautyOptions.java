// Stand-in for the Agora RTC SDK's BeautyOptions: the beauty filter's levels (no image is filtered here).
package io.agora.rtc.video;

public class BeautyOptions {
    public float lighteningLevel;
    public float smoothnessLevel;
    public float rednessLevel;
}
