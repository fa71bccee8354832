/*
 * Contract for a composable that draws a page for an AppState, handing its content a
 * NavigationFrame.
 */
package com.rennefen.recovery.app

import androidx.compose.runtime.Composable

interface AppPageTransition {
    @Composable
    fun Page(state: AppState, content: @Composable (NavigationFrame) -> Unit)
}
