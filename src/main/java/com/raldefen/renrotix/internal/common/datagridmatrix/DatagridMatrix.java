/*
 * Shows a matrix grid where each cell pairs one row object with one column object, and a
 * caller-supplied DatagridMatrixDataProvider gives the cell contents. The constructor builds a
 * DatagridMatrixModel from the options. Three adapter providers share that model and are passed,
 * along with display settings, to a Datagrid. Search, setInput and refresh first update the
 * model's visible lists and then call grid.refresh, so the grid reads the new sizes and items
 * through the providers.
 */
package com.raldefen.renrotix.internal.common.datagridmatrix;

import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class DatagridMatrix<R, C> extends RfeFillingComposite {
	
	private DatagridMatrixModel<R, C> model;
	private DatagridMatrixRowHeaderProvider<R,C> rowHeaderProvider;
	private DatagridMatrixColumnHeaderProvider<R,C> colHeaderProvider;
	private DatagridMatrixDataProviderInternal<R,C> dataProvider;
	private Datagrid grid;
	private DatagridMatrixOptions<R, C> options;

	public DatagridMatrix(Composite parent, DatagridMatrixOptions<R, C> options) {
		super(parent);
		this.options = options;
		// The model must exist before createGrid, because each provider is built around it.
		this.model = new DatagridMatrixModel<>(options);
		createGrid(this);
	}
	
	private void createGrid(Composite comp) {
		rowHeaderProvider = new DatagridMatrixRowHeaderProvider<>(model);
		colHeaderProvider = new DatagridMatrixColumnHeaderProvider<>(model);
		dataProvider = new DatagridMatrixDataProviderInternal<>(model);
		DatagridOptions options = new DatagridOptions();
		// The local DatagridOptions shadows the field, so this.options is needed here to reach the
		// matrix options.
		options.setRowHeaderHAlign(this.options.getRowHeaderHAlign());
		options.setRowProvider(rowHeaderProvider);
		options.setColumnProvider(colHeaderProvider);
		options.setDataProvider(dataProvider);
		options.setEditable(model.getOptions().isEditable());
		options.setNullString("");
		options.setDefaultColumnHeaderHeight(model.getOptions().getDefaultColumnHeaderHeight());
		options.setDefaultDataRowHeight(model.getOptions().getDefaultRowHeight());
		options.setMenuProvider(model.getOptions().getMenuProvider());
		options.setSelectionListener(model.getOptions().getSelectionListener());
		options.setCopyOtherConsumer(model.getOptions().getCopyOtherConsumer());
		options.setExportOtherConsumer(model.getOptions().getExportOtherConsumer());
		options.setExportRowHeaderColumnName(model.getOptions().getExportRowHeaderColumnName());
		// A null images map is skipped and an empty one adds nothing; otherwise every entry is
		// copied into the grid options.
		if (model.getOptions().getImages() != null) {
			for (String label : model.getOptions().getImages().keySet()) {
				options.setCellImage(label, model.getOptions().getImages().get(label));
			}
		}
		
		grid = new Datagrid(comp, options);
	}
	
	public Datagrid getGrid() {
		return grid;
	}

	public void searchRowHeaders(String search) {
		model.searchRows(search);
		grid.refresh();
	}

	public void searchColHeaders(String search) {
		model.searchColumns(search);
		grid.refresh();
	}

	public void refresh() {
		grid.refresh();
	}
	
	/**
	 * Replaces the option lists, then resetRowsColumns drops any search filter so the new lists
	 * show in full. The model keeps no search text, so an earlier filter is not reapplied.
	 */
	public void setInput(List<R> inputRows, List<C> inputColumns) {
		options.setRows(inputRows);
		options.setColumns(inputColumns);
		model.resetRowsColumns();
		grid.refresh();
	}
	
	public R getRow(int rowIndex) {
		return model.getRow(rowIndex);
	}
	
	public C getColumn(int colIndex) {
		return model.getColumn(colIndex);
	}

	public void rerender() {
		grid.redraw();
	}
	
	public void copy() {
		grid.copyValues();
	}
	
}
