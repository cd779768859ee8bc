package com.melraria.doit.alarm

//
//    Stable, shared facts for the alarm seam. Freeze once: receiver ↔ service ↔
//    scheduler must never drift on an action string or a request code.
//
object AlarmContract {
    /** Broadcast from AlarmManager when the wake-alarm clock-time fires. */
    const val ACTION_FIRE = "com.melraria.doit.action.FIRE"

    /** Broadcast resuming a ring that local state still marks as ringing. */
    const val ACTION_RESTART = "com.melraria.doit.action.RESTART"

    /** Intent to stop the alarm from the notification/full-screen UI. */
    const val ACTION_STOP = "com.melraria.doit.action.STOP"

    /**
     * Notification channel for the ringing alarm. Full-screen intents and
     * ringer foreground notification both live here.
     */
    const val CHANNEL_ID = "doit_alarm"

    /** Fixed notification id for the single ringer foreground notification. */
    const val NOTIFICATION_ID = 100

    /** The 1000-step alarm step goal. */
    const val STEP_GOAL = 1000

    /** Extra carried on the fire intent: wall-clock millis when it was armed. */
    const val EXTRA_TRIGGER_AT = "com.melraria.doit.extra.TRIGGER_AT"

    /** Extra marking a practice ring. */
    const val EXTRA_PRACTICE = "com.melraria.doit.extra.PRACTICE"
}
