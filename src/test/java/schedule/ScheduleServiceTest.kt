/*
 * Tests the ScheduleService held by ClubApplication against a MockWebServer. The server's /api/
 * URL is committed as SCHEDULE_SERVICE_URL before the service is read from the app. The tests
 * cover the waitlist PUT paths and their JSON flag, and the programs query with its parameters.
 * They also check that a 404 gives null and that a 500 throws an IOException whose message holds
 * the code.
 */
package schedule

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.weldaza.purehealthclubs.ClubApplication
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import programs.RelatedProgramsResponse
import settings.AppSettings
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ScheduleServiceTest {
    private val server = MockWebServer()
    private lateinit var service: ScheduleService

    @Before
    fun pointTheAppAtTheServer() {
        server.start()
        val app = ApplicationProvider.getApplicationContext<ClubApplication>()
        app.getSharedPreferences(AppSettings.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(AppSettings.SCHEDULE_SERVICE_URL, server.url("/api/").toString())
            .commit()
        // Read only after the URL is stored.
        service = app.scheduleService
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun waitlistUpdatesPutTheFlagForAClassAndAVisit() = runBlocking {
        // Two empty replies, one per update; a MockResponse defaults to status 200.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // Site "7", user "u1" and class 101 become sites/7/users/u1/classes/101/waitlist under the
        // base path.
        service.updateClassWaitlist("7", "u1", 101L, true)
        service.updateVisitWaitlist("7", "u1", "v9", false)

        val forClass = server.takeRequest()
        assertEquals("PUT /api/sites/7/users/u1/classes/101/waitlist", "${forClass.method} ${forClass.path}")
        assertEquals(true, JSONObject(forClass.body.readUtf8()).getBoolean("isWaitlist"))
        val forVisit = server.takeRequest()
        assertEquals("PUT /api/sites/7/users/u1/visits/v9/waitlist", "${forVisit.method} ${forVisit.path}")
        assertEquals(false, JSONObject(forVisit.body.readUtf8()).getBoolean("isWaitlist"))
    }

    @Test
    fun relatedProgramsAreReadAndA404GivesNull() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"programs":[{"id":1,"name":"Yoga"},{"id":3,"name":"Meditation"}]}"""))
        // The second call gets this 404 and must return null, not throw.
        server.enqueue(MockResponse().setResponseCode(404))

        // The program IDs are sent comma-joined in one parameter, so [1, 2] becomes "1,2", and the
        // flag goes as "true".
        val related = service.fetchRelatedPrograms("7", 2L, "u1", listOf(1, 2), "2026-12-01", "2026-12-31", true)
        assertEquals(
            RelatedProgramsResponse(listOf(RelatedProgramsResponse.Program(1, "Yoga"), RelatedProgramsResponse.Program(3, "Meditation"))),
            related
        )
        val url = server.takeRequest().requestUrl!!
        assertEquals("/api/sites/7/locations/2/programs", url.encodedPath)
        assertEquals(listOf("u1", "1,2", "2026-12-01", "2026-12-31", "true"),
            listOf("userId", "programIds", "startDate", "endDate", "includeRelatedPrograms").map { url.queryParameter(it) })

        // The flag false is sent as "false" in the query and is checked on the next line.
        assertNull(service.fetchRelatedPrograms("7", 2L, "u1", listOf(9), "2026-12-01", "2026-12-31", false))
        assertEquals("false", server.takeRequest().requestUrl!!.queryParameter("includeRelatedPrograms"))
    }

    @Test
    fun aFailedUpdateThrows() {
        server.enqueue(MockResponse().setResponseCode(500))
        // assertThrows takes a plain block, so the suspending call runs inside runBlocking.
        val error = assertThrows(IOException::class.java) {
            runBlocking { service.updateClassWaitlist("7", "u1", 101L, true) }
        }
        assertEquals("The schedule service answered 500", error.message)
    }
}
