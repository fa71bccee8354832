/*
 * Turns on edge-to-edge drawing, then pads a root view by the system bar, display cutout and
 * keyboard insets, reapplying on every inset change and calling onChanged.
 */
package com.dranotia.visitor

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object PwWindowInsets {
  fun install(activity: Activity, root: View, onChanged: () -> Unit = {}) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    // The original padding is captured once, so each pass adds insets to it instead of stacking
    // them; for example, top 8 plus a 24 px status bar gives 32.
    val left = root.paddingLeft
    val top = root.paddingTop
    val right = root.paddingRight
    val bottom = root.paddingBottom
    val baseInsets = WindowInsetsCompat.Type.systemBars() or
      WindowInsetsCompat.Type.displayCutout() or
      WindowInsetsCompat.Type.ime()
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
      val insets = windowInsets.getInsets(baseInsets)
      view.setPadding(left + insets.left, top + insets.top, right + insets.right, bottom + insets.bottom)
      onChanged()
      windowInsets
    }
    ViewCompat.requestApplyInsets(root)
  }
}
