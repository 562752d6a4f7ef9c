// Stand-in for the AliRTC engine's notify callbacks: empty callbacks, overridden by the app.
package com.alivc.rtc;

/**
 * AliRtcEngineImpl posts the route, remote-user, track, expiry and bye callbacks here on the main
 * looper; the statistics, first-frame, mute and resolution callbacks get no call from it.
 */
public abstract class AliRtcEngineNotify {
    public void onRtcLocalAudioStats(AliRtcEngine.AliRtcLocalAudioStats stats) {}

    public void onRtcRemoteAudioStats(AliRtcEngine.AliRtcRemoteAudioStats stats) {}

    public void onAudioRouteChanged(AliRtcEngine.AliRtcAudioRouteType routeType) {}

    public void onFirstAudioPacketSent(String channel, int firstPacketTime) {}

    public void onFirstLocalVideoFrameDrawn(int width, int height, int elapsed) {}

    public void onRtcLocalVideoStats(AliRtcEngine.AliRtcLocalVideoStats stats) {}

    public void onFirstVideoPacketSent(String uid, AliRtcEngine.AliRtcVideoTrack track, int firstPacketTime) {}

    public void onFirstVideoPacketReceived(String uid, AliRtcEngine.AliRtcVideoTrack track, int elapsed) {}

    public void onFirstVideoFrameReceived(String uid, AliRtcEngine.AliRtcVideoTrack track, int elapsed) {}

    public void onFirstRemoteVideoFrameDrawn(
        String uid,
        AliRtcEngine.AliRtcVideoTrack track,
        int width,
        int height,
        int elapsed
    ) {}

    public void onRtcRemoteVideoStats(AliRtcEngine.AliRtcRemoteVideoStats stats) {}

    public void onAuthInfoWillExpire() {}

    public void onAuthInfoExpired() {}

    public void onRemoteUserOnLineNotify(String uid, int elapsed) {}

    public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason reason) {}

    public void onBye(int code) {}

    public void onUserAudioMuted(String uid, boolean muted) {}

    public void onRemoteTrackAvailableNotify(
        String uid,
        AliRtcEngine.AliRtcAudioTrack audioTrack,
        AliRtcEngine.AliRtcVideoTrack videoTrack
    ) {}

    public void onVideoResolutionChanged(String uid, AliRtcEngine.AliRtcVideoTrack track, int width, int height) {}
}
