/*
 * Holds ready-made composable lambdas for meeting-screen button labels, icon slots and dialog
 * titles and bodies, each kept in a val of one internal object. Each val is built once and the
 * same instance is handed out on every read, so callers do not rebuild it on each recomposition.
 * Lambdas with a RowScope receiver can only run where a RowScope is provided, such as button
 * content slots. The plain ones fit icon, title and text slots.
 */
package com.belvetro.dev

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable slot contents (button labels, icons, dialog texts) used by the meeting screens.
internal object `ComposableSingletons$MeetingUiKt` {
    /**
     * A single Text needs no spacing, since the calling row lays out its children.
     */
    val backToHomeLabel: @Composable RowScope.() -> Unit = {
        Text("返回首页")
    }

    /**
     * The same text appears in several other vals. Each is a separate instance, so editing one
     * label changes only the slots given that val.
     */
    val homeUploadDiagnosticsLabel: @Composable RowScope.() -> Unit = {
        Text("上传诊断日志")
    }

    /**
     * The contentDescription is what accessibility services announce, and it is this icon's only
     * label.
     */
    val closeStabilityHintIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "关闭稳定性提示")
    }

    val stopSharingLabel: @Composable RowScope.() -> Unit = {
        Text("停止直播")
    }

    val exitFullScreenIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FullscreenExit, contentDescription = "退出全屏")
    }

    val closeChatIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "关闭聊天")
    }

    /**
     * This is the only label given a color argument, which sets leaving apart from the continue
     * choice below.
     */
    val leaveMeetingLabel: @Composable RowScope.() -> Unit = {
        Text("离开会议", color = Red)
    }

    val stayInMeetingLabel: @Composable RowScope.() -> Unit = {
        Text("继续会议")
    }

    /**
     * The title and body below form the leave-confirmation dialog text.
     */
    val leaveDialogTitle: @Composable () -> Unit = {
        Text("确定离开会议？")
    }

    val leaveDialogText: @Composable () -> Unit = {
        Text("离开后将结束语音和屏幕共享。")
    }

    val createMeetingText: @Composable RowScope.() -> Unit = {
        Text("新建会议")
    }

    val joinMeetingText: @Composable RowScope.() -> Unit = {
        Text("加入会议")
    }

    /**
     * RowScope places the icon, the 8 dp spacer and the text left to right. The null
     * contentDescription marks the icon as decorative, so the text alone names the action.
     */
    val createMeetingLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("新建会议")
    }

    val lostUploadDiagnosticsLabel: @Composable RowScope.() -> Unit = {
        Text("上传诊断日志")
    }

    val webAdminLabel: @Composable RowScope.() -> Unit = {
        Text("网页管理")
    }

    /**
     * This uses the icon-spacer-text pattern of createMeetingLabel with a sign-in icon.
     */
    val joinMeetingLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Login, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("加入会议")
    }

    val uploadDiagnosticsLabel: @Composable RowScope.() -> Unit = {
        Text("上传诊断日志")
    }

    val downloadAndWebLabel: @Composable RowScope.() -> Unit = {
        Text("下载与网页观看 · meeting.example")
    }

    val rejoinLabel: @Composable RowScope.() -> Unit = {
        Text("重新加入")
    }

    val checkLicenseLabel: @Composable RowScope.() -> Unit = {
        Text("检查授权")
    }

    /**
     * The same label is defined again in confirmChangeLicenseLabel.
     */
    val changeLicenseLabel: @Composable RowScope.() -> Unit = {
        Text("更换授权")
    }

    val hostCodeFieldLabel: @Composable () -> Unit = {
        Text("开会授权码")
    }

    val activateHostLabel: @Composable RowScope.() -> Unit = {
        Text("激活开会")
    }

    val confirmChangeLicenseLabel: @Composable RowScope.() -> Unit = {
        Text("更换授权")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val changeLicenseDialogTitle: @Composable () -> Unit = {
        Text("更换本机授权？")
    }

    /**
     * This body warns that the locally saved authorization is cleared and must be reactivated
     * before creating a meeting.
     */
    val changeLicenseDialogText: @Composable () -> Unit = {
        Text("将清除本机保存的授权，创建会议前需要重新激活。原授权的撤销或解绑请联系管理员。")
    }

    val shareMeetingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "分享会议")
    }

    /**
     * The overflow icon's description gives screen readers a name for an otherwise textless
     * button.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "更多")
    }

    val stabilityMenuText: @Composable () -> Unit = {
        Text("通话稳定性设置")
    }

    val uploadDiagnosticsMenuText: @Composable () -> Unit = {
        Text("上传诊断日志")
    }

    /**
     * The chat icon carries a description because no text sits beside it.
     */
    val chatIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChatBubbleOutline, contentDescription = "聊天")
    }
}
