/*
 * A named tree node whose children list is returned directly, so callers walk and change the tree
 * through it.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.ArrayList;
import java.util.List;

public class DebugLogCallStackItem implements ChildrenProvider<DebugLogCallStackItem> {

	private String name;
	private List<DebugLogCallStackItem> children = new ArrayList<>();

	@Override
	public List<DebugLogCallStackItem> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public DebugLogCallStackItem setName(String name) {
		this.name = name;
		return this;
	}

	public void add(DebugLogCallStackItem stackUnit) {
		// Only direct self-insertion is refused and reported; adding a node under its own
		// descendant is still accepted.
		if (stackUnit == this) {

			System.out.println("Callstak Entry " + stackUnit.getName() + " is added to itself");
			return;
		}

		children.add(stackUnit);
	}

}
