package com.melraria.doit.step

/**
 * First-order low-pass estimate of the gravity vector from a continuous
 * accelerometer stream, plus the residual linear acceleration (sample minus the
 * gravity estimate). Pure JVM — no Android dependency.
 *
 *   gravityX += alpha * (x - gravityX),  alpha = dt / (tau + dt)
 *
 * The first observed sample seeds the gravity estimate directly (linear
 * acceleration is zero on that sample) so there is no startup transient. A
 * non-positive time delta never moves the estimate.
 */
class GravityFilter(private val tauS: Double = 0.5) {
    /** Gravity estimate after the most recently accepted sample. */
    var gravityX = 0.0; private set
    var gravityY = 0.0; private set
    var gravityZ = 0.0; private set

    /** Linear acceleration (sample - gravity) components. */
    var lx = 0.0; private set
    var ly = 0.0; private set
    var lz = 0.0; private set

    private var lastNs = Long.MIN_VALUE

    /**
     * @return true if the sample advanced the filter; false if it arrived out of
     *   order or with a non-positive time delta and was ignored.
     */
    fun onSample(tNs: Long, x: Float, y: Float, z: Float): Boolean {
        if (lastNs == Long.MIN_VALUE) {
            // Seed gravity to the first sample; zero linear acceleration.
            gravityX = x.toDouble(); gravityY = y.toDouble(); gravityZ = z.toDouble()
            lastNs = tNs
            lx = 0.0; ly = 0.0; lz = 0.0
            return true
        }
        // Unlike the first sample, a stale one leaves lastNs and the last lx/ly/lz untouched.
        if (tNs <= lastNs) return false
        val dt = (tNs - lastNs) / 1e9
        lastNs = tNs
        // With tau 0.5 s and dt 0.01 s, alpha is about 0.0196. A long dt pushes alpha toward 1.
        val alpha = dt / (tauS + dt)
        gravityX += alpha * (x - gravityX)
        gravityY += alpha * (y - gravityY)
        gravityZ += alpha * (z - gravityZ)
        // The residual uses the already-updated gravity.
        lx = x - gravityX; ly = y - gravityY; lz = z - gravityZ
        return true
    }
}
