/*
 * Records mono AAC audio from the microphone into a temporary cache file, up to 60 seconds, and
 * returns the bytes. start sets up the recorder and posts a main-looper tick that reports elapsed
 * time and a 0..1 level to meter every 80 ms. finish is reached from the caller, from the tick at
 * the limit, from the error listener or from dispose; it releases the recorder and reports the
 * outcome through completed.
 */
package com.dranotia.visitor

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import kotlin.math.log10
import kotlin.math.pow

// Maps a recorder amplitude onto a 0..1 level using a decibel scale.
fun pwVoiceLevelFromAmplitude(amplitude: Int): Float {
    if (amplitude <= 0) return 0f
    // Example: 328 is about -40 dB, which gives (8 / 45) ^ 1.4 ≈ 0.089; -48 dB or quieter maps to
    // 0, and full scale 32767 clamps to 1.
    val db = (20 * log10(amplitude.coerceAtMost(32767) / 32767.0)).toFloat()
    return ((db + 48f) / 45f).coerceIn(0f, 1f).pow(1.4f)
}

internal class PwVoiceRecorder(
    private val context: Context,
    private val shouldCancel: () -> Boolean,
    private val meter: (Long, Float) -> Unit,
    private val completed: (ByteArray?, Long, String?) -> Unit
) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val current = recorder ?: return
            val elapsed = (SystemClock.elapsedRealtime() - startAt).coerceAtMost(60_000)
            val amplitude = runCatching { current.maxAmplitude }.getOrDefault(0)
            meter(elapsed, pwVoiceLevelFromAmplitude(amplitude))
            // At the cap the recording ends, and shouldCancel decides whether it is kept or
            // dropped.
            if (elapsed >= 60_000) finish(shouldCancel()) else handler.postDelayed(this, 80)
        }
    }

    val recording: Boolean get() = recorder != null

    fun start() {
        if (recording) return
        var target: File? = null
        var next: MediaRecorder? = null
        try {
            val created = File.createTempFile("pw-voice-", "", context.cacheDir)
            target = created
            next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            next.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(64_000)
                setOutputFile(created.absolutePath)
                // The identity check ignores errors from a recorder that has already been finished
                // or replaced.
                setOnErrorListener { current, _, _ -> if (recorder === current) {
                    finish(true); completed(null, 0, "录音中断，请重试")
                } }
                prepare()
                start()
            }
            // State is set only after prepare and start succeed, so recording stays false when
            // setup fails.
            recorder = next
            file = created
            startAt = SystemClock.elapsedRealtime()
            handler.post(tick)
        } catch (_: Exception) {
            runCatching { next?.release() }; target?.delete(); completed(null, 0, "无法录音，请检查麦克风权限或其他应用是否正在使用")
        }
    }

    fun finish(cancel: Boolean) {
        val current = recorder ?: return
        // Clearing recorder first makes repeated calls, the tick and the error listener return
        // early.
        recorder = null
        handler.removeCallbacks(tick)
        val saved = file
        file = null
        val elapsed = (SystemClock.elapsedRealtime() - startAt).coerceIn(0, 60_000)
        // stop can throw, for example when nothing was captured; that marks the take as unusable
        // and finish carries on.
        val stopped = runCatching { current.stop() }.isSuccess
        runCatching { current.release() }
        try {
            when {
                // Checked in order: cancel wins, then anything under one second is too short, then
                // a successful stop with a file of 1 byte to 2 MiB is returned.
                cancel -> completed(null, 0, null)
                elapsed < 1000 -> completed(null, elapsed, "说话时间太短")
                stopped && saved != null && saved.length() in 1..2_097_152 ->
                    completed(saved.readBytes(), elapsed, null)
                else -> completed(null, elapsed, "")
            }
        } catch (_: Exception) {
            completed(null, elapsed, "")
        } finally {
            // The temp file is deleted whatever the outcome, including when readBytes fails.
            saved?.delete()
        }
    }

    fun dispose() {
        finish(true)
        // This also drops any pending tick left on the handler.
        handler.removeCallbacksAndMessages(null)
    }
}
