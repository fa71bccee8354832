/*
 * Groups access strategies into a regular list and a separate "more" list.
 */
package com.rennefen.recovery.core.recovery

data class AppAccessPlan(
    val regular: List<AppSourceStrategy>,
    val more: List<AppSourceStrategy>,
)
