/*
 * Builds a PreviewFrame from a result Bundle's path, status and message entries.
 */
package com.rennefen.recovery.recovery

import android.graphics.BitmapFactory
import android.os.Bundle

import androidx.compose.ui.graphics.asImageBitmap

import com.rennefen.recovery.core.recovery.PreviewFrame

internal suspend fun Bundle.toPreviewFrame() = PreviewFrame(
    getString("path")?.let(BitmapFactory::decodeFile)?.asImageBitmap(),
    getString("status") ?: "Failed",
    getString("message")
)
