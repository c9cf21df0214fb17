/*
 * Mutable settings for a DatagridMatrix, with fluent setters that return this so calls can be
 * chained. It carries the row and column input lists, the data provider, the image map and sizes,
 * plus the callbacks the matrix forwards to its Datagrid. DatagridMatrixModel reads rows and
 * columns from here. DatagridMatrix.setInput writes new lists here before asking the model to
 * reset.
 */
package com.raldefen.renrotix.internal.common.datagridmatrix;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datatable.HAlign;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DatagridMatrixOptions<R, C> {
	
	/**
	 * Empty lists by default, so a matrix built without setRows or setColumns shows zero rows and
	 * columns.
	 */
	private List<R> rows  = new ArrayList<>();
	private List<C> columns  = new ArrayList<>();
	/**
	 * No default: the internal data provider calls through this for every cell, so it must be set
	 * before the grid reads cells.
	 */
	private DatagridMatrixDataProvider<R, C> dataProvider;
	/**
	 * Built by Dtils.newMapIgnoreCase. DatagridMatrix copies each label-to-value entry into the
	 * grid options as a cell image, and a null map set here is skipped.
	 */
	private Map<String, String> images  = Dtils.newMapIgnoreCase();
	/**
	 * The column header provider returns this as every column's width.
	 */
	private int defaultColumnWidth = 150;
	/**
	 * Width of the single row-header column.
	 */
	private int defaultRowHeaderWidth = 275;
	/**
	 * Read from preferences when this options object is created, not when the grid is built.
	 */
	private int defaultRowHeight = Preferences.getDataGridRowHeight2();
	private int defaultColumnHeaderHeight = 100;
	/**
	 * False by default. It is copied into the grid options once when the matrix is built, so later
	 * changes do not reach an existing grid.
	 */
	private boolean editable;
	private DatagridMenuProvider menuProvider;
	private Consumer<DatagridSelection> selectionListener;
	private Consumer<RfeMenuManager> copyOtherConsumer;
	private Consumer<RfeMenuManager> exportOtherConsumer;
	private HAlign colHeaderHAlign = HAlign.center;
	private HAlign rowHeaderHAlign = HAlign.center;
	/**
	 * Null by default; forwarded unchanged to the grid options.
	 */
	private String exportRowHeaderColumnName = null;
	
	public List<R> getRows() {
		return rows;
	}
	/**
	 * Stores the list reference as given. An existing matrix sees it only after the model's
	 * resetRowsColumns, which setInput calls.
	 */
	public DatagridMatrixOptions<R, C> setRows(List<R> rows) {
		this.rows = rows;
		return this;
	}
	public List<C> getColumns() {
		return columns;
	}
	public DatagridMatrixOptions<R, C> setColumns(List<C> columns) {
		this.columns = columns;
		return this;
	}
	public DatagridMatrixDataProvider<R, C> getDataProvider() {
		return dataProvider;
	}
	public DatagridMatrixOptions<R, C> setDataProvider(DatagridMatrixDataProvider<R, C> dataProvider) {
		this.dataProvider = dataProvider;
		return this;
	}

	public Map<String, String> getImages() {
		return images;
	}
	public DatagridMatrixOptions<R, C> setImages(Map<String, String> images) {
		this.images = images;
		return this;
	}
	public int getDefaultColumnWidth() {
		return defaultColumnWidth;
	}
	public DatagridMatrixOptions<R, C> setDefaultColumnWidth(int defaultColumnWidth) {
		this.defaultColumnWidth = defaultColumnWidth;
		return this;
	}
	public int getDefaultRowHeaderWidth() {
		return defaultRowHeaderWidth;
	}
	public DatagridMatrixOptions<R, C> setDefaultRowHeaderWidth(int defaultRowHeaderWidth) {
		this.defaultRowHeaderWidth = defaultRowHeaderWidth;
		return this;
	}
	public boolean isEditable() {
		return editable;
	}
	public DatagridMatrixOptions<R, C> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}
	public int getDefaultRowHeight() {
		return defaultRowHeight;
	}
	public DatagridMatrixOptions<R, C> setDefaultRowHeight(int defaultRowHeight) {
		this.defaultRowHeight = defaultRowHeight;
		return this;
	}
	public int getDefaultColumnHeaderHeight() {
		return defaultColumnHeaderHeight;
	}
	public DatagridMatrixOptions<R, C> setDefaultColumnHeaderHeight(int defaultColumnHeight) {
		this.defaultColumnHeaderHeight = defaultColumnHeight;
		return this;
	}
	public DatagridMenuProvider getMenuProvider() {
		return menuProvider;
	}
	public DatagridMatrixOptions<R, C> setMenuProvider(DatagridMenuProvider menuProvider) {
		this.menuProvider = menuProvider;
		return this;
	}
	public Consumer<DatagridSelection> getSelectionListener() {
		return selectionListener;
	}
	public DatagridMatrixOptions<R, C> setSelectionListener(Consumer<DatagridSelection> selectionListener) {
		this.selectionListener = selectionListener;
		return this;
	}
	public Consumer<RfeMenuManager> getCopyOtherConsumer() {
		return copyOtherConsumer;
	}
	public DatagridMatrixOptions<R, C> setCopyOtherConsumer(Consumer<RfeMenuManager> copyOtherConsumer) {
		this.copyOtherConsumer = copyOtherConsumer;
		return this;
	}
	public Consumer<RfeMenuManager> getExportOtherConsumer() {
		return exportOtherConsumer;
	}
	public DatagridMatrixOptions<R, C> setExportOtherConsumer(Consumer<RfeMenuManager> exportOtherConsumer) {
		this.exportOtherConsumer = exportOtherConsumer;
		return this;
	}
	public HAlign getRowHeaderHAlign() {
		return rowHeaderHAlign;
	}
	public DatagridMatrixOptions<R, C> setRowHeaderHAlign(HAlign rowHeaderHAlign) {
		this.rowHeaderHAlign = rowHeaderHAlign;
		return this;
	}
	public HAlign getColHeaderHAlign() {
		return colHeaderHAlign;
	}
	public DatagridMatrixOptions<R, C> setColHeaderHAlign(HAlign colHeaderHAlign) {
		this.colHeaderHAlign = colHeaderHAlign;
		return this;
	}
	public String getExportRowHeaderColumnName() {
		return exportRowHeaderColumnName;
	}
	public DatagridMatrixOptions<R, C> setExportRowHeaderColumnName(String exportRowHeaderColumnName) {
		this.exportRowHeaderColumnName = exportRowHeaderColumnName;
		return this;
	}
	
}
