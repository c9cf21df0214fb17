/*
 * Holds the row and column lists the grid currently shows, starting from the option lists and
 * narrowed by the search methods. Filtered results are new lists, while the unfiltered state
 * points straight at the option lists. Clearing a search or calling resetRowsColumns therefore
 * restores all input items.
 */
package com.raldefen.renrotix.internal.common.datagridmatrix;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.Searcher;

import java.util.List;
import java.util.stream.Collectors;

public class DatagridMatrixModel<R, C> {
	
	private DatagridMatrixOptions<R, C> options;
	private List<R> rows;
	private List<C> columns;
	
	public DatagridMatrixModel(DatagridMatrixOptions<R, C> options) {
		this.options = options;
		resetRowsColumns();
	}
	
	/**
	 * Must be called after the option lists are replaced; otherwise this model keeps its
	 * references to the old lists.
	 */
	public void resetRowsColumns() {
		this.rows = options.getRows();
		this.columns = options.getColumns();
	}
	
	public DatagridMatrixOptions<R, C> getOptions() {
		return options;
	}
	public List<R> getRows() {
		return rows;
	}
	public List<C> getColumns() {
		return columns;
	}
	public int getColumnsSize() {
		return getColumns().size();
	}
	public C getColumn(int columnIndex) {
		return getColumns().get(columnIndex);
	}
	
	/**
	 * Objects implementing UILabelProvider show their UI label, other objects show toString(), and
	 * null stays null.
	 */
	public Object getDisplayLabel(Object col) {
		if (col == null) {
			return null;
		}
		if (col instanceof UILabelProvider) {
			return ((UILabelProvider) col).getUILabel();
		} else if (col instanceof UILabelProvider) {
			return ((UILabelProvider) col).getUILabel();
		} else {
			return col.toString();
		}
	}

	public int getRowsSize() {
		return getRows().size();
	}
	public R getRow(int rowIndex) {
		return getRows().get(rowIndex);
	}
	
	public void searchRows(String search) {
		if (Dtils.isBlank(search)) {
			this.rows = options.getRows();
			return;
		}
		
		Searcher searcher = new Searcher(true).setQuery(search);
		
		// Each row's label is stringified before matching, so a null row is tested as the text
		// "null"; input order is kept.
		this.rows = options.getRows().stream()
			.filter(r -> searcher.isMatches(String.valueOf(getDisplayLabel(r))))
			.collect(Collectors.toList());
	}
	
	public void searchColumns(String search) {
		if (Dtils.isBlank(search)) {
			this.columns = options.getColumns();
			return;
		}
		
		Searcher searcher = new Searcher(true).setQuery(search);
		
		this.columns = options.getColumns().stream()
			.filter(r -> searcher.isMatches(String.valueOf(getDisplayLabel(r))))
			.collect(Collectors.toList());
	}
	
}
