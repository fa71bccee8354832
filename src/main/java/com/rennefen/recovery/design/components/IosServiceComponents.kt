/*
 * Composable building blocks for service-style screens: a scrolling page shell with a title
 * header, titled sections, an intro block, tappable list rows, and rounded icon tiles for payment
 * methods and recovery items. IosServicePage builds a centred scrolling column and runs the
 * caller's content inside it, in ColumnScope, where the section, intro and row components can be
 * placed. IosServiceRow draws IosUtilityIcon unless a custom leading slot is passed. Apart from
 * the page's remembered scroll position, nothing here keeps state: text and callbacks come in as
 * parameters, and colours come from MaterialTheme or fixed values.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.support.RecoveryItem
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.pay_alipay_official
import com.rennefen.recovery.resources.wechat_official
import org.jetbrains.compose.resources.painterResource

@Composable
fun IosPaymentBrandIcon(method: PaymentMethod, modifier: Modifier = Modifier.size(27.dp)) {
    // Only Wechat selects the WeChat drawable; any other PaymentMethod value gets the Alipay
    // drawable and the 1.04 scale.
    val wechat = method == PaymentMethod.Wechat
    // Clip comes before background, so the white fill and the cropped logo share the 6 dp rounded
    // corners. A caller's modifier replaces the 27 dp default size, so it must supply its own
    // size.
    Box(modifier.clip(RoundedCornerShape(6.dp)).background(Color.White), contentAlignment = Alignment.Center) {
        // The null content description marks the logo as decorative. At 1.04 scale a 27 dp tile
        // draws a logo about 28.08 dp wide, so roughly 0.54 dp on each side falls outside the
        // clip.
        Image(
            painterResource(if (wechat) Res.drawable.wechat_official else Res.drawable.pay_alipay_official),
            null,
            // Non-WeChat logos are drawn slightly enlarged
            Modifier.fillMaxSize().graphicsLayer { if (!wechat) { scaleX = 1.04f; scaleY = 1.04f } },
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
fun IosServicePage(
    title: String,
    action: String? = null,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer Box fills the caller's area and top-centres the column, so on wide screens the
    // content becomes a centred strip.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, which caps the width at 600 dp. The padding comes
        // after verticalScroll, so it scrolls with the content, and the 24 dp bottom padding
        // appears after the last item rather than as a fixed margin.
        Column(
            Modifier.widthIn(max = 600.dp).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = IosServiceLayout.inset, vertical = 0.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(IosServiceLayout.gap),
        ) {
            // The title takes the width left over after the optional button, so a long title wraps
            // instead of pushing the button off the row.
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f).semantics { heading() }, fontSize = 22.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold)
                // The button is shown whenever action is non-null, even for an empty string. When
                // action is null, onAction is never reached.
                if (action != null) {
                    TextButton(onAction, Modifier.heightIn(min = 44.dp), contentPadding = PaddingValues(horizontal = 8.dp)) {
                        RecoveryIconView(RecoveryIcon.Headset, Modifier.size(18.dp)); Spacer(Modifier.width(5.dp)); Text(action, fontSize = 14.sp, lineHeight = 22.sp)
                    }
                }
            }
            // Content follows the header in the same spacedBy column, so the gap also separates
            // the header from the first child.
            content()
        }
    }
}

@Composable
fun IosServiceSection(title: String, link: String? = null, onLink: () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // The 10 dp spacing applies between the header row and each child the caller adds.
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f).semantics { heading() }, fontSize = 17.sp, lineHeight = 25.sp, fontWeight = FontWeight.SemiBold)
            // The link button and its trailing chevron appear only for non-null link text.
            if (link != null) {
                TextButton(onLink, Modifier.heightIn(min = 44.dp), contentPadding = PaddingValues(horizontal = 4.dp)) {
                    Text(link, fontSize = 12.sp, lineHeight = 18.sp); RecoveryIconView(RecoveryIcon.Chevron, Modifier.size(13.dp))
                }
            }
        }
        content()
    }
}

/**
 * Stacks a larger SemiBold title over a muted description with 6 dp between them. It has no
 * heading semantics, unlike the page and section titles.
 */
@Composable
fun IosServiceIntro(title: String, description: String) = Column(
    Modifier.fillMaxWidth().padding(top = 4.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    Text(title, fontSize = 23.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold)
    Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 21.sp)
}

