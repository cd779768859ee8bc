/*
 * Turns live system state into a PermissionSnapshot and supplies the settings intents that let the
 * user fix each gate. snapshot calls one checker per gate, so every read reflects the device's
 * current state and nothing is cached here. On Xiaomi the three manual gates come from stored user
 * confirmations in ManualGates; on other devices they are forced true. notificationsGranted and
 * notificationSettingsIntent read the same inputs, so the intent opens the page for whichever
 * input is off. Two sensor probes decide whether step counting is possible and whether it needs
 * the activity permission.
 */
package com.melraria.doit

import android.Manifest
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melraria.doit.alarm.AlarmContract
import com.melraria.doit.alarm.AlarmScheduler
import com.melraria.doit.setup.ManualGates
import com.melraria.doit.setup.Oem

/** Live gate checks, the settings intents, and the step-counting hardware probe. */
object Permissions {

    /**
     * Queries every gate on each call, including device admin, which the snapshot reports only as
     * optional.
     */
    fun snapshot(context: Context): PermissionSnapshot {
        // Read once and used twice: as the snapshot's flag, which adds the manual gates to
        // setupOrder, and to decide how those gates are read.
        val xiaomi = Oem.isXiaomi()
        return PermissionSnapshot(
            notifications = notificationsGranted(context),
            activity = activityGranted(context),
            exactAlarm = AlarmScheduler.canUseExact(context),
            fullScreen = fullScreenGranted(context),
            battery = batteryUnrestricted(context),
            overlay = overlayGranted(context),
            admin = adminActive(context),
            xiaomi = xiaomi,
            // On Xiaomi these gates come from the user's stored confirmation;
            // other devices count them as granted.
            miuiAutostart = !xiaomi || ManualGates.load(context, Gate.MIUI_AUTOSTART),
            miuiLockScreen = !xiaomi || ManualGates.load(context, Gate.MIUI_LOCK_SCREEN),
            miuiBackgroundPopup = !xiaomi || ManualGates.load(context, Gate.MIUI_BACKGROUND_POPUP),
        )
    }

    /**
     * Builds a whole snapshot to answer one gate, so each call repeats all the system queries.
     */
    fun isGranted(context: Context, gate: Gate): Boolean = snapshot(context).granted(gate)

    fun notificationsGranted(context: Context): Boolean {
        // Below Android 13 there is no runtime notification permission, so this part of the check
        // counts as passed.
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Notification channels exist only from Android 8. Earlier versions yield null, which the
        // final check treats as not silenced.
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.getNotificationChannel(AlarmContract.CHANNEL_ID)
        } else {
            null
        }
        // All three must hold, and a missing channel passes. Example: permission granted, app
        // notifications on and the alarm channel at IMPORTANCE_NONE gives false.
        return permitted && enabled && (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE)
    }

    /** Settings screen for the notification gate: the alarm channel's page when
     *  notifications are allowed but only that channel is turned off, the
     *  app's notification page otherwise. */
    fun notificationSettingsIntent(context: Context): Intent {
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)
        // True only when the channel exists and is set to IMPORTANCE_NONE. A missing channel or a
        // device before Android 8 gives false.
        val channelSilenced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(AlarmContract.CHANNEL_ID)
                ?.importance == NotificationManager.IMPORTANCE_NONE
        // Example: permission granted, app notifications on and the channel silenced opens the
        // channel page. If app notifications are off, the app page opens whatever the channel's
        // state.
        return if (permitted && NotificationManagerCompat.from(context).areNotificationsEnabled() && channelSilenced) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, AlarmContract.CHANNEL_ID)
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
    }

    /**
     * Only the runtime grant is checked. setupOrder includes this gate only when needActivity is
     * true.
     */
    fun activityGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || // runtime permission since Android 10
            granted(context, Manifest.permission.ACTIVITY_RECOGNITION)

    /**
     * On Android 14 and later, a missing NotificationManager reads as not granted, because only an
     * explicit true passes.
     */
    fun fullScreenGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || // special-access only since API 34
            (context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true)

    /** "Draw over other apps" — a throw reads as not-granted. */
    fun overlayGranted(context: Context): Boolean =
        try { Settings.canDrawOverlays(context) } catch (e: RuntimeException) { false }

    // --- Device admin ---

    fun adminComponent(context: Context): ComponentName =
        ComponentName(context, DoItAdminReceiver::class.java)

    fun adminActive(context: Context): Boolean {
        // Without a DevicePolicyManager the admin counts as inactive. adminComponent must name the
        // same receiver that adminIntent asks the user to activate.
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        return dpm.isAdminActive(adminComponent(context))
    }

    /** System activation dialog with the rationale shown before the Activate button. */
    fun adminIntent(context: Context): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent(context))
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.admin_explanation))

    /**
     * Scoped to this package through packageUri, like the other package-specific deep links.
     */
    fun overlayIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context))

    /** Xiaomi's autostart manager. */
    fun miuiAutostartIntent(): Intent =
        Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            )
        )

    /** Xiaomi's per-app permission editor for this package. */
    fun miuiPermissionEditorIntent(context: Context): Intent =
        Intent("miui.intent.action.APP_PERM_EDITOR")
            .setComponent(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity",
                )
            )
            .putExtra("extra_pkgname", context.packageName)

    fun batteryUnrestricted(context: Context): Boolean {
        // Without a PowerManager the gate reads as restricted. Otherwise it passes only when the
        // package is exempt from battery optimizations.
        val pm = context.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** True when a step detector, step counter or accelerometer is present. */
    fun hasStepHardware(context: Context): Boolean {
        // No sensor service means no step hardware. The accelerometer counts too, so a device
        // without dedicated step sensors can still report true.
        val sm = context.getSystemService(SensorManager::class.java) ?: return false
        return sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null ||
            sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null ||
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    /** True when the step sensors exist, which require ACTIVITY_RECOGNITION;
        also true when the sensor service is unavailable. */
    fun stepSensorsNeedPermission(context: Context): Boolean {
        // Only the dedicated step sensors count here. A device with just an accelerometer gets
        // true from hasStepHardware but false here.
        val sm = context.getSystemService(SensorManager::class.java) ?: return true
        return sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null ||
            sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
    }

    // --- Deep links into the exact system screen for each gate ---

    fun exactIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri(context))

    /**
     * Pairs with fullScreenGranted, which passes below Android 14 without this screen being
     * needed.
     */
    fun fullScreenIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri(context))

    /** The direct dialog ("let the app ignore battery optimizations?"). */
    fun batteryIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context))

    /** The battery optimization list. */
    fun batterySettingsIntent(): Intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    /**
     * Opens this package's app-details page in system settings.
     */
    fun appSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))

    /**
     * Checks a runtime permission for this app through ContextCompat.
     */
    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Yields "package:" followed by this app's package name, the data URI that the package-scoped
     * settings actions take.
     */
    private fun packageUri(context: Context): Uri = Uri.parse("package:" + context.packageName)
}
