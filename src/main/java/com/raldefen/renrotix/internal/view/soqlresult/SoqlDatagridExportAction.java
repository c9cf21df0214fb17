/*
 * Exports a query result set, or a selection of its records, as CSV, TSV or an xlsx workbook,
 * either to a file picked in a save dialog or to the clipboard. run dispatches on the target
 * string. File export chooses its writer by the chosen file's extension, while text output chooses
 * CSV or TSV by the format field. Both writers take their column headers from getOutputFields and
 * read each cell by the response field name at the same column index, turning nested result sets
 * into their record counts.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.excel.ExcelStreamWriter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.univocity.parsers.common.AbstractWriter;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Action;

public class SoqlDatagridExportAction extends Action {
	private SfdcRecordSet records;
	private String format;
	private String target;
	private String file;
	private List<SfdcRecord> selectedRecords;
	private String exportTitle;
	/**
	 * Only the xlsx path reads this; text files opened through FileWriter are overwritten whatever
	 * its value.
	 */
	private boolean append;

	public SoqlDatagridExportAction(Connection conn, String exportTitle, String label, SfdcRecordSet records,
			List<SfdcRecord> selectedRecords, String format, String target, boolean append) {
		super(label);

		this.exportTitle = exportTitle;
		this.records = records;
		this.selectedRecords = selectedRecords;
		this.format = format;
		this.target = target;
		this.append = append;
	}

	@Override
	public void run() {
		// "file" and "clipboard" are matched case-insensitively; any other target does nothing.
		if (isFile()) {
			writeToFile();
			// file is set only after the save dialog returns a non-blank path, so a cancelled
			// dialog adds nothing to the recent list.
			if (Dtils.isNotBlank(file)) {
				RecentFilesService.INSTANCE.addToRecentFiles(file);
			}
		}

		if ("clipboard".equalsIgnoreCase(target)) {
			writeToClipboard();
		}
	}

	private boolean isFile() {
		return "file".equalsIgnoreCase(target);
	}

	private void writeToFile() {
		try {
			// The suggested name is exportTitle plus the format as extension when the result
			// carries an sobject, else "export", e.g. format csv gives export.csv.
			String file = Utils.openFileSaveDialog(
					(records != null && records.getSobject() != null ? exportTitle : "export") + "." + format, format);

			if (Dtils.isBlank(file)) {
				return;
			}
			this.file = file;

			// The chosen extension, not the format field, decides xlsx; any other extension is
			// written as CSV or TSV according to format.
			if (StringUtils.endsWithIgnoreCase(FilenameUtils.getExtension(file), "xlsx")) {
				writeToExcel(file);
			} else {
				try (FileWriter fw = new FileWriter(file)) {
					writeToTarget(fw);
					fw.flush();
				}
			}
			File fileObj = new File(file);
			ActionsManager.instance.showFileGeneratedDialog(fileObj, "Soql Results Exported",
					"Soql Results exported to file at " + fileObj.getAbsolutePath());

		} catch (IOException e) {
			throw SysEx.handle(e);
		}
	}

	private void writeToExcel(String file) {
		File fileObj = new File(file);
		// Without append an existing workbook is removed first so the writer starts a fresh file;
		// with append the file is left in place for ExcelStreamWriter.
		if (!append && fileObj.exists()) {
			fileObj.delete();
		}

		List<String> outputFields = getOutputFields();

		ExcelStreamWriter writer = new ExcelStreamWriter(fileObj, exportTitle,
				outputFields.stream().map(Field::new).collect(Collectors.toList()), null);

		// Takes the selection passed in, falling back to the full record list through
		// Dtils.firstNotNull.
		List<SfdcRecord> recordsToWrite = Dtils
				.firstNotNull(selectedRecords, records.getRecords());

		for (int i = 0; i < recordsToWrite.size(); i++) {
			Record record = new Record();
			for (int j = 0; j < outputFields.size(); j++) {
				// Response names and output fields are paired by position, so column j reads the
				// response field at index j.
				String soqlRespField = records.getFieldSoqlResponseNames().get(j);
				String outputField = outputFields.get(j);

				Object value = records.getValue(recordsToWrite.get(i), soqlRespField);
				// A nested result set is written as its record count, e.g. a child query holding
				// three records gives 3.
				if (value instanceof SfdcRecordSet) {
					record.set(outputField, ((SfdcRecordSet) value).getRecords().size());
				} else {
					record.set(outputField, value);
				}
			}

			writer.write(record);
		}
		writer.save();
		writer.close();
	}

	private void writeToClipboard() {
		try {
			// The text is built in memory first so the clipboard receives the whole export as one
			// string.
			StringWriter sw = new StringWriter();
			writeToTarget(sw);

			Utils.copyToClipboard(sw.toString());

			sw.close();
		} catch (IOException e) {
			throw SysEx.handle(e);
		}
	}

	private void writeToTarget(Writer fw) {
		// Only "tsv", in any case, selects tab-separated output; every other format falls back to
		// CSV.
		AbstractWriter<?> writer = "tsv".equalsIgnoreCase(format) ? new TsvWriter(fw, new TsvWriterSettings())
				: new CsvWriter(fw, new CsvWriterSettings());

		List<String> outputFields = getOutputFields();
		writer.writeHeaders(outputFields);

		List<SfdcRecord> recordsToWrite = Dtils
				.firstNotNull(selectedRecords, records.getRecords());
		for (int i = 0; i < recordsToWrite.size(); i++) {
			// Each row is a map keyed by header name, which the univocity writer lines up against
			// the headers written above.
			Map<String, Object> csvRow = new HashMap<>();
			for (int j = 0; j < outputFields.size(); j++) {
				String soqlRespField = records.getFieldSoqlResponseNames().get(j);
				String outputField = outputFields.get(j);

				Object value = records.getValue(recordsToWrite.get(i), soqlRespField);
				if (value instanceof SfdcRecordSet) {
					csvRow.put(outputField, ((SfdcRecordSet) value).getRecords().size());
				} else {
					csvRow.put(outputField, value);
				}
			}

			writer.writeRow(csvRow);
		}
	}

	/**
	 * Builds one header per query field, in query order.
	 */
	private List<String> getOutputFields() {

		List<String> queryFields = records.getFields().stream().map(field -> field.getName()).collect(Collectors.toList());

		List<String> outputFields = new ArrayList<>();
		for (int j = 0; j < queryFields.size(); j++) {
			String soqlRespField = records.getFieldSoqlResponseNames().get(j);

			String outputField = soqlRespField;
			// Aggregate columns come back with generated names starting with "expr", so the query
			// field name at the same index is used instead.
			if (soqlRespField.startsWith("expr")) { // because aggregates
				outputField = queryFields.get(j);
			}

			// When the sobject describes a field of that name, the field's own name replaces the
			// output name.
			if (records.getSobject() != null && records.getSobject().getField(outputField) != null) {
				outputField = records.getSobject().getField(outputField).getName();
			}

			outputFields.add(outputField);
		}
		return outputFields;
	}
}
