/*
 * Pairs a column index with a sort direction; the setters return this, so both values can be set
 * in one chained expression.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SortInfo {

	private int columnIndex;
	private SortDirectionEnum order;

	/**
	 * The no-argument form leaves the column index at 0 and the order null until the setters are
	 * called.
	 */
	public SortInfo() {
	}

	public SortInfo(int columnIndex, SortDirectionEnum order) {
		this.columnIndex = columnIndex;
		this.order = order;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public SortInfo setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
		return this;
	}

	public SortDirectionEnum getOrder() {
		return order;
	}

	public SortInfo setOrder(SortDirectionEnum order) {
		this.order = order;
		return this;
	}

}
