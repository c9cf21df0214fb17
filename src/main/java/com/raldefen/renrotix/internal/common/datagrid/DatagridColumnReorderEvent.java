package com.raldefen.renrotix.internal.common.datagrid;

/**
 * A column dragged from one position to another, both as positions before the move.
 */
public class DatagridColumnReorderEvent {

	private final int fromIndex;
	private final int toIndex;

	public DatagridColumnReorderEvent(int fromIndex, int toIndex) {
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public int getToIndex() {
		return toIndex;
	}

	@Override
	public String toString() {
		return "DatagridColumnReorderEvent [fromIndex=" + fromIndex + ", toIndex=" + toIndex + "]";
	}
}
