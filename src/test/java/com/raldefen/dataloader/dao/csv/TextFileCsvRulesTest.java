/*
 * Writes and reads small files through TextFileWriter and TextFileReader to fix the text format
 * rules in place. These cover quoting and trimming, null values, the delimiter of each format,
 * UTF-8 output and BOM input, and rejection of ragged rows and duplicate headers. write and read
 * pair a FileFormat with an optional delimiter. The status tests call writeStatus directly to
 * merge a status file into an input file in place.
 */
package com.raldefen.dataloader.dao.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.executor.FileRunStatusUpdater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Quoting, separators, encodings and malformed input as the dataloader's text reader and writer
 * handle them.
 */
class TextFileCsvRulesTest {

	@TempDir
	Path dir;

	/**
	 * values holds Name, Note pairs. Each pair becomes one record, written in its own batch.
	 */
	private File write(FileFormat format, String delimiter, String file, String... values) {
		File out = dir.resolve(file).toFile();
		TextFileWriter writer = new TextFileWriter(format, delimiter, out);
		// The header is always the two columns Name and Note.
		writer.initWriter(new WriterConfig().setFields(List.of(new Field("Name"), new Field("Note"))));
		for (int i = 0; i < values.length; i += 2) {
			writer.write(new Batch().addRecord(new Record().set("Name", values[i]).set("Note", values[i + 1])));
		}
		// The file is complete only after close; the tests read it afterwards.
		writer.close();
		return out;
	}

	private List<Record> read(FileFormat format, String delimiter, File file) {
		TextFileReader reader = new TextFileReader(format, delimiter, file);
		reader.initReader(new ReaderConfig());
		try {
			return reader.readAll();
		} finally {
			// In finally so the file is closed even when readAll throws, as it does in the
			// malformed-file tests.
			reader.close();
		}
	}

	@Test
	void quotesCommasAndLineBreaksSurviveAWriteAndRead() {
		// Four values make two records; the second record's Note is null.
		File file = write(FileFormat.csv, null, "quotes.csv", "Lee, Ann", "said \"hi\"\nthen left", "  Bob  ", null);

		List<Record> records = read(FileFormat.csv, null, file);

		assertEquals(2, records.size());
		// The comma survives because the writer quotes the value.
		assertEquals("Lee, Ann", records.get(0).get("Name"));
		// The embedded quotes and line break survive quoting too, so the record does not split.
		assertEquals("said \"hi\"\nthen left", records.get(0).get("Note"));
		// The surrounding spaces written around Bob are gone after the round trip.
		assertEquals("Bob", records.get(1).get("Name"));
		// null is read back as null, not as an empty string.
		assertEquals(null, records.get(1).get("Note"));
	}

	@Test
	void valuesStartingWithHashAreDataNotComments() throws Exception {
		Path file = dir.resolve("hash.csv");
		// Both data rows begin with #. They must come back as records, not be skipped.
		Files.writeString(file, "Name,Note\n#1 Pick,first\n#2 Pack,second\n");

		List<Record> records = read(FileFormat.csv, null, file.toFile());

		assertEquals(List.of("#1 Pick", "#2 Pack"), records.stream().map(r -> r.get("Name")).collect(Collectors.toList()));
	}

	@Test
	void txtUsesTheGivenDelimiterAndRequiresOne() throws Exception {
		// txt uses the delimiter given, here a pipe.
		File file = write(FileFormat.txt, "|", "pipe.txt", "a,b", "c");

		// With a pipe delimiter, the comma inside a,b needs no quoting.
		assertEquals(List.of("Name|Note", "a,b|c"), Files.readAllLines(file.toPath()));
		assertEquals("a,b", read(FileFormat.txt, "|", file).get(0).get("Name"));
		// txt has no default delimiter, so reading without one fails validation.
		assertThrows(ValEx.class, () -> read(FileFormat.txt, null, file));
		// tsv uses a tab without being given a delimiter.
		File tsv = write(FileFormat.tsv, null, "tabs.tsv", "a,b", "c d");
		assertEquals(List.of("Name\tNote", "a,b\tc d"), Files.readAllLines(tsv.toPath()));
	}

