package com.rennefen.recovery.core.product

import kotlinx.serialization.Serializable

/**
 * Where the lost photos or videos came from. Serialized by constant name (navigation snapshots,
 * the guidance ledger), so renaming a constant breaks saved data.
 */
@Serializable
enum class RecoveryScene { Album, Wechat, Video, Other }
