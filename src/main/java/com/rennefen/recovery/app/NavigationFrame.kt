package com.rennefen.recovery.app

/** A back stack snapshot together with the motion used to reach it. */
data class NavigationFrame(val stack: List<AppRoute>, val motion: NavigationMotion) {
    /**
     * The stack must be non-empty, or last() throws.
     */
    val route: AppRoute
        get() = stack.last()

    /**
     * Equals depth, so three routes give 3f.
     */
    val layerOrder: Float
        get() = stack.size.toFloat()
}
