// Stand-in for the AliRTC engine's public face: the engine methods the app calls, its nested value
// types and enums, and getInstance handing out the single AliRtcEngineImpl. No media is sent.
package com.alivc.rtc;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

import java.util.List;

public abstract class AliRtcEngine {
    private static AliRtcEngineImpl instance;
    static int h5CompatibleMode;
    static AliRtcLogLevel logLevel;
    static boolean uploadLog = true;

    /**
     * The one engine of the process, created on first use and again after destroy; extras is a
     * JSON object of engine parameters.
     */
    public static synchronized AliRtcEngine getInstance(Context context, String extras) {
        if (instance == null) {
            instance = new AliRtcEngineImpl();
            // The context argument is not used in this stub; the real SDK's engine is created with
            // it.
            if (extras != null && !extras.isEmpty()) instance.setParameter(extras);
        }
        return instance;
    }

    static synchronized void released(AliRtcEngineImpl engine) {
        if (instance == engine) instance = null;
    }

    public static synchronized void setH5CompatibleMode(int mode) {
        h5CompatibleMode = mode;
    }

    public static synchronized void setLogLevel(AliRtcLogLevel level) {
        logLevel = level;
    }

    public static synchronized void enableUploadLog(boolean enable) {
        uploadLog = enable;
    }

    public abstract void setRtcEngineEventListener(AliRtcEngineEventListener listener);

    public abstract void setRtcEngineNotify(AliRtcEngineNotify notify);

    public abstract void registerAudioVolumeObserver(AliRtcAudioVolumeObserver observer);

    public abstract void unRegisterAudioVolumeObserver();

    public abstract int enableAudioVolumeIndication(int interval, int smooth, int reportVad);

    public abstract int publishLocalVideoStream(boolean enable);

    public abstract int publishLocalAudioStream(boolean enable);

    public abstract int joinChannel(AliRtcAuthInfo authInfo, String userName);

    public abstract int leaveChannel();

    public abstract boolean isInCall();

    public abstract int refreshAuthInfo(AliRtcAuthInfo authInfo);

    public abstract int startAudioCapture();

    public abstract int stopAudioCapture();

    public abstract int enableSpeakerphone(boolean enable);

    public abstract boolean isSpeakerOn();

    public abstract AliRtcAudioRouteType getCurrentAudioRouteDevice();

    public abstract List<String> getOnlineRemoteUsers();

    public abstract AliRtcRemoteUserInfo getUserInfo(String uid);

    public abstract TextureView createRenderTextureView(Context context);

