package com.raldefen.renrotix.internal.connection.model.sobject;

/**
 * The "urls" block of an sobject describe. The ui templates hold an "{ID}" placeholder.
 */
public class SobjectUrls {
	private String uiDetailTemplate;
	private String uiEditTemplate;
	private String uiNewRecord;

	public String getUiDetailTemplate() {
		return uiDetailTemplate;
	}

	public String getUiEditTemplate() {
		return uiEditTemplate;
	}

	public String getUiNewRecord() {
		return uiNewRecord;
	}
}
