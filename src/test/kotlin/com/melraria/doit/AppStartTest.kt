package com.melraria.doit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/**
 * Starts the app as Android does: the application, then MainActivity from its launcher intent.
 * Prints the texts of the first screen and saves it to target/screenshots/start.png, drawn for real
 * when run with -Drobolectric.graphicsMode=NATIVE (Robolectric has that only on x86_64 and Macs).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun reset() = resetProcessState()

    @Test
    fun opensOnTheFirstSetupStep() {
        // The loading screen's progress indicator never idles; frames run only when idleUntil
        // moves the clock.
        ShadowChoreographer.setPaused(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        idleUntil { composeRoot(activity.window.decorView) != null }
        val root = composeRoot(activity.window.decorView)!!
        idleUntil { texts(root.semanticsOwner.unmergedRootSemanticsNode).any { it.startsWith("Step ") } }

        val shown = texts(root.semanticsOwner.unmergedRootSemanticsNode)
        println("First screen: $shown")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Nothing is granted, so the first gate of the setup order asks for exact alarms.
        assertTrue(shown.toString(), shown.containsAll(listOf("Step 1 of 6", "Ring on time", "Allow")))
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }
}
