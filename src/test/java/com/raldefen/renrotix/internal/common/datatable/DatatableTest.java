package com.raldefen.renrotix.internal.common.datatable;

import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.ui.view.recentfiles.RecentFilesWidget;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Recent Files view's table (a Datatable built from DatatableOptions) lists the files the
 * service was given, sorts on a header click and narrows its rows to the search text.
 */
class DatatableTest {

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
	void recentFilesTableShowsItsRowsSortsOnHeaderClickAndFiltersBySearch() {
		Display display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		RecentFilesWidget widget = new RecentFilesWidget(shell);
		shell.setSize(800, 400);
		shell.open();
		Tree tree = find(widget, Tree.class).get(0);

		RecentFilesService service = RecentFilesService.INSTANCE;
		service.clearRecentFiles();
		String b = file("b-report.csv"), a = file("a-notes.txt"), c = file("c-data.csv");
		List.of(b, a, c).forEach(service::addToRecentFiles);
		// newest first, numbered in the "#" column
		assertEquals(List.of(c, a, b), names(tree));
		assertEquals("1", tree.getItem(0).getText(0));

		// the first click on a header sorts ascending, the next one descending
		tree.getColumn(1).notifyListeners(SWT.Selection, null);
		assertEquals(List.of(a, b, c), names(tree));
		tree.getColumn(1).notifyListeners(SWT.Selection, null);
		assertEquals(List.of(c, b, a), names(tree));

		Text search = find(widget, Text.class).stream().filter(t -> "Search in Grid".equals(t.getMessage())).findFirst()
				.get();
		search.setText("CSV");
		waitFor(() -> tree.getItemCount() == 2);
		assertEquals(List.of(c, b), names(tree));
		search.setText("");
		waitFor(() -> tree.getItemCount() == 3);
	}

	/**
	 * A picklist cell whose value is not among the choices (as a custom variable's value that is not
	 * in its history) shows that value first after the blank; the choice then picked is stored.
	 */
	@Test
	void picklistCellStoresTheChoicePickedWhenItsValueIsNotAmongTheChoices() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		DatatableOptions<String[]> options = new DatatableOptions<String[]>().setEditable(true);
		options.setIgnoreSavedSettings(true);
		options.addTextColumn("Stage", 100, row -> row[0]).setPicklistValues(List.of("Open", "Won", "Lost"))
				.setEditorValueSetter((row, value) -> row[0] = TypeUtils.toString(value));
		Datatable<String[]> table = new Datatable<>(shell, options);
		String[] row = { "Legacy" };
		table.setInput(List.<String[]>of(row));
		shell.open();

		table.getViewer().editElement(row, 1);
		CCombo combo = find(table, CCombo.class).get(0);
		assertEquals(List.of("", "Legacy", "Open", "Won", "Lost"), List.of(combo.getItems()));
		combo.select(3);
		combo.notifyListeners(SWT.DefaultSelection, null);
		assertEquals("Won", row[0]);
	}

	private static String file(String name) {
		return workspace.resolve(name).toString().replace('\\', '/');
	}

	private static List<String> names(Tree tree) {
		List<String> names = new ArrayList<>();
		for (TreeItem item : tree.getItems()) {
			names.add(item.getText(1));
		}
		return names;
	}
}
