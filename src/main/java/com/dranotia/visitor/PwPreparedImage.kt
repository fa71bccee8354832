package com.dranotia.visitor

/** An image ready for upload: encoded bytes, their pixel size and MIME type. */
class PwPreparedImage(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val mimeType: String = "image/jpeg",
)
