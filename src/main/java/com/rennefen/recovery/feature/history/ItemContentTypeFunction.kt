/*
 * Turns an item-based content-type lambda into an index-based one via items[index].
 */
package com.rennefen.recovery.feature.history

private class ItemContentTypeFunction(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
