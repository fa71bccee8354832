/*
 * Suspends until the user picks one image in the system photo picker, then runs it through
 * PwImageCompressor and returns the bytes as Base64 with their MIME type; a dismissed picker
 * yields null.
 */
package com.rennefen.recovery.core.helpdesk

import android.net.Uri
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.dranotia.compose.CustomerSupportImage
import com.dranotia.visitor.PwImageCompressor
import java.util.UUID
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Lets the user pick one image and prepares it for support messaging.
 * Returns null when no activity is available or the user picks nothing.
 */
suspend fun pickCustomerSupportImage(): CustomerSupportImage? {
    // Without a current activity there is no result registry to launch from, so the call returns
    // null at once.
    val activity = SupportAndroidRuntime.activity ?: return null
    val uri = suspendCancellableCoroutine<Uri?> { cont ->
        var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null
        // A random key per call keeps repeated pickers from clashing in the registry.
        launcher = activity.activityResultRegistry.register(
            /* key = */ "support_image_${UUID.randomUUID()}",
            /* contract = */ ActivityResultContracts.PickVisualMedia(),
            /* callback = */ { selectedUri ->
                launcher?.unregister()
                // The isActive check skips resuming a coroutine that was already cancelled.
                if (cont.isActive) cont.resume(selectedUri)
            }
        )
        // Unregistering on cancellation keeps the registration from outliving the call.
        cont.invokeOnCancellation { launcher?.unregister() }
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } ?: return null

    val prepared = PwImageCompressor.prepare(activity.contentResolver, uri)
    // NO_WRAP yields one unbroken Base64 line.
    return CustomerSupportImage(
        Base64.encodeToString(prepared.data, Base64.NO_WRAP),
        prepared.mimeType,
    )
}
