package com.raldefen.renrotix.internal.common.widgets.objectpicker.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One remembered object-picker selection: the object names picked together. Entries with the
 * same names in the same order are equal.
 */
public class ObjectPickerEntry {

	private List<String> sobjects = new ArrayList<>();

	public List<String> getSobjects() {
		return sobjects;
	}

	public ObjectPickerEntry setSobjects(List<String> sobjects) {
		this.sobjects = sobjects == null ? new ArrayList<>() : sobjects;
		return this;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(sobjects);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectPickerEntry && Objects.equals(sobjects, ((ObjectPickerEntry) obj).sobjects);
	}
}
