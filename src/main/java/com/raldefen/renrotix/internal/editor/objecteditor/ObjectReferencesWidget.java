/*
 * Shows, in one sortable grid, the targets that one field's getReferenceTo() returns, with the
 * field looked up on the connection's in-progress sobject. The constructor fixes the list once,
 * then builds the toolbar, the grid and the input in that order. Toolbar row search is passed to
 * the grid. Double-click, Enter or the "Open" menu item opens each selected name through
 * ActionsManager.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.ActionsManager;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ObjectReferencesWidget extends RfeMarginComposite {
	private Connection conn;
	private String sobjName;
	private String fieldName;
	private RfeToolBar tb;
	private DatatableGrid<String> grid;
	private SobjectField field;
	private List<String> values;
	private String controllingValue;

	public ObjectReferencesWidget(Composite parent, Connection conn, String sobjName, String fieldName) {
		super(parent);

		this.conn = conn;
		this.sobjName = sobjName;
		this.fieldName = fieldName;
		// The field and its values are read only here, because no other method assigns them, so
		// the grid never reloads after construction.
		this.field = conn.getSobjectInProgress(sobjName).getField(this.fieldName);
		this.values = Dtils.dedupeAndSortIgnoreCase(field.getReferenceTo());

		// The toolbar must exist before createGrid, because the bound reference tb::setStatus is
		// evaluated when the options are built and would throw on a null tb.
		createToolbar();
		createGrid();
		setInput();
	}

	private void setInput() {
		grid.setInput(values);
	}

	private void createGrid() {
		DatatableOptions<String> options = new DatatableOptions<>();
		options.setTableId(getClass().getSimpleName());
		options.setStatusConsumer(tb::setStatus);
		options.setShowFilter(false);
		options.setRecordsPlural("References");
		options.setShowRowNums(true);
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openObjects);

		// Each row is the name itself, so the single column just echoes the string.
		options.addColumn("Name", DatatableColType.text, 500, value -> value);

		grid = new DatatableGrid<>(this, options);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add("Open", () -> openObjects(grid.getSelections()));
	}

	/**
	 * The open handler and the menu action both call this; with an empty selection it makes no
	 * calls.
	 */
	private void openObjects(List<String> sels) {
		if (sels.isEmpty()) {
			return;
		}
		sels.forEach(obj -> {
			ActionsManager.instance.openSobject(conn, obj);
		});
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		// The lambda reads grid only when a search is typed, so it is fine that the grid is built
		// after the toolbar.
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.addStatus();
	}

}
