package com.rennefen.recovery

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import com.rennefen.recovery.core.platform.ExternalLinkService
import com.rennefen.recovery.core.platform.PlatformResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens a link in whatever app the system chooses for it; no app for it reads Unavailable. */
class AndroidExternalLinkService(private val context: Context) : ExternalLinkService {
    override suspend fun open(url: String): PlatformResult<Unit> = withContext(Dispatchers.Main) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            PlatformResult.Success(Unit)
        } catch (_: ActivityNotFoundException) {
            PlatformResult.Unavailable
        }
    }
}
