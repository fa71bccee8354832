/*
 * Serializable enum of four origins, encoded by constant name, so renaming a constant changes its
 * serialized form.
 */
package com.rennefen.recovery.core.product

import kotlinx.serialization.Serializable

@Serializable
enum class MemberOrigin {
    Preview,
    My,
    ConfirmedDirectoryRestriction,
    Export,
}
