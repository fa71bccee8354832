/*
 * The four scan commands: start, pause, resume and cancel.
 */
package com.rennefen.recovery.core.recovery

enum class ScanAction { Start, Pause, Resume, Cancel }
