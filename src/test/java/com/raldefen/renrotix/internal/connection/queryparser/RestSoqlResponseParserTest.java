/*
 * Runs RestSoqlResponseParser and SoslResponseParser over hand-written REST JSON with no network.
 * setUp builds a Connection whose session is fixed and an SfdcRestConnection whose getSobject
 * answers from four describes held in a case-insensitive map, and both are shared by all tests.
 * Each test maps JSON to a SoqlResponse or SoslResponse with JsonMapper and parses it into a query
 * state. For SOQL it then replaces the state's columns with those of the parsed SOQL and reads
 * rows through the state's getValue, the way the result grid does.
 */
package com.raldefen.renrotix.internal.connection.queryparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.SfdcRestConnection;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.connection.model.SoqlResponse;
import com.raldefen.renrotix.internal.connection.model.SoslResponse;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * REST query and search responses as Salesforce sends them, parsed into the records the result
 * views show, with the columns the parsed SOQL gives.
 */
class RestSoqlResponseParserTest {

	/**
	 * Minimal describes with only the field names and types the tests read, plus Account's Owner
	 * reference and Contacts child relationship; there is no Opportunity describe, since the
	 * aggregate test's rows are typed AggregateResult, whose field list is empty.
	 */
	private static final String[] DESCRIBES = {
			"{\"name\":\"Account\",\"fields\":[{\"name\":\"Id\",\"type\":\"id\"},{\"name\":\"Name\",\"type\":\"string\"},"
					+ "{\"name\":\"NumberOfEmployees\",\"type\":\"int\"},{\"name\":\"AnnualRevenue\",\"type\":\"currency\"},"
					+ "{\"name\":\"CreatedDate\",\"type\":\"datetime\"},{\"name\":\"OwnerId\",\"type\":\"reference\","
					+ "\"referenceTo\":[\"User\"],\"relationshipName\":\"Owner\"}],"
					+ "\"childRelationships\":[{\"childSObject\":\"Contact\",\"field\":\"AccountId\",\"relationshipName\":\"Contacts\"}]}",
			"{\"name\":\"User\",\"fields\":[{\"name\":\"Id\",\"type\":\"id\"},{\"name\":\"Name\",\"type\":\"string\"},"
					+ "{\"name\":\"IsActive\",\"type\":\"boolean\"}]}",
			"{\"name\":\"Contact\",\"fields\":[{\"name\":\"Id\",\"type\":\"id\"},{\"name\":\"LastName\",\"type\":\"string\"},"
					+ "{\"name\":\"Birthdate\",\"type\":\"date\"}]}",
			"{\"name\":\"AggregateResult\",\"fields\":[]}" };

	@TempDir
	static Path workspace;
	/**
	 * Connection whose session is always the fixed one built in setUp.
	 */
	private static Connection conn;
	/**
	 * REST connection whose object describes come from the in-memory map instead of the org.
	 */
	private static SfdcRestConnection restConn;

	@BeforeAll
	static void setUp() {
		System.setProperty("renrotix.workspace", workspace.toString());
		// the describes as the partner REST API returns them, read as the program reads them
		Map<String, SobjectDetails> describes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Each describe is keyed by its own name; the case-insensitive map lets a lookup of
		// account or ACCOUNT find it.
		for (String json : DESCRIBES) {
			SobjectDetails sobject = JsonMapper.INSTANCE.toObject(json, SobjectDetails.class);
			describes.put(sobject.getName(), sobject);
		}
		// Only the session id, instance and REST URL are set.
		SfdcSession session = new SfdcSession().setSessionId("00Dx0000000001!AQ").setInstanceId("na1")
				.setRestUrl("https://na1.my.salesforce.com/services/data/v58.0");
		// Anonymous subclass so that getSfdcSession returns the fixed session whatever state the
		// connection itself holds.
		conn = new Connection(new ConnectionConfig()) {
			@Override
			public SfdcSession getSfdcSession() {
				return session;
			}
		};
		// Only getSobject is overridden; an object missing from DESCRIBES gives null.
		restConn = new SfdcRestConnection(conn, null, null, null, null) {
			@Override
			public SobjectDetails getSobject(String sobject) {
				return describes.get(sobject);
			}
		};
	}

	/**
	 * Field names are made case-insensitive after mapping; the first test's lower-case name column
	 * reads the Name key through this.
	 */
	private static SoqlResponse response(String json) {
		// as SfdcPartnerRestApi.query reads it
		return JsonMapper.INSTANCE.toObject(json, SoqlResponse.class).convertToCaseInSensitiveFields();
	}

