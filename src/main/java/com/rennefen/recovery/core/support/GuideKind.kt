/*
 * Serializable guide categories for phone, desktop and album.
 */
package com.rennefen.recovery.core.support

import kotlinx.serialization.Serializable

@Serializable
enum class GuideKind { Phone, Desktop, Album }
