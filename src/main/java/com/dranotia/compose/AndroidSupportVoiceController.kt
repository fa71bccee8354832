/*
 * Records short microphone clips for a support chat and plays voice clips back, publishing every
 * change through one StateFlow of SupportVoiceState. A start call either raises a permission
 * explanation or opens a MediaRecorder into a cache file; a main-looper tick then updates elapsed
 * time and level until finish Base64-encodes the file or reports an error. confirmPermission hands
 * the system request to a fragment, guarded by a generation counter so results from a cancelled
 * request are ignored. Playback from a URL or from a recorded clip goes through beginPlayback,
 * with audio focus and a load timeout. Activity lifecycle callbacks stop work on pause and dispose
 * everything on destroy.
 */
package com.dranotia.compose

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class AndroidSupportVoiceController(
    private val activity: Activity
) : SupportVoiceController {
    private val mutableState = MutableStateFlow(SupportVoiceState())
    override val state: StateFlow<SupportVoiceState> = mutableState.asStateFlow()
    /**
     * Main-looper handler, so the tick, the playback timeout and any posted callbacks run on the
     * UI thread and can touch the fields without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Every audio-focus loss code is negative, so any loss, transient or permanent, stops
     * playback.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change < 0) stopPlayback()
    }
    private var disposed = false
    /**
     * Seeded from window focus because the controller may be created after the activity's resume
     * callback has already fired.
     */
    private var hostResumed = activity.hasWindowFocus()
    /**
     * Bumped on each request and each cancel; fragment callbacks capture the value at request time
     * and act only while it still matches.
     */
    private var permissionGeneration = 0
    private var permissionFragment: SupportMicrophonePermissionFragment? = null

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        // Leaving the foreground discards any recording in progress (cancel, so nothing is
        // delivered) and hides the explanation prompt.
        override fun onActivityPaused(candidate: Activity) {
            if (candidate == activity) {
                hostResumed = false
                dismissPermissionExplanation()
                finish(cancel = true)
                stopPlayback()
            }
        }
        override fun onActivityDestroyed(candidate: Activity) {
            if (candidate == activity) dispose()
        }
        override fun onActivityResumed(candidate: Activity) {
            if (candidate == activity) hostResumed = true
        }
        override fun onActivityStopped(candidate: Activity) {
            // Stopping the activity invalidates any outstanding permission request and detaches
            // its fragment.
            if (candidate == activity) cancelPendingPermission()
        }
        override fun onActivityCreated(candidate: Activity, bundle: Bundle?) = Unit
        override fun onActivityStarted(candidate: Activity) = Unit
        override fun onActivitySaveInstanceState(candidate: Activity, outState: Bundle) = Unit
    }

    /**
     * Placed after the lifecycle property because initializers run in declaration order; earlier,
     * lifecycle would still be null here.
     */
    init {
        activity.application.registerActivityLifecycleCallbacks(lifecycle)
    }

    /**
     * A non-null recorder means a recording is live; start and both playback paths use this as
     * their guard.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var startedAt = 0L
    /**
     * Set by setCancelArmed and read only when the 60 s cap ends a recording on its own, so an
     * armed cancel discards the clip.
     */
    private var cancelArmed = false
    private val tick = object : Runnable {
        override fun run() {
            val current = recorder ?: return
            // Clamped to the 60 s cap: a tick arriving at 60 050 ms reports 60 000.
            val duration = (SystemClock.elapsedRealtime() - startedAt)
                .coerceAtMost(60_000L)
            // A failing amplitude read counts as silence rather than ending the recording.
            val amplitude = runCatching { current.maxAmplitude }.getOrDefault(0)
            mutableState.value = mutableState.value.copy(
                elapsedMillis = duration,
                level = supportVoiceLevelFromAmplitude(amplitude)
            )
            // Reaching the cap finishes automatically; otherwise the tick reschedules itself every
            // 80 ms, about 12 updates a second.
            if (duration >= 60_000L) {
                finish(cancelArmed)
            } else {
                handler.postDelayed(this, 80L)
            }
        }
    }

    override fun start() {
        // A focused window counts as resumed even if no resume callback has been seen yet.
        if (!hostResumed && activity.hasWindowFocus()) hostResumed = true
        // Only one recording at a time, and none while the permission prompt or request is
        // pending.
        if (
            disposed ||
            !hostResumed ||
            recorder != null ||
            mutableState.value.requestingPermission ||
            mutableState.value.permissionExplanation
        ) return
        if (
            activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission no request is made here; the explanation flag is raised and
            // confirmPermission performs the request.
            mutableState.value = mutableState.value.copy(
                error = null,
                permissionExplanation = true,
                openingRecorder = false
            )
            return
        }
        // Playback is refused while recording, so any clip playing now is stopped first.
        stopPlayback()
        cancelArmed = false
        val file = try {
            File.createTempFile("pw-support-voice-", ".m4a", activity.cacheDir)
        } catch (e: Exception) {
            null
        }
        val current = file?.let {
            try {
                // API 31 and later take a Context in the constructor; older versions only have the
                // deprecated no-argument one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    MediaRecorder(activity)
                } else {
                    @Suppress("DEPRECATION")
                    MediaRecorder()
                }
            } catch (e: Exception) {
                null
            }
        }
        // MediaRecorder setters must run in this order (source, format, encoder, output, prepare);
        // a misordered call or a busy microphone throws, which yields false.
        val started = file != null && current != null && try {
            current.setAudioSource(MediaRecorder.AudioSource.MIC)
            current.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            current.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            current.setAudioChannels(1)
            current.setAudioSamplingRate(44_100)
            current.setAudioEncodingBitRate(64_000)
            current.setOutputFile(file.absolutePath)
            // The identity check keeps an error from an older, released recorder from ending a
            // newer one.
            current.setOnErrorListener { failedRecorder, _, _ ->
                if (recorder === failedRecorder) {
                    failRecording("录音中断，请重试")
                }
            }
            current.prepare()
            current.start()
            true
        } catch (e: Exception) {
            false
        }
        // Any failure releases the recorder, removes the empty file and replaces the whole state
        // with an error.
        if (!started) {
            runCatching { current?.release() }
            file?.delete()
            mutableState.value = SupportVoiceState(
                error = "无法录音，请检查麦克风权限或其他应用是否正在使用"
            )
            return
        }
        // Fields are assigned only after a successful start, so finish never sees a recorder that
        // did not begin.
        recordingFile = file
        recorder = current
        startedAt = SystemClock.elapsedRealtime()
        mutableState.value = SupportVoiceState(recording = true)
        // Posted at once so the first elapsed and level values appear without waiting 80 ms.
        handler.post(tick)
    }

    override fun confirmPermission() {
        if (!mutableState.value.permissionExplanation) return
        // If the host is gone or paused, the explanation is withdrawn instead of starting a
        // request.
        if (disposed || !hostResumed || activity.isFinishing || activity.isDestroyed) {
            cancelPendingPermission()
            return
        }
        // Permission granted elsewhere in the meantime: recording is not started automatically;
        // the user is asked to press again.
        if (
            activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            mutableState.value = mutableState.value.copy(
                permissionExplanation = false,
                error = "麦克风已开启，请再次按住说话",
                openingRecorder = false
            )
            return
        }
        mutableState.value = mutableState.value.copy(
            permissionExplanation = false,
            requestingPermission = true,
            error = null
        )
        // The closures below compare this captured generation and fragment identity, so a later
        // cancel or new request makes them inert.
        val generation = ++permissionGeneration
        val fragment = SupportMicrophonePermissionFragment()
        permissionFragment = fragment
        fragment.shouldRequest = {
            !disposed &&
                hostResumed &&
                generation == permissionGeneration &&
                permissionFragment === fragment
        }
        // Stale results are dropped; a current one clears the request flag and sets a granted or
        // denied message.
        fragment.result = result@{ granted ->
            if (disposed || generation != permissionGeneration || permissionFragment !== fragment) return@result
            permissionFragment = null
            mutableState.value = mutableState.value.copy(
                requestingPermission = false,
                error = if (granted) "麦克风已开启，请再次按住说话" else "未获得麦克风权限，可在系统设置中开启",
                openingRecorder = false
            )
        }
        // Any exception while committing the fragment counts as failure.
        val failed = runCatching {
            activity.fragmentManager.beginTransaction()
                .add(fragment, "dranotia.microphone")
                .commitAllowingStateLoss()
            false
        }.getOrDefault(true)
        // The error is written after cancelPendingPermission because that call's state copy leaves
        // error untouched.
        if (failed) {
            cancelPendingPermission()
            mutableState.value = mutableState.value.copy(
                error = "无法申请麦克风权限，请在设置中开启"
            )
        }
    }

    override fun dismissPermissionExplanation() {
        if (!mutableState.value.permissionExplanation) return
        mutableState.value = mutableState.value.copy(permissionExplanation = false)
    }

    override fun cancelPendingPermission() {
        // Incremented first so callbacks already queued on the fragment fail their generation
        // check.
        permissionGeneration++
        val fragment = permissionFragment
        permissionFragment = null
        fragment?.result = null
        fragment?.shouldRequest = null
        if (fragment?.isAdded == true) {
            runCatching {
                activity.fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
            }
        }
        mutableState.value = mutableState.value.copy(
            permissionExplanation = false,
            requestingPermission = false
        )
    }

    override fun setCancelArmed(cancel: Boolean) {
        cancelArmed = cancel
    }

    /**
     * Clearing recorder and the tick first makes a re-entrant finish, such as one through
     * failRecording, return early.
     */
    override fun finish(cancel: Boolean) {
        val current = recorder ?: return
        recorder = null
        handler.removeCallbacks(tick)
        val file = recordingFile
        recordingFile = null
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        val duration = elapsed.coerceIn(0L, 60_000L)
        // stop() throws when no usable audio was captured; that is recorded as a failure instead
        // of propagating.
        val stopped = runCatching { current.stop() }.isSuccess
        runCatching { current.release() }
        try {
            // Cancelled or disposed recordings reset to an empty state; the finally block still
            // deletes the file.
            if (cancel || disposed) {
                mutableState.value = SupportVoiceState()
                return
            }
            // Clips under one second are rejected before the file is read.
            if (duration < 1_000L) {
                mutableState.value = SupportVoiceState(error = "说话时间太短")
                return
            }
            // A missing file counts as length 0; anything empty or over 2 097 152 bytes (2 MiB)
            // fails.
            val length = file?.length() ?: 0L
            if (
                !stopped ||
                file == null ||
                length !in 1L..2_097_152L
            ) {
                mutableState.value = SupportVoiceState(error = "录音失败，请重试")
                return
            }
            // NO_WRAP yields one line of Base64 with no line breaks.
            val encoded = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            mutableState.value = SupportVoiceState(
                recorded = CustomerSupportVoice(encoded, "audio/mp4", duration)
            )
        } catch (e: Exception) {
            mutableState.value = SupportVoiceState(error = "语音读取失败，请重试")
        } finally {
            // Runs on every path, including the early returns, so no recording stays in the cache.
            file?.delete()
        }
    }

    // Called from the recorder's error listener: discard the recording, then
    // expose the error only while the controller is still alive.
    private fun failRecording(message: String) {
        // finish sets an empty state first; the error then replaces it unless the controller was
        // disposed.
        finish(cancel = true)
        if (!disposed) mutableState.value = SupportVoiceState(error = message)
    }

    override fun clearResult() {
        // Only the result and error are cleared; recording and playback flags are kept.
        mutableState.value = mutableState.value.copy(recorded = null, error = null)
    }

    override fun play(url: String) {
        val valid = runCatching {
            val uri = URI(url)
            (uri.scheme == "http" || uri.scheme == "https") &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        }.getOrDefault(false)
        if (!valid) {
            mutableState.value = mutableState.value.copy(error = "语音地址无效")
            return
        }
        // The URL doubles as the playback key, so playing the URL already playing stops it
        // instead.
        beginPlayback(url) { player -> player.setDataSource(url) }
    }

    override fun playRecording(voice: CustomerSupportVoice) {
        if (disposed || recorder != null) return
        val key = supportVoiceRecordingPlaybackKey(voice)
        // Checked before validation so pressing the clip that is playing always toggles it off.
        if (key == mutableState.value.playingUrl) {
            stopPlayback()
            return
        }
        if (!validSupportVoice(voice)) {
            mutableState.value = mutableState.value.copy(error = "录音无效，无法回听")
            return
        }
        // Stopped before the temp file is created because stopPlayback deletes playbackFile; hence
        // stopPrevious = false below, or the new file would be deleted.
        stopPlayback()
        var temporary: File? = null
        try {
            val bytes = Base64.decode(voice.base64, Base64.DEFAULT)
            // Same 1..2 097 152 byte bound as recording; an empty or oversized decode throws into
            // the catch.
            require(bytes.size in 1..2_097_152)
            temporary = File.createTempFile("pw-support-play-", ".m4a", activity.cacheDir)
            temporary.writeBytes(bytes)
            playbackFile = temporary
            beginPlayback(key, stopPrevious = false) { player ->
                FileInputStream(temporary).use { input ->
                    player.setDataSource(input.fd)
                }
            }
        } catch (e: Exception) {
            temporary?.delete()
            stopPlayback()
            mutableState.value = mutableState.value.copy(error = "录音无法回听，请重试")
        }
    }

    private fun beginPlayback(
        key: String,
        stopPrevious: Boolean = true,
        source: (MediaPlayer) -> Unit
    ) {
        // Also refused while recording; a repeated key toggles playback off.
        if (disposed || recorder != null) return
        if (key == mutableState.value.playingUrl) {
            stopPlayback()
            return
        }
        if (stopPrevious) stopPlayback()
        // Transient focus with the stream-type API; when refused, stopPlayback clears the key and
        // abandons focus before the error is set.
        val focusGranted = audioManager.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!focusGranted) {
            stopPlayback()
            mutableState.value = mutableState.value.copy(error = "暂时无法播放语音，请稍后重试")
            return
        }
        val current = MediaPlayer()
        // Assigned before the listeners are set so their identity checks recognise this player and
        // ignore any released one.
        player = current
        try {
            current.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            source(current)
            current.setOnPreparedListener { prepared ->
                if (disposed || player !== prepared) return@setOnPreparedListener
                // Preparation finished, so the load timeout is cancelled before playback starts.
                playbackTimeout?.let(handler::removeCallbacks)
                playbackTimeout = null
                runCatching { prepared.start() }.onFailure {
                    stopPlayback()
                    mutableState.value = mutableState.value.copy(error = "语音暂时无法播放，请重试")
                }
            }
            current.setOnCompletionListener { completed ->
                if (player === completed) stopPlayback()
            }
            current.setOnErrorListener { failed, _, _ ->
                if (player === failed) {
                    stopPlayback()
                    mutableState.value = mutableState.value.copy(error = "语音暂时无法播放，请重试")
                }
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                true
            }
            // The key is published before preparation so the UI shows this clip as active while it
            // loads.
            mutableState.value = mutableState.value.copy(
                playingUrl = key,
                error = null
            )
            val timeout = Runnable {
                if (player === current) {
                    stopPlayback()
                    mutableState.value = mutableState.value.copy(error = "语音加载超时，请重试")
                }
            }
            // If preparation has not finished within 15 s, the timeout stops this player, provided
            // it is still the current one.
            handler.postDelayed(timeout, 15_000L)
            playbackTimeout = timeout
            current.prepareAsync()
        } catch (e: Exception) {
            stopPlayback()
            mutableState.value = mutableState.value.copy(error = "语音暂时无法播放，请重试")
        }
    }

    private var player: MediaPlayer? = null
    private var playbackFile: File? = null
    private var playbackTimeout: Runnable? = null

    /**
     * Every field is cleared, so repeated calls do no further work beyond abandoning focus and
     * re-setting playingUrl to null.
     */
    override fun stopPlayback() {
        playbackTimeout?.let(handler::removeCallbacks)
        playbackTimeout = null
        val current = player
        player = null
        runCatching { current?.release() }
        playbackFile?.delete()
        playbackFile = null
        audioManager.abandonAudioFocus(audioFocusListener)
        mutableState.value = mutableState.value.copy(playingUrl = null)
    }

    override fun dispose() {
        if (disposed) return
        // Set first so finish discards the recording and late player or fragment callbacks return
        // early.
        disposed = true
        cancelPendingPermission()
        finish(cancel = true)
        stopPlayback()
        // Drops every pending tick and timeout on the handler before callbacks are unregistered.
        handler.removeCallbacksAndMessages(null)
        activity.application.unregisterActivityLifecycleCallbacks(lifecycle)
    }
}
