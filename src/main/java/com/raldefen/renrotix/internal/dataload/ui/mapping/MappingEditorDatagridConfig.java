/*
 * Adds combo-box cell editors to the default datagrid setup for the mapping grid. Cells labelled
 * as input or output fields offer the given field lists. Type cells offer every FieldType code,
 * with "(blank)" first.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDefaultConfigProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;

public class MappingEditorDatagridConfig extends DatagridDefaultConfigProvider {
	
	private List<Field> inputFields, outputFields;
	
	public MappingEditorDatagridConfig(DatagridOptions options, List<Field> inputFields, List<Field> outputFields) {
		super(options);
		
		this.inputFields = Utils.initList(inputFields);
		this.outputFields = Utils.initList(outputFields);
	}
	
	@Override
	public void configureRegistry(IConfigRegistry configRegistry) {
		// The default registry setup runs before the combo editors are added.
		super.configureRegistry(configRegistry);
		
		configureComboEditor(configRegistry, MappingEditorLabels.LABEL_INPUT_FIELD, 
				inputFields.stream().map(f -> f).collect(Collectors.toList()),true);
		configureComboEditor(configRegistry, MappingEditorLabels.LABEL_OUTPUT_FIELD, 
				outputFields.stream().map(f -> f).collect(Collectors.toList()),true);
		
		configureComboEditor(configRegistry, MappingEditorLabels.LABEL_TYPE, getValidFieldTypes(), false);
	}
	
	private List<String> getValidFieldTypes() {
		List<String> types = Arrays.asList(FieldType.values()).stream()
				.map(t -> t.getCode()).collect(Collectors.toList());
		// "(blank)" goes first in the list, and MappingEditorRowDataProvider.decodeFieldType turns
		// it back into a null type.
		types.add(0, "(blank)");
		return types;
	}
}
