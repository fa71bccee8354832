/*
 * Suspends until the deferred receives its preview Bundle, then returns it.
 */
package com.rennefen.recovery.recovery

import android.os.Bundle

import kotlinx.coroutines.CompletableDeferred

private suspend fun CompletableDeferred<Bundle>.awaitPreviewBundle(): Bundle = await()
