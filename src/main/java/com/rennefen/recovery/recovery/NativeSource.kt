/*
 * Immutable record of a source's identifiers, root, flags and options.
 */
package com.rennefen.recovery.recovery

data class NativeSource(
  val id: String,
  val tree: String,
  val root: String,
  val synthetic: Boolean,
  val flags: Int,
  val takeRead: Boolean
)
