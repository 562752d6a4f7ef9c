package com.belvetro.dev

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvetro.dev.stubs.AndroidKeyStoreStub
import com.belvetro.dev.stubs.TokenServiceStub
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the app as MainActivity and ScreenShareApplication join it, against the token service
 * stand-in on localhost. Each test takes fresh room codes, since the server and the in-process
 * LiveKit rooms live for the whole test JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    val app: ScreenShareApplication get() = ApplicationProvider.getApplicationContext()
    val session: CallSession get() = app.callSession
    val state: RoomUiState get() = session.state.value
    private val peers = mutableListOf<Room>()

    /** Waits, running the main looper (its clock stays put), until the session's state matches. */
    fun awaitState(timeoutMs: Long = 10_000, session: CallSession = this.session, predicate: (RoomUiState) -> Boolean): RoomUiState {
        val end = System.currentTimeMillis() + timeoutMs
        while (!predicate(session.state.value)) {
            if (System.currentTimeMillis() > end) throw AssertionError("state never matched: ${session.state.value}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.waitForIdle()
        return session.state.value
    }

    /** Points the app at the stand-in and skips the first-use explanation with both permissions granted. */
    fun prepare(vararg permissions: String = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)) {
        shadowOf(app).grantPermissions(*permissions)
        app.callPreferences().edit().putBoolean("permissions_explained", true).apply()
        session.setServiceUrl(server.baseUrl)
    }

    /** Joins [code] through the home screen and waits until the meeting is connected. */
    fun join(code: String): RoomUiState {
        session.setRoomCode(code)
        compose.onNodeWithText("加入会议").performClick()
        return awaitState { it.inMeeting && it.connection == "connected" }
    }

    /** A second participant: a LiveKit room of the stand-in, joined with its own token. */
    fun peer(code: String): Room = runBlocking {
        val credentials = TokenService().join(server.baseUrl, code, null, true) as JoinResponse.LiveKit
        LiveKit.create(app).also { it.connect(credentials.livekitUrl, credentials.token); peers += it }
    }

    /**
     * Leaves the meeting and waits for the AliRTC engine's release: the engine, like the in-process
     * LiveKit rooms, outlives each test's application.
     */
    @After fun leave() {
        peers.forEach { it.disconnect() }
        session.leaveRoom()
        val end = System.currentTimeMillis() + 10_000
        while (!ArtcMeeting.previousRelease.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        const val ADMIN_KEY = "admin-key"
        /** Started before any activity, so the app's HTTP clients trust its certificate. */
        val server: TokenServiceStub = TokenServiceStub(emptyMap(), ADMIN_KEY).start()

        init { AndroidKeyStoreStub.install() }
        private val rooms = AtomicInteger(0)

        /** A new room code known to the server, with the given provider. */
        fun newRoom(provider: String = "livekit"): String =
            (300_000_000 + rooms.incrementAndGet()).toString().also { server.addRoom(it, provider) }
    }
}
