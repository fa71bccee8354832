/*
 * Host-supplied picker that reports results through the passed listener.
 */
package com.dranotia.compose

/** Host app image picker. */
public fun interface CustomerSupportImagePicker {
    public fun pick(listener: CustomerSupportImageListener)

    /**
     * Does nothing unless the host overrides it.
     */
    public fun cancel(listener: CustomerSupportImageListener) {}
}
