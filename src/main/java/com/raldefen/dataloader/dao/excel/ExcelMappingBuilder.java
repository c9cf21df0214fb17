/*
 * Builds the field mapping for an Excel input step. The header fields of the configured sheet
 * become input entries, and createOutputMapping mirrors each one onto an output with the same name
 * and type. The two update methods fill in any missing types.
 */
package com.raldefen.dataloader.dao.excel;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.excel.ExcelStreamReader;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.DefaultDataMappingBuilder;
import com.raldefen.dataloader.model.DataloadState;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExcelMappingBuilder extends DefaultDataMappingBuilder {

	public ExcelMappingBuilder() {

	}

	@Override
	public DataloadMapping createInputMapping(DataloadState state, DataloadStep step) {

		// The field list is read fresh from the workbook on each call and passed to the inherited
		// createMapping.
		return createMapping(extractInputFields(step));
	}

	protected List<Field> extractInputFields(DataloadStep step) {
		File file = new File(step.getInput().getUrlObj().getPath());

		ExcelStreamReader reader = null;
		try {

			reader = new ExcelStreamReader(file, step.getInput().getString("excel_sheet_name"), null);

			return reader.getFields();
		} finally {
			// Closes the reader whether reading the fields succeeds or throws.
			Dtils.closeQuietly(reader);
		}
	}

	@Override
	public DataloadMapping createOutputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {

		mapping.getEntries().forEach(e -> {
			e.setOutput_field(e.getInput_field());
			e.setOutput_type(e.getInput_type());
		});

		return mapping;
	}

	@Override
	public DataloadMapping updateInputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {

		for (DataloadMappingEntry entry : mapping.getEntries()) {
			// Only entries with a named input and no input type are changed. With no transform
			// formula, the type is copied from the output, or is string when the output has no
			// type either. With a formula, the input type is always string.
			if (StringUtils.isNotBlank(entry.getInput_field()) && entry.getInput_type() == null) {
				if (Dtils.isBlank(entry.getTransform_formula())) {
					entry.setInput_type(
							Dtils.firstNotNull(entry.getOutput_type(), SfdcFieldType.string));
				} else {
					entry.setInput_type(SfdcFieldType.string);
				}
			}
		}

		return mapping;
	}

	@Override
	public DataloadMapping updateOutputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {

		for (DataloadMappingEntry entry : mapping.getEntries()) {
			// Mirror of updateInputMapping: a missing output type copies the input type, unless a
			// transform formula is present, which forces string.
			if (StringUtils.isNotBlank(entry.getOutput_field()) && entry.getOutput_type() == null) {
				if (Dtils.isBlank(entry.getTransform_formula())) {
					entry.setOutput_type(
							Dtils.firstNotNull(entry.getInput_type(), SfdcFieldType.string));
				} else {
					entry.setOutput_type(SfdcFieldType.string);
				}
			}
		}

		return mapping;
	}

}
