/*
 * Builds the Compose screens for the service area: a service hub, a recovery-scene picker, example
 * cards, a company page and a help FAQ. Screens never navigate themselves; they pass an AppRoute
 * to onNavigate or call onBack. The platform kind from AppContainer switches content throughout:
 * on iOS the hub is replaced by LocalMediaToolsHome, the scene picker's footer opens guidance
 * instead of navigating, and the company and FAQ text differ. The scene picker keeps no selection
 * of its own; it reads controller, directory-access and membership state flows and writes the
 * choice back through controller.selectScene, so the highlighted row always follows the
 * controller's state.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.product.allowsMemberAssistance
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.ChoiceIndicator
import com.rennefen.recovery.design.components.CompanyFoot
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.SymbolTile
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.preview_example
import com.rennefen.recovery.resources.scene_album

import org.jetbrains.compose.resources.painterResource

/**
 * Display text and icon for one recovery scene row in the picker.
 */
private data class SceneCopy(
    val title: String,
    val subtitle: String,
    val icon: RecoveryIcon,
)

/**
 * mapOf keeps insertion order, so rows render Album, Wechat, Video, Other; a RecoveryScene missing
 * from this map gets no row at all.
 */
private val scenes = mapOf(
    RecoveryScene.Album to SceneCopy("相册照片", "照片误删、相册里找不到", RecoveryIcon.Photo),
    RecoveryScene.Wechat to SceneCopy("微信照片和视频", "聊天图片打不开、视频无法查看", RecoveryIcon.Feedback),
    RecoveryScene.Video to SceneCopy("手机视频", "视频丢失或无法播放", RecoveryIcon.Video),
    RecoveryScene.Other to SceneCopy("其他场景", "其他来源的照片或视频问题", RecoveryIcon.Help),
)

