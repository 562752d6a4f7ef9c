/*
 * The app's main screen: the home screen (service address, room code, join and create, host
 * licence, admin card, diagnostics and links) while not in a meeting, and the meeting screen
 * (participants, remote screen, controls, chat) while in one. Every action goes through
 * CallSession or the callbacks MainActivity passes in. The labels come from the vals of
 * `ComposableSingletons$MeetingUiKt`; that object holds the JVM name the Compose compiler gives
 * this file's lambda singletons, so every composable lambda written here captures a value.
 */
package com.belvetro.dev

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.belvetro.dev.`ComposableSingletons$MeetingUiKt` as Labels
import io.livekit.android.room.participant.ConnectionQuality

internal val Red = Color(0xFFFF5A5F)
internal val Blue = Color(0xFF2F6BFF)
internal val Muted = Color(0xFFA5ADBD)
internal val CardBg = Color(0xFF1A1D23)
private val Background = Color(0xFF0F1115)

@Composable
fun MeetingApp(
    core: CallSession,
    state: RoomUiState,
    runPermissionPending: Boolean,
    onRun: (create: Boolean) -> Unit,
    onToggleMute: () -> Unit,
    onToggleSharing: () -> Unit,
) {
    val context = LocalContext.current
    // Each message is shown once, then cleared so the same text can be shown again later.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        core.clearToast()
    }
    var stabilityOpen by rememberSaveable { mutableStateOf(false) }
    var hintDismissed by rememberSaveable { mutableStateOf(false) }
    MaterialTheme(
        darkColorScheme(
            primary = Blue,
            onPrimary = Color.White,
            background = Background,
            surface = Background,
            surfaceContainerHighest = CardBg,
            error = Red,
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = Background) {
            when {
                stabilityOpen -> CallStabilityPage(onBack = { stabilityOpen = false })
                // An ARTC drop leaves the meeting but keeps connectionLost, so 重新加入 stays offered.
                state.inMeeting || state.connectionLost -> MeetingScreen(
                    core, state, onToggleMute, onToggleSharing,
                    hintDismissed = hintDismissed,
                    onDismissHint = { hintDismissed = true },
                    onStability = { stabilityOpen = true },
                )
                else -> HomeScreen(core, state, runPermissionPending, onRun, onStability = { stabilityOpen = true })
            }
        }
    }
}

@Composable
private fun HomeScreen(
    core: CallSession,
    state: RoomUiState,
    runPermissionPending: Boolean,
    onRun: (create: Boolean) -> Unit,
    onStability: () -> Unit,
) {
    val context = LocalContext.current
    val enabled = !runPermissionPending && !state.creating
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.meeting_brand), style = MaterialTheme.typography.headlineSmall)
        ErrorRow(core, state.error)
        LabeledField("服务地址", state.serviceUrl, core::setServiceUrl, KeyboardType.Uri)
        // Room codes are 9 digits.
        LabeledField("会议号", state.roomCode, { core.setRoomCode(it.filter(Char::isDigit).take(9)) }, KeyboardType.Number)
        Button(onClick = { onRun(false) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, content = Labels.joinMeetingLabel)
        OutlinedButton(onClick = { onRun(true) }, modifier = Modifier.fillMaxWidth(), enabled = enabled, content = Labels.createMeetingLabel)
        HostLicenseCard(core, state)
        AdminAuthorizationCard(core, state)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = core::uploadDiagnostics, content = Labels.homeUploadDiagnosticsLabel)
            ActionText("通话稳定性设置", onStability)
        }
        TextButton(onClick = { openPage(context, state.serviceUrl) }, content = Labels.webAdminLabel)
        TextButton(onClick = { openPage(context, "https://meeting.example") }, content = Labels.downloadAndWebLabel)
    }
}

