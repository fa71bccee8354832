/*
 * Renders one legal section as a lazy-list item: a selectable title, then each paragraph as its
 * own selectable text, then a text button for each link. The class keeps the lists, container,
 * coroutine scope and two shared states, so a caller only needs to pass an index. Each link click
 * hands all of these to openLegalLink.
 */
package com.rennefen.recovery.feature.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.support.LegalContent
import com.rennefen.recovery.core.support.LegalSection

import kotlinx.coroutines.CoroutineScope

/**
 * opening and message are MutableState held outside this class; opening is read here to disable
 * the link buttons, and both are passed to openLegalLink unchanged.
 */
class LegalItemContent(
    private val items: List<LegalSection>,
    private val content: LegalContent,
    private val container: AppContainer,
    private val coroutineScope: CoroutineScope,
    private val opening: MutableState<Boolean>,
    private val message: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0..items.lastIndex, because List access throws for any other value.
        val section = items[index]
        // The 12.dp spacing sits between the title, each paragraph, each link button and the
        // divider.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each block of text gets its own SelectionContainer, so its text can be selected and
            // copied.
            SelectionContainer {
                Text(section.title, fontSize = 17.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
            }
            section.paragraphs.forEach { paragraph ->
                SelectionContainer {
                    Text(
                        paragraph,
                        fontSize = 14.sp,
                        lineHeight = 25.sp,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
            // Reading opening.value makes each button recompose when the flag changes; while it is
            // true, every link button that reads the same state is disabled.
            section.links.forEach { link ->
                TextButton(
                    onClick = {
                        openLegalLink(container, coroutineScope, opening, message, link)
                    },
                    enabled = !opening.value
                ) {
                    Text(link.label, fontSize = 14.sp, lineHeight = 22.sp)
                }
            }
            // Sections are separated by a divider; none follows the last one.
            if (index < content.sections.lastIndex) {
                HorizontalDivider(modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}
