/*
 * Six chat feature flags, all true by default, grouped inside PwChatAppearance.capabilities.
 */
package com.dranotia.compose

data class PwChatCapabilities(
    val imageUpload: Boolean = true,
    val emoji: Boolean = true,
    val structuredCards: Boolean = true,
    val humanHandoff: Boolean = true,
    val voice: Boolean = true,
    val videoUpload: Boolean = true,
)
