/*
 * Declares the task service: suspend calls list sources and recent tasks, create tasks, send
 * actions and fetch entry pages, while the observe methods stream updates as Flows.
 */
package com.rennefen.recovery.core.recovery

import kotlinx.coroutines.flow.Flow

interface ScanTasks {
    suspend fun sources(): List<ScanSource>
    suspend fun recentTasks(limit: Int = 20): List<ScanTaskSummary>
    suspend fun create(request: ScanRequest): ScanTaskId
    suspend fun command(taskId: ScanTaskId, action: ScanAction): ScanActionReceipt
    suspend fun page(query: ScanPageQuery): ScanEntryPage
    fun observeTask(taskId: ScanTaskId): Flow<ScanTaskSummary?>
    fun observePage(query: ScanPageQuery): Flow<ScanEntryPage>
}
