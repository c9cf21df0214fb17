/*
 * Holds one field mapping from an input column to an output field, with each side's type and
 * optional format string, default and transform formulas, and an optional value lookup. Setters
 * return the entry so calls can be chained. Identity rests only on a random UUID assigned at
 * construction, and no setter changes it, so two entries with identical fields are unequal unless
 * they share that id. isValueLookup and isAdvancedMapping report whether a lookup or any of the
 * formula and format strings is in use.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;

import java.util.UUID;

public class DataloadMappingEntry {

	// use to refer a particular field mapping; can't change it
	// can be used to refer mapping in subsequent steps
	private String id = UUID.randomUUID().toString();

	private int order = 0;

	private String input_field;
	private SfdcFieldType input_type = SfdcFieldType.string;
	private String input_formats;

	// if input value is blank then use this formula to set default
	private String default_formula;

	// if input value is filled, converts input value to output value using this
	// formula; formula would contain values from variable or input field
	// itself.
	private String transform_formula;

	private String output_field;
	private SfdcFieldType output_type = SfdcFieldType.string;
	private String output_formats;

	private LookupConfig value_lookup;

	public DataloadMappingEntry() {

	}

	/**
	 * Leaves the output field null; the output type falls back to string through the four-argument
	 * constructor.
	 */
	public DataloadMappingEntry(String input_field, SfdcFieldType input_type) {
		this(input_field, input_type, null, null);
	}

	public DataloadMappingEntry(String input_field, SfdcFieldType input_type, String output_field, SfdcFieldType output_type) {
		this.input_field = input_field;
		// firstNotNull replaces a null type with string, so the constructors never store a null
		// type; setInput_type and setOutput_type, by contrast, store whatever they are given,
		// including null.
		this.input_type = Dtils.firstNotNull(input_type, SfdcFieldType.string);
		this.output_field = output_field;
		this.output_type = Dtils.firstNotNull(output_type, SfdcFieldType.string);
	}

	public String getInput_field() {
		return input_field;
	}

	public DataloadMappingEntry setInput_field(String inputField) {
		this.input_field = inputField;
		return this;
	}

	public String getOutput_field() {
		return output_field;
	}

	public DataloadMappingEntry setOutput_field(String outputField) {
		this.output_field = outputField;
		return this;
	}

	public String getInput_formats() {
		return input_formats;
	}

	public DataloadMappingEntry setInput_formats(String inputFormat) {
		this.input_formats = inputFormat;
		return this;
	}

	public String getDefault_formula() {
		return default_formula;
	}

	public DataloadMappingEntry setDefault_formula(String defaultValue) {
		this.default_formula = defaultValue;
		return this;
	}

	public String getTransform_formula() {
		return transform_formula;
	}

	public DataloadMappingEntry setTransform_formula(String transformValueFormula) {
		this.transform_formula = transformValueFormula;
		return this;
	}

	public String getOutput_formats() {
		return output_formats;
	}

	public DataloadMappingEntry setOutput_formats(String outputFormat) {
		this.output_formats = outputFormat;
		return this;
	}

	public SfdcFieldType getInput_type() {
		return input_type;
	}

	public DataloadMappingEntry setInput_type(SfdcFieldType inputType) {
		this.input_type = inputType;
		return this;
	}

	public SfdcFieldType getOutput_type() {
		return output_type;
	}

	public DataloadMappingEntry setOutput_type(SfdcFieldType outputType) {
		this.output_type = outputType;
		return this;
	}

	@Override
	public String toString() {
		// Null fields print as the text null, so an entry built with the two-argument constructor
		// shows null for its output field.
		return input_field + " (" + input_type + ")" + " -> " + output_field + " (" + output_type + ")";
	}

	public LookupConfig getValue_lookup() {
		return value_lookup;
	}

	public DataloadMappingEntry setValue_lookup(LookupConfig idLookup) {
		this.value_lookup = idLookup;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id feeds the hash, matching equals, and id has no setter, so the hash stays stable
		// while other fields change and the entry sits in a hashed collection.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataloadMappingEntry other = (DataloadMappingEntry) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public DataloadMappingEntry setOrder(int order) {
		this.order = order;
		return this;
	}

	public boolean isValueLookup() {
		// A lookup counts only when a config exists, its type is non-null and that type is not the
		// none kind; a config whose type is null is treated as no lookup.
		return value_lookup != null && value_lookup.getType() != null && !value_lookup.getType().isNone();
	}

	public boolean isAdvancedMapping() {
		// True when any of the two format strings or the two formulas holds non-blank text; the
		// field names, the types and value_lookup play no part.
		return Dtils.isNotBlank(input_formats) || Dtils.isNotBlank(default_formula) || Dtils.isNotBlank(transform_formula) || Dtils.isNotBlank(output_formats);
	}
}
