/*
 * Base for readers that pull records from Salesforce with a SOQL query taken from the step source.
 * The constructor resolves the data source and connection, then normalises the query. It masks ${}
 * variables so the SOQL parser accepts them, preprocesses and parses the query, turns a trailing
 * ALL ROWS into the include-deleted flag and restores the variables. initReader must then be
 * called with a non-null dry-run flag, and it runs the subclass's executeQuery to fill
 * totalRecords. Field types are looked up from the object's schema on the first call to getFields,
 * unless setFields supplied them.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.FieldNotFoundException;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.sfsql.utils.SoqlStmt;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class SfdcBaseReader implements DataReader {

	private static final String PLACEHOLDER_PREFIX = "__renrotix_values_placeholder__";

	/**
	 * Stays -1 until initReader has run executeQuery.
	 */
	protected int totalRecords = -1;

	protected SfdcStepSource stepSource;
	protected SfdcDataSource dataSource;
	protected SfdcConnection conn;
	private List<Field> fields;
	protected String soql;

	protected boolean dryRun;
	protected ReaderConfig readerConfig;
	protected SoqlStmt soqlStmt;
	protected DataloadType dataloadType;

	public SfdcBaseReader(SfdcStepSource stepSource, DataloadType dataloadType) {
		this.stepSource = stepSource;
		this.dataloadType = dataloadType;
		
		this.dataSource = (SfdcDataSource) stepSource.getDatasource();
		this.conn = dataSource.getConnection();

		// initSoql reads dataSource, so it must run after the assignments above.
		initSoql(stepSource);
	}

	private void initSoql(SfdcStepSource stepSource) {
		soql = stepSource.getSoql();
		if (StringUtils.isBlank(soql))
			return;

		List<String> vars = null;
		// Replace ${} variables with a quoted placeholder that will not break
		// the SOQL parser
		if (stepSource.hasInputFile()) {
			// For a variable named id, the placeholder is the literal
			// '__renrotix_values_placeholder__id', which the parser accepts where ${id} would
			// fail.
			vars = Dtils.extractVars(soql);
			for (String var : vars) {
				String placeholder = "'" + PLACEHOLDER_PREFIX + var + "'";
				soql = Dtils.replaceVar(soql, var, placeholder);
			}
		}
		// Preprocess the query
		soql = QueryUtils.processQuery(dataSource.getConnection(), soql);

		// Parse the processed soql
		soqlStmt = SfSqlUtils.parseSoql(soql);
		if (soqlStmt.isAllRows()) {
			stepSource.setInclude_deleted_records(true);
			// Example: "SELECT Id FROM Account ALL ROWS" loses "ROWS" here and "ALL" on the next
			// line, leaving "SELECT Id FROM Account"; deleted rows are then requested through the
			// flag set above.
			soql = StringUtils.removeEndIgnoreCase(soql.trim(), "rows");
			soql = StringUtils.removeEndIgnoreCase(soql.trim(), "ALL").trim();
		}

		// Replace back with ${} variables
		if (stepSource.hasInputFile()) {
			// vars is non-null only under this same hasInputFile check, which filled it earlier.
			for (String var : vars) {
				String placeholder = "'" + PLACEHOLDER_PREFIX + var + "'";
				soql = StringUtils.replace(soql, placeholder, "${" + var + "}");
			}
		}

		// if soql is altered, set it to the stepSource
		if (!soql.equalsIgnoreCase(stepSource.getSoql())) {
			stepSource.setString("soql_processed", soql);
		}
		// An sobject already set on the step takes precedence over the FROM object of the query.
		if (StringUtils.isBlank(stepSource.getSobject())) {
			stepSource.setSobject(soqlStmt.getSobject());
		}
	}

	@Override
	public void initReader(ReaderConfig readerConfig) {
		if (readerConfig.getDryRun() == null)
			throw new BusinessException("Dry run flag cannot be null but must be either true or false");

		this.readerConfig = readerConfig;
		this.dryRun = readerConfig.getDryRun();

		totalRecords = this.executeQuery();
	}

	@Override
	public List<Field> getFields() {
		if (fields == null) {
			if (StringUtils.isBlank(soql))
				throw new BusinessException("Fields are not specified and soql is empty to identify the list of fields");
			List<SoqlField> selectedFields = soqlStmt.getFields();

			// Each selected field is named by its SOQL response name. A field the schema lookup
			// cannot find is typed as string rather than failing the call.
			this.fields = selectedFields.stream().map(field -> {
				FieldType type = FieldType.string;
				try {
					SobjectField sobjField = conn.getSobjectField(this.soqlStmt.getSobject(), field.getName());
					type = SfdcFieldType.toDataFieldType(sobjField.getType());
				} catch (FieldNotFoundException e) {
					// ignore, fall back to the string type
				}
				return new Field(field.getSoqlResponseName(), type);
			}).collect(Collectors.toList());
		}

		return fields;
	}

	@Override
	public int getTotalRecords() {
		return totalRecords;
	}

	/**
	 * Execute the query to figure out number of records to be read
	 */
	protected abstract int executeQuery();

	/**
	 * Supplied fields replace the lazy derivation in getFields, and returning this allows the call
	 * to be chained.
	 */
	public SfdcBaseReader setFields(List<Field> fields) {
		this.fields = fields;
		return this;
	}

	public int getBatchSize() {
		int batchSize = stepSource.getReadBatchSize();

		return batchSize;
	}

}
