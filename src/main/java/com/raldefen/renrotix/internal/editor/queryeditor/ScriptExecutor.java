package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionLoginJob;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.variables.VariablesService;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.utils.SfSqlParseException;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.github.underscore.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs scripts of the query editors and other script sources: works out the script type,
 * substitutes ${variables}, records the run in the execution history, expands field wildcards of
 * SOQL and sends each statement to its executor (results views, DML jobs, Apex or REST explorer).
 */
public class ScriptExecutor {

	public static final ScriptExecutor instance = new ScriptExecutor();

	private ScriptExecutor() {
	}

	/**
	 * Decided by the first keyword after leading comments: select, find (SOSL) and the DML
	 * keywords; a JSON object is a REST request and anything else Apex. Blank text is non_apex.
	 */
	public ScriptType getScriptType(String script) {
		String text = Dtils.emptyIfNull(script).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*(//|--).*$", "").trim();
		if (text.isEmpty()) {
			return ScriptType.non_apex;
		}
		if (text.startsWith("{")) {
			return ScriptType.rest;
		}
		switch (StringUtils.substringBefore(text.replaceAll("\\s+", " "), " ").toLowerCase()) {
		case "select":
			return ScriptType.soql;
		case "find":
			return ScriptType.sosl;
		case "insert":
			return ScriptType.insert;
		case "update":
			return ScriptType.update;
		case "delete":
			return ScriptType.delete;
		case "undelete":
			return ScriptType.undelete;
		case "purge":
			return ScriptType.purge;
		default:
			return ScriptType.apex;
		}
	}

	/**
	 * A null type is derived from the script. Apex and REST scripts run as a whole, as does a SOQL
	 * executed directly; other scripts are split into statements, each run on its own. The
	 * connection is logged in first if needed.
	 */
	public void executeScript(String name, Connection conn, String script, ScriptType type, ScriptExecutionOptions options) {
		if (!conn.isConnected()) {
			Utils.scheduleJob(new ConnectionLoginJob(conn, () -> executeScript(name, conn, script, type, options), null));
			return;
		}
		ScriptType scriptType = type == null ? getScriptType(script) : type;
		ScriptExecutionOptions opts = options == null ? new ScriptExecutionOptions() : options;
		// Variables are substituted in the whole script before it is parsed (a ${name} does not parse)
		boolean substitute = scriptType.isApex() || !scriptType.isRest() && !opts.isExecuteDirect() && !opts.isSkipVariables();
		String processed = substitute ? processVariables(conn, script) : script;
		// Recorded as typed and as sent, as the Apex editor and REST explorer record their runs
		ExecutionHistoryService.INSTANCE.add(conn.getName(), script, processed);
		if (scriptType.isApex()) {
			ExecutionUtils.executeApex(conn, processed);
			return;
		}
		if (scriptType.isRest()) {
			ExecutionUtils.executeRest(conn, script, true);
			return;
		}
		// Direct execution sends the text to Salesforce as typed, without parsing it
		if (opts.isExecuteDirect()) {
			ExecutionUtils.executeSoql(name, conn, script, script, opts, opts.getEditorInstanceId());
			return;
		}
		for (Statement stmt : parseStatements(processed)) {
			String text = SfSqlUtils.serialize(stmt);
			ScriptType stmtType = getScriptType(text);
			if (stmtType.isSoql()) {
				if (opts.isSoqlExplain()) {
					ExecutionUtils.executeSoqlExplain(conn, text, opts.getEditorInstanceId());
				} else {
					ExecutionUtils.executeSoql(name, conn, text, text, opts, opts.getEditorInstanceId());
				}
			} else if (stmtType.isSosl()) {
				ExecutionUtils.executeSosl(conn, text, opts.getEditorInstanceId());
			} else if (stmtType.isDml()) {
				ExecutionUtils.executeDml(conn, text, stmtType);
			} else {
				throw new BusinessException("Execution of " + stmtType.getLabel() + " statements is not supported [" + text + "]");
			}
		}
	}

	public String processSoql(Connection conn, String soql) {
		return processSoql(conn, soql, null);
	}

	/**
	 * Substitutes the variables, then expands wildcard fields (*, Name*, *__c) with the fields of
	 * the queried object. Text that is not a single parsable SOQL is returned after the variables
	 * step, leaving its errors to the server.
	 */
	public String processSoql(Connection conn, String soql, IProgressMonitor monitor) {
		String processed = processVariables(conn, soql);
		try {
			return SfSqlUtils.expandSoql(processed, sobject -> conn.getSobject(sobject, monitor).getFields().stream()
					.map(fld -> fld.getName()).collect(Collectors.toList()));
		} catch (SfSqlParseException | IllegalArgumentException e) {
			return processed;
		}
	}

	/**
	 * Throws when the text uses a variable that is not defined.
	 */
	public String processVariables(Connection conn, String text) {
		Tuple<String, List<String>> resp = VariablesService.instance.processVars(conn, text);
		if (!resp.snd().isEmpty()) {
			throw new BusinessException("Variables [" + Dtils.toCsv(resp.snd())
					+ "] not defined. Please add them in the Variables view and try again.");
		}
		return resp.fst();
	}

	/**
	 * The SOQL that selects the records each DML statement of the script would change.
	 */
	public List<String> getDmlSoqls(Connection conn, String script) {
		return parseStatements(processVariables(conn, script)).stream()
				.map(SfSqlUtils::serialize)
				.filter(text -> getScriptType(text).isDml())
				.map(text -> ExecutionUtils.convertDmlToSoql(text, getScriptType(text)))
				.collect(Collectors.toList());
	}

	/**
	 * A syntax error is the user's to mend: shown with the parser's message.
	 */
	private List<Statement> parseStatements(String text) {
		try {
			return SfSqlUtils.parseToModel(text).getModel().getStatements();
		} catch (SfSqlParseException e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}
}
