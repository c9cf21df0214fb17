/*
 * Edits the SQL text of a Salesforce DML step (delete, update, purge or undelete) and turns it
 * into the SOQL that selects the affected records. `getSoql` is the shared core: it takes the
 * editor text, substitutes variables with values from an optional CSV input file, and converts it
 * according to the step's `DataloadType`. `validate` succeeds only if that conversion does not
 * throw. The "Validate DML" and "View Impacted Records Count" buttons validate first, build the
 * SOQL on the UI thread, and then run the Salesforce call in a background job. Results come back
 * to the UI thread through `Utils.syncExec`.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.common.csv.CsvContent;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SfdcSqlInlinePropertiesWidget extends InlinePropertiesEditor {
	
	private CodeViewerWidget txtQuery;
	private Connection conn;
	private PropertiesBase<?> props;
	private DataloadType dlType;
	/**
	 * Used only by the update conversion, which checks each assignment expression with it.
	 */
	private FormulaService formulaService = new FormulaServiceImpl();

	public SfdcSqlInlinePropertiesWidget(Composite parent, Connection conn, DataloadType dlType, PropertiesBase<?> props
			, Runnable changeListener, Consumer<Message> feedbackHandler) {
		super(parent, props, changeListener, feedbackHandler);
		this.conn = conn;
		this.dlType = dlType;
		this.props = props;
		
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		Label lblQuery = new Label(this, SWT.NONE);
		lblQuery.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblQuery.setText("Sql");
		
		txtQuery = new CodeViewerWidget(this);
		txtQuery.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		new Label(this, SWT.NONE);
		Button btnValidateSql = new Button(this, SWT.NONE);
		btnValidateSql.setText("Validate DML");
		btnValidateSql.addSelectionListener(Utils.newSelectionAdapter(event-> validateDml()));
		
		Button bnViewSoql = new Button(this, SWT.NONE);
		bnViewSoql.setText("View Generated Soql");
		bnViewSoql.addSelectionListener(Utils.newSelectionAdapter(event-> viewSoql()));
		
		Button btnViewRecordCount = new Button(this, SWT.NONE);
		btnViewRecordCount.setText("View Impacted Records Count");
		btnViewRecordCount.addSelectionListener(Utils.newSelectionAdapter(event-> viewImpactedRecordCount()));
		
		syncModelToUi();
	}

	private void viewImpactedRecordCount() {
		if (!validate()) {
			return;
		}
		
		// The SOQL is built here on the UI thread because it reads the text widget.
		String soql = getSoql();
		// The count runs in a job off the UI thread, and its dialog is shown back on the UI thread
		// through `syncExec`.
		conn.runInJob("Getting records count...", monitor-> {
			long recordsCount = 0;
			String msg = null;
			// With an input file, the number of records in the CSV file is used and the message
			// says the impact cannot be assessed. Without one, the count comes from Salesforce.
			if (hasInputFile()) {
				CsvContent content = CsvUtils.readFile(props.getString("values_input_file"));
				recordsCount = content.getRecords().size();
				msg = "It is not possible to asses how many records would be impacted because this DML uses input file [" + props.getString("values_input_file") + "]";
			} else {
				// The flag is true only for purge and undelete step types.
				recordsCount = conn.getRecordsCountFromSoql(soql, dlType.isDmlPurge() || dlType.isDmlUndelete(), monitor);
				msg = "Specified " + getDmlType() + " statement would impact about " + recordsCount + " records";
			}
			final String fmsg = msg;
			Utils.syncExec(() -> Utils.showInfo("Impacted Records Count", fmsg));
		});
	}

	private void validateDml() {
		if (!validate()) {
			return;
		}

		String soql = getSoql();
		conn.runInJob("Validating DML", monitor-> {
			// The count query serves as the check. If it throws, the job stops before the success
			// dialog is shown.
			conn.getRecordsCountFromSoql(soql, dlType.isDmlPurge() || dlType.isDmlUndelete(), monitor);
			Utils.syncExec(() -> Utils.showInfo("DML Validated", "Specified DML is valid. When run it will execute soql [" + soql + "]"));
		});
	}

	private void viewSoql() {
		if (StringUtils.isBlank(txtQuery.getText())) {
			feedbackHandler.accept(Message.error("Please enter a valid sql " + getDmlType() + " statement"));
			return;
		}
		try {
			Utils.showInfo("Generated Soql", getSoql());
		} catch(Exception ex) {
			Utils.handleException(ex);
		}
	}
	
	/**
	 * Blank text is returned unchanged. Otherwise placeholders are replaced first, then the text
	 * is converted by step type, with every delete type tested before update. Any other type
	 * throws `UnsupportedOperationException`, which `validate` and `viewSoql` catch and report.
	 */
	private String getSoql() {
		String query = txtQuery.getText();
		if (StringUtils.isBlank(query)) {
			return query;
		}

		query = replacePlaceholders(query);
		if (dlType.isDmlDeleteType()) {
			return SfSqlUtils.convertDeleteToSoqlStmt(query);
		} else if (dlType.isDmlUpdate()) {
			return SfSqlUtils.convertUpdateToSoqlStmt(query, (expr)-> formulaService.validate(expr));
		} else if (dlType.isDmlPurge()) {
			return SfSqlUtils.convertPurgeToSoqlStmt(query);
		} else if (dlType.isDmlUndelete()) {
			return SfSqlUtils.convertUndeleteToSoqlStmt(query);
		} else {
			throw new UnsupportedOperationException("Unsupported dl type to view soql " + dlType);
		}
	}


	private void syncModelToUi() {
		txtQuery.setText(CodeLanguage.sfsql, Dtils.emptyIfNull(props.getString("sql")));
	}

	/**
	 * SWT's default `checkSubclass` throws for subclasses of its widgets; this empty override
	 * allows this class to extend one.
	 */
	@Override
	protected void checkSubclass() {
	}

	@Override
	protected void syncUiToModel() {
		// Empty text is stored as null rather than "".
		props.setString("sql", Dtils.nullIfEmpty(txtQuery.getText()));
	}

	/**
	 * Checks the query by building the SOQL and discarding it, so a conversion error counts as
	 * invalid. Focus returns to the editor on either failure.
	 */
	@Override
	public boolean validate() {
		if (StringUtils.isBlank(txtQuery.getText())) {
			feedbackHandler.accept(Message.error("Please enter a valid sql " + getDmlType() + " statement"));
			txtQuery.setFocus();
			return false;
		}
		try {
			getSoql();
			return true;
		} catch(Exception ex) {
			Utils.handleException(ex);
			txtQuery.setFocus();
			return false;
		}
	}
	

	private String getDmlType() {
		// Any type not matched as delete, purge or undelete is named "update".
		return dlType.isDmlDeleteType() ? "delete" : dlType.isDmlPurge() ? "purge" : dlType.isDmlUndelete() ? "undelete" : "update";
	}

	/**
	 * Replaces each variable found in the query with the values of the same-named CSV column from
	 * all records, joined by ", ". For example, a variable Id over rows a1 and a2 becomes 'a1',
	 * 'a2'. Without an input file the query is returned untouched.
	 */
	private String replacePlaceholders(String soql) {
		if (hasInputFile()) {
			List<String> vars = Dtils.extractVars(soql);
			CsvContent content = CsvUtils.readFile(props.getString("values_input_file"), props.getInt("values_per_query", 2, 1, 2));
			for (String var : vars) {
				soql = Dtils.replaceVar(soql, var, getValue(content.getRecords(), var));
			}
			return soql;
		}
		return soql;
	}
	
	private String getValue(List<com.raldefen.common.core.model.Record> recs, String var) {
		return recs.stream().map(r->quote(r.getString(var))).collect(Collectors.joining(", "));
	}
	
	private String quote(String value) {
		// Quoting is on by default. The value is escaped and wrapped in single quotes.
		return props.getBoolean("values_quoted", true) ? "'" + (value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'")) + "'" : value;
	}
	
	private boolean hasInputFile() {
		return Dtils.isNotBlank(props.getString("values_input_file"));
	}
}
