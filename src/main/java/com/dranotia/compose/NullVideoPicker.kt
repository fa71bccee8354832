/*
 * Returns null at once without calling onProgress, so no video is produced.
 */
package com.dranotia.compose

internal suspend fun NullVideoPicker(
    onProgress: (Float) -> Unit
): CustomerSupportVideo? = null
