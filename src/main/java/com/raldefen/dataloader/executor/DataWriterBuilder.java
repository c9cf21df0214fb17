/*
 * Picks and configures the DataWriter for one load step. build checks the step type first: DML
 * steps go to Salesforce writers. Other steps are routed by the output URL scheme to a file,
 * Salesforce or Google Sheets writer, and any other scheme raises a BusinessException. Bulk,
 * batch, file and sheet writers are initialised with a WriterConfig holding the output fields from
 * initOutputFields, the mapping and the run's dry-run flag, while DML and bulk-abort writers get
 * only the dry-run flag. File writers report every file they create back to the step's output
 * URLs, and getOutputFile derives the file path.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.csv.FileStepSource;
import com.raldefen.dataloader.dao.csv.TextFileWriter;
import com.raldefen.dataloader.dao.excel.ExcelWriter;
import com.raldefen.dataloader.dao.gsheet.GsheetWriter;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.batch.SfdcBatchWriter;
import com.raldefen.dataloader.dao.sfdc.bulk.SfdcBulkAbortWriter;
import com.raldefen.dataloader.dao.sfdc.bulk.SfdcBulkWriter;
import com.raldefen.dataloader.dao.sfdc.dml.SfdcDmlDeleteUndeletePurgeWriter;
import com.raldefen.dataloader.dao.sfdc.dml.SfdcDmlUpdateWriter;
import com.raldefen.dataloader.model.DataloadState;
import com.raldefen.dataloader.utils.DataloaderUtils;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DataWriterBuilder {

	public DataWriter build(DataloadState state, DataloadStep step, DataReader reader, DataloadMapping mapping,
			FormulaService formulaService) {

		DataWriter dataWriter = null;

		// The DML test comes before any URL check, so a DML step never reaches the file or sheet
		// branches, whatever its output URL says.
		if (step.getType().isDml()) {
			dataWriter = buildSfdcWriter(state, step, reader, mapping, formulaService);
		} else {
			Url url = step.getOutput().getUrlObj();
			if (url.isFile()) {
				dataWriter = buildFileWriter(state, step, reader, mapping);
			} else if (url.isSfdc()) {
				dataWriter = buildSfdcWriter(state, step, reader, mapping, formulaService);
			} else if(url.isGSheet()) {
				dataWriter = buildGsheetWriter(state, step, reader, mapping);
			} else{
				throw new BusinessException("Unsupported url scheme " + step.getOutput().getUrl());
			} 
		}

		return dataWriter;
	}

	private DataWriter buildGsheetWriter(DataloadState state, DataloadStep step, DataReader reader,
			DataloadMapping mapping) {
		GsheetWriter writer = new GsheetWriter(state, step);
		writer.initWriter(createWriterConfig(state, reader, mapping));
		return writer;
	}

	private WriterConfig createWriterConfig(DataloadState state, DataReader reader, DataloadMapping mapping) {
		return new WriterConfig().setFields(this.initOutputFields(reader, mapping)).setMapping(mapping).setDryRun(state
				.getDataloadRun().isDry_run());
	}

	protected DataWriter buildSfdcWriter(DataloadState state, DataloadStep step, DataReader reader,
			DataloadMapping mapping, FormulaService formulaService) {

		DataWriter writer = null;
		DataloadType type = step.getType();
		if (type.isDmlUpdate()) {
			// Update writers read their target records from the step input, so a DML update step
			// must have an SfdcStepSource input or this cast fails.
			writer = new SfdcDmlUpdateWriter(state.getMinitor(), step, (SfdcStepSource) step.getInput(), formulaService);
			writer.initWriter(new WriterConfig().setDryRun(state.getDataloadRun().isDry_run()));
			
		} else if (type.isDmlDeleteType() || type.isDmlPurge() || type.isDmlUndelete() ) {
			writer = new SfdcDmlDeleteUndeletePurgeWriter(state.getMinitor(), step, (SfdcStepSource) step.getInput());
			writer.initWriter(new WriterConfig().setDryRun(state.getDataloadRun().isDry_run()));
		} else if(type.isAbortBulkJobsV1()) {
			// The bulk-abort writer is driven by the step output, not the input, and, like the DML
			// writers, gets no field list.
			writer = new SfdcBulkAbortWriter(state.getMinitor(), (SfdcStepSource) step.getOutput(), type);
			writer.initWriter(new WriterConfig().setDryRun(state.getDataloadRun().isDry_run()));
		} else {
			SfdcStepSource output = (SfdcStepSource) step.getOutput();

			// Only the bulk write API selects SfdcBulkWriter; any other API type, including an
			// unset one, falls through to the batch writer with an attachments handler rooted in
			// the run directory.
			if (output.getWriteApi_type() == SfdcApiType.bulk) {
				writer = new SfdcBulkWriter(state.getMinitor(), output, type);
			} else {
				writer = new SfdcBatchWriter(output, type,
						AttachmentsHandler.build(state.getDataloadRun().getRunDir(), step, output, formulaService));
			}
			// Bulk and batch writers are the only Salesforce writers that receive the mapped
			// output fields.
			writer.initWriter(createWriterConfig(state, reader, mapping));
		}

		return writer;
	}

	protected DataWriter buildFileWriter(DataloadState state, DataloadStep step, DataReader reader,
			DataloadMapping mapping) {

		FileStepSource output = (FileStepSource) step.getOutput();

		DataWriter dataWriter = null;

		// Defaults to "csv". "excel" is matched case-insensitively, but any other value goes
		// through FileFormat.valueOf, which is case-sensitive and throws IllegalArgumentException
		// for an unknown name.
		String format = output.getString("file_format", "csv");

		if (format.equalsIgnoreCase("excel")) {
			ExcelWriter excelWriter = new ExcelWriter(getOutputFile(state, step, ".xlsx"), output);
			// Each file the writer creates is added to the step's output URLs, so a later step or
			// the run record can find it.
			excelWriter.setFileCreationCallback(newFile -> step.addOutput_url(newFile.getAbsolutePath()));
			dataWriter = excelWriter;
		} else {
			FileFormat fileFormat = FileFormat.valueOf(format);
			// The extension comes from the enum name, so format "csv" asks getOutputFile for a
			// ".csv" path.
			TextFileWriter writer = new TextFileWriter(fileFormat, output.getString("file_delimiter"),
					getOutputFile(state, step, "." + fileFormat.name()));

			writer.setDebug(state.getOptions().isDebug());
			// With split files on, one step can produce several files, and the callback records
			// each of them.
			writer.setSplitFile(output.isSplitFile());
			writer.setSplitFileMaxRecords(output.getSplitFileMaxRecords());
			writer.setFileCreationCallback(file -> step.addOutput_url(file.getAbsolutePath()));
			dataWriter = writer;
		}
		// Runs only after all setters above, so initialisation sees the final split, debug and
		// callback settings.
		dataWriter.initWriter(createWriterConfig(state, reader, mapping));
		return dataWriter;
	}

	/**
	 * For an S3 input, a path already ending in extn (case-sensitive) is used as is. A non-Salesforce
	 * input names the file "sobject". A blank path gives an untimed name next to the run file. An
	 * existing directory gets a timestamped name inside it, and an existing file is reused.
	 * Example: step "Load Accounts", sobject Account, ".csv" gives
	 * "dataload-run-output-Load_Accounts-Account.csv".
	 */
	protected File getOutputFile(DataloadState state, DataloadStep step, String extn) {
		String outputFile = step.getOutput().getUrlObj().getPath();

		// Only S3 inputs take this shortcut, and the match is case-sensitive, unlike the
		// ignore-case check used further down.
		if (step.getInput().isS3() && outputFile.endsWith(extn)) {
			return new File(outputFile);
		}

		String sobject = step.getInput() instanceof SfdcStepSource ? ((SfdcStepSource) step.getInput()).getSobject() : null;

		String prefix = "dataload-run-output-" + this.getStepNameForFile(step) + "-"
				+ Dtils.firstNotBlank(sobject, "sobject");

		String fileNameWithoutTime = prefix + extn;
		// The timestamp comes from the current time, so repeated calls into the same directory
		// give different file names.
		String fileNameWithTime = prefix + "-" + DataloaderUtils.PATH_DATETIME_FORMATTER.format(ZonedDateTime.now())
				+ extn;

		if (StringUtils.isBlank(outputFile)) {
			// With a blank path the untimed name is used, so reruns target the same file beside
			// the run file.
			return new File(state.getDataloadRunFile().getParent(), fileNameWithoutTime);
		}

		File file = new File(outputFile);
		if (file.exists()) {
			if (file.isDirectory()) {
				return new File(file, fileNameWithTime);
			} else {
				return file;
			}
		} else { // If the file doesn't exist, check if this the name of the
					// file or directory.
			outputFile = DataloaderUtils.replacePathVars(outputFile);
			// Path variables are replaced only for paths that don't exist yet. Here "out/Data.CSV"
			// with ".csv" counts as a file, while "out/reports" counts as a directory.
			if (StringUtils.endsWithIgnoreCase(outputFile, extn)) {
				return new File(outputFile);
			} else {
				// It is a directory, but doesn't exist.
				return new File(new File(outputFile), fileNameWithTime);
			}
		}
	}

	private String getStepNameForFile(DataloadStep step) {
		// Characters other than ASCII letters, digits and "_" become "_", so "Load Accounts" gives
		// "Load_Accounts".
		String name = StringUtils.replaceAll(step.getName(), "[^0-9A-Za-z_]", "_");
		name = StringUtils.replaceAll(name, "__", "_");
		return name;
	}

	protected List<Field> initOutputFields(DataReader reader, DataloadMapping mapping) {

		List<Field> fields = null;
		// With no mapping entries, the reader's fields, from Salesforce or the input source, are
		// written unchanged.
		if (mapping == null || mapping.getEntries().isEmpty()) {
			fields = reader.getFields(); // reader maybe SFDC reader or input
											// reader.
		} else {
			// Collectors.toMap throws IllegalStateException if the reader reports two fields with
			// the same name.
			Map<String, Field> readerFieldsByName = reader.getFields().stream()
					.collect(Collectors.toMap(field -> field.getName(), field -> field));

			// Entries with a blank output field are dropped, so they read input but write no
			// column.
			fields = mapping.getEntries().stream().filter(entry -> StringUtils.isNotBlank(entry.getOutput_field()))
					.map(entry -> {
						Field outputField = new Field( // Reading
														// from
														// input,
														// output
														// name
														// can
														// be
														// same
														// as
														// input.
								entry.getOutput_field(),
								entry.getOutput_type() == null ? null
										: SfdcFieldType.toDataFieldType(entry.getOutput_type()))
								.setFormats(DataloaderUtils.getFieldFormats(entry.getOutput_formats()));

						// An explicit output type in the mapping always wins. Otherwise the reader
						// field's type is copied only when the input field exists and the entry
						// has neither a default nor a transform formula, so formula outputs keep a
						// null type here.
						if (outputField.getType() == null) {
							Field readerField = readerFieldsByName.get(entry.getInput_field());
							if (readerField != null && StringUtils.isBlank(entry.getDefault_formula())
									&& StringUtils.isBlank(entry.getTransform_formula())) {
								outputField.setType(readerField.getType());
							}
						}
						return outputField;
					}).collect(Collectors.toList());
		}
		// Every field, mapped or not, has its type passed through Dtils.firstNotNull before the
		// list is returned.
		return fields.stream().map(field -> field.setType(Dtils.firstNotNull(field.getType())))
				.collect(Collectors.toList());
	}

}
