/*
 * Tests, without a visible screen, the field mapping editor of a file-to-file dataload step and
 * the lookup dialog it opens. HeadlessParts is started once against a temporary workspace before
 * all tests and stopped after all of them. Each test builds a shell on the default display and
 * works the widget or dialog directly, by calling autoMap or pressing OK. The shell is disposed in
 * a finally block, so a failed assertion leaves no open shell behind for the next test.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.LookupConfig;
import com.raldefen.dataloader.common.model.LookupType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.renrotix.internal.dataload.ui.mapping.advanced.MappingLookupConfigDialogNew;
import com.raldefen.renrotix.ui.HeadlessParts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The field mapping editor of a dataload step (file to file), as its dialog shows it.
 */
class MappingEditorWidgetTest {

	/**
	 * Static so that the class-level start can hand it to HeadlessParts and the test can write its
	 * input CSV into the same folder.
	 */
	@TempDir
	static Path workspace;

	@BeforeAll
	static void start() throws Exception {
		HeadlessParts.start(workspace);
	}

	@AfterAll
	static void stop() {
		HeadlessParts.stop();
	}

	/** Auto Map adds and maps the unmapped columns, also when one column is already mapped to two fields. */
	@Test
	void autoMapKeepsAColumnMappedTwiceAndMapsTheRest() throws Exception {
		// The header row gives the columns Name and City, with one data row under it; City is the
		// column the expected mapping adds from this file.
		Path csv = Files.writeString(workspace.resolve("in.csv"), "Name,City\nAcme,Oslo\n");
		DataloadStep step = new DataloadStep().setType(DataloadType.file_split).setName("Step 1")
				.setInput(new StepSource().setUrl("file://" + csv)).setOutput(new StepSource().setUrl("file://"));
		// Name is mapped twice, to Name and to Title, before Auto Map runs, so the test checks
		// that the second mapping of the same column is kept and not dropped as a duplicate.
		DataloadMapping mapping = new DataloadMapping()
				.addEntry(new DataloadMappingEntry().setInput_field("Name").setOutput_field("Name"))
				.addEntry(new DataloadMappingEntry().setInput_field("Name").setOutput_field("Title"));
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		// Collects whatever the widget reports through its error callback; the test expects this
		// to stay empty.
		List<String> errors = new ArrayList<>();
		try {
			MappingEditorWidget widget = new MappingEditorWidget(shell, step, mapping, errors::add);

			widget.autoMap();

			// Worked case: the entries start as Name->Name and Name->Title, and Auto Map keeps
			// both in order and appends only City->City for the one unmapped column.
			assertEquals(List.of("Name->Name", "Name->Title", "City->City"), widget.getMapping().getEntries().stream()
					.map(e -> e.getInput_field() + "->" + e.getOutput_field()).collect(Collectors.toList()));
			assertEquals(List.of(), errors);
		} finally {
			shell.dispose();
		}
	}

	/** A saved soql lookup opens in the lookup dialog and OK keeps it. */
	@Test
	void savedSoqlLookupOpensAndOkKeepsIt() {
		LookupConfig config = new LookupConfig().setType(LookupType.from_soql).setSoql("select Id, Name from Account")
				.setSoql_lookup_field("Name").setSoql_value_field("Id");
		Shell shell = new Shell(Display.getDefault());
		try {
			// The dialog is created but not opened, so nothing blocks, and OK is then pressed on
			// its shell directly.
			MappingLookupConfigDialogNew dialog = new MappingLookupConfigDialogNew(shell, "Company", "AccountId", config, null, null, null);
			dialog.create();

			HeadlessParts.press(dialog.getShell(), "OK");
		} finally {
			shell.dispose();
		}

		// Runs after the shell is disposed and checks the same config object, so OK must leave its
		// type, SOQL, lookup field and value field exactly as they were given.
		assertEquals(List.of(LookupType.from_soql, "select Id, Name from Account", "Name", "Id"),
				Arrays.asList(config.getType(), config.getSoql(), config.getSoql_lookup_field(), config.getSoql_value_field()));
	}
}
