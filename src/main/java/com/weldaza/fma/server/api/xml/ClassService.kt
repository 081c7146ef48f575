/*
 * Calls a SOAP class web service. Each public call asks SoapMessageBuilder for a request body,
 * posts it through post and reads the answer as a DOM document. getClasses turns each Class
 * element into a ClassItem through child and text, which look only at direct children and throw
 * IOException when one is missing. addClientToClass checks only the HTTP status. Both calls must
 * run in a coroutine.
 */
package com.weldaza.fma.server.api.xml

import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.ClassEnrollParam
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.ClassesQuery
import j1.ClassItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Document
import org.w3c.dom.Element
import settings.AppSettings
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The class web service: SOAP requests from SoapMessageBuilder, posted off the main thread.
 */
class ClassService(private val settings: AppSettings, private val httpClient: OkHttpClient) {

    suspend fun getClasses(day: LocalDate): List<ClassItem> {
        val zone = ZoneId.systemDefault()
        // atStartOfDay follows the zone's rules, so a day that starts in a clock gap begins at its
        // first valid instant.
        val start = Date.from(day.atStartOfDay(zone).toInstant())
        // LocalTime.MAX ends in nanoseconds but Date keeps milliseconds, so the window ends at
        // 23:59:59.999 and still covers the whole day.
        val end = Date.from(day.atTime(LocalTime.MAX).atZone(zone).toInstant())
        // In the builder tests this query form, ending in true, writes HideCanceledClasses as
        // true.
        val answer = post(SoapMessageBuilder.buildGetClasses(settings, ClassesQuery(null, start, end, true)))
        // Finds Class elements at any depth in document order; the factory is not namespace-aware,
        // so names are matched as written, prefix included.
        val classes = answer.getElementsByTagName("Class")
        return (0 until classes.length).map { index ->
            val element = classes.item(index) as Element
            // A missing child, non-numeric number or non-ISO date-time throws and fails the whole
            // list, not just that class.
            ClassItem(
                id = element.text("ID").toInt(),
                name = element.child("ClassDescription").text("Name"),
                startDateTime = LocalDateTime.parse(element.text("StartDateTime")),
                endDateTime = LocalDateTime.parse(element.text("EndDateTime")),
                maxCapacity = element.text("MaxCapacity").toInt(),
                totalBooked = element.text("TotalBooked").toInt(),
                isCanceled = element.text("IsCanceled").toBoolean(),
                isAvailable = element.text("IsAvailable").toBoolean(),
            )
        }
    }

    suspend fun addClientToClass(classId: Int) {
        // Enrols just this class with waitlist false and send-email true, the argument order the
        // builder tests show; the answer body is ignored.
        post(SoapMessageBuilder.buildAddClientsToClasses(settings, ClassEnrollParam(arrayOf(classId), false, true)))
    }

    /**
     * The blocking OkHttp call runs on the IO dispatcher, so callers may suspend here from the
     * main thread.
     */
    private suspend fun post(body: String): Document = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(settings.classServiceUrl)
            .post(body.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .build()
        // use closes the response on every path, including the throw for a non-2xx status.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("The class web service answered ${response.code}")
            }
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.body!!.byteStream())
        }
    }

    /**
     * Scans direct children only and the first match wins; a same-named grandchild is never
     * returned.
     */
    private fun Element.child(name: String): Element {
        var node = firstChild
        while (node != null) {
            if (node is Element && node.tagName == name) return node
            node = node.nextSibling
        }
        throw IOException("No $name in $tagName")
    }

    /**
     * Trims surrounding whitespace, so " 12 " still parses as 12.
     */
    private fun Element.text(name: String): String = child(name).textContent.trim()
}
