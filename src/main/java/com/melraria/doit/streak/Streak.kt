/*
 * Streak state: day fields hold local epoch days, or StreakPolicy.NONE when unset.
 */
package com.melraria.doit.streak

data class Streak(
    val count: Int = 0,
    val lastCompletedDay: Long = StreakPolicy.NONE,
    val armedFromDay: Long = StreakPolicy.NONE,
)
