/*
 * Item function that ignores its argument and always returns null.
 */
package com.dranotia.compose

internal object ChatItemsNullLambda : (Any?) -> Any? {
    override fun invoke(_item: Any?): Any? = null
}
