/*
 * Lists the kinds of data source, each with a label, the account type used to connect, and flags
 * for typed fields and for input and output properties. Constant names double as the outer map
 * keys in Dataload and are turned back into constants with valueOf. Renaming a constant therefore
 * stops existing keys from resolving.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DataSourceType implements UILabelProvider {
	sfdc("Salesforce", DataAccountType.sfdc, true, true, true),
	db("Database", DataAccountType.db, true, true, true),
	/**
	 * Has no account type, so getConnType returns null for file sources.
	 */
	file("File", null, false, false, true),
	gsheet("Google Sheet", DataAccountType.google, false, true, true),
	s3("Aws S3", DataAccountType.aws, false, true, true);

	private String label;
	private boolean supportsInputProperties;
	private boolean supportsOutputProperties;	
	private boolean supportsTypedFields;
	private DataAccountType connType;

	/**
	 * The typed-fields flag comes before the input and output flags here, unlike the field order.
	 * For gsheet this means typed false, input true and output true.
	 */
	private DataSourceType(String label, DataAccountType connType, boolean supportsTypedFields, boolean inputProperties, boolean outputProperties) {
		this.label = label;
		this.connType = connType;
		this.supportsTypedFields = supportsTypedFields;
		this.supportsInputProperties = inputProperties;
		this.supportsOutputProperties = outputProperties;
	}

	public String getLabel() {
		return label;
	}
	
	public boolean isSupportsInputProperties() {
		return supportsInputProperties;
	}

	public boolean isSupportsOutputProperties() {
		return supportsOutputProperties;
	}

	public boolean isSupportsTypedFields() {
		return supportsTypedFields;
	}
	
	public boolean isSfdc() {
		if(this == sfdc) return true;
		return false;
	}
	
	public boolean isFile() {
		if(this == file) return true;
		return false;
	}
	
	public boolean isS3() {
		if(this == s3) return true;
		return false;
	}

	public boolean isDb() {
		if(this == db) return true;
		return false;
	}
	
	public boolean isGsheet() {
		if(this == gsheet) return true;
		return false;
	}
	
	@Override
	public String getUILabel() {
		return label;
	}

	public DataAccountType getConnType() {
		return connType;
	}

}
