/*
 * Builds SOAP request bodies as plain strings for the clients API namespace that every template
 * declares. Each public build method fills a map keyed by placeholder tokens such as {SiteID} from
 * its query or param object. It then adds the site ID and the optional location block through
 * putSiteDetails or putSiteAndLocation, and passes the fixed template and the map to
 * replacePlaceholders, which swaps every token. Client updates go through buildClientXml, which
 * turns the caller's extra fields into XML elements, and escapeXml guards free text along the way.
 * The nested static classes are plain holders for the inputs each builder reads, and the build
 * methods keep no state between calls.
 */
package com.weldaza.fma.server.api.xml.helpers;

import logging.Logger;

import com.weldaza.fma.core.domain.SubscriberClientId;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings.SiteSettings;

/**
 * Contains the logic for generating the SOAP messages to send to the MindBody web service.
 */
public class SoapMessageBuilder {

    /**
     * Date-only pattern, used to compare birth dates and to fill the StartDate and EndDate fields.
     * Each method creates its own SimpleDateFormat from it because SimpleDateFormat is not
     * thread-safe, so no formatter instance is shared between concurrent callers.
     */
    private static final String MB_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Date-time pattern with a literal T between date and time, used for the session-times
     * request. It writes 24-hour times with seconds and no zone offset, so the JVM default time
     * zone decides which wall-clock time is sent.
     */
    private static final String MB_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * getInstance creates the single instance on its first call and returns that same object on
     * every later call. The private constructor keeps other code from creating more instances.
     */
    public static class Singleton {
        private static Singleton instance;
        
        public static Singleton getInstance() {
            if (instance == null) {
                instance = new Singleton();
            }
            return instance;
        }
        
        private Singleton() {
        }
    }
	
    /**
     * These names serve two roles: they are keys of the ClientParam extra fields that
     * buildClientXml compares against the client, and they are the element names it writes. Keys
     * match by exact, case-sensitive equality, so an extra field spelled "firstname" is never
     * dropped as a duplicate of FirstName.
     */
    private static final String TAG_ID = "ID";
    private static final String TAG_FIRSTNAME = "FirstName";
    private static final String TAG_MIDDLENAME = "MiddleName";
    private static final String TAG_LASTNAME = "LastName";
    private static final String TAG_EMAIL = "Email";
    private static final String TAG_GENDER = "Gender";
    private static final String TAG_ADDRESSLINE1 = "AddressLine1";
    private static final String TAG_BIRTH_DATE = "BirthDate";
    private static final String TAG_POSTALCODE = "PostalCode";
    private static final String TAG_STATE = "State";
    private static final String TAG_CITY = "City";
    private static final String TAG_COUNTRY = "Country";
    private static final String TAG_MOBILEPHONE = "MobilePhone";
    private static final String TAG_HOMEPHONE = "HomePhone";
    private static final String TAG_WORKPHONE = "WorkPhone";
    private static final String TAG_EMAILOPTIN = "EmailOptIn";
    private static final String TAG_REFERREDBY = "ReferredBy";
    private static final String TAG_HOMELOCATION = "HomeLocation";
    private static final String TAG_EMERGENCY_CONTACTINFONAME = "EmergencyContactInfoName";
    private static final String TAG_EMERGENCY_CONTACTINFOPHONE = "EmergencyContactInfoPhone";
    private static final String TAG_EMERGENCY_CONTACTINFORELATIONSHIP = "EmergencyContactInfoRelationship";
    private static final String TAG_EMERGENCY_CONTACTINFOEMAIL = "EmergencyContactInfoEmail";
    private static final String TAG_CLIENTCREDITCARD = "ClientCreditCard";
    /**
     * The card tags are child elements inside ClientCreditCard, so City, State and PostalCode can
     * reuse the same text as the client-level tags without clashing. CardNumber is filled from the
     * card's getLastFour value.
     */
    private static final String TAG_CREDITCARDNUMBER = "CardNumber";
    private static final String TAG_CREDITCARDHOLDER = "CardHolder";
    private static final String TAG_CREDITCARDCITY = "City";
    private static final String TAG_CREDITCARDADDRESS = "Address";
    private static final String TAG_CREDITCARDSTATE = "State";
    private static final String TAG_CREDITCARDPOSTALCODE = "PostalCode";
    private static final String TAG_CREDITCARDEXPMONTH = "ExpMonth";
    private static final String TAG_CREDITCARDEXPYEAR = "ExpYear";
	
