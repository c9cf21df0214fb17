/*
 * Picks and initialises a reader for a dataload step's input, choosing by the scheme of the step's
 * input URL. File paths get a text or Excel reader. Salesforce inputs get a DML, bulk or batch
 * reader, chosen by step type and read API. Google Sheets inputs get a sheet reader. Every reader
 * is given a fresh ReaderConfig carrying the run's dry-run flag before it is returned; file and
 * sheet readers also get the input fields taken from the step's mapping. The file and sheet paths
 * may also call step.addInput_url to record a resolved location on the step.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.DataReaderBase;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.csv.FileStepSource;
import com.raldefen.dataloader.dao.csv.TextFileReader;
import com.raldefen.dataloader.dao.excel.ExcelReader;
import com.raldefen.dataloader.dao.gsheet.GsheetReader;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.batch.SfdcBatchByIdsReader;
import com.raldefen.dataloader.dao.sfdc.batch.SfdcBatchReader;
import com.raldefen.dataloader.dao.sfdc.bulk.SfdcBulkReader;
import com.raldefen.dataloader.dao.sfdc.dml.SfdcDmlDeleteReader;
import com.raldefen.dataloader.dao.sfdc.dml.SfdcDmlPurgeReader;
import com.raldefen.dataloader.dao.sfdc.dml.SfdcDmlUndeleteReader;
import com.raldefen.dataloader.dao.sfdc.dml.SfdcDmlUpdateReader;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;
import com.raldefen.dataloader.model.DataloadState;
import com.raldefen.dataloader.utils.DataloaderUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataReaderBuilder {

	private static final Logger logger = LoggerFactory.getLogger(DataReaderBuilder.class);

	public DataReaderBuilder() {
	}

	/**
	 * Schemes are tested in the order file, Salesforce, Google Sheet, and the first match wins;
	 * any other scheme throws BusinessException, so a successful call never returns null.
	 */
	public DataReader build(DataloadState state, DataloadStep step, FormulaService formulaService) {
		DataReader dataReader = null;

		Url url = step.getInput().getUrlObj();
		if(url.isFile()) {
			dataReader = buildFileReader(state, step);
		} else if(url.isSfdc()) {
			dataReader = buildSfdcReader(state, step, formulaService);
		} else if(url.isGSheet()) {
			dataReader = buildGsheetReader(state, step);
		} else {
			throw new BusinessException("Unsupported url scheme " + step.getInput().getUrl());
		}
		return dataReader;
	}

	private DataReader buildGsheetReader(DataloadState state, DataloadStep step) {
		List<Field> fields = getInputFields(step);

		String fileCopy = step.getInput().getString("gsheet_save_copy_as");
		if(StringUtils.isNotBlank(fileCopy)) {
			String fileName = step.getInput().getVarHandler().replace(fileCopy);
			if(Dtils.isValidDir(fileName)) {
				fileName += "/" + step.getName() + "-gsheet-copy.csv";
			}
			// This check runs after the directory case, so a name built for a directory already
			// ends in .csv and is left unchanged.
			if(!fileName.endsWith(".csv")) {
				fileName = fileName + ".csv";
			}
			step.addInput_url("file://" + fileName);
		}
		GsheetReader reader = new GsheetReader(state, step);
		reader.initReader(createReaderConfig(state).setFields(fields));
		return reader;
	}

	protected DataReader buildDbReader(DataloadState state, DataloadStep step) {
		return null;
	}

	/**
	 * The step input must be an SfdcStepSource, or the cast throws ClassCastException. The data
	 * source is fetched and set back on the step source before any reader is built. Step type is
	 * checked before the read API, so a sql_update step still gets the DML update reader even when
	 * its read API is bulk. The bulk reader is used for export_bulk_results or a bulk read API and
	 * receives the step's bulk job id. Otherwise a batch reader with an attachments handler rooted
	 * at the run directory is used: the by-ids variant when the source has an input file, the
	 * plain one when it does not.
	 */
	protected DataReader buildSfdcReader(DataloadState state, DataloadStep step,
			FormulaService formulaService) {
		SfdcStepSource stepSource = (SfdcStepSource) step.getInput();
		DataReader reader = null;
		SfdcDataSource datasource = stepSource.getSfdcDataSource();
		stepSource.setDatasource(datasource);

		if(step.getType() == DataloadType.sql_delete
				|| step.getType() == DataloadType.sql_delete_hard) {
			reader = new SfdcDmlDeleteReader(state.getMinitor(), step, stepSource);
		} else if(step.getType() == DataloadType.sql_undelete) {
			reader = new SfdcDmlUndeleteReader(state.getMinitor(), step, stepSource);
		} else if(step.getType() == DataloadType.sql_purge) {
			reader = new SfdcDmlPurgeReader(state.getMinitor(), step, stepSource);
		} else if(step.getType() == DataloadType.sql_update) {
			reader = new SfdcDmlUpdateReader(state.getMinitor(), step, stepSource, formulaService);
		} else if(step.getType() == DataloadType.export_bulk_results
				|| stepSource.getReadApi_type() == SfdcApiType.bulk) {
			reader = new SfdcBulkReader(state.getMinitor(), stepSource, step.getType(),
					stepSource.getBulk_job_id());
		} else {
			if(stepSource.hasInputFile()) {

				reader = new SfdcBatchByIdsReader(step, stepSource, step.getType(),
						AttachmentsHandler.build(state.getDataloadRun().getRunDir(), step, stepSource,
								formulaService));
			} else {
				reader = new SfdcBatchReader(stepSource, step.getType(),
						AttachmentsHandler.build(state.getDataloadRun().getRunDir(), step, stepSource,
								formulaService));
			}
		}
		// Salesforce readers get only the dry-run flag here; unlike file and sheet readers, no
		// field list is set.
		reader.initReader(createReaderConfig(state));
		return reader;
	}

	/**
	 * A new config is made for each reader. It holds only the dry-run flag, and callers add fields
	 * through setFields.
	 */
	private ReaderConfig createReaderConfig(DataloadState state) {
		return new ReaderConfig().setDryRun(state.getDataloadRun().isDry_run());
	}

	public DataReader buildFileReader(DataloadState state, DataloadStep step) {
		DataReaderBase reader = createTextReader(step);
		reader.initReader(createReaderConfig(state).setFields(getInputFields(step)));
		return reader;
	}

	/**
	 * The path comes from the step's input URL, and a missing file throws BusinessException.
	 * file_format defaults to "auto", which means the format is detected from the file name;
	 * FileFormat.valueOf throws IllegalArgumentException for a name that is not in the enum. Excel
	 * needs a non-blank excel_sheet_name. Every other format goes to TextFileReader with the
	 * file_delimiter setting.
	 */
	public DataReaderBase createTextReader(DataloadStep step) {
		FileStepSource input = (FileStepSource) step.getInput();
		File file = new File(input.getUrlObj().getPath());
		if(!file.exists()) {
			throw new BusinessException("File [" + file.getAbsolutePath() + "] not found to read");
		}
		// The absolute path is recorded on the step before the format and sheet checks, so it is
		// already set even if the Excel sheet check throws.
		step.addInput_url(file.getAbsolutePath());
		FileFormat format = FileFormat.valueOf(input.getString("file_format", "auto"));
		if(format == FileFormat.auto) {
			format = FileFormat.detectFileFormat(file.getName());
		}

		if(format == FileFormat.excel) {
			String sheetName = step.getInput().getString("excel_sheet_name");
			if(Dtils.isBlank(sheetName)) {
				throw new BusinessException(
						"Excel Sheet name cannot be blank while reading input file " + file.getAbsolutePath()
								+ " for step " + step.getName()
								+ ". Specify the Sheet Name in Dataload dialog and try again");
			}
			return new ExcelReader(file, input);
		}
		return new TextFileReader(format, input.getString("file_delimiter"), file);
	}

	/**
	 * Entries with a blank input field are skipped. The fields pass through a Set first, so
	 * duplicates as judged by Field.equals are dropped, and the list's order follows the set
	 * rather than the mapping.
	 */
	private List<Field> getInputFields(DataloadStep step) {
		List<Field> fields = Lists.newArrayList(step.getMapping().getEntries().stream()
				.filter(entry -> StringUtils.isNotBlank(entry.getInput_field())).map(this::createField)
				.collect(Collectors.toSet()));
		return fields;
	}

	/**
	 * The field name is lowercased, its type is converted from the entry's Salesforce input type,
	 * and its formats are parsed from the entry's input formats.
	 */
	private Field createField(DataloadMappingEntry entry) {
		return new Field(entry.getInput_field().toLowerCase(),
				SfdcFieldType.toDataFieldType(entry.getInput_type()))
						.setFormats(DataloaderUtils.getFieldFormats(entry.getInput_formats()));
	}
}
