/*
 * Drives MainActivity under Robolectric against a MockWebServer that replies with scripted XML.
 * Before each test the server starts and its /classes URL is committed to preferences; after each
 * test it is shut down. classes() builds one GetClasses reply from (name, booked) pairs. The tests
 * replay a day's list and a booking, checking both the screen and the requests that were sent.
 */
package com.weldaza.purehealthclubs

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import j3.DateFormats
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.AppSettings
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val server = MockWebServer()
    private val today = LocalDate.now()
    /**
     * The date text expected on top of the screen, built with the same DateFormats formatter from
     * today's date.
     */
    private val header = today.format(DateFormats.formatter())

    @Before
    fun pointTheAppAtTheServer() {
        server.start()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(AppSettings.PREFERENCES, 0).edit()
            .putString(AppSettings.CLASS_SERVICE_URL, server.url("/classes").toString())
            .commit()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Each pair becomes a class with IDs counting from 1, today 09:00–10:00, capacity 10: ("Yoga"
     * to 3, "Spin" to 10) gives Yoga 3/10 and Spin full at 10/10, and no pairs gives an empty
     * Classes list.
     */
    private fun classes(vararg rows: Pair<String, Int>) = MockResponse().setBody(
        "<Envelope><Body><GetClassesResponse><GetClassesResult><Classes>" + rows.mapIndexed { index, (name, booked) ->
            "<Class><ID>${index + 1}</ID><ClassDescription><ID>9</ID><Name>$name</Name></ClassDescription>" +
                "<StartDateTime>${today}T09:00:00</StartDateTime><EndDateTime>${today}T10:00:00</EndDateTime>" +
                "<MaxCapacity>10</MaxCapacity><TotalBooked>$booked</TotalBooked>" +
                "<IsCanceled>false</IsCanceled><IsAvailable>true</IsAvailable></Class>"
        }.joinToString("") + "</Classes></GetClassesResult></GetClassesResponse></Body></Envelope>"
    )

    /**
     * Fails the test if no node with this text appears within 5 s.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTodaysClassesAndBooksABookableOne() {
        server.enqueue(classes("Yoga" to 3, "Spin" to 10))
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Yoga")
        rule.onNodeWithText(header).assertExists()
        rule.onNodeWithText("Spin").assertExists()
        // takeRequest hands back recorded requests in arrival order, so this one is the first-day
        // query.
        val query = server.takeRequest().body.readUtf8()
        assertTrue(query.contains("<GetClasses>") && query.contains("<StartDateTime>$today</StartDateTime>"))

        // Spin is full, so this tap is expected to send nothing; the request count below checks
        // it.
        rule.onNodeWithText("Spin").performClick()
        // Replies are queued before the Yoga tap because the server answers in queue order: first
        // the booking status, then the refreshed list with Yoga at 4.
        server.enqueue(MockResponse().setBody("<Envelope><Status>Success</Status></Envelope>"))
        server.enqueue(classes("Yoga" to 4, "Spin" to 10))
        rule.onNodeWithText("Yoga").performClick()
        waitForText("4/10 booked")
        // 3 = the first query, the booking and the refresh; a request from the Spin tap would make
        // it 4.
        assertEquals(3, server.requestCount)
        val booking = server.takeRequest().body.readUtf8()
        // The next recorded request is the booking; ID 1 is Yoga, the first pair.
        assertTrue(booking.contains("<AddClientsToClasses") && booking.contains("<ClassIDs><int>1</int></ClassIDs>"))
    }

    @Test
    fun anEmptyDayShowsTheHeaderAndTheNoClassesText() {
        // No pairs: an empty Classes list.
        server.enqueue(classes())
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("No classes available on this day")
        rule.onNodeWithText(header).assertExists()
    }
}
