/*
 * Holds one row of the comparison grid: its compare key and, in top-bottom layout, the connection
 * and side it belongs to, which feed its label and its sort order.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

public class CompareDataRow implements Comparable<CompareDataRow>, UILabelProvider {

	private CompareDataSide side = CompareDataSide.source;
	private Connection conn;
	private String value;
	
	/**
	 * The field parameter is stored as the row's key value.
	 */
	public CompareDataRow(Connection conn, String field, CompareDataSide side) {
		this.conn = conn;
		this.value = field;
		this.setSide(side);
	}

	public Connection getConn() {
		return this.conn;
	}
	
	public CompareDataRow setConn(Connection conn) {
		this.conn = conn;
		return this;
	}

	public String getValue() {
		return this.value;
	}
	
	public CompareDataRow setValue(String field) {
		this.value = field;
		return this;
	}
	
	@Override
	public int compareTo(CompareDataRow o) {
		// Orders rows by label text, so for the same key a source row sorts before a target row.
		return TypeUtils.compare(getUILabel(), o.getUILabel());
	}

	@Override
	public String getUILabel() {
		if(this.conn == null) {
			return Dtils.firstNotBlank(value, "<blank>");
		}
		else {
			// For example, key "Acme" on the target side of a connection named "Prod" is labelled
			// "Acme (Target: Prod)"; a blank key shows as "<blank>".
			return Dtils.firstNotBlank(value, "<blank>") + " (" + (this.side.isSource() ? "Source: " : "Target: ") + this.conn.getName() + ")";
		}
	}

	public CompareDataSide getSide() {
		return this.side;
	}

	public CompareDataRow setSide(CompareDataSide side) {
		this.side = side;
		return this;
	}
	
	public boolean isSource() {
		return this.side.isSource();
	}
}
