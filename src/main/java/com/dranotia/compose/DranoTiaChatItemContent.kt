/*
 * Builds one row of the chat message list from a message chosen by index, together with the
 * handler objects for that row's image, link, voice, copy, retry and dismiss gestures. The class
 * holds screen-wide values and state holders supplied once, and every row reads from them. Content
 * runs inside a LazyItemScope, caches each handler with remember, reads the current voice state,
 * and passes all of it to SupportMessageBubble.
 */
package com.dranotia.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.UriHandler

/**
 * One instance serves every row, so items must hold an entry for each index that Content is called
 * with.
 */
internal class DranoTiaChatItemContent(
    private val items: List<SupportMessage>,
    private val server: String,
    private val appearance: PwChatAppearance,
    private val viewModel: CustomerSupportViewModel,
    private val active: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val state: State<CustomerSupportUiState>,
    private val imagePreview: MutableState<SupportImagePreview?>,
    private val uriHandler: UriHandler,
    private val voiceController: SupportVoiceController?,
    private val clipboard: ClipboardManager,
    private val permissionPending: Boolean,
    private val emojiPanel: MutableState<Boolean>,
    private val morePanel: MutableState<Boolean>,
    private val actionNotice: MutableState<String?>,
    private val resumed: MutableState<Boolean>,
    private val voiceState: State<SupportVoiceState>,
) {
    // Item content of the chat message list.
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // items[index] throws if index is outside 0 until items.size, so the list and the item
        // count must stay in step.
        val message = items[index]
        val server = server
        val appearance = appearance
        val imageRepository = viewModel.images
        // The handler is cached across recompositions and rebuilt only when a listed key changes;
        // for example, a change of active from true to false yields a new PreviewImageAction. The
        // result is passed to the bubble as onOpenImage.
        val sendMessage = remember(
            active,
            focus,
            keyboard,
            state,
            server,
            appearance,
            viewModel,
            imagePreview,
        ) {
            PreviewImageAction(
                active = active,
                focus = focus,
                keyboard = keyboard,
                emojiPanel = emojiPanel,
                morePanel = morePanel,
                uiState = state,
                server = server,
                appearance = appearance,
                viewModel = viewModel,
                imagePreview = imagePreview,
            )
        }
        // This handler is passed as onUri and shares the actionNotice holder, so it can update the
        // screen's notice.
        val openLink = remember(
            active,
            server,
            viewModel,
            uriHandler,
        ) {
            OpenUrlAction(
                active = active,
                server = server,
                viewModel = viewModel,
                uriHandler = uriHandler,
                actionNotice = actionNotice,
            )
        }
        // This handler is passed as onPlayVoice and gets the resumed, panel and notice holders as
        // well as the voice controller.
        val playVoice = remember(
            active,
            focus,
            keyboard,
            voiceController,
            viewModel,
        ) {
            PlayVideoAction(
                active = active,
                voiceController = voiceController,
                viewModel = viewModel,
                resumed = resumed,
                focus = focus,
                keyboard = keyboard,
                emojiPanel = emojiPanel,
                morePanel = morePanel,
                actionNotice = actionNotice,
            )
        }
        // Unlike the other handlers, this one is also keyed on clipboard, and it is passed as
        // onCopy.
        val copyMessage = remember(
            active,
            server,
            viewModel,
            uriHandler,
            clipboard,
        ) {
            ActionRunner(
                active = active,
                clipboard = clipboard,
                viewModel = viewModel,
                server = server,
                uriHandler = uriHandler,
                actionNotice = actionNotice,
            )
        }
        // This handler is passed as onRetry.
        val retryUpload = remember(
            active,
            viewModel,
            server,
            uriHandler,
        ) {
            OpenPopupActionHandler(
                active = active,
                viewModel = viewModel,
                actionNotice = actionNotice,
                server = server,
                uriHandler = uriHandler,
            )
        }
        // This handler is passed as onDismiss and gets the focus, keyboard and panel holders.
        val dismissFailed = remember(
            active,
            focus,
            keyboard,
            viewModel,
        ) {
            ReopenPopupHandler(
                active = active,
                viewModel = viewModel,
                focus = focus,
                keyboard = keyboard,
                emojiPanel = emojiPanel,
                morePanel = morePanel,
                actionNotice = actionNotice,
            )
        }
        // A null configuration compares unequal to true, so remote images stay off until a
        // configuration is available.
        val autoLoadRemoteImages =
            viewModel.configurationOrNull?.autoLoadRemoteImages == true
        val voiceController = voiceController
        // Reading voiceState.value during composition makes this row recompose when the playing
        // URL or the recording flag changes.
        val playingVoiceUrl = voiceState.value.playingUrl
        // All four conditions must hold. With active = true, resumed = true, recording = false and
        // permissionPending = false, the result is true; if recording is true, playback is
        // disabled.
        val voiceEnabled = active && resumed.value &&
                !voiceState.value.recording &&
                !permissionPending
        SupportMessageBubble(
            message = message,
            server = server,
            appearance = appearance,
            images = imageRepository,
            onOpenImage = sendMessage,
            onUri = openLink,
            onPlayVoice = playVoice,
            onCopy = copyMessage,
            onRetry = retryUpload,
            onDismiss = dismissFailed,
            autoLoadRemoteImages = autoLoadRemoteImages,
            voiceController = voiceController,
            playingVoiceUrl = playingVoiceUrl,
            voicePlaybackEnabled = voiceEnabled,
        )
    }
}
