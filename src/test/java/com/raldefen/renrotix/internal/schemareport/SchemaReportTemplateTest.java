/*
 * Parses a one-object describe JSON into SobjectDetails and gives it a record count. It then wraps
 * it in a report overview with an org name and user, and renders the minified report template with
 * the same four context keys the widget supplies. Last, it checks that the HTML holds the org
 * header, the object heading with its record count, one field row and the picklist values cell.
 */
package com.raldefen.renrotix.internal.schemareport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.schemareport.model.SchemaReportHtmlOverview;
import com.raldefen.renrotix.internal.utils.TemplateService;

import org.junit.jupiter.api.Test;

/**
 * The HTML objects/fields report template, rendered by the program's Pebble template service with
 * the context SchemaReportHtmlWidget builds from its SchemaReportHtmlOverview (the widget itself
 * needs a WebKit browser, which the test machine lacks).
 */
class SchemaReportTemplateTest {

	/**
	 * One object with two fields: a non-nillable string of length 255, which the template prints
	 * as Text(255) in the row asserted below, and a nillable picklist with two active values.
	 */
	private static final String DESCRIBE = "{\"name\":\"Account\",\"label\":\"Account\",\"labelPlural\":\"Accounts\",\"keyPrefix\":\"001\","
			+ "\"fields\":[{\"name\":\"Name\",\"label\":\"Account Name\",\"type\":\"string\",\"length\":255,\"createable\":true,\"nillable\":false},"
			+ "{\"name\":\"Industry\",\"label\":\"Industry\",\"type\":\"picklist\",\"nillable\":true,\"picklistValues\":["
			+ "{\"active\":true,\"label\":\"Energy\",\"value\":\"Energy\"},{\"active\":true,\"label\":\"Media\",\"value\":\"Media\"}]}]}";

	@Test
	void reportShowsTheOrgAndEachObjectWithItsFields() {
		SobjectDetails account = JsonMapper.INSTANCE.toObject(DESCRIBE, SobjectDetails.class);
		// The record count is not part of the describe JSON, so it is set separately; the template
		// prints it as "Records: 42".
		account.setRecordCount(42L);
		SchemaReportHtmlOverview report = new SchemaReportHtmlOverview().setOrgName("Acme Dev").setUsername("admin@acme.example")
				.addSobject(account);

		// The map keys must match the variable names the template reads; a misspelled key would
		// simply render as empty rather than fail here.
		String html = TemplateService.instance.render("com/raldefen/renrotix/internal/schemareport/schema-report-template-min.html",
				Dtils.mapOf("sobjects", report.getSobjects(), "createdAt", report.getCreatedAt(), "username", report.getUsername(),
						"orgName", report.getOrgName()));

		assertTrue(html.contains("Org: Acme Dev | User: admin@acme.example"), html);
		assertTrue(html.contains("<h2 id=\"Account\">Account (Account)</h2>") && html.contains("Records: 42"), html);
		// The expected text includes the newline and four-space indentation the template emits
		// between cells, so changing the template's layout breaks this check even when the content
		// is unchanged.
		assertTrue(html.contains("<td>Account Name</td>\n    <td>Name</td>\n    <td>Text(255)</td>\n    <td>Yes</td>"), html);
		// The two active picklist values are joined with a comma and a space into one cell.
		assertTrue(html.contains("<td>Energy, Media</td>"), html);
	}
}
