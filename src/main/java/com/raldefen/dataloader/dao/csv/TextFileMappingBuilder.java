/*
 * Builds data-load mappings for text file input from the file's own header row. createInputMapping
 * opens a reader for the step, takes its header fields and turns each into an entry typed as
 * string, and createOutputMapping then mirrors every entry's input name and type onto its output
 * side. The two update methods run over an existing mapping and fill in only missing types, each
 * borrowing the type from the other side of the entry when no transform formula is set. No state
 * is kept between calls apart from the reader builder passed in.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.DataMappingBuilder;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.executor.DataReaderBuilder;
import com.raldefen.dataloader.model.DataloadState;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TextFileMappingBuilder implements DataMappingBuilder {
    private DataReaderBuilder readerBuilder;

    public TextFileMappingBuilder(DataReaderBuilder readerBuilder) {
        this.readerBuilder = readerBuilder;
    }

    @Override
    public DataloadMapping createInputMapping(DataloadState state, DataloadStep step) {
        // Header order is kept, so entries follow the column order of the file.
        List<Field> inputFields = extractInputFields(step);

        DataloadMapping mapping = new DataloadMapping();
        mapping.setEntries(inputFields.stream()
                .map(inputField -> createDataloadMappingEntry(inputField))
                .collect(Collectors.toList()));

        return mapping;
    }

    private DataloadMappingEntry createDataloadMappingEntry(Field inputField) {
        // Every column starts as string because the header row supplies names only.
        DataloadMappingEntry entry = new DataloadMappingEntry()
                .setInput_field(inputField.getName())
                .setInput_type(SfdcFieldType.string);

        return entry;
    }

    /**
     * The reader gets an empty config so its fields come straight from the header, and it is
     * closed right after because only the column list is used.
     */
    protected List<Field> extractInputFields(DataloadStep step) {
        DataReader reader = readerBuilder.createTextReader(step);
        reader.initReader(new ReaderConfig());
        List<Field> inputFields = reader.getFields();
        reader.close();

        return inputFields;
    }

    @Override
    public DataloadMapping createOutputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {
        // Changes and returns the same mapping object: an input column "Email" of type string
        // becomes an output "Email" of type string.
        mapping.getEntries().forEach(entry -> {
            entry.setOutput_field(entry.getInput_field());
            entry.setOutput_type(entry.getInput_type());
        });

        return mapping;
    }

    @Override
    public DataloadMapping updateInputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {
        for (DataloadMappingEntry entry : mapping.getEntries()) {
            // Entries with a blank input field or an input type already set are left alone.
            // Without a formula the output type is reused, falling back to string when that is
            // null too; with a formula the input type is always string.
            if (StringUtils.isNotBlank(entry.getInput_field()) && entry.getInput_type() == null) {
                if (Dtils.isBlank(entry.getTransform_formula())) {
                    entry.setInput_type(Dtils.firstNotNull(entry.getOutput_type(), SfdcFieldType.string));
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
            // Mirror of updateInputMapping: a missing output type is copied from the input type
            // when there is no formula, else set to string, and entries without an output field
            // are skipped.
            if (StringUtils.isNotBlank(entry.getOutput_field()) && entry.getOutput_type() == null) {
                if (Dtils.isBlank(entry.getTransform_formula())) {
                    entry.setOutput_type(Dtils.firstNotNull(entry.getInput_type(), SfdcFieldType.string));
                } else {
                    entry.setOutput_type(SfdcFieldType.string);
                }
            }
        }
        return mapping;
    }
}