@Composable
fun ServiceScreen(container: AppContainer, onNavigate: (AppRoute) -> Unit) {
    /**
     * The early return is what keeps the Android hub from also composing beneath the iOS home.
     */
    if (container.platform.kind == PlatformKind.Ios) {
        LocalMediaToolsHome(onNavigate)
        return
    }
    FlowPage("服务中心", null, Modifier, false) {
        FlowTitle("服务中心", "有照片或视频恢复问题，可以直接联系客服。")
        FlowCard {
            SymbolTile(RecoveryIcon.Headset)
            Text("在线客服", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 29.sp)
            Text("介绍丢失经过，由客服回复处理建议。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 22.sp)
            PrimaryActionButton(
                text = "联系客服",
                onClick = { onNavigate(AppRoute.CustomerSupport) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        SettingsGroup {
            ActionRow("需要恢复的场景", icon = RecoveryIcon.Photo, onClick = { onNavigate(AppRoute.RecoveryScenes) }, chevron = true)
            ActionRow("恢复示例", icon = RecoveryIcon.Book, onClick = { onNavigate(AppRoute.RecoveryExamples) }, chevron = true)
            ActionRow("公司与资质", icon = RecoveryIcon.Privacy, onClick = { onNavigate(AppRoute.Company) })
        }
        CompanyFoot()
    }
}

@Composable
fun RecoveryScenesScreen(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    restricted: Boolean = false,
) {
    // Each collectAsState subscription recomposes the screen when its flow emits, so label, notice
    // and highlight track the latest controller, access and membership values.
    val state by container.controller.state.collectAsState()
    val access by container.directoryAccess.state.collectAsState()
    val membership by container.membership.state.collectAsState()
    val isIos = container.platform.kind == PlatformKind.Ios
    // Both conditions must hold: a caller passing restricted = true still gets the plain picker
    // when access does not allow member assistance, and the reverse also yields false.
    val canPurchase = restricted && access.allowsMemberAssistance
    // The footer label checks iOS first, so canPurchase and membership never affect it on iOS. On
    // Android with canPurchase true and an entitlement that is not Active, the label offers
    // membership; once the entitlement becomes Active the same screen shows plain customer
    // support.
    FlowPage(
        title = if (canPurchase) "人工恢复服务" else "需要恢复的场景",
        onBack = onBack,
        footer = {
            PrimaryActionButton(
                if (isIos) "查看排查步骤"
                else if (canPurchase && membership.entitlement !is MemberEntitlement.Active) "开通会员并联系客服"
                else "联系客服",
                onClick = {
                    if (isIos) {
                        // Passes whichever scene the controller state holds, so the guidance
                        // matches the row highlighted when the button is pressed.
                        container.controller.openGuidance(state.recoveryScene)
                    } else {
                        onNavigate(
                        if (canPurchase && membership.entitlement !is MemberEntitlement.Active) {
                            AppRoute.Membership(MemberOrigin.ConfirmedDirectoryRestriction)
                        } else {
                            AppRoute.CustomerSupport
                        },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        FlowTitle(
            "需要恢复的场景",
            if (isIos) "选择来源，先按步骤检查已有内容。"
            else "选好后，直接联系客服。",
        )
        if (canPurchase) {
            // The permission notice appears only in the purchase case, alongside the
            // membership-oriented title and button.
            InlineStatus("当前目录受系统权限限制，客服会根据实际情况协助。会员不会改变系统权限，也不保证恢复成功。")
        }
        // selectableGroup groups the radio-role rows below so accessibility services treat them as
        // one single-choice set.
        Column(
            modifier = Modifier.selectableGroup().padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            scenes.forEach { (scene, copy) ->
                val selected = state.recoveryScene == scene
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = selected, role = Role.RadioButton) {
                                container.controller.selectScene(scene)
                            }
                            .heightIn(min = 92.dp)
                            .padding(horizontal = 16.dp, vertical = 19.dp),
                        horizontalArrangement = Arrangement.spacedBy(13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolTile(copy.icon)
                        // weight(1f) gives the text column all remaining width, pushing the choice
                        // indicator to the row's end.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(copy.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
                            Caption(copy.subtitle)
                        }
                        ChoiceIndicator(selected, Modifier.size(25.dp))
                    }
                }
            }
        }
    }
}

@Composable
fun ExampleCard(index: Int, compact: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Only index 0 picks the album title, image and text; any other index, including 1, 2 or
    // negative, falls through to the WeChat variant.
    val title = if (index == 0) "相册照片误删" else "微信照片或视频失效"
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            // compact switches the image height between 102dp and 150dp; clipping only the top
            // corners matches the card's 20dp shape while the text area below stays square.
            Box(Modifier.fillMaxWidth().height(if (compact) 102.dp else 150.dp).clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))) {
                Image(
                    painter = painterResource(if (index == 0) Res.drawable.scene_album else Res.drawable.preview_example),
                    contentDescription = "场景示意",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Placed inside the Box after the image, the badge draws on top of it at the Box's
                // default top-start position.
                Surface(
                    modifier = Modifier.padding(10.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xCC202020),
                ) {
                    Text(
                        "示例",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
            }
            Column(Modifier.padding(if (compact) 12.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(title, fontSize = if (compact) 14.sp else 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
                Text(
                    if (index == 0) "告诉客服误删时间和经过，获取对应的处理建议。"
                    else "说明聊天里的提示，以及收到内容的大致时间。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = if (compact) 11.sp else 12.sp,
                    lineHeight = 20.sp,
                )
                // Zero content padding lines the button text up with the body text above it.
                TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {
                    Text("想这样处理", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

@Composable
fun RecoveryExamplesScreen(onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    FlowPage("恢复示例", onBack, footer = {
        PrimaryActionButton(
            "联系客服",
            onClick = { onNavigate(AppRoute.CustomerSupport) },
            modifier = Modifier.fillMaxWidth(),
        )
    }) {
        FlowTitle("恢复示例", "常见咨询场景举例，不是真实客户恢复记录。")
        // Both example cards lead to the scene picker rather than straight to support, so the user
        // picks a scene before contacting.
        ExampleCard(0, compact = false, onClick = { onNavigate(AppRoute.RecoveryScenes) })
        ExampleCard(1, compact = false, onClick = { onNavigate(AppRoute.RecoveryScenes) })
    }
}

@Composable
fun CompanyScreen(container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    FlowPage("公司与资质", onBack) {
        FlowTitle("公司信息")
        FlowCard {
            SymbolTile(RecoveryIcon.Privacy)
            Text("示例公司", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
            Caption("照片视频恢复运营公司")
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text("10 年数据恢复经验", fontSize = 15.sp)
            Caption(
                if (container.platform.kind == PlatformKind.Ios) "客服咨询与人工协助"
                else "扫描预览与人工协助"
            )
        }
        FlowCard {
            Text("备案信息", fontWeight = FontWeight.SemiBold)
            // takeIf turns an empty or whitespace-only filing number into null, so the fallback
            // sentence shows instead of an empty number.
            val beian = container.publicInformation.icpFilingNumber.takeIf { it.isNotBlank() }
            Text(
                beian?.let { "应用备案号：$it。可在“关于”页打开工信部查询入口。" }
                    ?: "应用备案信息请以正式公开信息为准。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Caption("公司名称与从业经验由运营方提供，具体服务以正式说明为准。")
        SettingsGroup {
            ActionRow("联系客服", icon = RecoveryIcon.Headset, onClick = { onNavigate(AppRoute.CustomerSupport) })
        }
        CompanyFoot()
    }
}

@Composable
fun ProductHelpScreen(container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    // Question-and-answer pairs chosen by platform: seven entries on iOS, five elsewhere, rendered
    // in list order.
    val faqs = if (container.platform.kind == PlatformKind.Ios) {
        listOf(
            "怎么申请人工协助？" to "在首页点击“开始恢复”或选择恢复项目，补充丢失时间与备份情况。先咨询电脑、软件与备份要求，再选择所需服务。下单后联系客服获取电脑端图文教程、软件操作指导或远程协助，具体以所选服务说明为准。需要自备电脑；iOS 服务订单不代表包年或终身会员。",
            "可以自动恢复文件吗？" to "iOS 端不扫描已删除区域，也不读取其他 App 的私有聊天数据。人工协助会结合现有文件与备份评估处理方式，不能保证恢复指定内容。",
            "排查记录会上传吗？" to "排查进度只保存在本机，无需登录。复制摘要也不会自动发送；只有你在客服会话中主动提交的消息或附件才会发送给客服。",
            "要先检查或上传文件吗？" to "不用。直接在客服会话中说明情况即可，不需要先完成检查或上传照片、视频。",
            "需要先登录或购买吗？" to "不用。查看指引、记录进度和联系客服咨询都不需要登录或购买。",
            "本机工具需要上传文件吗？" to "不需要。照片压缩与尺寸调整、格式转换、视频取帧和原文件导出仅处理你主动选取的文件，在本机完成。系统可能需要从你自己的 iCloud 下载所选项目，App 不会将文件上传给客服。",
            "能保证找回吗？" to "不能保证。客服会根据丢失时间、保存位置和设备情况，说明可以尝试的方式。",
        )
    } else {
        listOf(
            "目录扫描可以找到什么？" to "扫描所选目录及获准子目录里仍可读取的照片和视频，不能访问其他应用的私有缓存。",
            "微信照片、视频怎么处理？" to "若文件已导出到可访问的文件夹，可以选目录扫描。无法访问或原文件缺失时，可咨询客服。",
            "取消或临时失败意味着没有权限吗？" to "不是。取消选择、选成文件、空目录和临时读取失败分别处理，可以返回或重试。",
            "会员会解锁系统权限吗？" to "不会。会员可无水印查看照片、完整预览视频，并导出仍可读取的原文件。人工协助包含在约定的会员服务范围内，可主动联系客服申请，不以目录权限受限为前提；不另售该范围内的人工服务订单，也不保证恢复成功。",
            "导出会修改原文件吗？" to "不会。预览水印和时限不改变源文件，也不更改原样保存的字节。",
        )
    }
    FlowPage("使用帮助", onBack, footer = {
        PrimaryActionButton("联系客服", onClick = { onNavigate(AppRoute.CustomerSupport) }, modifier = Modifier.fillMaxWidth())
    }) {
        FlowTitle("使用帮助")
        FlowCard {
            // The divider goes only before entries after the first, so seven entries produce six
            // dividers and none at the card's top or bottom.
            faqs.forEachIndexed { index, faq ->
                if (index > 0) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                Text(faq.first, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)
                Text(faq.second, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 24.sp)
            }
        }
    }
}
