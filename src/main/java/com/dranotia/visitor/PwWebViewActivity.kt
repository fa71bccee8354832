/*
 * Shows one http or https page in a full-screen WebView built in code, and applies the same
 * allowed check at launch and on every navigation. onCreate validates the URL, connects a progress
 * bar and a retry button to the WebView's callbacks, then restores saved history or loads the URL.
 * Back navigation walks the WebView history before finishing, through either the API 33 dispatcher
 * or the legacy override. The webView field is set only after setup, is read by save, pause,
 * resume and back handling, and is torn down in onDestroy.
 */
package com.dranotia.visitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.Locale

class PwWebViewActivity : Activity() {

  private var webView: WebView? = null
  private var backCallback: OnBackInvokedCallback? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val url = intent.getStringExtra(EXTRA_URL) ?: intent.dataString
    // The extra wins over the intent data. A missing, blank or rejected URL finishes the activity
    // before any view is made, so webView stays null.
    if (url.isNullOrBlank() || !allowed(url)) {
      finish()
      return
    }
    val localWebView = WebView(this).apply {
      id = R.id.pw_web_view
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
    val retryButton = Button(this).apply {
      text = "网页加载失败，点击重试"
      visibility = View.GONE
      setOnClickListener { localWebView.reload() }
    }
    localWebView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView, newProgress: Int) {
        progressBar.progress = newProgress
        progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
      }
    }
    localWebView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val requested = request.url.toString()
        // Returning false lets the WebView load allowed links itself, while returning true stops
        // the load.
        if (allowed(requested)) return false
        // Only user-initiated top-level mailto/tel links are handed to other apps; everything else is blocked.
        if (request.isForMainFrame && request.hasGesture() && listOf("mailto", "tel").contains(request.url.scheme)) {
          // If no app can open the link, the start throws; runCatching drops that error and the
          // link stays blocked.
          runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url).addCategory(Intent.CATEGORY_BROWSABLE)) }
        }
        return true
      }
      @Deprecated("WebView compatibility below API 24")
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = !allowed(url)
      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { retryButton.visibility = View.GONE }
      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // A failed subresource, such as an image, does not show the retry button; only a failed
        // page load does, and the next onPageStarted hides it again.
        if (request.isForMainFrame) retryButton.visibility = View.VISIBLE
      }
    }
    val root = FrameLayout(this).apply { id = R.id.pw_web_root }
    root.addView(localWebView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    root.addView(
      progressBar,
      FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        (3f * resources.displayMetrics.density).toInt(),
        Gravity.TOP,
      ),
    )
    root.addView(
      retryButton,
      FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
    )
    setContentView(root)
    PwWindowInsets.install(this, root)
    webView = localWebView
    // Restore the previous WebView history if available, otherwise load the requested URL.
    val restored = savedInstanceState?.getBundle("pw.web.state")?.let(localWebView::restoreState)
    // restoreState returns null when there is nothing to restore, so a fresh launch falls back to
    // the URL.
    if (restored == null) localWebView.loadUrl(url)
    // On API 33 and up, back goes through this callback; below that, the onBackPressed override
    // handles it.
    if (Build.VERSION.SDK_INT >= 33) {
      backCallback = OnBackInvokedCallback { navigateBack() }.also {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          it,
        )
      }
    }
  }

  @Deprecated("Legacy back dispatcher below API 33")
  override fun onBackPressed() = navigateBack()

  // Accepts only http(s) URLs with a non-blank host and no user info.
  private fun allowed(value: String): Boolean = runCatching {
    val uri = Uri.parse(value)
    uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null
  }.getOrDefault(false)

  private fun navigateBack() {
    val local = webView
    // With no earlier page or no WebView, back closes the activity.
    if (local != null && local.canGoBack()) local.goBack() else finish()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    val local = webView
    if (local != null) {
      val saved = Bundle()
      // This is the key onCreate reads, and nothing is stored when saveState returns null.
      if (local.saveState(saved) != null) outState.putBundle("pw.web.state", saved)
    }
    super.onSaveInstanceState(outState)
  }

  /**
   * The WebView pauses before the activity and resumes after it.
   */
  override fun onPause() { webView?.onPause(); super.onPause() }
  override fun onResume() { super.onResume(); webView?.onResume() }

  override fun onDestroy() {
    if (Build.VERSION.SDK_INT >= 33) backCallback?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
    backCallback = null
    webView?.let { local ->
      (local.parent as? ViewGroup)?.removeView(local)
      local.stopLoading(); local.destroy()
    }
    webView = null
    super.onDestroy()
  }

  companion object {
    const val ACTION_OPEN_URL = "com.dranotia.visitor.OPEN_URL"
    const val EXTRA_URL = "pw.url"
    fun intent(context: Context, url: String): Intent =
      Intent(context, PwWebViewActivity::class.java).putExtra(EXTRA_URL, url)
  }
}
