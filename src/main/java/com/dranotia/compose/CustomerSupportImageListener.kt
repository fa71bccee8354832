/*
 * Callback that returns a picked image or error text, both nullable.
 */
package com.dranotia.compose

public fun interface CustomerSupportImageListener {
    public fun onResult(image: CustomerSupportImage?, error: String?)
}
