package com.melraria.doit.step

/** Step sensor types a handler should request. */
enum class SensorKind { DETECTOR, COUNTER, ACCEL }
