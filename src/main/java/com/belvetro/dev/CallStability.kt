/*
 * Builds a screen that guides the user through battery, vendor background, recent-task lock and
 * notification settings, so that calls keep running in the background. guidanceBrand picks a
 * GuidanceBrand from Build data. guidanceSteps turns that brand into an ordered list of
 * GuidanceStep entries, each carrying candidate Intents, and CallStabilityPage draws them through
 * GuidanceStepCard. Tapping a card calls openSettingsSafely, which tries each Intent in turn and
 * ends at the app-details screen. Progress lives in the "call_guidance" preferences: "visited_"
 * flags are written on the next ON_RESUME after a settings jump, "done_" flags come from the card
 * checkbox, and battery and notification status are re-read from the system on every resume.
 */
package com.belvetro.dev

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RecentActors
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale

/**
 * Each lowercased value is tested by substring containment against every alias, walking
 * GuidanceBrand.entries in declaration order. A value that contains aliases of two entries
 * therefore goes to the earlier entry, and OTHER is returned when neither value contains any
 * alias.
 */
fun guidanceBrand(): GuidanceBrand {
    val values = listOf(Build.BRAND, Build.MANUFACTURER).map { it.lowercase(Locale.ROOT) }
    // Brand is checked before manufacturer; the first matching entry wins.
    return values.firstNotNullOfOrNull { value ->
        GuidanceBrand.entries.firstOrNull { brand -> brand.aliases.any { alias -> value.contains(alias) } }
    } ?: GuidanceBrand.OTHER
}

/**
 * Single store for the "visited_" and "done_" flags; CallStabilityPage and GuidanceStepCard both
 * go through this so that each sees the flags the other writes.
 */
fun Context.callPreferences(): SharedPreferences =
    getSharedPreferences("call_guidance", Context.MODE_PRIVATE)

/**
 * Generic app-details screen for this package; openSettingsSafely appends it as the last attempt
 * for every request.
 */
private fun appDetails(context: Context) = Intent(
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    Uri.parse("package:${context.packageName}")
)

/**
 * Returns true as soon as one intent starts, and callers use that result to decide whether to
 * record a visit. Example: with two vendor intents whose first component is not installed, the
 * first throws ActivityNotFoundException, the second starts, and true is returned without trying
 * app details.
 */
fun openSettingsSafely(context: Context, vararg candidates: Intent): Boolean {
    val fallback = appDetails(context)
    // The fallback goes after the candidates, so even an empty vararg still gets one attempt.
    for (intent in candidates.toList() + fallback) {
        try {
            context.startActivity(intent)
            return true
        } catch (_: ActivityNotFoundException) {
            // Fall through to the next candidate.
        } catch (_: SecurityException) {
        }
    }
    // Reached only when every intent, app details included, failed; the toast points the user to
    // system settings by the meeting_brand name.
    Toast.makeText(
        context,
        "无法打开设置，请在系统设置中找到「${context.getString(R.string.meeting_brand)}」",
        Toast.LENGTH_LONG
    ).show()
    return false
}

/**
 * Order is fixed: battery exemption, then zero or more vendor steps for brand.family, then the
 * recent-task lock step, and notifications last. Only the battery and notification steps carry a
 * PermissionState, so only they show live status; every other step relies on the visited and done
 * flags.
 */
