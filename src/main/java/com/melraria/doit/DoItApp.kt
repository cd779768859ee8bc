/*
 * Creates the alarm notification channel when the process starts, logging and swallowing any
 * failure so that a channel error cannot stop startup.
 */
package com.melraria.doit

import android.app.Application
import android.util.Log
import com.melraria.doit.service.AlarmNotifications

class DoItApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            AlarmNotifications.ensureChannel(this)
        } catch (t: Throwable) {
            Log.e(TAG, "notification channel", t)
        }
    }

    companion object {
        private const val TAG = "DoIt"
    }
}
