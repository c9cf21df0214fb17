package com.raldefen.dataloader.common.model.datamask;

import java.util.ArrayList;
import java.util.List;

/**
 * An object of a data_mask step and the fields to mask in it.
 */
public class DataMaskObject {
	private String sobject;
	private List<DataMaskField> fields = new ArrayList<>();

	public String getSobject() {
		return sobject;
	}

	public DataMaskObject setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public List<DataMaskField> getFields() {
		return fields;
	}
}
