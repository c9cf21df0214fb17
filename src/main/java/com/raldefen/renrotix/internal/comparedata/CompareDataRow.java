/*
 * Holds one compared value tagged with its connection and side. Its display label serves as both
 * the UI text and the sort key.
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

public class CompareDataRow implements Comparable<CompareDataRow>, UILabelProvider{
	private CompareDataSide side = CompareDataSide.source;
	private Connection conn;
	private String value;
	
	/**
	 * The field argument is stored as the row's value.
	 */
	public CompareDataRow(Connection conn, String field, CompareDataSide side) {
		this.conn = conn;
		this.value = field;
		setSide(side);
	}
	
	public Connection getConn() {
		return conn;
	}
	public CompareDataRow setConn(Connection conn) {
		this.conn = conn;
		return this;
	}
	public String getValue() {
		return value;
	}
	public CompareDataRow setValue(String field) {
		this.value = field;
		return this;
	}

	@Override
	public int compareTo(CompareDataRow o) {
		// Ordering uses the full label, so the same value from different connections or sides
		// sorts as separate entries.
		return TypeUtils.compare(getUILabel(), o.getUILabel());
	}
	
	@Override
	public String getUILabel() {
		if (conn == null) {
			// A blank or null value shows as "<blank>". With a connection, value "Acme" on the
			// source side of connection "Prod" reads "Acme (Source: Prod)". Both target and both
			// fall to "Target: ", since only source is tested.
			return Dtils.firstNotBlank(value, "<blank>");
		} else {
			return Dtils.firstNotBlank(value, "<blank>") + " (" + (side.isSource() ? "Source: " : "Target: ")
					+ conn.getName() + ")";
		}
	}

	public CompareDataSide getSide() {
		return side;
	}

	public CompareDataRow setSide(CompareDataSide side) {
		this.side = side;
		return this;
	}

	public boolean isSource() {
		return side.isSource();
	}

	
}
