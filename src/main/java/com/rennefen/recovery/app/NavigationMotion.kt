/*
 * Animates the page for the current back stack. AnimatedAppPage hands everything to a
 * LocalAppPageTransition when one is provided. Otherwise it wraps the stack and motion in a
 * NavigationFrame and lets AnimatedContent slide or fade between frames keyed by the top route's
 * saveableKey. While a transition runs both pages are composed, and only the one whose top route
 * equals state.route is marked active through LocalPageActive; the other loses its semantics and
 * swallows pointer input.
 */
package com.rennefen.recovery.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics

enum class NavigationMotion { None, Forward, Back, Tab }

/**
 * Defaults to true, so content composed outside AnimatedAppPage behaves as the active page.
 */
val LocalPageActive = staticCompositionLocalOf { true }

/**
 * Null by default, which selects the AnimatedContent path below.
 */
val LocalAppPageTransition = staticCompositionLocalOf<AppPageTransition?> { null }

@Composable
fun AnimatedAppPage(
  state: AppState,
  content: @Composable (NavigationFrame) -> Unit
) {
  val pageTransition = LocalAppPageTransition.current
  if (pageTransition != null) {
    pageTransition.Page(state, content)
    return
  }

  val frame = NavigationFrame(
    stack = state.backStack,
    motion = state.navigationMotion
  )
  // Animates only when the top route's saveableKey changes; a frame with the same key updates in
  // place, and using null turns off size animation.
  AnimatedContent(
    targetState = frame,
    modifier = Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .clipToBounds(),
    transitionSpec = {
      when (targetState.motion) {
        // The new page starts one fifth of the width to the right while the old one drifts one
        // twelfth to the left; at 1080 px that is 216 px and -90 px, and both fades end before the
        // 280 ms slide does.
        NavigationMotion.Forward -> {
          (
            slideInHorizontally(
              animationSpec = tween(280, easing = FastOutSlowInEasing)
            ) { fullWidth -> fullWidth / 5 } + fadeIn(animationSpec = tween(220))
          ) togetherWith (
            slideOutHorizontally(
              animationSpec = tween(280, easing = FastOutSlowInEasing)
            ) { fullWidth -> -(fullWidth / 12) } + fadeOut(animationSpec = tween(160))
          )
        }
        // Mirror of Forward, with a shorter 260 ms slide.
        NavigationMotion.Back -> {
          (
            slideInHorizontally(
              animationSpec = tween(260, easing = FastOutSlowInEasing)
            ) { fullWidth -> -(fullWidth / 12) } + fadeIn(animationSpec = tween(200))
          ) togetherWith (
            slideOutHorizontally(
              animationSpec = tween(260, easing = FastOutSlowInEasing)
            ) { fullWidth -> fullWidth / 5 } + fadeOut(animationSpec = tween(160))
          )
        }
        NavigationMotion.Tab -> {
          fadeIn(animationSpec = tween(180)) togetherWith fadeOut(animationSpec = tween(140))
        }
        // Swaps pages with no animation.
        NavigationMotion.None -> EnterTransition.None togetherWith ExitTransition.None
      } using null
    },
    label = "页面跳转",
    contentKey = { it.route.saveableKey }
  ) { activeFrame ->
    val isActiveRoute = activeFrame.route == state.route
    CompositionLocalProvider(
      LocalPageActive provides isActiveRoute
    ) {
      Box(
        modifier = Modifier
          .fillMaxSize()
          .then(
            if (isActiveRoute) {
              Modifier
            } else {
              // Hides the outgoing page from accessibility services.
              Modifier
                .clearAndSetSemantics { }
            }
          ),
        contentAlignment = Alignment.TopStart
      ) {
        content(activeFrame)
        if (!isActiveRoute) {
          // Swallows all pointer input on a page that is no longer the current route.
          Box(
            modifier = Modifier
              .matchParentSize()
              .pointerInput(Unit) {
                awaitPointerEventScope {
                  while (true) {
                    // Consumes every change in the Initial pass for as long as the overlay is
                    // composed, so taps and drags on the outgoing page have no effect while it
                    // animates out.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { it.consume() }
                  }
                }
              }
          )
        }
      }
    }
  }
}
