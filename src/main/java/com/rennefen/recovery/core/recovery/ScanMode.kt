/*
 * Chooses what a scan inspects; ScanRequest uses Metadata unless told otherwise.
 */
package com.rennefen.recovery.core.recovery

enum class ScanMode { Metadata, Images, Videos }
