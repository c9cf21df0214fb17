package com.raldefen.sfsql.sfsql;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a parsed script: its statements in order.
 */
public class Model {
	private final List<Statement> statements = new ArrayList<>();

	public List<Statement> getStatements() {
		return statements;
	}
}
