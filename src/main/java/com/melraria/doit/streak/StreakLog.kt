package com.melraria.doit.streak

/**
 * The calendar's source of truth is the set of local days that were really completed,
 * not the scalar streak alone.
 */
object StreakLog {

    /** Sorted, comma-separated epoch days. */
    fun encode(days: Set<Long>): String = days.sorted().joinToString(",")

    /**
     * Malformed entries are dropped rather than failing the whole decode, and a null or blank
     * input yields an empty set.
     */
    fun decode(raw: String?): Set<Long> =
        if (raw.isNullOrBlank()) emptySet()
        else raw.split(',').mapNotNullTo(mutableSetOf()) { it.trim().toLongOrNull() }

    /**
     * Backfill from an existing streak. It is approximate by nature: the current run is drawn
     * backward from the newest completion and may mark already-over gaps as completed.
     */
    fun backfill(streak: Streak): Set<Long> {
        if (streak.count <= 0 || streak.lastCompletedDay == StreakPolicy.NONE) return emptySet()
        val last = streak.lastCompletedDay
        // A count of 3 ending on day 100 gives days 98, 99 and 100.
        return (last - streak.count + 1..last).toSet()
    }

    /**
     * Stored days, topped up with the backfill until migrated; after that the stored set is
     * authoritative.
     */
    fun effective(stored: Set<Long>, migrated: Boolean, streak: Streak): Set<Long> =
        if (migrated) stored else stored + backfill(streak)

    /** The current run may raise the best day count, never lower it. */
    fun best(storedBest: Int, current: Int): Int = maxOf(storedBest, current, 0)
}