private fun guidanceSteps(context: Context, brand: GuidanceBrand): List<GuidanceStep> {
    val app = context.getString(R.string.meeting_brand)
    // The per-package exemption prompt is listed before the system-wide optimization list, so
    // openSettingsSafely tries the more direct screen first.
    val directRequest = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${context.packageName}")
    )
    val batteryList = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    val common = mutableListOf(
        GuidanceStep(
            "battery", "电池优化豁免",
            "允许${app}在后台继续语音和共享",
            "一般在「设置 → 应用 → 特殊应用权限 → 电池优化 → $app」，选择不优化",
            listOf(directRequest, batteryList),
            PermissionState.BATTERY
        )
    )

    // A step may list several component names because openSettingsSafely stops at the first one
    // that launches. A step with no candidates goes straight to app details, and any family not
    // listed gets no vendor steps at all.
    val vendor = when (brand.family) {
        "huawei" -> listOf(
            vendorStep(
                brand, "startup", "应用启动管理",
                "手动允许启动与后台活动，减少通话被系统中断",
                "一般在「设置 → 电池 → 应用启动管理 → $app」，关闭自动管理，打开自启动、关联启动、后台活动三个开关",
                componentIntent("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"),
                componentIntent("com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity"),
                componentIntent("com.huawei.systemmanager/.optimize.process.ProtectActivity"),
                componentIntent("com.hihonor.systemmanager/.startupmgr.ui.StartupNormalAppListActivity")
            )
        )
        "xiaomi" -> listOf(
            vendorStep(
                brand, "power", "省电策略设为「无限制」",
                "避免系统在后台暂停通话",
                "一般在「设置 → 应用设置 → 应用管理 → $app → 省电策略 → 无限制」",
                componentIntent("com.miui.powerkeeper/.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", context.packageName)
                    .putExtra("package_label", app)
            ),
            vendorStep(
                brand, "autostart", "自启动",
                "允许${app}在系统回收后正常启动",
                "一般在「手机管家 → 应用管理 → 权限 → 自启动管理 → $app」，允许自启动",
                componentIntent("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity")
            ),
            vendorStep(
                brand, "popup", "后台弹出界面",
                "允许断线提醒等通知在后台正常弹出",
                "一般在「设置 → 应用设置 → 应用管理 → $app → 权限管理」，允许后台弹出界面",
                componentIntent("com.miui.securitycenter/com.miui.permcenter.permissions.PermissionsEditorActivity")
                    .setAction("miui.intent.action.APP_PERM_EDITOR")
                    .putExtra("extra_pkgname", context.packageName),
                componentIntent("com.miui.securitycenter/com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                    .setAction("miui.intent.action.APP_PERM_EDITOR")
                    .putExtra("extra_pkgname", context.packageName)
            )
        )
        "oppo" -> listOf(
            vendorStep(
                brand, "autostart", "允许自启动",
                "允许${app}在系统回收后正常启动",
                "一般在「设置 → 应用 → $app → 耗电管理」，允许自启动；旧版一加也可在安全中心查找自启动",
                componentIntent("com.coloros.safecenter/.startupapp.StartupAppListActivity"),
                componentIntent("com.coloros.safecenter/.permission.startup.StartupAppListActivity"),
                componentIntent("com.oplus.safecenter/.startupapp.StartupAppListActivity"),
                componentIntent("com.oppo.safe/.permission.startup.StartupAppListActivity"),
                componentIntent("com.oneplus.security/.chainlaunch.view.ChainLaunchAppListActivity")
            ),
            vendorStep(
                brand, "power", "允许后台运行",
                "避免后台耗电限制暂停语音和共享",
                "一般在「设置 → 应用 → $app → 耗电管理」，允许后台运行、允许自启动",
                componentIntent("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
            )
        )
        "vivo" -> listOf(
            vendorStep(
                brand, "autostart", "后台启动与自启动",
                "允许${app}在后台继续运行和启动",
                "一般在「i管家 → 应用管理 → 权限管理 → 自启动」，允许${app}自启动与后台启动",
                componentIntent("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"),
                componentIntent("com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager"),
                componentIntent("com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity")
            ),
            vendorStep(
                brand, "power", "允许后台高耗电",
                "避免系统因后台耗电结束通话",
                "一般在「设置 → 电池 → 后台耗电管理 → $app → 允许后台高耗电」",
                componentIntent("com.vivo.abe/com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"),
                componentIntent("com.iqoo.secure/.ui.phoneoptimize.SoftwareManagerActivity")
            )
        )
        "meizu" -> listOf(
            vendorStep(
                brand, "power", "允许后台运行",
                "避免后台管理结束语音和共享",
                "一般在「手机管家 → 权限管理 → 后台管理 → $app → 允许后台运行」",
                componentIntent("com.meizu.safe/.permission.SmartBGActivity"),
                componentIntent("com.meizu.safe/.security.AppSecActivity")
                    .putExtra("packageName", context.packageName)
            )
        )
        "samsung" -> listOf(
            vendorStep(
                brand, "power", "电池设为「不受限制」",
                "避免应用电池限制暂停后台通话",
                "一般在「设置 → 应用程序 → $app → 电池 → 不受限制」"
            ),
            vendorStep(
                brand, "sleep", "移出休眠与深度休眠列表",
                "避免系统把${app}休眠，影响后台通话",
                "一般在「设置 → 电池 → 后台使用限制」，确认${app}不在休眠应用、深度休眠应用列表里",
                componentIntent("com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity")
            )
        )
        else -> emptyList()
    }
    // Vendor steps sit between the battery step and the trailing lock and notification steps; this
    // list order is the on-screen order.
    common += vendor

    // Only the wording of the lock step varies by family; the else text is a generic hint for
    // unknown families.
    val lockStep = when (brand.family) {
        "xiaomi" -> "一般在最近任务中，长按「$app」卡片，点击锁定图标"
        "oppo" -> "一般在最近任务中，点击「$app」卡片右上角菜单，选择锁定"
        "meizu" -> "一般在最近任务中，下拉或长按「$app」卡片，选择锁定；具体操作以系统菜单为准"
        "samsung" -> "一般在最近任务中，点击「$app」卡片上方的应用图标，选择「保持打开」；部分机型可能不支持"
        "huawei", "vivo" -> "一般在最近任务中，下拉「$app」应用卡片，看到锁定图标即可"
        else -> "一般在最近任务中，长按、下拉「$app」卡片或打开卡片菜单，查找锁定或保持打开；部分系统不支持"
    }
    // recentTask = true makes the card draw the recent-tasks illustration and hide the settings
    // button. This step has no candidates and no permission, so it is marked complete only through
    // the checkbox.
    common += vendorStep(
        brand, "lock", "在最近任务中锁定",
        "减少一键清理时误结束通话",
        lockStep
    ).copy(recentTask = true)
    // Below API 26 the candidate list is empty, so tapping this step opens the app-details screen
    // directly.
    common += GuidanceStep(
        "notifications", "通知权限",
        "显示通话状态、断线提醒",
        "一般在「设置 → 通知 → 应用通知 → $app」，允许通知",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) listOf(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        ) else emptyList(),
        PermissionState.NOTIFICATIONS
    )
    return common
}

