/*
 * Plays one video full screen, either as a plain viewer or as a preview whose send button returns
 * the URI to the caller as the activity result. onCreate checks the URL, builds the whole view
 * tree in code and registers preview instances in a companion map keyed by request id. onStart
 * loads the URI, onStop records the position and stops playback, and the prepared listener seeks
 * back to it. cancelPreview posts to the main thread, so the shared map and set change only on the
 * thread that runs these lifecycle callbacks.
 */
package com.dranotia.visitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

class PwVideoActivity : Activity() {
  private lateinit var video: VideoView
  private lateinit var url: String
  private var position = 0

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    url = intent.getStringExtra(EXTRA_URL).orEmpty()
    val preview = intent.getBooleanExtra(EXTRA_PREVIEW, false)
    if (preview) {
      val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)
      // A cancel that arrived before this instance existed leaves its id in cancelledPreviews;
      // removing it here closes the preview at once, and each cancel suppresses only one launch.
      if (requestId != null && cancelledPreviews.remove(requestId)) {
        finish()
        return
      }
    }
    val uri = runCatching { Uri.parse(url) }.getOrNull()
    // Canonical paths resolve ".." and symlinks, so only a real file directly in cacheDir named
    // "pw-video-…", or in dranotia-sent-video with the 64-hex-digit name PwVideoPlaybackCache
    // writes, counts; any exception yields false.
    val cachedFile = uri != null && uri.scheme == "file" && runCatching {
      val file = File(uri.path.orEmpty()).canonicalFile
      file.isFile && (
        (file.parentFile == cacheDir.canonicalFile && file.name.startsWith("pw-video-")) ||
          (file.parentFile == File(cacheDir, "dranotia-sent-video").canonicalFile &&
            file.name.matches(Regex("[0-9a-f]{64}\\.mp4")))
      )
    }.getOrDefault(false)
    val contentPreview = preview && uri != null && uri.scheme == "content" && !uri.authority.isNullOrBlank()
    // Only remote http(s) URLs, this app's own cached videos, or content URIs in preview mode are played.
    if (uri == null || (
        !(uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank() && uri.userInfo == null) &&
          !cachedFile && !contentPreview
      )
    ) {
      finish()
      return
    }
    // Registration comes only after validation, so cancelPreview can finish exactly the instances
    // that are showing a video.
    if (preview) intent.getStringExtra(EXTRA_REQUEST_ID)?.let { previews[it] = WeakReference(this) }
    position = state?.getInt("position") ?: 0
    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      fitsSystemWindows = true
    }
    video = VideoView(this).apply { id = R.id.pw_video_player }
    root.addView(FrameLayout(this).apply {
      addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
    }, FrameLayout.LayoutParams(
      -1,
      -1,
      Gravity.CENTER
    ).apply {
      // In preview the player is inset to leave room for the title and send button; at density 2
      // that is 128 px on top and 176 px below.
      if (preview) {
        val density = resources.displayMetrics.density
        topMargin = (64 * density).toInt()
        bottomMargin = (88 * density).toInt()
      }
    })
    val spinner = ProgressBar(this)
    root.addView(spinner, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
    root.addView(TextView(this).apply {
      id = R.id.pw_video_cancel
      text = if (preview) "取消" else "关闭"
      textSize = 16f
      setTextColor(Color.WHITE)
      setPadding(24, 16, 24, 16)
      minHeight = (48 * resources.displayMetrics.density).toInt()
      gravity = Gravity.CENTER
      setOnClickListener { finish() }
    }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or if (preview) Gravity.START else Gravity.END))
    val confirm = if (preview) TextView(this).apply {
      id = R.id.pw_video_confirm
      text = "发送"
      textSize = 16f
      typeface = Typeface.DEFAULT_BOLD
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      val density = resources.displayMetrics.density
      val horizontal = (24 * density).toInt()
      val vertical = (12 * density).toInt()
      setPadding(horizontal, vertical, horizontal, vertical)
      minHeight = (48 * density).toInt()
      background = GradientDrawable().apply {
        setColor(Color.rgb(7, 193, 96))
        cornerRadius = 8f * density
      }
      // The send button stays disabled and dimmed until the prepared listener enables it, so a
      // video that cannot be prepared can never be sent.
      isEnabled = false
      alpha = 0.5f
      contentDescription = "确认并发送视频"
      setOnClickListener {
        // Disabling on the first tap makes any repeated tap before finish() return here without
        // setting the result again.
        if (!isEnabled) return@setOnClickListener
        isEnabled = false
        video.pause()
        setResult(RESULT_OK, Intent().setData(uri))
        finish()
      }
    } else null
    confirm?.let {
      root.addView(
        it,
        FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
          val margin = (20 * resources.displayMetrics.density).toInt()
          setMargins(margin, margin, margin, margin)
        }
      )
    }
    if (preview) root.addView(TextView(this).apply {
      text = "视频预览"
      textSize = 16f
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      setPadding(0, (16 * resources.displayMetrics.density).toInt(), 0, 0)
    }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    val controls = MediaController(this).apply { setAnchorView(video) }
    video.setMediaController(controls)
    video.setOnPreparedListener {
      spinner.visibility = View.GONE
      // Resumes at the position saved by onStop or restored from the bundle, which is 0 on a first
      // launch.
      video.seekTo(position)
      video.start()
      controls.show(3_000)
      confirm?.apply {
        isEnabled = true
        alpha = 1f
      }
    }
    // A timeout of 0 keeps the controls on screen after playback ends.
    video.setOnCompletionListener { controls.show(0) }
    // Returning true marks the error as handled; the activity then closes after the toast.
    video.setOnErrorListener { _, _, _ ->
      spinner.visibility = View.GONE
      Toast.makeText(this, "视频暂时无法播放，请稍后重试", Toast.LENGTH_LONG).show()
      finish()
      true
    }
    setContentView(root)
  }

  override fun onStart() {
    super.onStart()
    // The URI is set again on every start because onStop calls stopPlayback; the guard covers an
    // onCreate that finished early.
    if (::video.isInitialized) video.setVideoURI(Uri.parse(url))
  }

  override fun onStop() {
    if (::video.isInitialized) {
      // The position is read before stopPlayback so the next start can seek back to it.
      position = video.currentPosition
      video.stopPlayback()
    }
    super.onStop()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // The live position is used only when it is positive; otherwise the value recorded in onStop
    // is kept.
    outState.putInt("position", if (::video.isInitialized && video.currentPosition > 0) video.currentPosition else position)
    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    // An entry is removed only while it still points at this instance, so a newer activity with
    // the same request id stays registered.
    intent.getStringExtra(EXTRA_REQUEST_ID)?.let { requestId ->
      if (previews[requestId]?.get() === this) previews.remove(requestId)
    }
    super.onDestroy()
  }

  companion object {
    const val EXTRA_URL = "pw.video_url"
    const val EXTRA_PREVIEW = "pw.video_preview"
    private const val EXTRA_REQUEST_ID = "pw.video_preview_request"
    /**
     * Weak references keep finished activities from being held alive by this map.
     */
    private val previews = mutableMapOf<String, WeakReference<PwVideoActivity>>()
    private val cancelledPreviews = mutableSetOf<String>()
    /**
     * The read-permission flag lets the preview open a content URI from another app's provider.
     */
    fun previewIntent(context: Context, uri: Uri, requestId: String = UUID.randomUUID().toString()) = Intent(
      context,
      PwVideoActivity::class.java
    ).putExtra(EXTRA_URL, uri.toString())
      .putExtra(EXTRA_PREVIEW, true)
      .putExtra(EXTRA_REQUEST_ID, requestId)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun cancelPreview(requestId: String) {
      Handler(Looper.getMainLooper()).apply {
        post {
          cancelledPreviews.add(requestId)
          previews.remove(requestId)?.get()?.finish()
          // The cancel entry expires after 60 seconds, so it cannot suppress a later launch with
          // the same id indefinitely.
          postDelayed({ cancelledPreviews.remove(requestId) }, 60_000)
        }
      }
    }
  }
}
