package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.Model;

/**
 * The result of parsing a script.
 */
public class ParsedState {
	private final Model model;

	ParsedState(Model model) {
		this.model = model;
	}

	public Model getModel() {
		return model;
	}
}
