/*
 * Handles pointer input by listening for taps and passing the captured focus manager, optional
 * keyboard controller and both panel states to dismissInput.
 */
package com.dranotia.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class TapDismissHandler(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val emojiPanel: MutableState<Boolean>,
    private val morePanel: MutableState<Boolean>,
) : PointerInputEventHandler {
    // A tap closes the keyboard and any open input panel.
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures suspends and keeps listening until the pointer input scope is
        // cancelled, so one invocation handles every tap.
        detectTapGestures(onTap = { dismissInput(focus, keyboard, emojiPanel, morePanel) })
    }
}
