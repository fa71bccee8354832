/*
 * Names the stages an app scan can be in, stored as AppScanFlowState.phase.
 */
package com.rennefen.recovery.feature.discovery

enum class AppScanPhase {
    Checking,
    Permission,
    Paused,
    Options,
    WrongFolder,
    Exhausted,
    Failed,
    Starting,
    NotFound,
}
