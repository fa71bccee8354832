/*
 * Renders the appearance settings page. It collects the controller's state and lays out one
 * selectable option for each Appearance entry, and each option shows a canvas-drawn miniature
 * preview. Below the options come a caption for the current choice, a font-size row and the save
 * and error status. Tapping an option calls controller.setAppearance. What the options show as
 * selected, enabled or saving comes only from the collected state, so the screen reflects a change
 * only after the controller updates appearance, appearanceSaving or preferencesReady.
 */
package com.rennefen.recovery.feature.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppState
import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.ChoiceIndicator
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.RecoveryIcon

@Composable
fun AppearanceScreen(
    container: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // collectAsState recomposes this screen on every state emission, and the same snapshot is
    // passed down to each option.
    val state by container.controller.state.collectAsState()
    // The hint flag survives recomposition but resets when the screen leaves composition. Nothing
    // here sets it back to false once it is shown.
    var fontSizeHintVisible by remember { mutableStateOf(false) }
    FlowPage("外观设置", onBack, modifier) {
        FlowTitle("外观设置", "选择浅色、深色，或跟随系统。")
        FlowCard {
            BoxWithConstraints(Modifier.fillMaxWidth().selectableGroup()) {
                // Narrow widths (after font scaling) stack the options vertically with the label beside the preview.
                val stackedOptions = maxWidth / LocalDensity.current.fontScale < 240.dp
                // For example, maxWidth 300dp at fontScale 1.5 gives 200dp, which is under 240dp,
                // so the options stack. At fontScale 1.0 the same width stays a row.
                if (stackedOptions) {
                    Column(verticalArrangement = Arrangement.Top) {
                        // Entries are iterated in declaration order, so the enum's order fixes the
                        // on-screen order.
                        Appearance.entries.forEach { appearance ->
                            AppearanceOption(container, true, state, appearance, Modifier.fillMaxWidth())
                        }
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Appearance.entries.forEach { appearance ->
                            AppearanceOption(container, false, state, appearance, Modifier.weight(1f))
                        }
                    }
                }
            }
            // Only System and Light are checked by name, so any other value, including Dark, gets
            // the dark wording.
            Caption(
                if (state.appearance == Appearance.System) "外观随系统设置切换。" else "已使用" + (if (state.appearance == Appearance.Light) "浅色" else "深色") + "外观。",
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        SettingsGroup {
            // The tap only switches the inline status text below to the longer instruction. It
            // does not open system settings.
            ActionRow("文字大小", { fontSizeHintVisible = true }, subtitle = "跟随系统", icon = RecoveryIcon.Settings)
        }
        InlineStatus(
            if (fontSizeHintVisible) {
                "打开手机设置，在“显示”或“文字大小”中调整字号，返回 App 后即可生效。"
            } else {
                "在手机设置中调整字号，App 会自动跟随。"
            },
            title = "字号跟随系统",
        )
        // This caption appears only while appearanceSaving is true. During that time every option
        // is also disabled.
        if (state.appearanceSaving) Caption("正在保存设置…")
        // An error is shown only when preferencesError is non-null, and it is rendered as an
        // error-styled inline status.
        state.preferencesError?.let { InlineStatus(it, error = true) }
    }
}

@Composable
private fun AppearanceOption(
    container: AppContainer,
    labelBeside: Boolean,
    state: AppState,
    appearance: Appearance,
    modifier: Modifier,
) {
    val selected = state.appearance == appearance
    val label = when (appearance) {
        Appearance.System -> "跟随系统"
        Appearance.Light -> "浅色"
        Appearance.Dark -> "深色"
    }
    // Options accept taps only after preferences have loaded and while no save is in flight. This
    // blocks a second selection from racing an unfinished save.
    val enabled = state.preferencesReady && !state.appearanceSaving
    // Keying on container and appearance keeps the same click lambda across recompositions, so
    // selectable is not handed a new onClick on every state change.
    val select = remember(container, appearance) { { container.controller.setAppearance(appearance) } }
    // Inside the parent's selectableGroup, Role.RadioButton gives the options single-choice group
    // semantics.
    val selectableModifier = modifier.selectable(selected, enabled, Role.RadioButton, onClick = select)
    if (labelBeside) {
        Row(
            modifier = selectableModifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With aspectRatio 0.74, a 70dp-wide preview is about 94.6dp tall.
            MiniAppearance(appearance, selected, Modifier.width(70.dp).aspectRatio(0.74f))
            Text(
                label,
                Modifier.weight(1f),
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            ChoiceIndicator(selected)
        }
    } else {
        Column(
            selectableModifier,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Here the preview width follows the option's weighted share of the row, and its
            // height follows the 0.74 ratio.
            MiniAppearance(appearance, selected, Modifier.fillMaxWidth().aspectRatio(0.74f))
            Text(
                label,
                color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 19.sp,
            )
            ChoiceIndicator(selected, Modifier.size(18.dp))
        }
    }
}

@Composable
private fun MiniAppearance(appearance: Appearance, selected: Boolean, modifier: Modifier) {
    // The color is transparent when not selected, but the border that uses it is drawn only when
    // selected.
    val primary = MaterialTheme.colorScheme.primary.takeIf { selected } ?: Color.Transparent
    // The drawing lambda is rebuilt only when appearance, selection or the primary color changes,
    // so a theme color change still reaches the border.
    val drawAppearance = remember(appearance, selected, primary) {
        { scope: DrawScope ->
            val w = scope.size.width
            val h = scope.size.height
            // On a 100px-wide canvas this gives a 14px corner radius. The same radius is used for
            // the background and the selection border.
            val radius = w * 0.14f
            // Draws a miniature app screen: background, header panel, three rows and a bottom bar.
            fun panel(dark: Boolean) {
                scope.drawRoundRect(
                    color = if (dark) Color(0xFF291E19) else Color(0xFFFAF6F1),
                    cornerRadius = CornerRadius(radius),
                )
                val panelColor = if (dark) Color(0xFF493224) else Color(0xFFF5E3D5)
                // An x of 0.11w with a width of 0.78w leaves equal 0.11w margins on both sides.
                val x = w * 0.11f
                scope.drawRoundRect(
                    color = panelColor,
                    topLeft = Offset(x, h * 0.11f),
                    size = Size(w * 0.78f, h * 0.23f),
                    cornerRadius = CornerRadius(w * 0.06f),
                )
                // The rows start at 0.40h, 0.56h and 0.72h and are 0.105h tall. The last ends at
                // 0.825h, above the bar at 0.87h.
                repeat(3) { row ->
                    val rowColor = if (dark) Color(0xFF352923) else Color.White
                    scope.drawRoundRect(
                        color = rowColor,
                        topLeft = Offset(x, h * (0.40f + row * 0.16f)),
                        size = Size(w * 0.78f, h * 0.105f),
                        cornerRadius = CornerRadius(w * 0.035f),
                    )
                }
                // The bar is centered horizontally: 0.36 + 0.28 / 2 = 0.5 of the width.
                scope.drawRoundRect(
                    color = Color(0xFFB45B3C),
                    topLeft = Offset(w * 0.36f, h * 0.87f),
                    size = Size(w * 0.28f, h * 0.03f),
                    cornerRadius = CornerRadius(w * 0.02f),
                )
            }
            // Light and System both paint the light panel first. Only Dark starts with the dark
            // variant.
            panel(appearance == Appearance.Dark)
            // The system preview shows light on the left half and dark on the right half.
            if (appearance == Appearance.System) {
                with(scope) {
                    // The clip keeps only the right half of a full dark redraw, covering that half
                    // of the light panel already drawn.
                    clipRect(left = w * 0.5f) { panel(dark = true) }
                }
            }
            if (selected) {
                // The border is drawn last so it sits over the panels. Its 2dp width is converted
                // with the canvas's density.
                scope.drawRoundRect(
                    color = primary,
                    cornerRadius = CornerRadius(radius),
                    style = Stroke(width = with(scope) { 2.dp.toPx() }),
                )
            }
        }
    }
    // On each draw pass, Canvas invokes the remembered lambda with its DrawScope.
    Canvas(modifier) { drawAppearance(this) }
}
