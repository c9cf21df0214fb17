/*
 * Chained settings for a writer's initWriter: the fields to write, an optional mapping and a
 * dry-run flag. Each setter returns this so calls can chain. Fields start as an empty list, while
 * mapping and dryRun start as null.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.model.DataloadMapping;

import java.util.ArrayList;
import java.util.List;

public class WriterConfig {
	private List<Field> fields = new ArrayList<>();
	private Boolean dryRun;
	private DataloadMapping mapping;

	public List<Field> getFields() {
		return this.fields;
	}

	public WriterConfig setFields(List<Field> fields) {
		this.fields = fields;
		return this;
	}
	
	public DataloadMapping getMapping() {
		return this.mapping;
	}

	public WriterConfig setMapping(DataloadMapping mapping) {
		this.mapping = mapping;
		return this;
	}
	
	public Boolean getDryRun() {
		return dryRun;
	}

	public WriterConfig setDryRun(Boolean dryRun) {
		this.dryRun = dryRun;
		return this;
	}	
}
