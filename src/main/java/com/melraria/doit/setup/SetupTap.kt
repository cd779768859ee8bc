package com.melraria.doit.setup

/** What a tap on a setup gate does. */
object SetupTap {

    enum class Action {
        /** The gate is already granted: nothing to open. */
        DONE,

        /** Open the gate's prompt or settings page. */
        OPEN,
    }

    enum class BatteryRoute {
        /** The direct "ignore battery optimizations?" dialog. */
        REQUEST,

        /** The battery optimization list. */
        SETTINGS,
    }

    fun decide(granted: Boolean): Action = if (granted) Action.DONE else Action.OPEN

    /**
     * The first battery prompt is the direct dialog; once one was opened and the gate is still
     * missing, the list, where the user sets it by hand.
     */
    fun batteryRoute(attempts: Int): BatteryRoute =
        if (attempts <= 0) BatteryRoute.REQUEST else BatteryRoute.SETTINGS
}
