package dev.telsalio.account

// Pure, testable contract of the account module.

/** Share of the month budget left, in whole hours. */
fun hoursLeft(monthlyHours: Int, usedPercent: Int): Int {
    // Clamped so a used share outside 0..100 never yields negative hours or more than the monthly
    // budget.
    val used = usedPercent.coerceIn(0, MAX_PERCENT)
    // Widened to Long so the product cannot overflow; 40 hours with 25% used gives 40 * 75 / 100 =
    // 30.
    return (monthlyHours.toLong() * (MAX_PERCENT - used) / MAX_PERCENT).toInt()
}

private const val MAX_PERCENT = 100
private const val MILLIS_PER_DAY = 86_400_000L

/** The next UTC midnight strictly after [nowMillis]. */
fun nextUtcDayMillis(nowMillis: Long): Long {
    // floorDiv rounds toward negative infinity, so times before 1970 still land on the right day.
    val today = Math.floorDiv(nowMillis, MILLIS_PER_DAY)
    return (today + 1) * MILLIS_PER_DAY
}
