/*
 * Answers the mapping editor's questions from one DataloadStep. Field lists come from a
 * DataSourceHandler, asked with the step's type and the input or output source, and the reset flag
 * is passed straight through. The output connection is looked up by name only when the output URL
 * is sfdc.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.dataload.ui.stepeditor.DataSourceHandler;

import java.util.List;

public class MappingEditorCallbackDefault implements MappingEditorCallback {
	private DataloadStep step;
	/**
	 * One handler serves both the field lookups and the sobject lookup.
	 */
	private DataSourceHandler dsHandler = new DataSourceHandler();
	
	public MappingEditorCallbackDefault(DataloadStep step) {
		this.step = step;
	}
	
	@Override
	public List<Field> getInputFields(boolean reset) {
		return dsHandler.getFields(step.getType(), StepSourceMode.input, step.getInput(), reset);
	}
	
	@Override
	public List<Field> getOutputFields(boolean reset) {
		return dsHandler.getFields(step.getType(), StepSourceMode.output, step.getOutput(), reset);
	}
	
	@Override
	public boolean isOutputSupportsTypedFields() {
		return step.getOutput().getType().isSupportsTypedFields();
	}
	
	// Do not map standard ID field 
	@Override
	public boolean shouldMapOutputField(String fieldName) {
		// Without a step type, every field is mapped, since both checks below need the type.
		if(step.getType() == null) return true;
	
		// For inserts, an "id" field in any letter case, such as "Id" or "ID", is left unmapped.
		if(step.getType().isInsert() && fieldName.equalsIgnoreCase("id")) return false;
		
		// Custom metadata objects don't get the Id field mapped
		SobjectDetails sobject = dsHandler.getSobject(step.getType(), StepSourceMode.output, step.getOutput());
		// When no sobject details are found, the field is mapped.
		if(sobject == null) return true;
		if(sobject.isCustomMetadataObject() && fieldName.equalsIgnoreCase("id")) return false;
		
		return true;
	}
	
	@Override
	public Connection getOutputConnection() {
		// Non-sfdc outputs give null, so callers must handle a missing connection.
		if(!step.getOutput().getUrlObj().isSfdc()) return null;
		return ConnectionService.INSTANCE.getConnectionByName(step.getOutput().getUrlObj().getName());
	}
	
	@Override
	public String getOutputSobject() {
		return step.getOutput().getString("sobject");
	}
}
