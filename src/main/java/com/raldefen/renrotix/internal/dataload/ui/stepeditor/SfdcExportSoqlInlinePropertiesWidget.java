/*
 * Edits the SOQL of an export step inline, through a SoqlPickerWidget bound to the given
 * connection, and stores it in props under the key soql. It hooks three preprocessors into the
 * picker. Validation gets a query in which each placeholder is replaced by an empty quoted
 * literal. The record count and record view actions are refused outright. Both hooks apply only
 * while props names an input values file, because those placeholders are only filled in from that
 * file at run time.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.SoqlPickerWidget;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SfdcExportSoqlInlinePropertiesWidget extends InlinePropertiesEditor {

	private SoqlPickerWidget queryBuilder;
	private Connection conn;
	private PropertiesBase<?> props;

	public SfdcExportSoqlInlinePropertiesWidget(Composite parent, Connection conn, PropertiesBase<?> props,  Runnable changeListener, Consumer<Message> errorHandler) {
		super(parent, props, changeListener, errorHandler  );

		this.conn = conn;
		this.props = props;

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		Label lblQuery = new Label(this, SWT.NONE);
		lblQuery.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblQuery.setText("Soql"); //$NON-NLS-1$

		// The error handler goes to the picker too, so its own query errors reach the same
		// feedback channel.
		queryBuilder =  new SoqlPickerWidget(this, conn, null, errorHandler); 
		queryBuilder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Validation runs against a copy with the placeholders substituted, so a query that uses
		// input values can still be checked for syntax.
		queryBuilder.setValidateSoqlPreprocessor( soql ->  replacePlaceholders(soql));
		// Counting or listing records needs real values for the placeholders, so both actions go
		// through the check below.
		queryBuilder.setViewRecordCountSoqlPreprocessor( soql ->  validateNoInputFile(soql));
		queryBuilder.setViewRecordsSoqlPreprocessor( soql ->  validateNoInputFile(soql));
		
		syncModelToUi();

	}
	
	/**
	 * Throws a BusinessException naming the input file when one is configured. Otherwise it passes
	 * the query through unchanged.
	 */
	private String validateNoInputFile(String soql) {
		if(hasInputFile()) {
			throw new BusinessException("It is not possible to asses how many records would be fetched because this Soql uses input file ["+props.getString("values_input_file")+"]");
		} 
		return soql;
	}

	@Override
	protected void checkSubclass() {
		//allow subclassing
	}

	@Override
	protected void syncUiToModel() {
		// Stores the picker's current text with no trimming or validation. validate is the
		// separate step that rejects a blank query.
		props.setString("soql", queryBuilder.getQuery());
	}

	public void setIncludeDeleted(boolean includeDeleted) {
		queryBuilder.setIncludeDeleted(includeDeleted);
	}

	private void syncModelToUi() {
		queryBuilder.setQuery(props.getString("soql"));
	}

	@Override
	public boolean validate() {
		// A query of only whitespace counts as missing. The focus moves to the picker so the user
		// can type it at once.
		if( StringUtils.isBlank(queryBuilder.getQuery())) {
			feedbackHandler.accept(Message.error("Please specify Salesforce query")); //$NON-NLS-1$
			queryBuilder.setFocus();
			return false;
		}
		return true;
	}

	/**
	 * Each variable found by Dtils.extractVars is replaced, one at a time, with two single quotes.
	 * A query with three placeholders therefore reaches the validator with three empty string
	 * literals. Without an input file, the query is returned untouched.
	 */
	private String replacePlaceholders(String soql) {
		if(hasInputFile() ) {
			List<String> vars = Dtils.extractVars(soql);
			for(String var : vars) {
				soql = Dtils.replaceVar(soql, var, "''");
			} 

			return soql;
		} 
		return soql;
	}
	
	/**
	 * Reads props each time it is called, so a file path saved by the options dialog after
	 * construction takes effect straight away.
	 */
	private boolean hasInputFile() {
		return Dtils.isNotBlank(props.getString("values_input_file"));
	}
	
	
}
