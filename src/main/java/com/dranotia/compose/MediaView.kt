/*
 * Parses a JSON chat message body into a MediaPayload and renders support-chat images, both as an
 * inline thumbnail tile and as a full-screen swipeable viewer with pinch zoom. Both composables
 * first seed their state from SupportImageRepository.peek so a cached bitmap appears without a
 * spinner. They then try the locally selected file, decoded on Dispatchers.Default, and fall back
 * to the repository by URL. A retry counter, bumped by a tap, is a key of the load effect, so
 * changing it reruns the load. In the viewer, each page keeps its own scale and offset, while one
 * shared zoomed flag turns off pager swiping.
 */
package com.dranotia.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The whole parse runs inside runCatching, so malformed JSON yields null instead of throwing; a
 * root that is not a JSON object also returns null.
 */
fun parseMediaPayload(content: String): MediaPayload? = runCatching {
    val payload = Json.parseToJsonElement(content) as? JsonObject ?: return null
    val type = payload.field("type")
    // Only these five types with a non-blank url are accepted, e.g. {"type":"sticker","url":"x"}
    // or {"type":"image","url":" "} both give null.
    if (type !in listOf("image", "voice", "audio", "video", "file") || payload.field("url").isBlank()) return null
    // A size that is missing or not a plain integer string becomes 0L, e.g. "12kb" gives 0 while
    // "12" or the number 12 gives 12.
    MediaPayload(
        type = type,
        url = payload.field("url"),
        name = payload.field("name").ifBlank {
            // A blank or missing name gets a per-type default label; voice and audio share one
            // label, and file falls to the else branch.
            when (type) {
                "voice" -> "语音消息"
                "audio" -> "语音消息"
                "video" -> "视频消息"
                "image" -> "图片"
                else -> "附件"
            }
        },
        size = payload.field("size").toLongOrNull() ?: 0L,
    )
}.getOrNull()

/**
 * Returns the primitive's content, or an empty string when the key is absent, holds an object or
 * array, or is JSON null, so callers test absence with isBlank or ifBlank.
 */
private fun JsonObject.field(name: String): String = (this[name] as? JsonPrimitive)?.contentOrNull.orEmpty()

/**
 * Fixed-size tile, sized by supportImageFrame from the given width and height. A tap opens the
 * preview once a bitmap exists and otherwise retries the load.
 */
