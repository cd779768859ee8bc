package com.melraria.doit.ui

/** The two tabs of the running app: the alarm you set, and the streak you keep. */
enum class Tab { ALARM, STREAK }
