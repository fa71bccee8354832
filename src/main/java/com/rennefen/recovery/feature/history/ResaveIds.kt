/*
 * Resaves the ids, returning null without any call when library is null.
 */
package com.rennefen.recovery.feature.history

import com.rennefen.recovery.core.product.QuotaMediaLibrary

internal suspend fun resaveIds(library: QuotaMediaLibrary?, ids: List<String>): String? = library?.resaveRecovered(ids)
