package com.melraria.doit

/** One required capability or device-behavior step of the setup flow. */
enum class Gate {
    EXACT,
    NOTIFICATIONS,
    ACTIVITY,
    FULL_SCREEN,
    BATTERY,
    OVERLAY,
    MIUI_AUTOSTART,
    MIUI_LOCK_SCREEN,
    MIUI_BACKGROUND_POPUP,
    /**
     * Never part of setupOrder, so it never blocks usage; PermissionSnapshot reports it only
     * through optionalMissing.
     */
    ADMIN,
    ;

    /** True for the Xiaomi gates, whose status is an explicit user
     *  confirmation rather than system state. */
    val isManual: Boolean
        get() = this == MIUI_AUTOSTART || this == MIUI_LOCK_SCREEN || this == MIUI_BACKGROUND_POPUP

    companion object {
        /** The fixed setup order: Exact → Notifications → [Activity, only when
         *  needed] → Full-screen → Battery → Overlay, then on Xiaomi the manual
         *  gates (MIUI autostart → lock-screen → background popups). */
        fun setupOrder(needActivity: Boolean, xiaomi: Boolean): List<Gate> = buildList {
            add(EXACT)
            add(NOTIFICATIONS)
            if (needActivity) add(ACTIVITY)
            add(FULL_SCREEN)
            add(BATTERY)
            add(OVERLAY)
            // Off Xiaomi these three are never added, so their stored confirmations never count.
            if (xiaomi) { add(MIUI_AUTOSTART); add(MIUI_LOCK_SCREEN); add(MIUI_BACKGROUND_POPUP) }
        }
    }
}
