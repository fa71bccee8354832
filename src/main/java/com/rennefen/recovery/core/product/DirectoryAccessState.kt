/*
 * Closed set of directory access outcomes. Only `Readable` and `Failed` carry data, so a `when`
 * over it can be exhaustive without an else branch.
 */
package com.rennefen.recovery.core.product

sealed interface DirectoryAccessState {
    data class Readable(
        val label: String,
        val persistent: Boolean,
    ) : DirectoryAccessState

    data object NotSelected : DirectoryAccessState

    data object Empty : DirectoryAccessState
    data object FileSelected : DirectoryAccessState
    data object Cancelled : DirectoryAccessState
    data object Unsupported : DirectoryAccessState
    data object PermissionRestricted : DirectoryAccessState
    data object Revoked : DirectoryAccessState
    /**
     * The only failure outcome that carries a message.
     */
    data class Failed(val message: String) : DirectoryAccessState
    data object TimedOut : DirectoryAccessState
    data object EngineUnavailable : DirectoryAccessState
}
