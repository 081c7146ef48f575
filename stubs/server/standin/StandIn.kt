// Stand-in for the club's class web service and its schedule backend (servers that can't be had here), in one
// process on this machine. It parses each request it is sent: SOAP at /classes, answered from stubs/timetable.csv
// (bookings kept in memory), and JSON below /schedule/: waitlist flags kept in memory, programs answered from
// stubs/programs.csv. Runnable on its own (README); AppRun starts it for the app's run.
package standin

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory

class TimetableClass(
    val id: Int,
    val name: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val capacity: Int,
    var booked: Int,
    val available: Boolean,
    val canceled: Boolean,
    val location: Int,
)

class Program(val id: Int, val name: String, val location: Long, val related: List<Int>)

class StandIn(timetable: File, programs: File, today: LocalDate = LocalDate.now()) : Dispatcher() {
    private val classes: List<TimetableClass> = rows(timetable).map { row ->
        val start = today.plusDays(row[2].toLong()).atTime(LocalTime.parse(row[3]))
        TimetableClass(
            row[0].toInt(), row[1], start, start.plusMinutes(row[4].toLong()), row[5].toInt(),
            row[6].toInt(), row[7].toBoolean(), row[8].toBoolean(), row[9].toInt()
        )
    }

    private val programs: List<Program> = rows(programs).map { row ->
        Program(row[0].toInt(), row[1], row[2].toLong(), row.getOrElse(3) { "" }.split(" ").mapNotNull { it.toIntOrNull() })
    }
    private val waitlists = mutableMapOf<String, Boolean>()

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl!!.pathSegments
        when {
            request.method == "POST" && path == listOf("classes") -> soap(request.body.readUtf8())
            path.firstOrNull() == "schedule" -> schedule(request, path.drop(1))
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(400).setBody(e.toString())
    }

