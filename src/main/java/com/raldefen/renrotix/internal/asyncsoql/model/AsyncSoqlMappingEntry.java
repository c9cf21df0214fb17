package com.raldefen.renrotix.internal.asyncsoql.model;

/**
 * One row of an async SOQL mapping: the query's input field and the target field it is written to.
 */
public class AsyncSoqlMappingEntry {
    private String inputField;
    private String outputField;

	public String getInputField() {
		return inputField;
	}

	public AsyncSoqlMappingEntry setInputField(String inputField) {
		this.inputField = inputField;
		return this;
	}

	public String getOutputField() {
		return outputField;
	}

	public AsyncSoqlMappingEntry setOutputField(String outputField) {
		this.outputField = outputField;
		return this;
	}
}
