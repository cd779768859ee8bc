package com.melraria.doit.alarm

/**
 * The broadcasts that should re-arm the alarm, and what they imply.
 */
object BootSignals {

    /** The effect to apply for one boot-like broadcast. */
    data class Plan(
        /** Re-add the exact daily alarm for the next occurrence. */
        val rescheduleDaily: Boolean,
        /** Make sure no stale daily alarm lingers (it no longer applies). */
        val cancelDaily: Boolean,
        /** Re-arm the ring's relaunch and restore the live ring. */
        val restartRing: Boolean,
    )

    /**
     * Decide what the trusted settings imply. Pure, so it is covered without a
     * device.
     */
    fun plan(enabled: Boolean, ringing: Boolean): Plan = Plan(
        rescheduleDaily = enabled,
        cancelDaily = !enabled,
        restartRing = ringing,
    )

    /**
     * A null action is not in the set, so it returns false.
     */
    fun handles(action: String?): Boolean = action in ACTIONS

    /**
     * A direct-boot-aware receiver can get both boot broadcasts, so one boot may run the plan
     * twice.
     */
    const val LOCKED_BOOT_COMPLETED = "android.intent.action.LOCKED_BOOT_COMPLETED"
    const val BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED"
    const val MY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED"

    /**
     * The constant's name differs from its value; the platform action is TIME_SET.
     */
    const val TIME_CHANGED = "android.intent.action.TIME_SET"
    const val TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED"

    // Exact-alarm access was granted or revoked.
    const val EXACT_ALARM_PERMISSION =
        "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"

    // Quick-boot power-on signals sent by some vendors' firmware.
    const val QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON"
    const val HTC_QUICKBOOT = "com.htc.intent.action.QUICKBOOT_POWERON"

    /**
     * ACTION_SHUTDOWN is left out; BootReceiver handles it through ShutdownPolicy before checking
     * this set.
     */
    private val ACTIONS = setOf(
        BOOT_COMPLETED,
        LOCKED_BOOT_COMPLETED,
        TIME_CHANGED,
        TIMEZONE_CHANGED,
        MY_PACKAGE_REPLACED,
        EXACT_ALARM_PERMISSION,
        QUICKBOOT,
        HTC_QUICKBOOT,
    )
}
