/*
 * Shows one legal document chosen by `type`, inside a top bar and a width-capped column. The
 * screen asks `container.legal` for the document's state on every recomposition. Configured
 * content becomes a lazy list: a header with title and metadata, the selectable body, one item per
 * section, an optional web-version button and a trailing error line. Any other state shows its
 * reason or message as an error status. Link taps from the sections and the button all go through
 * `openLegalLink` and share one `opening` flag and one `message` state, both remembered here.
 */
package com.rennefen.recovery.feature.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.support.ContentState
import com.rennefen.recovery.core.support.LegalContent
import com.rennefen.recovery.core.support.LegalDocumentLink
import com.rennefen.recovery.core.support.LegalMetadataField
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.core.support.RecoveryLegalDocuments
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.RecoveryTopBar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LegalScreen(
    type: LegalType,
    container: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Coroutines launched for external link opens run in this composition-bound scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A single in-flight flag shared by every link on the screen; while it is true the web-version
    // button is disabled and further external opens are ignored.
    val opening = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    Column(modifier.widthIn(max = 760.dp).fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            RecoveryTopBar(
                title = "协议详情",
                onBack = onBack,
            )
        }
        // Nothing is remembered around this call, so the content state is fetched again on each
        // recomposition, for example whenever `opening` or `message` changes.
        when (val state = container.legal.content(type)) {
            is ContentState.Configured -> {
                val content = state.value
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    item { LegalDocumentHeader(content) }
                    item {
                        SelectionContainer {
                            Text(
                                text = content.body,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp,
                                lineHeight = 25.sp,
                            )
                        }
                    }
                    // Only the index is used; the section composable receives the whole list
                    // together with that index.
                    itemsIndexed(content.sections) { index, _ ->
                        LegalSection(content.sections, index, content, container, scope, opening, message)
                    }
                    val url = content.url
                    // The button appears only when the content carries a URL. It routes through
                    // `openLegalLink`, so a URL that maps to an in-app document navigates instead
                    // of leaving the app.
                    if (url != null) item {
                        TextButton(
                            onClick = {
                                openLegalLink(
                                    container = container,
                                    scope = scope,
                                    opening = opening,
                                    message = message,
                                    link = LegalDocumentLink("网页版本", url),
                                )
                            },
                            enabled = !opening.value,
                        ) {
                            legalScreenButtonLabel()
                        }
                    }
                    // Once a failed open sets `message`, an error item is appended as the last row
                    // of the list.
                    message.value?.let { item { InlineStatus(it, error = true) } }
                }
            }

            is ContentState.NotConfigured -> InlineStatus(
                text = state.reason,
                modifier = Modifier.padding(20.dp),
                error = true,
            )

            is ContentState.Failed -> InlineStatus(
                text = state.message,
                modifier = Modifier.padding(20.dp),
                error = true,
            )
        }
    }
}

/**
 * Decides between in-app navigation and an external open. External opens are asynchronous and
 * guarded by `opening`; failures are reported through `message` with one fixed text.
 */
internal fun openLegalLink(
    container: AppContainer,
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    message: MutableState<String?>,
    link: com.rennefen.recovery.core.support.LegalDocumentLink,
) {
    // A non-null type means the link names a document the app can show itself. Navigation is not
    // gated by `opening`, so it proceeds even while an external open is running.
    val internalType = RecoveryLegalDocuments.typeForFile(link.url)
    if (internalType != null) {
        container.controller.navigate(AppRoute.Legal(internalType))
        return
    }
    // The check and the set both run on the calling thread before launch, so a second tap during
    // an open returns here without starting another coroutine.
    if (opening.value) return
    opening.value = true
    scope.launch {
        try {
            val result = container.externalLinks.open(link.url)
            // Any result other than `Success` is treated as failure and shown with the same text
            // as a thrown exception.
            if (result !is PlatformResult.Success) {
                message.value = "暂时无法打开链接，请稍后重试"
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            message.value = "暂时无法打开链接，请稍后重试"
        } finally {
            // Runs after success, failure or cancellation, so the button is always re-enabled and
            // later taps are accepted.
            opening.value = false
        }
    }
}

// One document section as a list item; its body is LegalItemContent.
@Composable
private fun LazyItemScope.LegalSection(
    sections: List<com.rennefen.recovery.core.support.LegalSection>,
    index: Int,
    content: LegalContent,
    container: AppContainer,
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // `LegalItemContent(...)` returns something that is invoked here with this item scope and the
    // section index.
    LegalItemContent(sections, content, container, scope, opening, message)(this, index)
}

/**
 * Lays out the centred title and the metadata fields between two dividers, all selectable. Each
 * field is shown either as a side-by-side label and value or as the label stacked over the value.
 * Side by side is used only if the value keeps at least 140dp. Example at font scale 1.0: with a
 * 320dp width, 320 − 68 − 12 = 240dp, so rows are used. With a 200dp width, 200 − 68 − 12 = 120dp,
 * which is under 140dp, so fields stack. At scale 1.5 the label becomes 102dp, which raises the
 * cut-over width from 220dp to 254dp.
 */
@Composable
private fun LegalDocumentHeader(content: LegalContent) {
    SelectionContainer {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = content.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val minValueWidth = 140.dp
                val labelWidth = 68.dp * LocalDensity.current.fontScale
                val horizontalRowWidth = maxWidth - labelWidth - 12.dp
                val stacked = horizontalRowWidth < minValueWidth
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    content.metadata.forEach { field ->
                        if (stacked) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            LegalMetadataLabel(field)
                            LegalMetadataValue(field)
                        } else Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The label gets the same fixed width in every row so values line up
                            // in one column; the value takes the rest and wraps within it.
                            LegalMetadataLabel(field, Modifier.width(labelWidth))
                            LegalMetadataValue(field, Modifier.weight(1f))
                        }
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * Label text in the muted variant colour, sized to match the value so stacked pairs share one line
 * height.
 */
@Composable
private fun LegalMetadataLabel(field: LegalMetadataField, modifier: Modifier = Modifier) {
    Text(
        text = field.label,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        lineHeight = 21.sp,
    )
}

/**
 * Value text in the main surface colour. In row layout the caller passes `weight(1f)` so long
 * values wrap instead of overflowing.
 */
@Composable
private fun LegalMetadataValue(field: LegalMetadataField, modifier: Modifier = Modifier) {
    Text(
        text = field.value,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 13.sp,
        lineHeight = 21.sp,
    )
}
