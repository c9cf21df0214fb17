/*
 * Holds the settings for an Excel schema report: which object and field columns to write, whether
 * to refresh details, whether fields and picklist values go to single sheets, and which kinds of
 * fields to include. Each setter stores its value and returns the same instance, so settings can
 * be chained in one expression.
 */
package com.raldefen.renrotix.internal.schemareport.model;

import java.util.ArrayList;
import java.util.List;

public class SchemaReportExcelOptions {

	/**
	 * Both column lists start empty, and the setters store the list they are given without copying
	 * it, so later changes to that list show up here.
	 */
	private List<String> objectColumns = new ArrayList<>();
	private List<String> fieldColumns = new ArrayList<>();
	private boolean refreshDetails;
	private boolean singleFieldsSheet;
	private boolean includeSystemFields;
	/**
	 * By default standard fields, custom fields and picklist values are included, while system
	 * fields, non-local-org fields, detail refreshing and both single-sheet layouts are off.
	 */
	private boolean includeStandardFields = true;
	private boolean includeCustomFields = true;
	private boolean includeNonLocalOrgFields;
	private boolean includePicklistValues = true;
	private boolean singlePicklistValuesSheet;

	public List<String> getObjectColumns() {
		return objectColumns;
	}

	public SchemaReportExcelOptions setObjectColumns(List<String> objectFields) {
		this.objectColumns = objectFields;
		return this;
	}

	public List<String> getFieldColumns() {
		return fieldColumns;
	}

	public SchemaReportExcelOptions setFieldColumns(List<String> fieldFields) {
		this.fieldColumns = fieldFields;
		return this;
	}

	public boolean isRefreshDetails() {
		return refreshDetails;
	}

	public SchemaReportExcelOptions setRefreshDetails(boolean refresh) {
		this.refreshDetails = refresh;
		return this;
	}

	public boolean isSingleFieldsSheet() {
		return singleFieldsSheet;
	}

	public SchemaReportExcelOptions setSingleFieldsSheet(boolean allFieldsInOneSheet) {
		this.singleFieldsSheet = allFieldsInOneSheet;
		return this;
	}

	public boolean isIncludePicklistValues() {
		return includePicklistValues;
	}

	public SchemaReportExcelOptions setIncludePicklistValues(boolean exportPicklistValues) {
		this.includePicklistValues = exportPicklistValues;
		return this;
	}

	public boolean isIncludeSystemFields() {
		return includeSystemFields;
	}

	public SchemaReportExcelOptions setIncludeSystemFields(boolean includeSystemFields) {
		this.includeSystemFields = includeSystemFields;
		return this;
	}

	public boolean isIncludeStandardFields() {
		return includeStandardFields;
	}

	public SchemaReportExcelOptions setIncludeStandardFields(boolean includeStandardFields) {
		this.includeStandardFields = includeStandardFields;
		return this;
	}

	public boolean isIncludeCustomFields() {
		return includeCustomFields;
	}

	public SchemaReportExcelOptions setIncludeCustomFields(boolean includeCustomFields) {
		this.includeCustomFields = includeCustomFields;
		return this;
	}

	public boolean isIncludeNonLocalOrgFields() {
		return includeNonLocalOrgFields;
	}

	public SchemaReportExcelOptions setIncludeNonLocalOrgFields(boolean includeNonLocalOrgFields) {
		this.includeNonLocalOrgFields = includeNonLocalOrgFields;
		return this;
	}

	public boolean isSinglePicklistValuesSheet() {
		return singlePicklistValuesSheet;
	}

	public SchemaReportExcelOptions setSinglePicklistValuesSheet(boolean singlePicklistValuesSheet) {
		this.singlePicklistValuesSheet = singlePicklistValuesSheet;
		return this;
	}
}
