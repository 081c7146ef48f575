/*
 * Talks to a JSON schedule service over OkHttp. Each call builds a URL from baseUrl plus path
 * segments through url, runs the blocking request on the IO dispatcher and closes the response.
 * Both waitlist updates share one PUT helper that only checks the status. fetchRelatedPrograms
 * sends a GET and parses the programs list. Non-2xx answers throw IOException, except a 404 on the
 * programs call.
 */
package schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import programs.RelatedProgramsResponse
import java.io.IOException

/**
 * The schedule backend over HTTP and JSON, below baseUrl; calls run off the main thread.
 */
class HttpScheduleService(private val httpClient: OkHttpClient, private val baseUrl: String) : ScheduleService {

    override suspend fun updateVisitWaitlist(siteId: String, userId: String, visitId: String, isWaitlist: Boolean) =
        updateWaitlist(url("sites", siteId, "users", userId, "visits", visitId, "waitlist").build(), isWaitlist)

    /**
     * The Long class ID becomes its decimal text as one path segment, e.g. 7 gives
     * classes/7/waitlist.
     */
    override suspend fun updateClassWaitlist(siteId: String, userId: String, classId: Long, isWaitlist: Boolean) =
        updateWaitlist(url("sites", siteId, "users", userId, "classes", classId, "waitlist").build(), isWaitlist)

    override suspend fun fetchRelatedPrograms(
        siteId: String,
        locationId: Long,
        userId: String,
        programIds: List<Int>,
        startDate: String,
        endDate: String,
        includeRelatedPrograms: Boolean
    ): RelatedProgramsResponse? = withContext(Dispatchers.IO) {
        val url = url("sites", siteId, "locations", locationId, "programs")
            .addQueryParameter("userId", userId)
            .addQueryParameter("programIds", programIds.joinToString(","))
            .addQueryParameter("startDate", startDate)
            .addQueryParameter("endDate", endDate)
            .addQueryParameter("includeRelatedPrograms", includeRelatedPrograms.toString())
            .build()
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            when {
                // A 404 means there is no result, and it is returned as null rather than thrown.
                response.code == 404 -> null
                !response.isSuccessful -> throw IOException("The schedule service answered ${response.code}")
                else -> {
                    // A missing programs array, or a program lacking id or name, throws
                    // JSONException.
                    val programs = JSONObject(response.body!!.string()).getJSONArray("programs")
                    RelatedProgramsResponse((0 until programs.length()).map { index ->
                        val program = programs.getJSONObject(index)
                        RelatedProgramsResponse.Program(program.getInt("id"), program.getString("name"))
                    })
                }
            }
        }
    }

    private suspend fun updateWaitlist(url: HttpUrl, isWaitlist: Boolean) = withContext(Dispatchers.IO) {
        // The body is {"isWaitlist":true} or false; the answer's body is never read.
        val body = JSONObject().put("isWaitlist", isWaitlist).toString().toRequestBody("application/json".toMediaType())
        httpClient.newCall(Request.Builder().url(url).put(body).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("The schedule service answered ${response.code}")
            }
        }
    }

    /**
     * Each value is percent-encoded as one segment after baseUrl's own path, so with a base ending
     * in a slash, "sites" and "42" give base/sites/42; an invalid baseUrl throws
     * IllegalArgumentException.
     */
    private fun url(vararg segments: Any): HttpUrl.Builder =
        segments.fold(baseUrl.toHttpUrl().newBuilder()) { builder, segment -> builder.addPathSegment(segment.toString()) }
}