@Composable
internal fun SupportImage(
    image: SupportPreviewImage,
    repository: SupportImageRepository,
    appearance: PwChatAppearance,
    width: Int = 0,
    height: Int = 0,
    modifier: Modifier = Modifier,
    onPreview: () -> Unit,
) {
    // The remember keys reset all three states whenever the image key or URL changes.
    var bitmap by remember(image.key, image.url) { mutableStateOf(image.url?.let(repository::peek)) }
    // Starts as finished when peek already hit, so no spinner flashes for cached images.
    var finished by remember(image.key, image.url) { mutableStateOf(bitmap != null) }
    // Used only as a restart trigger for the effect below.
    var attempt by remember(image.key, image.url) { mutableIntStateOf(0) }
    LaunchedEffect(image.key, image.url, attempt) {
        // Once a bitmap exists the effect does nothing, so a tap after success only calls
        // onPreview.
        if (bitmap != null) return@LaunchedEffect
        finished = false
        // The selected file is decoded off the main thread and then passed through
        // decodeSupportThumbnail; a null at either step falls through to the repository.
        val local = image.selected
            ?.let { withContext(Dispatchers.Default) { decodeSelectedImage(it) } }
            ?.let { decodeSupportThumbnail(it) }
        if (local != null) {
            bitmap = local
            finished = true
            return@LaunchedEffect
        }
        // A null thumbnail leaves bitmap null with finished true, which shows the retry text.
        bitmap = image.url?.let { repository.thumbnail(it) }
        finished = true
    }
    // The frame pair is width then height, used as dp.
    val frame = supportImageFrame(width, height)
    Box(
        modifier
            .size(frame.first.dp, frame.second.dp)
            .background(appearance.surface)
            .clickable { if (bitmap != null) onPreview() else attempt++ },
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local val so the delegated state can be smart-cast for Image.
        val loaded = bitmap
        if (loaded != null) {
            Image(
                loaded,
                "图片，点击预览",
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else if (!finished) {
            CircularProgressIndicator(Modifier.size(24.dp), color = appearance.accent, strokeWidth = 2.dp)
        } else Text("加载失败\n点击重试", color = appearance.secondaryText, fontSize = 12.sp)
    }
}

@Composable
internal fun SupportImageViewer(
    preview: SupportImagePreview,
    repository: SupportImageRepository,
    onClose: () -> Unit,
) {
    // The page count follows preview.images.size and the pager opens at preview.index.
    val pagerState = rememberPagerState(initialPage = preview.index) { preview.images.size }
    // Shared across all pages; it is cleared whenever the current page changes.
    var zoomed by remember { mutableStateOf(false) }
    LaunchedEffect(pagerState.currentPage) { zoomed = false }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(Modifier
            .fillMaxSize()
            .background(Color.Black)
            .safeDrawingPadding()) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed,
                key = { preview.images[it].key }) { index ->
                val item = preview.images[index]
                // Unlike the tile, finished starts false even on a peek hit, but a non-null bitmap
                // is still drawn at once.
                var bitmap by remember(item.key) { mutableStateOf(item.url?.let(repository::peek)) }
                var finished by remember(item.key) { mutableStateOf(false) }
                var attempt by remember(item.key) { mutableIntStateOf(0) }
                var scale by remember(item.key) { mutableFloatStateOf(1f) }
                var offset by remember(item.key) { mutableStateOf(Offset.Zero) }
                var pageSize by remember(item.key) { mutableStateOf(IntSize.Zero) }
                val selected = index == pagerState.currentPage
                // Larger page side clamped to 1024..2048; before measurement the page is zero so
                // this is 1024, a 1080x2340 page gives 2048 and 800x600 gives 1024.
                val targetSize = max(pageSize.width, pageSize.height).coerceIn(1024, 2048)
                // Reruns on retry, when the page becomes or stops being current, when targetSize
                // changes and once when the page is first measured; it does not skip an existing
                // bitmap, so a peeked one is replaced by a larger decode.
                LaunchedEffect(item.key, attempt, selected, targetSize, pageSize != IntSize.Zero) {
                    finished = false
                    val local = item.selected
                        ?.let { withContext(Dispatchers.Default) { decodeSelectedImage(it) } }
                        ?.let {
                            // The local file is decoded to fit a targetSize square, again on
                            // Dispatchers.Default.
                            withContext(Dispatchers.Default) {
                                decodeSupportBitmap(
                                    it,
                                    targetSize,
                                    targetSize
                                )
                            }
                        }
                    if (local != null) {
                        bitmap = local
                        finished = true
                        return@LaunchedEffect
                    }
                    val source = item.url
                    val decoded =
                        source?.let {
                            // The current page requests original and other composed pages
                            // nearbyOriginal, both at targetSize.
                            if (selected) repository.original(it, targetSize)
                            else repository.nearbyOriginal(it, targetSize)
                        }
                    // A failed reload keeps any bitmap already shown; null is stored only when
                    // there was none, which leads to the failure text.
                    if (decoded != null || bitmap == null) bitmap = decoded
                    finished = true
                }
                // Every composed page resets its own transform on any page change, so swiping back
                // shows the image unzoomed.
                LaunchedEffect(pagerState.currentPage) {
                    scale = 1f
                    offset = Offset.Zero
                }
                // Used as a pointerInput key so both gesture handlers restart when the bitmap's
                // dimensions change.
                val imageSize = bitmap?.let { IntSize(it.width, it.height) } ?: IntSize.Zero
                Box(
                    Modifier
                        .fillMaxSize()
                        .onSizeChanged { pageSize = it }
                        .pointerInput(item.key, imageSize) {
                            // Pinch zooms around the page centre; a single finger pans while zoomed in.
                            awaitEachGesture {
                                // Starts tracking even if another handler already consumed the
                                // down.
                                awaitFirstDown(requireUnconsumed = false)
                                do {
                                    // Reads each event in the Final pass, after the Initial and
                                    // Main passes.
                                    val event = awaitPointerEvent(PointerEventPass.Final)
                                    val pressed = event.changes.filter { it.pressed }
                                    // Two or more pressed pointers zoom and pan together.
                                    if (pressed.size > 1) {
                                        val zoom = event.calculateZoom()
                                        val pan = event.calculatePan()
                                        // Scale is clamped to 1..5 and actualZoom is the ratio
                                        // really applied, e.g. scale 4 with zoom 1.5 gives
                                        // nextScale 5 and actualZoom 1.25.
                                        val nextScale = (scale * zoom).coerceIn(1f, 5f)
                                        val actualZoom = nextScale / scale
                                        val center = Offset(
                                            pageSize.width / 2f,
                                            pageSize.height / 2f
                                        )
                                        // Scaling the offset by actualZoom keeps the zoom centred
                                        // on the page centre, which is the graphicsLayer transform
                                        // origin.
                                        offset = offset * actualZoom + pan
                                        scale = nextScale
                                        // Allowed translation is half the page times (scale - 1),
                                        // e.g. 1000 px wide at scale 2 allows ±500 px, so the
                                        // scaled image's edge never moves inside the page edge.
                                        val max = center * (scale - 1f)
                                        offset = Offset(
                                            offset.x.coerceIn(-max.x, max.x),
                                            offset.y.coerceIn(-max.y, max.y)
                                        )
                                        // The 1.05 threshold treats near-1 scales as unzoomed, and
                                        // this flag disables pager swiping.
                                        zoomed = scale > 1.05f
                                        event.changes.forEach { it.consume() }
                                    } else if (scale > 1.05f && pressed.isNotEmpty()) {
                                        // A single finger pans only while zoomed, clamped to the
                                        // same bound as pinch.
                                        val pan = event.calculatePan()
                                        val max = Offset(
                                            pageSize.width / 2f,
                                            pageSize.height / 2f
                                        ) * (scale - 1f)
                                        offset = Offset(
                                            (offset.x + pan.x).coerceIn(-max.x, max.x),
                                            (offset.y + pan.y).coerceIn(-max.y, max.y),
                                        )
                                        event.changes.forEach { it.consume() }
                                    }
                                } while (event.changes.any { it.pressed })
                            }
                        }
                        .pointerInput(item.key, imageSize) {
                            // A single tap closes the viewer only when unzoomed on the current
                            // page and otherwise resets the zoom; a double tap toggles between 1x
                            // and 2.5x, recentring each time.
                            detectTapGestures(
                                onTap = {
                                    if (scale <= 1.05f && pagerState.currentPage == index) onClose() else {
                                        scale = 1f
                                        offset = Offset.Zero
                                        zoomed = false
                                    }
                                },
                                onDoubleTap = {
                                    scale = if (scale > 1.05f) 1f else 2.5f
                                    offset = Offset.Zero
                                    zoomed = scale > 1.05f
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The !! below is needed because a delegated var cannot be smart-cast.
                    if (bitmap != null) {
                        Image(
                            bitmap!!,
                            if (index == pagerState.currentPage) "图片预览" else null,
                            Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // The transform is applied in the graphics layer, so zooming
                                    // does not change layout.
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = offset.x
                                    translationY = offset.y
                                },
                            contentScale = ContentScale.Fit,
                        )
                    } else if (!finished) CircularProgressIndicator(
                        Modifier.size(28.dp),
                        color = Color.White
                    ) else Text(
                        "图片加载失败，点击重试",
                        Modifier
                            .clickable { attempt++ }
                            .padding(24.dp),
                        color = Color.White)
                }
            }
            // Drawn after the pager so it sits above the page content.
            SupportIconButton(
                SupportIcon.Close,
                "关闭图片预览",
                Color.White,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
            ) { onClose() }
            // The 1-based page counter appears only when there is more than one image.
            if (preview.images.size > 1) {
                Text(
                    "${pagerState.currentPage + 1} / ${preview.images.size}",
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(20.dp),
                    color = Color.White
                )
            }
        }
    }
}
