/*
 * Shows a blocking privacy consent dialog and records the user's accept or decline through the
 * container's privacy component. The dialog appears only when both privacy and app preference
 * state are ready, consent has not been given, no legal page is open, and either a notice is
 * required or the current route needs the network. Each choice runs in a coroutine with a local
 * saving flag, and the privacy state's busy flag also disables the buttons and links. Legal links
 * navigate to legal routes, which hide the dialog until the user leaves them.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.support.LegalType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Holds the Android device registration disclosure, the same wording the dialog shows in its
 * Android branch.
 */
const val ANDROID_REGISTRATION_PRIVACY_NOTICE =
    "同意记录保存后，App 通过 Android 系统设置读取 Android ID（不可用时使用本机随机编号），并将设备业务标识、厂商、机型、系统与 App 版本发送给示例应用服务方的业务服务器，用于申请或恢复本机账号编号（userNo）、关联订单和会员权益。已有绑定沿用原设备业务标识。"

@Composable
fun PrivacyConsentHost(container: AppContainer) {
    // Both flows are collected as Compose state, so any change to consent or route recomposes and
    // re-evaluates whether the dialog shows.
    val privacy = container.privacy.state.collectAsState()
    val app = container.controller.state.collectAsState()
    // Customer support and after-sales are the routes that need the network, so on these routes
    // the dialog appears even when no notice is otherwise required.
    val customerSupport = app.value.route == AppRoute.CustomerSupport
    val afterSales = app.value.route == AppRoute.AfterSales
    val networkExperience = customerSupport || afterSales
    // Legal routes and the member terms page suppress the dialog so the user can read the
    // documents it links to without the dialog covering them.
    val legalPage = app.value.route is AppRoute.Legal ||
        app.value.route == AppRoute.MemberTerms
    // For example, on Home with noticeRequired false the dialog stays hidden, but opening
    // CustomerSupport with consent still missing makes networkExperience true and shows it.
    val show = privacy.value.ready &&
        app.value.preferencesReady &&
        !privacy.value.accepted &&
        !legalPage &&
        (privacy.value.noticeRequired || networkExperience)
    // Returning here before the remember calls means the saving and error states are forgotten
    // whenever the dialog hides, so each showing starts with no error and not saving.
    if (!show) return
    val coroutineScope = rememberCoroutineScope()
    // Set before the save starts and cleared in finally, so it covers exactly one save at a time.
    val saving = remember { mutableStateOf(false) }
    // Keyed on the withdrawal revision, so a new withdrawal of consent discards a stale local
    // error message.
    val error = remember(privacy.value.withdrawalRevision) { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    // Every path to a decision goes through this function: both buttons and dismissing the dialog.
    fun choose(accept: Boolean) {
        // Ignores repeated taps while a save is running here or while the privacy component
        // reports it is busy.
        if (saving.value || privacy.value.busy) return
        saving.value = true
        coroutineScope.launch {
            try {
                if (accept) container.privacy.accept() else container.privacy.declineNotice()
                // On the network routes declining leaves the page. If there is nothing to go
                // back to, it falls back to Home.
                if (networkExperience && !accept) {
                    // handleBack returning false means there was no earlier page to pop.
                    if (!container.controller.handleBack()) {
                        container.controller.navigate(AppRoute.Home)
                    }
                }
                // Runs only after the privacy call succeeded, so a retry that works clears the
                // earlier failure message.
                error.value = null
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of being shown
                // as a save failure.
                throw error
            } catch (_: Exception) {
                // Any other failure shows a retry message saying network services are not yet
                // turned on, and the dialog stays open because consent was not recorded.
                error.value = "选择保存失败，请重试；联网服务尚未开启。"
            } finally {
                // Re-enables the buttons whether the save succeeded, failed or was cancelled.
                saving.value = false
            }
        }
    }
    // A back press or outside tap dismisses the dialog, and that is treated as a decline.
    Dialog(
        onDismissRequest = { choose(false) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Passes the host screen's density into the dialog's content so dp and sp sizes resolve
        // the same way as on the host screen.
        CompositionLocalProvider(LocalDensity provides density) {
            // Insets and the 24dp margin are applied first, so maxHeight below is the height that
            // is left for the card.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .imePadding()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Limiting the card to maxHeight keeps it on screen, and the weighted inner column
                // then scrolls instead of pushing the buttons out of view.
                Surface(
                    modifier = Modifier
                        .widthIn(max = 380.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .semantics { paneTitle = "隐私保护提示" },
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(
                        modifier = Modifier.padding(22.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(
                            text = "隐私保护提示",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 28.sp,
                        )
                        // 按钮固定可见，正文在剩余高度内滚动。
                        Column(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                        // Customer support is checked first; with neither network route active,
                        // the general welcome text is used.
                        Text(
                            text = when {
                                customerSupport -> "连接在线客服前，请阅读并同意隐私政策。"
                                afterSales -> "提交投诉或退款申请前，请阅读并同意隐私政策。"
                                else -> "欢迎使用照片视频恢复。请先了解我们如何处理信息。"
                            },
                            fontSize = 15.sp,
                            lineHeight = 24.sp,
                        )
                        // States that local scanning reads files only on user action and system
                        // permission and does not upload media or the app list.
                        Text(
                            text = "本机扫描和工具按你的操作及系统授权读取文件，不自动上传照片、视频或应用列表。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            lineHeight = 24.sp,
                        )
                        // The installed-apps disclosure appears only on Android.
                        if (container.platform.kind == PlatformKind.Android) {
                            Text(
                                text = "同意隐私政策后，进入按应用扫描时才从系统读取已安装应用的名称、包名和图标，用于选择应用和定位扫描目录。列表仅在本机处理。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp,
                                lineHeight = 24.sp,
                            )
                        }
                        // Android shows the longer text that names Android ID and its random
                        // fallback; other platforms show a shorter text about the device
                        // identifiers sent to request the account number.
                        Text(
                            text = if (container.platform.kind == PlatformKind.Android) {
                                "同意记录保存后，App 通过 Android 系统设置读取 Android ID（不可用时使用本机随机编号），并将设备业务标识、厂商、机型、系统与 App 版本发送给示例应用服务方的业务服务器，用于申请或恢复本机账号编号（userNo）、关联订单和会员权益。已有绑定沿用原设备业务标识。"
                            } else {
                                "同意记录保存成功后，会使用设备业务标识、厂商、机型、系统和 App 版本，向业务服务器申请或恢复本机账号编号（userNo）。"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            lineHeight = 24.sp,
                        )
                        // Describes what the online customer service connection uses, shown on
                        // every platform.
                        Text(
                            text = "在线客服在你同意并主动进入后连接，会使用随机客服标识、系统版本、设备型号及连接信息；仅在你主动发送时上传消息或材料。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            lineHeight = 24.sp,
                        )
                        // Only Android states that the account number is sent to customer service.
                        if (container.platform.kind == PlatformKind.Android) {
                            Text(
                                text = "主动联系在线客服时，会向客服发送本机账号编号（userNo），用于核对咨询和售后。未登录微信也可使用。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp,
                                lineHeight = 24.sp,
                            )
                        }
                        // Explains that declining keeps local features available and that consent
                        // can be withdrawn later.
                        Text(
                            text = "暂不同意仍可使用不依赖联网的本机功能。可在“我的—关于”撤回授权；同意隐私政策不会开通会员、发起付款或授予系统权限。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            lineHeight = 24.sp,
                        )
                        // One style shared by every link so all five entries look the same.
                        val linkStyles = TextLinkStyles(
                            SpanStyle(
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                        // Builds a single annotated string with five clickable links, each mapped
                        // to its LegalType.
                        val legalLinks = buildAnnotatedString {
                            listOf(
                                "隐私政策" to LegalType.Privacy,
                                "用户协议" to LegalType.Terms,
                                "个人信息收集清单" to LegalType.PersonalInformation,
                                "第三方 SDK 与信息共享清单" to LegalType.SdkSharing,
                                "会员服务协议" to LegalType.Membership,
                            ).forEachIndexed { index, (label, type) ->
                                if (index > 0) {
                                    // The separator goes before every entry except the first, so
                                    // there is no trailing blank line.
                                    append("\n")
                                }
                                withLink(
                                    LinkAnnotation.Clickable(
                                        tag = label,
                                        styles = linkStyles,
                                        linkInteractionListener = {
                                            if (!saving.value && !privacy.value.busy) {
                                                // Opening a legal route makes legalPage true, so the
                                                // dialog hides and shows again when the user leaves
                                                // that route with consent still missing.
                                                container.controller.navigate(AppRoute.Legal(type))
                                            }
                                        },
                                    ),
                                ) {
                                    // Wraps each label in Chinese title brackets, and only the
                                    // bracketed text is clickable.
                                    append("《$label》")
                                }
                            }
                        }
                        Text(
                            text = legalLinks,
                            fontSize = 14.sp,
                            // 各链接以换行分隔，各占一行。
                            lineHeight = 30.sp,
                        )
                            // A local save error takes precedence over an error reported by the
                            // privacy state.
                            val message = error.value ?: privacy.value.error
                            if (message != null) {
                                // Shown at the end of the scrolling text, so on short screens the
                                // user may need to scroll down to see it.
                                Text(
                                    text = message,
                                    color = MaterialTheme.colorScheme.error,
                                    fontSize = 13.sp,
                                    lineHeight = 21.sp,
                                )
                            }
                        }
                        // pinned command area —— 按钮不随正文滚动。
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Enabled under the same condition that choose checks, so a disabled
                            // look and an ignored tap match.
                            Button(
                                onClick = { choose(true) },
                                enabled = !saving.value && !privacy.value.busy,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                // The label switches to a saving message while the accept call
                                // runs.
                                Text(
                                    if (saving.value) "正在保存" else "同意并继续",
                                    fontSize = 15.sp,
                                    lineHeight = 23.sp,
                                )
                            }
                            // Calls the same decline path as dismissing the dialog.
                            TextButton(
                                onClick = { choose(false) },
                                enabled = !saving.value && !privacy.value.busy,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 46.dp),
                            ) {
                                // On network routes the label says declining goes back; elsewhere
                                // it says the user can keep using local features.
                                Text(
                                    if (networkExperience) "暂不同意，返回"
                                    else "暂不同意，使用本机功能",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 14.sp,
                                    lineHeight = 22.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
