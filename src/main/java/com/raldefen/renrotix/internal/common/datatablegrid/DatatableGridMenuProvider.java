/*
 * Fills the grid's context menu for a datatable in three steps: the options' own menu handler,
 * then shared menu items built from the selected records, then the actions menu provider. The
 * model turns selected row positions into records. The grid passed to the actions step is whatever
 * setGrid last stored, and it is null until setGrid is called.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datatable.DatatableModel;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.utils.MenuProvider;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class DatatableGridMenuProvider<T> implements DatagridMenuProvider {
	private final DatatableOptions<T> options;
	private DatatableModel<T> model;
	private DatatableGridActionsMenuProvider<T> actionsMenuProvider = new DatatableGridActionsMenuProvider<>();
	private Supplier<List<T>> selectedSupplier;
	private DatatableGrid<T> grid;

	public DatatableGridMenuProvider(DatatableOptions<T> options, DatatableModel<T> model) {
		this.options = options;
		this.model = model;
	}

	@Override
	public void populateMenu(DatagridMenuRequest req) {
		if (options.getMenuHandler() != null) {
			options.getMenuHandler().accept(req.getMenuManager());
		}

		// Selected row positions become records through model.getRow; the first record is passed
		// as the single target and the whole list as the multi-selection.
		List<T> sels = req.getSelection().getSelectedRows().stream().map(model::getRow).collect(Collectors.toList());
		MenuProvider.addMenuItems(null, req.getMenuManager(), Dtils.firstOrNull(sels), (List) sels,
				options.getCopyOtherMenuManager());

		// Actions are added after the handler and shared items and receive the grid stored by
		// setGrid.
		actionsMenuProvider.accept(req, grid);
	}

	public void setSelectedSupplier(Supplier<List<T>> selectedSupplier) {
		this.selectedSupplier = selectedSupplier;
	}

	public DatatableGrid<T> getGrid() {
		return grid;
	}

	public DatatableGridMenuProvider<T> setGrid(DatatableGrid<T> grid) {
		this.grid = grid;
		return this;
	}
}
