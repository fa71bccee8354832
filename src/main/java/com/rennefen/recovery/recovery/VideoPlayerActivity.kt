/*
 * Plays one library video in a Media3 player inside a window marked secure, with support for
 * fullscreen. onCreate restores the position and fullscreen state, reads the preview limits from
 * the intent, and loads the library item on IO. It then either shows why the item cannot play or
 * hands it to prepare, which builds an ExoPlayer that reads through LocalVideoDataSource and clips
 * playback to the preview window when the preview is watermarked. Listener callbacks, a background
 * source-version poll and a two-second watchdog on the main thread share atomic timestamps and
 * report through fail, persist and event. Leaving the screen finishes the activity, and a destroy
 * that is not a configuration change writes a final record and then kills the process.
 */
package com.rennefen.recovery.recovery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.rennefen.recovery.AndroidPrivateTextStore
import com.rennefen.recovery.MainActivity
import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.core.preferences.StoredPreferencesRepository
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.design.RecoveryTheme
import com.rennefen.recovery.feature.results.ExportFeedback
import com.rennefen.recovery.feature.results.VideoPlaybackScreen
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class VideoPlayerActivity : ComponentActivity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the elapsedRealtime of the last sign of read progress: onCreate, each data-source read
     * and each entry into buffering. The watchdog measures its 20-second stall limit from this
     * value.
     */
    private val progress = AtomicLong()
    /**
     * Counts the bytes read through the local data source during this session. Each event record
     * includes this total.
     */
    private val localBytes = AtomicLong()
    /**
     * Holds the elapsedRealtime at which the current source-version check began, or 0 when no
     * check is running. This lets the watchdog tell a hung check from an idle one.
     */
    private val sourceCheck = AtomicLong()
    private val handler = Handler(Looper.getMainLooper())
    private var item: LibraryItem? = null
    private var nativeProtected = false
    private var permission: CompletableDeferred<Boolean>? = null
    internal var task: String? = null
    private var player by mutableStateOf<ExoPlayer?>(null)
    private var appearance by mutableStateOf(Appearance.Dark)
    private var name by mutableStateOf("视频预览")
    private var status by mutableStateOf("正在打开本地视频")
    internal var selected by mutableStateOf(false)
    private var position = 0L
    private var failure = false
    private var saving = false
    /**
     * Holds a Configuration.ORIENTATION_* value, not an ActivityInfo constant. toggleFullscreen
     * converts it back when the user leaves fullscreen.
     */
    private var fullscreen by mutableStateOf(false); private var orientationBeforeFullscreen = 0
    private var exportBatch by mutableStateOf<String?>(null)
    private var watermarked by mutableStateOf(true)
    /**
     * A null value means playback is not clipped. onCreate sets it only for watermarked previews.
     */
    private var previewEndMillis: Long? = 5_000L
    private var videoAspect by mutableStateOf<Float?>(null)
    /**
     * Completes the pending deferred with the user's answer and clears it, so each request gets
     * exactly one result.
     */
    private val permissionPicker = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permission?.complete(granted)
        permission = null
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A saved position from a configuration change takes priority over the requested preview
        // start.
        enableEdgeToEdge(); position = state?.getLong("position") ?: intent.getLongExtra("preview-start-ms", 0L)
        fullscreen = state?.getBoolean("fullscreen") ?: false
        // With no saved state, the current orientation is used, so leaving fullscreen returns the
        // screen to how it started.
        orientationBeforeFullscreen = state?.getInt("orientationBeforeFullscreen") ?: resources.configuration.orientation
        // System bars are not restored with the window after recreation, so they are hidden again
        // here when fullscreen was saved.
        if (fullscreen) applySystemBars()
        watermarked = intent.getBooleanExtra("preview-watermarked", true)
        // The limit is held between 1 and 5000 ms. For example, an extra of 8000 becomes 5000 and
        // an extra of 0 becomes 1.
        previewEndMillis = if (watermarked) intent.getLongExtra("preview-end-ms", 5_000L).coerceIn(1L, 5_000L) else null
        // Playback is only offered while the window is actually marked secure.
        nativeProtected = runCatching {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        }.getOrDefault(false)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back leaves fullscreen first. Only a second press closes the screen.
            override fun handleOnBackPressed() { if (fullscreen) toggleFullscreen() else finish() }
        })
        setContent { RecoveryTheme(appearance) { Box {
            VideoPlaybackScreen(name, status, selected, fullscreen, { if (fullscreen) toggleFullscreen() else finish() }, { toggleSelection() }, { save() }, { toggleFullscreen() }, watermarked, { openMembership() }, videoAspect) { modifier ->
                AndroidView(modifier = modifier, factory = { context ->
                    PlayerView(context).apply { keepScreenOn = true; useController = true; player = this@VideoPlayerActivity.player; setFullscreenButtonClickListener { wantsFullscreen -> if (fullscreen != wantsFullscreen) toggleFullscreen() } }
                }, update = { it.player = player; it.setFullscreenButtonState(fullscreen) })
            }; exportBatch?.let { id -> ExportFeedback(id, { readExportSummaryOnIo(id) }, { exportBatch = null }, { openExportOnIo(id) }, { retryExportOnIo(id) }, { cancelExportOnIo(id) }) }
        } } }
        scope.launch {
            appearance = runCatching { StoredPreferencesRepository(AndroidPrivateTextStore(this@VideoPlayerActivity)).readAppearance() }
                .getOrDefault(Appearance.Dark)
        }
        // The Elvis branch finishes the activity and exits onCreate when no resource id was
        // passed. The watchdog is then never started.
        val id = intent.getStringExtra("resource") ?: return finish()
        scope.launch {
            try {
                val found = withContext(Dispatchers.IO) {
                    findLibraryItem(id)
                } ?: error("missing")
                // The name, selection and aspect ratio are filled in before any refusal below, so
                // a refused item still shows its details.
                item = found; name = found.name; selected = found.selected
                val width = found.width
                val height = found.height
                // The aspect ratio is width divided by height, for example 1920 / 1080 = 1.78. It
                // is left unset when either value is missing or the height is 0.
                if (width != null && height != null && height > 0L) videoAspect = width.toFloat() / height
                if (!nativeProtected) { status = "预览保护暂不可用，已暂停展示"; return@launch }
                if (!found.seekable) return@launch fail("此来源不可定位，暂不能播放；可返回保存原文件")
                if (found.videoEvidence == "EncryptedVideo")
                    return@launch fail("加密视频不提供解密播放；可保存原文件")
                prepare(found)
            } catch (error: Exception) {
                // On the JVM, coroutine cancellation throws this same exception type. Closing the
                // screen during the lookup therefore does not mark the item as failed.
                if (error !is CancellationException) fail("视频来源不可用，请返回重新授权或查找")
            }
        }
        progress.set(SystemClock.elapsedRealtime()); handler.post(watch)
    }

    @OptIn(UnstableApi::class)
    private fun prepare(found: LibraryItem) {
        val dataSource = DataSource.Factory {
            // Every data source the player opens reports each read. Negative results, which signal
            // the end of input, do not change the byte total.
            LocalVideoDataSource(this, found.id) { read ->
                progress.set(SystemClock.elapsedRealtime())
                if (read > 0) localBytes.addAndGet(read.toLong())
            }
        }
        val factory = ProgressiveMediaSource.Factory(dataSource)
        // The buffer holds at least 2.5 s and at most 12 s, capped at 8 MiB. Playback starts after
        // 250 ms of buffer, or after 800 ms when recovering from a rebuffer.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2_500, 12_000, 250, 800)
            .setTargetBufferBytes(8_388_608)
            .build()
        ExoPlayer.Builder(this)
            .setMediaSourceFactory(factory)
            .setLoadControl(load).setReleaseTimeoutMs(500)
            .build().also { exo ->
            player = exo
            // Passing true lets the player manage audio focus. Playback also pauses when
            // headphones are unplugged.
            exo.setAudioAttributes(AudioAttributes.DEFAULT, true); exo.setHandleAudioBecomingNoisy(true)
            exo.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(value: Int) {
                    if (!failure) status = when (value) { Player.STATE_BUFFERING -> "正在读取本地视频"; Player.STATE_READY -> "视频已就绪"; Player.STATE_ENDED -> "播放结束"; else -> "已停止" }
                    // Entering buffering resets the stall timer. The stall window therefore counts
                    // only time spent inside one buffering stretch.
                    if (value == Player.STATE_BUFFERING) progress.set(SystemClock.elapsedRealtime()); event("State", exo.currentPosition)
                }
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // The pixel aspect ratio corrects anamorphic video. For example, 1440 × 1.333
                    // / 1080 gives about 1.78. Zero sizes reported before decoding are ignored.
                    if (videoSize.width > 0 && videoSize.height > 0) videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                }
                override fun onRenderedFirstFrame() {
                    status = "正在播放 · ${found.codec ?: "设备解码"}"
                    persist("Played")
                    event("RenderedFirstFrame", exo.currentPosition)
                }
                override fun onPlayerError(error: PlaybackException) {
                    fail("此视频在当前设备未能播放，可返回保存原文件")
                    event("PlayerError:${error.errorCode}", exo.currentPosition)
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // A failure message or the end-of-playback message stays on screen instead of
                    // being replaced by a paused or playing status.
                    if (!failure && exo.playbackState != Player.STATE_ENDED) status = if (isPlaying) "正在播放" else "已暂停"
                    event(if (isPlaying) "Playing" else "Paused", exo.currentPosition)
                }
                override fun onTracksChanged(tracks: Tracks) {
                    // An empty track list is ignored because tracks may not be known yet. Only a
                    // resolved list with no video track stops playback.
                    if (tracks.groups.isNotEmpty() && !tracks.containsType(C.TRACK_TYPE_VIDEO)) { exo.pause(); fail("实际轨道中未发现可播放视频，可返回保存原文件") }
                }
            })
            // Every 2 s this compares the file's current version with the recorded one. The first
            // mismatch is reported on the main thread and ends the loop. An error other than
            // cancellation is reported once. Both databases are always closed.
            scope.launch(Dispatchers.IO) {
                val scan = ScanDatabase(this@VideoPlayerActivity)
                val db = LibraryDatabase(this@VideoPlayerActivity)
                try {
                    val record = MediaBytes(this@VideoPlayerActivity, scan, db).record(found.id)
                    val resource = LocalResource(this@VideoPlayerActivity, scan)
                    while (isActive) {
                        // The timestamp is set before the version call and cleared after it. A
                        // call that never returns therefore trips the watchdog after 20 s.
                        sourceCheck.set(SystemClock.elapsedRealtime())
                        val matches = resource.version(record.parent).matches(record.version)
                        sourceCheck.set(0)
                        if (!matches) { withContext(Dispatchers.Main) { pauseOnSourceChange(exo) }; break }
                        delay(2_000)
                    }
                } catch (error: Exception) {
                    if (error !is CancellationException) withContext(Dispatchers.Main) { failUnavailableSource(exo, this@VideoPlayerActivity) }
                } finally { sourceCheck.set(0); scan.close(); db.close() }
            }
            val source = factory.createMediaSource(MediaItem.fromUri("recovery-local://source/${found.id}"))
            // Watermarked previews stop at the preview limit, or earlier when the video is shorter.
            val end = previewEndMillis?.let { limit -> found.durationMillis?.takeIf { it > 0L }?.let { minOf(it, limit) } ?: limit }
            // The clipping source works in microseconds, so the millisecond end is multiplied by
            // 1000.
            val mediaSource: MediaSource = if (end != null) ClippingMediaSource.Builder(source).setStartPositionUs(0L).setEndPositionUs(end * 1_000L).build() else source
            exo.setMediaSource(mediaSource)
            // The start is held inside the clip. For example, position 7000 with end 3000 starts
            // at 2999, and end 1 starts at 0.
            val start = if (end != null) position.coerceIn(0L, (end - 1L).coerceAtLeast(0L)) else position
            if (start > 0L) exo.seekTo(start)
            exo.prepare(); exo.playWhenReady = true; status = "正在准备视频"
        }
    }

    private fun openMembership() {
        // Here, taskId is the activity's own task id, not the internal task field.
        Log.i("RecoveryUiNav", "player openMembership task=$taskId position=${player?.currentPosition}")
        // The current position is passed back so the preview can resume at the same point. When no
        // player exists yet, the restored position is used instead.
        startActivity(Intent(this, MainActivity::class.java).setAction("com.rennefen.recovery.OPEN_MEMBERSHIP")
            .putExtra("preview-resource", item?.id)
            .putExtra("preview-position-ms", player?.currentPosition ?: position)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun applySystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun toggleFullscreen() {
        // The orientation is recorded only when entering fullscreen, so leaving fullscreen does
        // not overwrite it.
        if (!fullscreen) orientationBeforeFullscreen = resources.configuration.orientation
        fullscreen = !fullscreen
        applySystemBars()
        // Entering fullscreen always locks the screen to sensor landscape. On exit, a portrait
        // starting orientation gives sensor portrait, and any other gives sensor landscape.
        requestedOrientation = if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else if (orientationBeforeFullscreen == Configuration.ORIENTATION_PORTRAIT) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * The saved position is used here, not the live player position. Until the item has loaded,
     * the persist and event calls do nothing.
     */
    internal fun fail(message: String) { failure = true; status = message; persist("Failed"); event("Failed", position) }
    private fun persist(value: String) {
        val id = item?.id ?: return
        // Updates the playback column of the item's media row on IO. It opens and closes its own
        // database each time.
        scope.launch(Dispatchers.IO) { val db = LibraryDatabase(this@VideoPlayerActivity); try { db.writableDatabase.update("media", values("playback" to value), "id=?", arrayOf(id)) } finally { db.close() } }
    }
    private fun event(kind: String, at: Long) {
        val id = item?.id ?: return
        scope.launch(Dispatchers.IO) { runCatching {
            val file = File(filesDir, "video-playback.jsonl")
            synchronized(VideoPlayerActivity::class.java) {
                // The lock on the class object keeps appends from overlapping within this process.
                // The log is rotated once it exceeds 1 MiB.
                if (file.length() > 1_048_576L) file.renameTo(File(filesDir, "video-playback.previous.jsonl"))
                file.appendText(JSONObject().put("at", System.currentTimeMillis()).put("pid", android.os.Process.myPid()).put("id", id).put("event", kind).put("position", at).put("localReadBytes", localBytes.get()).toString() + "\n")
            }
        } }
    }
    /**
     * The local flag flips only after the stored selection has changed. A failed write leaves the
     * flag as it was.
     */
    private fun toggleSelection() { val id = item?.id ?: return; scope.launch { withContext(Dispatchers.IO) { persistSelection(this@VideoPlayerActivity, id) }; selected = !selected } }
    /**
     * The saving flag blocks a second export launch from a double tap before finish takes effect.
     */
    private fun save() { if (saving) return; val found = item ?: return; saving = true
        startActivity(Intent(this, MainActivity::class.java).setAction("com.rennefen.recovery.OPEN_EXPORT").putExtra("export-resource", found.id)
            .putExtra("export-recovered", found.source == "published").putExtra("export-task", task).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
    /**
     * The live player position is preferred. The stored position covers the time before the player
     * exists.
     */
    override fun onSaveInstanceState(out: Bundle) { out.putLong("position", player?.currentPosition ?: position); out.putBoolean("fullscreen", fullscreen); out.putInt("orientationBeforeFullscreen", orientationBeforeFullscreen); super.onSaveInstanceState(out) }
    override fun onPause() { player?.pause(); super.onPause() }
    /**
     * Leaving the screen for any reason other than a configuration change finishes the activity.
     * This means playback never continues in the background.
     */
    override fun onStop() { player?.let { position = it.currentPosition; it.pause() }; super.onStop(); if (!isChangingConfigurations) finish() }
    override fun onDestroy() { handler.removeCallbacks(watch); player?.let { it.pause(); it.release() }; player = null; scope.cancel(); super.onDestroy()
        // Only a true exit reaches the final write and the process kill. A rotation keeps the
        // process alive.
        if (!isChangingConfigurations) { val id = item?.id
            // The player process ends once the final state is written, or after one second at the latest.
            handler.postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 1_000)
            Thread { try {
                // The failed state is written again here because the earlier persist ran in the
                // scope that onDestroy has just cancelled.
                if (failure && id != null) { val db = LibraryDatabase(this)
                    try { db.writableDatabase.update("media", values("playback" to "Failed"), "id=?", arrayOf(id)) } finally { db.close() }
                }
                // The "Released" record uses the last saved position, because the player has
                // already been released.
                File(filesDir, "video-playback.jsonl").appendText(JSONObject().put("at", System.currentTimeMillis()).put("id", id).put("event", "Released").put("position", position).toString() + "\n")
            } finally { android.os.Process.killProcess(android.os.Process.myPid()) } }.start() }
    }
    private val watch = object : Runnable { override fun run() {
        // Runs every 2 s on the main thread. It stops the item on a read stall or a hung source
        // check longer than 20 s, and otherwise stores the current position.
        val current = player
        if (current != null && (current.playbackState == Player.STATE_BUFFERING && SystemClock.elapsedRealtime() - progress.get() > 20_000 ||
            sourceCheck.get() > 0 && SystemClock.elapsedRealtime() - sourceCheck.get() > 20_000)) {
            fail("视频读取或解码超时，已停止此项"); finish(); return
        }
        // The position is refreshed on every tick so that onStop and onDestroy have a recent
        // value. A log entry is written only while the video is playing.
        if (current != null) { position = current.currentPosition; if (current.isPlaying) event("Position", position) }
        handler.postDelayed(this, 2_000)
    } }
}
