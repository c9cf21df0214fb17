/*
 * Runs dataloads that read and write local files only, with no org connection. Each test writes
 * its input into a temporary directory that JUnit gives each test, and builds one or more
 * file_split steps. runDataload then saves the dataload, an empty data-sources map, the run and
 * the options as JSON, points a DataloadConfig at those files and calls DataloaderApp.execute.
 * Afterwards it reads the run file back, so every assertion sees the status, stats and output urls
 * the app wrote into it.
 */
package com.raldefen.dataloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.model.DataloadConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs local (no Salesforce) dataloads through DataloaderApp.execute, with the files laid out the way
 * DataloadRunner/DataloadService write them.
 */
class DataloaderAppTest {

	@TempDir
	Path dir;

	@Test
	void fileSplitWritesPartsOfMaxRecordsAndCompletesRun() throws Exception {
		// Five data rows with split_file_max_records 2 are expected to give three parts of 2, 2
		// and 1 rows, each starting with its own copy of the header.
		Path in = dir.resolve("contacts.csv");
		Files.writeString(in, "Name,City\nAnn,Oslo\nBob,Rome\nCid,Lima\nDee,Kiev\nEve,Pisa\n");
		// Part names come from this url with a three-digit index inserted before the extension,
		// e.g. contacts.csv becomes contacts-000.csv.
		StepSource out = new StepSource().setUrl("file://" + dir.resolve("parts/contacts.csv"));
		out.setBoolean("split_file", true);
		out.setInt("split_file_max_records", 2);
		DataloadStep step = step(in, out);

		DataloadRun run = runDataload(step);

		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		DataloadStep done = run.getDataload().getSteps().get(0);
		assertEquals(RunStatus.completed, done.getRun_status());
		assertEquals(5, done.getStats().getTotal());
		assertEquals(3, done.getOutput_urls().size());
		assertEquals(List.of("Name,City", "Ann,Oslo", "Bob,Rome"), lines(dir.resolve("parts/contacts-000.csv")));
		assertEquals(List.of("Name,City", "Cid,Lima", "Dee,Kiev"), lines(dir.resolve("parts/contacts-001.csv")));
		assertEquals(List.of("Name,City", "Eve,Pisa"), lines(dir.resolve("parts/contacts-002.csv")));
		// The status file holds one header line plus one line per input record, so five records
		// give six lines.
		List<String> status = lines(Path.of(done.getStatus_urls().get(0)));
		assertEquals(6, status.size());
		// skip(1) drops the header; each record of a file-to-file split is expected to carry the
		// status exported.
		assertTrue(status.stream().skip(1).allMatch(line -> line.startsWith("exported,")), status.toString());
		// write_idstatus_to_input_source is on by default, so the input gains the status columns
		assertEquals("renrotix_status", lines(in).get(0).split(",")[0]);
	}

	@Test
	void csvToCsvMappingAppliesTransformAndDefaultFormulas() throws Exception {
		Path in = dir.resolve("people.csv");
		// The row for bob has blank Last and Score, so it exercises both the default formula and
		// first_not_blank.
		Files.writeString(in, "First,Last,Score\nann,Lee,7.456\nbob,,\n");
		DataloadStep step = step(in,
				new StepSource().setUrl("file://" + dir.resolve("people-out.csv")));
		// Expected results for the first row: ann and Lee give "Ann LEE", and 7.456 rounded to one
		// decimal gives 7.5.
		step.setMapping(new DataloadMapping()
				.addEntry(new DataloadMappingEntry().setInput_field("First").setOutput_field("Full")
						.setTransform_formula("join_with(' ', capital_case(First), upper_case(Last))"))
				.addEntry(new DataloadMappingEntry().setInput_field("Last").setOutput_field("Last")
						.setDefault_formula("'n/a'"))
				.addEntry(new DataloadMappingEntry().setInput_field("Score").setOutput_field("Score")
						.setTransform_formula("round(to_double(first_not_blank($value, '0')), 1)")));

		DataloadRun run = runDataload(step);

		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		// "Bob N/A" shows that Full's formula reads Last after the default 'n/a' has filled it. A
		// blank Score falls back to '0' and is written as 0.
		assertEquals(List.of("Full,Last,Score", "Ann LEE,Lee,7.5", "Bob N/A,n/a,0"), lines(dir.resolve("people-out.csv")));
	}

	@Test
	void defaultFormulaFillsAnOutputFieldNamedApartFromItsInput() throws Exception {
		Path in = dir.resolve("towns.csv");
		Files.writeString(in, "Name,Town\nAnn,Oslo\nBob,\n");
		DataloadStep step = step(in, new StepSource().setUrl("file://" + dir.resolve("towns-out.csv")));
		// The default is keyed to the output field City, which differs from the input column Town,
		// so the blank Town of Bob becomes Unknown.
		step.setMapping(new DataloadMapping()
				.addEntry(new DataloadMappingEntry().setInput_field("Name").setOutput_field("Name"))
				.addEntry(new DataloadMappingEntry().setInput_field("Town").setOutput_field("City").setDefault_formula("'Unknown'")));

		DataloadRun run = runDataload(step);

		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		assertEquals(List.of("Name,City", "Ann,Oslo", "Bob,Unknown"), lines(dir.resolve("towns-out.csv")));
	}

