package com.raldefen.dataloader.common.model.datacopy;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of a data_copy step: the objects to copy and the copy options.
 */
public class DataCopyConfig {
	private List<DataCopyObject> objects = new ArrayList<>();
	private DataCopyOptions options = new DataCopyOptions();

	public List<DataCopyObject> getObjects() {
		return objects;
	}

	public DataCopyConfig setObjects(List<DataCopyObject> objects) {
		this.objects = objects;
		return this;
	}

	public DataCopyOptions getOptions() {
		return options;
	}
}
