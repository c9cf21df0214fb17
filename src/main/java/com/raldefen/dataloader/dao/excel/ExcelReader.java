package com.raldefen.dataloader.dao.excel;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.excel.ExcelStreamReader;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.type.TypeRegistry;
import com.raldefen.dataloader.dao.DataReaderBase;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.csv.FileStepSource;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.executor.RunMonitor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the sheet excel_sheet_name of an Excel file whose first row is the header. Like the text
 * reader, columns named by the reader config are converted to the configured types; other columns
 * keep their text.
 */
public class ExcelReader extends DataReaderBase {
	private static final int PREFERRED_BATCH_SIZE = 5000;

	private final File file;
	private final FileStepSource input;
	private final TypeRegistry typeReg = TypeRegistry.INSTANCE;
	private List<Field> fields;
	private List<Record> records;
	private int nextIndex;

	public ExcelReader(File file, FileStepSource input) {
		this.file = file;
		this.input = input;
	}

	/**
	 * The workbook is loaded in full anyway, so all rows are read here and the file is closed.
	 */
	@Override
	public void initReader(ReaderConfig config) {
		if (!file.exists()) {
			throw new BusinessException("File [" + file + "] does not exists");
		}
		ExcelStreamReader reader = new ExcelStreamReader(file, input.getExcelSheetName(), null);
		try {
			fields = reader.getFields();
			records = reader.read(Integer.MAX_VALUE);
		} finally {
			reader.close();
		}
		Map<String, Field> configFields = new HashMap<>();
		config.getFields().forEach(field -> configFields.put(field.getName().toLowerCase(), field));
		records.forEach(rec -> convertValues(rec, configFields));
		nextIndex = 0;
	}

	/**
	 * Record keys ignore case, so the converted value replaces the text under the config name.
	 */
	private void convertValues(Record rec, Map<String, Field> configFields) {
		for (Field column : fields) {
			Field field = configFields.get(column.getName().toLowerCase());
			if (field == null) {
				continue;
			}
			try {
				rec.set(field.getName(), convertValue(field, (String) rec.get(column.getName())));
			} catch (Throwable e) {
				rec.addError("Error converting value of field [" + field.getName() + "]. Error [" + e.getMessage() + "]");
			}
		}
	}

	/**
	 * Base64 values (file names) and types the registry cannot convert stay text.
	 */
	private Object convertValue(Field field, String value) {
		if (value == null || field.getType() == null) {
			return value == null ? null : value.trim();
		}
		SfdcFieldType type = SfdcFieldType.of(field.getType());
		if (field.getType().isBase64() || !typeReg.isSupported(type)) {
			return value;
		}
		return typeReg.toType(type, value, field.getFormats());
	}

	@Override
	public Batch read(int batchSize, RunMonitor monitor) {
		int end = Math.min(records.size(), nextIndex + batchSize);
		Batch batch = new Batch().addAll(records.subList(nextIndex, end));
		nextIndex = end;
		return batch;
	}

	@Override
	public int getTotalRecords() {
		return records == null ? -1 : records.size();
	}

	@Override
	public List<Field> getFields() {
		return fields;
	}

	@Override
	public int getPreferredBatchSize() {
		return PREFERRED_BATCH_SIZE;
	}

	@Override
	public void close() {
		records = null;
	}
}
