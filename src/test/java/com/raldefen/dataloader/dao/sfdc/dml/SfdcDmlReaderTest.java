/*
 * Checks how DML statements become SOQL queries in the readers, and how the writers read the
 * statement stored on the step source. The readers get null for their first two constructor
 * arguments, since buildDmlSoql here only works on the statement text. One SfdcStepSource is
 * shared within a test, and the writer test sets its parsable SQL before each check.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.dataloader.common.formula.FormulaException;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.sfsql.sfsql.StringValue;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;

import org.junit.jupiter.api.Test;

/**
 * DML steps: the readers turn the statement into the SOQL of the records it touches, the writers
 * read what to write from the same statement.
 */
class SfdcDmlReaderTest {

	/**
	 * A new source per test instance, whose parsable SQL the writer test overwrites.
	 */
	private final SfdcStepSource input = new SfdcStepSource();

	@Test
	void updateReadsIdAndTheFieldsItsValuesUse() {
		// The formula service checks formula(...) values while the query is built.
		SfdcDmlUpdateReader reader = new SfdcDmlUpdateReader(null, null, input, new FormulaServiceImpl());
		String sql = "update Contact set Description = Account.Name, FullName__c = formula(FirstName + ' ' + LastName), "
				+ "Email = null where AccountId = '001000000000001' and (Title like '%VP%' or Title = 'CEO')";
		// Id comes first, then the fields the set clause reads, in order. Description and Email
		// add nothing, while FullName__c and the formula's FirstName and LastName are selected.
		// Keywords are upper-cased and the where clause keeps its parentheses.
		assertEquals("SELECT Id, Account.Name, FullName__c, FirstName, LastName FROM Contact "
				+ "WHERE AccountId = '001000000000001' AND (Title LIKE '%VP%' OR Title = 'CEO')", reader.buildDmlSoql(input, sql));
		// a formula the formula language rejects stops the step before any record is read
		assertThrows(FormulaException.class,
				() -> reader.buildDmlSoql(input, "update Contact set Title = formula(NOSUCH(Title))"));
	}

	@Test
	void undeleteAndDeleteReadTheirRecords() {
		SfdcDmlUndeleteReader undelete = new SfdcDmlUndeleteReader(null, null, input);
		// IsDeleted = true is added, and the original OR condition is wrapped in parentheses so
		// the AND applies to all of it.
		assertEquals("SELECT Id FROM Lead WHERE IsDeleted = true AND (Company = 'Acme' OR Company = 'Beta')",
				undelete.buildDmlSoql(input, "undelete from Lead where Company = 'Acme' or Company = 'Beta'"));
		// Undelete must query deleted records, or the IsDeleted filter would find nothing.
		assertTrue(undelete.isMandatoryIncludeDeletedRecords());
		// The hard keyword and a missing from are both accepted. Only Id is selected.
		assertEquals("SELECT Id FROM Case WHERE CreatedDate < LAST_N_DAYS:365",
				new SfdcDmlDeleteReader(null, null, input).buildDmlSoql(input, "delete hard Case where CreatedDate < LAST_N_DAYS:365"));
	}

	@Test
	void writersReadTheStatementTheReaderParsed() {
		SfdcDmlDeleteUndeletePurgeWriter writer = new SfdcDmlDeleteUndeletePurgeWriter(null, null, input);
		// isHardDelete reads the statement stored on the source, so it must be set before each
		// call.
		input.setDmlParsableSql("delete hard from Case where Status = 'Closed'");
		assertTrue(writer.isHardDelete(input));
		input.setDmlParsableSql("delete from Case where Status = 'Closed'");
		assertFalse(writer.isHardDelete(input));

		// the update writer sets the text of a string literal, its escapes resolved
		UpdateStatement update = (UpdateStatement) SfSqlUtils.parseToSingleStatement(
				"update Account set Name = 'O\\'Brien \\\\ Sons\\n' where Id = '001'", "update");
		// The SQL text O\'Brien \\ Sons\n resolves to an apostrophe, one backslash and a real
		// newline.
		assertEquals("O'Brien \\ Sons\n", SfSqlUtils.getStringValue((StringValue) update.getUpdateExpressions().get(0).getValue()));
	}
}
