/*
 * Immutable record of one listed entry; size, modified time and issue are optional.
 */
package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ScanInterruption

data class NativeEntry(
  val document: String,
  val name: String,
  val mime: String,
  val directory: Boolean,
  val size: Long?,
  val modified: Long?,
  val issue: ScanInterruption? = null
)
