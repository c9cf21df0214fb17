/*
 * Builds the Excel schema report for a set of objects on one connection. generate resolves the
 * output file and loads object details in parallel. It then writes sheets in a fixed order
 * (Overview, Objects, Fields and, when enabled, Picklist Values) before saving and closing the
 * workbook. The options decide which columns appear, whether fields and picklist values share one
 * sheet or get one sheet per object, and which categories of field are kept. Sheet headers and
 * record keys are both column labels, so the two must stay in step when columns change.
 */
package com.raldefen.renrotix.internal.schemareport;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.excel.ExcelFile;
import com.raldefen.common.excel.ExcelSheet;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SchemaMetadataService;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.schemareport.model.SchemaReportExcelOptions;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SchemaReportExcelGenerator {

	/**
	 * Shared single instance; the private constructor keeps callers on it.
	 */
	public static SchemaReportExcelGenerator instance = new SchemaReportExcelGenerator();

	private SchemaReportExcelGenerator() {
	}

	public File generate(Connection conn, List<String> sobjects, String file, SchemaReportExcelOptions options,
			IProgressMonitor monitor) {
		// Cancellation is checked here, before any file is touched; null tells the caller that
		// nothing was written.
		if (monitor.isCanceled()) {
			return null;
		}

		// The username supplies the default file name when the path is a directory.
		File outputFile = getOutputFile(file, conn.getSession().getUsername());
		List<SobjectDetails> objects = getObjectDetails(conn, sobjects, options, monitor);

		ExcelFile excel = new ExcelFile(outputFile);
		try {
			addOverview(excel, conn);
			addObjects(conn, excel, objects, options);
			addFields(conn, excel, objects, options);
			addPicklistValues(conn, excel, objects, options);

			excel.save();
		} finally {
			// close runs even when writing throws, while save is reached only when every sheet was
			// written.
			excel.close();
		}

		return outputFile;
	}

	private void addPicklistValues(Connection conn, ExcelFile excel, List<SobjectDetails> objects,
			SchemaReportExcelOptions options) {
		if (!options.isIncludePicklistValues())
			return;

		// These names are the keys getPicklistRecords sets on each record.
		List<Field> fields = Dtils.listOf(new Field("Field"), new Field("Label"), new Field("Value"), new Field("Active"), new Field("Default"));

		if (options.isSinglePicklistValuesSheet()) {
			// The Object column is added only for the shared sheet, where rows from many objects
			// are mixed.
			fields.add(0, new Field("Object"));
			writePicklistValues(excel, fields, objects, "Picklist Values");
		} else {
			// One sheet per object, named like "Account Picklist Values".
			objects.forEach(obj -> writePicklistValues(excel, fields, Dtils.listOf(obj), obj.getName() + " Picklist Values"));
		}
	}

	private void writePicklistValues(ExcelFile excel, List<Field> fields, List<SobjectDetails> objects,
			String sheetName) {
		ExcelSheet sheet = excel.getOrCreateSheet(sheetName);
		sheet.addFields(fields);
		List<Record> records = new ArrayList<Record>();
		objects.forEach(obj -> records.addAll(getPicklistRecords(obj)));
		records.forEach(sheet::write);
		sheet.autoSizeColumns();
	}

	private List<Record> getPicklistRecords(SobjectDetails obj) {
		List<Record> records = new ArrayList<Record>();
		// Only picklist-based fields contribute, and each picklist value becomes one row, so a
		// field with 3 values yields 3 rows.
		obj.getFields().stream().filter(fld -> fld.isTypePicklistBased())
				.forEach(fld -> fld.getPicklistValues().forEach(pk -> 
				records
					.add(new Record()
						.set("Object", obj.getName())
						.set("Field", fld.getName())
						.set("Label", pk.getLabel())
						.set("Value", pk.getValue())
						.set("Default", pk.isDefaultValue())
						.set("Active", pk.isActive()))));
		return records;
	}

	private void addFields(Connection conn, ExcelFile excel, List<SobjectDetails> objects,
			SchemaReportExcelOptions options) {
		List<Field> fieldColumns = SchemaMetadataService.instance.getFieldColumns();
		List<Field> columns;
		// Keeps the service's column order and drops columns whose names were not chosen; an empty
		// choice means all columns.
		if (!options.getFieldColumns().isEmpty()) {
			columns = fieldColumns.stream().filter(col -> options.getFieldColumns().contains(col.getName())).collect(Collectors.toList());
		} else {
			columns = Dtils.listOf(fieldColumns);
		}
		
		if (options.isSingleFieldsSheet()) {
			ExcelSheet sheet = excel.getOrCreateSheet("Fields");
			// Prepends an Object column whose label matches the key getFieldRecords writes, so
			// rows from different objects can be told apart.
			columns.add(0, new Field("object").setLabel("Object"));
			// Headers are made from labels, matching the label keys the records are written under.
			sheet.addFields(columns.stream().map(fld -> new Field(fld.getLabel())).collect(Collectors.toList()));
			List<Record> fieldRecords = new ArrayList<Record>();
			objects.forEach(
					obj -> fieldRecords.addAll(getFieldRecords(conn.getOrgNamespace(), obj, columns, options)));
			fieldRecords.forEach(sheet::write);
			resizeFieldsCols(sheet, columns);
		} else {
			objects.forEach(obj -> {
				ExcelSheet sheet = excel.getOrCreateSheet(obj.getName() + " Fields");
				sheet.addFields(columns.stream().map(fld -> new Field(fld.getLabel())).collect(Collectors.toList()));
				getFieldRecords(conn.getOrgNamespace(), obj, columns, options).forEach(sheet::write);
				resizeFieldsCols(sheet, columns);
			});
		}
	}

	private void resizeFieldsCols(ExcelSheet sheet, List<Field> columns) {
		sheet.autoSizeColumns();
		// An explicit width from a column definition overrides the auto size for that column;
		// columns without a positive width keep the auto width.
		columns.stream().filter(fld -> fld.getWidth() != null && fld.getWidth() > 0)
			.forEach(fld -> sheet.setColumnWidth(fld.getLabel(), fld.getWidth()));
	}

	private List<Record> getFieldRecords(String orgNamespace, SobjectDetails obj, List<Field> columns,
			SchemaReportExcelOptions options) {
		List<Record> records = new ArrayList<Record>();
		// Fields are sorted by name, so rows appear alphabetically within each object.
		obj.getFields().stream().sorted(TypeUtils.compare(v -> v.getName()))
		.filter(fld -> isIncludeField(orgNamespace, fld, options))
		.forEach(fld -> {
			Record record = new Record();
			Map<Field, Object> values = SchemaMetadataService.instance.getFieldProps(fld);
			columns.forEach(col -> record.set(col.getLabel(), values.get(col)));
			// Set after the column loop, so the object name wins over anything the loop wrote
			// under the Object label.
			record.set("Object", obj.getName());
			records.add(record);
		});
		return records;
	}

	private boolean isIncludeField(String orgNamespace, SobjectField fld, SchemaReportExcelOptions options) {
		// Order matters. A system field is judged only by the system option, a custom field from a
		// namespace not local to the org only by the managed-package option, and other custom
		// fields by the custom option; everything else falls to the standard option. For example,
		// a packaged custom field is excluded when managed is unchecked, even if custom is
		// checked.
		if(fld.isSystemField()) {
			return options.isIncludeSystemFields();
		} else if(fld.isCustom() && !MetadataUtils.isOrgLocal(orgNamespace, fld.getNamespace())){
			return options.isIncludeNonLocalOrgFields();
		} else if(fld.isCustom()) {
			return options.isIncludeCustomFields();
		} else {
			return options.isIncludeStandardFields();
		}
	}

	private void addObjects(Connection conn, ExcelFile excel, List<SobjectDetails> objects,
			SchemaReportExcelOptions options) {
		ExcelSheet sheet = excel.getOrCreateSheet("Objects");
		List<Field> objectColumns = SchemaMetadataService.instance.getObjectColumns();
		List<Field> columns;
		if (!options.getObjectColumns().isEmpty()) {
			columns = objectColumns.stream().filter(col -> options.getObjectColumns().contains(col.getName())).collect(Collectors.toList());
		} else {
			columns = objectColumns;
		}
		sheet.addFields(columns.stream().map(fld -> new Field(fld.getLabel())).collect(Collectors.toList()));
		// One row per object, sorted by name, with values drawn from both the object's summary and
		// its details.
		objects.stream().sorted(TypeUtils.compare(v -> v.getName())).forEach(obj -> {
			Record record = new Record();
			Map<Field, Object> values = SchemaMetadataService.instance.getObjectProps(conn.getSobjectSummary(obj.getName()), obj);
			columns.forEach(col -> record.set(col.getLabel(), values.get(col)));
			sheet.write(record);
		});
		sheet.autoSizeColumns();
	}

	private void addOverview(ExcelFile excel, Connection conn) {
		ExcelSheet sheet = excel.getOrCreateSheet("Overview");
		sheet.addFields(Dtils.listOf(new Field("Org"), new Field("Username"), new Field("Generated By"),
				new Field("Generated At")));
		sheet.write(new Record()
				.set("Org", conn.getOrgInfo().getName())
				.set("Username", conn.getSession().getUsername()).set("Generated By", "Renrotix App")
				.set("Generated At", Utils.formatDateTimeForDisplay(ZonedDateTime.now())));
		sheet.autoSizeColumns();
	}

	private List<SobjectDetails> getObjectDetails(Connection conn, List<String> sobjects,
			SchemaReportExcelOptions options, IProgressMonitor monitor) {
		// With refresh on, reloads the object summary list from the server first, so the validity
		// checks and summaries below use current data.
		if (options.isRefreshDetails())
			conn.getSobjects(true);//fetch fresh copy of sobjects summary from server
		
		conn.refreshRecordCounts(false, monitor);
		// filled from several executor threads
		List<SobjectDetails> objDetails = Collections.synchronizedList(new ArrayList<SobjectDetails>());
		ParallelExecutor executor = new ParallelExecutor("Fetch Object Details...", conn.getThreads());
		
		sobjects.forEach(sobj -> {
			// Names the connection does not recognise are skipped without error.
			if (conn.isValidSobject(sobj))
				executor.submit(() -> {
					monitor.subTask("Fetching " + sobj + " Object details...");
					try {
						SobjectDetails sobjDetails = conn.getSobject(sobj, options.isRefreshDetails(), true);
						// Null details and "not found" errors are dropped, so the report can
						// contain fewer objects than were selected.
						if (sobjDetails != null)
							objDetails.add(sobjDetails);
					} catch (Exception e) {
						//if "not found" - then silently ignore
						if(e.getMessage() != null && e.getMessage().toLowerCase().contains("not found")) {
							//ignore and continue
						} else {
							// Any other error is rethrown from the task.
							throw e;
						}
					}
				});
		});
		// Waits for every submitted fetch before the list is read.
		executor.await();
		// Threads finish in any order, so the list is sorted by name to give a stable order.
		objDetails.sort(TypeUtils.compare(v -> v.getName()));
		return objDetails;
	}

	/**
	 * A directory gets the default name schema-report-<username>.xlsx. Anything else is treated as
	 * a file name: .xlsx is appended, compared case-insensitively, when missing ("out" becomes
	 * "out.xlsx", "Out.XLSX" stays). An existing file is then deleted, and missing parent
	 * directories are created.
	 */
	private File getOutputFile(String file, String email) {
		if (Dtils.isValidDir(file)) {
			return new File(file, "schema-report-" + email + ".xlsx");
		} else { // this is file name
			if (!file.toLowerCase().endsWith(".xlsx"))
				file = file + ".xlsx";

			File output = new File(file);
			if (output.exists())
				Utils.deleteFile(output);

			if (output.getParentFile() != null && !output.getParentFile().exists()) {
				boolean mkdirs = output.getParentFile().mkdirs();
				if (!mkdirs) {
					// Fails before any sheet is built when the target directory cannot be created.
					throw new RuntimeException("Could not create directory to save file " + output.getAbsolutePath());
				}
			}
			return output;
		}
	}
}
