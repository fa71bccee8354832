/*
 * Renders a settings page with one card where the user picks an appearance mode from a column of
 * full-width filter chips, one chip per Appearance entry. The screen holds no state of its own.
 * The current mode comes in as appearance, and a tap only reports the chosen entry through
 * onAppearance. So a chip's highlight changes only after the caller passes the new value back.
 */
package com.rennefen.recovery.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.design.Spacing

@Composable
fun SettingsScreen(
    appearance: Appearance,
    onAppearance: (Appearance) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.large)) {
        Text("设置", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(modifier = Modifier.padding(Spacing.large), verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
                Text("外观", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("选择适合你的显示方式。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Chips follow the declaration order of Appearance.entries. Each chip is selected
                // when it equals the passed-in value, so exactly one chip shows as selected.
                Appearance.entries.forEach { item ->
                    FilterChip(
                        selected = appearance == item,
                        onClick = { onAppearance(item) },
                        label = {
                            Text(
                                when (item) {
                                    // This when has no else branch, so adding an Appearance entry
                                    // stops compilation until that entry gets a label here.
                                    Appearance.System -> "跟随系统"
                                    Appearance.Light -> "浅色"
                                    Appearance.Dark -> "深色"
                                }
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
