/*
 * Builds the field mapping for a Google Sheets input step. The sheet's fields become input entries
 * typed as string, createOutputMapping mirrors each onto an output with the same name and type,
 * and the update methods fill in missing types. Unlike the Excel builder, it creates the entries
 * itself.
 */
package com.raldefen.dataloader.dao.gsheet;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.DataMappingBuilder;
import com.raldefen.dataloader.model.DataloadState;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class GsheetMappingBuilder implements DataMappingBuilder {

	@Override
	public DataloadMapping createInputMapping(DataloadState state, DataloadStep step) {
		// Opens the sheet on each call through DataloadGsheetUtils, so a missing data source
		// raises a BusinessException there.
		List<Field> inputFields = extractFields(state, step);

		DataloadMapping mapping = new DataloadMapping();

		mapping.setEntries(inputFields.stream().map(inputField -> createDataloadMappingEntry(inputField))
				.collect(Collectors.toList()));

		return mapping;
	}

	private DataloadMappingEntry createDataloadMappingEntry(Field inputField) {
		// Every input is typed string whatever the sheet holds, so after createOutputMapping every
		// output is string as well.
		DataloadMappingEntry entry = new DataloadMappingEntry().setInput_field(inputField.getName())
				.setInput_type(SfdcFieldType.string);

		return entry;
	}

	protected List<Field> extractFields(DataloadState state, DataloadStep step) {

		Gsheet gsheet = DataloadGsheetUtils.buildInputGsheet(state, step);

		return gsheet.getFields();

	}

	@Override
	public DataloadMapping createOutputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {
		// Copies each entry's input name and type onto its output, overwriting any output already
		// set.
		mapping.getEntries().forEach(e -> {
			e.setOutput_field(e.getInput_field());
			e.setOutput_type(e.getInput_type());
		});

		return mapping;
	}

	@Override
	public DataloadMapping updateInputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {
		for (DataloadMappingEntry entry : mapping.getEntries()) {
			// Entries with a blank input name or an existing type are left alone. Otherwise the
			// type comes from the output when no formula is set, and is string when a formula is
			// set.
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
			// Same rule in the other direction, with the input type as the fallback source.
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
