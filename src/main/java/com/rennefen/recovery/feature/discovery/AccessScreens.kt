/*
 * Composable screens where the user picks what to scan and where to scan it. AccessScreen routes
 * by platform kind and route: some Android routes go to dedicated screens, the directory guide
 * goes to DirectoryScanScreen, and every other case gets a generic page driven by
 * container.directoryAccess.state. DirectoryScanScreen keeps the chosen source id, its display
 * name and the media type in saveable state. Its perform helper either asks the media library for
 * a folder, or starts a new scan session and hands the task to container.controller.
 * ScanTypeSelector is the photo/video radio pair that DirectoryScanScreen uses.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.DirectoryAccessState
import com.rennefen.recovery.core.product.allowsMemberAssistance
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSessionState
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.isScanning
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.ChoiceIndicator
import com.rennefen.recovery.design.components.EmptyState
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.Metric
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.ScanRulesNotice
import com.rennefen.recovery.design.components.SectionHeading
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.SymbolTile
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.douyin_official
import com.rennefen.recovery.resources.qq_official
import com.rennefen.recovery.resources.wechat_official
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * Each early return hands the whole route to another screen, so nothing below it composes for that
 * route; the shared page further down only handles the cases that fall through.
 */
@Composable fun AccessScreen(route: AppRoute, container: AppContainer, onNavigate:(AppRoute)->Unit, onBack:()->Unit) {
    if (container.platform.kind == PlatformKind.Android && (route == AppRoute.AppSources || route is AppRoute.AppAccess)) { InstalledAppsScreen(container, onNavigate, onBack); return }
    if (container.platform.kind == PlatformKind.Android && route == AppRoute.PhoneScope) { AndroidScanAccessScreen(route, container, onNavigate, onBack); return }
    // The inner && binds tighter than ||, so this reads as (Android or (Harmony with a media
    // library)) and the directory-guide route. Harmony without a media library falls through to
    // the generic page.
    if ((container.platform.kind == PlatformKind.Android || container.platform.kind == PlatformKind.Harmony && container.mediaLibrary != null) && route == AppRoute.DirectoryGuide) {
        DirectoryScanScreen(container, onNavigate, onBack); return
    }
    // The query survives recreation through rememberSaveable, and the directory access state is
    // collected so the status text and buttons recompose whenever the access flow emits.
    val scope = rememberCoroutineScope(); val query = rememberSaveable { mutableStateOf("") }; val state = container.directoryAccess.state.collectAsState()
    // Footer buttons appear only when this is true, so Android routes that reach the generic page
    // get no footer actions.
    val page = container.platform.kind == PlatformKind.Harmony
    val title = when { route == AppRoute.AppSources -> "按应用深度扫描"; route is AppRoute.AppAccess -> "允许访问目录"; route == AppRoute.PhoneScope -> "手机扫描范围"; else -> "选择扫描目录" }
    // The directory chooser runs in the composition's coroutine scope, so leaving the screen
    // cancels it. The button stays disabled only while the access state is EngineUnavailable.
    FlowPage(title, onBack, footer = { if (state.value.allowsMemberAssistance && page) PrimaryActionButton("了解人工协助", { onNavigate(AppRoute.RestrictedAssistance) }, Modifier.fillMaxWidth()); if (page) PrimaryActionButton("选择目录", { scope.launch { chooseAccessDirectory(container) } }, Modifier.fillMaxWidth(), enabled = state.value != DirectoryAccessState.EngineUnavailable) }) {
        if (route == AppRoute.AppSources) {
            FlowTitle("想扫描哪个应用？", "选择照片或视频原来所在的应用。")
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("搜索应用") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, shape = RoundedCornerShape(14.dp))
            Caption("应用中的照片和视频 · 选择后检查可用方式")
            val apps = listOf(Triple("wechat","微信",Res.drawable.wechat_official), Triple("qq","QQ",Res.drawable.qq_official), Triple("douyin","抖音",Res.drawable.douyin_official))
            // The query is trimmed and compared case-insensitively, and an empty query matches
            // every entry because every string contains "". For example, typing " q " keeps only
            // the "QQ" entry.
            val matches = apps.filter { it.second.contains(query.value.trim(), ignoreCase = true) }
            SettingsGroup {
                // The first element of each triple is passed as the AppAccess argument, and the
                // subtitle picks its wording from that same id.
                matches.forEachIndexed { index, app -> Surface(onClick = { onNavigate(AppRoute.AppAccess(app.first)) }, color = MaterialTheme.colorScheme.surface) { Row(Modifier.fillMaxWidth().heightIn(min = 90.dp).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Image(painterResource(app.third), null, Modifier.size(42.dp)); Column(Modifier.weight(1f)) { Text(app.second, fontSize = 16.sp, fontWeight = FontWeight.SemiBold); Caption(if (app.first == "wechat") "聊天中收发的照片、视频及缓存副本" else "下载或缓存的照片和视频") }; RecoveryIconView(RecoveryIcon.Chevron, Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant) } }
                    // A divider goes only between rows, never after the last one, so a single
                    // match shows no divider.
                    if (index < matches.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }
            }
            // The empty state is drawn below the empty SettingsGroup, not in place of it.
            if (matches.isEmpty()) EmptyState("没有匹配的来源", "可以清除搜索，或查看使用帮助。")
            InlineStatus("每种方式都以系统返回和实际读取结果为准。只检查外部应用目录，会员不会解锁系统权限。")
            SettingsGroup { ActionRow("没有找到想扫描的应用？", { onNavigate(AppRoute.Help) }, subtitle = "查看其他情况与操作建议", trailingIcon = RecoveryIcon.Help) }
        } else if (route == AppRoute.PhoneScope) {
            FlowTitle("只扫描系统允许的范围", "手机扫描不包含其他应用的内部私有数据。")
            FlowCard { Metric("系统相册", "允许扫描"); Metric("下载", "允许扫描"); Metric("其他应用内部私有数据", "不扫描") }
        } else if (route is AppRoute.AppAccess) {
            FlowTitle("选择可读取的目录", "请先将需要的照片或视频导出到公共位置。")
            FlowCard { Caption("第 ① 步"); Text("在应用内打开目标对象或导出到公共位置", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            FlowCard { Caption("第 ② 步"); Text("在系统目录选择器中授予对应目录访问权限", fontSize = 15.sp, fontWeight = FontWeight.SemiBold); Caption("如果系统不提供所需目录，可以返回并选择其他来源。") }
        } else {
            FlowTitle("选择一个目录，照片视频一起扫", "只读取你允许的范围，源文件保持原样。")
            FlowCard { Text("第 ① 步", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold); Text("点击「选择目录」，在系统目录选择器中选中目标文件夹", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            // The when covers each DirectoryAccessState case listed here. Only Readable and Failed
            // carry data: the label, with a note added when the grant is not persistent, and the
            // failure's own message.
            val message = when (val s = state.value) {
                DirectoryAccessState.NotSelected -> "尚未选择目录"; is DirectoryAccessState.Readable -> "已确认可读：${s.label}${if (s.persistent) "" else "（仅本次可用）"}"
                DirectoryAccessState.Empty -> "目录为空，换一个目录试试。"; DirectoryAccessState.Cancelled -> "已取消选择，可以返回或重新选择。"
                DirectoryAccessState.TimedOut -> "读取暂时超时，可以重试；不代表没有权限。"; DirectoryAccessState.FileSelected -> "选中了文件，请重新选择文件夹。"
                DirectoryAccessState.PermissionRestricted -> "已确认当前目录受系统权限限制。"; DirectoryAccessState.Unsupported -> "系统不支持当前目录选择方式。"
                is DirectoryAccessState.Failed -> s.message; DirectoryAccessState.Revoked -> "目录授权已失效，请重新选择。"; DirectoryAccessState.EngineUnavailable -> "目录选择与扫描服务尚未接入，当前无法开始扫描。"
            }
            InlineStatus(message)
            // This caption depends on the same allowsMemberAssistance flag that controls the
            // Harmony footer's assistance button.
            if (state.value.allowsMemberAssistance) Caption("会员不会改变系统权限，也不保证恢复成功。可先重新选择其他目录。")
        }
    }
}

/**
 * Stateless selector: the caller owns the selected MediaType and gets every tap through onChange.
 * When enabled is false, both options ignore clicks.
 */
@Composable fun ScanTypeSelector(value: MediaType, onChange: (MediaType) -> Unit, enabled: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("扫描类型", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Stack the options when the width left after font scaling is small
            val narrow = maxWidth / LocalDensity.current.fontScale < 280.dp
            // Worked example: with 360dp of width and a font scale of 1.5, 360 / 1.5 = 240dp,
            // which is below 280dp, so the options stack. At a font scale of 1.0 the same width
            // gives 360dp and they sit side by side with equal weight.
            if (narrow) Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                ScanTypeOption(value, enabled, onChange, MediaType.Photo, Modifier.fillMaxWidth())
                ScanTypeOption(value, enabled, onChange, MediaType.Video, Modifier.fillMaxWidth())
            } else Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                ScanTypeOption(value, enabled, onChange, MediaType.Photo, Modifier.weight(1f))
                ScanTypeOption(value, enabled, onChange, MediaType.Video, Modifier.weight(1f))
            }
        } }
}

/**
 * The selectable modifier sits on the inner Row, inside the Surface, so the clickable area
 * includes the padding and the radio role is announced for the whole row. Tapping an option that
 * is already selected still calls onChange with it.
 */
@Composable private fun ScanTypeOption(value: MediaType, enabled: Boolean, onChange: (MediaType) -> Unit, option: MediaType, modifier: Modifier) {
    val selected = value == option
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) { Row(
        Modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = { onChange(option) }).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
            RecoveryIconView(if (option == MediaType.Photo) RecoveryIcon.Photo else RecoveryIcon.Video, Modifier.size(22.dp))
            Text(if (option == MediaType.Photo) "照片恢复" else "视频恢复", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            ChoiceIndicator(selected, Modifier.size(18.dp))
        } }
}

