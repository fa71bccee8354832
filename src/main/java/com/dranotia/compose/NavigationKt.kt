/*
 * Resolves a support image URL or a tel: link and opens it, reporting whether that succeeded.
 */
package com.dranotia.compose

fun openSupportUrl(server: String, value: String, configuration: CustomerSupportConfiguration?, fallback: (String) -> Unit): Boolean {
    val target = supportImageUrl(server, value) ?: value.takeIf { it.startsWith("tel:") } ?: return false
    // Http(s) targets go to onOpenUrl when it is configured, and any exception yields false.
    return runCatching { val onOpenUrl = configuration?.onOpenUrl; if (onOpenUrl != null && (target.startsWith("https://", true) || target.startsWith("http://", true))) onOpenUrl.invoke(target) else fallback(target) }.isSuccess
}
