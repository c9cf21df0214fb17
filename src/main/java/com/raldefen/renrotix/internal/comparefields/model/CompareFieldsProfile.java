package com.raldefen.renrotix.internal.comparefields.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.utils.UILabelProvider;

/**
 * A saved field comparison between a source and a target connection (by name). objects is a
 * comma separated list of objects; mappings holds one source-to-target field mapping per line.
 * With analyzeSpecified only the mapped fields are compared.
 */
public class CompareFieldsProfile implements UILabelProvider {
	public String name;
	public String conn1;
	public String conn2;
	public String objects;
	public String mappings;
	public boolean analyzeSpecified;

	/**
	 * For example "Accounts [Prod -> UAT] Objects: Account, Contact".
	 */
	@JsonIgnore
	public String getInfo() {
		return name + " [" + conn1 + " -> " + conn2 + "] Objects: " + (objects == null ? "" : objects);
	}

	@Override
	public String getUILabel() {
		return name;
	}
}
