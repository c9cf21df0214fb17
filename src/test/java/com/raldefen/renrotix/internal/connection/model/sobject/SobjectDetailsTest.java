/*
 * Reads one canned Account describe into SobjectDetails with JsonMapper and checks the lookups and
 * derived views the model gives over it, then writes it through WorkspaceManager and reads the
 * copy back. The workspace property is pointed at a per-class temporary directory in setUp, before
 * any test runs. Lookups by field, child relationship and parent relationship are tried in changed
 * case to show they ignore it.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An object describe as the partner REST API returns it (/sobjects/Account/describe), read into
 * the model the way SfdcPartnerRestApi and the workspace cache read it.
 */
class SobjectDetailsTest {

	/**
	 * Eight fields of id, string, reference, picklist, currency and textarea types, three child
	 * relationships of which the last has a null relationshipName, and one master record type;
	 * CreatedById is the only field with neither createable nor updateable.
	 */
	private static final String DESCRIBE = "{\"name\":\"Account\",\"label\":\"Account\",\"labelPlural\":\"Accounts\","
			+ "\"keyPrefix\":\"001\",\"createable\":true,\"queryable\":true,\"updateable\":true,\"deletable\":true,"
			+ "\"supportedScopes\":[{\"label\":\"My accounts\",\"name\":\"mine\"}],\"urls\":{\"describe\":\"/services/data/v58.0/sobjects/Account/describe\"},"
			+ "\"fields\":["
			+ "{\"name\":\"Id\",\"type\":\"id\",\"soapType\":\"tns:ID\",\"length\":18,\"idLookup\":true,\"nillable\":false,\"defaultedOnCreate\":true},"
			+ "{\"name\":\"Name\",\"type\":\"string\",\"length\":255,\"nameField\":true,\"createable\":true,\"updateable\":true,\"nillable\":false},"
			+ "{\"name\":\"ParentId\",\"type\":\"reference\",\"referenceTo\":[\"Account\"],\"relationshipName\":\"Parent\",\"createable\":true,"
			+ "\"updateable\":true,\"nillable\":true},"
			+ "{\"name\":\"OwnerId\",\"type\":\"reference\",\"referenceTo\":[\"User\"],\"relationshipName\":\"Owner\",\"createable\":true,"
			+ "\"updateable\":true,\"nillable\":false,\"defaultedOnCreate\":true},"
			+ "{\"name\":\"Industry\",\"type\":\"picklist\",\"length\":255,\"createable\":true,\"updateable\":true,\"nillable\":true,"
			+ "\"picklistValues\":[{\"active\":true,\"defaultValue\":false,\"label\":\"Energy\",\"validFor\":null,\"value\":\"Energy\"},"
			+ "{\"active\":true,\"defaultValue\":false,\"label\":\"Media\",\"validFor\":null,\"value\":\"Media\"}]},"
			+ "{\"name\":\"AnnualRevenue\",\"type\":\"currency\",\"precision\":18,\"scale\":0,\"createable\":true,\"updateable\":true,\"nillable\":true},"
			+ "{\"name\":\"Description\",\"type\":\"textarea\",\"length\":32000,\"extraTypeInfo\":\"plaintextarea\",\"createable\":true,"
			+ "\"updateable\":true,\"nillable\":true},"
			+ "{\"name\":\"CreatedById\",\"type\":\"reference\",\"referenceTo\":[\"User\"],\"relationshipName\":\"CreatedBy\","
			+ "\"nillable\":false,\"defaultedOnCreate\":true}],"
			+ "\"childRelationships\":["
			+ "{\"cascadeDelete\":false,\"childSObject\":\"Account\",\"field\":\"ParentId\",\"relationshipName\":\"ChildAccounts\",\"restrictedDelete\":false},"
			+ "{\"cascadeDelete\":true,\"childSObject\":\"Contact\",\"field\":\"AccountId\",\"relationshipName\":\"Contacts\",\"restrictedDelete\":false},"
			+ "{\"cascadeDelete\":false,\"childSObject\":\"AccountFeed\",\"field\":\"ParentId\",\"relationshipName\":null}],"
			+ "\"recordTypeInfos\":[{\"available\":true,\"defaultRecordTypeMapping\":true,\"master\":true,\"name\":\"Master\","
			+ "\"recordTypeId\":\"012000000000000AAA\",\"urls\":{\"layout\":\"/services/data/v58.0/sobjects/Account/describe/layouts/012000000000000AAA\"}}]}";

