/*
 * Asks for RECORD_AUDIO only when freshly created and shouldRequest returns true, and otherwise
 * reports false at once. complete passes the outcome to result a single time and then removes the
 * fragment.
 */
package com.dranotia.compose

import android.Manifest
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * 请求麦克风权限并回传结果的一次性 fragment，完成后自行移除。
 */
class SupportMicrophonePermissionFragment : Fragment() {
    var result: ((Boolean) -> Unit)? = null
    var shouldRequest: (() -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, savedInstanceState is non-null and the plain callback fields are
        // empty, so the fragment reports denial rather than asking again.
        if (savedInstanceState == null && shouldRequest?.invoke() == true) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
        } else {
            complete(false)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) {
            complete(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    private fun complete(granted: Boolean) {
        // The fields are cleared before the call, so the callback fires at most once even if
        // complete runs again.
        val consumedResult = result
        result = null
        shouldRequest = null
        consumedResult?.invoke(granted)
        if (isAdded) fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    private companion object {
        const val REQUEST_CODE = 701
    }
}
