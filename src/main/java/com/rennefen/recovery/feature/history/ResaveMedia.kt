/*
 * Resaves one recovered item by passing its id as a single-element list.
 */
package com.rennefen.recovery.feature.history

import com.rennefen.recovery.core.product.QuotaMediaLibrary
import com.rennefen.recovery.core.recovery.RecoveredMedia

internal suspend fun resaveMedia(library: QuotaMediaLibrary, saved: RecoveredMedia): String =
    library.resaveRecovered(listOf(saved.id))
