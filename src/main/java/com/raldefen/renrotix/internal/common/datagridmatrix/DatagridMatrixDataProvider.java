/*
 * Cell callbacks keyed by row and column objects; every method has a no-op or null default, and
 * export falls back to getValue.
 */
package com.raldefen.renrotix.internal.common.datagridmatrix;

import java.util.List;

public interface DatagridMatrixDataProvider<R, C> {
	
	default Object getValue(R row, C col) {
		return null;
	}
	
	default Object getExportValue(R row, C col) {
		return getValue(row, col);
	}
	
	default void setValue(R row, C col, Object newValue) {
	}
	
	default List<String> getLabels(R row, C col) {
		return null;
	}

	default String getTooltip(R row, C col) {
		return null;
	}

}
