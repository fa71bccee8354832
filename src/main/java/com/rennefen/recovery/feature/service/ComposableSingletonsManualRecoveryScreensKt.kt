/*
 * Holds prebuilt Compose content lambdas for a manual recovery service screen: a header, a
 * numbered step list, section bodies, dialog text and button labels. Each value is created once
 * when the object initializes and is then reused, so callers pass the same instance into other
 * composables' slots. Only flowCardSteps is reused inside the object, by iosServiceSectionContent.
 * None of the lambdas share state, so they can be invoked in any order, and the receiver type of
 * each one decides which kind of slot it fits.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.SourceIllustration

internal object ComposableSingletonsManualRecoveryScreensKt {
    /**
     * The lambda needs a BoxWithConstraintsScope receiver because it reads maxWidth. Dividing by
     * fontScale makes larger text settings count as less room. For example, 360.dp at fontScale
     * 1.0 gives 360 ≥ 290 and shows the illustration, while 360.dp at 1.3 gives about 277 and
     * hides it.
     */
    val headerContent: @Composable BoxWithConstraintsScope.() -> Unit = {
        // The illustration is only shown when the font-scaled width leaves enough room for it.
        val showIllustration = maxWidth / LocalDensity.current.fontScale >= 290.dp
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the 12.dp gap and, when
            // shown, the 68.dp illustration. Long text therefore wraps instead of pushing the
            // illustration out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // This is a small 11.sp line in the primary colour, placed above the title with a
                // 5.dp gap.
                Text(
                    "\u7167\u7247 \u00b7 \u89c6\u9891 \u00b7 \u804a\u5929\u9644\u4ef6",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                )
                // The title is the largest text in the header, at 25.sp with a 34.sp line height.
                Text(
                    "\u7167\u7247\u89c6\u9891\u6062\u590d\u670d\u52a1",
                    fontSize = 25.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 34.sp,
                )
            }
            // When the illustration is skipped, nothing else sits in the row, so the weighted
            // column takes the full width.
            if (showIllustration) {
                SourceIllustration(true, Modifier.size(68.dp))
            }
        }
    }

    /**
     * Each pair holds a title and a body. forEachIndexed destructures each pair and supplies the
     * zero-based index used for the badge. Adding or removing pairs changes the number of steps
     * with no other edits.
     */
    val flowCardSteps: @Composable ColumnScope.() -> Unit = {
        listOf(
            "\u9009\u62e9\u6062\u590d\u9879\u76ee" to
                "\u786e\u8ba4\u9700\u8981\u6062\u590d\u7684\u5185\u5bb9\uff0c\u8865\u5145\u4e22\u5931\u65f6\u95f4\u4e0e\u5907\u4efd\u60c5\u51b5\u3002",
            "\u786e\u8ba4\u6761\u4ef6" to
                "\u5148\u54a8\u8be2\u7535\u8111\u3001\u8f6f\u4ef6\u4e0e\u5907\u4efd\u8981\u6c42\uff0c\u518d\u9009\u62e9\u6240\u9700\u670d\u52a1\u3002",
            "\u7535\u8111\u7aef\u64cd\u4f5c" to
                "\u6309\u6559\u7a0b\u81ea\u884c\u64cd\u4f5c\uff0c\u6216\u7531\u5de5\u4f5c\u4eba\u5458\u8fdc\u7a0b\u534f\u52a9\u64cd\u4f5c\u7535\u8111\u3002",
        ).forEachIndexed { index, (title, body) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // padding comes before size, so the badge is a 25.dp square with a 1.dp unfilled
                // gap above it. Because the row aligns to Top, this moves the badge 1.dp below the
                // row's top edge.
                Box(
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .size(25.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // index + 1 turns the zero-based indices 0, 1 and 2 into the labels 1, 2 and
                    // 3.
                    Text(
                        (index + 1).toString(),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                }
                // As in the header, weight(1f) makes this column take the width left beside the
                // 25.dp badge, so title and body wrap within it.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
                    // The body is set below the 14.sp title in a smaller 12.sp size and the
                    // onSurfaceVariant colour.
                    Text(
                        body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }

    /**
     * Passing flowCardSteps as FlowCard's content means the step list is defined once, so any edit
     * to it appears here too.
     */
    val iosServiceSectionContent: @Composable ColumnScope.() -> Unit = {
        FlowCard(content = flowCardSteps)
    }

    /**
     * The RowScope receiver matches slots typed as RowScope content, such as a material3 Button's.
     * With no size given, the Text takes its style from the enclosing slot.
     */
    val reloadDraftButtonText: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u8bfb\u53d6\u8349\u7a3f")
    }

    val supplementNoteLabel: @Composable () -> Unit = {
        Text("\u8865\u5145\u8bf4\u660e\uff08\u9009\u586b\uff09")
    }

    /**
     * This lambda has the same receiverless shape as supplementNoteLabel, so it fits the same kind
     * of slot.
     */
    val supplementExampleText: @Composable () -> Unit = {
        Text("\u4f8b\u5982\uff1a\u66f4\u6362\u624b\u673a\u540e\u53d1\u73b0\u90e8\u5206\u5fae\u4fe1\u7167\u7247\u6253\u4e0d\u5f00\u3002")
    }

    val consultServiceButtonText: @Composable RowScope.() -> Unit = {
        Text("\u5148\u54a8\u8be2\u5ba2\u670d")
    }

    val copySummaryButtonText: @Composable RowScope.() -> Unit = {
        Text("\u590d\u5236\u9700\u6c42\u6458\u8981")
    }

    val clearDraftButtonText: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7a7a\u672c\u673a\u8349\u7a3f")
    }

    /**
     * It follows the same RowScope label pattern as the other button texts. The action tied to it
     * is set wherever it is used.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5")
    }

    /**
     * The heading, body and Caption stack in the caller's Column. The heading sets only its
     * weight, so its size comes from the ambient text style.
     */
    val membershipUsageContent: @Composable ColumnScope.() -> Unit = {
        Text("\u4f1a\u5458\u670d\u52a1\u4f7f\u7528\u8bf4\u660e", fontWeight = FontWeight.SemiBold)
        Text(
            "\u8d2d\u4e70\u6062\u590d\u670d\u52a1\u540e\uff0c\u8bf7\u4e3b\u52a8\u8054\u7cfb\u5ba2\u670d\uff0c\u53d1\u9001\u9700\u6c42\u6458\u8981\u548c\u652f\u4ed8\u8ba2\u5355\u4fe1\u606f\u3002\u5ba2\u670d\u4f1a\u7ed3\u5408\u4f60\u7684\u8bbe\u5907\u3001\u5907\u4efd\u548c\u73b0\u6709\u6587\u4ef6\u56de\u590d\u5904\u7406\u5efa\u8bae\u3002",
            fontSize = 13.sp,
            lineHeight = 24.sp,
        )
        Caption("\u53ef\u80fd\u9700\u8981\u7535\u8111\u914d\u5408\u6216\u5df2\u6709\u5907\u4efd\u3002\u4f1a\u5458\u8d39\u7528\u5305\u542b\u4eba\u5de5\u534f\u52a9\uff0c\u627e\u56de\u7ed3\u679c\u4ee5\u5b9e\u9645\u6570\u636e\u60c5\u51b5\u4e3a\u51c6\u3002")
    }

    /**
     * This label differs from clearDraftButtonText only in its text and uses the same RowScope
     * shape.
     */
    val clearButtonText: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7a7a")
    }

    /**
     * This is a single Text with no explicit style, so its font and colour come from
     * LocalTextStyle and LocalContentColor of the enclosing container.
     */
    val recoveryDialogBody: @Composable ColumnScope.() -> Unit = {
        Text("\u4ec5\u6e05\u7a7a\u8fd9\u53f0\u8bbe\u5907\u4fdd\u5b58\u7684\u6062\u590d\u9700\u6c42\uff0c\u4e0d\u5f71\u54cd\u5df2\u7ecf\u53d1\u9001\u7684\u5ba2\u670d\u6d88\u606f\u6216\u652f\u4ed8\u8ba2\u5355\u3002")
    }

    /**
     * The second string packs several lines, separated by \n, into one Text. Their spacing comes
     * from the 28.sp lineHeight rather than from separate composables or an Arrangement.
     */
    val serviceIncludesContent: @Composable ColumnScope.() -> Unit = {
        Text("\u670d\u52a1\u5305\u542b\u4ec0\u4e48", fontWeight = FontWeight.SemiBold)
        Text(
            "\u00b7 \u6839\u636e\u4e22\u5931\u7ecf\u8fc7\uff0c\u6838\u5bf9\u8bbe\u5907\u3001\u8f6f\u4ef6\u4e0e\u5907\u4efd\u6761\u4ef6\n\u00b7 \u81ea\u52a9\u670d\u52a1\u63d0\u4f9b\u7535\u8111\u7aef\u56fe\u6587\u6559\u7a0b\u548c\u8f6f\u4ef6\u64cd\u4f5c\u6307\u5bfc\n\u00b7 \u5de5\u7a0b\u5e08\u670d\u52a1\u6309\u7ea6\u63d0\u4f9b\u8fdc\u7a0b\u7535\u8111\u64cd\u4f5c\u534f\u52a9\n\u00b7 \u4e0d\u4fdd\u8bc1\u6062\u590d\u6307\u5b9a\u5185\u5bb9\uff0c\u64cd\u4f5c\u524d\u8bf7\u4fdd\u7559\u539f\u6587\u4ef6\u4e0e\u5907\u4efd",
            fontSize = 14.sp,
            lineHeight = 28.sp,
        )
    }

    /**
     * The two body paragraphs share the 13.sp/24.sp style used in membershipUsageContent and are
     * followed by a Caption. Any gap between these items is left to the caller's Column, since no
     * spacing is set here.
     */
    val serviceDescriptionContent: @Composable ColumnScope.() -> Unit = {
        Text("\u670d\u52a1\u8bf4\u660e", fontWeight = FontWeight.SemiBold)
        Text(
            "\u4eba\u5de5\u534f\u52a9\u4e0d\u80fd\u7ed5\u8fc7 iOS \u7cfb\u7edf\u6743\u9650\u3002\u5df2\u6c38\u4e45\u5220\u9664\u3001\u88ab\u8986\u76d6\u6216\u6ca1\u6709\u53ef\u7528\u5907\u4efd\u7684\u6570\u636e\uff0c\u53ef\u80fd\u65e0\u6cd5\u627e\u56de\u3002\u804a\u5929\u8bb0\u5f55\u3001\u6587\u6863\u7b49\u9879\u76ee\u9700\u5148\u786e\u8ba4\u5904\u7406\u6761\u4ef6\u3002",
            fontSize = 13.sp,
            lineHeight = 24.sp,
        )
        Text(
            "\u4e0d\u786e\u5b9a\u662f\u5426\u9002\u7528\u65f6\uff0c\u5efa\u8bae\u5148\u54a8\u8be2\u5ba2\u670d\uff0c\u518d\u51b3\u5b9a\u662f\u5426\u5f00\u901a\u3002\u4ed8\u6b3e\u540e\u7684\u670d\u52a1\u4e0e\u9000\u6b3e\u89c4\u5219\uff0c\u8bf7\u9605\u8bfb\u4f1a\u5458\u670d\u52a1\u534f\u8bae\u3002",
            fontSize = 13.sp,
            lineHeight = 24.sp,
        )
        Caption("\u4ed8\u6b3e\u65f6\u521b\u5efa\u672c\u673a\u670d\u52a1\u8d26\u53f7\u7528\u4e8e\u5173\u8054\u8ba2\u5355\u3002\u8bf7\u4fdd\u7559\u8d26\u53f7\u7f16\u53f7\u548c\u652f\u4ed8\u51ed\u8bc1\uff1b\u6362\u673a\u6216\u5378\u8f7d\u540e\u65e0\u6cd5\u81ea\u52a8\u8bc6\u522b\u65f6\uff0c\u53ef\u8054\u7cfb\u5ba2\u670d\u6838\u5bf9\u3002")
    }
}
