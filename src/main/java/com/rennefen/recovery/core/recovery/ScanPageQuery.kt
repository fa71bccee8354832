/*
 * Asks for one page of a task's entries after a given sequence.
 */
package com.rennefen.recovery.core.recovery

data class ScanPageQuery(
    val taskId: ScanTaskId,
    val afterSequence: Long = 0,
    val limit: Int = 100,
    val upperSequence: Long? = null,
    val onlyProblems: Boolean = false,
) {
    /**
     * A limit of 0 or 201, or any negative sequence, throws IllegalArgumentException.
     */
    init {
        require(limit in 1..200)
        require(afterSequence >= 0)
        upperSequence?.let { require(it >= 0) }
    }
}
