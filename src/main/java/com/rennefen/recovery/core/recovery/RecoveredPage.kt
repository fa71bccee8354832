/*
 * One page of recovered media, with the overall total and a flag saying whether more pages follow.
 */
package com.rennefen.recovery.core.recovery

data class RecoveredPage(val items: List<RecoveredMedia>, val total: Long, val more: Boolean)
