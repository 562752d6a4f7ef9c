/*
 * Exercises the meeting's media controls through the UI, against a second LiveKit participant or
 * in an "artc" room. It covers the microphone, the speaker route, local screen sharing, the
 * handoff when the peer shares, frame repeat on a still screen, and viewing a remote screen. Taps
 * go through content descriptions and labels. Results are read from RoomUiState, from the peer's
 * view of the app's publications, and from toasts and notifications. idleFor advances the main
 * looper's clock, which awaitState leaves untouched, for steps that need time to pass.
 */
package com.belvetro.dev

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.descendants
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineImpl
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MediaTest : AppTest() {
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Waits for Compose to settle before reading the latest toast, which may be null.
     */
    private fun toast(): String? = compose.waitForIdle().let { ShadowToast.getTextOfLatestToast() }
    /** The app as the peer sees it. */
    private fun Room.app() = remoteParticipants.values.single()
    /**
     * Returns the app's first screen share publication, or null when it shares none.
     */
    private fun Room.screen() = app().trackPublications.values.firstOrNull { it.source == Track.Source.SCREEN_SHARE }

    /** Taps 开始直播 and answers the capture consent with [resultCode]. */
    private fun share(resultCode: Int = Activity.RESULT_OK) {
        compose.onNodeWithText("开始直播").performClick()
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        // The activity started for a result must be the system's screen capture consent.
        assertEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component, asked.intent.component)
        shadowOf(compose.activity).receiveResult(asked.intent, resultCode, Intent())
    }

    private fun peerScreen(other: Room): LocalScreencastVideoTrack = runBlocking {
        // Publishes a screen share from the peer, created with an empty Intent as the consent
        // result.
        other.localParticipant.createScreencastTrack(mediaProjectionPermissionResultData = Intent()).also {
            it.startCapture()
            other.localParticipant.publishVideoTrack(it, VideoTrackPublishOptions(null, VideoTrackPublishDefaults(), Track.Source.SCREEN_SHARE))
        }
    }

    @Test fun microphoneUnmutesMutesAndWaitsForReconnect() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        // A new meeting starts muted.
        assertTrue(join(code).muted)
        tap("打开麦克风")
        awaitState { it.microphonePublished && !it.micChanging }
        assertTrue(other.app().isMicrophoneEnabled())
        tap("关闭麦克风")
        awaitState { it.muted && !it.micChanging }
        assertFalse(other.app().isMicrophoneEnabled())

        session.room.simulateReconnecting()
        awaitState { it.connection == "reconnecting" }
        tap("打开麦克风")
        // While reconnecting, the tap only queues the unmute, with the message in state.error, and
        // the peer still hears nothing.
        assertEquals("网络恢复后开麦，点按钮可取消", awaitState { it.micQueued }.error)
        assertFalse(other.app().isMicrophoneEnabled())
        session.room.simulateReconnected()
        // Reconnecting carries out the queued unmute.
        awaitState { !it.micQueued && it.microphonePublished }
        assertTrue(other.app().isMicrophoneEnabled())
    }

    @Test fun microphoneWithoutPermissionAsksAndReportsDenial() {
        prepare()
        join(newRoom())
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        tap("打开麦克风")
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Only RECORD_AUDIO is requested again.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("未授予麦克风权限，点击解除静音可重新授权", toast())
        // The denial leaves the microphone muted.
        assertTrue(state.muted)
    }

    @Test fun artcMicrophonePublishesThroughEngine() {
        prepare()
        join(newRoom("artc"))
        // session.artc is set for an "artc" room.
        assertNotNull(session.artc)
        tap("打开麦克风")
        assertFalse(awaitState { it.microphonePublished && !it.micChanging }.muted)
        tap("关闭麦克风")
        assertFalse(awaitState { it.muted && !it.micChanging }.microphonePublished)
    }

    @Test fun speakerSwitchesToEarpieceAndBack() {
        // With telephony reported, the device has an earpiece to switch to.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        prepare()
        // AudioSwitch prefers the earpiece over the speakerphone.
        assertFalse(join(newRoom()).speaker)
        val handler = session.room.audioSwitchHandler!!
        tap("打开扬声器")
        awaitState { it.speaker }
        assertTrue(handler.selectedAudioDevice is AudioDevice.Speakerphone)
        tap("关闭扬声器")
        awaitState { !it.speaker }
        assertTrue(handler.selectedAudioDevice is AudioDevice.Earpiece)
    }

    @Test fun speakerWithoutEarpieceIsRefused() {
        prepare()
        // Without telephony there is no earpiece, so the meeting starts on the speaker and turning
        // it off is refused.
        assertTrue(join(newRoom()).speaker)
        tap("关闭扬声器")
        assertEquals("当前设备不支持此音频输出", toast())
        assertTrue(state.speaker)
    }

    @Test fun screenShareStartsStopsAndEndsWithTheSystem() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        join(code)
        share(Activity.RESULT_CANCELED)
        // A cancelled consent shows the message and publishes nothing.
        compose.onNodeWithText("未同意共享屏幕，无法开始").assertExists()
        assertNull(other.screen())

        share()
        awaitState { it.sharing && !it.shareChanging }
        assertNotNull(other.screen())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Sharing posts notification 1002, which is removed when sharing stops.
        assertNotNull(notifications.getNotification(1002))
        compose.onNodeWithText("停止直播").performClick()
        awaitState { !it.sharing }
        assertNull(other.screen())
        assertNull(notifications.getNotification(1002))

        share()
        awaitState { it.sharing && !it.shareChanging }
        // A stop that comes from the system rather than the button also ends sharing.
        session.screenTrack!!.simulateSystemStop()
        awaitState { !it.sharing }
        assertNull(other.screen())
    }

    @Test fun screenShareYieldsToPeerStartingLater() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        join(code)
        share()
        awaitState { it.sharing && !it.shareChanging }
        // Advances the clock by 2 s, so the handoff rule yields to a later publisher whichever way
        // the names sort.
        idleFor(2_000)
        peerScreen(other)
        awaitState { !it.sharing && it.remoteScreen != null }
        // The yield is announced with a toast, and the app's share is unpublished.
        assertEquals("对方开始共享，你的共享已结束", toast())
        assertNull(other.screen())
    }

    @Test fun stillScreenRepeatsFramesUnlessTurnedOff() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        join(code)
        // Shares, attaches a renderer on the peer side, and counts frames over 2 s while nothing
        // on screen changes.
        fun framesWhileStill(): Int {
            share()
            awaitState { it.sharing && !it.shareChanging }
            val renderer = TextureViewRenderer(app).also { other.initVideoRenderer(it) }
            (other.screen()!!.track as RemoteVideoTrack).addRenderer(renderer)
            idleFor(2_000)
            return renderer.renderedFrames
        }
        // By default, frames keep arriving for a still screen.
        assertTrue(framesWhileStill() > 0)
        compose.onNodeWithText("停止直播").performClick()
        awaitState { !it.sharing }
        tap("更多")
        // 关闭补帧 in the 更多 menu sets disableFrameRepeat, after which the next share sends no frames
        // while the screen is still.
        compose.onNodeWithText("关闭补帧").performClick()
        awaitState { it.disableFrameRepeat }
        assertEquals(0, framesWhileStill())
    }

    @Test fun remoteScreenIsShownFullScreenAndQualityChosen() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        join(code)
        val track = peerScreen(other)
        awaitState { it.remoteScreen != null }
        // single() demands exactly one renderer in the activity, the one showing the peer's
        // screen.
        val renderer = (compose.activity.window.decorView as ViewGroup).descendants.filterIsInstance<TextureViewRenderer>().single()
        track.simulateScreenChange()
        // A screen change must reach the renderer as at least one frame.
        assertTrue(renderer.renderedFrames > 0)
        compose.onNodeWithText(ViewQuality.SHARP.label).performClick()
        awaitState { it.viewQuality == ViewQuality.SHARP }
        // Taps the picture to enter full screen, which offers 退出全屏.
        compose.onNodeWithContentDescription("直播画面").performClick()
        // The viewer tells a tap from a double tap once the double-tap timeout has passed.
        compose.mainClock.advanceTimeBy(1_000)
        tap("退出全屏")
        // Leaving full screen brings back the controls, including 开始直播.
        compose.onNodeWithText("开始直播").assertExists()
    }

    @Test fun artcRemoteShareIsShown() {
        prepare()
        join(newRoom("artc"))
        (AliRtcEngine.getInstance(app, null) as AliRtcEngineImpl).standInAddRemoteUser("sharer", true)
        // The state's artcScreen names that user, and the picture is shown.
        assertEquals("sharer", awaitState { it.artcScreen != null }.artcScreen!!.id)
        compose.onNodeWithContentDescription("直播画面").assertExists()
    }
}
