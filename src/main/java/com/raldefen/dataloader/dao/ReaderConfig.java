/*
 * Chained settings for a reader's initReader: the fields to read and a dry-run flag. Fields start
 * as an empty list and dryRun as null.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Field;

import java.util.ArrayList;
import java.util.List;

public class ReaderConfig {
    private Boolean dryRun;
    private List<Field> fields = new ArrayList<>();

	public List<Field> getFields() {
		return this.fields;
	}

	public ReaderConfig setFields(List<Field> fields) {
		this.fields = fields;
		return this;
	}
	
	public Boolean getDryRun() {
		return this.dryRun;
	}

	public ReaderConfig setDryRun(Boolean dryRun) {
		this.dryRun = dryRun;
		return this;
	}
}
