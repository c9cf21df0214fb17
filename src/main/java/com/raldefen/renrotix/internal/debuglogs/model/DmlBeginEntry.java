/*
 * Extends the call-stack entry for DML begin events by reading the operation, object type and row
 * count from the pipe-separated details after the base parsing.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DmlBeginEntry extends DebugLogCallStackEntry {
	private String operation;
	private String sobject;
	
	public String getOperation() {
		return operation;
	}
	public DmlBeginEntry setOperation(String operation) {
		this.operation = operation;
		return this;
	}
	public String getSobject() {
		return sobject;
	}
	public DmlBeginEntry setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}
	
	/**
	 * Calls the base parse first because the values below are read from details2 to details4. For
	 * the format shown below, this sets operation 'Update', sobject 'Account', rows 1 and code
	 * unit name 'Account (Update)'. A missing column gives a null value, which shows as 'null' in
	 * the name.
	 */
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		
		setCodeUnitType(CodeUnitType.Dml);
		Dtils.runQuietly(() -> {
				// [1]|Op:Update|Type:Account|Rows:1
			this.operation = StringUtils.substringAfter(getDetails2(), ":");
			this.sobject = StringUtils.substringAfter(getDetails3(), ":");
			setRows(TypeUtils.toInteger(StringUtils.substringAfter(getDetails4(), ":")));
			setCodeUnitName(new StringBuilder(String.valueOf(this.sobject)).append(" (").append(this.operation).append(")").toString());
		});
	}
	
	/**
	 * Built fresh from the same fields as the code unit name, so it reflects later setOperation or
	 * setSobject calls.
	 */
	public String getDisplayLabel() {
		return new StringBuilder(String.valueOf(this.sobject))
				.append(" (")
				.append(this.operation)
				.append(")").toString();
	}

	

}
