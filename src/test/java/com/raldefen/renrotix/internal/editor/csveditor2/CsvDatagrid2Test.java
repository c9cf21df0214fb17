package com.raldefen.renrotix.internal.editor.csveditor2;

import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.editor.csveditor2.model.AddRecords;
import com.raldefen.renrotix.internal.editor.csveditor2.model.DuplicateRecords;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSV editor's grid, built with the options CsvEditor gives it: open a file, edit a cell, save.
 */
class CsvDatagrid2Test {

	@TempDir
	static Path workspace;

	@TempDir
	Path dir;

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
	void opensEditsAndSavesACsvFile() throws Exception {
		File file = dir.resolve("accounts.csv").toFile();
		Files.writeString(file.toPath(), "Id,Name,Note\n1,Acme,\"says \"\"hi\"\", twice\"\n2,Globex,\n");
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		AtomicBoolean dirty = new AtomicBoolean();
		CsvOptions options = new CsvOptions().setDirtyChangeCallback(dirty::set).setEditable(true);
		CsvDatagrid2 grid = new CsvDatagrid2(shell, file, options);
		CsvContent2 content = grid.getContent();
		waitFor(() -> content.getRecords().size() == 2 && !content.isReading());

		assertEquals(List.of("Id", "Name", "Note"), content.getAllFields());
		assertEquals("says \"hi\", twice", content.getValue(0, "Note"));
		assertFalse(grid.isDirty());

		// the grid's cell editor writes through the data provider
		new CsvDataProvider(content).setDataValue(1, 1, "Globex, Inc");
		assertTrue(dirty.get());
		grid.save(null);
		waitFor(() -> !grid.isDirty());

		assertEquals(List.of("Id,Name,Note", "1,Acme,\"says \"\"hi\"\", twice\"", "2,\"Globex, Inc\","),
				Files.readAllLines(file.toPath()));
		assertFalse(dirty.get());
	}

	/** A data row starting with '#' is a row like any other, not a comment. */
	@Test
	void keepsRowsStartingWithHash() throws Exception {
		File file = dir.resolve("tags.csv").toFile();
		Files.writeString(file.toPath(), "Tag,Count\n#sale,3\nnew,1\n");
		shell = new Shell(Display.getDefault());
		CsvContent2 content = new CsvDatagrid2(shell, file, new CsvOptions()).getContent();
		waitFor(() -> !content.getRecords().isEmpty() && !content.isReading());

		assertEquals(2, content.getRecords().size());
		assertEquals("#sale", content.getValue(0, "Tag"));
	}

	/** Under a data search, a duplicated row is saved next to the row it copies. */
	@Test
	void duplicatesTheFoundRowNextToItUnderASearch() throws Exception {
		CsvContent2 content = searchedContent();
		content.execute(new DuplicateRecords().setRowIndices(List.of(0)));

		File file = dir.resolve("found.csv").toFile();
		content.write(file);
		assertEquals(List.of("Name", "Acme", "Globex", "Initech", "Initech"), Files.readAllLines(file.toPath()));
	}

	/** Under a data search, Add Row with no selection adds the row after the last one. */
	@Test
	void addsARowAtTheEndUnderASearch() {
		CsvContent2 content = searchedContent();
		content.execute(new AddRecords().setRowIndex(content.getRecords().size()));

		assertEquals(2, content.getRecords().size());
		assertEquals(4, content.getAllRecords().size());
		assertTrue(content.getAllRecords().get(3).isNew());
	}

	/** Acme, Globex and Initech, searched for Initech. */
	private static CsvContent2 searchedContent() {
		CsvContent2 content = new CsvContent2(List.of("Name"));
		for (String name : List.of("Acme", "Globex", "Initech")) {
			content.add(new CsvRecord2().setValue("Name", name));
		}
		content.searchData("initech", null, new NullProgressMonitor());
		assertEquals(1, content.getRecords().size());
		return content;
	}
}