	// Extra fields whose value already matches the client are left out; the rest are written as XML elements.
	private static String buildClientXml(final ClientParam clientParam) {
		// A null client skips every comparison and the card block, so all extra fields are
		// written; HomeLocation still gets its ID wrapper further down.
		final Client client = clientParam.client;

		final StringBuilder sb = new StringBuilder();
		// Copying into a new HashMap means the removals and rewrites below never touch the
		// caller's map. A null extraFields map makes the copy constructor throw
		// NullPointerException.
		final Map<String, String> map = new HashMap<String, String>(clientParam.extraFields);

		// Apart from the ID and the card block, the client's own values are only used to prune
		// extras and are never written themselves. Example: client FirstName "Ann" with extras
		// FirstName "Ann" and LastName "Lee" yields the ID element and <LastName>Lee</LastName>
		// only.
		if (client != null) {
			if (client.getId() != null) {
				if (client.getId().getValue().length() > 0) {
					// The ID element is appended before any extra field, so it always comes first
					// in the output. An ID key among the extras is dropped so the element appears
					// once; an empty id value writes nothing and leaves any ID extra in place.
					sb.append(String.format(Locale.US, "<ID>%s</ID>\n", client.getId()));
					map.remove(TAG_ID);
				}
			}
			if (client.getGender() != null) {
				// Gender is compared after lowercasing both sides in the US locale, so client
				// "Male" drops an extra "MALE". When there is no Gender extra the right-hand side
				// is null and equals returns false, so nothing is removed.
				if (client.getGender().toLowerCase(Locale.US).equals(map.get(TAG_GENDER) != null ? map.get(TAG_GENDER).toLowerCase(Locale.US) : null)) {
					map.remove(TAG_GENDER);
				}
			}
			// This field and the ones that follow compare exactly, case included. An empty or null
			// client value skips the check, which leaves any matching extra in place to be
			// written.
			if (!StringUtils.isEmpty(client.getFirstName())) {
				if (client.getFirstName().equals(map.get(TAG_FIRSTNAME))) {
					map.remove(TAG_FIRSTNAME);
				}
			}
			if (!StringUtils.isEmpty(client.getMiddleName())) {
				if (client.getMiddleName().equals(map.get(TAG_MIDDLENAME))) {
					map.remove(TAG_MIDDLENAME);
				}
			}
			if (!StringUtils.isEmpty(client.getLastName())) {
				if (client.getLastName().equals(map.get(TAG_LASTNAME))) {
					map.remove(TAG_LASTNAME);
				}
			}
			if (!StringUtils.isEmpty(client.getEmail())) {
				if (client.getEmail().equals(map.get(TAG_EMAIL))) {
					map.remove(TAG_EMAIL);
				}
			}
			if (!StringUtils.isEmpty(client.getAddressLine1())) {
				if (client.getAddressLine1().equals(map.get(TAG_ADDRESSLINE1))) {
					map.remove(TAG_ADDRESSLINE1);
				}
			}
			if (client.getBirthDate() != null) {
				// The birth date is formatted with the date-only pattern before comparing. An
				// extra BirthDate must therefore be in yyyy-MM-dd form to be dropped; a value that
				// carries a time part never matches.
				final DateFormat df = new SimpleDateFormat(MB_DATE_FORMAT, Locale.US);
				if (df.format(client.getBirthDate()).equals(map.get(TAG_BIRTH_DATE))) {
					map.remove(TAG_BIRTH_DATE);
				}
			}
			if (!StringUtils.isEmpty(client.getCity())) {
				if (client.getCity().equals(map.get(TAG_CITY))) {
					map.remove(TAG_CITY);
				}
			}
			if (!StringUtils.isEmpty(client.getState())) {
				if (client.getState().equals(map.get(TAG_STATE))) {
					map.remove(TAG_STATE);
				}
			}
			if (!StringUtils.isEmpty(client.getPostalCode())) {
				if (client.getPostalCode().equals(map.get(TAG_POSTALCODE))) {
					map.remove(TAG_POSTALCODE);
				}
			}
			if (!StringUtils.isEmpty(client.getCountry())) {
				if (client.getCountry().equals(map.get(TAG_COUNTRY))) {
					map.remove(TAG_COUNTRY);
				}
			}
			if (!StringUtils.isEmpty(client.getMobilePhone())) {
				if (client.getMobilePhone().equals(map.get(TAG_MOBILEPHONE))) {
					map.remove(TAG_MOBILEPHONE);
				}
			}
			if (!StringUtils.isEmpty(client.getEmailOptIn())) {
				// EmailOptIn is compared case-insensitively, and only when the extra is non-empty.
				// Client "true" drops an extra "True", while an empty extra is kept and written as
				// an empty element.
				if (!StringUtils.isEmpty(map.get(TAG_EMAILOPTIN))) {
					if (client.getEmailOptIn().toLowerCase(Locale.US).equals(map.get(TAG_EMAILOPTIN).toLowerCase(Locale.US))) {
						map.remove(TAG_EMAILOPTIN);
					}
				}
			}
			if (!StringUtils.isEmpty(client.getHomePhone())) {
				if (client.getHomePhone().equals(map.get(TAG_HOMEPHONE))) {
					map.remove(TAG_HOMEPHONE);
				}
			}
			if (!StringUtils.isEmpty(client.getWorkPhone())) {
				if (client.getWorkPhone().equals(map.get(TAG_WORKPHONE))) {
					map.remove(TAG_WORKPHONE);
				}
			}
			if (!StringUtils.isEmpty(client.getReferredBy())) {
				if (client.getReferredBy().equals(map.get(TAG_REFERREDBY))) {
					map.remove(TAG_REFERREDBY);
				}
			}
			if (!StringUtils.isEmpty(client.getEmergencyContactInfoName())) {
				if (client.getEmergencyContactInfoName().equals(map.get(TAG_EMERGENCY_CONTACTINFONAME))) {
					map.remove(TAG_EMERGENCY_CONTACTINFONAME);
				}
			}
			if (!StringUtils.isEmpty(client.getEmergencyContactInfoPhone())) {
				if (client.getEmergencyContactInfoPhone().equals(map.get(TAG_EMERGENCY_CONTACTINFOPHONE))) {
					map.remove(TAG_EMERGENCY_CONTACTINFOPHONE);
				}
			}
			if (!StringUtils.isEmpty(client.getEmergencyContactInfoRelationship())) {
				if (client.getEmergencyContactInfoRelationship().equals(map.get(TAG_EMERGENCY_CONTACTINFORELATIONSHIP))) {
					map.remove(TAG_EMERGENCY_CONTACTINFORELATIONSHIP);
				}
			}
			if (!StringUtils.isEmpty(client.getEmergencyContactInfoEmail())) {
				if (client.getEmergencyContactInfoEmail().equals(map.get(TAG_EMERGENCY_CONTACTINFOEMAIL))) {
					map.remove(TAG_EMERGENCY_CONTACTINFOEMAIL);
				}
			}
			if (client.getHomeLocation() != null) {
				final Location location = client.getHomeLocation();
				if (location.getId() != null) {
					// The home location ID is compared as text through String.valueOf. A location
					// with ID 3 drops an extra HomeLocation "3" but not "03".
					if (String.valueOf(location.getId()).equals(map.get(TAG_HOMELOCATION))) {
						map.remove(TAG_HOMELOCATION);
					}
				}
			}
			final ClientCreditCard creditCard = client.getClientCreditCard();
			// A ClientCreditCard key in the extra fields only switches the card block on. Its own
			// value is replaced by elements built from the client's card. Without a card the
			// caller's value stays and is escaped by the loop below.
			if (map.containsKey(TAG_CLIENTCREDITCARD) && creditCard != null) {
				// Each card part is written only when non-empty, always in this fixed order. Every
				// value is escaped here because the loop below writes this block without escaping.
				final StringBuilder cardSb = new StringBuilder();
				if (!StringUtils.isEmpty(creditCard.getLastFour())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDNUMBER, escapeXml(creditCard.getLastFour())));
				}
				if (!StringUtils.isEmpty(creditCard.getCardHolder())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDHOLDER, escapeXml(creditCard.getCardHolder())));
				}
				if (!StringUtils.isEmpty(creditCard.getCity())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDCITY, escapeXml(creditCard.getCity())));
				}
				if (!StringUtils.isEmpty(creditCard.getAddress())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDADDRESS, escapeXml(creditCard.getAddress())));
				}
				if (!StringUtils.isEmpty(creditCard.getState())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDSTATE, escapeXml(creditCard.getState())));
				}
				if (!StringUtils.isEmpty(creditCard.getPostalCode())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDPOSTALCODE, escapeXml(creditCard.getPostalCode())));
				}
				if (!StringUtils.isEmpty(creditCard.getExpMonth())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDEXPMONTH, escapeXml(creditCard.getExpMonth())));
				}
				if (!StringUtils.isEmpty(creditCard.getExpYear())) {
					cardSb.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_CREDITCARDEXPYEAR, escapeXml(creditCard.getExpYear())));
				}

				// The built block replaces the marker's value. A card whose parts are all empty
				// leaves an empty ClientCreditCard element.
				map.put(TAG_CLIENTCREDITCARD, cardSb.toString());
			}

		}
		// This wrapping runs whether or not a client exists, and the value is escaped here once
		// because the loop below skips escaping for this key. Example: a HomeLocation extra "3"
		// ends up as <HomeLocation><ID>3</ID>\n</HomeLocation>.
		if (map.containsKey(TAG_HOMELOCATION)) {
			map.put(TAG_HOMELOCATION, String.format(Locale.US, "<%1$s>%2$s</%1$s>\n", TAG_ID, escapeXml(map.get(TAG_HOMELOCATION))));
		}
		// HashMap iteration gives no fixed order, so the emitted elements can appear in any order.
		// HomeLocation, and ClientCreditCard when built from the client's card, already hold XML
		// built above, so they are written without escaping. Every other value is escaped here.
		for (String key : map.keySet()) {
			final String value = TAG_HOMELOCATION.equals(key)
					|| (TAG_CLIENTCREDITCARD.equals(key) && client != null && client.getClientCreditCard() != null)
					? map.get(key) : escapeXml(map.get(key));
			// Keys are written as element names exactly as given, without escaping, so every
			// extra-field key has to be a valid XML element name.
			sb.append(String.format(Locale.US, "<%s>%s</%s>\n", key, value, key));
		}
		// The result has no enclosing element of its own; buildAddOrUpdateClients places it inside
		// <Client>.
		return sb.toString();
	}

	/**
	 * Escapes the five XML special characters. For example, "A&B" becomes "A&amp;B". Null in gives
	 * null out.
	 */
	private static String escapeXml(final String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			// Only these five characters change. Line breaks, control characters and non-ASCII
			// text pass through untouched.
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * This wrapper always allows the location block. buildGetClasses is the only builder that
	 * calls putSiteAndLocation directly, so that it can turn the block off.
	 */
	private static void putSiteDetails(Map<String, String> map, SiteSettings settings) {
		putSiteAndLocation(map, settings, true);
	}
	
	private static void putSiteAndLocation(Map<String, String> map, SiteSettings settings, boolean optionalLocation) {
		// A null site ID is stored as null, and replacePlaceholders treats a null value the same
		// as a missing entry.
		map.put("{SiteID}", settings.getSiteId());
		final String locationId = settings.getLocationId();
		
		// The block is left out for a null, empty or "0" location ID, or when the caller turns it
		// off. Example: location "12" gives "<LocationIDs>\n<int>12</int>\n</LocationIDs>\n",
		// while "0" gives an empty string. The key is put in every case, so templates that contain
		// it are always filled, and templates without it ignore the key.
		if (locationId == null || "".equals(locationId) || "0".equals(locationId) || !optionalLocation) {
			map.put("{OptionalLocationIDs}", "");
		} else {
			String optLocationIDs = "<LocationIDs>\n<int>{LocationID}</int>\n</LocationIDs>\n";
			optLocationIDs = optLocationIDs.replace("{LocationID}", locationId);
			map.put("{OptionalLocationIDs}", optLocationIDs);
		}
	}
	
	public static String buildAddClientsToClasses(final SiteSettings siteSettings, final ClassEnrollParam classEnroll) {
		String requestBodyTemplate = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "	<soap:Header/>\n"
				+ "	<soap:Body>\n"
				+ "		<AddClientsToClasses xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "				<ClassIDs>{ClassIDs}</ClassIDs>\n"
				+ "				<RequirePayment>false</RequirePayment>\n"
				+ "				<Waitlist>{Waitlist}</Waitlist>\n"
				+ "				<SendEmail>{sendEmail}</SendEmail>\n"
				+ "			</Request>\n"
				+ "		</AddClientsToClasses>\n"
				+ "	</soap:Body>\n"
				+ "</soap:Envelope>";

		// Class IDs are joined as <int> elements with no separator. Example: IDs 4 and 7 become
		// "<int>4</int><int>7</int>"; an empty array leaves ClassIDs empty.
		final StringBuilder classesSb = new StringBuilder();
		for (final Integer classId : classEnroll.classIds) {
			classesSb.append("<int>").append(classId).append("</int>");
		}
		final Map<String, String> map = new HashMap<String, String>();
		map.put("{ClassIDs}", classesSb.toString());
		// waitlist must be non-null because toString is called on it directly. It yields "true" or
		// "false", the same as the sendEmail flag.
		map.put("{Waitlist}", classEnroll.waitlist.toString());
		map.put("{sendEmail}", Boolean.toString(classEnroll.sendEmail));

		putSiteDetails(map, siteSettings);

		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildAddOrUpdateAppointments(final SiteSettings siteSettings, final AddOrUpdateAppointmentsParam param) {
		String requestBodyTemplate = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "	<soap:Body>\n"
				+ "		<AddOrUpdateAppointments xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "				<UpdateAction>{UpdateAction}</UpdateAction>\n"
				+ "				<SendEmail>{sendEmail}</SendEmail>\n"
				+ "{AppointmentObject}"
				+ "			</Request>\n"
				+ "		</AddOrUpdateAppointments>\n"
				+ "	</soap:Body>\n"
				+ "</soap:Envelope>";

		Map<String, String> map = new HashMap<String, String>();
		String appointmentObjectString;
		// AddOrUpdateAppointmentsParam's constructor always sets a command, so the cancel-style
		// body with UpdateAction "fail" is built. The AddNew branch is taken only for a null command.
		if (param.getCommand() != null) {
			appointmentObjectString = "			<Appointments>\n"
									+ "				<Appointment>\n"
									+ "					<ID>{AppointmentID}</ID>\n"
									+ "					<Execute>{ExecuteCommand}</Execute>\n"
									+ "				</Appointment>\n"
									+ "			</Appointments>\n";

			// The ID becomes text through string concatenation, and the command is written by its
			// enum name, such as latecancel. These tokens are filled here with String.replace
			// because replacePlaceholders scans only the outer template and never the values it
			// inserts.
			appointmentObjectString = appointmentObjectString.replace("{AppointmentID}", "" + param.getAppointmentId());
			appointmentObjectString = appointmentObjectString.replace("{ExecuteCommand}", param.getCommand().toString());
			map.put("{UpdateAction}", "fail");
		} else {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(MB_DATETIME_FORMAT, Locale.US);
			appointmentObjectString = "			<Appointments>\n"
					                + "				<Appointment>\n"
					                + "					<StartDateTime>{StartDateTime}</StartDateTime>\n"
					                + "					<Location><ID>{LocationID}</ID></Location>\n"
					                + "					<Staff><ID>{StaffID}</ID></Staff>\n"
					                + "					<SessionType><ID>{SessionTypeIDs}</ID></SessionType>\n"
									+ "					<Notes>{AppointmentNote}</Notes>\n"
									+ "					{OptionalResourceID}"
					                + "				</Appointment>\n"
					                + "			</Appointments>\n";
			
			appointmentObjectString = appointmentObjectString.replace("{OptionalResourceID}", "");			
			map.put("{UpdateAction}", "AddNew");
		}
		
		map.put("{AppointmentObject}", appointmentObjectString);
		// sendEmail is written as "true" or "false" regardless of which appointment branch was
		// taken.
		map.put("{sendEmail}", Boolean.toString(param.isSendEmail()));
		
		// A non-null, non-zero site ID in the param replaces the configured site and clears the
		// location. This template uses only {SiteID} from the settings.
		putSiteDetails(map, param.getSiteId() != null && param.getSiteId() != 0 
				? new SiteSettings() {

					@Override
					public String getSiteId() {
						return param.getSiteId().toString();
					}

					@Override
					public String getLocationId() {
						return "";
					}
					
				} : siteSettings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}

	
	public static String buildAddOrUpdateClients(final SiteSettings siteSettings, final ClientParam clientParam) {
		String requestBodyTemplate = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "	<soap:Body>\n"
				+ "		<AddOrUpdateClients xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "				<UpdateAction>{AddOrUpdateAction}</UpdateAction>\n"
				+ "				<Clients>\n"
				+ "					<Client>{Client}</Client>\n"
				+ "				</Clients>\n"
				+ "			</Request>\n"
				+ "		</AddOrUpdateClients>\n"
				+ "	</soap:Body>\n"
				+ "</soap:Envelope>";

		Map<String, String> map = new HashMap<String, String>();
		
		// The request is an Update when the client has a unique ID whose client-ID part is
		// non-empty. A null client, a null unique ID or an empty client ID gives AddNew;
		// getClientId must not return null, because isEmpty is called on it.
		SubscriberClientId id = clientParam.client == null ? null : clientParam.client.getUniqueId();
		map.put("{AddOrUpdateAction}", id != null && !id.getClientId().isEmpty() ? "Update" : "AddNew");		
		// The client XML goes in as-is, since escaping already happened inside buildClientXml.
		map.put("{Client}", buildClientXml(clientParam));
		
		putSiteDetails(map, siteSettings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}

	
	private static String buildFunctionParam(final String key, final String value, final String type) {
		String template = "<FunctionParam>\n"
				+ "	<ParamName>{DataFunctionParamName}</ParamName>\n"
				+ "	<ParamValue>{DataFunctionParamValue}</ParamValue>\n"
				+ "	<ParamDataType>{DataFunctionParamDataType}</ParamDataType>\n"
				+ "</FunctionParam>\n";

		// Key and type are inserted unchanged, and only the value is escaped. The value must be
		// non-null because String.replace throws on a null replacement. Example: ("@typegroup0",
		// "5", "int") yields a FunctionParam with ParamName @typegroup0, ParamValue 5 and
		// ParamDataType int.
		return template
				.replace("{DataFunctionParamName}", key)
				.replace("{DataFunctionParamValue}", escapeXml(value))
				.replace("{DataFunctionParamDataType}", type);
	}
	
	
	
	public static String buildGetActiveSessionTimes(final SiteSettings siteSettings, final SessionTimesQuery param) {
		final String requestBodyTemplate =
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "	<soap:Body>\n"
					+ "		<GetActiveSessionTimes xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
					+ "			<Request>\n"
					+ "				<SourceCredentials>\n"
					+ "					<SiteIDs>\n"
					+ "						<int>{SiteID}</int>\n"
					+ "					</SiteIDs>\n"
					+ "				</SourceCredentials>\n"
					+ "				<XMLDetail>Full</XMLDetail>\n"
					+ "{OptionalLocationIDs}"
					+ "				<SessionTypeIDs><int>{SessionTypeIDs}</int></SessionTypeIDs>\n"
					+ "				<StartTime>{StartDateTime}</StartTime>\n"
					+ "				<EndTime>{EndDateTime}</EndTime>\n"
					+ "			</Request>\n"
					+ "		</GetActiveSessionTimes>\n"
					+ "	</soap:Body>\n"
					+ "</soap:Envelope>\n";
		
		Map<String, String> map = new HashMap<String, String>();
		// Start and end times both use the date-time pattern in the default zone, and nothing
		// checks that start comes before end. The session type ID must be non-null because
		// toString is called on it.
		final DateFormat df = new SimpleDateFormat(MB_DATETIME_FORMAT, Locale.US);
		map.put("{StartDateTime}", df.format(param.getStartDate()));
		map.put("{EndDateTime}", df.format(param.getEndDate()));		
		map.put("{SessionTypeIDs}", param.getSessionTypeId().toString());
		
		putSiteDetails(map, siteSettings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	public static String buildGetBookableItems(final SiteSettings siteSettings, final BookableItemsQuery param) {
		String requestBodyTemplate =
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "	<soap:Body>\n"
				+ "		<GetBookableItems xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "	    	<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "{OptionalLocationIDs}"
				+ "				<SessionTypeIDs><int>{SessionTypeIDs}</int></SessionTypeIDs>\n"
				+ "{OptionalStaffIDs}"
				+ "				<StartDate>{StartDateTime}</StartDate>\n"
				+ "				<EndDate>{EndDateTime}</EndDate>\n"
				+ "	    	</Request>\n"
				+ "		</GetBookableItems>\n"
				+ "   </soap:Body>\n"
				+ "</soap:Envelope>\n";


		Map<String, String> map = new HashMap<String, String>();
		// The bookable-items request takes dates without times, so the date-only pattern is used
		// for both ends of the range.
		final DateFormat dff = new SimpleDateFormat(MB_DATE_FORMAT, Locale.US);

		map.put("{StartDateTime}", dff.format(param.getStartDate()));
		map.put("{EndDateTime}", dff.format(param.getEndDate()));
		map.put("{SessionTypeIDs}", param.getSessionTypeId().toString());
		
		// Each staff ID becomes a <long> element with the number on its own line. Example: IDs 8
		// and 9 give "<StaffIDs><long>\n8\n</long>\n<long>\n9\n</long>\n</StaffIDs>\n", and an
		// empty list gives an empty StaffIDs element. With a null list no entry is put, so
		// replacePlaceholders logs a warning and removes the token.
		if (param.getStaffIds() != null) {
			StringBuilder sb = new StringBuilder();
			for (Long staffId : param.getStaffIds()) {
				String id = "<long>\n{StaffID}\n</long>\n";
				sb.append(id.replace("{StaffID}", staffId.toString()));
			}
			String ids = "<StaffIDs>{StaffIDs}</StaffIDs>\n";
			ids = ids.replace("{StaffIDs}", sb.toString());
			
			map.put("{OptionalStaffIDs}", ids);
		}
		
		putSiteDetails(map, siteSettings);

		return replacePlaceholders(requestBodyTemplate, map);
	}

	
	public static String buildGetClassSchedules(final SiteSettings settings, final ClassScheduleQuery query) {
		String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
						+ "	<soapenv:Header/>\n"
						+ "	<soapenv:Body>\n"
						+ "		<GetClassSchedules xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
						+ "			<Request>\n"
						+ "				<SourceCredentials>\n"
						+ "					<SiteIDs>\n"
						+ "						<int>{SiteID}</int>\n"
						+ "					</SiteIDs>\n"
						+ "				</SourceCredentials>\n"
						+ "				<XMLDetail>Full</XMLDetail>\n"
						+ "				<StartDate>{StartDateTime}</StartDate>\n"
						+ "				<EndDate>{EndDateTime}</EndDate>\n"
						+ "				<ClassScheduleIDs><int>{ClassScheduleID}</int></ClassScheduleIDs>\n"
						+ "			</Request>\n"
						+ "		</GetClassSchedules>\n"
						+ "	</soapenv:Body>\n"
						+ "</soapenv:Envelope>";

		Map<String, String> map = new HashMap<String, String>();
		// Dates are formatted without a time part. The class schedule ID must be non-null because
		// toString is called on it.
		final DateFormat df = new SimpleDateFormat(MB_DATE_FORMAT, Locale.US);
		map.put("{StartDateTime}", df.format(query.getStartDate()));
		map.put("{EndDateTime}", df.format(query.getEndDate()));
		map.put("{ClassScheduleID}", query.getClassScheduleId().toString());
		putSiteDetails(map, settings);

		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	public static String buildGetClasses(final SiteSettings siteSettings, final ClassesQuery query) {
		final String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
								+ "<soapenv:Header/>\n"
								+ "<soapenv:Body>\n"
								+ "	<GetClasses>\n"
								+ "		<Request>\n"
								+ "				<SourceCredentials>\n"
								+ "					<SiteIDs>\n"
								+ "						<int>{SiteID}</int>\n"
								+ "					</SiteIDs>\n"
								+ "				</SourceCredentials>\n"
								+ "{OptionalClassDescriptionsIDs}"
								+ "{OptionalLocationIDs}"
								+ "{OptionalClassID}"
								+ "{OptionalProgramIDS}"
								+ "			<XMLDetail>{XmlDetail}</XMLDetail>\n"
								+ "			<StartDateTime>{StartDateTime}</StartDateTime>\n"
								+ "			<EndDateTime>{EndDateTime}</EndDateTime>\n"
								+ "			<HideCanceledClasses>{HideCancel}</HideCanceledClasses>\n"
								+ "			<Fields>"
								+ "				<string>Classes.Resource</string>"
								+ "			</Fields>"
								+ "		</Request>\n"
								+ "	</GetClasses>\n"
								+ "</soapenv:Body>\n"
								+ "</soapenv:Envelope>";
		
		final Map<String, String> map = new HashMap<String, String>();
		final String hideCancels = Boolean.toString(query.isHideCancel());		
		final DateFormat dff = new SimpleDateFormat(MB_DATE_FORMAT, Locale.US);

		map.put("{StartDateTime}", dff.format(query.getStartDate()));
		map.put("{EndDateTime}", dff.format(query.getEndDate()));

		String xmlDetail;
		String optionalClassDescriptionsIds = "";
		
		// Without a class description ID the request asks for Full detail. With one it asks for
		// Basic detail and adds a ClassDescriptionIDs filter holding that single ID.
		if (query.getClassDescriptionId() == null) {
			xmlDetail = "Full";
		} else {
			xmlDetail = "Basic";
			optionalClassDescriptionsIds = "<ClassDescriptionIDs>\n<int>{DescriptionID}</int>\n</ClassDescriptionIDs>\n";
			optionalClassDescriptionsIds = optionalClassDescriptionsIds.replace("{DescriptionID}", query.getClassDescriptionId().toString());
		}

		String optionalProgramIds = "";
		if (query.getProgramIds() != null) {
			StringBuilder b = new StringBuilder();
			// Program IDs arrive as one comma-separated string, and each piece is trimmed and
			// escaped. Example: "3, 5" gives "<int>3</int>\n<int>5</int>\n" inside ProgramIDs.
			for (String programId : query.getProgramIds().split(",")) {
				b.append("<int>").append(escapeXml(programId.trim())).append("</int>\n");
			}
			optionalProgramIds = "<ProgramIDs>{ProgramIDs}</ProgramIDs>\n";
			optionalProgramIds = optionalProgramIds.replace("{ProgramIDs}", b.toString());
		}
		
		String optionalClassId = "";
		// A class ID narrows the request to that one class through a ClassIDs element.
		if (query.getClassId() != null) {
			optionalClassId = "<ClassIDs>\n<int>{ClassID}</int>\n</ClassIDs>\n";
			optionalClassId = optionalClassId.replace("{ClassID}", query.getClassId().toString());
		}
		
		map.put("{XmlDetail}", xmlDetail);
		map.put("{OptionalClassDescriptionsIDs}", optionalClassDescriptionsIds);
		map.put("{OptionalProgramIDS}", optionalProgramIds);
		map.put("{OptionalClassID}", optionalClassId);
		map.put("{HideCancel}", hideCancels);
		
		// The location block appears only when the query asks for locations and the settings hold
		// a usable location ID. The short ClassesQuery constructor always asks for locations.
		putSiteAndLocation(map, siteSettings, query.isIncludeLocations());
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildGetClientAccountBalances(final SiteSettings settings) {
		String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
						+ "	<soapenv:Header/>\n"
						+ "	<soapenv:Body>\n"
						+ "		<GetClientAccountBalances xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
						+ "			<Request>\n"
						+ "				<SourceCredentials>\n"
						+ "					<SiteIDs>\n"
						+ "						<int>{SiteID}</int>\n"
						+ "					</SiteIDs>\n"
						+ "				</SourceCredentials>\n"
						+ "				<XMLDetail>Full</XMLDetail>\n"
						+ "			</Request>\n"
						+ "		</GetClientAccountBalances>\n"
						+ "	</soapenv:Body>\n"
						+ "</soapenv:Envelope>";
		
		Map<String, String> map = new HashMap<String, String>();
		// Only the site ID is needed here. The location entry that putSiteDetails adds has no
		// token in this template and is ignored.
		putSiteDetails(map, settings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	public static String buildGetClientReferralTypes(final SiteSettings settings) {
		String requestBodyTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" 
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "	<soap:Body>\n"
				+ "		<GetClientReferralTypes xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "			</Request>\n"
				+ "		</GetClientReferralTypes>\n"
				+ "	</soap:Body>\n"
				+ "</soap:Envelope>";
		
		final Map<String, String> map = new HashMap<String, String>();
		// The same applies here: only {SiteID} appears in the template, so the location entry goes
		// unused.
		putSiteDetails(map, settings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildGetClientSchedule(final SiteSettings siteSettings, final DateRangeQuery query) {
		String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "	<soapenv:Header/>\n"
				+ "	<soapenv:Body>\n"
				+ "		<GetClientSchedule xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "				<StartDate>{StartDateTime}</StartDate>\n"
				+ "				<EndDate>{EndDateTime}</EndDate>\n"
				+ "			</Request>\n"
				+ "		</GetClientSchedule>\n"
				+ "	</soapenv:Body>\n"
				+ "</soapenv:Envelope>";
		
		Map<String, String> map = new HashMap<String, String>();
		final DateFormat df = new SimpleDateFormat(MB_DATE_FORMAT, Locale.US);
		map.put("{StartDateTime}", df.format(query.getStartDate()));
		// Dates are formatted without a time part in the default zone. Both dates must be non-null
		// because format is called on them directly.
		map.put("{EndDateTime}", df.format(query.getEndDate()));
			
		putSiteDetails(map, siteSettings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildGetClients(final SiteSettings settings, final ClientsQuery query) {
		String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
		+ "	<soapenv:Header/>\n"
		+ "	<soapenv:Body>\n"
		+ "		<GetClients xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
		+ "			<Request>\n"
		+ "				<SourceCredentials>\n"
		+ "					<SiteIDs>\n"
		+ "						<int>{SiteID}</int>\n"
		+ "					</SiteIDs>\n"
		+ "				</SourceCredentials>\n"
		+ "				<XMLDetail>Full</XMLDetail>\n"
		+ "				<Fields><string>Client.Inactive</string></Fields>\n"
		+ "{Clients.ClientCreditCard}"
		+ "			</Request>\n"
		+ "		</GetClients>\n"
		+ "	</soapenv:Body>\n"
		+ "</soapenv:Envelope>";

		final Map<String, String> map = new HashMap<String, String>();
		String creditCard = "";
		// The card Fields element is added only when the query asks for it; otherwise the token
		// becomes an empty string. The template already holds a Fields element for
		// Client.Inactive, so a card request sends a second Fields element.
		if (query.isIncludeCreditCard()) {
			creditCard = "				<Fields>\n"
					   + "					<string>Clients.ClientCreditCard</string>\n"
					   + "				</Fields>\n";
		}
		map.put("{Clients.ClientCreditCard}", creditCard);

		// Only a null override falls back to the configured site; an empty string is used as
		// given. The configured values are read once here and then captured by the anonymous
		// SiteSettings below.
		final String overrideSiteId = query.getSiteId();

		final String locationId = settings.getLocationId();
		final String siteId = settings.getSiteId();

		putSiteDetails(map, new SiteSettings() {
			@Override
			public String getSiteId() {
				return overrideSiteId != null ? overrideSiteId : siteId;
			}

			@Override
			public String getLocationId() {
				return locationId;
			}
		});

		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildGetEnrollments(final SiteSettings siteSettings, final EnrollmentsQuery query) {
		String params = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "	<soapenv:Header/>\n"
				+ "	<soapenv:Body>\n"
				+ "		<GetEnrollments xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "{OptionalLocationIDs}"
				+ "				<StartDate>{StartDateTime}</StartDate>\n"
				+ "				<EndDate>{EndDateTime}</EndDate>\n"
				+ "{OptionalProgramIDS}"
				+ "			</Request>\n"
				+ "		</GetEnrollments>\n"
				+ "	</soapenv:Body>\n"
				+ "</soapenv:Envelope>";
		
		final Map<String, String> map = new HashMap<String, String>();
		final DateFormat df = new SimpleDateFormat(MB_DATE_FORMAT, Locale.US);
		
    	// The end date is one year after the start, computed with Calendar in the default zone and
    	// locale. Calendar.add clamps the day of the month, so a start on a leap day ends on the
    	// last day of February one year later.
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(query.getStartDate());
    	cal.add(Calendar.YEAR, 1);

    	map.put("{StartDateTime}", df.format(query.getStartDate()));
		map.put("{EndDateTime}", df.format(cal.getTime()));

		String optionalProgramIds = "";
		// A null or empty program string leaves out ProgramIDs entirely. Otherwise the pieces are
		// split, trimmed and escaped the same way as in buildGetClasses.
		if (query.getProgramIds() != null && !query.getProgramIds().isEmpty()) {
			StringBuilder b = new StringBuilder();
			for (String programId : query.getProgramIds().split(",")) {
				b.append("<int>").append(escapeXml(programId.trim())).append("</int>\n");
			}
			optionalProgramIds = "<ProgramIDs>{ProgramIDs}</ProgramIDs>\n";
			optionalProgramIds = optionalProgramIds.replace("{ProgramIDs}", b.toString());
		}
		
		map.put("{OptionalProgramIDS}", optionalProgramIds);

		putSiteDetails(map, siteSettings);
		
		return replacePlaceholders(params, map);
	}
	
	public static String buildGetLocations(final SiteSettings settings) {
		String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "	<soapenv:Header/>\n"
				+ "	<soapenv:Body>\n"
				+ "		<GetLocations xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "			</Request>\n"
				+ "		</GetLocations>\n"
				+ "	</soapenv:Body>\n"
				+ "</soapenv:Envelope>";
		
		Map<String, String> map = new HashMap<String, String>();

		// Only {SiteID} is filled from the settings; the location entry has no token in this
		// template.
		putSiteDetails(map, settings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildGetRequiredClientFields(final SiteSettings settings) {
		String requestBodyTemplate =
				  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
				+ "	<soap:Body>\n"
				+ "		<GetRequiredClientFields xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "			</Request>\n"
				+ "		</GetRequiredClientFields>\n"
				+ "	</soap:Body>\n"
				+ "</soap:Envelope>";
		
		Map<String, String> map = new HashMap<String, String>();

		// As with the other plain lookups, the site ID is the only value this request takes.
		putSiteDetails(map, settings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildFunctionDataSessionTypes(final SiteSettings settings, final SessionTypesQuery query) {
		String requestBodyTemplate =
			  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
			+ "<soap:Body>\n"
			+ "	<FunctionDataXml xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
			+ "		<Request>\n"
			+ "				<SourceCredentials>\n"
			+ "					<SiteIDs>\n"
			+ "						<int>{SiteID}</int>\n"
			+ "					</SiteIDs>\n"
			+ "				</SourceCredentials>\n"
			+ "			<XMLDetail>Full</XMLDetail>\n"
			+ "			<FunctionName>{FunctionName}</FunctionName>\n"
			+ "			{FunctionParams}"
			+ "		</Request>\n"
			+ "	</FunctionDataXml>\n"
			+ "</soap:Body>\n"
			+ "</soap:Envelope>";
			
		
		Map<String, String> map = new HashMap<String, String>();
		// An empty default is put first so that the token is always filled when no type IDs are
		// given. The branch below overwrites it when there are type IDs.
		map.put("{FunctionParams}", "");
		map.put("{FunctionName}", "FitnessMobile_GetSessionTypesFilteredID"); 

		if (query.getTypeIds() != null && !query.getTypeIds().isEmpty()) {
			String[] typeIds = query.getTypeIds().split(",");
			
			StringBuilder sb = new StringBuilder();
			// Each comma-separated type ID becomes a FunctionParam named @typegroup plus its
			// index, starting at 0 and typed int; the pieces are not trimmed. Example: "4,6" gives
			// @typegroup0 = 4 and @typegroup1 = 6.
			for (int i = 0; i < typeIds.length; i++) {
				sb.append(buildFunctionParam("@typegroup" + i, typeIds[i], "int"));
			}
			
			String replacement = "<FunctionParams>\n"
			+ "{FunctionParam}"
			+ "</FunctionParams>\n";
			replacement = replacement.replace("{FunctionParam}", sb.toString());
			
			map.put("{FunctionParams}", replacement);
		}
		
		putSiteDetails(map, settings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildGetStaff(final SiteSettings siteSettings, final StaffQuery param) {
		String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "	<soapenv:Header/>\n"
				+ "	<soapenv:Body>\n"
				+ "		<GetStaff xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Full</XMLDetail>\n"
				+ "{StaffFilters}"
				+ "{OptionalLocationID}"
				+ "				<StartDateTime>{StartDateTime}</StartDateTime>\n"
				+ "			</Request>\n"
				+ "		</GetStaff>\n"
				+ "	</soapenv:Body>\n"
				+ "</soapenv:Envelope>";
		
		Map<String, String> map = new HashMap<String, String>();

		final DateFormat df = new SimpleDateFormat(MB_DATE_FORMAT, Locale.US);
		
		map.put("{StartDateTime}", df.format(param.getStartDate()));

		if (param.getStaffFilters() != null) {
			StringBuilder sb = new StringBuilder();
			// Each filter is escaped and wrapped in its own StaffFilter element. The template's
			// single placeholder line is then swapped for the whole list, so two caller filters
			// plus the appended StaffViewable give three elements inside Filters. With null
			// filters no entry is put, and the token is dropped with a warning.
			for (String filter : param.getStaffFilters()) {
				String id = "<StaffFilter>{StaffFilter}</StaffFilter>\n";
				sb.append(id.replace("{StaffFilter}", escapeXml(filter)));
			}
			String filters = "<Filters>\n"
					   + "<StaffFilter>{StaffFilter}</StaffFilter>\n"
					   + "</Filters>\n";
			filters = filters.replace("<StaffFilter>{StaffFilter}</StaffFilter>\n", sb.toString());
			
			map.put("{StaffFilters}", filters);
		}

		
		final String locationId = siteSettings.getLocationId();
		
		// Unlike putSiteAndLocation, this single LocationID element is written for any non-empty
		// location ID, "0" included.
		if (locationId == null || "".equals(locationId)) {
			map.put("{OptionalLocationID}", "");
		} else {
			map.put("{OptionalLocationID}", "<LocationID>{LocationID}</LocationID>\n".replace("{LocationID}", locationId));	
		}
		
		putSiteDetails(map, siteSettings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildFunctionDataBillingRequired(final SiteSettings settings) {
		String requestBodyTemplate =
			  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
			+ "<soap:Body>\n"
			+ "	<FunctionDataXml xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
			+ "		<Request>\n"
			+ "				<SourceCredentials>\n"
			+ "					<SiteIDs>\n"
			+ "						<int>{SiteID}</int>\n"
			+ "					</SiteIDs>\n"
			+ "				</SourceCredentials>\n"
			+ "			<XMLDetail>Full</XMLDetail>\n"
			+ "			<FunctionName>{FunctionName}</FunctionName>\n"
			+ "			{FunctionParams}"
			+ "		</Request>\n"
			+ "	</FunctionDataXml>\n"
			+ "</soap:Body>\n"
			+ "</soap:Envelope>";
			
		
		Map<String, String> map = new HashMap<String, String>();
		// FunctionParams is always sent, here as the empty element
		// "<FunctionParams>\n</FunctionParams>\n".
		map.put("{FunctionParams}", ("<FunctionParams>\n"
				+ "{FunctionParam}"
				+ "</FunctionParams>\n").replace("{FunctionParam}", ""));
		map.put("{FunctionName}", "FitnessMobile_getStudioBillingInfoRequired");

		
		putSiteDetails(map, settings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	
	public static String buildUpdateClientVisits(final SiteSettings settings, final Long visitId) {
		String requestBodyTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n"
				+ "	<soapenv:Header/>\n"
				+ "	<soapenv:Body>\n"
				+ "		<UpdateClientVisits>\n"
				+ "			<Request>\n"
				+ "				<SourceCredentials>\n"
				+ "					<SiteIDs>\n"
				+ "						<int>{SiteID}</int>\n"
				+ "					</SiteIDs>\n"
				+ "				</SourceCredentials>\n"
				+ "				<XMLDetail>Basic</XMLDetail>\n"
				+ "				<Visits>\n"
				+ "					<Visit>\n"
				+ "						<ID>{VisitID}</ID>\n"
				+ "						<SignedIn>true</SignedIn>\n"
				+ "					</Visit>\n"
				+ "				</Visits>\n"
				+ "			</Request>\n"
				+ "		</UpdateClientVisits>\n"
				+ "	</soapenv:Body>\n"
				+ "</soapenv:Envelope>";

		Map<String, String> map = new HashMap<String, String>();
		// visitId must be non-null because toString is called on it. The request marks that single
		// visit as signed in, with Basic detail.
		map.put("{VisitID}", visitId.toString());
		putSiteDetails(map, settings);
		
		return replacePlaceholders(requestBodyTemplate, map);
	}
	
	/**
	 * <p>Replaces all the placeholders in a template document with the supplied substitutions</p>
	 * <p>Placeholders that don't have a corresponding replacement will be logged as a warning.</p>
	 * @param template The template document that contains placeholders to be replaced with their
	 * 	corresponding replacements (ex. {SiteID} is the placeholder for the replacement representing the site ID)
	 * @param replacements A map where the key is an instance of a placeholder and the value is the text to be replacing
	 *  with that placeholder
	 * @return The template document with all of the placeholders replaced with the supplied replacements
	 */
	private static String replacePlaceholders(final String template, final Map<String, String> replacements) {
		// The pattern matches non-greedily from a { to the nearest }, and only within one line
		// because . does not match line breaks. Example: in "<int>{SiteID}</int>" the match is
		// {SiteID}, braces included, which is the form every map key uses.
		final String placeholdersPattern = "(\\{.+?\\})";
		final Pattern placeholderRegex = Pattern.compile(placeholdersPattern);
		final Matcher placeholdersMatcher = placeholderRegex.matcher(template);
		
		// The replacement text is appended directly to the buffer instead of being passed to appendReplacement,
		// so that characters such as '$' and '\' in it are not interpreted by the matcher.
		final StringBuffer sb = new StringBuffer();
		
		// Only the template is scanned, so text inserted from the map is never searched for
		// tokens. Map keys that have no token in the template are simply ignored.
		while (placeholdersMatcher.find()) {
			final String placeholder = placeholdersMatcher.group(1);
			final String replacement = replacements.get(placeholder);
			// A null map value is handled the same way as a missing key.
			if (replacement != null) {
				placeholdersMatcher.appendReplacement(sb, "");
				sb.append(replacement);
			} else {
				// An unmatched token is logged and then removed from the output, not left in
				// place.
				Logger.warn("No replacement was found for placeholder = %1$s", placeholder);
				placeholdersMatcher.appendReplacement(sb, "");
			}
		}
		// appendTail copies everything after the last token; without it the envelope's closing
		// tags would be lost.
		placeholdersMatcher.appendTail(sb);
		
		return sb.toString();
	}
	
	public static class AddOrUpdateAppointmentsParam {
		private Integer appointmentId;
		private final AddOrUpdateAppointmentCommand command;		
		private final boolean sendEmail;		
		private final Long siteId;
		
		/**
		 * A true lateCancelStaff selects latecancel and false selects cancel. A null Boolean
		 * throws NullPointerException on unboxing. A null or zero siteId keeps the configured
		 * site.
		 */
		public AddOrUpdateAppointmentsParam(Integer appointmentId, Long siteId, Boolean lateCancelStaff, boolean sendEmail) {
			this.appointmentId = appointmentId;
			this.command = lateCancelStaff ? AddOrUpdateAppointmentCommand.latecancel : AddOrUpdateAppointmentCommand.cancel; 
			this.sendEmail = sendEmail;
			this.siteId = siteId;
		}

		/**
		 * Constant names are written verbatim into the Execute element, so renaming one changes
		 * the request text sent.
		 */
		public enum AddOrUpdateAppointmentCommand {
			confirm, unconfirm, arrive, unarrive, cancel, latecancel, complete
		}		
		
		public Integer getAppointmentId() {
			return appointmentId;
		}

		public AddOrUpdateAppointmentCommand getCommand() {
			return command;
		}

		public boolean isSendEmail() {
			return sendEmail;
		}

		public Long getSiteId() {
			return siteId;
		}	
	}
	
	/**
	 * client may be null. The keys of extraFields become element names and their values become
	 * escaped element text. buildClientXml copies the map before changing it, and the getter
	 * returns the stored map itself.
	 */
	public static class ClientParam {
		private final Client client;
		private final Map<String, String> extraFields;
		
		public ClientParam(Client c, Map<String, String> extraFields) {
			this.client = c;
			this.extraFields = extraFields;
		}
		
		public Map<String, String> getExtraFields() {
			return extraFields;
		}
	}//ClientParam
	
	/**
	 * The array is stored as given, so changes the caller makes to it before the request is built
	 * show up in ClassIDs. The waitlist flag must be non-null when the request is built.
	 */
	public static class ClassEnrollParam {
		private final Integer[] classIds;
		private final Boolean waitlist;
		private final boolean sendEmail;

		public ClassEnrollParam(final Integer[] classIds, Boolean waitList, boolean sendEmail) {
			this.classIds = classIds;
			this.waitlist = waitList;
			this.sendEmail = sendEmail;
		}

		public Integer[] getClassIds() {
			return classIds;
		}

		public Boolean getWaitlist() {
			return waitlist;
		}

		public boolean isSendEmail() {
			return sendEmail;
		}
	}//ClassEnrollParam
	
	/**
	 * Type IDs are held as one comma-separated string; null or empty means no FunctionParam
	 * entries are sent.
	 */
	public static class SessionTypesQuery {
		private String typeIds;
		
		public SessionTypesQuery(final String typeIds) {
			this.typeIds = typeIds;
		}

		public String getTypeIds() {
			return typeIds;
		}	
	}// SessionTypesQuery
	
	public static class BookableItemsQuery {
		private final Integer sessionTypeId;
		private final List<Staff> staff;
		private final Date startDate;
		private final Date endDate;
		
		public BookableItemsQuery(Integer sessionTypeId, List<Staff> presentSignedInStaff, Date startDate, Date endDate) {
			this.sessionTypeId = sessionTypeId;
			this.staff = presentSignedInStaff;
			this.startDate = startDate;
			this.endDate = endDate;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Integer getSessionTypeId() {
			return sessionTypeId;
		}
		
		/**
		 * A new list is built on every call, in the order of the staff list. The method returns
		 * null when no staff list was given, and buildGetBookableItems then leaves out StaffIDs.
		 */
		public List<Long> getStaffIds() {
			if (staff == null) return null;
			List<Long> staffIds = new ArrayList<Long>();
			for (Staff member : staff) {
				staffIds.add(member.getId());
			}
			return staffIds;
		}

		public Date getEndDate() {
			return endDate;
		}
	}// BookableItemsQuery
	
	public static class SessionTimesQuery {
		private final Integer sessionTypeId;
		private final Date startDate;
		private final Date endDate;
		
		/**
		 * The constructor argument is stored as the session type ID that
		 * buildGetActiveSessionTimes puts in SessionTypeIDs.
		 */
		public SessionTimesQuery(final Integer sessionTypePrivateId, final Date startDate, final Date endDate) {
			this.sessionTypeId = sessionTypePrivateId;
			this.startDate = startDate;
			this.endDate = endDate;
		}
		
		public Date getStartDate() {
			return startDate;
		}
		
		public Integer getSessionTypeId() {
			return sessionTypeId;
		}
		
		public Date getEndDate() {
			return endDate;
		}
	}// SessionTimesQuery
	
	
	public static class ClientsQuery {
		private final boolean includeCreditCard;		
		private final String siteId;

		/**
		 * A null siteId makes buildGetClients use the site from the settings.
		 */
		public ClientsQuery(boolean includeCreditCard, String siteId) {
			this.includeCreditCard = includeCreditCard;
			this.siteId = siteId;
		}

		public String getSiteId() {
			return siteId;
		}

		public boolean isIncludeCreditCard() {
			return includeCreditCard;
		}	
	}// ClientsQuery
	
	
	public static class EnrollmentsQuery {
		private final Date startDate;
		private final String programIds;

		/**
		 * Only a start date is held; buildGetEnrollments derives the end date one year later.
		 */
		public EnrollmentsQuery(Date startDate, String programIds) {
			this.startDate = startDate;
			this.programIds = programIds;
		}

		public Date getStartDate() {
			return startDate;
		}

		public String getProgramIds() {
			return programIds;
		}
	}// EnrollmentsQuery
	
	
	public static class StaffQuery {
		private Date startDate;
		private String[] staffFilters;
		
		public StaffQuery(Date startDate, String[] staffFilters) {
			this.startDate = startDate;

			// "StaffViewable" is always appended to a given filter list
			if (staffFilters != null) {
				// The filters are copied into a new array one element longer, so the caller's
				// array is left unchanged. Example: ["A", "B"] becomes ["A", "B",
				// "StaffViewable"], and an empty array becomes ["StaffViewable"]. A null array
				// stays null.
				String[] oldFilters = staffFilters;
				staffFilters = new String[staffFilters.length + 1];
				System.arraycopy(oldFilters, 0, staffFilters, 0, oldFilters.length);
				staffFilters[staffFilters.length - 1] = "StaffViewable";
			}
			this.staffFilters = staffFilters;
		}
		
		public String[] getStaffFilters() {
			return staffFilters;
		}

		public Date getStartDate() {
			return startDate;
		}
	}// StaffQuery
	
	
	public static class DateRangeQuery {
		private final Date startDate;
		private final Date endDate;

		/**
		 * Both dates must be non-null before buildGetClientSchedule formats them.
		 */
		public DateRangeQuery(Date start, Date end) {
			startDate = start;
			endDate = end;
		}
		
		public Date getStartDate() {
			return startDate;
		}
		
		public Date getEndDate() {
			return endDate;
		}
	}// DateRangeQuery

	
	public static class ClassScheduleQuery {
		private final Integer classScheduleId;
		private final Date startDate;
		private final Date endDate;
		
		/**
		 * All three values must be non-null, because buildGetClassSchedules formats both dates and
		 * calls toString on the ID.
		 */
		public ClassScheduleQuery(Integer classScheduleId, Date startDate, Date endDate) {
			this.classScheduleId = classScheduleId;
			this.startDate = startDate;
			this.endDate = endDate;
		}

		public Integer getClassScheduleId() {
			return classScheduleId;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Date getEndDate() {
			return endDate;
		}
	}// ClassScheduleQuery
	
	
	public static class ClassesQuery {
		private final Integer classDescriptionId;
		private final Integer classId;
		private final boolean includeLocations;
		private final Date startDate;
		private final Date endDate;
		private final String programIds;
		private final boolean hideCancel;

		public ClassesQuery(Integer classDescriptionId, Date startDate, Date endDate, boolean hideCanceledClasses) {
			// The short form means no class ID, locations included and no program filter.
			this(classDescriptionId, null, true, startDate, endDate, null, hideCanceledClasses);
		}

		public ClassesQuery(Integer classDescriptionId, Integer classId, boolean includeLocations, Date startDate, Date endDate, String programIds, boolean hideCanceledClasses) {
			this.classDescriptionId = classDescriptionId;
			this.classId = classId;
			this.includeLocations = includeLocations;
			this.startDate = startDate;
			this.endDate = endDate;
			this.programIds = programIds;
			this.hideCancel = hideCanceledClasses;
		}

		public Integer getClassDescriptionId() {
			return classDescriptionId;
		}

		public Integer getClassId() {
			return classId;
		}
		
		public Date getEndDate() {
			return endDate;
		}

		public String getProgramIds() {
			return programIds;
		}

		public Date getStartDate() {
			return startDate;
		}

		public boolean isHideCancel() {
			return hideCancel;
		}

		public boolean isIncludeLocations() {
			return includeLocations;
		}
	}// ClassesQuery
	
	
	public static class UnusedMarker {
	}
}
