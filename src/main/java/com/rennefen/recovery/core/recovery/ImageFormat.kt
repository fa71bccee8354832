/*
 * Lists detectable formats; Unknown and OtherContainer are the two non-image values.
 */
package com.rennefen.recovery.core.recovery

enum class ImageFormat { Unknown, JPEG, PNG, GIF, WebP, BMP, TIFF, HEIF, AVIF, SVG, OtherContainer }
