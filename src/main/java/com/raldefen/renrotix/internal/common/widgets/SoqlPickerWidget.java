/*
 * Lets the user write a SOQL query in a code editor and act on it through a row of buttons: build
 * it in a query builder, pick it from execution history, validate it against the connection,
 * preview its records, or view its record count. Each button action reads the editor through
 * getQuery, which drops semicolons and turns blank text into null. The validate, view-records and
 * record-count actions each pass the query through their own optional preprocessor. Validation and
 * record count first log in inside a progress dialog when the connection is down, then rerun
 * themselves on the UI thread.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.querybuilder.SoqlBuilderDialog;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.executionhistory.ExecutionHistoryDialog;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridDialog;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SoqlPickerWidget extends Composite {
	
	/**
	 * Receives every user-facing error this widget reports, instead of a dialog being shown.
	 */
	private Consumer<Message> errorHandler;
	private Connection conn;
	/**
	 * Used only to preselect an object in the query builder; null opens the builder with no object
	 * chosen.
	 */
	private SobjectSummary sobject;
	private CodeViewerWidget txtQuery;
	
	/**
	 * Passed to the record-count call only; the records preview ignores it.
	 */
	private boolean includeDeleted;
	
	/**
	 * Optional rewrites applied to the query just before the matching action; a null function
	 * leaves the query unchanged.
	 */
	private Function<String,String> validateSoqlPreprocessor;
	private Function<String,String> viewRecordCountSoqlPreprocessor;
	private Function<String,String> viewRecordsSoqlPreprocessor;

	public SoqlPickerWidget(Composite parent, Connection conn, String soql, Consumer<Message> errorHandler) {
		this(parent, conn, soql, errorHandler, true);
	}
	
	/**
	 * Create the composite.
	 */
	public SoqlPickerWidget(Composite parent, Connection conn, String soql, Consumer<Message> errorHandler,
			boolean showViewRecordCount) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.errorHandler = errorHandler;

		// Five columns: the editor spans all five, so the buttons fall into the next row, one per
		// column; without the record-count button the row holds four.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		setLayoutData(Utils.newGridDataFilling());
		
		txtQuery = new CodeViewerWidget(this);
		txtQuery.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		txtQuery.setText(CodeLanguage.sfsql, soql);

		Button btnBuildSoql = new Button(this, SWT.NONE);
		btnBuildSoql.addSelectionListener(Utils.newSelectionAdapter(e -> openQueryBuilder(conn)));
		btnBuildSoql.setText("Build Soql");

		Button btnGetFromHistory = new Button(this, SWT.NONE);
		btnGetFromHistory.addSelectionListener(Utils.newSelectionAdapter(e -> getFromHistory()));
		btnGetFromHistory.setText("Get From History");

		Button btnValidate = new Button(this, SWT.NONE);
		btnValidate.addSelectionListener(Utils.newSelectionAdapter(e -> validateSoql()));
		btnValidate.setText("Validate Soql");

		Button btnPreview = new Button(this, SWT.NONE);
		btnPreview.addSelectionListener(Utils.newSelectionAdapter(e -> viewRecords()));
		btnPreview.setText("View Records");
		
		if(showViewRecordCount) {
			Button btnViewRecordsCount = new Button(this, SWT.NONE);
			btnViewRecordsCount.addSelectionListener(Utils.newSelectionAdapter(e -> viewRecordCount()));
			btnViewRecordsCount.setText("View Record Count");
		}
	}

	/**
	 * Shows the preprocessed query's records in a dialog; a blank editor stops with an error
	 * before the preprocessor runs.
	 */
	private void viewRecords() {
		String soql = getQuery();
		if(Dtils.isBlank(soql)) {
			errorHandler.accept(Message.error("Please build a Soql before validating it"));
			return;
		}
		
		if(viewRecordsSoqlPreprocessor != null)
			soql = viewRecordsSoqlPreprocessor.apply(soql);
		
		SoqlDatagridDialog dialog = new SoqlDatagridDialog(Utils.getMainShell(), conn, soql);
		dialog.open();
	}
	
	private void openQueryBuilder(Connection conn) {
		// Connects before the builder opens; a cancelled builder leaves the editor text untouched.
		conn.ensureConnected();
		
		SoqlBuilderDialog dialog = new SoqlBuilderDialog(Utils.getMainShell(), conn, sobject==null?null:sobject.getName(), false);
		dialog.setExecuteQueryEnabled(false);
		if(Utils.isOk(dialog.open())) {
			setQuery(dialog.getQuery());
		}
	}

	/**
	 * Replaces the editor text with the chosen history entry's text only when the dialog is
	 * confirmed.
	 */
	protected void getFromHistory() {
		ExecutionHistoryDialog dialog = new ExecutionHistoryDialog(Utils.getMainShell(), ScriptType.soql);
		if(Utils.isOk(dialog.open())) {
			setQuery(dialog.getSelection().getText());
		}
	}

	protected void viewRecordCount() {
		// When offline, login runs in a progress dialog, then syncExec reruns this method on the
		// UI thread; the return stops the offline call from going on with no session.
		if(!conn.isConnected()) {
			Utils.runInProgressDialog("Connecting to " + conn.getName() + "...", IProgressMonitor.UNKNOWN, (monitor) -> {
				conn.login(monitor);
				Utils.syncExec(this::viewRecordCount);
			});
			return;
		}
		
		String soql = getQuery();
		// The preprocessor runs before the blank check, so it receives getQuery's raw result,
		// which is null when the editor is blank.
		if(viewRecordCountSoqlPreprocessor != null)
			soql = viewRecordCountSoqlPreprocessor.apply(soql);
		
		// The blank check comes after this step, so a query that processing turns blank is also
		// rejected.
		soql = ScriptExecutor.instance.processSoql(conn, soql, null);
		
		if(Dtils.isBlank(soql)) {
			errorHandler.accept(Message.error("Please specify a soql query before viewing the record count"));
			return; 
		}
		
		ExecutionUtils.viewRecordCount(conn, soql, includeDeleted);
	}

	/**
	 * Every semicolon is removed, wherever it appears: "SELECT Id FROM Account;" becomes "SELECT
	 * Id FROM Account". Blank text gives null.
	 */
	public String getQuery() {
		return Dtils.isBlank(txtQuery.getText()) ? null : txtQuery.getText().replaceAll(";", "");
	}
	
	protected void validateSoql() {
		// Same reconnect-then-rerun pattern as viewRecordCount.
		if(!conn.isConnected()) {
			Utils.runInProgressDialog("Connecting to " + conn.getName() + "...", IProgressMonitor.UNKNOWN, (monitor) -> {
				conn.login(monitor);
				Utils.syncExec(() -> validateSoql());
			});
			return;
		}
		
		String query = getQuery();
		if(Dtils.isBlank(query)) {
			errorHandler.accept(Message.error("Please build a Soql before validating it"));
			return;
		}
		
		if(validateSoqlPreprocessor != null)
			query = validateSoqlPreprocessor.apply(query);
		
		try {
			// The lambda needs an effectively final copy, because query may be reassigned by the
			// preprocessor above.
			String fquery = query;
			Utils.runInProgressDialog("Validating Soql...", IProgressMonitor.UNKNOWN, m -> {
			// Processing and the explain call both run inside the progress dialog, under its
			// monitor.
			String processedQuery = ScriptExecutor.instance.processSoql(conn, fquery, m);
				conn.explainSoql(processedQuery);
			});
			
			Utils.showInfo("Soql Valid", "Specified soql is valid!");
		} catch (Exception e) {
			Utils.handleException(e);
		}
	}

	public void setQuery(String query) {
		txtQuery.setText(CodeLanguage.sfsql, query);
	}
	
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Checks the raw editor text, with semicolons still in it, for use by a host form before it
	 * proceeds. It returns false after reporting the first failure: blank text (focus moves back
	 * to the editor), a parse that does not yield exactly one statement, or a statement with no
	 * FROM object.
	 */
	public boolean validate() {
		if (Dtils.isBlank(txtQuery.getText())) {
			errorHandler.accept(Message.error("Please specify a query for export job"));
			txtQuery.setFocus();
			return false;
		}

		String soql = txtQuery.getText();
		SfSqlVisitor sfSqlVisitor = SfSqlUtils.parse(ScriptExecutor.instance.processSoql(conn, soql));
		if (sfSqlVisitor == null || sfSqlVisitor.getSoqlStatements() == null
				|| sfSqlVisitor.getSoqlStatements().size() != 1) {
			errorHandler.accept(Message.error("Invalid query. Please specify a valid query and try again"));
			return false;
		}

		if (sfSqlVisitor.getSoqlStatements().get(0).getFromClause() == null
				|| Dtils.isBlank(sfSqlVisitor.getSoqlStatements().get(0).getFromClause().getObject())) {
			errorHandler.accept(Message.error(
					"Could not identify Sobject name from the query. Please check the query and try again."));
			return false;
		}

		SoqlStatement stmt = sfSqlVisitor.getSoqlStatements().get(0);
		for (SoqlSelectField field : stmt.getSelectClause().getFields()) {

		}

		return true;
	}

	public boolean isIncludeDeleted() {
		return includeDeleted;
	}

	/**
	 * Setters return this, so a caller can chain them after construction.
	 */
	public SoqlPickerWidget setIncludeDeleted(boolean includeDeleted) {
		this.includeDeleted = includeDeleted;
		return this;
	}

	public SoqlPickerWidget setValidateSoqlPreprocessor(Function<String,String> validateSoqlPreprocessor) {
		this.validateSoqlPreprocessor = validateSoqlPreprocessor;
		return this;
	}

	public SoqlPickerWidget setViewRecordCountSoqlPreprocessor(Function<String,String> viewRecordCountSoqlPreprocessor) {
		this.viewRecordCountSoqlPreprocessor = viewRecordCountSoqlPreprocessor;
		return this;
	}

	public SoqlPickerWidget setViewRecordsSoqlPreprocessor(Function<String,String> viewRecordsSoqlPreprocessor) {
		this.viewRecordsSoqlPreprocessor = viewRecordsSoqlPreprocessor;
		return this;
	}
}
