/*
 * Supplies a button label lambda, stored once in a private object, that shows fixed Chinese text
 * inside the caller's RowScope.
 */
package com.rennefen.recovery.feature.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object LegalScreenComposables {
    val webVersionLabel: @Composable RowScope.() -> Unit = { Text("查看网页版本") }
}

@Composable
internal fun RowScope.legalScreenButtonLabel() = LegalScreenComposables.webVersionLabel(this)
