/*
 * Launches MainActivity under Robolectric, with native graphics, against a MockWebServer whose
 * StandIn dispatcher answers from the two CSV files. It prints the texts on the screen, and it can
 * tap one row named by the -Dtap system property. Calls must go in order: the server is started,
 * and its /classes URL is committed to the app's preferences, before the activity launches. The
 * run then waits for loading to end, prints, optionally taps and prints again, and finally draws
 * the window into target/app-screen.png. texts() walks the merged semantics tree depth-first, and
 * screen() formats what it finds.
 */
package com.weldaza.purehealthclubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import settings.AppSettings
import standin.StandIn
import java.io.File

/**
 * Runs the app as its user does, against the stand-in in stubs/: not part of the test run (README).
 * -Dtap="a class name" taps that row; the last screen is saved to target/app-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    /**
     * An empty rule owns no activity; ActivityScenario.launch supplies it, and the rule only
     * finds, clicks and waits on its compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val server = MockWebServer()
        server.dispatcher = StandIn(File("stubs/timetable.csv"), File("stubs/programs.csv"))
        server.start()
        // commit() writes synchronously, so the URL is stored before the launch below.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(AppSettings.PREFERENCES, 0).edit()
            .putString(AppSettings.CLASS_SERVICE_URL, server.url("/classes").toString())
            .commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Loading").fetchSemanticsNodes().isEmpty() }
            println(screen("The screen"))
            val tap = System.getProperty("tap")
            if (!tap.isNullOrBlank()) {
                val before = texts()
                rule.onNodeWithText(tap).performClick()
                // runCatching swallows the timeout, so a tap that changes no text still goes on to
                // the screenshot.
                runCatching { rule.waitUntil(5_000) { texts() != before } }
                println(screen("After tapping $tap"))
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality 100 has no effect.
                File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/app-screen.png")
        }
        server.shutdown()
    }

    /** Each text node's texts, a row's texts joined on one line. */
    private fun texts(): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // The tree is the merged one by default, so a row whose texts merge gives one line;
            // texts "A" and "B" become "A | B".
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts -> lines += texts.joinToString(" | ") }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot().fetchSemanticsNode())
        return lines
    }

    /**
     * With title "The screen" and texts a and b, this gives "== The screen", "  a", "  b" on three
     * lines.
     */
    private fun screen(title: String) = "== $title\n" + texts().joinToString("\n") { "  $it" }
}
