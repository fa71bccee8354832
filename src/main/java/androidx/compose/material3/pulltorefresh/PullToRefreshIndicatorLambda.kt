package androidx.compose.material3.pulltorefresh

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.Placeable

/**
 * Placement step of the indicator box layout: hands the captured values and the
 * placement scope on to [PullToRefreshDefaults].
 */
class PullToRefreshIndicatorLambda(
    val placeable: Placeable,
    val state: PullToRefreshState,
    val refreshing: Boolean,
    val offset: Float,
    val threshold: Float,
    val shape: Shape,
) : Function1<Placeable.PlacementScope, Unit> {
    /**
     * Values are fixed at construction, so every placement pass reuses them; a changed offset or
     * refreshing flag needs a new instance.
     */
    override fun invoke(scope: Placeable.PlacementScope) {
        with(PullToRefreshDefaults) {
            // The scope arrives as a plain parameter here, so it is passed on explicitly.
            indicatorBoxPlacement(
                placeable,
                state,
                refreshing,
                offset,
                threshold,
                shape,
                scope,
            )
        }
    }
}