    private fun soap(body: String): MockResponse {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val envelope = factory.newDocumentBuilder().parse(body.byteInputStream()).documentElement
        val call = envelope.elements("Body").single().childElements().single()
        // A call other than GetClasses or AddClientsToClasses gets HTTP 500 with a plain-text body
        // in this stub, whereas SOAP 1.1 reports such errors as a soap:Fault element inside a SOAP
        // envelope.
        val answer = when (call.localName) {
            "GetClasses" -> getClasses(call)
            "AddClientsToClasses" -> addClientsToClasses(call)
            else -> return MockResponse().setResponseCode(500).setBody("Unknown call ${call.localName}")
        }
        return MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                "<${call.localName}Response><${call.localName}Result>$answer</${call.localName}Result>" +
                "</${call.localName}Response></soap:Body></soap:Envelope>"
        )
    }

    private fun getClasses(call: Element): String {
        val from = call.text("StartDateTime")?.let { dateTime(it, LocalTime.MIN) }
        val to = call.text("EndDateTime")?.let { dateTime(it, LocalTime.MAX) }
        val hideCanceled = call.text("HideCanceledClasses").toBoolean()
        val locations = call.ints("LocationIDs")
        val found = classes.filter { item ->
            (from == null || !item.start.isBefore(from)) && (to == null || !item.start.isAfter(to)) &&
                !(hideCanceled && item.canceled) && (locations.isEmpty() || item.location in locations)
        }
        return "<Status>Success</Status><ResultCount>${found.size}</ResultCount><Classes>" +
            found.joinToString("") { item ->
                "<Class><ID>${item.id}</ID><ClassDescription><Name>${escape(item.name)}</Name></ClassDescription>" +
                    "<StartDateTime>${item.start.format(TIME)}</StartDateTime><EndDateTime>${item.end.format(TIME)}</EndDateTime>" +
                    "<MaxCapacity>${item.capacity}</MaxCapacity><TotalBooked>${item.booked}</TotalBooked>" +
                    "<IsCanceled>${item.canceled}</IsCanceled><IsAvailable>${item.available}</IsAvailable>" +
                    "<Location><ID>${item.location}</ID></Location></Class>"
            } + "</Classes>"
    }

    private fun addClientsToClasses(call: Element): String {
        val failed = mutableListOf<String>()
        val results = call.ints("ClassIDs").joinToString("") { id ->
            val item = classes.find { it.id == id }
            val problem = when {
                item == null -> "not found"
                item.canceled -> "canceled"
                !item.available -> "not available"
                item.booked >= item.capacity -> "full"
                else -> null
            }
            if (problem == null) item!!.booked++ else failed += "class $id is $problem"
            "<Class><ID>$id</ID><Booked>${problem == null}</Booked><TotalBooked>${item?.booked ?: 0}</TotalBooked></Class>"
        }
        val status = if (failed.isEmpty()) "<Status>Success</Status><ErrorCode>200</ErrorCode>"
        else "<Status>FailedAction</Status><ErrorCode>603</ErrorCode><Message>${failed.joinToString("; ")}</Message>"
        return "$status<Classes>$results</Classes>"
    }

    /**
     * sites/{site}/users/{user}/visits|classes/{id}/waitlist: PUT {"isWaitlist": ..} keeps the flag, GET reads it.
     * sites/{site}/locations/{location}/programs: the asked programs there, with their related ones if asked.
     */
    private fun schedule(request: RecordedRequest, path: List<String>): MockResponse {
        if (path.size == 7 && path[0] == "sites" && path[2] == "users" && path[6] == "waitlist" &&
            (path[4] == "visits" || path[4] == "classes")
        ) {
            if (path[4] == "classes" && classes.none { it.id.toString() == path[5] }) {
                return json(404, JSONObject().put("error", "No class ${path[5]}"))
            }
            val key = path.take(6).joinToString("/")
            when (request.method) {
                "PUT" -> waitlists[key] = JSONObject(request.body.readUtf8()).getBoolean("isWaitlist")
                "GET" -> {}
                else -> return MockResponse().setResponseCode(405)
            }
            return json(200, JSONObject().put("isWaitlist", waitlists[key] ?: false))
        }
        if (request.method == "GET" && path.size == 5 && path[0] == "sites" && path[2] == "locations" && path[4] == "programs") {
            val url = request.requestUrl!!
            val asked = url.queryParameter("programIds").orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
            val found = programs.filter { it.id in asked && it.location == path[3].toLong() }
            val related = if (url.queryParameter("includeRelatedPrograms") == "true") {
                found.flatMap { it.related }.mapNotNull { id -> programs.find { it.id == id } }
            } else {
                emptyList()
            }
            val answer = (found + related).distinct()
            if (answer.isEmpty()) {
                return json(404, JSONObject().put("error", "No such programs at location ${path[3]}"))
            }
            val list = answer.map { JSONObject().put("id", it.id).put("name", it.name) }
            return json(200, JSONObject().put("programs", JSONArray(list)))
        }
        return MockResponse().setResponseCode(404)
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        fun rows(file: File): List<List<String>> = file.readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .drop(1)
            .map { line -> line.split(",").map { it.trim() } }

        private fun dateTime(text: String, time: LocalTime): LocalDateTime =
            if (text.length == 10) LocalDate.parse(text).atTime(time) else LocalDateTime.parse(text)

        private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;")

        private fun Element.childElements(): List<Element> {
            val nodes = childNodes
            return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>()
        }

        private fun Element.elements(name: String): List<Element> {
            val nodes = getElementsByTagNameNS("*", name)
            return (0 until nodes.length).map { nodes.item(it) as Element }
        }

        private fun Element.text(name: String): String? = elements(name).firstOrNull()?.textContent?.trim()

        private fun Element.ints(name: String): List<Int> =
            elements(name).flatMap { it.elements("int") }.map { it.textContent.trim().toInt() }
    }
}

/**
 * Serves the stand-in on localhost at the port given (8089, the app's default, when none is).
 */
fun main(args: Array<String>) {
    val server = MockWebServer()
    server.dispatcher = StandIn(File("stubs/timetable.csv"), File("stubs/programs.csv"))
    server.start(InetAddress.getByName("localhost"), args.firstOrNull()?.toInt() ?: 8089)
    println("Stand-in serving on ${server.url("/")}")
    Thread.currentThread().join()
}
