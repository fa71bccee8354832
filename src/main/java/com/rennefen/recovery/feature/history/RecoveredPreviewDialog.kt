/*
 * Shows a full-screen protected dialog that previews a saved recovered photo or video. The dialog
 * supports pinch, pan and tap zoom, a preview load that can be retried, video playback and a
 * save-again action. All local state is remembered against saved.id, and the status callback from
 * library.RecoveredPreview decides whether a spinner, an error with a retry button, or a play
 * button sits over the media. Playback goes through play, which launches on the composition's
 * coroutine scope and reports back through lambdas that write the dialog's state.
 * PreviewPlayAction wraps that same call as a parameterless callback over MutableState holders.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewDisplaySize
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.RecoveredMedia
import com.rennefen.recovery.core.recovery.retainedDisplaySize
import com.rennefen.recovery.design.RecoveryColors
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.feature.results.PreviewWatermark
import com.rennefen.recovery.feature.results.ProtectedMediaDialog
import com.rennefen.recovery.feature.results.ProtectedPreview

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onClose serves both as the dismiss handler of ProtectedMediaDialog and as the close button's
 * action. onSave is passed unchanged to the save-again button.
 */
@Composable
fun RecoveredPreviewDialog(
    saved: RecoveredMedia,
    library: MediaLibrary,
    access: PreviewAccess,
    onClose: () -> Unit,
    onSave: () -> Unit
) {
    // Each state below is keyed on saved.id, so showing a different item drops its zoom, pan,
    // playback flags, measured size and retry count instead of carrying them over.
    var zoom by remember(saved.id) { mutableStateOf(1f) }
    var panX by remember(saved.id) { mutableStateOf(0f) }
    var panY by remember(saved.id) { mutableStateOf(0f) }
    var playing by remember(saved.id) { mutableStateOf(false) }
    // Stays null while no playback error is shown; play clears it at the start of every attempt
    // and sets a message when an attempt fails.
    var playbackFailure by remember(saved.id) { mutableStateOf<String?>(null) }
    // Size reported through the preview callback; when present it wins over the media's metadata
    // width and height in the aspect-ratio calculation below.
    var previewDisplaySize by remember(saved.id) {
        mutableStateOf<PreviewDisplaySize?>(null)
    }
    // A null status is treated like "Loading" by the when block below, so the spinner shows until
    // the first callback arrives.
    var previewStatus by remember(saved.id) {
        mutableStateOf<PreviewFrame?>(null)
    }
    // Read only as part of the key wrapping RecoveredPreview, so each increment discards that
    // preview and composes a fresh one.
    var previewRetry by remember(saved.id) { mutableStateOf(0) }
    val preparing by remember(saved.id) { mutableStateOf(false) }
    // Coroutines launched by play belong to this composition and are cancelled when the dialog
    // leaves it; play rethrows that cancellation rather than treating it as a failure.
    val scope = rememberCoroutineScope()

    ProtectedMediaDialog(onClose) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = RecoveryColors.mediaBackground,
            contentColor = Color.White
        ) {
            // maxHeight is measured after safeDrawingPadding, so the compact test below uses the
            // space left once system bars and cutouts are excluded.
            BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Large fonts or short screens scroll the whole dialog with a fixed-height preview.
            val compact = LocalDensity.current.fontScale >= 1.6f || maxHeight < 600.dp
            // The scroll state is only attached in compact mode; otherwise the column fits the
            // screen and the preview absorbs the leftover height.
            val vertical = rememberScrollState()
            Column(
                modifier = if (compact) {
                    Modifier.fillMaxSize().verticalScroll(vertical)
                } else {
                    Modifier.fillMaxSize()
                }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.semantics { contentDescription = "关闭已保存副本预览" }
                    ) { RecoveryIconView(RecoveryIcon.Close, tint = RecoveryColors.mediaPrimary) }
                    Text(
                        if (saved.media.kind == MediaType.Video) "已保存的视频" else "已保存的照片",
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        lineHeight = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    // Only exactly 1f counts as unzoomed, so after a pinch to, say, 1.7 a tap
                    // returns to 1 rather than going to 2. Pan is cleared on every tap so the
                    // media recentres.
                    IconButton(
                        onClick = {
                            zoom = if (zoom == 1f) 2f else 1f
                            panX = 0f
                            panY = 0f
                        },
                        modifier = Modifier.semantics { contentDescription = "放大或复位已保存副本" }
                    ) { RecoveryIconView(RecoveryIcon.Zoom, tint = RecoveryColors.mediaPrimary) }
                }
                // The same access.watermarked flag that picks this label also decides whether
                // PreviewWatermark is drawn over the media.
                Text(
                    if (access.watermarked) "已保存副本 · 普通预览" else "已保存副本 · 会员预览",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(RecoveryColors.mediaSurface)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = RecoveryColors.mediaSecondary,
                    fontSize = 11.sp,
                    lineHeight = 18.sp
                )
                // A weighted child cannot live inside a vertically scrolling column, because the
                // height there is unbounded. Compact mode therefore gives the preview a fixed
                // 240dp. clipToBounds keeps zoomed or panned media from drawing over the header
                // and footer.
                Box(
                    modifier = (if (compact) Modifier.height(240.dp) else Modifier.weight(1f))
                        .fillMaxWidth()
                        .clipToBounds(),
                    contentAlignment = Alignment.Center
                ) {
                    ProtectedPreview {
                        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Width and height fall back to the media metadata, truncated to Int,
                        // until the preview reports a size.
                        val displayWidth = previewDisplaySize?.width ?: saved.media.width?.toInt()
                        val displayHeight = previewDisplaySize?.height ?: saved.media.height?.toInt()
                        // Stays null when either side is missing or not positive, which also rules
                        // out dividing by zero.
                        val mediaAspectRatio =
                            if (displayWidth != null && displayHeight != null && displayWidth > 0 && displayHeight > 0) {
                                displayWidth.toFloat() / displayHeight
                            } else {
                                null
                            }
                        val mediaModifier = if (mediaAspectRatio != null) {
                            // Fits the media inside the box. In a 360x640dp box, a 16:9 ratio of
                            // about 1.78 gives min(360, 1138) = 360 wide and 202.5 high. A 9:16
                            // ratio of 0.5625 gives min(360, 360) = 360 wide and 640 high.
                            val width = minOf(maxWidth, maxHeight * mediaAspectRatio)
                            Modifier.size(width = width, height = width / mediaAspectRatio)
                        } else {
                            // With no usable ratio the media simply fills the box.
                            Modifier.fillMaxSize()
                        }
                        Box(
                            modifier = mediaModifier
                                    .pointerInput(saved.id) {
                                        // Zoom multiplies cumulatively with no lower or upper
                                        // bound, and pan offsets are added in pixels without
                                        // dividing by the current zoom.
                                        detectTransformGestures { _, pan, gestureZoom, _ ->
                                            zoom *= gestureZoom
                                            panX += pan.x
                                            panY += pan.y
                                        }
                                    }
                                    .graphicsLayer {
                                        scaleX = zoom
                                        scaleY = zoom
                                        translationX = panX
                                        translationY = panY
                                    }
                        ) {
                            // Changing either the item or the retry counter makes Compose drop the
                            // old preview and start a new load.
                            key(saved.id, previewRetry) {
                                library.RecoveredPreview(
                                    saved,
                                    Modifier.fillMaxSize(),
                                    1536,
                                    false,
                                    { status ->
                                        previewStatus = status
                                        // The new frame is combined with the previously kept size
                                        // through retainedDisplaySize, and the result becomes the
                                        // size used for the aspect ratio.
                                        previewDisplaySize = status.retainedDisplaySize(
                                            previewDisplaySize
                                        )
                                    },
                                )
                            }
                            // Drawn inside the transformed box, so the watermark scales and pans
                            // together with the media.
                            if (access.watermarked) PreviewWatermark(Modifier.fillMaxSize())
                        }
                        // "Loading" or no status yet shows the spinner, and "Failed" or
                        // "Unavailable" show the message with a retry button. Any other status,
                        // including "Ready", adds nothing over the media.
                        when (previewStatus?.status) {
                            "Loading", null -> CircularProgressIndicator(
                                Modifier.size(28.dp),
                                color = RecoveryColors.mediaAction,
                                strokeWidth = 2.dp
                            )
                            "Failed", "Unavailable" -> Column(
                                Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    "此副本暂时无法预览，请确认文件仍可访问。",
                                    fontSize = 13.sp,
                                    lineHeight = 22.sp,
                                    textAlign = TextAlign.Center
                                )
                                // Resetting the status to null brings back the spinner at once,
                                // and bumping the counter re-keys the preview so it loads again.
                                TextButton(
                                    onClick = {
                                        previewStatus = null
                                        previewRetry++
                                    }
                                ) { Text("重试") }
                            }
                            else -> Unit
                        }
                        // The play button appears only for videos, and only once the preview has
                        // reported "Ready".
                        if (saved.media.kind == MediaType.Video && previewStatus?.status == "Ready") {
                            FilledTonalButton(
                                onClick = { play(scope, library, saved, access, { playing }, { playing = it }, { playbackFailure = it }) },
                                enabled = !playing,
                                colors = ButtonDefaults.filledTonalButtonColors(
                                    containerColor = RecoveryColors.mediaSurface,
                                    contentColor = Color.White
                                )
                            ) {
                                RecoveryIconView(RecoveryIcon.Play, Modifier.size(22.dp), tint = Color.White)
                                Spacer(Modifier.width(8.dp))
                                // The label switches to the opening text for as long as play's
                                // coroutine is running.
                                Text(if (playing) "正在打开" else "播放视频")
                            }
                        }
                        }
                    }
                }
                Column(
                    modifier = Modifier.fillMaxWidth().background(RecoveryColors.mediaSurface).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        saved.media.name,
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2
                    )
                    Text(
                        "${saved.media.format} · 已保存的独立副本",
                        color = RecoveryColors.mediaSecondary,
                        fontSize = 11.sp,
                        lineHeight = 18.sp
                    )
                    // Shown only after a playback attempt fails, and cleared when the next attempt
                    // starts.
                    playbackFailure?.let {
                        Text(it, color = Color(0xFFFF9A9C), fontSize = 12.sp, lineHeight = 20.sp)
                    }
                    PrimaryActionButton(
                        if (preparing) "正在准备" else "再次保存",
                        onClick = onSave,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !preparing,
                        loading = preparing
                    )
                    Text("再次保存会另存为新副本。", color = RecoveryColors.mediaSecondary, fontSize = 11.sp, lineHeight = 18.sp)
                }
            }
            }
        }
    }
}