/**
 * Expects "package/class"; unflattenFromString expands a class part that starts with a dot against
 * the package, so "com.x/.a.B" names com.x.a.B.
 */
private fun componentIntent(flattened: String): Intent =
    Intent().setComponent(ComponentName.unflattenFromString(flattened))

/**
 * The key is used in "visited_" and "done_" preference names, so changing this rule orphans stored
 * flags. Only the single family compared here keeps the bare key; any other family is prefixed,
 * e.g. family "abc" with key "power" gives "abc_power". No permission is set, so vendor steps
 * never show live status.
 */
private fun vendorStep(
    brand: GuidanceBrand, key: String, title: String, reason: String, path: String,
    vararg candidates: Intent
) = GuidanceStep(
    key = if (brand.family == "xiaomi") key else "${brand.family}_$key",
    title = title,
    reason = reason,
    manualPath = path,
    candidates = candidates.toList()
)

@Composable
fun CallStabilityPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val brand = remember { guidanceBrand() }
    // Steps are rebuilt only when the context changes; brand is computed once and reused.
    val steps = remember(context) { guidanceSteps(context, brand) }
    val preferences = remember { context.callPreferences() }
    // Bumped on every ON_RESUME; reading it below and passing it to each card forces status
    // re-evaluation and recomposition.
    var resumeVersion by remember { mutableIntStateOf(0) }
    // Key of an untracked step whose settings screen was just opened; it becomes a "visited_" flag
    // when the page next resumes.
    var pendingStep by remember { mutableStateOf<String?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // The observer is tied to this lifecycle and removed on dispose, so a new lifecycle owner gets
    // a fresh observer instead of a duplicate.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The visit is recorded on return rather than on tap, so it marks a settings
                // screen the user actually left and came back from.
                pendingStep?.let { key ->
                    preferences.edit().putBoolean("visited_$key", true).apply()
                }
                // Cleared on every resume, so a later unrelated resume cannot mark the same step
                // again.
                pendingStep = null
                resumeVersion++
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // System back goes to the same onBack as the toolbar arrow.
    BackHandler { onBack() }
    // Reading resumeVersion re-evaluates the permission states after returning from settings.
    val granted = resumeVersion.let {
        val powerManager = context.getSystemService(PowerManager::class.java)
        // Notifications count as on only when the app-level switch is enabled and, from API 33,
        // POST_NOTIFICATIONS is also granted; below 33 the runtime check is skipped.
        val notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED)
        // Only these two keys exist; granted[it] for any other PermissionState yields null, and
        // the card then renders in untracked, checkbox mode.
        mapOf(
            PermissionState.BATTERY to powerManager.isIgnoringBatteryOptimizations(context.packageName),
            PermissionState.NOTIFICATIONS to notificationsOn
        )
    }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF0F1115)).safeDrawingPadding()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "退出设置") }
            Text("通话稳定性设置", style = MaterialTheme.typography.titleLarge)
        }
        // weight(1f) gives the step list the remaining height, so the header row stays fixed while
        // the steps scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // needsExtraGuidance selects either the brand-labelled title, or the generic title
            // followed by a plain-text hint.
            Text(
                if (brand.needsExtraGuidance) "${brand.label}手机后台通话引导" else "通用后台通话引导",
                style = MaterialTheme.typography.titleMedium
            )
            if (!brand.needsExtraGuidance) Text(
                "如果通话在后台被中断，请在系统设置里允许「${context.getString(R.string.meeting_brand)}」后台运行和自启动",
                color = Color(0xFFBBC3D0)
            )
            // granted is null for steps without a permission, which switches the card to the
            // settings-button-plus-checkbox layout.
            steps.forEach { step ->
                GuidanceStepCard(step, step.permission?.let { granted[it] }, resumeVersion) {
                    val opened = openSettingsSafely(context, *step.candidates.toTypedArray())
                    // Only untracked steps whose screen actually opened are remembered; tracked
                    // steps get their status from the system re-check on resume, and a failed
                    // launch records nothing.
                    if (opened && step.permission == null) pendingStep = step.key
                }
            }
        }
    }
}

