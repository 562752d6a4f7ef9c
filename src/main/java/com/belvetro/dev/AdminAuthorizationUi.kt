/*
 * Renders the admin licensing controls: a card that switches between a key login form and a
 * logged-in row, and a full-screen dialog for creating, filtering and revoking licenses and for
 * showing a one-time activation code. Every action goes through a CallSession call such as
 * adminLogin, adminRefresh, adminCreateLicense, adminRevoke, adminDismissCode or adminLogout.
 * Results come back only through RoomUiState fields (adminLoggedIn, adminBusy, adminError,
 * adminLicenses, adminActivationCode), so the composables never change the license list
 * themselves. Local Compose state holds only form input, filter choices and a pending revoke.
 * While adminBusy is true, most buttons are disabled.
 */
package com.belvetro.dev

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shows the login form or the logged-in controls, and opens AdminLicensesDialog on demand. The
 * comparison with true makes a null login state behave the same as false.
 */
@Composable
fun AdminAuthorizationCard(
    session: CallSession,
    state: RoomUiState,
) {
    // Kept with remember, not rememberSaveable, so a typed key is not restored after the activity
    // is recreated.
    var key by remember { mutableStateOf("") }
    var management by remember { mutableStateOf(false) }
    // Also runs on first composition. A successful login wipes the typed key. Any other login
    // state, including logout, closes the management dialog.
    LaunchedEffect(state.adminLoggedIn) {
        if (state.adminLoggedIn == true) {
            key = ""
        } else {
            management = false
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (state.adminLoggedIn == true) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("后台已登录", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Opening management also asks the session to reload licenses. The count in
                    // the label is whatever list is currently held in state.
                    TextButton(
                        onClick = {
                            management = true
                            session.adminRefresh()
                        },
                        enabled = !state.adminBusy,
                    ) { Text("授权 ${state.adminLicenses.size}") }
                    TextButton(
                        onClick = session::adminLogout,
                        enabled = !state.adminBusy,
                    ) { Text("退出") }
                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = key,
                        onValueChange = { key = it.take(256) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.adminBusy,
                        label = { Text("后台密钥") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    // Needs a non-blank key, and no request may be in flight.
                    Button(
                        onClick = { session.adminLogin(key) },
                        enabled = key.isNotBlank() && !state.adminBusy,
                    ) { Text("登录") }
                }
            }
            if (state.adminBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The same adminError is also shown inside the management dialog.
            state.adminError?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Both conditions are checked, so a logout hides the dialog at once, even before the effect
    // above resets the flag.
    if (management && state.adminLoggedIn == true) {
        AdminLicensesDialog(session, state) { management = false }
    }
}

/**
 * Blank input returns null, meaning no expiry. Otherwise the input is parsed strictly against the
 * 16-character pattern in the device's default time zone and returned as ISO-8601 with
 * milliseconds and offset. For example, "YYYY-MM-DD 18:00" in a UTC+8 zone becomes
 * "YYYY-MM-DDT18:00:00.000+08:00". Any failure throws instead of returning.
 */
private fun parseExpiry(value: String): String? {
    if (value.isBlank()) return null
    // Non-lenient mode rejects out-of-range fields such as month 13, instead of rolling them over.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { isLenient = false }
    val parsePosition = ParsePosition(0)
    // With a ParsePosition, parse returns null rather than throwing, so requireNotNull turns a
    // failed parse into an exception.
    val date = requireNotNull(format.parse(value.trim(), parsePosition))
    // Rejects trailing characters the pattern did not consume (for example "18:00x") and any time
    // that is not strictly in the future.
    require(parsePosition.index == value.trim().length && date.time > System.currentTimeMillis())
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(date)
}

/**
 * Any status outside the three known values, including "pending", falls back to the pending label.
 */
internal fun statusLabel(status: String): String = when (status) {
    "active" -> "已激活"
    "revoked" -> "已撤销"
    "expired" -> "已过期"
    else -> "待激活"
}

@Composable
private fun AdminLicensesDialog(
    session: CallSession,
    state: RoomUiState,
    onDismiss: () -> Unit,
) {
    // The form fields, query, filter and toggles survive recreation. expiryError and selected use
    // plain remember and reset.
    var label by rememberSaveable { mutableStateOf("") }
    var expiry by rememberSaveable { mutableStateOf("") }
    var showExpiry by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // "usable" matches active or pending. Other non-"all" values are compared directly with
    // item.status.
    var filter by rememberSaveable { mutableStateOf("usable") }
    var showHelp by rememberSaveable { mutableStateOf(false) }
    var expiryError by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<AdminLicense?>(null) }
    val clipboard = LocalClipboardManager.current
    // Recomputed only when the list, query or filter changes. asReversed shows adminLicenses in
    // reverse order. A blank query matches every label, because contains("") is true.
    val filtered = remember(state.adminLicenses, query, filter) {
        state.adminLicenses.asReversed().filter { item ->
            val statusMatches = when (filter) {
                "usable" -> item.status == "active" || item.status == "pending"
                "all" -> true
                else -> item.status == filter
            }
            statusMatches && item.label.contains(query.trim(), ignoreCase = true)
        }
    }

    // A newly issued code is taken as a successful creation, so the form is reset. When the code
    // returns to null, nothing happens.
    LaunchedEffect(state.adminActivationCode) {
        if (state.adminActivationCode != null) {
            label = ""
            expiry = ""
            showExpiry = false
        }
    }

    // Turning off the platform default width lets the Surface cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("开会授权", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    // Clears adminActivationCode through the session, which also removes the code
                    // dialog below.
                    TextButton(onClick = { session.adminDismissCode() }, enabled = !state.adminBusy) { Text("隐藏授权码") }
                    TextButton(onClick = onDismiss) { Text("關閉") }
                }

                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it.take(80) },
                        label = { Text("客户 / 设备备注") },
                        placeholder = { Text("例如：会议室平板") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The expiry is validated before any request. Any exception from parseExpiry,
                    // including a time in the past, shows the same format message, and then no
                    // license is created.
                    Button(
                        onClick = {
                            runCatching { parseExpiry(expiry) }
                                .onSuccess { parsed ->
                                    expiryError = null
                                    session.adminCreateLicense(label, parsed)
                                }
                                .onFailure { expiryError = "到期时间格式：YYYY-MM-DD HH:MM" }
                        },
                        enabled = label.isNotBlank() && !state.adminBusy,
                    ) { Text("生成") }
                }
                TextButton(onClick = { showExpiry = !showExpiry }, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    Text(if (showExpiry) "收起到期时间" else "设置到期时间（可选）")
                }
                if (showExpiry) {
                    OutlinedTextField(
                        value = expiry,
                        onValueChange = {
                            expiry = it.take(16)
                            expiryError = null
                        },
                        label = { Text("到期时间") },
                        placeholder = { Text("例如 2026-07-01 18:00") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                expiryError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                state.adminError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                if (state.adminBusy) LinearProgressIndicator(Modifier.fillMaxWidth())

                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(80) },
                    label = { Text("搜索授权备注") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Apart from "usable" and "all", the chip values are the status strings
                    // themselves, which is what the else branch of the filter depends on.
                    listOf(
                        "usable" to "可用",
                        "all" to "全部",
                        "pending" to "待激活",
                        "revoked" to "已撤销",
                        "expired" to "已到期",
                    ).forEach { (value, text) ->
                        FilterChip(selected = filter == value, onClick = { filter = value }, label = { Text(text) })
                    }
                }
                // Shows the filtered count against the total loaded count.
                Text(
                    "${filtered.size} / ${state.adminLicenses.size} 条授权",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // The placeholder row sits in the same list, so it scrolls with it and appears
                    // only when nothing matches.
                    if (filtered.isEmpty()) {
                        item {
                            Text(
                                "没有符合筛选条件的授权",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Items are keyed by id, so ids must be unique across the list. Duplicate keys
                    // make LazyColumn fail.
                    items(filtered, key = { it.id }) { item ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = when (item.status) {
                                    "active" -> MaterialTheme.colorScheme.secondaryContainer
                                    "revoked", "expired" -> MaterialTheme.colorScheme.surfaceVariant
                                    else -> MaterialTheme.colorScheme.primaryContainer
                                },
                            ),
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "${item.label} · ${statusLabel(item.status)}",
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // Revocation is offered for active, pending and any unrecognised
                                // status, but not for licenses that have already ended.
                                if (item.status != "revoked" && item.status != "expired") {
                                    TextButton(
                                        onClick = { selected = item },
                                        enabled = !state.adminBusy,
                                    ) { Text("撤销") }
                                }
                            }
                        }
                    }
                }

                TextButton(onClick = { showHelp = !showHelp }, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    Text("授权说明")
                }
                if (showHelp) {
                    Text(
                        "每个授权绑定一台安装设备。撤销后不能新建会议；换机或重装后需重新发码。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }

    // Drawn as a sibling of the main Dialog and driven only by state. Once the session clears the
    // code, nothing here keeps a copy, which matches the warning that it cannot be viewed again.
    state.adminActivationCode?.let { code ->
        AlertDialog(
            onDismissRequest = session::adminDismissCode,
            confirmButton = { TextButton(onClick = session::adminDismissCode) { Text("完成") } },
            title = { Text("授权码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("复制后发给使用者；关闭后无法再次查看。")
                    SelectionContainer {
                        Text(code)
                    }
                    Button(
                        onClick = {
                            clipboard.setText(AnnotatedString(code))
                            session.showToast("授权码已复制")
                        },
                    ) { Text("复制授权码") }
                }
            },
        )
    }

    // The item is captured by let, so its id is still available after selected is cleared.
    // Clearing it first closes the confirmation before the revoke request starts.
    selected?.let { item ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        selected = null
                        session.adminRevoke(item.id)
                    },
                ) { Text("撤销") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("取消") } },
            title = { Text("撤销授权？") },
            text = { Text(item.label + " 撤销后不能新建会议；已开始的会议不受影响。") },
        )
    }
}