private fun openPage(context: android.content.Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

@Composable
private fun HostLicenseCard(core: CallSession, state: RoomUiState) {
    var code by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    LaunchedEffect(state.hostAuthorized) {
        if (state.hostAuthorized) code = ""
    }
    val busy = state.hostAuthorizationBusy
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("开会授权", style = MaterialTheme.typography.titleMedium)
            if (state.hostAuthorized) {
                state.hostLicense?.let { license ->
                    Text(license.label)
                    license.expiresAt?.let { Text("到期 $it", color = Muted, style = MaterialTheme.typography.bodySmall) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = core::refreshHostAuthorization, enabled = !busy, content = Labels.checkLicenseLabel)
                    TextButton(onClick = { confirmClear = true }, enabled = !busy, content = Labels.changeLicenseLabel)
                }
            } else {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = Labels.hostCodeFieldLabel,
                    singleLine = true,
                )
                Button(onClick = { core.activateHost(code.trim()) }, enabled = !busy && code.isNotBlank(), content = Labels.activateHostLabel)
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.hostAuthorizationError?.let { Text(it, color = Red) }
        }
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; core.clearHostAuthorization() }, content = Labels.confirmChangeLicenseLabel)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = Labels.cancelLabel) },
            title = Labels.changeLicenseDialogTitle,
            text = Labels.changeLicenseDialogText,
        )
    }
}

@Composable
private fun MeetingScreen(
    core: CallSession,
    state: RoomUiState,
    onToggleMute: () -> Unit,
    onToggleSharing: () -> Unit,
    hintDismissed: Boolean,
    onDismissHint: () -> Unit,
    onStability: () -> Unit,
) {
    val context = LocalContext.current
    var fullScreen by rememberSaveable { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    LaunchedEffect(state.hasRemoteScreen) {
        if (!state.hasRemoteScreen) fullScreen = false
    }
    if (fullScreen && state.hasRemoteScreen) {
        FullScreen(core, state, onExit = { fullScreen = false })
        return
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("会议号 ${state.roomCode}", style = MaterialTheme.typography.titleMedium)
                qualityText(state.quality)?.let { text ->
                    val poor = state.quality == ConnectionQuality.POOR || state.quality == ConnectionQuality.LOST
                    Text(text, color = if (poor) Red else Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = { shareRoomCode(context, state.roomCode) }, content = Labels.shareMeetingIcon)
            Box {
                IconButton(onClick = { menuOpen = true }, content = Labels.moreIcon)
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = Labels.stabilityMenuText, onClick = { menuOpen = false; onStability() })
                    DropdownMenuItem(text = Labels.uploadDiagnosticsMenuText, onClick = { menuOpen = false; core.uploadDiagnostics() })
                    SwitchItem("关闭多码流", state.disableSimulcast, core::setDisableSimulcast)
                    SwitchItem("关闭补帧", state.disableFrameRepeat, core::setDisableFrameRepeat)
                }
            }
        }
        ErrorRow(core, state.error)
        state.reconnectNotice?.let { Text(it, color = Muted) }
        if (state.connectionLost) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("连接已断开", color = Red)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = core::joinRoom, content = Labels.rejoinLabel)
                        OutlinedButton(onClick = core::leaveRoom, content = Labels.backToHomeLabel)
                    }
                    TextButton(onClick = core::uploadDiagnostics, content = Labels.lostUploadDiagnosticsLabel)
                }
            }
        }
        if (!hintDismissed) {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("锁屏或切到后台后通话中断？", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    ActionText("去设置", onStability)
                    IconButton(onClick = onDismissHint, content = Labels.closeStabilityHintIcon)
                }
            }
        }
        if (state.chatExpanded) {
            Column(Modifier.fillMaxWidth().weight(1f).background(CardBg)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("聊天", Modifier.weight(1f).padding(start = 12.dp))
                    IconButton(onClick = { core.setChatExpanded(false) }, content = Labels.closeChatIcon)
                }
                AndroidView(
                    factory = { ChatView(it, core, dark = true, onBack = { core.setChatExpanded(false) }) },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    update = { it.render(state.messages) },
                )
            }
        } else {
            if (state.hasRemoteScreen) {
                Column(Modifier.fillMaxWidth().weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(state.sharingIdentity?.let { "$it 的直播" } ?: "直播画面", Modifier.weight(1f))
                        ViewQuality.entries.forEach { quality ->
                            FilterChip(
                                selected = state.viewQuality == quality,
                                onClick = { core.setViewQuality(quality) },
                                label = { Text(quality.label) },
                            )
                        }
                    }
                    RemoteScreen(core, state, Modifier.fillMaxWidth().weight(1f), onTap = { fullScreen = true })
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(120.dp),
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.participants, key = { it.id }) { participant -> ParticipantGridItem(participant) }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ControlButton(
                icon = if (state.muted) Icons.Default.MicOff else Icons.Default.Mic,
                description = when {
                    state.micQueued -> "取消等待开麦"
                    state.muted -> "打开麦克风"
                    else -> "关闭麦克风"
                },
                onClick = onToggleMute,
                enabled = state.canToggleMicrophone && !state.micChanging,
                tint = if (state.muted) Red else null,
            )
            ControlButton(
                icon = if (state.speaker) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.PhoneInTalk,
                description = if (state.speaker) "关闭扬声器" else "打开扬声器",
                onClick = core::toggleSpeaker,
            )
            Button(onClick = onToggleSharing, enabled = !state.shareChanging) {
                if (state.sharing) Labels.stopSharingLabel(this) else Text("开始直播")
            }
            BadgedBox(badge = { if (state.unread > 0) Badge { Text(state.unread.toString()) } }) {
                IconButton(onClick = { core.setChatExpanded(true) }, content = Labels.chatIcon)
            }
            ControlButton(Icons.Default.CallEnd, "离开", onClick = { leaving = true }, tint = Red)
        }
        if (state.micQueued) {
            Text("网络恢复后自动开麦", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            confirmButton = {
                TextButton(onClick = { leaving = false; core.leaveRoom() }, content = Labels.leaveMeetingLabel)
            },
            dismissButton = { TextButton(onClick = { leaving = false }, content = Labels.stayInMeetingLabel) },
            title = Labels.leaveDialogTitle,
            text = Labels.leaveDialogText,
        )
    }
}

