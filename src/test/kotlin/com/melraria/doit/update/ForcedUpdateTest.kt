package com.melraria.doit.update

import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melraria.doit.MainActivity
import com.melraria.doit.R
import com.melraria.doit.app
import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.idleUntil
import com.melraria.doit.resetProcessState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

/** The forced update as a user meets it, against the stand-in server in stubs/. */
@RunWith(AndroidJUnit4::class)
class ForcedUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val apk = File.createTempFile("doit", ".apk")
    private lateinit var stub: Process
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun reset() = resetProcessState()

    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        stub.destroy()
        apk.delete()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Starts the stand-in offering version 2.0 and points the app's setting at it. */
    private fun startStub() {
        apk.writeBytes(ByteArray(4096) { it.toByte() })
        stub = ProcessBuilder(
            "python3", "stubs/update_server.py", "--port", "0",
            "--version-code", "2", "--version-name", "2.0", apk.path,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val address = stub.inputStream.bufferedReader().readLine().substringAfter(" on ")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("com.melraria.doit.UPDATE_URL", address)
    }

    // A phone-sized screen, where the alarm switch lies under a blank part of the update screen.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun aNewerVersionCoversTheAppUntilTheServerNoLongerNamesIt() {
        startStub()
        // With exact alarms allowed, a tap that reached the switch underneath would arm it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        scenario = ActivityScenario.launch(MainActivity::class.java)

        val title = app.getString(R.string.update_title)
        idleUntil(10_000) { shown(title) }
        compose.onNodeWithText(app.getString(R.string.update_version, "2.0")).assertIsDisplayed()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) }
        // A tap over the home's alarm switch reaches only the update screen.
        compose.onNode(hasContentDescription("Alarm, off", substring = true)).performClick()

        compose.onNodeWithText(app.getString(R.string.update)).performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        compose.onNodeWithText(app.getString(R.string.update_allow_installs)).assertIsDisplayed()
        // Allowed, the button hands the version to UpdateService (run in the test below).
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText(app.getString(R.string.update)).performClick()
        assertEquals(UpdateService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // With the server gone, the next return to the app opens it normally.
        stub.destroy()
        stub.waitFor()
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        idleUntil(10_000) { shown(app.getString(R.string.setup_allow)) && !shown(title) }
        // The tap over the switch left the alarm off.
        assertFalse(runBlocking { AlarmStoreProvider.get(app).current() }.enabled)
    }

    @Test fun withInstallsAllowedTheFileIsDownloadedCheckedAndCommitted() {
        startStub()
        UpdateGate.refresh(app)
        idleUntil(10_000) { UpdateGate.required.value != null }
        UpdateService.start(app, UpdateGate.required.value!!)
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(UpdateService::class.java, start).create().get()
        service.onStartCommand(start, 0, 1)
        // A committed session sends the installer's answer back to UpdateService.
        idleUntil(10_000) {
            shadowOf(app).peekNextStartedService()?.component?.className == UpdateService::class.java.name
        }
        // Busy (the button's downloading state) lasts until the installer answers.
        assertTrue(UpdateStatus.busy.value)
        val answer = shadowOf(app).nextStartedService
        service.onStartCommand(answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), 0, 2)
        assertFalse(UpdateStatus.busy.value)
    }
}
