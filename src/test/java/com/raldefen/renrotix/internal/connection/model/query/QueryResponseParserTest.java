/*
 * Feeds hand-built partner SOAP envelopes through QueryResponseParser and checks the RecordGroup
 * it builds: page metadata, record fields flattened from parent objects, nested child groups, a
 * count-only result, decoded text and a session fault. Every test goes through parse, which fills
 * ENVELOPE with a header and body and hands the UTF-8 bytes to a fresh parser with a fresh
 * QueryExecutorResponse, so the tests share no parser state.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.connection.InvalidSessionException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/**
 * SOAP query responses of the partner API, as QueryExecutor hands them to the parser.
 */
class QueryResponseParserTest {

	/**
	 * Template with two %s slots, the SOAP header first and the body second; sf: is bound to the
	 * sobject namespace that the record fields in the test bodies use.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:partner.soap.sforce.com\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\">"
			+ "%s<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
	/** Salesforce adds it to the responses of all calls but login. */
	private static final String LIMIT_INFO = "<soapenv:Header><LimitInfoHeader><limitInfo><current>20</current>"
			+ "<limit>15000</limit><type>API REQUESTS</type></limitInfo></LimitInfoHeader></soapenv:Header>";

	/**
	 * Most tests take the LimitInfo header; the fault test calls the three-argument form with an
	 * empty header, so its envelope has no header element.
	 */
	private static RecordGroup parse(String body, boolean queryAll) {
		return parse(LIMIT_INFO, body, queryAll);
	}

	private static RecordGroup parse(String header, String body, boolean queryAll) {
		QueryExecutorResponse response = new QueryExecutorResponse();
		// Only queryAll varies between tests; the other constructor arguments stay null, null and
		// false.
		return new QueryResponseParser(response, null, null, false, queryAll).parse(
				new ByteArrayInputStream(String.format(ENVELOPE, header, body).getBytes(StandardCharsets.UTF_8)), new NullProgressMonitor());
	}

	@Test
	void recordsWithParentAndChildRecords() {
		// One Account record that repeats sf:Id, has a nil Phone, a parent Owner with its own
		// parent Manager, and a child Contacts QueryResult; done is false and size 2500, as on a
		// first page of a larger result.
		RecordGroup group = parse("<queryResponse><result xsi:type=\"QueryResult\"><done>false</done>"
				+ "<queryLocator>01gD0000002HU6KIAW-2000</queryLocator>"
				+ "<records xsi:type=\"sf:sObject\"><sf:type>Account</sf:type><sf:Id>001D000000IqhSLIAZ</sf:Id>"
				+ "<sf:Id>001D000000IqhSLIAZ</sf:Id><sf:Name>Acme</sf:Name><sf:Phone xsi:nil=\"true\"/>"
				+ "<sf:Owner xsi:type=\"sf:sObject\"><sf:type>User</sf:type><sf:Id xsi:nil=\"true\"/><sf:Name>Ann Lee</sf:Name>"
				+ "<sf:Manager xsi:type=\"sf:sObject\"><sf:type>User</sf:type><sf:Id xsi:nil=\"true\"/><sf:Name>Bo Chan</sf:Name></sf:Manager>"
				+ "</sf:Owner>"
				+ "<sf:Contacts xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>"
				+ "<records xsi:type=\"sf:sObject\"><sf:type>Contact</sf:type><sf:Id xsi:nil=\"true\"/><sf:LastName>Smith</sf:LastName></records>"
				+ "<size>1</size></sf:Contacts></records>"
				+ "<size>2500</size></result></queryResponse>", false);

		assertEquals("Account", group.getObject());
		// Locator and size are kept as sent, so the size reports 2500 though this page holds one
		// record.
		assertEquals("01gD0000002HU6KIAW-2000", group.getQueryLocator());
		assertEquals(2500, group.getSize());
		Record acme = group.getRecords().get(0);
		assertEquals("001D000000IqhSLIAZ", acme.getId());
		// Expected names keep first-appearance order: the repeated Id appears once, parent fields
		// become dotted paths, the parents' nil Id and sf:type give no columns, and the child
		// relationship is one column.
		assertEquals(List.of("Id", "Name", "Phone", "Owner.Name", "Owner.Manager.Name", "Contacts"), acme.getFieldNames());
		// An xsi:nil element reads as null, not as an empty string.
		assertNull(acme.getValue("Phone"));
		// The dotted path is given in lower case and still finds the manager's name.
		assertEquals("Bo Chan", acme.getValue("owner.manager.name"));
		assertTrue(group.isChildColumn("Contacts"));
		// The child column's value is itself a RecordGroup built from the nested QueryResult.
		RecordGroup contacts = (RecordGroup) acme.getValue("Contacts");
		assertTrue(contacts.isDone());
		assertEquals("Smith", contacts.getRecords().get(0).getValue("LastName"));
		// The group's columns follow the same order as the first record's field names.
		assertEquals(List.of("Id", "Name", "Phone", "Owner.Name", "Owner.Manager.Name", "Contacts"),
				group.getColumns().stream().map(Column::getName).collect(Collectors.toList()));
	}

	@Test
	void countOnlyResultBecomesACountRecord() {
		// A queryAll response with size 42 and no records element at all.
		RecordGroup group = parse("<queryAllResponse><result xsi:type=\"QueryResult\"><done>true</done>"
				+ "<queryLocator xsi:nil=\"true\"/><size>42</size></result></queryAllResponse>", true);
		// The parser is expected to make one record whose Count field holds the size as a string.
		assertEquals("42", group.getRecords().get(0).getValue("Count"));
	}

	@Test
	void escapedTextIsKeptWhole() {
		RecordGroup group = parse("<queryResponse><result xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>"
				+ "<records xsi:type=\"sf:sObject\"><sf:type>Account</sf:type><sf:Id xsi:nil=\"true\"/>"
				+ "<sf:Name>Smith &amp; Sons &lt;UK&gt;</sf:Name></records><size>1</size></result></queryResponse>", false);
		// The entities are decoded and the name stays one value rather than being cut at each
		// entity.
		assertEquals("Smith & Sons <UK>", group.getRecords().get(0).getValue("Name"));
	}

	@Test
	void parentsTypeFieldIsKept() {
		// The parent Account has a field named Type next to its sf:type element; the two differ
		// only in case.
		RecordGroup group = parse("<queryResponse><result xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>"
				+ "<records xsi:type=\"sf:sObject\"><sf:type>Contact</sf:type><sf:Id xsi:nil=\"true\"/>"
				+ "<sf:Account xsi:type=\"sf:sObject\"><sf:type>Account</sf:type><sf:Id xsi:nil=\"true\"/><sf:Type>Customer</sf:Type></sf:Account>"
				+ "</records><size>1</size></result></queryResponse>", false);
		// The field value Customer must survive under Account.Type and not be taken for the
		// element giving the object's type.
		assertEquals("Customer", group.getRecords().get(0).getValue("Account.Type"));
	}

	@Test
	void expiredSessionFaultAsksForANewLogin() {
		// A SOAP fault with code sf:INVALID_SESSION_ID is expected to become
		// InvalidSessionException, which the test name links to a new login.
		assertThrows(InvalidSessionException.class, () -> parse("", "<soapenv:Fault><faultcode>sf:INVALID_SESSION_ID</faultcode>"
				+ "<faultstring>INVALID_SESSION_ID: Invalid Session ID found in SessionHeader: Illegal Session</faultstring>"
				+ "</soapenv:Fault>", false));
	}
}