	/** The row as the result grid reads it: each column of the parsed SOQL by its response name. */
	private static List<Object> row(SoqlQueryState state, SfdcRecord record) {
		// Looks values up by getSoqlResponseName rather than getName, so in the aggregate test the
		// SUM(Amount) column reads the response's expr0 key.
		return state.getFields().stream().map(col -> state.getValue(record, col.getSoqlResponseName())).collect(Collectors.toList());
	}

	@Test
	void queryPageBecomesTypedRecordsUnderTheParsedColumns() {
		String soql = "select Id, name, NumberOfEmployees, AnnualRevenue, CreatedDate, Owner.Name, Owner.IsActive, "
				+ "(select Id, LastName, Birthdate from Contacts) from Account";
		// First page of three: done is false with a nextRecordsUrl; Acme has a parent Owner and
		// one child Contact, while Beta has nulls for its numbers, Owner and Contacts.
		String json = "{\"totalSize\":3,\"done\":false,\"nextRecordsUrl\":\"/services/data/v58.0/query/01gxx0000004CmU-2\",\"records\":["
				+ "{\"attributes\":{\"type\":\"Account\",\"url\":\"/services/data/v58.0/sobjects/Account/001A\"},\"Id\":\"001A\","
				+ "\"Name\":\"Acme\",\"NumberOfEmployees\":250,\"AnnualRevenue\":1.5E7,\"CreatedDate\":\"2023-05-01T10:15:30.000+0000\","
				+ "\"Owner\":{\"attributes\":{\"type\":\"User\",\"url\":\"/services/data/v58.0/sobjects/User/005A\"},\"Name\":\"Ann Lee\",\"IsActive\":true},"
				+ "\"Contacts\":{\"totalSize\":1,\"done\":true,\"records\":[{\"attributes\":{\"type\":\"Contact\","
				+ "\"url\":\"/services/data/v58.0/sobjects/Contact/003A\"},\"Id\":\"003A\",\"LastName\":\"Smith\",\"Birthdate\":\"1980-02-29\"}]}},"
				+ "{\"attributes\":{\"type\":\"Account\",\"url\":\"/services/data/v58.0/sobjects/Account/001B\"},\"Id\":\"001B\","
				+ "\"Name\":\"Beta\",\"NumberOfEmployees\":null,\"AnnualRevenue\":null,\"CreatedDate\":\"2023-05-02T00:00:00.000+0000\","
				+ "\"Owner\":null,\"Contacts\":null}]}";
		// The last argument is -1 for each full parse here; the batch test passes 1 and gets a
		// single row back.
		SoqlQueryState state = new RestSoqlResponseParser(restConn, new SoqlQueryState(conn, soql), response(json), -1).parse();
		// SfdcRestConnection.executeSoql replaces the response's columns with those of the parsed SOQL
		state.setFields(SfSqlUtils.parseSoql(soql).getFields());

		// Columns keep the SOQL's spelling, so name stays lower case, and the subquery becomes one
		// Contacts column.
		assertEquals(List.of("Id", "name", "NumberOfEmployees", "AnnualRevenue", "CreatedDate", "Owner.Name", "Owner.IsActive",
				"Contacts"), state.getFields().stream().map(SoqlField::getName).collect(Collectors.toList()));
		assertEquals("Account", state.getSobject().getName());
		// Total size and next page URL are copied from the response, and done false marks that
		// more pages remain.
		assertEquals(3, state.getTotalSize());
		assertFalse(state.isDone());
		assertEquals("/services/data/v58.0/query/01gxx0000004CmU-2", state.getNextPageUrl());
		// Expected because a record holds the Contacts subquery.
		assertTrue(state.isHasChildRecords());

		SfdcRecord acme = state.getRecords().get(0);
		assertEquals("001A", acme.getId());
		List<Object> values = row(state, acme);
		// Values take the describe's types: the int stays an Integer, the currency a Double, the
		// datetime with offset +0000 becomes a ZonedDateTime in UTC, and IsActive a Boolean read
		// through the Owner object.
		assertEquals(List.of("001A", "Acme", 250, 1.5E7, ZonedDateTime.parse("2023-05-01T10:15:30Z"), "Ann Lee", true),
				values.subList(0, 7));
		// The subquery column holds an SfdcRecordSet of Contact, whose date-typed Birthdate
		// becomes a LocalDate.
		SfdcRecordSet contacts = (SfdcRecordSet) values.get(7);
		assertEquals("Contact", contacts.getSobject().getName());
		assertEquals(1, contacts.getTotalSize());
		assertEquals(LocalDate.of(1980, 2, 29), contacts.getRecords().get(0).getValue("Birthdate"));

		List<Object> beta = row(state, state.getRecords().get(1));
		assertEquals("Beta", beta.get(1));
		// JSON nulls, a null parent and a null child set all read back as null rather than as
		// empty values.
		assertNull(beta.get(2));
		assertNull(beta.get(5));
		assertNull(beta.get(7));
	}

