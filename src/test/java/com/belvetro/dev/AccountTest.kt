package com.belvetro.dev

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.belvetro.dev.stubs.TokenServiceStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /** Outside the activity rule: stores a host token before the session reads it, for tests named *StoredHost*. */
    @get:Rule(order = -2) val storedHost = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                if ("StoredHost" in description.methodName) {
                    HostCredentialStore(ApplicationProvider.getApplicationContext()).saveToken("host-token")
                }
                base.evaluate()
            }
        }
    }

    private val refusal = "主持人授权无效，请联系管理员"

    /** The next toast MeetingApp shows; composition runs only in waitForIdle. */
    private fun awaitToast(): String {
        awaitState { compose.waitForIdle(); ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    @Test fun checkOfStoredHostIsRefusedThenCreateAndActivateStop() {
        prepare()
        compose.onNodeWithText("检查授权").performClick()
        assertEquals(refusal, awaitState { !it.hostAuthorizationBusy && !it.hostAuthorized }.hostAuthorizationError)
        assertFalse(HostCredentialStore(app).hasToken)
        compose.onNodeWithText("新建会议").performClick()
        assertEquals("请先激活开会授权", awaitState { it.hostAuthorizationError != refusal }.hostAuthorizationError)
        compose.onNodeWithText("请先激活开会授权").assertExists()
        compose.onNodeWithText("开会授权码").performTextReplacement("ABCD1234")
        compose.onNodeWithText("激活开会").performClick()
        val refused = awaitState { !it.hostAuthorizationBusy && it.hostAuthorizationError != null }
        assertEquals(refusal, refused.hostAuthorizationError)
        compose.onNodeWithText(refusal).assertExists()
        assertFalse(refused.hostAuthorized || refused.inMeeting || HostCredentialStore(app).hasToken)
    }

    @Test fun replacingStoredHostClearsIt() {
        prepare()
        compose.onNodeWithText("更换授权").performClick()
        compose.onNodeWithText("更换本机授权？").assertExists()
        compose.onAllNodesWithText("更换授权")[1].performClick()
        assertFalse(state.hostAuthorized || HostCredentialStore(app).hasToken)
        compose.onNodeWithText("开会授权码").assertExists()
    }

    @Test fun adminLogsInIssuesRevokesAndLogsOut() {
        prepare()
        compose.onNodeWithText("后台密钥").performScrollTo().performTextReplacement("wrong")
        compose.onNodeWithText("登录").performClick()
        assertEquals("管理密钥不正确", awaitState { !it.adminBusy }.adminError)
        compose.onNodeWithText("管理密钥不正确").assertExists()
        compose.onNodeWithText("后台密钥").performTextReplacement(ADMIN_KEY)
        compose.onNodeWithText("登录").performClick()
        val loggedIn = awaitState { it.adminLoggedIn && !it.adminBusy }
        assertNull(loggedIn.adminError)
        val token = session.adminToken!!
        compose.onNodeWithText("授权 ${loggedIn.adminLicenses.size}").performClick()
        awaitState { !it.adminBusy }
        val label = "平板${System.nanoTime()}"
        compose.onNodeWithText("客户 / 设备备注").performTextReplacement(label)
        compose.onNodeWithText("设置到期时间（可选）").performClick()
        compose.onNodeWithText("到期时间").performTextReplacement("2020-01-01 10:00")
        compose.onNodeWithText("生成").performClick()
        compose.onNodeWithText("到期时间格式：YYYY-MM-DD HH:MM").assertExists()
        assertFalse(state.adminBusy)
        compose.onNodeWithText("到期时间").performTextReplacement("")
        compose.onNodeWithText("生成").performClick()
        val code = awaitState { it.adminActivationCode != null && !it.adminBusy }.adminActivationCode!!
        compose.onNodeWithText(code).assertExists()
        // One licence only: the refused expiry created none.
        assertEquals(listOf("pending"), state.adminLicenses.filter { it.label == label }.map { it.status })
        // A new start is signed in with the stored token and loads the licences with it.
        val restarted = CallSession(app)
        assertTrue(restarted.state.value.adminLoggedIn)
        awaitState(session = restarted) { !it.adminBusy }
        restarted.setServiceUrl(server.baseUrl)
        restarted.adminRefresh()
        awaitState(session = restarted) { s -> s.adminLicenses.any { it.label == label } }
        compose.onNodeWithText("完成").performClick()
        compose.onNodeWithText(code).assertDoesNotExist()
        compose.onNodeWithText("搜索授权备注").performTextReplacement(label)
        compose.onNodeWithText("撤销").performClick()
        compose.onAllNodesWithText("撤销").onLast().performClick()
        awaitState { s -> !s.adminBusy && s.adminLicenses.any { it.label == label && it.status == "revoked" } }
        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithText("$label · 已撤销").assertExists()
        compose.onNodeWithText("關閉").performClick()
        compose.onNodeWithText("退出").performClick()
        awaitState { !it.adminLoggedIn && !it.adminBusy }
        val rejected = runCatching { runBlocking { TokenService().adminLicenses(server.baseUrl, token) } }
        assertEquals(401, (rejected.exceptionOrNull() as TokenServiceException).status)
        assertFalse(CallSession(app).state.value.adminLoggedIn)
        // A 401 for the stored session signs out and forgets it too.
        compose.onNodeWithText("后台密钥").performTextReplacement(ADMIN_KEY)
        compose.onNodeWithText("登录").performClick()
        awaitState { it.adminLoggedIn && !it.adminBusy }
        runBlocking { TokenService().adminLogout(server.baseUrl, session.adminToken!!) }
        compose.onNodeWithText("授权 ${state.adminLicenses.size}").performClick()
        awaitState { !it.adminLoggedIn && !it.adminBusy }
        assertFalse(CallSession(app).state.value.adminLoggedIn)
    }

    @Test fun diagnosticsUploadNeedsAJoinAndDropsARejectedToken() {
        prepare()
        compose.onNodeWithText("上传诊断日志").performScrollTo().performClick()
        assertEquals("请先加入一次会议，再上传诊断日志", awaitToast())
        val code = newRoom()
        join(code)
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("上传诊断日志").performClick()
        val shown = awaitToast()
        val upload = server.diagnostics().single { it.room == code }
        assertEquals("诊断日志已上传，编号：${upload.id}", shown)
        assertTrue(upload.body.lines().any { it.contains("\"event\":\"app_start\"") })
        TokenServiceStub(emptyMap(), ADMIN_KEY).start().use { other ->
            session.setServiceUrl(other.baseUrl)
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText("上传诊断日志").performClick()
            assertEquals("上传凭据已过期，请重新加入一次会议", awaitToast())
        }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("上传诊断日志").performClick()
        assertEquals("请先加入一次会议，再上传诊断日志", awaitToast())
    }

    @Test fun callStabilityPageFollowsTheBrand() {
        prepare()
        ShadowBuild.setBrand("Xiaomi")
        compose.onNodeWithText("通话稳定性设置").performScrollTo().performClick()
        compose.onNodeWithText("小米手机后台通话引导").assertExists()
        compose.onNodeWithText("自启动").assertExists()
        compose.onAllNodesWithText("前往设置")[1].performScrollTo().performClick()
        assertEquals(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            shadowOf(app).nextStartedActivity.component,
        )
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertTrue(app.callPreferences().getBoolean("done_autostart", false))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("加入会议").assertExists()
        ShadowBuild.setBrand("google")
        compose.onNodeWithText("通话稳定性设置").performScrollTo().performClick()
        compose.onNodeWithText("通用后台通话引导").assertExists()
    }

    @Test fun firstEntryExplainsThenRequestsPermissions() {
        session.setServiceUrl(server.baseUrl)
        session.setRoomCode(newRoom())
        compose.onNodeWithText("加入会议").performClick()
        compose.onNodeWithText("开始之前").assertExists()
        compose.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("开始之前").assertDoesNotExist()
        assertFalse(app.callPreferences().contains("permissions_explained"))
        compose.onNodeWithText("加入会议").performClick()
        compose.onNodeWithText("继续进入").performClick()
        assertTrue(app.callPreferences().getBoolean("permissions_explained", false))
        val request = shadowOf(compose.activity).lastRequestedPermission
        val wanted = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(wanted.toList(), request.requestedPermissions.toList())
        assertEquals("disconnected", state.connection)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val results = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        compose.activity.onRequestPermissionsResult(request.requestCode, wanted, results)
        awaitState { it.inMeeting && it.connection == "connected" }
        assertTrue(ShadowToast.showedToast("未授予麦克风权限，点击解除静音可重新授权"))
    }
}
