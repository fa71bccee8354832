/*
 * Provides the app's dialog frame and a full-width text action for its actions slot.
 * RecoveryDialog lays out a header (a centred icon and title, or a single title row), a body
 * tinted onSurfaceVariant, and an optional column of actions. Every way of closing goes through
 * the single onDismiss callback, so the caller alone decides whether the dialog goes away.
 * DialogSecondaryAction is meant to be stacked in the actions column under a primary button.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Tapping outside, pressing back and the close button all call onDismiss; callers that must not
 * close (for example while work runs) ignore the call there.
 */
@Composable
fun RecoveryDialog(
    title: String? = null,
    onDismiss: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    actions: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dialog stays on screen only while the caller keeps this composable in composition, so
    // onDismiss has to change the state that removes it.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The end padding is 14dp against 22dp at the start, which lets the close button sit
            // close to the corner; the title, body and actions each add 8dp at the end, so their
            // text margins come back to 22dp on both sides.
            Column(
                modifier = Modifier.padding(start = 22.dp, top = 14.dp, end = 14.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (icon != null) {
                    // With an icon the header is centred, and the close button sits in the corner
                    // in the quieter onSurfaceVariant tint.
                    Box(Modifier.fillMaxWidth()) {
                        Box(Modifier.align(Alignment.Center).padding(top = 8.dp)) { icon() }
                        IconButton(onDismiss, Modifier.align(Alignment.TopEnd).semantics { contentDescription = "关闭" }) {
                            RecoveryIconView(
                                RecoveryIcon.Close, Modifier.size(19.dp),
                                MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // With an icon, the title is optional and sits centred on its own line below
                    // the icon header.
                    if (title != null) {
                        Text(
                            title,
                            Modifier.fillMaxWidth().padding(end = 8.dp).semantics { heading() },
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 27.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // Without an icon, the title and the close button share one row at least 48dp
                    // tall; a null title becomes empty text that still takes the weight, so the
                    // close button stays at the end.
                    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            title.orEmpty(),
                            Modifier.weight(1f).semantics { heading() },
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 27.sp,
                        )
                        IconButton(onDismiss, Modifier.semantics { contentDescription = "关闭" }) {
                            RecoveryIconView(RecoveryIcon.Close, Modifier.size(21.dp))
                        }
                    }
                }
                // Long bodies scroll, so the actions below always stay on screen.
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                    // weight with fill = false lets a short body keep its natural height, while a
                    // long one is limited to the space left in the window and scrolls.
                    Column(
                        Modifier.weight(1f, fill = false).padding(end = 8.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = content,
                    )
                }
                // Actions are centred and stacked 6dp apart; without them, the body is the last
                // element of the dialog.
                if (actions != null) {
                    Column(
                        Modifier.fillMaxWidth().padding(end = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        content = actions,
                    )
                }
            }
        }
    }
}

/**
 * A full-width text action under the primary button. Disabled, it turns onSurfaceVariant, which
 * stays readable but no longer reads as a link.
 */
@Composable
fun DialogSecondaryAction(label: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // A text-only button spanning the dialog width and at least 44dp tall; the primary colour
    // marks it as active.
    TextButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 44.dp),
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.primary,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        Text(label, fontSize = 14.sp, lineHeight = 21.sp)
    }
}
