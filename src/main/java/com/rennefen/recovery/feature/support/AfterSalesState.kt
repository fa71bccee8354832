/*
 * An immutable snapshot of the form whose defaults give an empty form, with no type, in Editing.
 */
package com.rennefen.recovery.feature.support

import com.rennefen.recovery.core.support.AfterSalesType

data class AfterSalesState(
    val type: AfterSalesType? = null,
    val description: String = "",
    val contact: String = "",
    val status: AfterSalesStatus = AfterSalesStatus.Editing,
)
