/*
 * Names the config labels that link grid cells to their combo editors.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

public interface MappingEditorLabels {
	String LABEL_INPUT_FIELD = "LABEL_INPUT_FIELD";
	String LABEL_TYPE = "LABEL_TYPE";
	String LABEL_OUTPUT_FIELD = "LABEL_OUTPUT_FIELD";
}
