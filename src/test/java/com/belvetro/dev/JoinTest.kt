/*
 * Covers the home screen and joining. It checks the labels with no setup, a LiveKit join seen from
 * both sides along with the call service's notification, and the refusal of a too-short code and
 * of a room the server does not know.
 */
package com.belvetro.dev

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class JoinTest : AppTest() {
    @Test fun homeScreenShows() {
        listOf("服务地址", "会议号", "加入会议", "新建会议", "激活开会", "上传诊断日志", "网页管理").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test fun joinsLiveKitRoomByCode() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        val joined = join(code)
        assertTrue(joined.participants.any { it.mine })
        awaitState { s -> s.participants.size == 2 }
        // The peer sees one remote participant, the app, which makes two people in the room.
        assertEquals(2, other.remoteParticipants.size + 1)
        compose.onNodeWithText("会议号 $code").assertExists()
        // The meeting runs in the call service, whose notification shows the call.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        // Robolectric only records the started service, so the test creates and starts it itself
        // for its notification to be posted.
        Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TITLE)?.endsWith("通话中") == true })
    }

    @Test fun wrongCodeAndUnknownRoomAreRefused() {
        prepare()
        session.setRoomCode("12345")
        compose.onNodeWithText("加入会议").performClick()
        assertEquals("请输入 9 位会议号", awaitState { it.error != null }.error)
        compose.onNodeWithText("请输入 9 位会议号").assertExists()
        session.clearError()
        // This code has nine digits but was never registered, since newRoom codes start at
        // 300000001.
        session.setRoomCode("999999999")
        compose.onNodeWithText("加入会议").performClick()
        val failed = awaitState { it.error != null }
        assertEquals("会议不存在，请检查会议号", failed.error)
        assertFalse(failed.inMeeting)
    }
}
