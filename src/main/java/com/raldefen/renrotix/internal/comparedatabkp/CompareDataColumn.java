/*
 * A single column of compared data: a field name tied to a connection and to a source or target
 * side. Its UI label shows the field alone when there is no connection. Otherwise it adds the side
 * and the connection name on a second line. Columns sort by this label, so their order follows the
 * field name first.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

public class CompareDataColumn implements Comparable<CompareDataColumn>, UILabelProvider
{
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
		if(conn == null)
			return field;
		
		// For example, field "Name" on a source connection named "Dev" gives "Name\n(Source:
		// Dev)".
		return field + "\n(" + (isSource() ? "Source: " : "Target: ") + conn.getName() + ")";
	}
	
	public boolean isSource() {
		return side.isSource();
	}
	
	public boolean isTarget() {
		return side.isTarget();
	}
}
