/*
 * Unit tests for the meeting rules that need no device: when the microphone can be toggled, what a
 * failed join keeps, when channel auth is due, which ABIs run ARTC, when the app counts as alone,
 * when WebSocket signalling is preferred, how remote screens are held and selected, and which
 * token errors invalidate the host. Each test builds its own objects, so no state is shared
 * between tests.
 */
package com.belvetro.dev

import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeetingRulesTest {
    /**
     * The microphone can be toggled when connected, or while reconnecting inside a meeting;
     * reconnecting outside a meeting and connecting are both refused.
     */
    @Test fun microphoneToggleFollowsConnection() {
        assertTrue(RoomUiState(connection = "connected").canToggleMicrophone)
        assertTrue(RoomUiState(inMeeting = true, connection = "reconnecting").canToggleMicrophone)
        assertFalse(RoomUiState(connection = "reconnecting").canToggleMicrophone)
        assertFalse(RoomUiState(inMeeting = true, connection = "connecting").canToggleMicrophone)
    }

    @Test fun failedJoinKeepsTheMeetingOnlyWhenRejoining() {
        val live = RoomUiState(
            inMeeting = true, connection = "connecting", muted = false, microphonePublished = true,
            participants = listOf(MeetingParticipant("u1", "访客1", true, false, false)),
        )
        // A failed rejoin keeps the meeting but marks it lost: the live state's muted=false and
        // microphonePublished=true become true and false, and participants are emptied.
        val rejoin = live.joinFailed(true, "x")
        assertEquals(
            listOf(true, true, "disconnected", true, false, emptyList<MeetingParticipant>(), "x"),
            with(rejoin) { listOf(inMeeting, connectionLost, connection, muted, microphonePublished, participants, error) },
        )
        val fresh = live.joinFailed(false, "y")
        // A failed first join sets neither flag.
        assertFalse(fresh.inMeeting || fresh.connectionLost)
    }

    @Test fun channelAuthIsDueTenMinutesBeforeExpiry() {
        // Due once now reaches expiry minus 600 seconds: 1000 - 600 = 400, so 400 is due, 399 is
        // not, and 2000, past expiry, is due too.
        assertTrue(channelAuthDue(1000, 400))
        assertFalse(channelAuthDue(1000, 399))
        assertTrue(channelAuthDue(1000, 2000))
    }

    @Test fun artcOnlyOnArmAbis() {
        assertTrue(supportsArtc("arm64-v8a") && supportsArtc("armeabi-v7a"))
        assertFalse(supportsArtc("x86_64") || supportsArtc(null))
    }

    @Test fun aloneOnlyWhileBothRostersAreKnownAndEmpty() {
        val presence = MeetingPresence()
        presence.update(true, 10)
        // update(mediaConnected, now) sets soloSince only when media is connected and both rosters
        // are known and empty.
        assertNull(presence.soloSince) // chat roster not known yet
        presence.chatPeers = emptySet()
        presence.update(false, 20)
        assertNull(presence.soloSince) // media not connected
        presence.update(true, 30)
        presence.update(true, 40)
        // The time of the first qualifying update, 30, is kept; the update at 40 does not move it.
        assertEquals(30L, presence.soloSince)
        presence.mediaPeers += "u2"
        presence.update(true, 50)
        assertNull(presence.soloSince)
        presence.mediaPeers.clear()
        presence.chatPeers = setOf("u3")
        presence.update(true, 60)
        assertNull(presence.soloSince)
    }

    @Test fun webSocketPreferredForTenMinutesOnTheStalledNetwork() {
        val history = ArtcTransportHistory()
        history.signalingTimedOut(1, 1_000)
        // A timeout at 1_000 favours WebSocket on that network until 1_000 + 600_000 = 601_000,
        // exclusive.
        assertTrue(history.preferWebSocket(1, 600_999))
        assertFalse(history.preferWebSocket(1, 601_000))
        assertFalse(history.preferWebSocket(2, 2_000))
        assertFalse(history.preferWebSocket(1, 999))
        history.signalingTimedOut(null, 0)
        // A timeout with no network id is not remembered.
        assertFalse(history.preferWebSocket(null, 1))
    }

    @Test fun remoteScreensAreHeldRestoredAndSelected() {
        val screens = RemoteScreenPublications()
        // The factory errors if called, so this also checks that it is not invoked for an unknown
        // screen.
        assertFalse(screens.hold("a") { error("unknown screens are not held") })
        screens.available("a")
        screens.available("b")
        assertEquals("b", screens.selected(null))
        assertEquals("a", screens.selected("a"))
        val expiry = Job()
        // Holding runs the factory once and keeps its Job; holding again returns false without
        // running it.
        assertTrue(screens.hold("b") { expiry })
        assertFalse(screens.hold("b") { error("held twice") })
        assertEquals("a", screens.selected("b"))
        // Making a held screen available again returns true and cancels its Job; a second call
        // returns false.
        assertTrue(screens.available("b"))
        assertTrue(expiry.isCancelled)
        assertFalse(screens.available("b"))
        val gone = Job()
        screens.hold("a") { gone }
        screens.hold("b") { Job() }
        assertEquals("a", screens.selected("a")) // every screen held: still shown
        screens.remove("a")
        assertTrue(gone.isCancelled)
        assertEquals(setOf("b"), screens.visible)
    }

    @Test fun onlyHostCredentialErrorsInvalidateTheHost() {
        // 403 with these codes invalidates the host; a 401 session error does not.
        assertTrue(TokenServiceException(403, "HOST_LICENSE_REVOKED", "").invalidatesHost)
        assertTrue(TokenServiceException(403, "DEVICE_MISMATCH", "").invalidatesHost)
        assertFalse(TokenServiceException(401, "SESSION_INVALID", "").invalidatesHost)
    }
}
