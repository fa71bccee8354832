/*
 * Holds fixed Compose content lambdas whose strings are stored as Unicode escapes, each emitting a
 * single Text with a constant string. Because they are vals on an object, each lambda is created
 * once and the same instance is handed to every caller, instead of a new lambda being allocated on
 * each composition. The RowScope receivers match Row-style content slots such as Material3 button
 * content, and the ColumnScope receivers match Column-style slots.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Internal composable lambdas for [LocalMediaToolsScreen].
 */
internal object ComposableSingletonsLocalMediaToolsScreen {

    /**
     * The RowScope receiver only sets where this lambda can be passed; the Text inside uses
     * nothing from the scope, so alignment and weight come from the caller.
     */
    internal val textButtonContinueAdjust: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "\u7ee7\u7eed\u8c03\u6574",
            )
        }

    internal val textButtonViewCopy: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "\u67e5\u770b\u5df2\u751f\u6210\u7684\u526f\u672c",
            )
        }

    internal val textButtonRetryPreview: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "\u91cd\u8bd5\u9884\u89c8",
            )
        }

    /**
     * The ColumnScope receiver makes this callable only inside a Column-scoped block, unlike the
     * button lambdas; the whole note is one unstyled Text, so wrapping is left to the caller's
     * width.
     */
    internal val columnUnsavedCopyNote: @Composable (ColumnScope.() -> Unit) =
        {
            Text(
                text = "\u5f53\u524d\u526f\u672c\u5c1a\u672a\u4fdd\u5b58\u3002\u9009\u5b9a\u65b0\u6587\u4ef6\u540e\u5c06\u6e05\u7406\u8fd9\u4efd\u4e34\u65f6\u526f\u672c\u3002",
            )
        }

    internal val columnCleanupNote: @Composable (ColumnScope.() -> Unit) =
        {
            Text(
                text = "\u6e05\u7406\u672c\u5de5\u5177\u4e2d\u7684\u4e34\u65f6\u6587\u4ef6\u3002\u539f\u6587\u4ef6\u548c\u5df2\u4fdd\u5b58\u7684\u526f\u672c\u4f1a\u4fdd\u7559\u3002",
            )
        }

    internal val columnKeptCopiesNote: @Composable (ColumnScope.() -> Unit) =
        {
            Text(
                text = "\u5df2\u9009\u6587\u4ef6\u548c\u6b64\u524d\u751f\u6210\u7684\u526f\u672c\u4f1a\u4fdd\u7559\u5728\u5de5\u5177\u4e2d\u3002",
            )
        }

    internal val textButtonChange: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "\u66f4\u6362",
            )
        }

    internal val textButtonCancel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "\u53d6\u6d88\u64cd\u4f5c",
            )
        }

    /**
     * This lambda has no receiver, the shape Material3 text fields take for their label parameter,
     * so it can be passed there directly.
     */
    internal val preciseTimeLabel: @Composable (() -> Unit) =
        {
            Text(
                text = "\u7cbe\u786e\u65f6\u95f4\uff08\u79d2\uff09",
            )
        }
}
