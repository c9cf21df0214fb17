/*
 * Supplies the mapping editor with its input and output field lists, whether the output takes
 * typed fields, which output fields to map, and the output connection and sobject.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import com.raldefen.common.core.model.Field;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.List;

// Internal interface to return currently selected Fields
public interface MappingEditorCallback {
	List<Field> getInputFields(boolean refresh);
	List<Field> getOutputFields(boolean refresh);
	boolean isOutputSupportsTypedFields();
	boolean shouldMapOutputField(String fieldName);
	Connection getOutputConnection();
	String getOutputSobject();
}