	@Test
	void filesAreWrittenAsUtf8AndAUtf8BomIsSkipped() throws Exception {
		File file = write(FileFormat.csv, null, "utf8.csv", "Zoë Ærø", "日本");
		// The bytes show no BOM is written and lines end with a bare \n.
		assertArrayEquals("Name,Note\nZoë Ærø,日本\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));

		Path bom = dir.resolve("bom.csv");
		// The file starts with the U+FEFF byte order mark.
		Files.write(bom, ("\uFEFFName,City\nZoë,Malmö\n").getBytes(StandardCharsets.UTF_8));
		TextFileReader reader = new TextFileReader(bom.toFile());
		reader.initReader(new ReaderConfig());
		// The first header is plain Name, with the BOM removed rather than glued to it.
		assertEquals("Name", reader.getFields().get(0).getName());
		assertEquals("Malmö", reader.readAll().get(0).get("City"));
		reader.close();
	}

	@Test
	void malformedFilesAreRejectedWithTheirPlace() throws Exception {
		Path ragged = dir.resolve("ragged.csv");
		// Bob's row has three cells under a two-column header.
		Files.writeString(ragged, "Name,City\nAnn,Oslo\nBob,Rome,Extra\n");
		BusinessException e = assertThrows(BusinessException.class, () -> read(FileFormat.csv, null, ragged.toFile()));
		// Rows are counted from the first data row, so Bob's row is row 2.
		assertTrue(e.getMessage().startsWith("The row [2]"), e.getMessage());

		Path dup = dir.resolve("dup.csv");
		// Names differing only in case count as duplicate columns.
		Files.writeString(dup, "Name,name\nAnn,Oslo\n");
		assertThrows(BusinessException.class, () -> read(FileFormat.csv, null, dup.toFile()));
	}

	@Test
	void statusWrittenBackKeepsTheInputRowsPastTheStatusRows() throws Exception {
		// a run stopped part way has fewer status rows than input rows
		StringBuilder input = new StringBuilder("Name\n");
		StringBuilder status = new StringBuilder("renrotix_status,renrotix_processed_at,renrotix_errors,Id\n");
		for (int i = 1; i <= 1001; i++) {
			input.append("N").append(i).append('\n');
			if (i < 1000) {
				status.append("inserted,,,ID").append(i).append('\n');
			}
		}
		Path in = Files.writeString(dir.resolve("in.csv"), input);
		Path statusFile = Files.writeString(dir.resolve("status.csv"), status);
		DataloadRun run = new DataloadRun().setDataload_run_file(dir.resolve("run.json").toString());

		// Puts the four status columns in front of the input columns and rewrites the input file
		// in place.
		new TextFileReader(in.toFile()).writeStatus(new FileRunStatusUpdater(run), statusFile.toFile());

		List<String> lines = Files.readAllLines(in);
		// One header line plus 1001 data rows makes 1002 lines.
		assertEquals(1002, lines.size());
		assertEquals("renrotix_status,renrotix_processed_at,renrotix_errors,Id,Name", lines.get(0));
		assertEquals("inserted,,,ID999,N999", lines.get(999));
		// Rows beyond the status file keep their data behind four empty status columns, written as
		// four commas.
		assertEquals(",,,,N1000", lines.get(1000));
		assertEquals(",,,,N1001", lines.get(1001));
	}

	@Test
	void statusIsWrittenBackWhenTheTempDirIsOnAnotherFileSystem() throws Exception {
		// the memory file system, where there is one, stands in for a temp dir on another drive
		assumeTrue(Files.isWritable(Path.of("/dev/shm")));
		Path otherTemp = Files.createTempDirectory(Path.of("/dev/shm"), "status-temp");
		// Skipped when both directories sit on the same store, since the case would not be
		// exercised.
		assumeFalse(Files.getFileStore(otherTemp).equals(Files.getFileStore(dir)));
		Path in = Files.writeString(dir.resolve("in.csv"), "Name\nN1\n");
		Path statusFile = Files.writeString(dir.resolve("status.csv"), "renrotix_status,renrotix_processed_at,renrotix_errors,Id\ninserted,,,ID1\n");
		DataloadRun run = new DataloadRun().setDataload_run_file(dir.resolve("run.json").toString());
		// The temp dir is a global setting, so it is reset in finally to keep other tests on the
		// default.
		Dtils.setRaldefenTempDir(otherTemp.toFile());
		try {
			new TextFileReader(in.toFile()).writeStatus(new FileRunStatusUpdater(run), statusFile.toFile());
		} finally {
			Dtils.setRaldefenTempDir(new File(System.getProperty("java.io.tmpdir")));
			FileUtils.deleteDirectory(otherTemp.toFile());
		}

		// The merge still completed when the temp copy lived on a different store.
		assertEquals(List.of("renrotix_status,renrotix_processed_at,renrotix_errors,Id,Name", "inserted,,,ID1,N1"), Files.readAllLines(in));
	}
}
