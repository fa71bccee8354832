/*
 * Checks whether read access to photos or videos is held for the given MediaType and, if not,
 * requests it and suspends until there is an answer. The permission is chosen by API level and
 * tested by the nested granted(). Only when that test fails does it launch the activity's
 * mediaPermissionPicker. It then stores a CompletableDeferred in the activity's
 * mediaPermissionReply slot and awaits it, so the request ends once that deferred is completed.
 */
package com.rennefen.recovery

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import com.rennefen.recovery.core.recovery.MediaType

import kotlinx.coroutines.CompletableDeferred

internal class PhonePermissionRequest(
    private val type: MediaType,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): Boolean {
        // Android 13 and later split media reads: Photo maps to READ_MEDIA_IMAGES and every other
        // MediaType to READ_MEDIA_VIDEO, while older versions use READ_EXTERNAL_STORAGE.
        val permission: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (type == MediaType.Photo) {
                    Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    Manifest.permission.READ_MEDIA_VIDEO
                }
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }

        // On Android 14+ partial (user-selected) media access also counts as granted.
        fun granted(): Boolean =
            activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ||
                (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        activity.checkSelfPermission(
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        ) == PackageManager.PERMISSION_GRANTED
                )

        if (granted()) {
            return true
        }
        // Only one request may be pending at a time; a non-null reply slot throws
        // IllegalStateException rather than overwriting another caller's deferred.
        check(activity.mediaPermissionReply == null) {
            "已有授权请求正在进行"
        }

        val waitingReply = CompletableDeferred<Unit>()
        activity.mediaPermissionReply = waitingReply
        try {
            activity.mediaPermissionPicker.launch(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    arrayOf(
                        permission,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                    )
                } else {
                    arrayOf(permission)
                },
            )
            waitingReply.await()
            // The result is re-read from the permission state after the reply instead of being
            // taken from the deferred, which carries only Unit.
            return granted()
        } finally {
            // Clearing the slot in finally frees it even when launch throws or the coroutine is
            // cancelled, so later requests pass the check above.
            activity.mediaPermissionReply = null
        }
    }
}
