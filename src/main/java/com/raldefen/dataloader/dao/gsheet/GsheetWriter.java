/*
 * Writes batches of records to a Google Sheets tab through a stream writer built in initWriter,
 * creating a new spreadsheet when no URL is configured. The step constructor reads its target from
 * the step output and records the final URL on the step. The GsheetInput constructor takes a ready
 * target and records nothing. initWriter must run before write, flush or close, and setResetSheet
 * must run before initWriter.
 */
package com.raldefen.dataloader.dao.gsheet;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.GsheetInput;
import com.raldefen.common.gsheet.GsheetStreamWriter;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.model.DataloadState;

public class GsheetWriter implements DataWriter {
	
	private DataloadState state;
	private DataloadStep step;

	private StepSource output;
	private WriterConfig config;
	private GsheetStreamWriter writer;
	private GsheetInput sheetInput;
	private boolean resetSheet = true;
	private String url;

	public GsheetWriter(DataloadState state, DataloadStep step) {
		super();
		this.state = state;
		this.step = step;
		
		this.output= step.getOutput();

		sheetInput = new GsheetInput();
		sheetInput.setDatasourceName(output.getUrlObj().getName());
		sheetInput.setUrl(output.getString("gsheet_url"));
		sheetInput.setSheetTitle(output.getString("gsheet_sheet_title"));
		// The tab name falls back to the step name when no sheet name is configured.
		sheetInput.setSheetName(Dtils.firstNotBlank(output.getString("gsheet_sheet_name"), step.getName()));

	}

	public GsheetWriter(DataloadState state, GsheetInput sheetInput) {
		super();
		this.state = state;
		this.sheetInput = sheetInput;
	}



	@Override
	public void initWriter(WriterConfig config) {
		this.config = config;

		writer = buildGsheetWriter();
	}

	private GsheetStreamWriter buildGsheetWriter() {
		// Credentials are resolved by data source name and fail with a BusinessException if the
		// dataload has no such gsheet source.
		GoogleCreds creds = DataloadGsheetUtils.getGoogleCreds(state, sheetInput.getDatasourceName());

		url = sheetInput.getUrl();
		// A blank URL creates a new spreadsheet. Its title is the configured one or "Renrotix
		// Export - " plus the dataload name.
		if (Dtils.isBlank(url)) {
			url = GsheetUtils.createGsheet(creds, Dtils.firstNotBlank(sheetInput.getSheetTitle(),
					"Renrotix Export - " + state.getDataload().getName()));
		}

		// A blank sheet name falls back to a fixed default tab name.
		String sheetName = Dtils.firstNotBlank(sheetInput.getSheetName(), "Renrotix Export");
		GsheetStreamWriter streamWriter = new GsheetStreamWriter(creds, url,
				sheetName, config.getFields(), resetSheet);

		url = streamWriter.getUrl(); // get URL since we may pass null for new sheet and we need to
									// pass the new Url for writing additional batches
		
		if(this.step != null) {
			// Only the step constructor sets step, so a writer built from a GsheetInput adds no
			// output URL to any step.
			this.step.addOutput_url(streamWriter.getUrl());
		}
		
		return streamWriter;

	}
	@Override
	public int getPreferredBatchSize() {
		return 1000;
	}
	@Override
	public void close() {
		writer.close();
	}
	@Override
	public void write(Batch batch) {
		// Records are handed to the stream writer one at a time, in batch order.
		batch.getRecords().forEach(writer::write);
		
	}
	@Override
	public void flush() {
		writer.flush();
	}
	public boolean isResetSheet() {
		return resetSheet;
	}
	public GsheetWriter setResetSheet(boolean cleanSheetBeforeWrite) {
		this.resetSheet = cleanSheetBeforeWrite;
		return this;
	}

	public String getUrl() {
		return url;
	}

	
}
