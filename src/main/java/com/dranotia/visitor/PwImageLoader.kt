package com.dranotia.visitor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Resolves server-relative links and loads popup images off the main thread. */
internal object PwImageLoader {
    private const val MAX_BYTES = 10 * 1024 * 1024
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** A path starting with "/" is taken relative to the server; anything else is returned as is. */
    fun resolve(baseUrl: String, value: String): String {
        val trimmed = value.trim()
        if (!trimmed.startsWith("/") || trimmed.startsWith("//")) return trimmed
        val base = baseUrl.trimEnd('/').toHttpUrlOrNull() ?: return trimmed
        return base.newBuilder().encodedPath("/").build().toString().trimEnd('/') + trimmed
    }

    /** Loads an http(s) image into [view]; [onResult] reports whether it was shown. */
    fun load(baseUrl: String, value: String, view: ImageView, onResult: (Boolean) -> Unit = {}) {
        val url = resolve(baseUrl, value)
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            onResult(false)
            return
        }
        view.tag = url
        executor.execute {
            val bitmap = runCatching { download(url) }.getOrNull()
            main.post {
                if (view.tag != url) return@post
                if (bitmap != null) view.setImageBitmap(bitmap)
                onResult(bitmap != null)
            }
        }
    }

    private fun download(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        return try {
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { input ->
                val buffer = java.io.ByteArrayOutputStream()
                val chunk = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                    if (buffer.size() > MAX_BYTES) return null
                }
                buffer.toByteArray()
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } finally {
            connection.disconnect()
        }
    }
}
