/*
 * Renders a support card from a content state. Not-configured and failed states show a fixed
 * heading with the state's reason or message, while a configured value supplies the title, body
 * and link. Pressing the action launches a coroutine that asks the container's external link
 * opener to open the value's URL. It maps the platform result to a status string shown under the
 * button and ignores presses while a request is running.
 */
package com.rennefen.recovery.feature.support

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.support.ContentState
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_content_failed
import com.rennefen.recovery.resources.support_not_configured
import com.rennefen.recovery.resources.support_open_cancelled
import com.rennefen.recovery.resources.support_open_denied
import com.rennefen.recovery.resources.support_open_failed
import com.rennefen.recovery.resources.support_open_requested
import com.rennefen.recovery.resources.support_open_unavailable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun <T> ConfiguredLinkCard(
    state: ContentState<T>,
    container: AppContainer,
    title: (T) -> String,
    body: (T) -> String,
    url: (T) -> String,
    action: String,
) {
    // Set before the coroutine starts and cleared in finally, so the button re-enables after
    // success, failure or cancellation.
    var opening by remember { mutableStateOf(false) }
    // Stays null until the first attempt finishes. Because remember has no keys, the last status
    // stays shown across later presses and state changes until replaced.
    var result by remember { mutableStateOf<StringResource?>(null) }
    val scope = rememberCoroutineScope()
    when (state) {
        is ContentState.NotConfigured -> SupportCard(stringResource(Res.string.support_not_configured), state.reason)
        is ContentState.Failed -> SupportCard(stringResource(Res.string.support_content_failed), state.message)
        is ContentState.Configured -> SupportCard(title(state.value), body(state.value)) {
            SupportAction(action, {
                // This check stops a second launch if the handler runs again before the
                // recomposition that disables the button.
                if (!opening) {
                    opening = true
                    scope.launch {
                        try {
                            result = when (container.externalLinks.open(url(state.value))) {
                                is PlatformResult.Success -> Res.string.support_open_requested
                                PlatformResult.Cancelled -> Res.string.support_open_cancelled
                                PlatformResult.Denied -> Res.string.support_open_denied
                                PlatformResult.Unavailable -> Res.string.support_open_unavailable
                                is PlatformResult.Failure -> Res.string.support_open_failed
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the composition scope is not reported to
                            // the user as a failed open.
                            throw e
                        } catch (_: Exception) {
                            // Any other exception from url or open shows the same message as a
                            // Failure result.
                            result = Res.string.support_open_failed
                        } finally {
                            opening = false
                        }
                    }
                }
            }, enabled = !opening)
            result?.let { Text(stringResource(it)) }
        }
    }
}
