/*
 * Drives the alarm service through the ring harness to check which walk wins when a practice and a
 * real ring meet. It also checks that a start with nothing ringing stops the service, and that a
 * stop request ends a ring without a step sensor after the service has been destroyed. The last
 * test checks that the step overlay appears only once overlay drawing is allowed. Each test
 * creates its own harness, and tearDown finishes it.
 */
package com.melraria.doit.service

import android.view.WindowManager
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melraria.doit.setup.DemoGate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The service's own decisions: which walk wins, when it stops, when the overlay shows. */
@RunWith(AndroidJUnit4::class)
class AlarmServiceTest {
    private lateinit var h: RingHarness

    /**
     * Destroys the service the harness built, if any, so no service outlives its test.
     */
    @After fun tearDown() = h.finish()

    @Test fun practiceAskedForDuringARingLeavesTheRing() {
        h = RingHarness()
        h.fire()
        AlarmService.startPractice(h.app)
        h.runServices { true }
        h.walk(1)
        // A practice requested during a ring does not take over: after a step the practice flag is
        // off and the ring is still playing.
        assertFalse(PracticeSession.active.value)
        assertTrue(h.playing)
    }

    @Test fun aRingTakesOverAPracticeButAPlainStartDoesNot() {
        h = RingHarness()
        DemoGate.load(h.app)
        AlarmService.startPractice(h.app)
        h.runServices { PracticeSession.active.value }
        h.walk(10)
        // Granting the step permission on the practice screen starts the service again.
        AlarmService.start(h.app)
        h.runServices { true }
        h.walk(1)
        assertTrue(PracticeSession.active.value)
        // Ten practice steps, then a plain start and one more step, give 11 live steps with the
        // practice still active.
        assertEquals(11, LiveSteps.steps.value)

        h.fire()
        // A real fire ends the practice, resets the live steps to 0 and leaves the demo not done.
        assertFalse(PracticeSession.active.value)
        assertEquals(0, LiveSteps.steps.value)
        assertEquals(false, DemoGate.done.value)
    }

    @Test fun aStartWithNothingRingingStopsTheService() {
        h = RingHarness()
        AlarmService.start(h.app)
        // Settles once the service has stopped itself; no media player must have been created.
        h.runServices { h.stopped() }
        assertTrue(h.players.isEmpty())
    }

    @Test fun aStopRequestAfterTheServiceDiedStillEndsAStepFreeRing() {
        h = RingHarness(stepSensor = false)
        h.fire()
        h.finish()
        // With the controller dropped, runServices builds a new service instance to handle the
        // stop request.
        h.service = null
        AlarmService.requestStop(h.app)
        h.runServices { !h.state.ringing }
    }

    @Test fun theOverlayShowsTheCountOnlyWithItsPermission() {
        h = RingHarness()
        h.fire()
        h.walk(1)
        assertTrue(overlays().isEmpty())
        assertTrue(h.playing)

        ShadowSettings.setCanDrawOverlays(true)
        h.walk(6)
        // After permission, exactly one overlay view shows the count against the 1000-step goal.
        assertEquals("6 / 1000 steps", (overlays().single() as TextView).text.toString())
    }

    private fun overlays() =
        Shadow.extract<ShadowWindowManagerImpl>(h.app.getSystemService(WindowManager::class.java)).views
}