	@Test
	void csvToExcelAndBackKeepsRowsThroughTheSheet() throws Exception {
		Path in = dir.resolve("items.csv");
		Files.writeString(in, "Sku,Qty\nA-1,3\nB-2,5\n");
		Path book = dir.resolve("items.xlsx");
		// Step 1 writes the CSV into a sheet named Data. Step 2 reads that same sheet back, so
		// both steps run in order within one run.
		StepSource toExcel = new StepSource().setUrl("file://" + book).setString("file_format", "excel");
		toExcel.setString("excel_sheet_name", "Data");
		StepSource fromExcel = new StepSource().setUrl("file://" + book).setString("excel_sheet_name", "Data");
		DataloadStep back = new DataloadStep().setType(DataloadType.file_split).setName("Step 2").setInput(fromExcel)
				.setOutput(new StepSource().setUrl("file://" + dir.resolve("items-back.csv")));

		DataloadRun run = runDataload(step(in, toExcel), back);

		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		assertEquals(List.of("Sku,Qty", "A-1,3", "B-2,5"), lines(dir.resolve("items-back.csv")));
	}

	@Test
	void runCancelledBeforeItsStepsEndsCancelled() throws Exception {
		Path in = dir.resolve("in.csv");
		Files.writeString(in, "Name\nAnn\n");
		// DataloadService.cancelDataloadRun marks a run with this file beside its run file
		Path cancel = dir.resolve("dataloads/dataload-dl1/run-r1/raldefen-dataload-run.json.cancel");
		Files.createDirectories(cancel.getParent());
		Files.writeString(cancel, "{}");

		DataloadRun run = runDataload(step(in, new StepSource().setUrl("file://" + dir.resolve("out.csv"))));

		assertEquals(RunStatus.cancelled, run.getStatus());
		// No output file shows that the run stopped before its only step began.
		assertFalse(Files.exists(dir.resolve("out.csv")));
	}

	@Test
	void missingInputFileErrorsTheRun() throws Exception {
		DataloadStep step = step(dir.resolve("absent.csv"),
				new StepSource().setUrl("file://" + dir.resolve("out.csv")));

		DataloadRun run = runDataload(step);

		// The run message is expected to name the missing file, and the step also ends in error.
		assertEquals(RunStatus.error, run.getStatus());
		assertTrue(run.getMessage().contains("absent.csv"), run.getMessage());
		assertEquals(RunStatus.error, run.getDataload().getSteps().get(0).getRun_status());
	}

	private DataloadStep step(Path input, StepSource output) {
		return new DataloadStep().setType(DataloadType.file_split).setName("Step 1")
				.setInput(new StepSource().setUrl("file://" + input)).setOutput(output);
	}

	/** Writes the dataload, data-sources, run and options files as DataloadRunner does, then runs it. */
	private DataloadRun runDataload(DataloadStep... steps) {
		// The fixed ids dl1 and r1 decide the directory of the run file, which the cancel test
		// depends on.
		Dataload dataload = new Dataload().setId("dl1").setName("Local Dataload");
		for (DataloadStep step : steps) {
			dataload.addStep(step);
		}
		File dataloadFile = JsonMapper.INSTANCE.toJson(dir.resolve("dataloads/dataload-dl1/raldefen-dataload.json").toFile(), dataload);
		// No data sources or network settings are needed, because every step uses file urls.
		File dataSourcesFile = JsonMapper.INSTANCE.toJson(dir.resolve("tmp/dataload-datasources.json").toFile(),
				Dtils.mapOf("dataSources", new HashMap<>(), "network", new NetworkConfig()));
		DataloadRun newRun = new DataloadRun().setDataload_id("dl1").setId("r1").setRun_num(1);
		File runFile = dir.resolve("dataloads/dataload-dl1/run-r1/raldefen-dataload-run.json").toFile();
		// The run records its own file path, so the app writes status updates back into the same
		// file that is read at the end.
		newRun.setDataload_run_file(runFile.getAbsolutePath());
		JsonMapper.INSTANCE.toJson(runFile, newRun);
		File optionsFile = JsonMapper.INSTANCE.toJson(dir.resolve("tmp/options.json").toFile(),
				new DataloadOptions().setEnv("prd").setRenrotixEdition("enterprise"));

		DataloadConfig config = new DataloadConfig();
		config.setDataloadRunUrl(runFile.getAbsolutePath());
		// The dataload file and the data-sources file go in one comma-separated value.
		config.setDataloadUrls(dataloadFile.getAbsolutePath() + "," + dataSourcesFile.getAbsolutePath());
		config.setOptionsUrl(optionsFile.getAbsolutePath());
		// execute runs synchronously, so the run file holds the final state as soon as it returns.
		new DataloaderApp().execute(config);

		return JsonMapper.INSTANCE.toObject(runFile, DataloadRun.class);
	}

	private List<String> lines(Path file) throws Exception {
		return Files.readAllLines(file, StandardCharsets.UTF_8);
	}
}
