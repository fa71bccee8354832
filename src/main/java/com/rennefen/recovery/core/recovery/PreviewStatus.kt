/*
 * Enumerates the preview outcomes: not attempted, unsupported, or dependent on the device.
 */
package com.rennefen.recovery.core.recovery

enum class PreviewStatus { NotAttempted, Unsupported, DeviceDependent }
