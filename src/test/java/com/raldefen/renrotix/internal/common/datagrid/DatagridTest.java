package com.raldefen.renrotix.internal.common.datagrid;

import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGridSettings;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvDatagrid2;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvOptions;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.resize.command.ColumnResizeCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSV editor's grid (a Datagrid over the file's content) shows the file's rows, sorts on a
 * header click and narrows its columns to the column filter. A double-click on a row of a list opens
 * it.
 */
class DatagridTest {

	@TempDir
	static Path workspace;

	private Shell shell;

	@BeforeAll
	static void useTempWorkspace() {
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@AfterEach
	void close() {
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	void csvGridShowsTheFileSortsOnHeaderClickAndFiltersColumns() throws Exception {
		File file = workspace.resolve("people.csv").toFile();
		Files.writeString(file.toPath(), "Name,City\nCarol,Oslo\nAlice,Rome\nBob,Paris\n");
		Display display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		CsvDatagrid2 editor = new CsvDatagrid2(shell, file, new CsvOptions().setEditable(true));
		shell.setSize(800, 400);
		shell.open();
		NatTable table = find(editor, NatTable.class).get(0);

		waitFor(() -> !editor.getContent().isReading() && editor.getContent().getRecords().size() == 3
				&& rows(table).size() == 4);
		assertEquals(List.of(List.of("Name", "City"), List.of("Carol", "Oslo"), List.of("Alice", "Rome"),
				List.of("Bob", "Paris")), rows(table));

		// a click on the Name header sorts ascending, a second one descending
		click(display, table, table.getBoundsByPosition(1, 0));
		waitFor(() -> rows(table).get(1).get(0).equals("Alice"));
		assertEquals(List.of("Alice", "Bob", "Carol"), column(table, 0));
		click(display, table, table.getBoundsByPosition(1, 0));
		waitFor(() -> rows(table).get(1).get(0).equals("Carol"));
		assertEquals(List.of("Carol", "Bob", "Alice"), column(table, 0));

		Text columnFilter = find(editor, Text.class).stream().filter(t -> "Filter columns".equals(t.getMessage()))
				.findFirst().get();
		columnFilter.setText("cit");
		waitFor(() -> rows(table).get(0).size() == 1);
		assertEquals(List.of(List.of("City"), List.of("Oslo"), List.of("Paris"), List.of("Rome")), rows(table));
	}

	/**
	 * A double-click opens the row in a read-only list (as in the Editor Files view) and
	 * on a read-only column of an editable one, and edits an editable cell.
	 */
	@Test
	void doubleClickOpensTheRowOrEditsAnEditableCell() {
		Display display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(800, 400);
		List<List<String>> opened = new ArrayList<>();
		NatTable readOnly = list(false, opened);
		NatTable editable = list(true, opened);
		shell.open();
		waitFor(() -> readOnly.getRowCount() == 3 && editable.getRowCount() == 3);

		doubleClick(display, readOnly, readOnly.getBoundsByPosition(1, 2));
		assertEquals(List.of(List.of("b")), opened);
		doubleClick(display, editable, editable.getBoundsByPosition(2, 1));
		assertEquals(List.of(List.of("b"), List.of("a")), opened);
		doubleClick(display, editable, editable.getBoundsByPosition(1, 2));
		assertNotNull(editable.getActiveCellEditor());
		assertEquals(2, opened.size());
		assertNull(readOnly.getActiveCellEditor());
	}

	/**
	 * Closing the window that holds a grid (which disposes the grid with it, not through its own
	 * dispose()) writes the grid's column state to the workspace's grid settings file.
	 */
	@Test
	void gridStateIsSavedWhenTheWindowHoldingTheGridCloses() {
		Properties state = namesGrid("DatagridTest.closedWindow").getGrid().getState();

		shell.close();

		WorkspaceManager ws = WorkspaceManager.INSTANCE;
		DatatableGridSettings saved = ws.readObjectIgnoreErrors(ws.getDatatableGridSettingsFile(),
				DatatableGridSettings.class);
		assertEquals(state, saved.getTableSettings("DatagridTest.closedWindow", "default"));
	}

	/**
	 * In an edition with column persistence, a grid built for a table whose earlier grid was closed
	 * comes back with the column width given to that grid.
	 */
	@Test
	void gridOpensWithTheColumnWidthOfTheTablesLastClosedGrid() {
		LicenseService.INSTANCE.setEdition(ProductEdition.enterprise);
		try {
			NatTable first = (NatTable) namesGrid("DatagridTest.reopened").getGrid().getControl();
			first.doCommand(new ColumnResizeCommand(first, 1, 237));
			shell.close();

			NatTable second = (NatTable) namesGrid("DatagridTest.reopened").getGrid().getControl();
			assertEquals(237, second.getColumnWidthByPosition(1));
		} finally {
			LicenseService.INSTANCE.clearCache();
		}
	}

	/** A grid of the table with rows "a" and "b" in a Name column 100 wide, in a new open shell. */
	private DatatableGrid<String> namesGrid(String tableId) {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		DatatableOptions<String> options = new DatatableOptions<String>().setTableId(tableId);
		options.addTextColumn("Name", 100, s -> s);
		DatatableGrid<String> grid = new DatatableGrid<>(shell, options);
		grid.setInput(List.of("a", "b"));
		shell.open();
		return grid;
	}

	/** Rows "a" and "b"; in an editable list the Name column is editable and Copy is not. */
	private NatTable list(boolean editable, List<List<String>> opened) {
		DatatableOptions<String> options = new DatatableOptions<String>().setEditable(editable);
		options.setIgnoreSavedSettings(true);
		options.setOpenHandler(opened::add);
		options.addTextColumn("Name", 100, s -> s);
		options.addTextColumn("Copy", 100, s -> s).setEditable(false);
		DatatableGrid<String> grid = new DatatableGrid<>(shell, options);
		grid.setInput(List.of("a", "b"));
		return (NatTable) grid.getGrid().getControl();
	}

	private static void doubleClick(Display display, NatTable table, Rectangle bounds) {
		click(display, table, bounds, SWT.MouseDown, SWT.MouseUp, SWT.MouseDown, SWT.MouseDoubleClick, SWT.MouseUp);
	}

	private static void click(Display display, NatTable table, Rectangle bounds) {
		click(display, table, bounds, SWT.MouseDown, SWT.MouseUp);
	}

	/** Left-button events of the given types in the middle of the bounds, as a user's clicks send them. */
	private static void click(Display display, NatTable table, Rectangle bounds, int... types) {
		Event e = new Event();
		e.button = 1;
		e.x = bounds.x + bounds.width / 2;
		e.y = bounds.y + bounds.height / 2;
		for (int type : types) {
			table.notifyListeners(type, e);
		}
		while (display.readAndDispatch()) {
		}
	}

	private static List<Object> column(NatTable table, int index) {
		List<Object> values = new ArrayList<>();
		rows(table).subList(1, 4).forEach(row -> values.add(row.get(index)));
		return values;
	}

	/** The header row and data rows as shown, without the row-number column at position 0. */
	private static List<List<Object>> rows(NatTable table) {
		List<List<Object>> rows = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++) {
			List<Object> row = new ArrayList<>();
			for (int c = 1; c < table.getColumnCount(); c++) {
				row.add(table.getDataValueByPosition(c, r));
			}
			rows.add(row);
		}
		return rows;
	}
}
