/*
 * Checks Exporter's file output and preview text, and ExportManager's Export Other menu, against
 * fixed in-memory records. options builds the ExportOptions each export test starts from, and
 * label reads the text shown for a menu entry. The workspace property points at a temporary
 * directory before any test runs, and each test gets its own dir for output files.
 */
package com.raldefen.renrotix.internal.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.license.LicenseService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exports of records to a file, with the options ExportManager builds for the file target, and
 * the entries of ExportManager's menus.
 */
class ExporterTest {

	@TempDir
	static Path workspace;

	@TempDir
	Path dir;

	@BeforeAll
	static void useTempWorkspace() {
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@Test
	void exportsRecordsToCsvAndJsonFiles() throws Exception {
		// The first name holds a comma and quotes to test CSV quoting, and the null Amount tests
		// how empty values are written.
		List<Record> records = List.of(new Record().set("Name", "Acme, \"Inc\"").set("Amount", 12.5),
				new Record().set("Name", "Globex").set("Amount", null));
		Path csv = dir.resolve("accounts.csv"), json = dir.resolve("accounts.json");

		Exporter.instance.export(options(ExportFormat.CSV, csv, records), new NullProgressMonitor());
		Exporter.instance.export(options(ExportFormat.JSON, json, records), new NullProgressMonitor());

		// CSV wraps the field in quotes and doubles its inner quotes, and null becomes an empty
		// cell. JSON writes every value as a string, so 12.5 reads back as "12.5" and null as "".
		assertEquals(List.of("Name,Amount", "\"Acme, \"\"Inc\"\"\",12.5", "Globex,"), Files.readAllLines(csv));
		assertEquals(List.of(Map.of("Name", "Acme, \"Inc\"", "Amount", "12.5"), Map.of("Name", "Globex", "Amount", "")),
				new ObjectMapper().readValue(json.toFile(), List.class));
	}

	@Test
	void previewReturnsTheTextWithoutWritingTheFile() {
		List<Record> records = List.of(new Record().set("Name", "Müller").set("Amount", 3), new Record().set("Name", "Acme").set("Amount", 7));
		Path file = dir.resolve("preview.txt");
		// A single space is the delimiter here, which the preview treats as blank.
		ExportOptions options = options(ExportFormat.TEXT, file, records).setIncludeHeader(false).setDelimiter(" ");

		// a blank delimiter falls back to tab; the trailing line break is trimmed
		assertEquals("Müller\t3" + System.lineSeparator() + "Acme\t7", Exporter.instance.exportToString(options, new NullProgressMonitor()));
		// exportToString only returns the text; the target file is never created.
		assertFalse(Files.exists(file));
	}

	@Test
	void previewKeepsEmptyCellsAtTheEdgesOfTsv() {
		List<Record> records = List.of(new Record().set("Name", null).set("Amount", 3), new Record().set("Name", "Acme").set("Amount", null));
		ExportOptions options = options(ExportFormat.TSV, dir.resolve("preview.tsv"), records).setIncludeHeader(false);

		// The empty Name starts row one with a tab and the null Amount ends row two with one. Only
		// the final line break is trimmed, not these tabs.
		assertEquals("\t3" + System.lineSeparator() + "Acme\t", Exporter.instance.exportToString(options, new NullProgressMonitor()));
	}

	/** A grid's Export Other menu, in the enterprise edition, with no column selected. */
	@Test
	void exportOtherOffersNoSelectedColumnsEntryWhenNoColumnIsSelected() {
		// The finally block calls clearCache even when an assertion fails.
		LicenseService.INSTANCE.setEdition(ProductEdition.enterprise);
		try {
			MenuManager menu = new MenuManager();
			// An empty list is passed where the grid's selection goes, matching the case of no
			// column selected, with Name as the only field.
			new ExportManager().addMenuItems("accounts", new RfeMenuManager(menu), List.of(), List.of(new Field("Name")), 0, 1,
					List::of, List::of, null, null);
			MenuManager other = (MenuManager) Stream.of(menu.getItems()).filter(i -> "Export Other".equals(label(i))).findFirst().get();
			// Expected empty: no entry in Export Other has a label mentioning selected Columns.
			assertEquals(List.of(), Stream.of(other.getItems()).map(ExporterTest::label).filter(l -> l.contains("selected Columns")).collect(Collectors.toList()));
		} finally {
			LicenseService.INSTANCE.clearCache();
		}
	}

	/**
	 * Text of a submenu or an action entry. Any other item gives an empty string, so the filters
	 * can compare it without a null check.
	 */
	private static String label(IContributionItem item) {
		return item instanceof MenuManager ? ((MenuManager) item).getMenuText()
				: item instanceof ActionContributionItem ? ((ActionContributionItem) item).getAction().getText() : "";
	}

	/**
	 * File target with a header, the title and sheet name accounts, and the fields Name and Amount
	 * in that order. Records come from a supplier of the given list, and tests override the header
	 * and delimiter as they need.
	 */
	private static ExportOptions options(ExportFormat format, Path file, List<Record> records) {
		return new ExportOptions().setTitle("accounts").setFields(List.of(new Field("Name"), new Field("Amount")))
				.setRecordsSupplier(() -> records).setFormat(format).setTarget(ExportTarget.file).setExcelMode(null)
				.setIncludeHeader(true).setFile(file.toString()).setExcelSheetName("accounts");
	}
}
