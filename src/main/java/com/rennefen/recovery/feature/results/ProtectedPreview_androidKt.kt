/*
 * Gates sensitive content behind a lease on the hosting window. ProtectedPreview finds that
 * window, asks SecurePreviewLeases for a lease and shows the content only when it gets one,
 * releasing the lease on dispose. ProtectedMediaDialog shows content in a secure dialog that is
 * not held to the platform default width.
 */
package com.rennefen.recovery.feature.results

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy

/**
 * Unwraps nested ContextWrappers until an Activity turns up, and returns null if the chain has
 * none.
 */
private fun previewActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> previewActivity(context.baseContext)
    else -> null
}

/** Shows [content] only while a secure lease is held on the hosting window. */
@Composable
fun ProtectedPreview(content: @Composable () -> Unit) {
    // A dialog's own window takes precedence over the activity window behind it.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        ?: previewActivity(LocalView.current.context)?.window
    var secured by remember(window) { mutableStateOf(false) }
    DisposableEffect(window) {
        // A null window or a throwing acquire leaves the preview unsecured, so the fallback shows.
        secured = window?.let { runCatching { SecurePreviewLeases.acquire(it) }.getOrDefault(false) } == true
        onDispose {
            // Releases only a lease this effect actually acquired, keeping acquire and release
            // counts balanced.
            if (window != null && secured) SecurePreviewLeases.release(window)
            secured = false
        }
    }
    if (secured) content() else PreviewProtectionUnavailable()
}

@Composable
fun ProtectedMediaDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        content()
    }
}
