/*
 * Plain record naming a desktop tool with its link and description.
 */
package com.rennefen.recovery.core.support

public data class DesktopToolInfo(
    val name: String,
    val url: String,
    val description: String,
)