@Composable private fun DirectoryScanScreen(container: AppContainer, onNavigate:(AppRoute)->Unit, onBack:()->Unit) {
    // When there is no scan session, a remembered empty ScanSessionState flow stands in, so
    // collectAsState always has a flow and the footer hint sees no active scan.
    val library = container.mediaLibrary; val currentScan = (container.scanSession?.state ?: remember { MutableStateFlow(ScanSessionState()) }).collectAsState()
    val harmony = container.platform.kind == PlatformKind.Harmony
    val access = container.directoryAccess.state.collectAsState()
    val showTutorial = rememberSaveable { mutableStateOf(false) }
    val tutorialChecked = rememberSaveable { mutableStateOf(false) }
    // The automatic tutorial is claimed at most once per saved state. tutorialChecked is saveable,
    // so recreation does not claim it again. Any failure other than cancellation counts as not
    // showing, and cancellation is rethrown so the effect can still be cancelled.
    LaunchedEffect(harmony) { if (harmony && !tutorialChecked.value) {
        showTutorial.value = try { container.directoryTutorial.claimAutomaticDisplay() } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
        tutorialChecked.value = true
    } }
    // The type is saved by enum name and rebuilt with valueOf on each composition.
    val typeName = rememberSaveable { mutableStateOf(MediaType.Photo.name) }; val type = MediaType.valueOf(typeName.value)
    // The source holds the raw ScanSourceId value. Null means nothing is chosen yet, which drives
    // the button labels and the Harmony fallback text.
    val source = rememberSaveable { mutableStateOf<String?>(null) }; val sourceName = rememberSaveable { mutableStateOf("尚未选择文件夹") }
    // busy and error use plain remember, so recreation clears a pending busy flag and any shown
    // error.
    val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope()
    // On Harmony, if no folder is chosen, this tries to preselect the readable recommended folder.
    // busy and source are checked again after the suspend call, so a folder the user picked in the
    // meantime is not overwritten. A read failure is swallowed and the page stays in its
    // unselected state.
    LaunchedEffect(harmony, library) {
        if (harmony && library != null && source.value == null) {
            try {
                val id = library.readableRecommendedFolder()
                if (id != null && !busy.value && source.value == null) {
                    source.value = id.value
                    sourceName.value = library.scans.sources().firstOrNull { it.id == id }?.label ?: "兼容应用数据"
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // The recommended folder is not readable yet; the user can still pick one
            }
        }
    }
    // Three cases: start=false always opens the folder picker; start=true with no source picks a
    // folder first (the recommended one on Harmony) and then scans; start=true with a source scans
    // straight away.
    fun perform(start: Boolean) {
        // Returning while busy stops a second tap from launching a parallel pick or a second scan.
        if (busy.value || library == null) return
        scope.launch { busy.value = true; error.value = null
            try {
                if (source.value == null || !start) {
                    val id = if (harmony && start) library.chooseRecommendedFolder() else library.chooseFolder()
                    if (id == null) {
                        // A cancelled pick never starts a scan. The message says whether an
                        // earlier folder was kept.
                        error.value = if (source.value == null) "已取消选择，尚未开始扫描。" else "已取消选择，保留原目录，尚未开始新的扫描。"
                        return@launch
                    }
                    source.value = id.value
                    // Only the last path segment of the source label is shown; for example,
                    // "/storage/DCIM/Camera" shows as "Camera". An unknown id falls back to a
                    // generic name.
                    sourceName.value = library.scans.sources().firstOrNull { it.id == id }?.label?.substringAfterLast('/') ?: "已授权的文件夹"
                }
                if (start) {
                    // Photo maps to ScanMode.Images and anything else to ScanMode.Videos. The new
                    // task's value is then opened together with the same media type.
                    val task = container.scanSession!!.startNew(ScanSourceId(source.value!!), if (type == MediaType.Photo) ScanMode.Images else ScanMode.Videos)
                    container.controller.openScan(task.value, type)
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { error.value = if (harmony) when (container.directoryAccess.state.value) {
                DirectoryAccessState.PermissionRestricted -> "系统未允许读取此目录，可换一个目录或联系人工客服。"
                DirectoryAccessState.FileSelected -> "选中了文件，请按教程重新选择文件夹。"
                DirectoryAccessState.Unsupported -> "当前系统不支持目录授权，可联系人工客服协助。"
                DirectoryAccessState.TimedOut -> "目录读取暂时超时，请重试或换一个目录。"
                DirectoryAccessState.Revoked -> "原目录授权已失效，请重新选择目录。"
                else -> "未能读取此目录，请重新选择可访问的文件夹。"
            } else "未能读取此目录，请重新选择可访问的文件夹。"
            } finally { busy.value = false } } }
    // The label checks busy first, then a missing source on Harmony, then a missing source
    // elsewhere. The hint below it warns that starting will end a scan that is running.
    FlowPage("选择扫描目录", onBack, footer = {
        PrimaryActionButton(when { busy.value -> "正在准备"; source.value == null && harmony -> "授权目录并开始扫描"; source.value == null -> "选择目录并开始扫描"; else -> "开始扫描" }, { perform(true) }, Modifier.fillMaxWidth(), enabled = library != null && !busy.value, loading = busy.value)
        Text(if (currentScan.value.current?.state?.isScanning() == true) "开始后将结束当前扫描，已找到的内容会保留。" else if (harmony) "以系统确认的目录为准，源文件保持原样。" else "选定目录后直接扫描，无需再次选择。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }) {
        FlowTitle(if (harmony) "先授权目录，再开始扫描" else "找回需要的照片和视频", if (harmony) "默认扫描「兼容应用数据」，也可以选择其他目录。" else "选择本次扫描的类型与范围。")
        ScanTypeSelector(type, { typeName.value = it.name }, enabled = !busy.value)
        SectionHeading("扫描范围")
        // On Harmony, with no source yet, the card shows the recommended folder as waiting for
        // authorization instead of sourceName. The text button always calls perform(false), which
        // only picks a folder and never starts a scan.
        FlowCard { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { SymbolTile(RecoveryIcon.Folder); Column(Modifier.weight(1f)) { val fallback = harmony && source.value == null; Text(if (fallback) "兼容应用数据" else sourceName.value, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp); Caption(if (fallback) "推荐目录 · 等待系统授权" else "只读取你允许访问的范围") } }; TextButton({ perform(false) }, enabled = !busy.value) { Text(if (harmony) "选择其他目录" else if (source.value == null) "先选择文件夹" else "更换文件夹") } }
        ScanRulesNotice()
        error.value?.let { InlineStatus(it) }
        // Both extra links are Harmony-only. The assistance link follows allowsMemberAssistance,
        // and the tutorial link reopens the same dialog that the automatic claim may have shown.
        if (harmony) { if (access.value.allowsMemberAssistance) TextButton({ onNavigate(AppRoute.RestrictedAssistance) }) { Text("了解目录受限与人工协助") }; TextButton({ showTutorial.value = true }, enabled = !busy.value) { Text("查看鸿蒙目录授权教程") } }
        Text(if (harmony) "「兼容应用数据」用于卓易通 / 出境易等兼容应用，不包含鸿蒙原生应用的私有缓存。只扫描系统允许读取的内容。" else "请先将其他应用内的内容导出到可访问的文件夹。扫描不会改动源文件，也不会恢复聊天记录。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 21.sp)
        // The error state is passed in so the recent-result lookup can report its problems in the
        // same status line as perform.
        if (library != null) TextButton({ scope.launch { openRecentDirectoryScan(library, type, onNavigate, error) } }) { Text("查看最近一次结果", color = MaterialTheme.colorScheme.primary) }
    }
    // The tutorial is composed after the page so it draws on top. Dismissing it only clears the
    // flag and does not touch tutorialChecked.
    if (harmony && showTutorial.value) HarmonyDirectoryTutorial { showTutorial.value = false }
}
