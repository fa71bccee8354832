/*
 * Supplies the shared building blocks of the recovery screens: headers, a page scaffold, buttons,
 * list rows, notices, grouped surfaces, empty states and label-value lines. The pieces nest:
 * RecoveryPage places RecoveryTopBar above a scrolling column, AppNotice forwards to InlineStatus,
 * and AppCard and EmptyStateCard hand their content to FlowCard. The composables hold no state
 * beyond the scroll position that RecoveryPage remembers. Callers pass in text, flags and
 * callbacks, and colours come from MaterialTheme and LocalRecoveryPalette.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.LocalRecoveryPalette
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.ui_contact_support
import org.jetbrains.compose.resources.stringResource

/**
 * A one-line header row: an optional back button, then the title taking the remaining width, then
 * the caller's actions at the end.
 */
@Composable
fun RecoveryTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = { },
) {
    // heightIn sets only a 56dp minimum, so a taller action or a large font can grow the row;
    // spacedBy puts 4dp between the back button, the title and the actions.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack there is no back button and the title starts at the edge.
        if (onBack != null) {
            // The icon inside carries no description, so the button's semantics supply the spoken
            // label.
            IconButton(onBack, Modifier.semantics { contentDescription = "返回" }) {
                RecoveryIconView(RecoveryIcon.Back, Modifier.size(22.dp))
            }
        }
        // weight(1f) lets the title take whatever the back button and actions leave, and one line
        // with an ellipsis cuts a long title instead of pushing the actions off the row; heading()
        // lets screen readers jump to it.
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 26.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Actions run in the Row's scope, so callers can use RowScope modifiers such as weight or
        // alignment.
        actions()
    }
}

/**
 * A plain scrolling page under a top bar. With onContactSupport the bar shows a support action.
 */
@Composable
fun RecoveryPage(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onContactSupport: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // On wide screens the page is capped at 760dp and centred at the top; on narrower screens it
    // simply fills the width.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 760.dp).fillMaxSize()) {
            // The bar gets the same 16dp side padding as the body, so the title lines up with the
            // content below it.
            Box(Modifier.padding(horizontal = 16.dp)) {
                RecoveryTopBar(title, onBack) {
                    if (onContactSupport != null) {
                        TextButton(onContactSupport) {
                            Text(
                                stringResource(Res.string.ui_contact_support),
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
            // weight(1f) gives the body whatever height the bar leaves, so only the body scrolls
            // and the bar stays put; the padding comes after verticalScroll, so the 24dp bottom
            // space sits inside the scrolled content and appears after the last item.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content,
            )
        }
    }
}

/**
 * Three looks: enabled is filled primary; loading keeps a tinted container with a spinner;
 * disabled turns to the neutral surfaceVariant. Both loading and disabled ignore taps.
 */
@Composable
fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // active folds both flags into one, and onClick is guarded by it as well, so a tap that
    // arrives while loading or disabled is ignored.
    val active = enabled && !loading
    val colors = MaterialTheme.colorScheme
    // Button uses its disabled colours whenever active is false, so loading goes through that path
    // and picks the primaryContainer pair to read as busy rather than unavailable.
    Button(
        onClick = { if (active) onClick() },
        modifier = modifier.heightIn(min = 50.dp),
        enabled = active,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.onPrimary,
            disabledContainerColor = if (loading) colors.primaryContainer else colors.surfaceVariant,
            disabledContentColor = if (loading) colors.onPrimaryContainer else colors.onSurfaceVariant,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // The spinner takes LocalContentColor, which inside the Button is the disabled content
        // colour while loading, so it matches the text beside it.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Accent choice for SecondaryActionButton: Danger uses the theme's error colour, and Default uses
 * primary.
 */
enum class ButtonTone {
    Default,
    Danger,
}

/**
 * An outlined, full-width action whose text and border take the tone's accent while enabled; when
 * disabled, the text turns onSurfaceVariant and the border outlineVariant.
 */
@Composable
fun SecondaryActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tone: ButtonTone = ButtonTone.Default,
) {
    val colors = MaterialTheme.colorScheme
    val accent = if (tone == ButtonTone.Danger) colors.error else colors.primary
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 46.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = accent,
            disabledContentColor = colors.onSurfaceVariant,
        ),
        border = BorderStroke(1.dp, if (enabled) accent else colors.outlineVariant),
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
    }
}

/**
 * A tappable list row: an optional leading symbol tile and a title with an optional subtitle, then
 * trailing text, a trailing icon and a chevron in that order when given, with an optional inset
 * divider underneath.
 */