	@TempDir
	static Path workspace;

	@BeforeAll
	static void setUp() {
		// Points the program's workspace property at the temporary directory before the round-trip
		// test writes its copy.
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	/**
	 * Keeps list order, so the assertions check the order of fields as well as which ones are
	 * present.
	 */
	private static List<String> names(List<SobjectField> fields) {
		return fields.stream().map(SobjectField::getName).collect(Collectors.toList());
	}

	@Test
	void describeJsonReadsIntoFieldsRelationshipsAndTypes() {
		SobjectDetails account = JsonMapper.INSTANCE.toObject(DESCRIBE, SobjectDetails.class);

		// Field lookup ignores case: industry finds Industry.
		assertEquals("Industry", account.getField("industry").getName());
		assertEquals(List.of("Energy", "Media"), account.getField("Industry").getPicklistValues().stream()
				.map(PicklistValue::getValue).collect(Collectors.toList()));
		// Child lookup goes by relationship name, here given in lower case.
		assertEquals("Contact", account.getChildField("contacts").getChildSObject());
		// AccountFeed is only a childSObject; its relationship has no name, so no child field is
		// found by it.
		assertNull(account.getChildField("AccountFeed"));
		// Parent lookup goes by relationshipName (Owner), not by field name (OwnerId), and gives
		// the referenced object User.
		assertEquals("User", account.getParentField("owner").getParentObjectName());
		// ParentId is the only reference whose referenceTo is Account itself.
		assertEquals(List.of("ParentId"), names(account.getSelfRefFields(true)));
		// The expected update list drops CreatedById, the one field marked neither createable nor
		// updateable, while Id stays in.
		assertEquals(List.of("Id", "Name", "ParentId", "OwnerId", "Industry", "AnnualRevenue", "Description"),
				names(account.getFields(DataloadType.update)));
		// Id is the only field with idLookup true and the only expected upsert key.
		assertEquals(List.of("Id"), names(account.getUpsertFields()));
		// Type and size combine: length 255 gives Text(255), precision 18 and scale 0 give
		// Currency(18, 0), a 32000-length plaintextarea gives Long Text Area(32000), and a
		// reference to User gives Lookup(User).
		assertEquals(List.of("Text(255)", "Lookup(User)", "Picklist", "Currency(18, 0)", "Long Text Area(32000)"),
				List.of("Name", "OwnerId", "Industry", "AnnualRevenue", "Description").stream()
						.map(fld -> account.getField(fld).getTypeExtended()).collect(Collectors.toList()));
		// Name is not nillable and not defaulted on create, so it is expected to be required.
		assertTrue(account.getField("Name").isRequired());
		// OwnerId is not nillable either, but defaultedOnCreate is expected to make it optional.
		assertFalse(account.getField("OwnerId").isRequired());
		// Each of createable, queryable, updateable and deletable is true in the describe, so all
		// four letters appear.
		assertEquals("CRUD", account.getCrud());
	}

	@Test
	void workspaceCopyReadsBackWithItsRelationships() {
		// A connection built from a config that holds only a name, used as the key of the
		// workspace copy.
		Connection conn = new Connection(new ConnectionConfig().setName("dev"));
		SobjectDetails account = JsonMapper.INSTANCE.toObject(DESCRIBE, SobjectDetails.class);
		// A fixed timestamp, so the read-back value can be compared exactly.
		ZonedDateTime retrieved = ZonedDateTime.parse("2024-03-01T08:00:00Z");
		account.setRetrievedDatetime(retrieved);
		// Sets a connection on a child field so the test can show it is not part of the stored
		// copy.
		account.getChildField("Contacts").setConnection(conn);

		WorkspaceManager.INSTANCE.setSobjectDetails(conn, account);
		// The object name is asked in lower case and still finds the Account copy.
		SobjectDetails copy = WorkspaceManager.INSTANCE.getSobjectDetails(conn, "account").orElseThrow();

		assertEquals(names(account.getFields()), names(copy.getFields()));
		assertEquals("AccountId", copy.getChildField("Contacts").getField());
		// The child field's connection does not come back from the workspace.
		assertNull(copy.getChildField("Contacts").getConnection());
		// Compared as instants, so a different zone on the read-back value still passes.
		assertEquals(retrieved.toInstant(), copy.getRetrievedDatetime().toInstant());
		assertEquals("012000000000000AAA", copy.getRecordTypeInfos().get(0).getRecordTypeId());
	}
}
