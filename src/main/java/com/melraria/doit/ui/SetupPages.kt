package com.melraria.doit.ui

import com.melraria.doit.Gate
import com.melraria.doit.PermissionSnapshot

/**
 * The setup pager's pages, in order: one step per grant.
 *
 * The order is [Gate.setupOrder].
 */
object SetupPages {

    /** The ordered pages to walk, as [Gate]s so a page goes straight by mapping. */
    fun order(needActivity: Boolean, xiaomi: Boolean = false): List<Gate> =
        Gate.setupOrder(needActivity, xiaomi)

    /**
     * The first step still to do, or null when the setup part is complete.
     *
     * The smallest not-yet-granted page index, not the index after some "last
     * visited" page: a grant the device reverts is a lower index and reappears
     * first.
     */
    fun current(permissions: PermissionSnapshot, needActivity: Boolean): Gate? {
        // The Xiaomi flag comes from the snapshot, so the pages checked are the ones this device
        // needs.
        val order = order(needActivity, permissions.xiaomi)
        // Null when every page is granted, including when the order is empty.
        return order.firstOrNull { !permissions.granted(it) }
    }

    /** The flow's total: the setup pages plus the final, locked armed view. */
    fun total(needActivity: Boolean, xiaomi: Boolean = false): Int =
        order(needActivity, xiaomi).size + 1
}