@Composable
fun ActionRow(
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    icon: RecoveryIcon? = null,
    trailing: String? = null,
    trailingIcon: RecoveryIcon? = null,
    chevron: Boolean = false,
    showDivider: Boolean = false,
    modifier: Modifier = Modifier,
) = Column(modifier) {
    // clickable comes before heightIn and padding, so the whole padded row, at least 56dp tall, is
    // the touch target; Role.Button tells accessibility services that the row acts as a button.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) SymbolTile(icon, Modifier.size(36.dp))
        // weight(1f) pushes the trailing items to the right edge and lets the title column wrap
        // instead of squeezing them.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontSize = 15.sp, lineHeight = 23.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, fontSize = 12.sp, lineHeight = 19.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each trailing element is checked on its own, so any combination can show together, 12dp
        // apart.
        if (trailing != null) Text(trailing, fontSize = 12.sp, lineHeight = 19.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (trailingIcon != null) RecoveryIconView(trailingIcon, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        if (chevron) RecoveryIconView(RecoveryIcon.Chevron, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The divider starts under the title: 16 padding, plus 36 icon and 12 gap when there is an icon.
    if (showDivider) HorizontalDivider(
        Modifier.padding(start = if (icon != null) 64.dp else 16.dp, end = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
    )
}

/**
 * A short status line on a tinted background. error picks the Error tone unless a tone is given;
 * showLoading swaps the leading icon for a spinner.
 */
@Composable
fun InlineStatus(
    text: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    error: Boolean = false,
    tone: NoticeTone = if (error) NoticeTone.Error else NoticeTone.Info,
    showLoading: Boolean = false,
) {
    // The palette supplies the warning and success colours, for which the Material colour scheme
    // has no slots; Info and Error use the scheme itself.
    val palette = LocalRecoveryPalette.current
    val colors = MaterialTheme.colorScheme
    val (container, content) = when (tone) {
        NoticeTone.Info -> colors.surfaceVariant to colors.onSurfaceVariant
        NoticeTone.Warning -> palette.warningSurface to palette.warning
        NoticeTone.Error -> colors.errorContainer to colors.onErrorContainer
        NoticeTone.Success -> palette.successSurface to palette.success
    }
    // Errors are announced when they appear, so a screen reader hears the failure.
    Surface(
        modifier.fillMaxWidth().semantics { if (tone == NoticeTone.Error) liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(14.dp),
        color = container,
        contentColor = content,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 18dp box holds either the 16dp spinner or the 18dp icon, so toggling
            // showLoading does not shift the text; the 1dp top offset lines it up with the first
            // line of text under Alignment.Top.
            Box(Modifier.padding(top = 1.dp).size(18.dp), contentAlignment = Alignment.Center) {
                if (showLoading) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = content, strokeWidth = 2.dp)
                } else {
                    // Only Success gets a check mark; Info, Warning and Error share the info icon
                    // and differ only in colour.
                    RecoveryIconView(if (tone == NoticeTone.Success) RecoveryIcon.Check else RecoveryIcon.Info, Modifier.size(18.dp), content)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                if (title != null) Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                Text(text, fontSize = 12.sp, lineHeight = 20.sp)
            }
        }
    }
}

/**
 * InlineStatus without a title or spinner; tone is passed by name, so the error-based default
 * never applies here.
 */
@Composable
fun AppNotice(message: String, tone: NoticeTone = NoticeTone.Info, modifier: Modifier = Modifier) =
    InlineStatus(message, modifier, tone = tone)

/**
 * Forwards the modifier and content to FlowCard unchanged.
 */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = FlowCard(modifier, content)

/**
 * Rows inside sit edge to edge on one rounded surface; the optional title labels the group.
 */
@Composable
fun SettingsGroup(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    if (title != null) {
        Text(
            title,
            Modifier.padding(horizontal = 4.dp).semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
    // The corner radius comes from IosServiceLayout.radius; the surface adds no padding, so rows
    // inside bring their own.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(IosServiceLayout.radius),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(content = content)
    }
}

/**
 * A centred placeholder made of a search icon, the title and an optional message, with 24dp
 * padding at the sides and 32dp at the top and bottom.
 */
@Composable
fun EmptyState(title: String, message: String? = null, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RecoveryIconView(RecoveryIcon.Search, Modifier.size(36.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, textAlign = TextAlign.Center)
        if (message != null) {
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 21.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Wraps EmptyState in FlowCard; the modifier goes to the card, not to the inner column.
 */
@Composable
fun EmptyStateCard(title: String, message: String? = null, modifier: Modifier = Modifier) =
    FlowCard(modifier) { EmptyState(title, message) }

/**
 * A label-value line where the label takes the spare width, so values in stacked metrics all end
 * at the same right edge.
 */
@Composable
fun Metric(label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 22.sp)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    }
}
