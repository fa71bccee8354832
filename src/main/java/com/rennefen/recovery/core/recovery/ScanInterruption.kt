/*
 * Enumerates the reasons a scan item can stop short, as stored in ScanEntry.issue, covering budget
 * and time limits, provider and file problems, service and worker failures, and user actions.
 */
package com.rennefen.recovery.core.recovery

enum class ScanInterruption {
    ScanBudget,
    ProcessEnded,
    PermissionLost,
    ProviderLoading,
    ProviderError,
    ProviderNull,
    ProviderTimeout,
    MissingDirectory,
    MissingFile,
    InvalidMetadata,
    RestrictedPath,
    ReadFailed,
    SourceChanged,
    ContentTimeout,
    SymbolicLink,
    ForegroundStartDenied,
    ForegroundTimeLimit,
    ServiceDestroyed,
    WorkerDied,
    WorkerTerminationUnconfirmed,
    StorageFailure,
    AppBackground,
    UserPause,
    UserCancel,
}
