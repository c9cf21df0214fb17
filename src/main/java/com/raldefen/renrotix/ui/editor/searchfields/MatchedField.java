/*
 * Mutable holder for one search hit: the object component, the field found in it, and the list of
 * strings naming where the match occurred. The constructor stores the areas through their setter,
 * and all three values can be replaced later.
 */
package com.raldefen.renrotix.ui.editor.searchfields;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.ui.model.ObjectComponent;

import java.util.List;

public class MatchedField {
	private ObjectComponent object = null;
	private SobjectField field = null;
	private List<String> matchAreas;

	public MatchedField(ObjectComponent object, SobjectField field, List<String> matchAreas) {
		this.object = object;
		this.field = field;
		this.setMatchAreas(matchAreas);
	}

	public List<String> getMatchAreas() {
		return matchAreas;
	}

	public void setMatchAreas(List<String> matchAreas) {
		this.matchAreas = matchAreas;
	}

	public ObjectComponent getObject() {
		return object;
	}

	public void setObject(ObjectComponent object) {
		this.object = object;
	}

	public SobjectField getField() {
		return field;
	}

	public void setField(SobjectField field) {
		this.field = field;
	}
}
