/*
 * Editable one-column list of strings. Each input string is wrapped in an Item, so grid edits have
 * a mutable row to write into. The toolbar is built before the grid and forwards its search input
 * to the grid. The grid reports status back to the toolbar and shows the wrapped list.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.utils.Utils;
import com.google.common.base.Supplier;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DatatableValues extends RfeFillingComposite {

	private Datatable<Item> grid;
	private RfeToolBar tb;

	private List<Item> values;

	public DatatableValues(Composite parent, List<String> values, Supplier<List<String>> valuesProvider) {
		super(parent);

		// Builds a new list of Items; later edits change these Items, never the caller's list of
		// strings.
		this.values = Utils.initList(values).stream().map(val -> new Item(val)).collect(Collectors.toList());
		// The toolbar must exist first because the grid's status consumer calls tb. The toolbar's
		// search lambda reads grid only when invoked, by which point createGrid has run.
		createToolbar(this);
		createGrid(this);
		grid.setInput(this.values);
	}

	private void createGrid(Composite comp) {
		DatatableOptions<Item> options = new DatatableOptions<Item>();

		options.setEditable(true);
		options.setShowFilter(false);
		options.setStatusConsumer(val -> tb.setStatus(val));
		// The table id is the class's canonical name, so every instance shares one id.
		options.setTableId(this.getClass().getCanonicalName());
		options.setRecordsPlural("Entries");

		DatatableCol<Item> colObj = options.addColumn("Value", DatatableColType.text, 200, v -> v.value);
		colObj.setEditable(true);
		// The edited value is converted with TypeUtils.toString and stored in the row's Item.
		colObj.setEditorValueSetter((item, value) -> {
			item.value = TypeUtils.toString(value);
		});

		grid = new Datatable<Item>(comp, options);

	}

	private void createToolbar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.addSearchRows(val -> grid.setSearchRows(val));
	}

}