    public abstract int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track);

    public abstract int subscribeRemoteVideoStream(String uid, AliRtcVideoTrack track, boolean subscribe);

    public abstract int setScreenShareEncoderConfiguration(AliRtcScreenShareEncoderConfiguration config);

    public abstract boolean isScreenSharePublished();

    /** Releases the engine; callback runs on the main thread once it is released. */
    public abstract void destroy(Runnable callback);

    public enum AliRtcLogLevel { AliRtcLogLevelNone }

    /**
     * Only two statuses exist in this stub; the real SDK's enum also has states such as
     * connecting, reconnecting and disconnected.
     */
    public enum AliRtcConnectionStatus {
        AliRtcConnectionStatusConnected,
        AliRtcConnectionStatusFailed
    }

    public enum AliRtcConnectionStatusChangeReason {
        /** Stand-in's reason for the Connected report after joinChannel. */
        AliRtcConnectionChangedByJoin,
        AliRtcConnectionSignalingHeartbeatTimeout
    }

    public enum AliRtcNetworkQuality {
        AliRtcNetworkExcellent(0),
        AliRtcNetworkGood(1),
        AliRtcNetworkPoor(2),
        AliRtcNetworkBad(3),
        AliRtcNetworkVeryBad(4),
        AliRtcNetworkDisconnected(5),
        AliRtcNetworkUnknown(6);

        public final int value;

        AliRtcNetworkQuality(int value) {
            this.value = value;
        }
    }

    public enum AliRtcVideoTrack {
        AliRtcVideoTrackNo,
        AliRtcVideoTrackCamera,
        AliRtcVideoTrackScreen,
        AliRtcVideoTrackBoth
    }

    public enum AliRtcAudioTrack {
        AliRtcAudioTrackNo,
        AliRtcAudioTrackMic
    }

    public enum AliRtcPublishState {
        AliRtcStatsNoPublish,
        AliRtcStatsPublished
    }

    public enum AliRtcPublishStateChangedReason { AliRtcPublishStateChangedByBan }

    public enum AliRtcSubscribeState {
        AliRtcStatsSubscribeIdle,
        AliRtcStatsNoSubscribe,
        AliRtcStatsSubscribing,
        AliRtcStatsSubscribed
    }

    public enum AliRtcUserOfflineReason {
        AliRtcUserOfflineQuit,
        AliRtcUserOfflineDropped
    }

    public enum AliRtcRenderMode { AliRtcRenderModeAuto }

    public enum AliRtcVideoFormat { AliRtcVideoFormatRGBA }

    public enum AliRtcAudioRouteType {
        AliRtcAudioRouteTypeEarpiece,
        AliRtcAudioRouteTypeSpeakerphone
    }

    public enum AliRtcEngineLocalDeviceType {
        AliEngineLocalDeviceTypeMic,
        AliEngineLocalDeviceTypeDisplay
    }

    public enum AliRtcEngineLocalDeviceExceptionType {
        AliEngineLocalDeviceExceptionTypeMicOpenFail,
        AliEngineLocalDeviceExceptionTypeMicAuthFail,
        AliEngineLocalDeviceExceptionTypeDisplayExecption
    }

    public static class AliRtcStats {}

    public static class AliRtcLocalAudioStats {
        public int sentBitrate;
        public int sentCount;
        public int sentLoss;
        public int sentSamplerate;
        public int rtt;
    }

    public static class AliRtcRemoteAudioStats {
        public int rcvdBitrate;
        public int network_transport_delay;
        public int audioLossRate;
        public int jitter_buffer_delay;
        public int e2eDelay;
        public int audioTotalFrozenTime;
        public int rtt;
    }

    public static class AliRtcLocalVideoStats {
        public AliRtcVideoTrack track;
        public int captureFps;
        public int encodeFps;
        public int sentFps;
        public int captureWidth;
        public int captureHeight;
        public int sentBitrate;
        public long videoSendBytes;
        public int encodeWidth;
        public int encodeHeight;
        public int rtt;
    }

    public static class AliRtcRemoteVideoStats {
        public String userId;
        public AliRtcVideoTrack track;
        public int width;
        public int height;
        public int decodeFps;
        public int renderFps;
        public int recvBitrate;
        public int rtt;
    }

    /** One video frame pushed by the app; frame holds videoFrameLength bytes. */
    public static class AliRtcRawDataFrame {
        public AliRtcVideoFormat format;
        public int width;
        public int height;
        public int[] lineSize;
        public int videoFrameLength;
        public byte[] frame;
        public long timestamp;
    }

    public static class AliRtcVideoDimensions {
        public int width;
        public int height;

        public AliRtcVideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class AliRtcScreenShareEncoderConfiguration {
        public AliRtcVideoDimensions dimensions;
        public int frameRate;
        public int bitrate;
        public int keyFrameInterval;
    }

    public static class AliRtcVideoCanvas {
        public View view;
        public AliRtcRenderMode renderMode;
    }

    public static class AliRtcAudioVolume {
        public String mUserId;
        public int mVolume;
    }

    public abstract static class AliRtcAudioVolumeObserver {
        public abstract void onAudioVolume(List<AliRtcAudioVolume> speakers, int totalVolume);
    }

    /** A snapshot of one remote user, as getUserInfo saw it. */
    public static class AliRtcRemoteUserInfo {
        private final boolean hasScreenSharing;
        private final boolean subscribedScreenSharing;

        AliRtcRemoteUserInfo(boolean hasScreenSharing, boolean subscribedScreenSharing) {
            this.hasScreenSharing = hasScreenSharing;
            this.subscribedScreenSharing = subscribedScreenSharing;
        }

        public boolean isHasScreenSharing() {
            return hasScreenSharing;
        }

        public boolean isSubscribedScreenSharing() {
            return subscribedScreenSharing;
        }
    }
}
