package com.dranotia.compose

/** 图片预览的图片列表与当前索引。 */
data class SupportImagePreview(
    val images: List<SupportPreviewImage>,
    val index: Int,
)
