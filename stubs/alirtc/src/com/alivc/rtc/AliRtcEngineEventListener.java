// Stand-in for the AliRTC engine's event listener: empty callbacks, overridden by the app.
package com.alivc.rtc;

/**
 * Of the overloads, AliRtcEngineImpl calls the four-argument onJoinChannelResult,
 * onAudioPublishStateChanged and onScreenSharePublishStateChanged, always on the main looper; an
 * app that overrides only another overload gets no call from it.
 */
public abstract class AliRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, int elapsed) {}

    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {}

    public void onLeaveChannelResult(int result, AliRtcEngine.AliRtcStats stats) {}

    public void onConnectionStatusChange(
        AliRtcEngine.AliRtcConnectionStatus status,
        AliRtcEngine.AliRtcConnectionStatusChangeReason reason
    ) {}

    public void onNetworkQualityChanged(
        String uid,
        AliRtcEngine.AliRtcNetworkQuality upQuality,
        AliRtcEngine.AliRtcNetworkQuality downQuality
    ) {}

    public void onScreenSharePublishStateChanged(
        AliRtcEngine.AliRtcPublishState oldState,
        AliRtcEngine.AliRtcPublishState newState,
        int elapsedSinceLastState,
        String channel
    ) {}

    public void onScreenSharePublishStateChanged(
        AliRtcEngine.AliRtcPublishState oldState,
        AliRtcEngine.AliRtcPublishState newState,
        int elapsedSinceLastState,
        String channel,
        AliRtcEngine.AliRtcPublishStateChangedReason reason
    ) {}

    public void OnLocalDeviceException(
        AliRtcEngine.AliRtcEngineLocalDeviceType deviceType,
        AliRtcEngine.AliRtcEngineLocalDeviceExceptionType exceptionType,
        String message
    ) {}

    public void onAudioPublishStateChanged(
        AliRtcEngine.AliRtcPublishState oldState,
        AliRtcEngine.AliRtcPublishState newState,
        int elapsedSinceLastState,
        String channel
    ) {}

    public void onAudioPublishStateChanged(
        AliRtcEngine.AliRtcPublishState oldState,
        AliRtcEngine.AliRtcPublishState newState,
        int elapsedSinceLastState,
        String channel,
        AliRtcEngine.AliRtcPublishStateChangedReason reason
    ) {}

    public void onAudioPublishStateChanged(
        AliRtcEngine.AliRtcAudioTrack track,
        AliRtcEngine.AliRtcPublishState oldState,
        AliRtcEngine.AliRtcPublishState newState,
        int elapsedSinceLastState,
        String channel,
        AliRtcEngine.AliRtcPublishStateChangedReason reason
    ) {}

    public void OnLocalAudioStateChanged(int state) {}

    public void onOccurError(int error, String message) {}

    public void onScreenShareSubscribeStateChanged(
        String uid,
        AliRtcEngine.AliRtcSubscribeState oldState,
        AliRtcEngine.AliRtcSubscribeState newState,
        int elapsedSinceLastState,
        String channel
    ) {}
}
