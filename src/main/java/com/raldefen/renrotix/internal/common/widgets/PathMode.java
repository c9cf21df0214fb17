/*
 * Two-value mode saying whether a path is picked for saving or opening.
 */
package com.raldefen.renrotix.internal.common.widgets;

public enum PathMode {
	save, open;

	public boolean isOpen() {
		if (this == open)
			return true;
		else
			return false;
	}

	public boolean isSave() {
		if (this == save)
			return true;
		else
			return false;
	}

}
