/*
 * Builds a one-step file_split dataload and runs the step source initializer and then the mapping
 * initializer on it. It checks the messages of the BusinessExceptions raised for unusable inputs.
 * initError fixes the output to a CSV in the temp dir, so only the input source differs between
 * cases.
 */
package com.raldefen.dataloader.executor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.dataloader.DataloaderBuilder;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.model.DataloadState;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Failures while building a step's mapping, through the initializers the dataloader builds, run in
 * the order the step executor runs them (typed sources first, then the mapping).
 */
class DataloadMappingInitializerTest {

	@TempDir
	Path dir;

	/**
	 * Taken from the builder's shared instance, as the step executor gets it.
	 */
	private final DataloadMappingInitializer initializer = DataloaderBuilder.instance.DataloadMappingInitializer();

	private void initialize(DataloadStep step) {
		// An empty Dataload is enough; the step carries everything that is checked.
		DataloadState state = new DataloadState().setDataload(new Dataload());
		DataloaderBuilder.instance.StepSourceInitializer().initialize(state, step);
		initializer.initialize(state, step);
	}

	private String initError(StepSource input) {
		DataloadStep step = new DataloadStep().setType(DataloadType.file_split).setName("s").setInput(input)
				.setOutput(new StepSource().setUrl("file://" + dir.resolve("out.csv")));
		// Returns the message so each test can check the wording.
		return assertThrows(BusinessException.class, () -> initialize(step)).getMessage();
	}

	@Test
	void fileWithoutAKnownFormatIsRejected() throws Exception {
		// The .dat extension maps to no known file format.
		Files.writeString(dir.resolve("data.dat"), "a,b\n");
		String unknown = initError(new StepSource().setUrl("file://" + dir.resolve("data.dat")));
		assertTrue(unknown.contains("Could not determine the File Format"), unknown);
	}

	@Test
	void excelInputNeedsAnExistingSheet() throws Exception {
		Path book = dir.resolve("book.xlsx");
		// The workbook has one sheet, Data, holding a single header cell.
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(book.toFile())) {
			wb.createSheet("Data").createRow(0).createCell(0).setCellValue("Name");
			wb.write(out);
		}
		// An Excel input with no excel_sheet_name fails before any sheet is looked up.
		String noSheet = initError(new StepSource().setUrl("file://" + book));
		assertTrue(noSheet.contains("Sheet name cannot be blank"), noSheet);
		String wrongSheet = initError(new StepSource().setUrl("file://" + book).setString("excel_sheet_name", "Rows"));
		// A name that is not in the workbook fails, and the message names it.
		assertTrue(wrongSheet.contains("Sheet [Rows] not found"), wrongSheet);
	}
}
