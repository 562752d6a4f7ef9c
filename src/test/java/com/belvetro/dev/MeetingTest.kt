/*
 * Robolectric tests that drive the app's Compose screen against the local token service: each test
 * prepares the app, creates a room, joins it and then brings in a second member, either a LiveKit
 * peer or a Relay chat socket, before waiting on the app's state with awaitState. ARTC events are
 * injected through the engine's standIn hooks, which post to the main looper, so tests idle that
 * looper or wait on state before asserting. Every Relay a test opens is collected and closed after
 * the test.
 */
package com.belvetro.dev

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.alivc.rtc.AliRtcEngineImpl
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MeetingTest : AppTest() {
    /** A second member of an ARTC room's chat: a raw WebSocket to the relay with its own chat token. */
    inner class Relay(code: String) : WebSocketListener() {
        /**
         * Joins the same room code through TokenService; the cast fails with ClassCastException if
         * the room is not ARTC.
         */
        val member = runBlocking { TokenService().join(server.baseUrl, code) } as JoinResponse.Artc
        private val frames = LinkedBlockingQueue<JSONObject>()
        /**
         * Connecting here, with this object as listener, makes onOpen send the auth frame with
         * member.chatToken.
         */
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url("${server.baseUrl}/rtc/chat").build(), this)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("type", "auth").put("token", member.chatToken).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames arrive on OkHttp's thread; the blocking queue hands them to the test thread.
            frames += JSONObject(text)
        }

        /**
         * Polls for up to 10 seconds, idling the main looper between polls so the app's posted
         * work runs; frames of other types are consumed and dropped, so a later call cannot see
         * them. Throws AssertionError on timeout.
         */
        fun next(type: String): JSONObject {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                frames.poll(10, TimeUnit.MILLISECONDS)?.takeIf { it.optString("type") == type }?.let { return it }
                shadowOf(Looper.getMainLooper()).idle()
            }
            throw AssertionError("no $type frame")
        }
    }

    private val relays = mutableListOf<Relay>()
    /**
     * Waits for the relay's "ready" frame, so the returned member has already authenticated.
     */
    private fun relay(code: String) = Relay(code).also { relays += it; it.next("ready") }
    /**
     * Throws if no ARTC meeting is running; the cast reaches the standIn test hooks.
     */
    private val engine get() = session.artc!!.engine as AliRtcEngineImpl

    /** Leaves and waits until the AliRTC engine, one per process, is released for the next test. */
    @After fun release() {
        // Each relay socket is closed with 1000, the normal-closure code.
        relays.forEach { it.socket.close(1000, null) }
    }

    @Test fun joinsArtcRoomAndChatsThroughTheRelay() {
        prepare()
        val code = newRoom("artc")
        join(code)
        val other = relay(code)
        // The relay member must appear in the app's roster before chat is tried.
        awaitState { s -> s.participants.any { it.name == other.member.name } }
        compose.onNodeWithText(other.member.name).assertExists()
        session.sendChat("你好")
        val sent = other.next("message")
        assertEquals("你好", sent.getString("payload"))
        // The frame the relay receives carries the app's own participant name as sender.
        assertEquals(state.participants.single { it.mine }.name, sent.getString("name"))
        // The single sent message must end neither sending nor failed.
        awaitState { s -> s.messages.single().let { !it.sending && !it.failed } }
        // A frame on the lk.chat topic from the relay becomes a second message attributed to the
        // relay member.
        other.socket.send(JSONObject().put("type", "message").put("id", "m1").put("topic", "lk.chat").put("payload", "收到").toString())
        val received = awaitState { s -> s.messages.size == 2 }.messages.last()
        assertEquals(other.member.name to "收到", received.sender to received.text)
    }

    @Test fun participantGridShowsEveryoneAndDropsWhoLeaves() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        val peerName = other.localParticipant.name!!
        join(code)
        awaitState { it.participants.size == 2 }
        // The app's own tile shows its name followed by "（我）".
        compose.onNodeWithText("${state.participants.single { it.mine }.name}（我）").assertExists()
        compose.onNodeWithText(peerName).assertExists()
        other.disconnect()
        awaitState { it.participants.size == 1 }
        compose.onNodeWithText(peerName).assertDoesNotExist()
    }

    @Test fun leavingAsksFirstAndReturnsHome() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        join(code)
        compose.onNodeWithContentDescription("离开").performClick()
        compose.onNodeWithText("确定离开会议？").assertExists()
        // Choosing to continue dismisses the dialog and keeps the meeting.
        compose.onNodeWithText("继续会议").performClick()
        compose.onNodeWithText("确定离开会议？").assertDoesNotExist()
        assertTrue(state.inMeeting)
        compose.onNodeWithContentDescription("离开").performClick()
        compose.onNodeWithText("离开会议").performClick()
        awaitState { !it.inMeeting }
        compose.onNodeWithText("加入会议").assertExists()
        // After leaving, the LiveKit peer sees no remote participants.
        assertTrue(other.remoteParticipants.isEmpty())
    }

    @Test fun lostLiveKitConnectionOffersRejoin() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        join(code)
        session.room.simulateDisconnect()
        // A dropped LiveKit room is reported as lost while still in the meeting, so rejoin can be
        // offered.
        awaitState { it.connectionLost && it.inMeeting }
        compose.onNodeWithText("返回首页").assertExists()
        compose.onNodeWithText("重新加入").performClick()
        awaitState { it.connection == "connected" && !it.connectionLost && it.participants.size == 2 }
        // After the rejoin the peer counts exactly one remote participant.
        assertEquals(1, other.remoteParticipants.size)
    }

    @Test fun artcByeInBackgroundPostsDisconnectNotification() {
        prepare()
        join(newRoom("artc"))
        val artcEngine = engine
        // STARTED leaves the activity visible but not resumed, so the app is treated as
        // backgrounded.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        artcEngine.standInBye(1)
        assertEquals("直播连接已断开，请检查服务器和网络", awaitState { it.connectionLost }.error)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notifications.getNotification(1003))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Resuming the activity removes notification 1003.
        assertNull(notifications.getNotification(1003))
    }

    @Test fun artcHeartbeatTimeoutErrorOffersRejoin() {
        prepare()
        join(newRoom("artc"))
        // A microphone open failure is only recorded; the signalling heartbeat timeout ends the call.
        engine.standInError(0x01040404)
        // Lets the first posted error reach the listener before checking that it did not end the
        // call.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(state.connectionLost)
        engine.standInError(0x0102020C)
        assertEquals("直播连接已断开，请检查服务器和网络", awaitState { it.connectionLost }.error)
        compose.onNodeWithText("重新加入").assertExists()
    }

    @Test fun renewsTokensThenSwitchesToLiveKit() {
        prepare()
        val code = newRoom("artc")
        join(code)
        // A second member keeps the app from being alone long enough to be sent home.
        val member = relay(code)
        awaitState { it.participants.size == 2 }
        val before = session.mediaCredentials!!.token
        // Advancing the main looper by five minutes and a second lets the app's renewal run; the
        // next line waits for a new token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1))
        awaitState { session.mediaCredentials?.token != before }
        // A dropped chat connection comes back with the renewed token: ready, roster, messages.
        server.dropChat(session.artc!!.identity)
        // While the chat socket is down the notice shows and the roster falls to the app alone.
        awaitState { it.reconnectNotice == "聊天连接中断，正在重连…" && it.participants.size == 1 }
        // One second of looper time lets the chat reconnect with the renewed token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitState { it.reconnectNotice == null && it.participants.size == 2 }
        session.sendChat("续期后")
        assertEquals("续期后", member.next("message").getString("payload"))
        // The renewed media token is one the server issued.
        runBlocking { TokenService().uploadTicket(server.baseUrl, session.mediaCredentials!!.token, ChatMediaKind.POSTER, 1) }
        server.switchToLiveKit(code)
        // Switching the room to LiveKit drops the ARTC meeting and connects through LiveKit.
        awaitState { session.artc == null && it.connection == "connected" }
        val other = peer(code)
        awaitState { it.participants.size == 2 }
        assertEquals(1, other.remoteParticipants.size)
    }

    @Test fun artcAuthExpiryNoticeRefreshesChannelAuth() {
        prepare()
        join(newRoom("artc"))
        val meeting = session.artc!!
        val before = session.mediaCredentials!!.token
        // Posts onAuthInfoWillExpire to the app's notify, as the engine would before expiry.
        engine.standInAuthInfoWillExpire()
        awaitState { session.mediaCredentials?.token != before }
        // Same meeting, new tokens: the channel auth was refreshed in place, not by a rejoin.
        assertSame(meeting, session.artc)
    }
}
