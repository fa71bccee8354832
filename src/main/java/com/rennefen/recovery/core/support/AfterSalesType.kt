/*
 * Two after-sales request kinds, Complaint and Refund, each carrying a label.
 */
package com.rennefen.recovery.core.support

public enum class AfterSalesType(public val label: String) {
    Complaint("投诉"),
    Refund("退款"),
}