@Composable
fun IosServiceRow(
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    leadingIcon: RecoveryIcon = RecoveryIcon.Document,
    tint: Color = MaterialTheme.colorScheme.primary,
    trailingText: String? = null,
    showDivider: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
) = Column(Modifier) {
    // clickable comes before padding, so the whole padded row, not just its text, reacts to taps.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When leading is given, leadingIcon and tint are ignored.
        if (leading != null) leading() else IosUtilityIcon(leadingIcon, tint)
        // The weighted text column absorbs the free width, which keeps the trailing text and
        // chevron pinned to the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontSize = 15.sp, lineHeight = 23.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, fontSize = 12.sp, lineHeight = 19.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (trailingText != null) Text(trailingText, fontSize = 12.sp, lineHeight = 19.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The chevron is drawn on every row, whether or not trailingText is set.
        RecoveryIconView(RecoveryIcon.Chevron, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The 64 dp start inset is 16 dp row padding plus the 36 dp icon tile plus 12 dp spacing, so
    // the divider lines up with the text. A custom leading of another width will not line up.
    if (showDivider) HorizontalDivider(Modifier.padding(start = 64.dp, end = 16.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f))
}

@Composable
fun IosUtilityIcon(icon: RecoveryIcon, tint: Color = MaterialTheme.colorScheme.primary, modifier: Modifier = Modifier) =
    Box(modifier.size(36.dp).background(tint.copy(alpha = 0.11f), RoundedCornerShape(10.dp)), Alignment.Center) {
        RecoveryIconView(icon, Modifier.size(22.dp), tint)
    }

@Composable
fun IosRecoveryItemIcon(item: RecoveryItem, modifier: Modifier = Modifier) = Box(modifier.size(36.dp), Alignment.Center) {
    // These three items take the image branch below, and the tint is only drawn in the other
    // branch.
    val wechat = item == RecoveryItem.WechatPhotos || item == RecoveryItem.WechatVideos || item == RecoveryItem.Chats
    val tint = when (item) { RecoveryItem.Photos -> Color(0xFF377EE5); RecoveryItem.Videos -> Color(0xFFE87342); RecoveryItem.Documents -> Color(0xFF397EDC); RecoveryItem.Audio -> Color(0xFF8B65C9); RecoveryItem.Other -> Color(0xFF74849A); else -> Color(0xFF07A94D) }
    if (wechat) {
        Image(painterResource(Res.drawable.wechat_official), null, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        // WechatPhotos and WechatVideos get an 18 dp badge offset 3 dp past the bottom-end corner,
        // so it overhangs the 36 dp tile. Chats shows the bare image.
        if (item != RecoveryItem.Chats) Box(
            Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp).size(18.dp).background(MaterialTheme.colorScheme.surface, RoundedCornerShape(5.dp)).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(5.dp)),
            Alignment.Center,
        ) { RecoveryIconView(if (item == RecoveryItem.WechatPhotos) RecoveryIcon.Photo else RecoveryIcon.Video, Modifier.size(12.dp), Color(0xFF079447)) }
    } else {
        Box(Modifier.fillMaxSize().background(tint, RoundedCornerShape(10.dp)), Alignment.Center) {
            // Audio draws five 2 dp bars, 8, 15, 21, 13 and 7 dp tall, with 2 dp gaps: 18 dp wide
            // and 21 dp tall, centred. Other items map to an icon, with Other and any unlisted
            // item falling to Folder.
            if (item == RecoveryItem.Audio) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                    listOf(8, 15, 21, 13, 7).forEach { Box(Modifier.width(2.dp).height(it.dp).background(Color.White, RoundedCornerShape(2.dp))) }
                }
            } else RecoveryIconView(when (item) { RecoveryItem.Photos -> RecoveryIcon.Photo; RecoveryItem.Videos -> RecoveryIcon.Video; RecoveryItem.Documents -> RecoveryIcon.Document; else -> RecoveryIcon.Folder }, Modifier.size(23.dp), Color.White)
        }
    }
}

/**
 * Chats returns a fixed string literal; every other item returns its own title.
 */
fun RecoveryItem.iosServiceTitle(): String = if (this == RecoveryItem.Chats) "微信聊天记录" else title
