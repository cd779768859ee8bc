package com.melraria.doit.alarm

/**
 * How notification access affects the alarm.
 */
object NotificationPolicy {
    /**
     * Whether the alarm's foreground service may be started: always, whether or
     * not notifications are granted.
     */
    fun startForegroundService(notificationsGranted: Boolean): Boolean = true
}
