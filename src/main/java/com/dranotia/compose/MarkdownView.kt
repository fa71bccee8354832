/*
 * Turns chat message text into Compose UI. markdownBlocks splits the text into code, heading,
 * quote and paragraph blocks, and SupportMarkdown renders each block inside one selectable column.
 * Paragraph and quote text goes through inlineMarkdown, which builds an AnnotatedString whose link
 * spans call openUrl. A fenced block in a card language becomes a SupportCard when the appearance
 * enables structured cards and the body parses as a JSON object. A card's action entries call
 * action with their uri.
 */
package com.dranotia.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Scans line by line, using a null language to mean "outside a fence". For example, the lines
 * "```kotlin", "val x" and "```" produce one code block with text "val x" and language "kotlin".
 * Outside fences, each non-blank line becomes its own block, so consecutive paragraph lines are
 * never merged and blank lines are dropped.
 */
fun markdownBlocks(content: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    var language: String? = null
    val code = StringBuilder()
    for (line in content.lines()) {
        // Fence lines are never emitted. Inside a fence, any line starting with three backticks
        // closes it, whatever follows the backticks.
        if (line.startsWith("```")) {
            val oldLanguage = language
            if (oldLanguage == null) {
                // A bare fence gives an empty but non-null language, which still marks the fence
                // as open.
                language = line.removePrefix("```").trim()
                // Clears text left over from the previous code block.
                code.clear()
            } else {
                // trimEnd removes the newline appended after the last captured line.
                blocks += MarkdownBlock("code", code.toString().trimEnd(), oldLanguage)
                language = null
            }
            continue
        }
        // Inside a fence, lines are kept verbatim, blank ones included.
        if (language != null) {
            code.append(line).append('\n')
        } else if (line.isNotBlank()) {
            blocks += MarkdownBlock(
                when {
                    // Only the first character is checked, so "#tag" counts as a heading. A quote
                    // needs "> " with the space, so ">x" stays a paragraph.
                    line.startsWith('#') -> "heading"
                    line.startsWith("> ") -> "quote"
                    else -> "paragraph"
                },
                line,
            )
        }
    }
    // An unterminated fence still yields a code block holding everything after it.
    if (language != null) blocks += MarkdownBlock("code", code.toString().trimEnd(), language)
    return blocks
}

/**
 * The language is lowercased before the set lookup, so "Widget" matches as well.
 */
fun isSupportCardLanguage(language: String): Boolean =
    language.lowercase() in setOf("pw-widget", "", "widget")

/**
 * Walks the regex matches left to right. Text between matches is copied unchanged, and each match
 * is rendered according to which group is set: groups 1 and 2 give a labelled link, group 3 bold
 * text, group 5 a bare URL, and otherwise group 4 monospace text in the link colour. cursor marks
 * the end of the last consumed match.
 */
fun inlineMarkdown(
    value: String,
    linkColor: Color,
    openLink: (String) -> Unit = {},
): AnnotatedString = buildAnnotatedString {
    var cursor = 0
    val pattern = Regex("")
    pattern.findAll(value).forEach { match ->
        // A pattern without the five groups (the blanked one) leaves the text plain.
        if (match.groups.size < 6) return@forEach
        append(value.substring(cursor, match.range.first))
        if (match.groups[1] != null) {
            // Group 1 is the visible label and group 2 is the link target.
            appendLink(openLink, linkColor, match.groupValues[2], match.groupValues[1])
        } else if (match.groups[3] != null) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(match.groupValues[3]) }
        } else if (match.groups[5] != null) {
            // Only the trimmed part is clickable. Whatever trimEnd removed is appended afterwards
            // as plain text, so it stays visible.
            val bareUrl = match.groupValues[5].trimEnd(*charArrayOf())
            appendLink(openLink, linkColor, bareUrl, bareUrl)
            append(match.groupValues[5].removePrefix(bareUrl))
        } else {
            withStyle(SpanStyle(color = linkColor, fontFamily = FontFamily.Monospace)) { append(match.groupValues[4]) }
        }
        // range.last is inclusive, hence the +1.
        cursor = match.range.last + 1
    }
    append(value.substring(cursor))
}

/**
 * Wraps the label in both a "link" string annotation and a clickable LinkAnnotation with the same
 * tag. The two pops close them in reverse order of pushing. The listener reads the tag from the
 * clicked annotation and falls back to the captured tag.
 */
private fun AnnotatedString.Builder.appendLink(
    openLink: (String) -> Unit,
    color: Color,
    tag: String,
    label: String,
) {
    pushStringAnnotation("link", tag)
    pushLink(
        LinkAnnotation.Clickable(
            tag = tag,
            linkInteractionListener = { openLink((it as? LinkAnnotation.Clickable)?.tag ?: tag) },
        ),
    )
    withStyle(SpanStyle(color = color)) { append(label) }
    pop()
    pop()
}

