/*
 * Three quoting modes for a variable, each with its own boolean test; Var starts in auto.
 */
package com.raldefen.renrotix.internal.variables.model;

public enum VarQuoteType {
	yes, no, auto;

	public boolean isYes() {
		if (this == yes) {
			return true;
		}
		return false;
	}

	public boolean isNo() {
		if (this == no) {
			return true;
		}
		return false;
	}

	public boolean isAuto() {
		if (this == auto) {
			return true;
		}
		return false;
	}

}
