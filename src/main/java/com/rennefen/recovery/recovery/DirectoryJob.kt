/*
 * Immutable description of one directory job, compared and copied by value.
 */
package com.rennefen.recovery.recovery

data class DirectoryJob(val task: String, val source: NativeSource, val document: String,
                        val generation: Long, val pacing: Long)
