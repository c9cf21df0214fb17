/*
 * Mutable record of one custom label: name, display label, categories, language, value and a
 * protected flag; every setter returns this so a label can be built in one chained expression.
 */
package com.raldefen.renrotix.internal.customlabels.model;

public class CustomLabel {
	private String name;
	private String label;
	/**
	 * Categories are kept as one string, not as a list.
	 */
	private String categories;
	private String language;
	private String value;
	/**
	 * The trailing underscore keeps the name clear of the Java keyword protected; the flag
	 * defaults to false.
	 */
	private boolean protected_;

	public String getName() {
		return name;
	}

	public CustomLabel setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public CustomLabel setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getCategories() {
		return categories;
	}

	public CustomLabel setCategories(String categories) {
		this.categories = categories;
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public CustomLabel setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getValue() {
		return value;
	}

	public CustomLabel setValue(String value) {
		this.value = value;
		return this;
	}

	public boolean isProtected_() {
		return protected_;
	}

	public CustomLabel setProtected_(boolean protected_) {
		this.protected_ = protected_;
		return this;
	}
}
