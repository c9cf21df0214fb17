package com.raldefen.renrotix.internal.metadata.actionstoggler.model;

import java.util.ArrayList;
import java.util.List;

/**
 * All saved enablement states, as stored in the workspace's actions enablement file. State names
 * are unique ignoring case.
 */
public class ActionsSavedStateContent {
	private List<ActionsSavedState> savedStates = new ArrayList<>();

	public List<ActionsSavedState> getSavedStates() {
		return savedStates;
	}

	/**
	 * Null when no state has that name.
	 */
	public ActionsSavedState getSavedState(String name) {
		return savedStates.stream().filter(s -> s.getName() != null && s.getName().equalsIgnoreCase(name)).findFirst()
				.orElse(null);
	}

	/**
	 * A state with the same name is replaced.
	 */
	public void add(ActionsSavedState state) {
		deleteStates(List.of(state.getName()));
		savedStates.add(state);
	}

	public void deleteStates(List<String> names) {
		savedStates.removeIf(s -> names.stream().anyMatch(n -> n.equalsIgnoreCase(s.getName())));
	}
}
