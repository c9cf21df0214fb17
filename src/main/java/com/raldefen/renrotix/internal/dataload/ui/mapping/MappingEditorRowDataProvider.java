/*
 * Adapts a DataloadMapping to the datagrid. Each row is one mapping entry, and each column is one
 * key in fields, whose order the constructor fixes from the display flags. getDataValue and
 * setDataValue route each column key to an entry getter or setter. Along the way they turn
 * selected Field objects into names and type codes into SfdcFieldType values.
 * accumulateConfigLabels tags field and type cells so that MappingEditorDatagridConfig gives them
 * combo editors.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class MappingEditorRowDataProvider implements DatagridDataProvider {

	private DataloadMapping mapping;
	/**
	 * Column keys in display order. A column index is a position in this list.
	 */
	private List<String> fields;
	
	private static final String OUTPUT_FORMAT = "output_format";
	private static final String OUTPUT_FIELD = "output_field";
	private static final String OUTPUT_TYPE = "output_type";
	private static final String TRANSFORM_FORMULA = "transform_formula";
	private static final String DEFAULT_FORMULA = "default_formula";
	private static final String INPUT_FORMAT = "input_format";
	private static final String INPUT_FIELD = "input_field";
	private static final String INPUT_TYPE = "input_type";
	
	public MappingEditorRowDataProvider(DataloadMapping mapping, boolean showAdvancedEditor, 
			boolean showInputFormat, boolean showOutputFormat) {
		this.mapping = mapping;
		
		// Input field is always the first column and output field is always present. With all
		// flags true the order is input_field, input_type, input_format, default_formula,
		// transform_formula, output_field, output_type, output_format, which is 8 columns. With
		// showAdvancedEditor false only the 2 field columns remain, whatever the format flags say.
		this.fields = Dtils.listOf(INPUT_FIELD);
		
		if(showAdvancedEditor) {
			if(showInputFormat) {
				fields.add(INPUT_TYPE);
				fields.add(INPUT_FORMAT);
			}
			
			fields.add(DEFAULT_FORMULA);
			fields.add(TRANSFORM_FORMULA);
		}
		
		fields.add(OUTPUT_FIELD);
		
		if(showAdvancedEditor && showOutputFormat) {
			fields.add(OUTPUT_TYPE);
			fields.add(OUTPUT_FORMAT);
		}
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The row index is used directly as the entry index.
		DataloadMappingEntry entry = mapping.getEntry(rowIndex);
		String field = fields.get(columnIndex);
		
		switch(field) {
			case INPUT_FIELD: return entry.getInput_field();
			case OUTPUT_FIELD: return entry.getOutput_field();
			
			// Types are shown as code strings so they match the combo choices. A null type gives
			// an empty cell.
			case INPUT_TYPE: return  entry.getInput_type() == null ? null : entry.getInput_type().getCode();
			case OUTPUT_TYPE: return entry.getOutput_type() == null ? null : entry.getOutput_type().getCode();
			
			case INPUT_FORMAT: return  entry.getInput_formats();
			case OUTPUT_FORMAT: return entry.getOutput_formats();
			
			case DEFAULT_FORMULA: return entry.getDefault_formula();
			case TRANSFORM_FORMULA: return entry.getTransform_formula();
		}
		
		return null;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		DataloadMappingEntry entry = mapping.getEntry(rowIndex);
		String field = fields.get(columnIndex);
		
		switch(field) {
			case INPUT_FIELD: 
				
				if(newValue == null) {
					entry.setInput_field(null);
				} else if(newValue instanceof Field) {
					entry.setInput_field(((Field)newValue).getName());
				} else {
					entry.setInput_field(String.valueOf(newValue));
				}
				break;
				
			case OUTPUT_FIELD:
				if(newValue == null) {
					entry.setOutput_field(null);
				} else if(newValue instanceof Field) {
					entry.setOutput_field(((Field)newValue).getName());
				} else {
					entry.setOutput_field(String.valueOf(newValue));
				}
				break;
				
			case INPUT_TYPE: entry.setInput_type(decodeFieldType(newValue)); break;
			case OUTPUT_TYPE: entry.setOutput_type(decodeFieldType(newValue)); break;
			
			// Format and formula cells expect String values and are cast directly.
			case INPUT_FORMAT: entry.setInput_formats((String)newValue); break;
			case OUTPUT_FORMAT: entry.setOutput_formats((String)newValue); break;
			
			case DEFAULT_FORMULA: entry.setDefault_formula((String)newValue); break;
			case TRANSFORM_FORMULA: entry.setTransform_formula((String)newValue); break;
		}
	}
	
	private SfdcFieldType decodeFieldType(Object newValue) {
		// Blank values and "(blank)" in any case, such as "(BLANK)", become a null type. Any other
		// value is looked up as a code.
		return Dtils.isBlank(newValue) || "(blank)".equals(newValue.toString().toLowerCase()) ? 
					null : SfdcFieldType.fromCode((String) newValue);
	}

	@Override
	public int getColumnCount() {
		return fields.size();
	}

	@Override
	public int getRowCount() {
		// A null mapping or null entry list gives 0 rows.
		return mapping != null && mapping.getEntries() != null ? mapping.getEntries().size(): 0;
	}
	
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		switch(fields.get(columnPosition)) {
			case INPUT_FIELD: configLabels.addLabel(MappingEditorLabels.LABEL_INPUT_FIELD); break;
			case OUTPUT_FIELD: configLabels.addLabel(MappingEditorLabels.LABEL_OUTPUT_FIELD); break;
			
			// Both type columns share the one type combo editor.
			case INPUT_TYPE: 
			case OUTPUT_TYPE: configLabels.addLabel(MappingEditorLabels.LABEL_TYPE); break;
		}
	}

	/**
	 * Swaps the backing mapping. The grid is not refreshed here.
	 */
	public void setMapping(DataloadMapping mapping) {
		this.mapping = mapping;
	}

}
