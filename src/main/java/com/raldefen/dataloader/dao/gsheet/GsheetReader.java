/*
 * Reads a Google Sheets input in batches, and after a load writes each record's processing status
 * back into the same sheet. The constructor opens the sheet and read pages through it from a row
 * cursor. writeStatus uses its own fresh reader and writer, not this instance's sheet.
 */
package com.raldefen.dataloader.dao.gsheet;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.common.gsheet.GsheetInput;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.DataReaderBase;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.csv.TextFileReader;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.dataloader.model.DataloadState;

import java.io.File;
import java.util.List;

public class GsheetReader extends DataReaderBase {

	private static final int PREFERRED_BATCH_SIZE = 5000;

	private Gsheet gsheet;
	/**
	 * Row index for the next read; starts at zero and only read moves it.
	 */
	private int nextRowIndex = 0;
    private DataloadState state;
    private DataloadStep step;

	public GsheetReader(DataloadState state, DataloadStep step) {
		super();
		this.state = state;
		this.step = step;
		
		gsheet = DataloadGsheetUtils.buildInputGsheet(state, step);
	}

	@Override
	public int getPreferredBatchSize() {
		return PREFERRED_BATCH_SIZE;
	}

	@Override
	public void close() {
		gsheet.close();
	}

	@Override
	public int getTotalRecords() {
		return gsheet.getTotalSize();
	}

	/**
	 * Nothing to set up: the sheet is already opened in the constructor, and the config is
	 * ignored.
	 */
	@Override
	public void initReader(ReaderConfig config) {

	}
	
	@Override
	public Batch read(int batchSize, RunMonitor monitor) {
		List<com.raldefen.common.core.model.Record> records = gsheet.getRecords(nextRowIndex, batchSize);

		// The cursor advances by the rows actually returned, not the requested size. If a call for
		// 5000 rows from row 10000 yields 1200 records, the next call starts at 11200.
		nextRowIndex += records.size();
		return new Batch().setRecords(records);
	}

	@Override
	public List<Field> getFields() {

		return gsheet.getFields();
	}
	@Override
	public void writeStatus(RunMonitor monitor, File statusFile) {
		// The status file written during the load is required, since it is the source of the
		// values copied back.
		if (!statusFile.exists()) {
			throw new BusinessException(
					"Status file [" + statusFile.getAbsolutePath() + " doesn't exist to copy the Record Status values");
		}

		TextFileReader statusFileReader = new TextFileReader(statusFile);
		GsheetReader inputReader;
		GsheetWriter writer;
		// Any failure while opening the readers or the writer closes the status file reader and is
		// then rethrown.
		try {
			statusFileReader.initReader(new ReaderConfig());

			inputReader = new GsheetReader(state, step);
			inputReader.initReader(new ReaderConfig());

			// Input fields plus the result status fields
			List<Field> newInputFields = addRenrotixResultFields(inputReader.getFields());

			GsheetInput sheetInput = new GsheetInput();
			sheetInput.setDatasourceName(step.getInput().getUrlObj().getName());
			sheetInput.setUrl(step.getInput().getString("gsheet_url"));
			sheetInput.setSheetTitle(inputReader.getGsheet().getSpreadsheetTitle());
			sheetInput.setSheetName(inputReader.getGsheet().getSheetName());

			writer = new GsheetWriter(state, sheetInput);
			// The writer is aimed at the input's own spreadsheet and tab, using the title and
			// sheet name reported by the fresh reader, with reset turned off.
			writer.setResetSheet(false);
			writer.initWriter(new WriterConfig().setFields(newInputFields));
		} catch (RuntimeException e) {
			Dtils.closeQuietly(statusFileReader);
			throw e;
		}

		monitor.setTask("Writing Records Status to Input file");

		try {
			copyProcessingResult(statusFileReader, inputReader, writer);

		} finally {
			// All three are closed whether the copy succeeds or throws.
			Dtils.closeQuietly(writer);
			Dtils.closeQuietly(statusFileReader);
			Dtils.closeQuietly(inputReader);
		}

	}
	
	public Gsheet getGsheet() {
		return gsheet;
	}

}
