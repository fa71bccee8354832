package com.rennefen.recovery.core.support

/**
 * Internal to this module and held as plain text.
 */
internal const val LEGAL_REVISION = "2026-11-18.2"
