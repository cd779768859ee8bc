package com.melraria.doit.data

import com.melraria.doit.step.StepSession
import com.melraria.doit.streak.Streak

/** Everything the app shows or acts on. */
data class AlarmState(
    val loaded: Boolean = false,
    val enabled: Boolean = false,
    val hour: Int = 7,
    val minute: Int = 0,
    val ringing: Boolean = false,
    val ringAccepted: Boolean = false,
    val session: StepSession = StepSession(),
    val savedAlarmVolume: Int = -1,
    val permissionsAsked: Boolean = false,
    val streak: Streak = Streak(),
    val completedDays: Set<Long> = emptySet(),
    val bestStreak: Int = 0,
)
