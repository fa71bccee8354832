/*
 * Gates an action behind agreement to a list of linked documents. The composable returns a click
 * handler that runs onContinue at once when accepted is true, and otherwise opens a dialog that
 * lists the documents. One saveable boolean is shared by that handler, the dialog's dismiss
 * callback, and the Accept and Decline buttons. Accepting closes the dialog, then calls
 * onAcceptedChange, then onContinue, in that order.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rennefen.recovery.app.LocalPageActive

/**
 * The caller owns accepted. onAcceptedChange takes no argument and is called only from the accept
 * button, just before onContinue. When enabled is false, both the returned handler and the accept
 * button do nothing.
 */
@Composable
fun rememberAgreementAction(
    accepted: Boolean,
    onAcceptedChange: () -> Unit,
    links: List<AgreementLink>,
    actionLabel: String,
    enabled: Boolean = true,
    resetToken: Any? = Unit,
    explanation: String? = null,
    onContinue: () -> Unit,
): () -> Unit {
    // Saved across recreation so an open dialog survives rotation; a new resetToken starts it hidden
    // again.
    val showDialog = rememberSaveable(resetToken) { mutableStateOf(false) }
    // The dialog is drawn only while the saved flag and LocalPageActive are both true. If the page
    // goes inactive, the flag stays set, so the dialog shows again when the page is active. A back
    // press or an outside tap clears the flag. Turning off the platform width lets the Surface's
    // 340dp cap decide the width.
    if (showDialog.value && LocalPageActive.current) Dialog(onDismissRequest = remember(showDialog) { { showDialog.value = false } }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // BoxWithConstraints supplies maxHeight, the space left after system bars, the keyboard
        // and the 28dp margin. The Surface below is capped to that height.
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(28.dp), Alignment.Center) {
            Surface(
                Modifier
                    .widthIn(max = 340.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .semantics { paneTitle = "需要同意协议" },
                RoundedCornerShape(22.dp),
                MaterialTheme.colorScheme.surface,
            ) {
                Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("需要同意协议", Modifier.fillMaxWidth(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 26.sp)
                    val linkStyles = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium))
                    // Each label becomes a clickable span that calls link.onOpen. With links A, B
                    // and C, the list reads 《A》、《B》和《C》, with "和" only before the last one. A
                    // single link gets no separator. An empty list leaves only the prefix and the
                    // full stop.
                    val text = buildAnnotatedString {
                        append("${actionLabel}前，请阅读并同意")
                        links.forEachIndexed { index, link ->
                            if (index > 0) append(if (index == links.lastIndex) "和" else "、")
                            // The listener is remembered per link, so it is rebuilt only when that
                            // link object changes.
                            withLink(LinkAnnotation.Clickable(link.label, linkStyles, remember(link) { LinkInteractionListener { link.onOpen() } })) {
                                append("《${link.label}》")
                            }
                        }
                        append("。")
                        // The optional explanation follows a blank line, inside the same
                        // scrollable text.
                        if (explanation != null) { append("\n\n"); append(explanation) }
                    }
                    // weight(1f, fill = false) lets this body shrink and scroll once the dialog
                    // reaches maxHeight, which keeps the title and buttons on screen. Short text
                    // still takes only its own height.
                    Text(text, Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 24.sp)
                    // Large font scales stack the buttons vertically
                    if (LocalDensity.current.fontScale >= 1.4f) {
                        // When stacked, accept comes first, on top.
                        Column(Modifier.fillMaxWidth()) {
                            Accept(showDialog, enabled, onAcceptedChange, onContinue, Modifier.fillMaxWidth())
                            Decline(showDialog, Modifier.fillMaxWidth())
                        }
                    } else {
                        // Side by side, decline is on the left. Accept gets 1.3 of 2.3 parts of
                        // the width left after the 10dp gap.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Decline(showDialog, Modifier.weight(1f))
                            Accept(showDialog, enabled, onAcceptedChange, onContinue, Modifier.weight(1.3f))
                        }
                    }
                }
            }
        }
    }
    // Continues directly when already agreed, otherwise asks for agreement first
    return remember(enabled, accepted, onContinue, showDialog) {
        {
            // The remember keys include enabled, accepted and onContinue, so the handler never
            // acts on a stale value. With accepted already true, no dialog appears.
            if (enabled) {
                if (accepted) onContinue() else showDialog.value = true
            }
        }
    }
}

/**
 * The accept button is built once for each layout branch.
 */
@Composable
private fun Accept(showDialog: MutableState<Boolean>, enabled: Boolean, onAgree: () -> Unit, onContinue: () -> Unit, modifier: Modifier) = Button(remember(showDialog, enabled, onAgree, onContinue) { {
    // The handler rechecks the flag, so a repeat tap after the dialog has closed does nothing.
    // onAgree and onContinue therefore run once per dialog opening.
    if (showDialog.value && enabled) {
        showDialog.value = false
        onAgree()
        onContinue()
    }
} }, modifier.heightIn(min = 46.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(12.dp, 12.dp)) {
    // The 21sp line height over 14sp text is a 1.5 ratio, and the decline label uses the same pair.
    Text(
        "同意并继续",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 21.sp
    )
}

/**
 * Decline only clears the flag. It leaves accepted unchanged and skips onContinue, so the next
 * call of the returned action opens the dialog again.
 */
@Composable private fun Decline(showDialog: MutableState<Boolean>, modifier: Modifier) = TextButton(remember(showDialog) { { showDialog.value = false } }, modifier.heightIn(min = 46.dp), contentPadding = PaddingValues(8.dp, 12.dp)) {
    // Takes onSurfaceVariant from the active color scheme and drops SemiBold, so declining reads
    // as the quieter choice.
    Text(
        "暂不同意",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        lineHeight = 21.sp
    )
}
