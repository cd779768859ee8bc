/*
 * Checks that UpdateGate.decide turns the server's JSON answer into a required version only when
 * its versionCode exceeds the installed code: 2 over 1 yields "2.0", while an equal or lower code
 * yields null.
 */
package com.melraria.doit.update

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Org.json comes from android.jar, hence Robolectric. */
@RunWith(AndroidJUnit4::class)
class UpdateGateTest {
    @Test fun onlyAHigherVersionCodeThanTheInstalledOneIsRequired() {
        val answer = """{"versionCode": 2, "versionName": "2.0", "url": "http://127.0.0.1/a.apk", "sha256": "ab"}"""
        assertEquals("2.0", UpdateGate.decide(answer, 1)?.versionName)
        assertNull(UpdateGate.decide(answer, 2))
        assertNull(UpdateGate.decide(answer, 3))
    }
}
