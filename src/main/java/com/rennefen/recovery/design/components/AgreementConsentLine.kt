/*
 * Draws a consent row: a 44dp tappable box holding a checkbox, then text that names each
 * AgreementLink as a clickable bracketed label. The checked state is not kept here. A tap on the
 * box reports the flipped value through onChecked, and the caller must pass the new value back as
 * checked. A tap on a label calls that link's onOpen and does not toggle the box.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AgreementConsentLine(
    checked: Boolean,
    onChecked: (Boolean) -> Unit,
    links: List<AgreementLink>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    centered: Boolean = false,
) {
    val prominentAgreements = MaterialTheme.colorScheme.primary
    // Links are drawn in the primary color and medium weight with no underline, so they stand out
    // from the onSurfaceVariant body text.
    val linkStyles = TextLinkStyles(
        SpanStyle(
            color = prominentAgreements,
            fontWeight = FontWeight.Medium,
            textDecoration = TextDecoration.None,
        )
    )
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = when {
            // When centered, the text also stops filling the spare width, so the box and text sit
            // together in the middle.
            centered -> Arrangement.Center
            else -> Arrangement.Start
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole 44dp box handles the toggle, not just the 20dp checkbox, which gives a larger
        // touch target.
        Box(
            Modifier
                .size(44.dp)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = onChecked,
                )
                .semantics {
                    // The spoken label uses the visible text's prefix and separator, so labels A
                    // and B are read as the prefix followed by "A、B".
                    contentDescription = "同意" + links.joinToString("、") { it.label }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Passing null for the change callback makes the Checkbox only show the state, so taps
            // go to the box.
            Checkbox(
                checked,
                null,
                Modifier.size(20.dp),
                enabled,
            )
        }
        val text = buildAnnotatedString {
            append("同意")
            links.forEachIndexed { index, agreement ->
                if (index > 0) {
                    // A separator goes before every label except the first, giving the prefix,
                    // then 《A》、《B》.
                    append("、")
                }

                withLink(
                    LinkAnnotation.Clickable(
                        tag = agreement.label,
                        styles = linkStyles,
                        linkInteractionListener = remember(agreement) {
                            LinkInteractionListener { agreement.onOpen() }
                        },
                    )
                ) { append("《${agreement.label}》") }
            }
        }
        // With fill off, the centered text takes only its own width instead of all the remaining
        // width.
        Text(
            text,
            Modifier.weight(1f, fill = !centered),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 20.sp,
        )
    }
}
