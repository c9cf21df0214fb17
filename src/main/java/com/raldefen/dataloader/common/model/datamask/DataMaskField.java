/*
 * Mutable holder naming one field to mask, together with its DataMaskType and a free-form sub_type
 * string; each setter returns this so calls can be chained.
 */
package com.raldefen.dataloader.common.model.datamask;

public class DataMaskField {
	private String field;
	private DataMaskType type;
	private String sub_type;

	public String getField() {
		return field;
	}

	public DataMaskField setField(String field) {
		this.field = field;
		return this;
	}

	public DataMaskType getType() {
		return type;
	}

	public DataMaskField setType(DataMaskType type) {
		this.type = type;
		return this;
	}

	public String getSub_type() {
		return sub_type;
	}

	public DataMaskField setSub_type(String sub_type) {
		this.sub_type = sub_type;
		return this;
	}
}
