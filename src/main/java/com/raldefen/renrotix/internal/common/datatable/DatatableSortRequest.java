/*
 * Carries one column-sort request to a sort consumer: the clicked column's caption, the direction
 * flag and a record list. Each setter returns the same instance, so calls can be chained.
 */
package com.raldefen.renrotix.internal.common.datatable;

import java.util.ArrayList;
import java.util.List;

public class DatatableSortRequest <T> {
	private String column;
	private boolean asc;
	
	/**
	 * Starts as an empty list, so a request built without records still holds a non-null list.
	 * setRecords stores whatever reference it is given.
	 */
	private List<T> records = new ArrayList<>();

	public String getColumn() {
		return column;
	}
	public DatatableSortRequest<T> setColumn(String column) {
		this.column = column;
		return this;
	}
	public boolean isAsc() {
		return asc;
	}
	public DatatableSortRequest<T> setAsc(boolean asc) {
		this.asc = asc;
		return this;
	}
		
	@Override
	public String toString() {
		return "DatatableSortRequest [column=" + column + ", asc=" + asc + "]";
	}
	public List<T> getRecords() {
		return records;
	}
	public DatatableSortRequest<T> setRecords(List<T> records) {
		this.records = records;
		return this;
	}
	
}
