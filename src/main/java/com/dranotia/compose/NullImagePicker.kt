/*
 * Picker that returns null at once, so no image is produced.
 */
package com.dranotia.compose

internal suspend fun NullImagePicker(): CustomerSupportImage? = null
