/*
 * Launches the main activity under Robolectric with a Compose rule and walks the setup screens by
 * their visible text. The tests cover the ordered permission gates, a manufacturer's manual gate
 * the user confirms, the one-time practice demo, and the device-admin row. allow taps Allow,
 * records which activity the tap started for result, applies the user's grant, and answers with
 * RESULT_OK. tapDecisions checks the pure tap rules with no UI.
 */
package com.melraria.doit.setup

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.melraria.doit.Gate
import com.melraria.doit.MainActivity
import com.melraria.doit.app
import com.melraria.doit.grantAllGates
import com.melraria.doit.resetProcessState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun reset() = resetProcessState()

    /**
     * Polls for up to 5 s for any node with exactly this text; waitUntil fails the test if it
     * never appears.
     */
    private fun showsAfterWait(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Taps Allow and answers the page it opened, as a user coming back from it. */
    private fun allow(scenario: ActivityScenario<MainActivity>, grant: () -> Unit): String? {
        compose.onNodeWithText("Allow").performClick()
        compose.waitForIdle()
        var action: String? = null
        scenario.onActivity { activity ->
            val opened = shadowOf(activity).nextStartedActivityForResult
            action = opened?.intent?.action
            // The grant is applied before the result arrives, so the activity already sees the
            // changed permission when it handles the return.
            grant()
            if (opened != null) shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null)
        }
        return action
    }

    @Test
    fun walksTheGatesInSetupOrder() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // A fresh process starts at the first of six steps, the exact-alarm gate, whose Allow
        // opens the exact-alarm settings request.
        showsAfterWait("Step 1 of 6")
        compose.onNodeWithText("Ring on time").assertExists()
        assertEquals(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            allow(scenario) { ShadowAlarmManager.setCanScheduleExactAlarms(true) },
        )
        showsAfterWait("Step 2 of 6")
        allow(scenario) { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
        // Full-screen intents are allowed (FullScreenIntentShadow), so the battery page is next.
        showsAfterWait("Step 4 of 6")
        compose.onNodeWithText("No battery limits").assertExists()
    }

    @Test
    fun xiaomiManualGatesAreConfirmedByTheUser() {
        ShadowBuild.setManufacturer("Xiaomi")
        // Every gate is granted except the demo, so the manual autostart gate is what remains.
        grantAllGates(demoDone = false)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        showsAfterWait("Autostart")
        // Done stays hidden until the autostart page has been opened through Allow; tapping it
        // then stores the confirmation and moves on to the lock-screen gate.
        compose.onNodeWithText("Done").assertDoesNotExist()
        allow(scenario) {}
        assertEquals(true, ManualGates.opened(app, Gate.MIUI_AUTOSTART))
        compose.onNodeWithText("Done").performClick()
        showsAfterWait("Show on lock screen")
        assertEquals(true, ManualGates.load(app, Gate.MIUI_AUTOSTART))
    }

    @Test
    fun demoShowsOnceAndSkipLeadsHome() {
        grantAllGates(demoDone = false)
        // Skipping the demo leads home with the alarm off; a second launch goes straight there,
        // showing that the skip was persisted.
        ActivityScenario.launch(MainActivity::class.java).use {
            showsAfterWait("Practice walk")
            compose.onNodeWithText("Skip").performClick()
            showsAfterWait("Alarm off")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            showsAfterWait("Alarm off")
            compose.onNodeWithText("Practice walk").assertDoesNotExist()
        }
    }

    @Test
    fun finishSetupRowOpensTheAdminPage() {
        grantAllGates()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        showsAfterWait("Finish setup")
        // The row may be off screen, so it is scrolled into view before the tap.
        compose.onNodeWithText("Finish setup").performScrollTo().performClick()
        compose.waitForIdle()
        scenario.onActivity {
            assertEquals(
                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(it).nextStartedActivityForResult.intent.action,
            )
        }
    }

    @Test
    fun tapDecisions() {
        // A granted gate is marked done and a missing one is opened; batteryRoute maps 0 to a
        // direct request and 1 to the settings page.
        assertEquals(SetupTap.Action.DONE, SetupTap.decide(granted = true))
        assertEquals(SetupTap.Action.OPEN, SetupTap.decide(granted = false))
        assertEquals(SetupTap.BatteryRoute.REQUEST, SetupTap.batteryRoute(0))
        assertEquals(SetupTap.BatteryRoute.SETTINGS, SetupTap.batteryRoute(1))
    }
}
