/*
 * Runs UpdateService under Robolectric on a local three-byte file with a checksum it must not
 * match. The test then waits for the mismatch message and checks that busy is cleared and nothing
 * was committed.
 */
package com.melraria.doit.update

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melraria.doit.R
import com.melraria.doit.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class UpdateServiceTest {
    @Test fun aFileThatDiffersFromTheServersChecksumIsNotInstalled() {
        val file = File.createTempFile("doit", ".apk").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        // A file URI as the download address keeps the test off the network.
        UpdateService.start(app, RequiredVersion(2, "2.0", file.toURI().toString(), "00".repeat(32)))
        Robolectric.buildService(UpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        val mismatch = app.getString(R.string.update_mismatch)
        val deadline = System.currentTimeMillis() + 10_000
        // The service finishes asynchronously, so the main looper is idled on each pass for up to
        // ten seconds until the mismatch message appears.
        while (UpdateStatus.message.value != mismatch && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(mismatch, UpdateStatus.message.value)
        // A failed check must also release the busy state.
        assertFalse(UpdateStatus.busy.value)
        // Never committed: a commit sends the installer's answer back to the service.
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
