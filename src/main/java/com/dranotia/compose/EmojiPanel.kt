/*
 * Builds an emoji picker panel and works out where an emoji ends when it is deleted.
 * SupportEmojiPanel shows one group of supportEmojis in a grid and has a row of tabs that picks
 * the group. Tapping an emoji passes it to onInsert, and the delete key calls onDelete.
 * emojiDeletionStart walks backward through UTF-16 text, using two private code-point helpers, to
 * find where the emoji that ends at a given index begins.
 */
package com.dranotia.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each inner list is one group, and a group's position here must match the position of its tab
 * label in SupportEmojiPanel.
 */
val supportEmojis = listOf(
    listOf("😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "🙂", "🙃", "😉", "😊", "😇", "🥰", "😍", "🤩", "😘", "😗", "☺️", "😚", "😙", "😋", "😛", "😜", "🤪", "😝", "🫠", "🤗", "🥲", "🫡", "🤔", "🤫", "🤐", "🤥", "😶", "😏", "😐", "😑", "😬", "🙄"),
    listOf("❤️", "🩵", "💛", "💚", "💙", "💜", "🧡", "🖤", "🤍", "🤎", "💘", "💖", "💗", "💓", "💕", "💞", "💌", "❣️", "💔", "❤️‍🔥"),
    listOf("🎉", "🎊", "✨", "⭐️", "🌟", "💫", "🔥", "⚡️", "🎈", "🎁", "🥳", "👏", "👍", "🙌", "🤝", "💪", "👊", "✊", "🤛", "🤜")
)

@Composable
fun SupportEmojiPanel(
    appearance: PwChatAppearance,
    onInsert: (String) -> Unit,
    onDelete: () -> Unit
) {
    // The selected group index is remembered across recompositions, starts at the first group, and
    // changes only when a tab is clicked.
    var selectedGroup by remember { mutableIntStateOf(0) }
    Column(modifier = Modifier.fillMaxWidth().height(220.dp)) {
        // The grid always has eight columns and takes whatever height the 220dp column leaves
        // after the tab row.
        LazyVerticalGrid(
            columns = GridCells.Fixed(8),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(10.dp)
        ) {
            items(supportEmojis[selectedGroup]) { emoji ->
                Text(
                    emoji,
                    fontSize = 24.sp,
                    modifier = Modifier.clickable { onInsert(emoji) }.padding(8.dp)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // A label's index is used directly as the group index, so these three labels must stay
            // in the same order as supportEmojis.
            listOf("笑脸", "爱心", "手势").forEachIndexed { index, label ->
                Text(
                    label,
                    color = if (selectedGroup == index) appearance.accent else appearance.secondaryText,
                    modifier = Modifier.clickable { selectedGroup = index }.padding(8.dp)
                )
            }
            Text("⌫", color = appearance.secondaryText, modifier = Modifier.clickable { onDelete() }.padding(8.dp))
        }
    }
}

/**
 * A valid surrogate pair before end moves back two units, and anything else, including a lone
 * surrogate, moves back one.
 */
private fun previousCodePointStart(text: String, end: Int): Int {
    if (end >= 2 && Character.isLowSurrogate(text[end - 1]) && Character.isHighSurrogate(text[end - 2])) {
        return end - 2
    }
    return end - 1
}

/**
 * Returns the full code point when a valid pair starts at index, and otherwise the single UTF-16
 * unit.
 */
private fun codePointAtIndex(text: String, index: Int): Int {
    if (Character.isHighSurrogate(text[index]) && index + 1 < text.length && Character.isLowSurrogate(text[index + 1])) {
        return Character.toCodePoint(text[index], text[index + 1])
    }
    return text[index].code
}

// Start index of the emoji ending at end: flag pairs, variation selectors, keycaps,
// skin tones and ZWJ-joined sequences are removed as one unit.
fun emojiDeletionStart(text: String, end: Int): Int {
    // With nothing before end, deletion starts at 0.
    if (end <= 0) return 0
    var cursor = previousCodePointStart(text, end)
    val tail = codePointAtIndex(text, cursor)

    // Two regional indicators form one flag
    if (tail in 0x1F1E6..0x1F1FF && cursor > 0) {
        val previous = previousCodePointStart(text, cursor)
        val oneWideTail = codePointAtIndex(text, previous)
        if (oneWideTail in 0x1F1E6..0x1F1FF) return previous
    }

    // Modifiers are absorbed by stepping back. At a base character the loop stops unless a
    // zero-width joiner comes just before it, in which case it jumps past the joiner and goes on.
    // For a thumbs-up with a skin tone and end 4, the tone at 2 steps back to 0, and the result is
    // 0.
    while (cursor > 0) {
        val point = codePointAtIndex(text, cursor)
        when {
            point == 0xFE0F || point == 0xFE0E || point == 0x20E3 ||
                point in 0x1F3FB..0x1F3FF -> {
                cursor = previousCodePointStart(text, cursor)
            }
            else -> {
                val beforeJoiner = previousCodePointStart(text, cursor)
                // A joiner at index 0, or no joiner at all, leaves cursor on the current base
                // character.
                if (codePointAtIndex(text, beforeJoiner) != 0x200D || beforeJoiner <= 0) break
                cursor = previousCodePointStart(text, beforeJoiner)
            }
        }
    }
    return cursor
}
