// Stand-in for the AliRTC engine implementation: keeps the channel, publish, subscribe and
// remote-user state of one engine in process and reports changes to the app's listener and
// notify on the main looper. There are no other peers and no media leaves the process; the
// standIn* methods are test hooks that the real engine does not have.
package com.alivc.rtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class AliRtcEngineImpl extends AliRtcEngine {
    static final int ERR_INVALID = -1;
    static final int ERR_AUTH_EXPIRED = -2;
    private static final AtomicLong handles = new AtomicLong();

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Read by the app through reflection; non-zero until destroy. */
    private long mRtcEngineHandler = handles.incrementAndGet();
    private final JSONObject parameters = new JSONObject();
    private final Map<String, Remote> remotes = new LinkedHashMap<>();
    private final List<AliRtcVideoTrack> externalSources = new ArrayList<>();
    private volatile AliRtcEngineEventListener listener;
    private volatile AliRtcEngineNotify notify;
    private AliRtcAudioVolumeObserver volumeObserver;
    private int volumeInterval;
    private AliRtcAuthInfo auth;
    /** Set once the join result has been reported for auth. */
    private boolean connected;
    private volatile long joinedAt;
    private boolean audioCapturing;
    private boolean audioWanted;
    private AliRtcPublishState audioState = AliRtcPublishState.AliRtcStatsNoPublish;
    private boolean videoWanted;
    private boolean speakerOn = true;
    private AliRtcScreenShareEncoderConfiguration screenEncoding;
    private boolean screenCapturing;
    private AliRtcPublishState screenState = AliRtcPublishState.AliRtcStatsNoPublish;
    private long pushedFrames;

    /** Engine-side record of one remote user. */
    private static class Remote {
        boolean sharing;
        boolean wantScreen = true;
        AliRtcSubscribeState screenState = AliRtcSubscribeState.AliRtcStatsSubscribeIdle;
        AliRtcVideoCanvas canvas;
    }

    AliRtcEngineImpl() {}

    /** Merges a JSON object of settings into the engine's parameters; 0, or ERR_INVALID for bad JSON. */
    public synchronized int setParameter(String json) {
        try {
            JSONObject value = new JSONObject(json);
            for (java.util.Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                String key = keys.next();
                parameters.put(key, value.get(key));
            }
            return 0;
        } catch (JSONException | NullPointerException error) {
            return ERR_INVALID;
        }
    }

    @Override
    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify;
    }

    @Override
    public synchronized void registerAudioVolumeObserver(AliRtcAudioVolumeObserver observer) {
        volumeObserver = observer;
    }

    @Override
    public synchronized void unRegisterAudioVolumeObserver() {
        volumeObserver = null;
    }

    @Override
    public synchronized int enableAudioVolumeIndication(int interval, int smooth, int reportVad) {
        if (interval < 0) return ERR_INVALID;
        volumeInterval = interval;
        return 0;
    }

    @Override
    public synchronized int publishLocalVideoStream(boolean enable) {
        videoWanted = enable;
        return 0;
    }

    @Override
    public synchronized int publishLocalAudioStream(boolean enable) {
        audioWanted = enable;
        updateAudio();
        return 0;
    }

    /**
     * Checks the credentials and answers on the main looper with the join result and, when it is
     * 0, the Connected status. Expired credentials give ERR_AUTH_EXPIRED as the join result.
     */
    @Override
    public synchronized int joinChannel(AliRtcAuthInfo authInfo, String userName) {
        if (mRtcEngineHandler == 0 || auth != null || authInfo == null || empty(authInfo.appId) ||
            empty(authInfo.channelId) || empty(authInfo.userId) || empty(authInfo.token)) return ERR_INVALID;
        final AliRtcAuthInfo joining = copy(authInfo);
        joinedAt = SystemClock.elapsedRealtime();
        final boolean expired = joining.timestamp * 1000L <= System.currentTimeMillis();
        if (!expired) auth = joining;
        main.post(() -> {
            AliRtcEngineEventListener target = listener;
            if (target == null) return;
            if (expired) {
                target.onJoinChannelResult(ERR_AUTH_EXPIRED, joining.channelId, joining.userId, elapsed());
                return;
            }
            synchronized (this) {
                if (auth != joining) return;
                connected = true;
                updateAudio();
            }
            target.onJoinChannelResult(0, joining.channelId, joining.userId, elapsed());
            target.onConnectionStatusChange(
                AliRtcConnectionStatus.AliRtcConnectionStatusConnected,
                AliRtcConnectionStatusChangeReason.AliRtcConnectionChangedByJoin
            );
        });
        return 0;
    }

    /** Leaves the channel if in one and reports onLeaveChannelResult(0); 0 either way. */
    @Override
    public synchronized int leaveChannel() {
        if (auth == null) return 0;
        auth = null;
        connected = false;
        remotes.clear();
        screenCapturing = false;
        audioState = AliRtcPublishState.AliRtcStatsNoPublish;
        screenState = AliRtcPublishState.AliRtcStatsNoPublish;
        main.post(() -> {
            AliRtcEngineEventListener target = listener;
            if (target != null) target.onLeaveChannelResult(0, new AliRtcStats());
        });
        return 0;
    }

    @Override
    public synchronized boolean isInCall() {
        return auth != null;
    }

    /** Accepts new credentials for the current channel and user, taking their expiry. */
    @Override
    public synchronized int refreshAuthInfo(AliRtcAuthInfo authInfo) {
        if (auth == null || authInfo == null || empty(authInfo.token) ||
            !auth.channelId.equals(authInfo.channelId) || !auth.userId.equals(authInfo.userId)) return ERR_INVALID;
        auth.token = authInfo.token;
        auth.nonce = authInfo.nonce;
        auth.timestamp = authInfo.timestamp;
        return 0;
    }

    @Override
    public synchronized int startAudioCapture() {
        audioCapturing = true;
        updateAudio();
        return 0;
    }

    @Override
    public synchronized int stopAudioCapture() {
        audioCapturing = false;
        updateAudio();
        return 0;
    }

    @Override
    public synchronized int enableSpeakerphone(boolean enable) {
        if (speakerOn == enable) return 0;
        speakerOn = enable;
        final AliRtcAudioRouteType route = getCurrentAudioRouteDevice();
        main.post(() -> {
            AliRtcEngineNotify target = notify;
            if (target != null) target.onAudioRouteChanged(route);
        });
        return 0;
    }

    @Override
    public synchronized boolean isSpeakerOn() {
        return speakerOn;
    }

    @Override
    public synchronized AliRtcAudioRouteType getCurrentAudioRouteDevice() {
        return speakerOn ? AliRtcAudioRouteType.AliRtcAudioRouteTypeSpeakerphone
            : AliRtcAudioRouteType.AliRtcAudioRouteTypeEarpiece;
    }

    @Override
    public synchronized List<String> getOnlineRemoteUsers() {
        return new ArrayList<>(remotes.keySet());
    }

    @Override
    public synchronized AliRtcRemoteUserInfo getUserInfo(String uid) {
        Remote remote = remotes.get(uid);
        if (remote == null) return null;
        return new AliRtcRemoteUserInfo(remote.sharing, remote.screenState == AliRtcSubscribeState.AliRtcStatsSubscribed);
    }

    /** A TextureView carrying the engine's surface listener; no picture is drawn into it. */
    @Override
    public TextureView createRenderTextureView(Context context) {
        TextureView view = new TextureView(context);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {}

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
        return view;
    }

    /** Binds (or, with a null canvas, clears) the screen canvas of a known remote user. */
    @Override
    public synchronized int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        Remote remote = remotes.get(uid);
        if (remote == null || track == null) return ERR_INVALID;
        if (canvas != null && canvas.view == null) return ERR_INVALID;
        remote.canvas = canvas;
        return 0;
    }

    /** Records whether the user's screen is wanted; the subscribe state follows what they share. */
    @Override
    public synchronized int subscribeRemoteVideoStream(String uid, AliRtcVideoTrack track, boolean subscribe) {
        Remote remote = remotes.get(uid);
        if (remote == null || track == null || track == AliRtcVideoTrack.AliRtcVideoTrackNo) return ERR_INVALID;
        if (track == AliRtcVideoTrack.AliRtcVideoTrackCamera) return 0;
        remote.wantScreen = subscribe;
        updateSubscription(uid, remote);
        return 0;
    }

    @Override
    public synchronized int setScreenShareEncoderConfiguration(AliRtcScreenShareEncoderConfiguration config) {
        if (config == null || config.dimensions == null || config.frameRate < 0 || config.bitrate < 0) return ERR_INVALID;
        screenEncoding = config;
        return 0;
    }

    @Override
    public synchronized boolean isScreenSharePublished() {
        return screenState == AliRtcPublishState.AliRtcStatsPublished;
    }

    public synchronized int setExternalVideoSource(
        boolean enable,
        boolean useTexture,
        AliRtcVideoTrack track,
        AliRtcRenderMode renderMode
    ) {
        if (track == null || useTexture) return ERR_INVALID;
        externalSources.remove(track);
        if (enable) externalSources.add(track);
        return 0;
    }

    /**
     * Takes one frame for a track with an external source. The first screen frame while in a
     * channel with screen capture started publishes the screen.
     */
    public synchronized int pushExternalVideoFrame(AliRtcRawDataFrame frame, AliRtcVideoTrack track) {
        if (!externalSources.contains(track) || frame == null || frame.frame == null || frame.width <= 0 ||
            frame.height <= 0 || frame.videoFrameLength <= 0 || frame.frame.length < frame.videoFrameLength) {
            return ERR_INVALID;
        }
        pushedFrames++;
        if (track == AliRtcVideoTrack.AliRtcVideoTrackScreen && connected && screenCapturing) {
            setScreenState(AliRtcPublishState.AliRtcStatsPublished);
        }
        return 0;
    }

    public synchronized int nativeStartScreenCapture(long handle) {
        if (handle == 0 || handle != mRtcEngineHandler) return ERR_INVALID;
        screenCapturing = true;
        return 0;
    }

    public synchronized int nativeStopScreenCapture(long handle) {
        if (handle == 0 || handle != mRtcEngineHandler) return ERR_INVALID;
        screenCapturing = false;
        setScreenState(AliRtcPublishState.AliRtcStatsNoPublish);
        return 0;
    }

    /** Leaves any channel, drops the callbacks and the handle, then runs callback on the main looper. */
    @Override
    public void destroy(Runnable callback) {
        synchronized (this) {
            auth = null;
            connected = false;
            remotes.clear();
            listener = null;
            notify = null;
            volumeObserver = null;
            mRtcEngineHandler = 0;
        }
        AliRtcEngine.released(this);
        if (callback != null) main.post(callback);
    }

    /** Stand-in hook: a remote user joins the channel, sharing a screen or not. */
    public synchronized void standInAddRemoteUser(final String uid, boolean sharingScreen) {
        if (!connected || empty(uid) || uid.equals(auth.userId) || remotes.containsKey(uid)) return;
        Remote remote = new Remote();
        remote.sharing = sharingScreen;
        remotes.put(uid, remote);
        final int elapsed = elapsed();
        final AliRtcVideoTrack video = sharingScreen ? AliRtcVideoTrack.AliRtcVideoTrackScreen : AliRtcVideoTrack.AliRtcVideoTrackNo;
        main.post(() -> {
            AliRtcEngineNotify target = notify;
            if (target == null) return;
            target.onRemoteUserOnLineNotify(uid, elapsed);
            target.onRemoteTrackAvailableNotify(uid, AliRtcAudioTrack.AliRtcAudioTrackNo, video);
        });
        updateSubscription(uid, remote);
    }

    /** Stand-in hook: a remote user leaves the channel for the given reason. */
    public synchronized void standInRemoveRemoteUser(final String uid, final AliRtcUserOfflineReason reason) {
        if (remotes.remove(uid) == null) return;
        main.post(() -> {
            AliRtcEngineNotify target = notify;
            if (target != null) target.onRemoteUserOffLineNotify(uid, reason);
        });
    }

    /** Stand-in hook: reports onAuthInfoWillExpire, as the real engine does before the expiry. */
    public void standInAuthInfoWillExpire() {
        main.post(() -> {
            AliRtcEngineNotify target = notify;
            if (target != null) target.onAuthInfoWillExpire();
        });
    }

    /** Stand-in hook: reports onAuthInfoExpired. */
    public void standInAuthInfoExpired() {
        main.post(() -> {
            AliRtcEngineNotify target = notify;
            if (target != null) target.onAuthInfoExpired();
        });
    }

    /** Stand-in hook: reports onBye with the given code. */
    public void standInBye(final int code) {
        main.post(() -> {
            AliRtcEngineNotify target = notify;
            if (target != null) target.onBye(code);
        });
    }

    /** Stand-in hook: the engine reports an error code to the app's listener. */
    public void standInError(final int code) {
        main.post(() -> {
            AliRtcEngineEventListener target = listener;
            if (target != null) target.onOccurError(code, "stand-in error");
        });
    }

    /** Stand-in hook: how many frames pushExternalVideoFrame has taken. */
    public synchronized long standInPushedFrames() {
        return pushedFrames;
    }

    /** Stand-in hook: the expiry (seconds) of the current channel's credentials, 0 outside one. */
    public synchronized long standInAuthExpiry() {
        return auth == null ? 0 : auth.timestamp;
    }

    /** Audio is published while in a channel with capture running and publishing asked for. */
    private void updateAudio() {
        AliRtcPublishState next = connected && audioCapturing && audioWanted
            ? AliRtcPublishState.AliRtcStatsPublished : AliRtcPublishState.AliRtcStatsNoPublish;
        if (next == audioState) return;
        final AliRtcPublishState old = audioState;
        audioState = next;
        final int elapsed = elapsed();
        final String channel = auth == null ? null : auth.channelId;
        main.post(() -> {
            AliRtcEngineEventListener target = listener;
            if (target != null) target.onAudioPublishStateChanged(old, next, elapsed, channel);
        });
    }

    private void setScreenState(final AliRtcPublishState next) {
        if (next == screenState) return;
        final AliRtcPublishState old = screenState;
        screenState = next;
        final int elapsed = elapsed();
        final String channel = auth == null ? null : auth.channelId;
        main.post(() -> {
            AliRtcEngineEventListener target = listener;
            if (target != null) target.onScreenSharePublishStateChanged(old, next, elapsed, channel);
        });
    }

    /** A wanted screen is Subscribed while the user shares and Subscribing until then. */
    private void updateSubscription(final String uid, Remote remote) {
        AliRtcSubscribeState next = !remote.wantScreen ? AliRtcSubscribeState.AliRtcStatsNoSubscribe
            : remote.sharing ? AliRtcSubscribeState.AliRtcStatsSubscribed : AliRtcSubscribeState.AliRtcStatsSubscribing;
        if (next == remote.screenState) return;
        final AliRtcSubscribeState old = remote.screenState;
        remote.screenState = next;
        final int elapsed = elapsed();
        final String channel = auth == null ? null : auth.channelId;
        main.post(() -> {
            AliRtcEngineEventListener target = listener;
            if (target != null) target.onScreenShareSubscribeStateChanged(uid, old, next, elapsed, channel);
        });
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static AliRtcAuthInfo copy(AliRtcAuthInfo info) {
        AliRtcAuthInfo copy = new AliRtcAuthInfo();
        copy.appId = info.appId;
        copy.channelId = info.channelId;
        copy.userId = info.userId;
        copy.nonce = info.nonce;
        copy.timestamp = info.timestamp;
        copy.token = info.token;
        return copy;
    }
}
