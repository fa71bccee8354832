/*
 * Holds one immutable step of an app media scan: the app and media type, current phase, permission
 * sought, and attempt and authorization counters.
 */
package com.rennefen.recovery.feature.discovery

import com.rennefen.recovery.core.recovery.AppScanPermission
import com.rennefen.recovery.core.recovery.InstalledScanApp
import com.rennefen.recovery.core.recovery.MediaType

/**
 * Defaults give a fresh scan: Checking phase, app folder permission, zero counters, empty ids,
 * tutorial shown.
 */
data class AppScanFlowState(
    val app: InstalledScanApp,
    val type: MediaType,
    val phase: AppScanPhase = AppScanPhase.Checking,
    val permission: AppScanPermission = AppScanPermission.AppFolder,
    val nextIndex: Int = 0,
    val attemptIndex: Int = 0,
    val attemptCount: Int = 0,
    val authorizationIndex: Int = 0,
    val authorizationCount: Int = 0,
    val attemptLabel: String = "",
    val interactive: Boolean = false,
    val strategyId: String = "",
    val nextStrategyId: String = "",
    val advanced: Boolean = false,
    val moreCount: Int = 0,
    val showTutorial: Boolean = true,
)
