/*
 * Enumerates the four ways an app directory can be reached or blocked.
 */
package com.rennefen.recovery.core.recovery

enum class AppDirectoryAccess {
    Direct,
    Authorized,
    NeedsAuthorization,
    Restricted,
}
