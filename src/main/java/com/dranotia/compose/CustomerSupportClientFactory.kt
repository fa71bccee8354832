/*
 * Creates a support client for a configuration and listener, and a lambda can implement it.
 */
package com.dranotia.compose

fun interface CustomerSupportClientFactory {
    fun create(configuration: CustomerSupportConfiguration, listener: CustomerSupportListener): CustomerSupportClient
}