/** Hides the system bars while shown; SystemBarsRestorer shows them again. */
@Composable
private fun FullScreen(core: CallSession, state: RoomUiState, onExit: () -> Unit) {
    val context = LocalContext.current
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window ?: return@DisposableEffect onDispose {}
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        SystemBarsRestorer(controller)
    }
    BackHandler(onBack = onExit)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        RemoteScreen(core, state, Modifier.fillMaxSize(), onTap = onExit)
        IconButton(onClick = onExit, modifier = Modifier.align(Alignment.TopEnd).safeDrawingPadding(), content = Labels.exitFullScreenIcon)
    }
}

@Composable
private fun RemoteScreen(core: CallSession, state: RoomUiState, modifier: Modifier, onTap: () -> Unit) {
    // The description lets the tap target be found; the viewer handles the tap itself.
    val described = modifier.semantics { contentDescription = "直播画面" }
    val artc = state.artcScreen
    if (artc != null) {
        ScreenShareViewer(
            modifier = described,
            quality = state.viewQuality,
            onTap = onTap,
            screen = artc,
            onPictureRequest = core::reconnectScreen,
        )
    } else {
        ScreenShareViewer(
            room = core.room,
            track = state.remoteScreen,
            modifier = described,
            quality = state.viewQuality,
            onTap = onTap,
        )
    }
}

private fun qualityText(quality: ConnectionQuality): String? = when (quality) {
    ConnectionQuality.EXCELLENT -> "网络极佳"
    ConnectionQuality.GOOD -> "网络良好"
    ConnectionQuality.POOR -> "网络较差"
    ConnectionQuality.LOST -> "网络中断"
    else -> null
}

private fun shareRoomCode(context: android.content.Context, roomCode: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "会议号：$roomCode")
    context.startActivity(Intent.createChooser(send, "分享会议"))
}

/** The error stays until 确定 clears it. */
@Composable
private fun ErrorRow(core: CallSession, error: String?) {
    if (error == null) return
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(error, Modifier.weight(1f), color = Red)
            ActionText("确定", core::clearError)
        }
    }
}

@Composable
private fun LabeledField(label: String, value: String, onValueChange: (String) -> Unit, keyboardType: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
private fun ActionText(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text) }
}

@Composable
private fun SwitchItem(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = { onChange(!checked) },
        trailingIcon = { Switch(checked = checked, onCheckedChange = onChange) },
    )
}

@Composable
private fun ControlButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color? = null,
) {
    // A disabled button keeps the dimmed colour IconButton provides.
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(icon, description, tint = if (enabled && tint != null) tint else LocalContentColor.current)
    }
}
