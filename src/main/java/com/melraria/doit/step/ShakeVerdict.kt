/*
 * Shake check outcome: NONE, or the test that flagged motion.
 */
package com.melraria.doit.step

enum class ShakeVerdict { NONE, FREQUENCY, RMS, PEAK, AXIS }
