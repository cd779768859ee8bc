package com.melraria.doit.setup

import android.os.Build

/** Which maker built the phone, for the vendor-only setup pages. */
object Oem {
    private val XIAOMI_BRANDS = setOf("xiaomi", "redmi", "poco")

    /** True on phones made by Xiaomi, whatever brand they are sold under. */
    fun isXiaomi(): Boolean =
        Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) ||
            Build.BRAND.lowercase() in XIAOMI_BRANDS
}
