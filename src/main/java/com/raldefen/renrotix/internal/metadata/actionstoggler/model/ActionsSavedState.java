package com.raldefen.renrotix.internal.metadata.actionstoggler.model;

import com.raldefen.common.core.utils.UILabelProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A named snapshot of the enablement of all toggler items; shown in lists by its name.
 */
public class ActionsSavedState implements UILabelProvider {
	private String name;
	private List<ActionsSavedStateItem> items = new ArrayList<>();

	public String getName() {
		return name;
	}

	public ActionsSavedState setName(String name) {
		this.name = name;
		return this;
	}

	public List<ActionsSavedStateItem> getItems() {
		return items;
	}

	public ActionsSavedState setItems(List<ActionsSavedStateItem> items) {
		this.items = items;
		return this;
	}

	@Override
	public String getUILabel() {
		return name;
	}
}
