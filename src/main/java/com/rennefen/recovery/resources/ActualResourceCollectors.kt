/*
 * Builds lazy name-to-resource maps on Res, one per resource kind, each filled on first access by
 * collector functions. Drawables come from one collector and strings from two, while the array,
 * plural and font maps are created empty. Nothing is gathered until a map is first read.
 */
@file:OptIn(InternalResourceApi::class)

package com.rennefen.recovery.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/** all drawable resources */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // The map is mutable only inside the lazy initializer; callers see it through the read-only
    // Map type.
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
    }
}

/** all string resources */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
        // Both string collectors write into this one map, so their entries end up in a single
        // lookup.
        _collectCommonMainString0Resources(this)
        _collectCommonMainString1Resources(this)
    }
}

/** all string array resources */
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

/** all plural string resources */
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

/** all font resources */
internal val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf<String, FontResource>() }
