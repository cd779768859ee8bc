package com.melraria.doit

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.service.LiveSteps
import com.melraria.doit.setup.DemoGate
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** The application under test. */
val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Forgets the process-wide state that outlives one Robolectric test: the cached store (its file
 * belongs to the previous test's application) and the live step count.
 */
fun resetProcessState() {
    AlarmStoreProvider::class.java.getDeclaredField("store").apply { isAccessible = true }
        .set(AlarmStoreProvider, null)
    LiveSteps.steps.value = 0
}

/** Grants each setup gate the way a user who went through setup would, and marks the demo done. */
fun grantAllGates(demoDone: Boolean = true) {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    shadowOf(app).grantPermissions(
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACTIVITY_RECOGNITION,
    )
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    ShadowSettings.setCanDrawOverlays(true)
    if (demoDone) DemoGate.markDone(app)
}

/**
 * Runs the main looper a frame at a time until [done] holds, giving the store's IO threads time to
 * answer.
 */
fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(10)
    }
}

/**
 * Robolectric's notification service answers no to full-screen intents and offers no switch for
 * it; this shadow answers as a phone where the user allowed them (registered in
 * robolectric.properties).
 */
@Implements(NotificationManager::class)
class FullScreenIntentShadow : ShadowNotificationManager() {
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean = true
}
