package com.dranotia.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/** How long a notice banner stays up. */
private const val NOTICE_VISIBLE_MILLIS = 5_000L

/**
 * Engagement outside the chat page: agent notices appear as a banner at the top, and popups
 * (live ones, or one reopened from the chat history) as a dialog. Nothing shows while the host
 * is not resumed; while the chat itself is visible ([contextActive]) only a popup reopened from
 * the history shows. A popup action of type "url" opens its link; any other action, and a tap on
 * a notice, calls [onPurchaseUnlock], which takes the visitor to the chat.
 */
@Composable
fun PwEngagementHost(
    model: CustomerSupportViewModel,
    contextActive: Boolean,
    lifecycleActive: Boolean,
    onPurchaseUnlock: () -> Unit,
) {
    val configuration = model.configurationOrNull
    val style = configuration?.engagementStyle
    val appearance = PwChatAppearance()
    val uriHandler = LocalUriHandler.current
    val popups by model.pendingPopups.collectAsState()
    val manual by model.manualPopup.collectAsState()
    val currentOnPurchaseUnlock by rememberUpdatedState(onPurchaseUnlock)
    var notice by remember(model) { mutableStateOf<SupportMessage?>(null) }

    // The host registers itself, so the model knows a popup surface exists.
    DisposableEffect(model) {
        val owner = Any()
        model.attachPopupHost(owner)
        onDispose { model.detachPopupHost(owner) }
    }
    LaunchedEffect(model) {
        model.engagementEvents.collect { message -> if (message.type == "notice") notice = message }
    }
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(NOTICE_VISIBLE_MILLIS)
            notice = null
        }
    }

    val shownNotice = notice
    if (shownNotice != null && lifecycleActive && !contextActive) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), contentAlignment = Alignment.TopCenter) {
            Text(
                shownNotice.payload?.title?.takeIf { it.isNotBlank() } ?: shownNotice.content,
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape((style?.cornerRadiusDp ?: 10f).dp))
                    .background(style?.noticeBackgroundColor ?: Color(0xE6242424))
                    .clickable {
                        notice = null
                        currentOnPurchaseUnlock()
                    }
                    .padding(14.dp),
                color = style?.noticeTextColor ?: Color.White,
                fontSize = 14.sp,
                maxLines = 2,
            )
        }
    }

    val popup = popups.firstOrNull { it.id == manual } ?: popups.firstOrNull()?.takeIf { !contextActive }
    if (popup == null || !lifecycleActive) return
    LaunchedEffect(popup.id) { model.markPopupPresented(popup.id) }
    val payload = popup.payload ?: SupportPayload()
    Dialog(onDismissRequest = { model.dismissPopup(popup.id) }) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((style?.cornerRadiusDp ?: 14f).dp))
                .background(style?.popupBackgroundColor ?: Color.White)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (payload.imageUrl.isNotBlank()) {
                EngagementPoster(model, payload.imageUrl, appearance.trustedImageHosts, configuration?.autoLoadRemoteImages == true)
            }
            val title = payload.title.ifBlank { popup.content }
            if (title.isNotBlank()) {
                Text(
                    title,
                    color = style?.popupTitleColor ?: Color(0xFF191919),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
            Button(
                onClick = {
                    model.dismissPopup(popup.id)
                    val action = payload.actionType.lowercase()
                    val target = payload.actionUrl.trim()
                    val hook = configuration?.onPopupAction
                    when {
                        hook != null -> hook(action, target)
                        action == "url" && target.isNotBlank() ->
                            if (!openSupportUrl(model.server, target, configuration) { uriHandler.openUri(it) }) currentOnPurchaseUnlock()
                        else -> currentOnPurchaseUnlock()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = style?.buttonColor ?: appearance.accent,
                    contentColor = style?.buttonTextColor ?: Color.White,
                ),
                content = if (payload.buttonText.isBlank()) ComposableSingletonsEngagementKt.viewCampaignLabel else { { Text(payload.buttonText) } },
            )
            TextButton(onClick = { model.dismissPopup(popup.id) }) {
                Text("关闭", color = style?.popupTextColor ?: Color(0xFF6F6F6F), fontSize = 13.sp)
            }
        }
    }
}

/**
 * The popup's poster: loaded at once from the support server or a trusted host, otherwise only
 * after a tap; a failed load offers a retry.
 */
@Composable
private fun EngagementPoster(model: CustomerSupportViewModel, value: String, trustedHosts: List<String>, autoLoadRemote: Boolean) {
    val url = supportImageUrl(model.server, value) ?: return
    var requested by remember(url) { mutableStateOf(shouldAutoLoadSupportImage(model.server, url, trustedHosts, autoLoadRemote)) }
    var attempt by remember(url) { mutableIntStateOf(0) }
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url, requested, attempt) {
        if (!requested || bitmap != null) return@LaunchedEffect
        failed = false
        bitmap = model.images.original(url, 1_024)
        failed = bitmap == null
    }
    val loaded = bitmap
    when {
        loaded != null -> Image(
            loaded,
            "活动海报",
            Modifier.fillMaxWidth().heightIn(max = 360.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Fit,
        )
        !requested -> TextButton(onClick = { requested = true }, content = ComposableSingletonsEngagementKt.viewPosterLabel)
        failed -> TextButton(onClick = { attempt++ }, content = ComposableSingletonsEngagementKt.imageRetryLabel)
        else -> CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}
