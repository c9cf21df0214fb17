package com.raldefen.renrotix.internal.soqlexplain.model;

import java.util.List;

/**
 * A note of an explain plan, as returned by the REST query explain call: why an index could or
 * could not be used, the fields involved and the object (tableEnumOrId).
 */
public class Note extends SoqlExplainPlanEntry {
	private String description;
	private List<String> fields;
	private String tableEnumOrId;

	public String getDescription() {
		return description;
	}

	public List<String> getFields() {
		return fields;
	}

	public String getTableEnumOrId() {
		return tableEnumOrId;
	}

	@Override
	public boolean isNote() {
		return true;
	}
}
