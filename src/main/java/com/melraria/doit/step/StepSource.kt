/*
 * Names where step counts come from; NONE means no usable sensor.
 */
package com.melraria.doit.step

enum class StepSource { DETECTOR, COUNTER, ACCELEROMETER, NONE }
