/*
 * Pairs an optional start and end date; either may be null.
 */
package com.rennefen.recovery.core.recovery

data class MediaDateBounds(val from: Long?, val to: Long?)