/**
 * Because everything sits inside a SelectionContainer, all the text is selectable. Quotes share
 * the paragraph branch and only lose their "> " prefix, with no separate styling.
 */
@Composable
fun SupportMarkdown(
    content: String,
    appearance: PwChatAppearance,
    openUrl: (String) -> Unit,
    action: (String) -> Unit,
) {
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        markdownBlocks(content).forEach { block ->
            when {
                block.kind == "code" && isSupportCardLanguage(block.language) && appearance.capabilities.structuredCards -> {
                    // runCatching covers both malformed JSON and valid JSON that is not an object,
                    // since jsonObject throws for arrays and primitives. Either case falls back to
                    // showing the raw code.
                    val card = runCatching { Json.parseToJsonElement(block.text).jsonObject }.getOrNull()
                    if (card == null) CodeBlock(block.text, appearance) else SupportCard(card, appearance, action)
                }

                block.kind == "code" -> CodeBlock(block.text, appearance)
                // Heading text bypasses inlineMarkdown, so link or bold syntax inside a heading
                // shows as written.
                block.kind == "heading" -> Text(
                    block.text.trimStart(*charArrayOf()),
                    color = appearance.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                else -> Text(
                    inlineMarkdown(block.text.removePrefix("> "), appearance.accent, openUrl),
                    color = appearance.text,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
            }
        }
        }
    }
}

/**
 * Renders code as full-width monospace text on the appearance background, with no inline
 * formatting.
 */
@Composable
private fun CodeBlock(value: String, appearance: PwChatAppearance) {
    Text(
        value,
        modifier = Modifier.fillMaxWidth().background(appearance.background).padding(10.dp),
        color = appearance.secondaryText,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * Draws a header row with the title and an optional status, then a body chosen by "type". Orders
 * list items and a total, logistics cards list tracks, and any other type shows rows as two-column
 * pairs or a fixed notice. Action entries with a uri follow. Non-object elements are skipped, and
 * missing fields read as empty strings.
 */
@Composable
fun SupportCard(card: JsonObject, appearance: PwChatAppearance, action: (String) -> Unit) {
    val type = card.string("type")
    Column(
        modifier = Modifier.fillMaxWidth().background(appearance.background).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                card.string("title").ifBlank {
                    when (type) {
                        "order" -> ""
                        "logistics" -> ""
                        else -> ""
                    }
                },
                color = appearance.accent,
                fontWeight = FontWeight.SemiBold,
            )
            card.string("status").takeIf { it.isNotBlank() }?.let {
                Text(it, color = appearance.secondaryText, fontSize = 11.sp)
            }
        }
        when (type) {
            "order" -> {
                (card["items"] as? JsonArray)?.forEach { element ->
                    val item = element as? JsonObject ?: return@forEach
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            item.string("name") + item.string("qty").takeIf { it.isNotBlank() }?.let { "$it" }.orEmpty(),
                            modifier = Modifier.weight(1f),
                            color = appearance.text,
                            fontSize = 13.sp,
                        )
                        Text(item.string("price"), color = appearance.secondaryText, fontSize = 13.sp)
                    }
                }
                card.string("total").takeIf { it.isNotBlank() }?.let {
                    Text("$it", color = appearance.accent, fontWeight = FontWeight.SemiBold)
                }
            }

            "logistics" -> (card["tracks"] as? JsonArray)?.forEach { element ->
                val item = element as? JsonObject ?: return@forEach
                Column {
                    Text(item.string("time"), color = appearance.secondaryText, fontSize = 11.sp)
                    Text(item.string("desc"), color = appearance.text, fontSize = 13.sp)
                }
            }

            else -> if (card["rows"] is JsonArray) {
                (card["rows"] as JsonArray).forEach { element ->
                    val item = element as? JsonObject ?: return@forEach
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each row is two equal-weight columns: the left one in secondary colour,
                        // the right one in the main text colour.
                        Text(item.string(""), modifier = Modifier.weight(1f), color = appearance.secondaryText, fontSize = 13.sp)
                        Text(item.string(""), modifier = Modifier.weight(1f), color = appearance.text, fontSize = 13.sp)
                    }
                }
            } else {
                Text("暂不支持的卡片内容", color = appearance.secondaryText, fontSize = 13.sp)
            }
        }
        (card["actions"] as? JsonArray)?.forEach { element ->
            val item = element as? JsonObject ?: return@forEach
            // An action without a uri is left out entirely rather than shown disabled.
            val uri = item.string("uri").takeIf { it.isNotBlank() } ?: return@forEach
            Text(
                item.string("label").ifBlank { "" },
                modifier = Modifier.clickable(onClick = remember(action, uri) { { action(uri) } }).padding(vertical = 6.dp),
                color = appearance.accent,
            )
        }
    }
}

// Content of a primitive field, or an empty string when the field is missing or not a primitive.
private fun JsonObject.string(key: String): String = (get(key) as? JsonPrimitive)?.content.orEmpty()
