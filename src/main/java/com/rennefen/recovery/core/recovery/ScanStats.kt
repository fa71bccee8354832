/*
 * Holds a task's scan counters in one immutable value; every counter is a Long defaulting to zero,
 * so ScanStats() describes a task with nothing counted yet.
 */
package com.rennefen.recovery.core.recovery

data class ScanStats(
    val enumeratedEntries: Long = 0,
    val enumeratedFiles: Long = 0,
    val enumeratedDirectories: Long = 0,
    val directoriesCompleted: Long = 0,
    val directoriesPending: Long = 0,
    val contentChecked: Long = 0,
    val unresolvedIssues: Long = 0,
    val emptyDirectoryResponses: Long = 0,
    val imageCandidates: Long = 0,
    val contentPending: Long = 0,
    val contentFailed: Long = 0,
    val inspectedBytes: Long = 0,
    val videoCandidates: Long = 0,
    val videoTracks: Long = 0,
)
