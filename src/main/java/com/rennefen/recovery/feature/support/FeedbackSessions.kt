package com.rennefen.recovery.feature.support

import com.rennefen.recovery.core.support.FeedbackDraftRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Keeps one feedback controller per app scope and closes it when that scope's job completes.
 */
object FeedbackSessions {
    private val sessions = mutableMapOf<CoroutineScope, FeedbackController>()

    fun get(repository: FeedbackDraftRepository, appScope: CoroutineScope): FeedbackController =
        sessions.getOrPut(appScope) {
            FeedbackController(repository, appScope).also { controller ->
                appScope.coroutineContext[Job]?.invokeOnCompletion {
                    controller.close()
                    // Removing the entry lets a later get for the same scope build a fresh
                    // controller.
                    sessions.remove(appScope)
                }
            }
        }
}
