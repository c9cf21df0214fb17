/*
 * Represents one field column in the data comparison grid, linking a field name to a connection
 * and to the source or target side. Columns sort by their display label. With a null connection
 * the label is just the field name; otherwise it is the field name, a line break, then the side
 * and connection name, e.g. "Name\n(Source: Dev)".
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

public class CompareDataColumn implements Comparable<CompareDataColumn>, UILabelProvider{
	private CompareDataSide side = CompareDataSide.source;
	private Connection conn;
	private String field;

	public CompareDataColumn(Connection conn, String field, CompareDataSide side) {
		this.conn = conn;
		this.field = field;
		this.side = side;
	}

	public Connection getConn() {
		return conn;
	}

	public CompareDataColumn setConn(Connection conn) {
		this.conn = conn;
		return this;
	}

	public String getField() {
		return field;
	}

	public CompareDataColumn setField(String field) {
		this.field = field;
		return this;
	}
	
	@Override
	public int compareTo(CompareDataColumn o) {
		return TypeUtils.compare(this.getUILabel(), o.getUILabel());
	}
	
	@Override
	public String getUILabel() {
		if(conn==null) return field;
		return field+"\n("+(isSource()?"Source: ":"Target: ")+conn.getName()+")";
	}
	
	public boolean isSource() {
		return side.isSource();
	}

	public boolean isTarget() {
		return side.isTarget();
	}
	
}
