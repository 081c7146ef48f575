/*
 * Robolectric tests that pin the text SoapMessageBuilder writes for each request. Most checks are
 * substring matches with exact whitespace and escaping, so a change in the builder's indentation
 * fails them. They cover client add-or-update and the choice between update and add, and class
 * enrolment. They also cover appointment cancel and late cancel, visit sign-in, class and
 * enrollment queries, function-data parameters, and the warning logged for an unfilled
 * placeholder.
 */
package com.weldaza.fma.server.api.xml.helpers

import android.util.Log
import com.weldaza.fma.core.domain.SubscriberClientId
import com.weldaza.fma.model.Client
import com.weldaza.fma.model.ClientCreditCard
import com.weldaza.fma.model.Location
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.AddOrUpdateAppointmentsParam
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.BookableItemsQuery
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.ClassEnrollParam
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.ClassesQuery
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.ClientParam
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.EnrollmentsQuery
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.SessionTypesQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import settings.SiteSettings
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class SoapMessageBuilderTest {
    /**
     * Site ID -5 and location 3 are the values the assertions look for in the int and LocationIDs
     * elements.
     */
    private val settings = object : SiteSettings {
        override fun getSiteId() = "-5"
        override fun getLocationId() = "3"
    }
    /**
     * GregorianCalendar counts months from zero, so start is the last day of February in a leap
     * year and end is the first day of the month after it.
     */
    private val start = GregorianCalendar(2024, 1, 29).time
    private val end = GregorianCalendar(2024, 2, 1).time

    @Test
    fun addOrUpdateClientsUpdatesOnlyAClientWithAClientId() {
        // Both IDs set, so the builder writes an Update action with only the ID inside Client.
        val known = Client().apply { uniqueId = SubscriberClientId("100"); id = Client.Id("100") }
        val update = SoapMessageBuilder.buildAddOrUpdateClients(settings, ClientParam(known, mapOf()))
        assertTrue(update.contains("<UpdateAction>Update</UpdateAction>"))
        // Exact text: the ID element is followed by a newline before the closing Client tag.
        assertTrue(update.contains("<Client><ID>100</ID>\n</Client>"))
        // The site ID appears as an int element.
        assertTrue(update.contains("<int>-5</int>"))

        // A client with no IDs is sent as AddNew.
        val added = SoapMessageBuilder.buildAddOrUpdateClients(settings, ClientParam(Client(), mapOf()))
        assertTrue(added.contains("<UpdateAction>AddNew</UpdateAction>"))
    }

    @Test
    fun clientXmlLeavesOutUnchangedFieldsAndBuildsCardAndHomeLocation() {
        // The client holds a first name, a gender, home location 7 and a card; its last name stays
        // null.
        val client = Client().apply {
            firstName = "Ann"
            gender = "Female"
            homeLocation = Location(7)
            clientCreditCard = ClientCreditCard("4242", "Ann Lee", "Town", "1 Road", "ST", "12345", "01", "2030")
        }
        // Typed values: FirstName equals the client's, Gender differs only in case, LastName holds
        // XML markup characters, HomeLocation differs and the card entry is a plain flag.
        val extra = mapOf(
            "FirstName" to "Ann", "Gender" to "female", "LastName" to "O'Brien & <Co>",
            "HomeLocation" to "12", "ClientCreditCard" to "on"
        )
        val xml = SoapMessageBuilder.buildAddOrUpdateClients(settings, ClientParam(client, extra))

        // Values equal to the client's are left out, with Gender compared without case.
        assertFalse(xml.contains("<FirstName>"))
        assertFalse(xml.contains("<Gender>"))
        // LastName differs from the null one and is escaped: the apostrophe, ampersand and both
        // angle brackets become entities.
        assertTrue(xml.contains("<LastName>O&apos;Brien &amp; &lt;Co&gt;</LastName>"))
        // A differing home location is written with the typed ID 12, not the client's 7.
        assertTrue(xml.contains("<HomeLocation><ID>12</ID>\n</HomeLocation>"))
        // With a card object present, the element is built from it with lastFour as CardNumber,
        // and the typed value "on" is never written.
        assertTrue(xml.contains("<ClientCreditCard><CardNumber>4242</CardNumber>\n<CardHolder>Ann Lee</CardHolder>\n"))
        assertTrue(xml.contains("<ExpYear>2030</ExpYear>\n</ClientCreditCard>"))
        assertFalse(xml.contains(">on<"))

        // A typed home ID equal to the client's 7 leaves HomeLocation out.
        val sameHome = SoapMessageBuilder.buildAddOrUpdateClients(settings, ClientParam(client, mapOf("HomeLocation" to "7")))
        assertFalse(sameHome.contains("<HomeLocation>"))

        // Card text holding markup is sent with no card object, once with a null client and once
        // with a blank one.
        val typedCard = mapOf("ClientCreditCard" to "4242</ClientCreditCard><ID>1")
        for (noCard in listOf(null, Client())) {
            val typed = SoapMessageBuilder.buildAddOrUpdateClients(settings, ClientParam(noCard, typedCard))
            // The typed text becomes the element's escaped content, so its tags stay plain text.
            assertTrue(typed.contains("<ClientCreditCard>4242&lt;/ClientCreditCard&gt;&lt;ID&gt;1</ClientCreditCard>"))
        }
    }

    @Test
    fun writesEnrolCancelAndSignIn() {
        // The arguments are class IDs, waitlist, then send-email, each written as given.
        val enrol = SoapMessageBuilder.buildAddClientsToClasses(settings, ClassEnrollParam(arrayOf(12, 34), true, false))
        assertTrue(enrol.contains("<ClassIDs><int>12</int><int>34</int></ClassIDs>"))
        assertTrue(enrol.contains("<Waitlist>true</Waitlist>"))
        assertTrue(enrol.contains("<SendEmail>false</SendEmail>"))

        // Appointment 5 with a null second argument: the action is cancel, the site ID -5 is the
        // int, and send-email is true.
        val cancel = SoapMessageBuilder.buildAddOrUpdateAppointments(settings, AddOrUpdateAppointmentsParam(5, null, false, true))
        // The exact tab indentation between ID and Execute is part of the check.
        assertTrue(cancel.contains("<ID>5</ID>\n\t\t\t\t\t<Execute>cancel</Execute>"))
        assertTrue(cancel.contains("<int>-5</int>"))
        assertTrue(cancel.contains("<SendEmail>true</SendEmail>"))

        // With 77 and true, the action becomes latecancel and 77 replaces the site ID in the int
        // element.
        val lateCancel = SoapMessageBuilder.buildAddOrUpdateAppointments(settings, AddOrUpdateAppointmentsParam(5, 77L, true, false))
        assertTrue(lateCancel.contains("<Execute>latecancel</Execute>"))
        assertTrue(lateCancel.contains("<int>77</int>"))
        assertFalse(lateCancel.contains("<int>-5</int>"))

        // Visit 9 is written with SignedIn true.
        val signIn = SoapMessageBuilder.buildUpdateClientVisits(settings, 9L)
        assertTrue(signIn.contains("<ID>9</ID>\n\t\t\t\t\t\t<SignedIn>true</SignedIn>"))
    }

    @Test
    fun getClassesFiltersByDescriptionLocationAndPrograms() {
        // A description ID of 8 gives Basic detail, that ID as a filter, the settings' location 3,
        // dates as year-month-day, and canceled classes hidden.
        val byDescription = SoapMessageBuilder.buildGetClasses(settings, ClassesQuery(8, start, end, true))
        assertTrue(byDescription.contains("<XMLDetail>Basic</XMLDetail>"))
        assertTrue(byDescription.contains("<ClassDescriptionIDs>\n<int>8</int>\n</ClassDescriptionIDs>"))
        assertTrue(byDescription.contains("<LocationIDs>\n<int>3</int>\n</LocationIDs>"))
        assertTrue(byDescription.contains("<StartDateTime>2024-02-29</StartDateTime>"))
        assertTrue(byDescription.contains("<HideCanceledClasses>true</HideCanceledClasses>"))

        // In the seven-argument form, the program IDs " 4, 5" are trimmed into one int each and
        // detail is Full. Neither a description nor a location filter is written.
        val byPrograms = SoapMessageBuilder.buildGetClasses(settings, ClassesQuery(null, null, false, start, end, " 4, 5", false))
        assertTrue(byPrograms.contains("<XMLDetail>Full</XMLDetail>"))
        assertFalse(byPrograms.contains("ClassDescriptionIDs"))
        assertFalse(byPrograms.contains("<LocationIDs>"))
        assertTrue(byPrograms.contains("<ProgramIDs><int>4</int>\n<int>5</int>\n</ProgramIDs>"))
    }

    @Test
    fun enrollmentsEndOneYearAfterTheStart() {
        // With only a start and no programs, the end is one year on; the next year has no leap
        // day, so the end falls on the last day of February.
        val xml = SoapMessageBuilder.buildGetEnrollments(settings, EnrollmentsQuery(start, null))
        assertTrue(xml.contains("<StartDate>2024-02-29</StartDate>"))
        assertTrue(xml.contains("<EndDate>2025-02-28</EndDate>"))
        assertFalse(xml.contains("ProgramIDs"))
    }

    @Test
    fun functionDataParamsAndDroppedPlaceholders() {
        // Comma-separated "4,9" becomes @typegroup0 = 4 and @typegroup1 = 9, numbered from zero in
        // order.
        val two = SoapMessageBuilder.buildFunctionDataSessionTypes(settings, SessionTypesQuery("4,9"))
        assertTrue(two.contains("<ParamName>@typegroup0</ParamName>\n\t<ParamValue>4</ParamValue>"))
        assertTrue(two.contains("<ParamName>@typegroup1</ParamName>\n\t<ParamValue>9</ParamValue>"))
        // With no types there is no FunctionParams element at all.
        val none = SoapMessageBuilder.buildFunctionDataSessionTypes(settings, SessionTypesQuery(null))
        assertFalse(none.contains("FunctionParams"))

        // Clears earlier logs so only this build's warnings are counted.
        ShadowLog.clear()
        // A null second argument leaves the optional staff placeholder unfilled; the builder drops
        // it, writes no StaffIDs and leaves no brace behind.
        val items = SoapMessageBuilder.buildGetBookableItems(settings, BookableItemsQuery(6, null, start, end))
        assertFalse(items.contains("{"))
        assertFalse(items.contains("StaffIDs"))
        val warnings = ShadowLog.getLogs().filter { it.type == Log.WARN }
        // Exactly one warning, naming the unfilled placeholder.
        assertEquals(listOf("No replacement was found for placeholder = {OptionalStaffIDs}"), warnings.map { it.msg })
    }
}
