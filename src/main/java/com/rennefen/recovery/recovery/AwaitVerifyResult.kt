/*
 * Suspends until the verify result bundle arrives, rethrowing a completed failure.
 */
package com.rennefen.recovery.recovery

import android.os.Bundle

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitVerifyResult(result: CompletableDeferred<Bundle>): Bundle = result.await()
