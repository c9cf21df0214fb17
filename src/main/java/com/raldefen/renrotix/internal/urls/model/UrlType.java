/*
 * Two URL kinds; each constant's name differs from its display label.
 */
package com.raldefen.renrotix.internal.urls.model;

public enum UrlType {
	connection("Connection"), record("Record");
	private String label;

	private UrlType(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
}
