// Stand-in for the club's class web service (a server that can't be had here), run on this machine.
// It parses each SOAP request it is sent and answers from stubs/timetable.csv; bookings are kept in memory.
// Runnable on its own (README); AppRun starts it for the app's run.
package standin

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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

class StandIn(timetable: File, today: LocalDate = LocalDate.now()) : Dispatcher() {
    private val classes: List<TimetableClass> = rows(timetable).map { row ->
        val start = today.plusDays(row[2].toLong()).atTime(LocalTime.parse(row[3]))
        TimetableClass(
            row[0].toInt(), row[1], start, start.plusMinutes(row[4].toLong()), row[5].toInt(),
            row[6].toInt(), row[7].toBoolean(), row[8].toBoolean(), row[9].toInt()
        )
    }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        if (request.method == "POST" && request.requestUrl?.encodedPath == "/classes") {
            soap(request.body.readUtf8())
        } else {
            MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(400).setBody(e.toString())
    }

    private fun soap(body: String): MockResponse {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val envelope = factory.newDocumentBuilder().parse(body.byteInputStream()).documentElement
        val call = envelope.elements("Body").single().childElements().single()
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
    server.dispatcher = StandIn(File("stubs/timetable.csv"))
    server.start(InetAddress.getByName("localhost"), args.firstOrNull()?.toInt() ?: 8089)
    println("Stand-in serving on ${server.url("/")}")
    Thread.currentThread().join()
}
