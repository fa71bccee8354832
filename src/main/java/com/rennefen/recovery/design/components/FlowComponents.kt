/*
 * Shared Compose building blocks for recovery flow screens: a page scaffold, cards, headings, icon
 * tiles, a gradient hero panel, captions, a centred notice line, a two-pane layout and a selection
 * circle. Callers put FlowTitle, FlowCard, SectionHeading and AdaptivePair inside FlowPage's
 * content lambda, which runs in a scrolling column, while footer content stays fixed below it.
 * None of the functions keep state of their own: colours come from MaterialTheme, and the hero
 * gradient reads LocalRecoveryPalette. AdaptivePair decides between row and column on each
 * measurement, so a resize or font-scale change can switch its layout.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.LocalRecoveryPalette

/**
 * Centres a column capped at 760dp on the full available area. The body takes weight(1f), so it
 * fills whatever height the top bar and footer leave, and the footer stays pinned at the bottom
 * instead of scrolling away.
 */
@Composable
fun FlowPage(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    showTopBar: Boolean = true,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When showTopBar is false, title and onBack are not used at all.
            if (showTopBar) {
                Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                    RecoveryTopBar(title = title, onBack = onBack)
                }
            }
            // The weight comes before verticalScroll, so the scroll viewport gets a bounded height
            // and taller content scrolls inside it. The padding comes after it, so the padding
            // scrolls with the content and the last item keeps 24dp of space beneath it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                content()
            }
            // The footer sits outside the scrolling column. imePadding raises it above the soft
            // keyboard, so actions stay visible while a text field is being edited.
            if (footer != null) {
                Surface(color = MaterialTheme.colorScheme.surface) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .imePadding()
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        content = footer,
                    )
                }
            }
        }
    }
}

/**
 * When subtitle is null, both the second Text and its 10dp gap are left out.
 */
@Composable
fun FlowTitle(title: String, subtitle: String? = null) {
    Column(
        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp)
        if (subtitle != null) {
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 22.sp,
            )
        }
    }
}

/**
 * Draws a full-width surface with 20dp rounded corners, colour-matched to the theme surface.
 * Children sit 18dp from every edge and are spaced 12dp apart.
 */
@Composable
fun FlowCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * The title's weight(1f) takes the leftover width, which pushes the link button to the right edge.
 * A long title wraps instead of squeezing the link out. onClick is only reachable when link is
 * non-null.
 */
@Composable
fun SectionHeading(title: String, link: String? = null, onClick: () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 26.sp,
        )
        if (link != null) {
            TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 2.dp)) {
                Text(link, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The fixed 44dp tile around a 24dp icon leaves a 10dp margin on each side.
 */
@Composable
fun SymbolTile(icon: RecoveryIcon, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(44.dp)
            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(13.dp)),
        contentAlignment = Alignment.Center,
    ) {
        RecoveryIconView(icon, Modifier.size(24.dp))
    }
}

/**
 * The background is applied before the padding, so the gradient covers the padded area. A
 * linearGradient without offsets runs from the top-left to the bottom-right of the bounds. The
 * rounded shape only shapes the background; it does not clip the content.
 */
@Composable
fun HeroSurface(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 15.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalRecoveryPalette.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(palette.heroStart, palette.heroEnd)),
                RoundedCornerShape(22.dp),
            )
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Muted 11sp text for secondary notes. The caller's modifier is passed through unchanged.
 */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 18.sp,
    )
}

/**
 * Fixed centred notice line in caption styling, with 12dp above it and 8dp below.
 */
@Composable
fun CompanyFoot() {
    Text(
        "Copyright © 2026 Example Company",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 18.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Lays out two panes side by side, or stacks them when the width is too narrow. Each pane receives
 * the Modifier it must apply to its root, so that weight or fillMaxWidth takes effect.
 */
@Composable
fun AdaptivePair(
    primary: @Composable (Modifier) -> Unit,
    secondary: @Composable (Modifier) -> Unit,
    equalHeight: Boolean = false,
    minRowWidth: Dp = 250.dp,
    useSecondary: Boolean = true,
) {
    // Without the secondary pane, the primary one takes the full width.
    if (!useSecondary) {
        primary(Modifier.fillMaxWidth())
        return
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Stack vertically when the font-scaled width is too narrow for a row.
        val readableWidth = maxWidth / LocalDensity.current.fontScale
        if (readableWidth < minRowWidth) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                primary(Modifier.fillMaxWidth())
                secondary(Modifier.fillMaxWidth())
            }
        } else {
            // IntrinsicSize.Min makes the row as tall as the tallest pane's minimum intrinsic
            // height. Without it, fillMaxHeight in the panes would have no bounded height to fill.
            Row(
                modifier = if (equalHeight) Modifier.height(IntrinsicSize.Min) else Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both panes get weight(1f), so they split the width evenly after the 12dp gap; a
                // 400dp row gives 194dp each. With equalHeight, fillMaxHeight stretches the
                // shorter pane to match the taller one.
                val columnModifier = if (equalHeight) {
                    Modifier.weight(1f).fillMaxHeight()
                } else {
                    Modifier.weight(1f)
                }
                primary(columnModifier)
                secondary(columnModifier)
            }
        }
    }
}

/**
 * A selected indicator is a filled primary circle with a check and no border. An unselected one is
 * transparent with a 1.2dp outline ring. The default modifier supplies the 24dp size, so a
 * modifier passed in replaces that size and must set its own.
 */
@Composable
fun ChoiceIndicator(selected: Boolean, modifier: Modifier = Modifier.size(24.dp)) {
    Box(
        modifier = modifier
            .background(
                if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                CircleShape,
            )
            .border(
                if (selected) 0.dp else 1.2.dp,
                if (selected) Color.Transparent else MaterialTheme.colorScheme.outline,
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 4dp padding draws the check 16dp wide inside the default 24dp circle, in the
        // onPrimary colour for contrast.
        if (selected) {
            RecoveryIconView(
                icon = RecoveryIcon.Check,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}
