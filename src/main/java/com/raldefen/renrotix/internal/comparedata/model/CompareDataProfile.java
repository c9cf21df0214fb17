package com.raldefen.renrotix.internal.comparedata.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.sfsql.utils.SoqlStmt;

/**
 * A saved data comparison: a source and a target connection (by name), the SOQL run on each
 * (soql2 blank means soql1 is used for both) and the comma separated fields that match records.
 * The parsed statements are filled in per run and are not saved.
 */
public class CompareDataProfile implements UILabelProvider {
	public String name;
	public String conn1;
	public String conn2;
	public String soql1;
	public String soql2;
	public String matchFields1;
	public String matchFields2;
	public transient SoqlStmt soqlStmtSrc;
	public transient SoqlStmt soqlStmtTar;

	/**
	 * For example "Accounts [Prod -> UAT]".
	 */
	@JsonIgnore
	public String getInfo() {
		return name + " [" + conn1 + " -> " + conn2 + "]";
	}

	public CompareDataProfile deepClone() {
		return JsonMapper.INSTANCE.deepClone(this);
	}

	@Override
	public String getUILabel() {
		return name;
	}
}
