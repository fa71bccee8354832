package com.rennefen.recovery.core.recovery

fun calendarMonthsBefore(raw: String, months: Int): String {
    // Requires months >= 0 and a digit-only yyyy-MM-dd string, otherwise throws
    // IllegalArgumentException.
    require(months >= 0 && raw.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")))
    val parts = raw.split('-').map(String::toInt)
    val (year, month, day) = parts
    require(
        year in 1..9999 && month in 1..12 && day in 1..daysInMonth(year, month)
    )
    // Month index counted from year 0; the result must stay in year 1 or later.
    val total = year * 12 + month - 1 - months
    require(total >= 12)
    // Example: 2024-03-31 minus one month gives total 24289, so 2024-02-29 after clamping.
    val targetYear = total / 12
    val targetMonth = total % 12 + 1
    // The day is clamped to the length of the target month.
    return "${targetYear.toString().padStart(4, '0')}-" +
        "${targetMonth.toString().padStart(2, '0')}-" +
        minOf(day, daysInMonth(targetYear, targetMonth)).toString().padStart(2, '0')
}

private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}

fun MediaFilter.selectDatePreset(preset: MediaDatePreset): MediaFilter {
    // True when a date restriction (a preset other than All, or a custom range) is already active.
    val custom = datePreset != MediaDatePreset.All &&
        (datePreset != null || fromDate != null || toDate != null)
    // A preset replaces any custom range; unknown dates stay included for All, keep the prior
    // setting if a restriction was active, and are otherwise excluded.
    return copy(
        fromDate = null,
        toDate = null,
        includeUnknownDate = when {
            preset == MediaDatePreset.All -> true
            custom -> includeUnknownDate
            else -> false
        },
        datePreset = preset
    )
}

/**
 * Sort order never counts as a constraint.
 */
fun MediaFilter.hasConstraints(): Boolean =
    source != null || format != null ||
        minBytes != null || maxBytes != null ||
        !includeUnknownSize || fromDate != null ||
        toDate != null || !includeUnknownDate ||
        minWidth != null || preview != null ||
        includeUnrecognized ||
        datePreset?.let { it != MediaDatePreset.All } == true
