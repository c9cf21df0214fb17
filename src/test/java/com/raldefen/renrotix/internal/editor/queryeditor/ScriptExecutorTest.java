/*
 * Exercises ScriptExecutor and ExecutionUtils without an org. A Connection subclass reports itself
 * connected and answers getSobject from a fixed Account describe, so field lists for wildcards and
 * DML come from that describe. The tests cover how a script's kind is detected, how DML statements
 * turn into the SOQL that selects their records, how wildcards and comments are rewritten, and how
 * a parse error surfaces as a BusinessException carrying the parser's position.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.sfsql.utils.SfSqlParseException;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query editor's statement handling: script kinds, DML scripts, wildcard expansion and the
 * syntax error the editor reports.
 */
class ScriptExecutorTest {

	/**
	 * Describe of five Account fields. Name and NameLocal share a prefix and Region__c is the only
	 * __c field, which is what the wildcard test counts on.
	 */
	private static final String ACCOUNT_DESCRIBE = "{\"name\":\"Account\",\"fields\":[{\"name\":\"Id\",\"type\":\"id\"},"
			+ "{\"name\":\"Name\",\"type\":\"string\"},{\"name\":\"NameLocal\",\"type\":\"string\"},"
			+ "{\"name\":\"Industry\",\"type\":\"picklist\"},{\"name\":\"Region__c\",\"type\":\"string\",\"custom\":true}]}";

	@TempDir
	static Path workspace;
	private static Connection conn;
	private final ScriptExecutor executor = ScriptExecutor.instance;

	@BeforeAll
	static void setUp() {
		// Points the workspace at JUnit's temporary directory before anything reads the property.
		System.setProperty("renrotix.workspace", workspace.toString());
		SobjectDetails account = JsonMapper.INSTANCE.toObject(ACCOUNT_DESCRIBE, SobjectDetails.class);
		// Only getSobject is overridden; any object other than Account gets a null describe.
		conn = new Connection(new ConnectionConfig()) {
			@Override
			public SobjectDetails getSobject(String sobject, IProgressMonitor monitor) {
				return sobject.equalsIgnoreCase("Account") ? account : null;
			}
		};
		conn.setConnected(true);
	}

	@Test
	void scriptKindIsTheFirstKeywordAfterComments() {
		// Both comment styles are skipped before the keyword, and JSON with method and url counts
		// as REST. A statement like System.debug is apex even though it contains select, while
		// text holding only a comment is non_apex.
		assertEquals(ScriptType.soql, executor.getScriptType("-- accounts\n/* all of them */ SELECT Id FROM Account"));
		assertEquals(ScriptType.sosl, executor.getScriptType("FIND {Acme} RETURNING Account(Name)"));
		assertEquals(ScriptType.update, executor.getScriptType("\n  update Account set Rating = 'Hot'"));
		assertEquals(ScriptType.delete, executor.getScriptType("DELETE HARD FROM Lead WHERE IsConverted = true"));
		assertEquals(ScriptType.rest, executor.getScriptType("{\"method\":\"GET\",\"url\":\"/services/data\"}"));
		assertEquals(ScriptType.apex, executor.getScriptType("System.debug('select');"));
		assertEquals(ScriptType.non_apex, executor.getScriptType("  // nothing yet\n"));
	}

	@Test
	void dmlStatementsOfAScriptBecomeTheSoqlOfTheirRecords() {
		String script = "select Id from Account;\n"
				+ "update Contact set Description = Title, MailingCity = 'Oslo' where AccountId != null;\n"
				+ "delete hard from Lead where Status = 'Closed'\n"
				+ "undelete Account where Name like 'Old%'";
		// The leading select yields nothing, because only DML statements are converted, with or
		// without a closing semicolon. update selects Id plus the field read on the right of set
		// (Title), not the literal one; delete hard drops HARD; undelete adds IsDeleted = true and
		// keeps the original condition in parentheses.
		assertEquals(List.of("SELECT Id, Title FROM Contact WHERE AccountId != null",
				"SELECT Id FROM Lead WHERE Status = 'Closed'",
				"SELECT Id FROM Account WHERE IsDeleted = true AND (Name LIKE 'Old%')"), executor.getDmlSoqls(conn, script));
	}

	@Test
	void wildcardsExpandToTheFieldsOfTheQueriedObject() {
		// Name* matches Name and NameLocal, and *__c matches Region__c. Industry, used only in the
		// WHERE clause, is not added, and order by stays as typed.
		assertEquals("SELECT Id, Name, NameLocal, Region__c FROM Account WHERE Industry = 'Energy' order by Name",
				executor.processSoql(conn, "select Id, Name*, *__c from Account where Industry = 'Energy' order by Name"));
		// the server takes no comments; text that does not parse is left for the server to report
		assertEquals("select Id,  \n Name from Account", executor.processSoql(conn, "select Id, -- Site,\n Name from Account"));
		assertEquals("select Id fro Account", executor.processSoql(conn, "select Id fro Account"));
	}

	@Test
	void aSyntaxErrorStopsTheScriptAndTellsWhere() {
		String script = "select Id from Account;\nselect Id, Name\n  from Contact\n where Name = = 'x'";
		// the user's mistake: a business error with the parser's message
		BusinessException error = assertThrows(BusinessException.class,
				() -> executor.executeScript(null, conn, script, ScriptType.non_apex, new ScriptExecutionOptions()));
		assertEquals("Syntax error at line 4, column 15: expected a value but found '='", error.getMessage());
		SfSqlParseException e = (SfSqlParseException) error.getCause();
		assertEquals(4, e.getLine());
		assertEquals(15, e.getColumn());
		// The offset is a 0-based index into the whole script, at the final = 'x'.
		assertEquals(script.lastIndexOf("= 'x'"), e.getOffset());
		// the records a DML with a typo would change: the same business error
		assertEquals("Syntax error at line 1, column 38: expected the end of the statement but found 'wher'",
				assertThrows(BusinessException.class,
						() -> executor.getDmlSoqls(conn, "update Account set Description = 'x' wher Name = 'y'")).getMessage());

		// convertDmlToSoql wraps the parser's message together with the statement text. The text
		// is 25 characters long, so column 26 is its end.
		BusinessException dml = assertThrows(BusinessException.class,
				() -> ExecutionUtils.convertDmlToSoql("delete from Account where", ScriptType.delete));
		assertEquals("Invalid DML Delete statement [delete from Account where]. Error [Syntax error at line 1, column 26: "
				+ "expected a field name but reached the end]", dml.getMessage());
	}
}
