/*
 * Shows prosets in a grid with label (with icon), type, connection name, custom flag and license
 * columns. The owner fills the rows with setInput, filters them with setSearch, and reads the
 * highlighted rows with getSelections. Status text, open actions and context-menu building are
 * passed to the callbacks given at construction.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.ImageProvider;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
public class CompareProsetsPickerWidget extends RfeMarginComposite {

	private Datatable<Proset> grid;
	private DatatableOptions<Proset> options;
	private Consumer<String> statusConsumer;
	private Consumer<List<Proset>> openHandler;
	private Consumer<RfeMenuManager> menuHandler;

	public CompareProsetsPickerWidget(Composite parent, Consumer<String> statusConsumer,
			Consumer<List<Proset>> openHandler, Consumer<RfeMenuManager> menuHandler) {
		super(parent, SWT.NONE);
		this.statusConsumer = statusConsumer;
		this.openHandler = openHandler;
		this.menuHandler = menuHandler;
		// The callbacks must be stored before createGrid runs, because the grid options take them
		// from these fields and would otherwise receive nulls.
		createGrid();
	}

	private void createGrid() {
		options = new DatatableOptions<Proset>();
		// The grid's own filter is hidden; owners drive searching through setSearch from their own
		// toolbar.
		options.setShowFilter(false);
		options.setStatusConsumer(statusConsumer);
		options.setOpenHandler(openHandler);
		options.setRecordsPlural("Profiles/Permsets");
		options.setMenuHandler(menuHandler);

		// The Label column also draws an image chosen from the proset itself; widths are in the
		// grid's column units.
		options.addColumn("Label", DatatableColType.text, 200, v -> v.getLabel(), v -> ImageProvider.getImage(v));
		options.addColumn("Type", DatatableColType.text, 100, v -> v.getType());
		options.addColumn("Connection", DatatableColType.text, 100, v -> v.getConnection().getName());
		options.addColumn("Custom", DatatableColType.boolean_, 50, v -> v.isCustom());
		options.addColumn("License", DatatableColType.text, 100, v -> v.getLicense());
		grid = new Datatable<>(this, options);
	}

	private void addMenuItems(RfeMenuManager mgr) {
	}

	public void setInput(List<Proset> prosets) {
		grid.setInput(prosets);
	}

	public void setSearch(String val) {
		grid.setSearchRows(val);
	}

	public List<Proset> getSelections() {
		return grid.getSelections();
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the grid so keyboard navigation starts on the rows.
		return grid.setFocus();
	}
}
