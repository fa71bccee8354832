/*
 * Enumerates the media sort orders: newest or oldest date, largest or smallest size, or by source.
 */
package com.rennefen.recovery.core.recovery

enum class MediaOrder { DateNewest, DateOldest, SizeLargest, SizeSmallest, Source }
