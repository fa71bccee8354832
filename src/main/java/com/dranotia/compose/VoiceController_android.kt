/*
 * Finds the hosting Activity through the composition's Context and remembers one controller per
 * Activity. The controller is disposed when it changes or leaves composition, and the result is
 * null when no Activity is found.
 */
package com.dranotia.compose

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberSupportVoiceController(): SupportVoiceController? {
    val context = LocalContext.current
    val activity = remember(context) { context.supportActivity() }
    val controller = remember(activity) {
        activity?.let(::AndroidSupportVoiceController)
    }
    DisposableEffect(controller) {
        onDispose { controller?.dispose() }
    }
    return controller
}

private fun Context.supportActivity(): Activity? {
    var source: Context? = this
    while (source is ContextWrapper) {
        if (source is Activity) return source
        // A wrapper whose base is itself ends the loop, and a base that is not a wrapper ends the
        // search with null.
        source = source.baseContext.takeIf { it !== source }
    }
    return null
}
