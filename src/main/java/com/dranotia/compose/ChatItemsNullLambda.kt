package com.dranotia.compose

/**
 * Returns null for every item, whatever is passed in.
 */
private object ChatItemsNullLambda : (Any?) -> Any? {
    override fun invoke(_item: Any?): Any? = null
}