/**
 * Dismissing by swipe or outside tap calls onDismiss, and only the button calls onContinue.
 * rememberModalBottomSheetState(true) skips the partially expanded state, so the sheet opens
 * fully. The local dark scheme overrides primary for the button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FirstPermissionExplanation(onContinue: () -> Unit, onDismiss: () -> Unit) {
    MaterialTheme(darkColorScheme(primary = Color(0xFF2F6BFF), onPrimary = Color.White)) {
        ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(true), containerColor = Color(0xFF1A1D23), contentColor = Color.White) {
            Column(
                Modifier.navigationBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                Text("开始之前", style = MaterialTheme.typography.titleLarge)
                Text("麦克风 · 让对方听到你")
                Text("通知 · 显示通话状态、断线提醒")
                Text("按需开启，不授权也可以入会", color = Color(0xFFBBC3D0), style = MaterialTheme.typography.bodySmall)
                Button(onContinue, Modifier.fillMaxWidth()) { Text("继续进入") }
            }
        }
    }
}

/**
 * Status follows granted: true shows a done label, false shows a button to open settings, and null
 * shows the settings button (except for recent-task steps), a visited note, and the completion
 * checkbox.
 */
@Composable
private fun GuidanceStepCard(
    step: GuidanceStep, granted: Boolean?, resumeVersion: Int, onOpen: () -> Unit
) {
    val context = LocalContext.current
    val preferences = context.callPreferences()
    // Seeded from the stored "done_" flag once per step key; later changes go only through the
    // checkbox, which updates both this state and the preference.
    val completed = remember(step.key) { mutableStateOf(preferences.getBoolean("done_${step.key}", false)) }
    Surface(color = Color(0xFF1A1D23), shape = MaterialTheme.shapes.medium) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(step.title, style = MaterialTheme.typography.titleMedium)
            Text(step.reason, style = MaterialTheme.typography.bodySmall, color = Color(0xFFBBC3D0))
            if (step.recentTask) {
                val app = LocalContext.current.getString(R.string.meeting_brand)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.RecentActors, "最近任务")
                    Text(app, modifier = Modifier.background(Color(0xFF303640), MaterialTheme.shapes.small).padding(12.dp))
                    Icon(Icons.Default.ArrowForward, contentDescription = null)
                    Icon(Icons.Default.Lock, "锁定图标")
                }
            }
            Text(step.manualPath, style = MaterialTheme.typography.bodySmall, color = Color(0xFFBBC3D0))
            if (granted != null) {
                // The battery step gets its own "exempted" wording; any other tracked permission
                // shows "enabled".
                if (granted) Text(if (step.permission == PermissionState.BATTERY) "已豁免" else "已开启", color = Color(0xFF65D6A0))
                else TextButton(onOpen, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.secondary)) {
                    Text("去开启")
                }
            } else {
                // The recent-task step has no settings target, so it shows only the checkbox.
                if (!step.recentTask) {
                    TextButton(onOpen, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.secondary)) {
                        Text("前往设置")
                    }
                    // Read straight from preferences during composition rather than held in state,
                    // so it appears only once a resume triggers recomposition.
                    if (preferences.getBoolean("visited_${step.key}", false)) {
                        Text(
                            "已前往设置",
                            color = Color(0xFFBBC3D0),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // State is set before the asynchronous apply(), so the checkbox updates
                    // immediately even though the write lands later.
                    Checkbox(completed.value, {
                        completed.value = it
                        preferences.edit().putBoolean("done_${step.key}", it).apply()
                    })
                    Text("我已设置好", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
