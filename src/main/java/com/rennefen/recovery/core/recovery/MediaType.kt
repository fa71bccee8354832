/*
 * Distinguishes photos from videos, and @Serializable lets kotlinx.serialization encode the value
 * by name.
 */
package com.rennefen.recovery.core.recovery

import kotlinx.serialization.Serializable

@Serializable
enum class MediaType { Photo, Video }
