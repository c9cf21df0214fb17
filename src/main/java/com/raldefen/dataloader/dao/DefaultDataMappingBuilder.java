/*
 * Base for mapping builders that turns a field list into a DataloadMapping with one entry per
 * field, in the same order.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;

import java.util.List;
import java.util.stream.Collectors;

public abstract class DefaultDataMappingBuilder implements DataMappingBuilder {
    protected DataloadMapping createMapping(List<Field> fields) {
        DataloadMapping mapping = new DataloadMapping();
        mapping.setEntries(fields.stream()
                .map(inputField -> createDataloadMappingEntry(inputField))
                .collect(Collectors.toList()));
        return mapping;
    }

    private DataloadMappingEntry createDataloadMappingEntry(Field inputField) {
        // Every entry is typed as string whatever the Field holds, and only the input name and
        // input type are set here.
        DataloadMappingEntry entry = new DataloadMappingEntry()
            .setInput_field(inputField.getName())
            .setInput_type(SfdcFieldType.string);            

        return entry;
    }
}
