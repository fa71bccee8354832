/*
 * Maps an index to the key computed from items[index].
 */
package com.rennefen.recovery.feature.history

private class ItemKeyFunction(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