/**
 * Marks playback as running and clears any old error before suspending on playRecoveredVideo.
 * Cancellation is rethrown so the scope's cancellation propagates, while any other Exception
 * becomes a user-facing message.
 */
private fun play(
    scope: CoroutineScope,
    library: MediaLibrary,
    saved: RecoveredMedia,
    access: PreviewAccess,
    isPlaying: () -> Boolean,
    setPlaying: (Boolean) -> Unit,
    setFailure: (String?) -> Unit
) {
    // Returns without launching anything when the caller's state already shows playback in
    // progress.
    if (isPlaying()) return
    scope.launch {
        setPlaying(true)
        setFailure(null)
        try {
            library.playRecoveredVideo(saved.id, access)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            setFailure("无法播放此副本，请确认文件仍在相册中且可访问。")
        } finally {
            // Runs on success, failure and cancellation alike, so the play button is always
            // re-enabled afterwards.
            setPlaying(false)
        }
    }
}

/**
 * Adapts play to a no-argument callback whose six arguments are fixed when it is
 * built, so every invoke plays the same saved item.
 */
private class PreviewPlayAction(
    private val scope: CoroutineScope,
    private val playing: MutableState<Boolean>,
    private val library: MediaLibrary,
    private val saved: RecoveredMedia,
    private val access: PreviewAccess,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Goes through the MutableState holders, so changes to playing and error recompose whatever
     * reads them.
     */
    override fun invoke() {
        play(scope, library, saved, access, { playing.value }, { playing.value = it }, { error.value = it })
    }
}
