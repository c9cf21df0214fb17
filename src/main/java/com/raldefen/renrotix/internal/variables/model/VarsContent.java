/*
 * Holds the list of custom variables; the setter replaces the list reference and returns this for
 * chaining.
 */
package com.raldefen.renrotix.internal.variables.model;

import java.util.ArrayList;
import java.util.List;

public class VarsContent {

	private List<Var> customVars = new ArrayList<>();

	public List<Var> getCustomVars() {
		return customVars;
	}

	public VarsContent setCustomVars(List<Var> vars) {
		this.customVars = vars;
		return this;
	}

}