	@Test
	void aggregateColumnsNameTheKeysOfTheResponse() {
		// Two aggregates: COUNT aliased cnt, and SUM without an alias, which the response names
		// expr0.
		String soql = "SELECT StageName, COUNT(Id) cnt, SUM(Amount) FROM Opportunity GROUP BY StageName";
		String json = "{\"totalSize\":2,\"done\":true,\"records\":["
				+ "{\"attributes\":{\"type\":\"AggregateResult\"},\"StageName\":\"Closed Won\",\"cnt\":3,\"expr0\":12000.0},"
				+ "{\"attributes\":{\"type\":\"AggregateResult\"},\"StageName\":\"Prospecting\",\"cnt\":1,\"expr0\":null}]}";
		SoqlQueryState state = new RestSoqlResponseParser(restConn, new SoqlQueryState(conn, soql), response(json), -1).parse();
		state.setFields(SfSqlUtils.parseSoql(soql).getFields());

		// Grid names use the alias where there is one and the expression text otherwise.
		assertEquals(List.of("StageName", "cnt", "SUM(Amount)"),
				state.getFields().stream().map(SoqlField::getSoqlGridColumnName).collect(Collectors.toList()));
		// 3 stays an Integer and 12000.0 a Double; the SUM column reaches them through expr0.
		assertEquals(List.of("Closed Won", 3, 12000.0), row(state, state.getRecords().get(0)));
		// Only the first two values are checked; this row's expr0 is null.
		assertEquals(List.of("Prospecting", 1), row(state, state.getRecords().get(1)).subList(0, 2));
	}

	@Test
	void countQueryKeepsOnlyTheTotalAndNextBatchAddsAtMostTheRowsAsked() {
		// COUNT ( ) written with spaces is still expected to count as a count query.
		SoqlQueryState count = new RestSoqlResponseParser(restConn, new SoqlQueryState(conn, "SELECT COUNT ( ) FROM Account"),
				response("{\"totalSize\":42,\"done\":true,\"records\":[]}"), -1).parse();
		assertTrue(count.isCountQuery());
		assertEquals(42, count.getTotalSize());
		// A count query keeps the total of 42 and no records.
		assertTrue(count.getRecords().isEmpty());

		SoqlQueryState state = new SoqlQueryState(conn, "select Id, Name from Account");
		// Two records in a response that reports done true.
		String page = "{\"totalSize\":5,\"done\":true,\"records\":["
				+ "{\"attributes\":{\"type\":\"Account\",\"url\":\"/services/data/v58.0/sobjects/Account/001C\"},\"Id\":\"001C\",\"Name\":\"C\"},"
				+ "{\"attributes\":{\"type\":\"Account\",\"url\":\"/services/data/v58.0/sobjects/Account/001D\"},\"Id\":\"001D\",\"Name\":\"D\"}]}";
		// With 1 as the last argument, parseNextBatch appends only the first record, 001C, to the
		// empty state.
		new RestSoqlResponseParser(restConn, state, response(page), 1).parseNextBatch();
		assertEquals(List.of("001C"), state.getRecords().stream().map(SfdcRecord::getId).collect(Collectors.toList()));
		// done true and no nextRecordsUrl leave the state done with a null next page URL.
		assertTrue(state.isDone());
		assertNull(state.getNextPageUrl());
	}

	@Test
	void searchHitsAreGroupedByTheirObject() {
		// Hits from two objects, interleaved Contact, Account, Contact.
		String json = "{\"searchRecords\":["
				+ "{\"attributes\":{\"type\":\"Contact\",\"url\":\"/services/data/v58.0/sobjects/Contact/003A\"},\"Id\":\"003A\",\"LastName\":\"Acme\"},"
				+ "{\"attributes\":{\"type\":\"Account\",\"url\":\"/services/data/v58.0/sobjects/Account/001A\"},\"Id\":\"001A\",\"Name\":\"Acme\"},"
				+ "{\"attributes\":{\"type\":\"Contact\",\"url\":\"/services/data/v58.0/sobjects/Contact/003B\"},\"Id\":\"003B\",\"LastName\":\"Acme-Lee\"}]}";
		SoslQueryState state = new SoslResponseParser(restConn, new SoslQueryState(conn, "FIND {Acme}"),
				JsonMapper.INSTANCE.toObject(json, SoslResponse.class)).parse(true);
		// Groups follow the first appearance of each object, and hits keep their response order
		// inside a group.
		assertEquals(List.of("Contact:[003A, 003B]", "Account:[001A]"), state.getResults().stream()
				.map(set -> set.getSobject().getName() + ":" + set.getRecords().stream().map(SfdcRecord::getId).collect(Collectors.toList()))
				.collect(Collectors.toList()));
	}
}
