package com.melraria.doit.ui

/** The tab bar's colours. */
object TabTint {
    fun <T> of(tab: Tab, selected: Boolean, alarmOn: Boolean, orange: T, ink: T, gray: T): T = when {
        // The alarm tab stays orange while the alarm is on, whether or not it is
        // the open tab.
        tab == Tab.ALARM && alarmOn -> orange
        // The open alarm tab takes ink rather than orange, so orange on that tab only ever means
        // the alarm is on.
        tab == Tab.ALARM && selected -> ink
        tab == Tab.ALARM -> gray
        selected -> orange
        else -> gray
    }
}
