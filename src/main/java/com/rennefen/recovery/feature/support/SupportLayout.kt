/*
 * Shared Compose pieces for support screens: a page wrapper, a titled card with optional body
 * text, and a full-width primary button. Each one delegates to design components, so their look
 * comes from those components and the Material theme.
 */
package com.rennefen.recovery.feature.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryPage
import com.rennefen.recovery.design.components.SettingsGroup

@Composable
fun SupportPage(title: String, onBack: (() -> Unit)?, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The Box fills the available space and pins the page to the top-start corner, and onBack,
    // even when null, goes straight to RecoveryPage.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { RecoveryPage(title, onBack) { content() } }
}

@Composable
fun SupportCard(title: String, body: String? = null, content: @Composable ColumnScope.() -> Unit = {}) {
    SettingsGroup {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Null, empty or whitespace-only body text emits nothing, so no blank Text or extra
            // 12dp gap appears between title and content.
            if (!body.isNullOrBlank()) Text(body, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

@Composable
fun SupportAction(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // The button always takes the full available width, and enabled is forwarded unchanged.
    PrimaryActionButton(label, onClick, Modifier.fillMaxWidth(), enabled = enabled)
}
